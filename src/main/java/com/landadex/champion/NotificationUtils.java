/*
 * Turns push-message data into in-app reactions or system notifications. processNotification reads
 * an integer action and runs the matching branch. Most branches act inside the app when
 * LandadexScreen.isActivityVisible is true and otherwise post a notification through
 * showNotificationMessage. That method wraps a LandadexScreen launch intent in a PendingIntent and
 * hands it to showSmallNotification. Balance values in the payload are saved to Statistics whether
 * or not the app is visible.
 */
package com.landadex.champion;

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

import com.zendeto.landadex.R;
import com.landadex.champion.ingame.GameFunctions;
import com.neovisionaries.ws.client.WebSocketState;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONObject;

public class NotificationUtils {

    private Context mContext;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * From Android O a channel is required; the channel named default is created on each call, and
     * the system treats a repeat creation as an update. notify with an id already in use replaces
     * the earlier notification.
     */
    private void showSmallNotification(String title, String message, PendingIntent resultPendingIntent, int id) {
        Utils.log("showSmallNotification() -> " + id);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("default", "Transaction Requests", importance);
            mChannel.setDescription("Used for showing mainly game request notifications");
            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat
                .Builder(mContext, "default")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(resultPendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND)
                         .setAutoCancel(true);

        Notification notification = notificationBuilder.build();
        notificationManager.notify(id, notification);
    }

    public void processNotification(JSONObject data) {
        Utils.logE("processNotification() -> " + data);
        try {
            // A missing action reads as 0. The action checks are separate ifs, and a missing
            // required field in any branch jumps to the catch, skipping the rest.
            int action = data.optInt("action", 0);
            if (action == ClientAction.WALLET_TOP_UP) {
                if(data.has("balance")){
                    Statistics.saveBalance(data.optInt("balance", Statistics.getBalance()));
                }

                // A hidden app gets a system notification. A visible app on GAME_WAITING reloads
                // player data, then returns to the online players screen if a deposit was awaited,
                // otherwise to the main menu.
                if(!LandadexScreen.isActivityVisible){
                    String title = data.optString("title", "You've got money");
                    String message = data.optString("message", "Money has been added to your Landadex Wallet");

                    Intent landingIntent = new Intent(mContext, LandadexScreen.class);
                    showNotificationMessage(title, message, landingIntent, Constants.NOTIFICATION_ID);
                }else{
                    if(LandadexScreen.getScreen() == ScreenType.GAME_WAITING){
                        NetworkFunctions.getPlayerData();
                        if(MainMenuFunctions.waitingForDeposit){
                            CommonGameFunctions.showOnlinePlayersScreen(MainMenuFunctions.waitingAmount);
                        }else {
                            MainMenuFunctions.showMainMenu();

                        }
                    }
                    if(LandadexScreen.getScreen() == ScreenType.MAIN_MENU && CommonGameFunctions.pauseSceneShowing){
                        MainMenuFunctions.showMainMenu();
                    }
                }
            }

            if(action == ClientAction.LOST_GAME){
                LandadexScreen.logTimeOutEvent();

                int gameId = data.optInt("game_id", 0);
                // The game-over screen shows only for the game currently on screen. A hidden app
                // saves the payload under lost_game in Prefs and notifies, while a visible app on
                // another screen does nothing beyond the timeout event.
                if(LandadexScreen.isActivityVisible && LandadexScreen.getScreen() == ScreenType.INGAME && GameFunctions.gameId == gameId){
                    CommonGameFunctions.showGameOver(false, true);
                }else if(!LandadexScreen.isActivityVisible){
                    Prefs.putString("lost_game", data.toString());

                    String title = "Landadex Champion";
                    String message = "You have lost a game due to timeout";

                    Intent landingIntent = new Intent(mContext, LandadexScreen.class);
                    showNotificationMessage(title, message, landingIntent, Constants.NOTIFICATION_ID);
                }


            }
            if(action == ClientAction.NEW_NOTIFICATION_GAME_REQUEST){
                // Runs only while the app is hidden; betAmount, nickname and message are required.
                // The notification id is opponent_id, default 100, so requests from different
                // opponents keep separate notifications. Nothing is shown when the balance is
                // below Utils.getRequiredBalance(betAmount).
                if(!LandadexScreen.isActivityVisible) {
                    int betAmount = data.getInt("betAmount");
                    String opponentName = data.getString("nickname");
                    String toastMessage = data.getString("message");
                    int id = data.optInt("opponent_id", 100);

                    int requiredBalance = Utils.getRequiredBalance(betAmount);
                    if (Statistics.getBalance() >= requiredBalance) {
                        Intent landingIntent = new Intent(mContext, LandadexScreen.class);

                        landingIntent.putExtra("action", action);
                        landingIntent.putExtra("opponent", opponentName);
                        landingIntent.putExtra("amount", betAmount);

                        showNotificationMessage("Landadex Champion", Html.fromHtml(toastMessage).toString(), landingIntent, id);
                    }
                }
            }
            if(action == ClientAction.NEW_DISPLAY_NOTIFICATION){
                String title = data.getString("title");
                String message = data.getString("message");
                boolean withBalance = false;
                if(data.has("balance")){
                    Statistics.saveBalance(data.optInt("balance", Statistics.getBalance()));
                    withBalance = true;
                }

                // The popup is used once the app is visible and past INITIALIZATION; otherwise the
                // title and message travel as extras in the launch intent.
                if(LandadexScreen.isActivityVisible && LandadexScreen.getScreen() != ScreenType.INITIALIZATION){
                    CommonGameFunctions.showPopupNotification(message, withBalance);
                }else {
                    Intent landingIntent = new Intent(mContext, LandadexScreen.class);
                    landingIntent.putExtra("action", action);
                    landingIntent.putExtra("title", title);
                    landingIntent.putExtra("message", message);

                    showNotificationMessage(title, message, landingIntent, Constants.NOTIFICATION_ID);
                }
            }
            if(action == ClientAction.DISCONNECTED_FROM_SERVER){
                // Drops the open socket only during a visible game.
                if(NetworkFunctions.getWebsocketState() == WebSocketState.OPEN && LandadexScreen.getScreen() == ScreenType.INGAME && LandadexScreen.isActivityVisible){
                    NetworkFunctions.websocket.disconnect();
                }
            }
            if(action == ClientAction.GCM_WS_FALLBACK_MESSAGE){
                // Message packet
                NetworkFunctions.processMessage(data.getJSONObject("data").toString());
            }
        } catch (Exception e) {
            // Any exception ends processing here and is only logged.
            Utils.log("Error processing notification -> " + e.getMessage());
        }
    }

    /**
     * Empty messages are dropped. The notification id is the request code, so FLAG_CANCEL_CURRENT
     * replaces only the pending intent of the notification with the same id.
     */
    public void showNotificationMessage(String title, String message, Intent intent, int id) {

        // Check for empty push message
        if (TextUtils.isEmpty(message))
            return;

        // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK drops the
        // existing task, so LandadexScreen starts fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, id,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        showSmallNotification(title, message, resultPendingIntent, id);

    }
}
