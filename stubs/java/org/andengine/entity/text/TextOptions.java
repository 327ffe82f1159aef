// Stand-in for AndEngine (org.andengine): wrapping and alignment options of a Text, written for this program's calls.
package org.andengine.entity.text;

import org.andengine.util.adt.align.HorizontalAlign;

public class TextOptions {
    private final AutoWrap mAutoWrap;
    private final float mAutoWrapWidth;
    private final HorizontalAlign mHorizontalAlign;
    private final float mLeading;

    public TextOptions() {
        this(AutoWrap.NONE, 0, HorizontalAlign.LEFT, 0);
    }

    public TextOptions(AutoWrap pAutoWrap, float pAutoWrapWidth, HorizontalAlign pHorizontalAlign, float pLeading) {
        // In this stub, a null wrap mode becomes NONE and a null alignment becomes LEFT.
        // AndEngine's TextOptions stores null as given.
        mAutoWrap = pAutoWrap == null ? AutoWrap.NONE : pAutoWrap;
        mAutoWrapWidth = pAutoWrapWidth;
        mHorizontalAlign = pHorizontalAlign == null ? HorizontalAlign.LEFT : pHorizontalAlign;
        mLeading = pLeading;
    }

    public AutoWrap getAutoWrap() {
        return mAutoWrap;
    }

    public float getAutoWrapWidth() {
        return mAutoWrapWidth;
    }

    public HorizontalAlign getHorizontalAlign() {
        return mHorizontalAlign;
    }

    public float getLeading() {
        return mLeading;
    }
}
