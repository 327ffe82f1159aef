// Stand-in for AndEngine (org.andengine): places image assets or files on an atlas and gives their regions, written for this program's calls.
package org.andengine.opengl.texture.atlas.bitmap;

import android.content.Context;

import org.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TextureRegionFactory;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class BitmapTextureAtlasTextureRegionFactory {
    private static volatile String sAssetBasePath = "";

    private BitmapTextureAtlasTextureRegionFactory() {
    }

    /** The folder (ending in '/', or empty) under assets that later asset names are read from. */
    public static void setAssetBasePath(String pAssetBasePath) {
        if (!pAssetBasePath.isEmpty() && !pAssetBasePath.endsWith("/")) {
            throw new IllegalArgumentException("pAssetBasePath must end with '/' or be length zero.");
        }
        sAssetBasePath = pAssetBasePath;
    }

    /** Opens the asset (a missing one fails with IllegalArgumentException); the region has the image's size. */
    public static TextureRegion createFromAsset(BitmapTextureAtlas pAtlas, Context pContext, String pAssetPath, int pX, int pY) {
        IBitmapTextureAtlasSource source = AssetBitmapTextureAtlasSource.create(pContext.getAssets(), sAssetBasePath + pAssetPath);
        return createFromSource(pAtlas, source, pX, pY);
    }

    /** Like createFromAsset, with the image cut into pColumns x pRows equal tiles. */
    public static TiledTextureRegion createTiledFromAsset(BitmapTextureAtlas pAtlas, Context pContext, String pAssetPath, int pX, int pY, int pColumns, int pRows) {
        IBitmapTextureAtlasSource source = AssetBitmapTextureAtlasSource.create(pContext.getAssets(), sAssetBasePath + pAssetPath);
        pAtlas.addTextureAtlasSource(source, pX, pY);
        return TiledTextureRegion.create(pAtlas, pX, pY, source.getTextureWidth(), source.getTextureHeight(), pColumns, pRows);
    }

    public static TextureRegion createFromSource(BitmapTextureAtlas pAtlas, IBitmapTextureAtlasSource pSource, int pX, int pY) {
        pAtlas.addTextureAtlasSource(pSource, pX, pY);
        return TextureRegionFactory.extractFromTexture(pAtlas, pX, pY, pSource.getTextureWidth(), pSource.getTextureHeight());
    }
}
