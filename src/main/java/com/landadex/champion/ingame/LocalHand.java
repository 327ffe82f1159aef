/*
 * Runs the local player's side of a turn. play hands the card to the shared playCard, tells the
 * peer with a PLAY_CARD message, then sets the table colour and value, missile counts and whose
 * turn it is. pick draws cards on a background thread and sends one PICK_CARD message per card,
 * then decides whether the turn stays local. simulatePlay waits 500 ms, then plays the best valid
 * card or picks. State is shared through LandadexScreen statics (colorOnTable, valueOnTable,
 * gameOver, turn) and through GameFunctions.remoteHand.pendingMissiles.
 */
package com.landadex.champion.ingame;

import com.landadex.champion.Card;
import com.landadex.champion.CardSprite;
import com.landadex.champion.ClientAction;
import com.landadex.champion.Color;
import com.landadex.champion.CommonGameFunctions;
import com.landadex.champion.GameScenario;
import com.landadex.champion.MainMenuFunctions;
import com.landadex.champion.LandadexScreen;
import com.landadex.champion.NetworkFunctions;
import com.landadex.champion.ResourceManager;
import com.landadex.champion.TableSprite;
import com.landadex.champion.ThemeFunctions;
import com.landadex.champion.Turn;
import com.landadex.champion.Utils;
import com.landadex.champion.Value;

import org.json.JSONObject;

public class LocalHand extends Hand {
    public void pick() {
        pick(false);
    }

    public void play(CardSprite sprite) {
        NetworkFunctions.log("info", "play -> " + sprite.card + " Size: " + sprites.size());

        CommonGameFunctions.hideEmojies();
        final Card card = sprite.card;

        // The index is read before playCard, because playCard removes the sprite from sprites and
        // indexOf would then return -1.
        int index = sprites.indexOf(sprite);
        // Delegate
        playCard(sprite);

        // An ace that is not the last card is not sent here. The ace of spades that clears
        // missiles sends its own message below, and any other ace waits for the colour choice
        // through hasPendingAsk.
        if (card.mValue != Value.ACE || sprites.size() == 0) {
            try {
                JSONObject json = new JSONObject();
                json.put("action", ClientAction.PLAY_CARD);
                json.put("serverAction", 4);
                json.put("card", sprite.card);
                json.put("index", index);

                // Jacks and eights leave out switch_turn, matching the toggleTurn(MYTURN) below
                // that keeps the turn local.
                if (card.mValue != Value.JACK && card.mValue != Value.EIGHT) {
                    json.put("switch_turn", 1);
                }
                if (card.getMissileWeight() > 0) {
                    // A missile at least as heavy as the pending count passes the attack on. A
                    // lighter one is sent with missile false and no turn switch, since the local
                    // player still has to pick the rest.
                    if (card.getMissileWeight() >= pendingMissiles) {
                        json.put("missile", true);
                    } else {
                        json.put("missile", false);
                        json.remove("switch_turn");
                    }
                }
                // Emptying the hand or ending the game always sets switch_turn, even for a jack,
                // an eight or a partial missile.
                if (sprites.size() == 0 || LandadexScreen.gameOver) {
                    json.put("switch_turn", 1);
                }
                NetworkFunctions.sendMessage(json, true);
            } catch (Exception e) {
                Utils.logE("Error playing card: " + e.getMessage());
                NetworkFunctions.log("error", "Error playing card -> " + e.getMessage());
            }
        }
        // playCard sets gameOver when the hand empties or a cutter is played, so all the turn
        // logic below is skipped.
        if (LandadexScreen.gameOver) {
            NetworkFunctions.log("info", "Transaction over! returning");
            return;
        }
        hasPendingPlay = false;
        if (card.getMissileWeight() > 0) {
            if (pendingMissiles <= card.getMissileWeight()) {
                // RETALIATION is only recorded when there were missiles pending to answer.
                if (pendingMissiles > 0) {
                    GameFunctions.addGameScenario(GameScenario.RETALIATION);
                }
                pendingMissiles = 0;
                // The full weight of the card becomes the remote hand's pending count, whatever
                // amount was cancelled locally.
                GameFunctions.remoteHand.pendingMissiles = card.getMissileWeight();
                // Switch turns!
                LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, false, false);
                switch (card.mValue) {
                    case TWO -> {
                        LandadexScreen.playSound(ResourceManager.pick2Sound, 500);
                        GameFunctions.addGameScenario(GameScenario.PLAYS_PICK_TWO);
                    }
                    case THREE -> {
                        LandadexScreen.playSound(ResourceManager.pick3Sound, 500);
                        GameFunctions.addGameScenario(GameScenario.PLAYS_PICK_THREE);
                    }
                    case JOKER -> {
                        LandadexScreen.playSound(ResourceManager.jokerSound, 500);
                        GameFunctions.addGameScenario(GameScenario.PLAYS_A_JOKER);
                    }
                    default -> {
                    }
                }
            } else {
                // With 5 pending and a missile of weight 2, 2 is below 5, so pendingMissiles
                // becomes 3. pick(true) then draws those 3 cards, skipping the too-many-cards
                // guard.
                pendingMissiles -= card.getMissileWeight();
                pick(true);
            }
            // Both missile branches leave the missile card as the new table colour and value.
            LandadexScreen.colorOnTable = card.mColor;
            LandadexScreen.valueOnTable = card.mValue;
        } else if (card.mValue == Value.ACE) {
            // The ace of spades cancels pending missiles
            if (card.mColor == Color.SPADE && pendingMissiles > 0) {
                // Nulling colorOnTable and valueOnTable below lets isValidMove accept any next
                // card, with a cutter allowed only while the count is at most 30.
                pendingMissiles = 0;

                try {
                    JSONObject json = new JSONObject();
                    json.put("action", ClientAction.PLAY_CARD);
                    json.put("serverAction", 4);
                    json.put("card", sprite.card);
                    json.put("index", index);
                    json.put("switch_turn", 1);
                    NetworkFunctions.sendMessage(json, true);
                } catch (Exception e) {
                    NetworkFunctions.log("error", "Error sending asker -> " + e.getMessage());
                }

                GameFunctions.addGameScenario(GameScenario.PLAYS_COOLER);
                LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, false, false);
                LandadexScreen.colorOnTable = null;
                LandadexScreen.valueOnTable = null;
                LandadexScreen.playSound(ResourceManager.aceSpadesSound, 500);
            } else {
                TableSprite.flashTable = false;
                hasPendingAsk = true;
                // The ace and its old index are kept in GameFunctions so the later colour choice
                // can finish the move and send it.
                GameFunctions.pendingAskAce = card;
                GameFunctions.pendingAskIndex = index;

                // Pick to ask the color
                CommonGameFunctions.showAskers(null, false);
            }
        } else {
            LandadexScreen.colorOnTable = card.mColor;
            LandadexScreen.valueOnTable = card.mValue;

            if (card.mValue != Value.JACK && card.mValue != Value.EIGHT) {
                LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, false, false);
            } else {
                // Add to game scenario
                GameFunctions.addGameScenario(GameScenario.STRINGING_CARDS);

                LandadexScreen.toggleTurn(Turn.MYTURN, false, false);
            }
        }
    }

    /**
     * The play or pick runs on a new thread after a 500 ms delay. getBestCard also clears
     * hasPendingTopUp.
     */
    public void simulatePlay() {
        if (LandadexScreen.gameOver) {
            return;
        }
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }

            // Play the best card, or pick if there is none
            CardSprite bestCard = getBestCard();
            if (bestCard == null) {
                pick();
            } else {
                play(bestCard);
            }
        }).start();
    }

    public void pick(boolean drop) {
        // At 20 or more cards with a playable card, a voluntary pick is refused. A forced missile
        // pick passes drop as true and is never refused.
        if (sprites.size() >= 20 && hasValidMove() && !drop) {
            LandadexScreen.playSound(ResourceManager.invalidSound);
            MainMenuFunctions.showMessage("Too much picking. Please play a card", null);
            NetworkFunctions.log("warning", "Not picking, too much picking -> " + sprites.size());
            return;
        }
        // The turn goes to the remote player before drawing, and the thread below may give it
        // back.
        LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, false, false);

        hasPendingPlay = false;
        NetworkFunctions.log("info", "Picking -> " + pendingMissiles + " Size: " + (sprites.size() + (pendingMissiles == 0 ? 1 : pendingMissiles)));

        new Thread(() -> {
            LocalHand localHand = LocalHand.this;
            // The count is read on the new thread: the remaining pending missiles, or one card
            // when none are pending.
            final int size = pendingMissiles == 0 ? 1 : pendingMissiles;
            for (int i = 0; i < size; i++) {
                Card card = LandadexScreen.deck.draw();
                card.show = card.draggable = localHand.showCards;

                localHand.take(card, true);
                LandadexScreen.deck.cards.remove(card);
                try {
                    JSONObject json = new JSONObject();
                    json.put("action", ClientAction.PICK_CARD);
                    json.put("card", card);
                    json.put("serverAction", 4);
                    NetworkFunctions.sendMessage(json, true);
                    // Each drawn card is spaced 200 ms from the next.
                    Thread.sleep(200);
                } catch (Exception e) {
                    Utils.logE("Error sleeping Thread: " + e.getMessage());
                    NetworkFunctions.log("error", "Cannot send pick message -> " + e.getMessage());
                }
            }
            // After a plain one-card pick, a playable card keeps the turn local and flashes the
            // table. Otherwise the turn passes with the second toggleTurn flag set.
            if (localHand.pendingMissiles == 0) {
                if (localHand.hasValidMove()) {
                    LandadexScreen.turn = Turn.MYTURN;
                    TableSprite.flashTable = true;
                    ThemeFunctions.theme.table.flash();
                } else {
                    LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, true, false);
                }
            } else {
                // After a missile pick the pending count is cleared and the turn always passes to
                // the remote player.
                localHand.pendingMissiles = 0;
                LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, true, false);
            }
        }).start();
    }
}
