/*
 * Gathers static helpers for the app's screens: press feedback on touch, opening links, email,
 * rating and sharing intents, a follow-us dialog, bitmap and dp conversion, error-report trimming
 * and network checks. Persistent state is kept only in SharedPreferences keys, and several methods
 * share the same keys, so they must agree on defaults. For example, "PREF_FIRST_RUN_DATE" is
 * written by both shouldShowAds and getFirstRunDate, and "PREF_NUMBER_OF_CURRENT_WORKOUTS" is read
 * with -1 meaning "not cached yet". Intent launches catch a failure to resolve a handler and fall
 * back to a toast, a second URL, or a logged error through AnalyticsLogger.
 */
package se.talbevex.sprinttimer.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import se.talbevex.sprinttimer.R;
import se.talbevex.sprinttimer.data.WorkoutViewModel;

public class AppUtils {

    @SuppressLint("ClickableViewAccessibility")
    public static View.OnTouchListener createPressTouchListener(final int resID) {
        // One listener object can be shared by many views, because it keeps no state of its own
        // and acts on the view passed with each event.
        return (view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN swaps in the pressed background. ACTION_MOVE leaves it in place,
                    // so it stays while the finger drags. Every other action, such as UP or
                    // CANCEL, restores resID.
                    view.setBackgroundResource(R.drawable.button_press_background);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                default:
                    view.setBackgroundResource(resID);
            }
            // Returning false leaves the event unconsumed, so the view's click listener still
            // fires after the press feedback.
            return false;
        };
    }

    public static void openUrl(final String urlToOpen, Activity activity) {

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
        try {
            activity.startActivity(i);
        } catch (Exception e) {
            // A missing handler produces both the toast and the log entry below, since
            // ActivityNotFoundException is not one of the two exception types that are excluded
            // from logging.
            if (e instanceof ActivityNotFoundException) {
                Toast.makeText(activity.getApplicationContext(),
                        R.string.toast_no_app_found, Toast.LENGTH_LONG)
                        .show();
            }
            if (e instanceof UnknownHostException || e instanceof SocketTimeoutException) {
                // No need to log
            } else {
                // Every other exception is only logged, with no message to the user.
                AnalyticsLogger.logGeneralError(activity.getApplicationContext(),
                        "Exception while trying to open url [" + urlToOpen + "]: " + e.toString(),
                        e);
            }
        }
    }

    public static void updatePatronState(final PatronStateListener listener) {
        // The cast requires the listener to be an Activity; any other implementation throws
        // ClassCastException here.
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(((Activity) listener).getApplicationContext());

        if (prefs.getBoolean("PREF_PATRON", false)) {
            listener.setPatronEnabled(true);
        } else {
            // not a patron anymore/yet
            listener.setPatronEnabled(false);
        }
    }

    public interface PatronStateListener {
        void setPatronEnabled(boolean patronEnabled);
    }

    static int getCurrentWorkoutCount(SharedPreferences prefs) {
        // -1 is the "no cached count" marker that initCurrentWorkoutCount tests for, so a stored
        // count of 0 still counts as cached.
        return prefs.getInt("PREF_NUMBER_OF_CURRENT_WORKOUTS", -1);
    }

    static void saveCurrentWorkoutCount(SharedPreferences prefs, int numWorkouts) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_NUMBER_OF_CURRENT_WORKOUTS", numWorkouts);
        editor.apply();
    }

    /**
     * Get latest value from DB
     */
    static void syncWorkoutCount(final FragmentActivity activity, final SharedPreferences prefs) {
        WorkoutViewModel workoutViewModel =
                  ViewModelProviders.of(activity)
                          .get(WorkoutViewModel.class);

            // The observer is tied to the activity's lifecycle and rewrites the cached count on
            // every emission while the activity is active, not just once. Each call adds another
            // observer.
            workoutViewModel.getAllWorkouts().observe(activity, workouts -> {
                        int numWorkouts = workoutViewModel.getWorkoutCount();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("PREF_NUMBER_OF_CURRENT_WORKOUTS", numWorkouts);
                        editor.apply();
                    }
            );
    }

    /**
     * Based on whether the privacy notice has been accepted, what day the app was first started
     * and how many times it has been run, decide if we should show ads or not
     */
    public static boolean shouldShowAds(final Context context) {
        // Each call that passes the privacy check counts as one run, so calling this several times
        // during one launch advances the counter several times.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Until the notice is accepted, nothing is counted or recorded, so neither the two-week
        // clock nor the run count starts.
        if (!prefs.getBoolean("PREF_PRIVACY_NOTICE_ACCEPTED", false)) {
            // First accept the notice before showing ads
            return false;
        }

        // Once set, PREF_SHOW_ADS is never cleared here, so ads stay on for all later calls.
        if (prefs.getBoolean("PREF_SHOW_ADS", false)) {
            return true;
        } else {

            final SharedPreferences.Editor editor = prefs.edit();
            long firstRun = prefs.getLong("PREF_FIRST_RUN_DATE", -1);
            long now = System.currentTimeMillis();

            // The same key is written by getFirstRunDate, and whichever method runs first fixes
            // the date.
            if (firstRun < 0) {
                editor.putLong("PREF_FIRST_RUN_DATE", now);
                firstRun = now;
            }
            // The default of -1 makes the first counted call yield 0. Call n yields n-1.
            int runCount = prefs.getInt("PREF_APP_RUN_COUNT", -1);
            runCount++;

            // The stored value stops at 30. From then on each call reads 30 and computes 31, so
            // the counter no longer grows and cannot overflow.
            if (runCount <= 30) {
                editor.putInt("PREF_APP_RUN_COUNT", runCount);
            }

            //Only show ads after two weeks and more than 30 runs
            if ((firstRun + (2 * 7 * DateUtils.DAY_IN_MILLIS)) < now && runCount > 30) {
                editor.putBoolean("PREF_SHOW_ADS", true);
                editor.apply();
                return true;
            }
            // apply is still needed on this path, because the first-run date and the run count may
            // have changed.
            editor.apply();
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static void sendFeedbackEmail(Context context) {
        // The ACTION_SENDTO "mailto:" selector limits which apps can resolve the intent to email
        // clients, while the ACTION_SEND intent carries the recipient, subject and body extras.
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
        selectorIntent.setData(Uri.parse("mailto:"));

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"dev@developer.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.contact_email_subject, context.getString(R.string.app_name)));
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                context.getString(R.string.contact_email_body, context.getString(R.string.app_name)));
        emailIntent.setSelector(selectorIntent);

        try {
            // Any failure, not only a missing email app, shows the no-client toast and is logged.
            context.startActivity(emailIntent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.toast_no_email_client, Toast.LENGTH_LONG).show();

            AnalyticsLogger.logGeneralError(context,
                    "Sending email failed in first block",
                    e);
        }
    }

    @SuppressWarnings("deprecation")
    public static void rateApp(Context context) {
        final Uri uri = Uri.parse(ShareLinks.marketUrl(context));
        final Intent goToMarketIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // Only ActivityNotFoundException triggers the fallback to playStoreUrl; any other
            // exception from this first launch propagates to the caller.
            context.startActivity(goToMarketIntent);
        } catch (ActivityNotFoundException e) {
            AnalyticsLogger.logGeneralError(context,
                    "ActivityNotFoundException while trying to open market app for rating",
                    e);

            final Uri playStoreUri = Uri.parse(ShareLinks.playStoreUrl(context));
            final Intent goToPlayStoreIntent = new Intent(Intent.ACTION_VIEW, playStoreUri);
            try {
                context.startActivity(goToPlayStoreIntent);
            } catch (Exception e2) {
                Toast.makeText(context, R.string.toast_market_app_problem, Toast.LENGTH_LONG).show();

                AnalyticsLogger.logGeneralError(context,
                        "Exception while trying to open Play Store for rating",
                        e2);
            }
        }
    }

    /**
     * The value is stored as given, with no range check. getVolumeLevel returns it unchanged.
     */
    public static void saveVolumeLevel(Context context, int volumeLevel) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("PREF_VOLUME_LEVEL", volumeLevel);
        editor.apply();
    }

    public static int getVolumeLevel(Context context, int defaultValue) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("PREF_VOLUME_LEVEL", defaultValue);
    }

    public static void shareApp(Context context) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        String appName = context.getString(R.string.app_name);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " " +
                context.getString(R.string.on_google_play_store));
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.
                getString(R.string.share_msg_try_out, appName, ShareLinks.playStoreUrl(context)));

        // No exception is caught here, so a failure to start the chooser propagates to the caller.
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.dialog_title_share_via)));
    }

    public static void showFollowUsDialog(final Activity activity) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        // The layout is inflated with a null parent because the AlertDialog below becomes its
        // container through setView.
        final View view = inflater.inflate(R.layout.dialog_follow_us, null);
        View rowView = view.findViewById(R.id.layout_website);
        // Each row gets the press listener so it shows button_press_background while touched and
        // falls back to button_border_rounded afterwards.
        rowView.setOnTouchListener(createPressTouchListener(R.drawable.button_border_rounded));
        rowView.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example"));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.toast_no_app_found, Toast.LENGTH_LONG).show();
                AnalyticsLogger.logGeneralError(activity,
                        "ActivityNotFoundException while trying to load website",
                        e);
            }
        });

        rowView = view.findViewById(R.id.layout_facebook);
        rowView.setOnTouchListener(createPressTouchListener(R.drawable.button_border_rounded));
        rowView.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ShareLinks.facebookUrl(activity)));
                try {
                    // From Android R (API 30) on, FLAG_ACTIVITY_REQUIRE_NON_BROWSER makes the
                    // launch fail unless a non-browser app handles the link. That failure drops
                    // through to the fixed web URL below, which any browser may open. On older
                    // versions a browser may take the first intent.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
                    } else {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    activity.startActivity(intent);
                    // The return skips the fallback when the first launch succeeds. The empty
                    // catch lets execution reach the fallback.
                    return;
                } catch (ActivityNotFoundException ignore) {

                }

            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampledeveloper/"));
            try {
                intent2.addCategory(Intent.CATEGORY_BROWSABLE);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent2);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(activity, R.string.toast_no_app_found, Toast.LENGTH_LONG).show();
                AnalyticsLogger.logGeneralError(activity,
                        "ActivityNotFoundException while trying to load Facebook page",
                        e2);
            }
        });

        rowView = view.findViewById(R.id.layout_instagram);
        rowView.setOnTouchListener(createPressTouchListener(R.drawable.button_border_rounded));
        rowView.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/exampledeveloper"));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // The fallback uses the same URL without the category or flags, so on Android R
                // and later a browser can now take it.
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/exampledeveloper"));
                try {
                    activity.startActivity(intent2);
                } catch (ActivityNotFoundException e2) {
                    Toast.makeText(activity, R.string.toast_no_app_found, Toast.LENGTH_LONG).show();
                    AnalyticsLogger.logGeneralError(activity,
                            "ActivityNotFoundException while trying to load Instagram page",
                            e2);
                }
            }
        });

        // The dialog has only a cancel button. Each row starts its own activity on click and does
        // not dismiss the dialog.
        new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(true)
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    public static Bitmap drawableToBitmap (Drawable drawable, int width, int height) {

        // width and height must be positive, or createBitmap throws IllegalArgumentException. The
        // drawable is scaled to fill the whole bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the passed drawable's bounds, and they keep these values after this
        // method returns.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static float dpToPx(Resources resources, float dp){
        // The result scales with the display density. At density 2.0, 16 dp gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources.getDisplayMetrics());
    }

    static int incrementStartedWorkoutCount(SharedPreferences prefs) {
        // The counter starts from 0 when absent, so the first call stores and returns 1. Each
        // increment method returns the updated value.
        int numWorkouts = prefs.getInt("PREF_WORKOUTS_STARTED_COUNT", 0);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_WORKOUTS_STARTED_COUNT", ++numWorkouts);
        editor.apply();

        return numWorkouts;
    }

    static int incrementFinishedWorkoutCount(SharedPreferences prefs) {
        int numWorkouts = prefs.getInt("PREF_WORKOUTS_FINISHED_COUNT", 0);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_WORKOUTS_FINISHED_COUNT", ++numWorkouts);
        editor.apply();

        return numWorkouts;
    }

    static int incrementDeletedWorkoutCount(SharedPreferences prefs) {
        int numWorkouts = prefs.getInt("PREF_WORKOUTS_DELETED_COUNT", 0);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_WORKOUTS_DELETED_COUNT", ++numWorkouts);
        editor.apply();

        return numWorkouts;
    }

    static int incrementSavedWorkoutCount(SharedPreferences prefs) {
        int numWorkouts = prefs.getInt("PREF_WORKOUTS_SAVED_COUNT", 0);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_WORKOUTS_SAVED_COUNT", ++numWorkouts);
        editor.apply();

        return numWorkouts;
    }

    static int incrementEditedWorkoutCount(SharedPreferences prefs) {
        int numWorkouts = prefs.getInt("PREF_WORKOUTS_EDITED_COUNT", 0);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_WORKOUTS_EDITED_COUNT", ++numWorkouts);
        editor.apply();

        return numWorkouts;
    }

    /**
     * Unlike the other getters, this one is public. All of them return 0 for a counter that has
     * never been incremented.
     */
    public static int getStartedWorkoutCount(SharedPreferences prefs) {
        return prefs.getInt("PREF_WORKOUTS_STARTED_COUNT", 0);
    }

    static int getFinishedWorkoutCount(SharedPreferences prefs) {
        return prefs.getInt("PREF_WORKOUTS_FINISHED_COUNT", 0);
    }

    static int getDeletedWorkoutCount(SharedPreferences prefs) {
        return prefs.getInt("PREF_WORKOUTS_DELETED_COUNT", 0);
    }

    static int getSavedWorkoutCount(SharedPreferences prefs) {
        return prefs.getInt("PREF_WORKOUTS_SAVED_COUNT", 0);
    }

    static int getEditedWorkoutCount(SharedPreferences prefs) {
        return prefs.getInt("PREF_WORKOUTS_EDITED_COUNT", 0);
    }

    public static void initCurrentWorkoutCount(final FragmentActivity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        int cachedNumWorkouts = prefs.getInt("PREF_NUMBER_OF_CURRENT_WORKOUTS", -1);

        // A stored value of 0 or more means a count is already cached, so no observer is
        // registered. Only the -1 default triggers the load below.
        if (cachedNumWorkouts > -1) return;

        WorkoutViewModel workoutViewModel =
                ViewModelProviders.of(activity)
                        .get(WorkoutViewModel.class);

        // The observer stays registered while the activity lives and rewrites the cached count on
        // every emission, keeping it in step with later changes to the workout list.
        workoutViewModel.getAllWorkouts().observe(activity, workouts -> {
                    int numWorkouts = workoutViewModel.getWorkoutCount();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("PREF_NUMBER_OF_CURRENT_WORKOUTS", numWorkouts);
                    editor.apply();
                }
        );
    }

    static int daysSinceFirstRun(final SharedPreferences prefs) {
        final long firstRunDate = getFirstRunDate(prefs);
        final long now = System.currentTimeMillis();

        // The difference is computed as a double and truncated toward zero, so 36 hours gives 1
        // day. A missing first-run date is set to now by getFirstRunDate, which gives 0.
        double diff = now - firstRunDate;
        return (int)(diff / DateUtils.DAY_IN_MILLIS);
    }

    public static long getFirstRunDate(final SharedPreferences prefs) {
        // The -1 default marks "not recorded". The current time is stored then, so later calls and
        // shouldShowAds share the same start date.
        long firstRun = prefs.getLong("PREF_FIRST_RUN_DATE", -1);
        if (firstRun < 0) {
            firstRun = System.currentTimeMillis();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("PREF_FIRST_RUN_DATE", firstRun);
            editor.apply();
        }

        return firstRun;
    }

    /**
     * Returns 0 if no remote configuration update interval setting was found
     * or it cannot be parsed
     *
     * @param updateInterval "never", "daily", "weekly", "monthly", "annually",
     *                       "adremovalmsg" or "privacypolicyurl" (case insensitive)
     * @return the interval in milliseconds, 0 for "never", -1 for "adremovalmsg"
     *         or -2 for "privacypolicyurl"
     */
    public static long parseIntervalMillis(String updateInterval) {
        if (updateInterval == null) return 0;
        // Lower-casing makes matching case-insensitive, so "Weekly" and "WEEKLY" both return 7 ×
        // 86,400,000 = 604,800,000 ms.
        updateInterval = updateInterval.toLowerCase();
        switch (updateInterval) {
            case "never":
                return 0L;
            case "adremovalmsg":
                return -1L;
            case "privacypolicyurl":
                return -2L;
            case "daily":
                return DateUtils.DAY_IN_MILLIS; // ms
            case "weekly":
                return 7 * DateUtils.DAY_IN_MILLIS; // ms
            case "monthly":
                // Months are a fixed 30 days (2,592,000,000 ms) and years a fixed 365 days
                // (31,536,000,000 ms). DAY_IN_MILLIS is a long, so these products do not overflow
                // int.
                return 30 * DateUtils.DAY_IN_MILLIS; // ms
            case "annually":
                return 365 * DateUtils.DAY_IN_MILLIS; // ms
            default:
                // Unknown strings return 0, the same as "never", so a caller cannot tell an
                // unrecognised value apart from an explicit "never".
                return 0;
        }
    }

    public static ArrayList<String> buildErrorReport(final Throwable throwable) {
        ArrayList<String> report = new ArrayList<>();
        // The first entry is always the throwable's own toString, so the report is never empty.
        report.add(throwable.toString());

        StackTraceElement[] elements = throwable.getStackTrace();
        // Don't print duplicate elements
        ArrayList<Integer> handledElements = new ArrayList<>();

        try {
            for (int i = 0; i < elements.length; i++) {
                StackTraceElement element = elements[i];
                // For each frame whose text contains "sprinttimer", the frame above, the frame
                // itself and the frame below are added in stack order. For example, if frames 1
                // and 2 of [a, s1, s2, b] both match, step 1 adds a, s1 and s2, and step 2 adds
                // only b.
                if (element.toString().contains("sprinttimer")) {
                    if (i > 0 && !handledElements.contains(
                            (i - 1))) { // the element above the package line
                        report.add(elements[i - 1].toString());
                        handledElements.add((i - 1));
                    }
                    if (!handledElements.contains(i)) { // the package line
                        report.add(element.toString());
                        handledElements.add(i);
                    }
                    if (i < (elements.length - 1)) { // the element below the package line
                        report.add(elements[i + 1].toString());
                        // The frame below is not checked before it is added. Only steps up to i
                        // have marked any frames before this one, so frame i+1 cannot have been
                        // added yet.
                        handledElements.add((i + 1));
                    }
                }
            }
        } catch (Exception e) {
            // If something weird happens, just add all elements under sprinttimer package
            report = new ArrayList<>();
            // The fallback rebuilds the report from scratch and keeps only the matching frames,
            // without their neighbours.
            report.add(throwable.toString());
            for (StackTraceElement element : elements) {
                if (element.toString().contains("sprinttimer")) {
                    report.add(element.toString());
                }
            }
        }

        return report;
    }

    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;

        // The method returns false when the service is unavailable or no network is active.
        // Otherwise it reports whether the active network is connected.
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                connected = activeNetwork.isConnected();
            }
        }
        return connected;
    }

    public static boolean isInternetReachable(Context context) {
        // The local check runs first, so no request is attempted without an active connection.
        if (!isNetworkConnected(context)) return false;

        try {
            URL url = new URL("https://www.google.com");
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("User-Agent", "Test");
            urlc.setRequestProperty("Connection", "close");
            // The request runs on the calling thread. The 1500 ms limit applies only to
            // connecting, not to reading the response.
            urlc.setConnectTimeout(1500);
            urlc.connect();
            // Only HTTP 200 counts as reachable; a redirect or any other status returns false.
            boolean reachable = (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
            urlc.disconnect();
            return reachable;
        } catch (Exception e) {
            // Any exception, such as a timeout, an unresolved host or a network call made on a
            // thread that forbids it, is reported as unreachable.
            return false;
        }
    }
}
