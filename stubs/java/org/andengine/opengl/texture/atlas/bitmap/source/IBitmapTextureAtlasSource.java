// Stand-in for AndEngine (org.andengine): an image that can be placed on a bitmap texture atlas, written for this program's calls.
package org.andengine.opengl.texture.atlas.bitmap.source;

public interface IBitmapTextureAtlasSource {
    int getTextureWidth();

    int getTextureHeight();
}
