/*
 * Serves the full timer widget. bindButtonIntents points the play/pause and stop buttons either at
 * the workout picker (static) or at broadcasts that come back to this provider. onReceive turns
 * those button broadcasts into app-wide broadcasts tagged with the shared category. On an update
 * action it rebinds click intents through WidgetUpdater and partially updates the widget. Drawing
 * and resizing are handed to WidgetUpdater, and lifecycle events are logged with the minimal flag
 * set to false.
 */
package se.talbevex.sprinttimer.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import se.talbevex.sprinttimer.R;
import se.talbevex.sprinttimer.activities.SelectWorkoutActivity;
import se.talbevex.sprinttimer.util.AnalyticsLogger;

/**
 * Provider for the full timer widget. Button taps are sent back to this class as broadcasts and
 * passed on to the rest of the app under the "se.talbevex.sprinttimer.broadcast" category.
 */
public class TimerWidget extends AppWidgetProvider {

    /**
     * Binds button intents to the widget.
     *
     * @param context a Context.
     * @param views the RemoteViews.
     * @param isStatic if the widget is static or not.
     */
    public static void bindButtonIntents(Context context, RemoteViews views, boolean isStatic) {
        // In static mode both buttons share one PendingIntent, so either tap opens the workout
        // picker instead of controlling a running timer.
        if (isStatic) {
            Intent intent = new Intent(context, SelectWorkoutActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.widget_button_play_pause, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_button_stop, pendingIntent);
        } else {
            // The explicit component sends the tap back to this provider's onReceive, which relays
            // it as an app-wide broadcast.
            Intent intent = new Intent(context, TimerWidget.class);
            intent.setAction("se.talbevex.sprinttimer.INTENT_BUTTON_TOGGLE_PAUSE");
            // Both broadcasts use request code 0. They still get separate PendingIntents because
            // their actions differ, and intent matching compares actions.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.widget_button_play_pause, pendingIntent);

            // A fresh intent carries the stop action, so the play/pause binding above keeps its
            // own action.
            intent = new Intent(context, TimerWidget.class);
            intent.setAction("se.talbevex.sprinttimer.INTENT_BUTTON_STOP_WORKOUT");
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.widget_button_stop, pendingIntent);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Redraws this widget for its new size options before analytics records the resize.
        WidgetUpdater.updateTimerWidget(context, appWidgetManager, appWidgetId, newOptions);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        AnalyticsLogger.logWidgetResized(context, false);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        AnalyticsLogger.logWidgetRemoved(context, false);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        AnalyticsLogger.logWidgetLastRemoved(context, false);
    }

    @Override
    public void onEnabled(Context context) {
        AnalyticsLogger.logWidgetFirstAdded(context, false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first lets the base provider dispatch the standard widget actions to
        // onUpdate, onDeleted and the other callbacks.
        super.onReceive(context, intent);

        // Only the pause toggle is logged as a button press; the stop branch sends its broadcast
        // without logging.
        if ("se.talbevex.sprinttimer.INTENT_BUTTON_TOGGLE_PAUSE".equals(intent.getAction())) {
            context.sendBroadcast(new Intent()
                    .setAction("se.talbevex.sprinttimer.INTENT_ACTION_TOGGLE_PAUSE_FROM_WIDGET")
                    .addCategory("se.talbevex.sprinttimer.broadcast"));
            AnalyticsLogger.logWidgetButtonPressed(context);
        } else if ("se.talbevex.sprinttimer.INTENT_BUTTON_STOP_WORKOUT".equals(intent.getAction())) {
            context.sendBroadcast(new Intent()
                .setAction("se.talbevex.sprinttimer.ACTION_STOP")
                .addCategory("se.talbevex.sprinttimer.broadcast"));
        } else if ("se.talbevex.sprinttimer.INTENT_WIDGET_UPDATE".equals(intent.getAction())) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.timer_widget);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // A missing extra defaults to true, which binds the static open-the-app behaviour.
            boolean isStatic = intent.getBooleanExtra("EXTRA_PLAY_OPENS_APP", true);
            // -1 marks a missing id; the guard below then skips the update.
            int appWidgetId = intent.getIntExtra("EXTRA_WIDGET_ID", -1);

            WidgetUpdater.bindClickIntents(context, views, appWidgetId, isStatic, false);

            // getAppWidgetInfo returns null for an id that is no longer bound, and that case is
            // skipped.
            AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
            if (widgetInfo != null) {
                ComponentName provider = widgetInfo.provider;
                // Updates only widgets whose provider is this class, so an id belonging to another
                // provider, such as the minimal widget, is left alone.
                if (provider != null && getClass().getName().equals(provider.getClassName()) &&
                    appWidgetId != -1) {
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
                }
            }
        }
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every id in the batch is redrawn by WidgetUpdater.
        WidgetUpdater.updateTimerWidgets(context, appWidgetManager, appWidgetIds);
    }
}
