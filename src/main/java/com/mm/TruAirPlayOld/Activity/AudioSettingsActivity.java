/*
 * Main settings screen for the audio receiver. onCreate first hands the application context to
 * AudioData.setSp, then checks whether the licence id was bought, inflates main_settings and wires
 * the entries through initiateSettings. When the licence is bought or the trial is still running,
 * it shows the help dialog and starts the Bonjour and AirTune services; an expired trial gets a
 * purchase dialog and a notification instead. The "status" string in shared preferences carries
 * playback state to the screen: getStatus reads it, and prefListener refreshes the summary while
 * registered between onResume and onPause. The context field, set in downloadPreference and
 * startAudioService, is what the exit and feedback listeners use.
 */
package com.mm.TruAirPlayOld.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;

import com.jenzz.materialpreference.CheckBoxPreference;
import com.mm.TruAirPlay.AirPlayLib.audio.AudioOutputQueue;
import com.mm.TruAirPlay.Audio.R;
import com.mm.TruAirPlay.Service.AirTuneService;
import com.mm.TruAirPlay.Service.BonjourService;
import com.mm.TruAirPlay.Utility.LicensingService;
import com.mm.TruAirPlayOld.Audio.Data.AudioData;
import com.mm.TruAirPlayOld.AudiosTrial.Debug.DebugUtil;
import com.mm.TruAirPlayOld.Utility;

import java.io.IOException;

/**
 * Class handling main activity for audio player
 */
public class AudioSettingsActivity extends PreferenceActivity {

    /**
     * Store page opened by the feedback preference and by the Rate Now button of
     * showFeedbackDialog.
     */
    public final String appLink = "market://details?id="
            + "com.mm.TruAirPlay.audio.lite&raopRtpDecodeHandler=apps";

    public final String appLink_amazon = "amzn://apps/android?s="
            + "com.mm.TruAirPlay.audio.lite";

    /**
     * Opened by the remote-control entry when isAppInstalled finds no package named by
     * TruAirPlayUri.
     */
    private final String TruAirPlayLink = "market://details?id="
            + "com.mm.truremote.lite&raopRtpDecodeHandler=apps";

    private final String TruAirPlayLink_amazon = "amzn://apps/android?s="
            + "com.mm.TruAirPlayRemote.amzn";

    /**
     * Package name that isAppInstalled checks and getLaunchIntentForPackage launches.
     */
    private final String TruAirPlayUri = "com.mm.truremote.lite";

    /**
     * Application context; downloadPreference assigns it on every initiateSettings call, so the
     * exit and feedback listeners, which run later, find it set.
     */
    private Context context = null;
    /**
     * audioServiceIntent is built by startAudioService and rebuilt by the exit listener before
     * stopping the service; feedbackIntent is built once by feedbackPreference and reused on each
     * click.
     */
    private Intent audioServiceIntent = null, feedbackIntent = null;
    /**
     * Built lazily by onSharedPreferenceChange, which initiateSettings calls only while the trial
     * runs or after the licence is bought, so on the expired and unpaid path it stays null.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = null;

    /**
     * Kept so anonymous listeners can pass the activity to startInAppBilling; inside them, this is
     * the listener.
     */
    Activity self = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception thrown by the setup below is printed and the activity finishes.
        try {
            // Runs before every later step that calls AudioData.getSp, such as showFirstHelp and
            // getStatus.
            AudioData.setSp(getApplicationContext());

            /*
             * Full Version is purchased, Hand off to the loader
             */
            if (LicensingService.getInstance().isLicensePurchased("com.mm.truairplay.audio.licence",
                    getApplicationContext())) {
                AudioData.setApplicationName(getApplicationContext()
                        .getPackageName());
                DebugUtil.setDebug(this);
                // initiateSettings looks up entries such as status, version and download by key,
                // and those exist only once this XML is inflated.
                addPreferencesFromResource(R.xml.main_settings);
                initiateSettings();
                showFirstHelp();
                // Services start only after the help dialog is queued; on the expired trial path
                // below, neither happens.
                startAudioService();

            } else {
                // Unlicensed path: the trial start is recorded before the expiry check; an
                // IOException is printed and setup goes on.
                try {
                    LicensingService.getInstance()
                            .saveStartTimeStamp(getApplicationContext());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                AudioData.setApplicationName(getApplicationContext()
                        .getPackageName());
                DebugUtil.setDebug(this);
                addPreferencesFromResource(R.xml.main_settings);
                initiateSettings();
                try {
                    // Expired: purchase dialog plus notification and no services. Still in trial:
                    // the same help and service start as the licensed path.
                    if (LicensingService.getInstance()
                            .isTrialExpired(getApplicationContext())) {
                        // if you are here, then you are using Trial version &
                        // trial period has expired
                        trialExpired(getApplicationContext(), this);
                        LicensingService.getInstance()
                                .notifyTrialExpired(getApplicationContext());
                    } else {
                        showFirstHelp();
                        startAudioService();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reached only after an exception above, closing the screen.
            finish();
        }

    }

    private void startAudioService() {
        // Starting Service
        context = getApplicationContext();
        // getMacAddr returns null until setAppContext has run, so this call must come before the
        // address extra is filled.
        Utility.setAppContext(context);
        audioServiceIntent = new Intent(context, AirTuneService.class);
        audioServiceIntent.putExtra("address", Utility.getMacAddr());
        // Both services start only when AirTuneService reports it is not running, so recreating
        // the activity does not start them a second time.
        if (!AirTuneService.isAirTuneServiceRunning()) {
            context.startService(new Intent(context, BonjourService.class));
            context.startService(audioServiceIntent);
        }
    }

    /**
     * Function to show that trial period is expired
     * 
     * @param None
     * @return None
     */
    private void trialExpired(final Context context,final Activity self) {

        // The builder takes the activity, since a dialog needs a window; the context parameter
        // only supplies strings and is passed on to startInAppBilling. No negative button is set,
        // and show is called right away.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(
                context.getString(R.string.TruAirPlay_Audio_Trial_Expired));
        builder.setIcon(R.drawable.market);
        builder.setMessage(
                context.getString(R.string.download_TruAirPlay_Audio_License_from_Android_Market));
        // What To Show in DialogBox When Our App Is Expired
        builder.setPositiveButton(
                context.getString(R.string.Get_from_Market),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        // Passes true as the last argument, where the download preference passes
                        // false; the purchase itself is handled inside LicensingService.
                        LicensingService.getInstance().startInAppBilling(context, self,
                                "purchase_license", true);
                    }
                }).show();
    }

    /**
     * The first launch shows help, clears "firststart" and stores the versionCode (say 12). Later
     * launches show it only when versionCode rises above 12.
     */
    private void showFirstHelp() {
        SharedPreferences sp = AudioData.getSp();

        // Set Check Point For First Launch
        if (sp.getBoolean("firststart", true)) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("firststart", false);
            try {
                // If the package lookup fails, no version is stored, so the next launch reads the
                // default 0 and, with any positive versionCode, shows help once more.
                ed.putLong("lastRunVersionCode", getPackageManager().getPackageInfo(getPackageName(),
                        PackageManager.GET_META_DATA).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
            }
            ed.commit();
            Utility.displayHelpDialog(this);
        }
        // Set Check Point For update help dialog
        else {
            PackageInfo pInfo;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(),
                        PackageManager.GET_META_DATA);

                // A missing value reads as 0, which counts as older than any installed version.
                long lastRunVersionCode = sp.getLong("lastRunVersionCode", 0);

                // An equal code, or a lower one after a downgrade, shows nothing and leaves the
                // stored value as it is.
                if (lastRunVersionCode < pInfo.versionCode) {

                    // Runs once after the app was updated to a newer version
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putLong("lastRunVersionCode", pInfo.versionCode);
                    ed.commit();
                    Utility.displayHelpDialog(this);
                }

            } catch (PackageManager.NameNotFoundException e) {
                Log.e("TAG", "Error reading versionCode");
                e.printStackTrace();
            }

        }
    }

    /**
     * downloadPreference runs first on every call and sets the context field the exit listener
     * needs. A licence bought after trial expiry gets the same status, version and listener setup
     * as a running trial; expired and unpaid gets the expired summary and no status listener. The
     * entries after the branch are wired on every path, and the download entry is removed last for
     * licence holders.
     */
    private void initiateSettings() {

        // initializing download preference
        downloadPreference();

        if (!LicensingService.getInstance().isTrialExpired(
                getApplicationContext())) { // If trial date is not expired

            // and if transmitter is not playing, setting label status to idle
            if (Utility.getAudioServer() == null) {
                // No audio server means no session: the summary reads idle, and the stored status
                // becomes the idle text, because an empty server argument makes
                // setConnectionIpForSharedPreference store client plus active, here idle plus an
                // empty string.
                findPreference("status").setSummary(R.string.idle);

                // setting the connection information in preferences
                Utility.setConnectionIpForSharedPreference("",
                        getApplicationContext().getString(R.string.idle),
                        "");
            }
            // setting the current transmitter playback status
            else {
                // During a session, the summary shows whatever status string was last stored.
                findPreference("status").setSummary(getStatus());
            }

            // setting app version in version preference
            findPreference("version")
                    .setSummary(AudioData.getVersion(getApplicationContext()));

            // whenever any shared preference is changed, this method will
            // listen and change it's value
            onSharedPreferenceChange();

        } else {

            if (LicensingService.getInstance().isLicensePurchased(
                    "com.mm.truairplay.audio.licence",
                    getApplicationContext())) {

                // and if transmitter is not playing, setting label status to
                // idle
                if (Utility.getAudioServer() == null) {
                    findPreference("status").setSummary(R.string.idle);
                    // setting the connection information in preferences
                    Utility.setConnectionIpForSharedPreference("",
                            getApplicationContext().getString(R.string.idle),
                            "");
                } else {
                    findPreference("status").setSummary(getStatus());
                }
                // setting app version in version preference
                findPreference("version").setSummary(
                        AudioData.getVersion(getApplicationContext()));

                // whenever any shared preference is changed, this method will
                // listen and change it's value
                onSharedPreferenceChange();

            } else {
                // setting status preference
                findPreference("status").setSummary(R.string.expired);

                // setting version preference
                findPreference("version").setSummary(
                        AudioData.getVersion(getApplicationContext()));
            }
        }

        // setting mute preferences. when this option is check, audio will not
        // reach to AirPlay client
        mutePreference();

        // setting feedback preference
        feedbackPreference();

        // to exit from the app
        exitPreference();

        // to display help dialog
        howtousePreference();

        // to start remote control client. If client is not installed, then user
        // will be redirected to Android market
        remoteControl();

        // to load the help menu in webview
        help();

        // to load advanced menu
        advanced();

        // removing the download preference
        if (LicensingService.getInstance().isLicensePurchased("com.mm.truairplay.audio.licence",
                getApplicationContext())) {
            // Licence holders lose the download entry; it is removed after downloadPreference has
            // already wired it, so that call never meets a missing key.
            PreferenceCategory generalPref = (PreferenceCategory) findPreference("General_Pref");
            generalPref.removePreference(findPreference("download"));
        }

    }

    /**
     * Opens the advanced settings screen when the "advanced" preference is
     * clicked
     * 
     * @param None
     * @return None
     */
    private void advanced() {
        Preference.OnPreferenceClickListener prefListenerAdvanced = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens AudioAdvancedSettingsActivity; returning true marks the click as handled.
                Intent advIntent = new Intent(getApplicationContext(),
                        AudioAdvancedSettingsActivity.class);
                startActivity(advIntent);
                return true;
            }
        };

        findPreference("advanced").setOnPreferenceClickListener(
                prefListenerAdvanced);

    }

    private void help() {
        Preference.OnPreferenceClickListener prefListenerAbout = new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The about entry opens WebViewActivity, which shows the bundled help page.
                Intent advIntent = new Intent(
                        getApplicationContext(),
                        WebViewActivity.class);
                startActivity(advIntent);
                return true;
            }
        };
        findPreference("about").setOnPreferenceClickListener(
                prefListenerAbout);
    }

    private void remoteControl() {
        Preference.OnPreferenceClickListener prefListener1 = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Installed: launch the remote-control app. Not installed: open its store page,
                // with FLAG_ACTIVITY_NEW_TASK set on the view intent.
                if (isAppInstalled(TruAirPlayUri,
                        getApplicationContext())) {
                    // start the remote control app
                    Intent launchIntent = getPackageManager()
                            .getLaunchIntentForPackage(TruAirPlayUri);
                    startActivity(launchIntent);

                } else {
                    Intent feedbackIntent = new Intent(Intent.ACTION_VIEW);
                    feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    feedbackIntent.setData(Uri.parse(TruAirPlayLink));
                    startActivity(feedbackIntent);
                }
                return true;
            }
        };
        findPreference("iremote").setOnPreferenceClickListener(
                prefListener1);

    }

    // checking whether the given app is installed or not
    private static boolean isAppInstalled(String appUri, Context c) {
        // getPackageInfo throws NameNotFoundException for an absent package; the exception is
        // caught and contains stays false.
        PackageManager pm = c.getPackageManager();
        boolean contains = false;

        try {
            PackageInfo info = pm.getPackageInfo(appUri,
                    PackageManager.GET_ACTIVITIES);

            if (info != null) {
                contains = true;
            }

        } catch (PackageManager.NameNotFoundException e) {
        }

        return contains;
    }

    private void howtousePreference() {
        Preference.OnPreferenceClickListener prefListenerHowTo = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(
                    Preference preference) {
                // AudioSettingsActivity.this is passed because inside the listener this would be
                // the listener, and the dialog needs the activity.
                Utility.displayHelpDialog(AudioSettingsActivity.this);
                return true;
            }
        };
        findPreference("how_to_use")
                .setOnPreferenceClickListener(prefListenerHowTo);
    }

    private void onSharedPreferenceChange() {

        // Builds the listener at most once per activity instance; registering it is left to
        // onResume.
        if (prefListener == null) {
            prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(
                        SharedPreferences sharedPreferences, String key) {
                    // Only changes to the status key refresh the summary; other keys are ignored.
                    if (key.equals("status")) {
                        findPreference("status")
                                .setSummary(getStatus());
                    }
                }
            };
        }
    }

    private void exitPreference() {
        Preference.OnPreferenceClickListener prefListener1 = new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                /**
                 * WiFi status will change to previous state.
                 */
                Utility.wiFiSleepStatus(false);

                // First the Wi-Fi sleep policy is put back, which writes only if an earlier
                // wiFiSleepStatus(true) saved a value other than never. Expired and unpaid: the
                // notification with id R.string.advtrise_name is cancelled and the expired notice
                // is posted, and no service is stopped here. Otherwise both services are stopped
                // and AudioData.setShouldRun(false) is called.
                if (LicensingService.getInstance().isTrialExpired(getApplicationContext())
                        && !LicensingService.getInstance().isLicensePurchased(
                                "com.mm.truairplay.audio.licence",
                                getApplicationContext())) {

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(R.string.advtrise_name);

                    LicensingService.getInstance()
                            .notifyTrialExpired(getApplicationContext());

                } else {
                    // kill service when exit button is clicked and trial period is
                    // not expired
                    audioServiceIntent = new Intent(context,
                            AirTuneService.class);
                    context.stopService(new Intent(context, BonjourService.class));
                    // context is always set by downloadPreference, which runs in initiateSettings
                    // before this listener exists, even if the service was never started.
                    context.stopService(audioServiceIntent);
                    AudioData.setShouldRun(false);
                }

                // Either way the task moves to the background rather than finishing. After that,
                // the process is killed unless Utility.isMainServiceStarted is true, in which case
                // stopService is called with audioServiceIntent.
                if (!AudioData.getSp().getBoolean("feedbackDone", false))
                    moveTaskToBack(true);
                else
                    moveTaskToBack(true); // will hide the application when press
                                                            // exit

                if (Utility.isMainServiceStarted)
                    context.stopService(audioServiceIntent);
                else
                    android.os.Process.killProcess(android.os.Process.myPid());
                return true;
            }
        };

        findPreference("exit_app").setOnPreferenceClickListener(
                prefListener1);
    }

    /**
     * code decides what follows either button: "BackButton" moves the task to the background, and
     * any other value finishes the activity. Only Rate Now opens the store page and sets
     * feedbackDone, which the exit and back handlers read.
     */
    protected void showFeedbackDialog(final String code) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Rate us *****");
        builder.setMessage("Please rate us if you like the app");

        builder.setNegativeButton("Rate Now",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent feedbackIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(appLink));
                        feedbackIntent
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(feedbackIntent);

                        SharedPreferences.Editor ed = AudioData.getSp().edit();
                        // Set as soon as the store page is opened, whatever the user does there.
                        ed.putBoolean("feedbackDone", true);
                        ed.commit();

                        if (code.contentEquals("BackButton"))
                            moveTaskToBack(true);
                        else
                            finish();
                    }
                });
        builder.setPositiveButton("Later",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (code.contentEquals("BackButton")) {
                            moveTaskToBack(true);
                        } else
                            finish();
                    }
                });

        // Shown once both buttons are set; AlertDialog closes itself when either button is
        // pressed.
        builder.show();

    }

    private void downloadPreference() {
        // Assigned here on every initiateSettings call; the exit and feedback listeners depend on
        // it.
        context = getApplicationContext();
        Preference downloadPref = findPreference("download");

        // The summary is the remaining trial time as text from LicensingService; onResume and
        // onPause refresh it for unlicensed users.
        downloadPref.setSummary(
                LicensingService.getInstance().timeRemaining(getApplicationContext()));

        Preference.OnPreferenceClickListener downloadListener = new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Passes false as the last argument, unlike the expiry dialog, which passes true.
                LicensingService.getInstance().startInAppBilling(context, self,
                        "purchase_license", false);
                return true;
            }

        };

        downloadPref.setOnPreferenceClickListener(downloadListener);
    }

    private void mutePreference() {
        final CheckBoxPreference mutePref = (CheckBoxPreference) findPreference("mute");

        Preference.OnPreferenceClickListener muteListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // With no session, the click only changes the stored checkbox; with one, the
                // current checked state is sent to the audio queue as mute or unmute.
                AudioOutputQueue server = Utility.getAudioServer();
                if (server != null) {
                    if (mutePref.isChecked())
                        server.mute();
                    else
                        server.unmute();
                }
                return true;
            }
        };
        mutePref.setOnPreferenceClickListener(muteListener);
    }

    private void feedbackPreference() {
        // Built once and reused; FLAG_ACTIVITY_NEW_TASK is needed because the listener starts it
        // through the application context rather than the activity.
        feedbackIntent = new Intent(Intent.ACTION_VIEW);
        feedbackIntent.setData(Uri.parse(appLink));
        feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Preference.OnPreferenceClickListener prefListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                context.startActivity(feedbackIntent);
                return true;
            }
        };
        findPreference("feedback").setOnPreferenceClickListener(
                prefListener);
    }

    /**
     * Reads the stored value of the mute checkbox, false when it was never set.
     */
    public static boolean mute() {
        return AudioData.getSp().getBoolean("mute", false);
    }

    public static String getStatus() {
        // Empty string until something writes the status key, for example initiateSettings when
        // there is no audio server.
        return AudioData.getSp().getString("status", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so status changes update the screen only while it
        // is in the foreground.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(prefListener);
        // Unlicensed: refresh the remaining-time summary. Licensed: when shouldLaunch returns
        // false, the expired dialog and notification are shown again.
        if (!LicensingService.getInstance().isLicensePurchased(
                "com.mm.truairplay.audio.licence",
                getApplicationContext())) {

            findPreference("download").setSummary(
                    LicensingService.getInstance().timeRemaining(getApplicationContext()));
        } else {
            if (!LicensingService.getInstance()
                    .shouldLaunch(getApplicationContext(),
                            "com.mm.truairplay.audio.licence")) {
                trialExpired(getApplicationContext(), this);
                LicensingService.getInstance()
                        .notifyTrialExpired(getApplicationContext());
            } 
        }
        // Re-read on resume because status changes made while paused were not heard by the
        // listener.
        findPreference("status").setSummary(getStatus());
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(prefListener);
        // Unlicensed users get the remaining-time text refreshed once more as the screen pauses.
        if (!LicensingService.getInstance().isLicensePurchased(
                "com.mm.truairplay.audio.licence",
                getApplicationContext())) {

            findPreference("download").setSummary(
                    LicensingService.getInstance().timeRemaining(getApplicationContext()));
        }
    }

    @Override
    public void onBackPressed() {

        // Back never finishes the activity: the task moves to the background whatever feedbackDone
        // holds, after the expired notice is posted for an expired unpaid trial.
        SharedPreferences sp = AudioData.getSp();

        if (LicensingService.getInstance().isTrialExpired(getApplicationContext())
                && !LicensingService.getInstance().isLicensePurchased(
                        "com.mm.truairplay.audio.licence",
                        getApplicationContext()))
            LicensingService.getInstance().notifyTrialExpired(getApplicationContext());
        if (!sp.getBoolean("feedbackDone", false))
            moveTaskToBack(true);
        else {

            moveTaskToBack(true);
        }

    }

    /**
     * Function to handle request on Activity Results. It passes the result on
     * to the in-app billing helper.
     * 
     * @param int requestCode - ID of request to the corresponding Activity
     * @param int resultCode - corresponding result code
     * @param Intent data - data object holding some information
     * @return None
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result is logged first, whatever its requestCode.
        Log.d("TruAirPlay", "onActivityResult(" + requestCode + ","
                + resultCode + "," + data);

        try {
            // Billing results are forwarded to LicensingService.getInstance(); any exception is only logged.
            if (LicensingService.getInstance().receivedActivityResult(requestCode,
                    resultCode, data)) {
                // Logged only when receivedActivityResult returns true; other results get no
                // further handling here.
                Log.d("TruAirPlay", "onActivityResult handled by IABUtil.");
            }
        } catch (Exception e) {
            Log.d("TruAirPlay", "Exception - " + e.toString());
        }

    }
}
