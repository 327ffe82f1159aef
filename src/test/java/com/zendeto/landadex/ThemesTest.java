/*
 * Exercises the themes feature on a landscape screen and directly on Theme and ThemesFragment. A
 * sign-in stores the three catalogue themes, and the themes dialog, reached by taps on the menu,
 * is read card by card through its three tab fragments. Buying goes through the fake server's
 * billing, and HostDownloadManager.complete finishes pending downloads. Applying a theme is then
 * checked in the stored rows, Prefs and ThemeFunctions.theme. The later tests work on SugarRecord
 * rows alone to check expiry, the flagged save and each tab's query.
 */
package com.zendeto.landadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.angads25.toggle.widget.LabeledSwitch;
import com.orm.SugarRecord;
import com.pixplicity.easyprefs.library.Prefs;
import com.zendeto.landadex.server.GameServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Themes: the dialog and its tabs, the catalogue, buying (refused and paid), applying; Theme's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class ThemesTest {
    private static final String EMAIL = "ann@example.com";
    private Host host;

    @After
    public void close() {
        if (host != null) host.close();
    }

    private void signIn() throws Exception {
        host = new Host();
        host.launch(null);
        host.pickAccount(EMAIL, "Ann Example");
        assertTrue(host.texts().toString(), host.waitForText("You have received free UGX 500", 30000));
        // The catalogue is fetched separately from the welcome message, so the row count is polled
        // until all three themes are stored.
        assertTrue(host.waitFor(() -> SugarRecord.count(Theme.class) == 3, 10000));
    }

    /** Signs in, then the server credits the account and the program starts again to show it. */
    private void signInWithBalance() throws Exception {
        signIn();
        host.server.account(EMAIL).balance = 5000;
        host.controller.pause().stop().destroy();
        host.launch(null);
        assertTrue(host.texts().toString(), host.waitForText("5,000", 30000));
        // On the menu this tap is expected to open the themes dialog, which the next line waits
        // for.
        host.tap(695, 370);
        assertTrue(host.waitFor(() -> dialog() != null && dialog().isShowing(), 5000));
    }

    /**
     * Returns null both before the dialog fragment exists and before it has built its dialog.
     */
    private static Dialog dialog() {
        return ThemeFunctions.dialogFragment == null ? null : ThemeFunctions.dialogFragment.getDialog();
    }

    /**
     * Clicks the tab at this position in the tab strip's first child and returns the fragment the
     * dialog keeps for it.
     */
    private static ThemesFragment tab(int position) {
        ((ViewGroup) ((ViewGroup) dialog().findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position).performClick();
        return ThemeFunctions.dialogFragment.fragments[position];
    }

    /** Each shown card as "name|price|action", its thumbnail loaded. */
    private List<String> cards(ThemesFragment fragment, int count) {
        List<String> cards = new ArrayList<>();
        // Waits until the grid holds count cards and the last one has its image. The loop below
        // still asserts the thumbnail of every card.
        host.waitFor(() -> fragment.gridView != null && fragment.gridView.getChildCount() == count
                && ((ImageView) fragment.gridView.getChildAt(count - 1).findViewById(R.id.img_thumbnail)).getDrawable() != null, 10000);
        for (int i = 0; i < fragment.gridView.getChildCount(); i++) {
            View card = fragment.gridView.getChildAt(i);
            assertNotNull(((ImageView) card.findViewById(R.id.img_thumbnail)).getDrawable());
            cards.add(text(card, R.id.txt_name) + "|" + text(card, R.id.txt_price) + "|" + text(card, R.id.btn_action));
        }
        return cards;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Looks a stored theme up by name, returning null when no row matches and the first row when
     * several do.
     */
    private static Theme stored(String name) {
        List<Theme> found = Theme.find(Theme.class, "NAME = ?", name);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void theNewIconOpensTheDialogWhoseTabsListTheStoredThemes() throws Exception {
        signIn();
        // A downloadId above zero means a download of the free theme has been queued.
        assertTrue(host.waitFor(() -> stored("Classic Green").downloadId > 0, 5000));
        // Completing the download makes the theme available, and the menu's new-theme icon is then
        // expected to show.
        HostDownloadManager.complete();
        assertTrue(MainMenuFunctions.newThemeIcon.isVisible());
        host.tapText("CLOSE");
        // Once the welcome message is closed, this tap is expected to open the themes dialog.
        host.tap(600, 370);
        assertTrue(host.waitFor(() -> dialog() != null && dialog().isShowing(), 5000));
        assertEquals(ScreenType.THEMES, LandadexScreen.getScreen());
        assertTrue(host.texts().containsAll(List.of("LATEST", "TOP", "MY THEMES")));

        // LATEST lists newest first, TOP lists by popularity, and MY THEMES lists only owned
        // themes, here the free Classic Green.
        assertEquals(List.of("Midnight Gold|UGX 2,000|BUY", "Savanna Sunset|UGX 1,000|BUY", "Classic Green|Free|APPLY"), cards(tab(0), 3));
        assertEquals(List.of("Classic Green|Free|APPLY", "Savanna Sunset|UGX 1,000|BUY", "Midnight Gold|UGX 2,000|BUY"), cards(tab(1), 3));
        assertEquals(List.of("Classic Green|Free|APPLY"), cards(tab(2), 1));

        // The switches store their preference and pick the theme again at once.
        LabeledSwitch auto = dialog().findViewById(R.id.swt_auto_change_themes);
        LabeledSwitch useDefault = dialog().findViewById(R.id.swt_use_default_theme);
        // A first start has auto change on and the default theme off.
        assertTrue(auto.isOn());
        assertFalse(useDefault.isOn());
        auto.performClick();
        assertFalse(Prefs.getBoolean("auto_change_themes", true));
        assertEquals("Classic Green", ThemeFunctions.theme.name);
        useDefault.performClick();
        assertTrue(Prefs.getBoolean("use_default_theme", false));
        // With use_default_theme on, the theme picked is the default one, whose id is -1.
        assertEquals(-1L, (long) ThemeFunctions.theme.getId());

        // Closing returns to the menu, where every theme is now seen.
        dialog().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(200);
        assertEquals(ScreenType.MAIN_MENU, LandadexScreen.getScreen());
        // Opening the dialog marks every theme as seen, so the icon is gone.
        assertFalse(MainMenuFunctions.newThemeIcon.isVisible());
    }

    @Test
    public void theCatalogueIsFetchedAtMostEveryFiveMinutesAndDropsExpiredAndVanishedThemes() throws Exception {
        host = new Host();
        host.launch(null);
        // A row with an id outside the catalogue must be deleted when the catalogue is fetched.
        Theme vanished = new Theme("Gone", null, "#ffffff");
        vanished.setId(99L);
        vanished.save();
        host.pickAccount(EMAIL, "Ann Example");
        assertTrue(host.waitFor(() -> SugarRecord.count(Theme.class) == 3 && SugarRecord.findById(Theme.class, 99L) == null, 30000));
        // Only the purchased (free) theme is downloaded.
        assertTrue(host.waitFor(() -> stored("Classic Green").downloadId > 0, 5000));
        assertEquals(0, stored("Savanna Sunset").downloadId);

        // The account now holds theme 3 with an expiry 60 seconds in the past, counted in seconds
        // like System.currentTimeMillis() / 1000.
        host.server.account(EMAIL).themes.put(3L, System.currentTimeMillis() / 1000 - 60);
        host.controller.pause().stop().destroy();
        host.launch(null);
        host.waitFor(() -> LandadexScreen.getScreen() == ScreenType.MAIN_MENU, 30000);
        // This restart falls within five minutes of the last fetch, so nothing is fetched and the
        // expired theme stays stored.
        host.run(1000);
        assertNotNull(stored("Midnight Gold"));

        // Setting the last fetch exactly five minutes back makes the next start fetch again. That
        // fetch drops the expired Midnight Gold and leaves 2 of the 3 themes.
        Prefs.putLong("themes_last_downloaded", System.currentTimeMillis() - 5 * 60 * 1000);
        host.controller.pause().stop().destroy();
        host.launch(null);
        assertTrue(host.waitFor(() -> stored("Midnight Gold") == null, 30000));
        assertEquals(2, SugarRecord.count(Theme.class));
    }

    @Test
    public void anUnpaidPurchaseIsRefused() throws Exception {
        signInWithBalance();
        ThemesFragment latest = tab(0);
        cards(latest, 3);
        // The second LATEST card is Savanna Sunset, priced UGX 1,000.
        latest.gridView.getChildAt(1).findViewById(R.id.btn_action).performClick();
        assertTrue(host.waitFor(() -> "Failed to purchase theme. Please try again".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // An unpaid purchase hides the progress dialog, leaves the theme unpurchased and keeps the
        // balance at 5000 both locally and on the server.
        assertFalse(ThemeFunctions.progressDialog.isShowing() || stored("Savanna Sunset").isPurchased);
        assertEquals(5000, Statistics.getBalance());
        assertEquals(5000, host.server.account(EMAIL).balance);
    }

    @Test
    public void aPaidPurchaseIsDownloadedAndApplied() throws Exception {
        signInWithBalance();
        // After a pause the dialog's timer still refreshes the cards.
        host.controller.pause().resume();
        ThemesFragment latest = tab(0);
        cards(latest, 3);
        // Until billing for themes is marked paid, a purchase is refused, as in the previous test.
        host.server.markPaid(GameServer.Billing.THEME, true);
        latest.gridView.getChildAt(1).findViewById(R.id.btn_action).performClick();
        assertTrue(host.waitFor(() -> "Theme purchased, valid for 30 days".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // 5000 minus the 1,000 price of Savanna Sunset gives 4000.
        assertEquals(4000, Statistics.getBalance());
        Theme bought = stored("Savanna Sunset");
        assertTrue(bought.isPurchased && bought.isValid() && bought.downloadId > 0);
        assertFalse(bought.isDownloaded());  // still pending, its size unknown

        HostDownloadManager.complete();
        // The button turns from BUY to APPLY only once the download has completed.
        assertTrue(host.waitFor(() -> "APPLY".equals(text(latest.gridView.getChildAt(1), R.id.btn_action)), 10000));
        Dialog shown = dialog();
        latest.gridView.getChildAt(1).findViewById(R.id.btn_action).performClick();
        // Applying the theme closes the dialog and moves to the network menu.
        assertTrue(host.waitFor(() -> LandadexScreen.getScreen() == ScreenType.NETWORK_MENU, 10000));
        assertFalse(shown.isShowing());
        assertEquals(List.of(bought.getId()), ids(Theme.find(Theme.class, "IS_ACTIVE = 1")));
        // Both Prefs are read with a default of true, so the assertion passes only when both are
        // stored as false.
        assertFalse(Prefs.getBoolean("auto_change_themes", true) || Prefs.getBoolean("use_default_theme", true));
        Theme loaded = ThemeFunctions.theme;
        assertEquals("Savanna Sunset", loaded.name);
        assertTrue(loaded.getFile().length() > 0);
        assertTrue(loaded.background != null && loaded.cardBackTextureRegion != null && loaded.themeFont != null);
        assertEquals("#ffe0b2", loaded.fontColor);
        // Every cursor opened on the download manager must have been closed by now.
        assertEquals(0, HostDownloadManager.openCursors());
    }

    private static List<Long> ids(List<Theme> themes) {
        List<Long> ids = new ArrayList<>();
        for (Theme t : themes) ids.add(t.getId());
        return ids;
    }

    /**
     * Builds an unsaved theme named "T" plus its id. Here expires is in epoch seconds, and 0 is
     * used as no expiry.
     */
    private static Theme theme(long id, boolean purchased, long expires) {
        Theme theme = new Theme("T" + id, null, "#ffffff");
        theme.setId(id);
        theme.isPurchased = purchased;
        theme.expires = expires;
        return theme;
    }

    @Test
    public void expiryAndValidity() {
        long now = System.currentTimeMillis() / 1000;
        // An expires of 0 never counts as expired, a future time is not expired, and a past time
        // is.
        assertFalse(theme(1, true, 0).isExpired());
        assertFalse(theme(1, true, now + 60).isExpired());
        assertTrue(theme(1, true, now - 60).isExpired());

        // A theme is valid only when purchased and not expired, and the default theme counts as
        // valid as well.
        assertTrue(ThemeFunctions.getDefaultTheme().isValid());
        assertTrue(theme(1, true, now + 60).isValid());
        assertFalse(theme(1, false, now + 60).isValid());
        assertFalse(theme(1, true, now - 60).isValid());
    }

    @Test
    public void saveKeepsTheStoredValuesOfTheFlaggedFields() {
        // This stored row has downloadId 7, isActive true and seen true. Each later save starts
        // from a fresh object where all three are 0 or false.
        Theme stored = theme(5, true, 0);
        stored.downloadId = 7;
        stored.isActive = true;
        stored.seen = true;
        stored.save();

        // The three flags stand for downloadId, isActive and seen in that order. A true flag keeps
        // the stored value, and a false flag writes the object's own value.
        theme(5, true, 0).save(true, true, true);
        Theme t = SugarRecord.findById(Theme.class, 5L);
        assertTrue(t.downloadId == 7 && t.isActive && t.seen);
        // Flags (false, true, false) write downloadId 0 and seen false but keep isActive true.
        theme(5, true, 0).save(false, true, false);
        t = SugarRecord.findById(Theme.class, 5L);
        assertTrue(t.downloadId == 0 && t.isActive && !t.seen);
        // Flag false for isActive writes the fresh object's false over the stored true.
        theme(5, true, 0).save(true, false, true);
        t = SugarRecord.findById(Theme.class, 5L);
        assertFalse(t.isActive);
        // A theme not stored yet is saved as it is.
        Theme fresh = theme(6, false, 0);
        fresh.downloadId = 3;
        fresh.save(true, true, true);
        assertEquals(3, SugarRecord.findById(Theme.class, 6L).downloadId);
    }

    @Test
    public void eachTabOrderSelectsAndSortsItsThemes() throws Exception {
        // id, created, popularity, purchased
        long[][] rows = {{1, 100, 5, 1}, {2, 300, 1, 0}, {3, 200, 9, 1}, {4, 50, 7, 0}};
        for (long[] r : rows) {
            Theme t = theme(r[0], r[3] == 1, 0);
            t.created = r[1];
            t.popularity = (int) r[2];
            t.save();
        }
        // Created values 100, 300, 200 and 50 sort descending to ids 2, 3, 1, 4.
        assertEquals(List.of(2L, 3L, 1L, 4L), ids(themes(ThemeOrder.LATEST)));
        // Popularity values 5, 1, 9 and 7 sort descending to ids 3, 4, 1, 2. MY THEMES keeps only
        // the purchased ids 1 and 3.
        assertEquals(List.of(3L, 4L, 1L, 2L), ids(themes(ThemeOrder.TOP)));
        assertEquals(List.of(3L, 1L), ids(themes(ThemeOrder.MYTHEMES)));
    }

    private static List<Theme> themes(ThemeOrder order) throws Exception {
        ThemesFragment fragment = new ThemesFragment();
        fragment.order = order;
        // getSql is private, so it is called through reflection, and its result is run as a raw
        // query on the rows saved above.
        Method sql = ThemesFragment.class.getDeclaredMethod("getSql");
        sql.setAccessible(true);
        return SugarRecord.findWithQuery(Theme.class, (String) sql.invoke(fragment));
    }
}
