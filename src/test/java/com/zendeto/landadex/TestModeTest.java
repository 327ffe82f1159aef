/*
 * Checks the test-player harness once a real sign-in has reached the menu. TestManager is run by
 * hand, its button label is expected to show how many test players are left, and a tap on it
 * should use one of them. The bot's account on the fake server is then polled until it goes online
 * with a stake of 200.
 */
package com.zendeto.landadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendeto.landadex.server.GameServer;
import com.zendeto.landadex.testing.TestManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The test players harness, started as LoadingGameScreen.runTestManager does once loading is done. */
@RunWith(RobolectricTestRunner.class)
public class TestModeTest {

    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void theLabelCountsTheTestPlayersAndATapAddsABotThatGoesOnline() throws Exception {
        host = new Host();
        host.launch(null);
        host.pickAccount("ann@example.com", "Ann Example");
        assertTrue(host.texts().toString(), host.waitForText("free UGX 500", 30000));
        // The welcome message is closed first so that it does not cover the harness button.
        host.tapText("CLOSE");

        // Running the harness directly stands in for the call that follows loading.
        new TestManager().run();
        assertTrue(host.texts().toString(), host.waitForText("TEST MODE ADD PLAYER (200)", 10000));
        host.tapText("TEST MODE ADD PLAYER");
        assertTrue(host.texts().toString(), host.waitForText("TEST MODE ADD PLAYER (199)", 5000));
        GameServer.Account bot = host.server.accountByNickname("tester1");
        assertTrue(host.waitFor(() -> bot.onlineStake == 200, 10000));
        // tester2's stake is expected to stay at -1 while tester1's reaches 200, so only the bot
        // that was added went online.
        assertEquals(0, host.server.accountByNickname("tester2").onlineStake + 1);
    }
}
