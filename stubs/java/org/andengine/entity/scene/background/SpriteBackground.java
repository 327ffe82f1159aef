// Stand-in for AndEngine (org.andengine): a background showing a sprite (the sprite is ticked with the scene), written for this program's calls.
package org.andengine.entity.scene.background;

import org.andengine.entity.sprite.Sprite;

public class SpriteBackground implements IBackground {
    private final Sprite mSprite;

    public SpriteBackground(Sprite pSprite) {
        mSprite = pSprite;
    }

    public Sprite getSprite() {
        return mSprite;
    }

    @Override
    public void onUpdate(float pSecondsElapsed) {
        mSprite.onUpdate(pSecondsElapsed);
    }
}
