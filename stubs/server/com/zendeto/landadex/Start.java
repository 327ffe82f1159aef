// The start: runs the program in its host (Android under Robolectric) with the server stand-in on
// loopback, signs in with the account given as -Demail and -Dname, and prints what the screen shows.
package com.zendeto.landadex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.launch(null);
        host.pickAccount(System.getProperty("email", "player@example.com"), System.getProperty("name", "Player"));
        host.waitFor(() -> LandadexScreen.getScreen() == ScreenType.MAIN_MENU, 30000);
        host.run(3000);
        System.out.println("Screen: " + LandadexScreen.getScreen());
        for (String text : host.texts()) System.out.println("  " + text);
        host.close();
    }
}
