// Stand-in for AndEngine (org.andengine): a modifier of an entity, written for this program's calls.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.IModifier;

public interface IEntityModifier extends IModifier<IEntity> {
    interface IEntityModifierListener extends IModifier.IModifierListener<IEntity> {
    }
}
