/*
 * Runs the list and remove-ads screens against two local HTTPS servers, one serving the messages
 * and one checking codes, started in each test and stopped in @After. Server replies arrive on
 * background threads, so checks go through await, which polls while draining the main looper.
 * Dialogs are looked up by title among those Robolectric has seen shown, and message state is read
 * back from preference keys made of a prefix plus the message id.
 */
package se.talbevex.sprinttimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import se.talbevex.sprinttimer.activities.RemoveAdsActivity;
import se.talbevex.sprinttimer.activities.SelectWorkoutActivity;
import standin.MessagesServer;
import standin.PatronServer;

/** Runs the app against the stand-in servers in stubs/servers, as the surefire settings point it there. */
public class ServersTest extends AppTest {
    /**
     * The folder both servers read their responses from; the messages file is passed separately,
     * so a test can replace it.
     */
    private static final String FOLDER = "stubs/servers";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Null until serve runs; stopServers skips nulls, so a test that fails before serving still
     * tears down cleanly.
     */
    private HttpsServer messages;
    private HttpsServer patron;

    @Before
    public void acceptNotice() {
        // Most tests need consent so that due messages can show; messagesWaitForTheNotice
        // withdraws it.
        prefs.edit().putBoolean("PREF_PRIVACY_NOTICE_ACCEPTED", true).commit();
    }

    @After
    public void stopServers() {
        for (HttpsServer server : new HttpsServer[]{messages, patron}) {
            if (server != null) {
                // stop(0) closes at once without waiting for open exchanges, which frees port 443
                // for the next test.
                server.stop(0);
            }
        }
    }

    private void serve(Path messagesFile) throws Exception {
        // Both servers bind port 443, on distinct loopback addresses, so they do not collide.
        messages = MessagesServer.start(new InetSocketAddress("127.0.0.1", 443), FOLDER, messagesFile);
        patron = PatronServer.start(new InetSocketAddress("127.0.0.2", 443), FOLDER);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, about 10 s, idling the main looper each round
        // so results posted from background threads are applied; the final assert fails the test
        // if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static AlertDialog dialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a showing AlertDialog with exactly this title matches; String.valueOf turns a
            // null title into the text null instead of throwing.
            if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        // Null means no such dialog is showing, which the tests use to assert absence.
        return null;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so that work the click posts, such as starting an activity or storing a flag, is
        // done before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Path messagesFile(String json) throws Exception {
        // A temporary file lets a test serve its own message list.
        Path file = Files.createTempFile("messages", ".json");
        Files.writeString(file, json);
        return file;
    }

    @Test
    public void dueMessagesShowWithTheirImageAndAreRemembered() throws Exception {
        serve(Path.of(FOLDER, "messages.json"));
        Activity activity = Robolectric.buildActivity(SelectWorkoutActivity.class).setup().get();
        // Two due messages are shown side by side, while the message titled Old news is not shown
        // at all.
        await(() -> dialog("Welcome!") != null && dialog("This week's challenge") != null);
        assertNull(dialog("Old news"));

        AlertDialog welcome = dialog("Welcome!");
        assertEquals("Thanks for training with Sprint Timer.", ((TextView) welcome.findViewById(R.id.tv_our_message)).getText().toString());
        // The image loads separately from the text, so it is awaited; once it is there, the
        // loading spinner is gone.
        await(() -> ((ImageView) welcome.findViewById(R.id.iv_message_image)).getDrawable() != null);
        assertEquals("A runner", welcome.findViewById(R.id.iv_message_image).getContentDescription());
        assertEquals(View.GONE, welcome.findViewById(R.id.pb_image_loading).getVisibility());
        assertEquals("Training tips", welcome.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button carries the message's link label; pressing it opens the link and
        // sets the read flag keyed by the message id.
        press(welcome, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://developer.example/tips", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("PREF_MESSAGE_READwelcome", false));

        // The neutral press on the weekly message records when it was shown instead of marking it
        // read; the check allows up to a minute.
        press(dialog("This week's challenge"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(System.currentTimeMillis() - prefs.getLong("PREF_MESSAGE_LAST_SHOWNweekly-challenge", 0) < 60_000);

        ShadowDialog.reset();
        Robolectric.buildActivity(SelectWorkoutActivity.class).setup();
        // Absence cannot be polled for, so the test waits a fixed second before checking that
        // neither message is due again: one is read, and the other was just shown.
        Thread.sleep(1_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog("Welcome!"));
        assertNull(dialog("This week's challenge"));
    }

    @Test
    public void specialMessagesStoreTheAdRemovalMessageAndThePolicyAddress() throws Exception {
        serve(Path.of(FOLDER, "messages.json"));
        Robolectric.buildActivity(SelectWorkoutActivity.class).setup();
        // These special messages only update preferences: the policy address, the ad-removal texts
        // and the image address are stored, and no dialog is shown for them.
        await(() -> prefs.contains("PREF_PRIVACY_POLICY_URL") && prefs.contains("PREF_AD_REMOVAL_MSG_TITLE"));
        assertEquals("https://app-server.example/privacy/v2", prefs.getString("PREF_PRIVACY_POLICY_URL", null));
        assertEquals("Go ad-free", prefs.getString("PREF_AD_REMOVAL_MSG_TITLE", null));
        assertEquals("Become a patron", prefs.getString("PREF_AD_REMOVAL_MSG_TEXT", null));
        assertEquals("https://app-server.example:443/images/welcome.png", prefs.getString("PREF_AD_REMOVAL_MSG_IMG_URL", null));
        assertNull(dialog("Go ad-free"));

        // The remove-ads screen then uses the stored texts and loads the stored image; a laid-out
        // enter-code button has a positive height.
        Activity removeAds = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        assertEquals("Go ad-free", ((TextView) removeAds.findViewById(R.id.tv_title)).getText().toString());
        await(() -> removeAds.findViewById(R.id.iv_image).getVisibility() == View.VISIBLE);
        assertTrue(removeAds.findViewById(R.id.button_enter_code).getHeight() > 0);
    }

    @Test
    public void patronsDoNotStoreTheAdRemovalMessage() throws Exception {
        // A patron still gets the policy address but never stores the ad-removal message.
        prefs.edit().putBoolean("PREF_PATRON", true).commit();
        serve(Path.of(FOLDER, "messages.json"));
        Robolectric.buildActivity(SelectWorkoutActivity.class).setup();
        await(() -> prefs.contains("PREF_PRIVACY_POLICY_URL"));
        assertFalse(prefs.contains("PREF_AD_REMOVAL_MSG_TITLE"));
    }

    @Test
    public void repeatIntervalsAndReadMarksDecideWhatIsDue() throws Exception {
        long now = System.currentTimeMillis();
        // Last-shown times relative to now: 3 hours, 25 hours and 20 days ago, plus a read flag
        // for the message that never repeats.
        prefs.edit().putLong("PREF_MESSAGE_LAST_SHOWNrecent", now - 3 * 3_600_000L)
                .putLong("PREF_MESSAGE_LAST_SHOWNyesterday", now - 25 * 3_600_000L)
                .putLong("PREF_MESSAGE_LAST_SHOWNlast-month", now - 20 * 86_400_000L)
                .putBoolean("PREF_MESSAGE_READread", true).commit();
        // Expected outcome: daily shown 3 h ago is not due; daily shown 25 h ago is due, so the
        // upper-case DAILY matches too; monthly shown 20 days ago is not due; annually, never
        // shown, is due; the read one is skipped; the unknown repeat value still shows.
        serve(messagesFile("["
                + "{\"id\":\"recent\",\"title\":\"Recent\",\"body\":\"b\",\"isActive\":true,\"repeat\":\"daily\"},"
                + "{\"id\":\"yesterday\",\"title\":\"Yesterday\",\"body\":\"b\",\"isActive\":true,\"repeat\":\"DAILY\"},"
                + "{\"id\":\"last-month\",\"title\":\"Last month\",\"body\":\"b\",\"isActive\":true,\"repeat\":\"monthly\"},"
                + "{\"id\":\"yearly\",\"title\":\"Yearly\",\"body\":\"b\",\"isActive\":true,\"repeat\":\"annually\"},"
                + "{\"id\":\"read\",\"title\":\"Read\",\"body\":\"b\",\"isActive\":true,\"repeat\":\"never\"},"
                + "{\"id\":\"unknown\",\"title\":\"Unknown\",\"body\":\"b\",\"isActive\":true,\"repeat\":\"sometimes\"}]"));
        Robolectric.buildActivity(SelectWorkoutActivity.class).setup();
        await(() -> dialog("Yearly") != null && dialog("Yesterday") != null && dialog("Unknown") != null);
        assertNull(dialog("Recent"));
        assertNull(dialog("Last month"));
        assertNull(dialog("Read"));

        // For a repeat value the app does not know, the neutral press sets the read flag, so the
        // message will not come back.
        press(dialog("Unknown"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs.getBoolean("PREF_MESSAGE_READunknown", false));
    }

    @Test
    public void messagesWaitForTheNotice() throws Exception {
        // With consent withdrawn, messages are still fetched, since the policy address gets
        // stored, but none is shown.
        prefs.edit().putBoolean("PREF_PRIVACY_NOTICE_ACCEPTED", false).commit();
        serve(Path.of(FOLDER, "messages.json"));
        Robolectric.buildActivity(SelectWorkoutActivity.class).setup();
        await(() -> prefs.contains("PREF_PRIVACY_POLICY_URL"));
        // A fixed wait, as in the first message test, gives a wrongly shown dialog time to appear.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog("Welcome!"));
        assertFalse(prefs.getBoolean("PREF_MESSAGE_READwelcome", false));
    }

    @Test
    public void enterCodeChecksTheAccountThenTheCodeAndThePatronServerRefuses() throws Exception {
        serve(Path.of(FOLDER, "messages.json"));
        RemoveAdsActivity activity = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        activity.findViewById(R.id.button_enter_code).performClick();
        // Entering a code first asks for account consent; its positive button stays off until the
        // box is checked.
        AlertDialog consent = dialog("Pick account");
        assertFalse(consent.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((CheckBox) consent.findViewById(R.id.cb_consent)).setChecked(true);
        press(consent, DialogInterface.BUTTON_POSITIVE);

        // Accepting starts the account chooser for a result; the test answers it directly with an
        // account name under the authAccount key, the key the platform's account picker uses.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(chooser);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("authAccount", "runner@example.com"));
        // The code dialog appears only after the account reply has been handled.
        await(() -> dialog("Enter code") != null);

        AlertDialog enterCode = dialog("Enter code");
        ((EditText) enterCode.findViewById(R.id.et_code)).setText("FREE-ADS");
        press(enterCode, DialogInterface.BUTTON_POSITIVE);
        // The patron server refuses this code, so a refusal dialog shows its message and the
        // patron flag stays unset.
        await(() -> dialog("Code not accepted") != null);
        assertEquals("This code is not valid.", ((TextView) dialog("Code not accepted").findViewById(R.id.tv_our_message)).getText().toString());
        assertFalse(prefs.getBoolean("PREF_PATRON", false));
    }
}
