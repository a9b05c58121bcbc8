/*
 * Drives the workout list's first-run privacy notice and its navigation drawer. open builds the
 * activity through resume and drains the main looper; choose fires a drawer item the way a tap
 * does and returns the intent that item started. Tests past the notice ones accept the notice in
 * preferences first, so no notice dialog gets in the way.
 */
package se.talbevex.sprinttimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.talbevex.sprinttimer.activities.SelectWorkoutActivity;

public class ListScreenTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);


    private SelectWorkoutActivity open() {
        SelectWorkoutActivity activity = Robolectric.buildActivity(SelectWorkoutActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent choose(SelectWorkoutActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so each
        // call here reads the start caused by its own item; null means nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void privacyNoticeNeedsConsentAndIsAcceptedOnce() {
        SelectWorkoutActivity activity = open();
        // On a fresh install the notice is the latest dialog; it cannot be dismissed with back or
        // an outside touch, and accepting stays disabled until the consent box is checked.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertFalse(shadowOf(notice).isCancelable());
        assertFalse(notice.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((CheckBox) notice.findViewById(R.id.cb_consent)).setChecked(true);
        assertTrue(notice.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Accepting stores PREF_PRIVACY_NOTICE_ACCEPTED, which the second launch reads.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("PREF_PRIVACY_NOTICE_ACCEPTED", false));

        // After the reset, a null latest dialog shows that a new list screen skips the notice once
        // it has been accepted.
        ShadowDialog.reset();
        open();
        assertNull(ShadowDialog.getLatestDialog());
        // Accepting does not close the first screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void quitOnTheNoticeClosesTheApp() {
        SelectWorkoutActivity activity = open();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(prefs.getBoolean("PREF_PRIVACY_NOTICE_ACCEPTED", false));
    }

    @Test
    public void followOpensTheDialogWhoseRowsOpenTheLinks() {
        prefs.edit().putBoolean("PREF_PRIVACY_NOTICE_ACCEPTED", true).commit();
        SelectWorkoutActivity activity = open();
        choose(activity, R.id.nav_follow);
        AlertDialog follow = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each row starts a view intent for its own address; for the second row only the host is
        // checked.
        follow.findViewById(R.id.layout_website).performClick();
        assertEquals("https://developer.example", shadowOf(activity).getNextStartedActivity().getDataString());
        follow.findViewById(R.id.layout_facebook).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("facebook.com"));
        follow.findViewById(R.id.layout_instagram).performClick();
        assertEquals("https://instagram.com/exampledeveloper", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareRateMessagePatreonAndPolicyOpenTheirTargets() {
        prefs.edit().putBoolean("PREF_PRIVACY_NOTICE_ACCEPTED", true).commit();
        SelectWorkoutActivity activity = open();

        Intent share = choose(activity, R.id.nav_share_app);
        // Sharing goes through a chooser, whose wrapped send intent carries the store link in
        // EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try out Sprint Timer: https://play.google.com/store/apps/details?id=se.talbevex.sprinttimer",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // Rating first targets the store app through the market: scheme.
        assertEquals("market://details?id=se.talbevex.sprinttimer", choose(activity, R.id.nav_rate_app).getDataString());

        Intent email = choose(activity, R.id.nav_message_us);
        assertEquals("dev@developer.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mailto: selector limits the chooser to email apps, while the real intent carries the
        // recipient as an array extra.
        assertEquals("mailto:", email.getSelector().getDataString());

        assertEquals("https://www.patreon.com/example-creator", choose(activity, R.id.nav_patreon).getDataString());
        assertEquals("https://app-server.example/privacy/app", choose(activity, R.id.nav_privacy_policy).getDataString());
        // A stored policy address replaces the built-in one on the next tap, without reopening the
        // screen.
        prefs.edit().putString("PREF_PRIVACY_POLICY_URL", "https://app-server.example/privacy/v2").commit();
        assertEquals("https://app-server.example/privacy/v2", choose(activity, R.id.nav_privacy_policy).getDataString());
    }

    @Test
    public void rateFallsBackToTheWebStoreWithoutAStoreApp() {
        prefs.edit().putBoolean("PREF_PRIVACY_NOTICE_ACCEPTED", true).commit();
        SelectWorkoutActivity activity = open();
        // checkActivities(true) makes startActivity throw for an intent no activity matches; only
        // the web store address is given a browser, so the market intent fails.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=se.talbevex.sprinttimer")), browser);
        // The web address being the started intent shows that the failure is caught and the web
        // link is opened instead.
        assertEquals("https://play.google.com/store/apps/details?id=se.talbevex.sprinttimer",
                choose(activity, R.id.nav_rate_app).getDataString());
    }
}
