// Stand-in for AndEngine (org.andengine): runs several entity modifiers at the same time until all have finished, written for this program's calls.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.BaseModifier;

public class ParallelEntityModifier extends BaseModifier<IEntity> implements IEntityModifier {
    private final IEntityModifier[] mModifiers;

    /**
     * Only the listener-free constructor exists here, and it always passes a null listener. The
     * library also has a constructor that takes an entity modifier listener.
     */
    public ParallelEntityModifier(IEntityModifier... pModifiers) {
        super(null);
        if (pModifiers.length == 0) {
            throw new IllegalArgumentException("pModifiers must not be empty!");
        }
        mModifiers = pModifiers.clone();
    }

    @Override
    protected float onManagedUpdate(float pSecondsElapsed, IEntity pEntity) {
        float used = 0;
        boolean allFinished = true;
        for (IEntityModifier modifier : mModifiers) {
            if (!modifier.isFinished()) {
                used = Math.max(used, modifier.onUpdate(pSecondsElapsed, pEntity));
            }
            allFinished &= modifier.isFinished();
        }
        if (allFinished) {
            mFinished = true;
        } else {
            used = pSecondsElapsed;
        }
        return used;
    }

    @Override
    protected void onReset() {
        for (IEntityModifier modifier : mModifiers) {
            modifier.reset();
        }
    }

    @Override
    public float getDuration() {
        float duration = 0;
        for (IEntityModifier modifier : mModifiers) {
            duration = Math.max(duration, modifier.getDuration());
        }
        return duration;
    }
}
