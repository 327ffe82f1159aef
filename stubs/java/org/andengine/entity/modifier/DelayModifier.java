// Stand-in for AndEngine (org.andengine): waits for a time without changing the entity (used in sequences), written for this program's calls.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class DelayModifier extends DurationEntityModifier {
    public DelayModifier(float pDuration) {
        super(pDuration, null, null);
    }

    @Override
    protected void onApply(IEntity pEntity, float pPercentage) {
    }
}
