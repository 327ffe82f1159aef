// Stand-in for AndEngine (org.andengine): a texture (an image area in video memory; here only its size and load state), written for this program's calls.
package org.andengine.opengl.texture;

public interface ITexture {
    int getWidth();

    int getHeight();

    void load();

    boolean isLoadedToHardware();
}
