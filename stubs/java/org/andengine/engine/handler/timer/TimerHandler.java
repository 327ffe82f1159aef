// Stand-in for AndEngine (org.andengine): an update handler that calls back after a number of seconds, once or repeatedly; written for this program's calls.
package org.andengine.engine.handler.timer;

import org.andengine.engine.handler.IUpdateHandler;

public class TimerHandler implements IUpdateHandler {
    private float mTimerSeconds;
    private float mSecondsElapsed;
    private boolean mTriggered;
    private final boolean mAutoReset;
    private final ITimerCallback mCallback;

    public TimerHandler(float pTimerSeconds, ITimerCallback pCallback) {
        this(pTimerSeconds, false, pCallback);
    }

    public TimerHandler(float pTimerSeconds, boolean pAutoReset, ITimerCallback pCallback) {
        if (pCallback == null) {
            throw new IllegalArgumentException("pTimerCallback must not be null");
        }
        mTimerSeconds = pTimerSeconds;
        mAutoReset = pAutoReset;
        mCallback = pCallback;
    }

    @Override
    public void onUpdate(float pSecondsElapsed) {
        if (mAutoReset) {
            mSecondsElapsed += pSecondsElapsed;
            // A long frame may cover several periods; each one calls back. A zero period calls once a frame.
            while (mSecondsElapsed >= mTimerSeconds) {
                mSecondsElapsed = mTimerSeconds > 0 ? mSecondsElapsed - mTimerSeconds : 0;
                mCallback.onTimePassed(this);
                if (mTimerSeconds <= 0) {
                    break;
                }
            }
        } else if (!mTriggered) {
            mSecondsElapsed += pSecondsElapsed;
            if (mSecondsElapsed >= mTimerSeconds) {
                mTriggered = true;
                mCallback.onTimePassed(this);
            }
        }
    }

    @Override
    public void reset() {
        mTriggered = false;
        mSecondsElapsed = 0;
    }

    public float getTimerSeconds() {
        return mTimerSeconds;
    }

    public float getTimerSecondsElapsed() {
        return mSecondsElapsed;
    }

    public boolean isTimerCallbackTriggered() {
        return mTriggered;
    }
}
