/*
 * Handles the client's traffic with the game server. Request helpers build JSON commands.
 * sendMessage stamps them with account, device and game fields and batches card plays.
 * sendTextMessage encrypts them and writes them to a WebSocket, holding them in messageQueue while
 * the socket is not open. Incoming WebSocket text and messages fetched over HTTP both go through
 * processMessage, which decrypts, acknowledges and de-duplicates game-critical actions, then hands
 * each action to a handler that updates stored player data, preferences or the scene. Unconfirmed
 * batch plays and new-game messages wait in pendingAcknowledgement, where
 * processPendingMessageAcknowledgements resends, escalates to HTTP or drops them by age.
 */
package com.zendeto.landadex;

import static com.zendeto.landadex.LandadexScreen.isActivityVisible;
import static com.zendeto.landadex.LandadexScreen.pauseScene;
import static com.zendeto.landadex.LandadexScreen.playSound;
import static com.zendeto.landadex.LandadexScreen.vertexBufferObjectManager;
import static com.zendeto.landadex.LandadexScreen.vibratePhone;
import static com.zendeto.landadex.ResourceManager.gameOverLostTitleFont;
import static com.zendeto.landadex.ResourceManager.gameOverWinTitleFont;
import static com.zendeto.landadex.ResourceManager.menuSelectionSound;
import static com.zendeto.landadex.ResourceManager.messageBackgroundTextureRegion;
import static com.zendeto.landadex.ResourceManager.networkTurnSound;
import static com.zendeto.landadex.ResourceManager.redFontSmall;
import static com.zendeto.landadex.ResourceManager.white24;

import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;

import com.zendeto.landadex.ingame.GameFunctions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.jaredrummler.android.device.DeviceName;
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
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.AutoWrap;
import org.andengine.entity.text.Text;
import org.andengine.entity.text.TextOptions;
import org.andengine.input.touch.TouchEvent;
import org.andengine.util.adt.align.HorizontalAlign;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NetworkFunctions {
     /**
      * All three are in milliseconds. lastPingReceived is refreshed by ping and pong frames and
      * reset by checkIfConnectionAlive. lastMessageReceived is set when a new tracked game message
      * is processed, and it drives the HTTP polling in processPendingMessageAcknowledgements.
      * serverTimeOffset is local time minus the server time sent at registration, and it is
      * subtracted from log timestamps.
      */
     public static long lastPingReceived, lastMessageReceived, serverTimeOffset;
    /**
     * These defaults match the defaults of the saved preferences, and refreshServerSettings
     * overwrites them. Zero or less disables checkIfConnectionAlive.
     */
    private static int connectionDeadThreshold = 15;
    /**
     * Connect timeout in milliseconds, passed to createSocket, so a change only affects the next
     * socket created.
     */
    private static int connectionTimeout = 3000;
    /**
     * Seconds a tracked message may stay unacknowledged before an HTTP copy is also posted, and
     * seconds of silence on the remote player's turn before an HTTP poll; zero or less disables
     * the HTTP copy but not the poll comparison.
     */
    private static int httpMessageThreshold = 10;
    /**
     * Ping interval in seconds, converted to milliseconds when a socket is created; pong replies
     * to these pings count as liveness.
     */
    private static int pingInterval = 3;

    /**
     * The thread's identity works as a cancellation token: a countdown loop keeps running only
     * while this field still points at its own thread, so assigning a new thread ends the old one.
     */
    public static Thread waitingThread;
    /**
     * Seconds left on the challenger's waiting countdown; reset to 10 by showWaitingScreen and
     * decremented once a second by waitingThread.
     */
    public static int countdowntime = 10;
    /**
     * Set back to true by abortGame and sendGameRequest, and set false once an incoming request
     * prompt is shown; showGameRequestPrompt reads it to decide whether a crossing request is
     * auto-accepted.
     */
    public static boolean canAutoAcceptGame = true;
    /**
     * Both maps are keyed by message uuid and created lazily. pendingAcknowledgement holds
     * outgoing messages awaiting the server's MESSAGE_ACKNOWLEDGED, and processedMessages holds
     * incoming tracked messages already handled, stamped in seconds. They are concurrent maps
     * because entries are removed while the maps are iterated.
     */
    public static ConcurrentHashMap<String, NetworkMessage> pendingAcknowledgement, processedMessages;
    /**
     * messageQueue holds outgoing messages while the socket is not open and is emptied by
     * flushMessageQueue. pendingGamePlayBatch collects relayed card plays until a play with
     * switch_turn set closes the batch.
     */
    public static ArrayList<JSONObject> messageQueue, pendingGamePlayBatch;
    public static WebSocket websocket;
    /**
     * The countdown number on the waiting screen, rewritten each second by waitingThread.
     */
    static Text countdownText;
    /**
     * isManualDisconnectionEnabled comes from server settings. isConnected is the last reported
     * liveness, and it only changes inside connectionStateChanged. flushOnConnection is set by
     * signIn and cleared in onConnected.
     */
    private static boolean isManualDisconnectionEnabled, isConnected, flushOnConnection;
    private static String opponent = "";
    /**
     * Set when a connection attempt starts and cleared on the first state change or when socket
     * creation fails, so that overlapping calls to initializeConnection do not build a second
     * socket.
     */
    private static boolean pendingStateChange;
    /**
     * Timer that gives up on an incoming game request after 9 seconds; any earlier timer is
     * cancelled before a new request or prompt starts.
     */
    private static Timer requestTimer;
    /**
     * Log types parsed from the log_level preference and cached; null forces log to parse the
     * preference again.
     */
    private static ArrayList<String> logTypes;

    public static void abortGame(boolean notifyOpponent) {
        // Only a pending request screen is torn down. The prompt timer, the waiting countdown and
        // a user tap can all call this, and once the screen has moved on, the later calls do
        // nothing.
        if(LandadexScreen.getScreen() != ScreenType.GAME_REQUEST) {
            return;
        }

        canAutoAcceptGame = true;
        Utils.logE("abortGame()");
        CommonGameFunctions.showOnlinePlayersScreen(GameFunctions.currentAmount);
        // The abort is relayed through SEND_TO_OTHER; sendMessage adds the recipient from
        // getOpponent because no opponent key is set here.
        if (notifyOpponent) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", ClientAction.ABORT_GAME);
                jsonObject.put("serverAction", ServerAction.SEND_TO_OTHER);
                sendMessage(jsonObject, true);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Confirms a received tracked message by its uuid and game_id. The log method drops outgoing
     * MESSAGE_ACKNOWLEDGED messages, so these confirmations never reach the local log.
     */
    private static void acknowledgeServerMessage(String uuid, int game_id) {
        try {
            JSONObject json = new JSONObject();
            json.put("serverAction", ServerAction.MESSAGE_ACKNOWLEDGED);
            json.put("game_id", game_id);
            json.put("uuid", uuid);
            sendMessage(json, true);
        } catch (Exception e) {
            Utils.logE("Exception while sending message acknowledgement: " + e.getMessage(), true);
        }
    }

    /**
     * Sends both the stored and the requested nickname; processMessage routes
     * NICKNAME_CHANGE_RESPONSE to changeNicknameResponse.
     */
    public static void changeNickname(String new_name) {
        try {
            JSONObject json = new JSONObject();
            json.put("serverAction", ServerAction.CHANGE_NICKNAME);
            json.put("oldNickname", Statistics.getNickname());
            json.put("newNickname", new_name);
            sendMessage(json, true);
        } catch (Exception e) {
            Utils.logE("Error changing nickname -> " + e.getMessage());
        }
    }

    private static void changeNicknameResponse(JSONObject jsonObject) {
        LandadexScreen.mFirebaseAnalytics.logEvent("nickname_change", null);
        // Posted to the UI thread because it edits dialog views. Only the presence of an error key
        // matters: with one, the dialog stays open with a message; without one, the dialog closes
        // and the returned player, if any, is saved.
        LandadexScreen.gs.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (jsonObject.has("error")) {
                    LoadingGameScreen.currentAQuery.id(R.id.txt_error).text("Nickname has already been taken").visible();
                } else {
                    LoadingGameScreen.currentDialog.dismiss();
                    try {
                        if (jsonObject.has("player")) {
                            Statistics.savePlayerObject(jsonObject.getJSONObject("player"));
                        }
                    } catch (Exception e) {
                        Utils.logE("Error saving player after nickname change -> " + e.getMessage());
                    }

                    // While a game is running, the settings screen is not pushed over it.
                    if(LandadexScreen.getScreen() != ScreenType.INGAME) {
                        CommonGameFunctions.showSettingsScreen();
                    }
                }
            }
        });
    }

    public static void changePhone(String phone, String code) {
        try {
            JSONObject json = new JSONObject();
            json.put("serverAction", ServerAction.CHANGE_PHONE);
            json.put("phone", phone);

            // TextUtils.isEmpty treats null and "" alike, so a request without a code omits the
            // code key rather than sending an empty value.
            if (!TextUtils.isEmpty(code)) {
                json.put("code", code);
            }
            sendMessage(json, true);
        } catch (Exception e) {
            Utils.logE("Exception pairing: " + e.getMessage());
        }
    }

    public static void checkIfConnectionAlive() {
        // Example with the default 15: the limit is 15000 ms, so if the last ping arrived at time
        // 0, a call at 15000 ms or later declares the connection dead.
        if (connectionDeadThreshold <= 0) return;

        long deadThresholdMillis = TimeUnit.SECONDS.toMillis(connectionDeadThreshold);
        if (System.currentTimeMillis() - lastPingReceived >= deadThresholdMillis) {
            Utils.logE("Connection dead - no ping in " + connectionDeadThreshold + "s", true);
            // Resetting the timestamp restarts the window, so the warning and the disconnect
            // happen at most once per threshold period instead of on every call.
            lastPingReceived = System.currentTimeMillis();

            // The socket is only forced closed when it is still open and the server enabled manual
            // disconnection; the next sendTextMessage then starts a new connection because the
            // state is no longer OPEN.
            if (getWebsocketState() == WebSocketState.OPEN && isManualDisconnectionEnabled) {
                websocket.disconnect();
            }

            CommonGameFunctions.showNetworkWarning();
            connectionStateChanged(false);
        } else {
            connectionStateChanged(true);
        }
    }

    private static void connectionStateChanged(boolean isConnectionAlive) {
        // Log entries are written only on a real transition, but the in-game network icons below
        // are refreshed on every call, so they stay correct after the game scene is rebuilt.
        if (isConnectionAlive != isConnected) {
            isConnected = isConnectionAlive;
            if (isConnected) {
                log("info", "Connected to internet");
            } else {
                Utils.logE("Internet connection lost", true);
            }
        }

        if (LandadexScreen.getScreen() == ScreenType.INGAME) {
            CommonGameFunctions.networkOn.setVisible(isConnected);
            CommonGameFunctions.networkOff.setVisible(!isConnected);
        }
    }

    private static void currentGameResponse(JSONObject jsonObject) {
        // A current-game reply is ignored while already in a game; a game_id of 0 or a missing one
        // means there is no game to resume.
        if (LandadexScreen.getScreen() == ScreenType.INGAME) return;

        try {
            int game_id = jsonObject.optInt("game_id", 0);
            if (game_id == 0) return;

            // The join runs on the UI thread after a half-second Thread.sleep there; errors from
            // joinNetworkGame are logged, not rethrown.
            LandadexScreen.gs.runOnUiThread(() -> {
                try {
                    Thread.sleep(500);
                    GameFunctions.joinNetworkGame(jsonObject);
                } catch (Exception e1) {
                    Utils.logE("Error joining current game -> " + e1.getMessage());
                }
            });
        } catch (Exception ex) {
            Utils.logE("Error processing current game response -> " + ex.getMessage());
        }
    }

    public static void deposit(int amount) {
        try {
            JSONObject json = new JSONObject();
            json.put("serverAction", ServerAction.DEPOSIT_MONEY);
            json.put("amount", amount);
            sendMessage(json, true);
        } catch (Exception e) {
            Utils.logE("Exception depositing to server: " + e.getMessage());
        }
    }

    public static void depositResponse(JSONObject jsonObject) {
        try {
            // The deposit dialog is only closed on the screens that open it; in other screens a
            // showing dialog is left alone.
            if ((LandadexScreen.getScreen() == ScreenType.MAIN_MENU || LandadexScreen.getScreen() == ScreenType.GAME_WAITING) &&
                    MainMenuFunctions.currentDialog != null && MainMenuFunctions.currentDialog.isShowing()) {
                MainMenuFunctions.currentDialog.dismiss();
            }

            // getJSONObject throws when player is missing, which skips the analytics event and
            // only logs the error.
            Statistics.savePlayerObject(jsonObject.getJSONObject("player"));
            LandadexScreen.mFirebaseAnalytics.logEvent("deposit", null);
        } catch (Exception e) {
            Utils.logE("Error processing deposit response -> " + e.getMessage());
        }
    }

    /**
     * Package-level entry point used by the socket listener's onConnected.
     */
    static void flushQueue() {
        flushMessageQueue();
    }

    /**
     * Static synchronized, so it shares the class monitor with sendTextMessage and cannot
     * interleave with queuing or sending. Each entry is passed with resent set to true, so it is
     * logged as resending, and it is then removed through the iterator. A null queue means nothing
     * was ever queued.
     */
    private static synchronized void flushMessageQueue() {
        if (messageQueue == null) return;

        Utils.log("flushMessageQueue() -> " + messageQueue.size());
        log("info", "flushMessageQueue() -> " + messageQueue.size());
        Iterator<JSONObject> iterator = messageQueue.iterator();
        while (iterator.hasNext()) {
            JSONObject json = iterator.next();
            sendTextMessage(json, true);
            iterator.remove();
        }

        Utils.log("Flushed -> " + messageQueue.size());
    }

    public static void gameConclusionResponse(JSONObject jsonObject) {
        try {
            // Each ranking field is copied only when present, so absent keys keep the previously
            // stored value; values are stored as strings.
            JSONObject player = jsonObject.getJSONObject("player");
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

    private static void gameLogResponse(JSONObject jsonObject) {
        try {
            // log_id is read as an int and widened to long for the lookup; a missing id becomes 0
            // and normally finds no row, which is only logged.
            long log_id = jsonObject.optInt("log_id", 0);
            GameLog gameLog = GameLog.findById(GameLog.class, log_id);

            if (gameLog == null) {
                Utils.logE("Failed to delete game log -> " + log_id);
            } else {
                // Deleting the row confirms the upload started by sendGameLog, which put this
                // row's id into log_id.
                gameLog.delete();
            }
        } catch (Exception e) {
            Utils.logE("Error processing game log response -> " + e.getMessage());
        }
    }

    public static void getChampions() {
        try {
            JSONObject json = new JSONObject();
            json.put("serverAction", ServerAction.GET_CHAMPIONS);
            sendMessage(json, true);
        } catch (Exception e) {
            Utils.logE("Exception while getting champions" + e.getMessage());
        }
    }

    public static void getCurrentGame() {
        try {
            JSONObject json = new JSONObject();
            json.put("serverAction", ServerAction.GET_CURRENT_GAME);
            sendMessage(json, true);
        } catch (Exception e) {
            Utils.logE("Exception getting current game: " + e.getMessage());
        }
    }

    /**
     * processMessage hands the ONLINE_PLAYERS_RESULTS reply's players array to
     * CommonGameFunctions.loadOnlinePlayers.
     */
    public static void getGameList() {
        JSONObject json = new JSONObject();
        try {
            json.put("serverAction", ServerAction.GET_ONLINE_PLAYERS);
            sendMessage(json, true);
        } catch (JSONException e) {
            Utils.logE("Error fetching game lists " + e.getMessage());
        }
    }

    public static String getOpponent() {
        return opponent;
    }

    public static void getPendingHttpMessage() {
        // HTTP fallback for receiving, keyed by the stored nickname. It is triggered from
        // processPendingMessageAcknowledgements when it is the remote player's turn and nothing
        // has arrived for httpMessageThreshold seconds.
        Utils.log("** getPendingHttpMessage **");
        log("info", "** getPendingHttpMessage **");
        APIInterface service = APIClient.getClient(Constants.getPlainServerUrl()).create(APIInterface.class);
        Call<NetworkMessage> call = service.getPendingMessage(Statistics.getNickname());
        Utils.log(call.request().url().toString());
        call.enqueue(new Callback<NetworkMessage>() {
            @Override
            public void onFailure(Call<NetworkMessage> call, Throwable t) {
                Utils.logE("Failed to get http message -> " + t.getMessage(), true);
            }

            @Override
            public void onResponse(Call<NetworkMessage> call, Response<NetworkMessage> response) {
                Utils.log("HTTP message response -> " + response.code());
                log("info", "pending message response -> " + response.code());
                // A successful body's message goes through processMessage, the same path as
                // WebSocket text, so decryption, acknowledgement and duplicate checks apply
                // equally; an empty message is ignored.
                if (response.isSuccessful()) {
                    NetworkMessage message = response.body();
                    String encrypted_message = message.getPlainMessage();
                    if (!TextUtils.isEmpty(encrypted_message)) {
                        processMessage(encrypted_message);
                    }
                }
            }
        });
    }

    public static void getPlayerData() {
        try {
            JSONObject json = new JSONObject();
            json.put("serverAction", ServerAction.GET_PLAYER_DATA);
            sendMessage(json, true);
        } catch (Exception e) {
            Utils.logE("Exception while getting player data" + e.getMessage());
        }
    }

    public static void getStatement() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", Statistics.getID());
            // The statement is requested for the stored player id with at most 50 entries; the
            // analytics event is logged even when building the request fails.
            jsonObject.put("limit", 50);
            jsonObject.put("serverAction", ServerAction.GET_STATEMENT);
            sendMessage(jsonObject, false);
        } catch (JSONException e) {
            Utils.logE("Error getting statement -> " + e.getMessage());
        }
        LandadexScreen.mFirebaseAnalytics.logEvent("get_statement", null);
    }

    public static WebSocketState getWebsocketState() {
        // A null socket reports CLOSED, so code running before the first connection takes the
        // reconnect-and-queue path in sendTextMessage.
        return websocket == null ? WebSocketState.CLOSED : websocket.getState();
    }

    public static void goOnline(int amount) {
        // The checks run in order. Insufficient balance stops the request, with a notice only on
        // the main menu. Being in a game stops it silently. A zero amount shows a free-game notice
        // but still proceeds. For example, goOnline(0) with enough balance for a free game sends
        // GO_ONLINE with betAmount 0.
        if(Statistics.getBalance() < Utils.getRequiredBalance(amount)) {
            if(LandadexScreen.getScreen() == ScreenType.MAIN_MENU) {
                MainMenuFunctions.showMessage("You are not online. Please deposit to appear online.", null);
            }

            return;
        } else if(LandadexScreen.getScreen() == ScreenType.INGAME) {
            return;
        } else if (amount == 0) {
            MainMenuFunctions.showMessage("You are online for a free game. Please deposit to play for cash.", null);
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serverAction", ServerAction.GO_ONLINE);
            jsonObject.put("betAmount", amount);
            sendMessage(jsonObject, true);
        } catch (JSONException e) {
            Utils.logE("Error while going online " + e.getMessage());
        }
    }

    public static void initializeConnection() {
        // An open or connecting socket is left alone. Without a stored email there is no account
        // to connect. While an attempt has not yet reported its first state change,
        // pendingStateChange blocks another attempt.
        WebSocketState state = getWebsocketState();
        if (state == WebSocketState.OPEN) {
            Utils.log("Skipping connection -> " + state);
            log("warning", "Skipping connection -> " + state);
            return;
        } else if (state == WebSocketState.CONNECTING) {
            Utils.log("Skipping connection -> " + state);
            log("warning", "Skipping connection -> " + state);
            return;
        } else if (TextUtils.isEmpty(Statistics.getEmail())) {
            return;
        } else if (pendingStateChange) {
            return;
        }

        pendingStateChange = true;
        Utils.log("Initializing connection -> " + Constants.getWebsocketUrl());
        log("info", "Initializing connection");
        try {
            // Timeout and ping interval come from the static settings at this moment. For example,
            // pingInterval 3 becomes 3000 ms between pings. Later refreshServerSettings calls only
            // affect the next socket.
            websocket = new WebSocketFactory()
                    .createSocket(Constants.getWebsocketUrl(), connectionTimeout);
            websocket.setPingInterval(TimeUnit.SECONDS.toMillis(pingInterval));

            // The listener's callbacks run on the WebSocket library's own threads, not on the UI
            // thread; only the overrides with bodies take part in connection handling.
            websocket.addListener(new WebSocketListener() {
                @Override
                public void onBinaryFrame(WebSocket webSocket, WebSocketFrame webSocketFrame) {

                }

                @Override
                public void onBinaryMessage(WebSocket webSocket, byte[] bytes) {

                }

                @Override
                public void onCloseFrame(WebSocket webSocket, WebSocketFrame webSocketFrame) {

                }

                @Override
                public void onConnectError(WebSocket webSocket, WebSocketException e) {
                    Utils.logE("onConnectError() -> " + e.getMessage(), true);
                }

                @Override
                public void onConnected(WebSocket webSocket, Map<String, List<String>> map) {
                    Utils.log("onConnected()");
                    NetworkFunctions.log("info", "onConnected()");
                    // register sends the identity and push details on every new connection. A
                    // queued backlog is only flushed here after signIn; otherwise it waits for the
                    // flush in onSuccessfulRegistration.
                    register();
                    if(flushOnConnection) {
                        flushQueue();
                    }

                    // Cleared whether or not a flush happened, so only the first connection after
                    // signIn flushes here.
                    flushOnConnection = false;
                }

                @Override
                public void onContinuationFrame(WebSocket webSocket, WebSocketFrame webSocketFrame) {

                }

                @Override
                public void onDisconnected(WebSocket webSocket, WebSocketFrame webSocketFrame, WebSocketFrame webSocketFrame1, boolean b) {
                    Utils.logE("onDisconnected()", true);
                }

                @Override
                public void onError(WebSocket webSocket, WebSocketException e) {
                    Utils.logE("onError() -> " + e.getMessage());
                }

                @Override
                public void onFrame(WebSocket webSocket, WebSocketFrame webSocketFrame) {

                }

                @Override
                public void onFrameError(WebSocket webSocket, WebSocketException e, WebSocketFrame webSocketFrame) {
                    Utils.logE("onFrameError()", true);
                }

                @Override
                public void onFrameSent(WebSocket webSocket, WebSocketFrame webSocketFrame) {

                }

                @Override
                public void onFrameUnsent(WebSocket webSocket, WebSocketFrame webSocketFrame) {
                    Utils.logE("onFrameUnsent()", true);
                }

                @Override
                public void onMessageDecompressionError(WebSocket webSocket, WebSocketException e, byte[] bytes) {
                    Utils.logE("onMessageDecompressionError()", true);
                }

                @Override
                public void onMessageError(WebSocket webSocket, WebSocketException e, List<WebSocketFrame> list) {
                    Utils.logE("onMessageError()", true);
                }

                @Override
                public void onPingFrame(WebSocket webSocket, WebSocketFrame webSocketFrame) {
                    // A server ping proves the link is up, so an in-game network warning is
                    // removed and the liveness clock read by checkIfConnectionAlive is refreshed.
                    if(LandadexScreen.getScreen() == ScreenType.INGAME) {
                        CommonGameFunctions.removeNetworkWarning();
                    }

                    lastPingReceived = System.currentTimeMillis();
                }

                @Override
                public void onPongFrame(WebSocket webSocket, WebSocketFrame webSocketFrame) {
                    // Pongs answer this socket's own pings and refresh the same liveness clock.
                    lastPingReceived = System.currentTimeMillis();
                }

                @Override
                public void onSendError(WebSocket webSocket, WebSocketException e, WebSocketFrame webSocketFrame) {
                    Utils.logE("onSendError()", true);
                }

                @Override
                public void onSendingFrame(WebSocket webSocket, WebSocketFrame webSocketFrame) {

                }

                @Override
                public void onSendingHandshake(WebSocket webSocket, String s, List<String[]> list) {

                }

                @Override
                public void onStateChanged(WebSocket webSocket, WebSocketState webSocketState) {
                    // Any state, including CONNECTING or CLOSED, ends the pending attempt, so
                    // initializeConnection can try again once this socket has moved; only OPEN is
                    // reported as connected.
                    pendingStateChange = false;
                    Utils.log("onStateChanged() -> " + webSocketState);
                    log("info", "onStateChanged() -> " + webSocketState);
                    connectionStateChanged(webSocketState == WebSocketState.OPEN);
                }

                @Override
                public void onTextFrame(WebSocket webSocket, WebSocketFrame webSocketFrame) {

                }

                @Override
                public void onTextMessage(WebSocket webSocket, String s) {
                    // Every text message goes straight to processMessage; binary and frame-level
                    // callbacks are ignored.
                    processMessage(s);
                }

                @Override
                public void onTextMessage(WebSocket webSocket, byte[] bytes) {

                }

                @Override
                public void onTextMessageError(WebSocket webSocket, WebSocketException e, byte[] bytes) {
                    Utils.logE("onTextMessageError()", true);
                }

                @Override
                public void onUnexpectedError(WebSocket webSocket, WebSocketException e) {
                    Utils.logE("onUnexpectedError()", true);
                }

                @Override
                public void handleCallbackError(WebSocket webSocket, Throwable throwable) {
                    throwable.printStackTrace();
                    Utils.logE("handleCallbackError() -> " + throwable.getMessage(), true);
                }

                @Override
                public void onThreadCreated(WebSocket webSocket, ThreadType threadType, Thread thread) {

                }

                @Override
                public void onThreadStarted(WebSocket webSocket, ThreadType threadType, Thread thread) {

                }

                @Override
                public void onThreadStopping(WebSocket webSocket, ThreadType threadType, Thread thread) {

                }
            });
            websocket.connectAsynchronously();
        } catch (IOException e) {
            // Creation failed before any state callback could fire, so the flag is cleared here to
            // allow a later attempt.
            pendingStateChange = false;
            Utils.logE("IOException while creating websocket -> " + e.getMessage());
        }
    }

    /**
     * Wraps plain text as a message field so the same type filter and field copying in the JSON
     * overload apply.
     */
    public static void log(String log_type, String message) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", message);
            log(log_type, jsonObject);
        } catch (JSONException e) {
            Utils.logE("Error while logging plain text message -> " + e.getMessage());
        }
    }

    private static void messageAcknowledged(JSONObject jsonObject) {
        if (pendingAcknowledgement != null) {
            try {
                String uuid = jsonObject.optString("uuid", "");
                // Removing the uuid stops processPendingMessageAcknowledgements from resending it.
                // An unknown uuid, for example one already dropped after 30 seconds, is only
                // logged.
                NetworkMessage removed = pendingAcknowledgement.remove(uuid);
                if (removed == null) {
                    Utils.logE("Failed to remove network message -> " + uuid);
                }
            } catch (Exception e) {
                Utils.logE("Error processing message acknowledgement -> " + e.getMessage(), true);
            }
        }
    }

    public static void onSuccessfulRegistration(JSONObject jsonObject) {
        try {
            // getString throws when nickname is missing, which skips every setting below, the
            // queue flush and the player save, because the only catch is at the end.
            Statistics.saveNickname(jsonObject.getString("nickname"));
            Statistics.saveMinWithdrawalBalance(jsonObject.optInt("min_withdrawal_balance", 3000));
            Prefs.putInt("timeout_threshold", jsonObject.optInt("timeout_threshold", 30));
            Statistics.saveToggleSetting("reveal_cards_enabled", jsonObject.optBoolean("reveal_cards_enabled", true));

            //server settings
            Prefs.putBoolean("log_message_acknowledgements", jsonObject.optBoolean("log_message_acknowledgements", false));
            Prefs.putBoolean("show_champions_button", jsonObject.optBoolean("show_champions_button", false));
            Prefs.putBoolean("show_statement_button", jsonObject.optBoolean("show_statement_button", false));

            Prefs.putBoolean("manual_disconnection_enabled", jsonObject.optBoolean("manual_disconnection_enabled", false));
            Prefs.putInt("connection_dead_threshold", jsonObject.optInt("connection_dead_threshold", 15));
            Prefs.putInt("http_message_threshold", jsonObject.optInt("http_message_threshold", 10));
            Prefs.putInt("connection_timeout", jsonObject.optInt("connection_timeout", 3000));
            Prefs.putInt("ping_interval", jsonObject.optInt("ping_interval", 3));

            Prefs.putBoolean("upload_logs_after_game", jsonObject.optBoolean("upload_logs_after_game", false));
            Prefs.putBoolean("show_network_warning", jsonObject.optBoolean("show_network_warning", true));
            Prefs.putInt("upload_logs_interval", jsonObject.optInt("upload_logs_interval", 30));
            Prefs.putInt("logs_batch", jsonObject.optInt("logs_batch", 50));
            Prefs.putString("log_level", jsonObject.optString("log_level", "info,warning,error"));
            Prefs.putInt("show_position_threshold", jsonObject.optInt("show_position_threshold", 50));

            Prefs.putString("champions_button_label", jsonObject.optString("champions_button_label", "Champions"));
            Prefs.putString("champions_title_label", jsonObject.optString("champions_title_label", "Champions this Month"));
            Prefs.putString("bonus_period", jsonObject.optString("bonus_period", "THIS WEEK"));
            Prefs.putString("whatsapp_group_chat_link", jsonObject.optString("whatsapp_group_chat_link", null));

            Prefs.putBoolean("free_games_enabled", jsonObject.optBoolean("free_games_enabled", true));
            Prefs.putInt("ad_interval", jsonObject.optInt("ad_interval", Constants.AD_INTERVAL_DEFAULT));
            Prefs.putInt("referral_credit", jsonObject.optInt("referral_credit", 2000));
            Prefs.putInt("cutting_threshold", jsonObject.optInt("cutting_threshold", Constants.CUTTING_THRESHOLD_DEFAULT));

            Prefs.putDouble("refresh_game_list_interval", jsonObject.optDouble("refresh_game_list_interval", 5));

            // Settings are saved first so that refreshServerSettings loads the new connection
            // values into the static fields and clears the cached log types before the queued
            // messages are flushed.
            refreshServerSettings();
            flushMessageQueue();
            Statistics.savePlayerObject(jsonObject.getJSONObject("player"));
            long serverTime = jsonObject.optLong("server_time", 0);
            if (serverTime > 0) {
                // Example: local clock 1000500 ms, server_time 1000000 ms gives an offset of 500,
                // and log entries are then stamped 500 ms earlier to match the server clock. A
                // missing or zero server_time keeps the old offset.
                serverTimeOffset = System.currentTimeMillis() - serverTime;
            }

            if (jsonObject.has("update")) {
                Utils.logE("Processing update");
                JSONObject update = jsonObject.getJSONObject("update");
                String apkUrl = update.getString("url");
                int version = update.getInt("version");
                long currentVersion = Utils.getVersionCode(LandadexScreen.gs);
                boolean forced = update.getBoolean("forced");

                Utils.logE("From " + currentVersion + " -> " + version);
                // Only a newer version acts. A forced update shows the download screen on the main
                // menu; elsewhere it is stored in MainMenuFunctions fields for later. An optional
                // update starts downloading directly.
                if (version > currentVersion) {
                    if (forced) {
                        if (LandadexScreen.getScreen() == ScreenType.MAIN_MENU) {
                            CommonGameFunctions.showUpdateDownloadScreen(null, "Your Landadex is outdated. Please update to play", apkUrl, version);
                        } else {
                            MainMenuFunctions.pendingForcedUpdate = true;
                            MainMenuFunctions.updateUrl = apkUrl;
                            MainMenuFunctions.updateVersion = version;
                        }
                    } else {
                        CommonGameFunctions.downloadFile(apkUrl, version);
                    }
                }
            } else {
                Utils.logE("No UPDATES");
            }
        } catch (JSONException e) {
            Utils.logE("Error on connection Open : " + e.getMessage());
        }
    }

    public static void pair(String opponent) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serverAction", ServerAction.PAIR);
            // The explicit opponent key survives sendMessage, which only fills opponent from
            // getOpponent when the key is absent.
            jsonObject.put("opponent", opponent);
            sendMessage(jsonObject, true);
        } catch (Exception e) {
            Utils.logE("Exception pairing: " + e.getMessage());
        }
    }

    public static void pairingResponse(JSONObject jsonObject) {
        try {
            if (LandadexScreen.getScreen() != ScreenType.INGAME && MainMenuFunctions.currentDialog != null && MainMenuFunctions.currentDialog.isShowing()) {
                MainMenuFunctions.currentDialog.dismiss();
            }

            // Any positive error shows the server's message. Otherwise, outside a game, a game
            // request is sent to the returned opponent at their betAmount, or at the stored
            // current game amount when none is given.
            int error = jsonObject.optInt("error", 0);
            if (error > 0) {
                MainMenuFunctions.showMessage(jsonObject.optString("message", "Error pairing"), null);
            } else {
                if (LandadexScreen.getScreen() != ScreenType.INGAME) {
                    JSONObject opponent = jsonObject.getJSONObject("opponent");
                    sendGameRequest(opponent.getString("nickname"), opponent.optInt("betAmount", Statistics.getCurrentGameAmount()), false);
                }

                LandadexScreen.mFirebaseAnalytics.logEvent("direct_pair", null);
            }
        } catch (Exception e) {
            Utils.logE("Error pairing -> " + e.getMessage());
            MainMenuFunctions.showMessage("Failed to pair with opponent", null);
        }
    }

    public static void playerDataResponse(JSONObject jsonObject) {
        try {
            Statistics.savePlayerObject(jsonObject.getJSONObject("player"));
            boolean showVerificationPopup = jsonObject.optBoolean("show_verification_prompt", false);
            String pending_phone = Statistics.getPendingPhone();

            // The verification dialog needs all three conditions: the server asks for it, the
            // customize screen is showing and a pending phone number is stored.
            if (showVerificationPopup && LandadexScreen.getScreen() == ScreenType.CUSTOMIZE && !TextUtils.isEmpty(pending_phone)) {
                LandadexScreen.gs.runOnUiThread(() -> CommonGameFunctions.showPhoneVerificationDialog());
            }
        } catch (Exception e) {
            Utils.logE("Error saving player data: -> " + e.getMessage());
        }
    }

    public static void processMessage(String message) {
        try {
            // Any incoming message clears this flag, so later outgoing messages report first_time
            // as false.
            Prefs.putBoolean("first_time_registration", false);
            String json_string = Utils.getDecrypted(message);
            Utils.log("New Message -> " + json_string);
            JSONObject jsonObject = new JSONObject(json_string);
            int action = jsonObject.optInt("action", 0);
            int game_id = jsonObject.optInt("game_id", 0);
            String uuid = jsonObject.optString("uuid", "");
            log("received", jsonObject);
            // Only these four game-critical actions with a uuid are acknowledged and
            // de-duplicated; other actions are handled every time they arrive.
            if ((action == ClientAction.BATCH_PLAY || action == ClientAction.RESET_CARDS || action == ClientAction.JOIN_NETWORK_GAME || action == ClientAction.START_GAME) && !TextUtils.isEmpty(uuid)) {
                boolean doAck = true;

                if (action == ClientAction.JOIN_NETWORK_GAME) {
                    // A resent game start that was already joined is only acknowledged again.
                    doAck = (processedMessages != null && processedMessages.containsKey(uuid)) || GameFunctions.joinNetworkGame(jsonObject);
                }

                // Acknowledgement comes before the duplicate check, so a resent copy is still
                // confirmed and the server can stop resending it, yet it returns before dispatch
                // below. A JOIN_NETWORK_GAME whose join failed is neither acknowledged nor
                // recorded, so a later resend tries again.
                if (doAck) {
                    acknowledgeServerMessage(uuid, game_id);
                }

                // The first tracked message only creates the map, so it can never be treated as a
                // duplicate.
                if (processedMessages == null) {
                    processedMessages = new ConcurrentHashMap<>();
                } else {
                    NetworkMessage networkMessage = processedMessages.get(uuid);
                    if (networkMessage != null) {
                        Utils.logE("Message already processed");
                        log("warning", "Message already processed : " + uuid);
                        return;
                    }
                }

                // Recorded in seconds; processPendingMessageAcknowledgements forgets entries after
                // 120 seconds, which bounds how long a resend is recognised as a duplicate.
                if (doAck) processedMessages.put(uuid, new NetworkMessage(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));
                lastMessageReceived = System.currentTimeMillis();
            }

            // switch_turn set to 1 restarts the move counter for single messages; BATCH_PLAY is
            // excluded here.
            if (jsonObject.has("switch_turn") && jsonObject.optInt("switch_turn", 0) == 1 && action != ClientAction.BATCH_PLAY) {
                GameFunctions.startCounter();
            }

            // JOIN_NETWORK_GAME has no case below; its join runs only in the acknowledgement block
            // above, so one without a uuid is not joined.
            switch (action) {
                case ClientAction.START_GAME:
                case ClientAction.MY_TURN:
                    LandadexScreen.toggleTurn(Turn.MYTURN, false, true);

                    // START_GAME and MY_TURN both give this player the turn, but only START_GAME
                    // also starts the move counter.
                    if (action == ClientAction.START_GAME) {
                        GameFunctions.startCounter();
                    }
                    break;
                case ClientAction.STATEMENT_RESULT:
                    CommonGameFunctions.loadStatement(jsonObject);
                    break;
                case ClientAction.PLAYER_DATA_RESPONSE:
                    playerDataResponse(jsonObject);
                    break;
                case ClientAction.WON_GAME:
                    // Results are shown only for the game currently in play, so a late result
                    // carrying another game_id is ignored.
                    if (game_id == GameFunctions.gameId) {
                        CommonGameFunctions.showGameOver(true, false);
                    }

                    break;
                case ClientAction.LOST_GAME:
                    if (game_id == GameFunctions.gameId) {
                        CommonGameFunctions.showGameOver(false, true);
                    }
                    break;
                case ClientAction.RESET_CARDS:
                    LandadexScreen.deck.resetFromNetwork(jsonObject);
                    break;
                case ClientAction.DECLINE_REQUEST:
                    showDeclineMessage(jsonObject);
                    break;
                case ClientAction.SUCCESSFUL_REGISTRATION:
                    onSuccessfulRegistration(jsonObject);
                    break;
                case ClientAction.CHAT_MESSAGE:
                    CommonGameFunctions.showIncomingChat(jsonObject);
                    break;
                case ClientAction.CURRENT_GAME_RESPONSE:
                    currentGameResponse(jsonObject);
                    break;
                case ClientAction.NEW_GAME_REQUEST:
                    showGameRequestPrompt(jsonObject);
                    break;
                case ClientAction.ONLINE_PLAYERS_RESULTS:
                    CommonGameFunctions.loadOnlinePlayers(jsonObject.getJSONArray("players"));
                    break;
                case ClientAction.MESSAGE_BLOCKED:
                    Utils.logE("Message blocked -> " + jsonObject, true);
                    break;
                case ClientAction.REDEEM_RESPONSE:
                    redeemResponse(jsonObject);
                    break;
                case ClientAction.DEPOSIT_RESPONSE:
                    depositResponse(jsonObject);
                    break;
                case ClientAction.SHARE_CREDIT_RESPONSE:
                    shareCreditResponse(jsonObject);
                    break;
                case ClientAction.GAME_LOG_RESPONSE:
                    gameLogResponse(jsonObject);
                    break;
                case ClientAction.SIGN_IN_RESPONSE:
                    signInResponse(jsonObject);
                    break;
                case ClientAction.BATCH_PLAY:
                    GameFunctions.remoteHand.batchPlay(jsonObject);
                    break;
                case ClientAction.GAME_CONCLUSION_RESPONSE:
                    gameConclusionResponse(jsonObject);
                    break;
                case ClientAction.MESSAGE_ACKNOWLEDGED:
                    messageAcknowledged(jsonObject);
                    break;
                case ClientAction.NICKNAME_CHANGE_RESPONSE:
                    changeNicknameResponse(jsonObject);
                    break;
                case ClientAction.PAIRING_RESPONSE:
                    pairingResponse(jsonObject);
                    break;
                case ClientAction.CHAMPIONS_RESULT:
                    CommonGameFunctions.loadChampions(jsonObject);
                    break;
                case ClientAction.GAME_ERROR:
                    showGameError(jsonObject);
                    break;
            }
        } catch (JSONException e) {
            Utils.logE("Error processing server response " + e.getMessage());
            log("error", "Error processing received message -> " + e.getMessage());
        }
    }

    public static void processPendingMessageAcknowledgements() {
        try {
            // Processed uuids older than 120 seconds are forgotten, which keeps the duplicate map
            // bounded.
            if (processedMessages != null && processedMessages.size() > 0) {
                for (Map.Entry<String, NetworkMessage> entry : processedMessages.entrySet()) {
                    NetworkMessage message = entry.getValue();
                    long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                    if (now > (message.sent + 120)) {
                        processedMessages.remove(entry.getKey());
                    }
                }
            }

            if (pendingAcknowledgement != null && pendingAcknowledgement.size() > 0) {
                for (Map.Entry<String, NetworkMessage> entry : pendingAcknowledgement.entrySet()) {
                    NetworkMessage message = entry.getValue();
                    // Elapsed time is in whole seconds. Example with httpMessageThreshold 10: at 5
                    // s the message is resent over the WebSocket, at 12 s it is resent and also
                    // posted over HTTP, and at 30 s or later it is dropped unacknowledged. Under 3
                    // s nothing happens yet.
                    long elapsed_time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - message.sent;
                    if (elapsed_time >= 30) {
                        pendingAcknowledgement.remove(entry.getKey());
                    } else if (elapsed_time >= 3) {
                        // The stored JSON already carries its uuid and stamped fields, so it goes
                        // straight to sendTextMessage, bypassing batching and uuid creation in
                        // sendMessage.
                        sendTextMessage(message.json, true);

                        if (httpMessageThreshold > 0 && elapsed_time >= httpMessageThreshold) {
                            sendHTTPMessage(message);
                        }
                    }
                }
            }

            // While waiting on the opponent's move, silence of httpMessageThreshold seconds
            // triggers an HTTP poll. If no tracked message has ever arrived, lastMessageReceived
            // is 0 and the silence is measured from the epoch, so the poll fires.
            if (LandadexScreen.turn == Turn.REMOTEPLAYER) {
                long time_since_last_msg = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastMessageReceived);
                if (time_since_last_msg >= httpMessageThreshold) {
                    getPendingHttpMessage();
                }
            }
        } catch (ConcurrentModificationException ex) {
            Utils.logE("ConcurrentModificationException in processPendingMessageAcknowledgements()", true);
        }
    }

    public static void redeem(int amount) {
        Utils.logE("Redeeming -> " + amount);
        try {
            JSONObject json = new JSONObject();
            json.put("serverAction", ServerAction.REDEEM_MONEY);
            json.put("amount", amount);
            sendMessage(json, true);
        } catch (Exception e) {
            Utils.logE("Exception redeeming from server: " + e.getMessage());
        }
    }

    public static void redeemResponse(JSONObject jsonObject) {
        try {
            if ((LandadexScreen.getScreen() == ScreenType.MAIN_MENU || LandadexScreen.getScreen() == ScreenType.GAME_WAITING) &&
                    MainMenuFunctions.currentDialog != null && MainMenuFunctions.currentDialog.isShowing()) {
                MainMenuFunctions.currentDialog.dismiss();
            }

            // Like depositResponse, but a positive error shows the server's message and skips the
            // save; a successful withdrawal shows the new formatted balance and returns to the
            // main menu unless in a game.
            int error_code = jsonObject.optInt("error", 0);
            if (error_code > 0) {
                MainMenuFunctions.showMessage(jsonObject.optString("message", "Error redeeming"), null);
            } else {
                Statistics.savePlayerObject(jsonObject.getJSONObject("player"));
                MainMenuFunctions.showMessage("Withdrawal successful. Balance: " + Utils.getFormattedPrice(Statistics.getBalance()), null);
                if (LandadexScreen.getScreen() != ScreenType.INGAME) {
                    MainMenuFunctions.showMainMenu();
                }

                LandadexScreen.mFirebaseAnalytics.logEvent("withdraw", null);
            }
        } catch (Exception ex) {

        }
    }

    public static void refreshServerSettings() {
        // Copies the settings saved by onSuccessfulRegistration into the static fields. Timeout
        // and ping interval take effect on the next socket, while the thresholds apply on the next
        // check.
        isManualDisconnectionEnabled = Prefs.getBoolean("manual_disconnection_enabled", false);
        connectionDeadThreshold = Prefs.getInt("connection_dead_threshold", 15);
        connectionTimeout = Prefs.getInt("connection_timeout", 3000);
        pingInterval = Prefs.getInt("ping_interval", 3);
        httpMessageThreshold = Prefs.getInt("http_message_threshold", 10);
        // Clearing the cache makes the next log call read the log_level preference again.
        logTypes = null;
    }

    public static void register() {
        String token = Prefs.getString("token", "");

        // Nothing is sent without a stored token; signInResponse calls this again after the
        // sign-in result is saved.
        if (TextUtils.isEmpty(token)) return;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serverAction", ServerAction.REGISTER);
            // A phone number that fails validation is sent as an empty string rather than null.
            String phone = Utils.validatePhoneNumber(Statistics.getPhone());
            if(phone == null) {
                phone = "";
            }
            jsonObject.put("phone", phone);
            jsonObject.put("push_id", FirebaseInstanceId.getInstance().getToken());
            jsonObject.put("avatar_id", Statistics.getAvatar());
            sendMessage(jsonObject, false);
        } catch (JSONException e) {
            Utils.logE("Error while registering " + e.getMessage());
        }
    }

    public static void sendChat(Emojie emojie) {
        // Chat is only relayed during a game; the emoji's string form is sent and also reported to
        // analytics.
        if (LandadexScreen.getScreen() != ScreenType.INGAME) return;

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("action", ClientAction.CHAT_MESSAGE);
            jsonObject.put("emojie", emojie.toString());
            jsonObject.put("serverAction", ServerAction.SEND_TO_OTHER);
            sendMessage(jsonObject, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("emojie", emojie.toString());
        LandadexScreen.mFirebaseAnalytics.logEvent("sent_chat", bundle);
    }

    public static void sendCredit(int amount, String id) {
        try {
            JSONObject json = new JSONObject();
            json.put("serverAction", ServerAction.SEND_CREDIT);
            json.put("amount", amount);
            // Transfers amount to the given account id; processMessage routes
            // SHARE_CREDIT_RESPONSE to shareCreditResponse.
            json.put("account_id", id);
            sendMessage(json, true);
        } catch (Exception e) {
            Utils.logE("Exception depositing to server: " + e.getMessage());
        }
    }

    public static void sendDeclineMessage(String opponent, String reason) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", ClientAction.DECLINE_REQUEST);
            jsonObject.put("serverAction", ServerAction.SEND_TO_OTHER);
            // The recipient is set explicitly because a decline often targets someone other than
            // the current opponent, and sendMessage keeps an existing opponent key. The reason
            // goes only to analytics, not to the server.
            jsonObject.put("opponent", opponent);
            sendMessage(jsonObject, true);

            Bundle bundle = new Bundle();
            bundle.putString("reason", reason);
            LandadexScreen.mFirebaseAnalytics.logEvent("failed_request", bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void sendGameLog(GameLog gameLog) {
        Utils.logE("sendGameLog()");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serverAction", ServerAction.SEND_GAME_LOG);
            jsonObject.put("logs", gameLog.logs);
            jsonObject.put("player_id", Statistics.getID());
            // The local row id is sent so that gameLogResponse can delete this row; the GameLog's
            // own uuid is kept because sendMessage only adds a uuid when none is present.
            jsonObject.put("log_id", gameLog.getId());
            jsonObject.put("uuid", gameLog.uuid);

            sendMessage(jsonObject, true);
        } catch (Exception e) {
            Utils.logE("Exception posting game log: " + e.getMessage());
        }
    }

    //this method sends a game_request to [opponent]
    public static void sendGameRequest(final String opponent, final int betAmount, boolean fromNotification) {
        // The checks run in order. With free games disabled, a bet of zero or less is dropped
        // silently. With too little balance, the user is moved to a waiting-for-deposit state
        // remembering the amount, and the deposit dialog opens on the UI thread.
        Utils.log("sendGameRequest()");
        CommonGameFunctions.stopRefreshingGameLists();

        if (!Prefs.getBoolean("free_games_enabled", true) && betAmount <= 0) {
            Utils.logE("Not sending game request - > amount too low");
            return;
        } else if (Statistics.getBalance() < Utils.getRequiredBalance(betAmount)) {
            LandadexScreen.setScreen(ScreenType.GAME_WAITING);
            MainMenuFunctions.showMessage("Cannot send game request, you have insufficient balance.", null);
            MainMenuFunctions.waitingAmount = betAmount;
            MainMenuFunctions.waitingForDeposit = true;
            LandadexScreen.gs.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainMenuFunctions.showDepositDialog(betAmount);
                }
            });
            return;
        }

        canAutoAcceptGame = true;
        // A declined request's timer must not end this wait.
        if (requestTimer != null) {
            requestTimer.cancel();
        }
        // The opponent is stored before the waiting screen is built, because the screen's text and
        // the recipient that sendMessage adds both come from getOpponent.
        setOpponent(opponent);
        showWaitingScreen(null);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serverAction", ServerAction.SEND_TO_OTHER);
            jsonObject.put("action", ClientAction.NEW_GAME_REQUEST);
            jsonObject.put("avatar", Statistics.getAvatar());
            jsonObject.put("betAmount", betAmount);
            jsonObject.put("opponent_id", Statistics.getID());
            jsonObject.put("opponent_version", Utils.getVersionCode(LandadexScreen.gs));
            jsonObject.put("from_notification", fromNotification);

            sendMessage(jsonObject, true);
        } catch (JSONException e) {
            Utils.logE("Error sending game request " + e.getMessage(), true);
        }
    }

    private static void sendHTTPMessage(NetworkMessage message) {
        Utils.log("*** sendHTTPMessage() ***");
        log("info", "sendHTTPMessage");
        try {
            JSONObject json = new JSONObject();
            // The added key stays on the tracked JSON, so later WebSocket resends of this entry
            // also carry it. The body uses the same encrypted data-and-version envelope as
            // sendTextMessage.
            message.json.put("s", "");
            json.put("data", Utils.getEncrypted(message.json.toString()));
            json.put("version", Utils.getVersionCode(LandadexScreen.gs));

            // Retrofit serializes the NetworkMessage itself as the request body; the entry stays
            // in pendingAcknowledgement either way, and the HTTP outcome is only logged.
            message.message = json.toString();

            APIInterface service = APIClient.getClient(Constants.getPlainServerUrl()).create(APIInterface.class);
            Call<NetworkMessage> call = service.createMessage(message);
            Utils.logE(call.request().url().toString());
            Utils.log(new Gson().toJson(message));
            call.enqueue(new Callback<NetworkMessage>() {
                @Override
                public void onFailure(Call<NetworkMessage> call, Throwable t) {
                    Utils.logE("onFailure() -> ws fallback");
                    log("error", "Failed to send http message -> " + t.getMessage());
                }

                @Override
                public void onResponse(Call<NetworkMessage> call, Response<NetworkMessage> response) {
                    Utils.log("WS Fallback onResponse() -> " + response.code());
                    if(response.isSuccessful()) {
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

    public static void sendMessage(JSONObject jsonObject, boolean expectAcknowledgement) {
        // Without a stored email the message is dropped after a log entry; it is neither queued
        // nor tracked.
        if (TextUtils.isEmpty(Statistics.getEmail())) {
            log("warning", "Not sending message, No email account found");
            return;
        }

        try {
            int serverAction = jsonObject.optInt("serverAction", 0);
            int action = jsonObject.optInt("action", 0);

            // game plays are collected and sent together as one batch when the turn switches
            if (serverAction == ServerAction.SEND_TO_OTHER && (action == ClientAction.PICK_CARD || action == ClientAction.PLAY_CARD || action == ClientAction.MY_TURN)) {
                if (pendingGamePlayBatch == null) {
                    pendingGamePlayBatch = new ArrayList<>();
                }

                int switch_turn = jsonObject.optInt("switch_turn", 0);
                jsonObject.remove("serverAction");
                jsonObject.remove("switch_turn");
                pendingGamePlayBatch.add(jsonObject);

                if (switch_turn == 1) {
                    jsonObject = new JSONObject();
                    jsonObject.put("action", ClientAction.BATCH_PLAY);
                    jsonObject.put("serverAction", ServerAction.SEND_TO_OTHER);
                    jsonObject.put("switch_turn", 1);


                    JSONArray batch = new JSONArray();

                    for (JSONObject batch_jsonObject : pendingGamePlayBatch) {
                        batch.put(batch_jsonObject);
                    }

                    jsonObject.put("batch", batch);
                    // Clearing after copying into the JSONArray starts the next turn's batch
                    // empty.
                    pendingGamePlayBatch.clear();
                } else {
                    return;
                }

                // Treating the envelope as BATCH_PLAY makes it tracked for acknowledgement below.
                action = ClientAction.BATCH_PLAY;
            }

            // These fields are added to every outgoing message, overwriting same-named keys except
            // opponent, which is only filled when absent.
            jsonObject.put("nickname", Statistics.getNickname());
            if (!jsonObject.has("opponent"))
                jsonObject.put("opponent", NetworkFunctions.getOpponent());

            jsonObject.put("email", Statistics.getEmail());
            jsonObject.put("version", Utils.getVersionCode(LandadexScreen.gs));
            jsonObject.put("source", "android");
            jsonObject.put("install_source", "landadex");
            jsonObject.put("device_name", DeviceName.getDeviceName());
            jsonObject.put("device_id", Settings.Secure.getString(LandadexScreen.gs.getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonObject.put("id", Statistics.getID());
            jsonObject.put("token", Prefs.getString("token", ""));
            jsonObject.put("sent", System.currentTimeMillis());
            jsonObject.put("first_time", Prefs.getBoolean("first_time_registration", true));
            jsonObject.put("ltp", GameFunctions.lastTouchPoint);


            // A caller's betAmount is kept. Otherwise messages with switch_turn, such as batch
            // envelopes, use the running game's amount, and the rest use the stored current game
            // amount.
            if (!jsonObject.has("betAmount")) {
                if (jsonObject.has("switch_turn")) {
                    jsonObject.put("betAmount", GameFunctions.currentAmount);
                } else {
                    jsonObject.put("betAmount", Statistics.getCurrentGameAmount());
                }
            }

            // game_id is attached only when a game is active, meaning gameId is non-zero, and the
            // caller did not set one.
            if (!jsonObject.has("game_id") && GameFunctions.gameId != 0) {
                jsonObject.put("game_id", GameFunctions.gameId);
            }

            // A uuid the caller already set is kept in the JSON; the fresh value is always the key
            // used for pendingAcknowledgement.
            String uuid = UUID.randomUUID().toString();
            if(!jsonObject.has("uuid")) {
                jsonObject.put("uuid", uuid);
            }

            // Only new-network-game requests and batch plays are tracked. The stored entry keeps
            // this same JSONObject, timestamped in seconds, for resends and the HTTP fallback.
            if (serverAction == ServerAction.NEW_NETWORK_GAME || action == ClientAction.BATCH_PLAY) {
                if (pendingAcknowledgement == null) {
                    pendingAcknowledgement = new ConcurrentHashMap<>();
                }

                NetworkMessage message = new NetworkMessage();
                message.uuid = uuid;
                message.sent = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                message.from = Statistics.getNickname();
                message.to = getOpponent();
                message.json = jsonObject;
                pendingAcknowledgement.put(uuid, message);
            }

            sendTextMessage(jsonObject, false);
        } catch (JSONException e) {
            Utils.logE("sendMessage() Error " + e.getMessage());
            log("error", "Error in sendMessage() -> " + e.getMessage());
        }
    }

    private static synchronized void sendTextMessage(JSONObject message, boolean resent) {
        Utils.log("Sending -> " + message);
        int messageServerAction = message.optInt("serverAction", -1),
                messageType = message.optInt("action", -1);

        // When the socket is not open, a connection attempt starts and the message is queued.
        // Older queued messages of the same kind are removed first, so only the newest of each
        // kind goes out. Relayed SEND_TO_OTHER messages are matched by action, others by
        // serverAction; for example, two GET_ONLINE_PLAYERS requests leave one queued.
        if (getWebsocketState() != WebSocketState.OPEN) {
            Utils.logE("addMessageToQueue() -> " + message);
            initializeConnection();
            if (messageQueue == null) {
                messageQueue = new ArrayList<>();
            }

            if (messageQueue.size() > 0) {
                Iterator<JSONObject> iterator = messageQueue.iterator();
                while (iterator.hasNext()) {
                    JSONObject jsonObject = iterator.next();
                    int queuedServerAction = jsonObject.optInt("serverAction", -1),
                            queuedMessageType = jsonObject.optInt("action", -1);
                    if (messageServerAction == ServerAction.SEND_TO_OTHER) {
                        if (queuedMessageType == messageType) {
                            iterator.remove();
                        }
                    } else {
                        if (queuedServerAction == messageServerAction) {
                            iterator.remove();
                        }
                    }
                }
            }

            messageQueue.add(message);
            log("queueing", message);
            return;
        }

        // Resends from flushMessageQueue and processPendingMessageAcknowledgements are logged as
        // resending, and first sends as sent.
        if(resent) {
            log("resending", message);
        } else {
            log("sent", message);
        }

        try {
            JSONObject json = new JSONObject();
            // Wire format: the message's JSON text encrypted under data, plus the app version code
            // in clear; send errors are only logged.
            json.put("data", Utils.getEncrypted(message.toString()));
            json.put("version", Utils.getVersionCode(LandadexScreen.gs));
            websocket.sendText(json.toString());
        } catch (Exception e) {
            Utils.logE("Error while sending text message -> " + e.getMessage(), true);
        }
    }

    public static void setOpponent(String name) {
        opponent = name;
    }

    public static void shareCreditResponse(JSONObject jsonObject) {
        try {
            if ((LandadexScreen.getScreen() == ScreenType.MAIN_MENU || LandadexScreen.getScreen() == ScreenType.GAME_WAITING) &&
                    MainMenuFunctions.currentDialog != null && MainMenuFunctions.currentDialog.isShowing()) {
                MainMenuFunctions.currentDialog.dismiss();
            }

            // A positive error shows the server's message. Otherwise the returned player is saved,
            // the new balance is shown and, outside a game, the main menu returns.
            int error_code = jsonObject.optInt("error", 0);
            if (error_code > 0) {
                MainMenuFunctions.showMessage(jsonObject.optString("message", "Error sending credit"), null);
            } else {
                Statistics.savePlayerObject(jsonObject.getJSONObject("player"));
                MainMenuFunctions.showMessage("Credit sent. Your account balance is UGX " + Utils.getFormattedPrice(Statistics.getBalance()), null);
                if (LandadexScreen.getScreen() != ScreenType.INGAME) {
                    MainMenuFunctions.showMainMenu();
                }

                LandadexScreen.mFirebaseAnalytics.logEvent("send_credit", null);
            }
        } catch (Exception ex) {

        }
    }

    //this message is displayed when the requested player declines or can't accept the game request
    public static void showDeclineMessage(JSONObject jsonObject) {
        // During a game, a decline from anyone but the current opponent is ignored; such a decline
        // can still arrive late from an earlier request.
        final String nickname = jsonObject.optString("nickname", "");
        try {
            if(LandadexScreen.getScreen() == ScreenType.INGAME && !getOpponent().equalsIgnoreCase(nickname)){
                log("warning", "Not showing decline message -> already in game");
                return;
            }
        } catch (Exception ex) {
            Utils.logE("Failed to process declined request -> " + ex.getMessage());
        }


        // The screen becomes DECLINE before the overlay is built; OK hides the overlay and returns
        // to the online players list.
        LandadexScreen.setScreen(ScreenType.DECLINE);
        CommonGameFunctions.initializePauseScene();
        Entity background = new Sprite(400, 240, messageBackgroundTextureRegion, vertexBufferObjectManager);
        pauseScene.attachChild(background);
        background.setScale(0.75f);
        String messageText = "\"" + nickname + "\" can't play right now";
        Entity requestText = new Text(400f, 300f, white24, messageText, vertexBufferObjectManager);
        requestText.setScale(0.8f);
        pauseScene.attachChild(requestText);
        Text ok = new Text(400, 180, gameOverLostTitleFont, "OK", vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);

                        break;
                    case TouchEvent.ACTION_UP:
                        playSound(menuSelectionSound);
                        setAlpha(1f);
                        CommonGameFunctions.hidePauseScene();
                        CommonGameFunctions.showOnlinePlayersScreen(GameFunctions.currentAmount);
                        break;
                }
                return true;
            }
        };
        pauseScene.attachChild(ok);
        pauseScene.registerTouchArea(ok);
        CommonGameFunctions.showPauseScene();
    }

    public static void showGameError(JSONObject jsonObject) {
        CommonGameFunctions.initializePauseScene();
        Entity background = new Sprite(400, 240, messageBackgroundTextureRegion, vertexBufferObjectManager);
        pauseScene.attachChild(background);
        background.setScale(0.75f);
        // The server's errorMessage is word-wrapped at width 440 and centered; without one, a
        // generic message is shown.
        final String message = jsonObject.optString("errorMessage", "An error has occurred, please try again later");
        final boolean abort = jsonObject.optBoolean("abort", false);
        Text errorText = new Text(400, 300, white24, message, new TextOptions(AutoWrap.WORDS, 440, HorizontalAlign.CENTER, 0), vertexBufferObjectManager);
        pauseScene.attachChild(errorText);
        Text ok = new Text(400, 180, gameOverLostTitleFont, "EXIT", vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        playSound(menuSelectionSound);
                        setAlpha(1f);
                        CommonGameFunctions.hidePauseScene();

                        // With abort set, EXIT always returns to the online players list. Without
                        // it, a player in a game only has the overlay hidden and keeps playing.
                        if(abort) {
                            CommonGameFunctions.showOnlinePlayersScreen(GameFunctions.currentAmount);
                        } else if(LandadexScreen.getScreen() != ScreenType.INGAME) {
                            CommonGameFunctions.showOnlinePlayersScreen(GameFunctions.currentAmount);
                        }
                        break;
                }
                return true;
            }
        };
        pauseScene.attachChild(ok);
        pauseScene.registerTouchArea(ok);
        CommonGameFunctions.showPauseScene();
    }

    //this will show a requestPrompt
    public static void showGameRequestPrompt(JSONObject jsonObject) {
        // A hidden app, the initialization screen or a pending ad ignores the request without a
        // decline, so the challenger's countdown runs out on its own.
        Utils.log("showGameRequestPrompt()");
        if (isActivityVisible == false || LandadexScreen.getScreen() == ScreenType.INITIALIZATION) {
            Utils.logE("Game is not visible -> not showing request");
            return;
        } else if (GameFunctions.hasPendingAd()) {
            Utils.logE("Pending ad - not showing game request");
            return;
        }

        final String nickname = jsonObject.optString("nickname", "");

        // In a game, a request from anyone other than the current opponent is declined, and a
        // repeat from the opponent is dropped.
        if (LandadexScreen.getScreen() == ScreenType.INGAME) {
            if(!getOpponent().equalsIgnoreCase(nickname)) {
                sendDeclineMessage(nickname, "ingame_with_another");
            }

            return;
        }

        final int betAmount = jsonObject.optInt("betAmount", 0);
        final boolean fromNotification = jsonObject.optBoolean("from_notification", false);

        // A request the player cannot afford is declined at once without showing a prompt.
        if (Statistics.getBalance() < Utils.getRequiredBalance(betAmount)) {
            sendDeclineMessage(nickname, "insufficient_balance");
            return;
        } else if (LandadexScreen.getScreen() == ScreenType.GAME_REQUEST) {
            // Already on a request screen: someone else is declined. The same player means both
            // sides asked each other, and the comparison lets only one side accept. For example,
            // alice and bob: alice compares lower and accepts, bob does not. A request from a
            // notification is accepted regardless.
            if (!getOpponent().equalsIgnoreCase(nickname)) {
                sendDeclineMessage(nickname, "in_game_request_with_another");
            } else if (canAutoAcceptGame && ((Statistics.getNickname().compareToIgnoreCase(nickname) < 0) || fromNotification) && isActivityVisible) {
                GameFunctions.acceptGame(jsonObject, true);
                if (fromNotification) {
                    LandadexScreen.mFirebaseAnalytics.logEvent("game_from_notification", null);
                }
            }

            return;
        }

        // canAutoAcceptGame goes false so this prompt is not auto-accepted by a crossing request;
        // the player must answer.
        LandadexScreen.setScreen(ScreenType.GAME_REQUEST);
        canAutoAcceptGame = false;

        try {
            if(requestTimer != null) {
                requestTimer.cancel();
            }

            // After 9 seconds abortGame(false) runs on the timer thread and returns to the player
            // list, but only if the screen is still GAME_REQUEST.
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
        playSound(networkTurnSound);
        vibratePhone(1000);
        CommonGameFunctions.initializePauseScene();
        Entity background = new Sprite(400, 240, messageBackgroundTextureRegion, vertexBufferObjectManager);
        pauseScene.attachChild(background);
        background.setScale(0.75f);
        // Html.fromHtml renders any markup or entities in the nickname as text; a bet of 0
        // switches to the free-game wording.
        String messageText = "\"" + Html.fromHtml(nickname) + "\" would like to play for UGX " + Utils.getFormattedPrice(betAmount);
        if (betAmount == 0) {
            messageText = "\"" + Html.fromHtml(nickname) + "\" would like to play for free";
        }
        Entity requestText = new Text(400f, 320f, white24, messageText, vertexBufferObjectManager);
        requestText.setScale(0.8f);
        pauseScene.attachChild(requestText);
        Entity acceptText = new Text(400f, 290f, white24, "Do you accept?", vertexBufferObjectManager);
        acceptText.setScale(0.8f);
        pauseScene.attachChild(acceptText);

        Entity text = new Text(400f, 150f, redFontSmall, "** You always have ONLY 15 seconds to make a move. Otherwise you LOOSE **", vertexBufferObjectManager);
        text.setScale(0.8f);
        pauseScene.attachChild(text);
        Text decline = new Text(500, 220, gameOverLostTitleFont, "NO", vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        playSound(menuSelectionSound);
                        setAlpha(1f);
                        // NO declines with reason user_declined and returns to the list; YES hands
                        // the original request JSON to GameFunctions.acceptGame.
                        sendDeclineMessage(nickname, "user_declined");
                        CommonGameFunctions.showOnlinePlayersScreen(GameFunctions.currentAmount);
                        break;
                }
                return true;
            }
        };
        pauseScene.attachChild(decline);
        pauseScene.registerTouchArea(decline);
        Text accept = new Text(300, 220, gameOverWinTitleFont, "YES", vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        playSound(menuSelectionSound);
                        setAlpha(1f);
                        GameFunctions.acceptGame(jsonObject, true);
                        break;
                }
                return true;
            }
        };
        pauseScene.attachChild(accept);
        pauseScene.registerTouchArea(accept);
        CommonGameFunctions.showPauseScene();
    }

    //this is displayed on the player (challenger) screen while waiting for opponent to accept/decline the request
    public static void showWaitingScreen(String message) {
        // The screen becomes GAME_REQUEST, which both abortGame and the countdown loop test; a
        // non-empty message replaces the default waiting text.
        LandadexScreen.setScreen(ScreenType.GAME_REQUEST);
        CommonGameFunctions.initializePauseScene();
        Entity background = new Sprite(400, 240, messageBackgroundTextureRegion, vertexBufferObjectManager);
        pauseScene.attachChild(background);
        background.setScale(0.75f);
        String messageText = "Waiting for \"" + getOpponent() + "\" to accept game";
        if (!TextUtils.isEmpty(message)) {
            messageText = message;
        }

        Entity requestText = new Text(400f, 300f, white24, messageText, vertexBufferObjectManager);
        requestText.setScale(0.8f);
        pauseScene.attachChild(requestText);
        Entity text = new Text(400f, 150f, redFontSmall, "** You always have ONLY 15 seconds to make a move. Otherwise you LOOSE **", vertexBufferObjectManager);
        text.setScale(0.8f);
        pauseScene.attachChild(text);
        countdowntime = 10;
        countdownText = new Text(400, 220, gameOverLostTitleFont, Integer.toString(countdowntime), vertexBufferObjectManager);
        pauseScene.attachChild(countdownText);
        CommonGameFunctions.showPauseScene();
        // Example: starting at 10, the text shows 10 down to 1, one per second, and after about 10
        // seconds countdowntime reaches 0. The loop also stops early if the screen leaves
        // GAME_REQUEST or a newer showWaitingScreen replaces waitingThread.
        waitingThread = new Thread(() -> {
            while (countdowntime > 0 && LandadexScreen.getScreen() == ScreenType.GAME_REQUEST && waitingThread == Thread.currentThread()) {
                countdownText.setText(Integer.toString(countdowntime));
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {

                }
                countdowntime--;
            }

            // Only a countdown that ran out on the current thread logs an expired request and
            // aborts, without notifying the opponent; an early exit does neither.
            if (countdowntime <= 0 && waitingThread == Thread.currentThread()) {
                Bundle bundle = new Bundle();
                bundle.putString("reason", "expired_countdown");
                LandadexScreen.mFirebaseAnalytics.logEvent("failed_request", bundle);

                abortGame(false);
            }
        });

        waitingThread.start();
    }

    public static void signIn(String auth_code, String name) {
        try {
            // Set before sending so that, if the socket is not yet open, onConnected flushes the
            // queued sign-in at once rather than leaving it for onSuccessfulRegistration's flush.
            flushOnConnection = true;
            JSONObject json = new JSONObject();
            json.put("serverAction", ServerAction.SIGN_IN);
            json.put("auth_code", auth_code);
            json.put("name", name);

            sendMessage(json, true);
        } catch (Exception e) {
            Utils.logE("Exception signing to server: " + e.getMessage());
        }
    }

    private static void signInResponse(JSONObject jsonObject) {
        try {
            // Only an error value of exactly 1 is treated as failure. Otherwise the player is
            // saved, register runs now that its details are stored, and the main menu is shown.
            if (jsonObject.optInt("error", 0) == 1) {
                CommonGameFunctions.showPopupNotification(jsonObject.optString("message", "An error has occurred. Please try again."), true);
                return;
            }

            JSONObject player = jsonObject.getJSONObject("player");
            Statistics.savePlayerObject(player);
            register();
            MainMenuFunctions.showMainMenu();

            int total_balance = player.optInt("balance", 0);
            int loan_balance = player.optInt("loan_balance", 0);
            // The welcome popup appears only when both the balance and the loan balance are
            // exactly 500.
            if (total_balance == 500 && loan_balance == 500) {
                CommonGameFunctions.showPopupNotification(jsonObject.optString("message", "You have received free UGX 500. Now go make more!!!"), true);
            }
        } catch (Exception ex) {
            Utils.logE("Failed to process sign in response -> " + ex.getMessage());
        }
    }

    public static void updateGameMeta() {
        APIInterface service = APIClient.getClient(Constants.getPlainServerUrl()).create(APIInterface.class);
        // Reports carrier name and network speed for the current game over HTTP; the result is
        // only logged.
        Call<String> call = service.updateGameMeta(Statistics.getID(), GameFunctions.gameId, Connectivity.getCarrierName(LandadexScreen.gs), Connectivity.getNetworkSpeed(LandadexScreen.gs));
        call.enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utils.logE("onFailure() -> " + t.getMessage());
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utils.log("Update game meta response -> " + response.code());
            }
        });
    }

    public static void log(String type, JSONObject jsonObject) {
        // A logs_batch of zero or less turns all local logging off. Otherwise the log_level list
        // is parsed once and cached until refreshServerSettings clears it. With the default
        // info,warning,error, types such as sent, received, queueing or resending are not stored.
        int logs_batch = Prefs.getInt("logs_batch", 50);
        if (logs_batch <= 0) return;

        if(logTypes == null) {
            String _logTypes = Prefs.getString("log_level", "info,warning,error");
            logTypes = new ArrayList<>();
            Collections.addAll(logTypes, _logTypes.split(","));
        }

        if(!logTypes.contains(type)) return;
        try {
            JSONObject json = new JSONObject();
            int message_type = jsonObject.optInt("action");
            int serverAction = jsonObject.optInt("serverAction");
            // Acknowledgement traffic, player lists, chat and game-log messages are skipped to
            // keep the log small; received acknowledgements are only kept when
            // log_message_acknowledgements is on.
            if (message_type == ClientAction.MESSAGE_ACKNOWLEDGED && !Prefs.getBoolean("log_message_acknowledgements", false))
                return;
            if (message_type == ClientAction.ONLINE_PLAYERS_RESULTS || serverAction == ServerAction.GET_ONLINE_PLAYERS || message_type == ClientAction.CHAT_MESSAGE || message_type == ClientAction.GAME_LOG_RESPONSE || serverAction == ServerAction.SEND_GAME_LOG || serverAction == ServerAction.MESSAGE_ACKNOWLEDGED)
                return;


            // Only the listed fields are copied, so account and device details added by
            // sendMessage, such as email, token and device_id, never reach the stored log. A
            // listed field of the wrong type makes its getter throw, and then the whole entry is
            // lost.
            if (jsonObject.has("action")) {
                json.put("action", jsonObject.getInt("action"));
            }

            if (jsonObject.has("game_id")) {
                json.put("game_id", jsonObject.getInt("game_id"));
            }

            if (jsonObject.has("serverAction")) {
                json.put("serverAction", jsonObject.getInt("serverAction"));
            }

            if (jsonObject.has("stop_timer")) {
                json.put("stop_timer", jsonObject.getInt("stop_timer"));
            }

            if (jsonObject.has("card")) {
                json.put("card", jsonObject.getString("card"));
            }

            if (jsonObject.has("color")) {
                json.put("color", jsonObject.getString("color"));
            }

            if (jsonObject.has("nickname")) {
                json.put("nickname", jsonObject.getString("nickname"));
            }

            if (jsonObject.has("opponent")) {
                json.put("opponent", jsonObject.getString("opponent"));
            }

            if (jsonObject.has("batch")) {
                json.put("batch", jsonObject.getJSONArray("batch"));
            }

            if (jsonObject.has("source")) {
                json.put("source", jsonObject.getString("source"));
            }

            if (jsonObject.has("uuid") && Prefs.getBoolean("log_message_acknowledgements", false)) {
                json.put("uuid", jsonObject.getString("uuid"));
            }

            if (jsonObject.has("message")) {
                json.put("message", jsonObject.getString("message"));
            }

            if(jsonObject.has("errorMessage")) {
                json.put("errorMessage", jsonObject.getString("errorMessage"));
            }

            if(jsonObject.has("version")) {
                json.put("version", jsonObject.getInt("version"));
            }

            if(jsonObject.has("whoWon")) {
                json.put("whoWon", jsonObject.getInt("whoWon"));
            }

            Log logEntity = new Log();
            logEntity.type = type;
            // created is moved onto the server clock using serverTimeOffset, and the row is tagged
            // with the active gameId, which is 0 outside a game.
            logEntity.created = System.currentTimeMillis() - serverTimeOffset;
            logEntity.description = json.toString();
            logEntity.gameId = GameFunctions.gameId;
            logEntity.save();
        } catch (Exception e) {
            Utils.logE("Error putting json log " + e.getMessage());
        }
    }
}
