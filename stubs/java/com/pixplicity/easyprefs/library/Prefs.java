// Stand-in for EasyPrefs: static get/put over one SharedPreferences file, chosen once by Builder
// (the Application's onCreate builds it). Doubles are kept as the long bits of the value.
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
    private static volatile SharedPreferences prefs;

    private Prefs() {}

    public static SharedPreferences getPreferences() {
        SharedPreferences p = prefs;
        if (p == null)
            throw new IllegalStateException("Prefs is not set up: call new Prefs.Builder().setContext(..).build() first");
        return p;
    }

    public static String getString(String key, String defValue) { return getPreferences().getString(key, defValue); }
    public static int getInt(String key, int defValue) { return getPreferences().getInt(key, defValue); }
    public static long getLong(String key, long defValue) { return getPreferences().getLong(key, defValue); }
    public static boolean getBoolean(String key, boolean defValue) { return getPreferences().getBoolean(key, defValue); }

    public static double getDouble(String key, double defValue) {
        SharedPreferences p = getPreferences();
        return p.contains(key) ? Double.longBitsToDouble(p.getLong(key, 0L)) : defValue;
    }

    public static void putString(String key, String value) { getPreferences().edit().putString(key, value).apply(); }
    public static void putInt(String key, int value) { getPreferences().edit().putInt(key, value).apply(); }
    public static void putLong(String key, long value) { getPreferences().edit().putLong(key, value).apply(); }
    public static void putBoolean(String key, boolean value) { getPreferences().edit().putBoolean(key, value).apply(); }

    public static void putDouble(String key, double value) {
        getPreferences().edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public static void remove(String key) { getPreferences().edit().remove(key).apply(); }

    public static void clear() { getPreferences().edit().clear().apply(); }

    public static final class Builder {
        private Context context;
        private String name;
        private int mode = Context.MODE_PRIVATE;
        private boolean useDefault;

        public Builder setContext(Context context) { this.context = context; return this; }
        public Builder setPrefsName(String name) { this.name = name; return this; }
        public Builder setMode(int mode) { this.mode = mode; return this; }

        /** Uses the file PreferenceManager would pick ("<package>_preferences"), whatever the name. */
        public Builder setUseDefaultSharedPreference(boolean useDefault) { this.useDefault = useDefault; return this; }

        public void build() {
            if (context == null) throw new IllegalStateException("Prefs.Builder needs a context");
            String file = useDefault ? context.getPackageName() + "_preferences"
                    : (name == null || name.isEmpty() ? context.getPackageName() : name);
            prefs = context.getSharedPreferences(file, mode);
        }
    }
}
