// Stand-in for AndEngine (org.andengine): the game activity, which drives the game life cycle from the Activity's own; written for this program's calls.
package org.andengine.ui.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.andengine.engine.Engine;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.WakeLockOptions;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.opengl.view.RenderSurfaceView;
import org.andengine.ui.IGameInterface;

/**
 * onCreate: onCreateEngineOptions, onCreateEngine, the options applied to the window, then
 * onSetContentView. First onResume (where the render surface would come up): onCreateResources,
 * onCreateScene (its scene becomes the engine's), onPopulateScene, each started from the previous
 * one's callback. Once the game is created and the activity resumed: onResumeGame, which starts
 * the engine. onPause (and losing window focus): onPauseGame, which stops it. onDestroy ends the
 * engine's update thread.
 */
public abstract class BaseGameActivity extends Activity implements IGameInterface {
    protected Engine mEngine;
    protected RenderSurfaceView mRenderSurfaceView;
    private volatile boolean mGameCreated;
    private volatile boolean mCreatingGame;
    private volatile boolean mGamePaused = true;
    private volatile boolean mResumed;

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        mEngine = onCreateEngine(onCreateEngineOptions());
        applyEngineOptions(mEngine.getEngineOptions());
        onSetContentView();
    }

    @Override
    public Engine onCreateEngine(EngineOptions pEngineOptions) {
        return new Engine(pEngineOptions);
    }

    private void applyEngineOptions(EngineOptions pEngineOptions) {
        if (pEngineOptions.isFullscreen()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Other wake lock options are ignored here; AndEngine takes a PowerManager wake lock for
        // them.
        if (pEngineOptions.getWakeLockOptions() == WakeLockOptions.SCREEN_ON) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (pEngineOptions.getScreenOrientation() != null) {
            switch (pEngineOptions.getScreenOrientation()) {
                case LANDSCAPE_FIXED:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case LANDSCAPE_SENSOR:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                case PORTRAIT_FIXED:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case PORTRAIT_SENSOR:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
            }
        }
    }

    /** Makes a RenderSurfaceView for the engine and shows it as the content view. */
    protected void onSetContentView() {
        mRenderSurfaceView = new RenderSurfaceView(this);
        mRenderSurfaceView.setRenderer(mEngine, this);
        setContentView(mRenderSurfaceView, createSurfaceViewLayoutParams());
    }

    public static FrameLayout.LayoutParams createSurfaceViewLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        if (!mGameCreated && !mCreatingGame) {
            onCreateGame();
        } else {
            resumeGameIfReady();
        }
    }

    @Override
    protected void onPause() {
        // AndEngine also pauses the render surface view here; this view has nothing to pause.
        super.onPause();
        mResumed = false;
        if (!mGamePaused) {
            onPauseGame();
        }
    }

    @Override
    protected void onDestroy() {
        // Only the engine is ended; AndEngine also calls onDestroyResources and onGameDestroyed
        // here.
        super.onDestroy();
        if (mEngine != null) {
            mEngine.onDestroy();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean pHasWindowFocus) {
        super.onWindowFocusChanged(pHasWindowFocus);
        if (pHasWindowFocus) {
            resumeGameIfReady();
        } else if (!mGamePaused) {
            onPauseGame();
        }
    }

    private void onCreateGame() {
        mCreatingGame = true;
        onCreateResources(() -> onCreateScene(scene -> {
            mEngine.setScene(scene);
            onPopulateScene(scene, () -> {
                mGameCreated = true;
                mCreatingGame = false;
                // The callbacks may come from another thread; the game resumes on the UI thread.
                runOnUiThread(this::resumeGameIfReady);
            });
        }));
    }

    private void resumeGameIfReady() {
        if (mGameCreated && mResumed && mGamePaused) {
            onResumeGame();
        }
    }

    /** Starts the engine. */
    @Override
    public void onResumeGame() {
        mEngine.start();
        mGamePaused = false;
    }

    /** Stops the engine. */
    @Override
    public void onPauseGame() {
        mGamePaused = true;
        mEngine.stop();
    }

    public Engine getEngine() {
        return mEngine;
    }

    public TextureManager getTextureManager() {
        return mEngine.getTextureManager();
    }

    public VertexBufferObjectManager getVertexBufferObjectManager() {
        return mEngine.getVertexBufferObjectManager();
    }

    /** Runs the runnable on the engine's update thread at its next tick. */
    public void runOnUpdateThread(Runnable pRunnable) {
        mEngine.runOnUpdateThread(pRunnable);
    }
}
