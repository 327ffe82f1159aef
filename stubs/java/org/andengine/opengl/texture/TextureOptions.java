// Stand-in for AndEngine (org.andengine): texture filtering options (kept, nothing is filtered), written for this program's calls.
package org.andengine.opengl.texture;

public class TextureOptions {
    public static final TextureOptions BILINEAR = new TextureOptions("BILINEAR");
    public static final TextureOptions BILINEAR_PREMULTIPLYALPHA = new TextureOptions("BILINEAR_PREMULTIPLYALPHA");

    private final String mName;

    private TextureOptions(String pName) {
        mName = pName;
    }
}
