/*
 * Builds the game's main menu on the shared AndEngine scene, the animated account popup on the
 * pause scene, and the Android dialogs for depositing, redeeming, sending credit and pairing. Menu
 * sprites follow one touch pattern: they dim on press, and on release they play a sound, restore
 * full alpha and start an action. Actions that build Android dialogs are posted to the UI thread
 * with runOnUiThread. The classes share static state: pendingAction and minimumAmount carry a
 * deposit or redeem request across the phone-number detour, currentDialog holds the last dialog
 * opened here, and the nickname, points and new-theme sprites are kept so later calls can replace
 * or toggle them. Each showMainMenu call also resends at most one stored game log, keeps the
 * periodic log-upload job scheduled, and asks the network layer for player data, themes and the
 * current game.
 */
package com.landadex.champion;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLES20;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.zendeto.landadex.R;
import com.evernote.android.job.JobRequest;
import com.landadex.champion.ingame.GameFunctions;
import com.orm.SugarRecord;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.andengine.entity.Entity;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.util.modifier.ease.EaseBackOut;
import org.json.JSONArray;

@SuppressWarnings("ALL")
public class MainMenuFunctions {

    /**
     * Version passed to the update download screen when pendingForcedUpdate blocks the main menu.
     */
    public static int updateVersion;
    /**
     * Download location passed, with updateVersion, to the update screen that showMainMenu shows
     * instead of the menu.
     */
    public static String updateUrl;
    /**
     * Last dialog opened by the deposit, pair, redeem or send-money methods; each of them
     * overwrites it just before show(), so it only ever refers to the latest one.
     */
    public static Dialog currentDialog;
    /**
     * Kept between calls so refreshAccountInfo can detach the previous nickname before attaching a
     * rebuilt one.
     */
    private static Text nicknameText;
    /**
     * Kept between calls so refreshAccountInfo can detach the previous balance text before
     * attaching the new one.
     */
    private static Text pointsText;
    // 1: deposit dialog pending, 2: redeem dialog pending (shown once a phone number is set)
    static int pendingAction;
    /**
     * Content of the account popup; it is attached to CommonGameFunctions.overlay, which is the
     * entity that actually gets animated.
     */
    private static Entity overlay;
    /**
     * While true, showMainMenu shows the update download screen and returns before building
     * anything on the scene.
     */
    public static boolean pendingForcedUpdate;
    /**
     * Setting this to false skips the player-data request for one showMainMenu call only, because
     * that call sets it back to true.
     */
    public static boolean refreshAccountInfoOnMainMenu = true;
    /**
     * Created in showMainMenu and shown or hidden by refreshNewThemes; it is null until the main
     * menu has been built once.
     */
    static Sprite newThemeIndicator;
    public static boolean waitingForDeposit;
    /**
     * minimumAmount holds the game amount that showDepositDialog saves when it has to detour to
     * the phone dialog; showAccountMenu passes it back in when pendingAction is 1. It starts at
     * 500.
     */
    public static int waitingAmount = 500, minimumAmount = 500;

    /**
     * Entry point shared by the account popup, the balance sprite on the main menu and the
     * pending-action replay in showAccountMenu.
     */
    static void promptRedeem() {
        showRedeemDialog();
    }

    /**
     * Maps the stored avatar number to a texture: 2 to 6 select their own regions, and any other
     * value, including 1, 0 or an unknown number, keeps avatarTextureRegion1.
     */
    private static ITextureRegion getAvatarTextureRegion() {
        int avatar = Statistics.getAvatar();
        ITextureRegion avatarTextureRegion = ResourceManager.avatarTextureRegion1;
        switch (avatar) {
            case 2:
                avatarTextureRegion = ResourceManager.avatarTextureRegion2;
                break;
            case 3:
                avatarTextureRegion = ResourceManager.avatarTextureRegion3;
                break;
            case 4:
                avatarTextureRegion = ResourceManager.avatarTextureRegion4;
                break;
            case 5:
                avatarTextureRegion = ResourceManager.avatarTextureRegion5;
                break;
            case 6:
                avatarTextureRegion = ResourceManager.avatarTextureRegion6;
                break;
        }
        return avatarTextureRegion;
    }

    /**
     * Resends at most one stored game log per call: only the first row from listAll is sent. If
     * there are three pending logs, three showMainMenu calls are needed to push them all, assuming
     * each send succeeds. Any exception, such as malformed JSON in content, is logged and nothing
     * is sent on that call.
     */
    private static void pushPendingGameLogs() {
        Utils.log("pushPendingGameLogs()");
        try {
            List<GameLog> logs = SugarRecord.listAll(GameLog.class);
            if (logs.size() > 0) {
                GameLog log = logs.get(0);
                // The logs field is rebuilt from the stored content string before sending, so a
                // content string that is not a JSON array throws here and lands in the catch.
                log.logs = new JSONArray(log.content);
                Utils.logE("Resending game log -> " + log.getId());
                NetworkFunctions.sendGameLog(log);
            }

        } catch (Exception e) {
            Utils.logE("Error processing pending logs -> " + e.getMessage());
        }

    }

    /**
     * The old texts are detached first, because attaching new ones on each refresh would otherwise
     * stack copies on the scene. The nickname is only detached and rebuilt when hasChanged is
     * true; the points text is rebuilt on every call.
     */
    public static void refreshAccountInfo(boolean hasChanged) {
        if (hasChanged && nicknameText != null) {
            if (nicknameText.hasParent()) {
                LandadexScreen.scene.removeEntity(nicknameText);
            }
        }
        if (pointsText != null) {
            if (pointsText.hasParent()) {
                LandadexScreen.scene.removeEntity(pointsText);
            }
        }

        String nickName = Statistics.getNickname();
        int points = Statistics.getBalance();

        if (hasChanged) {
            // With its horizontal anchor at 0, the nickname's left edge sits at x 340, so a longer
            // name grows to the right instead of spreading both ways.
            nicknameText = new Text(340, 42, ResourceManager.mainMenuNicknameFont, nickName, LandadexScreen.vertexBufferObjectManager);
            nicknameText.setAnchorCenterX(0);
            LandadexScreen.scene.attachChild(nicknameText);

        }
        // The balance text sits at (140, 420), over the bucks background sprite that showMainMenu
        // places at (110, 420).
        pointsText = new Text(140, 420, ResourceManager.mainMenuPointsFont, Utils.getFormattedPrice(points), LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(pointsText);

        LandadexScreen.scene.registerTouchArea(pointsText);
    }

    public static void refreshNewThemes() {
        // newThemeIndicator belongs to the main menu scene, so the check is skipped on any other
        // screen; on the main menu it has already been created, because showMainMenu builds it
        // before calling here.
        if (LandadexScreen.getScreen() != ScreenType.MAIN_MENU) {
            return;
        }
        // A theme counts as new only when it is both unseen and not purchased; the indicator shows
        // if at least one such row exists.
        List<Theme> newThemes = SugarRecord.findWithQuery(Theme.class, "SELECT * FROM THEME WHERE SEEN = 0 AND IS_PURCHASED = 0");
        newThemeIndicator.setVisible(newThemes.size() > 0);
    }

    /**
     * Schedules the periodic log-upload job only when needed. A job is scheduled when no job id
     * has been stored yet (0), or when the configured interval differs from the one last
     * scheduled. For example, with no stored prefs the configured default of 30 differs from the
     * stored default of 15, so a 30-minute job with a 5-minute flex window is scheduled, and 30 is
     * saved. A later call with the interval still at 30 does nothing, while changing the pref to
     * 60 schedules again.
     */
    private static void scheduleUploadLogs() {
        int jobId = Prefs.getInt("upload_logs_job_id", 0);
        int logsInterval = Prefs.getInt("upload_logs_interval", 30);
        int currentLogsUploadInterval = Prefs.getInt("current_logs_upload_interval", 15);
        if (jobId == 0 || logsInterval != currentLogsUploadInterval) {
            // setUpdateCurrent(true) makes android-job replace an existing job with the same
            // UPLOAD_LOGS tag, so rescheduling does not pile up duplicate jobs.
            jobId = new JobRequest.Builder("UPLOAD_LOGS")
                    .setPeriodic(TimeUnit.MINUTES.toMillis(logsInterval), TimeUnit.MINUTES.toMillis(5))
                    .setUpdateCurrent(true)
                    .build()
                    .schedule();
            // Saving both the id and the interval used is what lets the next call decide that
            // nothing has changed.
            Prefs.putInt("upload_logs_job_id", jobId);
            Prefs.putInt("current_logs_upload_interval", logsInterval);
        }
    }

    /**
     * Opens the account popup. The shared pause scene is initialised, the popup is built with
     * balance, avatar and deposit, send and redeem buttons, and the whole overlay is animated into
     * place. After that, a deposit or redeem that was waiting for a phone number is replayed. The
     * buttons are registered as touch areas on the pause scene, not on the main scene.
     */
    public static void showAccountMenu() {
        LandadexScreen.setScreen(ScreenType.MAIN_MENU);
        CommonGameFunctions.initializePauseScene();
        // y 600 matches the start of the move animation below, so the overlay does not jump before
        // it slides down to 240.
        CommonGameFunctions.overlay.setPosition(400, 600);

        // The popup's children use the same coordinates as the full screen, with x 400 and y 240
        // as the centre, so the button positions below read as screen positions.
        overlay = new Entity(400, 240, 820, 500);

        Sprite popup = new Sprite(400, 240, ResourceManager.accountPopupTextureRegion, LandadexScreen.vertexBufferObjectManager);

        overlay.attachChild(popup);

        int points = Statistics.getBalance();
        Text balance = new Text(400, 180, ResourceManager.coinShopCoinsFont, Utils.getFormattedPrice(points), LandadexScreen.vertexBufferObjectManager);
        overlay.attachChild(balance);

        ITextureRegion region = getAvatarTextureRegion();

        Sprite avatar = new Sprite(405, 320, 80, 120, region, LandadexScreen.vertexBufferObjectManager);
        overlay.attachChild(avatar);

        // The deposit, send and redeem buttons are drawn at x 280, 400 and 520 and scaled to 0.6
        // after they are attached.
        Entity depositSection = new Sprite(280, 120, ResourceManager.buyTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:

                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        LandadexScreen.gs.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Passing 0 means the deposit dialog uses its fixed floor rather
                                // than one based on a game amount.
                                showDepositDialog(0);
                            }
                        });
                        break;
                }

                return true;
            }
        };

        overlay.attachChild(depositSection);
        // This touch area is registered on the pause scene, where the popup is shown.
        LandadexScreen.pauseScene.registerTouchArea(depositSection);
        depositSection.setScale(0.6f);

        Entity sendSection = new Sprite(400, 120, ResourceManager.sendTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        // The send-money dialog is an Android dialog, so it is opened on the UI
                        // thread like the other two.
                        LandadexScreen.gs.runOnUiThread(MainMenuFunctions::showSendMoneyDialog);
                        break;
                }

                return true;
            }
        };

        overlay.attachChild(sendSection);
        LandadexScreen.pauseScene.registerTouchArea(sendSection);
        sendSection.setScale(0.6f);

        Entity redeemSection = new Sprite(520, 120, ResourceManager.redeemTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        LandadexScreen.gs.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                promptRedeem();
                            }
                        });
                        break;
                }

                return true;
            }
        };

        overlay.attachChild(redeemSection);
        LandadexScreen.pauseScene.registerTouchArea(redeemSection);
        redeemSection.setScale(0.6f);

        CommonGameFunctions.overlay.attachChild(overlay);

        // Over half a second the overlay grows from scale 0 to 1 while it moves from y 600 to 240;
        // EaseBackOut makes the move slightly overshoot before it settles.
        ScaleModifier scaleModifier = new ScaleModifier(0.5f, 0f, 1f);
        MoveModifier moveModifier = new MoveModifier(0.5f, 400, 600, 400, 240, EaseBackOut.getInstance());

        ParallelEntityModifier parallelEntityModifier = new ParallelEntityModifier(scaleModifier, moveModifier);
        CommonGameFunctions.overlay.registerEntityModifier(parallelEntityModifier);

        // This replays a deposit that showDepositDialog deferred for lack of a phone number. The
        // runnable reads the static minimumAmount when it runs, so the amount that was saved
        // before the detour is used.
        if (pendingAction == 1) {
            LandadexScreen.gs.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDepositDialog(minimumAmount);
                }
            });
        }

        if (pendingAction == 2) {
            LandadexScreen.gs.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    promptRedeem();
                }
            });
        }

        // Cleared right away while the replays are still queued, so each deferred request is
        // replayed once. If the phone is still invalid when a replay runs, that run sets
        // pendingAction again and the cycle repeats on the next popup.
        pendingAction = 0;
    }

    /**
     * Opens the deposit dialog with a minimum amount worked out from the current balance and the
     * given game amount. Invalid input keeps the dialog open with an inline error.
     */
    public static void showDepositDialog(int minimumAmount) {

        int balance = Statistics.getBalance();

        // This is the amount needed to bring the balance up to what a game of minimumAmount
        // requires, less what the current balance already covers.
        int requiredToStay = Utils.getRequiredBalance(minimumAmount) - balance;

        // For a balance that is more than enough, the difference turns negative, and the floor
        // below then raises it to 500. For example, with getRequiredBalance at 1050 and a balance
        // of 2000, the difference is -950 and the floor shown becomes 500.
        if (balance == 0) {
            requiredToStay = Utils.getRequiredBalance(minimumAmount);
        }

        // A minimumAmount of 0 always gives a floor of 500, and no path lets the floor drop below
        // 500. For example, getRequiredBalance(1000) returns 1050, so with a balance of 300 the
        // floor would be 1050 - 300 = 750.
        if (requiredToStay < 500 || minimumAmount == 0) {
            requiredToStay = 500;
        }

        String phone = Statistics.getPhone();
        // A null result from the validator is taken to mean the stored phone is missing or
        // unusable.
        phone = Utils.validatePhoneNumber(phone);
        // Without a valid phone there is nothing to deposit from. The game amount is stored in
        // the static minimumAmount, and pendingAction 1 makes showAccountMenu reopen this dialog
        // with it after the phone dialog. On that second pass the same floor is worked out again
        // from it.
        if (phone == null) {
            pendingAction = 1;
            MainMenuFunctions.minimumAmount = minimumAmount;
            showMessage("Please enter your phone number first", null);
            CommonGameFunctions.showSettingsScreen();
            LandadexScreen.gs.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonGameFunctions.showPhoneDialog(true);
                }
            });
            return;
        }

        final String fullPhone = Utils.formatPhoneNumber(phone);

        LayoutInflater inflater = (LayoutInflater) LandadexScreen.gs.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.deposit_dialog, null);

        final AQuery query = new AQuery(view);
        // The floor computed above is the figure quoted to the player and, through minAmount, the
        // one the DEPOSIT handler enforces.
        query.id(R.id.txt_message).text("Enter amount to deposit (minimum UGX " + Utils.getFormattedPrice(requiredToStay) + ") and approve transaction from your Mobile Money account");

        final AlertDialog.Builder builder = new AlertDialog.Builder(LandadexScreen.gs);
        builder.setTitle("Deposit Money from [" + fullPhone + "]");
        builder.setView(view);
        builder.setNegativeButton("Cancel", null);
        // This empty listener only makes the builder create the positive button. The real handler
        // is attached in onShow, because a builder listener makes Android close the dialog on
        // every click, even when the amount is then rejected.
        builder.setPositiveButton("DEPOSIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // A final copy of the floor, so the click handler inside the anonymous class can use it.
        final int minAmount = requiredToStay;
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                // getButton only returns the button once the dialog is shown, which is why the
                // handlers are attached here.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            String ssAmount = query.id(R.id.txt_amount).getText().toString().trim();
                            // parseInt throws on an empty field, non-digits or a number too large
                            // for an int; the catch below turns all three into an "Invalid amount"
                            // message under the field.
                            int nAmount = Integer.parseInt(ssAmount);
                            // An amount exactly equal to the floor is accepted; only smaller
                            // amounts are rejected.
                            if (nAmount < minAmount) {
                                showMessage("The amount should be more than UGX " + Utils.getFormattedPrice(minAmount), query);
                                return;
                            }

                            // On a valid amount the waiting screen is shown and the deposit is
                            // handed to the network layer; this handler does not dismiss the
                            // dialog.
                            GameFunctions.showGameWaitingScreen();
                            showMessage("Please wait...", query);
                            NetworkFunctions.deposit(nAmount);
                        } catch (Exception e) {
                            Utils.logE("Exception while converting amount -> " + e.getMessage());
                            showMessage("Invalid amount", query);
                        }
                    }
                });

                button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel rebuilds the main menu, on the engine's update thread, as well as
                        // closing the dialog.
                        LandadexScreen.gs.runOnUpdateThread(new Runnable() {
                            @Override
                            public void run() {
                                MainMenuFunctions.showMainMenu();
                            }
                        });
                        dialog.dismiss();
                    }
                });

            }
        });

        // Stored before show() so other code can reach the open dialog through currentDialog.
        currentDialog = dialog;
        dialog.show();

    }

    /**
     * Rebuilds the whole main menu on the shared scene: background, logo, balance and avatar
     * controls, theme and help buttons, the five stake buttons and the leaderboard texts. Then it
     * starts background work: resending one game log, scheduling uploads, and requesting themes
     * and the current game. A pending forced update replaces the menu with the update screen.
     */
    public static void showMainMenu() {
        if (pendingForcedUpdate) {
            CommonGameFunctions.showUpdateDownloadScreen(null, "Your Landadex is outdated. Please update to play", updateUrl, updateVersion);
            return;
        }

        // The scene is emptied first, so this method can be called again from the dialogs' Cancel
        // buttons without leaving sprites or touch areas from the previous menu behind.
        LandadexScreen.scene.clearScene();
        // The screen type is set before refreshNewThemes runs further down, which returns early
        // unless the screen is MAIN_MENU.
        LandadexScreen.setScreen(ScreenType.MAIN_MENU);

        pendingForcedUpdate = false;
        if (refreshAccountInfoOnMainMenu)
            NetworkFunctions.getPlayerData();

        refreshAccountInfoOnMainMenu = true;

        Sprite background = new Sprite(400, 240, ResourceManager.mainMenuBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.setBackground(new SpriteBackground(background));

        Entity logo = new Sprite(400, 390, ResourceManager.logoTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(logo);
        logo.setScale(0.7f);

        // Tapping the balance area opens the redeem flow, the same action as the redeem button in
        // the account popup.
        Entity bucksBackground = new Sprite(110, 420, ResourceManager.bucksBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        LandadexScreen.gs.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                promptRedeem();
                            }
                        });

                        break;
                }
                return true;
            }
        };

        LandadexScreen.scene.attachChild(bucksBackground);
        LandadexScreen.scene.registerTouchArea(bucksBackground);

        Entity avatarSettingsButton = new Sprite(400, 40, ResourceManager.avatarTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:

                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        CommonGameFunctions.showSettingsScreen();

                        break;
                }
                return true;
            }
        };

        LandadexScreen.scene.attachChild(avatarSettingsButton);
        LandadexScreen.scene.registerTouchArea(avatarSettingsButton);

        // The champions button appears only when the pref is set. Both its sprite and its label at
        // the same position open the champions screen, so a tap on the text counts as well. The
        // label comes from a pref and falls back to "Champions".
        if (Prefs.getBoolean("show_champions_button", false)) {
            Entity leaderBoardButton = new Sprite(670, 360, ResourceManager.avatarTextureRegion, LandadexScreen.vertexBufferObjectManager) {
                @Override
                public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                    switch (pSceneTouchEvent.getAction()) {
                        case TouchEvent.ACTION_DOWN:
                            setAlpha(0.5f);
                            break;
                        case TouchEvent.ACTION_UP:

                            LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                            setAlpha(1f);
                            CommonGameFunctions.showChampionsScreen();

                            break;
                    }
                    return true;
                }
            };

            LandadexScreen.scene.attachChild(leaderBoardButton);
            LandadexScreen.scene.registerTouchArea(leaderBoardButton);

            Text text = new Text(670, 360, ResourceManager.mainMenuNicknameFont, Prefs.getString("champions_button_label", "Champions"), LandadexScreen.vertexBufferObjectManager) {
                @Override
                public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                    switch (pSceneTouchEvent.getAction()) {
                        case TouchEvent.ACTION_DOWN:
                            setAlpha(0.5f);
                            break;
                        case TouchEvent.ACTION_UP:

                            LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                            setAlpha(1f);
                            CommonGameFunctions.showChampionsScreen();

                            break;
                    }
                    return true;
                }
            };
            LandadexScreen.scene.attachChild(text);
            LandadexScreen.scene.registerTouchArea(text);
        }


        // This menu button opens the account popup, not the deposit dialog itself; the deposit
        // dialog is one step further, inside the popup.
        Entity depositSection = new Sprite(665, 420, ResourceManager.depositCashTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:

                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        showAccountMenu();

                        break;
                }

                return true;
            }
        };

        LandadexScreen.scene.attachChild(depositSection);
        LandadexScreen.scene.registerTouchArea(depositSection);

        Entity themeButton = new Sprite(695, 370, ResourceManager.changeThemeButtonTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:

                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        ThemeFunctions.showThemesDialog();

                        break;
                }
                return true;
            }
        };

        LandadexScreen.scene.attachChild(themeButton);
        LandadexScreen.scene.registerTouchArea(themeButton);

        //attach recent indicator

        newThemeIndicator = new Sprite(600, 370, ResourceManager.newIconTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:

                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        ThemeFunctions.showThemesDialog();
                        break;
                }
                return true;

            }
        };

        newThemeIndicator.setScale(0.7f);

        LandadexScreen.scene.attachChild(newThemeIndicator);
        LandadexScreen.scene.registerTouchArea(newThemeIndicator);

        // The indicator starts visible and is hidden here when no unseen, unpurchased theme
        // exists.
        refreshNewThemes();


        Entity helpButton = new Sprite(70, 50, ResourceManager.helpButtonTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:

                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        CommonGameFunctions.loadHelpPage();
                        break;
                }
                return true;
            }
        };

        LandadexScreen.scene.attachChild(helpButton);
        LandadexScreen.scene.registerTouchArea(helpButton);

        Entity settingsButton = new Sprite(705, 50, ResourceManager.settingsTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        CommonGameFunctions.showSettingsScreen();

                        break;
                }

                return true;
            }
        };

        LandadexScreen.scene.attachChild(settingsButton);
        LandadexScreen.scene.registerTouchArea(settingsButton);

        // The five stake buttons sit in a row at y 210 (x 80, 235, 395, 550 and 710) and open the
        // online players screen for 200, 500, 1000, 2000 and 5000.
        Entity layisiButton = new Sprite(80, 210, 140, 140, ResourceManager.layisiTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        CommonGameFunctions.showOnlinePlayersScreen(200);

                        break;
                }

                return true;
            }
        };

        LandadexScreen.scene.attachChild(layisiButton);
        LandadexScreen.scene.registerTouchArea(layisiButton);

        Entity streetsButton = new Sprite(235, 210, 140, 140, ResourceManager.streetsTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        CommonGameFunctions.showOnlinePlayersScreen(500);

                        break;
                }

                return true;
            }
        };

        LandadexScreen.scene.attachChild(streetsButton);
        LandadexScreen.scene.registerTouchArea(streetsButton);


        Entity somethingButton = new Sprite(395, 210, 140, 140, ResourceManager.somethingTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        CommonGameFunctions.showOnlinePlayersScreen(1000);

                        break;

                }

                return true;
            }
        };

        LandadexScreen.scene.attachChild(somethingButton);
        LandadexScreen.scene.registerTouchArea(somethingButton);

        Entity kololoButton = new Sprite(550, 210, 140, 140, ResourceManager.kololoTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        CommonGameFunctions.showOnlinePlayersScreen(2000);
                        break;
                }
                return true;
            }
        };

        LandadexScreen.scene.attachChild(kololoButton);
        LandadexScreen.scene.registerTouchArea(kololoButton);

        Entity abageziButton = new Sprite(710, 210, 140, 140, ResourceManager.abageziTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        CommonGameFunctions.showOnlinePlayersScreen(5000);
                        break;
                }
                return true;
            }
        };

        LandadexScreen.scene.attachChild(abageziButton);
        LandadexScreen.scene.registerTouchArea(abageziButton);


        // Passing true rebuilds the nickname as well as the balance text, which is needed after
        // the scene was cleared above.
        refreshAccountInfo(true);

        ITextureRegion avatarRegion = getAvatarTextureRegion();

        Entity avatar = new Sprite(300, 50, avatarRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:

                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        CommonGameFunctions.showSettingsScreen();
                        break;
                }

                return true;
            }
        };

        avatar.setScale(0.8f);
        LandadexScreen.scene.attachChild(avatar);
        LandadexScreen.scene.registerTouchArea(avatar);

        // The waiting indicator marks the stake button of a game the player is already in; it is
        // placed over that button by amount.
        int currentGameAmount = Statistics.getCurrentGameAmount();
        int points = Statistics.getBalance();

        int requiredBalancePerGame = Utils.getRequiredBalance(currentGameAmount);

        if (currentGameAmount > 0) {
            // The position given here stays in effect for an amount that matches none of the cases
            // below.
            Sprite waitingIndicator = new Sprite(80, 213, 120, 120, ResourceManager.waitingIndicatorTextureRegion, LandadexScreen.vertexBufferObjectManager);
            waitingIndicator.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            waitingIndicator.setAlpha(0.8f);

            switch (currentGameAmount) {
                case 5000:
                    waitingIndicator.setPosition(715, 213);
                    break;
                case 1000:
                    waitingIndicator.setPosition(400, 213);
                    break;
                case 500:
                    waitingIndicator.setPosition(240, 213);
                    break;
                case 200:
                    waitingIndicator.setPosition(85, 214);
                    break;
                case 2000:
                    waitingIndicator.setPosition(555, 213);
                    break;
            }
            //check if did not loose the required balance

            if (points >= requiredBalancePerGame) {
                LandadexScreen.scene.attachChild(waitingIndicator);
                LandadexScreen.scene.registerTouchArea(waitingIndicator);
            }
        }

        Text infoText = new Text(400, 100, ResourceManager.redFontSmall, "You must be 21 years and above to play", LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(infoText);
        showPosition();

        // Any stored value under lost_game, whatever its content, triggers the pending game loss
        // screen.
        if (Prefs.getString("lost_game", null) != null) {
            CommonGameFunctions.showPendingGameLoss();
        }

        // Runs on every showMainMenu call, so each visit to the menu sends at most one more stored
        // log.
        pushPendingGameLogs();
        scheduleUploadLogs();

        CommonGameFunctions.showTip("Tap any of the amounts to play", 160, 320, 300, 100, "tap_to_play", null);

        ThemeFunctions.downloadThemes();
        NetworkFunctions.getCurrentGame();
    }

    /**
     * Shows a short toast and, when a dialog's AQuery is given, the same text in its txt_error
     * view. Callers on the engine thread can use it because the work is posted to the UI thread.
     */
    public static void showMessage(final String message, final AQuery query) {
        LandadexScreen.gs.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LandadexScreen.gs, message, Toast.LENGTH_SHORT).show();
                if (query != null) {
                    query.id(R.id.txt_error).text(message).visible();
                }
            }
        });
    }

    /**
     * Opens a dialog for pairing with a named opponent at the player's current game amount. The
     * positive button is overridden in onShow, so an empty entry leaves the dialog open. Messages
     * pass a null query, so feedback appears only as toasts.
     */
    public static void showPairDialog() {
        int amount = Statistics.getCurrentGameAmount();
        LayoutInflater inflater = (LayoutInflater) LandadexScreen.gs.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.pair_dialog, null);

        final AQuery query = new AQuery(view);
        query.id(R.id.txt_message).text("Enter opponent nickname or ID to pair for UGX " + Utils.getFormattedPrice(amount) + " game");

        final AlertDialog.Builder builder = new AlertDialog.Builder(LandadexScreen.gs);
        builder.setTitle("Pair");
        builder.setView(view);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Pair", (dialog, which) -> {

        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(v -> {

                String opponent = query.id(R.id.txt_opponent).getText().toString().trim();
                // The text is trimmed first, so an entry of only spaces counts as empty; any other
                // text is sent to the server as it stands.
                if (opponent.length() == 0) {
                    showMessage("Please enter opponent's nickname or ID", null);
                    return;
                }

                showMessage("Please wait...", null);
                NetworkFunctions.pair(opponent);
            });

        });

        currentDialog = dialog;
        dialog.show();
    }

    /**
     * Draws the leaderboard position and the game gaps to the neighbouring places, all
     * left-anchored at x 20. For example, a stored position of "5" gives "Games to #4" and "Games
     * from #6". Position "1" gives previousPosition 0, so only "Games from #2" appears. A
     * non-numeric value such as the "N/A" default leaves both numbers at 0: the "Games to" line is
     * skipped and the last line reads "Games from #0".
     */
    private static void showPosition() {
        String position = Prefs.getString("position", "N/A");

        Text positionText = new Text(20, 360, ResourceManager.leaderBoardListFont, "Position: " + position, LandadexScreen.vertexBufferObjectManager);
        positionText.setAnchorCenterX(0);
        LandadexScreen.scene.attachChild(positionText);

        String gamesToNext = Prefs.getString("games_to_next", "N/A");
        String gamesFromBehind = Prefs.getString("games_from_behind", "N/A");

        // Both neighbours stay 0 when parsing fails below, which is what the checks and texts that
        // follow rely on.
        int previousPosition = 0;
        int nextPosition = 0;
        try {
            previousPosition = Integer.parseInt(position) - 1;
            nextPosition = Integer.parseInt(position) + 1;
        } catch (Exception ignored) {

        }
        if (previousPosition > 0) {
            Text gamesToNextPosition = new Text(20, 340, ResourceManager.leaderBoardListFont, "Games to #" + previousPosition + ": " + gamesToNext, LandadexScreen.vertexBufferObjectManager);
            gamesToNextPosition.setAnchorCenterX(0);
            LandadexScreen.scene.attachChild(gamesToNextPosition);
        }


        Text gamesFromLastPosition = new Text(20, 320, ResourceManager.leaderBoardListFont, "Games from #" + nextPosition + ": " + gamesFromBehind, LandadexScreen.vertexBufferObjectManager);
        gamesFromLastPosition.setAnchorCenterX(0);
        LandadexScreen.scene.attachChild(gamesFromLastPosition);
    }

    /**
     * Opens the withdrawal dialog. A missing or invalid phone defers the request through
     * pendingAction 2 and the phone dialog; no amount needs to be saved for it. Players below the
     * minimum withdrawal balance get a toast and no dialog. The layout of the deposit dialog is
     * reused.
     */
    private static void showRedeemDialog() {
        String phone = Statistics.getPhone();
        phone = Utils.validatePhoneNumber(phone);
        if (phone == null) {
            pendingAction = 2;
            showMessage("Please enter your phone number first", null);
            CommonGameFunctions.showSettingsScreen();
            LandadexScreen.gs.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonGameFunctions.showPhoneDialog(true);
                }
            });
            return;
        }

        final String fullPhone = Utils.formatPhoneNumber(phone);

        final int balance = Statistics.getBalance();
        final int maxAmount = Utils.getMaxWithdrawAmount();

        int minimumBalance = Statistics.getMinWithdrawalBalance();

        // A balance exactly equal to the minimum passes; only strictly smaller balances are turned
        // away.
        if (balance < minimumBalance) {
            showMessage("Your balance should be more than UGX " + Utils.getFormattedPrice(minimumBalance) + " to withdraw", null);
            return;
        }

        LayoutInflater inflater = (LayoutInflater) LandadexScreen.gs.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.deposit_dialog, null);

        final AQuery query = new AQuery(view);
        query.id(R.id.txt_message).text("Redeem your money to " + fullPhone + ". Max: UGX " + Utils.getFormattedPrice(maxAmount) + " (Due to network withdraw charges)");

        final AlertDialog.Builder builder = new AlertDialog.Builder(LandadexScreen.gs);
        builder.setTitle("Redeem Money to [" + fullPhone + "]");
        builder.setView(view);
        builder.setNegativeButton("Cancel", null);
        // Empty here so the button exists. The click handler that validates is set in onShow, so a
        // rejected amount does not close the dialog.
        builder.setPositiveButton("REDEEM", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Recomputes the charges line after each edit of the amount field. Any edit that leaves
        // the field empty or non-numeric, including deleting the last digit, fails parseInt and
        // shows "Invalid amount" under the field.
        query.id(R.id.txt_amount).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    int amount = Integer.parseInt(editable.toString());
                    query.id(R.id.txt_charges).text("Transaction Charges: UGX " + Utils.getTransactionCharges(amount)).visible();
                } catch (Exception e) {
                    showMessage("Invalid amount", query);
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            String ssAmount = query.id(R.id.txt_amount).getText().toString().trim();
                            final int nAmount = Integer.parseInt(ssAmount);
                            // Only the upper limit from getMaxWithdrawAmount is checked here; an
                            // amount equal to it is accepted.
                            if (nAmount > maxAmount) {
                                showMessage("The amount should be less than " + Utils.getFormattedPrice(maxAmount), query);
                                return;
                            }

                            Utils.log("Withdraw amount: " + nAmount);
                            showMessage("Please wait...", query);
                            NetworkFunctions.redeem(nAmount);
                        } catch (Exception e) {
                            Utils.logE("Exception while converting amount -> " + e.getMessage());
                            showMessage("Invalid amount", query);
                        }
                    }
                });

            }

        });
        currentDialog = dialog;
        dialog.show();
    }


    /**
     * Opens the send-credit dialog. The balance is read once when the dialog opens, and the amount
     * entered is checked against that value. A player with no positive balance gets a toast and no
     * dialog.
     */
    public static void showSendMoneyDialog() {
        final int balance = Statistics.getBalance();
        if (balance <= 0) {
            showMessage("You have insufficient balance", null);
            return;
        }

        LayoutInflater inflater = (LayoutInflater) LandadexScreen.gs.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.send_money_dialog, null);

        final AQuery query = new AQuery(view);


        final AlertDialog.Builder builder = new AlertDialog.Builder(LandadexScreen.gs);
        // The layout carries the dialog's content, so no title is set.
        builder.setTitle(null);
        builder.setView(view);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("SEND", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            String ssAmount = query.id(R.id.txt_amount).getText().toString().trim();
                            String accountString = query.id(R.id.txt_account_id).getText().toString().trim();
                            // The account id is parsed before the amount, and both are inside one
                            // try, so a bad value in either field leads to the combined "Invalid
                            // amount or Account ID" message.
                            final int accountId = Integer.parseInt(accountString);
                            final int nAmount = Integer.parseInt(ssAmount);

                            // Sending to the player's own id is refused before the amount checks
                            // run.
                            if (accountId == Statistics.getID()) {
                                showMessage("Cannot send credit to yourself", query);
                                return;
                            }

                            // The checks run in order: balance, then the fixed cap. For example,
                            // 2500 with a balance of 3000 passes the balance check and is then
                            // stopped by the 2000 cap, while exactly 2000 is allowed if the
                            // balance covers it.
                            if (nAmount > balance) {
                                showMessage("Insufficient balance", query);
                                return;
                            }

                            int maxAmount = 2000;

                            if (nAmount > maxAmount) {
                                showMessage("The amount should be less than UGX " + Utils.getFormattedPrice(maxAmount), query);
                                return;
                            }

                            showMessage("Please wait...", query);
                            // The dialog stays open after the request is handed to the network
                            // layer; only Cancel dismisses it here.
                            NetworkFunctions.sendCredit(nAmount, accountId);
                        } catch (Exception e) {
                            Utils.logE("Exception while converting amount -> " + e.getMessage());
                            showMessage("Invalid amount or Account ID", query);
                        }
                    }
                });
                button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel rebuilds the main menu, on the engine's update thread, as well as
                        // dismissing the dialog.
                        LandadexScreen.gs.runOnUpdateThread(new Runnable() {
                            @Override
                            public void run() {
                                MainMenuFunctions.showMainMenu();
                            }
                        });
                        dialog.dismiss();
                    }
                });


            }
        });

        currentDialog = dialog;
        dialog.show();
    }

}
