// Stand-in for AndEngine (org.andengine): a font of a size and colour on a texture; nothing is drawn, the line height is estimated from the size; written for this program's calls.
package org.andengine.opengl.font;

import org.andengine.opengl.texture.ITexture;

public class Font {
    private static final float LINE_HEIGHT = 1.25f;

    private final FontManager mFontManager;
    private final ITexture mTexture;
    private final float mSize;
    private final int mColor;

    public Font(FontManager pFontManager, ITexture pTexture, float pSize, int pColor) {
        mFontManager = pFontManager;
        mTexture = pTexture;
        mSize = pSize;
        mColor = pColor;
    }

    public void load() {
        mTexture.load();
        mFontManager.loadFont(this);
    }

    /** Glyphs are made when first needed anyway; nothing to do without rendering. */
    public void prepareLetters(char... pCharacters) {
    }

    public float getSize() {
        return mSize;
    }

    public float getLineHeight() {
        // A fixed ratio here; AndEngine takes this from the typeface's metrics.
        return mSize * LINE_HEIGHT;
    }

    /** The packed colour (as android.graphics.Color gives it). */
    public int getColor() {
        return mColor;
    }
}
