// Stand-in for AndEngine (org.andengine): a sprite over a tiled region that can step through its tiles on the update thread; written for this program's calls.
package org.andengine.entity.sprite;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Extends Sprite directly, whereas the library's AnimatedSprite extends TiledSprite. The tile
 * index and the animation timing are kept in this class, and the tile only advances when the
 * sprite is updated.
 */
public class AnimatedSprite extends Sprite {
    private final TiledTextureRegion mTiledTextureRegion;
    private int mCurrentTileIndex;
    private boolean mAnimationRunning;
    private float mFrameSeconds;
    private float mSecondsInFrame;

    public AnimatedSprite(float pX, float pY, float pWidth, float pHeight, TiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
        super(pX, pY, pWidth, pHeight, pTiledTextureRegion, pVertexBufferObjectManager);
        mTiledTextureRegion = pTiledTextureRegion;
    }

    public int getTileCount() {
        return mTiledTextureRegion.getTileCount();
    }

    public int getCurrentTileIndex() {
        return mCurrentTileIndex;
    }

    public void setCurrentTileIndex(int pTileIndex) {
        if (pTileIndex < 0 || pTileIndex >= getTileCount()) {
            throw new IndexOutOfBoundsException("Tile " + pTileIndex + " of " + getTileCount());
        }
        mCurrentTileIndex = pTileIndex;
    }

    /** Loops over all tiles, showing each for the given milliseconds. */
    public void animate(long pFrameDurationEach) {
        mFrameSeconds = Math.max(1, pFrameDurationEach) / 1000f;
        mSecondsInFrame = 0;
        mCurrentTileIndex = 0;
        mAnimationRunning = true;
    }

    public boolean isAnimationRunning() {
        return mAnimationRunning;
    }

    public void stopAnimation() {
        mAnimationRunning = false;
    }

    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        if (mAnimationRunning) {
            mSecondsInFrame += pSecondsElapsed;
            int steps = (int) (mSecondsInFrame / mFrameSeconds);
            mSecondsInFrame -= steps * mFrameSeconds;
            mCurrentTileIndex = (mCurrentTileIndex + steps) % getTileCount();
        }
        super.onManagedUpdate(pSecondsElapsed);
    }
}
