/*
 * Shadows AppWidgetManager so that full updates are recorded per widget id and passed on to
 * Robolectric's own handling. Partial updates are applied by reapplying the RemoteViews onto the
 * widget's existing view.
 */
package se.talbevex.sprinttimer;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The home screen for the widget tests: a partial update is applied to the widget's shown views, as a launcher does,
 * and ignored, as AppWidgetManager documents, while the app has given the widget no full update.
 */
@Implements(AppWidgetManager.class)
public class HomeScreenHost extends ShadowAppWidgetManager {
    /**
     * Never cleared, so an id that had one full update stays eligible for partial updates.
     */
    private final Set<Integer> fullyUpdated = new HashSet<>();

    @Implementation
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        fullyUpdated.add(appWidgetId);
        super.updateAppWidget(appWidgetId, views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        // getViewFor is null when no view exists for the id, and the partial update is then
        // dropped too.
        View view = getViewFor(appWidgetId);
        if (view != null && fullyUpdated.contains(appWidgetId)) {
            // reapply edits the existing view in place rather than inflating a new one, so state
            // from earlier updates survives.
            views.reapply(RuntimeEnvironment.getApplication(), view);
        }
    }
}
