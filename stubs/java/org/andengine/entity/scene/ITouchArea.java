// Stand-in for AndEngine (org.andengine): something a scene can hit-test and send touches to, written for this program's calls.
package org.andengine.entity.scene;

import org.andengine.input.touch.TouchEvent;

public interface ITouchArea {
    /** Whether the scene point lies inside the area. */
    boolean contains(float pX, float pY);

    float[] convertSceneCoordinatesToLocalCoordinates(float pX, float pY);

    float[] convertLocalCoordinatesToSceneCoordinates(float pX, float pY);

    boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY);
}
