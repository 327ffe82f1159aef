/*
 * Main game activity: it loads textures, fonts and sounds, builds the touch scene, and shares
 * itself and the game state (scene, turn, deck, table card, current screen) through static fields
 * that other classes read and write directly. It handles the results of Google sign-in, e-mail
 * pick and APK install, and maps hardware keys to screen changes according to the current
 * ScreenType. isActivityVisible tracks whether the activity is in front. While it is, a timer
 * keeps the websocket connected and checked every 3 seconds; pause cancels the timer, while resume
 * and every setScreen call restart it. toggleTurn switches the shared turn and tells the server
 * when play passes to the remote player.
 */
package com.landadex.champion;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.zendeto.landadex.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.landadex.champion.ingame.GameFunctions;
import com.landadex.champion.ingame.Hand;
import com.neovisionaries.ws.client.WebSocketState;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.andengine.audio.sound.Sound;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.ui.IGameInterface;
import org.json.JSONException;
import org.json.JSONObject;

public class LandadexScreen extends LoadingGameScreen {

    public static CustomScene scene;
    public static Scene pauseScene;
    /**
     * Current turn; toggleTurn writes it and logTimeOutEvent reports it.
     */
    public static Turn turn;
    public static boolean gameOver = false;
    public static Deck deck;
    public static CardSprite lastTouchedCard;
    public static final int CARD_TAG = 1;
    /**
     * When true, the next onWindowFocusChanged reports focus as kept, then clears the flag so it
     * applies once.
     */
    public static boolean dialogShowing;
    public static VertexBufferObjectManager vertexBufferObjectManager;
    public static boolean askersShowing;
    public static Value valueOnTable;
    public static Color colorOnTable;
    public static CardSprite cutter;
    /**
     * Assigned in loadResources; static helpers such as vibratePhone and onKeyUp go through it, so
     * they need resources loaded first.
     */
    public static LandadexScreen gs;
    /**
     * Starts at 15 and is reported as time_left in timeout analytics events.
     */
    public static int timeLeft = 15;
    public static FontManager fontManager;
    /**
     * True between onResumeGame and onPauseGame; it gates the network timer, and NotificationUtils
     * uses it to choose between in-app reactions and system notifications.
     */
    public static boolean isActivityVisible;
    public static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Current ScreenType, changed through setScreen; onKeyUp and NotificationUtils branch on it.
     */
    private static ScreenType screen;

    GoogleSignInClient googleSignInClient;
    /**
     * Request code that onActivityResult matches to pick out the sign-in result.
     */
    int signInRequestCode = 10238;

    public static LandadexScreen getInstance(){
        return gs;
    }

    public static ScreenType getScreen(){
        return screen;
    }

    /**
     * Milliseconds timestamp of the last back press on NETWORK_MENU; it stays 0 until then, so the
     * first back on MAIN_MENU opens the online players screen instead of closing.
     */
    private static long lastOnlineScreen;

    /**
     * Logs the app's SHA1 signature hash and opens the sign-in screen; the answer arrives in
     * onActivityResult under signInRequestCode. googleSignInClient is built in onCreate, so this
     * must come after it.
     */
    public void googleSignin()
    {
        Utils.log("googleSignin()");
        Utils.log(KeyHelper.getSignatureHash(this, "SHA1"));
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, signInRequestCode);
    }

    /**
     * getResult throws ApiException on failure, which shows a retry message; on success the e-mail
     * is stored and the server auth code plus display name go to NetworkFunctions.signIn.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        Utils.log("handleGoogleSignInResult() -> " + completedTask.isSuccessful());
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Utils.log(account.getServerAuthCode());
            Statistics.saveEmail(account.getEmail());
            NetworkFunctions.signIn(account.getServerAuthCode(), account.getDisplayName());
        } catch (ApiException e) {
            Utils.logE("Google login failed -> " + e.getMessage());
            MainMenuFunctions.showMessage("Failed to sign in. Please try again.", null);
        }
    }

    private static final String EMAIL = "email";
    /**
     * Request code checked in onActivityResult; a successful result carries the account name in
     * the authAccount extra.
     */
    private static int REQUEST_CODE_EMAIL = 2892;

    /**
     * Sends a timeout analytics event with time left, turn and websocket state; any exception
     * while building it, such as a null turn, is only logged.
     */
    public static void logTimeOutEvent(){
        try {
            Bundle params = new Bundle();
            params.putString("time_left", Integer.toString(timeLeft));
            params.putString("turn", turn.toString());
            params.putString("network_status", NetworkFunctions.getWebsocketState().toString());
            mFirebaseAnalytics.logEvent("timeout", params);
        } catch (Exception e) {
            Utils.logE("Error logging timeout firebase -> " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.log("onActivityResult() -> " + requestCode + ":" + resultCode);

        if(requestCode == signInRequestCode){
            if(resultCode == RESULT_OK){
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleGoogleSignInResult(task);
            }else{
                MainMenuFunctions.showMessage("Failed to sign in. Please try again.", null);
            }
        }

        if(requestCode == REQUEST_CODE_EMAIL){
            if(resultCode == RESULT_OK){
                Statistics.saveEmail(data.getStringExtra("authAccount"));
                mFirebaseAnalytics.logEvent("sign_up", null);
            }else{
                mFirebaseAnalytics.logEvent("exited_sign_up", null);
            }
        }

        // APK install request
        if(requestCode == Constants.INSTALL_APK_CODE && resultCode != RESULT_OK){
            mFirebaseAnalytics.logEvent("failed_apk_install", null);
            // A failed or cancelled install removes the pending download if DownloadManager still
            // lists its id, resets the stored download version and id to 0, then closes the
            // activity.
            long id = Statistics.getCurrentDownloadId();
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            Cursor cursor = dm.query(query);
            if(cursor.moveToFirst()){
                try{
                    dm.remove(id);
                }catch (Exception e){
                    Utils.logE("Error removing download: " + e.getMessage());
                }
            }
            cursor.close();
            Statistics.saveCurrentDownloadVersion(0);
            Statistics.saveCurrentDownloadId(0L);

            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(getString(R.string.google_client_id))
                .requestScopes(new Scope(Scopes.PROFILE))
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);
    }

    @Override
    public EngineOptions onCreateEngineOptions() {
        Utils.log("onCreateEngineOptions()");
        return super.onCreateEngineOptions();
    }

    @Override
    public void onCreateResources(IGameInterface.OnCreateResourcesCallback pOnCreateResourcesCallback) {
        Utils.log("onCreateResources()");
        super.onCreateResources(pOnCreateResourcesCallback);
    }

    @Override
    public void onCreateScene(IGameInterface.OnCreateSceneCallback pOnCreateSceneCallback) {
        Utils.log("onCreateScene()");
        super.onCreateScene(pOnCreateSceneCallback);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Utils.log("Key press: " + keyCode + " Screen: " + screen.toString());
        try {
            switch (screen) {
                case INITIALIZATION:
                case UPDATE_DOWNLOAD:
                    gs.finish();
                    break;
                case MAIN_MENU:
                    if(keyCode == KeyEvent.KEYCODE_BACK){
                        if(CommonGameFunctions.pauseSceneShowing){
                            CommonGameFunctions.hidePauseScene();
                        }else if(!(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastOnlineScreen) > 3)) {
                            gs.finish();
                        } else {
                            CommonGameFunctions.showOnlinePlayersScreen(Statistics.getCurrentGameAmount());
                        }
                        return true;
                    }
                    break;
                case HELP:
                case ACCOUNT_STATEMENT:
                case STATISTICS:
                case CUSTOMIZE:
                case ABOUT:
                case LEADERBOARDS:
                case CHAMPIONS:
                case TOPTEN:
                    if(keyCode == KeyEvent.KEYCODE_BACK){
                        MainMenuFunctions.showMainMenu();
                        return true;
                    }
                    break;

                case NETWORK_MENU:
                    if(keyCode == KeyEvent.KEYCODE_BACK){
                        // Records when the user left this menu, for the double-back check on
                        // MAIN_MENU.
                        lastOnlineScreen = System.currentTimeMillis();
                        MainMenuFunctions.showMainMenu();
                        return true;
                    }
                    break;

                case THEMES:
                    if(keyCode == KeyEvent.KEYCODE_BACK){
                        // The screen is switched before the next theme loads, and the key is not
                        // reported as consumed.
                        setScreen(ScreenType.MAIN_MENU);
                        ThemeFunctions.loadNextTheme();
                    }
                    break;

                case INGAME:
                    // Menu, back and home are swallowed during a game and only logged to the
                    // server.
                    if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){
                        NetworkFunctions.log("warning", "Home key pressed");
                        return true;
                    }
                    break;

                case GAME_WAITING:
                    if(keyCode == KeyEvent.KEYCODE_BACK){
                        MainMenuFunctions.showMainMenu();
                        return true;
                    }
                    break;
                default:
                    break;

            }
        } catch (Exception e) {
            Utils.logE("Error processing back button -> " + e.getMessage());
        }
        return false;
    }

    @Override
    public void onPauseGame() {
        super.onPauseGame();
        Utils.log("onPauseGame()");
        NetworkFunctions.log("info", "onPauseGame()");

        isActivityVisible = false;
        if (screen == ScreenType.GAME_REQUEST) {
            CommonGameFunctions.hidePauseScene();
        }
        if(gameTimer != null) gameTimer.cancel();

    }

    @Override
    public void onPopulateScene(Scene pScene, IGameInterface.OnPopulateSceneCallback pOnPopulateSceneCallback) {
        Utils.log("onPopulateScene()");
        super.onPopulateScene(pScene, pOnPopulateSceneCallback);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Utils.log("onUserLeaveHint()");
        NetworkFunctions.log("warning", "onUserLeaveHint()");
    }

    @Override
    public synchronized void onResumeGame() {
        // Visibility must be set before registerGameTimer, which does nothing while the activity
        // is hidden; every resume also drops any pending action.
        isActivityVisible = true;
        CommonGameFunctions.pendingAction = PendingAction.NONE;
        super.onResumeGame();
        Utils.log("onResumeGame()");
        NetworkFunctions.log("info", "onResumeGame()");
        registerGameTimer();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    protected Scene createScene() {
        Utils.log("onAssetsLoaded()");
        CustomScene scene = new CustomScene();
        scene.setOnAreaTouchTraversalFrontToBack();
        // Keeps the scene in the static field so other classes reach it through
        // LandadexScreen.scene.
        this.scene = scene;
        return this.scene;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        boolean shown = dialogShowing;
        dialogShowing = false;
        super.onWindowFocusChanged(hasFocus || shown);
        if(!hasFocus && getScreen() == ScreenType.INGAME){
            NetworkFunctions.reportFraud();
        }
    }

    /**
     * Goes through the gs instance, so it works only after loadResources has run.
     */
    public static void vibratePhone(int duration) {
        Vibrator vibrator = (Vibrator) gs.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(duration);
    }

    public static void playSound(final Sound sound) {
        playSound(sound, 0);
    }

    /**
     * Each call starts a new thread that first sleeps delay milliseconds when it is positive, then
     * plays; errors are logged, not thrown.
     */
    public static void playSound(final Sound sound, final int delay) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (delay > 0) Thread.sleep(delay);
                    sound.play();
                } catch (Exception e) {
                    Utils.logE("Error playing sound -> " + e.getMessage());
                }
            }
        }).start();
    }

    @Override
    protected void loadResources() {
        // gs must be set first because the ResourceManager loaders are handed this instance.
        gs = this;
        vertexBufferObjectManager = getVertexBufferObjectManager();
        ResourceManager.loadTextures(getEngine(), gs);
        ResourceManager.loadFonts();
        ResourceManager.loadSounds(getEngine(), gs);
    }

    public static void playTimeOutSound(){
        try {
            ResourceManager.timeoutSound.play();
        } catch (Exception e) {
            Utils.logE("Error playing timeout sound -> " + e.getMessage());
        }
    }

    public static void stopPlayingTimeoutSound(){
        try {
            ResourceManager.timeoutSound.stop();
        } catch (Exception e){
            Utils.logE("Error stopping timeout sound -> " + e.getMessage());
        }
    }

    /**
     * Single shared timer; registerGameTimer cancels the old one before creating a new one, so
     * only one runs at a time.
     */
    private static Timer gameTimer;

    /**
     * The timer restarts on every screen change; screen is stored last, so the log line shows both
     * the old and the new value.
     */
    public static void setScreen(ScreenType newScreen) {
        Utils.log("setScreen() -> " + newScreen);
        NetworkFunctions.log("info", "setScreen() " + screen + " -> " + newScreen);
        registerGameTimer();
        screen = newScreen;
    }

    /**
     * Resets the ping and message timestamps so the liveness check counts from now, then runs the
     * task after 1 s and every 3 s after that. A hidden activity gets no new timer, and a running
     * task skips its work while the activity is hidden.
     */
    public static void registerGameTimer(){
         Utils.log("registerGameTimer() -> " + isActivityVisible);
        if(isActivityVisible) {
            NetworkFunctions.lastPingReceived = System.currentTimeMillis();
            NetworkFunctions.lastMessageReceived = System.currentTimeMillis();
            if(gameTimer != null) gameTimer.cancel();
            gameTimer = new Timer();
            gameTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if(!LandadexScreen.isActivityVisible) return;
                    WebSocketState webSocketState = NetworkFunctions.getWebsocketState();
                    // Reconnects only when the socket is neither open nor connecting, so a connect
                    // already under way is left alone.
                    if(webSocketState != WebSocketState.OPEN &&
                            webSocketState != WebSocketState.CONNECTING){
                        NetworkFunctions.initializeConnection();
                    }
                    NetworkFunctions.checkIfConnectionAlive();
                    NetworkFunctions.processPendingMessageAcknowledgements();
                }
            }, 1000, 3000);
        }

    }

    /**
     * Stores the new turn and logs it together with the caller, read from stack frame index 3 as
     * class | method | line; if reading the stack fails, the caller part stays blank.
     */
    public static void toggleTurn(Turn turn, boolean sendMessage, boolean switchedFromMyTurn) {
        String traceLine = "";
        try {
            traceLine = Thread.currentThread().getStackTrace()[3].getClassName() + " | "
                    + Thread.currentThread().getStackTrace()[3].getMethodName() + " | "
                    + Thread.currentThread().getStackTrace()[3].getLineNumber();
        } catch (Exception e) {
        }

        NetworkFunctions.log("info", "toggleTurn() -> " + turn + " | " + traceLine);
        LandadexScreen.turn = turn;

        if (LandadexScreen.turn == Turn.REMOTEPLAYER) {
            // Only with sendMessage does it notify the server and check for a blocked ace: a color
            // asked by the remote hand that differs from colorOnTable adds BLOCKED_ACE. The
            // timeout sound stops and the counter starts either way.
            if (sendMessage) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("action", ClientAction.MY_TURN);
                    data.put("serverAction", 4);
                    data.put("switch_turn", 1);

                    NetworkFunctions.sendMessage(data, false);
                } catch (JSONException e) {
                    Utils.logE("Error while sending switch turn message " + e.getMessage());
                }

                Color remoteHandcolor = GameFunctions.remoteHand.askedColor;
                if (remoteHandcolor != null && remoteHandcolor != colorOnTable)
                    GameFunctions.addGameScenario(GameScenario.BLOCKED_ACE);
            }
            stopPlayingTimeoutSound();
            GameFunctions.startCounter();
        }
        // On the local turn it flags a pending play and shows a tip: the pick-from-deck tip when
        // no card is playable, the play-a-card tip otherwise.
        if (LandadexScreen.turn == Turn.MYTURN) {
            Hand hand = GameFunctions.localHand;
            hand.hasPendingPlay = true;
            if (!hand.hasValidMove()) {
                CommonGameFunctions.showTip("Tap here to pick", 675, 320, 150, 100, "tap_deck_to_pick", null);
            } else {
                CommonGameFunctions.showTip("Tap a valid card to play", 220, 180, 200, 100, "tap_on_card_to_play", null);
            }
        }
    }


}
