/*
 * Tests the two home-screen widget providers, TimerWidget and TimerWidgetMinimal, through
 * ShadowAppWidgetManager with the HomeScreenHost shadow installed. createWidget inflates a
 * provider's layout. The configure activities receive the widget id, save their choices into a
 * preference store named after the provider class with keys ending in that id, then return
 * RESULT_OK and draw the widget. runWorkout starts a workout the same way TimerTest does, so the
 * service's ticks and the widget buttons can be checked against the drawn views.
 */
package se.talbevex.sprinttimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import se.talbevex.sprinttimer.activities.SelectWorkoutActivity;
import se.talbevex.sprinttimer.activities.TimerActivity;
import se.talbevex.sprinttimer.data.workout.StartedWorkout;
import se.talbevex.sprinttimer.data.workout.WorkoutHolder;
import se.talbevex.sprinttimer.data.workout.WorkoutSettings;
import se.talbevex.sprinttimer.services.TimerService;
import se.talbevex.sprinttimer.widgets.TimerWidget;
import se.talbevex.sprinttimer.widgets.TimerWidgetConfigure;
import se.talbevex.sprinttimer.widgets.TimerWidgetMinimal;
import se.talbevex.sprinttimer.widgets.TimerWidgetMinimalConfigure;

@Config(shadows = HomeScreenHost.class)
public class WidgetsTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps the views drawn for each widget created in the test.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));


    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int widgetId, int viewId) {
        // Reads a text view from the widget's most recently drawn view.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private static Intent configure(int widgetId) {
        // The configure activity gets only the widget id as its extra, as a launcher would send
        // it.
        return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    @Test
    public void configuringTheFullWidgetStoresAndDrawsIt() {
        int id = widgets.createWidget(TimerWidget.class, R.layout.timer_widget);
        // Labels off, layout index 1 and background alpha 99 are set before saving.
        Activity activity = Robolectric.buildActivity(TimerWidgetConfigure.class, configure(id)).setup().get();
        ((SwitchCompat) activity.findViewById(R.id.widget_config_switch_labels)).setChecked(false);
        ((Spinner) activity.findViewById(R.id.widget_config_spinner_layout)).setSelection(1);
        ((SeekBar) activity.findViewById(R.id.widget_config_sb_bg_alpha)).setProgress(99);
        activity.findViewById(R.id.widget_config_button_save).performClick();
        idle(0);

        // The store is named after the provider class and every key ends in the widget id, so each
        // widget keeps its own settings.
        SharedPreferences prefs = app.getSharedPreferences(TimerWidget.class.getName(), 0);
        assertFalse(prefs.getBoolean("labels_" + id, true));
        assertEquals(1, prefs.getInt("layout_" + id, -1));
        assertEquals(99, prefs.getInt("bg_alpha_" + id, -1));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent returns the same widget id along with RESULT_OK.
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        View view = widgets.getViewFor(id);
        // Labels off hides the round label, while the button row stays visible by default.
        assertEquals(View.GONE, view.findViewById(R.id.widget_text_round_label).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_widget_buttons).getVisibility());
        assertNotNull(view.findViewById(R.id.widget_text_round_time));
    }

    @Test
    public void configuringTheMinimalWidgetStoresAndDrawsIt() {
        int id = widgets.createWidget(TimerWidgetMinimal.class, R.layout.timer_widget_minimal);
        // A round-time text size of 20 is saved before the save button is clicked.
        Activity activity = Robolectric.buildActivity(TimerWidgetMinimalConfigure.class, configure(id)).setup().get();
        ((SeekBar) activity.findViewById(R.id.widget_config_sb_round_time_text_size)).setProgress(20);
        activity.findViewById(R.id.widget_config_button_save).performClick();
        idle(0);

        assertEquals(20, app.getSharedPreferences(TimerWidgetMinimal.class.getName(), 0).getInt("round_time_text_size_" + id, -1));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The drawn size in pixels is divided by the scaled density to get sp, which must be the
        // saved 20 plus the offset from R.integer.widget_time_text_size_offset.
        float sizeSp = ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_text_round_time)).getTextSize()
                / app.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(20 + app.getResources().getInteger(R.integer.widget_time_text_size_offset), sizeSp, 0.01f);
    }

    @Test
    public void backLeavesTheWidgetUnconfigured() {
        int id = widgets.createWidget(TimerWidget.class, R.layout.timer_widget);
        ActivityController<TimerWidgetConfigure> controller = Robolectric.buildActivity(TimerWidgetConfigure.class, configure(id)).setup();
        // Going back without saving returns RESULT_CANCELED and finishes the activity.
        controller.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void configureButtonReopensTheSettingsForEditing() {
        int id = widgets.createWidget(TimerWidget.class, R.layout.timer_widget);
        // The widget's configure button reopens the configure screen for the same id with
        // EXTRA_EDITING set to true.
        widgets.getViewFor(id).findViewById(R.id.widget_button_configure).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TimerWidgetConfigure.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXTRA_EDITING", false));
        assertEquals(id, next.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void updateAndResizeRedrawFromTheStoredSettings() {
        int id = widgets.createWidget(TimerWidget.class, R.layout.timer_widget);
        // With the play/pause preference false, onUpdate redraws the widget with the button row
        // hidden.
        app.getSharedPreferences(TimerWidget.class.getName(), 0).edit().putBoolean("play_pause_button_" + id, false).commit();
        new TimerWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.ll_widget_buttons).getVisibility());

        // A resize to a minimum width of 110 and a maximum height of 40 redraws the widget, and a
        // background image is set.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 40);
        new TimerWidget().onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), id, options);
        assertNotNull(((android.widget.ImageView) widgets.getViewFor(id).findViewById(R.id.widget_iv_bg)).getDrawable());
    }

    private TimerService runWorkout() {
        // Two rounds of 20 s with one 10 s jog and one 10 s sprint each and a 10 s rest between;
        // the service is returned so the stop test can check it.
        WorkoutSettings settings = new WorkoutSettings(2, 20, 10, 0, 1, 1, 1, "Jog", "Sprint", "Track");
        WorkoutHolder.INSTANCE.setWorkout(new StartedWorkout(app, settings));
        TimerService service = TimerTest.bindableService(app);
        Activity activity = Robolectric.buildActivity(TimerActivity.class).setup().get();
        idle(0);
        activity.findViewById(R.id.button_start_stop).performClick();
        idle(0);
        return service;
    }

    @Test
    public void runningWorkoutWritesIntoBothKindsOfWidget() {
        int full = widgets.createWidget(TimerWidget.class, R.layout.timer_widget);
        int minimal = widgets.createWidget(TimerWidgetMinimal.class, R.layout.timer_widget_minimal);
        runWorkout();
        // Widgets show whole seconds: 20_000 − 1_000 − 100 = 18_900 shows as 00:18, and 8_900 left
        // of the 10 s jog shows as 00:08.
        idle(1_000);
        assertEquals("Round 1/2", text(full, R.id.widget_text_round_label));
        assertEquals("Jog", text(full, R.id.widget_text_action_label));
        assertEquals("00:18", text(full, R.id.widget_text_round_time));
        assertEquals("00:08", text(full, R.id.widget_text_action_time));
        assertEquals("00:18", text(minimal, R.id.widget_text_round_time));
        // At 20 s round 1 is over, so the label shows the rest in the rest colour.
        idle(19_000);
        assertEquals("Rest (next round: 2/2)", text(full, R.id.widget_text_round_label));
        assertEquals(app.getColor(R.color.rest), ((TextView) widgets.getViewFor(full).findViewById(R.id.widget_text_round_label)).getCurrentTextColor());
        // At 51 s the 20 s round, the 10 s rest and the second 20 s round are all done; the
        // minimal widget then shows --:--.
        idle(31_000);
        assertEquals("Workout finished", text(full, R.id.widget_text_round_label));
        assertEquals("--:--", text(minimal, R.id.widget_text_round_time));
    }

    @Test
    public void widgetButtonsPauseResumeAndStopTheWorkout() {
        int full = widgets.createWidget(TimerWidget.class, R.layout.timer_widget);
        TimerService service = runWorkout();
        // The play/pause button toggles pause on the running workout, first pausing it and then
        // resuming it.
        widgets.getViewFor(full).findViewById(R.id.widget_button_play_pause).performClick();
        idle(0);
        assertTrue(WorkoutHolder.INSTANCE.getWorkout().isPaused());
        widgets.getViewFor(full).findViewById(R.id.widget_button_play_pause).performClick();
        idle(0);
        assertFalse(WorkoutHolder.INSTANCE.getWorkout().isPaused());

        // Stop makes the service stop itself and the label reads "Workout stopped", but the holder
        // is only cleared once onDestroy runs.
        widgets.getViewFor(full).findViewById(R.id.widget_button_stop).performClick();
        idle(0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Workout stopped", text(full, R.id.widget_text_round_label));
        service.onDestroy();
        idle(0);
        assertNull(WorkoutHolder.INSTANCE.getWorkout());

        shadowOf(app).clearNextStartedActivities();
        // With no workout left, play/pause opens the workout list instead.
        widgets.getViewFor(full).findViewById(R.id.widget_button_play_pause).performClick();
        assertEquals(SelectWorkoutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unsetWidgetSettingsReadTheirDefaultsAndLayoutOneIsTheSecondContent() {
        // A widget with no saved settings uses the defaults: labels visible, stop button visible
        // and layout 0, whose first child is vertical.
        int id = widgets.createWidget(TimerWidget.class, R.layout.timer_widget);
        View view = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_text_round_label).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_button_stop_container).getVisibility());
        View first = ((android.view.ViewGroup) view.findViewById(R.id.widget_layout_inside)).getChildAt(0);
        assertEquals(android.widget.LinearLayout.VERTICAL, ((android.widget.LinearLayout) first).getOrientation());

        // Layout 1 makes the only child a horizontal one.
        app.getSharedPreferences(TimerWidget.class.getName(), 0).edit().putInt("layout_" + id, 1).commit();
        new TimerWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        View second = ((android.view.ViewGroup) widgets.getViewFor(id).findViewById(R.id.widget_layout_inside)).getChildAt(0);
        assertEquals(android.widget.LinearLayout.HORIZONTAL, ((android.widget.LinearLayout) second).getOrientation());
        assertEquals(1, ((android.view.ViewGroup) widgets.getViewFor(id).findViewById(R.id.widget_layout_inside)).getChildCount());
    }
}
