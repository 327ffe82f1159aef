/*
 * A card sprite that starts at the deck position and routes each touch through a series of gates
 * in a fixed order: game over, card on the table, pending ask, then a normal playable card, and
 * finally the cutter or a null card. A valid drag-and-release hands the sprite to the local hand's
 * play(); an invalid one snaps it back to its stored home position. The animate overloads move the
 * sprite, with optional rotation, and can add a short random shake once the move finishes.
 */
package com.landadex.champion;

import com.landadex.champion.ingame.GameFunctions;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.util.modifier.IModifier;

public class CardSprite extends Sprite {

	public Card card = null;
	public float initialX = 0f;
	public float initialY = 0f;
	public int initialZIndex;

	public CardSprite(float x, float y, ITextureRegion pTextureRegion, Card c) {

		// Whatever x and y are passed, the sprite is created at DECK_X, TABLE_Y with a fixed size
		// of 80 by 110. The x and y given only become the home position.
		super(Constants.DECK_X, Constants.TABLE_Y, 80, 110, pTextureRegion, LandadexScreen.vertexBufferObjectManager);

		card = c;
		initialX = (int) x;
		initialY = (int) y;
		this.setTag(LandadexScreen.CARD_TAG);

	}

	public void animate(float x, float y, float rot, float animDuration, boolean shake) {

		// Delegates to the rotating overload with a maximum shake distance of 20.
		this.animate(x, y, rot, animDuration, shake, 20);

	}

	public void attach() {

		// Attaching through the scene's attachChild also gives the sprite a fresh z-index. An
		// already-parented sprite is only logged, never re-attached.
		if (!this.hasParent()) {
			LandadexScreen.scene.attachChild(this);
			LandadexScreen.scene.registerTouchArea(this);
		} else {
			Utils.logE("Failed to attach card -> " + card, true);
		}

	}

    /**
     * Every path returns true, so the touch is always consumed. Each early return stops the later
     * gates, so reordering the checks changes which rule wins.
     */
    public boolean handleTouchEvent(int action) {

		if (action == TouchEvent.ACTION_UP) {
			CommonGameFunctions.removeTip();
			NetworkFunctions.log("info", "Card touched -> " + card);
		}

		if (LandadexScreen.gameOver) {
			if (action == TouchEvent.ACTION_UP) {
				NetworkFunctions.log("error", "Not playing card -> Game Over!");
			}
			return true;
		}

		if (this.card != null) {
			// A card already on the table reacts to MOVE and UP by scattering all table cards.
			// DOWN falls through to the later checks.
			if (this.card.isOnTable && (action == TouchEvent.ACTION_MOVE || action == TouchEvent.ACTION_UP)) {
				Utils.logE("spreadCardsOnTable()");
				LandadexScreen.scene.spreadCardsOnTable();
				return true;
			}
		}

		if (GameFunctions.localHand.hasPendingAsk) {
			if (action == TouchEvent.ACTION_UP) {
				NetworkFunctions.log("warning", "Has pending ask");
				MainMenuFunctions.showMessage("Please tap on one of the suits to ask", null);
				CommonGameFunctions.reloadAskers();
			}
			// The invalid sound plays for every action while an ask is pending, including DOWN and
			// MOVE, not only UP.
			LandadexScreen.playSound(ResourceManager.invalidSound);

			return true;
		}

		// isCutter() dereferences LandadexScreen.cutter. The null check on card short-circuits
		// before that call.
		if (this.card != null && !isCutter()) {

			if (this.card.draggable && LandadexScreen.turn == Turn.MYTURN) {

				if (action == TouchEvent.ACTION_DOWN) {

					LandadexScreen.lastTouchedCard = this;
					initialZIndex = this.getZIndex();
					// Lifts the card to hand size plus one while it is held; a 7-card hand gives
					// z-index 8. The old index is saved so UP can restore it.
					this.setZIndex(GameFunctions.localHand.sprites.size() + 1);
					this.setScale(1.25f);

				} else if (action == TouchEvent.ACTION_UP) {

					// Clears the shared last-touched reference only when it still points at this
					// card, so a newer touch on another card is kept.
					if (LandadexScreen.lastTouchedCard != null) {
						if (LandadexScreen.lastTouchedCard.card == this.card) {
							LandadexScreen.lastTouchedCard = null;
						}
					}

					this.setScale(1.0f);
					this.setZIndex(initialZIndex);

					if (!GameFunctions.localHand.isValidMove(CardSprite.this.card)) {

						Utils.logE("Invalid card");

						NetworkFunctions.log("warning", "Invalid card");

						if (CardSprite.this.card.isCutter()) {
							MainMenuFunctions.showMessage("You can only cut when you have 30 and below", null);
						} else {
							if (GameFunctions.localHand.pendingMissiles > 0) {
								MainMenuFunctions.showMessage("You have to pick or retaliate with a missile", null);
							}
						}

						LandadexScreen.playSound(ResourceManager.invalidSound);

						CardSprite.this.setPosition(CardSprite.this.initialX, CardSprite.this.initialY);

					} else {

						CardSprite.this.card.draggable = false;

						GameFunctions.localHand.play(CardSprite.this);

					}

				}

			} else {
				if (action == TouchEvent.ACTION_UP) {
					NetworkFunctions.log("warning", "not draggable || not my turn: " + LandadexScreen.turn);
					Utils.logE("Can't play Card -> " + LandadexScreen.turn);
				}
			}

			return true;
		}

		if (action == TouchEvent.ACTION_UP) {
			NetworkFunctions.log("info", "Card is null || isCutter");
		}
		// Reached only when card is null or is the cutter. With a pending play, DOWN dims the
		// sprite and UP restores it and picks.
		if (GameFunctions.localHand.hasPendingPlay) {
			if (action == TouchEvent.ACTION_DOWN) {
				LandadexScreen.lastTouchedCard = this;
				this.setAlpha(0.5f);
			} else if (action == TouchEvent.ACTION_UP) {
				if (LandadexScreen.lastTouchedCard != null) {
					if (LandadexScreen.lastTouchedCard.card == card) {
						LandadexScreen.lastTouchedCard = null;
					}
				}
				this.setAlpha(1f);
				GameFunctions.localHand.pick();
			}
		} else {
			if (action == TouchEvent.ACTION_UP) {
				NetworkFunctions.log("warning", "No pending play");
				LandadexScreen.playSound(ResourceManager.invalidSound);
			}
		}

		return true;

	}

	/**
	 * Matches on value and colour, not on object identity. It assumes card and LandadexScreen.cutter
	 * are both set.
	 */
	public boolean isCutter() {

		return (card.mValue == LandadexScreen.cutter.card.mValue && card.mColor == LandadexScreen.cutter.card.mColor);
	}

	@Override
	public boolean onAreaTouched(TouchEvent arg0, float arg1, float arg2) {

		// Only the action code is used; the touch coordinates are ignored.
		return this.handleTouchEvent(arg0.getAction());

	}

	public void remove() {
		// Removal is deferred to the update thread by the scene.
		LandadexScreen.scene.removeEntity(this);
	}

	public void animate(float x, float y, float rot, float animDuration, boolean shake, final int maxShakeDistance) {

		// Dropping the running modifiers lets the new animation replace an unfinished one, instead
		// of both fighting over the position.
		this.clearEntityModifiers();

		final CardSprite cs = this;

		MoveModifier move = new MoveModifier(animDuration, getX(), getY(), x, y, new IEntityModifier.IEntityModifierListener() {

			@Override
			public void onModifierStarted(IModifier<IEntity> arg0, IEntity arg1) {
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {

				// The shake starts from wherever the sprite is when the move ends. Each axis gets
				// a random offset in [0, max), with its sign picked by a coin flip. For example,
				// with max 20, xRand 7.3 and xSign 0.8 the target is getX()+7.3, reached over 0.2
				// s.
				if (shake) {

					double max = maxShakeDistance;

					double xRand = (Math.random() * max);
					double yRand = (Math.random() * max);

					double x;
					double y;

					double xSign = Math.random();
					double ySign = Math.random();

					if (xSign <= 0.5) {
						x = cs.getX() - xRand;
					} else {
						x = cs.getX() + xRand;
					}

					if (ySign <= 0.5) {
						y = cs.getY() - yRand;
					} else {
						y = cs.getY() + yRand;
					}

					cs.registerEntityModifier(new MoveModifier(0.2f, cs.getX(), cs.getY(), (float) x, (float) y));

				}

			}
		});

		RotationModifier rotate = new RotationModifier(animDuration, this.getRotation(), rot);

		// Move and rotation share one duration and run side by side, so both finish together.
		this.registerEntityModifier(new ParallelEntityModifier(move, rotate));

	}

	/**
	 * This overload does not rotate and always shakes by up to 20.
	 */
	public void animate(float x, float y, float animDuration, boolean shake) {

		this.clearEntityModifiers();

		final CardSprite cs = this;

		MoveModifier move = new MoveModifier(animDuration, getX(), getY(), x, y, new IEntityModifier.IEntityModifierListener() {

			@Override
			public void onModifierStarted(IModifier<IEntity> arg0, IEntity arg1) {
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {

				// Shaking

				if (shake) {

					double max = 20;

					double xRand = (Math.random() * max);
					double yRand = (Math.random() * max);

					double x;
					double y;

					double xSign = Math.random();
					double ySign = Math.random();

					if (xSign <= 0.5) {
						x = cs.getX() - xRand;
					} else {
						x = cs.getX() + xRand;
					}

					if (ySign <= 0.5) {
						y = cs.getY() - yRand;
					} else {
						y = cs.getY() + yRand;
					}

					cs.registerEntityModifier(new MoveModifier(0.2f, cs.getX(), cs.getY(), (float) x, (float) y));

				}

			}
		});

		this.registerEntityModifier(move);

	}

}
