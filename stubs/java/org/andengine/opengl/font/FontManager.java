// Stand-in for AndEngine (org.andengine): keeps the fonts that were loaded, written for this program's calls.
package org.andengine.opengl.font;

import java.util.ArrayList;
import java.util.List;

public class FontManager {
    private final List<Font> mFontsLoaded = new ArrayList<>();

    public synchronized void loadFont(Font pFont) {
        if (!mFontsLoaded.contains(pFont)) {
            mFontsLoaded.add(pFont);
        }
    }

    public synchronized List<Font> getFontsLoaded() {
        return new ArrayList<>(mFontsLoaded);
    }
}
