/*
 * Robolectric tests that drive the workout list, the add/edit screen and WorkoutSettings through
 * their UI and check what ends up stored. Static helpers build an activity, idle the main looper
 * after each click so that posted work and LiveData updates land, lay out the list's RecyclerView
 * so its rows exist, and read the stored workouts back through a fresh WorkoutViewModel. Each test
 * seeds workouts with store, opens a screen and clicks through it. It then checks the toasts,
 * dialogs, started intents and stored list that result. The privacy-notice preference is written
 * before every test, ahead of any activity.
 */
package se.talbevex.sprinttimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import se.talbevex.sprinttimer.activities.AddEditWorkoutActivity;
import se.talbevex.sprinttimer.activities.SelectWorkoutActivity;
import se.talbevex.sprinttimer.activities.TimerActivity;
import se.talbevex.sprinttimer.data.WorkoutViewModel;
import se.talbevex.sprinttimer.data.workout.WorkoutHolder;
import se.talbevex.sprinttimer.data.workout.WorkoutSettings;

public class WorkoutsTest extends AppTest {

    @Before
    public void acceptNotice() {
        // commit writes synchronously, so every activity built later in the test already reads
        // PREF_PRIVACY_NOTICE_ACCEPTED as true.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREF_PRIVACY_NOTICE_ACCEPTED", true).commit();
    }

    static void idle() {
        // Runs every task queued on the main looper. Clicks, inserts and LiveData deliveries that
        // post work only take effect after this, so helpers call it after each step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<WorkoutSettings> stored() {
        // A fresh view model shows that data outlives the activity that wrote it. The empty
        // observer keeps the LiveData active while the looper is idled, so its value is set before
        // getValue reads it; a list of the stored workouts is expected back.
        WorkoutViewModel model = new WorkoutViewModel(RuntimeEnvironment.getApplication());
        model.getAllWorkouts().observeForever(workouts -> { });
        idle();
        return model.getAllWorkouts().getValue();
    }

    static void store(String name, int sprints) {
        // The tests read these values back. The first two arguments show in the editor as 3 rounds
        // and "01:00", and only the name and sprint count vary per call.
        WorkoutSettings workout = new WorkoutSettings(3, 60, 20, 0, 1, 1, sprints, "Jog", "Sprint", name);
        new WorkoutViewModel(RuntimeEnvironment.getApplication()).insert(workout);
    }

    static Activity editor(Intent intent) {
        // setup takes the activity through create, start and resume with the given intent, and the
        // extra idle lets anything it posted, such as loaded data, reach the views.
        Activity activity = Robolectric.buildActivity(AddEditWorkoutActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static String text(Activity activity, int id) {
        // EditText extends TextView, so this also reads text fields such as the workout name.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        // Idling after the click lets the click's effects (toasts, dialogs, saves, started
        // activities) settle before the next assertion.
        activity.findViewById(id).performClick();
        idle();
    }

    static String dialogTitle() {
        // Reads the title of the most recent dialog through the appcompat alertTitle id, so the
        // dialog has to be an appcompat AlertDialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * The cast means the latest dialog must be an androidx AlertDialog. button is one of the
     * DialogInterface.BUTTON_ constants.
     */
    static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static SelectWorkoutActivity list() {
        SelectWorkoutActivity activity = Robolectric.buildActivity(SelectWorkoutActivity.class).setup().get();
        idle();
        // A RecyclerView creates view holders only during a layout pass. Without this 320×480
        // measure and layout, row would find no holder for any position.
        RecyclerView recycler = activity.findViewById(R.id.recycler_view_workouts);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 320, 480);
        idle();
        return activity;
    }

    static View row(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler_view_workouts);
        // findViewHolderForAdapterPosition gives null for a position that has no laid-out row, and
        // this line then throws.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void addOpensEditorWithDefaultsAndSaveStoresAndStartsTimer() {
        SelectWorkoutActivity list = list();
        // The add button is expected to start AddEditWorkoutActivity. getNextStartedActivity hands
        // back that intent, which the test then launches itself.
        click(list, R.id.add_new_workout);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(AddEditWorkoutActivity.class.getName(), next.getComponent().getClassName());

        Activity activity = editor(next);
        // A new workout opens with 8 rounds of 00:20, and the intensity breakdown stays hidden
        // while sprints per round is 0.
        assertEquals("8", text(activity, R.id.tv_nr_rounds));
        assertEquals("00:20", text(activity, R.id.tv_round_length));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_high_intensity_duration).getVisibility());
        click(activity, R.id.ib_rounds_plus);
        click(activity, R.id.ib_round_length_plus);
        click(activity, R.id.ib_rest_length_minus);
        click(activity, R.id.ib_warm_up_length_plus);
        click(activity, R.id.ib_sprints_per_round_plus);
        click(activity, R.id.ib_sprint_ratio_plus);
        // Each tap moves a value by one step. Rounds go 8→9 and round length 20→30 s. Rest is
        // expected at 00:00 after one minus, warm-up 00:20 after one plus, sprints 0→1 and the
        // ratio 1:1→1:2.
        assertEquals("9", text(activity, R.id.tv_nr_rounds));
        assertEquals("00:30", text(activity, R.id.tv_round_length));
        assertEquals("00:00", text(activity, R.id.tv_rest_length));
        assertEquals("00:20", text(activity, R.id.tv_warm_up_length));
        assertEquals("1", text(activity, R.id.tv_sprints_per_round));
        assertEquals("1:2", text(activity, R.id.tv_sprint_ratio));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_high_intensity_duration).getVisibility());
        // With one sprint per round the 30 s round is split 1:2. That gives 30×1/3 = 10 s high and
        // 30×2/3 = 20 s low.
        assertEquals("High intensity: 10 s", text(activity, R.id.tv_high_intensity_duration));
        assertEquals("Low intensity: 20 s", text(activity, R.id.tv_low_intensity_duration));

        ((EditText) activity.findViewById(R.id.et_set_workout_name)).setText("Intervals");
        click(activity, R.id.button_create_workout);

        // Saving is expected to toast the name, store exactly one workout, start TimerActivity and
        // leave the saved workout in WorkoutHolder for it.
        assertEquals("Saved Intervals", ShadowToast.getTextOfLatestToast());
        List<WorkoutSettings> workouts = stored();
        assertEquals(1, workouts.size());
        assertEquals("Intervals", workouts.get(0).workoutName);
        assertEquals(9, workouts.get(0).getNumberOfRounds());
        // ratioLow 2 is the low side of the 1:2 ratio set above.
        assertEquals(2, workouts.get(0).getRatioLow());
        assertEquals(TimerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Intervals", WorkoutHolder.INSTANCE.getWorkout().workoutName);
    }

    @Test
    public void savedWorkoutsAreListedByANewProcess() {
        // Workouts are written through a view model before any activity exists. The list must then
        // load them and show them in insertion order.
        store("Hills", 0);
        store("Track", 2);
        Activity activity = list();
        assertEquals("Hills", ((TextView) row(activity, 0).findViewById(R.id.workout_name)).getText().toString());
        assertEquals("Track", ((TextView) row(activity, 1).findViewById(R.id.workout_name)).getText().toString());
    }

    @Test
    public void editFillsTheEditorAndSaveUpdatesThatWorkout() {
        store("Hills", 0);
        store("Track", 0);
        Activity list = list();
        // Row 1 is "Track", the second one stored. Its edit button should open the editor filled
        // with that workout.
        row(list, 1).findViewById(R.id.edit_button).performClick();
        Activity activity = editor(shadowOf(list).getNextStartedActivity());
        assertEquals("Track", text(activity, R.id.et_set_workout_name));
        assertEquals("3", text(activity, R.id.tv_nr_rounds));
        assertEquals("01:00", text(activity, R.id.tv_round_length));

        click(activity, R.id.ib_rounds_plus);
        ((EditText) activity.findViewById(R.id.et_set_workout_name)).setText("Track 2");
        click(activity, R.id.button_create_workout);

        List<WorkoutSettings> workouts = stored();
        // The count staying at 2, with the change at index 1, shows that saving an edited workout
        // updates it in place rather than adding a copy. Rounds go 3→4 after one plus.
        assertEquals(2, workouts.size());
        assertEquals("Track 2", workouts.get(1).workoutName);
        assertEquals(4, workouts.get(1).getNumberOfRounds());
    }

    @Test
    public void deleteAsksThenRemovesTheWorkout() {
        store("Hills", 0);
        store("Track", 0);
        Activity list = list();
        // The delete button asks first. Only the positive button removes "Hills", and the open
        // list's adapter is expected to drop to one row without reopening.
        row(list, 0).findViewById(R.id.delete_button).performClick();
        idle();
        assertEquals("Delete workout?", dialogTitle());
        confirm(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Deleted Hills", ShadowToast.getTextOfLatestToast());
        List<WorkoutSettings> workouts = stored();
        assertEquals(1, workouts.size());
        assertEquals("Track", workouts.get(0).workoutName);
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.recycler_view_workouts)).getAdapter().getItemCount());
    }

    @Test
    public void invalidSavesShowTheirToastAndStoreNothing() {
        store("Hills", 0);
        Activity activity = editor(new Intent());
        EditText name = activity.findViewById(R.id.et_set_workout_name);

        // A name of only spaces counts as missing.
        name.setText("  ");
        click(activity, R.id.button_create_workout);
        assertEquals("Name the workout", ShadowToast.getTextOfLatestToast());

        // "Hills" is already stored, so a second workout with that name is refused.
        name.setText("Hills");
        click(activity, R.id.button_create_workout);
        assertEquals("Another workout has this name", ShadowToast.getTextOfLatestToast());

        name.setText("New");
        // One sprint per round makes the intensity action labels matter, so each blank label is
        // refused in turn. Again, a label of only spaces counts as blank.
        click(activity, R.id.ib_sprints_per_round_plus);
        ((EditText) activity.findViewById(R.id.input_high_intensity_duration_label)).setText("");
        click(activity, R.id.button_create_workout);
        assertEquals("Name the high intensity action", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.input_high_intensity_duration_label)).setText("Run");
        ((EditText) activity.findViewById(R.id.input_low_intensity_duration_label)).setText(" ");
        click(activity, R.id.button_create_workout);
        assertEquals("Name the low intensity action", ShadowToast.getTextOfLatestToast());

        // Only the workout stored at the start is there, and the editor stays open after all four
        // refusals.
        assertEquals(1, stored().size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closeAndBackAskBeforeDiscarding() {
        Activity activity = editor(new Intent());
        // Both the close button and back ask before discarding. The negative button keeps the
        // editor open; the positive one finishes it.
        click(activity, R.id.exit_workout_settings);
        assertEquals("Discard changes?", dialogTitle());
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        idle();
        assertEquals("Discard changes?", dialogTitle());
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewLinkOpensTheEditorFilledAndSaveStoresIt() {
        // In the query, "+" decodes to a space and "%25" to "%", so the name becomes "Hill run
        // 100%". roundTime 90 shows as 01:30, and ratioHi 2 with ratioLow 1 shows as 2:1.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-server.example/workout?numberOfRounds=5"
                + "&numberOfSprints=2&ratioHi=2&ratioLow=1&restTime=30&warmUpTime=0&roundTime=90"
                + "&workoutName=Hill+run+100%25&highIntensityAction=Uphill&lowIntensityAction=Walk"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that the manifest routes a browsable VIEW
        // link of this form to the editor, not only that the editor can read it.
        assertEquals(AddEditWorkoutActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(link, 0).activityInfo.name);

        Activity activity = editor(link);
        assertEquals("Hill run 100%", text(activity, R.id.et_set_workout_name));
        assertEquals("5", text(activity, R.id.tv_nr_rounds));
        assertEquals("01:30", text(activity, R.id.tv_round_length));
        assertEquals("2:1", text(activity, R.id.tv_sprint_ratio));
        assertEquals("Uphill", text(activity, R.id.input_high_intensity_duration_label));

        click(activity, R.id.button_create_workout);
        WorkoutSettings saved = stored().get(0);
        assertEquals("Hill run 100%", saved.workoutName);
        assertEquals("Walk", saved.lowIntensityAction);
        assertEquals(30, saved.getRestTime());
    }

    @Test
    public void tappingAWorkoutOpensTheTimerWithIt() {
        store("Hills", 0);
        Activity list = list();
        // Tapping a workout's name is expected to start TimerActivity and put that workout in
        // WorkoutHolder for it.
        row(list, 0).findViewById(R.id.workout_name).performClick();
        assertEquals(TimerActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Hills", WorkoutHolder.INSTANCE.getWorkout().workoutName);
    }

    @Test
    public void settingsKeepTheirLimits() {
        WorkoutSettings workout = new WorkoutSettings(1, 10, 0, 0, 1, 1, 0, "Jog", "Sprint", "W");
        // Each setter gets a value below its limit, and the getters are expected to clamp it: at
        // least 1 round, at least 10 s per round, and rest, warm-up and sprints no lower than 0.
        workout.setNumberOfRounds(0);
        workout.setRoundTime(0);
        workout.setRestTime(-10);
        workout.setWarmUpTime(-10);
        workout.setNumberOfSprints(-1);
        assertEquals(1, workout.getNumberOfRounds());
        assertEquals(10, workout.getRoundTime());
        assertEquals(0, workout.getRestTime());
        assertEquals(0, workout.getWarmUpTime());
        assertEquals(0, workout.getNumberOfSprints());
    }

    @Test
    public void ratioStepsMoveTheHighSideWhileTheLowSideIsOne() {
        WorkoutSettings workout = new WorkoutSettings(1, 10, 0, 0, 1, 1, 0, "Jog", "Sprint", "W");
        // Starting from 1:1, each setRatioLow call moves the ratio one step along 2:1, 1:1, 1:2,
        // as traced by the assertions. From 1:1, 0 gives 2:1; from 2:1, 2 gives 1:1 and then 1:2;
        // from 1:2, 1 returns to 1:1.
        workout.setRatioLow(0);
        assertEquals("2:1", workout.getRatioHi() + ":" + workout.getRatioLow());
        workout.setRatioLow(2);
        assertEquals("1:1", workout.getRatioHi() + ":" + workout.getRatioLow());
        workout.setRatioLow(2);
        assertEquals("1:2", workout.getRatioHi() + ":" + workout.getRatioLow());
        workout.setRatioLow(1);
        assertEquals("1:1", workout.getRatioHi() + ":" + workout.getRatioLow());
    }
}
