// Stand-in for AndEngine (org.andengine): a plain colour background, written for this program's calls.
package org.andengine.entity.scene.background;

public class Background implements IBackground {
    private final float mRed;
    private final float mGreen;
    private final float mBlue;

    public Background(float pRed, float pGreen, float pBlue) {
        mRed = pRed;
        mGreen = pGreen;
        mBlue = pBlue;
    }

    public float getRed() {
        return mRed;
    }

    public float getGreen() {
        return mGreen;
    }

    public float getBlue() {
        return mBlue;
    }

    @Override
    public void onUpdate(float pSecondsElapsed) {
    }
}
