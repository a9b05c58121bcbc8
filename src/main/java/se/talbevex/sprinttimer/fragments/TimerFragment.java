/*
 * Shows a running interval workout on screen and lets the user start, pause, stop or restart it.
 * onResume starts and binds TimerService, loads the StartedWorkout from WorkoutHolder and
 * registers a broadcast receiver; onPause undoes all three. While the workout runs, a
 * CountDownTimer ticking every 100 ms redraws the big clock and the previous, current and next
 * interval cards from the workout's own state. Pause, stop and finish events arrive as broadcasts
 * and update the same shared fields (workout, stopped, countDownTimer). Restart sends a broadcast,
 * stores a fresh StartedWorkout built from the saved template and recreates the activity. Views
 * must be looked up in onViewCreated before onResume uses them.
 */
package se.talbevex.sprinttimer.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import java.util.List;

import se.talbevex.sprinttimer.R;
import se.talbevex.sprinttimer.data.workout.WorkoutAction;
import se.talbevex.sprinttimer.data.workout.StartedWorkout;
import se.talbevex.sprinttimer.data.workout.WorkoutHolder;
import se.talbevex.sprinttimer.data.workout.WorkoutSettings;
import se.talbevex.sprinttimer.services.TimerService;
import se.talbevex.sprinttimer.util.TimeUtils;
import se.talbevex.sprinttimer.util.AnalyticsLogger;

public class TimerFragment extends Fragment {
    /**
     * Live workout being displayed. It is set to null when the workout is stopped or finishes, and
     * a start tap with no workout then closes the activity.
     */
    private StartedWorkout workout;
    /**
     * Settings used to build a fresh StartedWorkout on restart. onResume copies the live workout
     * here, and restartWorkout falls back to the holder's last workout when this is null.
     */
    private WorkoutSettings template;
    /**
     * Replaced by a new timer on every unpause. It is cancelled on pause, stop, onPause and onStop
     * so that ticks stop reaching the views.
     */
    private CountDownTimer countDownTimer;
    private TextView timerText;
    private TextView currentTimerText;
    private TextView nextTimerText;
    private TextView previousTimerText;
    private TextView actionLabel;
    private TextView nextLabel;
    private TextView previousLabel;
    private TextView currentLabel;
    private CardView currentCard;
    private CardView nextCard;
    private CardView previousCard;
    private ImageView rectangleImage;
    private Button startStopButton;
    private Button restartButton;
    private LinearLayout actionsList;

    private GradientDrawable rectangleDrawable;

    /**
     * Last action whose header style was applied. updateTimerDisplay compares it by reference, so
     * the restyling and full card rebind happen only when the action changes.
     */
    private WorkoutAction currentInterval;

    /**
     * Loaded in onCreate, which runs before onViewCreated paints the rectangle and labels with it.
     */
    private int textColor;

    private BroadcastReceiver receiver;
    /**
     * Set by a stop broadcast, by the countdown finishing, or by onResume finding no live workout.
     * When true, restart skips the confirmation and onResume shows the finished screen.
     */
    private boolean stopped = false;

    private TimerService timerService;
    /**
     * Holds the bindService result and is updated by the connection callbacks. onPause unbinds
     * only while this is true.
     */
    private boolean bound = false;


    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to TimerService, cast the IBinder and keep the service instance
            TimerService.LocalBinder binder = (TimerService.LocalBinder) service;
            // onStartStopClick checks this reference, so start taps are ignored until this
            // callback has run.
            timerService = binder.getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the timerService reference is left as it is.
            bound = false;
        }
    };

    public TimerFragment() {
    }


    /**
     * Brings the buttons, countdown and screen flag in line with workout.isPaused(). Pass true to
     * flip the pause state in the service first. Pass false when the state has already changed
     * elsewhere (a broadcast, onResume, or resetWorkout). When paused, the countdown is cancelled.
     * When running, a new countdown is started from the workout's total time left.
     */
    private void togglePauseState(boolean toggleWithinService) {
        if (toggleWithinService) {
            timerService.togglePause();
        }

        // Read once here for the icon choice below.
        int sdkInt = Build.VERSION.SDK_INT;

        if (workout == null) {
            workout = WorkoutHolder.INSTANCE.getLastWorkout();
        }

        // No live or last workout exists, so only the screen flag is released.
        if (workout == null) {
            setKeepScreenOn(false);
            return;
        }

        if (workout.isPaused()) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            // API 21 to 23 always use the _r icon. Newer and older versions try the _v icon and
            // fall back to _r if setting it throws.
            if (sdkInt >= Build.VERSION_CODES.LOLLIPOP && sdkInt < Build.VERSION_CODES.N) {
                startStopButton.setBackgroundResource(R.drawable.ic_play_gray_r);
            } else {
                try {
                    startStopButton.setBackgroundResource(R.drawable.ic_play_gray_v);
                } catch (Exception e) {
                    startStopButton.setBackgroundResource(R.drawable.ic_play_gray_r);
                }
            }

            // The restart button is offered only once the workout has begun, not on a paused
            // workout that was never started.
            if (workout.isStarted()) {
                restartButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (sdkInt >= Build.VERSION_CODES.LOLLIPOP && sdkInt < Build.VERSION_CODES.N) {
                startStopButton.setBackgroundResource(R.drawable.ic_pause_gray_r);
            } else {
                try {
                    startStopButton.setBackgroundResource(R.drawable.ic_pause_gray_v);
                } catch (Exception e) {
                    startStopButton.setBackgroundResource(R.drawable.ic_pause_gray_r);
                }
            }
            restartButton.setVisibility(View.GONE);
            startCountdown();
        }

        // The screen stays on only when the preference is enabled (its default comes from
        // resources) and the workout is running.
        if (getActivity() != null) {
            Context context = getActivity().getApplicationContext();
            boolean alwaysOn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                            context.getString(R.string.pref_key_keep_screen_on),
                            context.getResources().getBoolean(R.bool.pref_default_keep_screen_on))
                            && !workout.isPaused();
            setKeepScreenOn(alwaysOn);
        }
    }

    private void setKeepScreenOn(boolean keepOn) {
        if (getActivity() == null) {
            return;
        }

        if (keepOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * A null workout means it was stopped or finished, so the tap closes the activity instead of
     * starting anything.
     */
    private void onStartStopClick(View v) {
        if (workout == null) {
            getActivity().finish();
            return;
        }

        // Until the timer service is bound nothing can run the workout, so the tap is ignored.
        if (timerService == null) {
            return;
        }

        // start the workout
        if (!workout.isStarted()) {
            // The first tap on a workout that has not started begins it from action 0 instead of
            // toggling pause.
            resetWorkout();
        } else {
            // reverse currentState and update button
            togglePauseState(true);
        }
    }

    /**
     * Asks for confirmation only while a live, unstopped workout exists. Otherwise the restart
     * happens at once.
     */
    private void onRestartClick(View v) {
        if (workout != null && !this.stopped) {
            showRestartDialog();
        } else {
            restartWorkout();
        }
    }

    private void onRestartConfirmed(DialogInterface dialog, int which) {
        restartWorkout();
    }

    /**
     * Zeroes the clock, hides the cards and the start button, shows restart, and releases the
     * keep-screen-on flag.
     */
    private void showWorkoutFinished() {
        this.actionLabel.setText(R.string.label_workout_finished);
        this.timerText.setText(R.string.label_workout_timer_zero);
        this.actionsList.setVisibility(View.INVISIBLE);
        this.startStopButton.setVisibility(View.GONE);
        this.restartButton.setVisibility(View.VISIBLE);
        this.setKeepScreenOn(false);
    }

    /**
     * Restarts by storing a new StartedWorkout built from the template and recreating the
     * activity. onResume then loads that new workout, starts a fresh service binding and registers
     * a new receiver.
     */
    private void restartWorkout() {
        if (template == null) {
            template = WorkoutHolder.INSTANCE.getLastWorkout();
        }

        // This label is set before the null check, so it is also applied in the case where the
        // activity is then finished.
        this.actionLabel.setText(R.string.label_start_workout);

        if (template == null) {
            getActivity().finish();
            return;
        }

        Intent intent = new Intent()
                .setAction("se.talbevex.sprinttimer.ACTION_RESTART")
                .addCategory("se.talbevex.sprinttimer.broadcast");

        // Sent as an ordered broadcast with no permission. This fragment's own filter does not
        // list ACTION_RESTART, so it does not receive it.
        getActivity().sendOrderedBroadcast(intent, null);

        Toast.makeText(getActivity().getApplicationContext(), R.string.toast_timer_workout_restarted, Toast.LENGTH_SHORT).show();

        // Must be stored before recreate() so the recreated fragment's onResume finds the fresh
        // workout in the holder.
        WorkoutHolder.INSTANCE.setWorkout(new StartedWorkout(getActivity().getApplicationContext(), template));
        getActivity().recreate();
    }

    /**
     * Runs on every 100 ms tick. It always refreshes the current card's time. When the current
     * action has changed, it also restyles the header by intensity and rebinds all cards. The big
     * clock is then drawn from the workout's remaining round time.
     */
    private void updateTimerDisplay() {
        if (workout == null) {
            return;
        }

        updateIntervalViews(false);

        if (workout.isStarted()) {
            WorkoutAction current = currentInterval;
            currentInterval = workout.getCurrentAction();

            // Reference comparison. The first tick after a resume also restyles, because
            // currentInterval starts out null.
            if (current != currentInterval) {
                switch (currentInterval.intensity) {
                    // low intensity
                    case 0:
                        actionLabel.setText(String.format(TimeUtils.usLocale, "%s %d/%d", getString(R.string.label_round), workout.getCurrentRoundNumber(), workout.getNumberOfRounds()));
                        rectangleDrawable.setStroke(2, getResources().getColor(R.color.lowIntensity));
                        rectangleImage.setImageDrawable(rectangleDrawable);
                        actionLabel.setTextColor(textColor);
                        timerText.setTextColor(textColor);
                        break;

                    // high intensity
                    case 1:
                        actionLabel.setText(String.format(TimeUtils.usLocale, "%s %d/%d", getString(R.string.label_round), workout.getCurrentRoundNumber(), workout.getNumberOfRounds()));
                        rectangleDrawable.setStroke(2, getResources().getColor(R.color.highIntensity));
                        rectangleImage.setImageDrawable(rectangleDrawable);
                        actionLabel.setTextColor(textColor);
                        timerText.setTextColor(textColor);
                        break;

                    // rest
                    case 2:
                        // The round shown is the next one: with getCurrentRoundNumber() of 2 and
                        // getNumberOfRounds() of 5, the text ends in ": 3/5".
                        String restString = String.format(TimeUtils.usLocale, "%s (%s: %d/%d)", getString(R.string.label_rest), getString(R.string.label_next_round), workout.getCurrentRoundNumber() + 1, workout.getNumberOfRounds());

                        // Rest with roundNumber 0 is labelled as the warm-up instead of showing a
                        // next-round count.
                        actionLabel.setText(currentInterval.roundNumber == 0 ? getString(R.string.label_warm_up) : restString);
                        rectangleDrawable.setStroke(2, getResources().getColor(R.color.rest));
                        rectangleImage.setImageDrawable(rectangleDrawable);
                        actionLabel.setTextColor(textColor);
                        timerText.setTextColor(textColor);
                        break;
                }
                // An intensity with no case here keeps the previous header style but still gets
                // its cards rebound.
                updateIntervalViews(true);
            }
        }

        long millis = workout.getRemainingRoundMilliseconds();
        long minutes = TimeUtils.extractMinutes(millis);
        long seconds = TimeUtils.extractSeconds(millis);
        // For millis 83,450: 83,450 % 1000 is 450, and 450 / 100 is 4, so the clock ends in ".40".
        // Only tenths are real; the trailing 0 is a literal.
        long tenths = (millis % 1000) / 100;

        timerText.setText(String.format(TimeUtils.usLocale, "%02d:%02d.%1d0", minutes, seconds, (tenths % 10)));
    }

    /**
     * Creates a new receiver on each call. onPause must unregister it once per resume cycle, or
     * registrations would pile up.
     */
    private void registerStopReceiver() {
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String intentString = intent.getAction();
                switch (intentString) {
                    case "se.talbevex.sprinttimer.ACTION_STOP":
                        // The stop path clears the workout and swaps the start button for restart.
                        // It does not release the keep-screen-on flag.
                        stopped = true;
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        workout = null;
                        startStopButton.setVisibility(View.GONE);
                        restartButton.setVisibility(View.VISIBLE);
                        actionLabel.setText(R.string.label_workout_stopped);
                        break;
                    case "se.talbevex.sprinttimer.ACTION_TOGGLE_PAUSE":
                    case "se.talbevex.sprinttimer.INTENT_ACTION_TOGGLE_PAUSE_UI":
                        // Passes false so the service is not toggled a second time for a state
                        // change it already broadcast.
                        togglePauseState(false);
                        break;
                    case "se.talbevex.sprinttimer.INTENT_ACTION_WORKOUT_FINISHED_UI":
                        showWorkoutFinished();
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("se.talbevex.sprinttimer.ACTION_TOGGLE_PAUSE");
        filter.addAction("se.talbevex.sprinttimer.ACTION_STOP");
        filter.addAction("se.talbevex.sprinttimer.INTENT_ACTION_TOGGLE_PAUSE_UI");
        filter.addAction("se.talbevex.sprinttimer.INTENT_ACTION_WORKOUT_FINISHED_UI");
        filter.addCategory("se.talbevex.sprinttimer.broadcast");
        // For ordered broadcasts this receiver runs after any registered with a higher priority.
        filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);

        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * "Yes" restarts; "No" just dismisses the dialog.
     */
    private void showRestartDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.toast_timer_restart_confirmation_message)
                .setPositiveButton(R.string.button_yes, (dialog, which) -> onRestartConfirmed(dialog, which))
                .setNegativeButton(R.string.button_no, null)
                .show();
    }

    /**
     * The duration only bounds how long ticks keep coming. Each tick reads the remaining time from
     * the workout rather than from millisUntilFinished, so the clock follows the workout's own
     * state.
     */
    private void startCountdown() {
        countDownTimer = new CountDownTimer(workout.getTotalMillisLeft(), 100) {
            @SuppressLint("SetTextI18n")
            public void onFinish() {
                stopped = true;
                actionLabel.setText(R.string.label_workout_finished);
                timerText.setText(R.string.label_workout_timer_zero);

                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= Build.VERSION_CODES.LOLLIPOP && sdkInt < Build.VERSION_CODES.N) {
                    startStopButton.setBackgroundResource(R.drawable.ic_play_gray_r);
                } else {
                    try {
                        startStopButton.setBackgroundResource(R.drawable.ic_play_gray_v);
                    } catch (Exception e) {
                        startStopButton.setBackgroundResource(R.drawable.ic_play_gray_r);
                    }
                }

                // With the workout cleared, a later start tap would close the activity. The start
                // button is hidden here as well.
                workout = null;

                startStopButton.setVisibility(View.GONE);
                restartButton.setVisibility(View.VISIBLE);

                if (getActivity() != null) {
                    AnalyticsLogger.logWorkoutFinished(getActivity().getApplicationContext());
                }
            }

            public void onTick(long millisUntilFinished) {
                updateTimerDisplay();
            }
        };

        countDownTimer.start();
    }

    /**
     * Rewinds to the first action and marks the workout started and running. The flags must be set
     * before togglePauseState reads isPaused, or it would draw the paused state. Passing false
     * updates the UI and starts the countdown without flipping the service's pause state again.
     */
    private void resetWorkout() {
        workout.setCurrentActionIndex(0);
        workout.setPaused(false);
        workout.setStarted(true);
        timerService.startWorkout();
        togglePauseState(false);

        if (getActivity() != null) {
            AnalyticsLogger.logWorkoutStarted(getActivity().getApplicationContext(), workout.toBundle());
        }
    }

    /**
     * Before the start, shows the first two actions in the current and next cards and hides the
     * previous card. After the start, a true argument rebinds current, previous (past index 0) and
     * next, or hides next on the last action. A false argument only rewrites the current card's
     * time, without the +500 rounding used by bindIntervalRow.
     */
    public void updateIntervalViews(boolean shouldAnimate) {
        List<WorkoutAction> actions = this.workout.getActions();

        if (actions == null || actions.size() < 1) {
            return;
        }

        if (!this.workout.isStarted()) {
            WorkoutAction first = actions.get(0);
            WorkoutAction second = actions.size() > 1 ? actions.get(1) : null;

            previousCard.setVisibility(View.INVISIBLE);
            bindIntervalRow(first, currentTimerText, currentLabel, 0);
            bindIntervalRow(second, nextTimerText, nextLabel, 1);
        } else {
            int currentIndex = workout.getCurrentActionIndex();
            // An index past the list end gives null, and bindIntervalRow skips null.
            WorkoutAction current = actions.size() > currentIndex ? actions.get(currentIndex) : null;

            if (shouldAnimate) {
                bindIntervalRow(current, currentTimerText, currentLabel, 0);

                if (currentIndex != 0) {
                    previousCard.setVisibility(View.VISIBLE);
                    WorkoutAction previous = actions.get(currentIndex - 1);
                    bindIntervalRow(previous, previousTimerText, previousLabel, -1);
                }

                if (currentIndex != (actions.size() - 1)) {
                    WorkoutAction next = actions.size() > (currentIndex + 1) ? actions.get(currentIndex + 1) : null;
                    bindIntervalRow(next, nextTimerText, nextLabel, 1);
                } else {
                    nextCard.setVisibility(View.INVISIBLE);
                }
            } else {
                if (current != null) {
                    currentTimerText.setText(String.format(TimeUtils.usLocale, "%02d:%02d", TimeUtils.extractMinutes(current.remainingMilliseconds), TimeUtils.extractSeconds(current.remainingMilliseconds)));
                }
            }
        }
    }

    /**
     * Fills one card. direction is -1 for the previous card, which is always shown as 00:00. It is
     * 0 for the current card and 1 for the next card, which show remaining time rounded to the
     * nearest second. The label text and color are rewritten only when they differ. A null
     * interval leaves the card unchanged.
     */
    public void bindIntervalRow(WorkoutAction interval, TextView timerTextTarget, TextView label, int direction) {
        if (interval == null) {
            return;
        }

        String currentValue = String.format(TimeUtils.usLocale, "%s", interval.actionName);

        if (!label.getText().equals(currentValue)) {
            label.setText(currentValue);
        }

        int color = interval.getColor(getResources());

        if (label.getCurrentTextColor() != color) {
            label.setTextColor(color);
        }

        long millis = interval.remainingMilliseconds;

        if (direction == -1) {
            // previous intervals always show zero remaining
            timerTextTarget.setText(String.format(TimeUtils.usLocale, "%02d:%02d", 0, 0));
        } else {
            // round to the nearest second for the current and upcoming intervals
            timerTextTarget.setText(String.format(TimeUtils.usLocale, "%02d:%02d", TimeUtils.extractMinutes(millis + 500), TimeUtils.extractSeconds(millis + 500)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textColor = getResources().getColor(R.color.lightColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_timer, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (this.bound && serviceConnection != null) {
            // Unbinding does not by itself stop a service that was also started with startService.
            getActivity().getApplicationContext().unbindService(serviceConnection);
            bound = false;
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Pairs with the registration done in every onResume.
        getActivity().unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Starts and binds the service. Failures are recorded, and the rest of onResume still runs
     * with timerService possibly null. It then registers the receiver and loads the workout. With
     * no live workout it marks the fragment stopped and uses the last workout only as restart
     * material. Three display cases follow: stopped, nothing at all, or a live workout to resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        Context context = getActivity().getApplicationContext();

        try {
            Intent serviceIntent = new Intent(getActivity(), TimerService.class);
            context.startService(serviceIntent);
            bound = context.bindService(serviceIntent, serviceConnection,
                    Context.BIND_ABOVE_CLIENT);
        } catch (Exception exception) {
            AnalyticsLogger.recordException(exception);
        }

        registerStopReceiver();
        workout = WorkoutHolder.INSTANCE.getWorkout();

        if (workout == null) {
            stopped = true;
            workout = WorkoutHolder.INSTANCE.getLastWorkout();
        }

        // A stopped flag kept from before also lands here, even when a live workout was found.
        if (stopped) {
            showWorkoutFinished();
        } else if (workout == null) {
            this.actionLabel.setText(R.string.label_workout_finished);
            this.timerText.setText(R.string.label_workout_timer_zero);
            this.actionsList.setVisibility(View.INVISIBLE);
            this.startStopButton.setVisibility(View.GONE);
            this.restartButton.setVisibility(View.VISIBLE);
        } else {
            actionsList.setVisibility(View.VISIBLE);
            if (!workout.isStarted()) {
                actionLabel.setText(R.string.label_start_workout);
            }
            // Passes false because the service already holds the pause state. This restores the
            // button icon and restarts the countdown if the workout is running.
            togglePauseState(false);
            updateTimerDisplay();

            template = workout;
        }

        // The screen is kept on only for a started, unpaused workout when the preference allows
        // it.
        boolean alwaysOn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.pref_key_keep_screen_on),
                context.getResources().getBoolean(R.bool.pref_default_keep_screen_on))
                && workout != null && workout.isStarted() && !workout.isPaused();

        setKeepScreenOn(alwaysOn);
    }

    @Override
    public void onStop() {
        // Cancelled here as well so that no tick touches views after the fragment stops.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        super.onStop();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The three interval cards sit inside actions_list, so their text views are looked up
        // through each card.
        actionsList = getView().findViewById(R.id.actions_list);
        previousCard = actionsList.findViewById(R.id.action_previous);
        previousTimerText = previousCard.findViewById(R.id.tv_timer_previous);
        previousLabel = previousCard.findViewById(R.id.tv_label_previous);
        currentCard= actionsList.findViewById(R.id.action_current);
        currentTimerText = currentCard.findViewById(R.id.tv_timer_current);
        currentLabel = currentCard.findViewById(R.id.tv_label_current);
        nextCard = actionsList.findViewById(R.id.action_next);
        nextTimerText = nextCard.findViewById(R.id.tv_timer_next);
        nextLabel = nextCard.findViewById(R.id.tv_label_next);

        timerText = getView().findViewById(R.id.tv_timer_text);
        actionLabel = getView().findViewById(R.id.tv_label_action);
        rectangleImage = getView().findViewById(R.id.iv_timer_rectangle);

        // Transparent fill with a 2px stroke in the text color. updateTimerDisplay later recolors
        // the stroke by intensity.
        rectangleDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.rectangle);
        rectangleDrawable.setColor(getResources().getColor(android.R.color.transparent));
        rectangleDrawable.setStroke(2, textColor);
        rectangleImage.setImageDrawable(rectangleDrawable);
        actionLabel.setTextColor(textColor);
        timerText.setTextColor(textColor);

        startStopButton = getView().findViewById(R.id.button_start_stop);
        startStopButton.setOnClickListener(v -> onStartStopClick(v));

        restartButton = getView().findViewById(R.id.button_restart);

        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP && sdkInt < Build.VERSION_CODES.N) {
            restartButton.setBackgroundResource(R.drawable.ic_restart_gray_r);
        } else {
            try {
                restartButton.setBackgroundResource(R.drawable.ic_restart_gray_v);
            } catch (Exception e) {
                restartButton.setBackgroundResource(R.drawable.ic_restart_gray_r);
            }
        }

        restartButton.setOnClickListener(v -> onRestartClick(v));
        // Kept hidden until a pause of a started workout, a stop, or a finish reveals it.
        restartButton.setVisibility(View.GONE);
    }
}
