/*
 * Runs the full-screen timer for the workout held in the shared WorkoutHolder. onCreate closes the
 * screen with an error toast unless a workout exists or the launch came from the notification or
 * widget. It then shows the workout name and posts the listener setup to the toolbar so it runs
 * after layout. The cancel button and the back key ask for confirmation while a workout is held.
 * Confirming broadcasts a stop request, cancels the timer notification, finishes and clears the
 * holder. The mute button shows a volume seek bar whose changes are broadcast as a 0 to 1
 * fraction, saved through AppUtils and shown in the button's icon.
 */
package se.talbevex.sprinttimer.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.TouchDelegate;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import se.talbevex.sprinttimer.R;
import se.talbevex.sprinttimer.data.workout.WorkoutHolder;
import se.talbevex.sprinttimer.data.workout.WorkoutSettings;
import se.talbevex.sprinttimer.services.TimerService;
import se.talbevex.sprinttimer.util.AnalyticsLogger;
import se.talbevex.sprinttimer.util.AppUtils;
import se.talbevex.sprinttimer.util.MultiTouchDelegate;

public class TimerActivity extends AppCompatActivity {

    private TextView titleView;
    private ImageButton cancelButton;
    /**
     * This is only assigned inside setupTouchDelegates, so it stays null until the posted setup
     * has run.
     */
    private SeekBar volumeBar;
    private ImageButton muteButton;

    /**
     * The holder is checked before it is cleared, so the stop broadcast goes out only while a
     * workout is held. Clearing still runs after finish, because finish does not end this method.
     */
    private void stopWorkout() {
        if (WorkoutHolder.INSTANCE.getWorkout() != null) {
            // If a workout is running, broadcast a stop request that shows no notification.
            Intent stopTimerService = new Intent()
                    .setAction("se.talbevex.sprinttimer.INTENT_ACTION_STOP_WITHOUT_NOTIFICATION")
                    .addCategory("se.talbevex.sprinttimer.broadcast");
            // A null receiver permission means any receiver that matches the action and category
            // gets the broadcast, in priority order.
            sendOrderedBroadcast(stopTimerService, null);
        }

        // Cancel the timer notification
        NotificationManagerCompat.from(getApplicationContext()).cancel(TimerService.NOTIFICATION_ID);

        // Stop activity
        finish();

        // Clear workout from the workout holder.
        WorkoutHolder.INSTANCE.clearWorkout();
    }

    /**
     * With no workout there is nothing to lose, so the screen closes without a dialog.
     */
    private void onCancelPressed() {
        WorkoutSettings currentWorkout = WorkoutHolder.INSTANCE.getWorkout();
        if (currentWorkout == null) {
            stopWorkout();
        } else {
            showCancelDialog();
        }
    }

    private void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_cancel_workout);
        builder.setMessage(R.string.dialog_message_cancel_workout);

        builder.setPositiveButton(R.string.button_yes, (dialog, which) -> onCancelConfirmed(dialog, which));
        builder.setNegativeButton(R.string.button_no, null);

        // The dialog is shown before getButton, because the buttons do not exist until then and
        // getButton would return null.
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.strongColor));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.strongColor));
    }

    @Override
    public void onBackPressed() {
        onCancelPressed();
    }

    /**
     * The offset delays the fade in milliseconds: 4000 after the mute button is tapped, 1500 after
     * the user lets go of the bar.
     */
    private void hideVolumeBar(int startOffset) {
        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(450);
        alphaAnimation.setStartOffset(startOffset);
        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(alphaAnimation);
        volumeBar.setAnimation(animation);

        volumeBar.setVisibility(View.INVISIBLE);
    }

    private void onCancelConfirmed(DialogInterface dialogInterface, int i) {
        stopWorkout();
    }

    /**
     * Cancel workout click listener
     *
     * @param view Current view
     */
    private void onCancelClicked(View view) {
        onCancelPressed();
    }

    /**
     * Mute button click listener, shows the volume bar
     *
     * @param view Current view
     */
    private void onMuteClicked(View view) {
        // The icon is synced with the saved level before the bar appears, and the bar fades out
        // after 4 seconds unless it is touched.
        updateVolumeIcon(AppUtils.getVolumeLevel(getApplicationContext(), volumeBar.getMax()));
        volumeBar.setVisibility(View.VISIBLE);
        hideVolumeBar(4000);
    }

    private void setupTouchDelegates(View parent) {
        // This runs after toolbar layout, because getHitRect and getHeight give zero before that.
        // Any exception is logged, and the listeners after the failing step stay unset.
        try {
            MultiTouchDelegate multiTouchDelegate = new MultiTouchDelegate(cancelButton);

            Rect delegateArea = new Rect();
            cancelButton.setEnabled(true);
            cancelButton.getHitRect(delegateArea);

            // The hit area grows by 90% of the button height on every side. For example, a 48 px
            // button gives 43 px, so the touch area becomes 134 px across.
            int expandSize = (int) (cancelButton.getHeight() * 0.9f);
            delegateArea.left -= expandSize;
            delegateArea.top -= expandSize;
            delegateArea.right += expandSize;
            delegateArea.bottom += expandSize;

            // Both enlarged areas go into one MultiTouchDelegate, which is set on the toolbar at
            // the end.
            multiTouchDelegate.addDelegate(new TouchDelegate(delegateArea, cancelButton));

            delegateArea = new Rect();
            muteButton.setEnabled(true);
            muteButton.getHitRect(delegateArea);

            expandSize = (int) (muteButton.getHeight() * 0.9f);
            delegateArea.left -= expandSize;
            delegateArea.top -= expandSize;
            delegateArea.right += expandSize;
            delegateArea.bottom += expandSize;

            multiTouchDelegate.addDelegate(new TouchDelegate(delegateArea, muteButton));

            // Cancel button
            cancelButton.setOnClickListener(this::onCancelClicked);

            // Volume seek bar
            volumeBar = findViewById(R.id.seekBar);
            // A maximum of 100 makes progress a percentage. The same maximum is passed to AppUtils
            // when the saved level is read back.
            volumeBar.setMax(100);

            SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    Intent intent = new Intent()
                            .setAction("se.talbevex.sprinttimer.INTENT_ACTION_VOLUME_CONTROL")
                            .addCategory("se.talbevex.sprinttimer.broadcast");
                    // The float cast avoids integer division. For example, progress 25 sends 0.25,
                    // where int math would send 0.
                    float scaledVolume = (float) progress / seekBar.getMax();
                    intent.putExtra("EXTRA_VOLUME", scaledVolume);
                    sendBroadcast(intent);

                    updateVolumeIcon(progress);

                    // At zero, a separate mute broadcast is sent as well as the volume of 0.
                    if (progress == 0) {
                        Intent muteIntent = new Intent()
                                .setAction("se.talbevex.sprinttimer.ACTION_MUTE")
                                .addCategory("se.talbevex.sprinttimer.broadcast");
                        sendBroadcast(muteIntent);
                    }

                    // The level is saved on every change. The listener is attached before
                    // setProgress below, so restoring a nonzero saved level can also fire this and
                    // re-broadcast it.
                    AppUtils.saveVolumeLevel(getApplicationContext(), progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // clearAnimation cancels a pending fade, so the bar stays visible while it is
                    // being dragged.
                    seekBar.setVisibility(View.VISIBLE);
                    seekBar.clearAnimation();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    hideVolumeBar(1500);
                }
            };

            volumeBar.setOnSeekBarChangeListener(seekBarChangeListener);
            // The saved level is read with the bar's maximum of 100, so it is on the same scale as
            // progress.
            int volumeLevel = AppUtils.getVolumeLevel(getApplicationContext(), volumeBar.getMax());
            volumeBar.setProgress(volumeLevel);

            updateVolumeIcon(volumeLevel);

            // Mute button
            muteButton.setOnClickListener(this::onMuteClicked);

            // The delegate is set on the toolbar last, after both buttons have their listeners.
            parent.setTouchDelegate(multiTouchDelegate);
        } catch (Exception e) {
            AnalyticsLogger.logGeneralError(getApplicationContext(), "Exception while setting up touch delegates and listeners.", e);
        }
    }

    /**
     * With a maximum of 100: 0 shows the mute icon, 1 to 33 shows volume down (100/3 is 33), and
     * 34 or more shows volume up. On versions before API level 21 the icon is left unchanged.
     */
    private void updateVolumeIcon(int value) {
        // The icon is only updated on API level 21 and up
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (value == 0) {
            muteButton.setImageResource(R.drawable.ic_volume_mute_blue_24dp);
        } else if (value <= (volumeBar.getMax() / 3)) {
            muteButton.setImageResource(R.drawable.ic_volume_down_blue_24dp);
        } else {
            muteButton.setImageResource(R.drawable.ic_volume_up_blue_24dp);
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // If the system alarm stream is silent, the bar's own level cannot be heard. In that case
        // a nonzero level still gets the mute icon and a warning toast.
        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
            if (value != 0) {
                muteButton.setImageResource(R.drawable.ic_volume_mute_blue_24dp);
                Toast.makeText(this, R.string.toast_volume_muted, Toast.LENGTH_LONG).show();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);

        // Get the current workout from the workout holder.
        WorkoutSettings workout = WorkoutHolder.INSTANCE.getWorkout();

        // Get information on whether timer was started from widget or notification.
        boolean fromNotification = getIntent().getBooleanExtra("EXTRA_FROM_NOTIFICATION", false);
        boolean fromWidget = getIntent().getBooleanExtra("EXTRA_FROM_WIDGET", false);

        // If there is no workout and the activity was not started from the notification or widget, stop activity.
        if (!(fromNotification || fromWidget || workout != null)) {
            Toast.makeText(getApplicationContext(),
                    R.string.toast_workout_error,
                    Toast.LENGTH_LONG).show();

            AnalyticsLogger.reportNullWorkout(getApplicationContext());
            finish();
            return;
        }

        // Activity will continue here.

        // Setup timer title name
        titleView = findViewById(R.id.tv_timer_toolbar_title);
        if (workout != null) {
            titleView.setText(workout.workoutName);
        }

        // Analytics
        AnalyticsLogger.logActivityStart(this);

        // Find cancel button and handle touch input
        cancelButton = findViewById(R.id.cancel_workout);
        muteButton = findViewById(R.id.mute_button);
        View toolBar = findViewById(R.id.tool_bar);
        // Posting to the toolbar defers setup until after it has been measured and laid out, which
        // the hit-rect math needs.
        toolBar.post(() -> setupTouchDelegates(toolBar));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get information on whether timer was started from widget.
        boolean fromWidget = getIntent().getBooleanExtra("EXTRA_FROM_WIDGET", false);

        // onStart runs each time the screen becomes visible and the intent extra stays set, so a
        // widget launch is logged again on each return.
        if (fromWidget) {
            AnalyticsLogger.logWidgetOpenedApp(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
