/*
 * The main game activity, whose public static fields hold game state shared across the program:
 * turn, table colour and value, deck, scene and current screen type. onCreate sets up Firebase
 * Analytics, the Google sign-in client and ads, and loadResources assigns the singleton and loads
 * assets before createScene builds the game scene. A repeating timer checks the websocket every 3
 * seconds while the activity is visible; it is re-registered on each setScreen call, on resume and
 * after startup, and cancelled on pause. toggleTurn switches between players. onKeyUp routes key
 * presses by the current screen. onActivityResult handles the results of sign-in, email selection
 * and APK installs.
 */
package com.zendeto.landadex;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zendeto.landadex.ingame.GameFunctions;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.neovisionaries.ws.client.WebSocketState;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.andengine.audio.sound.Sound;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.opengl.view.RenderSurfaceView;
import org.andengine.ui.activity.BaseGameActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class LandadexScreen extends LoadingGameScreen {

    /**
     * Starts at 15; logTimeOutEvent sends its current value as the "time_left" parameter.
     */
    public static int timeLeft = 15;

    /**
     * There is at most one live timer: registerGameTimer cancels the previous one before replacing
     * it, and onPauseGame cancels it.
     */
    private static Timer gameTimer = null;

    public static final int CARD_TAG = 1;

    public static FirebaseAnalytics mFirebaseAnalytics;

    public static Color colorOnTable;

    public static Value valueOnTable;

    /**
     * onActivityResult matches this code to save the "authAccount" extra as the email and to log
     * sign-up analytics.
     */
    private static int REQUEST_CODE_EMAIL = 2892;

    public static Deck deck;

    public static CardSprite cutter;

    public static CustomScene scene;

    public static Turn turn;

    public static FontManager fontManager;

    public static VertexBufferObjectManager vertexBufferObjectManager;

    public static CardSprite lastTouchedCard;

    /**
     * Assigned in loadResources, before any ResourceManager call that receives getInstance().
     */
    public static LandadexScreen gs;

    /**
     * Set to true in onResumeGame and false in onPauseGame; it decides whether registerGameTimer
     * schedules anything and whether each timer tick does any work.
     */
    public static boolean isActivityVisible = false;

    public static boolean gameOver;

    public static Scene pauseScene;

    /**
     * onWindowFocusChanged reads this flag once and then clears it.
     */
    public static boolean dialogShowing = false;

    public static boolean askersShowing = false;

    public static FrameLayout frameContainer;

    /** Defined to handle sign-in **/
    GoogleSignInClient googleSignInClient;

    /**
     * onActivityResult matches this code to pass the result to handleGoogleSignInResult.
     */
    int signInRequestCode = 10238; /* random code */

    /**
     * Written only through setScreen in this class; onKeyUp switches on it to choose what a key
     * press does.
     */
    private static ScreenType screen;

    /**
     * The time in milliseconds when back was last pressed on NETWORK_MENU. Its initial value of 0
     * means the first back press on MAIN_MENU always opens the online players screen.
     */
    private static long lastOnlineScreen = 0;

    /**
     * Return the singleton instance of the main activity
     *
     * @return The singleton instance of the main activity
     */
    public static LandadexScreen getInstance(){
        // Returns whatever gs currently holds, which is null until loadResources has assigned it.
        return gs;
    }

    /**
     * Return the current screen of the game
     *
     * @return The current screen type
     */
    public static ScreenType getScreen(){
        return screen;
    }

    /** Defined to log the time out event **/
    public static void logTimeOutEvent(){
        // Any exception is caught and logged, so a failure here never reaches the caller. This
        // includes a null turn or a null analytics instance.
        try {
            Bundle params = new Bundle();
            params.putString("time_left", Integer.toString(LandadexScreen.timeLeft));
            params.putString("turn", LandadexScreen.turn.toString());
            params.putString("network_status", NetworkFunctions.getWebsocketState().toString());

            LandadexScreen.mFirebaseAnalytics.logEvent("timeout", params);
        }
        catch (Exception ex){
            Utils.logE("Error logging timeout firebase -> " + ex.getMessage());
        }
    }

    /**
     * getResult throws ApiException when sign-in failed, and that path only logs the error and
     * shows a retry message. On success the email is stored first, then the server auth code and
     * display name are passed to NetworkFunctions.signIn.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {

        Utils.log("handleGoogleSignInResult() -> " + completedTask.isSuccessful());

        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Logs only whether the auth code is present, not its value.
            Utils.log("Server auth code received -> " + (account.getServerAuthCode() != null));

            Statistics.saveEmail(account.getEmail());

            NetworkFunctions.signIn(account.getServerAuthCode(), account.getDisplayName());
        }
        catch (ApiException e)
        {
            Utils.logE("Google login failed -> " + e.getMessage());
            Utils.logE("Google login failed -> " + e.getStatusCode());
            MainMenuFunctions.showMessage("Failed to sign in. Please try again.",null);
        }
    }

    /**
     * Play sound immediately
     */
    public static void playSound(Sound sound){
        // A delay of 0 makes the other overload play the sound without sleeping.
        LandadexScreen.playSound(sound, 0);
    }

    /**
     * Play sound after a given delay
     */
    public static void playSound(final Sound sound, final int timeMs){


        // Each call starts its own thread, so the delay never blocks the caller. Any failure,
        // including an interrupted sleep, is only logged and the sound is skipped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A delay of zero or less skips the sleep entirely.
                    if (timeMs > 0){
                        Thread.sleep(timeMs);
                    }

                    sound.play();
                }
                catch (Exception ex){
                    Utils.logE("Error playing sound -> " + ex.getMessage());
                }
            }
        }).start();
    }

    /** Defined to play time out sound **/
    public static void playTimeOutSound(){
        // If playing fails, for example because timeoutSound is not loaded, the error is logged
        // and not rethrown.
        try {
            ResourceManager.timeoutSound.play();
        }
        catch (Exception ex){
            Utils.logE("Error playing timeout sound -> " + ex.getMessage());
        }
    }

    /** Defined to stop playing time out sound **/
    public static void stopPlayingTimeoutSound(){
        try {
            ResourceManager.timeoutSound.stop();
        }
        catch (Exception ex){
            Utils.logE("Error stopping timeout sound -> " + ex.getMessage());
        }
    }

    /**
     * Register and refresh the game timer for the activity
     *
     * We refresh the timer to ensure its always registered
     * and only gets removed when we manually signal it to
     */
    public static void registerGameTimer(){

        Utils.log("registerGameTimer() -> " + isActivityVisible);

        // While the activity is hidden, nothing is scheduled and any existing timer is left as it
        // is.
        if (isActivityVisible) {

            // Both timestamps are reset to the current time on every registration, before the
            // first tick calls checkIfConnectionAlive.
            NetworkFunctions.lastPingReceived = System.currentTimeMillis();
            NetworkFunctions.lastMessageReceived = System.currentTimeMillis();

            // Cancelling first keeps one timer alive. Without it, every setScreen call would stack
            // another repeating task.
            if (gameTimer != null) {
                gameTimer.cancel();
            }

            gameTimer = new Timer();

            // The first tick runs after 1000 ms, and later ticks follow every 3000 ms.
            gameTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // A tick can still fire after onPauseGame clears visibility but before the
                    // timer is cancelled; this check makes that tick do nothing.
                    if (!isActivityVisible) return;

                    WebSocketState wsState = NetworkFunctions.getWebsocketState();

                    // A reconnect starts only when the socket is neither OPEN nor CONNECTING, for
                    // example CLOSED. The liveness check and acknowledgement processing still run
                    // on the same tick.
                    if (wsState != WebSocketState.OPEN && wsState != WebSocketState.CONNECTING){
                        NetworkFunctions.initializeConnection();
                    }

                    NetworkFunctions.checkIfConnectionAlive();
                    NetworkFunctions.processPendingMessageAcknowledgements();
                }
            }, 1000, 3000);
        }
    }

    /**
     * Defined to set the current screen of the game
     */
    public static void setScreen(ScreenType type){
        Utils.log("setScreen() -> " + type);

        // The log reads screen before it is overwritten, so it records the old -> new transition.
        NetworkFunctions.log("info", "setScreen() " + screen + " -> " + type);

        LandadexScreen.registerGameTimer();
        screen = type;
    }

    public static void vibratePhone(int duration){
        // Needs gs to be set, because getInstance() supplies the Context.
        Vibrator v = (Vibrator) LandadexScreen.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(duration);
    }

    public static void toggleTurn(Turn playing, boolean reportToServer, boolean timeoutEvent)
    {

        String stackTrace = "";

        try {
            // Logs frame 3 of the current stack as class | method | line. If that frame is
            // missing, the exception is ignored and the stack text stays empty.
            stackTrace = Thread.currentThread().getStackTrace()[3].getClassName() + " | " + Thread.currentThread().getStackTrace()[3].getMethodName() + " | " + Thread.currentThread().getStackTrace()[3].getLineNumber();
        }
        catch (Exception ignored){}

        NetworkFunctions.log("info", "toggleTurn() -> " + playing + " | " + stackTrace);

        /**
         * Switch turn to next player
         */
        LandadexScreen.turn = playing;


        // turn has already been set to playing, so this branch and the MYTURN branch below both
        // test the new value.
        if (turn == Turn.REMOTEPLAYER){

            /** Send message if switching turn to opponent **/
            if (reportToServer){

                //Inform opponent
                try {

                    // The MY_TURN message asks the server to forward it to the other player, with
                    // switch_turn set to 1.
                    JSONObject message = new JSONObject();
                    message.put("action", ClientAction.MY_TURN);
                    message.put("serverAction", ServerAction.SEND_TO_OTHER);
                    message.put("switch_turn", 1);

                    NetworkFunctions.sendMessage(message, false);
                }
                catch (JSONException ex){
                    Utils.logE("Error while sending switch turn message " + ex.getMessage());
                }


                // Adds the BLOCKED_ACE scenario only when the opponent has asked for a colour and
                // that colour differs from colorOnTable.
                if (GameFunctions.remoteHand.askedColor != null && GameFunctions.remoteHand.askedColor != colorOnTable) {
                    GameFunctions.addGameScenario(GameScenario.BLOCKED_ACE);
                }

            }


            // Runs for every switch to the opponent, whether or not reportToServer is set. It
            // silences the timeout sound and starts the counter.
            LandadexScreen.stopPlayingTimeoutSound();
            GameFunctions.startCounter();
        }

        // Marks the local hand as having a play pending. The tip then tells the player to pick
        // from the deck when no card is playable, and otherwise to play a valid card.
        if (LandadexScreen.turn == Turn.MYTURN){

            GameFunctions.localHand.hasPendingPlay = true;

            if (!GameFunctions.localHand.hasValidMove()){
                CommonGameFunctions.showTip("Tap here to pick", 675, 320, 150, 100, "tap_deck_to_pick", null);
            }
            else {
                CommonGameFunctions.showTip("Tap a valid card to play", 220, 180, 200, 100, "tap_on_card_to_play", null);
            }
        }
    }

    /** Defined to prepare the view for the game **/
    @Override
    protected void onSetContentView() {

        Utils.log("onSetContentView()");

        super.onSetContentView();

        //Initialization
        LandadexScreen.frameContainer = new FrameLayout(this);

        // frameContainer fills the window. The render surface is its first child, so a FrameLayout
        // child added later draws above the game.
        final FrameLayout.LayoutParams frameLayoutLayoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

        /* Create the render surface view. */
        this.mRenderSurfaceView = new RenderSurfaceView(this);
        this.mRenderSurfaceView.setRenderer(this.getEngine(), this);

        final android.widget.FrameLayout.LayoutParams rl = BaseGameActivity.createSurfaceViewLayoutParams();

        LandadexScreen.frameContainer.addView(this.mRenderSurfaceView, rl);

        //Make sure top container is added last
        this.setContentView(LandadexScreen.frameContainer, frameLayoutLayoutParams);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){

        Utils.log("onActivityResult() -> " + requestCode + ":" + resultCode);

        // The three request codes are checked by separate if statements, each handling its own
        // result.
        if (requestCode == signInRequestCode){

            if (resultCode == Activity.RESULT_OK){
                handleGoogleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(intent));
            }
            else{
                // On a failed sign-in, every extra in the returned intent is logged, with null
                // values shown as "NULL", before the retry message appears.
                if(intent != null) {

                    Bundle bundle = intent.getExtras();

                    if (bundle != null) {
                        for (String key : bundle.keySet()) {
                            Utils.logE(key + " : " + (bundle.get(key) != null ? bundle.get(key) : "NULL"));
                        }
                    }
                }

                MainMenuFunctions.showMessage("Failed to sign in. Please try again.",null);
            }
        }

        if (requestCode == REQUEST_CODE_EMAIL){

            if (resultCode == Activity.RESULT_OK) {
                // On success the chosen account name is read from the "authAccount" extra, saved
                // as the email and logged as sign_up.
                Statistics.saveEmail(intent.getStringExtra("authAccount"));
                LandadexScreen.mFirebaseAnalytics.logEvent("sign_up", null);
            }
            else{
                LandadexScreen.mFirebaseAnalytics.logEvent("exited_sign_up", null);
            }
        }

        // Whatever the install result, the tracked download is removed from DownloadManager if its
        // id still matches a row. DownloadManager.remove also deletes the downloaded file.
        if (requestCode == Constants.INSTALL_APK_CODE){

            long currentDownloadId = Statistics.getCurrentDownloadId();
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(currentDownloadId);
            Cursor c = dm.query(query);

            // moveToFirst returns false when no download has this id, and removal is then skipped.
            if(c.moveToFirst()){

                try{
                    dm.remove(currentDownloadId);
                }
                catch (Exception ex){
                    Utils.logE("Error removing download: " + ex.getMessage());
                }
            }
            c.close();

            // A failed or cancelled install resets the saved download version and id to 0 and
            // closes the activity. After a successful install the activity stays open.
            if (resultCode != Activity.RESULT_OK){
                LandadexScreen.mFirebaseAnalytics.logEvent("failed_apk_install", null);
                Statistics.saveCurrentDownloadVersion(0);
                Statistics.saveCurrentDownloadId(0L);
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Firebase is initialised before the analytics instance is fetched. The sign-in options
        // request a server auth code for the configured client id, plus the profile scope and
        // email.
        FirebaseApp.initializeApp(this);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(getString(R.string.google_client_id))
                .requestScopes(new Scope(Scopes.PROFILE))
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // Ads are initialised on a separate thread so that onCreate does not wait for
        // MobileAds.initialize.
        new Thread(() -> initializeAds()).start();
    }

    private void initializeAds(){
        MobileAds.initialize(com.zendeto.landadex.LandadexScreen.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
    }

    @Override
    public EngineOptions onCreateEngineOptions() {
        Utils.log("onCreateEngineOptions()");
        return super.onCreateEngineOptions();
    }

    @Override
    public void onCreateResources(OnCreateResourcesCallback pOnCreateResourcesCallback) {
        Utils.log("onCreateResources()");
        super.onCreateResources(pOnCreateResourcesCallback);
    }

    public void googleSignin(){

        Utils.log("googleSignin()");

        Utils.log(KeyHelper.getSignatureDigest(this, "SHA1"));

        Intent signInIntent = googleSignInClient.getSignInIntent();
        // The result comes back through onActivityResult under signInRequestCode.
        startActivityForResult(signInIntent, signInRequestCode);
    }

    /** Defined to create scene for the game after all assets have been loaded **/
    @Override
    protected Scene createScene() {
        Utils.log("onAssetsLoaded()");
        // LoadingGameScreen calls this after loadResources has finished. The scene is stored
        // statically and also returned so the engine can show it.
        LandadexScreen.scene = new CustomScene();
        LandadexScreen.scene.setOnAreaTouchTraversalFrontToBack();
        return LandadexScreen.scene;
    }


    /** Defined to load all assets before game scene loads **/
    @Override
    protected  void loadResources(){


        // gs must be assigned before the ResourceManager calls below, because they receive
        // getInstance().
        LandadexScreen.gs = this;
        LandadexScreen.vertexBufferObjectManager = this.getVertexBufferObjectManager();

        ResourceManager.loadTextures(getEngine(), LandadexScreen.getInstance());
        ResourceManager.loadFonts();

        ResourceManager.loadSounds(getEngine(), LandadexScreen.getInstance());
    }

    @Override
    public void onCreateScene(OnCreateSceneCallback pOnCreateSceneCallback) {
        Utils.log("onCreateScene()");
        super.onCreateScene(pOnCreateSceneCallback);
    }

    /** Defined to process a key press even for multiple screens **/
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        Utils.log("Key press: " + keyCode + " Screen: " + screen.toString());

        try {
            // Most menu screens handle back by showing the main menu and returning true, which
            // consumes the key. Any path that breaks out of the switch returns false.
            switch (screen) {

                case MAIN_MENU:
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        // Back on the main menu first closes the pause scene if it is showing.
                        // Otherwise it opens the online players screen, unless the user left
                        // NETWORK_MENU within the last 3 whole seconds, in which case it finishes.
                        // Example: leaving at t and pressing back at t+2500 ms gives toSeconds 2,
                        // which is not > 3, so the activity finishes; at t+4000 ms it gives 4, so
                        // the online screen opens.
                        if (CommonGameFunctions.pauseSceneShowing) {
                            CommonGameFunctions.hidePauseScene();
                        }
                        else if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastOnlineScreen) > 3) {
                            CommonGameFunctions.showOnlinePlayersScreen(Statistics.getCurrentGameAmount());
                        }
                        else {
                            LandadexScreen.getInstance().finish();
                        }

                        return true;
                    }
                    break;

                case NETWORK_MENU:
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        lastOnlineScreen = System.currentTimeMillis();
                        MainMenuFunctions.showMainMenu();
                        return true;
                    }
                    break;

                case LEADERBOARDS:
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        MainMenuFunctions.showMainMenu();
                        return true;
                    }
                    break;

                case TOPTEN:
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        MainMenuFunctions.showMainMenu();
                        return true;
                    }
                    break;
                case CUSTOMIZE:
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        MainMenuFunctions.showMainMenu();
                        return true;
                    }
                    break;
                case ABOUT:
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        MainMenuFunctions.showMainMenu();
                        return true;
                    }
                    break;

                case ACCOUNT_STATEMENT:
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        MainMenuFunctions.showMainMenu();
                        return true;
                    }
                    break;

                case GAME_WAITING:
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        MainMenuFunctions.showMainMenu();

                        return true;
                    }
                    break;

                case THEMES:
                    if (keyCode == KeyEvent.KEYCODE_BACK){
                        // Goes back to MAIN_MENU and loads the next theme; the method then returns
                        // false.
                        LandadexScreen.setScreen(ScreenType.MAIN_MENU);
                        ThemeFunctions.loadNextTheme();
                    }
                    break;

                case CHAMPIONS:
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        MainMenuFunctions.showMainMenu();
                        return true;
                    }
                    break;
                case STATISTICS:
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        MainMenuFunctions.showMainMenu();
                        return true;
                    }
                    break;

                case HELP:
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        MainMenuFunctions.showMainMenu();
                        return true;
                    }
                    break;

                case INITIALIZATION:
                    // During initialization any key release finishes the activity.
                    LandadexScreen.gs.finish();
                    break;

                case INGAME:
                    // In a game, menu, back and home are consumed and only logged, so they never
                    // leave the game.
                    if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {

                        NetworkFunctions.log("warning", "Home key pressed");
                        return true;
                    }
                    break;

                case UPDATE_DOWNLOAD:
                    // Any key release on the update download screen finishes the activity.
                    LandadexScreen.gs.finish();
                    break;

                default:
                    break;
            }
        }
        catch (Exception ex){
            // An exception from any screen handler is logged, and the method returns false.
            Utils.logE("Error processing back button -> " + ex.getMessage());
        }

        return false;
    }

    @Override
    public void onPopulateScene(Scene pScene, OnPopulateSceneCallback pOnPopulateSceneCallback) {
        Utils.log("onPopulateScene()");
        super.onPopulateScene(pScene, pOnPopulateSceneCallback);
    }

    @Override
    public void onPauseGame() {

        super.onPauseGame();

        Utils.log("onPauseGame()");

        NetworkFunctions.log("info", "onPauseGame()");


        /* Set activity visibility to false */
        isActivityVisible = false;

        /** Hide pause scene if visible **/
        if (LandadexScreen.screen == ScreenType.GAME_REQUEST) {
            // Only the GAME_REQUEST screen hides the pause scene when the activity pauses.
            CommonGameFunctions.hidePauseScene();
        }

        /* Cancel game timer if it isnt null */
        if (gameTimer != null){
            // Visibility is cleared before the cancel, so a tick already running returns early.
            gameTimer.cancel();
        }
    }

    @Override
    public synchronized void  onResumeGame() {
        //this call means that the activity is visible
        LandadexScreen.isActivityVisible = true;
        // Visibility is set before super.onResumeGame and registerGameTimer, because
        // registerGameTimer schedules nothing while the activity is hidden. Any pending action is
        // reset to NONE.
        CommonGameFunctions.pendingAction = PendingAction.NONE;

        super.onResumeGame();

        Utils.log("onResumeGame()");

        NetworkFunctions.log("info", "onResumeGame()");

        //Register game timer
        LandadexScreen.registerGameTimer();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        Utils.log("onUserLeaveHint()");
        NetworkFunctions.log("warning", "onUserLeaveHint()");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(final boolean pHasWindowFocus) {

        // The flag applies to a single focus change. If a dialog was flagged, the base class is
        // told the window still has focus even when it lost focus.
        boolean wasDialogShowing = LandadexScreen.dialogShowing;
        LandadexScreen.dialogShowing = false;

        super.onWindowFocusChanged(pHasWindowFocus || wasDialogShowing);

        if (pHasWindowFocus){
            // Reapplies the same system UI visibility flags every time the window regains focus.
            this.getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }
}
