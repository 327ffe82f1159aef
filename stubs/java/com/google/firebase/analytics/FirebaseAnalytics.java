// Stand-in for Firebase Analytics: keeps every logged event in memory, in order; a test reads
// them with FirebaseAnalytics.getLoggedEvents() (name and a copy of the parameters, or null).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    public static final class Event {
        public final String name;
        public final Bundle params;
        public final long timeMillis;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
            this.timeMillis = System.currentTimeMillis();
        }

        @Override public String toString() { return name + (params == null ? "" : " " + params); }
    }

    private static FirebaseAnalytics instance;
    private static final List<Event> events = new ArrayList<>();

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (context == null) throw new NullPointerException("context");
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("event name is empty");
        synchronized (events) {
            events.add(new Event(name, params == null ? null : new Bundle(params)));
        }
    }

    /** A snapshot of the events logged so far, oldest first. */
    public static List<Event> getLoggedEvents() {
        synchronized (events) {
            return Collections.unmodifiableList(new ArrayList<>(events));
        }
    }

    public static void clearLoggedEvents() {
        synchronized (events) {
            events.clear();
        }
    }
}
