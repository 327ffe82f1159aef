/*
 * Mutable static settings: server and websocket addresses, CARDS_PER_HAND, VERSION and the
 * POST_GAME_LOGS switch.
 */
package com.landadex.champion.testing;

public class Constants {
    public static String SERVER_URL = "https://gameserver.example/";
    public static String WEBSOCKET_URL = "wss://gameserver.example:8083";
    public static int CARDS_PER_HAND = 15;
    public static int VERSION = 78;
    public static boolean POST_GAME_LOGS = true;
}
