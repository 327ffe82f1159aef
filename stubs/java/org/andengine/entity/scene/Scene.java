// Stand-in for AndEngine (org.andengine): the root of an entity tree, with its background, an optional child scene, touch areas and a scene touch listener; written for this program's calls.
package org.andengine.entity.scene;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.background.IBackground;
import org.andengine.input.touch.TouchEvent;

public class Scene extends Entity {
    private final List<ITouchArea> mTouchAreas = new ArrayList<>();
    private volatile IBackground mBackground;
    private volatile boolean mBackgroundEnabled = true;
    private volatile Scene mChildScene;
    private volatile Scene mParentScene;
    private volatile boolean mChildSceneModalUpdate;
    private volatile boolean mChildSceneModalTouch;
    private volatile boolean mOnAreaTouchTraversalBackToFront = true;
    private volatile IOnSceneTouchListener mOnSceneTouchListener;

    public Scene() {
        super(0, 0);
    }

    public IBackground getBackground() {
        return mBackground;
    }

    public void setBackground(IBackground pBackground) {
        mBackground = pBackground;
    }

    public boolean isBackgroundEnabled() {
        return mBackgroundEnabled;
    }

    public void setBackgroundEnabled(boolean pEnabled) {
        mBackgroundEnabled = pEnabled;
    }

    // Child scene: shown over this one; with modal update this scene's own tree stops ticking,
    // with modal touch touches the child scene does not take go nowhere.

    public void setChildScene(Scene pChildScene) {
        setChildScene(pChildScene, false, false, false);
    }

    /**
     * pModalDraw is ignored in this stub, which draws nothing; in AndEngine it keeps this scene
     * from being drawn while the child scene is shown.
     */
    public void setChildScene(Scene pChildScene, boolean pModalDraw, boolean pModalUpdate, boolean pModalTouch) {
        pChildScene.mParentScene = this;
        mChildSceneModalUpdate = pModalUpdate;
        mChildSceneModalTouch = pModalTouch;
        mChildScene = pChildScene;
    }

    public Scene getChildScene() {
        return mChildScene;
    }

    public boolean hasChildScene() {
        return mChildScene != null;
    }

    public void clearChildScene() {
        Scene child = mChildScene;
        mChildScene = null;
        if (child != null) {
            child.mParentScene = null;
        }
    }

    public Scene getParentScene() {
        return mParentScene;
    }

    // Touch.

    public void registerTouchArea(ITouchArea pTouchArea) {
        synchronized (mTouchAreas) {
            mTouchAreas.add(pTouchArea);
        }
    }

    public boolean unregisterTouchArea(ITouchArea pTouchArea) {
        synchronized (mTouchAreas) {
            return mTouchAreas.remove(pTouchArea);
        }
    }

    public void clearTouchAreas() {
        synchronized (mTouchAreas) {
            mTouchAreas.clear();
        }
    }

    public List<ITouchArea> getTouchAreas() {
        synchronized (mTouchAreas) {
            return new ArrayList<>(mTouchAreas);
        }
    }

    /** Areas are tried from the first registered to the last (the default). */
    public void setOnAreaTouchTraversalBackToFront() {
        mOnAreaTouchTraversalBackToFront = true;
    }

    /** Areas are tried from the last registered to the first. */
    public void setOnAreaTouchTraversalFrontToBack() {
        mOnAreaTouchTraversalBackToFront = false;
    }

    public IOnSceneTouchListener getOnSceneTouchListener() {
        return mOnSceneTouchListener;
    }

    public void setOnSceneTouchListener(IOnSceneTouchListener pOnSceneTouchListener) {
        mOnSceneTouchListener = pOnSceneTouchListener;
    }

    /**
     * Dispatches a touch in scene coordinates: first to the child scene (a modal child scene keeps
     * the touch even when nothing there takes it), then to the touch areas that contain the point,
     * each called with the point in its own coordinates until one returns true, then to the scene
     * touch listener.
     */
    public boolean onSceneTouchEvent(TouchEvent pSceneTouchEvent) {
        Scene child = mChildScene;
        if (child != null) {
            if (child.onSceneTouchEvent(pSceneTouchEvent)) {
                return true;
            }
            if (mChildSceneModalTouch) {
                return false;
            }
        }
        float x = pSceneTouchEvent.getX();
        float y = pSceneTouchEvent.getY();
        List<ITouchArea> areas = getTouchAreas();
        int count = areas.size();
        for (int i = 0; i < count; i++) {
            ITouchArea area = areas.get(mOnAreaTouchTraversalBackToFront ? i : count - 1 - i);
            if (area.contains(x, y)) {
                float[] local = area.convertSceneCoordinatesToLocalCoordinates(x, y);
                if (area.onAreaTouched(pSceneTouchEvent, local[0], local[1])) {
                    return true;
                }
            }
        }
        IOnSceneTouchListener listener = mOnSceneTouchListener;
        return listener != null && listener.onSceneTouchEvent(this, pSceneTouchEvent);
    }

    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        Scene child = mChildScene;
        if (child == null || !mChildSceneModalUpdate) {
            IBackground background = mBackground;
            if (background != null && mBackgroundEnabled) {
                background.onUpdate(pSecondsElapsed);
            }
            super.onManagedUpdate(pSecondsElapsed);
        }
        if (child != null) {
            child.onUpdate(pSecondsElapsed);
        }
    }
}
