/*
 * A touchable sprite bound to one Color. On release it clears the tip and logs the touch. If the
 * local hand has a pending ask on the local player's turn, it shows the askers for its color,
 * clears the flag, passes the turn to the remote player and plays the asker sound.
 */
package com.zendeto.landadex;

import android.view.MotionEvent;

import com.zendeto.landadex.ingame.GameFunctions;

import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITextureRegion;

public class Asker extends Sprite {

    public Color color;
    /**
     * Hold the construction position and are not updated when animate moves the sprite.
     */
    public float x, y;

    public Asker(float pX, float pY, float pWidth, float pHeight, ITextureRegion pTextureRegion, Color color) {
        super(pX, pY, pWidth, pHeight, pTextureRegion, LandadexScreen.vertexBufferObjectManager);
        this.color = color;
        this.x = pX;
        this.y = pY;

    }

    public void animate(float scaleBy, float x, float y, float duration) {

        // Starts from the current position and scale, so a call mid-animation continues from where
        // the sprite is. scaleBy is the end scale, not a factor: 0.5 at scale 1 ends at half size.
        MoveModifier mm = new MoveModifier(duration, getX(), getY(), x, y);
        ScaleModifier sm = new ScaleModifier(duration, getScaleX(), scaleBy);
        ParallelEntityModifier parallel = new ParallelEntityModifier(mm, sm);
        registerEntityModifier(parallel);

    }


    @Override
    public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
        if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
            CommonGameFunctions.removeTip();
            NetworkFunctions.log("info", "Asker touched -> " + color);

        }


        /**
         * If local player is supposed ask the selected suit
         */
        if (GameFunctions.localHand.hasPendingAsk && LandadexScreen.turn == Turn.MYTURN
                && pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {

            CommonGameFunctions.showAskers(color, true);

            // With the flag cleared, a second release falls into the warning branch.
            GameFunctions.localHand.hasPendingAsk = false;
            LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, false, false);
            LandadexScreen.playSound(ResourceManager.askerSound);
        } else {
            if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP)
                NetworkFunctions.log("warning", "Cannot ask -> hasPendingAsk: " + GameFunctions.localHand.hasPendingAsk + " : " + LandadexScreen.turn);
        }


        // Every action is consumed, not only releases.
        return true;
    }
}
