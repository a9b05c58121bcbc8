/*
 * Sends app events to Firebase Analytics and errors to Crashlytics through static helpers that
 * keep no state of their own. The workout helpers read and bump usage counters kept in the default
 * SharedPreferences through AppUtils, and attach those counts plus days since first run to each
 * event, so the counters change as a side effect of logging. Most helpers wrap their work in
 * try/catch and hand any failure to recordException, which swallows Crashlytics failures in turn,
 * so they do not throw into callers. The helpers without a try block let exceptions reach the
 * caller.
 */
package se.talbevex.sprinttimer.util;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import se.talbevex.sprinttimer.data.workout.WorkoutHolder;
import se.talbevex.sprinttimer.widgets.TimerWidget;
import se.talbevex.sprinttimer.widgets.TimerWidgetMinimal;

public class AnalyticsLogger {

    /**
     * Logs an event with no parameters and also records a Crashlytics exception, so this case
     * shows up in both tools.
     */
    public static void reportNullWorkout(Context context) {
        FirebaseAnalytics.getInstance(context).logEvent("workout_null_error", null);
        recordException(new Exception("TimerActivity was started with a null initialWorkout"));
    }

    /**
     * Bumps only the saved-workout counter and reads the others; b is the caller's bundle, and
     * these keys are added to it.
     */
    public static void logWorkoutCreated(Context context, Bundle b, Activity activity) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int daysSinceFirstRun = AppUtils.daysSinceFirstRun(sp);
            // The new workout is not in the stored count yet, so the event reports one more. For
            // example, a stored 3 is reported as 4. This line itself writes nothing back.
            int newNumberOfWorkouts = AppUtils.getCurrentWorkoutCount(sp) + 1;
            int startedWorkoutCount = AppUtils.getStartedWorkoutCount(sp);
            int savedWorkoutCount = AppUtils.incrementSavedWorkoutCount(sp);

            b.putInt("days_since_first_run", daysSinceFirstRun);
            b.putInt("nr_of_current_workouts", newNumberOfWorkouts);
            b.putInt("workouts_saved_count", savedWorkoutCount);
            b.putInt("workouts_started_count", startedWorkoutCount);
            FirebaseAnalytics.getInstance(context).logEvent("workout_created", b);

            // Runs after the event is sent, so a failure here, including a ClassCastException when
            // activity is not a FragmentActivity, is recorded but the event has already gone out.
            AppUtils.syncWorkoutCount((FragmentActivity) activity, sp);
        } catch (Exception e) {
            recordException(e);
        }
    }

    /**
     * Same shape as logWorkoutCreated, but only the edited counter is bumped and the workout count
     * is reported exactly as stored.
     */
    public static void logWorkoutEdited(Context context, Bundle b) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int daysSinceFirstRun = AppUtils.daysSinceFirstRun(sp);
            int nrOfCurrentWorkouts = AppUtils.getCurrentWorkoutCount(sp);
            int startedWorkoutCount = AppUtils.getStartedWorkoutCount(sp);
            int editedWorkoutCount = AppUtils.incrementEditedWorkoutCount(sp);

            b.putInt("days_since_first_run", daysSinceFirstRun);
            b.putInt("nr_of_current_workouts", nrOfCurrentWorkouts);
            b.putInt("workouts_edited_count", editedWorkoutCount);
            b.putInt("workouts_started_count", startedWorkoutCount);
            FirebaseAnalytics.getInstance(context).logEvent("workout_edited", b);
        } catch (Exception e) {
            recordException(e);
        }
    }

    /**
     * The caller supplies nrOfCurrentWorkouts. It is reported as given and then stored with
     * saveCurrentWorkoutCount, so later events read this value.
     */
    public static void logWorkoutDeleted(Context context, int nrOfCurrentWorkouts) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int daysSinceFirstRun = AppUtils.daysSinceFirstRun(sp);
            int startedWorkoutCount = AppUtils.getStartedWorkoutCount(sp);
            int deletedWorkoutCount = AppUtils.incrementDeletedWorkoutCount(sp);

            Bundle b = new Bundle();
            b.putInt("days_since_first_run", daysSinceFirstRun);
            b.putInt("nr_of_current_workouts", nrOfCurrentWorkouts);
            b.putInt("workouts_deleted_count", deletedWorkoutCount);
            b.putInt("workouts_started_count", startedWorkoutCount);
            FirebaseAnalytics.getInstance(context).logEvent("workout_deleted", b);

            // Comes after logEvent, so if building or sending the event throws, the count is not
            // saved either.
            AppUtils.saveCurrentWorkoutCount(sp, nrOfCurrentWorkouts);
        } catch (Exception e) {
            recordException(e);
        }
    }

    /**
     * Uses two independent try blocks. The first counts the start and sends the milestone and
     * workout_started events; the second reports placed widgets. A failure in one does not stop
     * the other.
     */
    public static void logWorkoutStarted(Context context, Bundle bundle) {
        // Log a milestone event when certain started-workout counts are reached
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Incremented first, so the milestone check and the event include this start. For
            // example, the fifth start gives 5 and also fires "workouts_started_5".
            int startedWorkoutCount = AppUtils.incrementStartedWorkoutCount(sp);
            // Only these exact counts fire. For example, 6 or 24 fire nothing, and no count above
            // 1000 fires again.
            boolean isMilestoneWorkout = startedWorkoutCount == 5 || startedWorkoutCount == 10 || startedWorkoutCount == 25 || startedWorkoutCount == 50 || startedWorkoutCount == 100 || startedWorkoutCount == 500 || startedWorkoutCount == 1000;
            if (isMilestoneWorkout) {
                // The milestone event goes out before workout_started. Its bundle carries the
                // other counters instead of the started count, which is already in its name.
                logWorkoutsStartedMilestone(context, startedWorkoutCount);
            }

            // Read after the increment, from the same preferences the milestone event read.
            int daysSinceFirstRun = AppUtils.daysSinceFirstRun(sp);
            int numberOfCurrentWorkouts = AppUtils.getCurrentWorkoutCount(sp);

            bundle.putInt("days_since_first_run", daysSinceFirstRun);
            bundle.putInt("nr_of_current_workouts", numberOfCurrentWorkouts);
            bundle.putInt("workouts_started_count", startedWorkoutCount);
            FirebaseAnalytics.getInstance(context).logEvent("workout_started", bundle);
        } catch (Exception e) {
            recordException(e);
        }

        // Log more status info about if a widget instance is currently active
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName defaultWidget = new ComponentName(context, TimerWidget.class);
            ComponentName minimalWidget = new ComponentName(context, TimerWidgetMinimal.class);
            // getAppWidgetIds is called again after the null check, and a null result counts as
            // zero widgets.
            int defaultWidgetCount = appWidgetManager.getAppWidgetIds(defaultWidget) == null ? 0 : appWidgetManager.getAppWidgetIds(defaultWidget).length;
            int minimalWidgetCount = appWidgetManager.getAppWidgetIds(minimalWidget) == null ? 0 : appWidgetManager.getAppWidgetIds(minimalWidget).length;
            // workout_while_widget is sent only when at least one widget of either kind is placed.
            if (defaultWidgetCount > 0 || minimalWidgetCount > 0) {
                logWorkoutWhileWidget(context, defaultWidgetCount, minimalWidgetCount);
            }
        } catch (Exception e) {
            recordException(e);
        }
    }

    /**
     * Has no try block of its own; a failure reaches the second try block in logWorkoutStarted.
     */
    private static void logWorkoutWhileWidget(Context context, int defaultWidgetCount, int minimalWidgetCount) {
        Bundle bundle = new Bundle();
        bundle.putInt("number_default", defaultWidgetCount);
        bundle.putInt("number_minimal", minimalWidgetCount);
        FirebaseAnalytics.getInstance(context).logEvent("workout_while_widget", bundle);
    }

    /**
     * The event name is built from the count, e.g. 100 gives "workouts_started_100". Only read
     * counts are used here; nothing is incremented.
     */
    private static void logWorkoutsStartedMilestone(Context context, int startedWorkoutCount) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int daysSinceFirstRun = AppUtils.daysSinceFirstRun(sp);
            int nrOfCurrentWorkouts = AppUtils.getCurrentWorkoutCount(sp);
            int savedWorkoutCount = AppUtils.getSavedWorkoutCount(sp);
            int editedWorkoutCount = AppUtils.getEditedWorkoutCount(sp);
            int deletedWorkoutCount = AppUtils.getDeletedWorkoutCount(sp);
            int finishedWorkoutCount = AppUtils.getFinishedWorkoutCount(sp);

            Bundle b = new Bundle();
            b.putInt("days_since_first_run", daysSinceFirstRun);
            b.putInt("nr_of_current_workouts", nrOfCurrentWorkouts);
            b.putInt("workouts_saved_count", savedWorkoutCount);
            b.putInt("workouts_edited_count", editedWorkoutCount);
            b.putInt("workouts_deleted_count", deletedWorkoutCount);
            b.putInt("workouts_finished_count", finishedWorkoutCount);
            FirebaseAnalytics.getInstance(context).logEvent("workouts_started_" + startedWorkoutCount, b);
        } catch (Exception e) {
            recordException(e);
        }
    }

    /**
     * Bumps only the finished counter; the started and current-workout counts are read as stored.
     */
    public static void logWorkoutFinished(Context context) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int daysSinceFirstRun = AppUtils.daysSinceFirstRun(sp);
            int nrOfCurrentWorkouts = AppUtils.getCurrentWorkoutCount(sp);
            int startedWorkoutCount = AppUtils.getStartedWorkoutCount(sp);
            int finishedWorkoutCount = AppUtils.incrementFinishedWorkoutCount(sp);

            Bundle b = new Bundle();
            b.putInt("days_since_first_run", daysSinceFirstRun);
            b.putInt("nr_of_current_workouts", nrOfCurrentWorkouts);
            b.putInt("workouts_finished_count", finishedWorkoutCount);
            b.putInt("workouts_started_count", startedWorkoutCount);
            FirebaseAnalytics.getInstance(context).logEvent("workout_finished", b);
        } catch (Exception e) {
            recordException(e);
        }
    }

    /**
     * Has no try block, so a failure here reaches the calling activity. The simple class name is
     * what tells screens apart in the event.
     */
    public static void logActivityStart(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putString("activity_name", activity.getClass().getSimpleName());
        FirebaseAnalytics.getInstance(activity).logEvent("activity_start", bundle);
    }

    /**
     * Passes the ad id and event text through as given, under one shared event name.
     */
    public static void logAdEvent(Context context, String adId, String event) {
        try {
            Bundle b = new Bundle();
            b.putString("ad_id", adId);
            b.putString("ad_event", event);
            FirebaseAnalytics.getInstance(context).logEvent("ad_event", b);
        } catch (Exception e) {
            recordException(e);
        }
    }

    public static void logPromoCodeGood(Context context) {
        try {
            FirebaseAnalytics.getInstance(context).logEvent("promo_code_good", null);
        } catch (Exception e) {
            recordException(e);
        }
    }

    public static void logCtaLinkOpened(Context context, String messageId, String url) {
        try {
            Bundle b = new Bundle();
            b.putString("message_id2", messageId);
            b.putString("cta_url", url);
            FirebaseAnalytics.getInstance(context).logEvent("cta_link_opened", b);
        } catch (Exception e) {
            recordException(e);
        }
    }

    /**
     * Passes a null exception, so only the analytics event is sent and nothing goes to
     * Crashlytics.
     */
    public static void logErrorMessage(Context context, String errorMessage) {
        logGeneralError(context, errorMessage, null);
    }

    /**
     * With an exception, Crashlytics gets a new Exception that carries only errorMessage (empty
     * when errorMessage is null). The trace of e goes into the event as the list built by
     * AppUtils.buildErrorReport. Without an exception, only the description is sent.
     */
    public static void logGeneralError(Context context, String errorMessage, Exception e) {
        Bundle b = new Bundle();
        b.putString("error_description", errorMessage);
        if (e != null) {
            recordException(new Exception(errorMessage == null ? "" : errorMessage));
            b.putStringArrayList("local_stack_trace", AppUtils.buildErrorReport(e));
        }
        FirebaseAnalytics.getInstance(context).logEvent("general_error", b);
    }

    /**
     * Unlike logGeneralError, this records the exception itself. A null e still sends the event,
     * with an empty bundle.
     */
    public static void logServerError(Context context, Exception e) {
        Bundle b = new Bundle();
        if (e != null) {
            recordException(e);
            b.putStringArrayList("local_stack_trace", AppUtils.buildErrorReport(e));
        }
        FirebaseAnalytics.getInstance(context).logEvent("error_contacting_server", b);
    }

    public static void logAccountError(Context context) {
        FirebaseAnalytics.getInstance(context).logEvent("error_getting_account", null);
    }

    /**
     * Builds the event name from messageLink with every hyphen turned into an underscore; for
     * example, "spring-sale" becomes "spring_sale". A null messageLink throws inside the try and
     * is recorded.
     */
    public static void logCustomEvent(Context context, String messageLink, String messageId) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("message_id2", messageId);
            // replaceAll takes a regex, but a lone hyphen matches literally.
            String eventName = messageLink.replaceAll("-", "_");
            FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
        } catch (Exception e) {
            recordException(e);
        }
    }

    /**
     * A failure of Crashlytics itself is only printed, so the catch blocks that call this method
     * cannot throw a second time.
     */
    public static void recordException(Exception e) {
        try {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void logMessageRead(Context context, String messageId) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("message_id2", messageId);
            FirebaseAnalytics.getInstance(context).logEvent("message_read", bundle);
        } catch (Exception e) {
            recordException(e);
        }
    }

    public static void logUserBad(Context context) {
        try {
            FirebaseAnalytics.getInstance(context).logEvent("user_bad", null);
        } catch (Exception e) {
            recordException(e);
        }
    }

    public static void logUserGood(Context context) {
        try {
            FirebaseAnalytics.getInstance(context).logEvent("user_good", null);
        } catch (Exception e) {
            recordException(e);
        }
    }

    /**
     * Adds keys to the caller's bundle. workout_ongoing is true only when the WorkoutHolder
     * singleton exists and holds a workout.
     */
    public static void logWidgetAdded(Context context, boolean minimal, Bundle bundle) {
        bundle.putBoolean("minimal", minimal);
        WorkoutHolder workoutHolder = WorkoutHolder.INSTANCE;
        bundle.putBoolean("workout_ongoing", workoutHolder != null && workoutHolder.getWorkout() != null);
        FirebaseAnalytics.getInstance(context).logEvent("widget_added", bundle);
    }

    public static void logWidgetConfigPressed(Context context, boolean minimal) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("minimal", minimal);
        FirebaseAnalytics.getInstance(context).logEvent("widget_config_pressed", bundle);
    }

    /**
     * Builds the same bundle as logWidgetAdded, sent under widget_edited.
     */
    public static void logWidgetEdited(Context context, boolean minimal, Bundle bundle) {
        bundle.putBoolean("minimal", minimal);
        WorkoutHolder workoutHolder = WorkoutHolder.INSTANCE;
        bundle.putBoolean("workout_ongoing", workoutHolder != null && workoutHolder.getWorkout() != null);
        FirebaseAnalytics.getInstance(context).logEvent("widget_edited", bundle);
    }

    public static void logWidgetFirstAdded(Context context, boolean minimal) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("minimal", minimal);
        FirebaseAnalytics.getInstance(context).logEvent("widget_first_added", bundle);
    }

    public static void logWidgetLastRemoved(Context context, boolean minimal) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("minimal", minimal);
        FirebaseAnalytics.getInstance(context).logEvent("widget_last_removed", bundle);
    }

    public static void logWidgetOpenedApp(Context context) {
        FirebaseAnalytics.getInstance(context).logEvent("widget_opened_app", null);
    }

    public static void logWidgetButtonPressed(Context context) {
        FirebaseAnalytics.getInstance(context).logEvent("widget_button_pressed", null);
    }

    public static void logWidgetRemoved(Context context, boolean minimal) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("minimal", minimal);
        FirebaseAnalytics.getInstance(context).logEvent("widget_removed", bundle);
    }

    public static void logWidgetResized(Context context, boolean minimal) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("minimal", minimal);
        FirebaseAnalytics.getInstance(context).logEvent("widget_resized", bundle);
    }
}
