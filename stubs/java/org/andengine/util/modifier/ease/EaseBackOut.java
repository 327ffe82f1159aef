// Stand-in for AndEngine (org.andengine): "back out" easing that overshoots the target a little and settles, written for this program's calls.
package org.andengine.util.modifier.ease;

public class EaseBackOut implements IEaseFunction {
    private static final float OVERSHOOT = 1.70158f;
    private static EaseBackOut sInstance;

    private EaseBackOut() {
    }

    public static synchronized EaseBackOut getInstance() {
        if (sInstance == null) {
            sInstance = new EaseBackOut();
        }
        return sInstance;
    }

    @Override
    public float getPercentage(float pSecondsElapsed, float pDuration) {
        // Zero duration gives 1 here; AndEngine divides unchecked.
        if (pDuration <= 0) {
            return 1;
        }
        float t = pSecondsElapsed / pDuration - 1;
        return t * t * ((OVERSHOOT + 1) * t + OVERSHOOT) + 1;
    }
}
