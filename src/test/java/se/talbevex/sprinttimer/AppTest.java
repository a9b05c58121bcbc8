/*
 * Base class for the Robolectric tests: before each test it clears static state that outlives a
 * single application. Subclasses inherit the runner and this @Before method, which JUnit runs
 * before their own.
 */
package se.talbevex.sprinttimer;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ViewModelProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;

import se.talbevex.sprinttimer.data.workout.WorkoutHolder;

/**
 * Each test is a fresh start of the app: Robolectric gives it a new application, so what lives
 * for the whole process (the workout holder, the view model factory, AppCompat's live
 * activities) is cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void freshProcess() {
        // The holder keeps the current and the last workout in a static instance, so a workout
        // left by one test would otherwise appear in the next.
        WorkoutHolder.INSTANCE.clearWorkout();
        WorkoutHolder.INSTANCE.setLastWorkout(null);
        // The cached factory holds the previous application, so view models would be built on an
        // old context; the private field is reached through reflection.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
    }
}
