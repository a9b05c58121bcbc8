/*
 * Shows the app's settings screen. The activity forces night mode, puts a preference fragment in
 * as the whole content view and turns on the up arrow. The fragment loads its entries from an XML
 * resource and wires three handlers. Changing the analytics opt-out switches Firebase collection
 * on or off. Changing the personalized-ads opt-out sets Firebase's ad-personalization user
 * property and re-applies collection from the stored analytics flag. The reset entry asks for
 * confirmation, then writes each resource default into the default shared preferences and mirrors
 * it on the matching on-screen widget, so the screen shows the new values without reloading.
 */
package se.talbevex.sprinttimer.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import se.talbevex.sprinttimer.R;

public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode is set before super.onCreate so this activity is built with the dark
        // configuration from the start.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        super.onCreate(savedInstanceState);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replacing android.R.id.content makes the fragment fill the window without a layout file
        // of its own.
        transaction.replace(android.R.id.content, new SettingsFragment());
        transaction.commit();
        ActionBar actionBar = getSupportActionBar();
        // Some themes have no action bar, in which case getSupportActionBar returns null and the
        // up arrow is skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * Supplies the preferences for this fragment and sets up their listeners.
         *
         * @param savedInstanceState If the fragment is being re-created from
         *                           a previous saved state, this is the state.
         * @param rootKey            If non-null, this preference fragment should be rooted at the
         *                           preference screen with this key.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // This must run before the findPreference lookups below, because they search the
            // hierarchy this call inflates.
            setPreferencesFromResource(R.xml.pref_general, rootKey);

            /*
             * Set onPreferenceChangeListener to listen for opt out changes and update Analytics right away.
             */
            String key = getString(R.string.pref_key_analytics_opt_out);
            // The key is kept in a local because the ads listener below needs it to read the
            // stored analytics flag.
            Preference optOutAnalyticsPref = findPreference(key);
            // Each lookup is null-checked, so an entry missing from the XML only skips its
            // listener.
            if (optOutAnalyticsPref != null) {
                optOutAnalyticsPref.setOnPreferenceChangeListener(this::onAnalyticsPrefChanged);
            }

            /*
             * Set onPreferenceChangeListener to listen for ad opt out changes and update Analytics right away.
             */
            Preference optOutAdsPref = findPreference(getString(R.string.pref_key_personalized_ads_opt_out));
            if (optOutAdsPref != null) {
                // The lambda captures the analytics key, since the ads handler needs it as well as
                // the changed preference.
                optOutAdsPref.setOnPreferenceChangeListener(
                        (preference, newValue) ->
                                onPersonalizedAdsPrefChanged(key, preference, newValue)
                );
            }

            /*
             * Set the reset all preferences button click listener
             */
            Preference resetAllPrefsButton = findPreference(getString(R.string.pref_key_reset_prefs));
            if (resetAllPrefsButton != null) {
                resetAllPrefsButton.setOnPreferenceClickListener(this::onResetPrefsClicked);
            }
        }

        /**
         * Returning true lets the switch save the new value. If neither the fragment nor its
         * activity has a context, Firebase is left as it was but the value is still saved.
         */
        private boolean onAnalyticsPrefChanged(Preference preference, Object newValue) {
            Context appContext = getContext();
            if (appContext == null) {
                if (isActivityPresent()) {
                    appContext = getActivity().getApplicationContext();
                }
            }
            if (appContext != null) {
                // The preference stores an opt-out, so it is inverted: checking the switch gives
                // newValue true, which turns collection off.
                boolean collectionEnabled = !(boolean) newValue;
                FirebaseAnalytics.getInstance(appContext).setAnalyticsCollectionEnabled(collectionEnabled);
            }
            return true;
        }

        /**
         * Firebase expects an "allow" string, so the opt-out is inverted as text: newValue true
         * gives "false", and anything else gives "true". Collection is then re-applied from the
         * stored analytics flag.
         */
        private boolean onPersonalizedAdsPrefChanged(String optOutAnalyticsPrefKey, Preference preference, Object newValue) {
            String newState = newValue.toString().equals("true") ? "false" : "true";
            Context appContext = getContext();
            if (appContext == null) {
                if (isActivityPresent()) {
                    appContext = getActivity().getApplicationContext();
                }
            }
            if (appContext != null) {
                FirebaseAnalytics.getInstance(appContext).setUserProperty(FirebaseAnalytics.UserProperty.ALLOW_AD_PERSONALIZATION_SIGNALS, newState);
            }

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // If the analytics flag has never been stored, it reads as false (not opted out), so
            // collection ends up enabled.
            boolean analyticsOptOutState = sharedPrefs.getBoolean(optOutAnalyticsPrefKey, false);
            if (appContext != null) {
                // Should set to opposite of what is stored.
                FirebaseAnalytics.getInstance(getContext()).setAnalyticsCollectionEnabled(!analyticsOptOutState);
            }
            return true;
        }

        private boolean isActivityPresent() {
            return getActivity() != null;
        }

        /**
         * Positive-button callback for the reset dialog. The dialog and button id are ignored.
         */
        private void onResetConfirmed(DialogInterface dialogInterface, int id) {
            resetAllPrefs();
        }

        /**
         * Returns false, so the click is not marked handled and the preference's own click
         * handling still runs. With no context, no dialog appears.
         */
        private boolean onResetPrefsClicked(Preference preference) {
            Context appContext = getContext();
            if (appContext == null) {
                if (isActivityPresent()) {
                    appContext = getActivity().getApplicationContext();
                }
            }
            if (appContext != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle(R.string.dialog_title_reset_all_prefs_to_default);
                builder.setMessage(R.string.dialog_message_reset_all_prefs_to_default);

                builder.setPositiveButton(R.string.button_yes, (dialog, which) -> onResetConfirmed(dialog, which));
                // A null listener on No just dismisses the dialog and changes nothing.
                builder.setNegativeButton(R.string.button_no, null);

                builder.show();
            }
            return false;
        }

        /**
         * Every write goes into one editor and is saved by a single apply at the end. Each helper
         * call also updates the visible widget, so storage and screen match.
         */
        private void resetAllPrefs() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

            Resources resources = getResources();

            // pause_on_phone_call
            putDefaultBoolean(editor, resources, R.string.pref_key_pause_on_phone_call, R.bool.pref_default_pause_on_phone_call);

            // resume_after_paused_by_phone_call
            putDefaultBoolean(editor, resources, R.string.pref_key_resume_after_paused_by_phone_call, R.bool.pref_default_resume_after_paused_by_phone_call);

            // keep_screen_on
            putDefaultBoolean(editor, resources, R.string.pref_key_keep_screen_on, R.bool.pref_default_keep_screen_on);

            // analytics_opt_out
            putDefaultBoolean(editor, resources, R.string.pref_key_analytics_opt_out, R.bool.pref_default_analytics_opt_out);

            // Ad preferences opt out
            putDefaultBoolean(editor, resources, R.string.pref_key_personalized_ads_opt_out, R.bool.pref_default_personalized_ads_opt_out);

            // rest_period_warning
            putDefaultBoolean(editor, resources, R.string.pref_key_rest_end_warn_sound, R.bool.pref_default_rest_end_warn_sound);

            // rest_period_warning_time
            editor.putInt(
                    getString(R.string.pref_key_rest_end_warn_time),
                    resources.getInteger(R.integer.pref_default_rest_end_warn_time)
            );

            // Reset time picker for rest period warning time
            SeekBarPreference restWarnSeekBar = findPreference(getString(R.string.pref_key_rest_end_warn_time));
            // The rest warning time is a seek bar, not a switch, so putDefaultBoolean cannot
            // refresh it and its value is set here.
            if (restWarnSeekBar != null) {
                restWarnSeekBar.setValue(resources.getInteger(R.integer.pref_default_rest_end_warn_time));
            }

            // use_voice_sounds_in_timer
            putDefaultBoolean(editor, resources, R.string.pref_key_use_voice_sounds, R.bool.pref_default_use_voice_sounds);

            // Save changes
            editor.apply();

            // Show toast notification
            Toast.makeText(getContext(), R.string.toast_all_prefs_reset, Toast.LENGTH_SHORT).show();
        }

        /**
         * Writes one boolean default and mirrors it on the switch with the same key. The lookup is
         * typed as SwitchPreferenceCompat, so any key passed here must name a switch or nothing on
         * this screen.
         */
        private void putDefaultBoolean(SharedPreferences.Editor editor, Resources resources, int prefKeyRef, int defFlagRef) {
            // Get the preference key for the current key reference
            String key = getString(prefKeyRef);

            // Put boolean in the editor for the preference key
            boolean value = resources.getBoolean(defFlagRef);
            // This only stages the value; nothing is saved until the caller's apply.
            editor.putBoolean(key, value);

            // Update the current view
            SwitchPreferenceCompat switchPreference = findPreference(key);
            if (switchPreference != null) {
                switchPreference.setChecked(value);
            }
        }
    }
}
