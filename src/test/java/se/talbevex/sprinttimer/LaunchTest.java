/*
 * Starts the app the way a launcher does and checks that the manifest wires the expected
 * application class and that the launcher activity is the workout list, with its list and its add
 * button.
 */
package se.talbevex.sprinttimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import se.talbevex.sprinttimer.activities.SelectWorkoutActivity;
import se.talbevex.sprinttimer.util.ApplicationSubtype;

public class LaunchTest extends AppTest {
    @Test
    public void launcherOpensTheWorkoutList() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class named in the manifest, so this fails if the
        // manifest names a different one.
        assertEquals(ApplicationSubtype.class, application.getClass());
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // Loading the class from the launch intent, rather than naming it, means the manifest's
        // launcher entry is what gets checked.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work posted during setup, so views it changes are in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SelectWorkoutActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.recycler_view_workouts));
        assertNotNull(activity.findViewById(R.id.add_new_workout));
    }
}
