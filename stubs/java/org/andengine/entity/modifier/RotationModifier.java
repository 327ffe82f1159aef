// Stand-in for AndEngine (org.andengine): turns an entity from one angle (degrees) to another over time, written for this program's calls.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class RotationModifier extends DurationEntityModifier {
    private final float mFrom;
    private final float mTo;

    public RotationModifier(float pDuration, float pFrom, float pTo) {
        this(pDuration, pFrom, pTo, null);
    }

    public RotationModifier(float pDuration, float pFrom, float pTo, IEntityModifierListener pListener) {
        super(pDuration, pListener, null);
        mFrom = pFrom;
        mTo = pTo;
    }

    @Override
    protected void onApply(IEntity pEntity, float pPercentage) {
        pEntity.setRotation(lerp(mFrom, mTo, pPercentage));
    }
}
