/*
 * Runs a short workout through the timer screen and TimerService on Robolectric's virtual clock.
 * open() puts a new StartedWorkout into the shared WorkoutHolder.INSTANCE, registers a created
 * service as the result of the screen's bindService, builds TimerActivity and drains the looper.
 * Tests then advance time with idle() and check labels, clips played on the service's SoundPool,
 * the notification posted under id 420, analytics logs and confirmation dialogs. Because the
 * holder is one shared instance, calling open() again replaces the previous workout, service and
 * screen. bindableService is also used by WidgetsTest.
 */
package se.talbevex.sprinttimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import se.talbevex.sprinttimer.activities.TimerActivity;
import se.talbevex.sprinttimer.data.workout.StartedWorkout;
import se.talbevex.sprinttimer.data.workout.WorkoutAction;
import se.talbevex.sprinttimer.data.workout.WorkoutHolder;
import se.talbevex.sprinttimer.data.workout.WorkoutSettings;
import se.talbevex.sprinttimer.services.TimerService;

public class TimerTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TimerService service;
    private TimerActivity activity;

    @Before
    public void grantPhoneState() {
        // Granted before every test so the phone-call state can be watched; the call tests rely on
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }


    /** Two rounds of 20 s with one 10 s jog and one 10 s sprint each, and a rest between. */
    private void open(int restSeconds, int warmUpSeconds) {
        WorkoutSettings settings = new WorkoutSettings(2, 20, restSeconds, warmUpSeconds, 1, 1, 1, "Jog", "Sprint", "Track");
        // The holder is a single shared instance, so this overwrites whatever workout an earlier
        // open() call left there.
        WorkoutHolder.INSTANCE.setWorkout(new StartedWorkout(app, settings));
        // The service has to be registered before the activity is built, because the activity
        // binds to it during setup.
        service = bindableService(app);
        activity = Robolectric.buildActivity(TimerActivity.class).setup().get();
        // Lets the bind callback and any other posted start-up work run before the test touches
        // the screen.
        idle(0);
    }

    /** The system's part: creates the timer service that the timer screen's bindService reaches. */
    static TimerService bindableService(Application app) {
        TimerService service = Robolectric.buildService(TimerService.class).create().get();
        // From now on every bindService call that names TimerService gets this service's binder,
        // so the screen and the test share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TimerService.class), service.onBind(null));
        return service;
    }

    private static void idle(long millis) {
        // Advances the virtual clock and runs every task due in that time, so timer ticks happen
        // deterministically.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private boolean played(int rawId) {
        // Reads the service's private SoundPool by reflection; after a second open() this is the
        // new service's pool.
        return shadowOf((SoundPool) ReflectionHelpers.getField(service, "soundPool")).wasResourcePlayed(rawId);
    }

    private Notification notification() {
        // Returns null when nothing is posted under this id, which the cancel test relies on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(420);
    }

    private static String extra(Notification notification, String key) {
        // Throws if the notification has no such extra.
        return notification.extras.getCharSequence(key).toString();
    }

    private void confirm(int button) {
        // The dialog may be either the platform AlertDialog or the AppCompat one, so the button is
        // fetched through whichever type it is.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(button)).performClick();
        idle(0);
    }

    @Test
    public void startRunsTheWorkoutInTheForeground() {
        // Stores a start count of 4, so this start should raise it to 5 and log an event named for
        // 5.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("PREF_WORKOUTS_STARTED_COUNT", 4).commit();
        open(10, 0);
        assertEquals("Press play to start", text(R.id.tv_label_action));
        click(R.id.button_start_stop);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("event workouts_started_5 ")));

        assertEquals("Jog", extra(shadowOf(service).getLastForegroundNotification(), Notification.EXTRA_TEXT));
        assertTrue(played(R.raw.end_and_start_of_round));
        idle(500);
        assertEquals("Round 1/2", text(R.id.tv_label_action));
        // The remaining time runs 100 ms ahead of the idled time: 20_000 − 500 − 100 = 19_400,
        // shown as 00:19.40.
        assertEquals("00:19.40", text(R.id.tv_timer_text));
        assertEquals("Jog", text(R.id.tv_label_current));
        assertEquals(app.getColor(R.color.lowIntensity), ((TextView) activity.findViewById(R.id.tv_label_current)).getCurrentTextColor());
        assertEquals("Sprint", text(R.id.tv_label_next));
        assertEquals(app.getColor(R.color.highIntensity), ((TextView) activity.findViewById(R.id.tv_label_next)).getCurrentTextColor());
    }

    @Test
    public void startBeforeTheServiceIsBoundDoesNothing() {
        // Binding to the service fails, so the screen never gets a connection and pressing start
        // must leave the workout unstarted.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TimerService.class));
        open(10, 0);
        click(R.id.button_start_stop);
        assertFalse(WorkoutHolder.INSTANCE.getWorkout().isStarted());
    }

    @Test
    public void transitionsPlayTheirClipsUntilTheFinish() {
        open(10, 0);
        click(R.id.button_start_stop);
        // 10_050 ms goes just past the 10 s jog, so the sprint has begun and its clip has played.
        idle(10_050);
        assertTrue(played(R.raw.start_of_sprint));
        assertEquals("Sprint", text(R.id.tv_label_current));
        assertEquals("Jog", text(R.id.tv_label_previous));

        // Jog 10 s, sprint 10 s, then the 10 s rest, after which round 2 begins with almost all of
        // its 20 s left.
        idle(10_000);
        assertEquals("Rest (next round: 2/2)", text(R.id.tv_label_action));
        idle(10_000);
        assertEquals("Round 2/2", text(R.id.tv_label_action));
        assertEquals("00:19.90", text(R.id.tv_timer_text));

        // A further 20_500 ms covers all of round 2, so the workout ends, its clip plays, the
        // notification changes and the service stops itself.
        idle(20_500);
        assertEquals("Workout finished", text(R.id.tv_label_action));
        assertTrue(played(R.raw.end_of_workout));
        assertEquals("The workout has stopped", extra(notification(), Notification.EXTRA_TEXT));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void voiceClipsPlayWhenThatSettingIsOn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_use_voice_sounds", true).commit();
        open(10, 0);
        click(R.id.button_start_stop);
        idle(10_050);
        assertTrue(played(R.raw.voice_high_intensity));
        idle(10_000);
        assertTrue(played(R.raw.voice_rest));
        idle(10_000);
        assertTrue(played(R.raw.voice_low_intensity));
        // With voice on, the voice clip plays in place of the plain sprint tone rather than as
        // well as it.
        assertFalse(played(R.raw.start_of_sprint));
    }

    @Test
    public void pauseAndResumeByButtonAndNotification() throws Exception {
        open(10, 0);
        click(R.id.button_start_stop);
        idle(3_000);
        // A second click on the same button pauses the workout.
        click(R.id.button_start_stop);
        assertEquals("Paused", extra(notification(), Notification.EXTRA_SUB_TEXT));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_restart).getVisibility());
        String shown = text(R.id.tv_timer_text);
        idle(60_000);
        assertEquals(shown, text(R.id.tv_timer_text));
        // A minute of paused time changes nothing: 20_000 − 3_000 − 100 = 16_900 remains.
        assertEquals(16_900, WorkoutHolder.INSTANCE.getWorkout().getRemainingRoundMilliseconds());

        // The first notification action toggles pause, so sending it resumes the workout; one
        // second later 16_900 − 1_000 = 15_900 remains.
        notification().actions[0].actionIntent.send(app, 0, null);
        idle(1_000);
        assertEquals("Running", extra(notification(), Notification.EXTRA_SUB_TEXT));
        assertEquals(15_900, WorkoutHolder.INSTANCE.getWorkout().getRemainingRoundMilliseconds());
        assertEquals(View.GONE, activity.findViewById(R.id.button_restart).getVisibility());
        // A wake lock is held while the workout runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        notification().actions[0].actionIntent.send(app, 0, null);
        idle(0);
        assertTrue(WorkoutHolder.INSTANCE.getWorkout().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_restart).getVisibility());
    }

    @Test
    public void restartAsksWhileLiveThenRunsTheWorkoutAfresh() {
        open(10, 0);
        click(R.id.button_start_stop);
        idle(3_000);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses the running workout before the restart is requested.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(0);
        StartedWorkout before = WorkoutHolder.INSTANCE.getWorkout();
        // Restarting a workout that is live asks for confirmation; the positive button replaces
        // the holder's workout with a new unstarted one that keeps the name and has the full 20 s
        // left.
        click(R.id.button_restart);
        confirm(DialogInterface.BUTTON_POSITIVE);

        StartedWorkout after = WorkoutHolder.INSTANCE.getWorkout();
        assertTrue(after != before);
        assertFalse(after.isStarted());
        assertEquals(20_000, after.getRemainingRoundMilliseconds());
        assertEquals("Track", after.workoutName);

        // Ending the call afterwards does not start the new workout; it stays paused.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(0);
        assertTrue(after.isPaused());
    }

    @Test
    public void notificationCancelStopsTheWorkout() throws Exception {
        open(10, 0);
        click(R.id.button_start_stop);
        idle(1_000);
        // The second notification action stops the workout: the service stops itself and the
        // holder is cleared.
        notification().actions[1].actionIntent.send(app, 0, null);
        idle(0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Workout stopped", text(R.id.tv_label_action));
        assertNull(WorkoutHolder.INSTANCE.getWorkout());
        idle(10_000);
        // The stopped notification is still there ten seconds later.
        assertEquals("The workout has stopped", extra(notification(), Notification.EXTRA_TEXT));
    }

    @Test
    public void cancelAsksThenStopsWithoutNotificationAndCloses() {
        open(10, 0);
        click(R.id.button_start_stop);
        idle(1_000);
        click(R.id.cancel_workout);
        // The negative button only closes the dialog; the screen stays open.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // Back also asks for confirmation; confirming finishes the screen, stops the service and
        // leaves no notification behind.
        activity.onBackPressed();
        idle(0);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(notification());
        assertNull(WorkoutHolder.INSTANCE.getWorkout());
    }

    @Test
    public void volumeBarSavesSendsAndShowsTheLevel() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        open(10, 0);
        SeekBar volume = activity.findViewById(R.id.seekBar);
        ImageButton mute = activity.findViewById(R.id.mute_button);
        // The bar is read as a percentage: 25 is stored as 25, reaches the service as 0.25 and
        // shows the volume-down icon.
        volume.setProgress(25);
        idle(0);
        assertEquals(25, PreferenceManager.getDefaultSharedPreferences(app).getInt("PREF_VOLUME_LEVEL", -1));
        assertEquals(0.25f, (float) ReflectionHelpers.getField(service, "volume"), 0.001f);
        assertEquals(R.drawable.ic_volume_down_blue_24dp, shadowOf(mute.getDrawable()).getCreatedFromResId());

        // At 0 the mute icon is shown and the newest broadcast is the mute action.
        volume.setProgress(0);
        idle(0);
        assertEquals(R.drawable.ic_volume_mute_blue_24dp, shadowOf(mute.getDrawable()).getCreatedFromResId());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("se.talbevex.sprinttimer.ACTION_MUTE", sent.get(sent.size() - 1).getAction());

        // A high level such as 80 switches to the volume-up icon.
        volume.setProgress(80);
        idle(0);
        assertEquals(R.drawable.ic_volume_up_blue_24dp, shadowOf(mute.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void phoneCallPausesAndItsEndResumes() {
        open(10, 0);
        click(R.id.button_start_stop);
        idle(1_000);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // The call pauses the workout at 20_000 − 1_000 − 100 = 18_900, and two seconds of ringing
        // leave that value unchanged.
        idle(2_000);
        assertTrue(WorkoutHolder.INSTANCE.getWorkout().isPaused());
        assertEquals(18_900, WorkoutHolder.INSTANCE.getWorkout().getRemainingRoundMilliseconds());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // When the call ends the workout resumes, and one second later 18_900 − 1_000 − 100 =
        // 17_800 remains.
        idle(1_000);
        assertFalse(WorkoutHolder.INSTANCE.getWorkout().isPaused());
        assertEquals(17_800, WorkoutHolder.INSTANCE.getWorkout().getRemainingRoundMilliseconds());
    }

    @Test
    public void callEndDoesNotResumeAPauseMadeByHandOrWithResumeOff() {
        open(10, 0);
        click(R.id.button_start_stop);
        // Pausing by hand before the call means the end of the call must not resume the workout.
        click(R.id.button_start_stop);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(0);
        assertTrue(WorkoutHolder.INSTANCE.getWorkout().isPaused());

        // With resume-after-call turned off, a workout that was paused by a call stays paused when
        // the call ends; open() replaces the workout and service first.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_resume_after_paused_by_phone_call", false).commit();
        open(10, 0);
        click(R.id.button_start_stop);
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(0);
        assertTrue(WorkoutHolder.INSTANCE.getWorkout().isPaused());
    }

    @Test
    public void restWarningPlaysOnceOnlyInALongEnoughRest() {
        open(20, 0);
        click(R.id.button_start_stop);
        // At 20_050 ms the 20 s rest has only just begun and the warning has not played; 10 s
        // later the rest has 10 s left and the warning plays.
        idle(20_050);
        assertFalse(played(R.raw.end_of_rest_warning));
        idle(10_000);
        assertTrue(played(R.raw.end_of_rest_warning));

        // A 12 s rest gives no warning at all, even though 32_000 ms covers the whole 20 s round
        // and the rest; played() reads the new service's pool.
        open(12, 0);
        click(R.id.button_start_stop);
        idle(32_000);
        assertFalse(played(R.raw.end_of_rest_warning));
    }

    @Test
    public void actionsAndDurationsFollowTheSettings() {
        StartedWorkout workout = new StartedWorkout(app, new WorkoutSettings(2, 60, 30, 15, 1, 2, 2, "Jog", "Sprint", "W"));
        List<WorkoutAction> actions = workout.getActions();
        // Warm-up, four actions in round 1, the rest, then four actions in round 2, which makes
        // 10.
        assertEquals(1 + 4 + 1 + 4, actions.size());
        assertEquals("Warm-up", actions.get(0).actionName);
        assertEquals(0, actions.get(0).roundNumber);
        // The 60 s round split into two 20 s jogs and two 10 s sprints: 2 * 20_000 + 2 * 10_000 =
        // 60_000.
        assertEquals(20_000, actions.get(1).remainingMilliseconds);
        assertEquals("Jog", actions.get(1).actionName);
        assertEquals(10_000, actions.get(2).remainingMilliseconds);
        assertEquals(20_000, workout.getLowIntensityDuration());
        assertEquals(10_000, workout.getHighIntensityDuration());
        assertEquals(1, actions.get(2).intensity);
        assertEquals(2, actions.get(5).intensity);
        assertEquals(30_000, actions.get(5).remainingMilliseconds);
        // The total is 2 * 60 + 30 + 15 = 165 s; the round clock starts on the 15 s warm-up,
        // counted as round 0.
        assertEquals((2 * 60 + 30 + 15) * 1000, workout.getTotalMillisLeft());
        assertEquals(15_000, workout.getRemainingRoundMilliseconds());
        assertEquals(0, workout.getCurrentRoundNumber());

        // With no rest or warm-up and the last count 0, each of the 3 rounds is a single 45 s
        // action, so the workout starts in round 1 with 3 * 45_000 = 135_000 ms.
        StartedWorkout plain = new StartedWorkout(app, new WorkoutSettings(3, 45, 0, 0, 1, 1, 0, "Jog", "Sprint", "W"));
        assertEquals(3, plain.getActionCount());
        assertEquals(45_000, plain.getAction(2).remainingMilliseconds);
        assertEquals(1, plain.getCurrentRoundNumber());
        assertEquals(135_000, plain.getTotalMillisLeft());
    }

    @Test
    public void applyIntervalResetsTheRoundClockOnlyForANewRoundOrARest() {
        open(10, 0);
        click(R.id.button_start_stop);
        StartedWorkout workout = WorkoutHolder.INSTANCE.getWorkout();
        workout.setRemainingRoundMilliseconds(5_000);
        // Action 1 is the sprint inside round 1, so the 5_000 ms set by hand stays; action 2 is
        // the rest and resets the clock to 10_000; action 3 begins round 2 and resets it to
        // 20_000.
        service.applyInterval(workout.getAction(1));
        assertEquals(5_000, workout.getRemainingRoundMilliseconds());
        service.applyInterval(workout.getAction(2));
        assertEquals(10_000, workout.getRemainingRoundMilliseconds());
        service.applyInterval(workout.getAction(3));
        assertEquals(2, workout.getCurrentRoundNumber());
        assertEquals(20_000, workout.getRemainingRoundMilliseconds());
    }
}
