// Stand-in for AndEngine (org.andengine): base of the entity modifiers that run for a fixed time (the stand-in's own helper), written for this program's calls.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.BaseModifier;
import org.andengine.util.modifier.ease.IEaseFunction;

public abstract class DurationEntityModifier extends BaseModifier<IEntity> implements IEntityModifier {
    private final float mDuration;
    private final IEaseFunction mEaseFunction;
    private float mSecondsElapsed;

    protected DurationEntityModifier(float pDuration, IEntityModifierListener pListener, IEaseFunction pEaseFunction) {
        super(pListener);
        mDuration = Math.max(0, pDuration);
        mEaseFunction = pEaseFunction;
    }

    @Override
    protected float onManagedUpdate(float pSecondsElapsed, IEntity pEntity) {
        float left = mDuration - mSecondsElapsed;
        float used;
        if (pSecondsElapsed >= left) {
            used = Math.max(0, left);
            mSecondsElapsed = mDuration;
            mFinished = true;
        } else {
            used = pSecondsElapsed;
            mSecondsElapsed += pSecondsElapsed;
        }
        float percentage;
        if (mDuration <= 0) {
            percentage = 1;
        } else if (mEaseFunction != null) {
            percentage = mEaseFunction.getPercentage(mSecondsElapsed, mDuration);
        } else {
            percentage = mSecondsElapsed / mDuration;
        }
        onApply(pEntity, percentage);
        return used;
    }

    /** Sets the entity's values for the given progress (0 to 1, beyond with an overshooting ease). */
    protected abstract void onApply(IEntity pEntity, float pPercentage);

    protected static float lerp(float pFrom, float pTo, float pPercentage) {
        return pFrom + (pTo - pFrom) * pPercentage;
    }

    @Override
    protected void onReset() {
        mSecondsElapsed = 0;
    }

    @Override
    public float getDuration() {
        return mDuration;
    }
}
