// Stand-in for AndEngine (org.andengine): the engine, whose update thread ticks the scene with real elapsed seconds while started, and which takes touches for the scene; written for this program's calls.
package org.andengine.engine;

import java.util.ArrayList;
import java.util.List;

import org.andengine.audio.sound.SoundManager;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Each tick, under this engine's lock: the runnables queued by runOnUpdateThread, then the
 * scene (its modifiers, update handlers, children, child scene).
 * Touches are dispatched under the same lock, on the calling thread, so the scene never sees a
 * touch in the middle of a tick.
 */
public class Engine {
    /** Pause between ticks; the update thread ticks about 40 times a second. */
    private static final long TICK_MILLISECONDS = 25;

    private final EngineOptions mEngineOptions;
    private final TextureManager mTextureManager = new TextureManager();
    private final FontManager mFontManager = new FontManager();
    private final SoundManager mSoundManager = new SoundManager();
    private final VertexBufferObjectManager mVertexBufferObjectManager = new VertexBufferObjectManager();
    private final List<Runnable> mUpdateThreadRunnables = new ArrayList<>();
    private final Object mStateLock = new Object();
    private volatile Scene mScene;
    private volatile boolean mRunning;
    private volatile boolean mDestroyed;
    private Thread mUpdateThread;

    public Engine(EngineOptions pEngineOptions) {
        mEngineOptions = pEngineOptions;
    }

    public EngineOptions getEngineOptions() {
        return mEngineOptions;
    }

    public Camera getCamera() {
        return mEngineOptions.getCamera();
    }

    public Scene getScene() {
        return mScene;
    }

    public void setScene(Scene pScene) {
        mScene = pScene;
    }

    public TextureManager getTextureManager() {
        return mTextureManager;
    }

    public FontManager getFontManager() {
        return mFontManager;
    }

    /** Fails unless the engine options asked for sound. */
    public SoundManager getSoundManager() {
        if (!mEngineOptions.getAudioOptions().needsSound()) {
            throw new IllegalStateException("To enable the SoundManager, check the EngineOptions!");
        }
        return mSoundManager;
    }

    public VertexBufferObjectManager getVertexBufferObjectManager() {
        return mVertexBufferObjectManager;
    }

    /** Queues the runnable for the start of the next tick (so it runs only while the engine runs). */
    public void runOnUpdateThread(Runnable pRunnable) {
        synchronized (mUpdateThreadRunnables) {
            mUpdateThreadRunnables.add(pRunnable);
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    /** Starts (or resumes) ticking; the daemon update thread is made on the first start. */
    public void start() {
        synchronized (mStateLock) {
            if (mDestroyed) {
                return;
            }
            mRunning = true;
            if (mUpdateThread == null) {
                mUpdateThread = new Thread(this::runUpdateThread, "UpdateThread");
                mUpdateThread.setDaemon(true);
                mUpdateThread.start();
            }
            mStateLock.notifyAll();
        }
    }

    /** Stops ticking after the current tick; the update thread waits for the next start. */
    public void stop() {
        mRunning = false;
    }

    /** Ends the update thread for good. */
    public void onDestroy() {
        synchronized (mStateLock) {
            mDestroyed = true;
            mRunning = false;
            mStateLock.notifyAll();
            if (mUpdateThread != null) {
                mUpdateThread.interrupt();
            }
        }
    }

    private void runUpdateThread() {
        long last = System.nanoTime();
        try {
            while (!mDestroyed) {
                synchronized (mStateLock) {
                    if (!mRunning) {
                        while (!mRunning && !mDestroyed) {
                            mStateLock.wait();
                        }
                        // Time spent stopped does not count as elapsed game time.
                        last = System.nanoTime();
                    }
                }
                Thread.sleep(TICK_MILLISECONDS);
                long now = System.nanoTime();
                float seconds = (now - last) / 1_000_000_000f;
                last = now;
                if (mRunning && !mDestroyed) {
                    onUpdate(seconds);
                }
            }
        } catch (InterruptedException e) {
            // onDestroy ends the thread.
        }
        // Anything the program's code throws during a tick leaves the thread through its
        // uncaught exception handler, as a crash of the update thread would on a phone.
    }

    /** One tick: what the update thread does every TICK_MILLISECONDS with the real elapsed time. */
    public synchronized void onUpdate(float pSecondsElapsed) {
        List<Runnable> runnables;
        synchronized (mUpdateThreadRunnables) {
            runnables = new ArrayList<>(mUpdateThreadRunnables);
            mUpdateThreadRunnables.clear();
        }
        for (Runnable runnable : runnables) {
            runnable.run();
        }
        // Only the scene is ticked here; AndEngine's Engine also ticks its own update handlers and
        // the camera.
        Scene scene = mScene;
        if (scene != null) {
            scene.onUpdate(pSecondsElapsed);
        }
    }

    /**
     * Gives a touch (scene coordinates) to the current scene, under the engine lock; touches
     * while the engine is stopped are dropped. Returns whether something took it.
     */
    public boolean onTouchEvent(TouchEvent pSceneTouchEvent) {
        if (!mRunning) {
            return false;
        }
        synchronized (this) {
            Scene scene = mScene;
            return scene != null && scene.onSceneTouchEvent(pSceneTouchEvent);
        }
    }
}
