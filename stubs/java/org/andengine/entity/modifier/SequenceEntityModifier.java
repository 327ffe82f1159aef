// Stand-in for AndEngine (org.andengine): runs entity modifiers one after the other, written for this program's calls.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.BaseModifier;

public class SequenceEntityModifier extends BaseModifier<IEntity> implements IEntityModifier {
    private final IEntityModifier[] mModifiers;
    private int mCurrent;

    /**
     * Only the listener-free constructor exists here, and it always passes null. The library also
     * accepts a modifier listener and a sub-sequence listener, which report when each step and the
     * whole sequence end.
     */
    public SequenceEntityModifier(IEntityModifier... pModifiers) {
        super(null);
        if (pModifiers.length == 0) {
            throw new IllegalArgumentException("pModifiers must not be empty!");
        }
        mModifiers = pModifiers.clone();
    }

    @Override
    protected float onManagedUpdate(float pSecondsElapsed, IEntity pEntity) {
        float left = pSecondsElapsed;
        // Time left over when one modifier ends goes on to the next one.
        while (mCurrent < mModifiers.length) {
            IEntityModifier modifier = mModifiers[mCurrent];
            left -= modifier.onUpdate(left, pEntity);
            if (!modifier.isFinished()) {
                break;
            }
            mCurrent++;
        }
        float used = pSecondsElapsed;
        if (mCurrent >= mModifiers.length) {
            mFinished = true;
            used = pSecondsElapsed - Math.max(0, left);
        }
        return used;
    }

    @Override
    protected void onReset() {
        mCurrent = 0;
        for (IEntityModifier modifier : mModifiers) {
            modifier.reset();
        }
    }

    @Override
    public float getDuration() {
        float duration = 0;
        for (IEntityModifier modifier : mModifiers) {
            duration += modifier.getDuration();
        }
        return duration;
    }
}
