// Stand-in for Firebase Messaging: the push service, an Android Service. A message arrives when
// the service is started with an Intent of action ACTION_MESSAGE whose String extras are the data
// map (onMessageReceived), a new token with ACTION_NEW_TOKEN and extra "token" (onNewToken).
// Both are handled on the thread that delivers onStartCommand (the main looper).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both callbacks run on the main thread here; Firebase calls them on a background thread.
        try {
            if (intent != null && ACTION_MESSAGE.equals(intent.getAction())) {
                Map<String, String> data = new LinkedHashMap<>();
                Bundle extras = intent.getExtras();
                if (extras != null)
                    for (String key : extras.keySet()) {
                        String value = extras.getString(key);
                        if (value != null) data.put(key, value);
                    }
                onMessageReceived(new RemoteMessage(data));
            } else if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
