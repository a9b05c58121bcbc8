/*
 * Drives the settings screen under Robolectric and checks where each change lands. open() builds
 * SettingsActivity and fetches the preference fragment hosted in android.R.id.content. toggle()
 * clicks a preference by key and then drains the main looper so its change listeners run. Results
 * are read from the default SharedPreferences, from fields of a newly created TimerService, from
 * the last FirebaseAnalytics log lines, and from the reset dialog and its toast. open() must run
 * before toggle() or any fragment lookup.
 */
package se.talbevex.sprinttimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import se.talbevex.sprinttimer.activities.SelectWorkoutActivity;
import se.talbevex.sprinttimer.activities.SettingsActivity;
import se.talbevex.sprinttimer.services.TimerService;

public class SettingsTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preference store, the same one the screen writes to, so tests can read the
     * results without going through the UI.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private SettingsActivity activity;
    private PreferenceFragmentCompat fragment;

    @After
    public void dayMode() {
        // The default night mode is static AppCompat state shared by the whole test process, so it
        // is put back after every test to keep later tests independent of this one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs the pending main-looper work so the fragment is attached before findFragmentById
        // looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void toggle(String key) {
        fragment.findPreference(key).performClick();
        // Click handlers and preference listeners may post work to the main thread, so the looper
        // is drained before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastAnalyticsLog() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // Returns the newest message logged under this tag and throws if the tag has logged
        // nothing yet.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void drawerSettingsItemOpensTheSettings() {
        prefs.edit().putBoolean("PREF_PRIVACY_NOTICE_ACCEPTED", true).commit();
        SelectWorkoutActivity list = Robolectric.buildActivity(SelectWorkoutActivity.class).setup().get();
        NavigationView navigation = list.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Robolectric records the started intent instead of launching it, so the test compares the
        // target class name.
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changesAreStoredAndReachTheTimerService() {
        open();
        toggle("pref_key_use_voice_sounds");
        toggle("pref_key_rest_end_warn_sound");
        // Each click flips a switch from its default, which shows the defaults are voice off,
        // warning sound on and screen kept on; the warning-time seek bar is then set to 15
        // directly.
        toggle("pref_key_keep_screen_on");
        ((SeekBarPreference) fragment.findPreference("pref_key_rest_end_warn_time")).setValue(15);
        assertTrue(prefs.getBoolean("pref_key_use_voice_sounds", false));
        assertFalse(prefs.getBoolean("pref_key_keep_screen_on", true));

        // The service is created only after the preferences change, so its fields show what it
        // reads from the store on creation; a warn time of 15 becomes 15 * 1000 = 15_000 ms.
        TimerService service = Robolectric.buildService(TimerService.class).create().get();
        assertTrue(ReflectionHelpers.getField(service, "useVoiceSounds"));
        assertFalse(ReflectionHelpers.getField(service, "restWarnSoundEnabled"));
        assertEquals(15_000, (int) ReflectionHelpers.getField(service, "restWarnTimeMillis"));
    }

    @Test
    public void optOutsInvertIntoCollectionAndAdPersonalisation() {
        open();
        toggle("pref_key_analytics_opt_out");
        // Turning the opt-out on logs collection as disabled, so the switch value is inverted
        // before it reaches analytics.
        assertEquals("collection enabled false", lastAnalyticsLog());
        toggle("pref_key_analytics_opt_out");
        assertEquals("collection enabled true", lastAnalyticsLog());

        toggle("pref_key_personalized_ads_opt_out");
        // The ad opt-out logs more than one line, so this check searches all messages for the user
        // property instead of reading only the last one.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.equals("user property allow_personalized_ads=false")));
        toggle("pref_key_personalized_ads_opt_out");
        // The property line is expected second from the end, because one more message is logged
        // after it when the switch is turned back off.
        assertEquals("user property allow_personalized_ads=true",
                ShadowLog.getLogsForTag("FirebaseAnalytics").get(ShadowLog.getLogsForTag("FirebaseAnalytics").size() - 2).msg);
    }

    @Test
    public void resetAsksThenRestoresEveryDefault() {
        open();
        toggle("pref_key_pause_on_phone_call");
        toggle("pref_key_use_voice_sounds");
        ((SeekBarPreference) fragment.findPreference("pref_key_rest_end_warn_time")).setValue(25);
        // The reset preference only opens a confirmation dialog; nothing is restored until its
        // positive button is clicked and the looper is drained.
        toggle("pref_key_reset_prefs");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The defaults checked are pause-on-call on, voice off and a warn time of 10; the switch
        // and seek bar checks show the visible widgets are refreshed as well as the store.
        assertTrue(prefs.getBoolean("pref_key_pause_on_phone_call", false));
        assertFalse(prefs.getBoolean("pref_key_use_voice_sounds", true));
        assertEquals(10, prefs.getInt("pref_key_rest_end_warn_time", -1));
        assertTrue(((SwitchPreferenceCompat) fragment.findPreference("pref_key_pause_on_phone_call")).isChecked());
        assertEquals(10, ((SeekBarPreference) fragment.findPreference("pref_key_rest_end_warn_time")).getValue());
        assertEquals("All settings were reset", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upArrowGoesBackToTheList() {
        open();
        // The display options are a bit mask, so the up flag is tested with a bitwise AND.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(SelectWorkoutActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
