// Stand-in for AndEngine (org.andengine): decides the size of the render view from its measure specs, written for this program's calls.
package org.andengine.engine.options.resolutionpolicy;

public interface IResolutionPolicy {
    void onMeasure(Callback pResolutionPolicyCallback, int pWidthMeasureSpec, int pHeightMeasureSpec);

    interface Callback {
        void onResolutionChanged(int pWidth, int pHeight);
    }
}
