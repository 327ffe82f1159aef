/*
 * Sets up and runs the client side of a networked two-player card game: it joins a game from a
 * server JSON message, rebuilds the scene, deals the hands and restores the cards already on the
 * table. It draws a ranking and balance display, takes the stake from the balance, and runs a
 * per-second turn countdown that passes the turn at zero. For free games (currentAmount of 0 or
 * less) it also loads interstitial and banner ads. All state is static and shared: localHand,
 * remoteHand, currentAmount, gameId, the counter sprites and the two timers. joinNetworkGame must
 * set currentAmount and gameId before calling initializeNewGame, because table art and ad loading
 * read currentAmount, and startCounter needs the countdownText and counter sprites that
 * initializeNewGame creates.
 */
package com.zendeto.landadex.ingame;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.zendeto.landadex.Card;
import com.zendeto.landadex.CardSprite;
import com.zendeto.landadex.Color;
import com.zendeto.landadex.CommonGameFunctions;
import com.zendeto.landadex.Constants;
import com.zendeto.landadex.GameScenario;
import com.zendeto.landadex.LandadexScreen;
import com.zendeto.landadex.NetworkFunctions;
import com.zendeto.landadex.ResourceManager;
import com.zendeto.landadex.ScreenType;
import com.zendeto.landadex.ServerAction;
import com.zendeto.landadex.Statistics;
import com.zendeto.landadex.TableSprite;
import com.zendeto.landadex.ThemeFunctions;
import com.zendeto.landadex.Turn;
import com.zendeto.landadex.Utils;
import com.zendeto.landadex.Value;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.util.modifier.IModifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameFunctions {
    /**
     * The four counter sprites sit at the same point (counterX, counterY); each countdown tick
     * shows at most one of them, chosen by whose turn it is and how many seconds remain.
     */
    static Sprite greenCounterSprite;
    static Sprite yellowCounterSprite;
    static Sprite redCounterSprite;
    static Sprite grayCounterSprite;
    /**
     * Created in addPosition only when the player's position is above 1, so it may still hold a
     * value from an earlier call.
     */
    static Text gamesToNextText;
    static Text countdownText;
    /**
     * Each timer is cancelled and replaced on every restart, so only the latest schedule stays
     * active.
     */
    static Timer countdownTimer;
    static Timer adHideTimer;
    /**
     * Counted down once per tick by startCounter's task; once it goes below zero, ticks stop
     * changing the display.
     */
    static int countdownSeconds;
    static float counterX = 750;
    static float counterY = 430;
    static float counterScale = .75f;
    static AnimatedSprite loadingSprite;
    /**
     * Set to a new empty list by initializeNewGame and by resetGameScenario, which startCounter
     * calls on every start.
     */
    static private ArrayList gameScenarios;
    public static LocalHand localHand;
    public static RemoteHand remoteHand;
    public static boolean chatEnabled = true;
    /**
     * The stake of the current game: 200, 500, 1000, 2000 and 5000 select different table art; any
     * value above zero turns off both kinds of ads; addPosition derives the balance deduction from
     * it.
     */
    public static int currentAmount = 200;
    public static int gameId;
    /**
     * Holds the scene point of the last ACTION_UP as "x,y", written by the scene touch listener
     * set in initializeNewGame.
     */
    public static String lastTouchPoint = "";
    public static Card pendingAskAce;
    public static int pendingAskIndex;
    public static AdView adView;
    /**
     * Non-null only from a successful load until the ad is shown, dismissed or fails to show;
     * hasPendingAd reports this.
     */
    public static InterstitialAd mInterstitialAd;

    /**
     * Sends a NEW_NETWORK_GAME request for the opponent named in "nickname"; without "betAmount"
     * it uses Statistics.getCurrentGameAmount(). A missing nickname throws before anything is
     * sent, and the error is only logged.
     */
    public static void acceptGame(JSONObject o, boolean showAd) {
        Utils.log("acceptGame()");
        try {
            String opponent = o.getString("nickname");
            int amount = o.optInt("betAmount", Statistics.getCurrentGameAmount());
            JSONObject json = new JSONObject();
            json.put("serverAction", ServerAction.NEW_NETWORK_GAME);
            json.put("amount", amount);
            json.put("opponent", opponent);
            NetworkFunctions.sendMessage(json, false);
            // The waiting overlay goes up after the request is sent; joinNetworkGame later clears
            // the scene when the game starts.
            if (showAd)
                showGameWaitingScreen();
        } catch (Exception e) {
            Utils.logE("Failed to distribute network cards -> " + e.getMessage());
        }
    }

    /**
     * Duplicates are skipped by an equals-based contains check, so each scenario is held at most
     * once per game.
     */
    public static void addGameScenario(final GameScenario scenario) {
        if (!gameScenarios.contains(scenario)) {
            gameScenarios.add(scenario);
        }
    }

    /**
     * Draws the ranking and balance display, animates a rank climb, then deducts the stake. It
     * runs after the hands are dealt in joinNetworkGame.
     */
    public static void addPosition() {
        // Stays 80 unless the ranking block is shown, which sets it to 100; the balance row is
        // then drawn at positionY - 40 (40 or 60), and loadNetworkSignals gets the same value.
        int positionY = 80;
        try {
            // The position is stored as a string; a non-numeric value throws here, the catch below
            // skips the whole ranking block, and the balance and deduction still run.
            final int pos = Integer.parseInt(Prefs.getString("position", "1"));
            final int prevPos = Prefs.getInt("prev_position", 1);
            Utils.log("Previous position: " + prevPos + " | POS: " + pos);
            final String gamesToNext = Prefs.getString("games_to_next", "N/A");
            final String gamesFromBehind = Prefs.getString("games_from_behind", "N/A");
            final int topPositionsGap = Prefs.getInt("show_position_threshold", 50);
            // Ranking appears only in staked games where the position is within the threshold; a
            // threshold of 0 or less hides it.
            if (currentAmount > 0 && topPositionsGap > 0 && pos <= topPositionsGap) {
                String period = Prefs.getString("bonus_period", "This Week");

                Text positionPeriod = new Text(15, 30, ThemeFunctions.theme.themeFont, "POS. " + period + ": " + Utils.getFormattedPrice(pos), LandadexScreen.vertexBufferObjectManager);
                positionPeriod.setScale(.28f);
                positionPeriod.setAnchorCenterX(0);
                LandadexScreen.scene.attachChild(positionPeriod);

                final Text positionText = new Text(720, 330, ResourceManager.white40BoldTransparent, Utils.getFormattedPrice(pos), LandadexScreen.vertexBufferObjectManager);
                LandadexScreen.scene.attachChild(positionText);

                // Placed to the left of the large number (720 minus half its width minus 10) with
                // its right edge anchored, so longer text grows leftward; the gamesToNext text
                // mirrors this on the right.
                final Text positionTextFromBehind = new Text(720 - (positionText.getWidth() / 2) - 10, 330, ResourceManager.white16BoldTransparent, gamesFromBehind, LandadexScreen.vertexBufferObjectManager);
                positionTextFromBehind.setAnchorCenterX(1);
                LandadexScreen.scene.attachChild(positionTextFromBehind);

                if (pos > 1) {
                    gamesToNextText = new Text(720 + (positionText.getWidth() / 2) + 10, 330, ResourceManager.white16BoldTransparent, gamesToNext, LandadexScreen.vertexBufferObjectManager);
                    gamesToNextText.setAnchorCenterX(0);
                    LandadexScreen.scene.attachChild(gamesToNextText);
                }

                positionY = 100;
                // A lower number is a better rank, so this branch runs only when the player has
                // climbed since the last time it was saved.
                if (pos < prevPos) {
                    // The real texts stay hidden until the animated copy lands on them in
                    // onModifierFinished.
                    positionText.setVisible(false);
                    positionTextFromBehind.setVisible(false);
                    if (pos > 1 && gamesToNextText != null)
                        gamesToNextText.setVisible(false);

                    Utils.logE("Showing animated position");
                    final Text animatedPos = new Text(400, 240, ResourceManager.white40BoldTransparent, Utils.getFormattedPrice(prevPos), LandadexScreen.vertexBufferObjectManager);
                    animatedPos.setScale(2.0f);
                    LandadexScreen.scene.attachChild(animatedPos);

                    // A plain thread does the sleeps so the game loop is not blocked; text changes
                    // go to the UI thread and the modifier is registered on the update thread.
                    new Thread(() -> {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }

                        LandadexScreen.gs.runOnUiThread(() -> {
                            LandadexScreen.playSound(ResourceManager.bonusSound);
                        });

                        // Example: prevPos 4, pos 1 gives gap 3, step 1, delay 250, so the text
                        // shows 3, 2, 1 at 250 ms intervals. A gap above 20 counts in steps of 10
                        // every 100 ms.
                        int gap = prevPos - pos;
                        int step = 1;
                        int delay = 250;
                        if (gap > 20) {
                            delay = 100;
                            step = 10;
                        }
                        for (int i = 1; i <= gap; i += step) {
                            try {
                                Thread.sleep(delay);
                            } catch (Exception e) {
                            }

                            // Copied into a local that is not reassigned so the lambda can capture
                            // the current value of i.
                            int counter = i;
                            LandadexScreen.gs.runOnUiThread(() -> {
                                animatedPos.setText(Integer.toString(prevPos - counter));
                            });
                        }

                        // Flies the copy from the centre to 720,330, where positionText sits,
                        // while the parallel ScaleModifier shrinks it from 2.4 to 1 over the same
                        // 0.5 s.
                        MoveModifier moveModifier = new MoveModifier(0.5f, animatedPos.getX(), animatedPos.getY(), 720, 330, new IEntityModifier.IEntityModifierListener() {
                            @Override
                            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
                            }

                            @Override
                            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                                LandadexScreen.scene.removeEntity(animatedPos);
                                positionText.setVisible(true);
                                positionTextFromBehind.setVisible(true);
                                if (pos > 1 && gamesToNextText != null)
                                    gamesToNextText.setVisible(true);
                            }
                        });
                        ScaleModifier scaleModifier = new ScaleModifier(0.5f, 2.4f, 1.0f);
                        ParallelEntityModifier parallelEntityModifier = new ParallelEntityModifier(moveModifier, scaleModifier);
                        LandadexScreen.gs.runOnUpdateThread(() -> animatedPos.registerEntityModifier(parallelEntityModifier));
                    }).start();
                }
                // Saved whenever the ranking is shown, so the next game compares against this
                // position; it is not saved when the block is skipped or throws.
                Prefs.putInt("prev_position", pos);
            }
        } catch (Exception e) {
            Utils.logE("Error showing position animation -> " + e.getMessage());
        }

        ThemeFunctions.theme.balanceBackground.setAnchorCenterX(0);
        ThemeFunctions.theme.balanceBackground.setScale(0.3f, 0.35f);
        ThemeFunctions.theme.balanceBackground.setY(positionY - 40);
        LandadexScreen.scene.attachChild(ThemeFunctions.theme.balanceBackground);

        // The balance is read before the deduction below, so the display shows the amount before
        // the stake is taken.
        Text t = new Text(25, positionY - 40, ResourceManager.whiteFontSmall, "Bal: " + Utils.getFormattedPrice(Statistics.getBalance()), LandadexScreen.vertexBufferObjectManager);
        t.setScale(0.65f);
        t.setAnchorCenterX(0);
        LandadexScreen.scene.attachChild(t);

        CommonGameFunctions.loadNetworkSignals(positionY);

        // Runs on every path, including after a ranking error, so the stake is taken once per
        // call.
        int amount2Deduct = Utils.getRequiredBalance(currentAmount);
        Statistics.saveBalance(Statistics.getBalance() - amount2Deduct);
    }

    public static ArrayList<GameScenario> getScenarios() {
        return gameScenarios;
    }

    public static boolean hasPendingAd() {
        return mInterstitialAd != null;
    }

    /**
     * Clears the scene and per-game state, creates both hands, the counter sprites, the countdown
     * text and the touch listener, then starts loading ads. Card, table and turn setup must come
     * after this.
     */
    public static void initializeNewGame(JSONObject gameObject) {
        NetworkFunctions.log("info", "initializeNewGame() -> " + NetworkFunctions.getOpponent() + " : " + Utils.getVersionCode(LandadexScreen.gs));
        LandadexScreen.setScreen(ScreenType.INGAME);
        // Falls back to avatar 1 when the message has no "avatar".
        int avatar = 1;
        try {
            avatar = gameObject.getInt("avatar");
        } catch (JSONException e) {
        }

        LandadexScreen.scene.clearScene();
        LandadexScreen.scene.setBackground(new SpriteBackground(ThemeFunctions.theme.background));

        // Table art is drawn only for the theme with id -1. Example: 500 uses the streets table at
        // scale 1, 2000 uses kololo at the default 0.8, and an amount not listed keeps layisi at
        // 0.8.
        if (ThemeFunctions.theme.getId() == -1) {
            ITextureRegion region = ResourceManager.layisiTableTextureRegion;
            float scale = .8f;
            switch (currentAmount) {
                case 200:
                    break;
                case 500:
                    region = ResourceManager.streetsTableTextureRegion;
                    scale = 1f;
                    break;
                case 1000:
                    region = ResourceManager.somethingTableTextureRegion;
                    scale = 1f;
                    break;
                case 2000:
                    region = ResourceManager.kololoTableTextureRegion;
                    break;
                case 5000:
                    region = ResourceManager.abageziTableTextureRegion;
                    scale = 1f;
                    break;
            }
            Sprite tableBackground = new Sprite(400, 240, region, LandadexScreen.vertexBufferObjectManager);
            tableBackground.setScale(scale);
            LandadexScreen.scene.attachChild(tableBackground);
        }

        LandadexScreen.gameOver = false;

        // Cleared so a colour or value named in the previous game does not carry over;
        // joinNetworkGame restores them from the message afterwards.
        LandadexScreen.colorOnTable = null;
        LandadexScreen.valueOnTable = null;
        ThemeFunctions.theme.lastUsed = System.currentTimeMillis();
        ThemeFunctions.theme.save();
        ThemeFunctions.theme.loadCardBacks();
        ResourceManager.loadCardFronts();

        NetworkFunctions.pendingGamePlayBatch = new ArrayList<>();
        gameScenarios = new ArrayList<>();

        localHand = new LocalHand();
        // The local hand sits low on the 480-high scene and the remote hand high; only the local
        // cards are shown face up.
        localHand.y = 70;
        localHand.isLocal = true;
        localHand.showCards = true;

        remoteHand = new RemoteHand();
        remoteHand.y = 410;
        remoteHand.isLocal = false;
        remoteHand.showCards = false;

        chatEnabled = true;
        CommonGameFunctions.cardsOnTable = new ArrayList<>();

        //load environment
        CommonGameFunctions.loadPackage();
        CommonGameFunctions.loadAskers(true);
        CommonGameFunctions.addOpponentAvatar(avatar);

        //turn counter sprites, one per colour
        grayCounterSprite = new Sprite(counterX, counterY, ResourceManager.grayCounterTextureRegion, LandadexScreen.vertexBufferObjectManager);
        grayCounterSprite.setScale(counterScale);
        LandadexScreen.scene.attachChild(grayCounterSprite);
        redCounterSprite = new Sprite(counterX, counterY, ResourceManager.redCounterTextureRegion, LandadexScreen.vertexBufferObjectManager);
        redCounterSprite.setScale(counterScale);
        LandadexScreen.scene.attachChild(redCounterSprite);
        yellowCounterSprite = new Sprite(counterX, counterY, ResourceManager.yellowCounterTextureRegion, LandadexScreen.vertexBufferObjectManager);
        yellowCounterSprite.setScale(counterScale);
        LandadexScreen.scene.attachChild(yellowCounterSprite);
        greenCounterSprite = new Sprite(counterX, counterY, ResourceManager.greenCounterTextureRegion, LandadexScreen.vertexBufferObjectManager);
        greenCounterSprite.setScale(counterScale);
        LandadexScreen.scene.attachChild(greenCounterSprite);

        // Starts out showing the configured timeout, until the first tick writes the real count.
        countdownText = new Text(counterX, counterY, ResourceManager.white24, Integer.toString(Prefs.getInt("timeout_threshold", 30)), LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(countdownText);

        // Consumes only ACTION_UP, recording the point and hiding emojis; other actions return
        // false and pass on.
        LandadexScreen.scene.setOnSceneTouchListener((pScene, pSceneTouchEvent) -> {
            if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
                lastTouchPoint = pSceneTouchEvent.getX() + "," + pSceneTouchEvent.getY();
                CommonGameFunctions.hideEmojies();
                return true;
            }
            return false;
        });
        // Both loaders return at once for staked games, so only free games load ads.
        loadAd();
        loadInGameAd();
    }

    /**
     * Returns true only if the game was joined and fully set up; it returns false if the activity
     * is hidden, a game is already running, or a required JSON field is missing.
     */
    public static boolean joinNetworkGame(JSONObject o) {
        if (!LandadexScreen.isActivityVisible) {
            NetworkFunctions.log("warning", "Not joining game -> activity not visible");
            return false;
        }

        String opponent = o.optString("opponent", "");
        //check to see if we're in game
        if (LandadexScreen.getScreen() == ScreenType.INGAME) {
            //already in game, maybe a duplicate or stalled by one of the players
            if (!NetworkFunctions.getOpponent().equalsIgnoreCase(opponent)) {
                //attempting to join the game with another opponent
                NetworkFunctions.sendDeclineMessage(opponent, "ingame_with_another");
            }
            NetworkFunctions.log("warning", "Not joining game -> already in game with another: " + NetworkFunctions.getOpponent());
            return false;
        }
        //not in game
        LandadexScreen.setScreen(ScreenType.INGAME);
        try {
            // "game_id", "amount" and "cutter" are required: getInt or getString throws, the catch
            // logs it and the method returns false. currentAmount is set before initializeNewGame
            // because that method reads it.
            setGameId(o.getInt("game_id"));
            GameFunctions.currentAmount = o.getInt("amount");
            // Keeps the current opponent when the message has none.
            NetworkFunctions.setOpponent(o.optString("opponent", NetworkFunctions.getOpponent()));
            NetworkFunctions.log("info", "Joining game -> " + NetworkFunctions.getOpponent());
            initializeNewGame(o);
            CommonGameFunctions.addCutter(Card.valueOf(o.getString("cutter")));
            CommonGameFunctions.addDeck();
            CommonGameFunctions.addTable();
            CommonGameFunctions.loadChatElements();
            CommonGameFunctions.distributeNetworkCards(localHand, remoteHand, o);

            // Run after dealing, so the ranking display sits above the cards and the stake is
            // deducted once the game is set up.
            addPosition();

            String color = o.optString("color", null);
            String value = o.optString("value", null);
            // An empty string counts as no colour or value, the same as an absent key.
            if (color != null && !color.equals(""))
                LandadexScreen.colorOnTable = Color.valueOf(color);
            if (value != null && !value.equals(""))
                LandadexScreen.valueOnTable = Value.valueOf(value);

            // A colour on the table with no value means a colour has been asked for, so the askers
            // for it are shown.
            if (LandadexScreen.valueOnTable == null && LandadexScreen.colorOnTable != null)
                CommonGameFunctions.showAskers(LandadexScreen.colorOnTable, false);

            //restore cards already on the table
            Card card;
            CardSprite sprite;
            // Cards are restored in array order; each gets a higher z-index than the last, so
            // later cards lie on top, each at a random angle.
            if (o.has("table")) {
                JSONArray tableCards = o.getJSONArray("table");
                for (int j = 0; j < tableCards.length(); j++) {
                    card = Card.valueOf(tableCards.getString(j));
                    card.show = true;
                    sprite = CommonGameFunctions.getCardSprite(card, Constants.TABLE_X, Constants.TABLE_Y);
                    sprite.setVisible(true);
                    sprite.attach();
                    card.isOnTable = true;
                    CommonGameFunctions.cardsOnTable.add(sprite);
                    sprite.setScale(1);
                    sprite.animate(Constants.TABLE_X, Constants.TABLE_Y, (int) (Math.random() * 360), 1, 0.5f, 20);
                    sprite.setZIndex(++LandadexScreen.scene.highestZ);
                    LandadexScreen.scene.sortChildren();
                }
            }
            localHand.pendingMissiles = o.optInt("missiles", 0);
            // The turn is ours only when "turn" matches our nickname, ignoring case; anything
            // else, including an empty value, gives the turn to the remote player.
            LandadexScreen.toggleTurn((o.optString("turn", "").equalsIgnoreCase(Statistics.getNickname())) ? Turn.MYTURN : Turn.REMOTEPLAYER, false, false);
            // A timer of 0 or a missing one makes startCounter use the configured timeout.
            startCounter(o.optInt("timer", 0));
            return true;
        } catch (JSONException e) {
            Utils.logE("Error joining network game: " + e.getMessage(), true);
            return false;
        }
    }

    /**
     * Loads an interstitial only for free games, and only once ad_free_games has reached
     * ad_interval. Example: with an interval of 3, counts 0 to 2 return early and 3 starts a load.
     */
    private static void loadAd() {
        Utils.log("loadAd()");
        // Cleared first so hasPendingAd reports false until the new load succeeds.
        mInterstitialAd = null;
        if (currentAmount > 0)
            return;
        int adInterval = Prefs.getInt("ad_interval", Constants.AD_INTERVAL_DEFAULT);
        int freeGames = Prefs.getInt("ad_free_games", 0);
        if (freeGames < adInterval)
            return;
        // The load runs on the Android UI thread; the callbacks only set or clear mInterstitialAd
        // and log.
        LandadexScreen.gs.runOnUiThread(() -> {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(LandadexScreen.gs, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Handle the error
                    mInterstitialAd = null;
                    Utils.logE("onAdFailedToLoad() -> " + loadAdError.getMessage());
                }

                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    mInterstitialAd = interstitialAd;
                    Utils.log("onAdLoaded()");
                }
            });
        });
    }

    /**
     * Creates a banner for free games when the preference allows it and returns it, or returns
     * null. The banner shows itself through showInGameAd once it loads.
     */
    public static AdView loadInGameAd() {
        if (currentAmount > 0)
            return null;

        boolean adsEnabled = Prefs.getBoolean("in_game_ads_enabled", true);
        if (!adsEnabled)
            return null;

        adView = new AdView(LandadexScreen.gs);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Placed at the top with a 16-pixel bottom margin once the banner has content.
                showInGameAd(0, 16, Gravity.TOP);
            }
        });
        LandadexScreen.gs.runOnUiThread(() -> {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        });
        return adView;
    }

    public static void resetGameScenario() {
        gameScenarios = new ArrayList<>();
    }

    /**
     * An id of 0 means no game, so the game metadata update is skipped.
     */
    public static void setGameId(int id) {
        NetworkFunctions.log("info", "setGameId() -> " + id);
        gameId = id;
        if (gameId != 0)
            NetworkFunctions.updateGameMeta();
    }

    /**
     * Shows the loaded interstitial, or does nothing if none is loaded. When it is dismissed or
     * fails to show, it either sends a new game request to the current opponent at currentAmount
     * (acceptGame true) or opens the online players list.
     */
    public static void showAd(boolean acceptGame) {
        if (mInterstitialAd == null)
            return;

        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
                Prefs.putInt("ad_free_games", 0);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                mInterstitialAd = null;

                if (acceptGame)
                    NetworkFunctions.sendGameRequest(NetworkFunctions.getOpponent(), currentAmount, false);
                else
                    CommonGameFunctions.showOnlinePlayersScreen(Statistics.getCurrentGameAmount());
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                Utils.logE("onAdFailedToShowFullScreenContent()");
                // Don't forget to set the ad reference to null so you
                // don't show the ad a second time.
                mInterstitialAd = null;

                if (acceptGame)
                    NetworkFunctions.sendGameRequest(NetworkFunctions.getOpponent(), currentAmount, false);
                else
                    CommonGameFunctions.showOnlinePlayersScreen(Statistics.getCurrentGameAmount());
            }

            @Override
            public void onAdImpression() {
                // Called when an impression is recorded for an ad.
                Prefs.putInt("ad_free_games", 0);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                // Make sure to set your reference to null so you don't
                // show it a second time.
                mInterstitialAd = null;
                Prefs.putInt("ad_free_games", 0);
            }
        });
        mInterstitialAd.show(LandadexScreen.gs);
    }

    /**
     * Covers the 800x480 scene with an overlay child scene and a looping loading animation. The
     * parent scene still draws but gets no updates or touches while the child is set.
     */
    public static void showGameWaitingScreen() {
        LandadexScreen.setScreen(ScreenType.GAME_WAITING);
        LandadexScreen.scene.clearChildScene();

        LandadexScreen.pauseScene = new Scene();
        // Touch goes back to front, so the topmost entity is checked first.
        LandadexScreen.pauseScene.setOnAreaTouchTraversalBackToFront();
        LandadexScreen.pauseScene.setBackgroundEnabled(false);

        Sprite s = new Sprite(400, 240, 800, 480, ResourceManager.accountOverlayTextureRegion, LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.pauseScene.attachChild(s);
        LandadexScreen.scene.setChildScene(LandadexScreen.pauseScene, false, true, true);

        loadingSprite = new AnimatedSprite(400, 240, 100, 30, ResourceManager.loadingTextureRegion, LandadexScreen.getInstance().getVertexBufferObjectManager());
        LandadexScreen.pauseScene.attachChild(loadingSprite);
        loadingSprite.setFlippedHorizontal(true);
        loadingSprite.animate(Constants.LOADING_ANIMATION);
    }

    /**
     * Adds the banner to the frame container and shrinks the remote hand to make room, then
     * restores it after in_game_ad_timeout seconds (default 30, or 30000 ms). It needs adView from
     * loadInGameAd.
     */
    public static void showInGameAd(int top, int bottom, int gravity) {
        if (currentAmount > 0)
            return;

        boolean adsEnabled = Prefs.getBoolean("in_game_ads_enabled", true);
        if (!adsEnabled)
            return;

        int timeout = Prefs.getInt("in_game_ad_timeout", 30);
        Utils.log("showAds()");
        LandadexScreen.gs.runOnUiThread(() -> {
            // The given vertical gravity is combined with horizontal centring; the left and right
            // margins are fixed at 16.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity | Gravity.CENTER_HORIZONTAL);
            layoutParams.setMargins(16, top, 16, bottom);
            adView.setLayoutParams(layoutParams);
            LandadexScreen.frameContainer.addView(adView, layoutParams);
            remoteHand.updateCardSize(0.6f, -50);
        });

        // Cancelling the old timer means only the newest schedule removes the banner and restores
        // the hand size.
        if (adHideTimer != null)
            adHideTimer.cancel();
        adHideTimer = new Timer();
        adHideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LandadexScreen.scene.removeAdView();
                remoteHand.updateCardSize(1, 50);
            }
        }, timeout * 1000);
    }

    /**
     * Uses the configured timeout instead of a server value.
     */
    public static void startCounter() {
        startCounter(0);
    }

    /**
     * Starts the turn countdown, but only while the screen is INGAME. Example: timeout 30 gives 25
     * on our turn and 35 on the opponent's; an explicit 20 gives 15 or 25.
     */
    public static void startCounter(int secondsToGo) {
        if (LandadexScreen.getScreen() != ScreenType.INGAME)
            return;

        countdownSeconds = (secondsToGo == 0) ? Prefs.getInt("timeout_threshold", 30) : secondsToGo;
        countdownSeconds = (LandadexScreen.turn == Turn.MYTURN) ? countdownSeconds - 5 : countdownSeconds + 5;
        Utils.log("startCounter() -> " + LandadexScreen.turn + " : " + countdownSeconds);

        // The number is drawn at full size on our turn and at half size on the opponent's.
        countdownText.setScale((LandadexScreen.turn == Turn.MYTURN) ? 1 : 0.5f);

        if (countdownTimer != null)
            countdownTimer.cancel();
        countdownTimer = new Timer();
        // The first tick fires at once and then every 1000 ms on the Timer's own thread.
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (LandadexScreen.getScreen() != ScreenType.INGAME)
                    return;

                if (countdownSeconds < 0)
                    return;

                // At zero on our turn: if the game is running and nothing is pending, the turn
                // passes to the remote player and the tick returns before updating the display;
                // otherwise the last touched card gets a simulated ACTION_UP.
                if (countdownSeconds == 0 && LandadexScreen.turn == Turn.MYTURN) {
                    NetworkFunctions.log("warning", "Timer out");
                    LandadexScreen.vibratePhone(1000);
                    if (!LandadexScreen.gameOver && LandadexScreen.getScreen() == ScreenType.INGAME && (!localHand.hasPendingPlay && !localHand.hasPendingAsk)) {
                        //in game, check to see if we have pending move(s) or ask(s)
                        Utils.logE("Manual switch turn");
                        NetworkFunctions.log("info", "Manual switch turn");
                        LandadexScreen.toggleTurn(Turn.REMOTEPLAYER, true, false);
                        TableSprite.flashTable = false;
                        return;
                    } else if (LandadexScreen.lastTouchedCard != null && LandadexScreen.getScreen() == ScreenType.INGAME) {
                        Utils.logE("Manual touch event");
                        NetworkFunctions.log("warning", "Manual touch event");
                        LandadexScreen.lastTouchedCard.handleTouchEvent(TouchEvent.ACTION_UP);
                    }
                }
                countdownText.setText(Integer.toString(countdownSeconds));
                // On our turn, above 10 shows green, 6 to 10 yellow and 5 or less red; on the
                // opponent's turn only gray shows.
                redCounterSprite.setVisible(LandadexScreen.turn == Turn.MYTURN && countdownSeconds <= 5);
                yellowCounterSprite.setVisible(LandadexScreen.turn == Turn.MYTURN && countdownSeconds <= 10 && countdownSeconds > 5);
                greenCounterSprite.setVisible(LandadexScreen.turn == Turn.MYTURN && countdownSeconds > 10);
                grayCounterSprite.setVisible(LandadexScreen.turn == Turn.REMOTEPLAYER);

                // From 4 down to 0 on our turn, every tick plays the timeout sound and vibrates.
                if (countdownSeconds < 5 && LandadexScreen.turn == Turn.MYTURN) {
                    LandadexScreen.playTimeOutSound();
                    LandadexScreen.vibratePhone(500);
                }
                countdownSeconds--;
            }
        }, 0, 1000);
        CommonGameFunctions.showTip("You have 15 seconds to play", 600, 420, 240, 100, "timer_tip", "tap_on_card_to_play");

        // Scenarios are cleared each time the countdown starts, so they last one turn.
        resetGameScenario();
    }
}
