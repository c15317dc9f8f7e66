/*
 * Shows the active route on a Google map, keeps its stop and site markers, start flag and route
 * polyline in step with the planner's pins, and saves the camera position. The lifecycle methods
 * pass through to the embedded MapView, and each resume asks for the map again, so onMapReady runs
 * readyMap and rebuilds the markers. Camera idle, marker taps, the layers dialog and selection
 * changes all end in refreshMap. refreshMap starts a RefreshMapTask that compares the visible pins
 * with vuePins on a worker thread and then adds or removes markers on the main thread. State is
 * shared through the static RwApp.model.activeRoute and RwPlanner.current, and the code that
 * touches it locks on RwApp.current.
 */
package com.talmeza.android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.common.tracking.TrackingEvent;
import com.solviren.android.common.util.DeprecationUtil;
import com.solviren.android.commoncore.log.L;
import com.solviren.android.commoncore.util.ParamUtil;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.data.RwGeoResult;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.checkin.RwCheckinPageFragment;
import com.talmeza.android.ui.pickers.RwClusterPicker;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;
import com.talmeza.android.utils.feedback.FeedbackUtils;
import com.talmeza.android.utils.geo.RwGeoUtils;
import com.talmeza.android.utils.geo.RwLocationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Fragment that owns the map view and handles its map, marker, camera and button callbacks; it
 * also stores itself in the static current field on creation so other screens can reach it.
 */
public class RwPlannerMap extends Fragment implements
		OnMapReadyCallback,
		GoogleMap.OnMapLongClickListener,
		GoogleMap.OnMapClickListener,
		View.OnClickListener,
		GoogleMap.OnMarkerClickListener,
		GoogleMap.OnCameraIdleListener,
		GoogleMap.OnCameraMoveListener {

	/**
	 * Also used as the tag set on every marker this class adds, which markPinSelected checks
	 * before changing an icon.
	 */
	public static final String TAG = "RwPlannerMap";
	/**
	 * Last instance that ran onCreate; it is replaced by each new instance and never cleared here.
	 */
	public static RwPlannerMap current;
	MapView _mapView;
	GoogleMap _gmap;
	/**
	 * Created with the fragment, so delayed runnables such as the pin view in onPopNextStop run on
	 * the thread that created it.
	 */
	Handler _handler = new Handler();
	RelativeLayout _root;

	/**
	 * Bundle key under which onSaveInstanceState stores the route id as a string.
	 */
	private static final String STATE_ARID = "arid";

	/**
	 * Pin for the route's start flag; setStartFlag creates it once and later only swaps its marker
	 * and coordinates.
	 */
	RwPin startPin;
	/**
	 * Pins that currently have a marker on the map, keyed for comparison by getPinKey in
	 * RefreshMapTask; readyMap resets it after clearing the map.
	 */
	ArrayList<RwPin> vuePins = new ArrayList<RwPin>();

	/**
	 * Route id restored from saved state, or else taken from the active route in onCreate.
	 */
	UUID arid = null;

	//---------------------------------------------------------------------------------------------
	// buttons
	//---------------------------------------------------------------------------------------------
	ImageButton _btnLayers;
	ImageButton btnPlus;
	ImageButton btnMinus;
	/**
	 * Layer indices checked in the layers dialog: 0 traffic, 1 satellite, 2 find-me, 3 zoom
	 * buttons, 4 simple style, matching the positions of the checked array in displayLayers.
	 */
	List<Integer> _selectedLayers = new ArrayList<Integer>();

	//---------------------------------------------------------------------------------------------
	// Life cycle methods
	//---------------------------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//inflate the root view:
		_root = (RelativeLayout) inflater.inflate(R.layout.planner_map, container, false);

		//now get a reference to the MapView control from the layout:
		_mapView = (MapView) _root.findViewById(R.id.mapView);

		//initialize the Google Map components:
		_btnLayers = (ImageButton) _root.findViewById(R.id.btnLayers);
		// All three buttons share this fragment's onClick, which tells them apart by reference.
		_btnLayers.setOnClickListener(this);

		btnPlus = (ImageButton) _root.findViewById(R.id.btnPlus);
		btnPlus.setOnClickListener(this);

		btnMinus = (ImageButton) _root.findViewById(R.id.btnMinus);
		btnMinus.setOnClickListener(this);

		//display the map:
		RwApp.current.initMap();

		//Call the MapView lifecycle method:
		if (_mapView != null && RwApp.current.isMapInitialized) {
			// MapView.onCreate is forwarded only when the app reports the map as initialized; a
			// failure is logged and the view is still returned.
			try {
				_mapView.onCreate(savedInstanceState);
			} catch (Exception ex) {
				RwLog.log("RwPlannerMap", "MapView Error", ex, 0);
			}
		}

		return _root;
	}

	//-----------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before onCreateView, so _mapView is set here only when this instance already built
		// its view earlier.
		super.onCreate(savedInstanceState);

		if (_mapView != null) {
			_mapView.onCreate(savedInstanceState);
		}

		if (savedInstanceState != null) {
			// A saved id takes priority; asUUID turns the stored string back into a UUID.
			arid = RwTextUtils.asUUID(savedInstanceState.getString(STATE_ARID));
		}

		if (arid == null) {
			// fall back to the active route:
			arid = RwApp.current.getActiveRouteId();
		}

		// The check-in launch below runs only when the home activity's intent carries both a stop
		// and a check-in id; the check-in page replaces the content frame and is put on the back
		// stack, so Back returns to the map.
		current = this;
		if(RwHome._current != null && RwHome._current.getIntent().getExtras() != null){

			RwStop stop = DeprecationUtil.getParcelable(RwHome._current.getIntent().getExtras(), "EXTRA_LAUNCH_CHECKIN_STOP", RwStop.class);
			String checkInId = RwHome._current.getIntent().getStringExtra("EXTRA_LAUNCH_CHECKIN_CHECKIN_ID");

			if(stop != null && checkInId != null) {
				RwCheckinPageFragment fragment = RwCheckinPageFragment.Companion.newInstance(stop, checkInId, RwApp.current.user.isPodEnabled());
				FragmentTransaction transaction = RwHome._current.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "RwCheckinPage");
				transaction.addToBackStack(null);
				transaction.commit();
			}
		}

		FeedbackUtils.showFeedbackEggoIfAppropriate(getActivity());
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Puts a fixed key and value into the bundle before the map view writes its own state.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

		//call the MapView lifecycle method:
		if (_mapView != null && RwApp.current.isMapInitialized) {
			// The map view saves its state into the same bundle, but only when the map was
			// initialized, to match the calls made in onCreateView.
			_mapView.onSaveInstanceState(outState);
		}

		if (arid != null) {
			// handle saving the arid as paramter
			outState.putString(STATE_ARID, arid.toString());
		}

		// The arid is written before super so it is part of the bundle the fragment saves.
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			//call the MapView lifecycle method
			if (_mapView != null && RwApp.current.isMapInitialized) {
				// getMapAsync runs on every resume, so onMapReady and readyMap run again and clear
				// and rebuild all markers each time the fragment comes back.
				_mapView.onResume();
				_mapView.getMapAsync(this);
			}
			// The result is ignored here; exceptions from the map calls or from this check are
			// logged instead of thrown.
			RwApp.current.isProvisioned();
		} catch (Exception ex) {
			RwLog.log(TAG, "onResume", ex, 1);
		}
	}

	@Override
	public void onPause() {
		try {
			// The map view is paused after the fragment, and any exception is logged rather than
			// ending the pause.
			super.onPause();

			if (_mapView != null && RwApp.current.isMapInitialized) {
				_mapView.onPause();
			}
		} catch (Exception ex) {
			RwLog.log(TAG, "onPause", ex, 0);
		}

	}

	@Override
	public void onDestroy() {
		// The map view is destroyed only when the map was initialized, the same condition used for
		// its other lifecycle calls.
		super.onDestroy();
		//call the MapView lifecycle method:
		if (_mapView != null && RwApp.current.isMapInitialized) {
			_mapView.onDestroy();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		if (_mapView != null && RwApp.current.isMapInitialized) {
			_mapView.onLowMemory();
		}

		//let's see if we can get some garbage collection happening:
		System.gc();
		// After forwarding low memory to the map view, this asks the runtime twice for garbage
		// collection.
		Runtime.getRuntime().gc();
	}

	//-----------------------------------------------------------------------------------------------
	// Device specific methods
	//-----------------------------------------------------------------------------------------------

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a change to landscape hides the feedback prompt; going back to portrait does not
		// show it again.
		if(Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
			FeedbackUtils.hideFeedbackEggo();
		}
	}

	//-----------------------------------------------------------------------------------------------

	@NonNull
	private LatLngBounds getAdjustedBounds(LatLngBounds bounds, int top, int bottom) {

		// Moves the north edge of the bounds up by the share of the map height that top takes up,
		// so the camera fit leaves room above the northernmost point. Example: north 40.0, south
		// 39.0, top 96, bottom 1600 gives 0.06, so the new north edge is 40.0 + 1.0 * 0.06 =
		// 40.06; the south-west corner stays the same.
		double north_lat = bounds.northeast.latitude;
		double south_lat = bounds.southwest.latitude;
		double percent_height = (double) top / bottom;
		double offset_lat = north_lat + ((north_lat - south_lat) * percent_height);
		LatLng offset_northeast = new LatLng(offset_lat, bounds.northeast.longitude);

		//Adjust the bounds:
		bounds = new LatLngBounds(bounds.southwest, offset_northeast);
		return bounds;
	}

	//
	// displays a new zoomed map based on bounds
	//
	private void zoomToBounds(boolean isAnimation, LatLngBounds bounds) {

		// Fits the camera to the bounds inside a box as wide as the screen and as tall as the
		// screen minus 160dp. Example at density 2 on a 1080 by 1920 screen: the box is 1080 by
		// 1600, the top extension uses 96 px and the edge padding is 40 px.
		if (RwApp.current.isMapInitialized && bounds != null) {

			Point screen_pixel = RwApp.current.getScreenSize();
			Float density = RwApp.getDensity();
			int bottom = screen_pixel.y - Math.round(160f * density); // space for minicard = 160dp
			int left = screen_pixel.x;

			float footPadding = 48 * density;
			int padding = Math.round(footPadding);
			int offset = Math.round(20 * density);

			// Exceptions from building or applying the update are swallowed, so the camera stays
			// where it was.
			try {
				CameraUpdate cameraUpdateB = CameraUpdateFactory.newLatLngBounds(
						getAdjustedBounds(bounds, padding, bottom),
						left, bottom, offset
				);

				if(isAnimation == true){
					_gmap.animateCamera(cameraUpdateB);
				} else {
					_gmap.moveCamera(cameraUpdateB);
				}

			} catch (Exception ex) {
			}
		}
	}

	//-----------------------------------------------------------------------------------------

	public void addPolyLine(String poly, List<LatLng> latLngs) {

		// Locks on RwApp.current like RefreshMapTask and removePolyLine, so the polyline fields
		// are not changed by two of them at once.
		synchronized (RwApp.current) {

			//get a reference to the active route in the memory model
			RwRoute route = RwApp.model.activeRoute;

			if (route != null) {

				// Compares by reference, so the same string instance is not drawn again, while an
				// equal but separate string removes and redraws the line.
				if (poly != _poly) {
					removePolyLine();

					PolylineOptions polyOptions = new PolylineOptions();

					//Add all the lat/long to the options:
					for (LatLng latLng : latLngs) {
						polyOptions.add(latLng);
					}

					// The line is 6dp wide, for example 18 px at density 3, and purple with alpha
					// 120 of 255, so the map shows through it.
					float density = RwApp.getDensity();
					float wide = 6.0f * density;

					int r = 153;
					int g = 51;
					int b = 204;
					int a = 120;
					int color = Color.argb(a, r, g, b);

					//build the options:
					polyOptions.width(wide);
					polyOptions.color(color);

					//color the line and add it to the map:
					_polyOnMap = _gmap.addPolyline(polyOptions);
					// _poly and _polyOnMap are set together, so removePolyLine can later clear
					// both.
					_poly = poly;
				}
			}
		}
	}

	//-----------------------------------------------------------------------------------------------
	//-----------------------------------------------------------------------------------------------
	/**
	 * animateCamera in google maps
	 */
	public void animateToLatLng(double lat, double lng) {

		// Both animate helpers do nothing until the app reports the map as initialized, and they
		// swallow exceptions, for example when _gmap is not yet set.
		if(RwApp.current.isMapInitialized) {
			try {
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(lat, lng));
				_gmap.animateCamera(cameraUpdate);
			} catch(Exception ex) {

			}
		}
	}
	/**
	 * animateCamera in google maps
	 */
	public void animateToLatLngZoom(double lat, double lng, float zoom) {

		if(RwApp.current.isMapInitialized) {

			try {
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom);
				_gmap.animateCamera(cameraUpdate);
			} catch(Exception ex) {

			}

		}
	}

	//-----------------------------------------------------------------------------------------------

	void displayLayers() {
		// The working list is rebuilt from preferences each time the dialog opens, so edits
		// dropped with Cancel do not carry over.
		_selectedLayers = new ArrayList<Integer>();

		boolean showTraffic = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.MAP_ShowTraffic", false);
		boolean showSatelite = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.MAP_ShowSatellite", false);
		boolean showFindMe = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.MAP_ShowFindMe", true);
		boolean displayZooms = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_DisplayZooms", false);
		boolean displaySimpleMapStyle = RwPrefUtils.getDisplaySimpleStyle();

		if (showTraffic) _selectedLayers.add(0);
		if (showSatelite) _selectedLayers.add(1);
		if (showFindMe) _selectedLayers.add(2);
		if (displayZooms) _selectedLayers.add(3);

		if (displaySimpleMapStyle) _selectedLayers.add(4);

		boolean[] checked = new boolean[]{
				showTraffic,
				showSatelite,
				showFindMe,
				displayZooms,
				displaySimpleMapStyle
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.RwAlertDialogTheme);
		builder.setTitle(R.string.mapLayersDialogTitle);

		//setup the click listener:
		builder.setMultiChoiceItems(R.array.layers, checked,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						AlertDialog alert = null;
						if (!isChecked) {
							if (_selectedLayers.contains(which)) {
								// Cast to Integer so List.remove removes the value and not the
								// element at that position.
								_selectedLayers.remove((Integer) which);
							}
						} else {
							// satellite and simple map style exclude each other
							if (which == 1 && _selectedLayers.contains(4)) {
								L.d(TAG, "Click on Satelite and removing simple map " + which);
								_selectedLayers.remove((Integer) 4);
								alert = (AlertDialog) dialog;
								ListView list = alert.getListView();
								list.setItemChecked(4, false);
							} else if (which == 4 && _selectedLayers.contains(1)) {
								L.d(TAG, "Click on Simple Map and removing satelite " + which);
								_selectedLayers.remove((Integer) 1);
								alert = (AlertDialog) dialog;
								ListView list = alert.getListView();
								list.setItemChecked(1, false);
							}
							_selectedLayers.add(which);
						}
					}
				});

		// OK turns the selected indices back into five flags, saves each to preferences and
		// applies it to the map right away; Cancel only closes the dialog.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface alert, int which) {

				// load the values from the arrayList
				boolean showTraffic = false;
				boolean showSatellite = false;
				boolean showFindMe = false;
				boolean displayZooms = false;
				boolean displaySimpleMapStyle = false;

				for (int item : _selectedLayers) {
					if (item == 0) showTraffic = true;
					if (item == 1) showSatellite = true;
					if (item == 2) showFindMe = true;
					if (item == 3) displayZooms = true;
					if (item == 4) displaySimpleMapStyle = true;
				}

				RwApp.current.setPref("com.talmeza.android.data.RwConstants.MAP_ShowTraffic", showTraffic);
				RwApp.current.setPref("com.talmeza.android.data.RwConstants.MAP_ShowSatellite", showSatellite);
				RwApp.current.setPref("com.talmeza.android.data.RwConstants.MAP_ShowFindMe", showFindMe);
				RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_DisplayZooms", displayZooms);
				RwPrefUtils.setDisplaySimpleStyle(displaySimpleMapStyle);

				showTraffic(showTraffic);
				showSatellite(showSatellite);
				showFindMe(showFindMe);
				showZoomButtons(displayZooms);

				// The style is applied last, after the map type has been set from the satellite
				// flag.
				setMapStyle(displaySimpleMapStyle);
			}
		});
		builder.setNegativeButton(R.string.txtCancel, null);

		//display the list of selectable maps:
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	//-----------------------------------------------------------------------------------------------

	public LatLngBounds getBoundsLocations() {

		LatLngBounds bounds = null;

		// Returns null unless there are at least two filtered pins, so callers fall back to other
		// camera moves.
		List<RwPin> pins = RwPlanner.getFilteredPins();

		//Get the bounds for map display:
		if (pins != null && pins.size() >= 2) {

			Location coord = null;

			// Min and max start at the opposite extremes so the first pin sets all four. Example:
			// pins at (10, 20) and (12, 18) give south-west (10, 18) and north-east (12, 20).
			double minLongitude = 180;
			double maxLongitude = -180;
			double minLatitude = 90;
			double maxLatitude = -90;

			for (RwPin pin : pins) {
				coord = pin.coord;
				double pinLat = coord.getLatitude();
				double pinLng = coord.getLongitude();

				if (pinLng < minLongitude) minLongitude = pinLng;
				if (pinLat < minLatitude) minLatitude = pinLat;
				if (pinLng > maxLongitude) maxLongitude = pinLng;
				if (pinLat > maxLatitude) maxLatitude = pinLat;
			}

			LatLng southwest = new LatLng(minLatitude, minLongitude);
			LatLng northeast = new LatLng(maxLatitude, maxLongitude);

			bounds = new LatLngBounds(southwest, northeast);
		}
		return bounds;
	}

	//-----------------------------------------------------------------------------------------------

	public LatLngBounds getBoundsRoute(RwRoute route) {

		//First get a collection of stops:
		List<RwStop> stops = route.getValidStops();
		ArrayList<LatLng> points = new ArrayList<LatLng>();

		//Add all the poly lines, if they exist:
		if(route._poly != null){
			for(LatLng polyPoint: route.getPolyPoints()) {
				points.add(polyPoint);
			}
		}

		double lat = route.lat;
		double lng = route.lng;

		// The start coordinate is used only when both parts are non-zero.
		if (lat != 0 && lng != 0) points.add(new LatLng(lat, lng));

		for(RwStop stop: stops) {
			Location coord = stop.getCoords();

			double latitude = coord.getLatitude();
			double longitude = coord.getLongitude();

			boolean isValid = true;
			// A stop is skipped when either coordinate is exactly 0 or -1.
			if(latitude == 0 || latitude == -1 || longitude == 0 || longitude == -1) {
				isValid = false;
			}

			if (isValid) points.add(new LatLng(coord.getLatitude(), coord.getLongitude()));
		}

		//Calculate the bounds for a Google Map:
		double minLongitude = 180;
		double maxLongitude = -180;
		double minLatitude = 90;
		double maxLatitude = -90;

		for (LatLng p : points) {

			double pinLat = p.latitude;
			double pinLng = p.longitude;

			if(pinLng < minLongitude) minLongitude = pinLng;
			if(pinLat < minLatitude) minLatitude = pinLat;
			if(pinLng > maxLongitude) maxLongitude = pinLng;
			if(pinLat > maxLatitude) maxLatitude = pinLat;
		}

		LatLng southwest = new LatLng(minLatitude, minLongitude);
		LatLng northeast = new LatLng(maxLatitude, maxLongitude);

		LatLngBounds bounds = null;

		// With no points the minimum latitude stays at 90 and the maximum at -90, so the
		// constructor throws; the exception is caught and null is returned, and zoomToBounds then
		// does nothing.
		try {
			bounds = new LatLngBounds(
					southwest,
					northeast
			);

		} catch(Exception ex) {
			//just suppress it
		}

		return bounds;
	}

	//-----------------------------------------------------------------------------------------------

	public RwHome getHome() {
		// Returns null when the fragment is detached or hosted by an activity other than RwHome.
		RwHome home = null;
		Activity activity = getActivity();
		if (activity != null) {
			if (activity instanceof RwHome) {
				home = (RwHome) activity;
			}
		}
		return home;
	}

	//-----------------------------------------------------------------------------------------------

	public RwPin getPin(Marker marker) {
		RwPin pin = null;

		// The start flag is checked first; otherwise vuePins are searched by marker equality, and
		// null means the marker does not belong to this map's pins.
		if (startPin != null && startPin.Marker != null && startPin.Marker.equals(marker)) {
			pin = startPin;
		}else {
			for (RwPin itemPin : vuePins) {
				if (itemPin.Marker.equals(marker)) {
					pin = itemPin;
					break;
				}
			}
		}
		return pin;
	}

	//-----------------------------------------------------------------------------------------------

	public RwPlanner getPlanner() {
		return RwPlanner.current;
	}

	/**
	 * Callback for getSelectedPins; it receives the chosen pins, or null when the picker is
	 * dismissed or fails.
	 */
	public interface OnCompleteList {
		public void onComplete(List<RwPin> pins);
	}

	public void getSelectedPins(@NonNull RwPin focusPin, @NonNull final OnCompleteList callback)
	{
		final RwHome context = getHome();

		// The callback is called only when there is an active route; without one it is never
		// called.
		if(RwApp.model.activeRoute != null) {

			try {
				RwClusterPicker.showList(context, focusPin, (picker, confirmed, list) -> {
					if (confirmed) {
						callback.onComplete(list);
					} else {
						callback.onComplete(null);
					}
				});
			} catch(Exception ex) {
				callback.onComplete(null);
			}
		}
	}

	//-----------------------------------------------------------------------------------------------

	void markPinSelected(RwPin pin, Marker marker, boolean isSelected, boolean enableMultiCheck) {

		// The icon comes from the pin's bitmap for the given state, and it is set only on markers
		// that carry a tag, which every marker added in this class has.
		Bitmap bmp = pin.getBmp(isSelected);
		BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bmp);

		if (marker != null && marker.getTag() != null) {
			marker.setIcon(descriptor);
		}else {
			RwLog.log(TAG, "Marker tag is null", 1);
		}
		RwPlanner.current.updateSelectedCount();

		// Only deselection in multi-select mode can end multi mode.
		if(enableMultiCheck && !isSelected) {
			if (enableMultiCheck) RwPlanner.current.checkShouldExitMultiMode(isSelected);
		}
	}

	//-----------------------------------------------------------------------------------------------

	@Override
	public boolean onMarkerClick(final Marker marker) {
		boolean result = false;

		final RwPin pin = getPin(marker);

		if (pin != null) {
			// Returning true for a known pin consumes the click, so the map's default marker
			// behaviour does not run; unknown markers fall through to it.
			result = true;

			if (RwPlanner.current._multiSelector.isSelectable()) {
				// In selection mode, pins that are neither stops nor sites go through the cluster
				// picker, and each pin chosen there is toggled with the tapped marker.
				if (!pin.isStop && !pin.isSite()) {
					getSelectedPins(pin, new OnCompleteList() {
						@Override
						public void onComplete(List<RwPin> pins) {
							if (pins != null)
							{
								for (int j = 0; j < pins.size(); j++)
								{
									RwPin currentPin = pins.get(j);
									selectPin(marker, currentPin);
								}
								// selectPin already refreshes after each pin, and one more refresh
								// follows the loop.
								refreshMap();
							} else {
								RwLog.log(TAG, "Selected pins == null", 0);
								L.e(TAG, "selected pins null");
							}
						}
					});
				} else {
					// Stop and site pins toggle directly; outside selection mode a tap opens the
					// pin's actions.
					selectPin(marker, pin);
				}
			} else {
				showPinView(pin);
			}
		}
		return result;
	}

	private void selectPin(Marker marker, RwPin currentPin) {
		// Toggles the pin in the planner, then updates idxPinsSelectMap only when its membership
		// differs from the new state, so a key is never added twice by this call.
		boolean isSelected = RwPlanner.current.tryToggleSelect(currentPin);
		String pinKey = currentPin.getPinKey();
		if (RwPlanner.current.idxPinsSelectMap.contains(pinKey) != isSelected) {
			if (isSelected) {
				RwPlanner.current.idxPinsSelectMap.add(pinKey);
			} else {
				RwPlanner.current.idxPinsSelectMap.remove(pinKey);
			}
		}
		markPinSelected(currentPin, marker, isSelected, true);
		refreshMap();
	}

	//-----------------------------------------------------------------------------------------------

	public void onOptimizeComplete(){

		RwRoute route = RwApp.model.activeRoute;
		// Zooms to the route first, then draws the start flag when the start point has non-zero
		// coordinates.
		zoomToRoute(true);

		if(route != null) {
			//Add a Start Point marker:
			Location startPoint = route.getStartPoint();

			if (startPoint != null && startPoint.getLatitude() != 0 && startPoint.getLongitude() != 0) {
				setStartFlag(startPoint);
			}
		}
	}

	//-----------------------------------------------------------------------------------------------

	public void onPopNextStop(RwStop stop) {
		final RwStop stopLocal = stop;
		//Animate route to next stop:
		final double lat = stopLocal._latitude;
		final double lng = stopLocal._longitude;
		// The camera starts moving at once, and the pin view opens 1.5 seconds later so the move
		// has time to reach the stop.
		animateToLatLng(lat, lng);

		//slight delay to show pin view:
		Runnable r = new Runnable() {
			@Override
			public void run() {
				RwPlanner planner = RwPlanner.current;
				RwPin pin = planner.getPinByStopId(stopLocal._stopId);
				showPinView(pin);
			}
		};

		//Delay first so the animateCamera method can focus on the screen location:
		_handler.postDelayed(r, 1500);	
	}
	//-----------------------------------------------------------------------------------------------
	//
	// get location from google service
	//
	public Boolean onGpsFix() {

		// Returns true only for the first fix seen while the map is initialized; the flag is kept
		// in preferences, so later calls return false.
		Boolean firstFix = false;

		Location myLocation = RwLocationService.userLocation;

		if (myLocation != null) {

			double lat = myLocation.getLatitude();
			double lng = myLocation.getLongitude();

			//Determine if I need to get my position:
			RwRoute route = RwApp.model.activeRoute;

			boolean needPosition = false;
			if (route != null) {
				// A route with at least one stop needs a start position; in that case the first
				// fix does not move the camera, otherwise it animates to the user at zoom 12.
				needPosition = (route._stops.size() > 0);
			}

			//Consume the first GPS fix:
			if (!RwPrefUtils.getGotGpsFix() && RwApp.current.isMapInitialized) {
				firstFix = true;
				RwPrefUtils.setGotGpsFix(true);

				if (!needPosition) {
					animateToLatLngZoom(lat, lng, 12);
				}
			}

			//Set the starting point to the current GPS location if it is missing:
			if (needPosition) {
				// Either coordinate being 0 replaces both with the GPS fix, and the route is saved
				// locally.
				boolean needToSetLat = route.lat == 0;
				boolean needToSetLon = route.lng == 0;

				if (needToSetLat || needToSetLon) {
					route.lat = lat;
					route.lng = lng;
					route.updateLocal(RwTxn.getTxnDbOnly());
				}
			}
		}
		return firstFix;
	}

	//-----------------------------------------------------------------------------------------------
	//-----------------------------------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		if (v == _btnLayers) {
			displayLayers();
		}
		if (v == btnPlus) {
			if (_gmap != null) {
				CameraPosition camPos = _gmap.getCameraPosition();
				LatLng latlng = camPos.target;
				// Zoom steps by one level around the current camera target; the map limits the
				// result to its supported range.
				float zoom = camPos.zoom + 1;
				animateToLatLngZoom(latlng.latitude, latlng.longitude, zoom);
			}
		}
		if (v == btnMinus) {
			if (_gmap != null) {
				CameraPosition camPos = _gmap.getCameraPosition();
				LatLng latlng = camPos.target;
				float zoom = camPos.zoom - 1;
				animateToLatLngZoom(latlng.latitude, latlng.longitude, zoom);
			}
		}
	}

	/**
	 * Encoded polyline last drawn, compared by reference in addPolyLine and onPostExecute.
	 */
	String _poly;
	/**
	 * Polyline object on the map for _poly; removePolyLine clears both fields together.
	 */
	Polyline _polyOnMap;

	//-----------------------------------------------------------------------------------------------
	void readyMap() {

		RwHome home = getHome();

		RwApp.current.initMap();

		// Both polyline fields are reset on every ready, and the map is cleared below when
		// provisioned, so the route line is drawn again by the next refresh.
		_polyOnMap = null;
		_poly = null;

		if (_gmap != null ) {
			boolean getDisplayZooms = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_DisplayZooms", false);
			boolean getShowFindMe = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.MAP_ShowFindMe", true);

			_gmap.setOnMapLongClickListener(this);

			// When find-me is on and coarse location is allowed, the location layer needs a
			// granted permission; the return that follows skips listener setup, map type, traffic
			// and pin loading for this call.
			if (getShowFindMe && RwAppUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				if (ContextCompat.checkSelfPermission(home, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(home, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					_gmap.setMyLocationEnabled(getShowFindMe);
				} else
				{
					// no location permission granted: leave the map unconfigured
					return;
				}
			}
			// Markers, map clicks and camera idle are routed to this fragment; camera moves are
			// not registered here.
			_gmap.setIndoorEnabled(false);
			_gmap.setOnMarkerClickListener(this);
			_gmap.setOnMapClickListener(this);
			_gmap.setOnCameraIdleListener(this);
			_gmap.getUiSettings().setZoomControlsEnabled(false);

			setZoomButtonVisibility(getDisplayZooms);

			boolean getActiveMapType = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.MAP_ShowSatellite", false);

			if (getActiveMapType) {
				_gmap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			} else {
				_gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}

			boolean getTrafficFlag = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.MAP_ShowTraffic", false);
			// Traffic is only switched on here, never off; showTraffic handles both directions.
			if (getTrafficFlag) _gmap.setTrafficEnabled(true);

			// Markers are rebuilt only for a provisioned app: the map is cleared, vuePins is
			// emptied, the startup focus is used once and reset to null, then refreshMap adds the
			// markers again.
			if (RwApp.current.isProvisioned()) {
				_gmap.clear();

				vuePins = new ArrayList<RwPin>();

				setMapView(home._startupFocus);
				home._startupFocus = null;

				refreshMap();
			}
		}else{
			RwCommands.reportNoGmaps(home, null, TAG);

			int googlePlayAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(home);

			// A non-zero result means Play services are not available, and then the layer and zoom
			// buttons are hidden because they would have no map to act on.
			if (googlePlayAvailable != 0) {
				_btnLayers.setVisibility(View.GONE);
				btnPlus.setVisibility(View.GONE);
				btnMinus.setVisibility(View.GONE);
			}
		}
	}
	//-----------------------------------------------------------------------------------------------

	public boolean setMapStyle(boolean displaySimpleStyle) {
		// The simple style is inline JSON that greys administrative areas, roads and water,
		// simplifies man-made and natural landscape, and hides points of interest and transit;
		// passing null restores the default style. The return value is false on every path.
		if(_gmap != null) {
			if (displaySimpleStyle) {
				try {
					// Customise the styling of the base map using an inline JSON style.
					boolean success = _gmap.setMapStyle(
							new MapStyleOptions(
									"[" +
											"{\"featureType\":\"administrative\",\"elementType\":\"all\",\"stylers\":[{\"visibility\":\"on\"},{\"saturation\":-100},{\"lightness\":20}]}," +
											"{\"featureType\":\"road\",\"elementType\":\"all\",\"stylers\":[{\"visibility\":\"on\"},{\"saturation\":-100},{\"lightness\":40}]}," +
											"{\"featureType\":\"water\",\"elementType\":\"all\",\"stylers\":[{\"visibility\":\"on\"},{\"saturation\":-10},{\"lightness\":30}]}," +
											"{\"featureType\":\"landscape.man_made\",\"elementType\":\"all\",\"stylers\":[{\"visibility\":\"simplified\"},{\"saturation\":-60},{\"lightness\":10}]}," +
											"{\"featureType\":\"landscape.natural\",\"elementType\":\"all\",\"stylers\":[{\"visibility\":\"simplified\"},{\"saturation\":-60},{\"lightness\":60}]}," +
											"{\"featureType\":\"poi\",\"elementType\":\"all\",\"stylers\":[{\"visibility\":\"off\"},{\"saturation\":-100},{\"lightness\":60}]}," +
											"{\"featureType\":\"transit\",\"elementType\":\"all\",\"stylers\":[{\"visibility\":\"off\"},{\"saturation\":-100},{\"lightness\":60}]}" +
											"]"
							));
					if (!success) {
						RwLog.log("MapsActivityRaw", "Style parsing failed.", 0);
					}
				} catch (Resources.NotFoundException e) {
					RwLog.log("MapsActivityRaw", "Can't find style.", e, 0);
				}
			} else {
				try {
					_gmap.setMapStyle(null);
				} catch(Exception ex) {
					RwLog.log("MapsActivityRaw", "Can't find style.", ex, 0);
				}
			}
		}
		return false;
	}

	//-----------------------------------------------------------------------------------------------
	//
	// Map start up
	//
	public void setMapView(Location focus)
	{
		RwRoute route = RwApp.model.activeRoute;
		// Default zoom is 16, or the route's saved zoom when there is a route; zoomToLatLngZoom
		// caps it at 16.
		float zoom = 16f;
		if(route != null)
		{
			zoom = route._viewZoom;
		}

		// restore the route's view port, or zoom to the focus location
		if (focus == null) {
			updateViewPort(route);
		}else{
			zoomToLatLngZoom(focus.getLatitude(), focus.getLongitude(), zoom);
		}

		if (route != null) {
			// checkStartPoint runs before isStartPointSet, so the flag matches the route's current
			// start point.
			route.checkStartPoint();
			if (route.isStartPointSet()) {
				//Create a Start Point marker:
				Location start = route.getStartPoint();
				setStartFlag(start);
			}
		}
	}

	private void updateViewPort(RwRoute route)
	{
		RwLocationService service = RwLocationService.current;
		Location location = RwLocationService.getMyLocation();
		if(route != null) {
			try {
				// A saved view centre with a tilt between 0 and 90 restores the saved camera at
				// once, with zoom capped at 16; otherwise the camera fits the route, and a route
				// without a start point takes the current location as its start and is saved
				// first.
				if(route.getViewCenter() != null) {
					if(!(route._viewTilt >= 0 && route._viewTilt <= 90)) {
						//just zoom to the pin else use current location
						if (route.isStartPointSet()) {
							zoomToRoute(true);
						} else {
							if (location != null) {
								route.lat = location.getLatitude();
								route.lng = location.getLongitude();
								route.updateLocal(RwTxn.getTxnDbOnly());
								zoomToRoute(true);
							}
						}
					} else {
						// Example: a saved zoom of 18 is lowered to 16 on the route itself, so
						// later saves and restores use 16.
						if(route._viewZoom > 16)
						{
							route._viewZoom = 16;
						}

						CameraPosition camPos = new CameraPosition.Builder()
								.target(route.getViewCenter())
								.zoom(route._viewZoom)
								.tilt(route._viewTilt)
								.bearing(route._viewBearing)
								.build();

						CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(camPos);
						_gmap.moveCamera(cameraUpdate);
					}
				} else {
					//just zoom to the pin else use current location
					if (route.isStartPointSet()) {
						zoomToRoute(true);
					} else {
						if (location != null) {
							route.lat = location.getLatitude();
							route.lng = location.getLongitude();
							route.updateLocal(RwTxn.getTxnDbOnly());
							zoomToRoute(true);
						}
					}
				}
			}catch (Exception e){
				RwLog.log(TAG, "updateViewPort", e, 1);
			}
		} else {
			// With no route the camera moves only when a location is known; zoomToMyLocationOrLocs
			// then goes to that location at zoom 10.
			if(location != null) {
				zoomToMyLocationOrLocs(true);
			}
		}
	}

	public void setStartFlag(Location start) {
		if (start != null) {
			LatLng latLng = new LatLng(start.getLatitude(), start.getLongitude());
			setStartFlag(latLng);
		}
	}

	//-----------------------------------------------------------------------------------------------

	public void setStartFlag(double lat, double lng) {
		LatLng latLng = new LatLng(lat, lng);
		setStartFlag(latLng);
	}

	public void setStartFlag(LatLng start) {

		// Any zero coordinate skips the flag, the same test used elsewhere for an unset start
		// point.
		if(start.latitude == 0 || start.longitude == 0){
			return;
		}

		try {
			String title = RwApp.current.getString(R.string.route_start_point);

			RwRoute route = RwApp.model.activeRoute;
			boolean isDynamic = route._isDynPoint;

			// A dynamic start uses a ring anchored at its centre (0.5, 0.5); otherwise a
			// round-trip or default flag is anchored at its bottom centre (0.5, 1.0).
			float calibration = 1.0f;
			//use default flag as start flag
			int flag = R.drawable.icc_pin_flag_green;

			//Check for a dynamic start point or Round Trip:
			if (isDynamic) {
				flag = R.drawable.start_ring;
				calibration = 0.5f;
			} else {
				if (route._isRoundTrip) {
					flag = R.drawable.icc_pin_flag_rt;
				}
			}

			BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(flag);
			// zIndex 2 draws the flag above markers with a lower z-index.
			MarkerOptions options = new MarkerOptions().position(start).title(title).icon(descriptor).zIndex(2.0f);

			// set the default startpoint flag icon
			Marker Marker = _gmap.addMarker(options);
			// The new marker is added before the old one is removed, and the tag marks it as one
			// of this fragment's markers.
			if (Marker != null) Marker.setTag(TAG);

			//---------------------------------------------------------------------------------------
			//Create a coordinate:
			Location coord = new Location(RwApp.TAG);
			coord.setLatitude(start.latitude);
			coord.setLongitude(start.longitude);

			// startPin is created only once; later calls remove its old marker and overwrite its
			// coordinate, snippet and marker.
			if (startPin != null) {
				if (startPin.Marker != null) {
					startPin.Marker.remove();
				}
			}
			else {
				startPin = new RwPin(RwPin.RwPinTypes.StartPoint, title, coord.toString(), coord);
			}

			String snippet = RwTextUtils.formatCoords(coord.getLatitude(), coord.getLongitude());

			//Add our records to the PIN:
			startPin.coord = coord;
			startPin.snippet = snippet;
			startPin.Marker = Marker;
			Marker.setAnchor(0.5f, calibration);

		} catch(Exception ex) {
			RwLog.log(TAG, "setStartFlag", ex, 1);
		}
	}

	//-----------------------------------------------------------------------------------------------
	class RefreshMapTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Pins that doInBackground decides to add or remove; onPostExecute applies them to the map
		 * and to vuePins.
		 */
		List<RwPin> pinsToAdd = null;
		List<RwPin> pinsToRemove = null;

		public RefreshMapTask(){
			// The constructor runs on the calling thread, so the visible bounds are read there
			// before the background work starts.
			updateViewBounds();
		}

		private HashMap<String, RwPin> getPinsInViewPort(){
			HashMap<String, RwPin> pinsMap = new HashMap<String, RwPin>();
			List<RwPin> pins = null;
			if(RwPlanner.current._pinsAll != null)
			{
				// Iterates a copy so changes to the planner's list during the loop do not disturb
				// it; only stop and site pins inside the visible bounds are kept, and a later pin
				// with the same key replaces an earlier one.
				pins = new ArrayList<RwPin>(RwPlanner.current._pinsAll);
				for (RwPin pin : pins)
				{
					RwPin.RwPinTypes type = pin.pinType;
					if(type == RwPin.RwPinTypes.Stop || type == RwPin.RwPinTypes.Site)
					{
						LatLng location = pin.getGSpot();
						if(bounds.contains(location))
						{
							pinsMap.put(pin.getPinKey(), pin);
						}
					}
				}
			}
			return pinsMap;
		}

		@Override
		protected Void doInBackground(Void... params) {
			pinsToAdd = new ArrayList<RwPin>();
			pinsToRemove = new ArrayList<RwPin>();

			RwRoute route = RwApp.model.activeRoute;
			// Nothing is computed without a map, visible bounds, or an active route with a stop
			// list, and then both lists stay empty.
			if(_gmap != null && bounds != null)
			{
				if(route != null && route._stops != null)
				{
					synchronized (RwApp.current)
					{
						route.checkStartPoint();
						HashMap<String, RwPin> pinsInViewMap = getPinsInViewPort();

						// Pins are filtered by planner mode and reduced to distinct ones before
						// they are compared.
						pinsInViewMap = RwPlanner.getModePins(pinsInViewMap);
						pinsInViewMap = RwPlanner.getDistinctPins(pinsInViewMap);

						HashMap<String, RwPin> currentPinsMap = new HashMap<String, RwPin>();

						for (Map.Entry<String, RwPin> entry : pinsInViewMap.entrySet()) {
							RwPin currentPin = entry.getValue();
							// Clones are compared and later get the new markers, so the pins held
							// by the planner keep no marker reference from this map.
							RwPin clonedPin = currentPin.clone();
							currentPinsMap.put(clonedPin.getPinKey(), clonedPin);
						}

						HashMap<String, RwPin> vuePinsMap = new HashMap<String, RwPin>();
						for (RwPin vuePin : vuePins) {
							String vuePinKey = vuePin.getPinKey();
							vuePinsMap.put(vuePinKey, vuePin);
						}

						// Any pin on the map whose key is no longer visible is marked for removal.
						for (RwPin vuePin : vuePins) {
							String vuePinKey = vuePin.getPinKey();
							if (!currentPinsMap.containsKey(vuePinKey)) {
								pinsToRemove.add(vuePin);
							}
						}
						ArrayList<RwPin> tempUpdatePins = new ArrayList<RwPin>();
						for(RwPin currentPin: currentPinsMap.values()) {
							String currentPinKey = currentPin.getPinKey();
							if(vuePinsMap.containsKey(currentPinKey)) {
								RwPin vuePin = vuePinsMap.get(currentPinKey);

								boolean isEquivalent = currentPin.isEquivalent(vuePin);

								// A pin on the map is kept only when it is equivalent, refers to
								// the same stop object, and its selection in the multi-selector
								// matches idxPinsSelectMap; otherwise it is replaced by the new
								// clone.
								if(isEquivalent && currentPin.stop == vuePin.stop) {
									if(RwPlanner.current._multiSelector.isSelected(currentPinKey) != RwPlanner.current.idxPinsSelectMap.contains(currentPinKey)) {
										//pin modes has changed between select / nonSelect.
										pinsToAdd.add(currentPin);
										pinsToRemove.add(vuePin);
									}else{
										//we do nothing the currentPin and VuPins are same.
										tempUpdatePins.add(vuePin);
									}
								} else {
									pinsToAdd.add(currentPin);
									pinsToRemove.add(vuePin);
								}
							} else {
								//--------------------------------------------------------------------
								// this is new pin we need to add back to vuePin
								//--------------------------------------------------------------------
								pinsToAdd.add(currentPin);
							}
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result){
			try {
				RwRoute route = RwApp.model.activeRoute;

				// The field is cleared first so refreshMap does not cancel a task that has already
				// finished.
				_refreshMapTask = null;

				// isAdded guards against touching the map after the fragment has left its
				// activity.
				if(isAdded()) {

					if(_gmap != null && bounds != null)
					{
						if(route != null && route._stops != null)
						{
							synchronized (RwApp.current)
							{
								// In multi-select mode the start flag's marker is removed;
								// otherwise it is drawn again when missing or when its latitude
								// differs from the route's, and the longitude is not compared.
								if (RwPlanner.current.isMultiMode()) {
									if(startPin != null) {
										if (startPin.Marker != null) {
											startPin.Marker.remove();
											startPin.Marker = null;
										}
									}
								} else {
									//since we are not multi we need to set the start flag if there...
									if (route.isStartPointSet()) {
										//default start flag
										boolean startFlagFound = false;
										if (startPin != null
												&& startPin.Marker != null
												&& startPin.coord != null
												&& startPin.coord.getLatitude() == route.lat) {
											startFlagFound = true;
										}
										if (!startFlagFound) {
											setStartFlag(route.lat, route.lng);
										}
									}
								}

								// Removals run before additions, so a pin replaced under the same
								// key loses its old marker before the new one is added.
								for (RwPin vuePin : pinsToRemove) {
									if (vuePin.Marker != null) {
										vuePin.Marker.remove();
										vuePin.Marker = null;
									}
									if (vuePins.contains(vuePin)) vuePins.remove(vuePin);
								}

								for (RwPin pinToAdd : pinsToAdd) {
									String pinToAddKey = pinToAdd.getPinKey();
									boolean isSelected = RwPlanner.current._multiSelector.isSelected(pinToAddKey);
									// Where the multi-selector and idxPinsSelectMap disagree, the
									// selector's state is written back and the index updated to
									// match it, and the marker is drawn in that state.
									if(isSelected != RwPlanner.current.idxPinsSelectMap.contains(pinToAddKey))
									{
										RwPlanner.current._multiSelector.setSelected(pinToAddKey, isSelected);
										if(isSelected)
										{
											RwPlanner.current.idxPinsSelectMap.add(pinToAddKey);
										}else
										{
											RwPlanner.current.idxPinsSelectMap.remove(pinToAddKey);
										}
									}

									MarkerOptions options = pinToAdd.getMarkerOptions(isSelected);
									if (options != null) {
										Marker marker = _gmap.addMarker(options);
										pinToAdd.Marker = marker;
										if (pinToAdd.Marker != null) {
											pinToAdd.Marker.setTag(TAG);
										}
										// Only pins whose marker options are not null get a marker
										// and join vuePins.
										if (vuePins != null && !vuePins.contains(pinToAdd))
											vuePins.add(pinToAdd);
									}
								}

								if(route._poly != null){
									// Reference comparison as in addPolyLine; when the route has
									// no polyline any drawn line is removed.
									if(route._poly != _poly) {
										addPolyLine(route._poly, route.getPolyPoints());
										_poly = route._poly;
									}
								} else {
									removePolyLine();
								}
							}
						}
					}
				}
			}catch (Exception e)
			{
				RwLog.log(TAG, "onPostExecute", e, 1);
			}
		}
	}

	/**
	 * Task started by the latest refreshMap, cleared when it finishes.
	 */
	RwPlannerMap.RefreshMapTask _refreshMapTask = null;
	/**
	 * Visible map region, updated from the projection on camera moves, on refresh and when a task
	 * is created.
	 */
	LatLngBounds bounds = null;

	public void refreshMap(){
		updateViewBounds();
		getPlanner().refreshGetRouteButton();
		RwHome home = getHome();
		if(home != null) {
			synchronized (home) {
				if (RwApp.model.activeRoute != null) {
					// Cancelling the previous task means its onPostExecute does not run, so only
					// the newest diff changes markers; the lock on home keeps concurrent refreshes
					// from crossing.
					if (_refreshMapTask != null) _refreshMapTask.cancel(true);
					_refreshMapTask = (RwPlannerMap.RefreshMapTask) new RwPlannerMap.RefreshMapTask().execute();
				}
			}
		}
	}
	void updateViewBounds() {
		if(_gmap != null)
		{
			Projection projection = _gmap.getProjection();
			if(projection != null)
			{
				VisibleRegion visibleRegion = projection.getVisibleRegion();
				bounds = visibleRegion.latLngBounds;
			}
		}
	}

	//-----------------------------------------------------------------------------------------------
	@Override
	public void onCameraIdle() {
		if (_gmap != null) {
			CameraPosition camPos = _gmap.getCameraPosition();
			if (camPos != null) {
				RwRoute route = RwApp.model.activeRoute;
				if (route != null) {
					// A camera target with a zero coordinate is not saved, but the map still
					// refreshes.
					if (camPos.target.latitude != 0 && camPos.target.longitude != 0) {
						//Remember the camera position on the route:
						route._viewLat = camPos.target.latitude;
						route._viewLng = camPos.target.longitude;
						route._viewBearing = camPos.bearing;
						route._viewZoom = camPos.zoom;
						// Tilt outside 0 to 90 is stored as 0, so updateViewPort accepts the saved
						// view later.
						if (camPos.tilt >= 0 && camPos.tilt <= 90) {
							L.d("Fail to set camPos.tilt " + camPos.tilt);
							route._viewTilt = camPos.tilt;
						} else {
							route._viewTilt = 0;
							L.d("Fail to set camPos.tilt " + camPos.tilt);
						}
						route.updateLocal(RwTxn.getTxnDbOnly());

						//Store the visible region in the preferences:
						VisibleRegion visibleRegion = _gmap.getProjection().getVisibleRegion();
						// The view radius saved below is the distance in metres from the camera
						// target to the far-right corner of the visible region.
						Location center = RwGeoUtils.getLocation(camPos.target.latitude, camPos.target.longitude);
						Location farRight = RwGeoUtils.getLocation(visibleRegion.farRight.latitude, visibleRegion.farRight.longitude);
						LatLngBounds viewBounds = visibleRegion.latLngBounds;
						float zoom = route._viewZoom;
						float tilt = route._viewTilt;

						RwPrefUtils.setViewNorth((float) viewBounds.northeast.latitude);
						RwPrefUtils.setViewWest((float) viewBounds.southwest.longitude);
						RwPrefUtils.setViewSouth((float) viewBounds.southwest.latitude);
						RwPrefUtils.setViewEast((float) viewBounds.northeast.longitude);
						RwPrefUtils.setViewZoom(zoom);
						RwPrefUtils.setViewTilt(tilt >= 0 && tilt <= 90 ? tilt : 0);
						if (center != null) {
							RwPrefUtils.setViewCenterLat((float) center.getLatitude());
							RwPrefUtils.setViewCenterLng((float) center.getLongitude());
						}
						RwPrefUtils.setViewRadius((int) center.distanceTo(farRight));
					}
					// Every camera stop refreshes the markers for the new visible region.
					refreshMap();
				}
			}
		}
	}

	@Override
	public void onCameraMove() {
		// Only the bounds are updated while the camera moves; markers change once the camera is
		// idle.
		updateViewBounds();
	}

	//-----------------------------------------------------------------------------------------------
	public void zoomToMyLocationOrLocs(boolean isAnimate) {

		if(RwApp.current.isMapInitialized) {

			Location myLocation = RwLocationService.getMyLocation();
			double lat = 0;
			double lng = 0;
			// Without a known location the camera fits the filtered pins, which needs at least two
			// of them, and otherwise does not move.
			if(myLocation == null) {
				LatLngBounds bounds = getBoundsLocations();

				float[] results = new float[2];
				if(bounds != null) {
					Location.distanceBetween(bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude, results);
				}
				if(bounds != null) {
					zoomToBounds(isAnimate, bounds);
				}
			} else {
				//Zoom to my current location:
				lat = myLocation.getLatitude();
				lng = myLocation.getLongitude();
				// A known location always wins over the pins and animates to it at zoom 10.
				animateToLatLngZoom(lat, lng, 10);
			}
		}

	}

	//-----------------------------------------------------------------------------------------------

	public void zoomToLatLngZoom(double lat, double lng, float zoom) {

		if(RwApp.current.isMapInitialized) {

			try {
				// Unlike the animate helpers, this moves the camera without animation and caps the
				// zoom at 16; for example, 18 becomes 16.
				if(zoom > 16)
				{
					zoom =16;
				}
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom);
				_gmap.moveCamera(cameraUpdate);
			} catch(Exception ex) {

			}
		}
	}

	//-----------------------------------------------------------------------------------------------

	//------------------------------------------------------------------------
	public void zoomToRoute(boolean isAnimate) {

		if (RwApp.current.isMapInitialized) {

			RwRoute route = RwApp.model.activeRoute;

			if (route != null) {

				//First get a collection of stops:
				List<RwStop> stops = route.getValidStops();
				// At least one valid stop fits the camera to the route's points; with none it
				// animates to the route's own coordinate at zoom 10.
				if (stops != null && stops.size() >= 1) {

					//Get the bounds from the function:
					LatLngBounds bounds = getBoundsRoute(route);
					zoomToBounds(isAnimate, bounds);

				} else {
					//animate to latLngZoom with 10 zoom
					animateToLatLngZoom(route.lat, route.lng, 10);
				}
			}

		}
	}

	//-----------------------------------------------------------------------------------------------
	public void removePolyLine() {

		// Locked like addPolyLine; calling it when no line is drawn changes nothing.
		synchronized (RwApp.current) {
			if (_polyOnMap != null) {

				//remove the polyLine from the map:
				_polyOnMap.remove();

				//reset our member variables:
				_polyOnMap = null;
				_poly = null;
			}
		}
	}

	@Override
	public void onMapClick(LatLng point) {
	}

	@Override
	public void onMapLongClick(@NonNull LatLng latLng) {
		ParamUtil.validateParamNotNull(latLng);

		// The long press is published as an event before any check, so it is counted in
		// multi-select mode and when there is no route.
		EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.MAP_LONG_PRESSED)
		.data(RwEventData.RwEventParam.LAT, latLng.latitude)
		.data(RwEventData.RwEventParam.LNG, latLng.longitude)
		.data(RwEventData.RwEventParam.IS_MULTI_MODE, RwPlanner.current.isMultiMode())
		.build());

		// Only outside multi-select mode with an active route does a long press offer the pressed
		// point as a new stop, named and described by its formatted coordinates.
		if (!RwPlanner.current.isMultiMode() && RwApp.model.activeRoute != null) {
			RwHome home = getHome();

			String name = RwTextUtils.formatCoords4(latLng.latitude, latLng.longitude);
			String snippet = RwTextUtils.formatCoords(latLng.latitude, latLng.longitude);

			RwConstants.RwSearchTypes type = RwConstants.RwSearchTypes.Stop;

			RwSearchResult.show(home, type, name, snippet, null, null, latLng.latitude, latLng.longitude, new RwSearchResult.OnComplete() {
				@Override
				public void onComplete(boolean ok, RwGeoResult geo) {
					// On success the planner refreshes and the camera animates to the result's
					// coordinates.
					if (ok) {
						RwPlanner.current.refreshUI();
						animateToLatLng(geo.lat, geo.lng);
					}
				}
			});
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// The map is stored first because setMapStyle, readyMap and onGpsFix all read _gmap;
		// readyMap must run before onGpsFix so the map is set up before the first-fix camera move.
		_gmap = map;
		setMapStyle(RwPrefUtils.getDisplaySimpleStyle());
		readyMap();
		onGpsFix();
	}

	//---------------------------------------------------------------------------------------------
	// Google Map Buttons & functions
	//---------------------------------------------------------------------------------------------

	public boolean showTraffic(boolean showTraffic) {

		boolean result = false;

		if (_gmap != null) {
			_gmap.setTrafficEnabled(showTraffic);
			result = true;
		}

		return result;
	}

	//-----------------------------------------------------------------------------------------------

	public boolean showSatellite(boolean showSatellite) {

		boolean result = false;

		// Returns true only when satellite was switched on; it is false both without a map and
		// after switching back to normal.
		if (_gmap != null) {
			_gmap.setMapType(showSatellite ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);

			if (showSatellite) {
				result = true;
			}
		}

		return result;
	}

	//-----------------------------------------------------------------------------------------------

	public boolean showFindMe(boolean showUserLocation) {

		boolean result = false;

		if (_gmap != null) {
			// Find-me is enabled when coarse location is allowed; otherwise it is switched off,
			// its preference is cleared, and permission is asked for with request code 2 only when
			// neither fine nor coarse location is granted.
			if (showUserLocation) {
				boolean coarseAllowed = RwAppUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
				if (ContextCompat.checkSelfPermission(RwApp.current, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					coarseAllowed = true;
				}

				if (coarseAllowed) {
					_gmap.setMyLocationEnabled(true);
				} else {
					_gmap.setMyLocationEnabled(false);

					RwApp.current.setPref("com.talmeza.android.data.RwConstants.MAP_ShowFindMe", false);

					// ask for permission only if helpful
					Activity activity = getActivity();
					if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					{
						String explain = getString(R.string.permExplainGPS);
						RwAppUtils.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION, 2, explain);
					}
				}
			} else {
				_gmap.setMyLocationEnabled(false);
			}

			result = true;
		}

		return result;
	}

	//-----------------------------------------------------------------------------------------------

	public boolean showZoomButtons(boolean displayZooms) {

		boolean result = false;

		// The buttons are shown or hidden only when a map exists, and the return value tells the
		// caller whether this happened.
		if (_gmap != null) {
			setZoomButtonVisibility(displayZooms);
			result = true;
		}

		return result;
	}

	/**
	 * Shows or hides the plus and minus buttons together.
	 */
	void setZoomButtonVisibility(boolean visible) {
		int visibility = View.GONE;
		if (visible) visibility = View.VISIBLE;

		btnPlus.setVisibility(visibility);
		btnMinus.setVisibility(visibility);
	}

	//-----------------------------------------------------------------------------------------------

	public void showPinView(RwPin pin) {

		RwHome home = getHome();
		RwRoute route = RwApp.model.activeRoute;

		if (route != null) {

			try {
				// A cluster pin first lets the user pick one pin and then shows that pin's
				// actions; a single pin shows its actions at once and refreshes the map once they
				// complete. Nothing happens without an active route, and exceptions are ignored.
				if (pin.isCluster) {
					RwClusterPicker.show(home, pin, (picker, confirmed, selectedPin) -> {
						if (confirmed) {
							getHome().displayPinActions(selectedPin, RwApp.model.activeRoute, null);
						}
					});
				} else {
					if (home != null) {
						home.displayPinActions(pin, route, new RwPromise() {
							@Override
							public void onComplete(boolean ok, int request) {
								refreshMap();
							}
						});
					}
				}
			} catch (Exception ex) {
				//Ignore it:
			}
		}
	}

	//-----------------------------------------------------------------------------------------------

}
