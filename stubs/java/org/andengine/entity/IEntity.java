// Stand-in for AndEngine (org.andengine): a node of the scene tree, written for this program's calls.
package org.andengine.entity;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.scene.ITouchArea;

/**
 * Declares only part of AndEngine's IEntity. Library members such as drawing and disposal are
 * absent, so code compiles against this stub only if it uses the calls listed here.
 */
public interface IEntity extends ITouchArea {
    float getX();

    float getY();

    void setX(float pX);

    void setY(float pY);

    void setPosition(float pX, float pY);

    float getWidth();

    float getHeight();

    void setAnchorCenter(float pAnchorCenterX, float pAnchorCenterY);

    void setAnchorCenterX(float pAnchorCenterX);

    void setAnchorCenterY(float pAnchorCenterY);

    float getScaleX();

    float getScaleY();

    void setScale(float pScale);

    void setScale(float pScaleX, float pScaleY);

    float getRotation();

    void setRotation(float pRotation);

    float getAlpha();

    void setAlpha(float pAlpha);

    void setColor(int pARGB);

    boolean isVisible();

    void setVisible(boolean pVisible);

    int getZIndex();

    void setZIndex(int pZIndex);

    int getTag();

    void setTag(int pTag);

    boolean hasParent();

    IEntity getParent();

    void setParent(IEntity pEntity);

    void attachChild(IEntity pEntity);

    boolean detachChild(IEntity pEntity);

    boolean detachSelf();

    void detachChildren();

    int getChildCount();

    IEntity getChildByIndex(int pIndex);

    IEntity getChildByTag(int pTag);

    void sortChildren();

    void sortChildren(boolean pImmediate);

    void registerEntityModifier(IEntityModifier pEntityModifier);

    boolean unregisterEntityModifier(IEntityModifier pEntityModifier);

    void clearEntityModifiers();

    void registerUpdateHandler(IUpdateHandler pUpdateHandler);

    boolean unregisterUpdateHandler(IUpdateHandler pUpdateHandler);

    void clearUpdateHandlers();

    /** Ticks the entity: its modifiers, its update handlers, then its children. */
    void onUpdate(float pSecondsElapsed);
}
