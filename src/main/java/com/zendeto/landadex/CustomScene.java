/*
 * Extends the engine's Scene so that each attached child gets a rising Z index, and adds teardown
 * helpers. clearScene detaches the deck's card sprites and the askers, then strips children, child
 * scene, modifiers, touch areas, update handlers, the ad view and the touch listener. removeEntity
 * and removeAdView post their work to the engine update thread and the Android UI thread. State is
 * shared through static fields of LandadexScreen, ResourceManager, CommonGameFunctions and
 * GameFunctions.
 */
package com.zendeto.landadex;

import android.view.ViewGroup;

import com.zendeto.landadex.ingame.GameFunctions;

import java.util.ArrayList;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;

/**
 * This scene extends the  Android Graphics Engine Scene system to track Z index, clear scene
 * and remove entities in 'safe' ways
 */
public class CustomScene extends Scene {

    /**
     * Last Z index handed out; it only grows, and clearScene leaves it unchanged.
     */
    public int highestZ = 0;


    public CustomScene(){
        super();
        highestZ = 0;

    }


    @Override
    public void attachChild(IEntity pEntity) {
        super.attachChild(pEntity);
        // Each attach gets a Z one above the previous one. For example, the third child gets 3, so
        // later entities sort above earlier ones.
        pEntity.setZIndex(++highestZ);
    }

    public void clearScene(){

        // Failures in this block are only logged, so the generic teardown below still runs.
        try {
            CommonGameFunctions.removeTip();
            if(LandadexScreen.deck != null && ResourceManager.cardFronts != null){
                for (Card c : LandadexScreen.deck.cards){
                    CardSprite cs = CommonGameFunctions.getCardSprite(c,0,0);
                    cs.detachSelf();
                }
            }
            if(ResourceManager.askers != null){
                for(Asker a : ResourceManager.askers){
                    a.detachSelf();
                }
            }

        }catch (Exception e){Utils.logE("Error clearing scene -> "+e.getMessage());}
        detachChildren();
        clearChildScene();
        clearEntityModifiers();
        clearTouchAreas();
        clearUpdateHandlers();
        this.removeAdView();
        this.setOnSceneTouchListener(null);
    }

    public void removeAdView(){
        Utils.log("removeAdView()");

        // Android views may only be changed on the UI thread, so the removal is posted there.
        LandadexScreen.gs.runOnUiThread(()->{
            if(GameFunctions.adView!=null){
                ViewGroup p = (ViewGroup) GameFunctions.adView.getParent();
                if(p!=null){
                    Utils.log("Removing AdView");
                    p.removeView(GameFunctions.adView);
                }else{
                    Utils.log("Adview parent is null");
                }
            }else{
                Utils.log("Adview is NULL");
            }
        });

    }




    public void removeEntity(final IEntity entity){
        // The work is deferred to the engine update thread so the entity is not removed in the
        // middle of a frame. It acts on LandadexScreen.scene, not on this instance.
        LandadexScreen.getInstance().runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LandadexScreen.scene.unregisterTouchArea(entity);
                    // If the entity is not a direct child of that scene, only its parent link is
                    // cleared.
                    if(!LandadexScreen.scene.detachChild(entity)){
                        entity.setParent(null);
                    }
                }catch (Exception e){
                    Utils.logE("Exception while removing entity -> "+entity.toString(),true);
                }
            }
        });
    }

    public void spreadCardsOnTable(){
        Utils.log("spreadCardsOnTable()");
        try {

                for(CardSprite cs : CommonGameFunctions.cardsOnTable){
                    // x falls in 300–500, y in 200–280 and rotation in 0–360. For example, random
                    // values of 0.5 give 400, 240 and 180.
                    cs.animate((float)(300f+Math.random()*200),(float)(200f+Math.random()*80),(float)(Math.random()*360),1f,0.5f,20);
                }

                LandadexScreen.playSound(ResourceManager.cardDrawSound);
        }catch (Exception e){
            Utils.logE(e.getMessage());
        }
    }

}
