// Stand-in for AndEngine (org.andengine): a rectangle of a texture, written for this program's calls.
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public class TextureRegion implements ITextureRegion {
    private final ITexture mTexture;
    /**
     * Position and size are fixed here. AndEngine's TextureRegion has setters for them and works
     * out UV coordinates from them and the texture.
     */
    private final float mTextureX;
    private final float mTextureY;
    private final float mWidth;
    private final float mHeight;

    public TextureRegion(ITexture pTexture, float pTextureX, float pTextureY, float pWidth, float pHeight) {
        mTexture = pTexture;
        mTextureX = pTextureX;
        mTextureY = pTextureY;
        mWidth = pWidth;
        mHeight = pHeight;
    }

    public float getTextureX() {
        return mTextureX;
    }

    public float getTextureY() {
        return mTextureY;
    }

    @Override
    public float getWidth() {
        return mWidth;
    }

    @Override
    public float getHeight() {
        return mHeight;
    }

    @Override
    public ITexture getTexture() {
        return mTexture;
    }

    @Override
    public TextureRegion deepCopy() {
        return new TextureRegion(mTexture, mTextureX, mTextureY, mWidth, mHeight);
    }
}
