/*
 * Shows a dialog for one geocoded place: a small map with a marker at the spot, its name, a banner
 * with its address, and buttons to add it as a stop, a favorite site or the route's start point.
 * The static show methods normalize the place's coordinates and open the fragment. onCreateDialog
 * builds or reuses the content view and starts the map load, and onMapReady then places the camera
 * and marker. A button click closes the dialog, records which target the user chose and passes the
 * place to saveAndComplete. That method updates the app's data and reports the outcome to the
 * caller's OnComplete. The content view is held in a static field and shared by later dialogs
 * opened from the same activity.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.common.tracking.TrackingEvent;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwOnCompleted;
import com.talmeza.android.data.RwGeoResult;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;
import com.talmeza.android.utils.geo.RwGeoUtils;

import java.util.UUID;

public class RwSearchResult extends DialogFragment implements OnMapReadyCallback, View.OnClickListener{

	
	//-----------------------------
	// OBJECT
	//-----------------------------
			
	static final String TAG = "RwSearchResult";
	
	/**
	 * Callback to the caller: add is true only when the place was stored, and result is the place
	 * with the chosen target type set.
	 */
	public static interface OnComplete
	{
		public void onComplete(boolean add, RwGeoResult result);
	}

	//-----------------------------
	// MEMBER
	//-----------------------------
	
	Handler _handler = new Handler();
	/**
	 * Decides which buttons show and what the primary button does; it stays Stop unless
	 * showInternal sets it.
	 */
	RwConstants.RwSearchTypes _searchType = RwConstants.RwSearchTypes.Stop;	
	RwGeoResult _result;
	OnComplete _callback;
	
	/**
	 * Shared by all instances so MapsInitializer runs once per process; it stays false if
	 * initialization throws, so the next dialog tries again.
	 */
	static boolean isMapInitialized = false;
	
		
	//-----------------------------
	// STATIC VIEW
	// A single static view is reused while it still belongs to the same activity.
	//-----------------------------

	
	private static final String STATE_RESULT = "result";
	private static final String STATE_OTHER = "other";	

	/**
	 * Survives across instances. It is reused only when its context is the dialog's activity, and
	 * otherwise a fresh layout replaces it.
	 */
	static View reuseView;
	/**
	 * True when this instance took over reuseView; the MapView inside it has then already had
	 * onCreate, so it is not called again.
	 */
	boolean isReuse = false;
	
	
	
	//-----------------------------
	// VIEW CONTROLS
	//-----------------------------

	View view;
	
	LinearLayout txtOverlay;
	TextView txtName;
	TextView txtBanner;
	LinearLayout btnUpStart;
	LinearLayout btnAddSite;
	LinearLayout btnAddPrimary;
	TextView txtAddPrimary;
	MapView _mapView;
	GoogleMap _gmap;		
	

	
	//--------------------------------------------
	// SHOW
	//--------------------------------------------

	private void configMap() {
		// Needs a map view and an initialized maps library; after onDismiss has cleared _mapView,
		// a late map callback does nothing.
		if(isMapInitialized && _mapView != null) {
			try {
				if(_gmap != null) {
					if(_result != null && _result.gotCoord()) {
				        LatLng latLng = new LatLng(_result.lat, _result.lng);
						_gmap.getUiSettings().setMapToolbarEnabled(false);
						// Removes the marker left on a reused map by an earlier dialog.
						_gmap.clear();
						final float zoom = 14f;
				        CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
						_gmap.moveCamera(camera);

						Bitmap bmp = BitmapFactory.decodeResource(RwApp.current.getResources(), R.drawable.target);
						BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bmp);
				        // Anchor (0.5, 0.6) puts the place a little below the icon's centre rather
				        // than at its bottom edge.
				        MarkerOptions mo = new MarkerOptions().anchor(.5f, .6f).position(latLng).icon(icon);
				        _gmap.addMarker(mo);
						}
				}
			}
			catch(Exception ex) {
				RwLog.log(TAG, "MapView Error", ex, 0);
			}
		}
	}

	/**
	 * dismiss can throw when the fragment's state is already saved, for example; that error is
	 * dropped here so the click still goes on to be handled.
	 */
	private void dismissSafe() {
		try {
			dismiss();
		}
		catch(Exception ignored) { }
	}

	//-----------------------------
	// STATIC SHOW
	//-----------------------------
	
	
	public static RwSearchResult show(
		Activity activity, 
		RwConstants.RwSearchTypes type,
		String name,
		String address,
		String phone,
		String email,
		double lat,
		double lng,
		OnComplete callback) 
	{
		// Other fields of the new result keep their defaults, so its target type is set later in
		// onClick.
		RwGeoResult result = new RwGeoResult();
		result.name = name;
		result.address = address;
		result.phone = phone;
		result.email = email;
		result.lat = lat;
		result.lng = lng;
		
		return showInternal(activity, type, result, callback);
	}
	
	
	public static RwSearchResult show(
		Activity activity, 
		RwConstants.RwSearchTypes type,
		RwGeoResult result,
		OnComplete callback) 
	{
		return showInternal(activity, type, result, callback);
	}
	
	
	static RwSearchResult showInternal(
		Activity activity, 
		RwConstants.RwSearchTypes type,
		RwGeoResult result,
		OnComplete callback) 
	{

        RwSearchResult frag = null;
        try {
        	FragmentManager fm = activity.getFragmentManager();
        	// Any dialog already shown under the same tag is removed first, so at most one of
        	// these dialogs is shown.
        	RwAppUtils.removeDialogFragment(fm, TAG);	
            FragmentTransaction ft = fm.beginTransaction();
            ft.addToBackStack(null);
            // Rounds the caller's own result object in place, so the caller sees the rounded
            // coordinates too.
            result.lat = RwGeoUtils.round5(result.lat);
            result.lng = RwGeoUtils.round5(result.lng);
            frag = new RwSearchResult();
            frag._searchType = type;
            frag._callback = callback;
            frag._result = result;
            frag.show(ft, TAG);
            
        } catch (Exception ex) {
        	// On failure the error is logged and null is returned, so callers must allow for a
        	// missing fragment.
        	RwLog.log(TAG, "show", ex, 1);
        }
        
		return frag;
	}


	/**
	 * Empties the parent of the shared view. This frees the view to be set into a new dialog,
	 * which would fail while it still has a parent.
	 */
	void detachView() {
		if(reuseView != null) {
			ViewParent vp = reuseView.getParent();
			if(vp instanceof ViewGroup) {
				((ViewGroup)vp).removeAllViews();
			}
		}
	}

	
	
	public RwSearchResult() {
	}
	

	//--------------------------------------------
	// LIFECYCLE
	//--------------------------------------------

	@Override
	public void onActivityCreated(Bundle state)
	{
		try {
			super.onActivityCreated(state);
		} catch (Exception e) {
			RwLog.log(TAG, "onActivityCreated", e, 1);
		}
	}
	
	

    @Override
    public void onClick(View v) {
    	
    	dismissSafe();
    	
    	// Each button is checked separately, and the chosen target is written into _result before
    	// it goes to saveAndComplete.
    	if(v == btnUpStart) {
    		EventPublicationService.publish(RwEventData.RwEventAction.LONG_PRESS_POPUP_UPDATE_START_CLICKED);
    		_result.targetType = RwGeoResult.RwTrgTypes.StartPoint.ordinal();
    		saveAndComplete(_result);
    	}

    	if(v == btnAddSite) {
    		EventPublicationService.publish(RwEventData.RwEventAction.LONG_PRESS_POPUP_SAVE_FAVORITE_CLICKED);
    		_result.targetType = RwGeoResult.RwTrgTypes.Site.ordinal();
			saveAndComplete(_result);
    	}
    	
    	if(v == btnAddPrimary) {
    		EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.LONG_PRESS_POPUP_ADD_STOP_CLICKED)
					.data(RwEventData.RwEventParam.SEARCH_TYPE, RwEventData.SearchType.from(_searchType))
					.build());
    		
    		// The primary button's meaning follows the search type. For example, a Site search
    		// stores the place as a Site even though the secondary Site button is hidden.
    		switch(_searchType) {
	    		case Site:
	    			_result.targetType = RwGeoResult.RwTrgTypes.Site.ordinal();
		    		break;
				case StartPoint:
					_result.targetType = RwGeoResult.RwTrgTypes.StartPoint.ordinal();
		    		break;
				case Stop:
					_result.targetType = RwGeoResult.RwTrgTypes.Stop.ordinal();
		    		break;
    		}
    		saveAndComplete(_result);
    	}
    }

	
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// onCreate runs before onCreateDialog, so on a new instance _mapView is still null here
		// and the MapView gets its onCreate in onCreateDialog.
		if(_mapView != null && !isReuse) {
			_mapView.onCreate(state);
		}
	}	
	
	

	@Override
	public Dialog onCreateDialog(Bundle state)
	{
		// Rebuilt after a rotation without its caller's callback: it closes.
		if(state != null && _callback == null)
			return RwAppUtils.closeRebuiltPicker(this);
		// With a saved state the result comes back from the nested bundle written in
		// onSaveInstanceState. A result already set by showInternal takes priority.
		if(state != null) {
			Bundle extras = state.getBundle(STATE_OTHER);
			if((extras != null) && (_result == null)) {
				_result = extras.getParcelable(STATE_RESULT);
			}
		}
		
		AlertDialog dialog = null;
		
		// Without coordinates no view is built and null is returned in place of a dialog.
		if(_result != null && _result.gotCoord()) {

			Activity activity = getActivity();

			// The static view is reused only inside the same activity. Another activity gets a
			// fresh layout, which then becomes the shared view.
			if(reuseView != null && reuseView.getContext() == getActivity()) {
				detachView();
				view = reuseView;
				isReuse = true;	
			} else {
				LayoutInflater inflater = LayoutInflater.from(activity);
				view = inflater.inflate(R.layout.search_result, null);
				reuseView = view;
			}
			
			// Controls are looked up in reuseView, which at this point is always the same object
			// as view.
			txtOverlay = (LinearLayout)reuseView.findViewById(R.id.txtOverlay);
			txtBanner = (TextView)reuseView.findViewById(R.id.txtBanner);
			txtName = (TextView)reuseView.findViewById(R.id.txtName);
			txtName.setText(_result.name);
			
	        btnUpStart = (LinearLayout)reuseView.findViewById(R.id.btnUpStart);
	        btnUpStart.setOnClickListener(this);
			btnAddSite = (LinearLayout)reuseView.findViewById(R.id.btnAddSite);
			btnAddSite.setOnClickListener(this);
			btnAddPrimary = (LinearLayout)reuseView.findViewById(R.id.btnAddPrimary);
			btnAddPrimary.setOnClickListener(this);
			txtAddPrimary = (TextView)reuseView.findViewById(R.id.txtAddPrimary);
			// For Stop, all three buttons are visible and the primary label shows the layout's
			// text.
			switch(_searchType) {
				case Stop:
					txtAddPrimary.setText(R.string.txtAddStop);
					btnUpStart.setVisibility(View.VISIBLE);
					btnAddSite.setVisibility(View.VISIBLE);
					break;

				case Site:
					txtAddPrimary.setText(R.string.searchAddFave);
					btnUpStart.setVisibility(View.INVISIBLE);
					btnAddSite.setVisibility(View.INVISIBLE);
					break;
					
				case StartPoint:
					txtAddPrimary.setText(R.string.searchUpStart);
					btnUpStart.setVisibility(View.INVISIBLE);
					btnAddSite.setVisibility(View.INVISIBLE);
					break;
			}

			
			_mapView = (MapView)view.findViewById(R.id.mapView);
	        
	        // The maps library has to be set up before the map can be used; a failure is only
	        // printed and initialization is tried again next time.
	        if(isMapInitialized == false){
	            try {
					MapsInitializer.initialize(getActivity());
					isMapInitialized = true;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
	        }

			if(isReuse == false) {
				_mapView.onCreate(state);
			}

	        // Loading is asynchronous; onMapReady receives the map and then draws the place.
	        _mapView.getMapAsync(this);
			
			dialog = new AlertDialog.Builder(activity, R.style.RwAlertDialogTheme).create();
			dialog.setView(view);
			dialog.getCurrentFocus();
			dialog.setCanceledOnTouchOutside(true);
			
			// resizeMap reads txtOverlay's measured width, so it waits until the dialog is shown
			// instead of running while the view is built.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					resizeMap();
				}
			});
			
		}
		
		return dialog;
	}

	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Frees the shared view from this dialog's hierarchy, so a later instance can reuse it.
		detachView();
	}
	

	@Override
	public void onDismiss(DialogInterface di) {
		try {
			super.onDismiss(di);
   			
			// Clears the result and the view references so the dismissed fragment no longer holds
			// them; the shared static view itself is kept.
			_result = null;

			view = null;
			txtOverlay = null;
			txtName = null;
			txtBanner = null;
			btnUpStart = null;
			btnAddSite = null;
			btnAddPrimary = null;
			_mapView = null;
			
		} catch(Exception ignored) { }
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
	}
	

	@Override
	public void onMapReady(GoogleMap map) {
		_gmap = map;
		configMap();
	}

	
	@Override
	public void onPause() {
		super.onPause();
		// A MapView must get the host's lifecycle calls forwarded, so pause and resume are passed
		// on whenever a map view exists.
		if(_mapView != null) {
			_mapView.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(_mapView != null) {
			_mapView.onResume();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		// Marker entry so the saved bundle is never empty (Android issue 19917).
		state.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

		if(_mapView != null) {
			// The map saves its own state into the top-level bundle, while the place goes into the
			// nested STATE_OTHER bundle read back in onCreateDialog.
			_mapView.onSaveInstanceState(state);
		}
		
		Bundle extras = new Bundle();		
		if(_result != null)
			extras.putParcelable(STATE_RESULT, _result);		
		state.putBundle(STATE_OTHER, extras);
		
		super.onSaveInstanceState(state);
	}

	   


	//----------------------------------
	// BUTTON PROCESSING
	//----------------------------------
	
	public void resizeMap() {
		
		// Sizes the map from the overlay's width at a 3:2 ratio, leaving 184dp free for the rest
		// of the dialog. Example: width 1080, density 3, screen height 1200. The height is 720,
		// and 720 + 552 > 1200, so it drops to max(48, 1200 − 552) = 648.
		float density = RwApp.getDensity();
		
		if(txtOverlay != null) {
			int scrWidth = txtOverlay.getMeasuredWidth();
			txtOverlay.getMeasuredHeight();
			
			float mapFactor = 0.0f; // Natural Size
			// With mapFactor at 0 the target width equals the overlay's measured width.
			int trgWidth = (int)(scrWidth + (mapFactor * density));
			int trgHeight = trgWidth * 2 / 3;
			
			float reservedHeight = 184 * density;
			
			Point screen = RwApp.current.getScreenSize();
			
			if((int)(trgHeight + reservedHeight) > screen.y) {
				trgHeight = Math.max(48, screen.y - (int)reservedHeight);
			}
			
			_mapView.setLayoutParams(new RelativeLayout.LayoutParams(trgWidth, trgHeight));
			
			// The banner text must fit within the map's width less an 8dp gutter. The font size
			// comes from getFontThatFits, called with 32 and that width.
			float gutter = 8* density; 
			float avail = trgWidth - gutter;
			// The banner prefers the address and falls back to the name when the address is null.
			String text = _result.address != null ? _result.address : _result.name;
			float fontSize = RwTextUtils.getFontThatFits(text, 32f, avail);
			txtBanner.setTextSize(fontSize);
			txtBanner.setText(text);
			
		}
		
	}
	
	
	public void saveAndComplete(RwGeoResult result) {
		// Nothing is saved or reported when no callback was given, for example after the fragment
		// was rebuilt without one.
		if(_callback != null) {

			RwRoute model = RwApp.model.activeRoute;

			RwGeoResult.RwTrgTypes target = result.getTargetType();
			final LatLng place = new LatLng(result.lat, result.lng);
			// Each branch reports the result to the callback exactly once: true when something was
			// stored and false when it was not.
			switch(target) {
				case Site:
					if(RwCommands.createSiteFromPlace(result) != null) {
						_callback.onComplete(true, result);
					} else {
						_callback.onComplete(false, result);
					}
					break;
	
				case StartPoint:
					
					if(model != null) {
						model.updateStartPoint(place, result.address);
						// The chosen place also becomes the stored default start point, besides
						// updating the active route.
						RwPrefUtils.setDefaultStart(true, place.latitude, place.longitude);
						_callback.onComplete(true, result);
					}
					else {
						RwLog.log(TAG + ".saveAndComplete", "NO ACTIVE ROUTE", 0);
						_callback.onComplete(false, result);
					}
					break;

				case Stop:
					final Activity activity = getActivity();
					// A Stop is added only after the user confirms. Until then the callback is not
					// called, and it runs later from onPositive or onNegative.
					RwCommands.confirmAddExistingStop(activity, result.address, new RwOnCompleted() {
						@Override
						public void onPositive() {
							
							// At this point we need to verify an add is warranted.  If it is warranted, onComplete(true).
							if(RwCommands.canAddToRoute(1)) {
								// The sequence stays 0 unless the search preference asks for the
								// route's next stop sequence.
								int seq = 0;
								if(RwPrefUtils.getSearchPrefSetSequence()) {
									seq = model.getNextStopSequence();
								}
								UUID stopId = RwCommands.createStopFromPoint(model, place, result.name, result.address, result.phone, result.email, seq);
								// The new stop's id is recorded on the result only when a stop was
								// created, but success is reported in both cases.
								if(stopId != null) {
									result.primaryId = stopId;
								}
								_callback.onComplete(true, result);
							} else {
								RwCommands.showDialogRouteSizeLimit(activity);
								_callback.onComplete(false, result);
							}
						}
						@Override
						public void onNegative() {
							_callback.onComplete(false, result);
						}
					});
					break;
			}
		}
	}
	
}
