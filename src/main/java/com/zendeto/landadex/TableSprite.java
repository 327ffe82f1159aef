/*
 * An invisible touch target over the game table that lets the local player end their turn. A press
 * shows it at 0.8 alpha. A release hides it again and, when it is the player's turn and the local
 * hand has no pending play or ask, passes the turn to the remote player. flash() starts a thread
 * that pulses the theme's table sprite until a touch clears the shared flashTable flag.
 */
package com.zendeto.landadex;

import android.opengl.GLES20;
import android.view.MotionEvent;

import com.zendeto.landadex.ingame.GameFunctions;

import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class TableSprite extends Sprite {

	/**
	 * Volatile so the flash thread sees a touch clearing it. It must already be true when flash()
	 * is called, or the loop ends at once and hides the table and tip.
	 */
	public static volatile boolean flashTable = false;
	@Override
	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
			CommonGameFunctions.removeTip();
			NetworkFunctions.log("info", "Table touched");
		}
		// After game over, every touch is consumed and ignored, though a release still removes the
		// tip above.
		if (LandadexScreen.gameOver) {
			if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
				NetworkFunctions.log("warning", "Ignoring table touch -> gameOver!");
			}
			return true;
		}
		flashTable = false;
		switch (pSceneTouchEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setAlpha(0.8f);
			break;

		case MotionEvent.ACTION_UP:
			setAlpha(0f);
			Utils.log(GameFunctions.localHand.hasPendingPlay + " : " + LandadexScreen.turn);
			if (!GameFunctions.localHand.hasPendingPlay && LandadexScreen.turn == Turn.MYTURN && !GameFunctions.localHand.hasPendingAsk) {
				LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, true, false);
			} else {
				NetworkFunctions.log("warning", "Invalid table touch -> " + GameFunctions.localHand.hasPendingPlay + " : " + LandadexScreen.turn + " : " + GameFunctions.localHand.hasPendingAsk);
			}
			break;
		}
		return true;
	}

	public TableSprite(float pX, float pY, float pWidth, float pHeight, ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pWidth, pHeight, pTextureRegion, pVertexBufferObjectManager);
		// Starts fully transparent with standard alpha blending, so it shows only when touched or
		// flashed.
		setAlpha(0f);
		setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}
	public TableSprite(float pX, float pY, ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTextureRegion, pVertexBufferObjectManager);
		setAlpha(0f);
		setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

	}

	public void flash() {
		CommonGameFunctions.tapTableTip.setAlpha(1f);
		new Thread(new Runnable() {


			@Override
			public void run() {
				// Each pass fades down to 0.5 and back to 1 over about 1.3 seconds. After the flag
				// clears, any sleep in progress finishes before the table and tip are hidden.
				while (flashTable) {
					ThemeFunctions.theme.table.registerEntityModifier(new AlphaModifier(0.5f, 1f, 0.5f));
					try {
						Thread.sleep(650);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ThemeFunctions.theme.table.registerEntityModifier(new AlphaModifier(0.5f, 0.5f, 1f));
					try {
						Thread.sleep(650);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				ThemeFunctions.theme.table.setAlpha(0f);
				CommonGameFunctions.tapTableTip.setAlpha(0f);
			}
		}).start();
		CommonGameFunctions.showTip("Tap the table to switch turn", 200, 350, 250, 100, "tap_to_switch_turn", null);
	}

}
