// Stand-in for AndEngine (org.andengine): reports a click when a touch goes down and up again within a short time, written for this program's calls.
package org.andengine.input.touch.detector;

import org.andengine.input.touch.TouchEvent;

public class ClickDetector {
    private static final long CLICK_MAXIMUM_MILLISECONDS = 200;

    private final IClickDetectorListener mListener;
    private long mDownNanos = Long.MIN_VALUE;
    private int mPointerID = -1;

    public ClickDetector(IClickDetectorListener pClickDetectorListener) {
        mListener = pClickDetectorListener;
    }

    /** Feed every touch; returns whether it belonged to a click in progress. */
    public boolean onTouchEvent(TouchEvent pSceneTouchEvent) {
        switch (pSceneTouchEvent.getAction()) {
            case TouchEvent.ACTION_DOWN:
                // Timed with the clock when fed, so a null motion event works; AndEngine reads the
                // motion event's times.
                mDownNanos = System.nanoTime();
                mPointerID = pSceneTouchEvent.getPointerID();
                return true;
            case TouchEvent.ACTION_UP:
                boolean click = mPointerID == pSceneTouchEvent.getPointerID()
                        && mDownNanos != Long.MIN_VALUE
                        && (System.nanoTime() - mDownNanos) / 1_000_000 <= CLICK_MAXIMUM_MILLISECONDS;
                mDownNanos = Long.MIN_VALUE;
                mPointerID = -1;
                if (click) {
                    mListener.onClick(this, pSceneTouchEvent.getPointerID(), pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
                }
                return click;
            case TouchEvent.ACTION_CANCEL:
                mDownNanos = Long.MIN_VALUE;
                mPointerID = -1;
                return false;
            default:
                return mDownNanos != Long.MIN_VALUE;
        }
    }

    public interface IClickDetectorListener {
        /** pX and pY are the scene coordinates of the release. */
        void onClick(ClickDetector pClickDetector, int pPointerID, float pX, float pY);
    }
}
