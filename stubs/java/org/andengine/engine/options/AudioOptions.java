// Stand-in for AndEngine (org.andengine): the audio part of the engine options, written for this program's calls.
package org.andengine.engine.options;

public class AudioOptions {
    private boolean mNeedsSound;

    public boolean needsSound() {
        return mNeedsSound;
    }

    public AudioOptions setNeedsSound(boolean pNeedsSound) {
        mNeedsSound = pNeedsSound;
        return this;
    }
}
