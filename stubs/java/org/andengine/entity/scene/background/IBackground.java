// Stand-in for AndEngine (org.andengine): what a scene shows behind its children, written for this program's calls.
package org.andengine.entity.scene.background;

public interface IBackground {
    void onUpdate(float pSecondsElapsed);
}
