// Stand-in for AndEngine (org.andengine): a scroll detector measuring in surface direction (camera units, y down, so dragging the finger down gives a positive distance); written for this program's calls.
package org.andengine.input.touch.detector;

import org.andengine.input.touch.TouchEvent;

public class SurfaceScrollDetector extends ScrollDetector {
    public SurfaceScrollDetector(IScrollDetectorListener pScrollDetectorListener) {
        super(pScrollDetectorListener);
    }

    @Override
    protected float getY(TouchEvent pTouchEvent) {
        // AndEngine uses the motion event's y; this negates scene y.
        return -pTouchEvent.getY();
    }
}
