/*
 * Checks when ads are shown by seeding the default preferences with notice consent, first-run date
 * and run count, then driving the workout list and the editor through the WorkoutsTest helpers. Ad
 * displays are observed only through the analytics lines that Robolectric's ShadowLog captures
 * under the FirebaseAnalytics tag, counted per ad id and event. Preferences start empty in each
 * test, as the first assertion of the last rule test shows.
 */
package se.talbevex.sprinttimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import se.talbevex.sprinttimer.activities.RemoveAdsActivity;
import se.talbevex.sprinttimer.activities.SelectWorkoutActivity;
import se.talbevex.sprinttimer.activities.TimerActivity;
import se.talbevex.sprinttimer.util.AppUtils;

public class AdsTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the app reads, so values written here are what the code under
     * test sees.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);


    /** Accepted the notice, first ran the app the given days ago and has run it the given times. */
    private void user(int days, int runs) {
        // commit writes synchronously, so the next activity or shouldShowAds call reads these
        // values; days times DAY_IN_MILLIS is long arithmetic, e.g. 15 days back is now minus
        // 1,296,000,000 ms.
        prefs.edit().putBoolean("PREF_PRIVACY_NOTICE_ACCEPTED", true)
                .putLong("PREF_FIRST_RUN_DATE", System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS)
                .putInt("PREF_APP_RUN_COUNT", runs).commit();
    }

    private static long adEvents(String adId, String event) {
        // Matching uses contains on the message, so the ad id and the event name may appear
        // anywhere in the line after the ad_event prefix.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(log -> log.msg.startsWith("event ad_event") && log.msg.contains(adId) && log.msg.contains(event)).count();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eligibleUsersSeeTheBannerAndEveryFifthTapShowsTheInterstitial() {
        // Fifteen days and thirty runs is a profile that gets ads, and one saved workout gives the
        // list a row to tap.
        user(15, 30);
        WorkoutsTest.store("Hills", 0);
        SelectWorkoutActivity activity = WorkoutsTest.list();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_remove_ads).getVisibility());
        assertEquals(1, adEvents("banner_bottom", "impression"));

        // Each tap must still start the timer, and the interstitial impression appears only on the
        // fifth: taps 1 to 4 count 0 and tap 5 counts 1.
        for (int tap = 1; tap <= 5; tap++) {
            WorkoutsTest.row(activity, 0).findViewById(R.id.workout_name).performClick();
            assertEquals(TimerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertEquals(tap == 5 ? 1 : 0, adEvents("interstitial_1", "impression"));
        }
        // After the fifth tap the counter is back at 0, so the cycle restarts instead of counting
        // on.
        assertEquals(0, prefs.getInt("PREF_COUNTER_INTERSTITIAL_1", -1));
    }

    @Test
    public void everyFifthSaveInTheEditorShowsTheInterstitialBeforeTheTimer() {
        user(15, 30);
        // Seeding the list's counter at 4 makes this single save the fifth event, which shows the
        // editor shares PREF_COUNTER_INTERSTITIAL_1 with the list taps while logging its own
        // interstitial_2.
        prefs.edit().putInt("PREF_COUNTER_INTERSTITIAL_1", 4).commit();
        Activity editor = WorkoutsTest.editor(new Intent());
        ((EditText) editor.findViewById(R.id.et_set_workout_name)).setText("Hills");
        WorkoutsTest.click(editor, R.id.button_create_workout);
        assertEquals(1, adEvents("interstitial_2", "impression"));
        // The timer still starts after the interstitial, and the counter resets as it does on the
        // list.
        assertEquals(TimerActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, prefs.getInt("PREF_COUNTER_INTERSTITIAL_1", -1));
    }

    @Test
    public void patronsAndNewerUsersSeeNoAds() {
        user(15, 30);
        // A patron with an otherwise eligible profile has the remove-ads button hidden.
        prefs.edit().putBoolean("PREF_PATRON", true).commit();
        SelectWorkoutActivity patron = WorkoutsTest.list();
        assertEquals(View.GONE, patron.findViewById(R.id.button_remove_ads).getVisibility());

        // Three days since first run fails the age rule even with 30 runs, so five taps, enough
        // for an interstitial, log nothing.
        user(3, 30);
        prefs.edit().putBoolean("PREF_PATRON", false).commit();
        WorkoutsTest.store("Hills", 0);
        SelectWorkoutActivity newer = WorkoutsTest.list();
        for (int tap = 1; tap <= 5; tap++) {
            WorkoutsTest.row(newer, 0).findViewById(R.id.workout_name).performClick();
        }
        // No ad_event line at all, which also covers the banner of the patron screen opened above.
        assertEquals(0, ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(log -> log.msg.startsWith("event ad_event")).count());
    }

    @Test
    public void adsNeedTheNoticeTwoWeeksAndOverThirtyRuns() {
        // With fresh preferences and no notice, the call returns false and never writes a run
        // count.
        assertFalse(AppUtils.shouldShowAds(app));
        assertFalse(prefs.contains("PREF_APP_RUN_COUNT"));

        // Starting from 29 runs, the first call returns false and stores 30, so every call counts
        // a run; the next calls, from 30 upward, return true.
        user(15, 29);
        assertFalse(AppUtils.shouldShowAds(app));
        assertEquals(30, prefs.getInt("PREF_APP_RUN_COUNT", -1));
        assertTrue(AppUtils.shouldShowAds(app));
        assertTrue(AppUtils.shouldShowAds(app));

        prefs.edit().clear().commit();
        // 40 runs but only 13 days: less than two weeks is refused whatever the count.
        user(13, 40);
        assertFalse(AppUtils.shouldShowAds(app));

        // With only the notice accepted, the call starts the bookkeeping by writing a run count of
        // 0 and a first-run date, and still returns false.
        prefs.edit().clear().putBoolean("PREF_PRIVACY_NOTICE_ACCEPTED", true).commit();
        assertFalse(AppUtils.shouldShowAds(app));
        assertEquals(0, prefs.getInt("PREF_APP_RUN_COUNT", -1));
        assertTrue(prefs.getLong("PREF_FIRST_RUN_DATE", -1) > 0);
    }

    @Test
    public void removeAdsScreenShowsTheStoredMessageOrItsDefaults() {
        // With no stored message, the screen falls back to its built-in title and link.
        Activity plain = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        assertEquals("Remove ads", ((TextView) plain.findViewById(R.id.tv_title)).getText().toString());
        plain.findViewById(R.id.button_go_to_patreon).performClick();
        assertEquals("https://www.patreon.com/example", shadowOf(plain).getNextStartedActivity().getDataString());

        // Stored values replace every default; the body is HTML whose tags are rendered rather
        // than shown, so the text reads without the bold markup.
        prefs.edit().putString("PREF_AD_REMOVAL_MSG_TITLE", "No more ads").putString("PREF_AD_REMOVAL_MSG_BODY", "<b>Support</b> us")
                .putString("PREF_AD_REMOVAL_MSG_URL", "https://www.patreon.com/other").putString("PREF_AD_REMOVAL_MSG_TEXT", "Join").commit();
        Activity stored = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        assertEquals("No more ads", ((TextView) stored.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Support us", ((TextView) stored.findViewById(R.id.tv_description)).getText().toString());
        TextView button = stored.findViewById(R.id.button_go_to_patreon);
        assertEquals("Join", button.getText().toString());
        button.performClick();
        assertEquals("https://www.patreon.com/other", shadowOf(stored).getNextStartedActivity().getDataString());
    }
}
