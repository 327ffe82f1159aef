/*
 * Runs the in-game side of a networked two-player card match. acceptGame sends a join request to
 * the server, and joinNetworkGame handles the server's game JSON: it checks the screen state,
 * stores the game id and bet amount, rebuilds the scene through initializeNewGame, then restores
 * the cutter, deck, table cards, colour or value on the table, and whose turn it is. startCounter
 * then runs a one-second countdown timer that updates the coloured counter sprites and, at zero on
 * the local turn, forces the game forward. All state is static and shared: the hands,
 * currentAmount, the counter sprites and timeLeft. startCounter uses the sprites and timerText
 * that initializeNewGame creates, so it is called after it.
 */
package com.landadex.champion.ingame;

import android.os.Bundle;

import com.landadex.champion.Card;
import com.landadex.champion.CardSprite;
import com.landadex.champion.Color;
import com.landadex.champion.CommonGameFunctions;
import com.landadex.champion.GameScenario;
import com.landadex.champion.LandadexScreen;
import com.landadex.champion.NetworkFunctions;
import com.landadex.champion.ResourceManager;
import com.landadex.champion.ScreenType;
import com.landadex.champion.Statistics;
import com.landadex.champion.TableSprite;
import com.landadex.champion.ThemeFunctions;
import com.landadex.champion.Turn;
import com.landadex.champion.Utils;
import com.landadex.champion.Value;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameFunctions {
    /**
     * Both hands are replaced with new instances by every initializeNewGame call, so references
     * taken from an earlier game go stale.
     */
    public static LocalHand localHand;
    public static RemoteHand remoteHand;
    /**
     * Written through setGameId, which also pushes game metadata to the server whenever the id is
     * non-zero.
     */
    public static int gameId;
    public static Card pendingAskAce;
    public static int pendingAskIndex;
    /**
     * Holds the last touch release as an "x,y" string, for example "412.5,233.0", written by the
     * scene touch listener set in initializeNewGame.
     */
    public static String lastTouchPoint = "";
    public static boolean chatEnabled = true;
    /**
     * Bet amount for the current game. joinNetworkGame overwrites it from the server's "amount"
     * before initializeNewGame, which uses it to pick the table image and the balance to deduct.
     */
    public static int currentAmount = 200;

    /**
     * Stays null until initializeNewGame or resetGameScenario creates it, so addGameScenario needs
     * one of those to have run first.
     */
    private static ArrayList gameScenarios;
    static AnimatedSprite loadingSprite;
    static Timer countdownTimer;
    static Text timerText;
    /**
     * All four counters sit at the same point, and the timer task shows at most one of them each
     * tick to colour the countdown.
     */
    static Sprite grayCounter, redCounter, yellowCounter, greenCounter;
    static float counterX = 750, counterY = 430, counterScale = .75f;
    /**
     * Seconds remaining, counted down once per second by the timer task; once it drops below zero
     * the task stops updating anything.
     */
    static int timeLeft;

    /**
     * Builds a serverAction 2 message naming the opponent and the stake. createSocket only decides
     * whether the waiting overlay is shown afterwards.
     */
    public static void acceptGame(JSONObject jsonObject, boolean createSocket) {
        Utils.log("acceptGame()");
        try {
            String nickname = jsonObject.getString("nickname");
            // If the request has no betAmount, the player's current game amount is used as the
            // stake.
            int amount = jsonObject.optInt("betAmount", Statistics.getCurrentGameAmount());

            JSONObject joinGameJson = new JSONObject();
            joinGameJson.put("serverAction", 2);
            joinGameJson.put("amount", amount);
            joinGameJson.put("opponent", nickname);
            NetworkFunctions.sendMessage(joinGameJson, false);

            if (createSocket)
                showGameWaitingScreen();
        } catch (Exception e) {
            // A missing nickname or any failure while building or sending the message lands here;
            // it is only logged, and the waiting screen is not shown.
            Utils.logE("Failed to distribute network cards -> " + e.getMessage());
        }
    }

    /**
     * Duplicates are detected with contains, which uses the scenario's equals, so adding an equal
     * scenario twice keeps a single entry.
     */
    public static void addGameScenario(GameScenario scenario) {
        if (!gameScenarios.contains(scenario))
            gameScenarios.add(scenario);
    }

    public static ArrayList<GameScenario> getScenarios() {
        return gameScenarios;
    }

    /**
     * Clears the scene and rebuilds it for a new game: table art, fresh hands and table list,
     * position banner, balance, counters and touch handling. It also deducts the stake from the
     * saved balance.
     */
    public static void initializeNewGame(JSONObject jsonObject) {
        NetworkFunctions.log("info", "initializeNewGame() -> " + NetworkFunctions.getOpponent() + " : " + Utils.getVersionCode(LandadexScreen.gs));
        LandadexScreen.setScreen(ScreenType.INGAME);
        int avatar = 1;//set default avatar
        try {
            // The avatar stays at 1 when the key is missing or is not an int, since the
            // JSONException is swallowed.
            avatar = jsonObject.getInt("avatar");
        } catch (JSONException e) {
        }
        LandadexScreen.scene.clearScene();
        LandadexScreen.scene.setBackground(new SpriteBackground(ThemeFunctions.theme.background));
        // Only the theme with id -1 draws a stake-specific table. An amount outside the five cases
        // keeps the default table at scale .8.
        if (ThemeFunctions.theme.getId() == -1) {
            float scale = .8f;
            ITextureRegion tableTextureRegion = ResourceManager.layisiTableTextureRegion;
            switch (currentAmount) {
                case 200:
                    tableTextureRegion = ResourceManager.layisiTableTextureRegion;
                    scale = .8f;
                    break;
                case 500:
                    tableTextureRegion = ResourceManager.streetsTableTextureRegion;
                    scale = 1f;
                    break;
                case 1000:
                    tableTextureRegion = ResourceManager.somethingTableTextureRegion;
                    scale = 1f;
                    break;
                case 2000:
                    tableTextureRegion = ResourceManager.kololoTableTextureRegion;
                    scale = .8f;
                    break;
                case 5000:
                    tableTextureRegion = ResourceManager.abageziTableTextureRegion;
                    scale = 1f;
                    break;
            }
            Sprite imageSprite = new Sprite(400, 240, tableTextureRegion, LandadexScreen.vertexBufferObjectManager);
            imageSprite.setScale(scale);
            LandadexScreen.scene.attachChild(imageSprite);
        }

        LandadexScreen.gameOver = false;
        LandadexScreen.colorOnTable = null;
        LandadexScreen.valueOnTable = null;
        ThemeFunctions.theme.loadCardBacks();
        ResourceManager.loadCardFronts();
        NetworkFunctions.pendingGamePlayBatch = new ArrayList<JSONObject>();
        GameFunctions.gameScenarios = new ArrayList();
        localHand = new LocalHand();
        // The local hand is drawn near the bottom (y 70) with cards face up; the remote hand is
        // near the top (y 410) with cards hidden.
        localHand.y = 70;
        localHand.isLocal = true;
        localHand.showCards = true;

        remoteHand = new RemoteHand();
        remoteHand.y = 410;
        remoteHand.isLocal = false;
        remoteHand.showCards = false;

        chatEnabled = true;
        CommonGameFunctions.cardsOnTable = new ArrayList<CardSprite>();

        // The base y for the signal icons and balance box: 80 by default, or 100 when the position
        // banner is shown, which places the balance 40 lower, at 40 or 60.
        int networkSignalsY = 80;

        try {
            // The position is stored as a string, so a non-numeric value throws and the banner is
            // skipped by the empty catch. A threshold of 0 or less turns the banner off; for
            // example, position 12 with threshold 50 shows it.
            int pos = Integer.parseInt(Prefs.getString("position", "1"));
            int thresHold = Prefs.getInt("show_position_threshold", 50);
            if (thresHold > 0 && pos <= thresHold) {
                Entity position = new Text(15, 30, ThemeFunctions.theme.themeFont,
                        "POS. " + Prefs.getString("bonus_period", "This Week") + ": " + Utils.getFormattedPrice(pos),
                        LandadexScreen.vertexBufferObjectManager);
                position.setScale(.28f);
                position.setAnchorCenterX(0);
                LandadexScreen.scene.attachChild(position);

                Entity trophySprite = new Text(770, 340, ResourceManager.white40BoldTransparent,
                        Utils.getFormattedPrice(pos), LandadexScreen.vertexBufferObjectManager);
                trophySprite.setAnchorCenterX(1);
                LandadexScreen.scene.attachChild(trophySprite);

                networkSignalsY = 100;
            }
        } catch (Exception e) {
        }

        ThemeFunctions.theme.balanceBackground.setAnchorCenterX(0);
        ThemeFunctions.theme.balanceBackground.setScale(.3f, .35f);
        ThemeFunctions.theme.balanceBackground.setY(networkSignalsY - 40);
        LandadexScreen.scene.attachChild(ThemeFunctions.theme.balanceBackground);

        // The balance text is built before the stake is deducted below, so it shows the balance as
        // it was before this game.
        Entity balanceText = new Text(25, networkSignalsY - 40, ResourceManager.whiteFontSmall,
                "Bal: " + Utils.getFormattedPrice(Statistics.getBalance()), LandadexScreen.vertexBufferObjectManager);
        balanceText.setScale(.65f);
        balanceText.setAnchorCenterX(0);
        LandadexScreen.scene.attachChild(balanceText);

        int requiredBalance = Utils.getRequiredBalance(currentAmount);
        int balance = Statistics.getBalance();
        // The stake's required balance is taken out up front when the game starts; for example, a
        // balance of 5000 with a requirement of 200 saves 4800.
        Statistics.saveBalance(balance - requiredBalance);

        CommonGameFunctions.loadPackage();
        CommonGameFunctions.loadAskers(true);
        CommonGameFunctions.loadNetworkSignals(networkSignalsY);
        CommonGameFunctions.addOpponentAvatar(avatar);

        // The counters are attached in the order gray, red, yellow, green, and timerText is
        // attached last, so the number sits over whichever counter is visible.
        grayCounter = new Sprite(counterX, counterY,
                ResourceManager.grayCounterTextureRegion,
                LandadexScreen.vertexBufferObjectManager);
        grayCounter.setScale(counterScale);
        LandadexScreen.scene.attachChild(grayCounter);

        redCounter = new Sprite(counterX, counterY,
                ResourceManager.redCounterTextureRegion,
                LandadexScreen.vertexBufferObjectManager);
        redCounter.setScale(counterScale);
        LandadexScreen.scene.attachChild(redCounter);

        yellowCounter = new Sprite(counterX, counterY,
                ResourceManager.yellowCounterTextureRegion,
                LandadexScreen.vertexBufferObjectManager);
        yellowCounter.setScale(counterScale);
        LandadexScreen.scene.attachChild(yellowCounter);

        greenCounter = new Sprite(counterX, counterY,
                ResourceManager.greenCounterTextureRegion,
                LandadexScreen.vertexBufferObjectManager);
        greenCounter.setScale(counterScale);
        LandadexScreen.scene.attachChild(greenCounter);
        // Shows the configured timeout (30 by default) until the first timer tick replaces it.
        timerText = new Text(counterX, counterY, ResourceManager.white24,
                Integer.toString(Prefs.getInt("timeout_threshold", 30)),
                LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.scene.attachChild(timerText);

        // Only a touch release is consumed: it records the point and hides the emoji panel. Every
        // other action returns false, so it passes through.
        LandadexScreen.scene.setOnSceneTouchListener((scene, touchEvent) -> {
            if (touchEvent.getAction() == TouchEvent.ACTION_UP) {
                lastTouchPoint = touchEvent.getX() + "," + touchEvent.getY();
                CommonGameFunctions.hideEmojies();
                return true;
            }

            return false;
        });
    }

    /**
     * Returns true only when the game is fully restored and the counter started. It returns false
     * when the activity is hidden, a game is already running, or the JSON lacks a required key.
     */
    public static boolean joinNetworkGame(JSONObject jsonObject) {
        if (!LandadexScreen.isActivityVisible) {
            NetworkFunctions.log("warning", "Not joining game -> activity not visible");
            return false;
        }

        String opponent = jsonObject.optString("opponent", "");
        // While already in a game, a different opponent gets a decline; a repeat request from the
        // current opponent is ignored without one. Both cases return false.
        if (LandadexScreen.getScreen() == ScreenType.INGAME) {
            if (!NetworkFunctions.getOpponent().equalsIgnoreCase(opponent))
                NetworkFunctions.sendDeclineMessage(opponent, "ingame_with_another");
            NetworkFunctions.log("warning", "Not joining game -> already in game with another: " + NetworkFunctions.getOpponent());
            return false;
        }

        if (LandadexScreen.getScreen() == ScreenType.GAME_REQUEST && NetworkFunctions.waitingThread.isAlive()) {
            // Logs how long the player waited, computed as 10 minus the remaining countdown; for
            // example, a countdown at 7 logs "3_seconds".
            int waitingTime = 10 - NetworkFunctions.countdowntime;
            Bundle bundle = new Bundle();
            bundle.putString("length", waitingTime + "_seconds");
            LandadexScreen.mFirebaseAnalytics.logEvent("waiting_time", bundle);
        }

        // The screen is set to INGAME before the JSON is read, so it stays INGAME even if a
        // missing key makes this method return false below.
        LandadexScreen.setScreen(ScreenType.INGAME);

        try {
            setGameId(jsonObject.getInt("game_id"));
            // Set before initializeNewGame, because that call picks the table image and the
            // deduction from currentAmount.
            currentAmount = jsonObject.getInt("amount");
            NetworkFunctions.setOpponent(jsonObject.optString("opponent", NetworkFunctions.getOpponent()));
            NetworkFunctions.log("info", "Joining game -> " + NetworkFunctions.getOpponent());
            GameFunctions.initializeNewGame(jsonObject);
            CommonGameFunctions.addCutter(Card.valueOf(jsonObject.getString("cutter"))); //add cutter card

            CommonGameFunctions.addDeck();
            CommonGameFunctions.addTable();
            CommonGameFunctions.loadChatElements();
            CommonGameFunctions.distributeNetworkCards(localHand, remoteHand, jsonObject);

            // optString defaults to null here, and empty strings are treated the same as absent. A
            // colour without a value on the table reopens the askers for that colour.
            String currentColor = jsonObject.optString("color", null);
            String currentValue = jsonObject.optString("value", null);
            if (currentColor != null && !currentColor.equals(""))
                LandadexScreen.colorOnTable = Color.valueOf(currentColor);
            if (currentValue != null && !currentValue.equals(""))
                LandadexScreen.valueOnTable = Value.valueOf(currentValue);
            if (LandadexScreen.valueOnTable == null && LandadexScreen.colorOnTable != null)
                CommonGameFunctions.showAskers(LandadexScreen.colorOnTable, false);

            // Restores each card already played: it is shown face up at the table centre with a
            // random rotation, and each one gets a higher z so later cards stack on top.
            if (jsonObject.has("table")) {//if there are any cards that have been played while at it
                JSONArray array = jsonObject.getJSONArray("table");
                for (int i = 0; i < array.length(); i++) {
                    Card card = Card.valueOf(array.getString(i));
                    card.show = true;
                    CardSprite cardSprite = CommonGameFunctions.getCardSprite(card, 400, 240);
                    cardSprite.setVisible(true);
                    cardSprite.attach();
                    card.isOnTable = true;
                    CommonGameFunctions.cardsOnTable.add(cardSprite);
                    cardSprite.setScale(1);
                    cardSprite.animate(400, 240, (int) (Math.random() * 360), .5f, true);
                    cardSprite.setZIndex(++LandadexScreen.scene.highestZ);
                    LandadexScreen.scene.sortChildren();
                }
            }

            localHand.pendingMissiles = jsonObject.optInt("missiles", 0);

            // The turn is local only when the "turn" name matches the player's nickname, ignoring
            // case; a missing or different name gives the turn to the remote player.
            LandadexScreen.toggleTurn((jsonObject.optString("turn", "").equalsIgnoreCase(Statistics.getNickname()) ? Turn.MYTURN
                    : Turn.REMOTEPLAYER), false, false);

            // A missing timer gives 0, which makes startCounter fall back to the configured
            // timeout.
            startCounter(jsonObject.optInt("timer", 0));
            return true;
        } catch (JSONException e) {
            Utils.logE("Error joining network game: " + e.getMessage());
        }

        return false;
    }

    public static void resetGameScenario() {
        GameFunctions.gameScenarios = new ArrayList();
    }

    /**
     * A game id of 0 is stored but skips the metadata update.
     */
    public static void setGameId(int gameId) {
        NetworkFunctions.log("info", "setGameId() -> " + gameId);
        GameFunctions.gameId = gameId;
        if (gameId != 0)
            NetworkFunctions.updateGameMeta();
    }

    /**
     * Covers the scene with a dimming overlay and a looping loading animation while a join request
     * is pending.
     */
    public static void showGameWaitingScreen() {
        LandadexScreen.setScreen(ScreenType.GAME_WAITING);
        LandadexScreen.scene.clearChildScene();
        LandadexScreen.pauseScene = new Scene();
        LandadexScreen.pauseScene.setOnAreaTouchTraversalBackToFront();
        LandadexScreen.pauseScene.setBackgroundEnabled(false);

        Sprite dialogSprite = new Sprite(400, 240, 800, 480,
                ResourceManager.accountOverlayTextureRegion,
                LandadexScreen.vertexBufferObjectManager);
        LandadexScreen.pauseScene.attachChild(dialogSprite);

        // In AndEngine's child-scene flags, false, true, true keep the game scene drawn underneath
        // but block its updates and touches while the overlay is up.
        LandadexScreen.scene.setChildScene(LandadexScreen.pauseScene, false, true, true);

        loadingSprite = new AnimatedSprite(400, 240, 100, 30,
                ResourceManager.loadingTextureRegion, LandadexScreen.getInstance().getVertexBufferObjectManager());
        LandadexScreen.pauseScene.attachChild(loadingSprite);
        loadingSprite.setFlippedHorizontal(true);
        // Advances the loading animation one frame every 100 ms.
        loadingSprite.animate(100);
    }

    public static void startCounter() {
        startCounter(0);
    }

    /**
     * Forces the remote turn so the counter starts in its gray, shortened-text state.
     */
    private static void testCounter() {
        LandadexScreen.turn = Turn.REMOTEPLAYER;
        startCounter();
    }

    /**
     * Does nothing unless the screen is INGAME. The base time comes from the server, or from the
     * timeout pref when it is 0; the local player then gets 10 seconds less and the remote player
     * 10 more. For example, 30 gives 20 on the local turn and 40 on the remote turn.
     */
    public static void startCounter(int serverTime) {
        if (LandadexScreen.getScreen() != ScreenType.INGAME)
            return;

        timeLeft = serverTime == 0 ? Prefs.getInt("timeout_threshold", 30) : serverTime;

        timeLeft = (LandadexScreen.turn == Turn.MYTURN ? (timeLeft - 10) : (timeLeft + 10));
        Utils.log("startCounter() -> " + LandadexScreen.turn + " : " + timeLeft);
        timerText.setScale(LandadexScreen.turn == Turn.MYTURN ? 1 : .5f);
        // Cancelling the old timer keeps a single countdown running, so ticks from an earlier turn
        // cannot keep decrementing timeLeft.
        if (GameFunctions.countdownTimer != null)
            GameFunctions.countdownTimer.cancel();
        GameFunctions.countdownTimer = new Timer();
        // Starts immediately and repeats every 1000 ms on the Timer's own thread, separate from
        // the thread that called startCounter.
        GameFunctions.countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (LandadexScreen.getScreen() != ScreenType.INGAME)
                    return;
                if (GameFunctions.timeLeft < 0)
                    return;
                // At zero on the local turn, with no play or ask pending, the turn is handed to
                // the remote player and the tick returns early without decrementing. The next
                // tick, now on the remote turn, shows gray and counts on. If a play or ask is
                // pending, the last touched card gets a simulated release and the tick falls
                // through.
                if (GameFunctions.timeLeft == 0 && LandadexScreen.turn == Turn.MYTURN) {
                    NetworkFunctions.log("warning", "Timer out");

                    LandadexScreen.vibratePhone(1000);

                    if (!LandadexScreen.gameOver && LandadexScreen.getScreen() == ScreenType.INGAME && !GameFunctions.localHand.hasPendingPlay && !GameFunctions.localHand.hasPendingAsk) {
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

                GameFunctions.timerText.setText(Integer.toString(GameFunctions.timeLeft));
                // Green above 10 seconds, yellow from 6 to 10, red at 5 or less, and gray on the
                // remote turn; for example, 7 seconds on the local turn shows yellow.
                GameFunctions.redCounter.setVisible(LandadexScreen.turn == Turn.MYTURN && GameFunctions.timeLeft <= 5);
                GameFunctions.yellowCounter.setVisible(LandadexScreen.turn == Turn.MYTURN && GameFunctions.timeLeft <= 10 && GameFunctions.timeLeft > 5);
                GameFunctions.greenCounter.setVisible(LandadexScreen.turn == Turn.MYTURN && GameFunctions.timeLeft > 10);
                GameFunctions.grayCounter.setVisible(LandadexScreen.turn == Turn.REMOTEPLAYER);
                // From 4 down to 0 on the local turn, every tick plays the timeout sound and
                // vibrates for 500 ms.
                if (GameFunctions.timeLeft < 5 && LandadexScreen.turn == Turn.MYTURN) {
                    LandadexScreen.playTimeOutSound();
                    LandadexScreen.vibratePhone(500);
                }
                GameFunctions.timeLeft--;
            }
        }, 0, 1000);

        // Shows the "timer_tip" hint, passing it a screen position and "tap_on_card_to_play".
        CommonGameFunctions.showTip("You have 15 seconds to play", 600, 420, 240, 100, "timer_tip", "tap_on_card_to_play");

        // The scenario list is emptied at every counter start, so scenarios added earlier in the
        // turn are dropped.
        resetGameScenario();
    }
}
