// Stand-in for AndEngine (org.andengine): keeps the textures that were loaded, written for this program's calls.
package org.andengine.opengl.texture;

import java.util.ArrayList;
import java.util.List;

public class TextureManager {
    private final List<ITexture> mTexturesLoaded = new ArrayList<>();

    public synchronized boolean loadTexture(ITexture pTexture) {
        if (mTexturesLoaded.contains(pTexture)) {
            return false;
        }
        return mTexturesLoaded.add(pTexture);
    }

    public synchronized List<ITexture> getTexturesLoaded() {
        return new ArrayList<>(mTexturesLoaded);
    }
}
