// Stand-in for AndEngine (org.andengine): listener for scene touches that no touch area took, written for this program's calls.
package org.andengine.entity.scene;

import org.andengine.input.touch.TouchEvent;

public interface IOnSceneTouchListener {
    boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent);
}
