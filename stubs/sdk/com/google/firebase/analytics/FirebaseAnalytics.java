package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, which is not served here: writes what it receives to the
 * Android log, events only while collection is enabled and only under valid names.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private boolean collectionEnabled = true;

    public static final class UserProperty {
        public static final String ALLOW_AD_PERSONALIZATION_SIGNALS = "allow_personalized_ads";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** As the real service does, drops an event whose name does not start with a letter or holds other than letters, digits and underscores. */
    public void logEvent(String name, Bundle params) {
        if (!name.matches("[A-Za-z][A-Za-z0-9_]{0,39}")) {
            Log.e("FirebaseAnalytics", "invalid event name " + name);
        } else if (collectionEnabled) {
            Log.i("FirebaseAnalytics", "event " + name + " " + params);
        }
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i("FirebaseAnalytics", "collection enabled " + enabled);
    }

    /**
     * Logs any name and value, without the name and length checks the real SDK applies to user
     * properties.
     */
    public void setUserProperty(String name, String value) {
        Log.i("FirebaseAnalytics", "user property " + name + "=" + value);
    }
}
