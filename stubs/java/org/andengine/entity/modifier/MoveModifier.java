// Stand-in for AndEngine (org.andengine): moves an entity from one point to another over time, written for this program's calls.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.ease.IEaseFunction;

public class MoveModifier extends DurationEntityModifier {
    private final float mFromX;
    private final float mFromY;
    private final float mToX;
    private final float mToY;

    public MoveModifier(float pDuration, float pFromX, float pFromY, float pToX, float pToY) {
        this(pDuration, pFromX, pFromY, pToX, pToY, null, null);
    }

    public MoveModifier(float pDuration, float pFromX, float pFromY, float pToX, float pToY, IEntityModifierListener pListener) {
        this(pDuration, pFromX, pFromY, pToX, pToY, pListener, null);
    }

    public MoveModifier(float pDuration, float pFromX, float pFromY, float pToX, float pToY, IEaseFunction pEaseFunction) {
        this(pDuration, pFromX, pFromY, pToX, pToY, null, pEaseFunction);
    }

    /**
     * This constructor is private in this stub, so a listener and an ease function cannot both be
     * passed. The library's matching constructor is public.
     */
    private MoveModifier(float pDuration, float pFromX, float pFromY, float pToX, float pToY, IEntityModifierListener pListener, IEaseFunction pEaseFunction) {
        super(pDuration, pListener, pEaseFunction);
        mFromX = pFromX;
        mFromY = pFromY;
        mToX = pToX;
        mToY = pToY;
    }

    @Override
    protected void onApply(IEntity pEntity, float pPercentage) {
        pEntity.setPosition(lerp(mFromX, mToX, pPercentage), lerp(mFromY, mToY, pPercentage));
    }
}
