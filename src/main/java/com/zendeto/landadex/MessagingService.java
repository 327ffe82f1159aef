/*
 * Receives Firebase Cloud Messaging callbacks. Each message with a data payload has its entries
 * copied into a JSONObject, which is handed to NotificationUtils.processNotification. Each new
 * registration token is stored in preferences under "fcm_token", overwriting the previous one.
 */
package com.zendeto.landadex;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {

    /**
     * Every key and value is stored as a string. If any entry throws, for example on a null key or
     * value, the error is logged and the entries copied before it are still returned.
     */
    private JSONObject getJSONData(Map<String, String> data) {
        JSONObject json = new JSONObject();

        try {
            Set entrySet = data.entrySet();
            for (Object aEntrySet : entrySet) {
                Map.Entry entry = (Map.Entry) aEntrySet;
                json.put(entry.getKey().toString(), entry.getValue().toString());
            }
        } catch (Exception e) {
            Utils.logE("Error getting json data -> " + e.getMessage());
        }
        return json;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Utils.log("onMessageReceived()");

        // Notification-only messages with an empty data map fall through and are ignored.
        if (remoteMessage == null)
            return;

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Processing errors are logged and swallowed, so they never propagate out of the
            // service callback.
            try {
                Utils.log(remoteMessage.getData().toString());
                NotificationUtils utils = new NotificationUtils(this);
                utils.processNotification(getJSONData(remoteMessage.getData()));
            } catch (Exception e) {
                Utils.logE("Error processing notification -> " + e.getMessage());
            }

        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Prefs.putString("fcm_token", token);
    }
}
