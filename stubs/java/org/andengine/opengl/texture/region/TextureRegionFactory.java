// Stand-in for AndEngine (org.andengine): cuts regions out of a texture, written for this program's calls.
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public class TextureRegionFactory {
    private TextureRegionFactory() {
    }

    public static TextureRegion extractFromTexture(ITexture pTexture, int pX, int pY, int pWidth, int pHeight) {
        return new TextureRegion(pTexture, pX, pY, pWidth, pHeight);
    }
}
