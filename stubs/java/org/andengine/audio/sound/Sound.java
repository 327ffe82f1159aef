// Stand-in for AndEngine (org.andengine): a sound effect that makes no noise but records play() and stop(); written for this program's calls.
package org.andengine.audio.sound;

public class Sound {
    private final String mAssetPath;
    private int mPlayCount;
    private int mStopCount;
    private boolean mPlaying;

    Sound(String pAssetPath) {
        mAssetPath = pAssetPath;
    }

    public synchronized void play() {
        mPlayCount++;
        mPlaying = true;
    }

    public synchronized void stop() {
        mStopCount++;
        mPlaying = false;
    }

    /** The asset the sound was made from. */
    public String getAssetPath() {
        return mAssetPath;
    }

    public synchronized int getPlayCount() {
        return mPlayCount;
    }

    public synchronized int getStopCount() {
        return mStopCount;
    }

    /** True from play() until stop() (nothing ends a sound by itself). */
    public synchronized boolean isPlaying() {
        return mPlaying;
    }
}
