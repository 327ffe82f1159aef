/*
 * Covers the app update that the fake server offers through action 11. A forced offer shows the
 * update screen, tracks a DownloadManager download and hands the file to the installer. An
 * unforced offer downloads in the background and is offered on the next start once the download is
 * complete. The installer's answer decides whether the download record is removed, the stored
 * version reset or the activity finished. An offer no newer than the installed version must start
 * nothing.
 */
package com.zendeto.landadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;

import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The update offered in action 11: its download, the update screen, the installer and its answer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final String READY = "A new version of Landadex is ready to install";
    private Host host;

    @After
    public void close() {
        host.close();
    }

    private void startOffering(int version, boolean forced) throws Exception {
        host = new Host();
        host.server.offerUpdate(version, forced);
        host.launch(null);
        host.pickAccount("ann@example.com", "Ann Example");
    }

    private int downloadStatus(long id) {
        DownloadManager dm = (DownloadManager) host.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(id))) {
            // Returns -1 when no row has this id, which the tests read as the download having been
            // removed. try-with-resources closes the cursor.
            return c.moveToFirst() ? c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) : -1;
        }
    }

    /** Taps the install button and returns the installer request it starts. */
    private ShadowActivity.IntentForResult install() throws Exception {
        // On the update screen this tap is expected to hit the install button.
        host.tap(400, 200);
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, request.intent.getAction());
        // The installer is started for a result with request code 1024, and the answer comes back
        // through receiveResult.
        assertEquals(1024, request.requestCode);
        assertEquals("content://com.zendeto.landadex.provider/files/update.apk", request.intent.getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, request.intent.getFlags());
        // The downloaded file must already be in the app's external files directory with the
        // expected contents.
        File apk = new File(host.activity.getExternalFilesDir(null), "update.apk");
        assertEquals("Landadex update updates/landadex-2.apk", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        return request;
    }

    @Test
    public void aForcedUpdateDownloadsShowsProgressAndARefusedInstallClosesTheApp() throws Exception {
        startOffering(2, true);
        // A forced offer replaces the menu with the update screen at once.
        assertTrue(host.texts().toString(), host.waitForText("Your Landadex is outdated. Please update to play", 30000));
        assertEquals(ScreenType.UPDATE_DOWNLOAD, LandadexScreen.getScreen());
        assertTrue(host.texts().toString(), host.waitForText("0%", 5000));
        long id = Statistics.getCurrentDownloadId();
        assertEquals(2, Statistics.getCurrentDownloadVersion());
        // The download stays pending until HostDownloadManager.complete is called.
        assertEquals(DownloadManager.STATUS_PENDING, downloadStatus(id));

        HostDownloadManager.complete();
        assertTrue(host.texts().toString(), host.waitForText(READY, 5000));
        ShadowActivity.IntentForResult request = install();

        // A cancelled install removes the download record, sets both the stored version and id to
        // 0 and closes the app.
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        host.run(200);
        assertEquals(-1, downloadStatus(id));
        assertEquals(0, Statistics.getCurrentDownloadVersion());
        assertEquals(0L, Statistics.getCurrentDownloadId());
        assertTrue(host.activity.isFinishing());
        assertEquals(0, HostDownloadManager.openCursors());
    }

    @Test
    public void anUnforcedUpdateDownloadsQuietlyAndTheNextStartOffersIt() throws Exception {
        startOffering(2, false);
        // The unforced download is recorded before the welcome message is checked.
        assertTrue(host.waitFor(() -> Statistics.getCurrentDownloadVersion() == 2, 30000));
        assertTrue(host.texts().toString(), host.waitForText("free UGX 500", 10000));
        assertEquals(ScreenType.MAIN_MENU, LandadexScreen.getScreen());
        long id = Statistics.getCurrentDownloadId();

        // A start while the download is still pending goes on to the menu.
        host.controller.pause().stop().destroy();
        host.launch(null);
        assertTrue(host.texts().toString(), host.waitForText("AnnExample", 30000));
        assertEquals(ScreenType.MAIN_MENU, LandadexScreen.getScreen());

        HostDownloadManager.complete();
        // The download is complete now, so the next start shows the ready screen in place of the
        // menu.
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, downloadStatus(id));
        host.controller.pause().stop().destroy();
        host.launch(null);
        assertTrue(host.texts().toString(), host.waitForText(READY, 30000));
        assertEquals(ScreenType.UPDATE_DOWNLOAD, LandadexScreen.getScreen());

        // The installer accepted: the download is removed and the app goes on.
        shadowOf(host.activity).receiveResult(install().intent, Activity.RESULT_OK, null);
        host.run(200);
        assertEquals(-1, downloadStatus(id));
        // An accepted install removes the record but keeps version 2 stored, unlike a cancelled
        // one, which resets it to 0.
        assertEquals(2, Statistics.getCurrentDownloadVersion());
        assertFalse(host.activity.isFinishing());

        // Any key on the update screen closes the app.
        host.activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(host.activity.isFinishing());
        assertEquals(0, HostDownloadManager.openCursors());
    }

    @Test
    public void anUpdateNotNewerThanTheInstalledVersionDownloadsNothing() throws Exception {
        host = new Host();
        // ad_interval arrives in the same server reply, so its value reaching Prefs shows that the
        // offer has been handled.
        host.server.setSetting("ad_interval", 7);
        host.server.offerUpdate(1, true);  // the installed version code is 1
        host.launch(null);
        host.pickAccount("ann@example.com", "Ann Example");
        assertTrue(host.texts().toString(), host.waitForText("free UGX 500", 30000));
        assertTrue(host.waitFor(() -> Prefs.getInt("ad_interval", 0) == 7, 10000));  // 11 has come
        host.run(1000);
        assertEquals(ScreenType.MAIN_MENU, LandadexScreen.getScreen());
        // Nothing was started, so both stored values keep -1, unlike the 0 left behind by a
        // cancelled install.
        assertEquals(-1, Statistics.getCurrentDownloadVersion());
        assertEquals(-1L, Statistics.getCurrentDownloadId());
    }
}
