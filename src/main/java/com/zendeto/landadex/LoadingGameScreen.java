/*
 * The base startup activity: it fixes a landscape 800 x 480 camera, shows an image scene, and then
 * from the UI thread shows a splash while the subclass's loadResources runs through
 * AsyncTaskLoader. Once loading finishes, createScene builds the game scene with the splash as its
 * background. On its first frame the scene waits 3 seconds and then calls onLoadComplete.
 * onLoadComplete offers a finished update download newer than the installed version; otherwise
 * normalGameFlow either starts Google sign-in or opens the main menu, acting on notification
 * extras in the launch intent. Both paths then register the game timer.
 */
package com.zendeto.landadex;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.androidquery.AQuery;
import com.zendeto.landadex.testing.TestManager;

import java.io.File;
import java.net.URI;
import java.util.Random;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.WakeLockOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.ui.activity.BaseGameActivity;

public abstract class LoadingGameScreen extends BaseGameActivity {

    private Camera mCamera = null;

    public static CustomRatioResolutionPolicy policy;

    public static Dialog currentDialog;

    public static AQuery currentAQuery;

    /**
     * The camera, the resolution policy and the centred splash coordinates (400, 240) all depend
     * on these 800 x 480 values.
     */
    public static float CAMERA_WIDTH = 800;

    public static float CAMERA_HEIGHT = 480;

    Sprite sprite;

    public Scene mScene;

    ITextureRegion textureRegion;

    BitmapTextureAtlas atlas;

    private static void runTestManager(){
        TestManager tester = new TestManager();
        tester.run();
    }


    /**
     * Defined to load game resources
     */
    protected abstract void loadResources();

    /**
     * Defined to create the game scene
     */
    protected abstract  Scene createScene();

    /**
     * Shows the splash background, loads the resources in the background and then switches to the game scene
     */
    private void loadNextScene(){

        BitmapTextureAtlas splashTextureAtlas = new BitmapTextureAtlas(getTextureManager(), 800, 480, TextureOptions.BILINEAR);
        // The asset is looked up under the "gfx/" base path set in onCreateResources.
        final TextureRegion splashTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(splashTextureAtlas, this, "splash.png", 0, 0);
        splashTextureAtlas.load();

        final Sprite splashSprite = new Sprite(400.0F, 240.0F, 800.0F, 480.0F, splashTextureRegion, getVertexBufferObjectManager());

        // loadResources runs in workToDo, and createScene runs only in onComplete, after loading
        // has finished.
        IAsyncCallback callback = new IAsyncCallback() {

            @Override
            public void workToDo() {
                loadResources();
            }

            @Override
            public void onComplete() {

                final Scene scene = createScene();
                scene.setBackground(new SpriteBackground(splashSprite));

                scene.setOnAreaTouchTraversalFrontToBack();

                LoadingGameScreen.super.mEngine.setScene(scene);

                // The handler removes itself on its first update, so its body runs only once. It
                // sleeps 3 seconds on the engine's update thread, which holds the splash on
                // screen, and then calls onLoadComplete.
                scene.registerUpdateHandler(new IUpdateHandler() {

                    @Override
                    public void onUpdate(float pSecondsElapsed) {

                        scene.clearUpdateHandlers();

                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            Utils.logE("Failed to sleep thread");
                            // An interrupted sleep completes at once, and only once.
                            onLoadComplete();
                            return;
                        }

                        onLoadComplete();
                    }

                    @Override
                    public void reset() { }
                });

            }
        };

        // execute the task
        new AsyncTaskLoader().execute(callback);

    }

    /**
     * Adds a loader and gives a player without an avatar (-1) a random one from 1 to 8, since
     * nextInt(8) returns 0 to 7. A player who is not logged in gets their statistics reset and is
     * sent to Google sign-in.
     */
    private static void normalGameFlow(){
        CommonGameFunctions.addLoader(400, 100);
        Random rand = new Random();

        if (Statistics.getAvatar() == -1){
            Statistics.saveAvatar(rand.nextInt(8) + 1);
        }

        if (!Statistics.isLoggedIn()) {
            Statistics.reset();
            LandadexScreen.getInstance().googleSignin();
        }
        else {
            Intent data = LandadexScreen.getInstance().getIntent();

            // A launch intent without an "action" extra gives 0, which falls through to simply
            // showing the main menu.
            int action = data.getIntExtra("action", 0);

            if (action == ClientAction.NEW_NOTIFICATION_GAME_REQUEST){
                String contact = data.getStringExtra("opponent");
                int amount = data.getIntExtra("amount", 0);

                // For a notification game request, the main menu is shown without refreshing
                // account info, and a game request is sent to the "opponent" extra for the
                // "amount" extra.
                MainMenuFunctions.refreshAccountInfoOnMainMenu = false;
                MainMenuFunctions.showMainMenu();

                NetworkFunctions.sendGameRequest(contact, amount, true);
            }
            else if (action == ClientAction.NEW_DISPLAY_NOTIFICATION){
                MainMenuFunctions.showMainMenu();

                String message = data.getStringExtra("message");
                CommonGameFunctions.showPopupNotification(message, false);
            }
            else{
                MainMenuFunctions.showMainMenu();
            }
        }
    }


    private void onLoadComplete(){

        int currentUpdate = Statistics.getCurrentDownloadVersion();

        Utils.log("Current update -> " + currentUpdate);

        // A saved download version higher than the installed version code means an update was
        // downloaded. Example: a saved 42 against an installed 41 checks the download, while 0,
        // the value after a failed install, never does.
        if (currentUpdate > Utils.getVersionCode(LandadexScreen.getInstance())){

            long currentDownloadId = Statistics.getCurrentDownloadId();
            DownloadManager dm = (DownloadManager) LandadexScreen.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(currentDownloadId);
            Cursor c = dm.query(query);

            if(c.moveToFirst()){
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(columnIndex);

                float bytesSoFar = c.getFloat(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                float totalBytes = c.getFloat(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                Utils.log("Downloaded " + bytesSoFar + "/" + totalBytes);

                // A finished download is detected either by status or by the byte counts once the
                // total size is known (it is -1 until the download starts).
                if (status == DownloadManager.STATUS_SUCCESSFUL || (totalBytes > 0 && bytesSoFar >= totalBytes)){

                    //Download complete ask for installation
                    String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                    try {
                        // A null, malformed or non-file local URI throws inside this block, and
                        // the game then continues as if no update existed.
                        CommonGameFunctions.showUpdateDownloadScreen(new File(new URI(uri)), null, null, -1);
                    }
                    catch (Exception ex){ //If error with file, assume its deleted
                        Utils.logE("Error opening downloaded file -> " + ex.getMessage());
                        normalGameFlow();
                    }
                }
                else{
                    normalGameFlow();
                }
            }
            else{ //Couldnt find in download, assume it is deleted
                normalGameFlow();
            }
            c.close();
        }
        else{
            normalGameFlow();
        }

        // Runs after either path, but schedules nothing unless the activity is visible.
        LandadexScreen.registerGameTimer();

        if (Constants.TEST_MODE) runTestManager();
    }

    @Override
    public EngineOptions onCreateEngineOptions() {

        // INITIALIZATION is set before anything else loads, so a key release during startup makes
        // onKeyUp finish the activity.
        LandadexScreen.setScreen(ScreenType.INITIALIZATION);

        mCamera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
        LoadingGameScreen.policy = new CustomRatioResolutionPolicy(CAMERA_WIDTH, CAMERA_HEIGHT);

        final EngineOptions engineOptions = new EngineOptions(true,
                ScreenOrientation.LANDSCAPE_FIXED,
                policy, mCamera);

        // Keeps the screen on and enables sound for the engine.
        engineOptions.setWakeLockOptions(WakeLockOptions.SCREEN_ON);
        engineOptions.getAudioOptions().setNeedsSound(true);

        return engineOptions;
    }



    @Override
    public void onCreateResources(OnCreateResourcesCallback pOnCreateResourcesCallback) {
        // The "gfx/" base path also applies to the splash.png load in loadNextScene.
        BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");


        this.atlas = new BitmapTextureAtlas(this.getTextureManager(), 800, 480, TextureOptions.BILINEAR);
        this.textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.atlas, this, "kola.png",0,0);
        this.atlas.load();

        pOnCreateResourcesCallback.onCreateResourcesFinished();
    }

    @Override
    public void onCreateScene(final OnCreateSceneCallback pOnCreateSceneCallback) {
        this.mScene = new Scene();
        pOnCreateSceneCallback.onCreateSceneFinished(this.mScene);
    }

    @Override
    public void onPopulateScene(Scene pScene, OnPopulateSceneCallback pOnPopulateSceneCallback) {

        this.sprite = new Sprite(400.0F, 240.0F, this.textureRegion, getVertexBufferObjectManager());
        this.mScene.attachChild(this.sprite);
        this.mScene.setOnAreaTouchTraversalFrontToBack();

        //Run on the main UI thread and load the next scene
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadNextScene();
            }
        });

        pOnPopulateSceneCallback.onPopulateSceneFinished();
    }
}
