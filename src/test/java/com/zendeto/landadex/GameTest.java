/*
 * Robolectric tests that play whole games through a Host. Each test sets the test server's seed,
 * bot delay and settings, signs in, taps the 200 stake tile and the bot, then taps cards, deck,
 * table, askers and chat. Each check compares the phone's scene (LandadexScreen, GameFunctions
 * hands, CommonGameFunctions) with the server's Game. The server and bot answer on other threads,
 * so checks poll with bounded host.waitFor calls. After each test the host is closed and no crash
 * may have been recorded.
 */
package com.zendeto.landadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pixplicity.easyprefs.library.Prefs;
import com.zendeto.landadex.ingame.GameFunctions;
import com.zendeto.landadex.server.Game;
import com.zendeto.landadex.server.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.Sprite;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Games against the server stand-in's bot, started from the lobby and played by taps. Seed 1 deals the
 * player HEART_JACK CLUB_ACE SPADE_FIVE DIAMOND_SIX BLACK_JOKER CLUB_TWO HEART_SEVEN, with HEART_SIX as cutter.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    private static final String EMAIL = "ann@example.com";
    private Host host;

    @After
    public void close() {
        host.close();
        // crashes is cleared in startGame, so any crash since then fails the test, with the list
        // as message.
        assertTrue(Host.crashes.toString(), Host.crashes.isEmpty());
    }

    /** Signs in, taps the 200 stake tile and the bot in the lobby; the bot accepts and the server deals. */
    private Game startGame(long seed, Object... settings) throws Exception {
        // crashes is static and would still hold earlier tests' crashes.
        Host.crashes.clear();
        host = new Host();
        host.server.setSeed(seed);
        // A short delay before each bot move; tests raise it where they need the bot to hold off.
        host.server.setBotDelay(300);
        // Settings come as name-value pairs, e.g. "timeout_threshold", 10; the count must be even.
        for (int i = 0; i < settings.length; i += 2) host.server.setSetting((String) settings[i], settings[i + 1]);
        host.launch(null);
        host.pickAccount(EMAIL, "Ann Example");
        assertTrue(host.waitForText("free UGX 500", 30000));
        // CLOSE dismisses the welcome dialog before the stake tile at (80,210) is tapped.
        host.tapText("CLOSE");
        host.run(500);
        host.tap(80, 210);
        assertTrue(host.waitForText(GameServer.BOT_NICKNAME, 15000));
        host.tapText(GameServer.BOT_NICKNAME);
        return joined();
    }

    private Game joined() {
        // Both sides must agree: the phone is in game and the server has a game for this account.
        // The second that follows lets the deal finish on screen.
        assertTrue(host.waitFor(() -> LandadexScreen.getScreen() == ScreenType.INGAME && host.server.game(EMAIL) != null, 15000));
        host.run(1000);
        return host.server.game(EMAIL);
    }

    private GameServer.Account me() { return host.server.account(EMAIL); }

    private static List<String> names(List<?> cards) {
        List<String> list = new ArrayList<>();
        // Sprites are named by their card, so phone and server lists compare as strings; a sprite
        // without a card gives "null".
        for (Object c : cards) list.add(String.valueOf(c instanceof CardSprite ? ((CardSprite) c).card : c));
        return list;
    }

    private void tap(Card card) {
        // Iterates a copy, since a tap can take the sprite out of the hand; every sprite holding
        // the card is tapped at its position.
        for (CardSprite s : new ArrayList<>(GameFunctions.localHand.sprites)) if (s.card == card) host.tap(s.getX(), s.getY());
    }

    private void tapAsker(Color color) {
        // Gives the askers time to show before the one of the color is tapped.
        host.run(600);
        for (Asker a : ResourceManager.askers) if (a.color == color) host.tap(a);
    }

    private boolean myTurnWith(int remoteCards) {
        // The opponent's card count tells how many cards the bot picked before handing back the
        // turn.
        return host.waitFor(() -> LandadexScreen.turn == Turn.MYTURN && GameFunctions.remoteHand.sprites.size() == remoteCards, 5000);
    }

    private boolean toast(String text) {
        // Only the newest toast is compared.
        return host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 3000);
    }

    @Test
    public void aGameStartsFromTheLobbyWithTheDeal() throws Exception {
        Game g = startGame(1);
        // The phone shows the server's deal: own hand, seven hidden opponent cards, cutter, and
        // the deck in order.
        assertEquals(names(g.hand(me())), names(GameFunctions.localHand.sprites));
        assertEquals(List.of("NONE", "NONE", "NONE", "NONE", "NONE", "NONE", "NONE"), names(GameFunctions.remoteHand.sprites));
        assertEquals(g.cutter, LandadexScreen.cutter.card.name());
        assertEquals(g.deck, names(LandadexScreen.deck.cards));
        List<IEntity> shown = new ArrayList<>();
        for (int i = 0; i < LandadexScreen.scene.getChildCount(); i++) shown.add(LandadexScreen.scene.getChildByIndex(i));
        assertTrue(shown.contains(LandadexScreen.cutter) && shown.contains(ThemeFunctions.theme.table));
        // A sprite without a card sits at x 735.
        assertTrue(shown.stream().anyMatch(e -> e instanceof CardSprite && ((CardSprite) e).card == null && e.getX() == 735));
        assertTrue(shown.stream().anyMatch(e -> e.isVisible() && e instanceof Sprite
                && ((Sprite) e).getTextureRegion() == ResourceManager.greenCounterTextureRegion));
        assertEquals(Turn.MYTURN, LandadexScreen.turn);
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains(GameServer.BOT_NICKNAME) && texts.contains("Bal: 500"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("1[0-5]")));  // 20 - 5 s, counting down
    }

    @Test
    public void onThePlayersTurnCardsArePlayedPickedAndPassed() throws Exception {
        Game g = startGame(1);
        // Baseline of invalid-sound plays. Two more by the check below mean two taps were
        // rejected.
        int invalid = ResourceManager.invalidSound.getPlayCount();
        tap(Card.HEART_SEVEN);
        assertTrue(toast("You can only cut when you have 50 and below"));
        // The jack is played but the turn stays with the player, so another card can follow.
        tap(Card.HEART_JACK);
        assertEquals(6, GameFunctions.localHand.sprites.size());
        assertEquals(Turn.MYTURN, LandadexScreen.turn);
        host.run(600);
        tap(Card.SPADE_FIVE);
        assertTrue(host.waitFor(() -> ResourceManager.invalidSound.getPlayCount() == invalid + 2, 2000));
        CardSprite five = GameFunctions.localHand.sprites.get(1);
        // The rejected five is back at index 1, at its start position and scale, and the server's
        // table is still empty.
        assertTrue(five.card == Card.SPADE_FIVE && five.getX() == five.initialX && five.getScaleX() == 1);
        assertTrue(g.table.isEmpty());

        tap(Card.CLUB_ACE);
        // The ace shows the askers; a card tapped before a suit is asked only brings a toast.
        assertTrue(LandadexScreen.askersShowing);
        tap(Card.DIAMOND_SIX);
        assertTrue(toast("Please tap on one of the suits to ask"));
        tapAsker(Color.CLUB);
        assertTrue(host.waitFor(() -> g.table.size() == 2, 3000));
        assertEquals(List.of("HEART_JACK", "CLUB_ACE"), g.table);
        assertEquals("CLUB", g.askedColor);

        // The bot picks one card and passes; a two then makes it pick two.
        assertTrue(myTurnWith(8));
        tap(Card.CLUB_TWO);
        // 8 cards, plus the two the two forces the bot to pick, gives 10.
        assertTrue(myTurnWith(10));

        // Only the joker follows the two: a picked card keeps the turn, and a tap on the table passes it.
        String next = g.deck.get(0);
        // next is the deck's top card before this pick; the check below finds it in the server's
        // copy of the hand.
        host.tap(760, 240);
        assertTrue(host.waitFor(() -> GameFunctions.localHand.sprites.size() == 5 && LandadexScreen.turn == Turn.MYTURN, 3000));
        host.run(500);
        host.tap(560, 300);
        // The pick reached the server and the bot now has the turn.
        assertTrue(host.waitFor(() -> g.hand(me()).contains(next) && g.turn.bot, 3000));
        // The bot hands the turn back after picking one more card: 10 + 1 = 11.
        assertTrue(myTurnWith(11));
        host.run(1500);  // the table's flashing thread ends
    }

    @Test
    public void theBotsBatchComesBackAndADeckResetReplacesTheDeck() throws Exception {
        Game g = startGame(1);
        tap(Card.SPADE_FIVE);
        assertTrue(myTurnWith(8));
        assertEquals(g.deck, names(LandadexScreen.deck.cards));

        // Under ten cards to draw, the table but its top card goes back into the deck (7) before the bot moves.
        host.server.setBotDelay(4000);
        // With the bot delayed 4 s, the server's deck is cut to nine cards under the server's
        // lock, the rest going to r.
        synchronized (host.server) {
            while (g.deck.size() > 9) g.r.add(g.deck.remove(9));
        }
        host.run(600);
        tap(Card.BLACK_JOKER);
        // SPADE_FIVE, until now on the table, showing in the phone's deck proves the reset
        // arrived.
        assertTrue(host.waitFor(() -> LandadexScreen.deck.cards.contains(Card.SPADE_FIVE), 3000));
        assertEquals(g.deck, names(LandadexScreen.deck.cards));
        assertEquals(g.r, names(LandadexScreen.deck.r));
        assertEquals(List.of("BLACK_JOKER"), names(CommonGameFunctions.cardsOnTable));
        // Waits past the 4 s bot delay for the bot's move.
        assertTrue(host.waitFor(() -> GameFunctions.remoteHand.sprites.size() == 13, 8000));
    }

    @Test
    public void theCountdownPassesTheTurnAndAServerTimeoutEndsTheGame() throws Exception {
        // The player's countdown starts at 10 - 5; a pick restarts it at 10 + 5 (toggleTurn).
        Game g = startGame(1, "timeout_threshold", 10);
        // [1-5] matches the countdown shown from 10 - 5.
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.matches("[1-5]")));
        // The bot is held back a minute, so only the countdown and the server's timeout can move
        // the game.
        host.server.setBotDelay(60000);
        host.tap(760, 240);
        // The pick kept the turn, with 8 cards in hand.
        assertTrue(host.waitFor(() -> GameFunctions.localHand.sprites.size() == 8 && LandadexScreen.turn == Turn.MYTURN, 2000));
        host.server.setSetting("timeout_threshold", 0);  // the server's next turns time out after 5 s
        // The turn went to the bot without the hand growing, so the countdown passed it.
        assertTrue(host.waitFor(() -> g.turn.bot, 18000));
        assertEquals(8, g.hand(me()).size());
        // The server's timeout then ends the game with a win for the player.
        assertTrue(host.texts().toString(), host.waitForText("You Won!", 10000));

        host.run(500);
        host.tap(400, 160);
        // The tap at (400,160) starts a replay, and joined returns a new Game.
        assertTrue(joined() != g);
        // With the threshold still 0, the new game shows Timeout.
        assertTrue(host.texts().toString(), host.waitForText("Timeout", 10000));
    }

    @Test
    public void aGameEndsByACutOrAnEmptyHandAndGoesOnToReplayOrTheLobby() throws Exception {
        // Seed 95: CLUB_SEVEN cuts the first deal (83 against 82); the second, a free game, can be played out.
        startGame(95, "cutting_threshold", 999, "ad_interval", 0);
        // A cutting_threshold of 999 lets this first deal be cut.
        tap(Card.CLUB_SEVEN);
        assertTrue(host.waitForText("83", 3000));
        assertTrue(host.texts().contains("82"));
        assertTrue(host.texts().toString(), host.waitForText("You lost", 6000));
        // The result lines work out as 500 - 200 - 25 = 275.
        assertTrue(host.texts().containsAll(List.of("UGX -200", "UGX -25", "UGX 275")));
        assertTrue(host.waitFor(() -> me().balance == 275, 3000));
        // A game start sent again (its ack lost) does not join the ended game again.
        host.server.resend(EMAIL, 2);
        // The screen stays on game over after the resend.
        host.run(1000);
        assertEquals(ScreenType.GAME_OVER, LandadexScreen.getScreen());

        host.run(2500);
        // (400,50) leads back to the lobby.
        host.tap(400, 50);
        assertTrue(host.waitFor(() -> LandadexScreen.getScreen() == ScreenType.NETWORK_MENU, 3000));
        // The bot asks for a free game, at a stake of 0.
        assertTrue(host.server.botSendGameRequest(me().nickname, 0));
        assertTrue(host.waitForText("would like to play for free", 5000));
        host.tapText("YES");
        assertEquals(0, joined().amount);
        // These seven cards, played in order, empty the hand. Each waits for the turn and for the
        // table's animation.
        for (Card c : new Card[]{Card.SPADE_SEVEN, Card.SPADE_FOUR, Card.HEART_FOUR, Card.HEART_SIX, Card.HEART_JACK,
                Card.HEART_NINE, Card.CLUB_NINE}) {
            assertTrue(host.waitFor(() -> LandadexScreen.turn == Turn.MYTURN, 5000));
            host.run(600);
            tap(c);
        }
        assertTrue(host.texts().toString(), host.waitForText("You Won!", 6000));
        // The server counted the win.
        assertTrue(host.waitFor(() -> me().wins == 1, 3000));
        host.tap(400, 160);
        joined();
    }

    @Test
    public void chatOffersEmojisForTheSituationAndShowsTheOpponentsForThreeSeconds() throws Exception {
        startGame(1);
        // After a card is played, the chat panel offers three STRINGING_CARDS emojis among the
        // four it shows.
        tap(Card.HEART_JACK);
        host.tap(755, 45);
        host.run(600);
        List<EmojieSprite> shown = shownEmojis();
        assertEquals(3, shown.stream().filter(e -> e.emojie.scenario == GameScenario.STRINGING_CARDS).count());
        host.tap(shown.get(0));
        // The first emoji shown reaches the bot as its name.
        assertTrue(host.waitFor(() -> host.server.botChats.contains(shown.get(0).emojie.name()), 3000));
        host.run(500);
        for (int i = 0; i < 30; i++) {  // fillers drawn at random never leave the panel short
            CommonGameFunctions.showEmojiPanel();
            shownEmojis();
        }

        // The bot's FIRE stays in the bubble 2.5 s later and is gone within two more seconds, so
        // it shows for about three.
        assertTrue(host.server.botSendChat("FIRE"));
        assertTrue(host.waitFor(() -> incoming() == Emojie.FIRE, 3000));
        host.run(2500);
        assertEquals(Emojie.FIRE, incoming());
        assertTrue(host.waitFor(() -> incoming() == null, 2000));
    }

    private static List<EmojieSprite> shownEmojis() {
        List<EmojieSprite> shown = new ArrayList<>();
        for (EmojieSprite e : CommonGameFunctions.emojies) if (e.isVisible()) shown.add(e);
        // Every panel shows exactly four emojis.
        assertEquals(4, shown.size());
        return shown;
    }

    /** The emoji in the incoming chat bubble over the opponent's avatar, or null. */
    private static Emojie incoming() {
        for (int i = 0; i < LandadexScreen.scene.getChildCount(); i++) {
            IEntity e = LandadexScreen.scene.getChildByIndex(i);
            // The bubble is the entity at (120,420) that has a child and a scale above 0.
            if (e.getX() == 120 && e.getY() == 420 && e.getChildCount() > 0 && e.getScaleX() > 0)
                return ((EmojieSprite) e.getChildByIndex(0)).emojie;
        }
        return null;
    }

    @Test
    public void aPlayerBackOnTheMainMenuRejoinsTheRunningGame() throws Exception {
        Game g = startGame(1);
        tap(Card.SPADE_FIVE);
        assertTrue(myTurnWith(8));
        int balance = Statistics.getBalance();

        // Stopping and relaunching the activity brings the phone back into the running game.
        host.controller.pause().stop().destroy();
        host.launch(null);
        assertTrue(host.waitFor(() -> LandadexScreen.getScreen() == ScreenType.INGAME, 15000));
        host.run(1500);
        // Hands, table and turn are restored from the server.
        assertEquals(names(g.hand(me())), names(GameFunctions.localHand.sprites));
        assertEquals(8, GameFunctions.remoteHand.sprites.size());
        assertEquals(List.of("SPADE_FIVE"), names(CommonGameFunctions.cardsOnTable));
        assertEquals(Turn.MYTURN, LandadexScreen.turn);
        // No stake is taken again on rejoin.
        assertEquals(balance, Statistics.getBalance());
        // The rejoined game still takes moves.
        tap(Card.BLACK_JOKER);
        assertTrue(host.waitFor(() -> g.table.contains("BLACK_JOKER"), 3000));
    }

    @Test
    public void firstTimeTipsShowOnceEach() throws Exception {
        startGame(1);
        assertTrue(host.texts().contains("Tap a valid card to play"));
        tap(Card.HEART_JACK);
        // Playing the first card dismisses its tip and Prefs records it as shown.
        assertTrue(Prefs.getBoolean("tip_shown_tap_on_card_to_play", false));
        assertEquals(Turn.MYTURN, LandadexScreen.turn);
        assertFalse(host.texts().contains("Tap a valid card to play"));

        tap(Card.CLUB_ACE);
        assertTrue(host.texts().contains("Tap a suit to ask"));
        tapAsker(Color.CLUB);
        assertTrue(Prefs.getBoolean("tip_shown_tap_to_ask", false));
        // After asking, the next tip tells the time left to play.
        assertTrue(host.waitForText("You have 15 seconds to play", 5000));
    }
}
