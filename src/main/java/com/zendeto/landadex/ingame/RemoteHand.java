package com.zendeto.landadex.ingame;

import android.text.TextUtils;

import com.zendeto.landadex.Card;
import com.zendeto.landadex.CardSprite;
import com.zendeto.landadex.ClientAction;
import com.zendeto.landadex.Color;
import com.zendeto.landadex.CommonGameFunctions;
import com.zendeto.landadex.LandadexScreen;
import com.zendeto.landadex.NetworkFunctions;
import com.zendeto.landadex.ResourceManager;
import com.zendeto.landadex.ScreenType;
import com.zendeto.landadex.Turn;
import com.zendeto.landadex.Utils;
import com.zendeto.landadex.Value;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Random;

import org.andengine.entity.modifier.MoveXModifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hand of the opponent over the network; it holds face-down sprites whose real card is only set
 * when a play arrives.
 */
public class RemoteHand extends Hand {
	public Color askedColor = null;
	
	/**
	 * Returns at once if the screen is not INGAME; otherwise the batch runs on its own thread so
	 * the sleeps do not block the caller.
	 */
	public void batchPlay(final JSONObject data) {
		if (LandadexScreen.getScreen() != ScreenType.INGAME) {
			NetworkFunctions.log("warning", "Skipping batch play: not in game : " + LandadexScreen.getScreen());
			return;
		}
		
		// called when the network sends several remote hand plays at once
		// run the plays one by one with a delay between them
		new Thread(() -> {
			try {
				JSONArray batch = data.getJSONArray("batch");
				
				for (int i = 0; i < batch.length(); i++) {
					JSONObject payload = batch.getJSONObject(i);
					
					// Only action 3 (play) and action 4 (pick) are handled; any other action is
					// skipped silently.
					switch (payload.getInt("action")) {
						case ClientAction.PLAY_CARD: {
							// Passes false so that single plays do not hand over the turn
							// mid-batch; the turn goes to this player once, after the loop.
							play(payload, false);
							Thread.sleep(200);
							break;
						}
						case ClientAction.PICK_CARD: {
							pick();
							Thread.sleep(400);
							break;
						}
					}
				}
				
				// check if the deck sequence has been sent along
				if (data.has("cards") && data.has("r")) {
					// yes, reset the deck from it
					LandadexScreen.deck.resetFromNetwork(data);
				}
				
				// Reached only if every entry parsed; any exception ends the batch without giving
				// the turn back or starting the counter.
				LandadexScreen.toggleTurn(Turn.MYTURN, false, false);
				GameFunctions.startCounter();
			} catch (Exception ex) {
				Utils.logE("Error processing batch play -> " + ex.getMessage());
				NetworkFunctions.log("error", "Error processing batch play -> " + ex.getMessage());
			}
		}).start();
	}
	
	// get the number of cards remaining on remote hand
	@Override
	public int getCount() {
		// Counts every card that is not the cutter, in the local hand, on the table, in the deck
		// or in r; whatever is left must be in the remote hand.
		ArrayList<Card> deck = new ArrayList<Card>();
		// populate a temp deck with every card
		for (Card card : Card.values())
			if (card != Card.NONE)
				deck.add(card);
		
		// subtract all cards in play
		deck.remove(LandadexScreen.cutter.card);
		// remove(Object) drops only the first match, so each sighting takes away one copy.
		for (CardSprite sprite : GameFunctions.localHand.sprites)
			deck.remove(sprite.card);
		for (CardSprite sprite : CommonGameFunctions.cardsOnTable)
			deck.remove(sprite.card);
		for (Card card : LandadexScreen.deck.cards)
			deck.remove(card);
		for (Card card : LandadexScreen.deck.r)
			deck.remove(card);
		
		return count(deck);
	}
	
	public void pick() {
		try {
			// The remote hand's cards are hidden, so a NONE placeholder is taken; its flags are
			// set on the shared enum constant.
			Card pickedCard = Card.NONE;
			pickedCard.draggable = false;
			pickedCard.show = false;
			GameFunctions.remoteHand.take(pickedCard, true);
		} catch(Exception ex) {
			Utils.logE("Error while picking " + ex.getMessage());
			NetworkFunctions.log("error", "Error picking for remote hand -> " + ex.getMessage());
		}
	}
	
	public void play(JSONObject data) {
		play(data, true);
	}
	
	@Override
	public void throwAllCardsOnTable(boolean revealInPlace) {
		// Does nothing when revealing is turned off in preferences or the hand is empty.
		if (!Prefs.getBoolean("reveal_cards_enabled", true) || sprites.size() == 0) return;
		
		int count = 0;
		ArrayList<Card> deck = new ArrayList<Card>();
		
		// populate the deck with every possible card
		for (Card card : Card.values())
			if (card != Card.NONE)
				deck.add(card);
		
		// remove cards already in turn / game
		deck.remove(LandadexScreen.cutter.card);
		for (CardSprite sprite : GameFunctions.localHand.sprites) deck.remove(sprite.card);
		for (CardSprite sprite : CommonGameFunctions.cardsOnTable) deck.remove(sprite.card);
		for (Card card : LandadexScreen.deck.cards) deck.remove(card);
		for (Card card : LandadexScreen.deck.r) deck.remove(card);
		
		// move hand out of screen
		CommonGameFunctions.gamePackage.registerEntityModifier(new MoveXModifier(0.5f, CommonGameFunctions.gamePackage.getX(), -200));
		
		// Assumes the leftover deck is no larger than sprites; one more card would make
		// sprites.get throw.
		for (Card card : deck) {
			// toggle true on show
			card.show = true;
			// get default sprite
			CardSprite defaultSprite = sprites.get(count++);
			// create an animated sprite using a card in the whole card deck and set it to this one's default position
			CardSprite cardSprite = CommonGameFunctions.getCardSprite(card, defaultSprite.getX(), defaultSprite.getY());
			// start the animation on it
			cardSprite.setVisible(true);
			cardSprite.attach();
			defaultSprite.remove();
			
			if (!revealInPlace)
				cardSprite.animate(100, 240, (float) Math.random() * 360, 1, 0.5f, 50);
			
			try {
				// sleep 100ms between each card animation
				Thread.sleep(100);
			} catch(Exception ignored) {}
		}
	}
	
	/**
	 * A missing "card" key throws JSONException and is logged; an unknown name throws
	 * IllegalArgumentException, which this catch does not handle.
	 */
	public void play(JSONObject data, boolean passTurn) {
		CardSprite sprite;
		this.askedColor = null;
		
		try {
			// get the card for the remote to play
			Card card = Card.valueOf(data.getString("card"));
			
			// validate
			if (card == null) {
				Utils.logE("Failed to resolve remote card", true);
				return;
			}
			
			card.show = false;
			// With no "index" a random sprite is picked; nextInt throws if the hand is empty.
			int index = data.optInt("index", new Random().nextInt(sprites.size()));
			// An index past the end falls back to the first sprite instead of throwing.
			index = index < sprites.size() ? index : 0;
			sprite = sprites.get(index);
			
			// validate
			if (sprite == null) {
				Utils.logE("Failed to get remote sprite to play", true);
				return;
			}
			
			// put the card's data on the chosen sprite
			sprite.card = card;
			
			// check if there's an asked color
			if (card.mValue == Value.ACE) {
				// Only an ace can carry an asked colour; askedColor was cleared above, so an ace
				// without one stays null.
				String color = data.optString("color", null);
				if (!TextUtils.isEmpty(color))
					askedColor = Color.valueOf(color);
			}
			
			// play the remote sprite (missile is defaulted to true)
			play(sprite, data.optBoolean("missile", true), passTurn);
		} catch(JSONException ex) {
			Utils.logE("Error playing remote card: " + ex.getMessage());
			NetworkFunctions.log("error", "Error in remote hand play -> " + ex.getMessage());
		}
	}
	
	/**
	 * The card is played first; after game over, turn and table state are left as they are.
	 */
	public void play(CardSprite sprite, boolean missile, boolean passTurn) {
		playCard(sprite);
		if (LandadexScreen.gameOver) {
			NetworkFunctions.log("warning", "Remote hand cannot play -> gameOver()");
			return;
		}
		
		Card card = sprite.card;
		
		// A missile card sets the local pending count and the table, then passes the turn; passing
		// missile=false handles the card as a plain one.
		if (card.getMissileWeight() > 0 && missile) {
			GameFunctions.localHand.pendingMissiles = card.getMissileWeight();
			if (passTurn) LandadexScreen.toggleTurn(Turn.MYTURN, false, true);
			LandadexScreen.colorOnTable = card.mColor;
			LandadexScreen.valueOnTable = card.mValue;
			
			switch (card.mValue) {
				case TWO: LandadexScreen.playSound(ResourceManager.pick2Sound, 500); break;
				case THREE: LandadexScreen.playSound(ResourceManager.pick3Sound, 500); break;
				case JOKER: LandadexScreen.playSound(ResourceManager.jokerSound, 500); break;
				default: break;
			}
		} else {
			Value value = card.mValue;
			
			if (value == Value.ACE) {
				if (askedColor != null) {
					LandadexScreen.playSound(ResourceManager.askerSound, 500);
					CommonGameFunctions.showAskers(askedColor, false);
				} else {
					// no color was asked, so every color is welcome on the table
					LandadexScreen.playSound(ResourceManager.aceSpadesSound, 500);
					LandadexScreen.colorOnTable = null;
					LandadexScreen.valueOnTable = null;
				}
				
				if (passTurn) LandadexScreen.toggleTurn(Turn.MYTURN, false, true);
			} else {
				LandadexScreen.colorOnTable = card.mColor;
				LandadexScreen.valueOnTable = value;
				
				// Jack and eight keep the turn with the remote player whatever passTurn says.
				if (value == Value.JACK || value == Value.EIGHT)
					LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, false, false);
				else {
					if (passTurn) LandadexScreen.toggleTurn(Turn.MYTURN, false, true);
				}
			}
		}
	}
}
