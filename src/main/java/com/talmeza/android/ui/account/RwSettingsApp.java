/*
 * Shows the app-wide settings screen: an activity that hosts a preference fragment, whose
 * preferences come from the settings_app XML and are saved through RwPrefUtils. The fragment
 * listens to the app's shared preferences from onCreate to onDestroy. Any change made there,
 * whether from a checkbox or from a picker's callback, comes back through
 * onSharedPreferenceChanged. That method refreshes the matching summary or applies a side effect,
 * such as cancelling the route notification or toggling keep-screen-on on the home activity.
 * onResume redraws all three summaries again.
 */
package com.talmeza.android.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwColorPref;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.pickers.RwColorPicker;
import com.talmeza.android.ui.pickers.RwServiceTimePicker;
import com.talmeza.android.utils.RwImgUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.geo.RwGpsListener;

import java.util.Locale;

public class RwSettingsApp extends AppCompatActivity implements View.OnClickListener
{
	public static final String TAG = "RwSettingsApp";


	/**
	 * Starts the screen from the given activity without extras, so everything shown is read from
	 * stored preferences.
	 */
	static public void show(Activity activity)
	{
		Intent i = new Intent(activity, RwSettingsApp.class);
		activity.startActivity(i);
	}


	int _svcTime = 0;


	/**
	 * Kept as a public static nested class so the fragment manager can recreate it after a
	 * configuration change without an outer activity instance.
	 */
	public static class RwPrefFrag extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		/**
		 * Becomes true only at the end of onCreate, after every preference below has been looked
		 * up and wired.
		 */
		boolean isLoaded = false;

		/**
		 * These fields stay null until onCreate looks them up, which is why the summary setters
		 * check for null first.
		 */
		ListPreference _distUnit;
		CheckBoxPreference _betaOptOut;
		Preference prefSvcTime;

		CheckBoxPreference popNext;
		CheckBoxPreference moveCamera;
		RwColorPref prefColorSite;
		RwColorPref prefColorStop;
		
		/**
		 * A unit other than the two handled cases leaves the summary as it was.
		 */
		private void setDistUnit()
		{
			if (_distUnit != null)
			{
				RwConstants.RwDistUnits units = RwPrefUtils.getDistUnit();
				switch (units)
				{
					case Kilometers:
						_distUnit.setSummary(R.string.setting_default_unitsKM);
						break;

					case Miles:
						_distUnit.setSummary(R.string.setting_default_unitsMI);
						break;
				}
			}
		}

		private void setOptOutBeta()
		{
			if (_betaOptOut != null)
			{
				boolean value = RwPrefUtils.getSettingOptOutBeta();
				int strId = value ? R.string.settingOptOutBetaTrue : R.string.settingOptOutBetaFalse;
				
				String summary = RwApp.current.getString(strId);				
				_betaOptOut.setSummary(summary);
			}
		}
		
		/**
		 * The format runs in two passes. The first joins the label and the summary template, for
		 * example "Stop: %d min". The second fills in svcTime, giving "Stop: 5 min" for 5. So the
		 * template resource must hold exactly one placeholder that accepts an int, and any %
		 * inside the label would also be read by the second pass.
		 */
		private void setSvcTimeDesc()
		{
			if (prefSvcTime != null)
			{
				int svcTime = RwPrefUtils.getAppSvcTime();

				String umDesc = RwApp.current.getString(R.string.setting_default_duration_stop);
				String summary = String.format(Locale.getDefault(), "%s: %s", umDesc, RwApp.current.getString(R.string.setting_routeSvcTimeSummary));
				prefSvcTime.setSummary(String.format(Locale.getDefault(), summary, svcTime));
			}
		}


		/**
		 * Left empty because the preferences are added in onCreate via addPreferencesFromResource.
		 */
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// Registered on the app-wide preferences and removed in onDestroy, so changes saved by
			// the pickers below reach this fragment.
			RwApp.current.prefs.registerOnSharedPreferenceChangeListener(this);

			this.addPreferencesFromResource(R.xml.settings_app);

			// The keys must match those in settings_app. popNext, moveCamera, prefSvcTime and both
			// color preferences are dereferenced without a null check, so their keys must exist.
			_distUnit = (ListPreference)findPreference("com.talmeza.android.data.RwConstants.ROUTING_DistanceUnit");
			_betaOptOut = (CheckBoxPreference)findPreference("com.talmeza.android.data.RwConstants.USER_OptOutBeta");
			
			popNext = (CheckBoxPreference)findPreference("com.talmeza.android.data.RwConstants.USER_PopNextStop");
			moveCamera = (CheckBoxPreference)findPreference("com.talmeza.android.data.RwConstants.USER_MoveCameraCheckIn");

			// Copies the stored pop-next value into the move-camera checkbox, so the two boxes
			// tick and untick together.
			popNext.setOnPreferenceClickListener(pref -> {
				moveCamera.setChecked(RwPrefUtils.getPopNextStop());
				return true;
			});					
			
			prefSvcTime = getPreferenceScreen().findPreference("preference_svc_time");
			// Called here as well as in onResume, so the summary shows as soon as the preference
			// is found.
			setSvcTimeDesc();
			prefSvcTime.setOnPreferenceClickListener((Preference preference) -> {
				// The current value is passed as both picker values. A successful pick is only
				// saved, and the summary is then redrawn by the listener when that key changes, or
				// by onResume.
				int _svcTime = RwPrefUtils.getAppSvcTime();

				RwServiceTimePicker.show(getActivity(), false, true, _svcTime, _svcTime, new RwServiceTimePicker.OnComplete() {
					@Override
					public void onComplete(RwServiceTimePicker picker, boolean isSuccess) {
						if (isSuccess)
						{
							RwPrefUtils.setAppSvcTime(picker._svcTime);
						}
					}
				});

				return true;
			});


			prefColorStop = (RwColorPref)getPreferenceScreen().findPreference("color_preference_stop");
			// setImage is called again after each successful pick so the preference is refreshed
			// for the newly stored color.
			prefColorStop.setImage(RwConstants.RwDataScopes.Stop);
			
			prefColorStop.setOnPreferenceClickListener((Preference preference) -> {
				RwColorPicker.show(getActivity(), 0, new RwColorPicker.OnColorSelectedListener()
				{
					@Override
					public void onColorSelected(boolean isSuccess, int color)
					{
						if (isSuccess)
						{
							String hex = RwImgUtils.getColorHex(color);
							
							RwPrefUtils.setColorPrefStop(hex);
							prefColorStop.setImage(RwConstants.RwDataScopes.Stop);
						}
					}
				});

				return true;
			});


			prefColorSite = (RwColorPref)getPreferenceScreen().findPreference("color_preference_site");
			prefColorSite.setImage(RwConstants.RwDataScopes.Site);
			
			prefColorSite.setOnPreferenceClickListener((Preference preference) -> {
				// Same flow as the stop color: the color is converted to hex, saved, and the
				// preference refreshed.
				RwColorPicker.show(getActivity(), 0, (isSuccess, color) -> {
                    if (isSuccess)
                    {
                        String hex = RwImgUtils.getColorHex(color);

                        RwPrefUtils.setColorPrefSite(hex);
                        prefColorSite.setImage(RwConstants.RwDataScopes.Site);
                    }
                });

				return true;
			});
			
			isLoaded = true;
		}
		
		
		@Override
		public void onDestroy()
		{
			super.onDestroy();
			RwApp.current.prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		
		
		@Override
		public void onResume()
		{
			super.onResume();

			setSvcTimeDesc();
			setDistUnit();
			setOptOutBeta();
		}
		

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key)
		{
			if (key.equals("com.talmeza.android.data.RwConstants.USER_ShowRouteNotify"))
			{
				// Only turning the notification off acts here, by cancelling any shown
				// notification; turning it on changes nothing at once.
				if (!RwPrefUtils.getDisplayRouteNotify())
				{
					RwGpsListener.cancelNotification();
				}
			}

			// ETA sharing needs the Glympse app; open its store page if it is not installed
			if (key.equals("com.talmeza.android.data.RwConstants.ROUTING_EtaAppEnabled") && RwPrefUtils.getEtaIsEnabled())
			{
				Intent intent = new Intent("com.glympse.android.intent.CREATE");

				// A null result means no installed app handles the create action, so the store
				// page is opened instead.
				boolean doInstall = intent.resolveActivity(RwApp.current.getPackageManager()) == null;

				if (doInstall)
				{
					try
					{
						// The exception is swallowed so a device with no store app does not crash
						// the settings screen.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.glympse.android.glympse")));
					}
					catch (Exception err)
					{
					}
				}
			}
			if (key.equals("com.talmeza.android.data.RwConstants.ROUTING_DistanceUnit"))
			{
				setDistUnit();
			}
			if (key.equals("com.talmeza.android.data.RwConstants.ROUTING_AppSvcTime"))
			{
				setSvcTimeDesc();
			}
			if (key.equals("com.talmeza.android.data.RwConstants.USER_OptOutBeta"))
			{
				setOptOutBeta();
			}
			if (key.equals("com.talmeza.android.data.RwConstants.USER_StayAwakeMode"))
			{
				// The flag is set on the home activity's window, not this one, and is skipped when
				// no home instance is current.
				Activity _current = RwHome._current;
				if (_current != null)
				{
					if (RwPrefUtils.getStayAwakeMode())
					{
						_current.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					else
					{
						_current.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
			}
		}
	}

	
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		_svcTime = RwPrefUtils.getAppSvcTime();

        setContentView(R.layout.settings_frame);

		// The fragment is added only on a first start, because after recreation the fragment
		// manager restores it, and a second replace would build a fresh one.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction().replace(R.id.content, new RwPrefFrag()).commit();
		}

		btnHome = findViewById(R.id.btnHome);
		btnHome.setOnClickListener(this);
    }
	

	ImageButton btnHome;
	
	@Override
	public void onClick(View v)
	{
		// The home button just closes this screen; the settings are already saved as they change.
		if (v == btnHome)
		{
			RwSettingsApp.this.finish();
		}
	}	
}
