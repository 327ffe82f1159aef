// Stand-in for AndEngine (org.andengine): makes fonts from font assets (opened, so a missing one fails) or typefaces; written for this program's calls.
package org.andengine.opengl.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;

public class FontFactory {
    private static volatile String sAssetBasePath = "";

    private FontFactory() {
    }

    /** The folder (ending in '/', or empty) under assets that later font names are read from. */
    public static void setAssetBasePath(String pAssetBasePath) {
        if (!pAssetBasePath.isEmpty() && !pAssetBasePath.endsWith("/")) {
            throw new IllegalArgumentException("pAssetBasePath must end with '/' or be length zero.");
        }
        sAssetBasePath = pAssetBasePath;
    }

    /** Fails with a RuntimeException when the font asset is missing. */
    public static Font createFromAsset(FontManager pFontManager, ITexture pTexture, AssetManager pAssetManager, String pAssetPath, float pSize, boolean pAntiAlias, int pColor) {
        String path = sAssetBasePath + pAssetPath;
        try {
            InputStream in = pAssetManager.open(path);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException("Font asset not found " + path, e);
        }
        // pAntiAlias is ignored; AndEngine uses it when drawing glyphs.
        return new Font(pFontManager, pTexture, pSize, pColor);
    }

    public static Font create(FontManager pFontManager, TextureManager pTextureManager, int pTextureWidth, int pTextureHeight, Typeface pTypeface, float pSize, int pColor) {
        BitmapTextureAtlas texture = new BitmapTextureAtlas(pTextureManager, pTextureWidth, pTextureHeight, TextureOptions.BILINEAR);
        // pTypeface is dropped; AndEngine draws glyphs with it.
        return new Font(pFontManager, texture, pSize, pColor);
    }
}
