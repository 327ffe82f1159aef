/*
 * Draws one Card and turns touches on it into game actions. The constructor places the sprite at
 * the deck and keeps its home slot in initialX and initialY. animate moves and rotates the sprite,
 * and attach and remove add it to or take it from the shared scene. handleTouchEvent checks, in
 * order: game over, a table card, a pending ask, a pick target, and finally a normal play. These
 * checks read static state in LandadexScreen and GameFunctions.localHand.
 */
package com.zendeto.landadex;

import android.view.MotionEvent;

import com.zendeto.landadex.ingame.GameFunctions;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.util.modifier.IModifier;

public class CardSprite extends Sprite {

	public Card card = null;
	public float initialX=0;
	public float initialY=0;	
	public int initialZIndex;
	public CardSprite(float pX, float pY, ITextureRegion pTextureRegion,
			Card tCard) {
		// The sprite starts at (DECK_X, 240) whatever pX and pY are; those are truncated to int
		// and kept as the slot an invalid drop snaps back to.
		super(Constants.DECK_X, 240, Card.CARD_WIDTH, Card.CARD_HEIGHT, pTextureRegion,
				LandadexScreen.vertexBufferObjectManager);
		card = tCard;		
		initialX = (int)pX;
		initialY = (int)pY;
		
		setTag(LandadexScreen.CARD_TAG);
	}
	
	public void animate(float targetX, float targetY, float targetAngle, float targetScale, float duration, final int shakeIntensity)
	{
		// Dropping running modifiers first makes the start values read below current, and stops
		// two animations moving the sprite at once.
		clearEntityModifiers();
		final CardSprite self = this;
		MoveModifier moveModifier = new MoveModifier(duration, getX(), getY(), targetX, targetY, new IEntityModifier.IEntityModifierListener(){
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier,
					IEntity pItem) {}
			
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier,
					IEntity pItem) {
				
				// Shake the card to a random nearby position once it has arrived
				if(shakeIntensity>0)
				{
					// Each axis gets an offset of up to shakeIntensity in a random direction:
					// intensity 10 at (100, 50) ends within 90..110 by 40..60 after 0.2 s.
					double randomNumberX=Math.random()*shakeIntensity;
					double randomNumberY=Math.random()*shakeIntensity;
					double sign1=Math.random();
					double sign2=Math.random();
					double newX = sign1<=0.5f ? self.getX()-randomNumberX : self.getX()+randomNumberX;
					double newY = sign2<=0.5f ? self.getY()-randomNumberY : self.getY()+randomNumberY;
					MoveModifier moveModifier = new MoveModifier(0.2f, self.getX(), self.getY(), (float)newX, (float)newY);
					self.registerEntityModifier(moveModifier);
				}
			}
		});
		RotationModifier rotationModifier = new RotationModifier(duration,getRotation(), targetAngle);	

		
		ScaleModifier scaleModifier= new ScaleModifier(duration,getScaleX(), targetScale);
		// Rotation and move run together for duration, and the move's listener adds the shake only
		// once the move finishes.
		ParallelEntityModifier parallelEntityModifier = new ParallelEntityModifier( rotationModifier, moveModifier);
		
		registerEntityModifier(parallelEntityModifier);

	}
	
	public void remove() {		
		LandadexScreen.scene.removeEntity(this);
	}
	
	public void attach() {
		// The parent check keeps the sprite from being attached or registered as a touch area
		// twice; for an already attached sprite, the call only logs.
		if (!hasParent()) {
			LandadexScreen.scene.attachChild(this);
			LandadexScreen.scene.registerTouchArea(this);
		}else Utils.logE("Failed to attach card -> "+card, true);
	}
	
	@Override
	public boolean onAreaTouched(final TouchEvent event, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
		return handleTouchEvent(event.getAction());
	}
	
	/**
	 * Every path returns true, so each touch on a card counts as handled; lastTouchedCard is set
	 * on touch down and cleared on release only if it still refers to this card.
	 */
	public boolean handleTouchEvent(int action) {
		if (action == MotionEvent.ACTION_UP) {
			CommonGameFunctions.removeTip();
			NetworkFunctions.log("info", "Card touched -> " +card);
		}
		
		if (LandadexScreen.gameOver) {
			if (action == MotionEvent.ACTION_UP) {
				NetworkFunctions.log("error", "Not playing card -> Game Over!");
			}
			return true;
		}
		// A card on the table is never played; a move or a release on it spreads the table
		// instead.
		if(card!=null && card.isOnTable && (action==MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)){
			Utils.logE("spreadCardsOnTable()");
			LandadexScreen.scene.spreadCardsOnTable();
			return true;
		}
		
		if(GameFunctions.localHand.hasPendingAsk){
			if (action==MotionEvent.ACTION_UP) {
				NetworkFunctions.log("warning", "Has pending ask");
				MainMenuFunctions.showMessage("Please tap on one of the suits to ask", null);
				CommonGameFunctions.reloadAskers();
			}
			// The invalid sound plays on every action of the touch, while the message and the
			// asker reload happen only on release.
			LandadexScreen.playSound(ResourceManager.invalidSound);
			return true;
		}
		// A null card or the cutter acts as a pick target: while a play is pending, touch down
		// dims it to half alpha, and release restores it and picks.
		if(card==null || isCutter())
		{
			if(action==MotionEvent.ACTION_UP){
				NetworkFunctions.log("info", "Card is null || isCutter");
			}
			if(GameFunctions.localHand.hasPendingPlay){
				if(action==MotionEvent.ACTION_DOWN){				
					LandadexScreen.lastTouchedCard=this;				
					this.setAlpha(0.5f);			
				}
				else if(action == MotionEvent.ACTION_UP){					
					if(LandadexScreen.lastTouchedCard!=null && LandadexScreen.lastTouchedCard.card==this.card)
						LandadexScreen.lastTouchedCard=null;
					this.setAlpha(1f);
					GameFunctions.localHand.pick();		
				}
				
			}
			else{
				if(action == MotionEvent.ACTION_UP){
					NetworkFunctions.log("warning", "No pending play");
					LandadexScreen.playSound(ResourceManager.invalidSound);
				}
			}	

			

			return true;
		}
		
		
		if(card.draggable && LandadexScreen.turn == Turn.MYTURN){

			if(action==MotionEvent.ACTION_DOWN){
				LandadexScreen.lastTouchedCard=this;
				initialZIndex=getZIndex();
				// Hand size plus one puts the card above every hand sprite while it is held; the
				// old z index comes back on release.
				this.setZIndex(GameFunctions.localHand.sprites.size()+1);
				this.setScale(1.25f);
			}
			else if(action == MotionEvent.ACTION_UP){
				if(LandadexScreen.lastTouchedCard!=null && LandadexScreen.lastTouchedCard.card==card)
					LandadexScreen.lastTouchedCard=null;
				this.setScale(1f);
				this.setZIndex(initialZIndex);
				if(GameFunctions.localHand.isValidMove(card)){
					// draggable is cleared before play so a second release cannot play the same
					// card twice.
					card.draggable=false;
					GameFunctions.localHand.play(this);
				}else{
					
					Utils.logE("Invalid card");
					NetworkFunctions.log("warning", "Invalid card");
					// The cutter-threshold message takes priority over the missile message; any
					// invalid drop still plays the sound and returns the sprite to initialX,
					// initialY.
					if (card.isCutter() && GameFunctions.localHand.getCount() > GameFunctions.localHand.cuttingThreshold) {
						MainMenuFunctions.showMessage("You can only cut when you have " + GameFunctions.localHand.cuttingThreshold + " and below", null);
					} else
					if(GameFunctions.localHand.pendingMissiles>0)
					{
						MainMenuFunctions.showMessage("You have to pick or retaliate with a missile", null);
					}
					
					LandadexScreen.playSound(ResourceManager.invalidSound);
					this.setPosition(initialX,initialY);
				}
			}
		}else if(action==MotionEvent.ACTION_UP){
			NetworkFunctions.log("warning", "not draggable || not my turn: "+LandadexScreen.turn);
			Utils.logE("Can't play Card -> "+LandadexScreen.turn);
		}


		return true;
	}

	public boolean isCutter() {		
		// Unlike Card.isCutter, which matches any seven of the cutter's suit, this is true only
		// for the exact value and colour of the cutter card.
		return card.mValue == LandadexScreen.cutter.card.mValue && card.mColor == LandadexScreen.cutter.card.mColor;
	}

}
