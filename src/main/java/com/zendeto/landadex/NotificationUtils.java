/*
 * Turns an FCM data payload into app behaviour. processNotification reads the integer "action" and
 * runs the matching branch, which either updates in-app state when LandadexScreen is visible or
 * posts a system notification that reopens LandadexScreen with extras. Posting goes from
 * showNotificationMessage to showSmallNotification, which makes sure the "default" channel exists
 * on Android O and later. The branches read shared static state held elsewhere, such as
 * LandadexScreen.isActivityVisible, the current screen and the Statistics balance.
 */
package com.zendeto.landadex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zendeto.landadex.ingame.GameFunctions;
import com.neovisionaries.ws.client.WebSocketState;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONObject;

public class NotificationUtils {
    /**
     * Used both to reach system services and as the component context for the intents built here.
     */
    private Context mContext;

    public NotificationUtils(Context context) {
        this.mContext = context;
    }

    private void showSmallNotification(String title, String message, PendingIntent resultPendingIntent, int id) {
        Utils.log("showSmallNotification() -> " + id);

        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel that already exists does not duplicate it, so running this before
        // every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default", "Transaction Requests", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Used for showing mainly game request notifications");
            mNotificationManager.createNotificationChannel(channel);
        }

        // The channel id must match the one created above. On O and later, sound and importance
        // come from the channel rather than from these builder calls.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "default")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(resultPendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true);

        Notification notification = builder.build();

        // Posting with an id already in use replaces that notification. Every branch here except
        // game requests passes Constants.NOTIFICATION_ID, so those notifications share a single
        // slot.
        mNotificationManager.notify(id, notification);
    }

    public void processNotification(JSONObject data) {
        Utils.logE("processNotification() -> " + data);
        try {
            // A missing or non-numeric action becomes 0.
            int action = data.optInt("action", 0);

            if (action == ClientAction.WALLET_TOP_UP) {
                // A balance field that is not an int keeps the current value, because optInt falls
                // back to Statistics.getBalance().
                if (data.has("balance"))
                    Statistics.saveBalance(data.optInt("balance", Statistics.getBalance()));

                // While the app is in the background, a notification replaces navigation. Both its
                // title and its message have defaults.
                if (!LandadexScreen.isActivityVisible) {
                    String message = data.optString("message", "Money has been added to your Landadex Wallet");
                    showNotificationMessage(data.optString("title", "You've got money"), message, new Intent(mContext, LandadexScreen.class), Constants.NOTIFICATION_ID);
                } else {
                    //when player receives the message in Game Waiting scene, refresh their data
                    //and continue to the Online Players screen or the main menu
                    if (LandadexScreen.getScreen() == ScreenType.GAME_WAITING) {
                        NetworkFunctions.getPlayerData();
                        if (MainMenuFunctions.waitingForDeposit)
                            CommonGameFunctions.showOnlinePlayersScreen(MainMenuFunctions.waitingAmount);
                        else
                            MainMenuFunctions.showMainMenu();
                    }

                    // Also leaves the pause scene when it is showing over the main menu.
                    if (LandadexScreen.getScreen() == ScreenType.MAIN_MENU && CommonGameFunctions.pauseSceneShowing)
                        MainMenuFunctions.showMainMenu();
                }
            }

            //timeout notification
            if (action == ClientAction.LOST_GAME) {
                LandadexScreen.logTimeOutEvent();
                // game_id defaults to 0, so a payload without it can only end an open game whose
                // id is 0.
                int game_id = data.optInt("game_id", 0);

                // Game over is shown only for the game currently open. If the app is visible but
                // on another screen or another game, nothing is shown.
                if (LandadexScreen.isActivityVisible && LandadexScreen.getScreen() == ScreenType.INGAME && GameFunctions.gameId == game_id)
                    CommonGameFunctions.showGameOver(false, true);
                else if (!LandadexScreen.isActivityVisible) {
                    //save the game over data
                    Prefs.putString("lost_game", data.toString());
                    showNotificationMessage("Landadex Champion", "You have lost a game due to timeout", new Intent(mContext, LandadexScreen.class), Constants.NOTIFICATION_ID);
                }
            }

            // Game requests are surfaced only while the app is in the background.
            if (action == ClientAction.NEW_NOTIFICATION_GAME_REQUEST && !LandadexScreen.isActivityVisible) {
                // getInt and getString throw when a field is missing. The catch below then skips
                // every remaining branch.
                int betAmount = data.getInt("betAmount");
                String nickname = data.getString("nickname");
                String message = data.getString("message");
                // Keying the notification by opponent keeps requests from different opponents
                // separate, while a repeat from the same opponent replaces its earlier one.
                int notificationId = data.optInt("opponent_id", Constants.NOTIFICATION_ID);

                int requiredBalance = Utils.getRequiredBalance(betAmount);
                // The request is dropped without notice when the stored balance is below the
                // amount Utils.getRequiredBalance returns for the bet.
                if (Statistics.getBalance() >= requiredBalance) {
                    Intent intent = new Intent(mContext, LandadexScreen.class);
                    intent.putExtra("action", ClientAction.NEW_NOTIFICATION_GAME_REQUEST);
                    intent.putExtra("opponent", nickname);
                    intent.putExtra("amount", betAmount);

                    // The message may contain HTML markup. It is rendered to plain text because
                    // the notification shows plain text.
                    showNotificationMessage("Landadex Champion", Html.fromHtml(message).toString(), intent, notificationId);
                }
            }

            if (action == ClientAction.NEW_DISPLAY_NOTIFICATION) {
                String title = data.getString("title");
                String message = data.getString("message");

                //update the balance if the notification carries one
                boolean promptUser = false;
                if (data.has("balance")) {
                    int balance = data.optInt("balance", Statistics.getBalance());
                    Statistics.saveBalance(balance);
                    // promptUser is true only when the payload carried a balance.
                    promptUser = true;
                }

                // During initialization the popup is not used, so the system notification is
                // posted even though the activity is visible.
                if (LandadexScreen.isActivityVisible && LandadexScreen.getScreen() != ScreenType.INITIALIZATION) {
                    CommonGameFunctions.showPopupNotification(message, promptUser);
                } else {
                    Intent intent = new Intent(mContext, LandadexScreen.class);
                    intent.putExtra("action", ClientAction.NEW_DISPLAY_NOTIFICATION);
                    intent.putExtra("title", title);
                    intent.putExtra("message", message);

                    showNotificationMessage(title, message, intent, Constants.NOTIFICATION_ID);
                }
            }

            if (action == ClientAction.DISCONNECTED_FROM_SERVER) {
                // The live socket is closed only during a visible in-game session. In any other
                // state this action does nothing.
                if (NetworkFunctions.getWebsocketState() == WebSocketState.OPEN &&
                        LandadexScreen.getScreen() == ScreenType.INGAME && LandadexScreen.isActivityVisible)
                    NetworkFunctions.websocket.disconnect();
            }

            //redirect a websocket message
            if (action == ClientAction.GCM_WS_FALLBACK_MESSAGE) {
                // "data" holds the server message as a websocket frame (the encrypted text),
                // the form processMessage reads.
                String msg = data.getString("data");
                NetworkFunctions.processMessage(msg);
            }

        } catch (Exception e) {
            // Errors are logged with Utils.log, not logE. Any exception ends processing of the
            // branches that follow it.
            Utils.log("Error processing notification -> " + e.getMessage());
        }
    }

    public void showNotificationMessage(String title, String message, Intent intent, int id) {
        // A null or empty message posts nothing, even when a title is given.
        if (TextUtils.isEmpty(message))
            return;

        // NEW_TASK is required to start an activity from a non-activity context such as the
        // service. CLEAR_TASK makes LandadexScreen start in a fresh task that receives these
        // extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The notification id is the request code, so CANCEL_CURRENT replaces only the pending
        // intent of the notification that this one replaces.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        showSmallNotification(title, message, resultPendingIntent, id);
    }
}
