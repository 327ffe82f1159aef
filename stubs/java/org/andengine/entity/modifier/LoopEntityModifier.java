// Stand-in for AndEngine (org.andengine): repeats an entity modifier forever (until unregistered), written for this program's calls.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.BaseModifier;

public class LoopEntityModifier extends BaseModifier<IEntity> implements IEntityModifier {
    private final IEntityModifier mModifier;

    public LoopEntityModifier(IEntityModifier pModifier) {
        super(null);
        mModifier = pModifier;
    }

    @Override
    protected float onManagedUpdate(float pSecondsElapsed, IEntity pEntity) {
        float left = pSecondsElapsed;
        while (true) {
            left -= mModifier.onUpdate(left, pEntity);
            if (!mModifier.isFinished()) {
                break;
            }
            mModifier.reset();
            // A loop of zero length would spin forever within one frame.
            if (left <= 0 || mModifier.getDuration() <= 0) {
                break;
            }
        }
        return pSecondsElapsed;
    }

    @Override
    protected void onReset() {
        mModifier.reset();
    }

    @Override
    public float getDuration() {
        return Float.POSITIVE_INFINITY;
    }
}
