/*
 * Static settings read elsewhere: a version number, the HTTP and websocket server addresses, the
 * cards per hand and a flag for posting game logs.
 */
package com.zendeto.landadex.testing;

public class Constants {
	public static int VERSION = 78;
	
	public static String SERVER_URL = "https://api.example/";
	
	public static String WEBSOCKET_URL = "wss://api.example:8083";
	public static int CARDS_PER_HAND = 15;
	
	public static boolean POST_GAME_LOGS = true;
}
