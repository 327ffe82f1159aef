// Stand-in for AndEngine (org.andengine): a rectangle of a texture, written for this program's calls.
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public interface ITextureRegion {
    float getWidth();

    float getHeight();

    ITexture getTexture();

    ITextureRegion deepCopy();
}
