/*
 * Runs the workout list screen with a side drawer, ads and message dialogs fetched from a server.
 * Workouts flow from WorkoutViewModel's LiveData into WorkoutListAdapter; tapping one stores a
 * StartedWorkout in WorkoutHolder.INSTANCE and opens TimerActivity, sometimes after an
 * interstitial ad whose close handler opens the timer instead. Whenever WorkoutHolder already
 * holds a workout, the lifecycle methods skip their setup and onStart jumps to the timer.
 * initializeLayout builds the screen once per instance, tracked by contentLoaded, and starts a
 * background fetch whose messages are posted back to the UI thread as dialogs or stored in the
 * default SharedPreferences. Ad state lives in adsRemoved, adsEligible and adsInitialized, and
 * changes through setPatronEnabled and setupAds.
 */
package se.talbevex.sprinttimer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.talbevex.sprinttimer.R;
import se.talbevex.sprinttimer.data.WorkoutViewModel;
import se.talbevex.sprinttimer.data.workout.StartedWorkout;
import se.talbevex.sprinttimer.data.workout.WorkoutHolder;
import se.talbevex.sprinttimer.data.workout.WorkoutSettings;
import se.talbevex.sprinttimer.util.AnalyticsLogger;
import se.talbevex.sprinttimer.util.AppUtils;
import se.talbevex.sprinttimer.util.WorkoutListAdapter;

public class SelectWorkoutActivity extends AppCompatActivity implements AppUtils.PatronStateListener {
    /**
     * Static, so the value outlives a single instance and is shared by every instance in the
     * process; it is recomputed in setPatronEnabled(false) and forced to false in
     * setPatronEnabled(true).
     */
    private static boolean adsEligible;
    /**
     * Set true only at the end of initializeLayout; onStart and onRestart check it so the layout
     * is built when onCreate returned early because a workout was already held.
     */
    private boolean contentLoaded;

    /**
     * Latest snapshot from the LiveData observer; click handlers index into it with the adapter
     * position, so it must be the same list the adapter was last given in onWorkoutsLoaded.
     */
    private List<WorkoutSettings> workouts;
    private WorkoutViewModel workoutViewModel;
    private TextView addWorkoutButton;

    private RecyclerView workoutsRecyclerView;
    private AdView bannerAdView;
    private InterstitialAd interstitialAd;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;

    /**
     * Becomes true only at the end of setupAds, after the banner and interstitial exist; until
     * then workout clicks open the timer directly.
     */
    private boolean adsInitialized = false;
    /**
     * Starts true and is reset to true in onCreate, so no ad logic runs until
     * setPatronEnabled(false) is called; that method is the only place that sets it to false.
     */
    private boolean adsRemoved = true;

    private void loadOurMessagesInBackground()
    {
        // The fetch uses a blocking OkHttp execute() call and a URL stream, so it must run off the
        // main thread; results come back through runOnUiThread.
        new Thread(this::fetchOurMessages).start();
    }

    private void onWorkoutClicked(View view, int position)
    {
        // The workout is stored before choosing a branch because the interstitial path reads it
        // from WorkoutHolder later, in onAdClosed.
        WorkoutHolder.INSTANCE.setWorkout(new StartedWorkout(view.getContext(), workouts.get(position)));

        // Any one of the three flags skips the interstitial logic entirely and leaves the stored
        // counter untouched.
        if (adsRemoved || !adsEligible || !adsInitialized) {
            openTimerActivity();
        }
        else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // Counts timer openings without an ad. Example: starting from 0, clicks one to four
            // each open the timer and raise it to 4; the fifth click shows the ad if one is loaded
            // and stores 0; if no ad is loaded yet the count keeps rising (5, 6, ...) and the
            // first click with a loaded ad shows it.
            int interstitialCounter = prefs.getInt("PREF_COUNTER_INTERSTITIAL_1", 0);
            if (interstitialCounter >= 4 && interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialCounter = 0;
                // The timer is not opened on this path. The interstitial listener's onAdClosed handler
                // opens it from WorkoutHolder, which is why the workout is set before this branch.
                interstitialAd.show();
            }
            else {
                ++interstitialCounter;
                openTimerActivity();
            }

            // Written on both branches, so the reset to 0 or the increment is saved for the next
            // click and across restarts.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("PREF_COUNTER_INTERSTITIAL_1", interstitialCounter);
            editor.apply();
        }
    }

    private WorkoutListAdapter.WorkoutClickListener createWorkoutListener()
    {
        // Positions given to these callbacks are adapter positions, used directly as indexes into
        // the workouts field.
        return new WorkoutListAdapter.WorkoutClickListener() {
            @Override
            public void onDelete(View view, int pos) {
                if (workouts != null && workouts.get(pos) != null) {
                    // The count passed is the count before deletion minus one, which is the number
                    // of workouts left after this delete.
                    AnalyticsLogger.logWorkoutDeleted(getApplicationContext(), workoutViewModel.getWorkoutCount() - 1);
                    // The delete only reaches the ViewModel; the workouts field still holds the
                    // old list until the observer calls onWorkoutsLoaded, which is why the name
                    // can still be read from it for the toast below.
                    workoutViewModel.delete(workouts.get(pos));

                    Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.toast_deleted_workout, workouts.get(pos).getWorkoutName()),
                        Toast.LENGTH_SHORT)
                    .show();
                }
            }

            @Override
            public void onEdit(View view, int pos) {
                // Only the uid is passed; the editor receives it as the EXTRA_ID extra rather than
                // the whole workout object.
                int uid = workouts.get(pos).uid;

                Intent intent = new Intent(getApplicationContext(), AddEditWorkoutActivity.class);
                intent.putExtra("se.talbevex.sprinttimer.EXTRA_ID", uid);

                startActivity(intent);
            }

            @Override
            public void onClick(View view, int pos) {
                SelectWorkoutActivity.this.onWorkoutClicked(view, pos);
            }
        };
    }

    private void setupRemoveAdsButton()
    {
        // The button may be absent from the current layout, so it is looked up and null-checked on
        // each call.
        Button removeAdsButton = findViewById(R.id.button_remove_ads);
        if (removeAdsButton != null) {
            removeAdsButton.setVisibility(View.VISIBLE);
            removeAdsButton.setOnTouchListener(AppUtils.createPressTouchListener(R.drawable.button_border_rounded));
            removeAdsButton.setOnClickListener(this::onRemoveAdsClicked);
        }

        // MobileAds.initialize calls setupAds once initialization completes; each call to this
        // method with adsEligible true starts initialization again.
        if (adsEligible) {
            MobileAds.initialize(this, this::setupAds);
        }
    }

    private void fetchOurMessages()
    {
        try {
            // Builds the endpoint URL; the server answers a GraphQL query sent as a JSON POST
            // body.
            HttpUrl.Builder url = new HttpUrl.Builder();
            url.scheme("https");
            url.host("app-server.example");
            url.addPathSegment("admin");
            url.addPathSegment("api");
            url.port(443);

            HashMap<String, String> requestBodyOb = new HashMap<>();

            // Asks for active messages only; the returned fields feed the dialog (title, body,
            // url, ctaText, image), analytics (eventName) and the show schedule (repeat).
            String requestQuery = "query getAllMessages {" +
                " allMessages (" +
                "where: { " +
                "isActive: true" +
                " }) {" +
                " id" +
                " title" +
                " body" +
                " url" +
                " eventName" +
                " isActive" +
                " image {" +
                " src {" +
                " publicUrl" +
                " }" +
                " alt" +
                " }" +
                " ctaText" +
                " repeat" +
                " }" +
                "}";

            requestBodyOb.put("query", requestQuery);
            // Gson turns the single-entry map into a JSON object of the form {"query": "..."},
            // which is the body the server expects.
            String requestBodyJson = new Gson().toJson(requestBodyOb);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBodyJson);

            OkHttpClient httpClient = new OkHttpClient().newBuilder().build();
            Request.Builder httpRequestBuilder = new Request.Builder();
            httpRequestBuilder.url(url.build());
            httpRequestBuilder.method("POST", requestBody);
            Request httpRequest = httpRequestBuilder.build();

            Response httpResponse = httpClient.newCall(httpRequest).execute();
            // The body is read once into a string so it can be parsed on success or included in
            // the error log otherwise.
            String responseBody = "";
            if (httpResponse.body() != null) {
                responseBody = httpResponse.body().string();
            }
            if (httpResponse.isSuccessful()) {
                try {
                    // The body is parsed into plain maps, where Gson represents nested objects as
                    // LinkedTreeMap; that is why showOurMessageDialog and storeRemoveAdsMessage
                    // cast the image entries to LinkedTreeMap.
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.excludeFieldsWithoutExposeAnnotation();
                    gsonBuilder.serializeNulls();
                    gsonBuilder.enableComplexMapKeySerialization();
                    gsonBuilder.generateNonExecutableJson();
                    Gson gson = gsonBuilder.create();

                    HashMap responseBodyOb = gson.fromJson(responseBody, HashMap.class);
                    // A response without data or allMessages, or a field of an unexpected type,
                    // throws here or in the loop; the inner catch logs it with the raw body and
                    // stops handling the remaining messages.
                    Map responseBodyData = (Map)responseBodyOb.get("data");
                    List messagesList = (List)responseBodyData.get("allMessages");

                    Iterator msgIt = messagesList.iterator();
                    while (msgIt.hasNext()) {
                        Map messageOb = (Map)msgIt.next();
                        String messageId = (String)messageOb.get("id");
                        String repeatStr = (String)messageOb.get("repeat");
                        // The parsed repeat value selects the case: 0 means a one-time message, -1
                        // and -2 mark special records that are stored rather than shown, and any
                        // other value is an interval in milliseconds.
                        long repeatMillis = AppUtils.parseIntervalMillis(repeatStr);
                        // Defaults to true so the -1 and -2 records, which never change it, are
                        // never shown as dialogs.
                        boolean skipMessage = true;
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        if (repeatMillis == 0) {
                            // A one-time message is skipped once markOurMessageShown has set its
                            // read flag, which happens only when a dialog button is pressed.
                            skipMessage = prefs.getBoolean("PREF_MESSAGE_READ" + messageId, false);
                        }
                        else if (repeatMillis == -1) {
                            // Not shown as a dialog; stored as the remove-ads message
                            storeRemoveAdsMessage(messageOb);
                        }
                        else if (repeatMillis == -2) {
                            // Not shown as a dialog; carries the privacy policy URL
                            storePrivacyPolicyUrl(messageOb);
                        }
                        else {
                            long lastShown = prefs.getLong("PREF_MESSAGE_LAST_SHOWN" + messageId, 0);
                            // Shown when never shown before (lastShown 0) or when the interval has
                            // passed. Example: with repeatMillis 86,400,000 and the message last
                            // shown 3,600,000 ms ago, the elapsed time is below the interval, so
                            // it is skipped.
                            skipMessage = lastShown != 0 && (System.currentTimeMillis() - lastShown) < repeatMillis;
                        }

                        // Each message that passes gets its own posted task, so several due
                        // messages open several dialogs, one after another.
                        if (!skipMessage && !this.isFinishing()) {
                            runOnUiThread(() -> showOurMessageOnUi(repeatMillis, messageId, messageOb));
                        }
                    }
                }
                catch (Exception e) {
                    AnalyticsLogger.logGeneralError(getApplicationContext(), "Error parsing our messages; responseBody=" + responseBody, e);
                }
            }
            else {
                AnalyticsLogger.logErrorMessage(getApplicationContext(), "Getting our messages failed; statusCode=" + httpResponse + "; responseBody=" + responseBody);
            }
        }
        catch (Exception e) {
            // Unknown host and timeout errors are expected when the device is offline, so only
            // other failures are recorded.
            if (!(e instanceof UnknownHostException) && !(e instanceof SocketTimeoutException)) {
                AnalyticsLogger.recordException(e);
            }
        }
    }

    private void onRemoveAdsClicked(View view)
    {
        startActivity(new Intent(getApplicationContext(), RemoveAdsActivity.class));
    }

    private void setupAds(InitializationStatus initializationStatus)
    {
        // One request object is shared by the banner and the interstitial loads below.
        AdRequest adRequest = new AdRequest.Builder()
            .build();

        // The banner listener only logs analytics; it does not change any state in this class.
        bannerAdView.setAdListener(new AdListener() {
            public void onAdImpression() {
                super.onAdImpression();
                AnalyticsLogger.logAdEvent(getApplicationContext(), "banner_bottom", "impression");
            }

            public void onAdOpened() {
                super.onAdOpened();
                AnalyticsLogger.logAdEvent(getApplicationContext(), "banner_bottom", "opened");
            }

            public void onAdClicked() {
                super.onAdClicked();
                AnalyticsLogger.logAdEvent(getApplicationContext(), "banner_bottom", "clicked");
            }
        });
        bannerAdView.loadAd(adRequest);

        // A new interstitial is created on every setupAds call, replacing the field;
        // setPatronEnabled(true) sets it to null to stop the click path from using it.
        interstitialAd = new InterstitialAd(SelectWorkoutActivity.this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id_interstitial_1));
        interstitialAd.setAdListener(new AdListener() {
            public void onAdOpened() {
                super.onAdOpened();
                AnalyticsLogger.logAdEvent(getApplicationContext(), "interstitial_1", "opened");
            }

            public void onAdImpression() {
                super.onAdImpression();
                AnalyticsLogger.logAdEvent(getApplicationContext(), "interstitial_1", "impression");
            }

            public void onAdClicked() {
                super.onAdClicked();
                AnalyticsLogger.logAdEvent(getApplicationContext(), "interstitial_1", "clicked");
            }

            // This is where the timer opens on the ad path of onWorkoutClicked, once the ad is
            // dismissed.
            public void onAdClosed() {
                super.onAdClosed();

                WorkoutHolder workoutHolder = WorkoutHolder.INSTANCE;
                // If WorkoutHolder was emptied while the ad was on screen, a fresh StartedWorkout
                // is rebuilt from the last workout so the timer still opens; with neither
                // available nothing opens.
                if (workoutHolder.getWorkout() == null) {
                    StartedWorkout lastWorkout = workoutHolder.getLastWorkout();
                    if (lastWorkout != null) {
                        workoutHolder.setWorkout(new StartedWorkout(getApplicationContext(), lastWorkout));
                    }
                }

                if (workoutHolder.getWorkout() != null) {
                    openTimerActivity();
                }
            }
        });
        interstitialAd.loadAd(adRequest);

        // Set after both loads are requested, so onWorkoutClicked only considers the interstitial
        // once the field holds an ad.
        adsInitialized = true;
    }

    /**
     * Runs on the UI thread, posted from loadMessageImage; failures are logged rather than thrown
     * because the dialog may already be gone.
     */
    private void applyLoadedImage(ImageView imageView, Bitmap bm, String alt)
    {
        try {
            imageView.setImageBitmap(bm);

            if (alt != null) {
                imageView.setContentDescription(alt);
            }
        }
        catch (Exception e) {
            AnalyticsLogger.logGeneralError(getApplicationContext(), "Exception while trying to run on UI thread: #2", e);
        }
    }

    /**
     * Always posted after a load attempt: it hides the spinner in every case and shows the error
     * text only when no bitmap was decoded.
     */
    private void showImageLoadError(RelativeLayout rootView, boolean success)
    {
        try {
            View progressBar = rootView.findViewById(R.id.pb_image_loading);
            progressBar.setVisibility(View.GONE);

            if (!success) {
                TextView messageView = rootView.findViewById(R.id.tv_error_loading_image);
                messageView.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {
            AnalyticsLogger.logGeneralError(getApplicationContext(), "Exception while trying to run on UI thread: #3", e);
        }
    }

    private void showOurMessageOnUi(long repeatMillis, String messageId, Map messageOb)
    {
        // Any non-zero interval counts as repeatable, which decides whether markOurMessageShown
        // stores a last-shown time or a read flag.
        boolean repeatable = repeatMillis != 0;

        try {
            showOurMessageDialog(repeatable, messageId, messageOb);
        }
        catch (Exception e) {
            AnalyticsLogger.logGeneralError(getApplicationContext(), "Exception while trying to run on UI thread: #1 (showMessageDialog)", e);
        }
    }

    /**
     * The observer can fire many times; each call replaces both the field and the adapter data so
     * clicks and the list stay in step.
     */
    private void onWorkoutsLoaded(WorkoutListAdapter listAdapter, List workouts)
    {
        this.workouts = workouts;
        listAdapter.setWorkouts(workouts);
    }

    private void onAddWorkoutClicked(View view)
    {
        Intent intent = new Intent(getApplicationContext(), AddEditWorkoutActivity.class);
        // Clearing the held workout matters because onStart opens the timer whenever WorkoutHolder
        // holds one, which would otherwise happen when returning from the editor.
        WorkoutHolder.INSTANCE.clearWorkout();

        startActivity(intent);
    }

    /**
     * Used by the privacy notice's Quit button; declining closes this screen.
     */
    private void onQuitClicked(DialogInterface dialog, int which)
    {
        finish();
    }

    private boolean onNavigationItemSelected(MenuItem menuItem)
    {
        int menuItemId = menuItem.getItemId();
        // Only the message-us item closes the drawer; every other item leaves it open.
        boolean closeMenu = false;

        if (menuItemId == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
        else if (menuItemId == R.id.nav_follow) {
            AppUtils.showFollowUsDialog(this);
        }
        else if (menuItemId == R.id.nav_share_app) {
            AppUtils.shareApp(this);
        }
        else if (menuItemId == R.id.nav_rate_app) {
            AppUtils.rateApp(this);
        }
        else if (menuItemId == R.id.nav_message_us) {
            closeMenu = true;
            AppUtils.sendFeedbackEmail(this);
        }
        else if (menuItemId == R.id.nav_patreon) {
            AppUtils.openUrl("https://www.patreon.com/example-creator", this);
        }
        else if (menuItemId == R.id.nav_privacy_policy) {
            // A URL stored from the server by storePrivacyPolicyUrl takes priority; null or empty
            // falls back to the built-in address.
            String privacyPolicyUrl = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PREF_PRIVACY_POLICY_URL", null);
            if (privacyPolicyUrl == null || privacyPolicyUrl.isEmpty()) {
                privacyPolicyUrl = "https://app-server.example/privacy/app";
            }

            AppUtils.openUrl(privacyPolicyUrl, this);
        }

        if (closeMenu) {
            drawerLayout.closeDrawers();
        }

        // Always returns true, so every item is reported as handled and shown as selected.
        return true;
    }

    private void onOurMessageNeutralClicked(
        boolean repeatable,
        String messageId,
        String analyticsEventName,
        DialogInterface dialog,
        int which)
    {
        // Pressing OK records the message as seen without a link launch; the same marking happens
        // for the call-to-action button.
        markOurMessageShown(repeatable, messageId, analyticsEventName, false, null);
        dialog.dismiss();
    }

    private void onOurMessagePositiveClicked(
        boolean repeatable,
        String messageId,
        String analyticsEventName,
        String ctaUrl,
        DialogInterface dialog,
        int which)
    {
        markOurMessageShown(repeatable, messageId, analyticsEventName, true, ctaUrl);

        // Marking happens before opening the link, so the message counts as shown even if opening
        // the URL fails.
        AppUtils.openUrl(ctaUrl, this);
    }

    /**
     * Runs on a background thread started by showOurMessageDialog; it downloads and decodes the
     * image, then posts the UI updates.
     */
    private void loadMessageImage(String imageUrl, ImageView imageView, String alt, RelativeLayout imageBoxLayout)
    {
        boolean success = false;

        try {
            URL url = new URL(imageUrl);

            InputStream inStream = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;

                // URL.getContent opens a network stream; the inner finally closes it whether or
                // not decoding succeeds.
                inStream = (InputStream)url.getContent();
                // decodeStream returns null for data it cannot decode, which leaves success false
                // and leads to the error text.
                Bitmap bm = BitmapFactory.decodeStream(inStream, null, options);

                if (bm != null) {
                    success = true;

                    if (!this.isFinishing()) {
                        runOnUiThread(() -> applyLoadedImage(imageView, bm, alt));
                    }
                }
            }
            finally {
                if (inStream != null) {
                    inStream.close();
                }
            }
        }
        catch (Exception e) {
            // Ignored; the result is shown below
        }
        finally {
            // A copy is needed because the lambda can capture only effectively final locals; this
            // finally posts the spinner update on success, on failure and on exceptions alike.
            final boolean successFinal = success;
            // No UI work is posted once the activity is finishing.
            if (!this.isFinishing()) {
                runOnUiThread(() -> showImageLoadError(imageBoxLayout, successFinal));
            }
        }
    }

    private void initializeLayout()
    {
        // Called from onCreate and from onStart or onRestart when contentLoaded is false, so it
        // runs at most once per instance.
        AppUtils.initCurrentWorkoutCount(this);
        setContentView(R.layout.app_bar_select_workout);

        workoutsRecyclerView = findViewById(R.id.recycler_view_workouts);
        workoutsRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        workoutsRecyclerView.setLayoutManager(layoutManager);

        // The adapter starts with the workouts field, which is still null on the first build; data
        // arrives through the observer below.
        WorkoutListAdapter workoutsAdapter = new WorkoutListAdapter(workouts, createWorkoutListener(), getApplicationContext(), this);
        workoutsRecyclerView.setAdapter(workoutsAdapter);

        workoutViewModel = ViewModelProviders.of(this).get(WorkoutViewModel.class);
        // Observing with this activity as owner ties the updates to its lifecycle, and each update
        // goes through onWorkoutsLoaded.
        workoutViewModel.getAllWorkouts().observe(this, (loadedWorkouts) -> onWorkoutsLoaded(workoutsAdapter, loadedWorkouts));

        addWorkoutButton = findViewById(R.id.add_new_workout);
        bannerAdView = findViewById(R.id.ad_view_banner_bottom);

        addWorkoutButton.setOnTouchListener(AppUtils.createPressTouchListener(R.drawable.button_border_rounded));
        addWorkoutButton.setOnClickListener(this::onAddWorkoutClicked);

        // The fetch starts before the privacy check, but showOurMessageDialog returns early until
        // the notice has been accepted, so dialogs never appear over it.
        loadOurMessagesInBackground();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The notice is shown on every build until OK is pressed, which is the only place that
        // stores the accepted flag.
        if (!prefs.getBoolean("PREF_PRIVACY_NOTICE_ACCEPTED", false)) {
            String ppUrl = prefs.getString("PREF_PRIVACY_POLICY_URL", null);
            if (ppUrl == null || ppUrl.isEmpty()) {
                ppUrl = "https://app-server.example/privacy/app";
            }

            String privacyPolicyLink = String.format("<a href=\"%s\">%s</a>",
                ppUrl,
                getString(R.string.dialog_message_privacy_notice_privacy_policy_link_href_text));
            // The formatted anchor is placed into the string resource, and the HTML is turned into
            // a Spanned so the link can be tapped via LinkMovementMethod.
            String messageHtml = getString(R.string.dialog_message_privacy_notice_privacy_policy_link, privacyPolicyLink);

            Spanned spannedMsg;
            // Html.fromHtml with a mode flag needs API 24 (N); older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spannedMsg = Html.fromHtml(messageHtml, Html.FROM_HTML_MODE_LEGACY);
            }
            else {
                spannedMsg = Html.fromHtml(messageHtml);
            }

            ViewGroup dialogView = (ViewGroup)getLayoutInflater().inflate(R.layout.dialog_pick_account, null);

            TextView privacyPolicyLinkView = dialogView.findViewById(R.id.tv_privacy_policy_link);
            privacyPolicyLinkView.setText(spannedMsg);
            privacyPolicyLinkView.setMovementMethod(LinkMovementMethod.getInstance());

            TextView consentDescription = dialogView.findViewById(R.id.tv_consent_description);
            consentDescription.setText(R.string.dialog_message_privacy_notice_consent_description);

            AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_privacy_notice)
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, (dialogInterface, which) -> {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("PREF_PRIVACY_NOTICE_ACCEPTED", true);
                    editor.apply();
                })
                .setNeutralButton(R.string.button_quit, this::onQuitClicked)
                .create();

            dialog.show();

            // AlertDialog buttons exist only once the dialog is shown, so disabling OK must follow
            // show().
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setEnabled(false);

            CheckBox checkBox = dialogView.findViewById(R.id.cb_consent);
            // OK is enabled only while the consent box is checked; unchecking disables it again.
            checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                okButton.setEnabled(isChecked);
            });
        }

        contentLoaded = true;
    }

    private void markOurMessageShown(boolean repeatable, String messageId, String analyticsEventName, boolean launchedCta, String ctaUrl)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Repeatable messages store a timestamp that fetchOurMessages compares with the interval;
        // one-time messages store a read flag that suppresses them permanently.
        if (repeatable) {
            editor.putLong("PREF_MESSAGE_LAST_SHOWN" + messageId, System.currentTimeMillis());
        }
        else {
            editor.putBoolean("PREF_MESSAGE_READ" + messageId, true);
        }

        editor.apply();

        // Messages with no event name are logged as a generic read; otherwise their own event name
        // is used.
        if (analyticsEventName == null || analyticsEventName.isEmpty()) {
            AnalyticsLogger.logMessageRead(getApplicationContext(), messageId);
        }
        else {
            AnalyticsLogger.logCustomEvent(getApplicationContext(), analyticsEventName, messageId);
        }

        if (launchedCta) {
            AnalyticsLogger.logCtaLinkOpened(getApplicationContext(), messageId, ctaUrl);
        }
    }

    private void setupNavigationDrawer()
    {
        // Returns when the drawer view is absent; drawerLayout is not checked, so it is assumed to
        // be present whenever the navigation view is.
        if (navigationView == null) {
            return;
        }

        navigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);
        drawerLayout.closeDrawers();
    }

    private void showOurMessageDialog(boolean repeatable, String messageId, Map<String,Object> map)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Unaccepted notice means the message is neither shown nor marked, so it can be shown
        // after a later fetch.
        if (!prefs.getBoolean("PREF_PRIVACY_NOTICE_ACCEPTED", false)) {
            return;
        }

        String title = (String) map.get("title");
        String body = (String) map.get("body");
        String ctaUrl = (String) map.get("url");
        String ctaText = (String) map.get("ctaText");
        String analyticsEventName = (String) map.get("eventName");

        LinkedTreeMap imageOb = (LinkedTreeMap)map.get("image");
        LinkedTreeMap imageSrcOb = imageOb == null ? null : (LinkedTreeMap)imageOb.get("src");
        String imageAlt = imageOb == null ? null : (String)imageOb.get("alt");
        String imageUrl = imageSrcOb == null ? null : (String)imageSrcOb.get("publicUrl");

        // publicUrl is treated as a path on the message server and prefixed with its origin to
        // make a full URL.
        imageUrl = imageUrl == null ? null : "https://app-server.example:443" + imageUrl;

        RelativeLayout rootView;
        try {
            rootView = (RelativeLayout)getLayoutInflater().inflate(R.layout.dialog_our_message, null);

            TextView msgView = rootView.findViewById(R.id.tv_our_message);
            Spanned spannedMsg;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The message body is HTML; a null body would make this throw, which the catch
                // below logs, and no dialog is shown.
                spannedMsg = Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY);
            }
            else {
                spannedMsg = Html.fromHtml(body);
            }
            msgView.setText(spannedMsg);
            msgView.setMovementMethod(LinkMovementMethod.getInstance());

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title)
                .setView(rootView)
                .setCancelable(false)
                .setNeutralButton(R.string.button_ok,
                    (dialog, which) -> onOurMessageNeutralClicked(repeatable, messageId, analyticsEventName, dialog, which));

            if (ctaUrl != null && ctaText != null) {
                builder.setPositiveButton(ctaText,
                    (dialog, which) -> onOurMessagePositiveClicked(repeatable, messageId, analyticsEventName, ctaUrl, dialog, which));
            }

            AlertDialog dialog = builder.create();

            // Before Lollipop the dialog window background is made transparent; a failure there is
            // ignored so the dialog still shows.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawableResource(R.color.transparent);
                    }
                }
                catch (Exception e) {
                    // Ignore
                }
            }

            dialog.show();
        }
        catch (Exception e) {
            AnalyticsLogger.logGeneralError(getApplicationContext(), "Error while trying to show our message dialog", e);
            return;
        }

        // The image box is made visible before the download, so its loading spinner shows until
        // showImageLoadError hides it.
        if (imageUrl != null && rootView != null) {
            ImageView imageView = rootView.findViewById(R.id.iv_message_image);
            RelativeLayout imageBoxLayout = rootView.findViewById(R.id.rl_image_box);
            imageBoxLayout.setVisibility(View.VISIBLE);

            String imageUrlValue = imageUrl;

            // Downloads on a separate thread because loadMessageImage blocks on network I/O.
            new Thread(() -> loadMessageImage(imageUrlValue, imageView, imageAlt, rootView)).start();
        }
    }

    private void openTimerActivity()
    {
        startActivity(new Intent(this, TimerActivity.class));
    }

    private void storeRemoveAdsMessage(Map<String, Object> messageOb)
    {
        // The remove-ads texts are kept only while ads are on.
        if (adsRemoved) {
            return;
        }

        String title = (String) messageOb.get("title");
        String body = (String) messageOb.get("body");
        String ctaUrl = (String) messageOb.get("url");
        String ctaText = (String) messageOb.get("ctaText");

        LinkedTreeMap imageOb = (LinkedTreeMap)messageOb.get("image");
        LinkedTreeMap imageSrcOb = imageOb == null ? null : (LinkedTreeMap)imageOb.get("src");
        String imageAlt = imageOb == null ? null : (String)imageOb.get("alt");
        String imageUrl = imageSrcOb == null ? null : (String)imageSrcOb.get("publicUrl");

        imageUrl = imageUrl == null ? null : "https://app-server.example:443" + imageUrl;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Title and body are overwritten only with non-empty values, so earlier stored text stays
        // when the server sends none.
        if (title != null && !title.isEmpty()) {
            editor.putString("PREF_AD_REMOVAL_MSG_TITLE", title);
        }
        if (body != null && !body.isEmpty()) {
            editor.putString("PREF_AD_REMOVAL_MSG_BODY", body);
        }

        // These four are written even when null; SharedPreferences treats putString with null as
        // removing the key.
        editor.putString("PREF_AD_REMOVAL_MSG_URL", ctaUrl);
        editor.putString("PREF_AD_REMOVAL_MSG_TEXT", ctaText);
        editor.putString("PREF_AD_REMOVAL_MSG_IMG_URL", imageUrl);
        editor.putString("PREF_AD_REMOVAL_MSG_IMG_ALT", imageAlt);

        editor.apply();
    }

    private void storePrivacyPolicyUrl(Map<String, Object> messageOb)
    {
        String ppUrl = (String) messageOb.get("url");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        // A missing url removes the stored value, after which the built-in privacy address is
        // used.
        editor.putString("PREF_PRIVACY_POLICY_URL", ppUrl);

        editor.apply();
    }

    @Override
    public void setPatronEnabled(boolean isEnabled)
    {
        // The only place adsRemoved changes after onCreate; true hides ad UI, false turns on the
        // ad setup path.
        adsRemoved = isEnabled;

        if (isEnabled) {
            adsEligible = false;

            Button removeAdsButton = findViewById(R.id.button_remove_ads);
            if (removeAdsButton != null) {
                removeAdsButton.setVisibility(View.GONE);
                removeAdsButton.setOnClickListener(null);
            }

            // The banner is hidden only after setupAds has run, since before that nothing has been
            // loaded into it.
            if (adsInitialized) {
                bannerAdView.setVisibility(View.GONE);
                interstitialAd = null;
            }
        }
        else {
            // Eligibility is recomputed on every call with false, and setupRemoveAdsButton then
            // starts ad initialization when eligible.
            adsEligible = AppUtils.shouldShowAds(getApplicationContext());
            setupRemoveAdsButton();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // drawerLayout and navigationView stay null when onStart returned early to open the timer,
        // hence the checks before using them.
        if (drawerLayout != null && navigationView != null && drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawers();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // drawerToggle is created in onStart only when an action bar exists, so it may be null
        // here.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        contentLoaded = false;

        super.onCreate(savedInstanceState);

        // When another activity sits below this one in its task, this instance finishes at once,
        // recording a widget launch first if the intent came from the widget.
        if (!isTaskRoot()) {
            finish();

            try {
                if (getIntent().getBooleanExtra("EXTRA_FROM_WIDGET", false)) {
                    AnalyticsLogger.logWidgetOpenedApp(this);
                }
            }
            catch (Exception e) {
                // Ignore
            }

            return;
        }

        // Ads stay off until setPatronEnabled(false) turns them on.
        adsRemoved = true;

        // Go straight to timer if there's already a started workout
        if (WorkoutHolder.INSTANCE.getWorkout() != null) {
            // Leaves the layout unbuilt; onStart then builds it, since contentLoaded is still
            // false, and opens the timer.
            return;
        }

        initializeLayout();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Go straight to timer if there's already a started workout
        if (WorkoutHolder.INSTANCE.getWorkout() != null) {
            return;
        }

        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Builds the layout if an earlier start ended before it was built.
        if (!contentLoaded) {
            initializeLayout();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Go straight to timer if there's already a started workout
        if (WorkoutHolder.INSTANCE.getWorkout() != null) {
            return;
        }

        AppUtils.updatePatronState(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        try {
            // The widget launch is logged on each start until onStop removes the extra.
            if (getIntent().getBooleanExtra("EXTRA_FROM_WIDGET", false)) {
                AnalyticsLogger.logWidgetOpenedApp(this);
            }
        }
        catch (Exception e) {
            // Ignore
        }

        if (!contentLoaded) {
            initializeLayout();
        }

        // Go straight to timer if there's already a started workout
        if (WorkoutHolder.INSTANCE.getWorkout() != null) {
            openTimerActivity();
            return;
        }

        // Views are looked up on each start; the layout built in initializeLayout must already be
        // set, which the contentLoaded check above ensures.
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        setupNavigationDrawer();

        toolbar = findViewById(R.id.toolbar_select_workout);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.menu_open,
                R.string.menu_close
            );
            // The toggle listens to drawer events and syncState updates its icon to the drawer's
            // current open or closed state.
            drawerLayout.addDrawerListener(drawerToggle);

            actionBar.setHomeButtonEnabled(true);
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        try {
            // Removing the extra after the first stop keeps later starts of the same intent from
            // logging another widget launch.
            if (getIntent().getBooleanExtra("EXTRA_FROM_WIDGET", false)) {
                getIntent().removeExtra("EXTRA_FROM_WIDGET");
            }
        }
        catch (Exception e) {
            // Ignore
        }
    }
}
