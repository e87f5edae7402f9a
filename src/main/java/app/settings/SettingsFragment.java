/*
 * Builds the app's settings screen from a preference XML resource and wires each row to the player
 * service proxy, the theme system and a few dialogs and outside links. onViewCreated runs
 * setupPreferences, which inflates the XML and binds rows, and then setupClickListeners, which
 * attaches click handlers to the informational rows. Most value rows share changeListener, which
 * rewrites the row summary and, for some keys, pushes the new value into the speaker engine, local
 * device or throttle rate. Theme changes set the night mode and rebuild the activity stack so the
 * screen reappears under the new mode.
 */
package app.settings;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.TaskStackBuilder;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.PlayerServiceProxy;
import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.ui.GDPRActivity;
import com.norrirex.android.soundseeder.player.ui.PlayerMainActivity;

import app.playback.ChannelMode;
import app.playback.InstallSource;
import app.streaming.DeviceUtils;

import net.xpece.android.support.preference.CheckBoxPreference;
import net.xpece.android.support.preference.ListPreference;
import net.xpece.android.support.preference.PreferenceCategory;

import player.state.AudioOutput;

import prefs.BasePreferenceFragment;

public class SettingsFragment extends BasePreferenceFragment {

    /**
     * Filled in by onCreatePreferences2; stays null if the package lookup throws, and
     * onViewCreated then shows the version title without a version name.
     */
    public PackageInfo packageInfo = null;

    /**
     * Kept as one field so bindPreference can both register this listener and call it directly to
     * fill in the initial summary.
     */
    public Preference.OnPreferenceChangeListener changeListener =
            this::onPreferenceChanged;

    /**
     * Click handler for the second checkbox row; it relaunches the main player activity with this
     * settings screen on top of it.
     */
    private boolean openPlayerActivity(Preference preference) {
        if ("airSpotAutostart".equals(preference.getKey())) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            if (checkBoxPreference.isChecked()) {
                preference.setSummary(R.string.settings_enable_spotify_summary_on);
            } else {
                preference.setSummary(R.string.settings_enable_spotify_summary_on);
            }
        }

        // The main activity goes on the stack first and the current settings intent goes on top of
        // it, so settings reopens and Back leads to the player screen.
        Intent upIntent = new Intent(getActivity(), PlayerMainActivity.class);
        Intent restartPrefsIntent = getActivity().getIntent();
        TaskStackBuilder.create(getActivity()).addNextIntent(upIntent).addNextIntent(restartPrefsIntent).startActivities();

        return true;

    }

    @SuppressWarnings("ConstantConditions")
    private boolean onPreferenceChanged(Preference preference, Object newPreferenceValue) {
        int theme;
        // ListPreference values arrive as strings, while speaker_offset arrives as an Integer;
        // toString gives a summary text for either type.
        String stringValue = newPreferenceValue.toString();

        if (preference instanceof ListPreference) {
            // For list preference, look up the correct display value in
            // the preference's 'entries' list (since they have separate labels/values).
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue returns -1 when the stored value matches no entry, for example the
            // empty-string default from bindPreference; the summary is then cleared.
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            CharSequence prev = preference.getSummary();
            if (prefIndex >= 0) {
                // Set the summary to reflect the new value.
                preference.setSummary(
                        listPreference.getEntries()[prefIndex]);
            } else {
                preference.setSummary(null);
            }
            // Side effects run only when the row already had a summary before this call. When
            // bindPreference fires the listener on a row with no summary yet, only the summary is
            // filled in.
            if (prev != null) {
                if ("theme".equals(preference.getKey())) {
                    ((ListPreference) preference).setValue(stringValue);
                    // The case is chosen by the entry's position, not by its stored value: index 0
                    // gives light, 1 gives dark, 2 follows the system, and anything else,
                    // including -1, falls back to light.
                    switch (prefIndex) {
                        case 0:
                            theme = AppCompatDelegate.MODE_NIGHT_NO;
                            break;
                        case 1:
                            theme = AppCompatDelegate.MODE_NIGHT_YES;
                            break;
                        case 2:
                            theme = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                            break;
                        default:
                            theme = AppCompatDelegate.MODE_NIGHT_NO;
                    }
                    AppCompatDelegate.setDefaultNightMode(theme);
                    Intent upIntent = new Intent(getActivity(), PlayerMainActivity.class);
                    Intent restartPrefsIntent = getActivity().getIntent();
                    TaskStackBuilder.create(getActivity()).addNextIntent(upIntent).addNextIntent(restartPrefsIntent).startActivities();
                } else if (PlayerServiceProxy.getAudioOutput() == AudioOutput.speaker) {
                    if ("speaker_mode".equals(preference.getKey())) {
                        // The string value is parsed and used as an ordinal, so "1" selects
                        // ChannelMode.values()[1]; a value outside the enum range would throw.
                        PlayerServiceProxy.getSpeakerEngine().setSpeakerMode(ChannelMode.values()[Integer.valueOf((String) newPreferenceValue)], true);
                    } else if ("buffer_size".equals(preference.getKey())) {
                        PlayerServiceProxy.getSpeakerEngine().restartAfterDelay();
                    }
                } else if ("speaker_mode".equals(preference.getKey())) {
                    PlayerServiceProxy.getLocalDevice().setSpeakerMode(ChannelMode.values()[Integer.valueOf((String) newPreferenceValue)]);
                } else if ("upnp_max_download_rate".equals(preference.getKey())) {
                    PlayerServiceProxy.setThrottleRate(Integer.valueOf((String) newPreferenceValue));
                }
            }
        } else if ("airSpotAutostart".equals(preference.getKey())) {
            boolean newPreference = (boolean) newPreferenceValue;
            if (newPreference) {
                preference.setSummary(R.string.settings_enable_spotify_summary_on);
            }else {
                preference.setSummary(R.string.settings_enable_spotify_summary_on);
            }
        } else if ("speaker_offset".equals(preference.getKey())) {
            // The offset is applied only while the speaker engine has a connected station;
            // otherwise the row is disabled and shows the no-header text.
            if (PlayerServiceProxy.getSpeakerEngine().getConnectedStation() != null) {
                PlayerServiceProxy.getSpeakerEngine().setOffset((Integer)newPreferenceValue);
                // An offset of 120 shows as "120ms".
                preference.setSummary(stringValue + "ms");
                preference.setEnabled(true);
            } else {
                preference.setSummary(getString(R.string.speaker_no_header));
                preference.setEnabled(false);
            }
        } else {
            //Normal preference string display
            preference.setSummary(stringValue);
        }
        return true;
    }

    private boolean showLicenses(Preference preference) {
        AlertDialog ad = createLicensesDialog();
        ad.show();
        DeviceUtils.sizeDialogToContent(ad);
        return true;
    }

    /**
     * Neutral-button handler of the version dialog. If no app can open the web link, the exception
     * is swallowed, and the dialog is dismissed either way.
     */
    private void openChangelog(DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://vendor.example/changelog"));
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {

        }
        dialog.dismiss();
    }

    /**
     * Click listener for the autostart checkbox; it refreshes the summary from the checked state
     * and returns true to mark the click as handled.
     */
    public static boolean onAirSpotClick(Preference preference) {
        if ("airSpotAutostart".equals(preference.getKey())) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            if (checkBoxPreference.isChecked()) {
                preference.setSummary(R.string.settings_enable_spotify_summary_on);
            } else {
                preference.setSummary(R.string.settings_enable_spotify_summary_on);
            }
        }
        return true;
    }

    public static void dismissLicenses(DialogInterface dialog, int i) {
        dialog.dismiss();
    }

    public static void dismissPrivacy(DialogInterface dialog, int i) {
        dialog.dismiss();
    }

    /**
     * Registered for the keepalive row instead of changeListener, so the row's summary is not
     * changed by it.
     */
    public static boolean onKeepAliveChanged(Preference preference, Object newValue) {
        PlayerServiceProxy.setKeepAlive((Boolean) newValue);
        return true;
    }

    private void openRateApp(DialogInterface dialog, int which) {
        try {
            Intent intent;
            if (PlayerService.deviceType == InstallSource.Google) {
                intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.example.player"));
            } else {
                intent = new Intent("android.intent.action.VIEW", Uri.parse("amzn://apps/android?p=com.example.player"));
            }

            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
        dialog.dismiss();
    }

    /**
     * Falls back to an in-app WebView dialog showing the same page when no app can handle the view
     * intent.
     */
    private boolean openPrivacyPolicy(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.vendor.example/privacy_policy.html"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            AlertDialog ad = createPrivacyDialog();
            ad.show();
            DeviceUtils.sizeDialogToContent(ad);
        }
        return true;
    }

    /**
     * The list value is a numeric string, so "512" sets a throttle rate of 512; text that is not a
     * number would throw NumberFormatException.
     */
    public static boolean onMaxDownloadRateChanged(Preference preference, Object newValue) {
        PlayerServiceProxy.setThrottleRate(Integer.valueOf((String)newValue));
        return true;
    }

    /**
     * Removes the stored consent result from its own shared-preferences file and opens the consent
     * activity, so the user is asked again. apply() writes the removal in the background.
     */
    private boolean resetGdprConsent(Preference preference) {
        getContext().getSharedPreferences("appodeal", Context.MODE_PRIVATE)
                .edit()
                .remove("result_gdpr")
                .apply();
        this.startActivity(new Intent(getContext(), GDPRActivity.class));
        return true;
    }

    /**
     * Reacts to any buffer size change by asking the proxy to reapply the size; the new value
     * itself is not read here.
     */
    public static boolean onBufferSizeChanged(Preference preference, Object newValue) {
        PlayerServiceProxy.applyBufferSize();
        return true;
    }

    private boolean showVersionDialog(Preference preference) {
        AlertDialog ad = createVersionDialog();
        ad.show();
        DeviceUtils.sizeDialogToContent(ad);
        return true;
    }

    public static void dismissVersionDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }

    private boolean openWebsite(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.vendor.example"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
        return true;
    }

    private boolean openTrialMarket(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=eu.hify.trial"));
        startActivity(intent);
        return true;
    }

    /**
     * The changelog layout is inflated with a null parent because the dialog owns the view. OK
     * closes the dialog and Changelog opens the web changelog. The Rate App button is added only
     * for the two store install sources checked below.
     */
    public final AlertDialog createVersionDialog() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.layout_changelog, null);

        AlertDialog.Builder builder = new AlertDialog
                .Builder(getActivity(), R.style.SettingsAlertDialogTheme)
                .setTitle(R.string.settings_version_dialog_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, SettingsFragment::dismissVersionDialog);

        if (PlayerService.deviceType == InstallSource.Google || PlayerService.deviceType == InstallSource.Amazon) {
            builder.setNegativeButton("Rate App", this::openRateApp);
        }

        builder.setNeutralButton("Changelog", this::openChangelog);

        return builder.create();
    }

    /**
     * Null is ignored, so callers can pass findPreference results straight in. The two checkbox
     * keys get click listeners and a summary. Every other key gets changeListener and is run once
     * at once with its current value, so its summary and state are set before the user touches it.
     */
    public final void bindPreference(Preference preference) {
        if (null == preference) {
            return;
        }

        if ("airSpotAutostart".equals(preference.getKey())) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            if (checkBoxPreference.isChecked()) {
                preference.setSummary(R.string.settings_enable_spotify_summary_on);
            } else {
                preference.setSummary(R.string.settings_enable_spotify_summary_on);
            }
            preference.setOnPreferenceClickListener(SettingsFragment::onAirSpotClick);
        } else if ("spotifySupport".equals(preference.getKey())) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            if (checkBoxPreference.isChecked()) {
                preference.setSummary(R.string.settings_spotify_summary_on);
            } else {
                preference.setSummary(R.string.settings_spotify_summary_on);
            }
            preference.setOnPreferenceClickListener(this::openPlayerActivity);
        } else {
            // Set the listener to watch for value changes.
            preference.setOnPreferenceChangeListener(changeListener);

            Object value;
            // Trigger the listener immediately with the preference's current value.
            if ("speaker_offset".equals(preference.getKey())) {
                // The offset is stored as an int, so it is read with getInt; the listener then
                // receives an Integer, which its speaker_offset branch casts.
                value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getInt(preference.getKey(), 0);
            } else if ("upnp_max_download_rate".equals(preference.getKey())) {
                value = PlayerServiceProxy.getThrottleRate();
            } else if ("theme".equals(preference.getKey())) {
                // theme defaults to the string "0" and other keys default to an empty string,
                // which matches no list entry and clears a list summary.
                value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "0");
            } else {
                value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "");
            }

            changeListener.onPreferenceChange(preference, value);
        }
    }

    @Override
    public void onCreatePreferences2(Bundle savedInstanceState, String rootKey) {
        try {
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        String ipAddress = PlayerServiceProxy.getLocalIpAddress();
        if (ipAddress == null) {
            findPreference("ipaddress").setSummary(getString(R.string.settings_debug_ip_no_network));
        } else {
            findPreference("ipaddress").setSummary(ipAddress);
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before the findPreference calls below, because it inflates the preference XML
        // those rows come from.
        setupPreferences();

        if (packageInfo != null) {
            findPreference("version").setTitle(getString(R.string.settings_version) + " " + packageInfo.versionName);
            // A non-empty selection from the proxy switches the version summary to the upgraded
            // text.
            findPreference("version").setSummary(!PlayerServiceProxy.getSelectedItems().isEmpty() ? getString(R.string.upgrade_settings_summary_upgraded) : getString(R.string.settings_version_summary));
        } else {
            findPreference("version").setTitle(getString(R.string.settings_version));
            findPreference("version").setSummary(!PlayerServiceProxy.getSelectedItems().isEmpty() ? getString(R.string.upgrade_settings_summary_upgraded) : getString(R.string.settings_version_summary));
        }
        // The consent-reset row is hidden when the proxy reports that no consent is needed.
        if (!PlayerServiceProxy.isConsentRequired()) {
            findPreference("resetConsentEU").setVisible(false);
        }

        setupClickListeners();
        // Makes the preference list itself not focusable.
        getListView().setFocusable(false);
    }

    /**
     * addPreferencesFromResource must come first, since every findPreference here looks up rows
     * from that XML. keepalive, buffer_size and upnp_max_download_rate get their own static
     * listeners in place of changeListener, so their summaries are not updated on change.
     */
    public final void setupPreferences() {
        addPreferencesFromResource(R.xml.prefs);
        bindPreference(findPreference("DevName"));
        bindPreference(findPreference("speaker_mode"));
        bindPreference(findPreference("theme"));
        findPreference("keepalive").setOnPreferenceChangeListener(SettingsFragment::onKeepAliveChanged);
        findPreference("buffer_size").setOnPreferenceChangeListener(SettingsFragment::onBufferSizeChanged);
        findPreference("upnp_max_download_rate").setOnPreferenceChangeListener(SettingsFragment::onMaxDownloadRateChanged);

        Preference airSpotPrefernce = findPreference("airSpotAutostart");
        Preference spotifyPreference = findPreference("spotifySupport");
        PreferenceCategory generalCategoryPreference = (PreferenceCategory) findPreference("prefcat_general");
        if (null != airSpotPrefernce) {
            // AirSpot needs the hify app, Spotify support needs the Spotify app.
            if (DeviceUtils.isPackageInstalled("eu.hify.pro", getActivity()) || DeviceUtils.isPackageInstalled("eu.hify.trial", getActivity())) {
                bindPreference(airSpotPrefernce);
                if (null != spotifyPreference) {
                    if (!DeviceUtils.isPackageInstalled("com.spotify.music", getActivity())) {
                        generalCategoryPreference.removePreference(spotifyPreference);
                    } else {
                        bindPreference(spotifyPreference);
                    }
                }
            } else {
                // Without a companion package the autostart row is shown disabled and unchecked,
                // with a summary explaining the missing app.
                airSpotPrefernce.setSummary(R.string.settings_enable_spotify_summary_no_hify);
                airSpotPrefernce.setEnabled(false);
                ((CheckBoxPreference) airSpotPrefernce).setChecked(false);
                // For this one install source a click handler is attached that opens the trial
                // package's store page.
                if (PlayerService.deviceType == InstallSource.Google) {
                    airSpotPrefernce.setOnPreferenceClickListener(this::openTrialMarket);
                }
                if (null != spotifyPreference) {
                    if (!DeviceUtils.isPackageInstalled("com.spotify.music", getActivity())) {
                        generalCategoryPreference.removePreference(spotifyPreference);
                    }
                }
            }
        }
    }

    /**
     * Runs after setupPreferences in onViewCreated, because these rows exist only once the XML has
     * been inflated.
     */
    public final void setupClickListeners() {
        findPreference("licenses").setOnPreferenceClickListener(this::showLicenses);
        findPreference("version").setOnPreferenceClickListener(this::showVersionDialog);
        findPreference("copyright").setOnPreferenceClickListener(this::openWebsite);
        findPreference("privacy").setOnPreferenceClickListener(this::openPrivacyPolicy);
        findPreference("resetConsentEU").setOnPreferenceClickListener(this::resetGdprConsent);
    }

    /**
     * Builds a dialog whose WebView loads the remote privacy page; openPrivacyPolicy shows it only
     * when no app can open that page.
     */
    public final AlertDialog createPrivacyDialog() {
        final WebView webView = new WebView(getActivity());
        webView.loadUrl("https://www.vendor.example/privacy_policy.html");

        return new AlertDialog
                .Builder(getActivity(), R.style.SettingsAlertDialogTheme)
                .setTitle(R.string.settings_privacy)
                .setView(webView)
                .setPositiveButton(android.R.string.ok, SettingsFragment::dismissPrivacy)
                .create();
    }

    /**
     * Same dialog layout as the privacy dialog, but the WebView loads a licenses page bundled in
     * the app's assets, so it needs no network.
     */
    public final AlertDialog createLicensesDialog() {
        final WebView webView = new WebView(getActivity());
        webView.loadUrl("file:///android_asset/licenses_plr.html");

        return new AlertDialog
                .Builder(getActivity(), R.style.SettingsAlertDialogTheme)
                .setTitle(R.string.settings_licenses)
                .setView(webView)
                .setPositiveButton(android.R.string.ok, SettingsFragment::dismissLicenses)
                .create();
    }
}
