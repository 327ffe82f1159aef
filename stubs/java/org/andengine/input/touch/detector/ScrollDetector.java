// Stand-in for AndEngine (org.andengine): turns a drag into scroll started / scroll / finished calls once it has moved past a small distance; written for this program's calls.
package org.andengine.input.touch.detector;

import org.andengine.input.touch.TouchEvent;

public class ScrollDetector {
    /**
     * The trigger distance is fixed here. AndEngine's ScrollDetector also accepts it as a
     * constructor argument, with 10 as the default.
     */
    private static final float TRIGGER_SCROLL_MINIMUM_DISTANCE = 10;

    private final IScrollDetectorListener mListener;
    private boolean mTouching;
    private boolean mTriggering;
    private int mPointerID = -1;
    private float mLastX;
    private float mLastY;

    public ScrollDetector(IScrollDetectorListener pScrollDetectorListener) {
        mListener = pScrollDetectorListener;
    }

    protected float getX(TouchEvent pTouchEvent) {
        return pTouchEvent.getX();
    }

    protected float getY(TouchEvent pTouchEvent) {
        return pTouchEvent.getY();
    }

    /** Feed every touch; returns whether a scroll is in progress. */
    public boolean onTouchEvent(TouchEvent pSceneTouchEvent) {
        float x = getX(pSceneTouchEvent);
        float y = getY(pSceneTouchEvent);
        switch (pSceneTouchEvent.getAction()) {
            case TouchEvent.ACTION_DOWN:
                mTouching = true;
                mTriggering = false;
                mPointerID = pSceneTouchEvent.getPointerID();
                mLastX = x;
                mLastY = y;
                return true;
            case TouchEvent.ACTION_MOVE:
                if (!mTouching || pSceneTouchEvent.getPointerID() != mPointerID) {
                    return false;
                }
                float dX = x - mLastX;
                float dY = y - mLastY;
                if (mTriggering) {
                    mListener.onScroll(this, mPointerID, dX, dY);
                } else if (Math.abs(dX) > TRIGGER_SCROLL_MINIMUM_DISTANCE || Math.abs(dY) > TRIGGER_SCROLL_MINIMUM_DISTANCE) {
                    mTriggering = true;
                    mListener.onScrollStarted(this, mPointerID, dX, dY);
                } else {
                    // Below the trigger distance the start point stays, so slow drags still add up.
                    return true;
                }
                mLastX = x;
                mLastY = y;
                return true;
            case TouchEvent.ACTION_UP:
            case TouchEvent.ACTION_CANCEL:
                if (!mTouching || pSceneTouchEvent.getPointerID() != mPointerID) {
                    return false;
                }
                boolean wasTriggering = mTriggering;
                mTouching = false;
                mTriggering = false;
                if (wasTriggering) {
                    mListener.onScrollFinished(this, mPointerID, x - mLastX, y - mLastY);
                }
                return wasTriggering;
            default:
                return false;
        }
    }

    public interface IScrollDetectorListener {
        void onScrollStarted(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY);

        void onScroll(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY);

        void onScrollFinished(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY);
    }
}
