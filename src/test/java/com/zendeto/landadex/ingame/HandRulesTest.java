/*
 * Tests the card rules on a network game joined straight from a JSON deal, without the sign-in
 * step. deal builds that JSON and clears the acknowledgement queue, while table sets the card on
 * top, the pending missiles and the turn directly. moves checks isValidMove case by case, touch
 * plays a card through its sprite, and sent reads back the single batch that a move queued. The
 * tests cover valid moves, missiles, asked suits, the cut, replaying the opponent's batch, deck
 * resets and the pick limit.
 */
package com.zendeto.landadex.ingame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import com.pixplicity.easyprefs.library.Prefs;
import com.zendeto.landadex.Card;
import com.zendeto.landadex.CardSprite;
import com.zendeto.landadex.Color;
import com.zendeto.landadex.CommonGameFunctions;
import com.zendeto.landadex.Deck;
import com.zendeto.landadex.Host;
import com.zendeto.landadex.LandadexScreen;
import com.zendeto.landadex.NetworkFunctions;
import com.zendeto.landadex.ScreenType;
import com.zendeto.landadex.Statistics;
import com.zendeto.landadex.Turn;
import com.zendeto.landadex.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Card rules, in a game joined as a dealt one (action 2) with HEART_SIX as cutter and a cutting threshold of 31. */
@RunWith(RobolectricTestRunner.class)
public class HandRulesTest {

    private Host host;

    @Before
    public void launch() throws Exception {
        host = new Host();
        host.launch(null);
        // Waits until the app has started some activity for a result, a sign-in that is never
        // answered, and then supplies the email directly.
        assertTrue(host.waitFor(() -> shadowOf(host.activity).peekNextStartedActivityForResult() != null, 20000));
        Statistics.saveEmail("rules@example.com");
        Prefs.putInt("cutting_threshold", 31);
    }

    @After
    public void close() {
        host.close();
    }

    /** Joins a game with these cards (space separated names); all others but the cutter make the deck. */
    private void deal(String mine, String theirs, String table) throws Exception {
        // The join is made from the main menu screen.
        LandadexScreen.setScreen(ScreenType.MAIN_MENU);
        List<String> deck = new ArrayList<>();
        for (Card c : Card.values()) deck.add(c.name());
        // The deck is every Card value except NONE, the cutter and every dealt card. For the deck
        // test, 55 values minus those 6 leaves 49.
        deck.removeAll(List.of(("NONE HEART_SIX " + mine + " " + theirs + " " + table).split(" ")));
        assertTrue(GameFunctions.joinNetworkGame(new JSONObject("{uuid:u,game_id:7,amount:200,cutter:HEART_SIX,r:[],turn:rules}")
                .put("cards", new JSONArray(mine.split(" "))).put("opponent_count", theirs.split(" ").length)
                .put("deck", new JSONArray(deck)).put("table", new JSONArray(table.isEmpty() ? new String[0] : table.split(" ")))));
        // A new map drops anything queued while joining, so sent() sees only batches from later
        // moves.
        NetworkFunctions.pendingAcknowledgement = new ConcurrentHashMap<>();
        // The wait lets the deal settle before the rules are exercised.
        host.run(600);
    }

    /** Each "CARD COLOR VALUE yes|no" (- for none) against isValidMove. */
    private static void moves(String spec) {
        for (String m : spec.split(", ")) {
            String[] p = m.split(" ");
            // A "-" in the spec becomes null, so a table with a colour and no value, or nothing at
            // all, can be checked.
            assertEquals(m, p[3].equals("yes"), GameFunctions.localHand.isValidMove(Card.valueOf(p[0]),
                    p[1].equals("-") ? null : Color.valueOf(p[1]), p[2].equals("-") ? null : Value.valueOf(p[2])));
        }
    }

    private void touch(Card card) {
        // Loops over a copy because playing a card can remove its sprite from the hand.
        for (CardSprite s : new ArrayList<>(GameFunctions.localHand.sprites)) {
            if (s.card != card) continue;
            s.handleTouchEvent(MotionEvent.ACTION_DOWN);
            s.handleTouchEvent(MotionEvent.ACTION_UP);
        }
        host.run(100);
    }

    private static void table(Color color, Value value, int missiles) {
        LandadexScreen.colorOnTable = color;
        LandadexScreen.valueOnTable = value;
        GameFunctions.localHand.pendingMissiles = missiles;
        // Giving the turn here makes the hand act on the state just set.
        LandadexScreen.toggleTurn(Turn.MYTURN, false, false);
    }

    /** The one batch (46) sent since the last call, as "action card [missile]" entries. */
    private String sent() {
        // Exactly one acknowledgement is expected per move, and it is cleared so the next call
        // reads only the next move's batch.
        assertTrue(host.waitFor(() -> !NetworkFunctions.pendingAcknowledgement.isEmpty(), 3000));
        assertEquals(1, NetworkFunctions.pendingAcknowledgement.size());
        JSONArray batch = NetworkFunctions.pendingAcknowledgement.values().iterator().next().json.optJSONArray("batch");
        NetworkFunctions.pendingAcknowledgement.clear();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < batch.length(); i++) {
            JSONObject e = batch.optJSONObject(i);
            b.append(i > 0 ? ", " : "").append(e.optInt("action")).append(" ").append(e.optString("card"))
                    .append(e.has("missile") ? " " + e.optBoolean("missile") : "");
        }
        return b.toString().trim();
    }

    private static Card[] onTable() {
        List<Card> list = new ArrayList<>();
        for (CardSprite s : CommonGameFunctions.cardsOnTable) list.add(s.card);
        return list.toArray(new Card[0]);
    }

    @Test
    public void validMovesFollowSuitRankAcesAndJokersAndTheBestCardIsTheLowest() throws Exception {
        deal("CLUB_KING CLUB_EIGHT BLACK_JOKER HEART_NINE", "SPADE_FOUR", "");
        // A card plays on an empty table. Otherwise it needs the same suit or rank, and an ace
        // plays on anything. On a club ace a nine needs the club suit, and a black joker takes
        // clubs and spades. A red joker plays on a black joker, and each joker takes the suits of
        // its own colour.
        moves("DIAMOND_KING - - yes, CLUB_NINE CLUB FOUR yes, HEART_FOUR CLUB FOUR yes, HEART_NINE CLUB FOUR no, "
                + "DIAMOND_ACE CLUB FOUR yes, CLUB_NINE CLUB ACE yes, HEART_NINE CLUB ACE no, HEART_NINE CLUB - no, "
                + "BLACK_JOKER SPADE NINE yes, BLACK_JOKER HEART NINE no, RED_JOKER BLACK JOKER yes, CLUB_NINE BLACK JOKER yes, "
                + "DIAMOND_NINE BLACK JOKER no, DIAMOND_NINE RED JOKER yes");
        Hand h = GameFunctions.localHand;
        table(Color.CLUB, Value.FOUR, 0);
        // The lower club, the eight, is preferred to the king.
        assertEquals(Card.CLUB_EIGHT, h.getBestCard().card);
        table(Color.DIAMOND, Value.FOUR, 0);
        // With a diamond four on the table the hand holds no diamond, four or ace.
        assertFalse(h.hasValidMove());
        // A black joker counts to clubs and spades.
        assertEquals("3 1 1 0", Color.CLUB.getAvailableHandCounters(h) + " " + Color.SPADE.getAvailableHandCounters(h) + " "
                + Color.HEART.getAvailableHandCounters(h) + " " + Color.DIAMOND.getAvailableHandCounters(h));
    }

    @Test
    public void missilesAreAnsweredByMissilesOrPickedAndTheAceOfSpadesCancelsThem() throws Exception {
        deal("CLUB_TWO SPADE_THREE RED_JOKER BLACK_JOKER SPADE_ACE CLUB_NINE", "SPADE_FOUR", "");
        LocalHand h = GameFunctions.localHand;
        // With 3 missiles pending, a three, a two, the black joker and the ace of spades are
        // allowed. The red joker and the club nine are not.
        table(Color.CLUB, Value.THREE, 3);
        moves("SPADE_THREE CLUB THREE yes, CLUB_TWO CLUB THREE yes, BLACK_JOKER CLUB THREE yes, SPADE_ACE CLUB THREE yes, "
                + "RED_JOKER CLUB THREE no, CLUB_NINE CLUB THREE no");
        touch(Card.CLUB_NINE);
        assertEquals("You have to pick or retaliate with a missile", ShadowToast.getTextOfLatestToast());

        // A two under three goes as no missile, and the one card left is picked before the turn passes.
        Card top = LandadexScreen.deck.cards.get(0);
        touch(Card.CLUB_TWO);
        // A two under a three is sent with missile false, the pick follows as action 4, and action
        // 5 closes the batch before the turn passes.
        assertEquals("3 CLUB_TWO false, 4 " + top + ", 5", sent());
        assertEquals(Turn.REMOTEPLAYER, LandadexScreen.turn);

        table(Color.CLUB, Value.TWO, 2);
        touch(Card.BLACK_JOKER);
        assertEquals("3 BLACK_JOKER true", sent());
        // The black joker lands on the opponent, whose pending count rises from the 2 on the table
        // to 5.
        assertEquals(5, GameFunctions.remoteHand.pendingMissiles);

        table(Color.RED, Value.JOKER, 5);
        touch(Card.SPADE_ACE);
        // The ace of spades on pending missiles clears them and the colour on the table.
        assertEquals("3 SPADE_ACE", sent());
        assertEquals(0, h.pendingMissiles);
        assertNull(LandadexScreen.colorOnTable);

        // A pick (a tap on the deck) takes every pending missile.
        table(Color.RED, Value.JOKER, 2);
        String picks = "4 " + LandadexScreen.deck.cards.get(0) + ", 4 " + LandadexScreen.deck.cards.get(1) + ", 5";
        h.pick();
        assertEquals(picks, sent());
        // The hand goes from 6 to 5 cards by playing the two, back to 6 by picking one card, and
        // down to 4 after the joker and the ace. Picking the two pending missiles brings it to 6.
        assertEquals(6, h.sprites.size());
    }

    @Test
    public void anAskedSuitRulesTheTableAndAnAceWithoutOneOpensIt() throws Exception {
        deal("DIAMOND_NINE CLUB_NINE SPADE_ACE", "HEART_ACE CLUB_ACE SPADE_FOUR", "CLUB_FIVE");
        RemoteHand r = GameFunctions.remoteHand;
        LandadexScreen.turn = Turn.REMOTEPLAYER;
        // An ace played with a color asks for that suit. Only the suit is left on the table, and
        // the turn comes back.
        r.play(new JSONObject("{card:HEART_ACE,index:0,color:DIAMOND}"));
        assertTrue(LandadexScreen.askersShowing && LandadexScreen.turn == Turn.MYTURN);
        assertEquals(Color.DIAMOND, LandadexScreen.colorOnTable);
        assertNull(LandadexScreen.valueOnTable);
        moves("DIAMOND_NINE DIAMOND - yes, CLUB_NINE DIAMOND - no");
        // An ace without a color clears the asked suit.
        r.play(new JSONObject("{card:CLUB_ACE,index:0}"));
        assertNull(LandadexScreen.colorOnTable);

        // Without missiles the ace of spades asks like any ace; nothing goes out before a suit is tapped.
        touch(Card.SPADE_ACE);
        assertTrue(GameFunctions.localHand.hasPendingAsk);
        host.run(500);
        assertTrue(NetworkFunctions.pendingAcknowledgement.isEmpty());
    }

    @Test
    public void aCutNeedsACountWithinTheThresholdAndATieGoesToTheOtherPlayer() throws Exception {
        // 31 against 31; the cutting seven counts nothing, HEART_TWO 20.
        String theirs = "CLUB_FOUR DIAMOND_FOUR SPADE_FOUR HEART_FOUR CLUB_FIVE DIAMOND_FIVE SPADE_FIVE";
        // Besides the cutting seven, the hand's nine and ten make 19. With the queen the count is
        // 31, which the comment states, and HEART_TWO at 20 raises it to 51, over the threshold.
        deal("HEART_SEVEN CLUB_NINE DIAMOND_TEN SPADE_QUEEN HEART_TWO", theirs, "");
        touch(Card.HEART_SEVEN);
        assertTrue(host.waitFor(() -> "You can only cut when you have 31 and below".equals(ShadowToast.getTextOfLatestToast()), 2000));
        assertEquals(5, GameFunctions.localHand.sprites.size());

        deal("HEART_SEVEN CLUB_NINE DIAMOND_TEN SPADE_QUEEN", theirs, "");
        moves("HEART_SEVEN HEART KING yes, HEART_SEVEN CLUB SEVEN yes, HEART_SEVEN RED JOKER yes, HEART_SEVEN CLUB KING no");
        // The opponent holds four fours and three fives, 16 + 15 = 31, a tie with the player's 31.
        assertEquals(31, GameFunctions.remoteHand.getCount());
        touch(Card.HEART_SEVEN);
        assertEquals("3 HEART_SEVEN", sent());
        // The tie goes to the other player, so the one who cut loses.
        assertTrue(host.texts().toString(), host.waitForText("You lost", 6000));
    }

    @Test
    public void theOpponentsBatchReplaysOnItsHandThenResetsTheDeckAndGivesTheTurnBack() throws Exception {
        deal("CLUB_NINE", "CLUB_KING CLUB_JACK SPADE_TWO SPADE_FOUR", "HEART_FIVE");
        RemoteHand r = GameFunctions.remoteHand;
        // A pick, a king at index 1 and a jack at an index past the end (the first card), then the deck.
        LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, false, false);
        // After the pick the remote hand has 5 cards, and the two played cards bring it to 3. Then
        // cards and r replace the deck.
        r.batchPlay(new JSONObject("{game_id:7,batch:[{action:4},{action:3,card:CLUB_KING,index:1},{action:3,card:CLUB_JACK,index:9}],"
                + "cards:[HEART_FIVE,DIAMOND_KING],r:[HEART_KING]}"));
        assertTrue(host.waitFor(() -> LandadexScreen.turn == Turn.MYTURN, 3000));
        assertEquals(3, r.sprites.size());
        assertEquals(List.of(Card.CLUB_KING, Card.CLUB_JACK), List.of(onTable()));
        assertEquals(Value.JACK, LandadexScreen.valueOnTable);
        assertEquals(List.of(Card.HEART_FIVE, Card.DIAMOND_KING), LandadexScreen.deck.cards);
        assertEquals(List.of(Card.HEART_KING), LandadexScreen.deck.r);

        // A missile lands on the player; one sent as no missile only sets the table.
        LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, false, false);
        r.batchPlay(new JSONObject("{batch:[{action:3,card:SPADE_TWO,index:0}]}"));
        // A two played without a missile flag lands 2 missiles on the local hand.
        assertTrue(host.waitFor(() -> GameFunctions.localHand.pendingMissiles == 2, 3000));
        GameFunctions.localHand.pendingMissiles = 0;
        // With missile false only the table changes, and the pending count stays 0.
        r.batchPlay(new JSONObject("{batch:[{action:3,card:DIAMOND_THREE,index:0,missile:false}]}"));
        assertTrue(host.waitFor(() -> LandadexScreen.valueOnTable == Value.THREE, 3000));
        assertEquals(0, GameFunctions.localHand.pendingMissiles);
    }

    @Test
    public void theDeckIsSetFromTheDealAndResetOnlyForItsGame() throws Exception {
        deal("CLUB_NINE", "SPADE_FOUR", "HEART_FIVE HEART_KING");
        Deck deck = LandadexScreen.deck;
        assertEquals(49, deck.cards.size());
        assertEquals(Card.BLACK_JOKER, deck.draw());
        // game_id 8 is not this game's id 7, so the reset is ignored. The 48 cards are the 49 less
        // the one drawn.
        deck.resetFromNetwork(new JSONObject("{game_id:8,cards:[HEART_FIVE],r:[]}"));
        assertEquals(48, deck.cards.size());
        // A reset without game_id is applied. It replaces the deck and leaves only the last table
        // card, HEART_KING.
        deck.resetFromNetwork(new JSONObject("{cards:[HEART_FIVE],r:[]}"));
        assertEquals(List.of(Card.HEART_FIVE), deck.cards);
        assertEquals(Card.HEART_KING, onTable()[0]);
        assertEquals(1, onTable().length);

        // A deal without "r" leaves the deck empty.
        deck.setCards(new JSONObject("{deck:[CLUB_ACE]}"));
        assertTrue(deck.cards.isEmpty());
        deck.setCards(new JSONObject("{deck:[CLUB_ACE],r:[CLUB_TWO]}"));
        assertEquals(List.of(Card.CLUB_ACE), deck.cards);
        assertEquals(List.of(Card.CLUB_TWO), deck.r);
    }

    @Test
    public void picksStopAtTwentyCardsWhileACardIsPlayableAndAPickWithoutOnePasses() throws Exception {
        StringBuilder twenty = new StringBuilder();
        for (String v : "FOUR FIVE SIX SEVEN EIGHT NINE TEN JACK QUEEN KING".split(" ")) twenty.append(" CLUB_" + v + " DIAMOND_" + v);
        // Twenty cards are dealt, the clubs and diamonds from four to king.
        deal(twenty.toString().trim(), "SPADE_FOUR", "");
        LocalHand h = GameFunctions.localHand;
        table(Color.DIAMOND, Value.FIVE, 0);
        // DIAMOND_FIVE can be played, so at 20 cards the pick is refused and the hand stays at 20.
        h.pick();
        assertTrue(host.waitFor(() -> "Too much picking. Please play a card".equals(ShadowToast.getTextOfLatestToast()), 2000));
        assertEquals(20, h.sprites.size());

        // Only a heart follows a heart ace: without one a pick is allowed, and without one after it the turn passes.
        table(Color.HEART, Value.ACE, 0);
        Card top = LandadexScreen.deck.cards.get(0);
        // No heart is held, so the pick is allowed. The turn then passes, which needs the picked
        // card not to be playable either.
        h.pick();
        assertEquals("4 " + top + ", 5", sent());
        assertEquals(Turn.REMOTEPLAYER, LandadexScreen.turn);
    }
}
