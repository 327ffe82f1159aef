// Stand-in for AndEngine (org.andengine): makes sounds from sound assets (opened, so a missing one fails with an IOException); written for this program's calls.
package org.andengine.audio.sound;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class SoundFactory {
    private static volatile String sAssetBasePath = "";

    private SoundFactory() {
    }

    /** The folder (ending in '/', or empty) under assets that later sound names are read from. */
    public static void setAssetBasePath(String pAssetBasePath) {
        if (!pAssetBasePath.isEmpty() && !pAssetBasePath.endsWith("/")) {
            throw new IllegalStateException("pAssetBasePath must end with '/' or be length zero.");
        }
        sAssetBasePath = pAssetBasePath;
    }

    public static Sound createSoundFromAsset(SoundManager pSoundManager, Context pContext, String pAssetPath) throws IOException {
        String path = sAssetBasePath + pAssetPath;
        InputStream in = pContext.getAssets().open(path);
        in.close();
        Sound sound = new Sound(path);
        pSoundManager.add(sound);
        return sound;
    }
}
