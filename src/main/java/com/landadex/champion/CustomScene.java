/*
 * A scene that gives each attached child a rising z-index, detaches cards and askers on reset,
 * defers entity removal to the update thread, and scatters the cards on the table.
 */
package com.landadex.champion;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;

public class CustomScene extends Scene {

	public int highestZ = 0; // The highest Z index for sprites

	public CustomScene() {
		super();
		highestZ = 0;
	}

	@Override
	public void attachChild(final IEntity pEntity) {
		// The pre-increment gives the first child z-index 1. clearScene never resets highestZ, so
		// later children keep getting higher numbers.
		super.attachChild(pEntity); // call normal
										// `.attachChild()`
		pEntity.setZIndex(++this.highestZ);// and assign a zIndex
														// to it.
	}

	public void clearScene() {

		try {

			CommonGameFunctions.removeTip();
			// Looks up the sprite for every deck card and detaches it. This step is skipped when
			// the deck or the card fronts are not loaded.
			if (LandadexScreen.deck != null && ResourceManager.cardFronts != null) {
				for (Card card : LandadexScreen.deck.cards) {
					CardSprite cs = CommonGameFunctions.getCardSprite(card, 0, 0);
					cs.detachSelf();
				}
			}
			if (ResourceManager.askers != null) {
				for (Asker a : ResourceManager.askers) {
					a.detachSelf();
				}
			}
		} catch (Exception e) {
			Utils.logE("Error clearing scene -> " + e.getMessage());
		}

		detachChildren();

		clearChildScene();
		clearEntityModifiers();
		clearTouchAreas();
		clearUpdateHandlers();

		setOnSceneTouchListener(null);

	}

	public void removeEntity(final IEntity entity) {
		// Running on the update thread keeps the scene graph from changing during a frame.
		LandadexScreen.getInstance().runOnUpdateThread(new Runnable() {

			@Override
			public void run() {

				try {

					LandadexScreen.scene.unregisterTouchArea(entity);
					// detachChild returns false when the entity is not a direct child of the
					// scene. In that case only the parent link is cleared.
					if (!LandadexScreen.scene.detachChild(entity)) {
						entity.setParent(null);
					}

				} catch (Exception e) {
					Utils.logE("Exception while removing entity -> " + entity.toString(), true);
				}

			}
		});

	}

	public void spreadCardsOnTable() {

		Utils.log("spreadCardsOnTable()");

		try {

			for (CardSprite cardSprite : CommonGameFunctions.cardsOnTable) {

				// Each card gets x in [300, 500), y in [200, 280) and rotation in [0, 360), then
				// moves over 0.5 s with a shake.
				float x = (float) (300f + (Math.random() * 200f));
				float y = (float) (200f + (Math.random() * 80f));
				
				cardSprite.animate(x, y, (float) (Math.random() * 360f), 0.5f, true);

			}

			LandadexScreen.playSound(ResourceManager.cardDrawSound);

		} catch (Exception e) {
			Utils.logE(e.getMessage());
		}

	}

}
