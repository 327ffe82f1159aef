// Stand-in for AndEngine (org.andengine): a touch in scene coordinates (camera units, y up), written for this program's calls.
package org.andengine.input.touch;

import android.view.MotionEvent;

public class TouchEvent {
    // Same values as MotionEvent's, which the program compares getAction() with.
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int ACTION_MOVE = 2;
    public static final int ACTION_CANCEL = 3;
    public static final int ACTION_OUTSIDE = 4;

    private final float mX;
    private final float mY;
    private final int mAction;
    private final int mPointerID;
    private final MotionEvent mMotionEvent;

    private TouchEvent(float pX, float pY, int pAction, int pPointerID, MotionEvent pMotionEvent) {
        mX = pX;
        mY = pY;
        mAction = pAction;
        mPointerID = pPointerID;
        mMotionEvent = pMotionEvent;
    }

    /** A touch at scene point (pX, pY); the motion event may be null. */
    public static TouchEvent obtain(float pX, float pY, int pAction, int pPointerID, MotionEvent pMotionEvent) {
        // Always a new object here; AndEngine's obtain takes one from a pool to be recycled.
        return new TouchEvent(pX, pY, pAction, pPointerID, pMotionEvent);
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public int getAction() {
        return mAction;
    }

    public int getPointerID() {
        return mPointerID;
    }

    public MotionEvent getMotionEvent() {
        return mMotionEvent;
    }

    public boolean isActionDown() {
        return mAction == ACTION_DOWN;
    }

    public boolean isActionUp() {
        return mAction == ACTION_UP;
    }

    public boolean isActionMove() {
        return mAction == ACTION_MOVE;
    }

    public boolean isActionCancel() {
        return mAction == ACTION_CANCEL;
    }

    @Override
    public String toString() {
        return "TouchEvent[action=" + mAction + ", x=" + mX + ", y=" + mY + "]";
    }
}
