/*
 * Lets the user create a workout's settings, or edit a stored one, then saves it and moves on to
 * the timer screen. onCreate fills in a default WorkoutSettings and starts observing the stored
 * workouts. The first list that arrives (onWorkoutsLoaded) either swaps in the workout named by
 * the id extra or imports one from a VIEW Uri. The plus and minus buttons change currentWorkout
 * and call refreshViews to redraw it. Saving goes validateAndSave, then saveWorkout (insert or
 * update), then saveAndLeave, which may show an interstitial ad before TimerActivity starts.
 * Whether ads are shown depends on the patron state delivered to setPatronEnabled and on a counter
 * kept in shared preferences.
 */
package se.talbevex.sprinttimer.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.List;

import se.talbevex.sprinttimer.R;
import se.talbevex.sprinttimer.data.WorkoutViewModel;
import se.talbevex.sprinttimer.data.workout.StartedWorkout;
import se.talbevex.sprinttimer.data.workout.WorkoutHolder;
import se.talbevex.sprinttimer.data.workout.WorkoutSettings;
import se.talbevex.sprinttimer.util.AnalyticsLogger;
import se.talbevex.sprinttimer.util.AppUtils;
import se.talbevex.sprinttimer.util.MultiTouchDelegate;
import se.talbevex.sprinttimer.util.TimeUtils;

/**
 * Implements PatronStateListener so that setPatronEnabled can switch interstitial ads on or off
 * while the screen is open.
 */
public class AddEditWorkoutActivity extends AppCompatActivity implements AppUtils.PatronStateListener {

    /**
     * Static, so its value is shared by every instance of this activity. setPatronEnabled sets it,
     * and both loadInterstitialAd and saveAndLeave read it.
     */
    private static boolean adsEnabled = false;
    ImageButton warmUpLengthMinusButton;
    ImageButton warmUpLengthPlusButton;
    ImageButton sprintRatioMinusButton;
    ImageButton sprintRatioPlusButton;
    ImageButton sprintsPerRoundPlusButton;
    ImageButton sprintsPerRoundMinusButton;
    TextView roundsText;
    TextView roundLengthText;
    TextView restLengthText;
    TextView warmUpLengthText;
    TextView sprintsPerRoundText;
    TextView sprintRatioText;
    TextView highIntensityDurationText;
    TextView lowIntensityDurationText;
    EditText highIntensityActionInput;
    EditText lowIntensityActionInput;
    ImageButton createWorkoutButton;
    ImageButton exitWorkoutSettingsButton;
    EditText workoutNameInput;
    Group sprintGroup;
    Group sprintShortGroup;
    /**
     * Assigned in observeWorkouts; saveWorkout uses it for insert and update.
     */
    private WorkoutViewModel workoutViewModel;
    /**
     * Becomes true only when onWorkoutsLoaded finds a workout whose uid matches the id extra.
     * saveWorkout then updates that row instead of inserting a new one.
     */
    private boolean editing = false;
    /**
     * The object that every plus and minus handler changes in place. onWorkoutsLoaded replaces it
     * with the stored workout when editing.
     */
    public WorkoutSettings currentWorkout;
    /**
     * Stays null until the first emission reaches onWorkoutsLoaded. The dataLoaded guard keeps
     * that first list, and validateAndSave checks names against it.
     */
    private List<WorkoutSettings> workouts;
    ImageButton roundsMinusButton;
    ImageButton roundsPlusButton;
    ImageButton roundLengthPlusButton;
    ImageButton roundLengthMinusButton;
    ImageButton restLengthMinusButton;
    ImageButton restLengthPlusButton;
    /**
     * Null until setUpInterstitialAd runs. setPatronEnabled sets it back to null when patron mode
     * turns on after an ad was set up.
     */
    private InterstitialAd interstitialAd;
    /**
     * Guards onWorkoutsLoaded so that later emissions, such as the one after saveWorkout inserts,
     * do not overwrite the user's edits.
     */
    private boolean dataLoaded = false;
    /**
     * Starts as true, and onCreate sets it to true again, so no ad can appear until
     * setPatronEnabled reports that patron mode is off.
     */
    private boolean adsDisabled = true;
    /**
     * Set to true in setUpInterstitialAd right after loadAd is requested. It marks that an ad
     * object exists and started loading, not that an ad was displayed.
     */
    private boolean interstitialShown = false;

    /**
     * Chooses between insert and update from editing and logs the matching analytics event.
     * validateAndSave calls it only after copying the name and action texts into currentWorkout.
     */
    private void saveWorkout() {
        if (!editing) {
            workoutViewModel.insert(currentWorkout);
            AnalyticsLogger.logWorkoutCreated(getApplicationContext(), currentWorkout.toBundle(), this);
        } else {
            workoutViewModel.update(currentWorkout);
            AnalyticsLogger.logWorkoutEdited(getApplicationContext(), currentWorkout.toBundle());
        }
    }

    @Override
    public void setPatronEnabled(boolean patronEnabled) {
        // Patron mode turns ads off; when it is off, ads depend on AppUtils.shouldShowAds.
        adsDisabled = patronEnabled;
        if (adsDisabled) {
            adsEnabled = false;
            // Dropping the reference makes the null check in saveAndLeave skip the ad.
            if (interstitialShown)
                interstitialAd = null;
        } else {
            adsEnabled = AppUtils.shouldShowAds(getApplicationContext());
            // Returns at once if shouldShowAds gave false. Otherwise a fresh InterstitialAd is
            // built once MobileAds finishes initializing.
            loadInterstitialAd();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first when it is open. Otherwise it asks before discarding the
        // changes, and back never saves.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout_workout_settings);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            showDiscardDialog();
        }
    }

    /**
     * Must run after setContentView and before any method that reads these fields. All of them are
     * looked up from the inflated layout.
     */
    private void bindViews() {
        sprintGroup = findViewById(R.id.group_sprint);
        sprintShortGroup = findViewById(R.id.group_sprint_short);
        highIntensityDurationText = findViewById(R.id.tv_high_intensity_duration);
        lowIntensityDurationText = findViewById(R.id.tv_low_intensity_duration);
        highIntensityActionInput = findViewById(R.id.input_high_intensity_duration_label);
        lowIntensityActionInput = findViewById(R.id.input_low_intensity_duration_label);
        roundsMinusButton = findViewById(R.id.ib_rounds_minus);
        roundsPlusButton = findViewById(R.id.ib_rounds_plus);
        roundLengthPlusButton = findViewById(R.id.ib_round_length_plus);
        roundLengthMinusButton = findViewById(R.id.ib_round_length_minus);
        restLengthMinusButton = findViewById(R.id.ib_rest_length_minus);
        restLengthPlusButton = findViewById(R.id.ib_rest_length_plus);
        warmUpLengthMinusButton = findViewById(R.id.ib_warm_up_length_minus);
        warmUpLengthPlusButton = findViewById(R.id.ib_warm_up_length_plus);
        sprintRatioMinusButton = findViewById(R.id.ib_sprint_ratio_minus);
        sprintRatioPlusButton = findViewById(R.id.ib_sprint_ratio_plus);
        sprintsPerRoundPlusButton = findViewById(R.id.ib_sprints_per_round_plus);
        sprintsPerRoundMinusButton = findViewById(R.id.ib_sprints_per_round_minus);
        roundsText = findViewById(R.id.tv_nr_rounds);
        roundLengthText = findViewById(R.id.tv_round_length);
        restLengthText = findViewById(R.id.tv_rest_length);
        warmUpLengthText = findViewById(R.id.tv_warm_up_length);
        sprintsPerRoundText = findViewById(R.id.tv_sprints_per_round);
        sprintRatioText = findViewById(R.id.tv_sprint_ratio);
        createWorkoutButton = findViewById(R.id.button_create_workout);
        workoutNameInput = findViewById(R.id.et_set_workout_name);
        exitWorkoutSettingsButton = findViewById(R.id.exit_workout_settings);
    }

    private void initTouchAreas() {
        // Also attaches every click listener, because the posted expand methods set them.
        enlargeTouchTargets();
    }

    @SuppressLint("DefaultLocale")
    private void refreshViews() {
        // Nothing to draw before onCreate has built the default workout.
        if (currentWorkout == null) {
            return;
        }
        boolean shouldReDrawTouchTargets = false;
        roundsText.setText(String.valueOf(currentWorkout.getNumberOfRounds()));
        // Times are stored in seconds and shown as mm:ss; for example 95 gives 95 / 60 = 1 and 95
        // % 60 = 35, which prints as "01:35".
        roundLengthText.setText(String.format(TimeUtils.usLocale,
                                              "%02d:%02d",
                                              (currentWorkout.getRoundTime() / 60),
                                              (currentWorkout.getRoundTime() % 60)
                                             ));
        restLengthText.setText(String.format(TimeUtils.usLocale,
                                             "%02d:%02d",
                                             (currentWorkout.getRestTime() / 60),
                                             (currentWorkout.getRestTime() % 60)
                                            ));
        warmUpLengthText.setText(String.format(TimeUtils.usLocale,
                                               "%02d:%02d",
                                               (currentWorkout.getWarmUpTime() / 60),
                                               (currentWorkout.getWarmUpTime() % 60)
                                              ));
        sprintsPerRoundText.setText(String.valueOf(currentWorkout.getNumberOfSprints()));
        sprintRatioText.setText(String.format(TimeUtils.usLocale,
                                              "%d:%d",
                                              currentWorkout.getRatioHi(),
                                              currentWorkout.getRatioLow()
                                             ));
        // The sprint previews and action inputs only matter when a round contains sprints.
        if (currentWorkout.getNumberOfSprints() > 0) {
            // Touch areas must be rebuilt only when this call changes the group's visibility,
            // because the hit rectangles of the buttons nearby move.
            shouldReDrawTouchTargets = sprintGroup.getVisibility() != View.VISIBLE;
            sprintGroup.setVisibility(View.VISIBLE);
            sprintShortGroup.setVisibility(View.VISIBLE);
            StartedWorkout startedWorkout = new StartedWorkout(getApplicationContext(),
                                                               currentWorkout
            );
            // StartedWorkout works out the durations in milliseconds, and Math.round turns them
            // into whole seconds; for example 12499 ms becomes 12.
            long highDuration = startedWorkout.getHighIntensityDuration();
            highIntensityDurationText.setText(getString(R.string.workout_settings_high_intensity_preview,
                                                        Math.round(highDuration / 1000.)
                                                       ));
            long lowDuration = startedWorkout.getLowIntensityDuration();
            lowIntensityDurationText.setText(getString(R.string.workout_settings_low_intensity_preview,
                                                       Math.round(lowDuration / 1000.)
                                                      ));
        } else {
            shouldReDrawTouchTargets = sprintGroup.getVisibility() != View.GONE;
            // INVISIBLE keeps the sprint group's space in the layout, while GONE collapses the
            // short group.
            sprintGroup.setVisibility(View.INVISIBLE);
            sprintShortGroup.setVisibility(View.GONE);
        }
        // Components have changed visibility and adjacent touch areas need to be re-drawn.
        if (shouldReDrawTouchTargets) {
            enlargeTouchTargets();
        }
    }

    private void enlargeTouchTargets() {
        // The same twelve stepper buttons that expandButtonTouchAreas gives listeners and larger
        // hit areas.
        View[] buttons = new View[] {roundsMinusButton, roundsPlusButton, sprintsPerRoundMinusButton,
                sprintsPerRoundPlusButton, roundLengthMinusButton, roundLengthPlusButton,
                restLengthMinusButton, restLengthPlusButton, warmUpLengthMinusButton,
                warmUpLengthPlusButton, sprintRatioMinusButton, sprintRatioPlusButton};

        final View view = findViewById(R.id.layout_settings);
        // Deferred with post so that the sizes and hit rects are read on a later pass of the UI
        // thread, after layout, rather than while they may still be zero.
        view.post(() -> expandButtonTouchAreas(buttons, view));

        final View appBarLayout = findViewById(R.id.add_edit_workout_app_bar_layout);
        // The footer buttons get their own delegate on the app bar layout, because a view holds
        // only one TouchDelegate.
        appBarLayout.post(() -> expandFooterTouchAreas(appBarLayout));
    }

    private void observeWorkouts() {
        // The ViewModel is scoped to this activity, so it survives configuration changes.
        workoutViewModel = ViewModelProviders.of(this).get(WorkoutViewModel.class);

        // LiveData delivers the list on each change while the activity is started.
        // onWorkoutsLoaded acts only on the first delivery.
        workoutViewModel.getAllWorkouts().observe(this, this::onWorkoutsLoaded);
    }

    private void navigateToTimer() {
        // Finishing first takes this screen off the back stack, so back from the timer does not
        // return to the settings.
        finish();
        Intent timerActivityIntent = new Intent(this, TimerActivity.class);
        startActivity(timerActivityIntent);
    }

    private void saveAndLeave() {
        // The timer screen reads the workout from this shared holder. The StartedWorkout is built
        // from currentWorkout after validateAndSave has filled in its texts.
        WorkoutHolder holder = WorkoutHolder.INSTANCE;
        holder.setWorkout(new StartedWorkout(getApplicationContext(),
                                                     currentWorkout
        ));
        // The counter path runs only when patron mode is off, ads are allowed, and an ad was set
        // up. Every other case goes straight to the timer.
        if (!adsDisabled && adsEnabled && interstitialShown) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext());
            // A missing key counts as 0. Saves with counts 0 to 3 only add one, so the fifth
            // qualifying save is the first that can show the ad.
            final int counterInterstitial1 = pref.getInt("PREF_COUNTER_INTERSTITIAL_1", 0);
            int newCounterInterstitial1;
            // The interstitial is only shown once the counter has reached its threshold;
            // otherwise the counter is increased.
            if (counterInterstitial1 >= 4) {
                // Example: with the count at 4 and the ad not yet loaded, the count becomes 5 and
                // the user goes straight on, so the next save tries again.
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        newCounterInterstitial1 = 0;
                        // navigateToTimer is not called on this branch. The onAdClosed callback of the
                        // listener set in setUpInterstitialAd calls it instead.
                        interstitialAd.show();
                    } else {
                        newCounterInterstitial1 = counterInterstitial1 + 1;
                        navigateToTimer();
                    }
                } else {
                    newCounterInterstitial1 = counterInterstitial1 + 1;
                    navigateToTimer();
                }
            } else {
                newCounterInterstitial1 = counterInterstitial1 + 1;
                navigateToTimer();
            }
            // Stored with apply, which writes in the background, whichever branch was taken.
            final SharedPreferences.Editor editor = pref.edit();
            editor.putInt("PREF_COUNTER_INTERSTITIAL_1", newCounterInterstitial1);
            editor.apply();
        } else {
            // No ad and no counter change for patrons, for users without ads, or before an ad
            // object exists.
            navigateToTimer();
        }
    }

    /**
     * Yes finishes without saving. No has a null listener, so it only dismisses the dialog.
     */
    private void showDiscardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_discard_changes);
        builder.setMessage(R.string.dialog_message_discard_changes);
        builder.setPositiveButton(R.string.button_yes, this::onDiscardConfirmed);
        builder.setNegativeButton(R.string.button_no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        // The button colors are set after show, because the dialog's buttons are only available
        // once it has been shown.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
              .setTextColor(ContextCompat.getColor(this, R.color.strongColor));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
              .setTextColor(ContextCompat.getColor(this, R.color.strongColor));
    }

    private void exitActivity() {
        finish();
    }

    private void loadInterstitialAd() {
        if (!adsEnabled) return;
        // The ad is built in the initialization callback, so interstitialAd stays null until the
        // SDK reports that it is ready.
        MobileAds.initialize(this, this::setUpInterstitialAd);
    }

    private void onDiscardConfirmed(DialogInterface dialogInterface, int i) {
        // The dialog arguments are not used; confirming only closes this screen.
        exitActivity();
    }

    /**
     * Builds a new InterstitialAd and starts loading it. saveAndLeave shows it only once isLoaded
     * is true and the counter has reached 4.
     */
    private void setUpInterstitialAd(InitializationStatus initializationStatus) {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id_interstitial_1));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // The only path to the timer after show(). saveAndLeave leaves navigation to this
                // callback when it shows the ad.
                navigateToTimer();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                // The impression, opened and clicked events are logged only for analytics and have
                // no effect on navigation.
                AnalyticsLogger.logAdEvent(getApplicationContext(), "interstitial_2", "impression");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                AnalyticsLogger.logAdEvent(getApplicationContext(), "interstitial_2", "opened");
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                AnalyticsLogger.logAdEvent(getApplicationContext(), "interstitial_2", "clicked");
            }
        });
        interstitialAd.loadAd(adRequest);
        // Set before loading completes, which is why saveAndLeave still checks isLoaded before
        // show.
        interstitialShown = true;
    }

    // region Click Listeners


    private void onWarmUpLengthMinus(View view) {
        // Warm-up changes in 10-second steps. No bounds are checked here, and refreshViews shows
        // whatever value the setter stored.
        currentWorkout.setWarmUpTime(currentWorkout.getWarmUpTime() - 10);
        refreshViews();
    }

    private void onWarmUpLengthPlus(View view) {
        currentWorkout.setWarmUpTime(currentWorkout.getWarmUpTime() + 10);
        refreshViews();
    }

    private void onSprintRatioMinus(View view) {
        // Only the low side of the ratio changes; the high side keeps its value, and the ratio is
        // shown as "hi:low".
        currentWorkout.setRatioLow(currentWorkout.getRatioLow() - 1);
        refreshViews();
    }

    private void onSprintRatioPlus(View view) {
        currentWorkout.setRatioLow(currentWorkout.getRatioLow() + 1);
        refreshViews();
    }

    private void onCloseClicked(View view) {
        // The close button leads to the same confirmation as back when the drawer is closed.
        showDiscardDialog();
    }

    private void onSaveClicked(View view) {
        // The codes come from validateAndSave. -1 is an empty name, -4 a name already taken, -2 an
        // empty high-intensity action and -3 an empty low-intensity action. 0 means saved and
        // already navigating away.
        int validateAndSaveResult = validateAndSave();
        switch (validateAndSaveResult) {
            case -4:
                Toast.makeText(getApplicationContext(),
                               R.string.toast_taken_workout_name,
                               Toast.LENGTH_SHORT
                              ).show();
                break;
            case -3:
                Toast.makeText(getApplicationContext(),
                               R.string.toast_empty_low_intensity_action,
                               Toast.LENGTH_SHORT
                              ).show();
                break;
            case -2:
                Toast.makeText(getApplicationContext(),
                               R.string.toast_empty_high_intensity_action,
                               Toast.LENGTH_SHORT
                              ).show();
                break;
            case -1:
                Toast.makeText(getApplicationContext(),
                               R.string.toast_empty_workout_name,
                               Toast.LENGTH_SHORT
                              ).show();
                break;
            case 0:
                // Uses the application context, so the toast can still show after validateAndSave
                // has finished this activity.
                Toast.makeText(getApplicationContext(),
                               getString(R.string.toast_saved_workout, workoutNameInput.getText()
                                                                                       .toString()),
                               Toast.LENGTH_SHORT
                              ).show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ads stay off until setPatronEnabled says otherwise.
        adsDisabled = true;
        setContentView(R.layout.activity_add_edit_workout);
        Toolbar toolbar = findViewById(R.id.toolbar_workout_settings);
        setSupportActionBar(toolbar);
        bindViews();

        // Defaults are shown until onWorkoutsLoaded replaces them with a stored workout or an
        // imported one.
        currentWorkout = new WorkoutSettings(getApplicationContext());
        lowIntensityActionInput.setText(currentWorkout.lowIntensityAction);
        highIntensityActionInput.setText(currentWorkout.highIntensityAction);

        // The view model is registered before refreshViews. refreshViews still draws the defaults
        // at once, because the list arrives asynchronously.
        observeWorkouts();
        // The buttons do nothing until the posted expand runnables attach their click listeners.
        initTouchAreas();
        refreshViews();
        AnalyticsLogger.logActivityStart(this);
    }

    private void onRoundsMinus(View v) {
        // Rounds and sprints change by 1, and round and rest times by 10 seconds. None of these
        // handlers checks bounds.
        currentWorkout.setNumberOfRounds(currentWorkout.getNumberOfRounds() - 1);
        refreshViews();
    }

    private void onRoundsPlus(View v) {
        currentWorkout.setNumberOfRounds(currentWorkout.getNumberOfRounds() + 1);
        refreshViews();
    }

    private void onSprintsPerRoundMinus(View v) {
        // Moving between zero and a positive count switches the sprint groups in refreshViews.
        currentWorkout.setNumberOfSprints(currentWorkout.getNumberOfSprints() - 1);
        refreshViews();
    }

    private void onSprintsPerRoundPlus(View v) {
        currentWorkout.setNumberOfSprints(currentWorkout.getNumberOfSprints() + 1);
        refreshViews();
    }

    private void onRoundLengthMinus(View v) {
        // Round time is in seconds, so one tap adds or removes 10 seconds, shown as 00:10 in
        // mm:ss.
        currentWorkout.setRoundTime(currentWorkout.getRoundTime() - 10);
        refreshViews();
    }

    private void onRoundLengthPlus(View v) {
        currentWorkout.setRoundTime(currentWorkout.getRoundTime() + 10);
        refreshViews();
    }

    private void onRestLengthMinus(View v) {
        // Same 10-second step as the other time settings.
        currentWorkout.setRestTime(currentWorkout.getRestTime() - 10);
        refreshViews();
    }

    private void onRestLengthPlus(View v) {
        // refreshViews must follow every change, because the labels are not bound to the model.
        currentWorkout.setRestTime(currentWorkout.getRestTime() + 10);

        refreshViews();
    }

    // endregion
    @SuppressLint("ClickableViewAccessibility")
    private void expandButtonTouchAreas(View[] buttonsToBeExpanded, final View containingView) {
        // Each hit rect is widened by 71% of the button's width on each side and grown by 50% of
        // its height above and below. For example, a 48x48 button gets paddingX 34 and paddingY
        // 24, so it answers touches across 116x96 pixels.
        final MultiTouchDelegate touchDelegate = new MultiTouchDelegate(roundsMinusButton);
        for (View buttonToBeExpanded : buttonsToBeExpanded) {
            final Rect rectangle = new Rect();

            // Enabled on purpose, since a disabled target makes its TouchDelegate pass touches
            // through without a click.
            buttonToBeExpanded.setEnabled(true);
            buttonToBeExpanded.getHitRect(rectangle);

            final int paddingY = (int) (buttonToBeExpanded.getHeight() * 0.50f);
            final int paddingX = (int) (buttonToBeExpanded.getWidth() * 0.71f);
            rectangle.left -= paddingX;
            rectangle.top -= paddingY;
            rectangle.right += paddingX;
            rectangle.bottom += paddingY;

            touchDelegate.addDelegate(new TouchDelegate(rectangle, buttonToBeExpanded));
        }

        // Listeners are set here, after the delegates exist, so taps work only once the expanded
        // areas are in place. Setting them again on a later redraw just replaces the old ones.
        roundsMinusButton.setOnClickListener(this::onRoundsMinus);
        roundsPlusButton.setOnClickListener(this::onRoundsPlus);
        sprintsPerRoundMinusButton.setOnClickListener(this::onSprintsPerRoundMinus);
        sprintsPerRoundPlusButton.setOnClickListener(this::onSprintsPerRoundPlus);
        roundLengthMinusButton.setOnClickListener(this::onRoundLengthMinus);
        roundLengthPlusButton.setOnClickListener(this::onRoundLengthPlus);
        restLengthMinusButton.setOnClickListener(this::onRestLengthMinus);
        restLengthPlusButton.setOnClickListener(this::onRestLengthPlus);
        warmUpLengthMinusButton.setOnClickListener(this::onWarmUpLengthMinus);
        warmUpLengthPlusButton.setOnClickListener(this::onWarmUpLengthPlus);
        sprintRatioMinusButton.setOnClickListener(this::onSprintRatioMinus);
        sprintRatioPlusButton.setOnClickListener(this::onSprintRatioPlus);
        // Replaces any earlier delegate on the settings layout, so repeated redraws do not stack
        // up old rectangles.
        containingView.setTouchDelegate(touchDelegate);

    }

    @SuppressLint("ClickableViewAccessibility")
    private void expandFooterTouchAreas(View containingView) {
        // Both footer buttons share a single MultiTouchDelegate on the app bar layout, so both
        // expanded areas stay live.
        final MultiTouchDelegate touchDelegate = new MultiTouchDelegate(exitWorkoutSettingsButton);
        final Rect rectangle = new Rect();
        exitWorkoutSettingsButton.setEnabled(true);
        exitWorkoutSettingsButton.getHitRect(rectangle);

        // Both the X and Y padding come from the button's height; for example, a height of 56
        // gives 44 pixels on every side.
        final int paddingY = (int) (exitWorkoutSettingsButton.getHeight() * 0.8f);
        final int paddingX = (int) (exitWorkoutSettingsButton.getHeight() * 0.8f);
        rectangle.left -= paddingX;
        rectangle.top -= paddingY;
        rectangle.right += paddingX;
        rectangle.bottom += paddingY;

        touchDelegate.addDelegate(new TouchDelegate(rectangle, exitWorkoutSettingsButton));

        final Rect rectangle2 = new Rect();
        createWorkoutButton.setEnabled(true);
        createWorkoutButton.getHitRect(rectangle2);

        final int paddingY2 = (int) (createWorkoutButton.getHeight() * 0.8f);
        final int paddingX2 = (int) (createWorkoutButton.getHeight() * 0.8f);
        rectangle2.left -= paddingX2;
        rectangle2.top -= paddingY2;
        rectangle2.right += paddingX2;
        rectangle2.bottom += paddingY2;

        touchDelegate.addDelegate(new TouchDelegate(rectangle2, createWorkoutButton));

        // As with the steppers, these listeners are attached only when this posted method runs.
        exitWorkoutSettingsButton.setOnClickListener(this::onCloseClicked);
        createWorkoutButton.setOnClickListener(this::onSaveClicked);
        containingView.setTouchDelegate(touchDelegate);
    }

    private void onWorkoutsLoaded(List<WorkoutSettings> workouts) {
        // Runs once; the list arriving again after a save must not reset the form.
        if (dataLoaded) {
            return;
        }

        this.workouts = workouts;
        Intent intent = getIntent();

        // The id extra switches saveWorkout to update instead of insert once a workout with that
        // id is found.
        if (intent.hasExtra("se.talbevex.sprinttimer.EXTRA_ID")) {
            // -1 is the fallback if the extra is not an int.
            int id = intent.getIntExtra("se.talbevex.sprinttimer.EXTRA_ID", -1);
            // If several workouts share the id, the last one wins. If none matches, the defaults
            // built in onCreate stay in place and save inserts.
            for (WorkoutSettings workout : this.workouts) {
                // If several workouts share the id, the last one found wins.
                if (workout.uid == id) {
                    this.currentWorkout = workout;
                    editing = true;
                }
            }
            if (!editing) {
                Toast.makeText(this, R.string.toast_workout_not_found, Toast.LENGTH_SHORT).show();
            }
            // refreshViews does not touch the text inputs, so they are filled separately from the
            // workout that was chosen.
            refreshViews();
            workoutNameInput.setText(currentWorkout.workoutName);
            lowIntensityActionInput.setText(currentWorkout.lowIntensityAction);
            highIntensityActionInput.setText(currentWorkout.highIntensityAction);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // An imported workout is loaded into the default object and editing stays false, so
            // saving inserts it as a new workout.
            Uri importedUri = intent.getData();
            if (importedUri != null) {
                currentWorkout.loadFromUri(this, importedUri);
                refreshViews();
                workoutNameInput.setText(currentWorkout.workoutName);
                lowIntensityActionInput.setText(currentWorkout.lowIntensityAction);
                highIntensityActionInput.setText(currentWorkout.highIntensityAction);
            }
        }
        // Set even when no workout matched or the Uri was null, so the form is never reloaded
        // afterwards.
        dataLoaded = true;
    }

    /**
     * Validates if it is OK to save the workout.
     *
     * @return Any errors as negative ints, 0 if success
     */
    private int validateAndSave() {
        // Trimming means a name made only of spaces counts as empty and returns -1.
        final String workoutName = workoutNameInput.getText().toString().trim();
        String highIntensityAction = highIntensityActionInput.getText().toString().trim();
        String lowIntensityAction = lowIntensityActionInput.getText().toString().trim();
        if (workoutName.isEmpty()) {
            // No workout name
            return -1;
        }

        // Check for duplicate workout names.
        boolean available = true;
        // Before the first list arrives, workouts is null and the duplicate check is skipped. The
        // comparison is exact and case-sensitive.
        if (workouts != null) {
            for (WorkoutSettings workout : workouts) {
                if (workout.getWorkoutName().equals(workoutName)) {
                    // Workout name is in use but not by itself
                    if (workout.uid != currentWorkout.uid) {
                        available = false;
                    }
                }
            }
        }
        if (!available) {
            return -4;
        }

        // The action texts are required only when a round contains sprints. Otherwise any typed
        // text is replaced with string resources.
        if (currentWorkout.getNumberOfSprints() > 0) {
            // Check high intensity action
            if (highIntensityAction.isEmpty()) {
                return -2;
            }
            // Check low intensity action
            if (lowIntensityAction.isEmpty()) {
                return -3;
            }
        } else {
            // Set text for no-sprint case.
            highIntensityAction = getString(R.string.workout_settings_high_intensity_action_name);
            lowIntensityAction = getString(R.string.workout_settings_low_intensity_action_name);
        }
        // Set values. User has made settings changes.
        currentWorkout.workoutName = workoutName;
        currentWorkout.highIntensityAction = highIntensityAction;
        currentWorkout.lowIntensityAction = lowIntensityAction;


        // The order matters: the workout is stored first, and then saveAndLeave hands the same
        // filled-in object to the timer.
        saveWorkout();
        saveAndLeave();
        return 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on each resume, so ad gating follows the latest patron state whenever this
        // screen comes to the foreground.
        AppUtils.updatePatronState(this);
    }
}
