/*
 * Exercises the settings screen and the account menu by tapping fixed scene coordinates and
 * pressing dialog buttons, while a GameServer stands behind the app. Each test signs in through
 * start() or signIn(); both record Ann's server-side Account in ann. Tests then change that record
 * directly and call refresh() or back(), so the app fetches the player again before its dialogs
 * are checked. Dialogs are found through ShadowDialog, toasts through ShadowToast, and launched
 * activities through the activity's started-activity queue, which started() drains.
 */
package com.zendeto.landadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zendeto.landadex.server.GameServer;

import java.net.URL;
import java.util.List;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, the account menu with its dialogs, referral, statement, help and popups. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String EMAIL = "ann@example.com";
    private Host host;
    /**
     * Ann's record on the server. Tests write its balance and phone directly to make the server's
     * answers differ from what the app last fetched.
     */
    private GameServer.Account ann;

    @After
    public void close() {
        host.close();
    }

    /** Signs in on a first start, which shows the bonus popup. */
    private void start() throws Exception {
        host = new Host();
        host.server.setSetting("whatsapp_group_chat_link", "chat.whatsapp.com/landadex");
        host.launch(null);
        host.pickAccount(EMAIL, "Ann Example");
        assertTrue(host.texts().toString(), host.waitForText("free UGX 500", 30000));
        // Looked up only after sign-in, once the server has created the account.
        ann = host.server.account(EMAIL);
    }

    private void signIn() throws Exception {
        start();
        host.tapText("CLOSE");
        // Waits until the bonus text has left the screen, so later taps are not swallowed by the
        // popup.
        assertTrue(host.waitFor(() -> !host.texts().toString().contains("free UGX 500"), 5000));
    }

    /** Settings and Back: the main menu fetches the player again (after the server's account changed). */
    private void refresh() {
        host.tap(705, 50);
        screen(ScreenType.CUSTOMIZE);
        back();
        // Precondition: ann.phone must be set before this is called, since equals is called on it.
        // The wait ends only once both the balance and the phone fetched by the app match the
        // server's record.
        assertTrue(host.waitFor(() -> Statistics.getBalance() == ann.balance && ann.phone.equals(Statistics.getPhone()), 5000));
    }

    private void back() {
        // Back is sent straight to onKeyUp; the 200 ms run lets the scene change before the next
        // check.
        host.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(200);
    }

    private AlertDialog dialog() {
        // Returns the most recently created dialog once it is showing, so it must be called after
        // the tap that opens the wanted dialog.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Types into a field and presses the button; the shown error, or null while it is hidden. */
    private String submit(AlertDialog dialog, int field, String text, int button) {
        ((TextView) dialog.findViewById(field)).setText(text);
        dialog.getButton(button).performClick();
        // The 300 ms run lets a server answer or a dialog change arrive. A null result means the
        // error view is hidden: either the input was accepted or an answer is still pending.
        host.run(300);
        TextView error = dialog.findViewById(R.id.txt_error);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private String submit(AlertDialog dialog, int field, String text) {
        return submit(dialog, field, text, AlertDialog.BUTTON_POSITIVE);
    }

    private boolean toast(String text) {
        return host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /** Drains the activities started so far (an empty wait), or waits for one and returns the last. */
    private Intent started(long millis) {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] last = {null};
        host.waitFor(() -> {
            // Takes every activity started so far, so a later call sees only new ones; started(0)
            // is called before a tap to clear earlier launches.
            for (Intent i; (i = shadowOf(host.activity).getNextStartedActivity()) != null; ) last[0] = i;
            return last[0] != null;
        }, millis);
        return last[0];
    }

    private Intent started() {
        return started(5000);
    }

    private void screen(ScreenType type) {
        assertTrue(host.waitFor(() -> LandadexScreen.getScreen() == type, 5000));
    }

    private static IEntity find(IEntity entity, ITextureRegion region) {
        if (entity instanceof Sprite && ((Sprite) entity).getTextureRegion() == region) return entity;
        // The null check lets the search run on a scene that is not built yet; it then returns
        // null without looking at children.
        for (int i = 0; entity != null && i < entity.getChildCount(); i++) {
            IEntity found = find(entity.getChildByIndex(i), region);
            if (found != null) return found;
        }
        return null;
    }

    private void accountMenu(ITextureRegion button) {
        host.tap(665, 420);
        // Waits until the pause scene shows and holds the wanted button, then gives it 600 ms
        // before the tap.
        assertTrue(host.waitFor(() -> CommonGameFunctions.pauseSceneShowing && find(LandadexScreen.pauseScene, button) != null, 5000));
        host.run(600);
        // Tapping 665,420 opens the account menu on the pause scene, whose buttons are found by
        // texture region.
        host.tap(find(LandadexScreen.pauseScene, button));
    }

    @Test
    public void settingsShowTheAccountAndAChosenAvatarRegistersAgain() throws Exception {
        signIn();
        // Three different taps each lead to the customize screen, and Back returns to the main
        // menu each time.
        for (float[] xy : new float[][]{{480, 40}, {300, 60}, {705, 50}}) {
            host.tap(xy[0], xy[1]);
            screen(ScreenType.CUSTOMIZE);
            back();
            screen(ScreenType.MAIN_MENU);
        }
        host.tap(705, 50);
        screen(ScreenType.CUSTOMIZE);
        // "ANNEXAMPLE" is the nickname AnnExample upper-cased; the referral link uses it too.
        // "BAL: UGX 500" is the bonus balance.
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of(ann.nickname, "000000000000",
                "Version: " + Utils.getVersionCode(host.activity), "ACCOUNT ID: ANNEXAMPLE", "BAL: UGX 500")));
        // Drains earlier launches, so started() afterwards returns the WhatsApp Intent.
        started(0);
        host.tap(find(LandadexScreen.scene, ResourceManager.whatsappGroupChatTextureRegion));
        Intent whatsapp = started();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("https://chat.whatsapp.com/landadex", whatsapp.getDataString());

        host.tap(400, 60);
        // Choosing an avatar is sent to the server; the wait ends when Ann's record shows avatar
        // 5.
        assertTrue(host.waitFor(() -> ann.avatar == 5, 5000));
        assertEquals(5, Statistics.getAvatar());
        back();
        // Back on the main menu, the avatar sprite uses the texture of the chosen avatar.
        assertNotNull(find(LandadexScreen.scene, ResourceManager.avatarTextureRegion5));
    }

    @Test
    public void aNicknameOfThreeOrMoreFreeCharactersIsTaken() throws Exception {
        signIn();
        host.tap(705, 50);
        screen(ScreenType.CUSTOMIZE);
        host.tap(398, 348);
        AlertDialog dialog = dialog();
        String shortName = host.activity.getString(R.string.error_nickname_short);
        // Both "ab" and two spaces are under three characters and get the same error.
        assertEquals(shortName, submit(dialog, R.id.txt_nickname, "ab"));
        assertEquals(shortName, submit(dialog, R.id.txt_nickname, "  "));
        submit(dialog, R.id.txt_nickname, GameServer.BOT_NICKNAME);
        // The taken-name error comes from the server, so it is waited for, and the nickname stays
        // unchanged.
        assertTrue(host.waitFor(() -> "Nickname has already been taken".equals(((TextView) dialog.findViewById(R.id.txt_error)).getText().toString()), 5000));
        assertEquals("AnnExample", ann.nickname);

        submit(dialog, R.id.txt_nickname, "Annie");
        assertTrue(host.waitFor(() -> !dialog.isShowing(), 5000));
        assertEquals("Annie", ann.nickname);
        assertTrue(host.waitForText("Annie", 5000));
        screen(ScreenType.CUSTOMIZE);
        back();
        assertTrue(host.texts().contains("Annie"));
        assertEquals("Annie", Statistics.getNickname());
    }

    @Test
    public void aValidPhoneIsSavedAndVerifiedWithTheCode() throws Exception {
        signIn();
        host.tap(705, 50);
        screen(ScreenType.CUSTOMIZE);
        host.tap(398, 240);
        AlertDialog dialog = dialog();
        assertEquals("Enter Phone Number", title(dialog));
        // This number is refused and the dialog stays open.
        assertEquals(host.activity.getString(R.string.error_phone_invalid), submit(dialog, R.id.txt_phone, "0712345678"));
        assertTrue(dialog.isShowing());
        // Spaced digits are accepted: the error stays hidden, the dialog closes, and the server
        // holds 0772123456 as pending.
        assertNull(submit(dialog, R.id.txt_phone, "0772 123 456"));
        assertFalse(dialog.isShowing());
        assertTrue(toast("Phone number saved"));

        AlertDialog verify = dialog();
        assertEquals("Verify Phone Number", title(verify));
        assertEquals("0772123456", ann.pendingPhone);
        // The verify dialog checks its phone field again, refusing "123", before it looks at the
        // code.
        assertEquals(host.activity.getString(R.string.error_phone_invalid), submit(verify, R.id.txt_phone, "123"));
        ((TextView) verify.findViewById(R.id.txt_phone)).setText("0772123456");
        assertEquals("Enter verification code", submit(verify, R.id.txt_code, ""));
        // Kept so the check below can see that the phone text entity was replaced, compared by
        // identity.
        IEntity before = CommonGameFunctions.phoneText;
        submit(verify, R.id.txt_code, ann.verifyCode);
        assertFalse(verify.isShowing());
        assertTrue(host.waitFor(() -> "0772123456".equals(ann.phone) && "0772123456".equals(Statistics.getPhone()), 5000));
        assertTrue(host.waitFor(() -> CommonGameFunctions.phoneText != before, 5000));
        screen(ScreenType.CUSTOMIZE);
        assertTrue(host.texts().contains("0772123456"));
    }

    @Test
    public void aDepositNeedsAPhoneAndAnAmountOverTheMinimum() throws Exception {
        signIn();
        accountMenu(ResourceManager.buyTextureRegion);
        // Without a phone, the deposit button sends the player to settings and opens the phone
        // dialog.
        assertTrue(toast("Please enter your phone number first"));
        screen(ScreenType.CUSTOMIZE);
        AlertDialog phone = dialog();
        assertEquals("Enter Phone Number", title(phone));
        phone.cancel();

        ann.phone = "0772123456";
        // Leaving settings makes the main menu fetch the player, which brings in the phone set on
        // the server.
        back();
        assertTrue(host.waitFor(() -> "0772123456".equals(Statistics.getPhone()), 5000));
        accountMenu(ResourceManager.buyTextureRegion);
        AlertDialog dialog = dialog();
        assertEquals("Deposit Money from [0772123456]", title(dialog));
        // Text that is not a number is invalid; 150 is under the minimum of 200.
        assertEquals("Invalid amount", submit(dialog, R.id.txt_amount, "many"));
        assertEquals("The amount should be more than UGX 200", submit(dialog, R.id.txt_amount, "150"));
        // Refused amounts leave the main menu in place.
        screen(ScreenType.MAIN_MENU);
        submit(dialog, R.id.txt_amount, "1000");
        screen(ScreenType.GAME_WAITING);
        assertTrue(host.waitFor(() -> !dialog.isShowing(), 5000));
        // Waiting for payment credits nothing: both sides still show the 500 bonus.
        assertEquals(500, ann.balance);
        assertEquals(500, Statistics.getBalance());
    }

    @Test
    public void creditIsSentWithinTheBalanceAndTheLimit() throws Exception {
        signIn();
        // Asks the server to create one test player, found next by the nickname tester1.
        new URL(host.server.getHttpUrl() + "players/get-test-players?count=1").openStream().close();
        GameServer.Account tester = host.server.accountByNickname("tester1");
        ann.balance = 5000;
        refresh();
        accountMenu(ResourceManager.sendTextureRegion);
        AlertDialog dialog = dialog();
        ((TextView) dialog.findViewById(R.id.txt_account_id)).setText(String.valueOf(tester.id));
        // Worked numbers: 6000 is above the balance of 5000; 3000 passes the balance but is over
        // the limit of 2,000.
        assertEquals("Insufficient balance", submit(dialog, R.id.txt_amount, "6000"));
        assertEquals("The amount should be less than UGX 2,000", submit(dialog, R.id.txt_amount, "3000"));
        assertEquals("Invalid amount or Account ID", submit(dialog, R.id.txt_amount, ""));
        ((TextView) dialog.findViewById(R.id.txt_account_id)).setText("");
        // A valid amount with an empty id goes to the server, which answers that no account
        // matches; the dialog then closes.
        submit(dialog, R.id.txt_amount, "1000");
        assertTrue(toast("No account found for \"\""));
        assertFalse(dialog.isShowing());

        // The pause scene is still showing, so the send button is tapped again without reopening
        // the menu.
        host.tap(find(LandadexScreen.pauseScene, ResourceManager.sendTextureRegion));
        AlertDialog again = dialog();
        ((TextView) again.findViewById(R.id.txt_account_id)).setText(String.valueOf(tester.id));
        submit(again, R.id.txt_amount, "1000");
        assertTrue(toast("Credit sent. Your account balance is UGX 4,000"));
        assertEquals(4000, ann.balance);
        // 5000 - 1000 leaves Ann 4000; the tester goes from 100,000 to 101,000.
        assertEquals(101_000, tester.balance);
        screen(ScreenType.MAIN_MENU);
    }

    @Test
    public void aRedeemShowsItsChargesAndStaysWithinTheMaximum() throws Exception {
        signIn();
        ann.phone = "0772123456";
        refresh();
        // Tapping 110,420 with the 500 bonus is refused, since withdrawing needs more than UGX
        // 3,000.
        host.tap(110, 420);
        assertTrue(toast("Your balance should be more than UGX 3,000 to withdraw"));

        ann.balance = 10000;
        refresh();
        accountMenu(ResourceManager.redeemTextureRegion);
        AlertDialog dialog = dialog();
        assertEquals("Redeem Money to [0772123456]", title(dialog));
        // For a balance of 10000, the maximum shown is 9,310, and 1000 is charged UGX 520, as
        // asserted below.
        assertTrue(host.texts().contains("Redeem your money to 0772123456. Max: UGX 9,310 (Due to network withdraw charges)"));
        ((TextView) dialog.findViewById(R.id.txt_amount)).setText("1000");
        // The charges line updates while typing, before any button is pressed.
        assertEquals("Transaction Charges: UGX 520", ((TextView) dialog.findViewById(R.id.txt_charges)).getText().toString());
        assertEquals("Invalid amount", submit(dialog, R.id.txt_amount, ""));
        assertEquals("The amount should be less than 9,310", submit(dialog, R.id.txt_amount, "9320"));
        submit(dialog, R.id.txt_amount, "1000");
        assertTrue(toast("Payment service unavailable. Please try again later."));
        assertFalse(dialog.isShowing());
        // A redeem the payment service refuses leaves the balance unchanged on both sides.
        assertEquals(10000, ann.balance);
        assertEquals(10000, Statistics.getBalance());
    }

    @Test
    public void theReferralLinkIsSharedOpenedAndCopied() throws Exception {
        signIn();
        // The referral link is the server's base URL plus r/ and Ann's account id.
        String link = host.server.getHttpUrl() + "r/ANNEXAMPLE";
        host.tap(110, 350);
        AlertDialog dialog = dialog();
        assertTrue(host.texts().contains(link));
        assertTrue(host.waitForText("earn cash of UGX 2,000", 1000));
        // Neutral copies the link to the clipboard, positive shares it through a chooser, and
        // negative opens the referrals page for Ann's token.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(toast("Link has been copied."));
        ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        started(0);
        host.tap(110, 350);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Tap " + link + " to download"));

        host.tap(110, 350);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent page = started();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(host.server.getHttpUrl() + "referrals?token=" + ann.token, page.getDataString());
    }

    @Test
    public void theStatementListsTheLedger() throws Exception {
        signIn();
        host.tap(705, 50);
        screen(ScreenType.CUSTOMIZE);
        host.tap(680, 420);
        screen(ScreenType.ACCOUNT_STATEMENT);
        assertTrue(host.waitForText("Free credit for new players", 5000));
        // The row's date is read from the server's first ledger entry, so the check holds whatever
        // day the test runs.
        String date = ann.ledger.get(0).get("date").getAsString();
        // The first four texts form that single row: date, description, amount and balance.
        assertEquals(List.of(date, "Free credit for new players", "500", "500"), host.texts().subList(0, 4));
        assertTrue(host.texts().containsAll(List.of("DATE", "DESCRIPTION", "AMOUNT", "BALANCE")));

        // An empty statement that comes twice shows its message once.
        back();
        ann.ledger.clear();
        host.tap(705, 50);
        screen(ScreenType.CUSTOMIZE);
        host.tap(680, 420);
        assertTrue(host.waitForText("No transactions yet", 5000));
        // Message 59 is sent a second time, and the empty-statement message must still appear only
        // once.
        host.server.resend(EMAIL, 59);
        host.run(1000);
        assertEquals(1, host.texts().stream().filter("No transactions yet"::equals).count());
    }

    @Test
    public void helpShowsThePictureAndTheSupportStrip() throws Exception {
        signIn();
        host.tap(70, 50);
        screen(ScreenType.HELP);
        assertNotNull(find(LandadexScreen.scene, ResourceManager.helpTextureRegion));
        started(0);
        // The support strip at the top of the help screen opens the same chat link as settings.
        host.tap(400, 32);
        assertEquals("https://chat.whatsapp.com/landadex", started().getDataString());
        back();
        screen(ScreenType.MAIN_MENU);
    }

    @Test
    public void aPopupShowsItsMessageAndClosesWithClose() throws Exception {
        // Sign-in without closing the popup, so the bonus message and the pause scene that holds
        // it are still showing.
        start();
        assertTrue(host.texts().contains("You have received free UGX 500. Now go make more!!!"));
        assertTrue(CommonGameFunctions.pauseSceneShowing);
        host.tapText("CLOSE");
        assertTrue(host.waitFor(() -> !host.texts().toString().contains("free UGX 500"), 5000));
        // Closing the popup also hides the pause scene.
        assertFalse(CommonGameFunctions.pauseSceneShowing);
        screen(ScreenType.MAIN_MENU);
    }

}
