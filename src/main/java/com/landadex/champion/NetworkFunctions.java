package com.landadex.champion;

import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.zendeto.landadex.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.jaredrummler.android.device.DeviceName;
import com.landadex.champion.ingame.GameFunctions;
import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketListener;
import com.neovisionaries.ws.client.WebSocketState;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.AutoWrap;
import org.andengine.entity.text.Text;
import org.andengine.entity.text.TextOptions;
import org.andengine.input.touch.TouchEvent;
import org.andengine.util.adt.align.HorizontalAlign;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkFunctions {
	/**
	 * Set true by abortGame and sendGameRequest and false while an incoming request prompt is
	 * shown. showGameRequestPrompt reads it to decide whether a request from the player we already
	 * challenged may be accepted without asking.
	 */
	public static boolean canAutoAcceptGame = true;

	/**
	 * Websockets & class variable declarations
	 */
	public static WebSocket websocket;
	/**
	 * Nickname of the current or requested opponent. sendMessage writes it as "opponent" into
	 * every outgoing message that does not already carry one. The empty start value means
	 * comparisons like getOpponent().equalsIgnoreCase(...) work before any opponent is set.
	 */
	private static String opponent = "";

	/**
	 * Time at which the last ping was received
	 */
	public static long lastPingReceived;
	/**
	 * The threshold in seconds, after which the connection is considered dead
	 * and we show a network warning if no ping has been received
	 */
	private static int connectionDeadThreshold = 15;

	/**
	 * Used to check if we are connected or not
	 */
	private static boolean isConnected = false;

	/**
	 * Used to check if a state change is currently underway
	 */
	private static boolean pendingStateChange;

	/**
	 * Maps the uuid of each handled incoming message to a NetworkMessage holding the second it was
	 * recorded. It is created lazily in processMessage, and processPendingMessageAcknowledgements
	 * prunes entries older than 120 seconds. A concurrent map lets that pruning loop remove
	 * entries during iteration while the receive path adds new ones.
	 */
	public static ConcurrentHashMap<String, NetworkMessage> processedMessages;

	/**
	 * Used to keep track of all the acknowledgement we are waiting for
	 */
	public static ConcurrentHashMap<String, NetworkMessage> pendingAcknowledgement;

	/**
	 * Keeps track of when the remote player last made a move
	 */
	public static long lastMessageReceived;

	/**
	 * PINs sent to the server
	 */
	public static String tempPin;
	public static String currentPin = "1234";

	/**
	 * Used to calculate time difference between servers and client devices
	 */
	public static long serverTimeOffset;

	/**
	 * Used to count down when a game request is in progress
	 */
	public static int countdowntime = 10;
	/**
	 * Countdown label on the waiting overlay. Each showWaitingScreen call replaces it, and the
	 * waiting thread rewrites its text once per second.
	 */
	static Text countdownText;

	/**
	 * Websocket timeout in milliseconds
	 */
	private static int connectionTimeout = 3000;

	/**
	 * Websocket ping interval in seconds
	 */
	private static int pingInterval = 3;

	/**
	 * Pending game play messages
	 */
	public static ArrayList<JSONObject> pendingGamePlayBatch;

	/**
	 * Check to decide whether manual disconnections are enabled
	 */
	private static boolean isManualDisconnectionEnabled = false;

	/**
	 * Messages queued until the connection is open
	 */
	public static ArrayList<JSONObject> messageQueue;

	/**
	 * check to decide if queue should be flushed
	 */
	private static boolean flushOnConnection;

	/**
	 * Number of seconds after which pending messages are sent and fetched over HTTP
	 */
	private static int httpMessageThreshold = 10;

	/**
	 * Used to cancel a game request using a timer
	 */
	private static Timer requestTimer;

	/**
	 * Thread used to display a dialog with a countdown timer when sending a
	 * game request
	 */
	public static Thread waitingThread;

	/**
	 * Acts only while the screen is GAME_REQUEST, so a request timer or countdown that fires after
	 * the game started or the overlay changed does nothing. On abort it re-enables auto-accept,
	 * returns to the online players list for the current amount and, when asked, tells the server
	 * with action ABORT_GAME.
	 */
	public static void abortGame(boolean sendServerMessage) {
		if (LandadexScreen.getScreen() != ScreenType.GAME_REQUEST) {
			return;
		}
		canAutoAcceptGame = true;
		Utils.logE("abortGame()");
		CommonGameFunctions.showOnlinePlayersScreen(GameFunctions.currentAmount);
		if (sendServerMessage) {
			JSONObject object = new JSONObject();
			try {
				object.put("action", ClientAction.ABORT_GAME);
				// ABORT_GAME is not one of the actions sendMessage batches, so this goes out at
				// once, or is queued if the socket is down.
				object.put("serverAction", 4);
				sendMessage(object, true);
			} catch (JSONException exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Echoes a received message's uuid and game id back with serverAction 5. The message already
	 * has a uuid, so sendMessage keeps it instead of generating one. The JSON logger skips
	 * serverAction 5, so acknowledgements never reach the stored log.
	 */
	private static void acknowledgeServerMessage(String uuid, int gameId) {
		try {
			JSONObject object = new JSONObject();
			object.put("serverAction", 5);
			object.put("game_id", gameId);
			object.put("uuid", uuid);
			sendMessage(object, true);
		} catch (Exception e1) {
			Utils.logE("Exception while sending message acknowledgement: " + e1.getMessage(), true);
		}
	}

	/**
	 * Sends the old and new nickname. sendMessage also stamps the current nickname as "nickname".
	 * The reply is handled by changeNicknameResponse when a NICKNAME_CHANGE_RESPONSE arrives.
	 */
	public static void changeNickname(String newNickname) {
		try {
			JSONObject object = new JSONObject();
			object.put("serverAction", 16);
			object.put("oldNickname", Statistics.getNickname());
			object.put("newNickname", newNickname);
			sendMessage(object, true);
		} catch (Exception e) {
			Utils.logE("Error changing nickname -> " + e.getMessage());
		}
	}

	/**
	 * Posts its work to the UI thread because it touches the loading screen's Android views and
	 * dialog. Any "error" key leaves the dialog open and shows the taken-nickname text. Otherwise
	 * it closes the dialog, returns to settings unless a game is on, and saves the player object
	 * only if one was sent.
	 */
	private static void changeNicknameResponse(final JSONObject object) {
		LandadexScreen.mFirebaseAnalytics.logEvent("nickname_change", null);
		LandadexScreen.gs.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (object.has("error")) {
					LoadingGameScreen.currentAQuery.id(R.id.txt_error).text("Nickname has already been taken").visible();
				} else {
					LoadingGameScreen.currentDialog.dismiss();
					if (LandadexScreen.getScreen() != ScreenType.INGAME) {
						CommonGameFunctions.showSettingsScreen();
					}
					try {
						if (object.has("player")) {
							Statistics.savePlayerObject(object.getJSONObject("player"));
						}
					} catch (Exception e) {
						Utils.logE("Error saving player after nickname change -> " + e.getMessage());
					}
				}
			}
		});
	}

	/**
	 * The "code" key is left out when the code is null or empty, so the same call serves both with
	 * and without a code.
	 */
	public static void changePhone(String phone, String code) {
		try {
			JSONObject object = new JSONObject();
			object.put("serverAction", 40);
			object.put("phone", phone);
			if (!TextUtils.isEmpty(code)) {
				object.put("code", code);
			}
			sendMessage(object, true);
		} catch (Exception e) {
			Utils.logE("Exception pairing: " + e.getMessage());
		}
	}

	/**
	 * Compares the time since the last ping or pong with the threshold. For example, a threshold
	 * of 15 gives 15000 ms, so a last ping 16000 ms ago counts as dead and one 9000 ms ago counts
	 * as alive. A threshold of zero or less turns the check off. Any call inside the window
	 * reports the connection as up.
	 */
	public static void checkIfConnectionAlive() {
		if (connectionDeadThreshold <= 0)
			return;
		long difference = System.currentTimeMillis() - lastPingReceived;
		long expected = TimeUnit.SECONDS.toMillis(connectionDeadThreshold);
		if (difference >= expected) {
			Utils.logE("Connection dead - no ping in " + connectionDeadThreshold + "s", true);
			// Resetting the timestamp means another dead verdict can only come a full threshold
			// later. The warning and log therefore repeat at most once per window instead of on
			// every call.
			lastPingReceived = System.currentTimeMillis();
			// The socket is dropped only if it is open and the server-controlled manual
			// disconnection flag is on. Otherwise only the warning and the state change happen.
			if (getWebsocketState() == WebSocketState.OPEN && isManualDisconnectionEnabled) {
				websocket.disconnect();
			}
			CommonGameFunctions.showNetworkWarning();
			connectionStateChanged(false);
		} else {
			connectionStateChanged(true);
		}
	}

	/**
	 * Logs only on a real transition. The in-game network icons are still updated on every call,
	 * so they match the flag whenever the game screen is showing.
	 */
	private static void connectionStateChanged(boolean state) {
		if (state != NetworkFunctions.isConnected) {
			NetworkFunctions.isConnected = state;
			if (NetworkFunctions.isConnected) {
				log("info", "Connected to internet");
			} else {
				Utils.logE("Internet connection lost", true);
			}
		}
		if (LandadexScreen.getScreen() == ScreenType.INGAME) {
			CommonGameFunctions.networkOn.setVisible(NetworkFunctions.isConnected);
			CommonGameFunctions.networkOff.setVisible(!NetworkFunctions.isConnected);
		}
	}

	/**
	 * Ignored while a game is already on screen or when the reply has no game id or a game id of
	 * 0. The rejoin is posted to the UI thread, and its 500 ms sleep runs there, blocking the
	 * interface for that half second before joinNetworkGame.
	 */
	private static void currentGameResponse(final JSONObject object) {
		if (LandadexScreen.getScreen() == ScreenType.INGAME) {
			return;
		}
		try {
			if (object.optInt("game_id", 0) == 0) {
				return;
			}
			LandadexScreen.gs.runOnUiThread(() -> {
				try {
					Thread.sleep(500);
					GameFunctions.joinNetworkGame(object);
				} catch (Exception e1) {
					Utils.logE("Error joining current game -> " + e1.getMessage());
				}
			});
		} catch (Exception e) {
			Utils.logE("Error processing current game response -> " + e.getMessage());
		}
	}

	/**
	 * Sends the amount unchanged. The result is handled by depositResponse when a DEPOSIT_RESPONSE
	 * arrives.
	 */
	public static void deposit(int amount) {
		try {
			JSONObject object = new JSONObject();
			object.put("serverAction", 28);
			object.put("amount", amount);
			sendMessage(object, true);
		} catch (Exception e) {
			Utils.logE("Exception depositing to server: " + e.getMessage());
		}
	}

	/**
	 * The main-menu dialog is closed only on MAIN_MENU or GAME_WAITING screens. If the reply lacks
	 * "player", getJSONObject throws, the exception is logged, and the analytics event is skipped.
	 */
	public static void depositResponse(final JSONObject object) {
		try {
			if ((LandadexScreen.getScreen() == ScreenType.MAIN_MENU || LandadexScreen.getScreen() == ScreenType.GAME_WAITING)
					&& MainMenuFunctions.currentDialog != null && MainMenuFunctions.currentDialog.isShowing()) {
				MainMenuFunctions.currentDialog.dismiss();
			}
			Statistics.savePlayerObject(object.getJSONObject("player"));
			LandadexScreen.mFirebaseAnalytics.logEvent("deposit", null);
		} catch (Exception e) {
			Utils.logE("Error processing deposit response -> " + e.getMessage());
		}
	}

	/**
	 * Synchronized on the class, the same lock sendTextMessage holds, so queue changes from
	 * sending cannot interleave with the flush. Entries go out in insertion order marked as
	 * resends, and each is removed right after its send.
	 */
	private static synchronized void flushMessageQueue() {
		if (messageQueue == null) {
			return;
		}
		Utils.log("flushMessageQueue() -> " + messageQueue.size());
		log("info", "flushMessageQueue() -> " + messageQueue.size());
		Iterator<JSONObject> iterator = messageQueue.iterator();
		while (iterator.hasNext()) {
			sendTextMessage(iterator.next(), true);
			iterator.remove();
		}
		Utils.log("Flushed -> " + messageQueue.size());
	}

	/**
	 * Copies up to three leaderboard fields from the player object into Prefs as strings. A key
	 * absent from the reply leaves the previously stored value in place.
	 */
	public static void gameConclusionResponse(JSONObject object) {
		try {
			JSONObject player = object.getJSONObject("player");
			if (player.has("position")) {
				Prefs.putString("position", player.optString("position", "N/A"));
			}
			if (player.has("games_to_next")) {
				Prefs.putString("games_to_next", player.optString("games_to_next", "N/A"));
			}
			if (player.has("games_from_behind")) {
				Prefs.putString("games_from_behind", player.optString("games_from_behind", "N/A"));
			}
		} catch (Exception e) {
			Utils.logE("Error processing game response -> " + e.getMessage());
		}
	}

	/**
	 * The server reply names a local GameLog row by "log_id", and that row is deleted so it is not
	 * uploaded again. A missing id reads as 0 and the lookup simply finds nothing.
	 */
	private static void gameLogResponse(JSONObject object) {
		try {
			long id = object.optInt("log_id", 0);
			GameLog log = GameLog.findById(GameLog.class, id);
			if (log != null)
				log.delete();
			else
				Utils.logE("Failed to delete game log -> " + id);
		} catch (Exception e) {
			Utils.logE("Error processing game log response -> " + e.getMessage());
		}
	}

	/**
	 * The list is rendered when a CHAMPIONS_RESULT message reaches processMessage.
	 */
	public static void getChampions() {
		try {
			JSONObject object = new JSONObject();
			object.put("serverAction", 38);
			sendMessage(object, true);
		} catch (Exception e) {
			Utils.logE("Exception while getting champions" + e.getMessage());
		}
	}

	/**
	 * Any unfinished game is rejoined through currentGameResponse when a CURRENT_GAME_RESPONSE
	 * arrives.
	 */
	public static void getCurrentGame() {
		try {
			JSONObject object = new JSONObject();
			object.put("serverAction", 41);
			sendMessage(object, true);
		} catch (Exception e) {
			Utils.logE("Exception getting current game: " + e.getMessage());
		}
	}

	/**
	 * serverAction 12 is filtered out of the stored log, so these frequent requests do not fill
	 * it.
	 */
	public static void getGameList() {
		JSONObject object = new JSONObject();
		try {
			object.put("serverAction", 12);
			sendMessage(object, true);
		} catch (JSONException e) {
			Utils.logE("Error fetching game lists " + e.getMessage());
		}
	}

	public static String getOpponent() {
		return opponent;
	}

	/**
	 * Polls the HTTP endpoint for a message queued under our nickname. A successful, non-empty
	 * body goes through processMessage exactly like websocket text, so uuid duplicate checks also
	 * cover a message that arrives both ways.
	 */
	public static void getPendingHttpMessage() {
		Utils.log("** getPendingHttpMessage **");
		log("info", "** getPendingHttpMessage **");
		retrofit2.Call<NetworkMessage> call = APIClient.getClient(Constants.getPlainServerUrl()).create(APIInterface.class).getPendingMessage(Statistics.getNickname());
		Utils.log(call.request().url().toString());
		call.enqueue(new retrofit2.Callback<NetworkMessage>() {

			@Override
			public void onFailure(retrofit2.Call<NetworkMessage> call, Throwable t) {
				Utils.logE("Failed to get http message -> " + t.getMessage(), true);
			}

			@Override
			public void onResponse(retrofit2.Call<NetworkMessage> call, retrofit2.Response<NetworkMessage> response) {
				Utils.log("HTTP message response -> " + response.code());
				log("info", "pending message response -> " + response.code());
				if (response.isSuccessful()) {
					String json = response.body().getPlainMessage();
					if (!TextUtils.isEmpty(json)) {
						processMessage(json);
					}
				}
			}
		});
	}

	/**
	 * The reply is handled by playerDataResponse when a PLAYER_DATA_RESPONSE arrives.
	 */
	public static void getPlayerData() {
		try {
			JSONObject object = new JSONObject();
			object.put("serverAction", 33);
			sendMessage(object, true);
		} catch (Exception e) {
			Utils.logE("Exception while getting player data" + e.getMessage());
		}
	}

	/**
	 * Asks for at most 50 statement entries for our ID. The analytics event is logged even if
	 * building the request failed.
	 */
	public static void getStatement() {
		try {
			JSONObject object = new JSONObject();
			object.put("id", Statistics.getID());
			object.put("limit", 50);
			object.put("serverAction", 36);
			sendMessage(object, false);
		} catch (JSONException e) {
			Utils.logE("Error getting statement -> " + e.getMessage());
		}
		LandadexScreen.mFirebaseAnalytics.logEvent("get_statement", null);
	}

	/**
	 * A socket that was never created reports CLOSED, so callers never need a null check.
	 * sendTextMessage uses this to choose between sending and queueing.
	 */
	public static WebSocketState getWebsocketState() {
		return websocket == null ? WebSocketState.CLOSED : websocket.getState();
	}

	/**
	 * Returns silently for a non-positive amount or while in game. With too little balance it
	 * returns, showing a message only on the main menu. Only then does it announce the bet amount
	 * with serverAction 6.
	 */
	public static void goOnline(int amount) {
		if (amount <= 0) {
			return;
		}
		if (Statistics.getBalance() < Utils.getRequiredBalance(amount)) {
			if (LandadexScreen.getScreen() == ScreenType.MAIN_MENU) {
				MainMenuFunctions.showMessage("You are not online. Please deposit to appear online.", null);
			}
			return;
		}
		if (LandadexScreen.getScreen() == ScreenType.INGAME) {
			return;
		}
		try {
			JSONObject object = new JSONObject();
			object.put("serverAction", 6);
			object.put("betAmount", amount);
			sendMessage(object, true);
		} catch (JSONException e) {
			Utils.logE("Error while going online " + e.getMessage());
		}
	}

	/**
	 * Prevents a second socket: it returns when the socket is OPEN or CONNECTING, when no email is
	 * stored, or when a previous call is still waiting for its first state callback. Each new
	 * socket is built from the current connectionTimeout and pingInterval, so values loaded by
	 * refreshServerSettings apply from the next connect on.
	 */
	public static void initializeConnection() {
		WebSocketState state = getWebsocketState();
		if (state == WebSocketState.OPEN || state == WebSocketState.CONNECTING) {
			Utils.log("Skipping connection -> " + state);
			log("warning", "Skipping connection -> " + state);
			return;
		}
		if (TextUtils.isEmpty(Statistics.getEmail())) {
			return;
		}
		if (pendingStateChange) {
			return;
		}
		// Set before the asynchronous connect, so a call arriving before any state callback does
		// not create a second socket. This includes calls from sendTextMessage while it queues.
		pendingStateChange = true;
		Utils.log("Initializing connection -> " + Constants.getWebsocketUrl());
		log("info", "Initializing connection");
		try {
			websocket = new WebSocketFactory().createSocket(Constants.getWebsocketUrl(), connectionTimeout);
			// The interval is in seconds, so 3 becomes 3000 ms. Each pong updates
			// lastPingReceived, which keeps checkIfConnectionAlive reporting "alive" while the
			// link works.
			websocket.setPingInterval(TimeUnit.SECONDS.toMillis(pingInterval));
			websocket.addListener(new WebSocketListener() {

				@Override
				public void onBinaryFrame(WebSocket arg0, WebSocketFrame arg1) throws Exception {

				}

				@Override
				public void onBinaryMessage(WebSocket arg0, byte[] arg1) throws Exception {

				}

				@Override
				public void onCloseFrame(WebSocket arg0, WebSocketFrame arg1) throws Exception {

				}

				@Override
				public void onConnectError(WebSocket arg0, WebSocketException exception) throws Exception {
					Utils.logE("onConnectError() -> " + exception.getMessage(), true);
				}

				// register is sent before any queued messages. The queue is flushed here only when
				// signIn set flushOnConnection, for example a sign-in request queued while the
				// socket was closed. Otherwise flushing waits for onSuccessfulRegistration. The
				// flag is cleared either way.
				@Override
				public void onConnected(WebSocket arg0, Map<String, List<String>> arg1) throws Exception {
					Utils.log("onConnected()");
					log("info", "onConnected()");
					register();

					if (getFlushOnConnection())
						flushMessagesOnConnect();

					flushOnConnection = false;
				}

				@Override
				public void onContinuationFrame(WebSocket arg0, WebSocketFrame arg1) throws Exception {

				}

				@Override
				public void onDisconnected(WebSocket arg0, WebSocketFrame arg1, WebSocketFrame arg2, boolean arg3) throws Exception {
					Utils.logE("onDisconnected()", true);
				}

				@Override
				public void onError(WebSocket arg0, WebSocketException exception) throws Exception {
					Utils.logE("onError() -> " + exception.getMessage());
				}

				@Override
				public void onFrame(WebSocket arg0, WebSocketFrame arg1) throws Exception {

				}

				@Override
				public void onFrameError(WebSocket arg0, WebSocketException arg1, WebSocketFrame arg2) throws Exception {
					Utils.logE("onFrameError()", true);
				}

				@Override
				public void onFrameSent(WebSocket arg0, WebSocketFrame arg1) throws Exception {

				}

				@Override
				public void onFrameUnsent(WebSocket arg0, WebSocketFrame arg1) throws Exception {
					Utils.logE("onFrameUnsent()", true);
				}

				@Override
				public void handleCallbackError(WebSocket arg0, Throwable exception) throws Exception {
					exception.printStackTrace();
					Utils.logE("handleCallbackError() -> " + exception.getMessage(), true);
				}

				@Override
				public void onMessageDecompressionError(WebSocket arg0, WebSocketException arg1, byte[] arg2) throws Exception {
					Utils.logE("onMessageDecompressionError()", true);
				}

				@Override
				public void onMessageError(WebSocket arg0, WebSocketException arg1, List<WebSocketFrame> arg2) throws Exception {
					Utils.logE("onMessageError()", true);
				}

				// A server ping also proves liveness, and in game it removes the network warning.
				@Override
				public void onPingFrame(WebSocket arg0, WebSocketFrame arg1) throws Exception {
					if (LandadexScreen.getScreen() == ScreenType.INGAME) {
						CommonGameFunctions.removeNetworkWarning();
					}
					lastPingReceived = System.currentTimeMillis();
				}

				@Override
				public void onPongFrame(WebSocket arg0, WebSocketFrame arg1) throws Exception {
					lastPingReceived = System.currentTimeMillis();
				}

				@Override
				public void onSendError(WebSocket arg0, WebSocketException arg1, WebSocketFrame arg2) throws Exception {
					Utils.logE("onSendError()", true);
				}

				@Override
				public void onSendingFrame(WebSocket arg0, WebSocketFrame arg1) throws Exception {

				}

				@Override
				public void onSendingHandshake(WebSocket arg0, String arg1, List<String[]> arg2) throws Exception {

				}

				// The first transition, normally to CONNECTING, clears pendingStateChange. From
				// then on the OPEN/CONNECTING check in initializeConnection blocks duplicate
				// sockets, and a later CLOSED state allows a new attempt. The in-game icons follow
				// whether the state is OPEN.
				@Override
				public void onStateChanged(WebSocket arg0, WebSocketState state) throws Exception {
					pendingStateChange = false;
					Utils.log("onStateChanged() -> " + state);
					log("info", "onStateChanged() -> " + state);
					connectionStateChanged(state == WebSocketState.OPEN);
				}

				@Override
				public void onTextFrame(WebSocket arg0, WebSocketFrame arg1) throws Exception {

				}

				// Raw text goes straight to processMessage, which parses it as JSON.
				@Override
				public void onTextMessage(WebSocket arg0, String message) throws Exception {
					processMessage(message);
				}

				@Override
				public void onTextMessage(WebSocket arg0, byte[] arg1) throws Exception {

				}

				@Override
				public void onTextMessageError(WebSocket arg0, WebSocketException arg1, byte[] arg2) throws Exception {
					Utils.logE("onTextMessageError()", true);
				}

				@Override
				public void onThreadCreated(WebSocket arg0, ThreadType arg1, Thread arg2) throws Exception {

				}

				@Override
				public void onThreadStarted(WebSocket arg0, ThreadType arg1, Thread arg2) throws Exception {

				}

				@Override
				public void onThreadStopping(WebSocket arg0, ThreadType arg1, Thread arg2) throws Exception {

				}

				@Override
				public void onUnexpectedError(WebSocket arg0, WebSocketException arg1) throws Exception {
					Utils.logE("onUnexpectedError()", true);
				}
			});
			// Returns immediately, and the outcome arrives through the listener callbacks above.
			websocket.connectAsynchronously();
		} catch (IOException e) {
			pendingStateChange = false;
			Utils.logE("IOException while creating websocket -> " + e.getMessage());
		}
	}

	/**
	 * Wraps plain text as {"message": text} so it passes through the JSON logger's filters.
	 * "message" is one of the fields that logger copies.
	 */
	public static void log(String type, String message) {
		try {
			JSONObject object = new JSONObject();
			object.put("message", message);
			log(type, object);
		} catch (JSONException e) {
			Utils.logE("Error while logging plain text message -> " + e.getMessage());
		}
	}

	/**
	 * Removing the uuid stops processPendingMessageAcknowledgements from resending that message. A
	 * uuid that is not present, for example one already dropped after 30 seconds or acknowledged
	 * twice, is only logged.
	 */
	private static void messageAcknowledged(JSONObject object) {
		if (pendingAcknowledgement != null) {
			try {
				String uuid = object.optString("uuid", "");
				NetworkMessage message = pendingAcknowledgement.remove(uuid);
				if (message == null) {
					Utils.logE("Failed to remove network message -> " + uuid);
				}
			} catch (Exception e) {
				Utils.logE("Error processing message acknowledgement -> " + e.getMessage(), true);
			}
		}
	}

	/**
	 * Writes each server setting to Prefs with a default for absent keys. It then loads the
	 * connection fields, flushes queued messages and saves the player object. Only JSONException
	 * is caught, so a missing "nickname" or "player" skips every step after it.
	 */
	public static void onSuccessfulRegistration(JSONObject object) {
		try {
			Statistics.saveNickname(object.getString("nickname"));
			Statistics.saveMinWithdrawalBalance(object.optInt("min_withdrawal_balance", 3000));
			Prefs.putInt("timeout_threshold", object.optInt("timeout_threshold", 30));
			Statistics.saveToggleSetting("reveal_cards_enabled", object.optBoolean("reveal_cards_enabled", true));
			Prefs.putBoolean("log_message_acknowledgements", object.optBoolean("log_message_acknowledgements", false));
			Prefs.putBoolean("show_champions_button", object.optBoolean("show_champions_button", false));
			Prefs.putBoolean("manual_disconnection_enabled", object.optBoolean("manual_disconnection_enabled", false));
			Prefs.putInt("connection_dead_threshold", object.optInt("connection_dead_threshold", 15));
			Prefs.putInt("http_message_threshold", object.optInt("http_message_threshold", 10));
			Prefs.putInt("connection_timeout", object.optInt("connection_timeout", 3000));
			Prefs.putInt("ping_interval", object.optInt("ping_interval", 3));
			Prefs.putBoolean("upload_logs_after_game", object.optBoolean("upload_logs_after_game", false));
			Prefs.putBoolean("show_network_warning", object.optBoolean("show_network_warning", true));
			Prefs.putInt("upload_logs_interval", object.optInt("upload_logs_interval", 30));
			Prefs.putInt("logs_batch", object.optInt("logs_batch", 50));
			Prefs.putInt("show_position_threshold", object.optInt("show_position_threshold", 50));
			Prefs.putString("champions_button_label", object.optString("champions_button_label", "Champions"));
			Prefs.putString("champions_title_label", object.optString("champions_title_label", "Champions this Month"));
			Prefs.putString("bonus_period", object.optString("bonus_period", "THIS WEEK"));
			Prefs.putString("whatsapp_group_chat_link", object.optString("whatsapp_group_chat_link", null));
			Prefs.putDouble("refresh_game_list_interval", object.optDouble("refresh_game_list_interval", 5));
			// Must follow the Prefs writes above, since refreshServerSettings reads those same
			// keys.
			refreshServerSettings();
			flushMessageQueue();
			Statistics.savePlayerObject(object.getJSONObject("player"));
			long serverTime = object.optLong("server_time", 0);
			if (serverTime > 0) {
				// Positive when the device clock is ahead. For example, local 1,000,500 and server
				// 1,000,000 give an offset of 500, which the JSON logger subtracts from each
				// entry's creation time.
				serverTimeOffset = System.currentTimeMillis() - serverTime;
			}
			if (object.has("update")) {
				Utils.logE("Processing update");
				JSONObject update = object.getJSONObject("update");
				String url = update.getString("url");
				int version = update.getInt("version");
				long oldVersion = Utils.getVersionCode(LandadexScreen.gs);
				boolean forced = update.getBoolean("forced");
				Utils.logE("From " + oldVersion + " -> " + version);
				// Only a version above the installed version code acts. A forced update shows the
				// download screen on the main menu; on other screens the URL and version are
				// stored with a pending flag. A non-forced update downloads directly.
				if (version > oldVersion) {
					if (forced) {
						if (LandadexScreen.getScreen() == ScreenType.MAIN_MENU) {
							CommonGameFunctions.showUpdateDownloadScreen(null, "Your Landadex is outdated. Please update to play", url, version);
						} else {
							MainMenuFunctions.pendingForcedUpdate = true;
							MainMenuFunctions.updateUrl = url;
							MainMenuFunctions.updateVersion = version;
						}
					} else {
						CommonGameFunctions.downloadFile(url, version);
					}
				}
			} else {
				Utils.logE("No UPDATES");
			}
		} catch (JSONException e) {
			Utils.logE("Error on connection Open : " + e.getMessage());
		}
	}

	/**
	 * The paired opponent is handled by pairingResponse when a PAIRING_RESPONSE arrives.
	 */
	public static void pair(String opponent) {
		try {
			JSONObject object = new JSONObject();
			object.put("serverAction", 39);
			object.put("opponent", opponent);
			sendMessage(object, true);
		} catch (Exception e) {
			Utils.logE("Exception pairing: " + e.getMessage());
		}
	}

	/**
	 * A positive "error" shows the server's message. On success outside a game it sends a game
	 * request to the paired nickname, using the opponent's betAmount or, if absent, the current
	 * game amount. In game only the analytics event is logged. Any exception shows a generic
	 * failure message.
	 */
	public static void pairingResponse(final JSONObject object) {
		try {
			if (LandadexScreen.getScreen() != ScreenType.INGAME && MainMenuFunctions.currentDialog != null
					&& MainMenuFunctions.currentDialog.isShowing()) {
				MainMenuFunctions.currentDialog.dismiss();
			}
			int error = object.optInt("error", 0);
			if (error > 0) {
				String message = object.optString("message", "Error pairing");
				MainMenuFunctions.showMessage(message, null);
			} else {
				if (LandadexScreen.getScreen() != ScreenType.INGAME) {
					JSONObject opponent = object.getJSONObject("opponent");
					String nickname = opponent.getString("nickname");
					int amount = opponent.optInt("betAmount", Statistics.getCurrentGameAmount());
					sendGameRequest(nickname, amount, false);
				}
				LandadexScreen.mFirebaseAnalytics.logEvent("direct_pair", null);
			}
		} catch (Exception e) {
			Utils.logE("Error pairing -> " + e.getMessage());
			MainMenuFunctions.showMessage("Failed to pair with opponent", null);
		}
	}

	/**
	 * The phone verification dialog opens only when the server asks for it, the CUSTOMIZE screen
	 * is showing and a pending phone number is stored. It is posted to the UI thread.
	 */
	public static void playerDataResponse(JSONObject object) {
		try {
			Statistics.savePlayerObject(object.getJSONObject("player"));
			boolean show = object.optBoolean("show_verification_prompt", false);
			String pendingPhone = Statistics.getPendingPhone();
			if (show && LandadexScreen.getScreen() == ScreenType.CUSTOMIZE && !TextUtils.isEmpty(pendingPhone)) {
				LandadexScreen.gs.runOnUiThread(() -> CommonGameFunctions.showPhoneVerificationDialog());
			}
		} catch (Exception e) {
			Utils.logE("Error saving player data: -> " + e.getMessage());
		}
	}

	/**
	 * The PIN is kept in tempPin before sending. With Android's org.json, putting a null referrer
	 * removes the key, so the request carries "referrer" only when one is given. "register" is
	 * added only for a first-time setup, and "oldPin" only when it is not null.
	 */
	public static void postPINToServer(String tempPin, String oldPin, String referrer, boolean firstTime) {
		try {
			NetworkFunctions.tempPin = tempPin;
			JSONObject object = new JSONObject();
			object.put("serverAction", 25);
			object.put("pin", tempPin);
			object.put("referrer", referrer);
			if (firstTime) {
				object.put("register", 1);
			}
			if (oldPin != null) {
				object.put("oldPin", oldPin);
			}
			sendMessage(object, true);
		} catch (Exception ex) {
			Utils.logE("Exception posting pins to server: " + ex.getMessage());
		}
	}

	/**
	 * Every incoming message, from the websocket or the HTTP poll, passes through here. Receiving
	 * anything clears first_time_registration, which sendMessage later reports as "first_time".
	 * The message is then parsed, logged, checked for duplicates when its action needs it, and
	 * dispatched on its action code.
	 */
	public static void processMessage(String message) {
		Utils.log("New Message -> " + message);
		try {
			Prefs.putBoolean("first_time_registration", false);
			JSONObject object = new JSONObject(message);
			int action = object.optInt("action", 0);
			int gameId = object.optInt("game_id", 0);
			String uuid = object.optString("uuid", "");
			log("received", object);
			// Only BATCH_PLAY, RESET_CARDS, JOIN_NETWORK_GAME and START_GAME messages with a uuid
			// are acknowledged and checked for duplicates. The acknowledgement goes out before the
			// duplicate check, so a resent copy is acknowledged again even though it is not
			// processed again.
			if ((action == ClientAction.BATCH_PLAY || action == ClientAction.RESET_CARDS || action == ClientAction.JOIN_NETWORK_GAME || action == ClientAction.START_GAME) && !TextUtils.isEmpty(uuid)) {
				boolean acknowledge = true;
				if (action == ClientAction.JOIN_NETWORK_GAME) {
					// A resent game start that was already joined is only acknowledged again.
					acknowledge = (processedMessages != null && processedMessages.containsKey(uuid)) || GameFunctions.joinNetworkGame(object);
				}
				// For a join: the first copy of uuid U is not in the map, so joinNetworkGame runs,
				// returns true, and U is acknowledged and recorded. A second copy finds U and is
				// acknowledged without rejoining. If the join returns false, nothing is
				// acknowledged or recorded, and a resend retries the join.
				if (acknowledge) {
					acknowledgeServerMessage(uuid, gameId);
				}
				if (processedMessages == null) {
					processedMessages = new ConcurrentHashMap<String, NetworkMessage>();
				} else {
					NetworkMessage exists = processedMessages.get(uuid);
					if (exists != null) {
						Utils.logE("Message already processed");
						log("warning", "Message already processed : " + uuid);
						return;
					}
				}
				if (acknowledge) {
					processedMessages.put(uuid, new NetworkMessage(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));
				}
				// Any acknowledged game message resets this clock, so a remote turn with no
				// message for httpMessageThreshold seconds triggers an HTTP poll.
				lastMessageReceived = System.currentTimeMillis();
			}
			/**
			 * turn compensation JSON -> switch_turn
			 */
			if (object.has("switch_turn") && object.optInt("switch_turn", 0) == 1 && action != ClientAction.BATCH_PLAY) {
				GameFunctions.startCounter();
			}

			switch (action) {
				// START_GAME shares MY_TURN's turn switch and also starts the move counter.
				case ClientAction.MY_TURN, ClientAction.START_GAME -> {
					LandadexScreen.toggleTurn(Turn.MYTURN, false, true);
					if (action == ClientAction.START_GAME) {
						GameFunctions.startCounter();
					}
				}
				case ClientAction.RESET_CARDS -> LandadexScreen.deck.resetFromNetwork(object);
				case ClientAction.SUCCESSFUL_REGISTRATION -> onSuccessfulRegistration(object);
				case ClientAction.NEW_GAME_REQUEST -> showGameRequestPrompt(object);
				case ClientAction.DECLINE_REQUEST -> showDeclineMessage(object);
				case ClientAction.ONLINE_PLAYERS_RESULTS -> CommonGameFunctions.loadOnlinePlayers(object.getJSONArray("players"));
				case ClientAction.NICKNAME_CHANGE_RESPONSE -> changeNicknameResponse(object);
				case ClientAction.SIGN_IN_RESPONSE -> signInResponse(object);
				case ClientAction.REDEEM_RESPONSE -> redeemResponse(object);
				case ClientAction.DEPOSIT_RESPONSE -> depositResponse(object);
				case ClientAction.GAME_CONCLUSION_RESPONSE -> gameConclusionResponse(object);
				case ClientAction.SHARE_CREDIT_RESPONSE -> shareCreditResponse(object);
				case ClientAction.PLAYER_DATA_RESPONSE -> playerDataResponse(object);
				case ClientAction.BATCH_PLAY -> GameFunctions.remoteHand.batchPlay(object);
				case ClientAction.MESSAGE_ACKNOWLEDGED -> messageAcknowledged(object);
				case ClientAction.GAME_LOG_RESPONSE -> gameLogResponse(object);
				case ClientAction.CHAT_MESSAGE -> CommonGameFunctions.showIncomingChat(object);
				case ClientAction.GAME_ERROR -> showGameError(object);
				// Win and loss results count only when their game id matches the game in progress,
				// so results for an earlier game are ignored.
				case ClientAction.LOST_GAME -> {
					if (gameId == GameFunctions.gameId) {
						CommonGameFunctions.showGameOver(false, true);
					}
				}
				case ClientAction.WON_GAME -> {
					if (gameId == GameFunctions.gameId) {
						CommonGameFunctions.showGameOver(true, false);
					}
				}
				case ClientAction.CURRENT_GAME_RESPONSE -> currentGameResponse(object);
				case ClientAction.MESSAGE_BLOCKED -> Utils.logE("Message blocked -> " + object, true);
				case ClientAction.STATEMENT_RESULT -> CommonGameFunctions.loadStatement(object);
				case ClientAction.CHAMPIONS_RESULT -> CommonGameFunctions.loadChampions(object);
				case ClientAction.PAIRING_RESPONSE -> pairingResponse(object);
				// Unknown or absent actions are ignored. Only JSONException is caught here, so any
				// other runtime exception from a handler goes back to the caller.
				default -> {
				}
			}
		} catch (JSONException e) {
			Utils.logE("Error processing server response " + e.getMessage());
			log("error", "Error processing received message -> " + e.getMessage());
		}
	}

	/**
	 * When called, it does three jobs: it prunes processed uuids older than 120 seconds, resends
	 * or drops unacknowledged messages, and polls HTTP during the remote player's turn. Ages are
	 * whole seconds, compared with the second stored when each message was recorded.
	 */
	public static void processPendingMessageAcknowledgements() {
		try {
			if (processedMessages != null && processedMessages.size() > 0) {
				long delta = 120;
				for (Map.Entry<String, NetworkMessage> entry : processedMessages.entrySet()) {
					NetworkMessage message = entry.getValue();
					long difference = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - message.sent;
					if (difference > delta)
						processedMessages.remove(entry.getKey());
				}
			}
			if (pendingAcknowledgement != null && pendingAcknowledgement.size() > 0) {
				for (Map.Entry<String, NetworkMessage> entry : pendingAcknowledgement.entrySet()) {
					NetworkMessage message = entry.getValue();
					long difference = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - message.sent;
					// With httpMessageThreshold 10: an age of 2 does nothing, an age of 5 resends
					// over the websocket, an age of 12 resends and also posts over HTTP, and an
					// age of 30 drops the entry without sending. If the socket is down, the resend
					// goes into the queue, where an older copy with the same action is replaced.
					if (difference >= 30) {
						pendingAcknowledgement.remove(entry.getKey());
					} else if (difference >= 3) {
						sendTextMessage(message.json, true);

						if (httpMessageThreshold > 0 && difference >= httpMessageThreshold) {
							sendHTTPMessage(message);
						}
					}
				}
			}
			if (LandadexScreen.turn == Turn.REMOTEPLAYER) {
				// The millisecond gap is converted to seconds. lastMessageReceived starts at 0, so
				// the first check in a remote turn before any game message polls at once.
				long difference = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastMessageReceived);
				if (difference >= httpMessageThreshold) {
					getPendingHttpMessage();
				}
			}
		} catch (ConcurrentModificationException e) {
			Utils.logE("ConcurrentModificationException in processPendingMessageAcknowledgements()", true);
		}
	}

	/**
	 * The reply is handled by redeemResponse when a REDEEM_RESPONSE arrives.
	 */
	public static void redeem(int amount) {
		Utils.logE("Redeeming -> " + amount);
		try {
			JSONObject object = new JSONObject();
			object.put("serverAction", 27);
			object.put("amount", amount);
			sendMessage(object, true);
		} catch (Exception e) {
			Utils.logE("Exception redeeming from server: " + e.getMessage());
		}
	}

	/**
	 * A positive "error" shows the server's message. Otherwise it saves the player object, shows
	 * the new balance and returns to the main menu unless a game is on.
	 */
	public static void redeemResponse(final JSONObject object) {
		try {
			if ((LandadexScreen.getScreen() == ScreenType.MAIN_MENU || LandadexScreen.getScreen() == ScreenType.GAME_WAITING)
					&& MainMenuFunctions.currentDialog != null && MainMenuFunctions.currentDialog.isShowing()) {
				MainMenuFunctions.currentDialog.dismiss();
			}
			int error = object.optInt("error", 0);
			if (error > 0) {
				String message = object.optString("message", "Error redeeming");
				MainMenuFunctions.showMessage(message, null);
			} else {
				Statistics.savePlayerObject(object.getJSONObject("player"));
				MainMenuFunctions.showMessage("Withdrawal successful. Balance: " + Utils.getFormattedPrice(Statistics.getBalance()), null);
				if (LandadexScreen.getScreen() != ScreenType.INGAME) {
					MainMenuFunctions.showMainMenu();
				}
				LandadexScreen.mFirebaseAnalytics.logEvent("withdraw", null);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Loads the Prefs values written by onSuccessfulRegistration, using the same defaults as the
	 * fields. connectionTimeout and pingInterval only take effect on the next socket created by
	 * initializeConnection.
	 */
	public static void refreshServerSettings() {
		isManualDisconnectionEnabled = Prefs.getBoolean("manual_disconnection_enabled", false);
		connectionDeadThreshold = Prefs.getInt("connection_dead_threshold", 15);
		connectionTimeout = Prefs.getInt("connection_timeout", 3000);
		pingInterval = Prefs.getInt("ping_interval", 3);
		httpMessageThreshold = Prefs.getInt("http_message_threshold", 10);
	}

	/**
	 * Does nothing until a "token" is stored. It sends the validated phone, or an empty string
	 * when validation gives null, together with the push token and avatar. A
	 * SUCCESSFUL_REGISTRATION message reaching processMessage then loads the settings and flushes
	 * the queue.
	 */
	public static void register() {
		if (TextUtils.isEmpty(Prefs.getString("token", ""))) {
			return;
		}
		try {
			JSONObject object = new JSONObject();
			object.put("serverAction", 0);
			String phone = Utils.validatePhoneNumber(Statistics.getPhone());
			object.put("phone", phone != null ? phone : "");
			object.put("push_id", FirebaseInstanceId.getInstance().getToken());
			object.put("avatar_id", Statistics.getAvatar());
			sendMessage(object, false);
		} catch (JSONException e) {
			Utils.logE("Error while registering " + e.getMessage());
		}
	}

	/**
	 * Sends only the serverAction. sendMessage adds the opponent and game id, if any.
	 */
	public static void reportFraud() {
		try {
			JSONObject object = new JSONObject();
			object.put("serverAction", 37);
			sendMessage(object, false);
		} catch (JSONException e) {
			Utils.logE("Error while reporting fraud -> " + e.getMessage());
		}
	}

	/**
	 * Chat is sent only in game. The emoji's toString is the payload, and the same value goes into
	 * the analytics bundle.
	 */
	public static void sendChat(Emojie emojie) {
		if (LandadexScreen.getScreen() != ScreenType.INGAME) {
			return;
		}
		try {
			JSONObject object = new JSONObject();
			object.put("action", ClientAction.CHAT_MESSAGE);
			object.put("emojie", emojie.toString());
			object.put("serverAction", 4);
			sendMessage(object, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Bundle bundle = new Bundle();
		bundle.putString("emojie", emojie.toString());
		LandadexScreen.mFirebaseAnalytics.logEvent("sent_chat", bundle);
	}

	/**
	 * The reply is handled by shareCreditResponse when a SHARE_CREDIT_RESPONSE arrives.
	 */
	public static void sendCredit(int amount, int receiver) {
		try {
			JSONObject object = new JSONObject();
			object.put("serverAction", 31);
			object.put("amount", amount);
			object.put("account_id", receiver);
			sendMessage(object, true);
		} catch (Exception e) {
			Utils.logE("Exception depositing to server: " + e.getMessage());
		}
	}

	/**
	 * Setting "opponent" explicitly stops sendMessage from filling in the current opponent. This
	 * lets the client decline a player other than the one it is playing or waiting for. The reason
	 * is used only for analytics.
	 */
	public static void sendDeclineMessage(String nickname, String reason) {
		JSONObject object = new JSONObject();
		try {
			object.put("action", ClientAction.DECLINE_REQUEST);
			object.put("serverAction", 4);
			object.put("opponent", nickname);
			sendMessage(object, true);
			Bundle bundle = new Bundle();
			bundle.putString("reason", reason);
			LandadexScreen.mFirebaseAnalytics.logEvent("failed_request", bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The log's own uuid is kept by sendMessage. serverAction 35 is filtered from the stored log,
	 * and the reply's "log_id" lets gameLogResponse delete this row.
	 */
	public static void sendGameLog(GameLog gameLog) {
		Utils.logE("sendGameLog()");
		try {
			JSONObject object = new JSONObject();
			object.put("serverAction", 35);
			object.put("logs", gameLog.logs);
			object.put("player_id", Statistics.getID());
			object.put("log_id", gameLog.getId());
			object.put("uuid", gameLog.uuid);
			sendMessage(object, true);
		} catch (Exception e) {
			Utils.logE("Exception posting game log: " + e.getMessage());
		}
	}

	/**
	 * Stops refreshing the game lists and sends nothing for a non-positive amount. With too little
	 * balance it switches to GAME_WAITING, remembers the amount and opens the deposit dialog on
	 * the UI thread. Otherwise it sets the opponent, shows the 10-second waiting overlay and sends
	 * NEW_GAME_REQUEST with our own ID under "opponent_id".
	 */
	public static void sendGameRequest(String opponent, int amount, boolean fromNotification) {
		Utils.log("sendGameRequest()");
		CommonGameFunctions.stopRefreshingGameLists();
		if (amount <= 0) {
			Utils.logE("Not sending game request - > amount too low");
			return;
		}
		if (Statistics.getBalance() < Utils.getRequiredBalance(amount)) {
			LandadexScreen.setScreen(ScreenType.GAME_WAITING);
			MainMenuFunctions.showMessage("Cannot send game request, you have insufficient balance.", null);
			MainMenuFunctions.waitingAmount = amount;
			MainMenuFunctions.waitingForDeposit = true;
			LandadexScreen.gs.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					MainMenuFunctions.showDepositDialog(amount);
				}
			});
			return;
		}
		canAutoAcceptGame = true;
		// Cancels any 9-second timer left by showGameRequestPrompt. Without this, that timer's
		// abortGame(false) would find the GAME_REQUEST screen set by showWaitingScreen and close
		// this new request.
		if (requestTimer != null) {
			requestTimer.cancel();
		}
		setOpponent(opponent);
		showWaitingScreen(null);
		try {
			JSONObject object = new JSONObject();
			object.put("serverAction", 4);
			object.put("action", ClientAction.NEW_GAME_REQUEST);
			object.put("avatar", Statistics.getAvatar());
			object.put("betAmount", amount);
			object.put("opponent_id", Statistics.getID());
			object.put("opponent_version", Utils.getVersionCode(LandadexScreen.gs));
			object.put("from_notification", fromNotification);
			sendMessage(object, true);
		} catch (JSONException e) {
			Utils.logE("Error sending game request " + e.getMessage(), true);
		}
	}

	/**
	 * HTTP fallback for a message still unacknowledged past httpMessageThreshold. The same JSON
	 * object, encrypted under "data", is stored in message.message and posted. Success or failure
	 * is only logged; the entry stays in pendingAcknowledgement, so websocket resends continue
	 * until acknowledgement or 30 seconds.
	 */
	private static void sendHTTPMessage(NetworkMessage message) {
		Utils.log("*** sendHTTPMessage() ***");
		log("info", "sendHTTPMessage");
		try {
			JSONObject encrypted = new JSONObject();
			message.json.put("s", "");
			encrypted.put("data", Utils.getEncrypted(message.json.toString()));
			message.message = encrypted.toString();
			retrofit2.Call<NetworkMessage> call = APIClient.getClient(Constants.getPlainServerUrl()).create(APIInterface.class).createMessage(message);
			Utils.logE(call.request().url().toString());
			Utils.log(new Gson().toJson(message));
			call.enqueue(new retrofit2.Callback<NetworkMessage>() {

				@Override
				public void onFailure(retrofit2.Call<NetworkMessage> call, Throwable t) {
					Utils.logE("onFailure() -> ws fallback");
					log("error", "Failed to send http message -> " + t.getMessage());
				}

				@Override
				public void onResponse(retrofit2.Call<NetworkMessage> call, retrofit2.Response<NetworkMessage> response) {
					Utils.log("WS Fallback onResponse() -> " + response.code());
					if (response.isSuccessful()) {
						log("info", "Successful http message");
					} else {
						log("error", "Failed to send http message");
					}
				}
			});
		} catch (Exception e) {
			Utils.logE("Error sending http fallback message -> " + e.getMessage());
		}
	}

	/**
	 * Nothing is sent without a stored email. serverAction 4 moves whose action is PICK_CARD,
	 * PLAY_CARD or MY_TURN are buffered without serverAction and switch_turn. Only a move with
	 * switch_turn 1 sends the buffer as one BATCH_PLAY. For example, a PICK_CARD with switch_turn
	 * 0 is held, and a later PLAY_CARD with switch_turn 1 sends batch [pick, play] and empties the
	 * buffer.
	 */
	public static void sendMessage(JSONObject message, boolean log) {
		if (TextUtils.isEmpty(Statistics.getEmail())) {
			log("warning", "Not sending message, No email account found");
			return;
		}
		/**
		 * Used to handle the bulk play messaging
		 */
		try {
			int serverAction = message.optInt("serverAction", 0);
			int action = message.optInt("action", 0);
			if (serverAction == 4 && (action == ClientAction.PICK_CARD || action == ClientAction.PLAY_CARD || action == ClientAction.MY_TURN)) {
				if (pendingGamePlayBatch == null) {
					pendingGamePlayBatch = new ArrayList<JSONObject>();
				}
				int switchTurn = message.optInt("switch_turn", 0);
				message.remove("serverAction");
				message.remove("switch_turn");
				pendingGamePlayBatch.add(message);
				if (switchTurn != 1) {
					return;
				}
				message = new JSONObject();
				message.put("action", ClientAction.BATCH_PLAY);
				message.put("serverAction", 4);
				message.put("switch_turn", 1);
				JSONArray batch = new JSONArray();
				for (JSONObject object : pendingGamePlayBatch) {
					batch.put(object);
				}
				message.put("batch", batch);
				pendingGamePlayBatch.clear();
				action = ClientAction.BATCH_PLAY;
			}
			// Only the outer message gets these identity fields. Moves inside a batch stay as they
			// were buffered.
			message.put("nickname", Statistics.getNickname());
			if (!message.has("opponent")) {
				message.put("opponent", getOpponent());
			}
			message.put("email", Statistics.getEmail());
			message.put("version", Utils.getVersionCode(LandadexScreen.gs));
			message.put("source", "android");
			message.put("device_name", DeviceName.getDeviceName());
			message.put("device_id", Settings.Secure.getString(LandadexScreen.gs.getContentResolver(), Settings.Secure.ANDROID_ID));
			message.put("id", Statistics.getID());
			message.put("token", Prefs.getString("token", ""));
			message.put("sent", System.currentTimeMillis());
			message.put("first_time", Prefs.getBoolean("first_time_registration", true));
			message.put("ltp", GameFunctions.lastTouchPoint);
			if (!message.has("betAmount")) {
				// switch_turn remains only on a BATCH_PLAY built above, so batches carry the
				// in-game amount and other requests carry the stored current game amount, unless a
				// betAmount was set already.
				if (message.has("switch_turn")) {
					message.put("betAmount", GameFunctions.currentAmount);
				} else {
					message.put("betAmount", Statistics.getCurrentGameAmount());
				}
			}
			if (!message.has("game_id") && GameFunctions.gameId != 0) {
				message.put("game_id", GameFunctions.gameId);
			}
			// A fresh uuid is always generated but written only when the message has none.
			// Acknowledged game messages and game logs keep their own uuid.
			String uuid = UUID.randomUUID().toString();
			if (!message.has("uuid")) {
				message.put("uuid", uuid);
			}
			// Only serverAction 2 and BATCH_PLAY messages wait for acknowledgement. A BATCH_PLAY
			// is built fresh, so its map key is always the uuid written into it.
			if (serverAction == 2 || action == ClientAction.BATCH_PLAY) {
				if (pendingAcknowledgement == null) {
					pendingAcknowledgement = new ConcurrentHashMap<String, NetworkMessage>();
				}
				NetworkMessage networkMessage = new NetworkMessage();
				networkMessage.uuid = uuid;
				networkMessage.sent = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
				networkMessage.from = Statistics.getNickname();
				networkMessage.to = getOpponent();
				networkMessage.json = message;
				pendingAcknowledgement.put(uuid, networkMessage);
			}
			sendTextMessage(message, false);
		} catch (JSONException e) {
			Utils.logE("sendMessage() Error " + e.getMessage());
			log("error", "Error in sendMessage() -> " + e.getMessage());
		}
	}

	/**
	 * Synchronized on the class together with flushMessageQueue. When the socket is not open, it
	 * starts connecting and queues the message instead of sending it. Messages that are not
	 * serverAction 4 replace queued entries with the same serverAction; serverAction 4 messages
	 * replace queued entries with the same action. For example, a second queued NEW_GAME_REQUEST
	 * leaves only the newest one.
	 */
	private static synchronized void sendTextMessage(JSONObject object, boolean resending) {
		Utils.log("Sending -> " + object);
		int serverAction = object.optInt("serverAction", -1);
		int action = object.optInt("action", -1);
		if (getWebsocketState() != WebSocketState.OPEN) {
			Utils.logE("addMessageToQueue() -> " + object);
			initializeConnection();
			if (messageQueue == null) {
				messageQueue = new ArrayList<JSONObject>();
			}
			/**
			 * Check if we have any duplicate of what we are trying to send and
			 * remove it. The most recent will be sent when the connection comes
			 * back.
			 */
			int size = messageQueue.size();
			if (size > 0) {
				Iterator<JSONObject> iterator = messageQueue.iterator();
				while (iterator.hasNext()) {
					JSONObject jsonObject = iterator.next();
					int sendingAction = jsonObject.optInt("action", -1);
					int sendingServerAction = jsonObject.optInt("serverAction", -1);
					if (serverAction != 4) {
						if (sendingServerAction == serverAction) {
							iterator.remove();
						}
					} else {
						if (sendingAction == action) {
							iterator.remove();
						}
					}
				}
			}
			messageQueue.add(object);
			log("queueing", object);
			return;
		}
		if (resending) {
			log("resending", object);
		} else {
			log("sent", object);
		}
		// The JSON text is encrypted and sent as {"data": ...}. A send error is only logged and
		// the message is not queued again; tracked messages are resent from pendingAcknowledgement
		// instead.
		try {
			JSONObject encrypted = new JSONObject();
			encrypted.put("data", Utils.getEncrypted(object.toString()));
			websocket.sendText(encrypted.toString());
		} catch (Exception e) {
			Utils.logE("Error while sending text message -> " + e.getMessage(), true);
		}
	}

	public static void setOpponent(String opponent) {
		NetworkFunctions.opponent = opponent;
	}

	/**
	 * A positive "error" shows the server's message. Otherwise it saves the player object, shows
	 * the new balance and returns to the main menu unless a game is on.
	 */
	public static void shareCreditResponse(final JSONObject object) {
		try {
			if ((LandadexScreen.getScreen() == ScreenType.MAIN_MENU || LandadexScreen.getScreen() == ScreenType.GAME_WAITING)
					&& MainMenuFunctions.currentDialog != null && MainMenuFunctions.currentDialog.isShowing()) {
				MainMenuFunctions.currentDialog.dismiss();
			}
			int error = object.optInt("error", 0);
			if (error > 0) {
				String message = object.optString("message", "Error sending credit");
				MainMenuFunctions.showMessage(message, null);
			} else {
				Statistics.savePlayerObject(object.getJSONObject("player"));
				MainMenuFunctions.showMessage("Credit sent. Your account balance is UGX " + Utils.getFormattedPrice(Statistics.getBalance()), null);
				if (LandadexScreen.getScreen() != ScreenType.INGAME) {
					MainMenuFunctions.showMainMenu();
				}
				LandadexScreen.mFirebaseAnalytics.logEvent("send_credit", null);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * While in game, a decline from anyone other than the current opponent is ignored. Otherwise
	 * it switches to the DECLINE screen and shows an overlay whose OK button returns to the online
	 * players list.
	 */
	public static void showDeclineMessage(JSONObject object) {
		String nickname = object.optString("nickname", "");
		try {
			if (LandadexScreen.getScreen() == ScreenType.INGAME && !getOpponent().equalsIgnoreCase(nickname)) {
				log("warning", "Not showing decline message -> already in game");
				return;
			}
		} catch (Exception e) {
			Utils.logE("Failed to process declined request -> " + e.getMessage());
		}
		LandadexScreen.setScreen(ScreenType.DECLINE);
		CommonGameFunctions.initializePauseScene();
		Sprite sprite = new Sprite(400, 240, ResourceManager.messageBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
		LandadexScreen.pauseScene.attachChild(sprite);
		sprite.setScale(0.75f);
		String message = "\"" + nickname + "\" can't play right now";
		Text text = new Text(400, 300, ResourceManager.white24, message, LandadexScreen.vertexBufferObjectManager);
		text.setScale(0.8f);
		LandadexScreen.pauseScene.attachChild(text);
		Text ok = new Text(400, 180, ResourceManager.gameOverLostTitleFont, "OK", LandadexScreen.vertexBufferObjectManager) {

			@Override
			public boolean onAreaTouched(TouchEvent event, float xs, float ys) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN -> {
						this.setAlpha(0.5f);
					}
					case MotionEvent.ACTION_UP -> {
						LandadexScreen.playSound(ResourceManager.menuSelectionSound);
						this.setAlpha(1);
						CommonGameFunctions.hidePauseScene();
						CommonGameFunctions.showOnlinePlayersScreen(GameFunctions.currentAmount);
					}
					default -> {
					}
				}
				return true;
			}
		};
		LandadexScreen.pauseScene.attachChild(ok);
		LandadexScreen.pauseScene.registerTouchArea(ok);
		CommonGameFunctions.showPauseScene();
	}

	/**
	 * The message word-wraps within 440 units. EXIT closes the overlay and also returns to the
	 * players list when the server set "abort" or no game is on screen. In game without "abort",
	 * only the overlay closes.
	 */
	public static void showGameError(JSONObject object) {
		CommonGameFunctions.initializePauseScene();
		Sprite sprite = new Sprite(400, 240, ResourceManager.messageBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
		LandadexScreen.pauseScene.attachChild(sprite);
		sprite.setScale(0.75f);
		String message = object.optString("errorMessage", "An error has occurred, please try again later");
		boolean abort = object.optBoolean("abort", false);
		TextOptions textOptions = new TextOptions(AutoWrap.WORDS, 440, HorizontalAlign.CENTER, 0);
		Text text = new Text(400, 300, ResourceManager.white24, message, textOptions, LandadexScreen.vertexBufferObjectManager);
		LandadexScreen.pauseScene.attachChild(text);
		Text ok = new Text(400, 180, ResourceManager.gameOverLostTitleFont, "EXIT", LandadexScreen.vertexBufferObjectManager) {

			@Override
			public boolean onAreaTouched(TouchEvent event, float xs, float ys) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN -> {
						this.setAlpha(0.5f);
					}
					case MotionEvent.ACTION_UP -> {
						LandadexScreen.playSound(ResourceManager.menuSelectionSound);
						this.setAlpha(1);
						CommonGameFunctions.hidePauseScene();
						if (abort || LandadexScreen.getScreen() != ScreenType.INGAME) {
							CommonGameFunctions.showOnlinePlayersScreen(GameFunctions.currentAmount);
						}
					}
					default -> {
					}
				}
				return true;
			}
		};
		LandadexScreen.pauseScene.attachChild(ok);
		LandadexScreen.pauseScene.registerTouchArea(ok);
		CommonGameFunctions.showPauseScene();
	}

	/**
	 * Requests are dropped without reply while the activity is hidden or still initializing. In
	 * game, a request is declined unless it comes from the current opponent, which is ignored. A
	 * zero amount or too little balance is declined. On a GAME_REQUEST screen, another player is
	 * declined, and a request from our own pending opponent may be auto-accepted. Otherwise the
	 * YES/NO prompt opens.
	 */
	public static void showGameRequestPrompt(final JSONObject object) {
		Utils.log("showGameRequestPrompt()");
		if (!LandadexScreen.isActivityVisible || LandadexScreen.getScreen() == ScreenType.INITIALIZATION) {
			Utils.logE("Game is not visible -> not showing request");
			return;
		}
		final String nickname = object.optString("nickname", "");
		if (LandadexScreen.getScreen() == ScreenType.INGAME) {
			if (!getOpponent().equalsIgnoreCase(nickname)) {
				sendDeclineMessage(nickname, "ingame_with_another");
			}
			return;
		}
		int amount = object.optInt("betAmount", 0);
		boolean fromNotification = object.optBoolean("from_notification", false);
		if (amount <= 0) {
			sendDeclineMessage(nickname, "game_amount_zero");
		} else {
			if (Statistics.getBalance() < Utils.getRequiredBalance(amount)) {
				sendDeclineMessage(nickname, "insufficient_balance");
				return;
			}
			if (LandadexScreen.getScreen() == ScreenType.GAME_REQUEST) {
				if (!getOpponent().equalsIgnoreCase(nickname)) {
					sendDeclineMessage(nickname, "in_game_request_with_another");
				} else {
					// Mutual requests: if "alice" and "bob" request each other,
					// "alice".compareToIgnoreCase("bob") is negative, so alice accepts and bob's
					// client waits. A request from a notification is accepted regardless of order.
					// Auto-accept is off while an incoming prompt is showing.
					if (canAutoAcceptGame) {
						/**
						 * When two players request each other, the player whose
						 * nickname sorts first accepts, unless the request came
						 * from a notification
						 */
						if (Statistics.getNickname().compareToIgnoreCase(nickname) < 0 || fromNotification) {
							if (LandadexScreen.isActivityVisible) {
								GameFunctions.acceptGame(object, true);
								if (fromNotification) {
									LandadexScreen.mFirebaseAnalytics.logEvent("game_from_notification", null);
								}
							}
						}
					}
				}
				return;
			}
			LandadexScreen.setScreen(ScreenType.GAME_REQUEST);
			canAutoAcceptGame = false;
			try {
				if (requestTimer != null) {
					requestTimer.cancel();
				}
				// After 9 seconds abortGame(false) runs. It does nothing if the screen has already
				// left GAME_REQUEST.
				requestTimer = new Timer();
				requestTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						abortGame(false);
						requestTimer.cancel();
					}
				}, TimeUnit.SECONDS.toMillis(9));
			} catch (Exception ex) {
				Utils.logE("Error starting game request timer -> " + ex.getMessage());
			}
			setOpponent(nickname);
			LandadexScreen.playSound(ResourceManager.networkTurnSound);
			LandadexScreen.vibratePhone(1000);
			CommonGameFunctions.initializePauseScene();
			Sprite sprite = new Sprite(400, 240, ResourceManager.messageBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
			LandadexScreen.pauseScene.attachChild(sprite);
			sprite.setScale(0.75f);
			// The nickname is passed through Html.fromHtml and the amount is formatted for
			// display.
			String message = "\"" + Html.fromHtml(nickname) + "\" would like to play for UGX " + Utils.getFormattedPrice(amount);
			Text text = new Text(400, 320, ResourceManager.white24, message, LandadexScreen.vertexBufferObjectManager);
			text.setScale(0.8f);
			LandadexScreen.pauseScene.attachChild(text);
			Text acceptText = new Text(400, 290, ResourceManager.white24, "Do you accept?", LandadexScreen.vertexBufferObjectManager);
			acceptText.setScale(0.8f);
			LandadexScreen.pauseScene.attachChild(acceptText);
			Text warningText = new Text(400, 150, ResourceManager.redFontSmall, "** You always have ONLY 15 seconds to make a move. Otherwise you LOOSE **", LandadexScreen.vertexBufferObjectManager);
			warningText.setScale(0.8f);
			LandadexScreen.pauseScene.attachChild(warningText);
			Text no = new Text(500, 220, ResourceManager.gameOverLostTitleFont, "NO", LandadexScreen.vertexBufferObjectManager) {

				@Override
				public boolean onAreaTouched(TouchEvent event, float xs, float ys) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN -> {
							this.setAlpha(0.5f);
						}
						case MotionEvent.ACTION_UP -> {
							LandadexScreen.playSound(ResourceManager.menuSelectionSound);
							this.setAlpha(1);
							// Declines with reason "user_declined" and returns to the online
							// players list.
							sendDeclineMessage(nickname, "user_declined");
							CommonGameFunctions.showOnlinePlayersScreen(GameFunctions.currentAmount);
						}
						default -> {
						}
					}
					return true;
				}
			};
			LandadexScreen.pauseScene.attachChild(no);
			LandadexScreen.pauseScene.registerTouchArea(no);
			Text yes = new Text(300, 220, ResourceManager.gameOverWinTitleFont, "YES", LandadexScreen.vertexBufferObjectManager) {

				@Override
				public boolean onAreaTouched(TouchEvent event, float xs, float ys) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN -> {
							this.setAlpha(0.5f);
						}
						case MotionEvent.ACTION_UP -> {
							LandadexScreen.playSound(ResourceManager.menuSelectionSound);
							this.setAlpha(1);
							// Accepts using the original request object.
							GameFunctions.acceptGame(object, true);
						}
						default -> {
						}
					}
					return true;
				}
			};
			LandadexScreen.pauseScene.attachChild(yes);
			LandadexScreen.pauseScene.registerTouchArea(yes);
			CommonGameFunctions.showPauseScene();
		}
	}

	/**
	 * Shows the outgoing-request overlay and starts a thread that counts down from 10. The loop
	 * runs while time remains, the screen is GAME_REQUEST and this thread is still the current
	 * waitingThread. A newer waiting screen therefore retires the old thread, which then skips its
	 * abort. A screen change also stops the countdown without aborting.
	 */
	public static void showWaitingScreen(String message) {
		LandadexScreen.setScreen(ScreenType.GAME_REQUEST);
		CommonGameFunctions.initializePauseScene();
		Sprite sprite = new Sprite(400, 240, ResourceManager.messageBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
		LandadexScreen.pauseScene.attachChild(sprite);
		sprite.setScale(0.75f);
		if (TextUtils.isEmpty(message)) {
			message = "Waiting for \"" + getOpponent() + "\" to accept game";
		}
		Text text = new Text(400, 300, ResourceManager.white24, message, LandadexScreen.vertexBufferObjectManager);
		text.setScale(0.8f);
		LandadexScreen.pauseScene.attachChild(text);
		Text warningText = new Text(400, 150, ResourceManager.redFontSmall, "** You always have ONLY 15 seconds to make a move. Otherwise you LOOSE **", LandadexScreen.vertexBufferObjectManager);
		warningText.setScale(0.8f);
		LandadexScreen.pauseScene.attachChild(warningText);
		// Reset before the new thread starts. The old thread also reads this shared counter but
		// exits its loop because it is no longer the current waitingThread.
		countdowntime = 10;
		countdownText = new Text(400, 220, ResourceManager.gameOverLostTitleFont, Integer.toString(countdowntime), LandadexScreen.vertexBufferObjectManager);
		LandadexScreen.pauseScene.attachChild(countdownText);
		CommonGameFunctions.showPauseScene();

		waitingThread = new Thread(() -> {
			while (countdowntime > 0 && LandadexScreen.getScreen() == ScreenType.GAME_REQUEST && waitingThread == Thread.currentThread()) {
				countdownText.setText(Integer.toString(countdowntime));
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				countdowntime--;
			}
			// Reached with zero only after about ten one-second steps. It logs an expired request
			// and returns to the players list through abortGame(false).
			if (countdowntime <= 0 && waitingThread == Thread.currentThread()) {
				Bundle bundle = new Bundle();
				bundle.putString("reason", "expired_countdown");
				LandadexScreen.mFirebaseAnalytics.logEvent("failed_request", bundle);
				abortGame(false);
			}
		});
		waitingThread.start();
	}

	/**
	 * Sets flushOnConnection so that, if the socket is closed, onConnected flushes the queued
	 * sign-in even though register may skip for lack of a token.
	 */
	public static void signIn(String auth_code, String name) {
		try {
			flushOnConnection = true;
			JSONObject object = new JSONObject();
			object.put("serverAction", 42);
			object.put("auth_code", auth_code);
			object.put("name", name);
			sendMessage(object, true);
		} catch (Exception e) {
			Utils.logE("Exception signing to server: " + e.getMessage());
		}
	}

	/**
	 * JSON Response for Sign In
	 *
	 * @param object
	 */
	private static void signInResponse(JSONObject object) {
		// Only an "error" of exactly 1 counts as failure and shows the message. Any other value
		// takes the success path: save the player, register, show the main menu, and show the
		// free-credit popup when balance and loan balance are both 500.
		try {
			int error = object.optInt("error", 0);
			if (error == 1) {
				CommonGameFunctions.showPopupNotification(object.optString("message", "An error has occurred. Please try again."), true);
			} else {
				JSONObject player = object.getJSONObject("player");
				Statistics.savePlayerObject(player);
				register();
				MainMenuFunctions.showMainMenu();
				int balance = player.optInt("balance", 0);
				int loanBalance = player.optInt("loan_balance", 0);
				if (balance == 500 && loanBalance == 500) {
					CommonGameFunctions.showPopupNotification(object.optString("message", "You have received free UGX 500. Now go make more!!!"), true);
				}
			}
		} catch (Exception e) {
			Utils.logE("Failed to process sign in response -> " + e.getMessage());
		}
	}

	/**
	 * Reports our ID, the current game id, the carrier name and the network speed over HTTP. The
	 * response is only logged.
	 */
	public static void updateGameMeta() {
		APIClient.getClient(Constants.getPlainServerUrl()).create(APIInterface.class).updateGameMeta(Statistics.getID(), GameFunctions.gameId, Connectivity.getCarrierName(LandadexScreen.gs), Connectivity.getNetworkSpeed(LandadexScreen.gs)).enqueue(new retrofit2.Callback<String>() {

			@Override
			public void onFailure(retrofit2.Call<String> call, Throwable t) {
				Utils.logE("onFailure() -> " + t.getMessage());
			}

			@Override
			public void onResponse(retrofit2.Call<String> call, retrofit2.Response<String> response) {
				Utils.log("Update game meta response -> " + response.code());
			}
		});
	}

	/**
	 * Keeps the PIN in tempPin before sending. "register" is added only when signing up.
	 */
	public static void verifyPIN(String pin, boolean signingup) {
		Utils.logE("verifyPIN()");
		try {
			NetworkFunctions.tempPin = pin;
			JSONObject object = new JSONObject();
			object.put("serverAction", 26);
			object.put("pin", pin);
			if (signingup)
				object.put("register", 1);
			sendMessage(object, true);
		} catch (JSONException e) {
			Utils.logE("Exception while verifying PIN: " + e.getMessage());
		}
	}

	/**
	 * Read by the websocket listener in onConnected.
	 */
	static boolean getFlushOnConnection() {
		return flushOnConnection;
	}

	/**
	 * Lets the websocket listener reach the private flushMessageQueue.
	 */
	static void flushMessagesOnConnect() {
		flushMessageQueue();
	}

	/**
	 * Stores a compact entry only when logs_batch is positive. Acknowledgements are dropped unless
	 * their logging is enabled, and noisy kinds are always dropped: online player results,
	 * serverAction 12, chat, game log responses, serverAction 35 and serverAction 5. Only the
	 * listed fields are copied; "uuid" is copied only when acknowledgement logging is on. A field
	 * of an unexpected type throws, and that entry is skipped.
	 */
	public static void log(String type, JSONObject message) {
		if (Prefs.getInt("logs_batch", 50) <= 0) {
			return;
		}
		try {
			JSONObject object = new JSONObject();
			int action = message.optInt("action");
			int serverAction = message.optInt("serverAction");
			if (action == ClientAction.MESSAGE_ACKNOWLEDGED && !Prefs.getBoolean("log_message_acknowledgements", false)) {
				return;
			}
			if (action == ClientAction.ONLINE_PLAYERS_RESULTS || serverAction == 12 || action == ClientAction.CHAT_MESSAGE || action == ClientAction.GAME_LOG_RESPONSE || serverAction == 35 || serverAction == 5) {
				return;
			}
			if (message.has("action")) {
				object.put("action", message.getInt("action"));
			}
			if (message.has("game_id")) {
				object.put("game_id", message.getInt("game_id"));
			}
			if (message.has("serverAction")) {
				object.put("serverAction", message.getInt("serverAction"));
			}
			if (message.has("stop_timer")) {
				object.put("stop_timer", message.getInt("stop_timer"));
			}
			if (message.has("card")) {
				object.put("card", message.getString("card"));
			}
			if (message.has("color")) {
				object.put("color", message.getString("color"));
			}
			if (message.has("nickname")) {
				object.put("nickname", message.getString("nickname"));
			}
			if (message.has("opponent")) {
				object.put("opponent", message.getString("opponent"));
			}
			if (message.has("batch")) {
				object.put("batch", message.getJSONArray("batch"));
			}
			if (message.has("source")) {
				object.put("source", message.getString("source"));
			}
			if (message.has("uuid") && Prefs.getBoolean("log_message_acknowledgements", false)) {
				object.put("uuid", message.getString("uuid"));
			}
			if (message.has("message")) {
				object.put("message", message.getString("message"));
			}
			if (message.has("errorMessage")) {
				object.put("errorMessage", message.getString("errorMessage"));
			}
			if (message.has("version")) {
				object.put("version", message.getInt("version"));
			}
			if (message.has("whoWon")) {
				object.put("whoWon", message.getInt("whoWon"));
			}
			Log log = new Log();
			log.type = type;
			// Shifted to server time using serverTimeOffset. With an offset of 500, a local
			// 1,000,500 is stored as 1,000,000.
			log.created = System.currentTimeMillis() - serverTimeOffset;
			log.description = object.toString();
			log.gameId = GameFunctions.gameId;
			log.save();
		} catch (Exception e) {
			Utils.logE("Error putting json log " + e.getMessage());
		}
	}
}
