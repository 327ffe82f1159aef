// Stand-in for AndEngine (org.andengine): the visible area of the scene in scene units, written for this program's calls.
package org.andengine.engine.camera;

public class Camera {
    private final float mXMin;
    private final float mYMin;
    private final float mWidth;
    private final float mHeight;

    public Camera(float pX, float pY, float pWidth, float pHeight) {
        mXMin = pX;
        mYMin = pY;
        mWidth = pWidth;
        mHeight = pHeight;
    }

    public float getXMin() {
        return mXMin;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }
}
