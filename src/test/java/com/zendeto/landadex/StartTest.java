/*
 * Drives the app's start through the test Host and its fake server. The first test signs in on a
 * first start, closes the welcome message with Back, then restarts to check that the menu comes up
 * without a second sign-in and with the server's newer balance. The second test cancels the
 * account pick and expects a toast, then checks that Back closes the activity while no menu is
 * shown.
 */
package com.zendeto.landadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start: sign-in on a first start, straight to the menu later, and a failed sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void firstStartSignsInAndALaterStartGoesStraightToTheMenu() throws Exception {
        host = new Host();
        host.launch(null);
        // A first start needs an account pick before anything reaches the server.
        host.pickAccount("ann@example.com", "Ann Example");
        assertTrue(host.texts().toString(), host.waitForText("You have received free UGX 500", 30000));
        // The nickname is expected to be the display name with its space removed.
        assertTrue(host.texts().contains("AnnExample"));
        assertEquals(ScreenType.MAIN_MENU, LandadexScreen.getScreen());

        host.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(host.waitFor(() -> !host.texts().toString().contains("free UGX 500"), 5000));

        host.controller.pause().stop().destroy();
        // The balance is changed on the server only, so seeing 700 after the restart shows that
        // the start fetched it again without a new account pick.
        host.server.account("ann@example.com").balance = 700;
        host.launch(null);
        assertTrue(host.texts().toString(), host.waitForText("700", 30000));
        assertEquals(ScreenType.MAIN_MENU, LandadexScreen.getScreen());
    }

    @Test
    public void aCancelledSignInSaysSoAndBackThenCloses() throws Exception {
        host = new Host();
        host.launch(null);
        // A pick with no email and name stands for a cancelled sign-in.
        host.pickAccount(null, null);
        assertTrue(host.waitFor(() -> "Failed to sign in. Please try again.".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // Back before the menu (screen INITIALIZATION) closes the app.
        host.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(host.activity.isFinishing());
    }
}
