// Stand-in for AndEngine (org.andengine): an image file for a texture atlas; create() reads the file and takes its size from it; written for this program's calls.
package org.andengine.opengl.texture.atlas.bitmap.source;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileBitmapTextureAtlasSource implements IBitmapTextureAtlasSource {
    private final int mWidth;
    private final int mHeight;

    FileBitmapTextureAtlasSource(int[] pSize) {
        mWidth = pSize[0];
        mHeight = pSize[1];
    }

    /** Fails (IllegalArgumentException) when the file cannot be read or is no image. */
    public static FileBitmapTextureAtlasSource create(File pFile) {
        try (InputStream in = new FileInputStream(pFile)) {
            return new FileBitmapTextureAtlasSource(readImageSize(in, pFile.getPath()));
        } catch (IOException e) {
            // AndEngine logs this and keeps a zero size; here it throws.
            throw new IllegalArgumentException("Failed loading image " + pFile, e);
        }
    }

    @Override
    public int getTextureWidth() {
        return mWidth;
    }

    @Override
    public int getTextureHeight() {
        return mHeight;
    }

    /**
     * Width and height of a PNG or JPEG from its header, of other formats from BitmapFactory's
     * bounds decoding; IllegalArgumentException when neither knows the data.
     */
    static int[] readImageSize(InputStream pIn, String pName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = pIn.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        byte[] d = out.toByteArray();
        if (d.length >= 24 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return new int[] {int32(d, 16), int32(d, 20)};
        }
        if (d.length > 4 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8) {
            // JPEG: walk the segments up to a start-of-frame marker, which holds the size.
            int i = 2;
            while (i + 9 < d.length && (d[i] & 0xFF) == 0xFF) {
                int marker = d[i + 1] & 0xFF;
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    return new int[] {int16(d, i + 7), int16(d, i + 5)};
                }
                i += 2 + int16(d, i + 2);
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(d, 0, d.length, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            return new int[] {options.outWidth, options.outHeight};
        }
        throw new IllegalArgumentException("Not a readable image: " + pName);
    }

    private static int int32(byte[] pData, int pOffset) {
        return ((pData[pOffset] & 0xFF) << 24) | ((pData[pOffset + 1] & 0xFF) << 16) | ((pData[pOffset + 2] & 0xFF) << 8) | (pData[pOffset + 3] & 0xFF);
    }

    private static int int16(byte[] pData, int pOffset) {
        return ((pData[pOffset] & 0xFF) << 8) | (pData[pOffset + 1] & 0xFF);
    }
}
