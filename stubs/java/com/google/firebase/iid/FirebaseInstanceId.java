// Stand-in for Firebase Instance ID: one push token per process, made from a random UUID.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private volatile String token;

    private FirebaseInstanceId() {}

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    /**
     * Never null in this stub, unlike Firebase, whose getToken gives null until a token is ready.
     */
    public String getToken() {
        if (token == null) {
            synchronized (this) {
                if (token == null)
                    token = "standin-" + UUID.randomUUID().toString().replace("-", "");
            }
        }
        return token;
    }
}
