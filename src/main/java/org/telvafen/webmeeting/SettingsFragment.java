/*
 * Builds the settings screen from an XML preference resource and fills in its read-only summaries:
 * the stored user name, a fixed version text, and the active network with its Wi-Fi address. Input
 * to the name field is limited to letters, digits and spaces, and the help entry opens a web page
 * in a browser. onResume registers the fragment as a shared-preference listener and onPause
 * unregisters it, so the name summary follows edits only while the screen is in front. Both
 * setSummary helpers end in the same findPreference lookup; one of them first reads the stored
 * string for the key.
 */
package org.telvafen.webmeeting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onResume() {
        super.onResume();
        getView().setBackgroundColor(Color.BLACK);
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        // While registered, each change of the name key reaches onSharedPreferenceChanged, which
        // refreshes that summary.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        this.setSummary(sharedPreferences, this.getString(R.string.setting_name));
        this.setSummary(this.getString(R.string.setting_version), "Example WebMeeting 10.6.0.5");
        ConnectivityManager cm =  (ConnectivityManager) this.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active; otherwise the summary is the
        // network's extra info followed by the Wi-Fi address in parentheses.
        this.setSummary(this.getString(R.string.setting_network), ni == null ? "No network" : ni.getExtraInfo() + " " + this.getWifiIpAddress());

        EditTextPreference editTextPreference = (EditTextPreference) this.findPreference(this.getString(R.string.setting_name));
        // Returning null tells the edit field to keep the typed text as is; returning text
        // replaces it, so pasting "a-b c!" yields "ab c".
        InputFilter filter = new InputFilter() { //only letters, digits and space
            public CharSequence filter(CharSequence source, int start,int end, Spanned dest, int dstart, int dend) {
                // Capacity equals the input length, which the kept characters never exceed.
                StringBuilder result = new StringBuilder(end-start);
                boolean correct = true;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (c == ' ' || Character.isDigit(c) || Character.isLetter(c)) {
                        result.append(c);
                    } else {
                        correct = false;
                    }
                }
                if (correct){ //no filtering
                    return null;
                }
                // Styled input gets a Spannable result, so its spans are carried over to the
                // filtered text, cut to its length.
                if( source instanceof Spanned) {
                    SpannableString sp = new SpannableString(result);
                    TextUtils.copySpansFrom((Spanned) source, start, start + result.length(), null, sp, 0);
                    return sp;
                }
                else {
                    return result;
                }
            }
        };
        // setFilters replaces every filter the edit field had before, so this filter is the only
        // one applied.
        editTextPreference.getEditText().setFilters(new InputFilter[] {filter});

        Preference prefHelp = this.findPreference(this.getString(R.string.setting_help));
        prefHelp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            //open the online user manual
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://help.example/user-manual/webmeeting/"));
                SettingsFragment.this.startActivity(i);
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so no change callbacks arrive while the screen
        // is paused.
        this.getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * The key must name a preference in the settings resource, since pref is used without a null
     * check.
     */
    private void setSummary(String prefKey, String text) {
        Preference pref = this.findPreference(prefKey);
        pref.setSummary(text);
    }

    private void setSummary(SharedPreferences sharedPreferences, String prefKey) {
        // A name that was never stored shows an empty summary.
        this.setSummary(prefKey, sharedPreferences.getString(prefKey, ""));
    }

    private final String getWifiIpAddress() {
        WifiManager wifiManager = (WifiManager) this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The address arrives as an int with the first octet in the low byte, so 0x0501A8C0
        // becomes 192.168.1.5.
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        // first octet is stored in the lowest byte
        String ipAddressString = (ipAddress >> 0 & 0xff) + "." + (ipAddress >> 8 & 0xff) + "."
                + (ipAddress >> 16 & 0xff) + "." + (ipAddress >> 24 & 0xff);
        return "(" + ipAddressString + ")";
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the name setting has a summary that follows the stored value; other keys are
        // ignored.
        if (key.equals(this.getString(R.string.setting_name))) {
            this.setSummary(sharedPreferences, key);
        }
    }
}
