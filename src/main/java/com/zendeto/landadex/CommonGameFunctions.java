package com.zendeto.landadex;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.androidquery.AQuery;
import com.zendeto.landadex.ingame.GameFunctions;
import com.zendeto.landadex.ingame.Hand;
import com.evernote.android.job.JobRequest;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.AutoWrap;
import org.andengine.entity.text.Text;
import org.andengine.entity.text.TextOptions;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.util.adt.align.HorizontalAlign;
import org.andengine.util.modifier.IModifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonGameFunctions {

    /**
     * Set true by initializePauseScene and false by hidePauseScene; hidePauseScene clears it at
     * the start of the 0.3 s shrink, not when the child scene is removed.
     */
    public static boolean pauseSceneShowing;
    /**
     * Single shared loading animation. addLoader replaces any earlier one, and the loadChampions,
     * loadOnlinePlayers and loadStatement reply handlers remove it once data arrives.
     */
    public static AnimatedSprite loader;
    public static PendingAction pendingAction = PendingAction.NONE;
    /**
     * Recreated by each list screen (online players, champions, statement) and filled later by the
     * matching load* reply handler, so it always belongs to the most recently built list screen.
     */
    public static VerticalScroller scroller;
    /**
     * Parent of every asker sprite, so scaling it to 0 or 1 hides or shows all askers together;
     * created by loadAskers and animated by showAskers and hideAskers.
     */
    public static Sprite whiteUnderlaySprite;
    /**
     * First child of the pause scene; its scale animation is what makes the pause scene appear
     * (showPauseScene) and disappear (hidePauseScene).
     */
    public static Sprite overlay;
    /**
     * Coin stack for the current stake; showAskers slides it off to x = -200 and hideAskers slides
     * it back to packagePositionX.
     */
    public static Sprite gamePackage;
    /**
     * Both icons share one position and start hidden.
     */
    public static Sprite networkOn, networkOff;
    /**
     * Attached fully transparent by addTable.
     */
    public static Text tapTableTip;
    public static ArrayList<CardSprite> cardsOnTable;
    /**
     * Every Emojie sprite, filled by loadChatElements; contextualizeEmojies shuffles this list in
     * place and shows up to four of its entries.
     */
    public static ArrayList<EmojieSprite> emojies;
    public static Sprite chatButton;
    /**
     * Y the chat panel slides to when shown; hideEmojies sends it to this value minus the panel
     * height, 230 - 300 = -70 for the 300-high container.
     */
    private static int CHAT_CONTAINER_Y = 230;
    /**
     * chatOn and chatOff sit at the same spot (710, 45); toggleChat keeps exactly one of them
     * visible to match GameFunctions.chatEnabled.
     */
    private static Sprite chatContainer, chatOn, chatOff;
    private static Sprite networkWarning, incomingChatContainer;
    /**
     * One looping pulse reused for every display of the warning: showNetworkWarning registers it
     * and removeNetworkWarning unregisters it before detaching.
     */
    private static LoopEntityModifier networkWarningAnimator;
    /**
     * Emoji currently inside the incoming chat bubble; it is detached before a newer one is
     * attached.
     */
    private static EmojieSprite currentIncoming;
    /**
     * Resting x of gamePackage, used both when it is created and when hideAskers slides it back.
     */
    private static float packagePositionX = 60;
    /**
     * Guards hideEmojies and decides whether the chat button opens or closes the panel; set only
     * after a successful show and cleared at the start of a hide.
     */
    static boolean emojiesShowing;
    /**
     * Created by showSettingsScreen; the phone dialogs write the new number into phoneText, so
     * that screen must have been built before they are used.
     */
    static Text phoneText, nicknameText;
    /**
     * Built by showChampionsScreen with room for 50 characters and rewritten by loadChampions when
     * the rank arrives.
     */
    static Text rankText;
    /**
     * Check mark that saveAvatarSelection slides onto the chosen avatar.
     */
    public static Sprite tick;
    /**
     * Repeating game-list refresh timer; kept so stopRefreshingGameLists can unregister it and a
     * restart never leaves two timers running.
     */
    static TimerHandler refreshTimer;
    /**
     * At most one tip is tracked at a time; its tag holds the Prefs key that removeTip marks true.
     */
    static TagSprite tipSprite;

    /**
     * Shows the cut card face up and fixed in place. getCardSprite resets rotation to 0, so the
     * 270-degree turn has to come after that call, or the sprite would stay upright.
     */
    public static Sprite addCutter(Card card) {
        card.draggable = false;
        card.show = true;
        CardSprite cs = getCardSprite(card, 695, 240);
        // Stored on LandadexScreen so other game code can reach the cutter sprite later.
        LandadexScreen.cutter = cs;
        cs.attach();
        cs.setRotation(270);
        return cs;
    }

    public static void addDeck() {
        // The deck is drawn as a single card back with no Card attached (null), placed at
        // Constants.DECK_X.
        CardSprite cs = new CardSprite(Constants.DECK_X, 240, ThemeFunctions.theme.cardBackTextureRegion, null);
        cs.attach();
    }

    /**
     * Places the loading animation at (x, y). Removing the previous loader first keeps a single
     * animation on screen, so a reply handler's single removeEntity(loader) clears it.
     */
    public static void addLoader(int x, int y) {
        if (loader != null) {
            LandadexScreen.scene.removeEntity(loader);
        }
        loader = new AnimatedSprite(x, y, 100, 30, ResourceManager.loadingTextureRegion, LandadexScreen.getInstance().getVertexBufferObjectManager());
        LandadexScreen.scene.attachChild(loader);
        loader.setFlippedHorizontal(true);
        loader.animate(Constants.LOADING_ANIMATION);
    }

    /**
     * Shows the opponent's avatar at (50, 420) at 0.85 scale, with their nickname wrapped by
     * letters into a 100-pixel-wide centred block just below it. The local nicknameText hides the
     * static field of the same name, so that field is left untouched.
     */
    public static void addOpponentAvatar(int index) {
        // getAvatarTextureRegion maps 2 to 6 to their own images, and any other index falls back
        // to avatar 1.
        Sprite avatarSprite = new Sprite(50, 420, getAvatarTextureRegion(index), LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(avatarSprite);
        avatarSprite.setScale(0.85f);
        Text nicknameText = new Text(10, 370, ResourceManager.mainMenuNicknameFont, NetworkFunctions.getOpponent(),
                new TextOptions(AutoWrap.LETTERS, 100, HorizontalAlign.CENTER, 0), LandadexScreen.vertexBufferObjectManager);
        nicknameText.setScale(0.75f);
        nicknameText.setAnchorCenter(0, 1);
        LandadexScreen.scene.attachChild(nicknameText);
    }

    /**
     * The table sprite is kept on the theme and reused across scenes. Attaching an entity that
     * still has a parent makes AndEngine throw IllegalStateException, and the catch then replaces
     * the table with a new TableSprite built on a deep copy of its texture region.
     */
    public static void addTable() {
        try {
            LandadexScreen.scene.attachChild(ThemeFunctions.theme.table);
            LandadexScreen.scene.registerTouchArea(ThemeFunctions.theme.table);

            tapTableTip = new Text(Constants.TAP_TABLE_X, Constants.TAP_TABLE_Y, ResourceManager.redFontSmall, "Tap table to switch turn", LandadexScreen.vertexBufferObjectManager);
            // Standard alpha blending, so the later alpha fades of the tip actually show.
            tapTableTip.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            LandadexScreen.scene.attachChild(tapTableTip);
            // Starts invisible; only its alpha needs raising to show it.
            tapTableTip.setAlpha(0);
        } catch (IllegalStateException e) {
            Utils.logE("Error while attaching TABLE - > creating new table");
            NetworkFunctions.log("error", "Error while adding table -> " + e.getMessage());
            // Only the table is rebuilt on this path, so the tapTableTip lines above do not run
            // again and tapTableTip keeps whatever value it had before.
            ThemeFunctions.theme.table = new TableSprite(Constants.TABLE_X, Constants.TABLE_Y, Constants.TABLE_W, Constants.TABLE_H,
                    ThemeFunctions.theme.table.getTextureRegion().deepCopy(), LandadexScreen.vertexBufferObjectManager);
            LandadexScreen.scene.attachChild(ThemeFunctions.theme.table);
            LandadexScreen.scene.registerTouchArea(ThemeFunctions.theme.table);
        }
    }

    /**
     * Entry point for the chat button; showEmojies does the check and the animation.
     */
    static void showEmojiPanel() {
        showEmojies();
    }

    /**
     * Chooses which emoji sprites the panel shows, picking up to four. It first collects sprites
     * whose Emojie scenario is one of GameFunctions.getScenarios(), then pads with randomly chosen
     * others until it has four, hides everything and reveals the chosen ones in a column. The
     * padding loop needs at least four sprites in emojies, otherwise get(i) runs past the end.
     */
    private static void contextualizeEmojies() {
        // Logs the current scenarios; nothing else uses this loop.
        for (GameScenario gs : GameFunctions.getScenarios()) {
            Utils.logE(gs.toString());
        }
        ArrayList<EmojieSprite> list = new ArrayList<>();
        for (EmojieSprite es : emojies) {
            for (GameScenario gs : GameFunctions.getScenarios()) {
                // Scenarios are compared by identity, and the break adds each sprite at most once
                // even if several scenarios match.
                if (es.emojie.scenario == gs) {
                    list.add(es);
                    break;
                }
            }
        }
        // Every sprite is hidden and shrunk first, so any sprite not picked below stays off the
        // panel.
        for (EmojieSprite es : emojies) {
            es.setVisible(false);
            es.setScale(0);
        }
        // Example: two matching sprites found. The shuffled emojies list is walked from index 0
        // and the first two entries not already in list are added, giving four.
        if (list.size() < 4) {
            // This reorders the shared emojies field itself, not a copy.
            Collections.shuffle(emojies);
            for (int i = 0; list.size() < 4; i++) {
                if (!list.contains(emojies.get(i))) {
                    list.add(emojies.get(i));
                }
            }
        }
        // Shuffling the final pick keeps matching emojis from always sitting in the top slots.
        Collections.shuffle(list);
        for (int i = 0; i < 4 && i < list.size(); i++) {
            EmojieSprite es = list.get(i);
            // These are local coordinates inside chatContainer, giving y = 50, 120, 190 and 260
            // for the four slots; x is left as it was.
            es.setPosition(es.getX(), (i * 70) + 50);
            es.setVisible(true);
            es.setScale(0.75f);
            es.setAlpha(1);
        }

    }

    /**
     * Thin wrapper used by touch handlers; the URL handling lives in openWhatsappGroupChatLink.
     */
    static void openWhatsappLink(String link) {
        openWhatsappGroupChatLink(link);
    }

    /**
     * Deals a networked hand. A fresh Deck is created, each card name in "cards" is dealt
     * face-up-capable and draggable to me, and op gets "opponent_count" placeholders (7 if the key
     * is missing). The deck then reads its own state from the same object, and both hands
     * re-layout over 0.5 s. Only JSONException is caught, so a card name Card.valueOf does not
     * know throws out of this method.
     */
    public static void distributeNetworkCards(Hand me, Hand op, JSONObject jo) {
        try {
            // The deck is replaced before parsing, so a JSONException below still leaves this new
            // Deck in place.
            LandadexScreen.deck = new Deck();

            JSONArray jArray = jo.getJSONArray("cards");

            int opponentCards = jo.optInt("opponent_count", 7);


            for (int c = 0; c < jArray.length(); c++) {
                Card card = Card.valueOf(jArray.getString(c));
                card.draggable = true;
                me.take(card, false);
            }


            // Every placeholder is the same Card.NONE constant, so its draggable flag is shared by
            // all of them.
            for (int c = 0; c < opponentCards; c++) {
                Card card = Card.NONE;
                card.draggable = false;
                op.take(card, false);
            }
            // Deck state comes from the same reply object as the hands.
            LandadexScreen.deck.setCards(jo);


            // Both hands are laid out only after all cards are taken, so the cards animate once
            // each instead of per take.
            me.reorganizeCards(0.5f);
            op.reorganizeCards(0.5f);
        } catch (JSONException e) {
            Utils.logE("Error distributing network cards -> " + e.getMessage());
            NetworkFunctions.log("error", "Error distributing network cards -> " + e.getMessage());
        }
    }

    /**
     * Starts a background download of a newer APK. It proceeds only when versionCode is above both
     * the version already downloaded and the installed one, so with installed 40 and saved 41, a
     * call for 41 is skipped and a call for 42 continues. Any earlier download still known to
     * DownloadManager is removed, then the new one is queued hidden from the downloads UI and
     * notifications.
     */
    public static void downloadFile(String apkLink, int versionCode) {
        Utils.logE("downloadFile() -> " + apkLink);
        if (versionCode > Statistics.getCurrentDownloadVersion()) {
            if (versionCode > Utils.getVersionCode(LandadexScreen.gs)) {
                Utils.logE("Downloading new file");
                long downloadId = Statistics.getCurrentDownloadId();
                DownloadManager dm = (DownloadManager) LandadexScreen.gs.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = dm.query(query);
                // remove is attempted only when the query found a row for the stored id; the
                // cursor is closed either way.
                if (c.moveToFirst()) {
                    try {
                        dm.remove(downloadId);
                    } catch (Exception e) {
                        Utils.logE("Error removing download: " + e.getMessage());
                    }
                }
                c.close();
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkLink));
                request.setTitle("Landadex");
                request.setVisibleInDownloadsUi(false);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                // The file goes to the app-specific external files directory as update.apk;
                // removing the earlier download above also deletes that earlier file.
                request.setDestinationInExternalFilesDir(LandadexScreen.gs, null, "update.apk");
                long refID = dm.enqueue(request);
                Utils.logE("Download reference: " + refID);
                // Saving the version right after enqueueing means a second call for the same
                // versionCode skips the download, and updateDownloadStatus polls the id saved on
                // the next line.
                Statistics.saveCurrentDownloadVersion(versionCode);
                Statistics.saveCurrentDownloadId(refID);
            }
        }
    }

    /**
     * Wrapper so the settings screen's touch handler can open the nickname dialog.
     */
    static void showNicknameEditor() {
        showNicknameDialog();
    }

    /**
     * Maps an avatar number to its texture. Only 2 to 6 change the default, so 1, 0, negatives or
     * anything above 6 all give avatar 1.
     */
    private static ITextureRegion getAvatarTextureRegion(int index) {
        ITextureRegion itr = ResourceManager.avatarTextureRegion1;
        switch (index) {
            case 2:
                itr = ResourceManager.avatarTextureRegion2;
                break;
            case 3:
                itr = ResourceManager.avatarTextureRegion3;
                break;
            case 4:
                itr = ResourceManager.avatarTextureRegion4;
                break;
            case 5:
                itr = ResourceManager.avatarTextureRegion5;
                break;
            case 6:
                itr = ResourceManager.avatarTextureRegion6;
                break;
        }
        return itr;
    }

    /**
     * Returns the sprite to draw for a card at (x, y) with rotation reset to 0. Card.NONE always
     * gets a new card-back sprite, while every other card takes a prebuilt sprite from a map keyed
     * by card: fronts when card.show is true, the theme's backs otherwise. The same object comes
     * back for the same card and face, so the caller takes over that single sprite and its old
     * position is overwritten.
     */
    public static CardSprite getCardSprite(Card c, float x, float y) {
        CardSprite cs;
        if (c == Card.NONE) {
            cs = new CardSprite(0, 0, ThemeFunctions.theme.cardBackTextureRegion, c);
        } else {
            cs = (c.show ? ResourceManager.cardFronts : ThemeFunctions.theme.cardBacks).get(c);
        }
        cs.setPosition(x, y);
        cs.setRotation(0);
        return cs;
    }

    /**
     * Shrinks the underlay, and with it every asker child, to scale 0 over 0.5 s, and slides the
     * coin package from its current x back to x = 60.
     */
    public static void hideAskers() {
        LandadexScreen.askersShowing = false;
        whiteUnderlaySprite.registerEntityModifier(new ScaleModifier(0.5f, 1, 0));
        gamePackage.registerEntityModifier(new MoveXModifier(0.5f, gamePackage.getX(), packagePositionX));
    }

    /**
     * Does nothing unless the panel is open. Otherwise it slides the container down to
     * CHAT_CONTAINER_Y minus its height while fading it out. Each visible emoji fades over 0.3 s
     * and is then scaled to 0 and hidden by its listener, which leaves it in the same state
     * contextualizeEmojies expects.
     */
    public static void hideEmojies() {
        if (!emojiesShowing) {
            return;
        }
        MoveYModifier yMove = new MoveYModifier(0.4f, chatContainer.getY(), CHAT_CONTAINER_Y - chatContainer.getHeight());
        AlphaModifier alpha = new AlphaModifier(0.5f, 1, 0);
        ParallelEntityModifier pem = new ParallelEntityModifier(yMove, alpha);
        chatContainer.registerEntityModifier(pem);
        for (EmojieSprite es : emojies) {
            if (es.isVisible()) {
                es.registerEntityModifier(new AlphaModifier(0.3f, 1, 0, new IEntityModifier.IEntityModifierListener() {
                    @Override
                    public void onModifierStarted(IModifier<IEntity> iModifier, IEntity iEntity) {

                    }

                    @Override
                    public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity) {
                        iEntity.setScale(0);
                        iEntity.setVisible(false);
                    }
                }));
            }
        }
        // Cleared right away rather than when the animations end, so tapping the chat button again
        // during the fade calls showEmojiPanel.
        emojiesShowing = false;
    }

    /**
     * Shrinks the pause overlay over 0.3 s. The child scene is cleared only in the finish
     * listener, so the pause scene and its buttons stay attached during that 0.3 s.
     */
    public static void hidePauseScene() {
        pauseSceneShowing = false;
        overlay.registerEntityModifier(new ScaleModifier(0.3f, 1, 0, new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> iModifier, IEntity iEntity) {
            }

            @Override
            public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity) {
                LandadexScreen.scene.clearChildScene();
            }
        }));
    }

    /**
     * Starts a fresh pause scene. Any earlier child scene is dropped first, the new scene has no
     * background so the game shows through, touches reach the front-most entity first, and an
     * 800x480 overlay is its first child. setChildScene passes pModalDraw false and pModalUpdate
     * and pModalTouch true, so the main scene is still drawn but its updates and touches stop
     * while this scene is up.
     */
    public static void initializePauseScene() {
        pauseSceneShowing = true;
        LandadexScreen.scene.clearChildScene();
        LandadexScreen.pauseScene = new Scene();
        LandadexScreen.pauseScene.setOnAreaTouchTraversalBackToFront();
        LandadexScreen.pauseScene.setBackgroundEnabled(false);
        overlay = new Sprite(400, 240, 800, 480, ResourceManager.accountOverlayTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.pauseScene.attachChild(overlay);
        LandadexScreen.scene.setChildScene(LandadexScreen.pauseScene, false, true, true);
        // The overlay starts at scale 0: callers attach their content to pauseScene and then call
        // showPauseScene to grow it in.
        overlay.setScale(0);
    }

    /**
     * Starts the system installer for a downloaded APK. From Android N it shares a content URI
     * from the FileProvider authority "com.zendeto.landadex.provider" with ACTION_INSTALL_PACKAGE
     * and a read grant. Earlier versions send a plain file URI with the APK MIME type. Either way
     * the result comes back to the activity under Constants.INSTALL_APK_CODE.
     */
    private static void installFile(File file) {
        Utils.logE("installFile() -> " + file.getAbsolutePath() + " : " + file.length());
        Intent intent;
        Uri contentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Utils.logE("Installing for Android N and ABOVE");
            // This authority string has to match the provider declared for the app, or
            // getUriForFile fails.
            contentUri = FileProvider.getUriForFile(LandadexScreen.gs, "com.zendeto.landadex.provider", file);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(contentUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Utils.logE("Below Android N");
            contentUri = Uri.fromFile(file);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        LandadexScreen.gs.startActivityForResult(intent, Constants.INSTALL_APK_CODE);
    }

    /**
     * Builds the 150x150 white underlay at (100, 240) and makes each asker in
     * ResourceManager.askers its child with a registered touch area. An asker that still has a
     * parent throws IllegalStateException; it is then replaced by a new Asker with the same
     * position, size, color and a deep-copied region, and written back at the same index so later
     * code uses the replacement. A very high z-index keeps the underlay above other scene
     * children.
     */
    public static void loadAskers(boolean hide) {
        whiteUnderlaySprite = new Sprite(100, 240, 150, 150, ResourceManager.whiteUnderlayTextureRegion, LandadexScreen.vertexBufferObjectManager);
        Asker asker = null;
        for (int i = 0; i < ResourceManager.askers.size(); i++) {
            try {
                // Assigned before attachChild so the catch block has the failing asker to copy.
                asker = ResourceManager.askers.get(i);
                whiteUnderlaySprite.attachChild(asker);
                LandadexScreen.scene.registerTouchArea(asker);

            } catch (IllegalStateException e) {
                Utils.logE("Failed to add asker -> " + asker.color + " : " + e.getMessage(), true);
                asker = new Asker(asker.getX(), asker.getY(), asker.getWidth(), asker.getHeight(),
                        asker.getTextureRegion().deepCopy(), asker.color);
                whiteUnderlaySprite.attachChild(asker);
                LandadexScreen.scene.registerTouchArea(asker);

                ResourceManager.askers.set(i, asker);


            }
        }
        LandadexScreen.scene.attachChild(whiteUnderlaySprite);
        whiteUnderlaySprite.setZIndex(999999);
        // With hide true the underlay is animated down to scale 0 immediately after being
        // attached; with false it stays at full size.
        if (hide) {
            hideAskers();
        }
    }

    /**
     * Reply handler for the champions request. It drops the reply if the user has left the
     * champions screen, because the scroller, loader and rankText belong to that screen. A missing
     * "players" array is only logged and the loader keeps spinning.
     */
    public static void loadChampions(JSONObject jo) {
        if (LandadexScreen.getScreen() != ScreenType.CHAMPIONS) {
            return;
        }
        try {
            JSONArray jArray = jo.getJSONArray("players");

            int rank = jo.optInt("rank", 0);
            // Saved so showChampionsScreen can show the last known rank before the next reply
            // arrives; a missing "rank" stores 0.
            Prefs.putInt("my_rank", rank);

            ArrayList<Player> players = Utils.getChampionsFromJSON(jArray);
            scroller.addChampions(players, "No champions right now");
            LandadexScreen.scene.removeEntity(loader);
            CommonGameFunctions.rankText.setText("My Rank: " + rank);

        } catch (JSONException e) {
            Utils.logE("Error loading champions -> " + e.getMessage());
        }
    }

    /**
     * Builds the in-game chat controls: the incoming bubble at (120, 420) starting at scale 0, the
     * chat on/off icons, the chat button at (755, 45), and a panel that holds every emoji sprite.
     * Each touch handler here and below follows one pattern: ACTION_DOWN dims the sprite,
     * ACTION_UP restores it, plays the menu sound and acts, and returning true consumes every
     * event so nothing underneath gets it.
     */
    public static void loadChatElements() {
        // Reset on every call, so a second call rebuilds the list from Emojie.values() instead of
        // appending.
        emojies = new ArrayList<>();
        incomingChatContainer = new Sprite(120, 420, ResourceManager.incomingChatTextureRegion, LandadexScreen.vertexBufferObjectManager);
        incomingChatContainer.setScale(0);
        LandadexScreen.scene.attachChild(incomingChatContainer);
        chatOn = new Sprite(710, 45, ResourceManager.chatOnTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                switch (touchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);
                        // toggleChat(true) flips GameFunctions.chatEnabled and saves it; both
                        // chatOn and chatOff do the same thing.
                        toggleChat(true);
                        break;
                }
                return true;
            }
        };
        chatOn.setScale(0.5f);
        chatOff = new Sprite(710, 45, ResourceManager.chatOffTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                switch (touchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);
                        toggleChat(true);
                        break;
                }
                return true;
            }
        };
        chatOff.setScale(0.5f);

        chatButton = new Sprite(755, 45, ThemeFunctions.theme.chatIconTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                switch (touchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);
                        // The chat button toggles the panel using the emojiesShowing flag.
                        if (emojiesShowing) {
                            hideEmojies();
                        } else {
                            showEmojiPanel();
                        }
                        break;
                }
                return true;
            }
        };
        chatButton.setScale(0.75f);
        LandadexScreen.scene.attachChild(chatButton);
        LandadexScreen.scene.registerTouchArea(chatButton);

        // Starts at y = -400, below the bottom of the 480-high scene (AndEngine's y grows upward),
        // and fully transparent; showEmojies slides it up to CHAT_CONTAINER_Y.
        chatContainer = new Sprite(740, -400, 80, 300, ResourceManager.chatContainerTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(chatContainer);
        chatContainer.setAlpha(0);
        // Every emoji sprite becomes a child of the panel with its own touch area;
        // contextualizeEmojies later decides which ones are visible and where.
        for (Emojie e : Emojie.values()) {
            EmojieSprite emojieSprite = e.getSprite();
            emojieSprite.setScale(0.75f);
            emojies.add(emojieSprite);
            chatContainer.attachChild(emojieSprite);
            LandadexScreen.scene.registerTouchArea(emojieSprite);
        }
        // Passing false only syncs the on/off icons to the saved chatEnabled value, without
        // flipping it.
        toggleChat(false);
    }

    /**
     * Shows the static help image and, when a group chat link has been stored in Prefs, a support
     * button at the bottom that opens it; the visit is logged as a "help" analytics event.
     */
    public static void loadHelpPage() {
        LandadexScreen.setScreen(ScreenType.HELP);
        LandadexScreen.scene.clearScene();
        Sprite accountBackground = new Sprite(400, 240, ResourceManager.helpTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(accountBackground);

        String link = Prefs.getString("whatsapp_group_chat_link", null);
        // TextUtils.isEmpty covers both the null default and an empty stored value, so no button
        // is drawn in either case.
        if (!TextUtils.isEmpty(link)) {
            Sprite helpButton = new Sprite(400, 32, ResourceManager.supportTextureRegion, LandadexScreen.vertexBufferObjectManager) {
                @Override
                public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                    switch (touchEvent.getAction()) {
                        case TouchEvent.ACTION_DOWN:
                            setAlpha(0.8f);
                            break;
                        case TouchEvent.ACTION_UP:
                            LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                            setAlpha(1);
                            openWhatsappLink(link);
                            break;
                    }
                    return true;
                }
            };
            LandadexScreen.scene.attachChild(helpButton);
            LandadexScreen.scene.registerTouchArea(helpButton);
        }
        LandadexScreen.mFirebaseAnalytics.logEvent("help", null);
    }

    /**
     * Creates the network on/off icons at (25, y), both hidden, plus the centred warning sprite
     * rotated -90 degrees. The warning is not attached here; showNetworkWarning attaches it. Its
     * loop runs m2 (alpha 0.5 to 1 over 1 s) and then m1 (1 back to 0.5), a 2-second pulse that
     * never fully fades out.
     */
    public static void loadNetworkSignals(int y) {
        networkOn = new Sprite(25, y, ResourceManager.networkOnTextureRegion, LandadexScreen.vertexBufferObjectManager);
        networkOff = new Sprite(25, y, ResourceManager.networkOffTextureRegion, LandadexScreen.vertexBufferObjectManager);
        networkOn.setScale(0.4f);
        networkOff.setScale(0.4f);
        networkOff.setVisible(false);
        networkOn.setVisible(false);
        LandadexScreen.scene.attachChild(networkOn);
        LandadexScreen.scene.attachChild(networkOff);
        networkWarning = new Sprite(400, 240, ResourceManager.networkWarningTextureRegion, LandadexScreen.vertexBufferObjectManager);
        networkWarning.setRotation(-90);
        AlphaModifier m1 = new AlphaModifier(1, 1, 0.5f);
        AlphaModifier m2 = new AlphaModifier(1, 0.5f, 1);
        SequenceEntityModifier sem = new SequenceEntityModifier(m2, m1);
        networkWarningAnimator = new LoopEntityModifier(sem);
    }

    /**
     * Reply handler for the game-list request, also hit every refresh tick. It is ignored once the
     * user leaves the network menu, otherwise it fills the scroller and removes the loader.
     */
    public static void loadOnlinePlayers(JSONArray jArray) {
        if (LandadexScreen.getScreen() != ScreenType.NETWORK_MENU) {
            return;
        }
        ArrayList<Player> players = Utils.getPlayersFromJSON(jArray);
        scroller.addPlayers(players, "No players online");
        LandadexScreen.scene.removeEntity(loader);
        // The tip appears only when at least one player is listed, and showTip keeps it from
        // showing again once dismissed.
        if (jArray.length() > 0) {
            CommonGameFunctions.showTip("Tap on a player to send a game request", 400, 350, 280, 100, "tap_player_to_play", null);
        }
    }

    /**
     * Shows the coin image for GameFunctions.currentAmount: 200, 500 and 1000 use coins1 to
     * coins3, 2000 uses coins5 and 5000 uses coins4, and any other stake keeps coins1. A stake of
     * 0 builds the sprite but leaves it transparent and hidden, so showAskers and hideAskers can
     * still move it.
     */
    public static void loadPackage() {
        ITextureRegion itr = ResourceManager.coins1TextureRegion;
        switch (GameFunctions.currentAmount) {
            case 200:
                itr = ResourceManager.coins1TextureRegion;
                break;
            case 500:
                itr = ResourceManager.coins2TextureRegion;
                break;
            case 1000:
                itr = ResourceManager.coins3TextureRegion;
                break;
            case 2000:
                itr = ResourceManager.coins5TextureRegion;
                break;
            case 5000:
                itr = ResourceManager.coins4TextureRegion;
                break;
        }
        gamePackage = new Sprite(packagePositionX, 240, itr, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(gamePackage);
        gamePackage.setScale(0.75f);
        if (GameFunctions.currentAmount == 0) {
            gamePackage.setAlpha(0);
            gamePackage.setVisible(false);
        }
    }

    /**
     * Reply handler for the statement request; dropped unless the statement screen is still
     * showing.
     */
    public static void loadStatement(JSONObject jo) {
        if (LandadexScreen.getScreen() != ScreenType.ACCOUNT_STATEMENT) {
            return;
        }
        LandadexScreen.scene.removeEntity(loader);
        scroller.addTransactions(Utils.getTransactions(jo), "No transactions yet");
    }

    private static void openWhatsappGroupChatLink(String url) {
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            url = "https://" + url;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        LandadexScreen.gs.startActivity(i);
    }

    /**
     * Rebuilds the askers from scratch. The underlay and every asker are removed from the scene,
     * and a failure on one asker is logged without stopping the loop. Reloading the resources and
     * re-attaching happen on the engine's update thread. loadAskers(false) leaves the new underlay
     * at full scale, so the askers are visible afterwards, and LandadexScreen.askersShowing is
     * left as it was.
     */
    public static void reloadAskers() {
        Utils.log("reloadAskers()");
        LandadexScreen.scene.removeEntity(whiteUnderlaySprite);
        for (int i = 0; i < ResourceManager.askers.size(); i++) {
            try {
                LandadexScreen.scene.removeEntity(ResourceManager.askers.get(i));
            } catch (Exception e) {
                Utils.logE("Error removing askers -> " + e.getMessage());
            }
        }
        LandadexScreen.getInstance().runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                ResourceManager.loadAskers();
                loadAskers(false);
            }
        });
    }

    /**
     * Only acts while the warning is attached, so it is safe to call before loadNetworkSignals or
     * when no warning is up. Unregistering the pulse first lets showNetworkWarning register the
     * same modifier again next time.
     */
    public static void removeNetworkWarning() {
        if (CommonGameFunctions.networkWarning != null && CommonGameFunctions.networkWarning.hasParent()) {
            CommonGameFunctions.networkWarning.unregisterEntityModifier(networkWarningAnimator);
            CommonGameFunctions.networkWarning.detachSelf();
        }
    }

    /**
     * Any removal counts as seen. The tip's Prefs key is set true whether the user tapped it or
     * showTip replaced it with another tip, so that tip never shows again.
     */
    public static void removeTip() {
        if (CommonGameFunctions.tipSprite != null && CommonGameFunctions.tipSprite.hasParent()) {
            Prefs.putBoolean(tipSprite.tag, true);
            LandadexScreen.scene.removeEntity(tipSprite);
        }
    }

    /**
     * Saves the sprite's tag (1 to 6 on the settings screen) as the avatar, optionally
     * re-registers with the server, slides the tick over 0.25 s to 20 px right of and above the
     * sprite's centre, and logs an "avatar_change" event. The event is logged even for the false
     * call made while building the screen.
     */
    private static void saveAvatarSelection(Sprite sprite, boolean saveToServer) {
        Statistics.saveAvatar(sprite.getTag());
        if (saveToServer) {
            NetworkFunctions.register();
        }
        MoveModifier mm = new MoveModifier(0.25f, tick.getX(), tick.getY(), sprite.getX() + 20, sprite.getY() + 20);
        tick.registerEntityModifier(mm);
        LandadexScreen.mFirebaseAnalytics.logEvent("avatar_change", null);
    }

    /**
     * Sends an emoji and animates it leaving. The tapped sprite is a child of chatContainer, so
     * its position is converted to scene coordinates before a fresh sprite from
     * es.emojie.getSprite() is placed there. That copy moves to (50, 450), just above where
     * addOpponentAvatar puts the avatar, fading over 0.5 s, and removes itself at the end. The
     * network message goes out at once, not after the animation.
     */
    public static void sendChat(EmojieSprite es) {
        float[] xy = chatContainer.convertLocalCoordinatesToSceneCoordinates(es.getX(), es.getY());
        Sprite emojie = es.emojie.getSprite();
        emojie.setVisible(true);
        emojie.setAlpha(1);
        emojie.setScale(0.6f);
        emojie.setPosition(xy[0], xy[1]);
        LandadexScreen.scene.attachChild(emojie);
        MoveModifier mm = new MoveModifier(0.5f, emojie.getX(), emojie.getY(), 50, 450, new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> iModifier, IEntity iEntity) {

            }

            @Override
            public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity) {
                LandadexScreen.scene.removeEntity(iEntity);
            }
        });
        AlphaModifier am = new AlphaModifier(0.5f, 1, 0);
        ParallelEntityModifier pm = new ParallelEntityModifier(mm, am);
        emojie.registerEntityModifier(pm);
        NetworkFunctions.sendChat(es.emojie);
    }

    /**
     * Sets the screen type first so loadStatement accepts the reply, then builds a non-clickable
     * scroller, a loader, the balance and four column headers, and only then requests the
     * statement. DATE and DESCRIPTION are left-anchored at 40 and 240, while AMOUNT and BALANCE
     * are right-anchored so their right edges sit at 640 and 750.
     */
    public static void showAccountStatementScreen() {
        LandadexScreen.setScreen(ScreenType.ACCOUNT_STATEMENT);
        LandadexScreen.scene.clearScene();
        LandadexScreen.scene.setBackground(new Background(0, 0, 0));
        scroller = new VerticalScroller(400, 364, 758, 340);
        // Statement rows only scroll; taps on them do nothing.
        scroller.playerClickable = false;
        LandadexScreen.scene.attachChild(scroller);
        LandadexScreen.scene.registerTouchArea(scroller);
        addLoader(400, 180);

        Sprite accountBackgroundSprite = new Sprite(400, 240, 800, 480, ResourceManager.statementBgTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(accountBackgroundSprite);

        Text balText = new Text(20, 450, ResourceManager.mainMenuPointsFont, "BAL: UGX " + Utils.getFormattedPrice(Statistics.getBalance()), LandadexScreen.vertexBufferObjectManager);
        balText.setAnchorCenter(0, 0.5f);
        balText.setScale(0.8f);
        LandadexScreen.scene.attachChild(balText);

        int y = 400;
        Text dateText = new Text(40, y, ResourceManager.leaderBoardListFont, "DATE", LandadexScreen.vertexBufferObjectManager);
        dateText.setAnchorCenter(0, 0.5f);
        LandadexScreen.scene.attachChild(dateText);

        Text descText = new Text(240, y, ResourceManager.leaderBoardListFont, "DESCRIPTION", LandadexScreen.vertexBufferObjectManager);
        descText.setAnchorCenter(0, 0.5f);
        LandadexScreen.scene.attachChild(descText);

        Text amountText = new Text(640, y, ResourceManager.leaderBoardListFont, "AMOUNT", LandadexScreen.vertexBufferObjectManager);
        amountText.setAnchorCenter(1, 0.5f);
        LandadexScreen.scene.attachChild(amountText);

        Text balanceText = new Text(750, y, ResourceManager.leaderBoardListFont, "BALANCE", LandadexScreen.vertexBufferObjectManager);
        balanceText.setAnchorCenter(1, 0.5f);
        LandadexScreen.scene.attachChild(balanceText);

        NetworkFunctions.getStatement();
    }

    /**
     * Brings up the suit askers. The coin package slides off to x = -200, and the underlay grows
     * from 0 only if askers were not already showing, so a repeat call doesn't restart the grow.
     * The underlay is then raised above everything by taking the next highestZ and re-sorting. Any
     * exception here, such as calling before loadAskers, is logged and the rest still runs.
     */
    public static void showAskers(Color colorOnTable, boolean sendToOpponent) {
        try {
            gamePackage.registerEntityModifier(new MoveXModifier(0.5f, gamePackage.getX(), -200));
            if (!LandadexScreen.askersShowing) {
                whiteUnderlaySprite.registerEntityModifier(new ScaleModifier(0.5f, 0, 1));
            }
            whiteUnderlaySprite.setZIndex(++LandadexScreen.scene.highestZ);
            whiteUnderlaySprite.getParent().sortChildren(true);
        } catch (Exception e) {
            Utils.logE("Error dealing with askers -> " + e.getMessage());
            NetworkFunctions.log("error", "Error showing askers -> " + e.getMessage());
        }
        LandadexScreen.askersShowing = true;
        // With a colour the choice is recorded and valueOnTable is cleared. Without one the player
        // is being asked to choose, so the "tap a suit" tip is offered.
        if (colorOnTable != null) {
            LandadexScreen.colorOnTable = colorOnTable;
            LandadexScreen.valueOnTable = null;
        } else {
            showTip("Tap a suit to ask", 100, 340, 200, 100, "tap_to_ask", null);
        }

        for (Asker asker : ResourceManager.askers) {
            // With a colour, the matching asker gets animate(1.25f, 75, 75, 0.5f) and all others
            // animate(0, own x, own y, 0.5f). Without a colour every asker gets 0.75 at its own
            // spot.
            if (colorOnTable != null) {

                if (asker.color == colorOnTable) {
                    asker.animate(1.25f, 75, 75, 0.5f);
                } else {
                    asker.animate(0, asker.x, asker.y, 0.5f);
                }
            } else {
                asker.animate(0.75f, asker.x, asker.y, 0.5f);
            }
        }
        // Tells the opponent which ace was played, from which index, and the chosen colour, with
        // switch_turn 1. A null colorOnTable makes toString throw inside this try, so the error is
        // logged and nothing is sent.
        if (sendToOpponent) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("action", ClientAction.PLAY_CARD);
                jo.put("serverAction", ServerAction.SEND_TO_OTHER);
                jo.put("card", GameFunctions.pendingAskAce);
                jo.put("index", GameFunctions.pendingAskIndex);
                jo.put("color", colorOnTable.toString());
                jo.put("switch_turn", 1);
                NetworkFunctions.sendMessage(jo, true);
            } catch (Exception e) {
                Utils.logE("Error sending ask card: " + e.getMessage());
                NetworkFunctions.log("error", "Error sending askers to opponent -> " + e.getMessage());
            }
        }
    }

    /**
     * Builds the champions screen in the same order as the online players screen: screen type
     * first so loadChampions accepts the reply, then scroller, frame, dark title bar, loader and
     * cached rank, and finally the request and a "load_champions" analytics event.
     */
    public static void showChampionsScreen() {
        LandadexScreen.setScreen(ScreenType.CHAMPIONS);
        LandadexScreen.scene.clearScene();

        Sprite mainMenuBackground = new Sprite(400, 240, ResourceManager.mainMenuBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.setBackground(new SpriteBackground(mainMenuBackground));

        scroller = new VerticalScroller(400, 320, 400, 360);
        LandadexScreen.scene.attachChild(scroller);
        LandadexScreen.scene.registerTouchArea(scroller);

        Sprite onlinePlayersSprite = new Sprite(400, 240, ResourceManager.onlinePlayersBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(onlinePlayersSprite);


        Rectangle playersBackground = new Rectangle(400, 380, 280, 60, LandadexScreen.vertexBufferObjectManager);
        playersBackground.setColor(android.graphics.Color.parseColor("#303030"));
        LandadexScreen.scene.attachChild(playersBackground);

        Text onlinePlayersText = new Text(400, 380, ResourceManager.greenFontMedium, Prefs.getString("champions_title_label", "Champions this Month"), LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(onlinePlayersText);

        CommonGameFunctions.addLoader(400, 160);

        // Built with room for 50 characters so loadChampions can replace the text with a longer
        // rank without running out of space; it starts with the rank cached in Prefs.
        CommonGameFunctions.rankText = new Text(720, 40, ResourceManager.leaderBoardListFont, "My Rank: " + Prefs.getInt("my_rank", 0), 50, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(CommonGameFunctions.rankText);
        NetworkFunctions.getChampions();

        LandadexScreen.mFirebaseAnalytics.logEvent("load_champions", null);
    }

    /**
     * Shows both hands' card counts on 75% opaque badges, mine at (745, 50) and the opponent's at
     * (745, 430). If the opponent's cards were hidden, each of their sprites is swapped for the
     * face-up sprite of the same card at the same spot. The old sprite is removed before the new
     * one is attached, and attach failures are logged per card.
     */
    public static void showCounts(Hand me, Hand op) {
        int myCount = me.getCount();
        int opCount = op.getCount();

        Sprite myBackground = new Sprite(745, 50, ResourceManager.countBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        myBackground.setAlpha(0.75f);
        LandadexScreen.scene.attachChild(myBackground);

        Text myCountText = new Text(745, 50, ResourceManager.mainMenuFontLarge, Integer.toString(myCount), LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(myCountText);


        Sprite opBackground = new Sprite(745, 430, ResourceManager.countBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        opBackground.setAlpha(0.75f);
        LandadexScreen.scene.attachChild(opBackground);
        Text opCountText = new Text(745, 430, ResourceManager.mainMenuFontLarge, Integer.toString(opCount), LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(opCountText);
        if (!op.showCards) {
            for (CardSprite cs : op.sprites) {
                Card card = cs.card;
                // Setting show makes getCardSprite return the front. A Card.NONE placeholder still
                // gets a new card-back sprite, so those cards stay face down.
                card.show = true;
                CardSprite cardSprite = getCardSprite(card, cs.getX(), cs.getY());
                cardSprite.setScale(1);
                cs.remove();
                try {
                    cardSprite.attach();
                } catch (Exception e) {
                    Utils.logE("Cannot attach card on show cards -> " + e.getMessage());
                }
            }

        }
    }

    /**
     * With chat disabled it only shows a message and leaves emojiesShowing false. Otherwise it
     * picks the emojis, slides the panel up to y = 230 while fading it in over 0.5 s, and sets the
     * panel's z-index to 999.
     */
    private static void showEmojies() {
        if (!GameFunctions.chatEnabled) {
            MainMenuFunctions.showMessage("Chat is disabled. Enable chat first", null);
            return;
        }
        contextualizeEmojies();
        MoveYModifier yMove = new MoveYModifier(0.5f, chatContainer.getY(), CHAT_CONTAINER_Y);
        AlphaModifier alpha = new AlphaModifier(0.5f, 0, 1);
        ParallelEntityModifier pem = new ParallelEntityModifier(yMove, alpha);
        chatContainer.registerEntityModifier(pem);
        chatContainer.setZIndex(999);
        emojiesShowing = true;
    }

    /**
     * Ends the match and builds the result overlay. In order, it marks the game over, logs, drops
     * the network warning, optionally queues an immediate "UPLOAD_LOGS" job, resets the game id
     * and logs a win event with the stake. It then builds the pause scene, credits a win, counts
     * free games, lays out title, amount, fees and balance, adds the replay and delayed menu
     * buttons, shows the overlay, and may switch off a premium theme before refreshing player
     * data.
     */
    public static void showGameOver(final boolean win, boolean timeout) {
        Utils.logE("gameOver() -> " + win);

        //DISPLAY GAME OVER SCREEN HERE
        LandadexScreen.setScreen(ScreenType.GAME_OVER);
        LandadexScreen.gameOver = true;
        NetworkFunctions.log("info", "gameOver() -> win: " + win + ", timeout: " + timeout);
        removeNetworkWarning();
        if (Prefs.getBoolean("upload_logs_after_game", false)) {
            new JobRequest.Builder("UPLOAD_LOGS").startNow().build().schedule();
        }
        GameFunctions.setGameId(0);
        if (win) {
            Bundle bundle = new Bundle();
            bundle.putString("amount", Integer.toString(GameFunctions.currentAmount));
            LandadexScreen.mFirebaseAnalytics.logEvent("game", bundle);
        }

        CommonGameFunctions.initializePauseScene();

        if (win) {
            // A win credits twice the stake: with 500 at stake and a balance of 2000, the saved
            // balance becomes 3000. Service fees are shown below but not deducted here.
            Statistics.saveBalance(Statistics.getBalance() + GameFunctions.currentAmount * 2);
        }
        // Stake 0 games add one to the "ad_free_games" counter in Prefs, whether won or lost.
        if (GameFunctions.currentAmount == 0) {
            Prefs.putInt("ad_free_games", Prefs.getInt("ad_free_games", 0) + 1);
        }
        Sprite messageBackgroundSprite = new Sprite(400, 240, 410, 240, ResourceManager.messageBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.pauseScene.attachChild(messageBackgroundSprite);


        String title = "You lost";
        // Timeout only shows on a loss: win false and timeout true gives "Timeout", win true gives
        // "You Won!" whatever timeout is, and anything else gives "You lost".
        if (!win && timeout) {
            title = "Timeout";
        } else if (win) {
            title = "You Won!";
        } else {
            title = "You lost";
        }
        Text overText = new Text(400, 330, win ? ResourceManager.gameOverWinTitleFont : ResourceManager.gameOverLostTitleFont,
                title, LandadexScreen.vertexBufferObjectManager);
        overText.setScale(0.75f);
        LandadexScreen.pauseScene.attachChild(overText);
        Font font = win ? ResourceManager.greenFontMedium : ResourceManager.redFontMedium;


        int y = 285;
        Text amountText = new Text(240, y, ResourceManager.updateFont, "Amount", LandadexScreen.vertexBufferObjectManager);
        amountText.setAnchorCenterX(0);
        LandadexScreen.pauseScene.attachChild(amountText);
        // Example with a 1000 stake: "UGX 1,000" on a win and "UGX -1,000" on a loss, assuming
        // getFormattedPrice adds grouping.
        String amount = win ? "UGX " + Utils.getFormattedPrice(GameFunctions.currentAmount) : "UGX -" + Utils.getFormattedPrice(GameFunctions.currentAmount);
        Text amountValue = new Text(560, y, font, amount, LandadexScreen.vertexBufferObjectManager);
        amountValue.setAnchorCenterX(1);
        LandadexScreen.pauseScene.attachChild(amountValue);

        int servicePrice = Utils.getServiceFees(GameFunctions.currentAmount);
        y -= 30;
        Text feesText = new Text(240, y, ResourceManager.updateFont, "Service Fees", LandadexScreen.vertexBufferObjectManager);
        feesText.setAnchorCenterX(0);
        Text feesValue = new Text(560, y, ResourceManager.redFontMedium, "UGX -" + Utils.getFormattedPrice(servicePrice), LandadexScreen.vertexBufferObjectManager);
        feesValue.setAnchorCenterX(1);
        LandadexScreen.pauseScene.attachChild(feesText);
        LandadexScreen.pauseScene.attachChild(feesValue);
        y -= 30;
        Text balanceText = new Text(240, y, ResourceManager.updateFont, "Balance", LandadexScreen.vertexBufferObjectManager);
        balanceText.setAnchorCenterX(0);
        LandadexScreen.pauseScene.attachChild(balanceText);
        // getBalance is read after the win credit above, so the figure already includes the
        // winnings.
        Text balanceValue = new Text(560, y, ResourceManager.greenFontMedium, "UGX " + Utils.getFormattedPrice(Statistics.getBalance()), LandadexScreen.vertexBufferObjectManager);
        balanceValue.setAnchorCenterX(1);
        LandadexScreen.pauseScene.attachChild(balanceValue);


        Sprite replayButtonSprite = new Sprite(400, 160, ResourceManager.replayTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                switch (touchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        // A pending ad takes priority. It is shown on the UI thread and the
                        // true/false argument tells showAd which button was pressed; otherwise a
                        // new request for the same stake goes to the same opponent.
                        if (GameFunctions.hasPendingAd()) {
                            LandadexScreen.gs.runOnUiThread(() -> GameFunctions.showAd(true));
                        } else {
                            NetworkFunctions.sendGameRequest(NetworkFunctions.getOpponent(), GameFunctions.currentAmount, false);
                        }
                        break;
                }
                return true;
            }
        };
        replayButtonSprite.setScale(1.25f);
        LandadexScreen.pauseScene.attachChild(replayButtonSprite);
        LandadexScreen.pauseScene.registerTouchArea(replayButtonSprite);

        Sprite menuSprite = new Sprite(400, 50, ResourceManager.menuButtonTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                switch (touchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        if (GameFunctions.hasPendingAd()) {
                            LandadexScreen.gs.runOnUiThread(() -> GameFunctions.showAd(false));
                        } else {
                            // Returns to the online players list at the saved game amount, which
                            // showOnlinePlayersScreen then checks against the balance.
                            CommonGameFunctions.showOnlinePlayersScreen(Statistics.getCurrentGameAmount());
                        }
                        break;
                }
                return true;
            }
        };
        menuSprite.setScale(0.75f);
        // The menu button starts hidden and transparent. The timer below is registered on the
        // pause scene, which keeps updating while the main scene is paused, so it appears after 2
        // s and fades in over 0.5 s.
        menuSprite.setAlpha(0);
        menuSprite.setVisible(false);
        LandadexScreen.pauseScene.attachChild(menuSprite);
        LandadexScreen.pauseScene.registerTouchArea(menuSprite);
        LandadexScreen.pauseScene.registerUpdateHandler(new TimerHandler(2, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler timerHandler) {
                menuSprite.setVisible(true);
                menuSprite.registerEntityModifier(new AlphaModifier(0.5f, 0, 1));
            }
        }));
        CommonGameFunctions.showPauseScene();
        // A premium theme is kept only for last week's champion; otherwise the next theme is
        // loaded.
        if (ThemeFunctions.theme.premium && !Statistics.isLastWeekChampion()) {
            ThemeFunctions.loadNextTheme();
        }
        NetworkFunctions.getPlayerData();
    }

    /**
     * Shows an emoji from the opponent for about 3.6 s: the bubble grows to 0.55 in 0.3 s, holds 3
     * s, shrinks in 0.3 s and then detaches the emoji. Incoming chat is ignored while chat is
     * disabled. Clearing the bubble's modifiers first makes a new message restart the sequence
     * rather than run alongside the old one.
     */
    public static void showIncomingChat(JSONObject jo) {
        Utils.log("showIncomingChat() -> " + jo);
        if (!GameFunctions.chatEnabled) {
            Utils.logE("Chat not enabled");
            return;
        }
        try {
            if (currentIncoming != null && currentIncoming.hasParent()) {
                currentIncoming.detachSelf();
            }
            incomingChatContainer.clearEntityModifiers();
            // A missing "emojie" key throws JSONException here, and an unknown name fails in
            // valueOf. Both land in the catch, so no sound is played for them.
            String emojieText = jo.getString("emojie");
            Emojie emojie = Emojie.valueOf(emojieText);
            if (emojie != null) {
                Utils.log("Found emojie -> " + emojie.toString());
                EmojieSprite es = emojie.getSprite();
                currentIncoming = es;
                currentIncoming.setScale(1);
                currentIncoming.setVisible(true);
                currentIncoming.setAlpha(1);
                // Local coordinates inside the bubble sprite.
                currentIncoming.setPosition(80, 58);
                incomingChatContainer.attachChild(currentIncoming);
                ScaleModifier inSm = new ScaleModifier(0.3f, 0, 0.55f);
                DelayModifier dm = new DelayModifier(3);
                ScaleModifier outSm = new ScaleModifier(0.3f, 0.55f, 0, new IEntityModifier.IEntityModifierListener() {
                    @Override
                    public void onModifierStarted(IModifier<IEntity> iModifier, IEntity iEntity) {

                    }

                    @Override
                    public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity) {
                        currentIncoming.detachSelf();
                    }
                });
                SequenceEntityModifier sem = new SequenceEntityModifier(inSm, dm, outSm);
                incomingChatContainer.registerEntityModifier(sem);
            } else {
                Utils.logE("Failed to find emojie");
            }
            // Played for every message that reaches this point, including the branch that could
            // not find the emoji.
            LandadexScreen.playSound(ResourceManager.messageSound);
        } catch (Exception e) {
            Utils.logE("Error showing incoming chat -> " + e.getMessage());
        }
    }

    /**
     * Shows the pulsing warning above everything unless the "show_network_warning" pref (default
     * true) is off. Removing first keeps the sprite from being attached twice and its pulse from
     * being registered twice. Nothing happens if loadNetworkSignals never ran.
     */
    public static void showNetworkWarning() {
        if (!Prefs.getBoolean("show_network_warning", true)) {
            return;
        }
        removeNetworkWarning();
        if (networkWarning != null) {
            NetworkFunctions.log("warning", "showNetworkWarning()");
            networkWarning.setZIndex(++LandadexScreen.scene.highestZ);
            LandadexScreen.scene.attachChild(networkWarning);
            networkWarning.registerEntityModifier(networkWarningAnimator);
        }
    }

    /**
     * Opens the change-nickname dialog prefilled with the current nickname, with the cursor at the
     * end. The positive button gets an empty builder listener and its real handler is set in
     * onShow; a handler set that way replaces the dialog's default and does not close it, so the
     * dialog stays open on invalid input and while waiting.
     */
    private static void showNicknameDialog() {

        LayoutInflater li = (LayoutInflater) LandadexScreen.gs.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.change_nickname_dialog, null);
        AQuery aq = new AQuery(view);
        EditText et = view.findViewById(R.id.txt_nickname);
        aq.id(R.id.txt_nickname).text(Statistics.getNickname());
        et.setSelection(et.getText().length());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LandadexScreen.gs);
        dialogBuilder.setTitle("Change Nickname");
        dialogBuilder.setView(view);

        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.setPositiveButton("SUBMIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        final android.app.AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String value = aq.id(R.id.txt_nickname).getText().toString().trim();
                        // The value is trimmed first, so "ab " counts as 2 characters and shows
                        // the error.
                        if (value.length() < 3) {
                            aq.id(R.id.txt_error).visible();
                        } else {
                            // The dialog stays open with "Please wait..." in the error view while
                            // the change is sent.
                            aq.id(R.id.txt_error).text("Please wait...").visible();
                            NetworkFunctions.changeNickname(value);
                        }
                    }
                });
            }
        });
        dialog.show();
        // Kept in static fields so code outside this method can reach the open dialog and its
        // views after the request is sent.
        LoadingGameScreen.currentDialog = dialog;
        LoadingGameScreen.currentAQuery = aq;
    }

    /**
     * Opens the lobby for a stake. If getRequiredBalance(amount) exceeds the balance, the saved
     * game amount is used instead; that fallback is not checked again. The chosen amount is saved,
     * announced with goOnline and stored in GameFunctions.currentAmount before the screen is
     * built. The game list is requested, a repeating refresh is started and the position block is
     * drawn.
     */
    public static void showOnlinePlayersScreen(int amount) {
        int requiredBalance = Utils.getRequiredBalance(amount);
        int balance = Statistics.getBalance();
        if (requiredBalance > balance) {
            amount = Statistics.getCurrentGameAmount();
        }
        LandadexScreen.scene.clearScene();
        Statistics.setCurrentGameAmount(amount);
        NetworkFunctions.goOnline(amount);
        // Set before any reply can arrive, so loadOnlinePlayers does not drop the first list.
        LandadexScreen.setScreen(ScreenType.NETWORK_MENU);
        GameFunctions.currentAmount = amount;

        Sprite mainMenuBackground = new Sprite(400, 240, ResourceManager.mainMenuBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.setBackground(new SpriteBackground(mainMenuBackground));

        scroller = new VerticalScroller(400, 320, 400, 360);
        LandadexScreen.scene.attachChild(scroller);
        LandadexScreen.scene.registerTouchArea(scroller);

        Sprite onlinePlayersSprite = new Sprite(400, 240, ResourceManager.onlinePlayersBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(onlinePlayersSprite);
        NetworkFunctions.getGameList();
        addLoader(400, 160);


        ITextureRegion playingForTextureRegion = null;
        // 0 and any stake not listed leave the region null, so no "playing for" badge is drawn.
        switch (amount) {
            case 0:
                break;
            case 200:
                playingForTextureRegion = ResourceManager.playingfor200TextureRegion;
                break;
            case 500:
                playingForTextureRegion = ResourceManager.playingfor500TextureRegion;
                break;
            case 1000:
                playingForTextureRegion = ResourceManager.playingfor1000TextureRegion;
                break;
            case 2000:
                playingForTextureRegion = ResourceManager.playingfor2000TextureRegion;
                break;
            case 5000:
                playingForTextureRegion = ResourceManager.playingfor5000TextureRegion;
                break;
        }

        Sprite pairButton = new Sprite(40, 390, ResourceManager.pairTextureRegion, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                switch (touchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);
                        // Touch handlers run on the engine side, so the dialog is posted to
                        // Android's UI thread, which dialogs need. The Pair text below does the
                        // same so the label is tappable too.
                        LandadexScreen.gs.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainMenuFunctions.showPairDialog();
                            }
                        });
                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(pairButton);
        LandadexScreen.scene.registerTouchArea(pairButton);

        Text pairText = new Text(40, 350, ResourceManager.leaderBoardListFont, "Pair", LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                switch (touchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);
                        LandadexScreen.gs.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainMenuFunctions.showPairDialog();
                            }
                        });
                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(pairText);
        LandadexScreen.scene.registerTouchArea(pairText);


        if (playingForTextureRegion != null) {
            Sprite playingForSprite = new Sprite(170, 350, playingForTextureRegion, LandadexScreen.vertexBufferObjectManager);
            LandadexScreen.scene.attachChild(playingForSprite);
        }

        Sprite feesButton = new Sprite(80, 120, ResourceManager.feesTextureRegion, LandadexScreen.vertexBufferObjectManager);
        feesButton.setRotation(90);
        LandadexScreen.scene.attachChild(feesButton);

        Sprite balanceSprite = new Sprite(75, 450, ResourceManager.balanceBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        balanceSprite.setScale(0.45f);
        LandadexScreen.scene.attachChild(balanceSprite);
        // Shows the balance read at the top of this method, before the stake was changed.
        Text balText = new Text(75, 450, ResourceManager.whiteFontSmall, "BAL: UGX " + Utils.getFormattedPrice(balance), LandadexScreen.vertexBufferObjectManager);
        balText.setScale(0.8f);
        LandadexScreen.scene.attachChild(balText);

        String bonusPeriod = Prefs.getString("bonus_period", "This Week");
        // "Today", in any letter case, picks the daily bonus image; any other period, including
        // the "This Week" default, picks the general one.
        ITextureRegion bonusTextureRegion = bonusPeriod.equalsIgnoreCase("Today") ? ResourceManager.dailyBonusesTextureRegion : ResourceManager.bonusesTextureRegion;
        Sprite bonusSprite = new Sprite(710, 330, bonusTextureRegion, LandadexScreen.vertexBufferObjectManager);
        bonusSprite.setScale(0.52f);
        LandadexScreen.scene.attachChild(bonusSprite);
        showPosition();
        startRefreshingGameLists();
    }

    /**
     * Needs initializePauseScene first, since that creates the overlay at scale 0; grows it to
     * full size over 0.3 s.
     */
    public static void showPauseScene() {
        overlay.registerEntityModifier(new ScaleModifier(0.3f, 0, 1));
    }

    /**
     * Shows a stored timeout loss once. The Prefs string "lost_game" must be JSON with int
     * "amount" and "balance", shown on a Timeout card with a menu button that deletes the record
     * and returns to the main menu. The record is deleted after displaying anyway. Malformed JSON
     * or a missing key throws before that deletion, so the record stays for the next call.
     */
    public static void showPendingGameLoss() {
        try {
            String lostGameString = Prefs.getString("lost_game", null);
            if (!TextUtils.isEmpty(lostGameString)) {
                JSONObject jo = new JSONObject(lostGameString);
                int amount = jo.getInt("amount");
                int balance = jo.getInt("balance");

                CommonGameFunctions.initializePauseScene();
                Sprite messageBackgroundSprite = new Sprite(400, 240, 410, 240, ResourceManager.messageBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
                LandadexScreen.pauseScene.attachChild(messageBackgroundSprite);

                Text overText = new Text(400, 320, ResourceManager.gameOverLostTitleFont, "Timeout", LandadexScreen.vertexBufferObjectManager);
                LandadexScreen.pauseScene.attachChild(overText);
                Font font = ResourceManager.redFontMedium;


                int y = 275;
                Text amountText = new Text(240, y, ResourceManager.updateFont, "Amount", LandadexScreen.vertexBufferObjectManager);
                amountText.setAnchorCenterX(0);
                LandadexScreen.pauseScene.attachChild(amountText);
                String amountString = "UGX " + Utils.getFormattedPrice(amount);
                Text amountValue = new Text(560, y, font, amountString, LandadexScreen.vertexBufferObjectManager);
                amountValue.setAnchorCenterX(1);
                LandadexScreen.pauseScene.attachChild(amountValue);

                int servicePrice = Utils.getServiceFees(amount);
                y -= 30;
                Text feesText = new Text(240, y, ResourceManager.updateFont, "Service Fees", LandadexScreen.vertexBufferObjectManager);
                feesText.setAnchorCenterX(0);
                Text feesValue = new Text(560, y, ResourceManager.redFontMedium, "UGX -" + Utils.getFormattedPrice(servicePrice), LandadexScreen.vertexBufferObjectManager);
                feesValue.setAnchorCenterX(1);
                LandadexScreen.pauseScene.attachChild(feesText);
                LandadexScreen.pauseScene.attachChild(feesValue);
                y -= 30;
                Text balanceText = new Text(240, y, ResourceManager.updateFont, "Balance", LandadexScreen.vertexBufferObjectManager);
                balanceText.setAnchorCenterX(0);
                LandadexScreen.pauseScene.attachChild(balanceText);
                Text balanceValue = new Text(560, y, ResourceManager.greenFontMedium, "UGX " + Utils.getFormattedPrice(balance), LandadexScreen.vertexBufferObjectManager);
                balanceValue.setAnchorCenterX(1);
                LandadexScreen.pauseScene.attachChild(balanceValue);


                Sprite closeSprite = new Sprite(400, 50, ResourceManager.menuButtonTextureRegion, LandadexScreen.vertexBufferObjectManager) {
                    @Override
                    public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                        switch (touchEvent.getAction()) {
                            case TouchEvent.ACTION_DOWN:
                                setAlpha(0.5f);
                                break;
                            case TouchEvent.ACTION_UP:
                                LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                                setAlpha(1f);
                                Prefs.remove("lost_game");
                                MainMenuFunctions.showMainMenu();
                                break;
                        }
                        return true;
                    }
                };
                LandadexScreen.pauseScene.attachChild(closeSprite);
                LandadexScreen.pauseScene.registerTouchArea(closeSprite);
                LandadexScreen.playSound(ResourceManager.youLoseSound);
                CommonGameFunctions.showPauseScene();

            }
            // Also runs when nothing was stored, which is harmless.
            Prefs.remove("lost_game");
        } catch (Exception e) {
            Utils.logE("Error displaying lost game -> " + e.getMessage());
        }
    }

    /**
     * Opens the phone number dialog. A pending number takes precedence over the saved one, and the
     * title says "Enter" only when neither exists. Like the nickname dialog, the positive button's
     * handler is set in onShow so the dialog does not close on invalid input.
     * Utils.validatePhoneNumber returns null for invalid input, which shows the error view; a
     * valid result is sent with an empty code, written to phoneText, confirmed with a toast and
     * the dialog closed.
     */
    public static void showPhoneDialog(boolean showAccountMenu) {
        String ph = Statistics.getPhone();
        String pendingPhone = Statistics.getPendingPhone();
        if (!TextUtils.isEmpty(pendingPhone)) {
            ph = pendingPhone;
        }
        LayoutInflater li = (LayoutInflater) LandadexScreen.gs.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.change_phone_number_dialog, null);
        AQuery aq = new AQuery(view);
        EditText et = view.findViewById(R.id.txt_phone);
        String dialogTitle = TextUtils.isEmpty(ph) ? "Enter Phone Number" : "Change Phone Number";

        aq.id(R.id.txt_phone).text(Utils.formatPhoneNumber(ph));
        et.setSelection(et.getText().length());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LandadexScreen.gs);
        dialogBuilder.setTitle(dialogTitle);
        dialogBuilder.setView(view);

        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.setPositiveButton("SUBMIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        final android.app.AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String value = aq.id(R.id.txt_phone).getText().toString().trim();
                        value = Utils.validatePhoneNumber(value);
                        if (value == null) {
                            aq.id(R.id.txt_error).visible();
                        } else {
                            aq.id(R.id.txt_error).gone();
                            NetworkFunctions.changePhone(value, "");
                            // phoneText comes from showSettingsScreen and was built with room for
                            // 15 characters.
                            phoneText.setText(value);
                            dialog.dismiss();
                            Toast.makeText(LandadexScreen.gs, "Phone number saved", Toast.LENGTH_SHORT).show();
                            // The account menu is reopened only for callers that passed true.
                            if (showAccountMenu) {
                                MainMenuFunctions.showAccountMenu();
                            }
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Asks for the pending number plus its verification code. A valid number and a non-empty code
     * are both required, and a missing code reuses the error view with its own text. On success
     * the pair is sent, the dialog closes and the settings screen is rebuilt a second later so it
     * shows the result.
     */
    public static void showPhoneVerificationDialog() {
        String phone = Statistics.getPendingPhone();
        LayoutInflater li = (LayoutInflater) LandadexScreen.gs.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.phone_verification_dialog, null);
        AQuery aq = new AQuery(view);
        EditText et = view.findViewById(R.id.txt_phone);

        aq.id(R.id.txt_phone).text(Utils.formatPhoneNumber(phone));
        et.setSelection(et.getText().length());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LandadexScreen.gs);
        dialogBuilder.setTitle("Verify Phone Number");
        dialogBuilder.setView(view);

        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.setPositiveButton("SUBMIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        final android.app.AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String value = aq.id(R.id.txt_phone).getText().toString().trim();
                        String vCode = aq.id(R.id.txt_code).getText().toString().trim();
                        value = Utils.validatePhoneNumber(value);
                        if (value == null) {
                            aq.id(R.id.txt_error).visible();
                        } else if (TextUtils.isEmpty(vCode)) {
                            aq.id(R.id.txt_error).visible().text("Enter verification code");
                        } else {
                            aq.id(R.id.txt_error).gone();
                            NetworkFunctions.changePhone(value, vCode);
                            phoneText.setText(value);
                            dialog.dismiss();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The one-second pause runs on this thread; the screen is then redrawn on the
                                        // engine's update thread. An interrupt is swallowed and the screen is still shown.
                                        Thread.sleep(1000L);
                                    } catch (Exception e) {
                                    }

                                    LandadexScreen.getInstance().runOnUpdateThread(() -> CommonGameFunctions.showSettingsScreen());
                                }
                            }).start();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Shows a message on the pause overlay, wrapped at word boundaries within 440 px and centred,
     * with a CLOSE label that hides the overlay. With closeSelectMainMenu set, closing while on
     * the main menu also rebuilds the main menu.
     */
    public static void showPopupNotification(String message, boolean closeSelectMainMenu) {
        CommonGameFunctions.initializePauseScene();
        Sprite messageBackgroundSprite = new Sprite(400, 240, ResourceManager.messageBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.pauseScene.attachChild(messageBackgroundSprite);
        messageBackgroundSprite.setScale(0.75f);

        Text overText = new Text(400, 300, ResourceManager.white24, message,
                new TextOptions(AutoWrap.WORDS, 440, HorizontalAlign.CENTER, 0), LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.pauseScene.attachChild(overText);

        Text closeSprite = new Text(400, 180, ResourceManager.gameOverLostTitleFont, "CLOSE", LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                switch (touchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1f);
                        CommonGameFunctions.hidePauseScene();
                        if (closeSelectMainMenu && LandadexScreen.getScreen() == ScreenType.MAIN_MENU) {
                            MainMenuFunctions.showMainMenu();
                        }
                        break;
                }
                return true;
            }
        };
        LandadexScreen.pauseScene.attachChild(closeSprite);
        LandadexScreen.pauseScene.registerTouchArea(closeSprite);
        closeSprite.setScale(0.75f);

        showPauseScene();
    }

    /**
     * Draws the leaderboard block at the right edge (right-anchored at x = 790): the stored
     * position, games to the next place, games ahead of the next lower place and the bonus period.
     * For position "5" the lines read "Games to #4" and "Games from #6". For "1", toNext is 0 and
     * the "to" line is skipped.
     */
    private static void showPosition() {

        String pos = Prefs.getString("position", "N/A");
        int toNext = 0;
        int fromCurrent = 0;
        Text posText = new Text(790, 80, ResourceManager.leaderBoardListFont, "Position: " + pos, LandadexScreen.vertexBufferObjectManager);
        posText.setAnchorCenterX(1);
        LandadexScreen.scene.attachChild(posText);


        String gamesToNext = Prefs.getString("games_to_next", "N/A");
        String gamesFromBehind = Prefs.getString("games_from_behind", "N/A");

        // If pos is not a number ("N/A" by default) parseInt throws on the first line, both values
        // stay 0, and only "Games from #0" is shown.
        try {
            toNext = Integer.parseInt(pos) - 1;
            fromCurrent = Integer.parseInt(pos) + 1;
        } catch (Exception e) {
        }

        if (toNext > 0) {
            Text gamesToNextText = new Text(790, 60, ResourceManager.leaderBoardListFont, "Games to #" + toNext + ": " + gamesToNext, LandadexScreen.vertexBufferObjectManager);
            gamesToNextText.setAnchorCenterX(1);
            LandadexScreen.scene.attachChild(gamesToNextText);
        }

        Text gamesFromCurrentText = new Text(790, 40, ResourceManager.leaderBoardListFont, "Games from #" + fromCurrent + ": " + gamesFromBehind, LandadexScreen.vertexBufferObjectManager);
        gamesFromCurrentText.setAnchorCenterX(1);
        LandadexScreen.scene.attachChild(gamesFromCurrentText);

        // Same "bonus_period" key as the bonus image, but with a different default text.
        Text bonusPeriodText = new Text(790, 120, ResourceManager.leaderBoardListFont, Prefs.getString("bonus_period", "THIS WEEK"), LandadexScreen.vertexBufferObjectManager);
        bonusPeriodText.setAnchorCenterX(1);
        LandadexScreen.scene.attachChild(bonusPeriodText);
    }

    /**
     * Builds the settings screen: balance, tappable nickname and phone, an optional statement
     * button, six avatar choices with a tick, version, account id, bonus image, an optional group
     * chat button, optional season bonus lines and the position block. It also logs an
     * "account_menu" event.
     */
    public static void showSettingsScreen() {
        LandadexScreen.setScreen(ScreenType.CUSTOMIZE);
        LandadexScreen.scene.clearScene();
        LandadexScreen.mFirebaseAnalytics.logEvent("account_menu", null);

        String pendingPhone = Statistics.getPendingPhone();
        String phone = Statistics.getPhone();
        // The pending number, if any, is what is shown; otherwise the saved number.
        if (TextUtils.isEmpty(pendingPhone)) {
            pendingPhone = phone;
        }

        Sprite mainMenuBackground = new Sprite(400, 240, ResourceManager.mainMenuBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.setBackground(new SpriteBackground(mainMenuBackground));

        Sprite accountBackgroundSprite = new Sprite(400, 290, ResourceManager.settingBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(accountBackgroundSprite);

        Sprite balanceSprite = new Sprite(75, 450, ResourceManager.balanceBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        balanceSprite.setScale(0.45f);
        LandadexScreen.scene.attachChild(balanceSprite);


        Text balText = new Text(75, 450, ResourceManager.whiteFontSmall, "BAL: UGX " + Utils.getFormattedPrice(Statistics.getBalance()), LandadexScreen.vertexBufferObjectManager);
        balText.setScale(0.8f);
        LandadexScreen.scene.attachChild(balText);

        nicknameText = new Text(398, 348, ResourceManager.whiteFontSmall, Statistics.getNickname(), LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                switch (touchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);
                        LandadexScreen.gs.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNicknameEditor();
                            }
                        });
                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(nicknameText);
        LandadexScreen.scene.registerTouchArea(nicknameText);

        // A fixed placeholder is shown when no number exists; tapping it opens the phone dialog
        // without returning to the account menu.
        String pText = TextUtils.isEmpty(pendingPhone) ? "000000000000" : Utils.formatPhoneNumber(pendingPhone);
        phoneText = new Text(398, 240, ResourceManager.whiteFontSmall, pText, 15, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                switch (touchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);
                        LandadexScreen.gs.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CommonGameFunctions.showPhoneDialog(false);
                            }
                        });
                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(phoneText);
        LandadexScreen.scene.registerTouchArea(phoneText);

        // The statement button appears only when the "show_statement_button" pref is true.
        if (Prefs.getBoolean("show_statement_button", false)) {
            Sprite statementButton = new Sprite(680, 420, ResourceManager.statementButtonTextureRegion, LandadexScreen.vertexBufferObjectManager) {
                @Override
                public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                    switch (touchEvent.getAction()) {
                        case TouchEvent.ACTION_DOWN:
                            setAlpha(0.5f);
                            break;
                        case TouchEvent.ACTION_UP:
                            LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                            setAlpha(1);
                            showAccountStatementScreen();
                            break;
                    }
                    return true;
                }
            };
            LandadexScreen.scene.attachChild(statementButton);
            LandadexScreen.scene.registerTouchArea(statementButton);
        }
        // Six avatars in two rows of three (x 300, 400, 500 at y 150 and 60). Each tag set after
        // creation is the number saveAvatarSelection stores, and every tap also re-registers with
        // the server.
        Sprite avatarSprite1 = new Sprite(300, 150, ResourceManager.avatarTextureRegion1, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                switch (touchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);
                        saveAvatarSelection(this, true);

                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(avatarSprite1);
        avatarSprite1.setScale(0.75f);
        avatarSprite1.setTag(1);
        LandadexScreen.scene.registerTouchArea(avatarSprite1);

        Sprite avatarSprite2 = new Sprite(400, 150, ResourceManager.avatarTextureRegion2, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                switch (touchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);
                        saveAvatarSelection(this, true);

                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(avatarSprite2);
        avatarSprite2.setScale(0.75f);
        avatarSprite2.setTag(2);
        LandadexScreen.scene.registerTouchArea(avatarSprite2);

        Sprite avatarSprite3 = new Sprite(500, 150, ResourceManager.avatarTextureRegion3, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                switch (touchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);
                        saveAvatarSelection(this, true);

                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(avatarSprite3);
        avatarSprite3.setScale(0.75f);
        avatarSprite3.setTag(3);
        LandadexScreen.scene.registerTouchArea(avatarSprite3);

        Sprite avatarSprite4 = new Sprite(300, 60, ResourceManager.avatarTextureRegion4, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                switch (touchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);
                        saveAvatarSelection(this, true);

                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(avatarSprite4);
        avatarSprite4.setScale(0.75f);
        avatarSprite4.setTag(4);
        LandadexScreen.scene.registerTouchArea(avatarSprite4);

        Sprite avatarSprite5 = new Sprite(400, 60, ResourceManager.avatarTextureRegion5, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                switch (touchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);
                        saveAvatarSelection(this, true);

                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(avatarSprite5);
        avatarSprite5.setScale(0.75f);
        avatarSprite5.setTag(5);
        LandadexScreen.scene.registerTouchArea(avatarSprite5);

        Sprite avatarSprite6 = new Sprite(500, 60, ResourceManager.avatarTextureRegion6, LandadexScreen.vertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                switch (touchEvent.getAction()) {
                    case TouchEvent.ACTION_DOWN:
                        setAlpha(0.5f);
                        break;
                    case TouchEvent.ACTION_UP:
                        LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                        setAlpha(1);
                        saveAvatarSelection(this, true);

                        break;
                }
                return true;
            }
        };
        LandadexScreen.scene.attachChild(avatarSprite6);
        avatarSprite6.setScale(0.75f);
        avatarSprite6.setTag(6);
        LandadexScreen.scene.registerTouchArea(avatarSprite6);

        // Created at the centre and immediately slid to the saved avatar by the call below.
        tick = new Sprite(400, 240, ResourceManager.tickTextureRegion, LandadexScreen.vertexBufferObjectManager);
        tick.setScale(0.5f);
        LandadexScreen.scene.attachChild(tick);

        Sprite selectedAvatar = avatarSprite1;

        // A saved avatar outside 1 to 6 leaves the tick on avatar 1.
        switch (Statistics.getAvatar()) {
            case 1:
                selectedAvatar = avatarSprite1;
                break;
            case 2:
                selectedAvatar = avatarSprite2;
                break;
            case 3:
                selectedAvatar = avatarSprite3;
                break;
            case 4:
                selectedAvatar = avatarSprite4;
                break;
            case 5:
                selectedAvatar = avatarSprite5;
                break;
            case 6:
                selectedAvatar = avatarSprite6;
                break;
        }
        // false skips the server call, since nothing changed; the saved value is rewritten with
        // the same number.
        saveAvatarSelection(selectedAvatar, false);

        Text versionText = new Text(10, 80, ResourceManager.leaderBoardListFont, "Version: " + Utils.getVersionCode(LandadexScreen.gs), LandadexScreen.vertexBufferObjectManager);
        versionText.setAnchorCenterX(0);
        LandadexScreen.scene.attachChild(versionText);

        Text accountNumberText = new Text(10, 50, ResourceManager.leaderBoardListFont, "ACCOUNT ID: " + Statistics.getReferralCode(), LandadexScreen.vertexBufferObjectManager);
        accountNumberText.setAnchorCenterX(0);
        LandadexScreen.scene.attachChild(accountNumberText);

        String bonusPeriod = Prefs.getString("bonus_period", "This Week");
        ITextureRegion bonusTextureRegion = bonusPeriod.equalsIgnoreCase("Today") ? ResourceManager.dailyBonusesTextureRegion : ResourceManager.bonusesTextureRegion;
        Sprite bonusSprite = new Sprite(680, 310, bonusTextureRegion, LandadexScreen.vertexBufferObjectManager);
        bonusSprite.setScale(0.6f);
        LandadexScreen.scene.attachChild(bonusSprite);

        final String link = Prefs.getString("whatsapp_group_chat_link", null);
        if (!TextUtils.isEmpty(link)) {
            Sprite whatsappGroupChatSprite = new Sprite(85, 400, ResourceManager.whatsappGroupChatTextureRegion, LandadexScreen.vertexBufferObjectManager) {
                @Override
                public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                    switch (touchEvent.getAction()) {
                        case TouchEvent.ACTION_DOWN:
                            setAlpha(0.5f);
                            break;
                        case TouchEvent.ACTION_UP:
                            LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                            setAlpha(1);
                            openWhatsappLink(link);
                            break;
                    }
                    return true;
                }
            };
            whatsappGroupChatSprite.setScale(0.45f);
            LandadexScreen.scene.attachChild(whatsappGroupChatSprite);
            LandadexScreen.scene.registerTouchArea(whatsappGroupChatSprite);
        }

        String seasonBonusTitle = Prefs.getString("season_bonus_title", null);
        String seasonBonusSubtitle = Prefs.getString("season_bonus_subtitle", null);
        String seasonBonusPosition = Prefs.getString("season_bonus_position", null);

        // Season lines are drawn only when title, subtitle and position are all stored and
        // non-empty.
        if (!TextUtils.isEmpty(seasonBonusTitle) && !TextUtils.isEmpty(seasonBonusSubtitle) && !TextUtils.isEmpty(seasonBonusPosition)) {
            Text seasonTitleText = new Text(10, 200, ResourceManager.white24, seasonBonusTitle, LandadexScreen.vertexBufferObjectManager);
            seasonTitleText.setAnchorCenterX(0);
            seasonTitleText.setScale(0.6f);
            LandadexScreen.scene.attachChild(seasonTitleText);

            Text seasonPositionText = new Text(10, 175, ResourceManager.white24, "Position: " + seasonBonusPosition, LandadexScreen.vertexBufferObjectManager);
            seasonPositionText.setAnchorCenterX(0);
            seasonPositionText.setScale(0.5f);
            seasonPositionText.setAlpha(0.8f);
            LandadexScreen.scene.attachChild(seasonPositionText);

            Text seasonSubtitleText = new Text(10, 155, ResourceManager.white24, seasonBonusSubtitle, LandadexScreen.vertexBufferObjectManager);
            seasonSubtitleText.setAnchorCenterX(0);
            seasonSubtitleText.setScale(0.3f);
            seasonSubtitleText.setAlpha(0.4f);
            LandadexScreen.scene.attachChild(seasonSubtitleText);
        }

        showPosition();
    }

    /**
     * Shows a one-time tip box unless "tip_shown_" + tag is already set. A non-empty ifShown
     * chains tips: this one appears only after that other tip has been dismissed. Any current tip
     * is replaced, which marks it seen. Tapping either the box or its text removes it. Errors are
     * only logged.
     */
    public static void showTip(String message, int x, int y, int width, int height, String tag, String ifShown) {
        try {
            //check tag if show
            if (Prefs.getBoolean("tip_shown_" + tag, false)) {
                return;
            }

            if (!TextUtils.isEmpty(ifShown)) {
                if (!Prefs.getBoolean("tip_shown_" + ifShown, false)) {
                    return;
                }
            }
            removeTip();
            tipSprite = new TagSprite(x, y, width, height, ResourceManager.tipBackgroundTextureRegion) {
                @Override
                public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                    switch (touchEvent.getAction()) {
                        case TouchEvent.ACTION_DOWN:
                            setAlpha(0.5f);
                            break;
                        case TouchEvent.ACTION_UP:
                            LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                            setAlpha(1);
                            removeTip();
                            break;
                    }
                    return true;
                }
            };
            LandadexScreen.scene.attachChild(tipSprite);
            LandadexScreen.scene.registerTouchArea(tipSprite);
            // Local coordinates inside the box: for 280x100 the text is centred at (140, 40) and
            // wraps at 220 px.
            Text text = new Text(width / 2, (height / 2) - 10, ResourceManager.whiteFontSmall, message, new TextOptions(AutoWrap.WORDS, width - 60, HorizontalAlign.LEFT, 0), LandadexScreen.vertexBufferObjectManager) {
                @Override
                public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                    switch (touchEvent.getAction()) {
                        case TouchEvent.ACTION_DOWN:
                            setAlpha(0.5f);
                            break;
                        case TouchEvent.ACTION_UP:
                            LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                            setAlpha(1);
                            removeTip();
                            break;
                    }
                    return true;
                }
            };
            tipSprite.attachChild(text);
            LandadexScreen.scene.registerTouchArea(text);
            // removeTip reads this tag as the Prefs key to set true.
            tipSprite.setTag("tip_shown_" + tag);
        } catch (Exception e) {
            Utils.logE("Error showing tip -> " + e.getMessage());

        }
    }

    /**
     * Shows the update screen. With a downloaded file it offers an install button and replaces the
     * message with a fixed prompt. Without one but with a link, it starts or reuses the download
     * and shows a polling percentage. The message is drawn only when non-empty.
     * updateDownloadStatus calls back in here with the finished file and nulls for the rest.
     */
    public static void showUpdateDownloadScreen(File apkFile, String updateMessage, String apkLink, int versionCode) {
        String message = updateMessage;
        Utils.logE("showUpdateDownloadScreen()");
        LandadexScreen.setScreen(ScreenType.UPDATE_DOWNLOAD);

        LandadexScreen.scene.clearScene();

        Sprite mainMenuBackground = new Sprite(400, 240, ResourceManager.mainMenuBackgroundTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.setBackground(new SpriteBackground(mainMenuBackground));
        if (apkFile != null) {
            Sprite updateSprite = new Sprite(400, 200, ResourceManager.updateButtonTextureRegion, LandadexScreen.vertexBufferObjectManager) {
                @Override
                public boolean onAreaTouched(TouchEvent touchEvent, float v, float v2) {
                    switch (touchEvent.getAction()) {
                        case TouchEvent.ACTION_DOWN:
                            setAlpha(0.5f);
                            break;
                        case TouchEvent.ACTION_UP:
                            Utils.logE("Opening file");
                            LandadexScreen.playSound(ResourceManager.menuSelectionSound);
                            setAlpha(1);
                            installFile(apkFile);
                            break;
                    }
                    return true;
                }
            };
            LandadexScreen.scene.attachChild(updateSprite);
            LandadexScreen.scene.registerTouchArea(updateSprite);
            message = "A new version of Landadex is ready to install. Please click the button to continue";
        } else if (!TextUtils.isEmpty(apkLink)) {
            // downloadFile may skip enqueueing, for example when this version is already
            // downloading; the status poller then follows the saved download id.
            downloadFile(apkLink, versionCode);
            updateDownloadStatus();
        }
        if (!TextUtils.isEmpty(message)) {
            Text messageText = new Text(400, 300, ResourceManager.updateFont, message, LandadexScreen.vertexBufferObjectManager);
            LandadexScreen.scene.attachChild(messageText);
        }
    }

    /**
     * Polls the game list at the "refresh_game_list_interval" pref (default 5 s). Any older timer
     * is stopped first. Each tick requests the list only while the network menu is showing and the
     * activity is visible, and otherwise unregisters itself.
     */
    private static void startRefreshingGameLists() {
        Utils.log("startRefreshingGameLists()");
        stopRefreshingGameLists();
        refreshTimer = new TimerHandler((float) Prefs.getDouble("refresh_game_list_interval", 5), true, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler timerHandler) {
                if (LandadexScreen.getScreen() == ScreenType.NETWORK_MENU && LandadexScreen.isActivityVisible) {
                    NetworkFunctions.getGameList();
                } else {
                    stopRefreshingGameLists();
                }
            }
        });
        LandadexScreen.scene.registerUpdateHandler(refreshTimer);
    }

    /**
     * Unregisters but keeps the reference; a later start replaces it.
     */
    public static void stopRefreshingGameLists() {
        Utils.log("stopRefreshingGameLists()");
        if (refreshTimer != null) {
            LandadexScreen.scene.unregisterUpdateHandler(refreshTimer);
        }
    }

    /**
     * With change true, flips chatEnabled, saves it under "chat_enabled" and shows a message. In
     * every case it then syncs the on/off icons.
     */
    private static void toggleChat(boolean change) {
        Utils.log("toggleChat()");
        if (change) {
            Prefs.putBoolean("chat_enabled", (GameFunctions.chatEnabled = !GameFunctions.chatEnabled));
            MainMenuFunctions.showMessage(GameFunctions.chatEnabled ? "Chat enabled" : "Chat disabled", null);
        }
        chatOn.setVisible(GameFunctions.chatEnabled);
        chatOff.setVisible(!GameFunctions.chatEnabled);
    }

    /**
     * Polls DownloadManager once a second for the saved download id and shows progress as a
     * percentage. The text is built with room for 50 characters so it can be rewritten. Once the
     * status is successful, or the downloaded bytes reach a known total, it rebuilds the update
     * screen with the local file so the install button appears. A tick where the query finds no
     * row changes nothing.
     */
    private static void updateDownloadStatus() {
        final long downloadId = Statistics.getCurrentDownloadId();
        Utils.logE("updateDownloadStatus() -> " + downloadId);
        final DownloadManager downloadManager = (DownloadManager) LandadexScreen.gs.getSystemService(Context.DOWNLOAD_SERVICE);
        final Text percentageText = new Text(400, 240, ResourceManager.white24, "000", 50, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(percentageText);
        TimerHandler timerHandler = new TimerHandler(1, true, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler timerHandler) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(query);
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    Utils.log("Status: " + status);
                    float soFar = cursor.getFloat(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    float total = cursor.getFloat((cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                    if (status == DownloadManager.STATUS_SUCCESSFUL || (total > 0 && soFar >= total)) {

                        Utils.log("Download complete");
                        String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        try {
                            showUpdateDownloadScreen(new File(new URI(localUri)), null, null, -1);
                        } catch (Exception e) {
                            Utils.logE("Error opening downloaded file -> " + e.getMessage());
                        }

                    } else {
                        Utils.log(soFar + "/" + total);
                        // Example: 3145728 of 6291456 bytes gives round(0.5 * 100) = 50, shown as
                        // "50%".
                        int percentage = Math.round((soFar / total) * 100);
                        percentageText.setText(percentage + "%");
                    }
                }
                // Closed on every tick, including ticks where no row was found.
                cursor.close();
            }
        });
        LandadexScreen.scene.registerUpdateHandler(timerHandler);
    }
}
