/*
 * Robolectric tests for every way into a game, each signing in through a Host and leaving the
 * welcome dialog with the back key. They drive the lobby list, the bot's incoming requests, the
 * pair dialog and the champions list. A second account can join as a plain WebSocket client that
 * records each message but never replies, so requests sent to it run out their countdown. Checks
 * read the scroller's rows, the local hand, toasts, the latest dialog and the reasons in logged
 * FirebaseAnalytics events.
 */
package com.zendeto.landadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zendeto.landadex.ingame.GameFunctions;
import com.zendeto.landadex.server.Game;
import com.zendeto.landadex.server.GameServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.andengine.entity.IEntity;
import org.andengine.entity.text.Text;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Every way into a game: the lobby, requests both ways, pairing and the champions list. */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

    private static final String BOT = GameServer.BOT_NICKNAME;
    private Host host;
    /** A second player "Dan", connected as testing.Device connects (plain JSON), who never answers. */
    private WebSocketClient dan;
    /**
     * Filled on the WebSocket client's thread and read on the test thread, hence a copy-on-write
     * list.
     */
    private final List<String> danGot = new CopyOnWriteArrayList<>();

    @After
    public void close() {
        // Only the tests that connect the second player set dan.
        if (dan != null) dan.close();
        host.close();
    }

    private void start(String email, String name) throws Exception {
        // Tests that change server settings create host before start; the others get a fresh one
        // here.
        if (host == null) host = new Host();
        // Drops events from earlier tests, so reasons sees only this test's.
        FirebaseAnalytics.clearLoggedEvents();
        host.launch(null);
        host.pickAccount(email, name);
        assertTrue(host.texts().toString(), host.waitForText("You have received free UGX 500", 30000));
        back();
        host.run(1000);
    }

    private void back() {
        // The activity's key handler is called directly with a back key-up event.
        host.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(300);
    }

    private void lobby200() {
        // (80,210) is the 200 stake tile.
        host.tap(80, 210);
        assertTrue(host.texts().toString(), host.waitForText(BOT, 10000));
        assertEquals(ScreenType.NETWORK_MENU, LandadexScreen.getScreen());
    }

    /** The texts of the rows of the lobby or champions list. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        try {
            IEntity list = CommonGameFunctions.scroller;
            // Reads each row's texts, in order.
            for (int i = 0; i < list.getChildCount(); i++)
                for (int j = 0; j < list.getChildByIndex(i).getChildCount(); j++)
                    rows.add(((Text) list.getChildByIndex(i).getChildByIndex(j)).getText().toString());
        } catch (RuntimeException changing) {  // a reply is filling the list meanwhile
            // An empty list makes the caller's waitFor poll again.
            rows.clear();
        }
        return rows;
    }

    private List<String> hand() {
        List<String> hand = new ArrayList<>();
        try {
            for (CardSprite s : new ArrayList<>(GameFunctions.localHand.sprites)) hand.add(s.card.name());
        } catch (RuntimeException dealing) {  // the deal is being laid out meanwhile
            // An empty hand makes the caller's waitFor poll again.
            hand.clear();
        }
        return hand;
    }

    private boolean screenIs(ScreenType type, long ms) {
        return host.waitFor(() -> LandadexScreen.getScreen() == type, ms);
    }

    private boolean toasted(String text) {
        return host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    private List<String> reasons(String event) {
        List<String> list = new ArrayList<>();
        // Events without params count as an empty reason.
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getLoggedEvents())
            if (e.name.equals(event)) list.add(e.params == null ? "" : e.params.getString("reason"));
        return list;
    }

    private void connectDan() throws Exception {
        // The nickname and email go as handshake headers.
        dan = new WebSocketClient(new URI(host.server.getWebsocketUrl()), Map.of("nickname", "Dan", "email", "dan@example.com")) {
            @Override public void onOpen(ServerHandshake h) {}
            @Override public void onMessage(String s) { danGot.add(s); }
            @Override public void onClose(int code, String reason, boolean remote) {}
            @Override public void onError(Exception e) {}
        };
        // Blocks until the handshake finishes, so the test goes on only with the second player
        // connected.
        assertTrue(dan.connectBlocking());
    }

    private AlertDialog pairDialog() {
        host.tapText("Pair");
        // The dialog must be showing and have the opponent field, so an earlier dialog does not
        // count.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_opponent) != null, 5000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void pair(AlertDialog dialog, String opponent) {
        ((EditText) dialog.findViewById(R.id.txt_opponent)).setText(opponent);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(100);
    }

    @Test
    public void theLobbyListsPlayersAtTheStakeAndALowBalanceOpensTheDepositDialog() throws Exception {
        host = new Host();
        // Free games are off, so a low balance leads to a deposit.
        host.server.setSetting("free_games_enabled", false);
        host.server.setSetting("refresh_game_list_interval", 1);
        connectDan();
        start("ann@example.com", "Ann Example");
        lobby200();
        // Opening the lobby put this account online at 200 on the server.
        assertEquals(200, host.server.account("ann@example.com").onlineStake);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("BAL: UGX 500", "Position: N/A", "THIS WEEK")));
        // The list shows the bot with its stake.
        assertTrue(host.waitFor(() -> rows().equals(List.of(BOT, "200")), 5000));
        // Dan goes online at 200: the next refresh (12 -> 25) lists him.
        host.server.accountByNickname("Dan").onlineStake = 200;
        assertTrue(host.waitFor(() -> rows().contains("Dan"), 5000));

        GameServer.Account me = host.server.account("ann@example.com");
        // The balance is changed on the server; the phone learns it after going back to the main
        // menu.
        me.balance = 0;
        back();
        assertEquals(ScreenType.MAIN_MENU, LandadexScreen.getScreen());
        assertTrue(host.waitFor(() -> Statistics.getBalance() == 0, 5000));
        host.tap(80, 210);
        // With a balance of 0 the lobby still opens, but the player is not online.
        assertTrue(toasted("You are not online. Please deposit to appear online."));
        assertTrue(host.waitForText(BOT, 10000));
        host.tapText(BOT);
        // Without a phone the number is asked first; the account menu then offers the deposit for the stake.
        assertTrue(toasted("Please enter your phone number first"));
        assertTrue(screenIs(ScreenType.CUSTOMIZE, 5000));
        // The number is set on the server instead of in the dialog, and it reaches Statistics.
        ShadowDialog.getLatestDialog().cancel();
        me.phone = "0772123456";
        back();
        assertTrue(host.waitFor(() -> "0772123456".equals(Statistics.getPhone()), 5000));
        host.tap(665, 420);
        // Balance 0 asks for at least 225; with balance 10 below it asks for 215, the difference
        // the balance already covers.
        assertTrue(host.texts().toString(), host.waitForText("Enter amount to deposit (minimum UGX 225)", 5000));

        // With some balance, the deposit asked for is what the balance lacks of the stake's required balance.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        me.balance = 10;
        assertTrue(screenIs(ScreenType.MAIN_MENU, 5000));
        assertTrue(host.waitFor(() -> Statistics.getBalance() == 10, 5000));
        host.tap(80, 210);
        assertTrue(host.waitForText(BOT, 10000));
        host.tapText(BOT);
        assertTrue(host.texts().toString(), host.waitForText("Deposit Money from [0772123456]", 5000));
        assertTrue(host.texts().toString(), host.waitForText("Enter amount to deposit (minimum UGX 215)", 5000));
        // No message reached the second client.
        assertTrue(danGot.isEmpty());
    }

    @Test
    public void aRequestToTheBotShowsItsDeclineAndThenStartsTheGame() throws Exception {
        start("bob@example.com", "Bob Example");
        lobby200();
        // The bot declines the first request.
        host.server.setBotAccepts(false);
        host.tapText(BOT);
        assertTrue(host.texts().toString(), host.waitForText("\"" + BOT + "\" can't play right now", 5000));
        assertEquals(ScreenType.DECLINE, LandadexScreen.getScreen());
        host.tapText("OK");
        assertTrue(screenIs(ScreenType.NETWORK_MENU, 5000));

        host.server.setBotAccepts(true);
        assertTrue(host.waitForText(BOT, 10000));
        host.tapText(BOT);
        assertTrue(screenIs(ScreenType.INGAME, 10000));
        Game game = host.server.game("bob@example.com");
        assertEquals(200, game.amount);
        // The challenger's nickname is the sign-in name without its space.
        assertEquals("BobExample", game.challenger.nickname);
        // The phone holds the challenger's hand from the server.
        assertTrue(host.waitFor(() -> hand().equals(game.challengerHand), 5000));
        assertEquals(BOT, NetworkFunctions.getOpponent());
    }

    @Test
    public void anIncomingRequestIsDeclinedOnLowBalanceByNoOrByTimeAndAcceptedByYes() throws Exception {
        start("cat@example.com", "Cat Example");
        lobby200();
        // A stake of 5000 exceeds the balance of 500, so the phone declines it as
        // insufficient_balance and stays in the lobby.
        assertTrue(host.server.botSendGameRequest("CatExample", 5000));
        assertTrue(host.waitFor(() -> reasons("failed_request").contains("insufficient_balance"), 5000));
        assertEquals(ScreenType.NETWORK_MENU, LandadexScreen.getScreen());

        assertTrue(host.server.botSendGameRequest("CatExample", 200));
        assertTrue(host.waitForText("\"" + BOT + "\" would like to play for UGX 200", 5000));
        assertTrue(host.texts().contains("Do you accept?"));
        host.tapText("NO");
        assertTrue(reasons("failed_request").contains("user_declined"));
        assertTrue(screenIs(ScreenType.NETWORK_MENU, 5000));

        assertTrue(host.server.botSendGameRequest("CatExample", 200));
        // Left unanswered, the request shows GAME_REQUEST, then times out back to the lobby within
        // 15 s.
        assertTrue(screenIs(ScreenType.GAME_REQUEST, 5000));
        assertTrue(screenIs(ScreenType.NETWORK_MENU, 15000));
        assertFalse(host.texts().toString().contains("would like to play"));

        assertTrue(host.server.botSendGameRequest("CatExample", 200));
        assertTrue(host.waitForText("would like to play", 5000));
        host.tapText("YES");
        assertTrue(screenIs(ScreenType.INGAME, 10000));
        Game game = host.server.game("cat@example.com");
        // Once accepted, the bot is the challenger and the phone holds the acceptor's hand.
        assertEquals(BOT, game.challenger.nickname);
        assertEquals(200, game.amount);
        assertTrue(host.waitFor(() -> hand().equals(game.acceptorHand), 5000));
        assertTrue(host.waitFor(() -> NetworkFunctions.pendingAcknowledgement.isEmpty(), 5000));  // 47 came
    }

    @Test
    public void pairChecksTheFieldAndRequestsAKnownOpponentWhoseSilenceEndsTheWait() throws Exception {
        start("dee@example.com", "Dee Example");
        connectDan();
        lobby200();
        AlertDialog dialog = pairDialog();
        // A blank name brings a toast and keeps the dialog open; an unknown name closes it.
        pair(dialog, " ");
        assertTrue(toasted("Please enter opponent's nickname or ID"));
        assertTrue(dialog.isShowing());
        pair(dialog, "nobody");
        assertTrue(toasted("No player found for \"nobody\""));
        assertFalse(dialog.isShowing());

        // A request declined just before does not end the wait early.
        assertTrue(host.server.botSendGameRequest("DeeExample", 200));
        assertTrue(host.waitForText("would like to play", 5000));
        host.tapText("NO");
        assertTrue(screenIs(ScreenType.NETWORK_MENU, 5000));
        dialog = pairDialog();
        // Pairs by the second player's numeric id instead of the nickname.
        pair(dialog, Long.toString(host.server.accountByNickname("Dan").id));
        assertTrue(host.texts().toString(), host.waitForText("Waiting for \"Dan\" to accept game", 5000));
        assertFalse(dialog.isShowing());
        assertTrue(host.texts().toString(), host.waitFor(() -> host.texts().contains("7"), 5000));  // counting down
        assertTrue(host.waitFor(() -> !danGot.isEmpty(), 5000));
        // The second client got action 19 with the requester's nickname and the stake of 200.
        JSONObject request = new JSONObject(danGot.get(0));
        assertEquals(19, request.getInt("action"));
        assertEquals("DeeExample", request.getString("nickname"));
        assertEquals(200, request.getInt("betAmount"));
        // The second client never answers, so the countdown expires back to the lobby, logged as
        // expired_countdown.
        assertTrue(screenIs(ScreenType.NETWORK_MENU, 15000));
        assertTrue(reasons("failed_request").contains("expired_countdown"));
    }

    @Test
    public void championsListsRankedPlayersAndATapSendsAFreeRequest() throws Exception {
        host = new Host();
        // A custom label for the champions button, checked below.
        host.server.setSetting("champions_button_label", "Top Players");
        connectDan();
        GameServer.Account d = host.server.accountByNickname("Dan");
        // 4 wins against 1 rank the second player first and this one second.
        d.games = 5;
        d.wins = 4;
        start("eve@example.com", "Eve Example");
        GameServer.Account me = host.server.account("eve@example.com");
        me.games = 3;
        me.wins = 1;
        lobby200();  // the first menu was drawn before 11 came; the next one shows the button
        back();
        assertTrue(host.texts().toString(), host.waitForText("Top Players", 5000));
        // The themes button (695,370) and its "new" icon (600,370) lie over most of the champions
        // button (670,360, 224x37); its left end stays free.
        host.tap(570, 350);
        assertTrue(screenIs(ScreenType.CHAMPIONS, 5000));
        assertTrue(host.texts().toString(), host.waitForText("My Rank: 2", 5000));
        // Each row gives rank, nickname and wins.
        assertTrue(host.waitFor(() -> rows().equals(List.of("1", "Dan", "4", "2", "EveExample", "1")), 5000));
        host.tapText("Dan");
        assertTrue(host.texts().toString(), host.waitForText("Waiting for \"Dan\" to accept game", 5000));
        assertTrue(host.waitFor(() -> !danGot.isEmpty(), 5000));
        JSONObject request = new JSONObject(danGot.get(0));
        assertEquals(19, request.getInt("action"));
        // A tap in the champions list asks for a free game, at a stake of 0.
        assertEquals(0, request.getInt("betAmount"));
    }
}
