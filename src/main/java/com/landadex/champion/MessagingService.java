/*
 * Receives Firebase push messages and passes their data payload, as a JSON object of string
 * values, to NotificationUtils for dispatch.
 */
package com.landadex.champion;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {

    /**
     * Copies each key and value as strings; a failure part way through is logged, and the entries
     * added so far are returned.
     */
    private JSONObject getJSONData(Map<String, String> data) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : data.entrySet()) {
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

        if (remoteMessage == null)
            return;

        // Messages without a data payload are ignored.
        if (remoteMessage.getData().size() > 0) {
            try {
                Utils.log(remoteMessage.getData().toString());
                NotificationUtils notificationUtils = new NotificationUtils(this);
                notificationUtils.processNotification(getJSONData(remoteMessage.getData()));
            } catch (Exception e) {
                Utils.logE("Error processing notification -> " + e.getMessage());
            }
        }
    }

    @Override
    public void onNewToken(String s) {
        Utils.logE("onNewToken() -> " + s);
        super.onNewToken(s);
    }
}
