/*
 * Shows the search settings screen, an activity that hosts a preference fragment and a home
 * button. The fragment listens for shared preference changes from the time it is created until it
 * is destroyed, and refreshes the keyboard and search mode summaries when it resumes or when their
 * keys change. Turning contact search on makes the fragment ask for READ_CONTACTS with request
 * code 1. The activity receives the answer and, on denial, turns the preference and its checkbox
 * back off. At creation the fragment also drops a stored contact search setting if the permission
 * is no longer held.
 */
package com.talmeza.android.ui.account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwPrefUtils;

public class RwSettingsSearch
        extends AppCompatActivity
        implements OnClickListener {
    public static final String TAG = "RwSettingsSearch";
    ImageButton btnHome;
    PrefFrag frag;

    /**
     * Starts this screen from any activity, so callers need no intent of their own.
     */
    public static void show(Activity _this) {
        _this.startActivity(new Intent(_this, RwSettingsSearch.class));
    }

    @Override
    public void onClick(View view) {
        // Any other view that uses this listener is ignored; only the home button closes the
        // screen.
        if (view == btnHome) finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_frame);
        // The fragment is kept in a field so that the permission result can reach its contacts
        // checkbox later.
        frag = new PrefFrag();
        getFragmentManager().beginTransaction().replace(R.id.content, frag)
                .commit();
        btnHome = (ImageButton) findViewById(R.id.btnHome);
        ((TextView) findViewById(R.id.txtSettingsTitle))
                .setText(R.string.settings_Search);
        btnHome.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Code 1 is the request code that the fragment passes to checkPermission when contact
        // search is switched on. Any other code falls through without effect.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // permission denied: turn contact search off
                    RwApp.current.setPref("com.talmeza.android.data.RwConstants.SEARCH_SearchContacts", false);
                    // The stored preference is turned off first, then the checkbox, so the screen
                    // matches the saved value.
                    frag.chkSearchContacts.setChecked(false);
                }
                break;
        }
    }

    /**
     * Keeps the preference views it looks up by key, and updates their summaries or permission
     * state as the stored values change.
     */
    public static class PrefFrag
            extends PreferenceFragment
            implements OnSharedPreferenceChangeListener {
        ListPreference _keyboardMode;
        ListPreference _searchMode;
        CheckBoxPreference chkSearchWeb;
        CheckBoxPreference chkSearchSites;
        CheckBoxPreference chkSearchContacts;

        /**
         * The keyboard mode summary is reset to an empty string, whatever mode is stored.
         */
        private void setKeyboardMode() {
            if (null != _keyboardMode) {
                _keyboardMode
                        .setSummary("");
            }
        }

        /**
         * Turns the stored search mode into a display name. For example, a stored "contacts" shows
         * array_searchContacts. A value other than the three listed leaves the summary empty.
         */
        private void setSearchMode() {
            if (null != _searchMode) {
                String modeName = "";
                String search = RwPrefUtils.getSearchMode();
                switch (search) {
                    case "sites":
                        modeName = getString(R.string.array_searchSites);
                        break;
                    case "contacts":
                        modeName = getString(R.string.array_searchContacts);
                        break;
                    case "google":
                        modeName = getString(R.string.array_searchGoogle);
                        break;
                }
                _searchMode
                        .setSummary(modeName);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The listener is registered before the preferences are inflated, and it is removed
            // again in onDestroy.
            RwApp.current.prefs
                    .registerOnSharedPreferenceChangeListener(this);
            addPreferencesFromResource(R.xml.settings_search);
            _keyboardMode = (ListPreference) findPreference("com.talmeza.android.data.RwConstants.SEARCH_KeyboardMode");
            _searchMode = (ListPreference) findPreference("com.talmeza.android.data.RwConstants.SEARCH_Mode");
            chkSearchWeb = (CheckBoxPreference) findPreference("com.talmeza.android.data.RwConstants.SEARCH_SearchWeb");
            chkSearchSites = (CheckBoxPreference) findPreference("com.talmeza.android.data.RwConstants.SEARCH_SearchLocations");
            chkSearchContacts = (CheckBoxPreference) findPreference("com.talmeza.android.data.RwConstants.SEARCH_SearchContacts");
            // check to see if the permission is still granted
            if (RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.SEARCH_SearchContacts", false)) {
                // This only runs when contact search is stored as on. A revoked permission gives
                // false, which resets both the stored value and the checkbox; a granted one keeps
                // them on.
                boolean isGranted = RwAppUtils.hasPermission(Manifest.permission.READ_CONTACTS);
                RwApp.current.setPref("com.talmeza.android.data.RwConstants.SEARCH_SearchContacts", isGranted);
                chkSearchContacts.setChecked(isGranted);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            RwApp.current.prefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Summaries are refreshed on every resume, because values may have changed while the
            // screen was hidden.
            setKeyboardMode();
            setSearchMode();
        }


        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("com.talmeza.android.data.RwConstants.SEARCH_Mode"))
                setSearchMode();
            if (key.equals("com.talmeza.android.data.RwConstants.SEARCH_KeyboardMode"))
                setKeyboardMode();
            // Only a change to true starts a permission request. Turning the option off, including
            // when a denial does so, asks for nothing.
            if (key.equals("com.talmeza.android.data.RwConstants.SEARCH_SearchContacts")) {
                boolean checked = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.SEARCH_SearchContacts", false);
                if (checked) {
                    // request contacts permission
                    String rationale = getString(R.string.permExplainContact);
                    // Request code 1 links this call to the activity's onRequestPermissionsResult,
                    // which undoes the setting if permission is refused.
                    RwAppUtils.checkPermission(this.getActivity(), Manifest.permission.READ_CONTACTS, 1, rationale);
                }
            }
        }
    }
}
