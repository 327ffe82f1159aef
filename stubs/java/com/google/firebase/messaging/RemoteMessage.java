// Stand-in for Firebase Messaging: a push message carrying a data map of strings.
// A harness builds one with new RemoteMessage(Map<String, String> data).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data == null ? Map.of() : data));
    }

    public Map<String, String> getData() { return data; }

    @Override public String toString() { return "RemoteMessage" + data; }
}
