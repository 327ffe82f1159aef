/*
 * Runs the local player's moves. play passes the card to Hand.playCard, sends it to the other side
 * as a JSON message, then updates the missile counters, the card on the table and whose turn it
 * is. pick draws cards on a background thread, reports each one, and then decides whether the turn
 * stays local. simulatePlay drives offline games by running the same play/pick path on its own
 * thread. The shared state includes pendingMissiles, hasPendingPlay and LandadexScreen's
 * colorOnTable, valueOnTable and turn.
 */
package com.zendeto.landadex.ingame;

import com.zendeto.landadex.Card;
import com.zendeto.landadex.CardSprite;
import com.zendeto.landadex.ClientAction;
import com.zendeto.landadex.Color;
import com.zendeto.landadex.CommonGameFunctions;
import com.zendeto.landadex.GameScenario;
import com.zendeto.landadex.MainMenuFunctions;
import com.zendeto.landadex.LandadexScreen;
import com.zendeto.landadex.NetworkFunctions;
import com.zendeto.landadex.ResourceManager;
import com.zendeto.landadex.ServerAction;
import com.zendeto.landadex.TableSprite;
import com.zendeto.landadex.ThemeFunctions;
import com.zendeto.landadex.Turn;
import com.zendeto.landadex.Utils;
import com.zendeto.landadex.Value;

import org.json.JSONObject;

/**
 * Encapsulation of the local player's personal hand of cards.
 */

public class LocalHand extends Hand {
	public LocalHand() {
		super();
	}

	/** Plays best available card */
	private void playBestCardAfterDelay() {
		// add an artificial delay for simply 'simulating' an opponent's move
		try {
			// This sleep runs on the thread started by simulatePlay, so the half-second pause does
			// not block the caller.
			Thread.sleep(500);
		} catch (Exception e) {
		}

		// getBestCard returns the lowest-order valid card and resets hasPendingTopUp. A null
		// result means nothing can be played, so a pick is made instead, covering one card or the
		// pending missile count.
		CardSprite seed = getBestCard();
		if (seed == null) {
			pick();
		} else {
			play(seed);
		}
	}

	public void pick() {
		pick(false);
	}

	public void play(CardSprite sprite) {
		NetworkFunctions.log("info", "play -> " + sprite.card + " Size: " + sprites.size());

		CommonGameFunctions.hideEmojies();
		Card c = sprite.card;
		// Read before playCard, because playCard removes the sprite from sprites and indexOf would
		// then give -1.
		int index = sprites.indexOf(sprite);

		playCard(sprite);

		// An ace that leaves cards in hand sends nothing here. The ace of spades branch below
		// sends its own message, and other aces wait for the asker choice. A final ace is still
		// sent, because the game is over.
		if (c.mValue != Value.ACE || sprites.size() == 0) {
			try {
				JSONObject data = new JSONObject();
				data.put("action", ClientAction.PLAY_CARD);
				data.put("serverAction", ServerAction.SEND_TO_OTHER);
				data.put("card", sprite.card);
				data.put("index", index);

				// Jacks and eights keep the turn with the local player, so switch_turn is left
				// out.
				if (c.mValue != Value.JACK && c.mValue != Value.EIGHT) {
					data.put("switch_turn", 1);
				}

				// For example, a weight-2 card against 2 pending missiles is flagged as a missile
				// and the turn passes. Against 3 pending, it is flagged false and switch_turn is
				// removed, because the local player still has to pick the rest.
				if (c.getMissileWeight() > 0) {
					if (c.getMissileWeight() >= pendingMissiles) {
						data.put("missile", true);
					} else {
						data.put("missile", false);
						data.remove("switch_turn");
					}
				}

				// An empty hand or an ended game always passes the turn, overriding the removal
				// above.
				if (sprites.size() == 0 || LandadexScreen.gameOver) {
					data.put("switch_turn", 1);
				}
				NetworkFunctions.sendMessage(data, true);
			} catch (Exception e) {
				Utils.logE("Error playing card: " + e.getMessage());
				NetworkFunctions.log("error", "Error playing card -> " + e.getMessage());
			}
		}

		// playCard sets gameOver when the hand empties or a cutter is played, so no turn or table
		// state is updated after that.
		if (LandadexScreen.gameOver) {
			NetworkFunctions.log("info", "Transaction over! returning");
			return;
		}

		hasPendingPlay = false;

		if (c.getMissileWeight() > 0) {
			// TODO: Optimize the checking of missiles probably try making a
			// common place where their nature is defined
			if (pendingMissiles <= c.getMissileWeight()) {
				if (pendingMissiles > 0) {
					GameFunctions.addGameScenario(GameScenario.RETALIATION);
				}
				pendingMissiles = 0;
				// The remote hand now owes this card's weight, and the local debt is cleared.
				GameFunctions.remoteHand.pendingMissiles = c.getMissileWeight();
				LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, false, false);

				switch (c.mValue) {
				case TWO:
					LandadexScreen.playSound(ResourceManager.pick2Sound, 500);
					GameFunctions.addGameScenario(GameScenario.PLAYS_PICK_TWO);
					break;
				case THREE:
					LandadexScreen.playSound(ResourceManager.pick3Sound, 500);
					GameFunctions.addGameScenario(GameScenario.PLAYS_PICK_THREE);
					break;
				case JOKER:
					LandadexScreen.playSound(ResourceManager.jokerSound, 500);
					GameFunctions.addGameScenario(GameScenario.PLAYS_A_JOKER);
					break;
				default:
					break;
				}
			} else {
				// For example, 5 pending minus a weight-2 card leaves 3 cards to pick. The forced
				// pick skips the 20-card limit.
				pendingMissiles -= c.getMissileWeight();
				pick(true);
			}
			LandadexScreen.colorOnTable = c.mColor;
			LandadexScreen.valueOnTable = c.mValue;
		} else if (c.mValue == Value.ACE) {
			// The ace of spades cancels pending missiles and clears the table color and value, so
			// isValidMove's null/null case lets any card follow except a cutter over the
			// threshold.
			if (c.mColor == Color.SPADE && pendingMissiles > 0) {
				pendingMissiles = 0;
				try {
					JSONObject data = new JSONObject();
					data.put("action", ClientAction.PLAY_CARD);
					data.put("serverAction", ServerAction.SEND_TO_OTHER);
					data.put("card", sprite.card);
					data.put("index", index);

					data.put("switch_turn", 1);
					NetworkFunctions.sendMessage(data, true);
				} catch (Exception e) {
					NetworkFunctions.log("error", "Error sending asker -> " + e.getMessage());
				}
				GameFunctions.addGameScenario(GameScenario.PLAYS_COOLER);
				LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, false, false);
				LandadexScreen.colorOnTable = null;
				LandadexScreen.valueOnTable = null;
				LandadexScreen.playSound(ResourceManager.aceSpadesSound, 500);
			} else {
				// gate control to ensure no play is triggered before a cut
				TableSprite.flashTable = false;
				// Any other ace is held until a color is chosen on the askers. The ace and its
				// index are stored in GameFunctions so they can be sent later.
				hasPendingAsk = true;

				GameFunctions.pendingAskAce = c;
				GameFunctions.pendingAskIndex = index;

				CommonGameFunctions.showAskers(null, false);
			}
		} else {
			LandadexScreen.colorOnTable = c.mColor;
			LandadexScreen.valueOnTable = c.mValue;
			if (c.mValue == Value.JACK || c.mValue == Value.EIGHT) {
				GameFunctions.addGameScenario(GameScenario.STRINGING_CARDS);
				LandadexScreen.toggleTurn(Turn.MYTURN, false, false);
			} else {
				LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, false, false);
			}
		}
	}

	/** Used for playing offline games */
	public void simulatePlay() {
		if (LandadexScreen.gameOver) {
			return;
		}
		Thread t = new Thread(() -> playBestCardAfterDelay());
		t.start();
	}

	public void pick(boolean force) {
		// Refuses to pick when the hand already holds 20 or more cards and a valid move exists,
		// unless forced.
		if (sprites.size() >= 20 && hasValidMove() && !force) {
			LandadexScreen.playSound(ResourceManager.invalidSound);
			MainMenuFunctions.showMessage("Too much picking. Please play a card", null);
			NetworkFunctions.log("warning", "Not picking, too much picking -> " + sprites.size());
			return;
		}

		// The turn passes to the remote player before drawing, so the local player cannot act
		// while the draw thread runs.
		LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, false, false);
		hasPendingPlay = false;

		NetworkFunctions.log("info",
				"Picking -> " + pendingMissiles + " Size: " + (sprites.size() + (pendingMissiles == 0 ? 1 : pendingMissiles)));

		Thread t = new Thread(() -> {
            // pendingMissiles is read inside the thread: 0 means a single normal pick, otherwise
            // the full missile count is drawn.
            int numPicks = pendingMissiles == 0 ? 1 : pendingMissiles;
            for (int i = 0; i < numPicks; i++) {
                Card card = LandadexScreen.deck.draw();
                card.show = card.draggable = showCards;
                take(card, true);
                LandadexScreen.deck.cards.remove(card);

                // inform the server about the picked card
                try {
                    JSONObject data = new JSONObject();
                    data.put("action", ClientAction.PICK_CARD);
                    data.put("card", card);
                    data.put("serverAction", ServerAction.SEND_TO_OTHER);
                    NetworkFunctions.sendMessage(data, true);
                    // The 200 ms pause spaces out the card animations and the pick messages.
                    Thread.sleep(200);
                } catch (Exception e) {
                    Utils.logE("Error sleeping Thread: " + e.getMessage());
                    NetworkFunctions.log("error", "Cannot send pick message -> " + e.getMessage());
                }
            }
            // After a single pick the local player keeps the turn and the table flashes if some
            // card is now valid. Otherwise the turn passes. After a missile pick the counter is
            // cleared and the turn always passes.
            if (pendingMissiles == 0) {
                // when pick one then give another chance to play if you have a valid move
                if (hasValidMove()) {
                    LandadexScreen.turn = Turn.MYTURN;
                    TableSprite.flashTable = true;
                    ThemeFunctions.theme.table.flash();
                } else {
                    LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, true, false);
                }
            } else {
                pendingMissiles = 0;
                LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, true, false);
            }
        });
		t.start();
	}
}
