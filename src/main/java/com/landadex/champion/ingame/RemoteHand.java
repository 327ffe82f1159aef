/*
 * Mirrors the opponent's hand from network messages. batchPlay replays a list of plays and picks
 * on a background thread. Each play decodes a card name and an optional index, color and missile
 * flag, then updates the shared table color, table value, pending missiles and turn on
 * LandadexScreen. The remote cards are not known locally, so getCount and throwAllCardsOnTable
 * rebuild them by elimination: the full card set minus the cutter, the local hand, the table and
 * the deck lists. askedColor carries an ace's requested color from the JSON parsing to the
 * sprite-level play.
 */
package com.landadex.champion.ingame;

import android.text.TextUtils;

import com.landadex.champion.Card;
import com.landadex.champion.CardSprite;
import com.landadex.champion.ClientAction;
import com.landadex.champion.Color;
import com.landadex.champion.CommonGameFunctions;
import com.landadex.champion.LandadexScreen;
import com.landadex.champion.NetworkFunctions;
import com.landadex.champion.ResourceManager;
import com.landadex.champion.ScreenType;
import com.landadex.champion.Turn;
import com.landadex.champion.Utils;
import com.landadex.champion.Value;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Random;

import org.andengine.entity.Entity;
import org.andengine.entity.modifier.MoveXModifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteHand extends Hand {
    public RemoteHand() {
        super();
    }

    /**
     * Replays moves in array order on a new thread, so the sleeps (200 ms after a play, 400 ms
     * after a pick) pace the animations without blocking the caller; a batch of two plays and two
     * picks takes at least 1.2 s. Each play passes toggleTurn false, and the turn goes to the
     * local player once after the loop, followed by the counter start. Unknown action codes are
     * skipped, and an exception ends the batch without the turn change.
     */
    public void batchPlay(final JSONObject data) {
        // skip if we are not in the game
        if (LandadexScreen.getScreen() != ScreenType.INGAME) {
            NetworkFunctions.log("warning", "Skipping batch play: not in game : " + LandadexScreen.getScreen());
            return;
        }

        new Thread(() -> {
            try {
                JSONArray movements = data.getJSONArray("batch");

                for (int i = 0; i < movements.length(); i++) {
                    JSONObject move = movements.getJSONObject(i);

                    int action = move.getInt("action");

                    switch (action) {
                        case ClientAction.PLAY_CARD:
                            play(move, false);
                            Thread.sleep(200);
                            break;
                        case ClientAction.PICK_CARD:
                            pick();
                            Thread.sleep(400);
                            break;
                        default:
                            break;
                    }

                }

                // sync if cards were redistributed
                if (data.has("cards") && data.has("r")) {
                    // The resync runs after all moves, so the deck matches the data at the end of
                    // the batch.
                    LandadexScreen.deck.resetFromNetwork(data);
                }

                LandadexScreen.toggleTurn(Turn.MYTURN, false, false);

                GameFunctions.startCounter();

            } catch (Exception e){
                Utils.logE("Error processing batch play -> " + e.getMessage());
                NetworkFunctions.log("error", "Error processing batch play -> " + e.getMessage());
            }

        }).start();
    }

    @Override
    public int getCount(){
        ArrayList<Card> allCards = new ArrayList<>();
        for (Card c: Card.values()){
            if (c == Card.NONE) continue;
            allCards.add(c);
        }
        allCards.remove(LandadexScreen.cutter.card);
        for (CardSprite sprite: GameFunctions.localHand.sprites){
            allCards.remove(sprite.card);
        }
        for (CardSprite sprite: CommonGameFunctions.cardsOnTable){
            allCards.remove(sprite.card);
        }
        for (Card card: LandadexScreen.deck.cards){
            allCards.remove(card);
        }
        for (Card card: LandadexScreen.deck.r){
            allCards.remove(card);
        }
        return count(allCards);
    }

    /**
     * Adds a face-down, non-draggable placeholder, since the drawn card is unknown locally.
     * Card.NONE is a single enum constant, so setting its show and draggable flags affects every
     * use of NONE.
     */
    public void pick(){
        try {
            Card card = Card.NONE;
            card.draggable = false;
            card.show = false;
            GameFunctions.remoteHand.take(card, true);
        } catch (Exception e){
            Utils.logE("Error while picking " + e.getMessage());
            NetworkFunctions.log("error", "Error picking for remote hand -> " + e.getMessage());
        }
    }

    /**
     * Set only while parsing a JSON play of an ace that carries a non-empty color, and cleared at
     * the start of each JSON play. The sprite-level play reads it to choose between showing the
     * askers and clearing the table.
     */
    public Color askedColor = null;

    /**
     * Single-move entry point that hands the turn back afterwards, unlike the batch replay.
     */
    public void play(JSONObject json){
        play(json, true);
    }

    @Override
    public void throwAllCardsOnTable(boolean revealInPlace) {
        boolean reveal = Prefs.getBoolean("reveal_cards_enabled", true);
        if (!reveal) return;

        if (sprites.size() == 0) return;

        int index = 0;

        ArrayList<Card> allCards = new ArrayList<>();
        for (Card c: Card.values()){
            if (c == Card.NONE) continue;
            allCards.add(c);
        }
        allCards.remove(LandadexScreen.cutter.card);
        for (CardSprite sprite: GameFunctions.localHand.sprites){
            allCards.remove(sprite.card);
        }
        for (CardSprite sprite: CommonGameFunctions.cardsOnTable){
            allCards.remove(sprite.card);
        }
        for (Card card: LandadexScreen.deck.cards){
            allCards.remove(card);
        }
        for (Card card: LandadexScreen.deck.r){
            allCards.remove(card);
        }

        final float duration = 0.5f;
        final Entity entity = CommonGameFunctions.gamePackage;
        // Slides the game package entity to x = -200 over 0.5 s while the cards are revealed.
        MoveXModifier eMod = new MoveXModifier(duration, entity.getX(), -200);
        entity.registerEntityModifier(eMod);

        for (Card value : allCards) {
            value.show = true;
            CardSprite next = sprites.get(index);
            CardSprite nextSprite = CommonGameFunctions.getCardSprite(value, next.getX(), next.getY());
            nextSprite.setVisible(true);
            nextSprite.attach();
            next.remove();
            if (!revealInPlace) {
                nextSprite.animate(100, 240, (float) Math.random()*360, 0.5f, true, 50);
            }
            index++;
            try {
                Thread.sleep(100);
            } catch (Exception e){
            }
        }
    }

    /**
     * Parse and play a card from the network data
     * @param data JSON data
     * @param toggleTurn whether to hand the turn back to the local player
     */
    public void play(JSONObject data, boolean toggleTurn) {
        // reset the asked color if any
        askedColor = null;

        try {
            // resolve the card
            Card card = Card.valueOf(data.getString("card"));
            if (card == null) {
                Utils.logE("Failed to resolve remote card", true);
                return;
            }
            card.show = false;

            // find the card index
            int i = data.optInt("index", new Random().nextInt(sprites.size()));
            if (i >= sprites.size()) i = 0; // ensure index is valid
            CardSprite remoteSprite = sprites.get(i);
            if (remoteSprite == null) {
                Utils.logE("Failed to get remote sprite to play", true);
                return;
            }

            // replace in memory the remote card with this card
            remoteSprite.card = card;

            // Only aces read the color key; a missing or empty value leaves askedColor null, which
            // the sprite-level play treats as an ace with no request.
            if (card.mValue == Value.ACE) {
                // parse the asked color
                String askedColorName = data.optString("color", null);
                if (!TextUtils.isEmpty(askedColorName)) {
                    askedColor = Color.valueOf(askedColorName);
                }
            }

            // play the card now
            play(remoteSprite, data.optBoolean("missile", true), toggleTurn);

        } catch (JSONException e) {
            Utils.logE("Error playing remote card: " + e.getMessage());
            NetworkFunctions.log("error", "Error in remote hand play -> " + e.getMessage());
        }
    }

    /**
     * Play a card from the remote player's side
     * @param sprite sprite of the card to play
     * @param isMissilePlayer whether the card's missile weight applies
     * @param toggleTurn whether to hand the turn back to the local player
     */
    public void play(CardSprite sprite, boolean isMissilePlayer, boolean toggleTurn){
        // playCard runs before the gameOver check, so its effects still happen after the game has
        // ended; only the table state, sounds and turn updates are skipped.
        playCard(sprite);

        // stop if the game is over
        if (LandadexScreen.gameOver){
            NetworkFunctions.log("warning", "Remote hand cannot play -> gameOver()");
            return;
        }

        Card card = sprite.card;

        // handle pick cards action
        if (card.getMissileWeight() > 0 && isMissilePlayer){
            // The local player takes on the penalty count, and the table color and value follow
            // the penalty card.
            GameFunctions.localHand.pendingMissiles = card.getMissileWeight();
            if (toggleTurn) LandadexScreen.toggleTurn(Turn.MYTURN, false, true);
            LandadexScreen.colorOnTable = card.mColor;
            LandadexScreen.valueOnTable = card.mValue;

            // play sound effects related to the card in question
            switch (card.mValue){
                case JOKER:
                    LandadexScreen.playSound(ResourceManager.jokerSound, 500);
                    break;
                case TWO:
                    LandadexScreen.playSound(ResourceManager.pick2Sound, 500);
                    break;
                case THREE:
                    LandadexScreen.playSound(ResourceManager.pick3Sound, 500);
                    break;
            }
        }
        else if (card.mValue == Value.ACE){
            if (askedColor != null){
                LandadexScreen.playSound(ResourceManager.askerSound, 500);
                CommonGameFunctions.showAskers(askedColor, false);
            } else {
                LandadexScreen.playSound(ResourceManager.aceSpadesSound, 500);
                // An ace without an asked color clears the table color and value instead of
                // setting them.
                LandadexScreen.colorOnTable = null;
                LandadexScreen.valueOnTable = null;
            }
            if (toggleTurn) LandadexScreen.toggleTurn(Turn.MYTURN, false, true);
        }
        else {
            LandadexScreen.colorOnTable = card.mColor;
            LandadexScreen.valueOnTable = card.mValue;

            // Jacks and eights give the remote player the turn again, whatever toggleTurn says.
            if (card.mValue == Value.JACK || card.mValue == Value.EIGHT){
                LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, false, false);
            } else {
                if (toggleTurn) LandadexScreen.toggleTurn(Turn.MYTURN, false, true);
            }
        }
    }
}
