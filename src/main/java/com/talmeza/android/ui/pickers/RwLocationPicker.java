/*
 * Lets the user choose a map position by panning a Google map, and the camera centre is the chosen
 * point. One of the two show methods starts it and puts pending lat/lng, and optionally a site,
 * into the intent; setState restores these from saved state or from that intent. onResume asks for
 * the map asynchronously, onMapReady configures it and centres it on the pending point, and every
 * camera move updates the coordinate label and pendLat/pendLng. Confirming either writes the
 * camera centre into the site and persists it, or, with no site, returns the pending coordinates
 * as the activity result.
 */
package com.talmeza.android.ui.pickers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwTextUtils;

public class RwLocationPicker extends AppCompatActivity
		implements
		OnMapReadyCallback,
		View.OnClickListener,
		GoogleMap.OnCameraMoveListener
{
	/**
	 * The lat/lng keys are used for the incoming extras and again for the result extras, so a
	 * caller reads the result back with these same constants.
	 */
	public static final String EXTRA_SITE = "site";
	public static final String EXTRA_FOR_RESULT_PENDING_LAT = "pendLat";
	public static final String EXTRA_FOR_RESULT_PENDING_LNG = "pendLng";
	private static final String STATE_SITE = "site";
	private static final String STATE_PENDING_LAT = "pendLat";
	private static final String STATE_PENDING_LNG = "pendLng";
	static final String TAG = "RwLocationPicker";
	
	MapFragment _mapFrag;
	GoogleMap _gmap;
	/**
	 * When set, the picked point is written into this site rather than being returned as a result.
	 */
	RwSite _site; // optional
	Toolbar toolbar = null;

	//UI Widgets
	Button _btnLocatorComplete;
	TextView _lblCoords;

	// results
	double pendLat = 0d, pendLng = 0d;


	// should go into utils
	private String getCoordText(double lat, double lng)
	{
		// Both coordinates must be nonzero to count as known, so (0, 45) still shows the
		// geoLocationUnknown text.
		String coordStr = getString(R.string.geoLocationUnknown);

		if (lat != 0d && lng != 0d)
		{
			coordStr = RwTextUtils.formatCoords(lat, lng);
		}

		return coordStr;
	}


	private void saveLocation()
	{
		// Without a ready map there is no camera position to read, so nothing is saved and the
		// site keeps its old coordinates.
		if (_gmap == null) return;
		CameraPosition cam = _gmap.getCameraPosition();
		if (_site != null)
		{
			// Reads the camera centre directly rather than pendLat/pendLng.
			_site._latitude = cam.target.latitude;
			_site._longitude = cam.target.longitude;
			_site.updateLocal(RwTxn.getTxnNotifyAndSync());
		}
	}
	
	
	private void setState(Bundle bundle)
	{
		// Saved state takes precedence over the intent, so after recreation the map starts at the
		// last panned position instead of the launch position; keys missing from the bundle read
		// as 0, which configMap treats as no position.
		if (bundle != null)
		{
			_site = bundle.getParcelable(STATE_SITE);
			pendLat = bundle.getDouble(STATE_PENDING_LAT);
			pendLng = bundle.getDouble(STATE_PENDING_LNG);
		}
		else
		{
			Intent extras = getIntent();
			if (extras != null)
			{
				_site = extras.getParcelableExtra(EXTRA_SITE);
				pendLat = extras.getDoubleExtra(EXTRA_FOR_RESULT_PENDING_LAT, 0d);
				pendLng = extras.getDoubleExtra(EXTRA_FOR_RESULT_PENDING_LNG, 0d);
			}
		}
	}
	
	
	/**
	 * Starts the picker without a site, to pick a lat/lng that is passed back as the result.
	 */
	public static void show(Activity context, double latitude, double longitude)
	{
		Intent intent = new Intent(context, RwLocationPicker.class);
		intent.putExtra(EXTRA_FOR_RESULT_PENDING_LAT, latitude);
		intent.putExtra(EXTRA_FOR_RESULT_PENDING_LNG, longitude);
		// Both overloads use request code 10019; only this overload's mode calls setResult,
		// because site mode finishes after saving without setting a result.
		context.startActivityForResult(intent, 10019);		
	}


	/**
	 * Starts the picker with a site, to pick a new lat/lng for that site.
	 */
	public static void show(Activity context, RwSite site)
	{
		Intent intent = new Intent(context, RwLocationPicker.class);
		intent.putExtra(EXTRA_SITE, site);
		// The site's current coordinates seed the starting camera position.
		intent.putExtra(EXTRA_FOR_RESULT_PENDING_LAT, site._latitude);
		intent.putExtra(EXTRA_FOR_RESULT_PENDING_LNG, site._longitude);
		context.startActivityForResult(intent, 10019);
	}
	
	
	void configMap()
	{
		RwApp.current.initMap();

		if (_gmap == null)
		{
			RwCommands.reportNoGmaps(this, null, TAG);
			return;
		};

		UiSettings gmui = _gmap.getUiSettings();
		gmui.setZoomControlsEnabled(false);

		_gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		_gmap.setOnCameraMoveListener(this);
		// The my-location layer is enabled only when the app helper reports coarse permission and
		// ContextCompat confirms that fine or coarse location is granted.
		if (RwAppUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
			_gmap.setMyLocationEnabled(true);
		}

		// incoming position
		if (pendLat != 0 && pendLng != 0)
		{
			LatLng latLng = new LatLng(pendLat, pendLng);
			// Centres on the incoming point at zoom 12, using the same both-nonzero rule as
			// getCoordText.
			CameraUpdate camUp = CameraUpdateFactory.newLatLngZoom(latLng, 12);
			_gmap.moveCamera(camUp);
		}
	}

		
	@Override
	public void finish()
	{
		super.finish();
	}
	
	
	void finishWithResult()
	{
		// Returns pendLat/pendLng, which track the last camera centre once the map has moved, or
		// still hold the launch values if it never did.
		Bundle res = new Bundle();
		res.putDouble(EXTRA_FOR_RESULT_PENDING_LAT, pendLat);
		res.putDouble(EXTRA_FOR_RESULT_PENDING_LNG, pendLng);

		Intent ints = new Intent();
		ints.putExtras(res);
		
		setResult(Activity.RESULT_OK, ints);
		finish();
	}
	
	
	@Override
	public void onCameraMove()
	{
		if (_gmap == null) return;
		
		CameraPosition cam = _gmap.getCameraPosition();
		if (cam == null) return;
		
		// Runs on every camera step, so the label and the pending values always follow the latest
		// centre.
		String coordStr = getCoordText(cam.target.latitude, cam.target.longitude);
		_lblCoords.setText(coordStr);
		pendLat = cam.target.latitude;
		pendLng = cam.target.longitude;
	}
	
	
	@Override
	public void onClick(View v)
	{
		if (v == _btnLocatorComplete) saveAndClose();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// State is restored before any views or the map exist; with no saved bundle, setState
		// falls back to the intent extras.
		setState(savedInstanceState);

		setContentView(R.layout.geo_relocator);

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		// Any failure in setSupportActionBar is swallowed; the up-button setup below then runs
		// only if an action bar exists.
		try
		{
			setSupportActionBar(toolbar);
		}
		catch (Throwable ignored) {}
		ActionBar myActionBar = getSupportActionBar();
		if (myActionBar != null)
		{
			myActionBar.setDisplayHomeAsUpEnabled(true);
			myActionBar.setHomeButtonEnabled(true);
			toolbar.setNavigationIcon(R.drawable.delete);
		}

		_btnLocatorComplete = (Button)findViewById(R.id.btnLocatorComplete);
		_btnLocatorComplete.setOnClickListener(this);
		_lblCoords = (TextView)findViewById(R.id.lblCoords);
		
		// Map
		_mapFrag = (MapFragment)getFragmentManager().findFragmentById(R.id.mapfrag);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.save, menu);
		return true;
	}


	// once the map is ready
	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		_gmap = googleMap;
		configMap();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retval = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Home/up closes without saving anything and without setting a result.
				finish();
				break;
			case R.id.menuOkay:
				saveAndClose();
				break;
			default:
				retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}


	@Override
	public void onPause()
	{
		{
			try
			{
				// Exceptions from the superclass pause are logged and not rethrown.
				super.onPause();
			}
			catch (Exception e)
			{
				RwLog.log(TAG, "onPause", e, 0);
			}
		}
	}


	@Override
	public void onResume()
	{
		super.onResume();

		// getMapAsync leads to onMapReady, so the map is configured again on every resume; if
		// either condition fails, _gmap stays null and a save in site mode changes nothing.
		if (_mapFrag != null && RwApp.current.isMapInitialized)	_mapFrag.getMapAsync(this);
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		// Zero values are not stored, which matches what a missing key reads as on restore.
		if (pendLat != 0d) savedInstanceState.putDouble(STATE_PENDING_LAT, pendLat);
		if (pendLng != 0d) savedInstanceState.putDouble(STATE_PENDING_LNG, pendLng);
		// The site is parcelled so edits survive activity recreation.
		if (_site != null) savedInstanceState.putParcelable(STATE_SITE, _site);
		super.onSaveInstanceState(savedInstanceState);
	}


	@Override
	public void onStart()
	{
		super.onStart();
	}


	@Override
	public void onStop()
	{
		super.onStop();
	}

	
	void saveAndClose()
	{
		// Site mode persists into the site; otherwise the pending coordinates go back to the
		// caller.
		if (_site != null)
		{
			saveLocation();
			finish();
		}
		else finishWithResult();  // pass back
	}
	
}
