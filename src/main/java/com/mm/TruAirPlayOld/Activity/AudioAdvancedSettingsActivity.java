package com.mm.TruAirPlayOld.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.mm.TruAirPlay.Audio.R;
import com.mm.TruAirPlayOld.Audio.Data.AudioData;

/**
 * Class handling advanced settings for audio player
 */
public class AudioAdvancedSettingsActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findPreference only finds entries after the XML is inflated, so initiateSettings must
        // come after this.
        addPreferencesFromResource(R.xml.advanced_settings);
        initiateSettings();
    }

    /**
     * Function to get mute on phone call option's current value
     * 
     * @param None
     * @return muteOnPhoneCall
     */
    public static boolean muteOnPhoneCall() {
        // Defaults to true when the user has never changed the option.
        return AudioData.getSp().getBoolean("mute_on_phone_call", true);
    }

    /**
     * Function to get start on boot option's current value
     * 
     * @param None
     * @return getStartOnBoot to get start on boot option's current value
     */
    public static boolean getStartOnBoot() {
        return AudioData.getSp().getBoolean("start_on_boot", true);
    }

    /**
     * Function to get keep screen ON option's current value
     * 
     * @param None
     * @return keepScreenOn to get keep screen ON option's current value
     */
    public static boolean keepScreenOn() {
        return AudioData.getSp().getBoolean("keep_screen_on", true);
    }

    /**
     * Function to get advertised name
     * 
     * @param None
     * @return s advertised name
     */
    public static String getAdvertisedName() {
        String s = AudioData.getSp().getString("network_name", "");
        // An empty stored name falls back to the built-in advertised name.
        if (s == null || s.isEmpty())
            return AudioData.getAdvertisedName();
        else
            return s;

    }

    /**
     * Function to set advertised name
     * 
     * @param s advertised name
     * @return None
     */
    public static void setAdvertisedName(String s) {
        SharedPreferences.Editor ed = AudioData.getSp().edit();
        if (s != null || s != "") {
            ed.putString("network_name", s);
            ed.commit();
        }
    }

    /**
     * Function to initiate all settings
     * 
     * @param None
     * @return None
     */
    public void initiateSettings() {
        final EditTextPreference advName = (EditTextPreference) findPreference("network_name");
        advName.setSummary(getAdvertisedName());
        advName.setDialogTitle(R.string.network_name);
        // Filling the dialog with the effective name lets an empty stored value show the fallback
        // instead of a blank field.
        advName.setText(getAdvertisedName());
        advName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Summary and stored value are both updated here. Returning true also lets the
                // preference save the new text itself.
                advName.setSummary(newValue.toString());
                setAdvertisedName(newValue.toString());
                return true;
            }
        });
    }
}
