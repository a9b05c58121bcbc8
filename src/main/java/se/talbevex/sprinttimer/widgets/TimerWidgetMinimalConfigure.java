/*
 * Edits the background alpha and the two time text sizes of one minimal timer widget. onCreate
 * marks the result as cancelled, reads the widget id and editing flag, and loads the three seek
 * bars from preferences stored under the TimerWidgetMinimal class name. Saving writes the three
 * values under keys that end in the widget id and pushes them to the widget through
 * WidgetUpdater.pushDefaultWidget. It then returns the id with RESULT_OK and logs an edit or an
 * addition.
 */
package se.talbevex.sprinttimer.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatSeekBar;

import se.talbevex.sprinttimer.R;
import se.talbevex.sprinttimer.util.AnalyticsLogger;

public class TimerWidgetMinimalConfigure extends Activity {

    private AppCompatSeekBar bgAlphaSeekBar;
    private AppCompatSeekBar roundTimeTextSizeSeekBar;
    private AppCompatSeekBar sprintTimeTextSizeSeekBar;

    /**
     * Stays invalid unless the launch extras carry an id; onCreate then finishes the activity.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Set from EXTRA_EDITING. It decides whether saving sends the task back and which analytics
     * event is logged.
     */
    private boolean editing = false;

    /**
     * Save-button handler for the three seek bars. It stores, pushes and returns the result in
     * that order.
     */
    private void saveSettings(Context context, View v) {
        int bgAlpha = bgAlphaSeekBar.getProgress();
        int roundTimeTextSize = roundTimeTextSizeSeekBar.getProgress();
        int sprintTimeTextSize = sprintTimeTextSizeSeekBar.getProgress();

        // Store the current settings for this widget
        SharedPreferences prefs = context.getSharedPreferences(TimerWidgetMinimal.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        // Keys end in the widget id, so widget 7 stores "bg_alpha_7". The same prefixes are read
        // back in onCreate.
        prefEditor.putInt("bg_alpha_" + widgetId, bgAlpha);
        prefEditor.putInt("round_time_text_size_" + widgetId, roundTimeTextSize);
        prefEditor.putInt("sprint_time_text_size_" + widgetId, sprintTimeTextSize);
        // apply writes in the background. pushDefaultWidget gets the values directly, so it does
        // not depend on that write.
        prefEditor.apply();

        // Update the widget
        WidgetUpdater.pushDefaultWidget(context, AppWidgetManager.getInstance(context), widgetId,
            bgAlpha, roundTimeTextSize, sprintTimeTextSize);

        // We're finished with the configuring
        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        // The host only keeps a newly placed widget when it gets RESULT_OK with this id.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        // finish does not stop this method; the analytics calls below still run.
        finish();

        // Only background alpha goes to analytics; the text sizes are not sent.
        Bundle bundle = new Bundle();
        bundle.putInt("bg_alpha", bgAlpha);

        // When editing an existing widget, the task is also sent to the background.
        if (editing) {
            moveTaskToBack(true);
            AnalyticsLogger.logWidgetEdited(context, true, bundle);
        } else {
            AnalyticsLogger.logWidgetAdded(context, true, bundle);
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background, then finishes with RESULT_CANCELED unless a save
        // already set RESULT_OK.
        moveTaskToBack(true);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cancelling first means any early exit reports a cancel to the widget host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.timer_widget_minimal_configure);

        bgAlphaSeekBar = findViewById(R.id.widget_config_sb_bg_alpha);
        roundTimeTextSizeSeekBar = findViewById(R.id.widget_config_sb_round_time_text_size);
        sprintTimeTextSizeSeekBar = findViewById(R.id.widget_config_sb_sprint_time_text_size);

        findViewById(R.id.widget_config_button_save).setOnClickListener((v)
            -> saveSettings(TimerWidgetMinimalConfigure.this, v));

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Without extras, widgetId keeps its invalid default and the check below finishes the
            // activity.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            editing = extras.getBoolean("EXTRA_EDITING", false);
            if (editing) {
                AnalyticsLogger.logWidgetConfigPressed(this, true);
            }
        }

        // finish does not return from onCreate, so the seek bars below are still loaded.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Find the widget settings and initialize the configuration widgets
        SharedPreferences prefs = getSharedPreferences(TimerWidgetMinimal.class.getName(), Context.MODE_PRIVATE);
        Resources res = getResources();
        // Each seek bar reads the same key prefix that saveSettings writes, from the minimal
        // widget's preferences file.
        bgAlphaSeekBar.setProgress(
                WidgetUpdater.getIntPref(prefs, res, widgetId, "bg_alpha_"));
        roundTimeTextSizeSeekBar.setProgress(
                WidgetUpdater.getIntPref(prefs, res, widgetId, "round_time_text_size_"));
        sprintTimeTextSizeSeekBar.setProgress(
                WidgetUpdater.getIntPref(prefs, res, widgetId, "sprint_time_text_size_"));
    }
}
