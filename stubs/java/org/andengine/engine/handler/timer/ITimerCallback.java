// Stand-in for AndEngine (org.andengine): callback of a TimerHandler, written for this program's calls.
package org.andengine.engine.handler.timer;

public interface ITimerCallback {
    void onTimePassed(TimerHandler pTimerHandler);
}
