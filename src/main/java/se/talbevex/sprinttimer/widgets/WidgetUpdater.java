package se.talbevex.sprinttimer.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import se.talbevex.sprinttimer.R;
import se.talbevex.sprinttimer.activities.SelectWorkoutActivity;
import se.talbevex.sprinttimer.services.TimerService;
import se.talbevex.sprinttimer.util.AppUtils;

/**
 * Helper class to handle the actual updating of {@link TimerWidget} widgets.
 */
public class WidgetUpdater {

    /**
     * Method to update a Timer Widgets alpha.
     *
     * @param context
     *     Context.
     * @param appWidgetManager
     *     AppWidgetManager.
     * @param widgetId
     *     ID of the widget to update.
     * @param minimal
     *     Whether to update the minimal variant of the timer widget or not.
     */
    private static void updateWidgetAlpha(
            Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle newOptions, boolean minimal) {

        int layout = getLayoutId(minimal);

        RemoteViews views = new RemoteViews(context.getPackageName(), layout);

        // Minimal and full widgets keep their settings in separate preference files, so the same
        // widget id never collides between them.
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                minimal ? "se.talbevex.sprinttimer.widgets.TimerWidgetMinimal" : "se.talbevex.sprinttimer.widgets.TimerWidget", Context.MODE_PRIVATE);

        Resources resources = context.getResources();

        int alpha = WidgetUpdater.getIntPref(sharedPrefs, resources, widgetId, "bg_alpha_");

        WidgetUpdater.applyBackground(context, views, newOptions, alpha);

        // This only sets the background bitmap, so it is always a partial update. A full update
        // would discard the text, visibility and click bindings set by applyLayout.
        appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
    }

    /**
     * Method to update a Timer Widgets alpha.
     *
     * @param context
     *     Context.
     * @param appWidgetManager
     *     AppWidgetManager.
     * @param widgetId
     *     ID of the widget to update.
     */
    static void updateTimerWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle newOptions) {
        updateWidgetAlpha(context, appWidgetManager, widgetId, newOptions, false);
    }

    /**
     * Method to update a minimal Timer Widgets alpha.
     *
     * @param context
     *     Context.
     * @param appWidgetManager
     *     AppWidgetManager.
     * @param widgetId
     *     ID of the widget to update.
     */
    static void updateMinimalWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle newOptions) {
        updateWidgetAlpha(context, appWidgetManager, widgetId, newOptions, true);
    }

    /**
     * Method to update all Timer Widgets.
     *
     * @param context
     *     Context.
     * @param appWidgetManager
     *     AppWidgetManager.
     * @param widgetIds
     *     The IDs of the widgets that should be updated.
     * @param minimal
     *     Whether to update the minimal variant of the timer widget or not.
     */
    private static void updateWidgetsInternal(Context context, AppWidgetManager appWidgetManager, int[] widgetIds, boolean minimal) {

        // Loop through all widgets and update them.
        for (int widgetId : widgetIds) {

            // Preferences
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    minimal ? "se.talbevex.sprinttimer.widgets.TimerWidgetMinimal" : "se.talbevex.sprinttimer.widgets.TimerWidget", Context.MODE_PRIVATE);

            // Resources
            Resources resources = context.getResources();

            // Determine whether to show labels or not
            boolean showLabels = !minimal && WidgetUpdater.getBooleanPref(sharedPrefs, resources, widgetId, "labels_");

            // Determine whether to show the play pause button or not
            boolean showPlayPauseButton = !minimal && WidgetUpdater.getBooleanPref(sharedPrefs, resources, widgetId, "play_pause_button_");

            // Determine whether to show the stop button or not
            boolean showStopButton = !minimal && WidgetUpdater.getBooleanPref(sharedPrefs, resources, widgetId, "stop_button_");

            // Determine which layout the widget is set to use
            int layout = minimal ? -1 : WidgetUpdater.getIntPref(sharedPrefs, resources, widgetId, "layout_");

            int alpha = WidgetUpdater.getIntPref(sharedPrefs, resources, widgetId, "bg_alpha_");

            // Get the round and action label text size.
            int roundTextSizeLabel = minimal ? -1 : WidgetUpdater.getIntPref(sharedPrefs, resources, widgetId, "round_label_text_size_");
            // Minimal widgets have no label or layout settings, so -1 is used and applyLayout
            // never reads it.
            int sprintTextSizeLabel = minimal ? -1 : WidgetUpdater.getIntPref(sharedPrefs, resources, widgetId, "sprint_label_text_size_");

            // Get the round and action time text size.
            int roundTextSizeTime = WidgetUpdater.getIntPref(sharedPrefs, resources, widgetId, "round_time_text_size_");
            int sprintTextSizeTime = WidgetUpdater.getIntPref(sharedPrefs, resources, widgetId, "sprint_time_text_size_");

            // The options are read per widget because each one may have its own size.
            Bundle newOptions = appWidgetManager.getAppWidgetOptions(widgetId);

            // Build update
            RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(minimal));

            applyLayout(context, views, widgetId, newOptions, showLabels, showPlayPauseButton, showStopButton, layout, alpha, roundTextSizeLabel, sprintTextSizeLabel, roundTextSizeTime, sprintTextSizeTime, minimal);

            // The whole widget is replaced: a partial update is ignored while the widget has had
            // no full update, as after a reboot or a host restart. The broadcast below goes out
            // for every id, whether the widget is new or only being refreshed.
            appWidgetManager.updateAppWidget(widgetId, views);

            // Tell any running activity that we have a new widget.
            context.sendBroadcast(new Intent()
                    .setAction("se.talbevex.sprinttimer.INTENT_ACTION_WIDGET_ADDED")
                    .addCategory("se.talbevex.sprinttimer.broadcast")
                    .putExtra("EXTRA_WIDGET_ID", widgetId));
        }
    }

    /**
     * Method to update Timer Widgets.
     *
     * @param context
     *     Context.
     * @param appWidgetManager
     *     AppWidgetManager.
     * @param widgetIds
     *     The IDs of the widget that should be updated.
     */
    static void updateTimerWidgets(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
        updateWidgetsInternal(context, appWidgetManager, widgetIds, false);
    }

    /**
     * Method to update minimal widgets.
     *
     * @param context
     *     Context.
     * @param appWidgetManager
     *     AppWidgetManager.
     * @param widgetIds
     *     The IDs of the widget that should be updated.
     */
    static void updateMinimalWidgets(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
        updateWidgetsInternal(context, appWidgetManager, widgetIds, true);
    }

    /**
     * Apply the background drawable with the given opacity, sized to the widget.
     *
     * @param context
     *     Context.
     * @param views
     *     RemoteViews.
     * @param newOptions
     *     Bundle containing the new options.
     * @param bgAlpha
     *     Background opacity as an int.
     */
    static void applyBackground(Context context, RemoteViews views, Bundle newOptions, int bgAlpha) {

        // The cast throws if the result is not a GradientDrawable. A null result returns early and
        // leaves the current background bitmap in place.
        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.widget_background);

        if (drawable == null) {
            return;
        }

        // Set the background alpha on the drawable.
        drawable.setAlpha(bgAlpha);

        Object widthObj = null;
        Object heightObj = null;

        Resources resources = context.getResources();

        // In landscape the widget uses its widest and shortest reported size, in portrait its
        // narrowest and tallest. The bitmap is then rendered at the size matching the current
        // orientation.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widthObj = newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            heightObj = newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        } else {
            widthObj = newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            heightObj = newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        }

        // The option values are in dp and are converted to whole pixels. If either value is
        // absent, for example in an empty options bundle, no bitmap is set and the background
        // stays as it was.
        if (widthObj != null && heightObj != null) {
            int width = (int) AppUtils.dpToPx(resources, (Integer) widthObj);
            int height = (int) AppUtils.dpToPx(resources, (Integer) heightObj);
            views.setImageViewBitmap(R.id.widget_iv_bg, AppUtils.drawableToBitmap(drawable, width, height));
        }

    }

    /**
     * Handle the different layouts of the widgets.
     *
     * @param context
     *     Context.
     * @param views
     *     widget layout.
     * @param widgetId
     *     ID of the widget to update.
     * @param showLabels
     *     Whether to show labels or not.
     * @param showButtons
     *     Whether to show buttons or not.
     * @param showStopButton
     *     Whether to show the stop button or not.
     * @param layout
     *     User config; 1 uses the second content layout, anything else the first.
     * @param bgAlpha
     *     Background opacity.
     * @param roundTextSizeLabel
     *     Size of round label text.
     * @param sprintTextSizeLabel
     *     size of action label text.
     * @param roundTextSizeTime
     *     Size of round time text.
     * @param sprintTextSizeTime
     *     Size of action time text.
     * @param minimal
     *     Whether this is the minimal variant of the timer widget.
     */
    private static void applyLayout(Context context, RemoteViews views, int widgetId, Bundle newOptions, boolean showLabels, boolean showButtons, boolean showStopButton, int layout, int bgAlpha, int roundTextSizeLabel, int sprintTextSizeLabel, int roundTextSizeTime, int sprintTextSizeTime, boolean minimal) {

        if (!minimal) {
            // Clearing the container first keeps each rebuild to exactly one content layout.
            // Updates are reapplied to the views the host already shows, so an addView without
            // this would stack another copy on every update.
            views.removeAllViews(R.id.widget_layout_inside);

            // Any value other than 1, including -1 and unset defaults, selects the first content
            // layout.
            if (layout != 1) {
                views.addView(R.id.widget_layout_inside, new RemoteViews(context.getPackageName(), R.layout.content_widget_1));
            } else {
                views.addView(R.id.widget_layout_inside, new RemoteViews(context.getPackageName(), R.layout.content_widget_2));
            }
        }

        applyBackground(context, views, newOptions, bgAlpha);

        if (!minimal) {

            if (showLabels) {
                views.setViewVisibility(R.id.widget_text_round_label, View.VISIBLE);
                views.setViewVisibility(R.id.widget_text_action_label, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_text_round_label, View.GONE);
                views.setViewVisibility(R.id.widget_text_action_label, View.GONE);
            }

            if (showButtons) {

                views.setViewVisibility(R.id.ll_widget_buttons, View.VISIBLE);

                if (showStopButton) {
                    views.setViewVisibility(R.id.widget_button_stop_container, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.widget_button_stop_container, View.GONE);
                }

            } else {
                views.setViewVisibility(R.id.ll_widget_buttons, View.GONE);
                // The stop container is hidden along with the button row, so a later partial
                // update cannot leave it visible on its own.
                views.setViewVisibility(R.id.widget_button_stop_container, View.GONE);
            }

            // Make some text sizes bigger.
            int offsetLabel = context.getResources().getInteger(R.integer.widget_label_text_size_offset);
            // Stored sizes are unadjusted, and the resource offset is added here. For example, a
            // stored 10 with an offset of 4 gives 14sp.
            views.setTextViewTextSize(R.id.widget_text_round_label, TypedValue.COMPLEX_UNIT_SP, (roundTextSizeLabel + offsetLabel));
            views.setTextViewTextSize(R.id.widget_text_action_label, TypedValue.COMPLEX_UNIT_SP, (sprintTextSizeLabel + offsetLabel));
        }

        // The time sizes are offset the same way. Minimal widgets also get this step, because
        // their time sizes are read from preferences.
        int offsetTime = context.getResources().getInteger(R.integer.widget_time_text_size_offset);
        views.setTextViewTextSize(R.id.widget_text_round_time, TypedValue.COMPLEX_UNIT_SP, (roundTextSizeTime + offsetTime));
        views.setTextViewTextSize(R.id.widget_text_action_time, TypedValue.COMPLEX_UNIT_SP, (sprintTextSizeTime + offsetTime));

        // This path always passes isStatic = true, so play/pause and stop open
        // SelectWorkoutActivity instead of sending the toggle or stop broadcasts.
        bindClickIntents(context, views, widgetId, true, minimal);
    }

    static void bindClickIntents(Context context, RemoteViews views, int widgetId, boolean isStatic, boolean minimal) {
        // First, set an on click PendingIntent on the whole widget
        Intent intentMain = new Intent(context, SelectWorkoutActivity.class);
        intentMain.putExtra("EXTRA_FROM_WIDGET", true);
        // Flags 0 reuses an existing matching PendingIntent unchanged. All widgets share this one,
        // which works because its extras never differ.
        PendingIntent pendingIntentMain = PendingIntent.getActivity(context, 0, intentMain, 0);
        views.setOnClickPendingIntent(R.id.widget_layout, pendingIntentMain);

        // Create an intent that launches the widget configuration activity.
        Intent configureIntent = new Intent(context, minimal ? TimerWidgetMinimalConfigure.class : TimerWidgetConfigure.class);

        // Set a dummy action to make this intent unique per widget.
        configureIntent.setAction("se.talbevex.sprinttimer.dummyAction." + widgetId);

        // NEW_TASK together with MULTIPLE_TASK opens the configuration screen in a fresh task each
        // time rather than bringing an existing one forward.
        configureIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Set some extras: the widget id this PendingIntent will affect, and an editing flag
        Bundle extras = new Bundle();
        extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        extras.putBoolean("EXTRA_EDITING", true);
        configureIntent.putExtras(extras);

        PendingIntent pendingIntentConfigure = PendingIntent.getActivity(context, 0, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_button_configure, pendingIntentConfigure);

        if (!minimal) {
            if (isStatic) {

                views.setOnClickPendingIntent(R.id.widget_button_play_pause, pendingIntentMain);
                views.setOnClickPendingIntent(R.id.widget_button_stop, pendingIntentMain);

            } else {

                // Set an on click PendingIntent on the Play/Pause-button
                Intent togglePause = new Intent(context, TimerWidget.class);
                togglePause.setAction("se.talbevex.sprinttimer.INTENT_BUTTON_TOGGLE_PAUSE");
                // These broadcasts share request code 0 but carry different actions, so they stay
                // separate PendingIntents.
                PendingIntent pendingTogglePause = PendingIntent.getBroadcast(context, 0, togglePause, 0);
                views.setOnClickPendingIntent(R.id.widget_button_play_pause, pendingTogglePause);

                // Set an on click PendingIntent on the Stop-button
                Intent stopWorkout = new Intent(context, TimerWidget.class);
                stopWorkout.setAction("se.talbevex.sprinttimer.INTENT_BUTTON_STOP_WORKOUT");
                PendingIntent pendingStopWorkout = PendingIntent.getBroadcast(context, 0, stopWorkout, 0);
                views.setOnClickPendingIntent(R.id.widget_button_stop, pendingStopWorkout);
            }
        }
    }

    /**
     * Method to update a Timer Widget.
     *
     * @param context
     *     Context.
     * @param appWidgetManager
     *     AppWidgetManager.
     * @param appWidgetId
     *     The ID of the widget to update.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean showLabels, boolean showButtons, boolean showStopButton, int layout, int bgAlpha, int roundTextSizeLabel, int sprintTextSizeLabel, int roundTextSizeTime, int sprintTextSizeTime) {
        // This always takes the full, non-minimal path.
        pushWidgetUpdate(context, appWidgetManager, appWidgetId, showLabels, showButtons, showStopButton, layout, bgAlpha, roundTextSizeLabel, sprintTextSizeLabel, roundTextSizeTime, sprintTextSizeTime, false);
    }

    private static void pushWidgetUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean showLabels, boolean showButtons, boolean showStopButton, int layout, int bgAlpha, int roundTextSizeLabel, int sprintTextSizeLabel, int roundTextSizeTime, int sprintTextSizeTime, boolean minimal) {

        // Build update
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(minimal));

        Bundle newOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);

        if (minimal) {
            // Labels, buttons and layout are forced off or to -1 because applyLayout skips them in
            // minimal mode.
            applyLayout(context, views, appWidgetId, newOptions, false, false, false, -1, bgAlpha, -1, -1, roundTextSizeTime, sprintTextSizeTime, true);
        } else {
            applyLayout(context, views, appWidgetId, newOptions, showLabels, showButtons, showStopButton, layout, bgAlpha, roundTextSizeLabel, sprintTextSizeLabel, roundTextSizeTime, sprintTextSizeTime, false);
        }

        // Set the default label text
        views.setTextViewText(R.id.widget_text_round_label, context.getString(R.string.widget_default_text));

        // This is a full update, so the views built here replace whatever the widget showed
        // before.
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Tell any running activity that we have a new widget.
        context.sendBroadcast(new Intent()
                .setAction("se.talbevex.sprinttimer.INTENT_ACTION_WIDGET_ADDED")
                .addCategory("se.talbevex.sprinttimer.broadcast")
                .putExtra("EXTRA_WIDGET_ID", appWidgetId));
    }

    static void pushDefaultWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, int bgAlpha, int roundTextSizeTime, int sprintTextSizeTime) {

        boolean showLabels = false;
        boolean showButtons = false;
        boolean showStopButton = false;

        // These values are placeholders, because pushWidgetUpdate runs in minimal mode and
        // applyLayout skips them.
        int layout = -1;

        int roundTextSizeLabel = -1;
        int sprintTextSizeLabel = -1;

        // Minimal mode ignores the two label sizes.
        pushWidgetUpdate(context, appWidgetManager, widgetId, showLabels, showButtons, showStopButton, layout, bgAlpha, roundTextSizeLabel, sprintTextSizeLabel, roundTextSizeTime, sprintTextSizeTime, true);

    }

    /**
     * Switches the play/pause icon and the stop button's visibility for the given timer state.
     */
    public static void setPlayPauseState(RemoteViews widgetView, int buttonState) {
        switch (buttonState) {
            case TimerService.BUTTON_STATE_RUNNING:
                widgetView.setImageViewResource(R.id.widget_button_play_pause, R.drawable.ic_pause_outline);
                widgetView.setViewVisibility(R.id.widget_button_stop, View.VISIBLE);
                break;
            case TimerService.BUTTON_STATE_PAUSED:
                widgetView.setImageViewResource(R.id.widget_button_play_pause, R.drawable.ic_play_outline);
                widgetView.setViewVisibility(R.id.widget_button_stop, View.VISIBLE);
                break;
            default:
                // Any state other than paused or running, such as stopped, shows the launcher icon.
                // The stop button is made INVISIBLE, which keeps its space in the layout, unlike
                // GONE.
                widgetView.setImageViewResource(R.id.widget_button_play_pause, R.mipmap.ic_launcher_round);
                widgetView.setViewVisibility(R.id.widget_button_stop, View.INVISIBLE);
                break;
        }
    }

    static boolean getBooleanPref(SharedPreferences sharedPrefs, Resources resources, int appWidgetId, String key) {

        // Keys are per-widget prefixes with the id appended, for example "labels_" with id 42
        // reads "labels_42".
        if (key.equals("labels_")) {
            return sharedPrefs.getBoolean(key + appWidgetId, resources.getBoolean(R.bool.pref_default_widget_labels));
        }

        if (key.equals("play_pause_button_")) {
            return sharedPrefs.getBoolean(key + appWidgetId, resources.getBoolean(R.bool.pref_default_widget_buttons));
        }

        if (key.equals("stop_button_")) {
            return sharedPrefs.getBoolean(key + appWidgetId, resources.getBoolean(R.bool.pref_default_widget_stop_button));
        }

        // An unrecognised prefix falls back to false.
        return sharedPrefs.getBoolean(key + appWidgetId, false);
    }

    static int getIntPref(SharedPreferences sharedPrefs, Resources resources, int appWidgetId, String key) {

        switch (key) {
            case "layout_":
                return sharedPrefs.getInt(key + appWidgetId, resources.getInteger(R.integer.pref_default_widget_layout));
            case "round_label_text_size_":
            case "sprint_label_text_size_":
                return sharedPrefs.getInt(key + appWidgetId, resources.getInteger(R.integer.widget_label_text_size_default_unadjusted));
            case "bg_alpha_":
                return sharedPrefs.getInt(key + appWidgetId, resources.getInteger(R.integer.pref_default_widget_bg_alpha));
            case "round_time_text_size_":
            case "sprint_time_text_size_":
                return sharedPrefs.getInt(key + appWidgetId, resources.getInteger(R.integer.widget_time_text_size_default_unadjusted));
        }

        // An unrecognised prefix returns -1 without reading preferences.
        return -1;
    }

    private static int getLayoutId(boolean minimal) {
        return minimal ? R.layout.timer_widget_minimal : R.layout.timer_widget;
    }
}
