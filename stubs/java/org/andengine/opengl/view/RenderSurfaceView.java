// Stand-in for AndEngine (org.andengine): the game's view; it draws nothing, sizes itself through the resolution policy and turns its touches into scene touches through the camera; written for this program's calls.
package org.andengine.opengl.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.resolutionpolicy.IResolutionPolicy;
import org.andengine.input.touch.TouchEvent;

public class RenderSurfaceView extends View implements IResolutionPolicy.Callback {
    private Engine mEngine;

    public RenderSurfaceView(Context pContext) {
        super(pContext);
    }

    /** Connects the view to the engine; pRendererListener (the game activity) is not needed here. */
    public void setRenderer(Engine pEngine, Object pRendererListener) {
        // No GL renderer starts, unlike AndEngine, so surface-created calls to the listener never
        // come.
        mEngine = pEngine;
    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        if (mEngine == null || mEngine.getEngineOptions().getResolutionPolicy() == null) {
            super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
            return;
        }
        mEngine.getEngineOptions().getResolutionPolicy().onMeasure(this, pWidthMeasureSpec, pHeightMeasureSpec);
    }

    @Override
    public void onResolutionChanged(int pWidth, int pHeight) {
        setMeasuredDimension(pWidth, pHeight);
    }

    /**
     * View pixels become camera units with y up: sceneX = x * cameraWidth / viewWidth,
     * sceneY = cameraHeight - y * cameraHeight / viewHeight. A view with no size yet takes the
     * event's coordinates as camera units with y down (sceneY = cameraHeight - y). The touch is
     * dispatched to the engine's scene at once (under the engine lock).
     */
    @Override
    public boolean onTouchEvent(MotionEvent pMotionEvent) {
        if (mEngine == null) {
            return super.onTouchEvent(pMotionEvent);
        }
        int action;
        switch (pMotionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                action = TouchEvent.ACTION_DOWN;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                action = TouchEvent.ACTION_UP;
                break;
            case MotionEvent.ACTION_MOVE:
                action = TouchEvent.ACTION_MOVE;
                break;
            case MotionEvent.ACTION_CANCEL:
                action = TouchEvent.ACTION_CANCEL;
                break;
            default:
                action = TouchEvent.ACTION_OUTSIDE;
                break;
        }
        int index = pMotionEvent.getActionMasked() == MotionEvent.ACTION_MOVE ? 0 : pMotionEvent.getActionIndex();
        Camera camera = mEngine.getCamera();
        float x = pMotionEvent.getX(index);
        float y = pMotionEvent.getY(index);
        int width = getWidth();
        int height = getHeight();
        float sceneX;
        float sceneY;
        if (width > 0 && height > 0) {
            sceneX = camera.getXMin() + x * camera.getWidth() / width;
            sceneY = camera.getYMin() + camera.getHeight() - y * camera.getHeight() / height;
        } else {
            sceneX = camera.getXMin() + x;
            sceneY = camera.getYMin() + camera.getHeight() - y;
        }
        mEngine.onTouchEvent(TouchEvent.obtain(sceneX, sceneY, action, pMotionEvent.getPointerId(index), pMotionEvent));
        return true;
    }
}
