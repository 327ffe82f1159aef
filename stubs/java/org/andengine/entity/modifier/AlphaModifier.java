// Stand-in for AndEngine (org.andengine): changes an entity's alpha from one value to another over time, written for this program's calls.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class AlphaModifier extends DurationEntityModifier {
    private final float mFrom;
    private final float mTo;

    public AlphaModifier(float pDuration, float pFrom, float pTo) {
        this(pDuration, pFrom, pTo, null);
    }

    public AlphaModifier(float pDuration, float pFrom, float pTo, IEntityModifierListener pListener) {
        super(pDuration, pListener, null);
        mFrom = pFrom;
        mTo = pTo;
    }

    @Override
    protected void onApply(IEntity pEntity, float pPercentage) {
        pEntity.setAlpha(lerp(mFrom, mTo, pPercentage));
    }
}
