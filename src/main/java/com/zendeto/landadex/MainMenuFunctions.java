/*
 * Builds the main menu scene and the account dialogs reached from it, all as static methods that
 * share static state. showMainMenu clears the engine scene and attaches touchable sprites. Their
 * ACTION_UP handlers either switch screens directly or post a dialog builder to the UI thread.
 * showAccountMenu slides a popup with buy, send and redeem buttons onto the pause overlay. The
 * deposit and redeem dialogs first require a valid phone number; when it is missing they record
 * pendingAction, plus minimumAmount for deposits, so showAccountMenu can reopen the right dialog
 * afterwards. Each dialog attaches its button handlers in its show listener, where validation can
 * keep it open, and is stored in currentDialog just before show().
 */
package com.zendeto.landadex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.androidquery.AQuery;
import com.zendeto.landadex.ingame.GameFunctions;
import com.evernote.android.job.JobRequest;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.orm.SugarRecord;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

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

/**
 * Never instantiated here; every member is static and reads LandadexScreen.gs,
 * LandadexScreen.scene and the ResourceManager regions directly, so those must already be set up
 * before any method runs.
 */
public class MainMenuFunctions {

    /**
     * minimumAmount carries the stake that showDepositDialog was asked for when it had to detour
     * to the phone prompt; showAccountMenu passes it back in when it replays the deposit.
     */
    public static int minimumAmount = 500, waitingAmount = 500;
    /**
     * Overwritten by each dialog builder just before show(), so it only ever refers to the most
     * recently opened dialog.
     */
    public static Dialog currentDialog = null;
    /**
     * updateVersion and updateUrl are only read here, when showMainMenu finds pendingForcedUpdate
     * set and forwards them to the update download screen.
     */
    public static int updateVersion;
    public static String updateUrl;
    /**
     * refreshAccountInfoOnMainMenu gates the player-data fetch in showMainMenu and is set back to
     * true after every call, so setting it to false skips exactly one fetch. pendingForcedUpdate
     * diverts showMainMenu to the update screen.
     */
    public static boolean refreshAccountInfoOnMainMenu = true, pendingForcedUpdate = false, waitingForDeposit = false;
    // Dialog to reopen from the account menu once a phone number is set: 1 = deposit, 2 = redeem
    static int pendingAction = 0;
    /**
     * Recreated on every showMainMenu call; refreshNewThemes dereferences it, so that method
     * depends on a main menu having been built at least once.
     */
    static Sprite newThemeIcon;
    /**
     * Root of the account popup; showAccountMenu attaches it to CommonGameFunctions.overlay, the
     * shared pause-scene layer, not to the main scene.
     */
    private static Entity overlay;
    /**
     * Kept as fields so refreshAccountInfo can detach the previous labels before it attaches new
     * ones.
     */
    private static Text nicknameText, pointsText;

    /**
     * Thin entry points called from touch handlers that have already moved onto the UI thread, as
     * Android dialogs require.
     */
    static void openRedeemDialog() {
        showRedeemDialog();
    }

    static void openReferralDialog() {
        showReferralDialog();
    }

    /**
     * Maps Statistics.getAvatar() onto six regions. Values 2 to 6 pick the matching region, and
     * any other value, 1 included, falls back to region 1. For example, avatar 4 yields
     * avatarTextureRegion4 and avatar 9 yields avatarTextureRegion1.
     */
    private static ITextureRegion getAvatarTextureRegion() {
        ITextureRegion region = ResourceManager.avatarTextureRegion1;
        switch (Statistics.getAvatar()) {
            case 2:
                region = ResourceManager.avatarTextureRegion2;
                break;
            case 3:
                region = ResourceManager.avatarTextureRegion3;
                break;
            case 4:
                region = ResourceManager.avatarTextureRegion4;
                break;
            case 5:
                region = ResourceManager.avatarTextureRegion5;
                break;
            case 6:
                region = ResourceManager.avatarTextureRegion6;
                break;
        }
        return region;
    }

    /**
     * Requests the notification permission through Dexter. That permission exists only from
     * Android 13 (API 33), hence the annotation and the matching SDK check at the end of
     * showMainMenu.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private static void getPermissions() {
        Dexter.withContext(LandadexScreen.gs)
                .withPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(
                            PermissionRequest permission, PermissionToken token) {

                    }
                }).check();
    }

    /**
     * Handles one stored GameLog per call, the first record SugarRecord.listAll returns. Its saved
     * JSON text in content is parsed into logs before the record goes to
     * NetworkFunctions.sendGameLog. Database or JSON parse errors are logged and swallowed; on
     * that path nothing sends or deletes the record, so it is picked up again on the next call.
     */
    private static void pushPendingGameLogs() {
        Utils.log("pushPendingGameLogs()");
        try {
            List<GameLog> logs = SugarRecord.listAll(GameLog.class);
            if (logs.size() > 0) {
                GameLog gameLog = logs.get(0);
                gameLog.logs = new JSONArray(gameLog.content);
                Utils.logE("Resending game log -> " + gameLog.getId());
                NetworkFunctions.sendGameLog(gameLog);
            }

        } catch (Exception e) {
            Utils.logE("Error processing pending logs -> " + e.getMessage());
        }
    }

    /**
     * Replaces the nickname and balance labels on the main scene. Each old label is detached only
     * while it still has a parent, so labels already removed with the scene are skipped. With
     * refreshName false the old nickname label is still detached and no new one is attached.
     */
    public static void refreshAccountInfo(boolean refreshName) {
        if (nicknameText != null && nicknameText.hasParent())
            LandadexScreen.scene.removeEntity(nicknameText);
        if (pointsText != null && pointsText.hasParent())
            LandadexScreen.scene.removeEntity(pointsText);
        String name = Statistics.getNickname();
        // Balance is read fresh from Statistics on each call, so calling this after a deposit,
        // redeem or game shows the new figure.
        int points = Statistics.getBalance();

        if (refreshName) {
            nicknameText = new Text(340, 42, ResourceManager.mainMenuNicknameFont, name, LandadexScreen.vertexBufferObjectManager);
            // Anchor x of 0 makes the text grow rightwards from x = 340 instead of being centred,
            // so long nicknames do not spill left over the avatar.
            nicknameText.setAnchorCenterX(0);
            LandadexScreen.scene.attachChild(nicknameText);
        }

        pointsText = new Text(140, 420, ResourceManager.mainMenuPointsFont, Utils.getFormattedPrice(points), LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(pointsText);
        LandadexScreen.scene.registerTouchArea(pointsText);
    }

    /**
     * Shows the "new" badge when at least one theme row has SEEN = 0 and IS_PURCHASED = 0. Off the
     * main menu it returns at once, leaving any older badge sprite untouched.
     */
    public static void refreshNewThemes() {
        if (LandadexScreen.getScreen() != ScreenType.MAIN_MENU)
            return;

        List<Theme> themes = SugarRecord.findWithQuery(Theme.class, "SELECT * FROM THEME WHERE SEEN = 0 AND IS_PURCHASED = 0");
        newThemeIcon.setVisible(themes.size() > 0);
    }

    /**
     * Schedules the periodic UPLOAD_LOGS job only when no job id is stored yet, or when the
     * configured interval (upload_logs_interval, default 30 minutes) differs from the one last
     * scheduled (current_logs_upload_interval, default 15). On a first run the defaults differ, so
     * the job is scheduled every 30 minutes with a 5-minute flex and both prefs are written. Later
     * calls with an unchanged interval do nothing.
     */
    private static void scheduleUploadLogs() {
        int jobId = Prefs.getInt("upload_logs_job_id", 0);
        int minutes = Prefs.getInt("upload_logs_interval", 30);
        int currentMinutes = Prefs.getInt("current_logs_upload_interval", 15);

        if (jobId == 0 || minutes != currentMinutes) {
            int id = new JobRequest.Builder("UPLOAD_LOGS")
                    .setPeriodic(TimeUnit.MINUTES.toMillis(minutes), TimeUnit.MINUTES.toMillis(5)).setUpdateCurrent(true)
                    .build().schedule();
            Prefs.putInt("upload_logs_job_id", id);
            Prefs.putInt("current_logs_upload_interval", minutes);
        }
    }

    /**
     * Shows the account popup over whatever is on screen. The pause layer is initialized and
     * parked at (400, 600), above the visible area; then a parallel modifier scales it from 0 to 1
     * and moves it to (400, 240) over 0.5 s with a back-out ease. The popup's three buttons are
     * registered on pauseScene, not on the main scene, so they receive touches through the pause
     * scene.
     */
    public static void showAccountMenu() {
        // The screen type stays MAIN_MENU while the popup is up, so refreshNewThemes keeps working
        // behind it.
        LandadexScreen.setScreen(ScreenType.MAIN_MENU);
        CommonGameFunctions.initializePauseScene();
        // Start point of the slide; it must match the from-point given to the MoveModifier below,
        // or the popup jumps before animating.
        CommonGameFunctions.overlay.setPosition(400, 600);

        overlay = new Entity(400, 240, 820, 500);
        Entity topEntity = new Sprite(400, 240, ResourceManager.accountPopupTextureRegion, LandadexScreen.vertexBufferObjectManager);
        overlay.attachChild(topEntity);

        // This local label shadows the field of the same name, so refreshAccountInfo never removes
        // or replaces it; it shows the balance as of the moment the popup opened.
        Text pointsText = new Text(400, 180, ResourceManager.coinShopCoinsFont, Utils.getFormattedPrice(Statistics.getBalance()), LandadexScreen.vertexBufferObjectManager);
        overlay.attachChild(pointsText);

        Sprite sprite = new Sprite(405, 320, 80, 120, getAvatarTextureRegion(), LandadexScreen.vertexBufferObjectManager);
        overlay.attachChild(sprite);

        // Each popup button dims to half alpha on press, then restores it and plays the selection
        // sound on release. Touches arrive on the engine thread, so the dialog work is posted to
        // the UI thread.
        Entity buyBtn = new Sprite(280, 120, ResourceManager.buyTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        this.setAlpha(0.5F);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        this.setAlpha(1F);
                        LandadexScreen.gs.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A minimum of 0 means no stake is involved; showDepositDialog
                                // then offers the configured minimum deposit as the floor.
                                showDepositDialog(0);
                            }
                        });
                        break;
                }
                return true;
            }
        };
        overlay.attachChild(buyBtn);
        LandadexScreen.pauseScene.registerTouchArea(buyBtn);
        buyBtn.setScale(.6f);

        Entity sendBtn = new Sprite(400, 120, ResourceManager.sendTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        this.setAlpha(0.5F);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        this.setAlpha(1F);
                        LandadexScreen.gs.runOnUiThread(() -> showSendMoneyDialog());
                        break;
                }
                return true;
            }
        };
        overlay.attachChild(sendBtn);
        LandadexScreen.pauseScene.registerTouchArea(sendBtn);
        sendBtn.setScale(.6f);

        // Despite its variable name, this button opens the redeem (withdraw) dialog.
        Entity sellBtn = new Sprite(520, 120, ResourceManager.redeemTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        this.setAlpha(0.5F);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        this.setAlpha(1F);
                        LandadexScreen.gs.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openRedeemDialog();
                            }
                        });
                        break;
                }
                return true;
            }
        };
        overlay.attachChild(sellBtn);
        LandadexScreen.pauseScene.registerTouchArea(sellBtn);
        sellBtn.setScale(.6f);

        CommonGameFunctions.overlay.attachChild(overlay);
        ScaleModifier modifier = new ScaleModifier(0.5f, 0, 1);
        MoveModifier mover = new MoveModifier(0.5f, 400, 600, 400, 240, EaseBackOut.getInstance());
        ParallelEntityModifier emod = new ParallelEntityModifier(modifier, mover);
        // The modifier is registered on the shared pause overlay, so the whole layer, popup
        // included, animates together.
        CommonGameFunctions.overlay.registerEntityModifier(emod);

        // Replays a dialog that showDepositDialog (1) or showRedeemDialog (2) deferred while the
        // phone number was missing; it runs after the popup has been built.
        if (pendingAction == 1) {
            LandadexScreen.gs.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // minimumAmount was set to the stake asked for before the phone prompt, so the
                    // same floor is offered again.
                    showDepositDialog(minimumAmount);
                }
            });
        }

        if (pendingAction == 2) {
            LandadexScreen.gs.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openRedeemDialog();
                }
            });
        }

        // Cleared right after dispatch, so opening the account menu again does not reopen the same
        // dialog.
        pendingAction = 0;

    }

    /**
     * Opens the mobile-money deposit dialog. The floor is the shortfall between the balance and
     * Utils.getRequiredBalance(minimum), or the full required balance when the balance is 0. It is
     * raised to the min_deposit pref when lower, and minimum 0 always uses min_deposit. A valid
     * phone number is required before the dialog is built.
     */
    public static void showDepositDialog(int minimum) {

        int balance = Statistics.getBalance();
        // The floor is what the balance lacks of the required balance for the stake. For example,
        // with balance 300, minimum 500 and a required balance of 525, the floor is 525 - 300 = 225.
        int toDeposit = Utils.getRequiredBalance(minimum) - balance;
        if (balance == 0) {
            toDeposit = Utils.getRequiredBalance(minimum);
        }

        int minDeposit = Prefs.getInt("min_deposit", Constants.MIN_DEPOSIT);
        // Raises small or negative shortfalls to the configured minimum. For example, a balance of
        // 900 against a required 525 gives -375, so the floor becomes min_deposit.
        if (toDeposit < minDeposit || minimum == 0) {
            toDeposit = minDeposit;
        }

        String phone = Utils.validatePhoneNumber(Statistics.getPhone());
        // Without a valid phone number, the stake is remembered in minimumAmount and pendingAction
        // is set to 1. showAccountMenu then reopens this dialog once the number has been entered.
        if (phone == null) {
            pendingAction = 1;
            minimumAmount = minimum;
            showMessage("Please enter your phone number first", null);
            // The settings screen is shown first and the phone dialog is posted after it, so the
            // prompt opens on top of settings.
            CommonGameFunctions.showSettingsScreen();
            LandadexScreen.gs.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonGameFunctions.showPhoneDialog(true);
                }
            });

            return;
        }

        // The formatted number is only displayed in the title; NetworkFunctions.deposit below is
        // given just the amount.
        phone = Utils.formatPhoneNumber(phone);

        // deposit_dialog is shared with showRedeemDialog; txt_message, txt_amount and txt_error in
        // it are reached through AQuery, the last one via showMessage.
        LayoutInflater factory = (LayoutInflater) LandadexScreen.gs.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inputView = factory.inflate(R.layout.deposit_dialog, null);

        AQuery query = new AQuery(inputView);
        query.id(R.id.txt_message).text("Enter amount to deposit (minimum UGX " + Utils.getFormattedPrice(toDeposit) + ") and approve transaction from your Mobile Money account");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LandadexScreen.gs);
        alertDialogBuilder.setTitle("Deposit Money from [" + phone + "]");
        alertDialogBuilder.setView(inputView);

        alertDialogBuilder.setNegativeButton("Cancel", null);
        // This empty listener only makes the builder create the positive button. The real handler
        // is set on the Button in onShow, which also stops AlertDialog from closing itself on a
        // click, so a rejected amount leaves the dialog open with its error shown.
        alertDialogBuilder.setPositiveButton("DEPOSIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        // Copied into a local that is never reassigned so the anonymous listener below can capture
        // it.
        int finalToDeposit = toDeposit;
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the buttons once the dialog is shown, which is why the
                // handlers are attached in the show listener.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String amountStr = query.id(R.id.txt_amount).getText().toString().trim();
                            // Empty or non-numeric text makes parseInt throw, which reaches the
                            // catch below and shows "Invalid amount" inside the dialog.
                            int amount = Integer.parseInt(amountStr);

                            // An amount equal to the floor is accepted; only amounts strictly
                            // below it are rejected.
                            if (amount < finalToDeposit) {
                                showMessage("The amount should be more than UGX " + Utils.getFormattedPrice(finalToDeposit), query);
                                return;
                            }

                            // The waiting screen goes up before the request is sent; the dialog is
                            // not dismissed on this path.
                            GameFunctions.showGameWaitingScreen();

                            showMessage("Please wait...", query);
                            NetworkFunctions.deposit(amount);
                        } catch (Exception e) {
                            Utils.logE("Exception while converting amount -> " + e.getMessage());
                            showMessage("Invalid amount", query);
                        }
                    }
                });

                // This replaces the default Cancel so the main menu is rebuilt, on the engine's
                // update thread, as the dialog closes.
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // Because this listener replaces the default one, it must dismiss the dialog
                // itself, after posting the menu rebuild.
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LandadexScreen.gs.runOnUpdateThread(() -> showMainMenu());
                        dialog.dismiss();
                    }
                });
            }
        });

        // Stored before show() so currentDialog already points at this dialog when it appears.
        currentDialog = dialog;
        dialog.show();
    }

    /**
     * Rebuilds the whole main menu each time it is called. It clears the scene, sets the
     * background and attaches and registers every button, then redraws the account labels. Last it
     * starts the background work: the player-data fetch, log job scheduling, theme download and
     * current-game lookup. A pending forced update skips all of this and shows the update screen
     * instead.
     */
    public static void showMainMenu() {
        // Returning here leaves the flag set, so every later call also lands on the update screen.
        if (pendingForcedUpdate) {
            CommonGameFunctions.showUpdateDownloadScreen(null, "Your Landadex is outdated. Please update to play", updateUrl, updateVersion);
            return;
        }

        // Runs before anything is attached, so the sprites added below replace those of the
        // previous screen instead of stacking on them.
        LandadexScreen.scene.clearScene();
        LandadexScreen.setScreen(ScreenType.MAIN_MENU);

        pendingForcedUpdate = false;

        // Skipped for one call when refreshAccountInfoOnMainMenu is false; the flag is restored
        // straight after.
        if (refreshAccountInfoOnMainMenu)
            NetworkFunctions.getPlayerData();

        refreshAccountInfoOnMainMenu = true;

        Sprite backgroundSprite = new Sprite(400, 240, ResourceManager.mainMenuBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.setBackground(new SpriteBackground(backgroundSprite));

        Entity logoSprite = new Sprite(400, 390, ResourceManager.logoTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(logoSprite);
        logoSprite.setScale(0.7f);

        // Like the popup buttons, each menu button dims on press and acts on release; handlers
        // that open Android dialogs post to the UI thread, while those that switch engine screens
        // call straight through.
        Sprite balanceButton = new Sprite(110, 420, ResourceManager.bucksBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        this.setAlpha(0.5F);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        this.setAlpha(1F);

                        LandadexScreen.gs.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openRedeemDialog();
                            }
                        });

                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(balanceButton);
        LandadexScreen.scene.registerTouchArea(balanceButton);

        // Uses the generic avatarTextureRegion, not the player's chosen avatar, and opens
        // settings; the player's own avatar is drawn separately further down.
        Sprite settingsButton = new Sprite(400, 40, ResourceManager.avatarTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        this.setAlpha(0.5F);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        this.setAlpha(1F);
                        CommonGameFunctions.showSettingsScreen();
                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(settingsButton);
        LandadexScreen.scene.registerTouchArea(settingsButton);

        // Hidden unless the show_champions_button pref is true. When shown, the sprite and its
        // label sit at the same point and both open the champions screen, so a tap on either one
        // works; the label text comes from the champions_button_label pref.
        boolean showChampionsButton = Prefs.getBoolean("show_champions_button", false);
        if (showChampionsButton) {
            Sprite championsButton = new Sprite(670, 360, ResourceManager.avatarTextureRegion, LandadexScreen.vertexBufferObjectManager) {
                @Override
                public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                    switch (pSceneTouchEvent.getAction()) {
                        case TouchEvent.ACTION_DOWN:
                            this.setAlpha(0.5F);
                            break;
                        case TouchEvent.ACTION_UP:
                            LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                            this.setAlpha(1F);
                            CommonGameFunctions.showChampionsScreen();
                            break;
                    }
                    return true;
                }
            };
            LandadexScreen.scene.attachChild(championsButton);
            LandadexScreen.scene.registerTouchArea(championsButton);

            Text championText = new Text(670, 360, ResourceManager.mainMenuNicknameFont, Prefs.getString("champions_button_label", "Champions"), LandadexScreen.vertexBufferObjectManager) {
                @Override
                public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                    switch (pSceneTouchEvent.getAction()) {
                        case TouchEvent.ACTION_DOWN:
                            this.setAlpha(0.5F);
                            break;
                        case TouchEvent.ACTION_UP:
                            LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                            this.setAlpha(1F);
                            CommonGameFunctions.showChampionsScreen();
                            break;
                    }
                    return true;
                }
            };
            LandadexScreen.scene.attachChild(championText);
            LandadexScreen.scene.registerTouchArea(championText);
        }

        // The refer button appears only while the referral_credit pref is positive; 0 or below
        // hides it, and the default of 2000 shows it.
        int referralCredit = Prefs.getInt("referral_credit", 2000);
        if (referralCredit > 0) {
            Sprite referButton = new Sprite(110, 350, ResourceManager.referButtonTextureRegion, LandadexScreen.vertexBufferObjectManager) {
                @Override
                public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                    switch (pSceneTouchEvent.getAction()) {
                        case TouchEvent.ACTION_DOWN:
                            this.setAlpha(0.5F);
                            break;
                        case TouchEvent.ACTION_UP:
                            LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                            this.setAlpha(1F);
                            LandadexScreen.gs.runOnUiThread(() -> {
                                openReferralDialog();
                            });
                            break;
                    }
                    return true;
                }
            };
            LandadexScreen.scene.attachChild(referButton);
            LandadexScreen.scene.registerTouchArea(referButton);
        }

        Sprite coinButton = new Sprite(665, 420, ResourceManager.depositCashTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        this.setAlpha(0.5F);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        this.setAlpha(1F);

                        // showAccountMenu builds engine entities, so it is called directly on the
                        // engine thread rather than posted to the UI thread.
                        showAccountMenu();
                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(coinButton);
        LandadexScreen.scene.registerTouchArea(coinButton);

        Sprite changeThemeButton = new Sprite(695, 370, ResourceManager.changeThemeButtonTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        this.setAlpha(0.5F);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        this.setAlpha(1F);
                        ThemeFunctions.showThemesDialog();
                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(changeThemeButton);
        LandadexScreen.scene.registerTouchArea(changeThemeButton);

        // The "new" badge opens the same themes dialog as the change-theme button beside it.
        newThemeIcon = new Sprite(600, 370, ResourceManager.newIconTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        this.setAlpha(0.5F);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        this.setAlpha(1F);
                        ThemeFunctions.showThemesDialog();
                        break;
                }
                return true;
            }
        };
        newThemeIcon.setScale(0.7f);
        LandadexScreen.scene.attachChild(newThemeIcon);
        LandadexScreen.scene.registerTouchArea(newThemeIcon);

        // Must come after newThemeIcon is created above, since it sets that sprite's visibility.
        refreshNewThemes();

        Sprite helpButton = new Sprite(70, 50, ResourceManager.helpButtonTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        this.setAlpha(0.5F);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        this.setAlpha(1F);

                        CommonGameFunctions.loadHelpPage();
                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(helpButton);
        LandadexScreen.scene.registerTouchArea(helpButton);

        Sprite settingsMenuButton = new Sprite(705, 50, ResourceManager.settingsTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        this.setAlpha(0.5F);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        this.setAlpha(1F);

                        CommonGameFunctions.showSettingsScreen();
                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(settingsMenuButton);
        LandadexScreen.scene.registerTouchArea(settingsMenuButton);

        // Five stake tiles, left to right, open the online players screen with 200, 500, 1000,
        // 2000 and 5000; the waiting-indicator switch below uses the same amounts to find the
        // matching tile.
        Sprite layisiButton = new Sprite(80, 210, 140, 140, ResourceManager.layisiTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        this.setAlpha(0.5F);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        this.setAlpha(1F);

                        CommonGameFunctions.showOnlinePlayersScreen(200);
                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(layisiButton);
        LandadexScreen.scene.registerTouchArea(layisiButton);

        Sprite streetsButton = new Sprite(235, 210, 140, 140, ResourceManager.streetsTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        this.setAlpha(0.5F);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        this.setAlpha(1F);

                        CommonGameFunctions.showOnlinePlayersScreen(500);

                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(streetsButton);
        LandadexScreen.scene.registerTouchArea(streetsButton);

        Sprite somethingButton = new Sprite(395, 210, 140, 140, ResourceManager.somethingTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        this.setAlpha(0.5F);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        this.setAlpha(1F);

                        CommonGameFunctions.showOnlinePlayersScreen(1000);

                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(somethingButton);
        LandadexScreen.scene.registerTouchArea(somethingButton);


        Sprite kololoButton = new Sprite(550, 210, 140, 140, ResourceManager.kololoTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        this.setAlpha(0.5F);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        this.setAlpha(1F);

                        CommonGameFunctions.showOnlinePlayersScreen(2000);

                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(kololoButton);
        LandadexScreen.scene.registerTouchArea(kololoButton);


        Sprite abageziButton = new Sprite(710, 210, 140, 140, ResourceManager.abageziTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        this.setAlpha(0.5F);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        this.setAlpha(1F);

                        CommonGameFunctions.showOnlinePlayersScreen(5000);

                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(abageziButton);
        LandadexScreen.scene.registerTouchArea(abageziButton);

        // The labels are attached after the tiles and the balance pill, so they draw on top of
        // them.
        refreshAccountInfo(true);

        ITextureRegion region = getAvatarTextureRegion();
        Entity avatarEntity = new Sprite(300, 50, region, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                switch (pSceneTouchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        this.setAlpha(0.5F);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        this.setAlpha(1F);

                        CommonGameFunctions.showSettingsScreen();

                        break;
                }
                return true;
            }
        };
        avatarEntity.setScale(.8f);
        LandadexScreen.scene.attachChild(avatarEntity);
        LandadexScreen.scene.registerTouchArea(avatarEntity);

        // When a current game amount is stored, a translucent waiting indicator is laid over the
        // matching stake tile, but only if the balance still covers Utils.getRequiredBalance for
        // that amount. An amount that matches no tile keeps the constructor position, which is
        // over the first tile.
        int amount = Statistics.getCurrentGameAmount();
        int balance = Statistics.getBalance();
        int requiredBalance = Utils.getRequiredBalance(amount);

        if (amount > 0) {
            Sprite lastGamePlayed = new Sprite(80, 213, 120, 120, ResourceManager.waitingIndicatorTextureRegion, LandadexScreen.vertexBufferObjectManager);
            // Standard source-alpha blending, so the 0.8 alpha lets the tile show through the
            // indicator.
            lastGamePlayed.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            lastGamePlayed.setAlpha(0.8f);

            switch (amount) {
                case 200:
                    lastGamePlayed.setPosition(85, 214);
                    break;
                case 500:
                    lastGamePlayed.setPosition(240, 213);
                    break;
                case 1000:
                    lastGamePlayed.setPosition(400, 213);
                    break;
                case 2000:
                    lastGamePlayed.setPosition(555, 213);
                    break;
                case 5000:
                    lastGamePlayed.setPosition(715, 213);
                    break;
            }

            if (balance >= requiredBalance) {
                LandadexScreen.scene.attachChild(lastGamePlayed);
                LandadexScreen.scene.registerTouchArea(lastGamePlayed);
            }
        }

        Text commentText = new Text(400, 100, ResourceManager.redFontSmall, "You must be 21 years and above to play", LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(commentText);

        // Only the presence of the lost_game pref matters here; any non-null value triggers the
        // pending-loss notice, and its content is not read in this method.
        String lostGame = Prefs.getString("lost_game", null);
        if (lostGame != null) {
            CommonGameFunctions.showPendingGameLoss();
        }

        // Background work starts only after the scene is complete; scheduleUploadLogs does nothing
        // unless no job id is stored or the interval pref has changed.
        scheduleUploadLogs();

        CommonGameFunctions.showTip("Tap any of the amounts to play", 160, 320, 300, 100, "tap_to_play", null);

        ThemeFunctions.downloadThemes();

        NetworkFunctions.getCurrentGame();

        // The runtime check keeps devices below API 33 from calling the method annotated for that
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getPermissions();
    }

    /**
     * Posts to the UI thread, so it can be called from engine touch handlers and other callbacks
     * alike. It always shows a short toast; when a dialog's AQuery is passed, it also fills and
     * reveals that dialog's txt_error view. Pass null for messages not tied to an open dialog.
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
     * Asks for an opponent nickname or ID for the stored current game amount and sends a pair
     * request. An empty entry toasts and keeps the dialog open; a non-empty one sends
     * NetworkFunctions.pair and also leaves the dialog open. Messages here pass a null query, so
     * they appear only as toasts.
     */
    public static void showPairDialog() {
        int amount = Statistics.getCurrentGameAmount();

        LayoutInflater factory = (LayoutInflater) LandadexScreen.gs.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inputView = factory.inflate(R.layout.pair_dialog, null);

        AQuery query = new AQuery(inputView);
        query.id(R.id.txt_message).text("Enter opponent nickname or ID to pair for UGX " + Utils.getFormattedPrice(amount) + " game");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LandadexScreen.gs);
        alertDialogBuilder.setTitle("Pair");
        alertDialogBuilder.setView(inputView);

        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.setPositiveButton("Pair", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.setOnShowListener(dialogInterface -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                String opponent = query.id(R.id.txt_opponent).getText().toString().trim();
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
     * Draws three leaderboard lines from prefs: the position, the games_to_next value for the
     * position above and the games_from_behind value for the position below. With position "5" the
     * lines read "Games to #4" and "Games from #6". A non-numeric position such as the "N/A"
     * default leaves next and behind at 0, so the "Games to" line is skipped and the last line
     * shows "#0".
     */
    private static void showPosition() {
        String position = Prefs.getString("position", "N/A");
        Entity topEntity = new Text(20, 360, ResourceManager.leaderBoardListFont, "Position: " + position, LandadexScreen.vertexBufferObjectManager);
        topEntity.setAnchorCenterX(0);
        LandadexScreen.scene.attachChild(topEntity);

        String toNext = Prefs.getString("games_to_next", "N/A");
        String fromBehind = Prefs.getString("games_from_behind", "N/A");

        int next = 0, behind = 0;
        try {
            next = Integer.parseInt(position) - 1;
            behind = Integer.parseInt(position) + 1;
        } catch (Exception e) {

        }

        // Also hides the line for position 1, where next would be 0.
        if (next > 0) {
            topEntity = new Text(20, 340, ResourceManager.leaderBoardListFont, "Games to #" + next + ": " + toNext, LandadexScreen.vertexBufferObjectManager);
            topEntity.setAnchorCenterX(0);
            LandadexScreen.scene.attachChild(topEntity);
        }

        topEntity = new Text(20, 320, ResourceManager.leaderBoardListFont, "Games from #" + behind + ": " + fromBehind, LandadexScreen.vertexBufferObjectManager);
        topEntity.setAnchorCenterX(0);
        LandadexScreen.scene.attachChild(topEntity);
    }

    /**
     * Opens the withdrawal dialog after two gates. The first is a valid phone number; otherwise
     * pendingAction 2 is recorded and the phone prompt is shown. The second is a balance of at
     * least Statistics.getMinWithdrawalBalance(). The maximum comes from
     * Utils.getMaxWithdrawAmount() once, when the dialog is built.
     */
    private static void showRedeemDialog() {

        String phone = Utils.validatePhoneNumber(Statistics.getPhone());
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

        phone = Utils.formatPhoneNumber(phone);
        int balance = Statistics.getBalance();
        int max = Utils.getMaxWithdrawAmount();

        int minBalance = Statistics.getMinWithdrawalBalance();

        // A balance exactly equal to the minimum is let through.
        if (balance < minBalance) {
            showMessage("Your balance should be more than UGX " + Utils.getFormattedPrice(minBalance) + " to withdraw", null);
            return;
        }

        LayoutInflater factory = (LayoutInflater) LandadexScreen.gs.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inputView = factory.inflate(R.layout.deposit_dialog, null);

        AQuery query = new AQuery(inputView);
        query.id(R.id.txt_message).text("Redeem your money to " + phone + ". Max: UGX " + Utils.getFormattedPrice(max) + " (Due to network withdraw charges)");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LandadexScreen.gs);
        alertDialogBuilder.setTitle("Redeem Money to [" + phone + "]");
        alertDialogBuilder.setView(inputView);

        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.setPositiveButton("REDEEM", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Recomputes the charges line on every edit. Clearing the field makes parseInt fail, so
        // "Invalid amount" shows in the error view while typing.
        query.id(R.id.txt_amount).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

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

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String amountStr = query.id(R.id.txt_amount).getText().toString().trim();
                            int amount = Integer.parseInt(amountStr);

                            // Compared against max as captured when the dialog opened; balance
                            // changes while it is open are not picked up.
                            if (amount > max) {
                                showMessage("The amount should be less than " + Utils.getFormattedPrice(max), query);
                                return;
                            }

                            Utils.log("Withdraw amount: " + amount);

                            showMessage("Please wait...", query);
                            NetworkFunctions.redeem(amount);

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
     * Shows the referral offer with three buttons. SHARE LINK sends the link through the system
     * share sheet, and MY REFERRALS opens the referrals page in a browser. COPY LINK puts the link
     * on the clipboard. Without a referral_link pref it only toasts and returns.
     */
    private static void showReferralDialog() {

        int max = Prefs.getInt("referral_credit", 2000);
        String link = Prefs.getString("referral_link", "");
        if (TextUtils.isEmpty(link)) {
            showMessage("Failed to show referral dialog.", null);
            return;
        }

        LayoutInflater factory = (LayoutInflater) LandadexScreen.gs.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inputView = factory.inflate(R.layout.referral_dialog, null);

        AQuery query = new AQuery(inputView);
        query.id(R.id.txt_prompt).text("Refer players and earn cash of UGX " + Utils.getFormattedPrice(max) + " when they make their first deposit. Share your unique referral link below with players to start earning!");
        query.id(R.id.referral_link).text(link);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LandadexScreen.gs);
        alertDialogBuilder.setTitle(null);
        alertDialogBuilder.setView(inputView);

        // Builder listeners are placeholders; the handlers set in onShow replace them, and each of
        // those dismisses the dialog itself.
        alertDialogBuilder.setNegativeButton("MY REFERRALS", (dialog, which) -> {

        });
        alertDialogBuilder.setNeutralButton("COPY LINK", null);
        alertDialogBuilder.setPositiveButton("SHARE LINK", (dialog, which) -> {

        });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.setOnShowListener(dialogInterface -> {

            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {

                dialog.dismiss();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Landadex Champion");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Landadex Champion! Play others online and Win Real Cash, withdraw to your mobile money account. Tap " + link + " to download and WIN!");

                // createChooser shows the app picker every time instead of reusing a remembered
                // default.
                LandadexScreen.gs.startActivity(Intent.createChooser(sendIntent, "Share Using"));

            });

            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(view -> {

                dialog.dismiss();

                // The referrals_link pref overrides the built-in page address, and the stored
                // token pref is appended as the token query parameter.
                String url = Prefs.getString("referrals_link", "https://cardgame.example/referrals.php") + "?token=" + Prefs.getString("token", "");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                LandadexScreen.gs.startActivity(intent);

            });

            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            neutralButton.setOnClickListener(view -> {
                ClipboardManager clipboard = (ClipboardManager) LandadexScreen.gs.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("link", link);
                clipboard.setPrimaryClip(clip);

                showMessage("Link has been copied.", query);
                dialog.dismiss();

            });

        });

        currentDialog = dialog;
        dialog.show();

    }

    /**
     * Sends part of the balance to another account ID. It refuses up front when the balance is 0
     * or less. In the click handler the amount must not exceed the balance read when the dialog
     * opened and must be at most 2000. Cancel rebuilds the main menu, as in the deposit dialog.
     */
    public static void showSendMoneyDialog() {

        int balance = Statistics.getBalance();
        if (balance <= 0) {
            showMessage("You have insufficient balance", null);
            return;
        }

        LayoutInflater factory = (LayoutInflater) LandadexScreen.gs.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inputView = factory.inflate(R.layout.send_money_dialog, null);

        AQuery query = new AQuery(inputView);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LandadexScreen.gs);
        alertDialogBuilder.setTitle(null);
        alertDialogBuilder.setView(inputView);

        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.setPositiveButton("SEND", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String amountStr = query.id(R.id.txt_amount).getText().toString().trim();
                            // Only the amount is parsed; the account ID text is passed to
                            // sendCredit as typed.
                            String accountId = query.id(R.id.txt_account_id).getText().toString().trim();
                            int amount = Integer.parseInt(amountStr);

                            // Compared against the balance captured at open time, not re-read at
                            // click time.
                            if (amount > balance) {
                                showMessage("Insufficient balance", query);
                                return;
                            }

                            // An amount of exactly 2000 is accepted.
                            if (amount > 2000) {
                                showMessage("The amount should be less than UGX " + Utils.getFormattedPrice(2000L), query);
                                return;
                            }

                            showMessage("Please wait...", query);
                            NetworkFunctions.sendCredit(amount, accountId);

                        } catch (Exception e) {
                            Utils.logE("Exception while converting amount -> " + e.getMessage());
                            showMessage("Invalid amount or Account ID", query);
                        }

                    }
                });

                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The menu rebuild is posted to the engine's update thread because it
                        // touches the scene, while the dismiss runs here on the UI thread.
                        LandadexScreen.gs.runOnUpdateThread(() -> showMainMenu());
                        dialog.dismiss();
                    }
                });
            }
        });

        currentDialog = dialog;
        dialog.show();

    }

}
