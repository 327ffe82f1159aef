/*
 * Simulates one automated card-game player that talks to a game server over a WebSocket, picking
 * opponents, accepting or declining requests and playing its cards at random. Outgoing messages
 * pass through sendMessage, which stamps identity and game fields, and then through
 * sendTextMessage, which encrypts them, or queues them and opens a connection when the socket is
 * not open. Incoming text, from the socket or from an HTTP poll, goes to processMessage, which
 * dispatches on "action" to the request, join, move, decline, acknowledgement and result handlers.
 * The screen field acts as the state machine (NETWORK_MENU, GAME_REQUEST, INGAME), while a
 * 3-second watchdog timer reconnects, resends unacknowledged messages and leaves stalled requests
 * or games. That state is shared by timer threads, socket callbacks, HTTP callbacks and move
 * threads, and only the queue and connection methods are synchronized.
 */
package com.zendeto.landadex.testing;

import com.zendeto.landadex.APIClient;
import com.zendeto.landadex.APIInterface;
import com.zendeto.landadex.Card;
import com.zendeto.landadex.ClientAction;
import com.zendeto.landadex.Deck;
import com.zendeto.landadex.Log;
import com.zendeto.landadex.NetworkMessage;
import com.zendeto.landadex.ScreenType;
import com.zendeto.landadex.ServerAction;
import com.zendeto.landadex.Utils;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each instance owns one Player's session; constructing it starts the watchdog and queues the
 * first GO_ONLINE message, so no separate start call is needed.
 */
public class Device {
    /**
     * Starts at MAIN_MENU and changes only through setScreen; the handlers check it to decide
     * whether to accept, decline or ignore game traffic.
     */
    private ScreenType screen = ScreenType.MAIN_MENU;
    /**
     * Replaced with a new Timer by each startRefreshingGameLists call and cancelled by
     * stopRefreshingGameLists; null until the first refresh.
     */
    private Timer onlinePlayersHandler;

    private Player player;

    /**
     * Nickname of the current or requested partner, empty when there is none; handlers compare it
     * case-insensitively with the sender of a request, and sendMessage uses it as the default
     * "opponent" field.
     */
    private String opponent = "";
    private int opponentId = 0;
    /**
     * 0 means no known game id; sendMessage stamps the current value into every outgoing message,
     * and a BATCH_PLAY fills it in only while it is still 0.
     */
    private int gameId = 0;

    /**
     * Set by the watchdog: true once more than 10 whole seconds have passed since the last pong,
     * false otherwise.
     */
    private boolean connectionDead = false;

    private WebSocket websocket;
    /**
     * Messages that could not be sent because the socket was not open, in send order; added in
     * sendTextMessage and drained in flushMessageQueue, both synchronized on this instance, since
     * ArrayList itself is not thread-safe.
     */
    private ArrayList<JSONObject> messageQueue;
    /**
     * Keyed by message uuid; NetworkMessage.sent is compared with the current time in seconds, and
     * a sent value of 0 marks an acknowledged entry that the next resend pass removes.
     */
    private ConcurrentHashMap<String, NetworkMessage> pendingAcknowledgement;
    /**
     * Keyed by uuid like pendingAcknowledgement, with age measured in seconds from the sent field.
     */
    private ConcurrentHashMap<String, NetworkMessage> processedMessages; // Entries are dropped after two minutes
    /**
     * In seconds: a pending message at least this old is also posted over HTTP, and once this many
     * whole seconds pass without a pong the resend pass polls the server over HTTP. A value of 0
     * turns off the HTTP resend but makes the poll run on every tick.
     */
    private int httpMessageThreshold = 10;

    /**
     * Updated by pong frames, not by incoming pings; both timestamps start at construction time so
     * the watchdog does not treat a new device as dead or stalled.
     */
    private long lastPingReceived;
    /**
     * Refreshed at the start of processMessage for any received text, even text that fails to
     * parse, which keeps the 60-second in-game timeout from firing.
     */
    private long lastMessageReceived;

    /**
     * Set by initializeConnection and cleared in onStateChanged, or when creating the socket fails.
     * Until then, every further connection attempt returns early.
     */
    private boolean pendingStateChange = false; // Use this to ensure only one thread creates a new WebSocket.

    /**
     * Own hand; myMove takes the cards it throws from the front of this list.
     */
    private ArrayList<Card> myCards;
    /**
     * Local copy of the opponent's hand, reduced as the opponent's PLAY_CARD entries arrive; when
     * it becomes empty the game ends as lost.
     */
    private ArrayList<Card> opponentCards;

    /**
     * Kept to at most 201 entries by log, and replaced with an empty list by newGame so that each
     * upload covers one game.
     */
    ArrayList<Log> logs; // Only used when logging is enabled

    /**
     * Raised for requests refused while in a game; the watchdog resets it to 0 after forcing a
     * return to the network menu once it reaches 3.
     */
    private int declineCount = 0;

    // ################ TESTING VARIABLES ######################
    JSONObject lastGameRequest;
    /**
     * Milliseconds when the last game request was sent; the watchdog abandons GAME_REQUEST more
     * than 6 seconds later.
     */
    long gameRequestSentTime = 0;

    /**
     * Creates the queues and starts the watchdog, whose first run comes 1 second after
     * construction and then every 3 seconds. The Timer is not stored, so nothing can cancel it,
     * and java.util.Timer() runs on a non-daemon thread that keeps the JVM alive.
     */
    public Device(Player p) {
        player = p;
        messageQueue = new ArrayList<>();
        pendingAcknowledgement = new ConcurrentHashMap<>();
        processedMessages = new ConcurrentHashMap<>();

        lastPingReceived = System.currentTimeMillis();
        lastMessageReceived = System.currentTimeMillis();

        // Make sure we're connected
        new java.util.Timer().schedule(new java.util.TimerTask() {
                                           @Override
                                           public void run() {
                                               // Reconnects whenever the socket is not OPEN or
                                               // CONNECTING; a socket that was never created reads
                                               // as CLOSED, and initializeConnection itself skips
                                               // while an earlier attempt awaits its first state
                                               // change.
                                               WebSocketState ws = getWebsocketState();

                                               if (ws != WebSocketState.OPEN && ws != WebSocketState.CONNECTING) {
                                                   initializeConnection();
                                               }

                                               // Runs on every tick whatever the connection state,
                                               // so resends and HTTP polling continue while the
                                               // socket is down.
                                               processPendingMessageAcknowledgements();

                                               // toSeconds truncates, so 10999 ms since the last
                                               // pong gives 10 and counts as alive, while 11000 ms
                                               // gives 11 and marks the connection dead; with
                                               // 3-second pings that is about three missed pongs.
                                               if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastPingReceived) > 10) {
                                                   logE("Connection dead -> " + ws + " : " + player.nickname);
                                                   connectionDead = true;
                                               } else {
                                                   connectionDead = false;
                                               }

                                               // The limit is 6000 ms, but because ticks come every
                                               // 3 seconds an unanswered request is abandoned
                                               // between 6 and 9 seconds after sending, returning
                                               // to the network menu.
                                               if (getScreen() == ScreenType.GAME_REQUEST && System.currentTimeMillis() - gameRequestSentTime > 6 * 1000) {
                                                   startRefreshingGameLists();
                                               }

                                               // A game with no incoming message for more than 60
                                               // whole seconds, so 61 seconds or more, is left for
                                               // the network menu.
                                               if (getScreen() == ScreenType.INGAME && TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastMessageReceived) > 60) {
                                                   startRefreshingGameLists();
                                               }

                                               // After every third counted decline a fresh
                                               // player-list cycle starts, which also leaves
                                               // INGAME; resetting to 0 makes this fire once per
                                               // three declines.
                                               if (declineCount >= 3) {
                                                   startRefreshingGameLists();
                                                   declineCount = 0;
                                               }
                                           }
                                       }, 1 * 1000, 3 * 1000
        );

        // The socket does not exist yet, so sendTextMessage queues this message and starts the
        // first connection; onConnected later flushes it.
        goOnline();
    }

    /*
       Sends an acknowledgement for the message with the given uuid
    */
    private void acknowledgeMessage(String uuid, String opponent) {
        // sendMessage keeps a uuid and opponent that are already set, so the acknowledgement
        // carries the original message's uuid and goes to the given sender rather than to the
        // current partner.
        try {
            JSONObject message = new JSONObject();
            message.put("serverAction", ServerAction.SEND_TO_OTHER);
            message.put("action", ClientAction.MESSAGE_ACKNOWLEDGED);
            message.put("uuid", uuid);
            message.put("opponent", opponent);

            sendMessage(message);
        } catch (Exception e) {
            logE("Exception while sending message acknowledgement: " + e.getMessage());
        }
    }

    /**
     * Only the action and the target are sent; the reason goes to the log alone. Setting
     * "opponent" keeps sendMessage from addressing the decline to the current partner, and the
     * count rises only when asked, even if building the message failed.
     */
    private void sendDeclineMessage(String nickname, String reason, boolean increaseDeclineCount) {
        logE("sendDeclineMessage() -> " + reason);
        JSONObject msg = new JSONObject();

        try {
            msg.put("action", ClientAction.DECLINE_REQUEST);
            msg.put("serverAction", ServerAction.SEND_TO_OTHER);
            msg.put("opponent", nickname);

            sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (increaseDeclineCount) {
            this.declineCount += 1;
        }
    }

    /*
        Sends the encrypted JSON message to the server over HTTP
     */
    private void sendHTTPMessage(NetworkMessage networkMessage) {
        // The encrypted payload is wrapped under "data" like socket messages and written into the
        // NetworkMessage's message field, changing the object held in pendingAcknowledgement
        // before posting it. Both callbacks are empty, so a failed HTTP post is only followed up
        // by later resend passes.
        try {
            JSONObject container = new JSONObject();
            container.put("data", Utils.getEncrypted(networkMessage.json.toString()));

            networkMessage.message = container.toString();

            APIInterface api = APIClient.getClient(Constants.SERVER_URL).create(APIInterface.class);
            api.createMessage(networkMessage).enqueue(new Callback<NetworkMessage>() {
                @Override
                public void onResponse(Call<NetworkMessage> call, Response<NetworkMessage> response) {

                }

                @Override
                public void onFailure(Call<NetworkMessage> call, Throwable t) {

                }
            });
        } catch (JSONException e) {
            logE("Error sending HTTP message -> " + e.getMessage());
        }
    }

    /*
        Used to acknowledge a pending acknowledgement and stop resending that message if server message acknowledgement is still pending
     */
    private void messageAcknowledged(String uuid) {
        // Unknown uuids are ignored; the entry is not removed here but zeroed, and the next
        // processPendingMessageAcknowledgements pass drops any entry whose sent is 0.
        NetworkMessage pendingMessage = pendingAcknowledgement.get(uuid);
        if (pendingMessage != null) {
            pendingMessage.sent = 0;
        }
    }

    private synchronized void flushMessageQueue() {
        // Called from onConnected, so each queued message is normally encrypted and sent in order;
        // each one is removed after its send attempt even when sendTextMessage only logged an
        // error, and the closing log then normally reports 0.
        log("flushMessageQueue()");

        if (messageQueue == null) {
            return;
        }

        for (Iterator<JSONObject> iterator = messageQueue.iterator(); iterator.hasNext(); ) {
            JSONObject message = iterator.next();

            log("resending", message);
            sendTextMessage(message);
            iterator.remove();
        }

        log("Flushed -> " + messageQueue.size());
    }

    private void getPendingHttpMessage() {
        // Fetches one message the server holds for this nickname and feeds its plain text to
        // processMessage, so polled and socket messages share one dispatcher. Unsuccessful
        // responses and failures are ignored; the next tick polls again while pongs stay missing.
        APIInterface api = APIClient.getClient(Constants.SERVER_URL).create(APIInterface.class);
        api.getPendingMessage(player.nickname).enqueue(new Callback<NetworkMessage>() {
            @Override
            public void onResponse(Call<NetworkMessage> call, Response<NetworkMessage> response) {
                if (response.isSuccessful()) {
                    NetworkMessage message = response.body();
                    processMessage(message.getPlainMessage());
                }
            }

            @Override
            public void onFailure(Call<NetworkMessage> call, Throwable t) {

            }
        });
    }

    private void gameOver(boolean won) {
        // won is only logged. Order: gameId is cleared, the screen returns to NETWORK_MENU with a
        // new refresh timer, the game's logs are uploaded, and then with a 50% chance the last
        // accepted request is replayed. A replay calls newGame, which sets INGAME, so the refresh
        // timer cancels itself on its next run after that.
        log("gameOver() -> " + won);

        setGameId(0);
        startRefreshingGameLists();

        uploadLogs();

        if (lastGameRequest != null) {
            if (new Random().nextBoolean()) {
                newGame(lastGameRequest);
            }
        }
    }

    /**
     * Requests the online player list; the ONLINE_PLAYERS_RESULTS reply reaches loadOnlinePlayers.
     * The refresh timer sends this every 3 seconds.
     */
    private void getGameList() {
        JSONObject message = new JSONObject();

        try {
            message.put("serverAction", ServerAction.GET_ONLINE_PLAYERS);
            sendMessage(message);
        } catch (JSONException e) {
            logE("Error fetching game lists " + e.getMessage());
        }
    }

    /**
     * Announces this player with a bet of 200, the same value as the "betAmount" socket header and
     * the one sendMessage stamps anyway.
     */
    private void goOnline() {
        try {
            JSONObject message = new JSONObject();
            message.put("serverAction", ServerAction.GO_ONLINE);
            message.put("betAmount", 200);
            sendMessage(message);
        } catch (JSONException e) {
            logE("Error while going online " + e.getMessage());
        }
    }

    /**
     * The synchronized modifier and pendingStateChange together allow one connection attempt at a
     * time: the flag stays set from here until the new socket reports a state change or its
     * creation throws. Callers are the watchdog and every send made while the socket is not open.
     */
    private synchronized void initializeConnection() {
        if (pendingStateChange) {
            log("info", "Not initializeConnection -> pendingStatusChange");
            return;
        }

        pendingStateChange = true;
        log("initializeConnection()");

        WebSocketState ws = getWebsocketState();
        // This return happens with the flag already set, so further attempts wait until the
        // current socket changes state.
        if (ws == WebSocketState.OPEN || ws == WebSocketState.CONNECTING) {
            log("Skipping connection -> " + ws);
            return;
        }

        log("Initializing connection");

        try {
            // Replaces the previous socket reference; 3000 is the connect timeout in milliseconds.
            websocket = new WebSocketFactory().createSocket(Constants.WEBSOCKET_URL, 3000);

            // A null result from validatePhoneNumber becomes an empty header value below.
            String validatedPhone = Utils.validatePhoneNumber(player.phone);

            // Add headers
            websocket.addHeader("nickname", player.nickname);
            websocket.addHeader("email", player.email);
            websocket.addHeader("phone", validatedPhone == null ? "" : validatedPhone);
            websocket.addHeader("version", Integer.toString(Constants.VERSION));
            websocket.addHeader("source", "android");
            // Client time in milliseconds when the socket is created, not when the handshake
            // happens.
            websocket.addHeader("sent", Long.toString(System.currentTimeMillis()));
            websocket.addHeader("betAmount", "200");

            // Pings go out every 3 seconds; each pong updates lastPingReceived, which both the
            // dead-connection check and the HTTP polling measure against.
            websocket.setPingInterval(TimeUnit.SECONDS.toMillis(3));

            websocket.addListener(new WebSocketListener() {
                @Override
                public void onStateChanged(WebSocket websocket, WebSocketState newState) {
                    // Any transition clears the flag, including the first one to CONNECTING; a
                    // second socket is still not created meanwhile because initializeConnection
                    // and the watchdog skip while the state is CONNECTING or OPEN.
                    pendingStateChange = false;
                    log("onStateChanged() -> " + newState);
                }

                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                    log("onConnected()");
                    // Runs on a library thread once the handshake completes; queued messages,
                    // starting with GO_ONLINE for a new device, are sent now.
                    flushMessageQueue();
                }

                @Override
                public void onConnectError(WebSocket websocket, WebSocketException cause) {
                    logE("onConnectError()");
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
                    logE("onDisconnected()");
                }

                @Override
                public void onFrame(WebSocket websocket, WebSocketFrame frame) {

                }

                @Override
                public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) {

                }

                @Override
                public void onTextFrame(WebSocket websocket, WebSocketFrame frame) {

                }

                @Override
                public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) {

                }

                @Override
                public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) {

                }

                @Override
                public void onPingFrame(WebSocket websocket, WebSocketFrame frame) {

                }

                @Override
                public void onPongFrame(WebSocket websocket, WebSocketFrame frame) {
                    // Pong frames answer this socket's own 3-second pings, so they show that the
                    // server is still replying.
                    lastPingReceived = System.currentTimeMillis();
                }

                @Override
                public void onTextMessage(WebSocket websocket, String text) {
                    // Same entry point as the HTTP poll.
                    processMessage(text);
                }

                @Override
                public void onTextMessage(WebSocket websocket, byte[] data) {

                }

                @Override
                public void onBinaryMessage(WebSocket websocket, byte[] binary) {

                }

                @Override
                public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) {

                }

                @Override
                public void onFrameSent(WebSocket websocket, WebSocketFrame frame) {

                }

                @Override
                public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) {
                    logE("onFrameUnsent()");
                    log(frame.getPayloadText());
                }

                @Override
                public void onError(WebSocket websocket, WebSocketException cause) {
                    logE("onError() -> " + cause.getMessage());
                }

                @Override
                public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) {
                    logE("onFrameError() -> " + frame.getPayloadText());
                }

                @Override
                public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) {
                    logE("onMessageError()");
                }

                @Override
                public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) {
                    logE("onMessageDecompressionError()");
                }

                @Override
                public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) {
                    logE("onTextMessageError()");

                }

                @Override
                public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) {
                    logE("onSendError() -> " + frame.isTextFrame());
                }

                @Override
                public void onUnexpectedError(WebSocket websocket, WebSocketException cause) {
                    logE("onUnexpectedError()");
                }

                @Override
                public void handleCallbackError(WebSocket websocket, Throwable cause) {
                    logE("handleCallbackError() -> " + cause.getMessage());
                }

                @Override
                public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) {

                }

                @Override
                public void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread) {

                }

                @Override
                public void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) {

                }

                @Override
                public void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread) {

                }
            });
            // Returns at once; the outcome arrives later through the listener callbacks.
            websocket.connectAsynchronously();
        } catch (IOException e) {
            // Clearing the flag lets the next watchdog tick, 3 seconds later, try again; with the
            // flag left set, every later attempt would return early.
            pendingStateChange = false;
            logE("IOException while creating websocket -> " + e.getMessage());
        }
    }

    /*
        Joins a game started by the opponent, declining if already in a game with someone else
    */
    private void joinGame(JSONObject msg) {
        // Handles JOIN_NETWORK_GAME from the device that accepted through newGame. That sender
        // puts its own hand under "remoteCards" and ours under "localCards", so here localCards
        // becomes myCards and remoteCards becomes opponentCards.
        try {
            // The local name shadows the field: opponent is the sender, this.opponent the current
            // partner.
            String opponent = msg.optString("nickname", "");

            if (getScreen() == ScreenType.INGAME) {
                // Decline only if it's not the player we're already in game with
                if (!this.opponent.equalsIgnoreCase(opponent)) {
                    // The count rises, so three such refusals make the watchdog return to the
                    // menu; a repeated join from the current partner only reaches the log below.
                    sendDeclineMessage(opponent, "in game with -> " + this.opponent, true);
                }

                log("Not joining game -> already in game with another: " + this.opponent);

                return;
            }

            // Prepare cards
            myCards = new ArrayList<>();
            opponentCards = new ArrayList<>();

            // Opponent and ids are set before the card arrays are read, so a missing array
            // (JSONException, caught below) leaves these set while the screen stays unchanged.
            setOpponent(opponent);
            opponentId = msg.optInt("id", 0);
            setGameId(msg.optInt("game_id", 0));
            JSONArray remoteCardsArray = msg.getJSONArray("remoteCards");
            JSONArray localCardsArray = msg.getJSONArray("localCards");

            // Reads exactly CARDS_PER_HAND entries from each array; a shorter array throws
            // JSONException before the screen changes.
            for (int i = 0; i < Constants.CARDS_PER_HAND; i++) {
                myCards.add(Card.valueOf(localCardsArray.getString(i)));

                opponentCards.add(Card.valueOf(remoteCardsArray.getString(i)));
            }

            setScreen(ScreenType.INGAME);

            // Replies with a BATCH_PLAY holding one MY_TURN entry. The sender's opponentMove skips
            // entries that are not PLAY_CARD, so its copy of our hand is unchanged and after its
            // pause it makes the first move.
            JSONObject requestUserUpdate = new JSONObject();
            requestUserUpdate.put("action", ClientAction.MY_TURN);

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(requestUserUpdate);

            JSONObject startGame = new JSONObject();
            startGame.put("action", ClientAction.BATCH_PLAY);
            startGame.put("serverAction", ServerAction.SEND_TO_OTHER);
            startGame.put("batch", jsonArray);

            sendMessage(startGame);
        } catch (JSONException e) {
            logE("Failed to join game -> " + e.getMessage());
        }
    }

    private void log(String msg) {
        log("info", msg);
    }

    private void logE(String msg) {
        log("error", msg);
    }

    /*
        Throws up to three cards from the front of the hand and sends them as one batch
     */
    private void myMove() {
        // nextInt(n) returns 0 to n-1, so with 5 cards nextInt(3) yields 0, 1 or 2 and a 0 becomes
        // 1: one or two cards are thrown. With a single card nextInt(1) gives 0, which becomes 1,
        // throwing the last card.
        int thrown = new Random().nextInt(Math.min(3, myCards.size()));

        // Throw at least one card while there are cards left
        if (thrown == 0 && myCards.size() > 0) {
            thrown = 1;
        }

        try {
            JSONArray batch = new JSONArray();

            ArrayList<Card> thrownCards = new ArrayList<>();
            // Cards are taken in hand order from index 0, without reference to what the opponent
            // played.
            for (int i = 0; i < thrown; i++) {
                Card card = myCards.get(i);
                thrownCards.add(card);

                JSONObject cardJson = new JSONObject();
                cardJson.put("action", ClientAction.PLAY_CARD);
                cardJson.put("card", card.toString());

                batch.put(cardJson);
            }

            // Removal waits until the batch is built so the indices read above stay valid;
            // remove(Object) drops the first equal card.
            for (Card thrownCard : thrownCards) {
                myCards.remove(thrownCard);
            }

            JSONObject batchMessage = new JSONObject();
            batchMessage.put("action", ClientAction.BATCH_PLAY);
            batchMessage.put("serverAction", ServerAction.SEND_TO_OTHER);
            batchMessage.put("batch", batch);

            // The batch goes out before gameOver, so the opponent still receives the final cards,
            // empties its copy of this hand and ends its side with gameOver(false).
            sendMessage(batchMessage);

            if (myCards.size() == 0) {
                gameOver(true);
            }
        } catch (JSONException e) {
            logE("Error making my move -> " + e.getMessage());
        }
    }

    /**
     * Starts a game with the requesting player: this device deals both hands from a fresh Deck and
     * sends them in JOIN_NETWORK_GAME, named from the receiver's side, so "remoteCards" is this
     * device's hand and "localCards" the opponent's. The receiver answers with a MY_TURN batch,
     * after which this device moves first.
     */
    private void newGame(JSONObject msg) {
        String opponent = msg.optString("nickname", "");

        // Decline requests from other players while in a game
        if (getScreen() == ScreenType.INGAME) {
            // A repeated request from the current partner is ignored without a decline.
            if (!this.opponent.equalsIgnoreCase(opponent)) {
                sendDeclineMessage(opponent, "in game with -> " + this.opponent, true);
            }

            return;
        }

        // ###### TESTING VARIABLES #########
        this.lastGameRequest = msg;
        // lastGameRequest lets gameOver replay this request; the fresh log list makes the upload
        // cover this game only.
        logs = new ArrayList<>();

        log("*** newGame() " + opponent + " ****");

        setScreen(ScreenType.INGAME);
        setOpponent(opponent);
        opponentId = msg.optInt("id", 0);
        // The id is unknown here; the first incoming BATCH_PLAY carrying a game_id can set it.
        setGameId(0);

        myCards = new ArrayList<>();
        opponentCards = new ArrayList<>();

        JSONArray opponentHand = new JSONArray();
        JSONArray myHand = new JSONArray();

        Deck gameDeck = new Deck();

        // Cards are drawn alternately, one per hand per round, 2 × CARDS_PER_HAND draws in all.
        for (int i = 0; i < Constants.CARDS_PER_HAND; i++) {
            Card card = gameDeck.draw();
            myHand.put(card.toString());
            myCards.add(card);

            card = gameDeck.draw();
            opponentHand.put(card.toString());
            opponentCards.add(card);
        }

        try {
            JSONObject gameRequest = new JSONObject();
            gameRequest.put("action", ClientAction.JOIN_NETWORK_GAME);
            gameRequest.put("serverAction", ServerAction.SEND_TO_OTHER);
            gameRequest.put("remoteCards", myHand);
            gameRequest.put("localCards", opponentHand);

            sendMessage(gameRequest);
        } catch (Exception e) {
            logE("Error sending new game message -> " + e.getMessage());
        }
    }

    /*
       Given list of opponent moves, figure out what to do with the opponent cards
     */
    private void opponentMove(JSONObject msg) {
        // Only PLAY_CARD entries change state; each removes one matching card from opponentCards,
        // and a card not held is ignored by remove. Any batch that leaves the opponent cards,
        // including the MY_TURN batch from joinGame, schedules this device's reply on a new
        // thread.
        if (getScreen() != ScreenType.INGAME) {
            logE("Not processing opponent batch -> " + getScreen());
            return;
        }

        try {
            JSONArray batchMessage = msg.getJSONArray("batch");

            for (int i = 0; i < batchMessage.length(); i++) {
                JSONObject entry = batchMessage.getJSONObject(i);

                if (entry.getInt("action") == ClientAction.PLAY_CARD) {
                    // Remove the card from opponent's hands list
                    Card card = Card.valueOf(entry.getString("card"));
                    opponentCards.remove(card);
                }
            }

            // The opponent has no cards left
            if (opponentCards.size() == 0) {
                gameOver(false);
            } else {
                // Pretend we're waiting a few seconds before making a move
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The pause is 3000 to 6999 ms, since nextInt(4000) returns 0 to 3999.
                        int pause = 3000 + new Random().nextInt(4000);
                        try {
                            Thread.sleep(pause);
                            // A game that ended meanwhile gets no move.
                            if (getScreen() == ScreenType.INGAME) myMove();
                        } catch (InterruptedException e) {
                            logE("Error sleeping thread -> " + e.getMessage());
                        }
                    }
                }).start();
            }
        } catch (JSONException e) {
            logE("Error processing batch play -> " + e.getMessage());
        }
    }

    /**
     * A socket that was never created reads as CLOSED, so callers start a connection for it.
     */
    private WebSocketState getWebsocketState() {
        if (websocket == null) {
            return WebSocketState.CLOSED;
        } else {
            return websocket.getState();
        }
    }

    /**
     * Acts only on NETWORK_MENU and sends one request to a player picked uniformly at random;
     * sendGameRequest leaves NETWORK_MENU, so later lists are ignored until the device returns
     * there.
     */
    public void loadOnlinePlayers(JSONArray jsonPlayers) {
        if (getScreen() != ScreenType.NETWORK_MENU) {
            return;
        }

        ArrayList<Player> players = getPlayersFromJSON(jsonPlayers);

        if (players.size() > 0) {
            int randomNumber = new Random().nextInt(players.size());
            Player opponent = players.get(randomNumber);

            sendGameRequest(opponent.nickname);
        }
    }

    /**
     * Only id and nickname are filled. A malformed entry stops parsing and the players read before
     * it are returned; an empty array gives an empty list, and loadOnlinePlayers then sends
     * nothing.
     */
    private ArrayList<Player> getPlayersFromJSON(JSONArray jsonPlayers) {
        ArrayList<Player> players = new ArrayList<>();

        try {
            JSONObject jsonPlayer;
            for (int i = 0, n = jsonPlayers.length(); i < n; i++) {
                Player p = new Player();

                jsonPlayer = jsonPlayers.getJSONObject(i);
                p.id = jsonPlayer.getInt("id");
                p.nickname = jsonPlayer.getString("nickname");

                players.add(p);
            }
        } catch (JSONException e) {
            logE("Error preparing players: " + e.getMessage());
        }

        return players;
    }

    /**
     * Entry point for text from the socket and from the HTTP poll; handling runs on the caller's
     * thread.
     */
    private void processMessage(String msg) {
        lastMessageReceived = System.currentTimeMillis();

        try {
            JSONObject jsonObject = new JSONObject(msg);
            log("received", jsonObject);

            // A message without an integer "action" throws here and is only logged; actions not
            // listed below fall through the switch and are ignored.
            int action = jsonObject.getInt("action");

            String uuid = jsonObject.optString("uuid", "");

            switch (action) {
                case ClientAction.BATCH_PLAY:
                    // Only the first BATCH_PLAY while the id is unknown sets it; later values do
                    // not replace a non-zero id.
                    if (gameId == 0) {
                        setGameId(jsonObject.optInt("game_id", 0));
                    }

                    opponentMove(jsonObject);
                    break;
                case ClientAction.ONLINE_PLAYERS_RESULTS:
                    loadOnlinePlayers(jsonObject.getJSONArray("players"));
                    break;
                case ClientAction.JOIN_NETWORK_GAME:
                    joinGame(jsonObject);
                    break;
                case ClientAction.NEW_GAME_REQUEST:
                    showGameRequest(jsonObject);
                    break;
                case ClientAction.DECLINE_REQUEST:
                    // A decline during a game is ignored; otherwise, for example after our own
                    // request was refused, the device returns to picking opponents.
                    if (getScreen() != ScreenType.INGAME) {
                        startRefreshingGameLists();
                    }
                    break;
                case ClientAction.MESSAGE_ACKNOWLEDGED:
                    messageAcknowledged(uuid);
                    break;
                case ClientAction.WON_GAME:
                    gameOver(true);
                    break;
                case ClientAction.LOST_GAME:
                    gameOver(false);
                    break;
            }
        } catch (JSONException e) {
            logE("Error processing message -> " + e.getMessage());
        }
    }

    /*
        Resends unacknowledged messages based on the time since they were sent
        and drops processed messages after 2 minutes
     */
    private void processPendingMessageAcknowledgements() {
        // Flush processed messages that are older than 2 minutes
        for (Map.Entry<String, NetworkMessage> entry : processedMessages.entrySet()) {
            NetworkMessage value = entry.getValue();

            long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            // Ages are in seconds and the comparison is strict: an entry sent at 1000 is kept at
            // now 1120 and dropped at 1121. Removing during iteration is allowed by
            // ConcurrentHashMap's weakly consistent iterators.
            if (now > value.sent + 2 * 60) {
                processedMessages.remove(entry.getKey());
            }
        }

        // Resend or get rid of them if acknowledged
        for (Map.Entry<String, NetworkMessage> entry : pendingAcknowledgement.entrySet()) {
            NetworkMessage value = entry.getValue();
            // With threshold 10 and ticks every 3 seconds, a message sent at second 0 is resent
            // over the socket on each tick from 3 seconds on, also posted over HTTP from 10
            // seconds on, and dropped at 30 seconds even without an acknowledgement. A sent value
            // of 0 means acknowledged and is dropped at once.
            long secondsSinceSent = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - value.sent;

            if (value.sent == 0 || secondsSinceSent >= 30) {
                pendingAcknowledgement.remove(entry.getKey());
            } else if (secondsSinceSent >= 3) {
                log("resending", value.json);
                sendTextMessage(value.json);

                // After a certain threshold, resent messages are also sent via HTTP
                if (httpMessageThreshold > 0 && secondsSinceSent >= httpMessageThreshold) {
                    sendHTTPMessage(value);
                }
            }
        }

        // Poll over HTTP when no pong has arrived for a while
        if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastPingReceived) >= httpMessageThreshold) {
            // Polling depends on pong age, not on message age; it repeats on every tick until a
            // pong arrives, and each reply goes through processMessage.
            getPendingHttpMessage();
        }
    }

    /**
     * Stops the refresh timer and moves to GAME_REQUEST before sending, so further player lists
     * are ignored and the watchdog can time the request out after 6 seconds. The target is given
     * only through the opponent field, which sendMessage copies into "opponent".
     */
    private void sendGameRequest(String opponent) {
        log("sendGameRequest () -> " + opponent);

        stopRefreshingGameLists();

        setOpponent(opponent);
        setScreen(ScreenType.GAME_REQUEST);
        gameRequestSentTime = System.currentTimeMillis();

        try {
            JSONObject msg = new JSONObject();
            msg.put("serverAction", ServerAction.SEND_TO_OTHER);
            msg.put("action", ClientAction.NEW_GAME_REQUEST);
            // A random avatar index from 0 to 5; "opponent_id" carries this player's own id.
            msg.put("avatar", new Random().nextInt(6));
            msg.put("betAmount", 200);
            msg.put("opponent_id", player.id);
            msg.put("opponent_version", Constants.VERSION);

            sendMessage(msg);
        } catch (JSONException e) {
            logE("Error sending game request " + e.getMessage());
        }
    }

    /**
     * Changes the caller's object: a uuid and opponent already present are kept, so
     * acknowledgements, declines and resends keep their identity and target, while nickname,
     * email, id, game_id, source, version and betAmount are overwritten on every call. game_id
     * therefore holds the id current at send time. Any exception is logged and the message is not
     * sent.
     */
    private void sendMessage(JSONObject msg) {
        try {
            msg.optInt("action", 0);

            // Attach a uuid if none is set
            String uuid = UUID.randomUUID().toString();
            if (!msg.has("uuid")) {
                msg.put("uuid", uuid);
            }

            // Raw message body
            msg.put("nickname", player.nickname);

            if (!msg.has("opponent")) {
                msg.put("opponent", opponent);
            }

            msg.put("email", player.email);
            msg.put("id", player.id);
            msg.put("game_id", gameId);
            msg.put("source", "android");
            msg.put("opponent_source", "android");
            msg.put("version", Constants.VERSION);
            msg.put("betAmount", 200);

            log("sent", msg);
            sendTextMessage(msg);
        } catch (Exception e) {
            logE("Error sending message -> " + e.getMessage());
        }
    }

    /**
     * Wire format is {"data": encrypted JSON text}. Any state other than OPEN, including
     * CONNECTING, queues the message for flushMessageQueue and asks for a connection, which
     * initializeConnection skips while one is pending. A send failure on an open socket is logged
     * and the message is not queued.
     */
    private synchronized void sendTextMessage(JSONObject msg) {
        if (getWebsocketState() != WebSocketState.OPEN) {
            this.messageQueue.add(msg);
            initializeConnection();
        } else {
            try {
                JSONObject container = new JSONObject();
                container.put("data", Utils.getEncrypted(msg.toString()));
                websocket.sendText(container.toString());
            } catch (Exception e) {
                logE("Error while sending text message -> " + e.getMessage());
            }
        }
    }

    private ScreenType getScreen() {
        return this.screen;
    }

    private void setGameId(int gameId) {
        this.gameId = gameId;
    }

    private void setOpponent(String opponent) {
        this.opponent = opponent;
    }

    /**
     * Every transition is logged, so uploaded game logs show the screen sequence.
     */
    private void setScreen(ScreenType screen) {
        log("setScreen() -> " + screen);
        this.screen = screen;
    }

    /**
     * Handles an incoming NEW_GAME_REQUEST. Outside INGAME and GAME_REQUEST, that is on MAIN_MENU
     * or NETWORK_MENU, the request is accepted or declined at random.
     */
    private void showGameRequest(JSONObject msg) {
        log("showGameRequestPrompt()");

        String opponent = msg.optString("nickname", "");

        // Decline requests from other players while in a game
        if (getScreen() == ScreenType.INGAME) {
            // During a game every request raises the count, even one from the current partner;
            // only other senders get a decline, sent without counting a second time.
            this.declineCount += 1;

            if (!this.opponent.equalsIgnoreCase(opponent)) {
                sendDeclineMessage(opponent, "in game with -> " + this.opponent, false);
            }

            return;
        }

        if (getScreen() == ScreenType.GAME_REQUEST) {
            // When both requested each other, the player with the lower nickname starts the game
            if (!this.opponent.equalsIgnoreCase(opponent)) {
                sendDeclineMessage(opponent, "in game request with -> " + this.opponent, false);
            } else if (player.nickname.compareToIgnoreCase(opponent) < 0) {
                // With crossed requests between "abc" and "xyz", "abc".compareToIgnoreCase("xyz")
                // is negative, so abc calls newGame while xyz returns here and waits for abc's
                // JOIN_NETWORK_GAME.
                newGame(msg);
            }

            return;
        }

        // newGame moves the screen to INGAME, and the refresh timer cancels itself on its next
        // run.
        if (new Random().nextBoolean()) {
            setOpponent(this.opponent);
            newGame(msg);
        } else {
            sendDeclineMessage(opponent, "user_declined", false);
        }
    }

    /**
     * Sends this game's log entries as one JSON document with the player id. A snapshot copy is
     * serialized, so entries appended while this runs, including the upload's own error logs, are
     * not part of this upload; only the HTTP status is checked.
     */
    private void uploadLogs() {
        if (!Constants.POST_GAME_LOGS || logs == null || logs.size() == 0) {
            return;
        }

        try {
            JSONObject container = new JSONObject();
            container.put("player_id", player.id);

            JSONArray jsonLogs = new JSONArray();
            ArrayList<Log> copyLogs = new ArrayList<>();
            copyLogs.addAll(this.logs);
            for (Log log : copyLogs) {
                JSONObject jsonLog = new JSONObject();
                jsonLog.put("id", 0);
                jsonLog.put("created", log.created);
                jsonLog.put("description", log.description);
                jsonLog.put("type", log.type);
                jsonLog.put("network_state", log.state);
                jsonLog.put("game_id", log.gameId);
                jsonLog.put("uuid", log.uuid);

                jsonLogs.put(jsonLog);
            }

            container.put("logs", jsonLogs);

            APIInterface api = APIClient.getClient(Constants.SERVER_URL).create(APIInterface.class);
            api.uploadLogs(container.toString()).enqueue(new Callback<List<Integer>>() {
                @Override
                public void onResponse(Call<List<Integer>> call, Response<List<Integer>> response) {
                    if (!response.isSuccessful()) {
                        logE("Failed to upload logs -> " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<List<Integer>> call, Throwable t) {
                    logE("Error uploading logs -> " + t.getMessage());
                }
            });
        } catch (JSONException e) {
            logE("Error uploading logs -> " + e.getMessage());
        }
    }

    /**
     * Sets NETWORK_MENU first and cancels any earlier timer, so only the newest refresh timer
     * polls. The task runs at once and then every 3 seconds, and cancels its own Timer as soon as
     * the screen has left NETWORK_MENU, for example after sendGameRequest or newGame.
     */
    private void startRefreshingGameLists() {
        setScreen(ScreenType.NETWORK_MENU);
        stopRefreshingGameLists();

        log("startRefreshingGameLists()");

        onlinePlayersHandler = new Timer();
        onlinePlayersHandler.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getScreen() != ScreenType.NETWORK_MENU) {
                    stopRefreshingGameLists();
                    return;
                }
                getGameList();
            }
        }, 0, 3 * 1000);
    }

    /**
     * Timer.cancel may be called repeatedly, so stopping a timer that already cancelled itself has
     * no further effect; the field keeps pointing at the cancelled timer.
     */
    private void stopRefreshingGameLists() {
        if (onlinePlayersHandler != null) {
            onlinePlayersHandler.cancel();
        }
    }

    // ------------ Logging ---------------

    private void log(String type, String message) {
        // Wraps plain text as {"message": ...} so it passes through the same filters and field
        // copy as protocol messages.
        try {
            JSONObject msg = new JSONObject();
            msg.put("message", message);

            log(type, msg);
        } catch (JSONException e) {
            logE("Error while logging plain text message -> " + e.getMessage());
        }
    }

    /**
     * Records nothing unless POST_GAME_LOGS is set. Only the listed fields are copied into the
     * stored description; a field of the wrong type throws, and the catch below drops the entry.
     */
    private void log(String type, JSONObject msg) {
        if (!Constants.POST_GAME_LOGS) {
            return;
        }

        if (logs == null) {
            logs = new ArrayList<>();
        }

        // Trimming happens before filtering: at 201 entries the oldest is removed, giving 200, and
        // the add brings it back to 201, so this method keeps the list at no more than 201
        // entries. A message filtered out below still costs the oldest entry.
        if (logs.size() > 200) {
            try {
                logs.remove(0);
            } catch (Exception e) {
                // Nothing to do here
            }
        }

        try {
            JSONObject logObject = new JSONObject();
            // optInt returns 0 for an absent key, so plain text entries carry action and
            // serverAction 0.
            int action = msg.optInt("action");
            int serverAction = msg.optInt("serverAction");

            // Acknowledgement traffic is recorded only when the log_message_acknowledgements
            // preference is true; the same preference decides whether the uuid field is copied
            // below.
            if (action == ClientAction.MESSAGE_ACKNOWLEDGED && !Prefs.getBoolean("log_message_acknowledgements", false)) {
                return;
            }

            // Player-list polling, chat and game-log traffic are never recorded, so the 3-second
            // polling does not push game events out of the 201-entry window.
            if (action == ClientAction.ONLINE_PLAYERS_RESULTS || serverAction == ServerAction.GET_ONLINE_PLAYERS ||
                    action == ClientAction.CHAT_MESSAGE || action == ClientAction.GAME_LOG_RESPONSE || serverAction == ServerAction.SEND_GAME_LOG) {
                return;
            }

            if (msg.has("action")) {
                logObject.put("action", msg.getInt("action"));
            }

            if (msg.has("game_id")) {
                logObject.put("game_id", msg.getInt("game_id"));
            }

            if (msg.has("serverAction")) {
                logObject.put("serverAction", msg.getInt("serverAction"));
            }

            if (msg.has("stop_timer")) {
                logObject.put("stop_timer", msg.getInt("stop_timer"));
            }

            if (msg.has("card")) {
                logObject.put("card", msg.getString("card"));
            }

            if (msg.has("color")) {
                logObject.put("color", msg.getString("color"));
            }

            if (msg.has("nickname")) {
                logObject.put("nickname", msg.getString("nickname"));
            }

            if (msg.has("opponent")) {
                logObject.put("opponent", msg.getString("opponent"));
            }

            if (msg.has("batch")) {
                logObject.put("batch", msg.getJSONArray("batch"));
            }

            if (msg.has("source")) {
                logObject.put("source", msg.getString("source"));
            }

            if (msg.has("uuid") && Prefs.getBoolean("log_message_acknowledgements", false)) {
                logObject.put("uuid", msg.getString("uuid"));
            }

            if (msg.has("message")) {
                logObject.put("message", msg.getString("message"));
            }

            if (msg.has("errorMessage")) {
                logObject.put("errorMessage", msg.getString("errorMessage"));
            }

            if (msg.has("version")) {
                logObject.put("version", msg.getInt("version"));
            }

            if (msg.has("whoWon")) {
                logObject.put("whoWon", msg.getInt("whoWon"));
            }

            Log log = new Log();
            log.type = type;
            log.created = System.currentTimeMillis();
            log.description = logObject.toString();
            // Stores the gameId current when the line is logged, 0 while the game's id is not yet
            // known.
            log.gameId = gameId;

            logs.add(log);
        } catch (Exception e) {
            logE("Error putting json log " + e.getMessage());
        }
    }
}
