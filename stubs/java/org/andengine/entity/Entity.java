// Stand-in for AndEngine (org.andengine): a node of the scene tree with its position (anchor centre, y up), size, scale, rotation, colour, visibility, z-index, tag, modifiers and update handlers; written for this program's calls.
package org.andengine.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;

public class Entity implements IEntity {
    protected float mX;
    protected float mY;
    protected float mWidth;
    protected float mHeight;
    private float mAnchorCenterX = 0.5f;
    private float mAnchorCenterY = 0.5f;
    private float mScaleX = 1;
    private float mScaleY = 1;
    private float mRotation;
    private float mRed = 1;
    private float mGreen = 1;
    private float mBlue = 1;
    private float mAlpha = 1;
    private boolean mVisible = true;
    private int mZIndex;
    private int mTag = Integer.MIN_VALUE;
    private volatile IEntity mParent;
    // Every list is changed under its own lock and walked over a copy, since the UI thread,
    // network threads and the update thread all change the tree.
    private final List<IEntity> mChildren = new ArrayList<>();
    /**
     * These lists are locked and walked over copies in this stub; AndEngine keeps its children,
     * modifiers and update handlers in plain unsynchronized lists, so there a change to the tree
     * from another thread during a tick is not guarded.
     */
    private final List<IEntityModifier> mEntityModifiers = new ArrayList<>();
    private final List<IUpdateHandler> mUpdateHandlers = new ArrayList<>();

    public Entity() {
        this(0, 0);
    }

    public Entity(float pX, float pY) {
        this(pX, pY, 0, 0);
    }

    public Entity(float pX, float pY, float pWidth, float pHeight) {
        mX = pX;
        mY = pY;
        mWidth = pWidth;
        mHeight = pHeight;
    }

    // Position, size and look.

    @Override
    public float getX() {
        return mX;
    }

    @Override
    public float getY() {
        return mY;
    }

    @Override
    public void setX(float pX) {
        mX = pX;
    }

    @Override
    public void setY(float pY) {
        mY = pY;
    }

    @Override
    public void setPosition(float pX, float pY) {
        mX = pX;
        mY = pY;
    }

    @Override
    public float getWidth() {
        return mWidth;
    }

    @Override
    public float getHeight() {
        return mHeight;
    }

    /** The share of the width and height (0 to 1) that x and y point at; 0.5, 0.5 is the centre. */
    @Override
    public void setAnchorCenter(float pAnchorCenterX, float pAnchorCenterY) {
        mAnchorCenterX = pAnchorCenterX;
        mAnchorCenterY = pAnchorCenterY;
    }

    @Override
    public void setAnchorCenterX(float pAnchorCenterX) {
        mAnchorCenterX = pAnchorCenterX;
    }

    @Override
    public void setAnchorCenterY(float pAnchorCenterY) {
        mAnchorCenterY = pAnchorCenterY;
    }

    @Override
    public float getScaleX() {
        return mScaleX;
    }

    @Override
    public float getScaleY() {
        return mScaleY;
    }

    @Override
    public void setScale(float pScale) {
        mScaleX = pScale;
        mScaleY = pScale;
    }

    @Override
    public void setScale(float pScaleX, float pScaleY) {
        mScaleX = pScaleX;
        mScaleY = pScaleY;
    }

    /** Degrees, clockwise. */
    @Override
    public float getRotation() {
        return mRotation;
    }

    @Override
    public void setRotation(float pRotation) {
        mRotation = pRotation;
    }

    @Override
    public float getAlpha() {
        return mAlpha;
    }

    @Override
    public void setAlpha(float pAlpha) {
        mAlpha = pAlpha;
    }

    /** Takes the red, green and blue of a packed colour such as android.graphics.Color.parseColor gives. */
    @Override
    public void setColor(int pARGB) {
        mRed = ((pARGB >> 16) & 0xFF) / 255f;
        mGreen = ((pARGB >> 8) & 0xFF) / 255f;
        mBlue = (pARGB & 0xFF) / 255f;
    }

    public float getRed() {
        return mRed;
    }

    public float getGreen() {
        return mGreen;
    }

    public float getBlue() {
        return mBlue;
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void setVisible(boolean pVisible) {
        mVisible = pVisible;
    }

    @Override
    public int getZIndex() {
        return mZIndex;
    }

    @Override
    public void setZIndex(int pZIndex) {
        mZIndex = pZIndex;
    }

    @Override
    public int getTag() {
        return mTag;
    }

    @Override
    public void setTag(int pTag) {
        mTag = pTag;
    }

    // The tree.

    @Override
    public boolean hasParent() {
        return mParent != null;
    }

    @Override
    public IEntity getParent() {
        return mParent;
    }

    @Override
    public void setParent(IEntity pEntity) {
        mParent = pEntity;
    }

    /** Fails with IllegalStateException when the entity already has a parent, as the engine does. */
    @Override
    public void attachChild(IEntity pEntity) {
        synchronized (mChildren) {
            IEntity parent = pEntity.getParent();
            if (parent != null) {
                throw new IllegalStateException("pEntity '" + pEntity.getClass().getSimpleName()
                        + "' already has a parent: '" + parent.getClass().getSimpleName()
                        + "'. New parent: '" + getClass().getSimpleName() + "'!");
            }
            mChildren.add(pEntity);
            pEntity.setParent(this);
        }
    }

    @Override
    public boolean detachChild(IEntity pEntity) {
        synchronized (mChildren) {
            if (!mChildren.remove(pEntity)) {
                return false;
            }
        }
        pEntity.setParent(null);
        return true;
    }

    @Override
    public boolean detachSelf() {
        IEntity parent = mParent;
        return parent != null && parent.detachChild(this);
    }

    @Override
    public void detachChildren() {
        List<IEntity> children;
        synchronized (mChildren) {
            children = new ArrayList<>(mChildren);
            mChildren.clear();
        }
        for (IEntity child : children) {
            child.setParent(null);
        }
    }

    @Override
    public int getChildCount() {
        synchronized (mChildren) {
            return mChildren.size();
        }
    }

    @Override
    public IEntity getChildByIndex(int pIndex) {
        synchronized (mChildren) {
            return mChildren.get(pIndex);
        }
    }

    @Override
    public IEntity getChildByTag(int pTag) {
        for (IEntity child : copy(mChildren)) {
            if (child.getTag() == pTag) {
                return child;
            }
        }
        return null;
    }

    /** Orders the children by z-index (stable: equal z-indexes keep their order). */
    @Override
    public void sortChildren() {
        synchronized (mChildren) {
            mChildren.sort(Comparator.comparingInt(IEntity::getZIndex));
        }
    }

    /**
     * The flag is ignored here and the children are always sorted at once; in AndEngine, false
     * only marks a sort as pending, and the sort happens later.
     */
    @Override
    public void sortChildren(boolean pImmediate) {
        sortChildren();
    }

    // Modifiers and update handlers.

    @Override
    public void registerEntityModifier(IEntityModifier pEntityModifier) {
        synchronized (mEntityModifiers) {
            mEntityModifiers.add(pEntityModifier);
        }
    }

    @Override
    public boolean unregisterEntityModifier(IEntityModifier pEntityModifier) {
        synchronized (mEntityModifiers) {
            return mEntityModifiers.remove(pEntityModifier);
        }
    }

    @Override
    public void clearEntityModifiers() {
        synchronized (mEntityModifiers) {
            mEntityModifiers.clear();
        }
    }

    @Override
    public void registerUpdateHandler(IUpdateHandler pUpdateHandler) {
        synchronized (mUpdateHandlers) {
            mUpdateHandlers.add(pUpdateHandler);
        }
    }

    @Override
    public boolean unregisterUpdateHandler(IUpdateHandler pUpdateHandler) {
        synchronized (mUpdateHandlers) {
            return mUpdateHandlers.remove(pUpdateHandler);
        }
    }

    @Override
    public void clearUpdateHandlers() {
        synchronized (mUpdateHandlers) {
            mUpdateHandlers.clear();
        }
    }

    @Override
    public void onUpdate(float pSecondsElapsed) {
        onManagedUpdate(pSecondsElapsed);
    }

    /** Runs the modifiers (dropping finished ones), the update handlers, then the children. */
    protected void onManagedUpdate(float pSecondsElapsed) {
        for (IEntityModifier modifier : copy(mEntityModifiers)) {
            if (!isIn(mEntityModifiers, modifier)) {
                continue;
            }
            modifier.onUpdate(pSecondsElapsed, this);
            if (modifier.isFinished()) {
                unregisterEntityModifier(modifier);
            }
        }
        for (IUpdateHandler handler : copy(mUpdateHandlers)) {
            if (isIn(mUpdateHandlers, handler)) {
                handler.onUpdate(pSecondsElapsed);
            }
        }
        for (IEntity child : copy(mChildren)) {
            if (child.getParent() == this) {
                child.onUpdate(pSecondsElapsed);
            }
        }
    }

    private static <T> List<T> copy(List<T> pList) {
        synchronized (pList) {
            return new ArrayList<>(pList);
        }
    }

    private static <T> boolean isIn(List<T> pList, T pItem) {
        synchronized (pList) {
            return pList.contains(pItem);
        }
    }

    // Coordinates and touch. Scale and rotation turn around the middle of the entity; the scene
    // (the first Scene up the parent chain) is the coordinate root.

    private void localToParent(float[] pPoint) {
        float cx = mWidth * 0.5f;
        float cy = mHeight * 0.5f;
        float dx = (pPoint[0] - cx) * mScaleX;
        float dy = (pPoint[1] - cy) * mScaleY;
        if (mRotation != 0) {
            double radians = Math.toRadians(mRotation);
            float cos = (float) Math.cos(radians);
            float sin = (float) Math.sin(radians);
            float rx = dx * cos + dy * sin;
            dy = -dx * sin + dy * cos;
            dx = rx;
        }
        pPoint[0] = mX - mAnchorCenterX * mWidth + cx + dx;
        pPoint[1] = mY - mAnchorCenterY * mHeight + cy + dy;
    }

    private void parentToLocal(float[] pPoint) {
        float cx = mWidth * 0.5f;
        float cy = mHeight * 0.5f;
        float dx = pPoint[0] - (mX - mAnchorCenterX * mWidth + cx);
        float dy = pPoint[1] - (mY - mAnchorCenterY * mHeight + cy);
        if (mRotation != 0) {
            double radians = Math.toRadians(mRotation);
            float cos = (float) Math.cos(radians);
            float sin = (float) Math.sin(radians);
            float rx = dx * cos - dy * sin;
            dy = dx * sin + dy * cos;
            dx = rx;
        }
        pPoint[0] = dx / mScaleX + cx;
        pPoint[1] = dy / mScaleY + cy;
    }

    @Override
    public float[] convertLocalCoordinatesToSceneCoordinates(float pX, float pY) {
        // Each call returns a new array here; AndEngine's own Entity returns one static array that
        // the next conversion overwrites, so its result has to be read before converting again.
        float[] point = {pX, pY};
        for (IEntity entity = this; entity instanceof Entity && !(entity instanceof Scene); entity = entity.getParent()) {
            ((Entity) entity).localToParent(point);
        }
        return point;
    }

    @Override
    public float[] convertSceneCoordinatesToLocalCoordinates(float pX, float pY) {
        List<Entity> chain = new ArrayList<>();
        for (IEntity entity = this; entity instanceof Entity && !(entity instanceof Scene); entity = entity.getParent()) {
            chain.add((Entity) entity);
        }
        // A new array on each call, unlike AndEngine, which reuses one static array for this
        // result.
        float[] point = {pX, pY};
        for (int i = chain.size() - 1; i >= 0; i--) {
            chain.get(i).parentToLocal(point);
        }
        return point;
    }

    /** Hit test of a scene point against the entity's rectangle, through the parents' position, scale and rotation. */
    @Override
    public boolean contains(float pX, float pY) {
        float[] local = convertSceneCoordinatesToLocalCoordinates(pX, pY);
        return local[0] >= 0 && local[0] <= mWidth && local[1] >= 0 && local[1] <= mHeight;
    }

    @Override
    public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
        return false;
    }
}
