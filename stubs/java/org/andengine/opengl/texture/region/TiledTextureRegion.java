// Stand-in for AndEngine (org.andengine): a texture region made of equal tiles; its size is that of one tile; written for this program's calls.
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public class TiledTextureRegion implements ITextureRegion {
    private final ITexture mTexture;
    private final TextureRegion[] mTiles;

    public TiledTextureRegion(ITexture pTexture, TextureRegion... pTiles) {
        if (pTiles.length == 0) {
            throw new IllegalArgumentException("pTiles must not be empty");
        }
        mTexture = pTexture;
        mTiles = pTiles.clone();
    }

    /** Cuts the area into pColumns x pRows tiles, row by row from the top left. */
    public static TiledTextureRegion create(ITexture pTexture, int pX, int pY, int pWidth, int pHeight, int pColumns, int pRows) {
        TextureRegion[] tiles = new TextureRegion[pColumns * pRows];
        float tileWidth = pWidth / (float) pColumns;
        float tileHeight = pHeight / (float) pRows;
        for (int row = 0; row < pRows; row++) {
            for (int column = 0; column < pColumns; column++) {
                tiles[row * pColumns + column] = new TextureRegion(pTexture, pX + column * tileWidth, pY + row * tileHeight, tileWidth, tileHeight);
            }
        }
        return new TiledTextureRegion(pTexture, tiles);
    }

    public int getTileCount() {
        return mTiles.length;
    }

    public TextureRegion getTextureRegion(int pTileIndex) {
        return mTiles[pTileIndex];
    }

    /**
     * Always tile 0's size; AndEngine's region keeps a current tile index and reports that tile's
     * size.
     */
    @Override
    public float getWidth() {
        return mTiles[0].getWidth();
    }

    @Override
    public float getHeight() {
        return mTiles[0].getHeight();
    }

    @Override
    public ITexture getTexture() {
        return mTexture;
    }

    @Override
    public TiledTextureRegion deepCopy() {
        TextureRegion[] tiles = new TextureRegion[mTiles.length];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = mTiles[i].deepCopy();
        }
        return new TiledTextureRegion(mTexture, tiles);
    }
}
