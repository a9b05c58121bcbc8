/*
 * Serves the minimal timer widget. Drawing and resizing go to WidgetUpdater's minimal methods, and
 * lifecycle events are logged with the minimal flag set to true. Unlike the full widget, it does
 * not override onReceive and binds no button intents.
 */
package se.talbevex.sprinttimer.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import se.talbevex.sprinttimer.util.AnalyticsLogger;

public class TimerWidgetMinimal extends AppWidgetProvider {

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Redraws this widget for its new size before the resize is logged.
        WidgetUpdater.updateMinimalWidget(context, appWidgetManager, appWidgetId, newOptions);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        AnalyticsLogger.logWidgetResized(context, true);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        AnalyticsLogger.logWidgetRemoved(context, true);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        AnalyticsLogger.logWidgetLastRemoved(context, true);
    }

    @Override
    public void onEnabled(Context context) {
        AnalyticsLogger.logWidgetFirstAdded(context, true);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every id in the batch is redrawn by WidgetUpdater.
        WidgetUpdater.updateMinimalWidgets(context, appWidgetManager, appWidgetIds);
    }
}
