/*
 * Touchable sprite for one Emojie. While the emoji panel is showing, a tap dims it while pressed,
 * then plays a sound, sends it as chat if chat is enabled, and hides the panel.
 */
package com.zendeto.landadex;

import com.zendeto.landadex.ingame.GameFunctions;

import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITextureRegion;

public class EmojieSprite extends Sprite {

    public Emojie emojie;
    public EmojieSprite(float pX, float pY, ITextureRegion pTextureRegion, Emojie emojie) {
        super(pX, pY, pTextureRegion, LandadexScreen.vertexBufferObjectManager);
        this.emojie = emojie;
        setVisible(false);
    }


    @Override
    public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {

        // Returning false while the panel is hidden lets the touch fall through to other areas.
        if(!CommonGameFunctions.emojiesShowing){
            return false;
        }
        switch (pSceneTouchEvent.getAction()) {

            case TouchEvent.ACTION_DOWN:
                setAlpha(0.5f);
                break;

            case TouchEvent.ACTION_UP:
                setAlpha(1.0f);


                LandadexScreen.playSound(ResourceManager.menuSelectionSound);

                if (!GameFunctions.chatEnabled) {
                    MainMenuFunctions.showMessage("Chat is disabled",null);
                } else {
                    CommonGameFunctions.sendChat(this);
                }
                CommonGameFunctions.hideEmojies();


        }
        // Every other action, such as a move, is also consumed here.
        return true;
    }

}
