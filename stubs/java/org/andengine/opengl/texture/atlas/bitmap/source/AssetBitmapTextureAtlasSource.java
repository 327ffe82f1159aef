// Stand-in for AndEngine (org.andengine): an image asset for a texture atlas; create() opens the asset (a missing one fails) and takes its size from it; written for this program's calls.
package org.andengine.opengl.texture.atlas.bitmap.source;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AssetBitmapTextureAtlasSource extends FileBitmapTextureAtlasSource {
    private AssetBitmapTextureAtlasSource(int[] pSize) {
        super(pSize);
    }

    /** Fails (IllegalArgumentException) when the asset is missing or is no image. */
    public static AssetBitmapTextureAtlasSource create(AssetManager pAssetManager, String pAssetPath) {
        try (InputStream in = pAssetManager.open(pAssetPath)) {
            return new AssetBitmapTextureAtlasSource(readImageSize(in, pAssetPath));
        } catch (IOException e) {
            // AndEngine logs this and keeps a zero size; here it throws.
            throw new IllegalArgumentException("Failed loading asset " + pAssetPath, e);
        }
    }
}
