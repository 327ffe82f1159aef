// Stand-in for AndEngine (org.andengine): keeps the sounds that were made, written for this program's calls.
package org.andengine.audio.sound;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
    private final List<Sound> mSounds = new ArrayList<>();

    public synchronized void add(Sound pSound) {
        mSounds.add(pSound);
    }

    public synchronized List<Sound> getSounds() {
        return new ArrayList<>(mSounds);
    }
}
