/*
 * Runs once per process start, before the app's activities and services. It turns on vector
 * drawables from resources for AppCompat and registers a low-importance, silent notification
 * channel with the id timerServiceChannel.
 */
package se.talbevex.sprinttimer.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import androidx.multidex.MultiDexApplication;

public class ApplicationSubtype extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        createTimerServiceChannel();
    }

    private void createTimerServiceChannel() {
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // with the same values does nothing, so repeating this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "timerServiceChannel",
                    "Sprint Timer Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            // No sound for the timer service channel
            serviceChannel.setSound(null, null);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
