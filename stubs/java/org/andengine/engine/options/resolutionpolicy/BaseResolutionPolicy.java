// Stand-in for AndEngine (org.andengine): base of the resolution policies, written for this program's calls.
package org.andengine.engine.options.resolutionpolicy;

import android.view.View;

public abstract class BaseResolutionPolicy implements IResolutionPolicy {
    /** Fails with IllegalStateException unless both specs are MeasureSpec.EXACTLY. */
    protected static void throwOnNotMeasureSpecEXACTLY(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        if (View.MeasureSpec.getMode(pWidthMeasureSpec) != View.MeasureSpec.EXACTLY
                || View.MeasureSpec.getMode(pHeightMeasureSpec) != View.MeasureSpec.EXACTLY) {
            throw new IllegalStateException("This IResolutionPolicy requires MeasureSpec.EXACTLY! That means the view needs a fixed size or MATCH_PARENT.");
        }
    }
}
