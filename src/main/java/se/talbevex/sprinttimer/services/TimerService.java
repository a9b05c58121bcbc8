/*
 * Runs an interval workout as a service. It takes the workout from WorkoutHolder, counts each
 * action down in 100 ms CountDownTimer ticks, and when an action ends it moves to the next one,
 * plays a transition sound and starts a fresh timer. The shared state (workout, currentInterval,
 * timer, wake lock, sounds) is driven from three sides: bound screens calling through LocalBinder,
 * broadcasts from notification buttons and widgets, and phone-call state changes. Progress is
 * mirrored into one notification id and into two widget layouts through partial RemoteViews
 * updates. startWorkout must run before pauseTimer, resumeTimer or the widget redraws, because
 * those read workout and timer without null checks.
 */
package se.talbevex.sprinttimer.services;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import se.talbevex.sprinttimer.R;
import se.talbevex.sprinttimer.activities.SelectWorkoutActivity;
import se.talbevex.sprinttimer.data.workout.StartedWorkout;
import se.talbevex.sprinttimer.data.workout.WorkoutAction;
import se.talbevex.sprinttimer.data.workout.WorkoutHolder;
import se.talbevex.sprinttimer.data.workout.WorkoutSettings;
import se.talbevex.sprinttimer.util.AppUtils;
import se.talbevex.sprinttimer.util.TimeUtils;
import se.talbevex.sprinttimer.widgets.TimerWidget;
import se.talbevex.sprinttimer.widgets.TimerWidgetMinimal;
import se.talbevex.sprinttimer.widgets.WidgetUpdater;

/**
 * Screens reach this instance through LocalBinder, and other components reach it through the
 * broadcast actions listed below.
 */
public class TimerService extends Service {
    /**
     * Every broadcast sent from this class adds this category, and the receiver's filter lists it
     * too.
     */
    private static final String INTENT_BROADCAST_CATEGORY = "se.talbevex.sprinttimer.broadcast";
    /**
     * ACTION_TOGGLE_PAUSE and ACTION_STOP are wrapped in the notification's PendingIntents by
     * buildNotifications. ACTION_MUTE and ACTION_RESTART are only received here.
     */
    private static final String ACTION_TOGGLE_PAUSE = "se.talbevex.sprinttimer.ACTION_TOGGLE_PAUSE";
    private static final String ACTION_STOP = "se.talbevex.sprinttimer.ACTION_STOP";
    private static final String ACTION_MUTE = "se.talbevex.sprinttimer.ACTION_MUTE";
    private static final String ACTION_RESTART = "se.talbevex.sprinttimer.ACTION_RESTART";
    /**
     * These arrive at the receiver from other components. INTENT_ACTION_UPDATE_WIDGET goes the
     * other way: it is sent to TimerWidget with an explicit component.
     */
    private static final String INTENT_ACTION_TOGGLE_PAUSE_FROM_WIDGET = "se.talbevex.sprinttimer.INTENT_ACTION_TOGGLE_PAUSE_FROM_WIDGET";
    private static final String INTENT_ACTION_VOLUME_CONTROL = "se.talbevex.sprinttimer.INTENT_ACTION_VOLUME_CONTROL";
    private static final String INTENT_ACTION_STOP_WITHOUT_NOTIFICATION = "se.talbevex.sprinttimer.INTENT_ACTION_STOP_WITHOUT_NOTIFICATION";
    private static final String INTENT_ACTION_WIDGET_ADDED = "se.talbevex.sprinttimer.INTENT_ACTION_WIDGET_ADDED";
    private static final String INTENT_ACTION_UPDATE_WIDGET = "se.talbevex.sprinttimer.INTENT_WIDGET_UPDATE";
    /**
     * Sent to the app's screens when a phone call pauses or resumes the timer and when the last
     * action ends, so they can follow a change they did not start.
     */
    private static final String INTENT_ACTION_TOGGLE_PAUSE_UI = "se.talbevex.sprinttimer.INTENT_ACTION_TOGGLE_PAUSE_UI";
    private static final String INTENT_ACTION_WORKOUT_FINISHED_UI = "se.talbevex.sprinttimer.INTENT_ACTION_WORKOUT_FINISHED_UI";
    private static final String NOTIFICATION_CHANNEL_ID = "timerServiceChannel";
    /**
     * The running, paused and stopped notifications are all posted under this one id. Each
     * replaces the one before, and startForeground and cancel refer to the same entry.
     */
    public static final int NOTIFICATION_ID = 420;
    /**
     * Distinct request codes keep the pause, stop and open-app PendingIntents apart. With
     * FLAG_UPDATE_CURRENT, a later request with the same code and intent updates the existing one.
     */
    private static final int REQUEST_CODE_PAUSE = 1;
    private static final int REQUEST_CODE_STOP = 2;
    private static final int REQUEST_CODE_NOTIFICATION = 42;
    /**
     * Tick length for the CountDownTimer. Each tick subtracts this fixed amount from the workout,
     * round and interval counters instead of measuring elapsed time, so 10 ticks take exactly 1000
     * ms off each counter.
     */
    private static final int TIME_INTERVAL_MILLIS = 100;

    /**
     * These match the values of WorkoutAction.intensity. playTransitionSound also receives -1,
     * which equals none of them.
     */
    private static final int INTENSITY_LOW = 0;
    private static final int INTENSITY_HIGH = 1;
    private static final int INTENSITY_REST = 2;

    // Play/pause button states of the widget
    private static final int BUTTON_STATE_STOPPED = 0;
    /**
     * Passed to WidgetUpdater.setPlayPauseState by refreshWidgetStatus. STOPPED is used when there
     * is no started, unfinished workout; otherwise PAUSED or RUNNING follows workout.isPaused().
     */
    public static final int BUTTON_STATE_PAUSED = 1;
    public static final int BUTTON_STATE_RUNNING = 2;

    /**
     * Returned by onBind for every bind request. Clients call getService() on it to reach this
     * instance directly.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * updateWidgets builds a new CountDownTimer for every interval and every resume, and only the
     * latest is kept here. pauseTimer and endWorkout cancel that one.
     */
    private CountDownTimer timer;
    private BroadcastReceiver receiver;
    private NotificationManagerCompat notificationManager;
    /**
     * Built once in buildNotifications and then reused. updateNotification changes their content
     * text and time in place before each post.
     */
    private NotificationCompat.Builder runningNotification, stoppedNotification, pausedNotification;
    /**
     * Opens SelectWorkoutActivity. It must be assigned before any createNotificationBuilder call,
     * because each builder reads it.
     */
    private PendingIntent contentIntent;
    private PhoneStateListener phoneListener;
    /**
     * True only between a call pausing the timer and the phone going idle again. This lets the
     * idle handler resume workouts that a call paused but not workouts the user paused.
     */
    private boolean pausedByPhoneCall = false;
    /**
     * The action being counted down. startTimer sets it from workout.getCurrentAction(). onTick
     * lowers its remainingMilliseconds, so a later resume continues from what is left.
     */
    private WorkoutAction currentInterval;

    /**
     * The workout taken from WorkoutHolder. It is null before startWorkout and after endWorkout,
     * and the receiver, the phone listener and the ticks check for null before using it.
     */
    private StartedWorkout workout;
    /**
     * Created in startWorkout. pauseTimer releases it and resumeTimer acquires it again with a new
     * timeout.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Left and right volume for every SoundPool.play call, on a 0 to 1 scale. It is set in
     * onCreate and by INTENT_ACTION_VOLUME_CONTROL.
     */
    private float volume = 1f;
    private SoundPool soundPool;
    /**
     * Ids returned by SoundPool.load; a sound that was not loaded keeps 0. roundSoundId and
     * workoutEndSoundId are loaded whatever the settings. The voice ids are loaded only with
     * useVoiceSounds and sprintStartSoundId only without it, which matches the branches in
     * playTransitionSound.
     */
    private int roundSoundId;
    private int sprintStartSoundId;
    private int restSoundId;
    private int lowIntensitySoundId;
    private int highIntensitySoundId;
    private int workoutEndSoundId;
    /**
     * Set in onFinish when a rest long enough for a warning begins. onTick clears it once the
     * warning has played, or as soon as the warning no longer applies.
     */
    private boolean restWarningPending = false;
    private int restWarnSoundId;
    private boolean restWarnSoundEnabled = true;
    /**
     * How many milliseconds before a rest ends the warning plays. onCreate replaces this default
     * with the preference value in seconds times 1000.
     */
    private int restWarnTimeMillis = 10 * 1000;
    /**
     * Chooses spoken cues for the intensities instead of the tone sounds; read in onCreate and
     * fixed for the service's life.
     */
    private boolean useVoiceSounds = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // The stored level is on a 0 to 100 scale and SoundPool wants 0 to 1, so a level of 80
        // becomes 0.8f.
        volume = AppUtils.getVolumeLevel(getApplicationContext(), 100) / 100f;

        // These preferences are read before loadSounds because restWarnSoundEnabled and
        // useVoiceSounds decide which sounds it loads.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        restWarnSoundEnabled = prefs.getBoolean(getApplicationContext().getString(R.string.pref_key_rest_end_warn_sound), getApplicationContext().getResources().getBoolean(R.bool.pref_default_rest_end_warn_sound));
        // The preference holds seconds, so a value of 10 gives 10000 ms.
        restWarnTimeMillis = prefs.getInt(getApplicationContext().getString(R.string.pref_key_rest_end_warn_time), getApplicationContext().getResources().getInteger(R.integer.pref_default_rest_end_warn_time)) * 1000;
        useVoiceSounds = prefs.getBoolean(getApplicationContext().getString(R.string.pref_key_use_voice_sounds), getApplicationContext().getResources().getBoolean(R.bool.pref_default_use_voice_sounds));

        // Order matters: loadSounds needs the flags above, and buildNotifications must run before
        // any updateNotification call, which posts the builders it creates.
        loadSounds();
        registerReceivers();
        buildNotifications();
        // No workout has started yet, so every widget begins at the zero timer with the holder's
        // workout name or the default text.
        showWidgetsPlaceholderText();
    }

    @Override
    public void onDestroy() {
        // The workout is ended first so that it is null when refreshWidgetStatus runs further
        // down, which then shows the stopped play button on the widgets.
        endWorkout();

        // The receiver is null only if registerReceivers never ran.
        if (receiver != null) {
            this.unregisterReceiver(receiver);
        }

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && phoneListener != null) {
            // LISTEN_NONE stops call-state callbacks to this listener. phoneListener is null when
            // pausing on calls was switched off.
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }

        releaseWakeLock();

        if (soundPool != null) {
            // Frees the pool's native resources; no play call may follow this.
            soundPool.release();
        }

        // Redraws the full widgets' play button for the now empty workout.
        refreshWidgetStatus();

        super.onDestroy();
    }

    /**
     * Stops the countdown and drops the workout from this service and from the holder.
     */
    private void endWorkout() {
        // The timer stays null until the first startTimer, so ending before a start only clears
        // the state.
        if (this.timer != null) {
            this.timer.cancel();
        }
        workout = null;
        WorkoutHolder.INSTANCE.clearWorkout();
    }

    /**
     * The isHeld check avoids releasing a lock that has timed out or was already released, which
     * PowerManager rejects with a runtime exception.
     */
    private void releaseWakeLock() {
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed for memory,
        // without redelivering the start intent.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    /**
     * Binding only works inside the app's process, since getService hands out the object itself.
     */
    public class LocalBinder extends Binder {
        public TimerService getService() {
            return TimerService.this;
        }
    }

    private void registerReceivers() {
        // All handlers run on the main thread, the same thread as the CountDownTimer callbacks, so
        // they never overlap with a tick.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //noinspection ConstantConditions
                switch (intent.getAction()) {
                    // If no workout has been started, or the current one has finished, the
                    // widget's play button opens the workout picker with a flag marking the widget
                    // as the source. Otherwise there is no break, and the case falls through to
                    // ACTION_TOGGLE_PAUSE.
                    case INTENT_ACTION_TOGGLE_PAUSE_FROM_WIDGET:
                        if (workout == null || !workout.isStarted() || workout.isFinished()) {
                            final Intent selectIntent = new Intent(getApplicationContext(), SelectWorkoutActivity.class);
                            selectIntent.putExtra("EXTRA_FROM_WIDGET", true);
                            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                            // context.
                            selectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(selectIntent);
                            break;
                        }
                    // Shared by the notification's pause and resume buttons and by the widget
                    // fall-through above.
                    case ACTION_TOGGLE_PAUSE:
                        togglePause();
                        break;
                    case ACTION_STOP:
                        // A bound screen keeps the service alive after stopSelf, so the workout
                        // ends here and not only in onDestroy.
                        endWorkout();
                        stopForeground(true);
                        // stopForeground(true) has removed the running notification, and the
                        // stopped one is posted under the same id. The stopped notification
                        // cancels itself when tapped or after 600000 ms.
                        updateNotification("STOPPED");
                        stopSelf();
                        refreshWidgetStatus();
                        // clearWidgets shows the workout-stopped label, after refreshWidgetStatus
                        // has already reset the play button.
                        clearWidgets();
                        break;
                    // Unlike ACTION_STOP, this neither ends the workout nor posts the stopped
                    // notification. It removes the foreground notification and shows the default
                    // widget text.
                    case INTENT_ACTION_STOP_WITHOUT_NOTIFICATION:
                        stopForeground(true);
                        stopSelf();
                        refreshWidgetStatus();
                        showWidgetPlaceholder(true);
                        break;
                    // Clears the notification and reloads the workout from the holder so the
                    // widgets show its name with a zero timer. The timer is not started here, and
                    // the new workout was not paused by a call, so a call's end must not start it.
                    case ACTION_RESTART:
                        pausedByPhoneCall = false;
                        stopForeground(true);
                        notificationManager.cancel(NOTIFICATION_ID);
                        workout = WorkoutHolder.INSTANCE.getWorkout();
                        refreshWidgetStatus();
                        showWidgetsPlaceholderText();
                        break;
                    case ACTION_MUTE:
                        // autoPause pauses every stream the pool is playing. It does not set the
                        // workout's muted flag, so later sounds still play.
                        soundPool.autoPause();
                        break;
                    case INTENT_ACTION_VOLUME_CONTROL:
                        // The extra is used as given, defaulting to 1f, and applies from the next
                        // sound played.
                        volume = intent.getFloatExtra("EXTRA_VOLUME", 1f);
                        break;
                    case INTENT_ACTION_WIDGET_ADDED:
                        // True when the full widget should show a play button that opens the app,
                        // that is, when no such widget is placed or no workout is running.
                        boolean showPlayOpensApp = refreshWidgetStatus();

                        // A workout that is loaded but not started gets the zero timer and its
                        // name, a running or paused one gets its current interval, and no workout
                        // or a finished one gets the default text.
                        if (workout != null && !workout.isFinished()) {
                            if (!workout.isStarted()) {
                                showWidgetsPlaceholderText();
                            } else {
                                updateWidgetsForState();
                            }
                        } else {
                            showWidgetPlaceholder(true);
                        }

                        // Tells TimerWidget which widget was added and how to bind its play
                        // button.
                        final Intent updateWidgetsIntent = new Intent(
                                getApplicationContext(),
                                TimerWidget.class
                        );
                        updateWidgetsIntent.setAction(INTENT_ACTION_UPDATE_WIDGET);
                        // -1 is passed on when the sender gave no widget id.
                        final int widgetId = intent.getIntExtra("EXTRA_WIDGET_ID", -1);
                        updateWidgetsIntent.putExtra("EXTRA_WIDGET_ID", widgetId);
                        updateWidgetsIntent.putExtra("EXTRA_PLAY_OPENS_APP", showPlayOpensApp);
                        sendBroadcast(updateWidgetsIntent);
                        break;
                }
            }
        };

        // A broadcast reaches the receiver only if its action is in this list.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TOGGLE_PAUSE);
        filter.addAction(INTENT_ACTION_TOGGLE_PAUSE_FROM_WIDGET);
        filter.addAction(ACTION_STOP);
        filter.addAction(ACTION_MUTE);
        filter.addAction(ACTION_RESTART);
        filter.addAction(INTENT_ACTION_VOLUME_CONTROL);
        filter.addAction(INTENT_ACTION_STOP_WITHOUT_NOTIFICATION);
        filter.addAction(INTENT_ACTION_WIDGET_ADDED);
        filter.addCategory(INTENT_BROADCAST_CATEGORY);
        // Priority only orders delivery among receivers of ordered broadcasts.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        this.registerReceiver(receiver, filter);

        // Both phone-call settings are read once here and captured by the listener, so a change
        // takes effect only when the service is created again.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final boolean shouldPauseOnPhoneCall = prefs.getBoolean(
                getApplicationContext().getString(R.string.pref_key_pause_on_phone_call),
                getApplicationContext().getResources().getBoolean(R.bool.pref_default_pause_on_phone_call)
        );

        final boolean shouldResumeAfterPhoneCall =
                prefs.getBoolean(
                        getApplicationContext().getString(R.string.pref_key_resume_after_paused_by_phone_call),
                        getApplicationContext().getResources().getBoolean(R.bool.pref_default_resume_after_paused_by_phone_call)
                        );

        // With pausing switched off, no listener is registered, phoneListener stays null, and
        // onDestroy skips unregistering it.
        if (shouldPauseOnPhoneCall) {
            phoneListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);

                    // Calls before startWorkout or after endWorkout are ignored.
                    if (workout == null) {
                        return;
                    }

                    // Idle means the call has ended. Any other state, ringing or off-hook, pauses
                    // a running workout.
                    if (state == TelephonyManager.CALL_STATE_IDLE) {
                        if (workout.isPaused() && pausedByPhoneCall && shouldResumeAfterPhoneCall) {
                            resumeTimer();
                            final Intent uiIntent = new Intent()
                                    .setAction(INTENT_ACTION_TOGGLE_PAUSE_UI)
                                    .addCategory(INTENT_BROADCAST_CATEGORY);
                            sendBroadcast(uiIntent);
                        }

                        // Cleared on every idle state, so a later idle without a call cannot
                        // resume a workout the user paused.
                        pausedByPhoneCall = false;
                    } else if (!workout.isPaused()) {
                        pauseTimer();
                        final Intent uiIntent = new Intent()
                                .setAction(INTENT_ACTION_TOGGLE_PAUSE_UI)
                                .addCategory(INTENT_BROADCAST_CATEGORY);
                        sendBroadcast(uiIntent);
                        // The flag is set after pauseTimer, and it stays set through repeated
                        // non-idle states, for example ringing followed by off-hook.
                        pausedByPhoneCall = true;
                    }
                }
            };

            final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    private void buildNotifications() {
        // One broadcast PendingIntent per button, each sent back to this service's receiver.
        final Intent pauseIntent = new Intent()
                .setAction(ACTION_TOGGLE_PAUSE)
                .addCategory(INTENT_BROADCAST_CATEGORY);
        final PendingIntent togglePauseIntentPending = PendingIntent.getBroadcast(this, REQUEST_CODE_PAUSE, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent stopIntent = new Intent()
                .setAction(ACTION_STOP)
                .addCategory(INTENT_BROADCAST_CATEGORY);
        final PendingIntent stopIntentPending = PendingIntent.getBroadcast(this, REQUEST_CODE_STOP, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent targetIntent = new Intent(this, SelectWorkoutActivity.class);
        targetIntent.putExtra("EXTRA_FROM_NOTIFICATION", true);
        // Tapping the notification body opens the workout picker with an extra saying the
        // notification was the source.
        contentIntent = PendingIntent.getActivity(this, REQUEST_CODE_NOTIFICATION, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Action pauseAction = new NotificationCompat.Action.Builder(R.drawable.ic_pause_notification_blue, getString(R.string.notification_action_pause), togglePauseIntentPending).build();
        final NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(R.drawable.ic_cancel_notification_blue, getString(R.string.notification_action_cancel), stopIntentPending).build();
        // Pause and resume share one PendingIntent because the receiver toggles either way. Only
        // the icon and label differ.
        final NotificationCompat.Action playAction = new NotificationCompat.Action.Builder(R.drawable.ic_play_notification_blue, getString(R.string.notification_action_resume), togglePauseIntentPending).build();

        // The shown time is used only on N and newer, matching updateNotification, which fills in
        // the time only on those versions.
        final boolean showWhen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

        // Created here because every updateNotification call after onCreate uses it.
        this.notificationManager = NotificationManagerCompat.from(getApplicationContext());

        NotificationCompat.Builder builder = createNotificationBuilder();
        builder.addAction(pauseAction);
        builder.addAction(stopAction);
        builder.setSubText(getString(R.string.notification_subtext_timer_running));
        builder.setShowWhen(showWhen);
        builder.setOngoing(true);
        // The chronometer counts from the 'when' time, which updateNotification sets to the end of
        // the current round.
        builder.setUsesChronometer(true);
        runningNotification = builder;

        builder = createNotificationBuilder();
        builder.setSubText(getString(R.string.notification_subtext_workout_stopped));
        builder.setContentText(getString(R.string.notification_content_text_stopped));
        builder.setShowWhen(showWhen);
        // The stopped notification can be swiped away, cancels itself on tap and times out after
        // 600000 ms, which is 10 minutes.
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setTimeoutAfter(600000L);
        stoppedNotification = builder;

        builder = createNotificationBuilder();
        builder.addAction(playAction);
        builder.addAction(stopAction);
        builder.setSubText(getString(R.string.notification_subtext_timer_paused));
        builder.setShowWhen(showWhen);
        // Not ongoing, so a paused workout's notification can be dismissed.
        builder.setOngoing(false);
        pausedNotification = builder;
    }

    /**
     * Pushes the current interval to both widget kinds at once, then builds the next
     * CountDownTimer with the same views so onTick can reuse them. The timer length is what is
     * left of the interval: 30000 ms for a fresh 30 s interval, or 12300 ms if it was paused with
     * that much left.
     */
    private void updateWidgets() {
        final long startTime = currentInterval.remainingMilliseconds;
        final Context appContext = getApplicationContext();

        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(appContext);
        final ComponentName widgetComponent = new ComponentName(appContext, TimerWidget.class);
        final ComponentName minimalWidgetComponent = new ComponentName(appContext, TimerWidgetMinimal.class);
        final RemoteViews widgetView = new RemoteViews(appContext.getPackageName(), R.layout.timer_widget);
        final RemoteViews minimalWidgetView = new RemoteViews(appContext.getPackageName(), R.layout.timer_widget_minimal);

        updateAllWidgets(widgetManager, widgetComponent, minimalWidgetComponent, widgetView, minimalWidgetView);
        // Only creates the timer; startTimer starts it right after.
        this.timer = createCountDownTimer(startTime, TIME_INTERVAL_MILLIS, appContext, widgetManager, widgetComponent, minimalWidgetComponent, widgetView, minimalWidgetView);
    }

    private CountDownTimer createCountDownTimer(final long startTime, final int timeInterval, final Context appContext, final AppWidgetManager widgetManager, final ComponentName widgetComponent, final ComponentName minimalWidgetComponent, final RemoteViews widgetView, final RemoteViews minimalWidgetView) {
        // A warning is allowed only when the rest lasts longer than the warning time plus 3 s.
        // With a 10000 ms warning, a rest time of 20 gives 20000 > 13000 and allows it, while 12
        // gives 12000 > 13000, which is false.
        final boolean canDoRestWarn = (((workout.getRestTime() * 1000) > restWarnTimeMillis + (3 * 1000)));

        //noinspection SuspiciousNameCombination
        return new CountDownTimer(startTime, timeInterval) {
            // These hold the views and manager passed in. The null checks in onTick and onFinish
            // rebuild any of them that is null.
            private Context context;
            private AppWidgetManager manager;
            private ComponentName widgetName;
            private ComponentName minimalWidgetName;
            private long lastSeconds;

            {
                this.context = appContext;
                this.manager = widgetManager;
                this.widgetName = widgetComponent;
                this.minimalWidgetName = minimalWidgetComponent;
                // Starts from the round's current seconds, so ticks within that same second skip
                // the widget update.
                this.lastSeconds = TimeUtils.extractSeconds(workout.getRemainingRoundMilliseconds());
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // A tick can still arrive after endWorkout has cleared the workout, and it then
                // does nothing.
                if (workout == null) {
                    return;
                }

                // Count down the workout and round times
                workout.setTotalMillisLeft(workout.getTotalMillisLeft() - timeInterval);
                // The round counter is reset at round and rest boundaries by applyInterval, not
                // here.
                workout.setRemainingRoundMilliseconds(workout.getRemainingRoundMilliseconds() - timeInterval);

                // Count down the current interval
                currentInterval.remainingMilliseconds -= timeInterval;

                // The warning plays on the first tick where the rest has less than
                // restWarnTimeMillis left, e.g. at 9900 ms with a 10000 ms setting. Clearing the
                // flag then makes it play once. If the interval is not a rest, or rests are too
                // short, the flag is dropped without a sound.
                if (restWarningPending) {
                    if (canDoRestWarn && currentInterval.intensity == INTENSITY_REST) {
                        if (currentInterval.remainingMilliseconds < restWarnTimeMillis) {
                            playRestWarningSound();
                            restWarningPending = false;
                        }
                    } else {
                        restWarningPending = false;
                    }
                }

                if (!workout.isStarted() || currentInterval == null) {
                    return;
                }

                final long roundMillis = workout.getRemainingRoundMilliseconds();
                final long roundSeconds = TimeUtils.extractSeconds(roundMillis);
                // Widget updates are limited to about once per displayed second: the tick returns
                // while the seconds value has not fallen below lastSeconds, e.g. from 45 to 44.
                // Once lastSeconds is 0, the next tick always updates, so a rise in the value
                // after reaching 0 is still shown.
                if (lastSeconds <= roundSeconds && lastSeconds > 0L) {
                    return;
                }

                lastSeconds = roundSeconds;

                // Rebuilds whatever the initializer left null, so the widget calls below have a
                // context, a manager and component names.
                if (context == null) {
                    context = getApplicationContext();
                }

                if (manager == null) {
                    manager = AppWidgetManager.getInstance(context);
                }

                if (widgetName == null) {
                    widgetName = new ComponentName(context, TimerWidget.class);
                }

                if (minimalWidgetName == null) {
                    minimalWidgetName = new ComponentName(context, TimerWidgetMinimal.class);
                }

                // Only widget kinds that have placed instances are redrawn.
                if (manager.getAppWidgetIds(widgetName).length > 0) {
                    updateTickWidget(context, manager, widgetName, roundMillis, roundSeconds, false);
                }

                if (manager.getAppWidgetIds(minimalWidgetName).length > 0) {
                    updateTickWidget(context, manager, minimalWidgetName, roundMillis, roundSeconds, true);
                }
            }

            @Override
            public void onFinish() {
                boolean workoutFinished = false;

                // If there are actions left, go to the next one
                if (workout != null) {
                    // Index + 1 < count means another action follows. With 5 actions, index 3
                    // moves on to 4, and finishing index 4 ends the workout.
                    if (workout.getCurrentActionIndex() + 1 < workout.getActionCount()) {
                        workout.nextAction();

                        // Apply the next interval to the workout
                        final WorkoutAction nextInterval = workout.getCurrentAction();
                        // Resets the round countdown if the new action starts a rest or a new
                        // round.
                        applyInterval(nextInterval);

                        // The warning is armed only for a rest that has time left, with the
                        // setting on and rests long enough to fit it.
                        if (nextInterval.intensity == INTENSITY_REST &&
                                nextInterval.remainingMilliseconds != 0 &&
                                restWarnSoundEnabled && canDoRestWarn) {
                            restWarningPending = true;
                        }

                        // currentInterval still holds the action that just ended, because
                        // startTimer replaces it on the next line. This call therefore gets the
                        // old and the new intensity, in that order.
                        playTransitionSound(currentInterval.intensity, nextInterval.intensity);
                        // startTimer builds and starts a new CountDownTimer for the next action,
                        // which continues the chain of timers.
                        startTimer();
                    } else {
                        // Nothing left, set finished state
                        playTransitionSound(-1, -1);
                        // playTransitionSound(-1, -1) reaches only the workout-end sound, since -1
                        // matches no intensity until the final nextIntensity == -1 check.
                        stopForeground(true);
                        updateNotification("STOPPED");

                        final Intent uiIntent = new Intent()
                                .setAction(INTENT_ACTION_WORKOUT_FINISHED_UI)
                                .addCategory(INTENT_BROADCAST_CATEGORY);
                        sendBroadcast(uiIntent);
                        // stopSelf does not destroy the service while a screen is still bound to
                        // it. The finished workout stays in place until the service ends.
                        stopSelf();
                        workoutFinished = true;
                    }
                } else {
                    // A finish with no workout means it was ended already, so only the widgets are
                    // reset.
                    workoutFinished = true;
                }

                // If we finished a workout, display the final state of the widget
                if (workoutFinished) {
                    if (context == null) {
                        context = getApplicationContext();
                    }

                    if (manager == null) {
                        manager = AppWidgetManager.getInstance(context);
                    }

                    if (widgetName == null) {
                        widgetName = new ComponentName(context, TimerWidget.class);
                    }

                    if (minimalWidgetName == null) {
                        minimalWidgetName = new ComponentName(context, TimerWidgetMinimal.class);
                    }

                    if (manager.getAppWidgetIds(widgetName).length > 0) {
                        updateFinishedWidget(context, manager, widgetName, false);
                    }

                    if (manager.getAppWidgetIds(minimalWidgetName).length > 0) {
                        updateFinishedWidget(context, manager, minimalWidgetName, true);
                    }

                    // Switches the full widget's play button to the stopped state that opens the
                    // app.
                    refreshWidgetStatus();
                }
            }

            // Writes the round time as mm:ss, e.g. 1 minute and 5 seconds as "01:05". For non-rest
            // intervals it also writes the interval time; rest intervals keep the empty action
            // time set by updateWidget.
            private void updateTickWidget(Context context, AppWidgetManager manager, ComponentName component, long roundMillis, long seconds, boolean isMinimal) {
                RemoteViews view = isMinimal
                        ? minimalWidgetView
                        : widgetView;
                if (view == null) {
                    view = isMinimal
                            ? new RemoteViews(context.getPackageName(), R.layout.timer_widget_minimal)
                            : new RemoteViews(context.getPackageName(), R.layout.timer_widget);
                }

                final long minutes = TimeUtils.extractMinutes(roundMillis);
                view.setTextViewText(R.id.widget_text_round_time, String.format(TimeUtils.usLocale, "%02d:%02d", minutes, seconds));

                if (currentInterval.intensity != INTENSITY_REST) {
                    view.setTextViewText(R.id.widget_text_action_time, String.format(TimeUtils.usLocale, "%02d:%02d", TimeUtils.extractMinutes(currentInterval.remainingMilliseconds), TimeUtils.extractSeconds(currentInterval.remainingMilliseconds)));
                }

                final int[] widgetIds = manager.getAppWidgetIds(component);
                for (int widgetId : widgetIds) {
                    // A partial update changes only the views set on this RemoteViews and keeps
                    // the rest of the widget as it was.
                    manager.partiallyUpdateAppWidget(widgetId, view);
                }
            }

            // Shows the finished look: the empty timer, no interval time, and on the full widget
            // the workout-finished label, all in the rest color.
            private void updateFinishedWidget(Context context, AppWidgetManager manager, ComponentName component, boolean isMinimal) {
                RemoteViews view = isMinimal
                        ? minimalWidgetView
                        : widgetView;
                if (view == null) {
                    view = isMinimal
                            ? new RemoteViews(context.getPackageName(), R.layout.timer_widget_minimal)
                            : new RemoteViews(context.getPackageName(), R.layout.timer_widget);
                }

                // The rest color is also used for every idle and placeholder look in this class.
                final int textColor = WorkoutAction.intensityColor(getResources(), INTENSITY_REST);

                view.setTextViewText(R.id.widget_text_round_time, getString(R.string.widget_empty_timer));
                view.setTextViewText(R.id.widget_text_action_time, "");
                view.setTextColor(R.id.widget_text_round_time, textColor);
                view.setTextColor(R.id.widget_text_action_time, textColor);

                if (!isMinimal) {
                    view.setTextViewText(R.id.widget_text_round_label, getString(R.string.widget_label_workout_finished));
                    view.setTextViewText(R.id.widget_text_action_label, "");
                    view.setTextColor(R.id.widget_text_round_label, textColor);
                }

                final int[] widgetIds = manager.getAppWidgetIds(component);
                for (int widgetId : widgetIds) {
                    manager.partiallyUpdateAppWidget(widgetId, view);
                }
            }
        };
    }

    private void loadSounds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // USAGE_ALARM plays the sounds as alarms, like STREAM_ALARM in the older constructor
            // below.
            final AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            final SoundPool.Builder builder = new SoundPool.Builder();
            // Two streams let a warning or transition sound start while another is still playing.
            builder.setMaxStreams(2);
            builder.setAudioAttributes(attributes);

            soundPool = builder.build();
        } else {
            //noinspection deprecation
            soundPool = new SoundPool(2, AudioManager.STREAM_ALARM, 0);
        }

        // The ids loaded below depend on the flags read in onCreate.
        if (soundPool != null) {
            try {
                this.roundSoundId = soundPool.load(getApplicationContext(), R.raw.end_and_start_of_round, 1);
                workoutEndSoundId = soundPool.load(getApplicationContext(), R.raw.end_of_workout, 1);

                // onFinish arms the warning only when this same setting is on, so restWarnSoundId
                // is played only when it was loaded.
                if (restWarnSoundEnabled) {
                    restWarnSoundId = soundPool.load(getApplicationContext(), R.raw.end_of_rest_warning, 1);
                }

                if (useVoiceSounds) {
                    restSoundId = soundPool.load(getApplicationContext(), R.raw.voice_rest, 1);
                    lowIntensitySoundId = soundPool.load(getApplicationContext(), R.raw.voice_low_intensity, 1);
                    highIntensitySoundId = soundPool.load(getApplicationContext(), R.raw.voice_high_intensity, 1);
                } else {
                    sprintStartSoundId = soundPool.load(getApplicationContext(), R.raw.start_of_sprint, 1);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * type selects a prebuilt notification. PAUSED, RUNNING and START_FOREGROUND read workout and
     * its current action, so they need a started workout. An unknown type posts a bare builder.
     */
    private void updateNotification(String type) {
        final int sdk = Build.VERSION.SDK_INT;

        final NotificationCompat.Builder builder;

        switch (type) {
            case "PAUSED":
                builder = pausedNotification;
                builder.setContentText(workout.getCurrentAction().actionName);
                break;
            case "RUNNING":
                long nextRoundTimestamp = 0;

                if (sdk >= Build.VERSION_CODES.N) {
                    // The 'when' time is the end of the round: with 45 s left it is now plus 45000
                    // ms. Before N it stays 0.
                    nextRoundTimestamp = System.currentTimeMillis() + workout.getRemainingRoundMilliseconds();
                }

                builder = runningNotification;
                builder.setContentText(workout.getCurrentAction().actionName);
                builder.setWhen(nextRoundTimestamp);
                break;
            case "STOPPED":
                builder = stoppedNotification;
                break;
            case "START_FOREGROUND":
                long startForegroundNextRoundTimestamp = 0;

                if (sdk >= Build.VERSION_CODES.N) {
                    startForegroundNextRoundTimestamp = System.currentTimeMillis() + workout.getRemainingRoundMilliseconds();
                }

                builder = runningNotification;
                builder.setContentText(workout.getCurrentAction().actionName);
                builder.setWhen(startForegroundNextRoundTimestamp);

                if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
                }

                // Makes the service foreground under NOTIFICATION_ID with the running
                // notification, then returns instead of posting through the manager.
                startForeground(NOTIFICATION_ID, builder.build());

                return;
            default:
                builder = createNotificationBuilder();
        }

        // Posting under the same id replaces whichever notification state was shown before.
        this.notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Redraws only the full widget's play button and its bindings, not the minimal widget. The
     * result is false only when full widgets exist and a workout is started and not finished.
     */
    private boolean refreshWidgetStatus() {
        final boolean everyWidgetShouldShowPlayAndOpenApp;

        final Context appContext = getApplicationContext();
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(appContext);
        final ComponentName widgetComponent = new ComponentName(
                appContext,
                TimerWidget.class
        );
        final RemoteViews widgetView = new RemoteViews(
                appContext.getPackageName(),
                R.layout.timer_widget
        );

        if (widgetManager.getAppWidgetIds(widgetComponent).length > 0) {
            // No workout, one not yet started, or a finished one gives the stopped button, and
            // bindButtonIntents gets true.
            if (workout == null || !workout.isStarted() || workout.isFinished()) {
                WidgetUpdater.setPlayPauseState(widgetView, BUTTON_STATE_STOPPED);
                TimerWidget.bindButtonIntents(appContext, widgetView, true);
                everyWidgetShouldShowPlayAndOpenApp = true;
            } else {
                WidgetUpdater.setPlayPauseState(
                        widgetView,
                        workout.isPaused() ? BUTTON_STATE_PAUSED : BUTTON_STATE_RUNNING
                );
                TimerWidget.bindButtonIntents(appContext, widgetView, false);
                everyWidgetShouldShowPlayAndOpenApp = false;
            }

            final int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
            for (int widgetId : widgetIds) {
                widgetManager.partiallyUpdateAppWidget(widgetId, widgetView);
            }
        } else {
            // With no full widgets placed, nothing is sent and the result is true.
            everyWidgetShouldShowPlayAndOpenApp = true;
        }

        return everyWidgetShouldShowPlayAndOpenApp;
    }

    /**
     * The idle look before a run: a zero timer, an empty interval time and, on full widgets, the
     * workout's name. Every view is drawn in the rest color.
     */
    private void showWidgetsPlaceholderText() {
        final Context appContext = getApplicationContext();
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(appContext);
        final ComponentName widgetComponent = new ComponentName(appContext, TimerWidget.class);
        final ComponentName minimalWidgetComponent = new ComponentName(appContext, TimerWidgetMinimal.class);
        final RemoteViews widgetView = new RemoteViews(appContext.getPackageName(), R.layout.timer_widget);
        final RemoteViews minimalWidgetView = new RemoteViews(appContext.getPackageName(), R.layout.timer_widget_minimal);
        final int textColor = WorkoutAction.intensityColor(getResources(), INTENSITY_REST);
        // This uses widget_zero_timer, whereas showWidgetPlaceholder uses widget_empty_timer.
        final String zeroTimer = getString(R.string.widget_zero_timer);

        int[] widgetIds;
        widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        for (int widgetId : widgetIds) {
            widgetView.setTextViewText(R.id.widget_text_round_time, zeroTimer);
            widgetView.setTextViewText(R.id.widget_text_action_time, "");
            widgetView.setTextColor(R.id.widget_text_round_time, textColor);
            widgetView.setTextColor(R.id.widget_text_action_time, textColor);

            String label;
            // Prefers the loaded workout's name, then the holder's workout, then the default
            // widget text.
            if (workout != null) {
                label = workout.workoutName;
            } else {
                final WorkoutSettings defaultWorkout = WorkoutHolder.INSTANCE.getWorkout();
                label = defaultWorkout != null ? defaultWorkout.workoutName : getString(R.string.widget_default_text);
            }

            widgetView.setTextViewText(R.id.widget_text_round_label, label);
            widgetView.setTextViewText(R.id.widget_text_action_label, "");
            widgetView.setTextColor(R.id.widget_text_round_label, textColor);
            widgetManager.partiallyUpdateAppWidget(widgetId, widgetView);
        }

        // Minimal widgets get only the times; their layout is given no labels here.
        widgetIds = widgetManager.getAppWidgetIds(minimalWidgetComponent);
        for (int widgetId : widgetIds) {
            minimalWidgetView.setTextViewText(R.id.widget_text_round_time, zeroTimer);
            minimalWidgetView.setTextViewText(R.id.widget_text_action_time, "");
            minimalWidgetView.setTextColor(R.id.widget_text_round_time, textColor);
            minimalWidgetView.setTextColor(R.id.widget_text_action_time, textColor);
            widgetManager.partiallyUpdateAppWidget(widgetId, minimalWidgetView);
        }
    }

    /**
     * Redraws the current interval without creating a timer, for a widget added while a workout is
     * running.
     */
    private void updateWidgetsForState() {
        final Context appContext = getApplicationContext();
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(appContext);
        final ComponentName widgetComponent = new ComponentName(appContext, TimerWidget.class);
        final ComponentName minimalWidgetComponent = new ComponentName(appContext, TimerWidgetMinimal.class);
        final RemoteViews widgetView = new RemoteViews(appContext.getPackageName(), R.layout.timer_widget);
        final RemoteViews minimalWidgetView = new RemoteViews(appContext.getPackageName(), R.layout.timer_widget_minimal);

        updateAllWidgets(widgetManager, widgetComponent, minimalWidgetComponent, widgetView, minimalWidgetView);
    }

    /**
     * Each widget kind is redrawn only if at least one of its widgets is placed.
     */
    private void updateAllWidgets(final AppWidgetManager widgetManager, final ComponentName widgetComponent, final ComponentName minimalWidgetComponent, final RemoteViews widgetView, final RemoteViews minimalWidgetView) {
        int[] widgetIds;

        widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        if (widgetIds.length > 0) {
            updateWidget(widgetManager, widgetComponent, widgetView, false);
        }

        widgetIds = widgetManager.getAppWidgetIds(minimalWidgetComponent);
        if (widgetIds.length > 0) {
            updateWidget(widgetManager, minimalWidgetComponent, minimalWidgetView, true);
        }
    }

    private void updateWidget(AppWidgetManager widgetManager, ComponentName widgetComponent, RemoteViews widgetView, boolean isMinimal) {
        // Before the start, or without an interval, nothing is drawn. The caller still needs a
        // non-null workout.
        if (!workout.isStarted() || currentInterval == null) {
            return;
        }

        String roundLabel = null;

        // The interval's own color marks the action time, and for rests also the round time and
        // label.
        final int textColor = currentInterval.getColor(getResources());
        widgetView.setTextColor(R.id.widget_text_action_time, textColor);

        switch (currentInterval.intensity) {
            case INTENSITY_LOW:
            case INTENSITY_HIGH:
                // For round 2 of 8, this is the round label followed by "2/8".
                roundLabel = String.format(
                        TimeUtils.usLocale,
                        "%s %d/%d",
                        getString(R.string.label_round),
                        workout.getCurrentRoundNumber(),
                        workout.getNumberOfRounds()
                );

                final int defaultWidgetTextColor = getResources().getColor(R.color.widget_default_text_color);

                if (!isMinimal) {
                    widgetView.setTextViewText(
                            R.id.widget_text_action_label,
                            String.format(TimeUtils.usLocale, "%s", currentInterval.actionName)
                    );
                    widgetView.setTextColor(R.id.widget_text_action_label, textColor);
                    widgetView.setTextColor(R.id.widget_text_round_label, defaultWidgetTextColor);
                }

                // Low and high intervals show the round time in the default widget color and their
                // own remaining time as mm:ss.
                widgetView.setTextColor(R.id.widget_text_round_time, defaultWidgetTextColor);
                widgetView.setTextViewText(
                        R.id.widget_text_action_time,
                        String.format(
                                TimeUtils.usLocale,
                                "%02d:%02d",
                                TimeUtils.extractMinutes(currentInterval.remainingMilliseconds),
                                TimeUtils.extractSeconds(currentInterval.remainingMilliseconds)
                        )
                );

                break;
            case INTENSITY_REST:
                if (!isMinimal) {
                    // Round number 0 marks the warm-up rest before the first round.
                    final boolean isWarmUp = currentInterval.roundNumber == 0;
                    // The label names the coming round: during the rest after round 2 of 8 it ends
                    // in "3/8".
                    roundLabel = isWarmUp
                            ? getString(R.string.label_warm_up)
                            : String.format(
                                    TimeUtils.usLocale,
                                    "%s (%s: %d/%d)",
                                    getString(R.string.label_rest),
                                    getString(R.string.label_next_round),
                                    workout.getCurrentRoundNumber() + 1,
                                    workout.getNumberOfRounds()
                            );

                    widgetView.setTextViewText(R.id.widget_text_action_label, "");
                    widgetView.setTextColor(R.id.widget_text_round_label, textColor);
                }

                // Rests show no interval time, since updateTickWidget writes interval times only
                // for non-rest intervals.
                widgetView.setTextViewText(R.id.widget_text_action_time, "");
                widgetView.setTextColor(R.id.widget_text_round_time, textColor);
                break;
        }

        // For minimal widgets roundLabel is not used, so it may be null here.
        if (!isMinimal) {
            widgetView.setTextViewText(R.id.widget_text_round_label, roundLabel);
        }

        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        for (int widgetId : widgetIds) {
            widgetManager.partiallyUpdateAppWidget(widgetId, widgetView);
        }
    }

    /**
     * Shows the workout-stopped label after a stop from the notification.
     */
    private void clearWidgets() {
        showWidgetPlaceholder(false);
    }

    /**
     * true writes widget_default_text as the full widget's label, and false writes
     * widget_label_workout_stopped. Both use the empty timer and the rest color.
     */
    private void showWidgetPlaceholder(boolean showWorkoutName) {
        final Context appContext = getApplicationContext();
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(appContext);
        final ComponentName widgetComponent = new ComponentName(appContext, TimerWidget.class);
        final ComponentName minimalWidgetComponent = new ComponentName(appContext, TimerWidgetMinimal.class);
        final RemoteViews widgetView = new RemoteViews(appContext.getPackageName(), R.layout.timer_widget);
        final RemoteViews minimalWidgetView = new RemoteViews(appContext.getPackageName(), R.layout.timer_widget_minimal);
        final int textColor = WorkoutAction.intensityColor(getResources(), INTENSITY_REST);
        final String zeroTimer = getString(R.string.widget_empty_timer);

        int[] widgetIds;
        widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        for (int widgetId : widgetIds) {
            widgetView.setTextViewText(R.id.widget_text_round_time, zeroTimer);
            widgetView.setTextViewText(R.id.widget_text_action_time, "");
            widgetView.setTextColor(R.id.widget_text_round_time, textColor);
            widgetView.setTextColor(R.id.widget_text_action_time, textColor);
            widgetView.setTextViewText(R.id.widget_text_round_label, getString(showWorkoutName ? R.string.widget_default_text : R.string.widget_label_workout_stopped));
            widgetView.setTextViewText(R.id.widget_text_action_label, "");
            widgetView.setTextColor(R.id.widget_text_round_label, textColor);
            widgetManager.partiallyUpdateAppWidget(widgetId, widgetView);
        }

        widgetIds = widgetManager.getAppWidgetIds(minimalWidgetComponent);
        for (int widgetId : widgetIds) {
            minimalWidgetView.setTextViewText(R.id.widget_text_round_time, zeroTimer);
            minimalWidgetView.setTextViewText(R.id.widget_text_action_time, "");
            minimalWidgetView.setTextColor(R.id.widget_text_round_time, textColor);
            minimalWidgetView.setTextColor(R.id.widget_text_action_time, textColor);
            widgetManager.partiallyUpdateAppWidget(widgetId, minimalWidgetView);
        }
    }

    /**
     * Common base for every notification state: channel, title, icon and the tap intent.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        // VISIBILITY_PUBLIC shows the full notification on the lock screen.
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentTitle(getString(R.string.notification_main_title));
        builder.setSmallIcon(R.mipmap.notif_icon);
        builder.setContentIntent(this.contentIntent);

        return builder;
    }

    /**
     * Order matters: currentInterval must be set before updateWidgets, which reads it for the
     * timer length and widget text, and updateWidgets must assign the timer before start is
     * called.
     */
    private void startTimer()
    {
        currentInterval = workout.getCurrentAction();

        // The RUNNING post refreshes the action name and the round-end time for each new interval.
        updateNotification("RUNNING");
        updateWidgets();

        this.timer.start();
    }

    /**
     * Picks a sound from the pair of intensities. Rest to low, and low to low, play the low voice
     * or the round tone. High or low to rest play the rest voice or the round tone. High to low
     * plays the low voice or the sprint tone, and low to high plays the high voice or the sprint
     * tone. Other pairs, such as rest to high, play nothing.
     */
    private void playTransitionSound(int previousIntensity, int nextIntensity) {
        if (previousIntensity == INTENSITY_REST && nextIntensity == INTENSITY_LOW) {
            if (useVoiceSounds) {
                playLowIntensitySound();
            } else {
                playRoundBoundarySound();
            }
        } else {
            if (previousIntensity == INTENSITY_HIGH) {
                if (nextIntensity == INTENSITY_REST) {
                    if (useVoiceSounds) {
                        playRestSound();
                    } else {
                        playRoundBoundarySound();
                    }
                } else if (nextIntensity == INTENSITY_LOW) {
                    if (useVoiceSounds) {
                        playLowIntensitySound();
                    } else {
                        playSprintStartSound();
                    }
                }
            } else if (previousIntensity == INTENSITY_LOW) {
                if (nextIntensity == INTENSITY_REST) {
                    if (useVoiceSounds) {
                        playRestSound();
                    } else {
                        playRoundBoundarySound();
                    }
                } else if (nextIntensity == INTENSITY_LOW) {
                    if (useVoiceSounds) {
                        playLowIntensitySound();
                    } else {
                        playRoundBoundarySound();
                    }
                } else if (nextIntensity == INTENSITY_HIGH) {
                    if (useVoiceSounds) {
                        playHighIntensitySound();
                    } else {
                        playSprintStartSound();
                    }
                }
            } else if (nextIntensity == -1) {
                playWorkoutEndSound();
            }
        }
    }

    /**
     * Sets the round countdown at interval boundaries. A rest sets it to the rest's own length,
     * e.g. 30000 ms. A low or high interval that starts a new round sets the round number and the
     * full round time, e.g. 60 s gives 60000 ms. A change of intensity within the same round
     * leaves the countdown running.
     */
    public void applyInterval(WorkoutAction nextInterval) {
        final long timeMillis;

        if (nextInterval.intensity == INTENSITY_REST) {
            timeMillis = nextInterval.remainingMilliseconds;
        } else if (nextInterval.roundNumber != workout.getCurrentRoundNumber()) {
            workout.setCurrentRoundNumber(nextInterval.roundNumber);
            timeMillis = workout.getRoundTime() * 1000;
        } else {
            timeMillis = 0;
        }

        // A time of 0, whether from a continued round or from an empty rest, leaves the round
        // countdown unchanged.
        if (timeMillis != 0) {
            workout.setRemainingRoundMilliseconds(timeMillis);
        }
    }

    /**
     * Each play method checks the workout's muted flag first. The callers here invoke them only
     * while a workout is set.
     */
    private void playSprintStartSound() {
        if (!workout.isMuted()) {
            // The arguments are left and right volume, priority 1, loop 0 (play once) and rate 1
            // (normal speed).
            soundPool.play(sprintStartSoundId, volume, volume, 1, 0, 1);
        }
    }

    private void playRestSound() {
        if (!workout.isMuted()) {
            soundPool.play(restSoundId, volume, volume, 1, 0, 1);
        }
    }

    private void playLowIntensitySound() {
        if (!workout.isMuted()) {
            soundPool.play(lowIntensitySoundId, volume, volume, 1, 0, 1);
        }
    }

    private void playHighIntensitySound() {
        if (!workout.isMuted()) {
            soundPool.play(highIntensitySoundId, volume, volume, 1, 0, 1);
        }
    }

    private void playRoundBoundarySound() {
        if (!workout.isMuted()) {
            soundPool.play(roundSoundId, volume, volume, 1, 0, 1);
        }
    }

    /**
     * Called only from onTick after onFinish armed the warning, which requires the sound setting
     * that also loaded restWarnSoundId.
     */
    private void playRestWarningSound() {
        if (!workout.isMuted()) {
            soundPool.play(restWarnSoundId, volume, volume, 1, 0, 1);
        }
    }

    private void playWorkoutEndSound() {
        if (!workout.isMuted()) {
            soundPool.play(workoutEndSoundId, volume, volume, 1, 0, 1);
        }
    }

    /**
     * Only a lock created by startWorkout is acquired. Its timeout is the time then left plus 5 s,
     * so 300000 ms left gives 305000.
     */
    public void resumeTimer() {
        if (this.wakeLock != null) {
            this.wakeLock.acquire(workout.getTotalMillisLeft() + 5000L);
        }
        workout.setPaused(false);
        updateNotification("RUNNING");
        // startTimer builds a new timer from the interval's remaining time, so the countdown
        // continues where pauseTimer stopped it.
        startTimer();
        // Switches the widget's play button back to the running state.
        refreshWidgetStatus();
    }

    /**
     * Entry point for bound screens. The workout must already be in WorkoutHolder; without one,
     * only a toast is shown.
     */
    public void startWorkout() {
        this.workout = WorkoutHolder.INSTANCE.getWorkout();

        if (this.workout == null) {
            Toast.makeText(getApplicationContext(), R.string.toast_timer_workout_not_initialized, Toast.LENGTH_SHORT).show();
        } else {
            refreshWidgetStatus();
            // START_FOREGROUND makes the service foreground with the running notification before
            // the first timer starts.
            updateNotification("START_FOREGROUND");

            // The round tone marks the start of the workout.
            playRoundBoundarySound();

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EXAMPLE_APP:FOREGROUND_SERVICE_WAKELOCK");
                // The partial wake lock keeps the CPU running so the countdown continues with the
                // screen off. It times out 5 s after the planned end, e.g. a 20 min workout gives
                // 1200000 + 5000 = 1205000 ms. A pause releases it and resumeTimer acquires it
                // again for the time then left.
                this.wakeLock.acquire(this.workout.getTotalMillisLeft() + 5000L);
            }

            // Starts counting down the workout's current action.
            startTimer();
        }
    }

    /**
     * Needs a started workout with a timer. Cancelling stops the ticks while the counters keep
     * their values, which resumeTimer later uses as the new timer length.
     */
    public void pauseTimer() {
        this.timer.cancel();
        releaseWakeLock();
        workout.setPaused(true);
        // The paused notification is not ongoing, so it can be dismissed while paused.
        updateNotification("PAUSED");
        refreshWidgetStatus();
    }

    /**
     * Shared by the notification, widget and phone paths. Without a workout it only shows a toast.
     */
    public void togglePause() {
        if (workout == null) {
            Toast.makeText(this, R.string.toast_timer_workout_not_initialized, Toast.LENGTH_SHORT).show();
        } else if (workout.isPaused()) {
            resumeTimer();
        } else {
            pauseTimer();
        }
    }
}
