// Stand-in for AndEngine (org.andengine): a texture of a given size that images are placed on (each must fit); written for this program's calls.
package org.andengine.opengl.texture.atlas.bitmap;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

public class BitmapTextureAtlas implements ITexture {
    private final TextureManager mTextureManager;
    private final int mWidth;
    private final int mHeight;
    private volatile boolean mLoadedToHardware;

    public BitmapTextureAtlas(TextureManager pTextureManager, int pWidth, int pHeight, TextureOptions pTextureOptions) {
        mTextureManager = pTextureManager;
        mWidth = pWidth;
        mHeight = pHeight;
    }

    /** Places an image with its top left corner at (pX, pY); it must lie inside the atlas. */
    public void addTextureAtlasSource(IBitmapTextureAtlasSource pSource, int pX, int pY) {
        if (pX < 0 || pY < 0 || pX + pSource.getTextureWidth() > mWidth || pY + pSource.getTextureHeight() > mHeight) {
            throw new IllegalArgumentException("Supplied image of " + pSource.getTextureWidth() + "x" + pSource.getTextureHeight()
                    + " at " + pX + "," + pY + " exceeds the bounds of the " + mWidth + "x" + mHeight + " texture");
        }
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public void load() {
        mTextureManager.loadTexture(this);
        // Set at once here; AndEngine sets it only after the render thread uploads the texture.
        mLoadedToHardware = true;
    }

    @Override
    public boolean isLoadedToHardware() {
        return mLoadedToHardware;
    }
}
