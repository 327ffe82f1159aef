/*
 * Holds the draw pile in cards and the discard pile in r as lists of Card constants, both filled
 * from server JSON. resetFromNetwork also removes table sprites for cards that are back in the
 * pile.
 */
package com.landadex.champion;

import com.landadex.champion.ingame.GameFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deck {

	public ArrayList<Card> r;
	public ArrayList<Card> cards = null;

	public Deck() {

		for (int i = 0; i < Card.values().length; i++) {
			// Card constants are shared singletons, so their isOnTable flags carry over between
			// games until reset here.
			Card.values()[i].isOnTable = false;// we need to re-allow them to be
												// drawn..
		}

	}

	/**
	 * Draws from the front. With an empty list get(0) throws, and if cards was never set it is
	 * null.
	 */
	public Card draw() {
		Card c = this.cards.get(0);// get the
												// first
												// card
		this.cards.remove(c);// remove it so it won't
								// be drawn again.
		return c;
	}

	public void resetFromNetwork(JSONObject response) {

		Utils.logE("resetFromNetwork");

		Card card;

		try {

			// optInt falls back to the current game id, so a response without game_id passes this
			// check.
			if (response.optInt("game_id", GameFunctions.gameId) != GameFunctions.gameId) {
				Utils.logE("Not resetting cards - game id mismatch");
				return;
			}

			this.r = new ArrayList<Card>();
			// Both lists are replaced before parsing, so a parse error partway through leaves them
			// partly filled.
			this.cards = new ArrayList<Card>();

			JSONArray cardNames = response.getJSONArray("cards");

			for (int i = 0; i < cardNames.length(); i++) {

				// valueOf throws IllegalArgumentException for an unknown name. The JSONException
				// catch below does not handle it, so it reaches the caller.
				card = Card.valueOf(cardNames.getString(i));

				this.cards.add(card);

				// If the cardsOnTable contains this card, destroy that card

				for (int n = 0; n < CommonGameFunctions.cardsOnTable.size(); n++) {

					CardSprite cs = CommonGameFunctions.cardsOnTable.get(n);
					// A sprite whose card has gone back into the pile loses its on-table flag and
					// is removed from the table list and the scene.
					if (cs.card == card) {
						cs.card.isOnTable = false;
						CommonGameFunctions.cardsOnTable.remove(cs);
						cs.remove();
					}

				}

			}

			JSONArray discarded = response.getJSONArray("r");

			for (int i = 0; i < discarded.length(); i++) {

				card = Card.valueOf(discarded.getString(i));
				this.r.add(card);

			}

		} catch (JSONException e1) {
			Utils.logE("Error resetting cards -> " + e1.getMessage());
			return;
		}

	}

	/**
	 * Reads the pile from "deck" where resetFromNetwork reads "cards", and performs no game-id
	 * check. Catching Exception here also covers unknown card names.
	 */
	public void setCards(JSONObject json) {

		int i;
		Card card;

		this.cards = new ArrayList<Card>();
		this.r = new ArrayList<Card>();

		try {

			JSONArray deck = json.getJSONArray("deck");
			JSONArray discarded = json.getJSONArray("r");

			for (i = 0; i < deck.length(); i++) {

				card = Card.valueOf(deck.getString(i));
				this.cards.add(card);

			}

			for (i = 0; i < discarded.length(); i++) {

				card = Card.valueOf(discarded.getString(i));
				this.r.add(card);

			}

		} catch (Exception e2) {
			Utils.logE("Error setting cards -> " + e2.getMessage());
		}

	}

}
