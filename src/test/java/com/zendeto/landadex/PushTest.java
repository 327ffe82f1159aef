/*
 * Drives MessagingService the way Firebase does, by resolving the messaging Intent through the
 * manifest and starting the service with String extras, then checks what each "action" does in two
 * states. With the activity paused, pushes post notifications through NotificationManager, and
 * tapping one relaunches LandadexScreen with the Intent it carries. With the activity visible, the
 * same actions change the screen directly, and a new-token Intent is saved to preferences. Each
 * test builds its own Host and must sign in first; the @After method closes it.
 */
package com.zendeto.landadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.neovisionaries.ws.client.WebSocketState;
import com.pixplicity.easyprefs.library.Prefs;
import com.zendeto.landadex.ingame.GameFunctions;
import com.zendeto.landadex.server.GameServer;

import java.util.List;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages as Firebase delivers them to MessagingService, and launches from their notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Assigned by each test before any helper uses it, so that close() shuts down the host the
     * test itself built.
     */
    private Host host;

    @After
    public void close() {
        host.close();
    }

    /**
     * Delivers a data message as Firebase does: the messaging Intent resolves to the service the
     * manifest declares, which is created and started with the data map as String extras.
     */
    private static void push(String... keyValues) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGE).setPackage(app.getPackageName());
        // keyValues is read as alternating key and value, so an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        // Makes the test fail if the manifest stops routing the messaging action to
        // MessagingService, instead of bypassing the manifest by building the service directly.
        assertEquals(MessagingService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // create() must come before startCommand so that onStartCommand runs on a created service;
        // flags are 0 and the start id is 1.
        Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow keeps posted notifications by id and returns null for an id never posted,
        // which is how tests assert that nothing was notified.
        return shadowOf(manager).getNotification(id);
    }

    private static String text(int id, String key) {
        // String.valueOf turns a missing extra into "null" rather than throwing, so a failed
        // comparison still shows what was found.
        return String.valueOf(notification(id).extras.getCharSequence(key));
    }

    private void signIn() {
        host.launch(null);
        host.pickAccount("ann@example.com", "Ann Example");
        // The first-start bonus popup marks the end of sign-in; on failure, the visible texts
        // become the assertion message.
        assertTrue(host.texts().toString(), host.waitForText("free UGX 500", 30000));
        host.run(3000); // the menu's requests (0, 33, 41) are answered before a test changes the account
    }

    /** A tap on the notification: its Intent (NEW_TASK | CLEAR_TASK) replaces the old activity. */
    private void tapNotification(int id) {
        // The Intent wrapped by the notification's PendingIntent, read through the shadow without
        // sending it.
        Intent intent = shadowOf(notification(id).contentIntent).getSavedIntent();
        assertEquals(LandadexScreen.class.getName(), intent.getComponent().getClassName());
        // The old activity is stopped and destroyed before the new launch, so that only the
        // relaunched activity handles the Intent.
        host.controller.stop().destroy();
        host.launch(intent);
    }

    /**
     * Depth-first search in pre-order that compares texture regions by identity and returns the
     * first matching Sprite, or null when none matches.
     */
    private static IEntity find(IEntity entity, ITextureRegion region) {
        if (entity instanceof Sprite && ((Sprite) entity).getTextureRegion() == region) return entity;
        for (int i = 0; i < entity.getChildCount(); i++) {
            IEntity found = find(entity.getChildByIndex(i), region);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void whileHiddenPushesNotifyAndTheirLaunchesActOnThem() throws Exception {
        host = new Host();
        signIn();
        // Pausing hides the app, so each following push becomes a notification instead of acting
        // on the screen.
        host.controller.pause();

        // The server's balance is set to match the push, so later player fetches agree with what
        // the push reports.
        host.server.account("ann@example.com").balance = 900;
        push("action", "62", "balance", "900");
        assertEquals("You've got money", text(100, Notification.EXTRA_TITLE));
        assertEquals("Money has been added to your Landadex Wallet", text(100, Notification.EXTRA_TEXT));
        assertEquals(900, Statistics.getBalance());

        // 51: the loss is kept and shown by the next main menu, the fee from the stored amount.
        push("action", "51", "game_id", "77", "amount", "1000", "balance", "450");
        // The timeout notice reuses id 100, replacing the money notification posted before it.
        assertEquals("You have lost a game due to timeout", text(100, Notification.EXTRA_TEXT));
        tapNotification(100);
        assertTrue(host.texts().toString(), host.waitForText("Timeout", 30000));
        // Worked numbers: the stored stake of 1000 gives a fee of 5 %, shown as UGX -50, and the
        // balance is the pushed 450.
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("UGX 1,000", "UGX -50", "UGX 450")));

        host.controller.pause();
        push("action", "54", "title", "News", "message", "Tournament tonight");
        assertEquals("News", text(100, Notification.EXTRA_TITLE));
        tapNotification(100);
        assertTrue(host.texts().toString(), host.waitForText("Tournament tonight", 30000));
        assertEquals(ScreenType.MAIN_MENU, LandadexScreen.getScreen());

        // 53: only a stake the balance covers is notified; its launch sends the request.
        host.controller.pause();
        push("action", "53", "betAmount", "5000", "nickname", "Rich", "message", "Rich wants to play", "opponent_id", "9");
        // A stake of 5000 is above the balance of 450, so nothing is posted under opponent id 9.
        // The request notification's id is the opponent_id.
        assertNull(notification(9));
        push("action", "53", "betAmount", "200", "nickname", GameServer.BOT_NICKNAME,
                "message", "<b>LandaBot</b> wants to play", "opponent_id", "1");
        // The stake of 200 needs 225 including fees, which 450 covers. The bold tags are removed
        // from the text shown.
        assertEquals("LandaBot wants to play", text(1, Notification.EXTRA_TEXT));
        // A request from another opponent stacks and leaves this one's tap working.
        push("action", "53", "betAmount", "200", "nickname", "Dan", "message", "Dan wants to play", "opponent_id", "2");
        assertEquals("Dan", shadowOf(notification(2).contentIntent).getSavedIntent().getStringExtra("opponent"));
        // Posting id 2 must neither cancel nor rewrite the PendingIntent of id 1; each keeps its
        // own opponent and amount extras.
        assertFalse(shadowOf(notification(1).contentIntent).isCanceled());
        Intent intent = shadowOf(notification(1).contentIntent).getSavedIntent();
        assertEquals(GameServer.BOT_NICKNAME, intent.getStringExtra("opponent"));
        // The stake travels as an int extra, so it can be sent back with the request when the
        // notification is tapped.
        assertEquals(200, intent.getIntExtra("amount", 0));
        tapNotification(1);
        // Tapping the notification sends the play request: the server opens a game for Ann, and
        // the in-game balance label "Bal:" appears.
        assertTrue(host.waitFor(() -> LandadexScreen.getScreen() == ScreenType.INGAME, 30000));
        assertNotNull(host.server.game("ann@example.com"));
        assertTrue(host.waitForText("Bal:", 10000));

        // In the visible game: 60 drops the socket; 51 ends only this game, as a timeout.
        assertEquals(WebSocketState.OPEN, NetworkFunctions.getWebsocketState());
        push("action", "60");
        assertTrue(NetworkFunctions.getWebsocketState() != WebSocketState.OPEN);
        // A timeout for a game id that is not the current one leaves the game on screen.
        push("action", "51", "game_id", "12345");
        assertEquals(ScreenType.INGAME, LandadexScreen.getScreen());
        // Only the id of the running game (GameFunctions.gameId) ends it with a game-over screen.
        push("action", "51", "game_id", String.valueOf(GameFunctions.gameId));
        assertEquals(ScreenType.GAME_OVER, LandadexScreen.getScreen());
        assertTrue(host.texts().toString(), host.waitForText("Timeout", 5000));
    }

    @Test
    public void whileVisiblePushesActOnTheScreenAndATokenIsKept() throws Exception {
        host = new Host();
        signIn();
        // Closes the first-start bonus popup so that later popups and taps reach the main menu.
        host.tapText("CLOSE");

        // 60 outside a game leaves the socket; 54 is a popup, not a notification.
        push("action", "60");
        push("action", "54", "title", "News", "message", "Tournament tonight");
        assertTrue(host.texts().toString(), host.waitForText("Tournament tonight", 5000));
        // Visible, so no notification is posted under id 100.
        assertNull(notification(100));
        // Action 60 outside a game leaves the WebSocket open.
        assertEquals(WebSocketState.OPEN, NetworkFunctions.getWebsocketState());
        host.tapText("CLOSE");
        assertTrue(host.waitFor(() -> !host.texts().contains("Tournament tonight"), 5000));

        // 61 relays a server message as its WebSocket frame: here player data (45).
        GameServer.Account ann = host.server.account("ann@example.com");
        ann.phone = "0772123456";
        ann.balance = 2500;
        JSONObject player = new JSONObject().put("id", ann.id).put("nickname", ann.nickname).put("email", ann.email)
                .put("phoneNumber", ann.phone).put("balance", ann.balance);
        // The frame is encrypted with Utils.getEncrypted as the server would send it; its player
        // balance of 2500 is then shown as "2,500".
        push("action", "61", "data", Utils.getEncrypted(new JSONObject().put("action", 45).put("player", player).toString()));
        assertTrue(host.texts().toString(), host.waitForText("2,500", 5000));

        // 62 on the waiting screen of a (paid) deposit: back to the main menu.
        host.server.markPaid(GameServer.Billing.DEPOSIT, true);
        // Opens the account menu and gives it 600 ms before the deposit button is tapped.
        host.tap(665, 420);
        host.run(600);
        host.tap(find(LandadexScreen.pauseScene, ResourceManager.buyTextureRegion));
        assertTrue(host.waitFor(() -> MainMenuFunctions.currentDialog != null && MainMenuFunctions.currentDialog.isShowing(), 5000));
        AlertDialog dialog = (AlertDialog) MainMenuFunctions.currentDialog;
        ((EditText) dialog.findViewById(R.id.txt_amount)).setText("1000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the amount moves the app to the waiting screen while the payment is pending.
        assertEquals(ScreenType.GAME_WAITING, LandadexScreen.getScreen());
        assertTrue(host.waitFor(() -> !dialog.isShowing(), 5000));
        push("action", "62", "balance", "3500");
        assertEquals(ScreenType.MAIN_MENU, LandadexScreen.getScreen());
        assertTrue(host.texts().toString(), host.waitForText("3,500", 5000));
        // Visible, so the balance push changes the screen and posts no notification.
        assertNull(notification(100));

        // A new-token Intent carries the token as its "token" extra; the service stores it under
        // the "fcm_token" preference.
        Intent token = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok-42");
        Robolectric.buildService(MessagingService.class, token).create().startCommand(0, 1);
        assertEquals("tok-42", Prefs.getString("fcm_token", null));
    }
}
