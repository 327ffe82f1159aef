// Stand-in for AndEngine (org.andengine): something ticked by the engine's update thread, written for this program's calls.
package org.andengine.engine.handler;

public interface IUpdateHandler {
    void onUpdate(float pSecondsElapsed);

    void reset();
}
