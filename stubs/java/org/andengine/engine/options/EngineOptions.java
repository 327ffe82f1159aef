// Stand-in for AndEngine (org.andengine): what the game asks of the engine and the activity (full screen, orientation, resolution policy, camera, wake lock, audio); written for this program's calls.
package org.andengine.engine.options;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.resolutionpolicy.IResolutionPolicy;

public class EngineOptions {
    private final boolean mFullscreen;
    private final ScreenOrientation mScreenOrientation;
    private final IResolutionPolicy mResolutionPolicy;
    private final Camera mCamera;
    private final AudioOptions mAudioOptions = new AudioOptions();
    /**
     * Null until setWakeLockOptions is called, while AndEngine's own EngineOptions starts this at
     * WakeLockOptions.SCREEN_ON.
     */
    private WakeLockOptions mWakeLockOptions;

    public EngineOptions(boolean pFullscreen, ScreenOrientation pScreenOrientation, IResolutionPolicy pResolutionPolicy, Camera pCamera) {
        mFullscreen = pFullscreen;
        mScreenOrientation = pScreenOrientation;
        mResolutionPolicy = pResolutionPolicy;
        mCamera = pCamera;
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    public ScreenOrientation getScreenOrientation() {
        return mScreenOrientation;
    }

    public IResolutionPolicy getResolutionPolicy() {
        return mResolutionPolicy;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public AudioOptions getAudioOptions() {
        return mAudioOptions;
    }

    public WakeLockOptions getWakeLockOptions() {
        return mWakeLockOptions;
    }

    public EngineOptions setWakeLockOptions(WakeLockOptions pWakeLockOptions) {
        mWakeLockOptions = pWakeLockOptions;
        return this;
    }
}
