/*
 * Edits the stored settings of one full timer widget. onCreate marks the result as cancelled and
 * reads the widget id and editing flag from the launch extras. It then fills the switches, spinner
 * and seek bars from SharedPreferences through WidgetUpdater's getters and links the dependent
 * controls. On save, the values are written under keys that end in the widget id and pushed
 * straight to the widget. The id is returned with RESULT_OK and the result is logged as either an
 * edit or a new widget.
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
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import se.talbevex.sprinttimer.R;
import se.talbevex.sprinttimer.util.AnalyticsLogger;

public class TimerWidgetConfigure extends Activity {

    private SwitchCompat labelsSwitch;
    private SwitchCompat playPauseSwitch;
    private SwitchCompat stopSwitch;
    private Spinner layoutSpinner;
    private AppCompatSeekBar bgAlphaSeekBar;
    private AppCompatSeekBar roundLabelTextSizeSeekBar;
    private AppCompatSeekBar sprintLabelTextSizeSeekBar;
    private AppCompatSeekBar roundTimeTextSizeSeekBar;
    private AppCompatSeekBar sprintTimeTextSizeSeekBar;

    /**
     * Stays invalid unless the launch extras carry an id; onCreate then finishes the activity.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Set from the EXTRA_EDITING extra. It decides whether saving sends the task back and which
     * analytics event is logged.
     */
    private boolean editing = false;

    /**
     * Save-button handler: it reads every control, stores the values, updates the widget and
     * closes with an OK result.
     */
    private void saveSettings(Context context, View v) {
        boolean showLabels = labelsSwitch.isChecked();
        boolean showPlayPauseButton = playPauseSwitch.isChecked();
        boolean showStopButton = stopSwitch.isChecked();

        // The spinner's label is mapped back to its index in widget_config_layout_list. With no
        // selection, or a label not in the array, layoutSetting stays 0. For example, the third
        // label in the array gives 2.
        Object selectedItem = layoutSpinner.getSelectedItem();
        String label = selectedItem == null ? "" : selectedItem.toString();
        int layoutSetting = 0;
        if (label != null && !label.isEmpty()) {
            String[] labels = getResources().getStringArray(R.array.widget_config_layout_list);

            int index = -1;
            for (int i = 0; i < labels.length; i++) {
                if (label.equals(labels[i])) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                layoutSetting = index;
            }
        }

        // Seek bar progress is stored as a raw number; WidgetUpdater decides how it is used.
        int bgAlpha = bgAlphaSeekBar.getProgress();
        int roundLabelTextSize = roundLabelTextSizeSeekBar.getProgress();
        int sprintLabelTextSize = sprintLabelTextSizeSeekBar.getProgress();
        int roundTimeTextSize = roundTimeTextSizeSeekBar.getProgress();
        int sprintTimeTextSize = sprintTimeTextSizeSeekBar.getProgress();

        // Store the current settings for this widget
        SharedPreferences prefs = context.getSharedPreferences(TimerWidget.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        // Keys are the prefix plus the widget id, so widget 42 stores "labels_42". The prefixes
        // match those onCreate passes to the WidgetUpdater getters, so renaming one means changing
        // both places.
        prefEditor.putBoolean("labels_" + widgetId, showLabels);
        prefEditor.putBoolean("play_pause_button_" + widgetId, showPlayPauseButton);
        prefEditor.putBoolean("stop_button_" + widgetId, showStopButton);
        prefEditor.putInt("layout_" + widgetId, layoutSetting);
        prefEditor.putInt("bg_alpha_" + widgetId, bgAlpha);
        prefEditor.putInt("round_label_text_size_" + widgetId, roundLabelTextSize);
        prefEditor.putInt("sprint_label_text_size_" + widgetId, sprintLabelTextSize);
        prefEditor.putInt("round_time_text_size_" + widgetId, roundTimeTextSize);
        prefEditor.putInt("sprint_time_text_size_" + widgetId, sprintTimeTextSize);
        // apply writes in the background. updateWidget below gets the values directly, so it does
        // not wait for that write.
        prefEditor.apply();

        // Update the widget
        WidgetUpdater.updateWidget(context, AppWidgetManager.getInstance(context), widgetId,
                showLabels, showPlayPauseButton, showStopButton, layoutSetting, bgAlpha, roundLabelTextSize, sprintLabelTextSize,
                roundTimeTextSize, sprintTimeTextSize);

        // We're finished with the configuring
        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        // The launcher expects EXTRA_APPWIDGET_ID together with RESULT_OK; otherwise the result
        // stays RESULT_CANCELED, as set in onCreate.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        // finish only schedules closing, so the analytics steps below still run.
        finish();

        // Analytics gets only the two button switches, the labels switch and background alpha;
        // layout and text sizes are not sent.
        Bundle bundle = new Bundle();
        bundle.putBoolean("play_pause_button", showPlayPauseButton);
        bundle.putBoolean("stop_button", showStopButton);
        bundle.putBoolean("labels", showLabels);
        bundle.putInt("bg_alpha", bgAlpha);

        // When editing an existing widget, the task is sent to the background as well as finished.
        if (editing) {
            moveTaskToBack(true);
            AnalyticsLogger.logWidgetEdited(context, false, bundle);
        } else {
            AnalyticsLogger.logWidgetAdded(context, false, bundle);
        }
    }

    /**
     * Checked-change listener for the labels switch: the two label text-size seek bars can only be
     * changed while labels are shown.
     */
    private void setLabelSeekBarsEnabled(CompoundButton v, boolean isChecked) {
        roundLabelTextSizeSeekBar.setEnabled(isChecked);
        sprintLabelTextSizeSeekBar.setEnabled(isChecked);
    }

    /**
     * Checked-change listener for the play/pause switch: the stop switch and layout spinner can
     * only be changed while the play/pause button is shown.
     */
    private void setStopAndLayoutEnabled(CompoundButton v, boolean isChecked) {
        stopSwitch.setEnabled(isChecked);
        layoutSpinner.setEnabled(isChecked);
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background, then lets super finish the activity with whatever
        // result is set, RESULT_CANCELED unless a save happened.
        moveTaskToBack(true);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else, so leaving early or pressing back reports a cancel to the
        // widget host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.timer_widget_configure);

        labelsSwitch = findViewById(R.id.widget_config_switch_labels);
        playPauseSwitch = findViewById(R.id.widget_config_switch_play_pause_button);
        stopSwitch = findViewById(R.id.widget_config_switch_stop_button);
        layoutSpinner = findViewById(R.id.widget_config_spinner_layout);
        bgAlphaSeekBar = findViewById(R.id.widget_config_sb_bg_alpha);
        roundLabelTextSizeSeekBar = findViewById(R.id.widget_config_sb_round_label_text_size);
        sprintLabelTextSizeSeekBar = findViewById(R.id.widget_config_sb_sprint_label_text_size);
        roundTimeTextSizeSeekBar = findViewById(R.id.widget_config_sb_round_time_text_size);
        sprintTimeTextSizeSeekBar = findViewById(R.id.widget_config_sb_sprint_time_text_size);

        findViewById(R.id.widget_config_button_save).setOnClickListener((v)
            -> saveSettings(TimerWidgetConfigure.this, v));

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // With no extras at all, widgetId keeps its invalid default.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            editing = extras.getBoolean("EXTRA_EDITING", false);
            if (editing) {
                AnalyticsLogger.logWidgetConfigPressed(this, false);
            }
        }

        // finish does not end onCreate, so the controls below are still filled in for this id.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Find the widget settings and initialize the configuration widgets
        SharedPreferences prefs = getSharedPreferences(TimerWidget.class.getName(), Context.MODE_PRIVATE);
        Resources res = getResources();
        // Each control is filled from the same key prefix that saveSettings writes.
        boolean labels = WidgetUpdater.getBooleanPref(prefs, res, widgetId, "labels_");
        labelsSwitch.setChecked(labels);
        // The listener is attached after setChecked, so the initial value does not trigger it; the
        // seek bars are enabled by hand on the next lines.
        labelsSwitch.setOnCheckedChangeListener((v, b) -> setLabelSeekBarsEnabled(v, b));
        roundLabelTextSizeSeekBar.setEnabled(labels);
        sprintLabelTextSizeSeekBar.setEnabled(labels);

        boolean showPlayPauseButton = WidgetUpdater.getBooleanPref(prefs, res, widgetId, "play_pause_button_");
        playPauseSwitch.setChecked(showPlayPauseButton);
        playPauseSwitch.setOnCheckedChangeListener((v, b) -> setStopAndLayoutEnabled(v, b));
        // Called directly for the same reason: the listener is attached after setChecked, so it
        // has not run yet.
        setStopAndLayoutEnabled(playPauseSwitch, showPlayPauseButton);
        stopSwitch.setChecked(WidgetUpdater.getBooleanPref(prefs, res, widgetId, "stop_button_"));
        // The stored int is used as the spinner position; saveSettings stores it as an index into
        // widget_config_layout_list.
        layoutSpinner.setSelection(WidgetUpdater.getIntPref(prefs, res, widgetId, "layout_"));
        bgAlphaSeekBar.setProgress(WidgetUpdater.getIntPref(prefs, res, widgetId, "bg_alpha_"));
        roundLabelTextSizeSeekBar.setProgress(WidgetUpdater.getIntPref(prefs, res, widgetId, "round_label_text_size_"));
        sprintLabelTextSizeSeekBar.setProgress(WidgetUpdater.getIntPref(prefs, res, widgetId, "sprint_label_text_size_"));
        roundTimeTextSizeSeekBar.setProgress(WidgetUpdater.getIntPref(prefs, res, widgetId, "round_time_text_size_"));
        sprintTimeTextSizeSeekBar.setProgress(WidgetUpdater.getIntPref(prefs, res, widgetId, "sprint_time_text_size_"));
    }
}
