/*
 * Edits one route's start time, start place, trip type, optimization mode, travel mode, avoid
 * options, name, note, status and assignment. show and showNoStack first ask the user to accept an
 * unaccepted route, then open the editor with the route id as an intent extra. onCreate calls
 * setState, which loads the route by that id or creates a new one, and then binds the views. Trip
 * type, modes, avoids, time, place, name and note are written into _route as they change. Status
 * and assignment are staged in pend fields until saveRoute copies them in and commits with
 * updateLocal and savePrefs. onSaveInstanceState saves the id and option fields so that setState
 * can restore them.
 */
package com.talmeza.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwAssignCode;
import com.talmeza.android.RwCommands;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwRoute.AvoidTypes;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.ui.pickers.RwRouteOptAvoidsPicker;
import com.talmeza.android.ui.pickers.RwRouteOptOptModePicker;
import com.talmeza.android.ui.pickers.RwRouteOptStatusPicker;
import com.talmeza.android.ui.pickers.RwRouteOptTravelModePicker;
import com.talmeza.android.ui.pickers.RwRouteOptTripTypePicker;
import com.talmeza.android.ui.pickers.RwRoutePlacePicker;
import com.talmeza.android.ui.pickers.RwRouteTimeSelect;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class RwRouteEdit extends AppCompatActivity implements View.OnClickListener {
	
 	/**
 	 * Used as the log tag and as the value that editRoute stores in RwApp.current.targetActivity.
 	 */
 	static final String TAG 			= "RwRouteEdit";
	
  	/**
  	 * Intent extra holding the route UUID as a string; setState reads it when there is no saved
  	 * bundle.
  	 */
  	private static final String EXTRA_ROUTE_ID = "routeId";
  	
 	/**
 	 * Bundle keys written by onSaveInstanceState and read back by setState.
 	 */
 	private static final String 	STATE_ROUTE_ID 		= "routeId";
 	private static final String 	STATE_ROUTE_TRIP 	= "roundTrip";
 	private static final String 	STATE_TRAVEL_MODE 	= "travelMode";
 	private static final String 	STATE_MODE 			= "mode";
 	
 	/**
 	 * Each avoid option is saved as its own boolean, not as the route's combined flag.
 	 */
 	private static final String 	STATE_AVOID_HIGHWAYS			= "avoidHighways";
 	private static final String 	STATE_AVOID_TOLLS				= "avoidTolls";
 	private static final String 	STATE_AVOID_FERRIES				= "avoidFerries";
  	
 	Handler				_handler		= new Handler();
 	
 	/**
 	 * The route being edited; if it is still null after setState, onCreate finishes without
 	 * inflating the layout.
 	 */
 	RwRoute				_route;
 	
 	LinearLayout 		 vueOptions;
 	
	LinearLayout 		btnAssignment;
	TextView 			lblAssignment;
	
	LinearLayout 		btnStatus;
	TextView 			lblStatus;
	
	LinearLayout 		btnTime;
	TextView 			lblDepTimeTitle;
	TextView 			lblDepTimeSubTitle;
	
	LinearLayout 		btnLocation;
	TextView 			lblDepPointTitle;
	TextView 			lblDepPointSubTitle;
	Button 				ivRoundTrip;
	Button 				ivOptMode;
	Button 				ivTravelMode;
	Button 				ivAvoids;
	/**
	 * Tapping this row toggles vueOptions and stores the choice as a preference.
	 */
	LinearLayout 		vewZippy;
	TextView 			txtHide;
	ImageView	 		imgHide;
	EditText			_txtName;
	EditText			_txtNote;

	 /**
	  * Staged status and assignment code, shown by refreshUI; saveRoute alone copies them into
	  * _route, so leaving through home or cancel does not write them to the route object.
	  */
	 int				pendStatus = 0;
	 int				pendAssignCode = 0;
	 
 	/**
 	 * Copies of route options kept for instance state; saveRoute copies _travelMode and _optMode
 	 * back into the route.
 	 */
 	boolean				_roundTrip		= false;
	String				_travelMode;
	int					_optMode; 
	
	/**
	 * saveRoute rebuilds _route._avoidFlag from these three flags.
	 */
	boolean				avoidHighways 	= false;
	boolean				avoidTolls		= false;
	boolean				avoidFerries 	= false;
	/**
	 * Avoid indices built in setState: 0 highways, 1 tolls, 2 ferries.
	 */
	List <Integer> 		_selectedAvoids;
	
    /**
     * Null until onCreateOptionsMenu runs, which is why validate checks it before toggling
     * visibility.
     */
    MenuItem 			_menuOkay;
    
    UUID			 	_routeId =null;
    
    Toolbar				toolbar							= null;
    
    /**
     * Makes the layout toolbar the action bar; any Throwable from setSupportActionBar is swallowed
     * so the screen still opens. With an action bar, the navigation icon becomes the delete
     * drawable. Tapping it arrives as android.R.id.home in onOptionsItemSelected, which exits
     * without saving.
     */
    private void configToolBar(){
    	
    	toolbar = (Toolbar) findViewById(R.id.toolbar);
    	
		try {
			setSupportActionBar(toolbar);
		} catch (Throwable x) {
			
		}
		
		ActionBar actionBar = getSupportActionBar();  		
		

		if ( actionBar != null) {
			
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			
			toolbar.setNavigationIcon(R.drawable.delete);
			
			
		}
    }
  	
    /**
     * Records TAG as the app's target activity, then starts this activity directly with the route
     * id.
     */
    private static void editRoute(Activity activity, RwRoute route) {
    	RwApp.current.targetActivity = RwRouteEdit.TAG;
        Intent intent = new Intent(activity, RwRouteEdit.class);
        intent.putExtra(EXTRA_ROUTE_ID, route._routeId.toString());
        activity.startActivity(intent);
    }
    
    /**
     * Starts RwHome instead of this activity, passing the OpenRouteEdit flag and the route id for
     * RwHome to act on.
     */
    private static void openRouteEdit(Activity activity, RwRoute route) {
        Intent intent = new Intent(activity, RwHome.class);
        intent.putExtra("OpenRouteEdit", true);
        intent.putExtra(EXTRA_ROUTE_ID, route._routeId.toString());
        activity.startActivity(intent);
    }
    
    /**
     * Updates the time and place labels and the four option buttons from _route; does nothing when
     * _route is null.
     */
    private void refreshHeader() {
    		String 				text;
    		Drawable       			 drawable;

    		if (_route != null) {

    			lblDepTimeTitle.setText(RwRoute.getStartTimeTitle(_route._isHardStart, _route._isHardStop));
    			lblDepTimeSubTitle.setText(RwRoute.getStartTimeText(_route._isHardStart, _route._isHardStop, _route._schedStart, _route._schedFinish));
    			
    			
    			// The dynamic-point flag selects between the GPS wording and the stored place.
    			lblDepPointTitle.setText(_route.getStartPlaceTitle(_route._isDynPoint));
    			lblDepPointSubTitle.setText(_route.getStartPlaceText(_route._isDynPoint));
    			
				if (ivRoundTrip != null) {
					if (_route._isRoundTrip) {
			    		text 			= RwApp.current.getText(R.string.routeIsRoundTrip).toString();
            			drawable 		= getResources().getDrawable(R.drawable.attrib_rt);
    				} else {
			    		text 			= RwApp.current.getText(R.string.routeIsNotRoundTrip).toString();
    	        		drawable 		= getResources().getDrawable(R.drawable.attrib_ow);
    				}
    				ivRoundTrip.setText(text);
    				ivRoundTrip.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    			}
    			if (ivOptMode != null) {
					// optimization mode 2 shows the "fastest" icon, anything else "shortest"
					if (_route._optMode == 2) {
            			drawable 	= getResources().getDrawable(R.drawable.attrib_fastest);
					} else {
    	        		drawable 	= getResources().getDrawable(R.drawable.attrib_shortest);
					}
		    		// The label text comes from the mode value, while the icon is picked only by
		    		// whether the mode equals 2.
		    		text 		= RwRoute.getOptModeText(_route._optMode);
    				ivOptMode.setText(text);
    				ivOptMode.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    			}
    			if (ivTravelMode != null) {
    				ivTravelMode.setText(RwRouteOptTravelModePicker.getTravelModeTextId(_route._travelMode));

    				drawable = getResources().getDrawable(RwRouteOptTravelModePicker.getTravelModeResId(_route._travelMode));
    				ivTravelMode.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    			}

    			if (ivAvoids != null) {
					if (_route != null) {
						text 				= RwTextUtils.getAvoidsText(_route);
						ivAvoids.setText(text);
					}
   			}
    		}
    }

    /**
     * Two paths. With a saved bundle, it restores the id and option copies, rebuilds
     * _selectedAvoids from the booleans and looks the route up again. Without one, it reads the id
     * from the intent, loads or creates the route, and copies its options into the fields. It must
     * run before any view is bound, because onCreate decides from _route whether to inflate at
     * all.
     */
    private void setState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {

          	_routeId 		= RwTextUtils.asUUID(savedInstanceState.getString(STATE_ROUTE_ID));
           	_roundTrip 		= savedInstanceState.getBoolean(STATE_ROUTE_TRIP);
           	_travelMode 	= savedInstanceState.getString(STATE_TRAVEL_MODE);
           	_optMode 		= savedInstanceState.getInt(STATE_MODE);
           	
           	avoidHighways	= savedInstanceState.getBoolean(STATE_AVOID_HIGHWAYS);
           	avoidTolls		= savedInstanceState.getBoolean(STATE_AVOID_TOLLS);
           	avoidFerries	= savedInstanceState.getBoolean(STATE_AVOID_FERRIES);

           	// avoid indices: 0 = highways, 1 = tolls, 2 = ferries
           	_selectedAvoids = new ArrayList <Integer> ();
           	if (avoidHighways)
           		_selectedAvoids.add(0);
           	if (avoidTolls)
           		_selectedAvoids.add(1);
           	if (avoidFerries)
           		_selectedAvoids.add(2);
           	
            if (_route == null && _routeId != null) {
            	_route = RwRoute.getRoute(_routeId);
            }
            else {            	
            	RwRoute route = new RwRoute(DateTime.now());
        		RwCommands.createRoute(RwHome._current, route);
            }
        } else {

        	// The null check below decides between loading an existing route and creating a new
        	// one.
        	_routeId = RwTextUtils.asUUID(this.getIntent().getStringExtra(EXTRA_ROUTE_ID));
            
            if (_routeId != null) {
               	_route = RwRoute.getRoute(_routeId);
  			} else {
	      		// A new route starting now is passed to RwCommands.createRoute together with the
	      		// home screen instance.
	      		_route = new RwRoute(DateTime.now());
	    		RwCommands.createRoute(RwHome._current, _route);
  			}

	        if (_route != null) {
	           	_roundTrip = _route._isRoundTrip;
	        	
	           	_travelMode = _route._travelMode;
	           	_optMode = _route._optMode;
	           	
	        	_selectedAvoids = new ArrayList <Integer> ();
	        	
	        	// A flag of 0 means no avoids, so decoding is skipped and all three booleans keep
	        	// their default of false. Example: a decoded set of highways and ferries gives [0,
	        	// 2], with avoidHighways and avoidFerries set to true.
	        	int			avoidFlag = _route._avoidFlag;
	        	if (avoidFlag != 0) {
		        	EnumSet <AvoidTypes> avoidSet = RwRoute.convertFlagToAvoidSet(avoidFlag);
		        	
		        	if (avoidSet.contains(AvoidTypes.highways)) {
		        		_selectedAvoids.add(0);
		        		avoidHighways = true;
		        	}
		        	if (avoidSet.contains(AvoidTypes.tolls)) {
		        		_selectedAvoids.add(1);
		        		avoidTolls = true;
		        	}
		        	if (avoidSet.contains(AvoidTypes.ferries)) {
		        		_selectedAvoids.add(2);
		        		avoidFerries = true;
		        	}
	        	}
	        }
	        else {            	
            	// Reached when getRoute found nothing for the id; a fresh route replaces it, so
            	// onCreate never sees null on this path.
            	_route = new RwRoute(DateTime.now());
        		RwCommands.createRoute(RwHome._current, _route);
            }
        }
    	
   }

	/**
	 * Does nothing for a null route. An unaccepted route opens the editor only if the user accepts
	 * it in the prompt.
	 */
	public static void show(final Activity activity, final RwRoute route) {
		if (route != null) {
			if (!route.isAccepted()) {
				RwCommands.promptRouteAccept(activity, route, (accepted, which) -> {
			        if (accepted)
			        	editRoute(activity, route);						
				});
			} else {
		        editRoute(activity, route);
			}
		}
	}
	
	/**
	 * Same acceptance flow as show, but it opens through RwHome. route is dereferenced without a
	 * check, so callers must pass a non-null route.
	 */
	public static void showNoStack(final Activity activity, final RwRoute route) {
			if (!route.isAccepted()) {
				RwCommands.promptRouteAccept(activity, route, (accepted, which) -> {
			        if (accepted)
			        	openRouteEdit(activity, route);						
				});
			} else {
		        openRouteEdit(activity, route);
			}
	}
	
	/**
	 * goHome hands control to RwHome.goHome; otherwise this screen just finishes.
	 */
	void closeOrGoHome(boolean goHome) {
		if (goHome) {
			RwHome.goHome(this);
		} else {
			finish();
		}
	}

	/**
	 * Reads epoch milliseconds. 0, which is also what Bundle returns for a missing key, maps to
	 * null.
	 */
	DateTime getDateFromState(Bundle savedInstanceState, String key) {
		long ticks = savedInstanceState.getLong(key);
		return (ticks != 0) ? new DateTime(ticks) : null; 
	}
	
    /**
     * Returns the staged status, so reopening the status picker shows the last choice rather than
     * the stored one.
     */
    int getStatus() {
    	return pendStatus;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	super.onActivityResult(requestCode, resultCode, data); 

    	// 10017: route time picker
    	if (requestCode == 10017 && resultCode == Activity.RESULT_OK) {
    		// isStart chooses which hard flag the result updates; both branches below overwrite
    		// start and finish alike.
    		boolean isStart = data.getBooleanExtra("isStart", false);
    		boolean isHard = data.getBooleanExtra("isHard", false);
    		
    		long startMillis = data.getLongExtra("timeStart", 0);
    		long finishMillis = data.getLongExtra("timeFinish", 0);

    		// This only logs; the values are applied anyway, so a 0 becomes the epoch instant.
    		if (startMillis == 0 || finishMillis == 0) {
    			RwLog.log("RwRouteEdit.onActivityResult", String.format(Locale.US, "ActResult_RouteTimePicker isStart:%1$b, isHard:%2$b, startMillis:%3$d, finishMillis:%4$d", isStart, isHard, startMillis, finishMillis), 0);
    		}
    		if (isStart) {
    			_route._isHardStart = isHard;
    			_route._schedStart = new DateTime(startMillis);
    			_route._schedFinish = new DateTime(finishMillis);
    		} else {
    			_route._isHardStop = isHard;
    			_route._schedStart = new DateTime(startMillis);
    			_route._schedFinish = new DateTime(finishMillis);
    		}
    		refreshUI();
    	}
    	
    	// 10018: route place picker
    	if (requestCode == 10018 && resultCode == Activity.RESULT_OK) {
    		// Place picker result. It compares the GPS flag and coordinates with the current ones,
    		// and any difference invalidates the route's path through a database-only transaction.
    		// The address text is not compared, so changing only the address keeps the path.
    		// Example: the same address moved from lat 40.0 to 40.1 triggers invalidation.
    		boolean isDyn = data.getBooleanExtra(RwRoutePlacePicker.EXTRA_FOR_RESULT_USE_GPS, false);
    		String address = data.getStringExtra(RwRoutePlacePicker.EXTRA_FOR_RESULT_ADDRESS);
    		double lat = data.getDoubleExtra(RwRoutePlacePicker.EXTRA_FOR_RESULT_LAT, 0);
    		double lng = data.getDoubleExtra(RwRoutePlacePicker.EXTRA_FOR_RESULT_LNG, 0);
    		boolean invalidate = false;
    		if (_route._isDynPoint != isDyn) {
    			invalidate = true;
    		}
    		else if (_route.lat != lat) {
    			invalidate = true;
    		}
    		else if (_route.lng != lng) {
    			invalidate = true;
    		}
    		if (invalidate) {
    			_route.invalidatePath(RwTxn.getTxnDbOnly());
    		}
    		// Assigned only after the comparison, so the comparison sees the old values.
    		_route._isDynPoint = isDyn;
    		_route._address = address;
    		_route.lat = lat;
    		_route.lng = lng;
    		refreshUI();
    	}
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches by view identity; each tapped view matches at most one field.
	 */
	@Override
	public void onClick(View view) {
		if (view == btnAssignment) {
			pickAssignment();
		}
		if (view == btnStatus) {
			pickStatus();
		}
		if (view == vewZippy) {
			// A visible panel means the user is hiding it. The preference is stored so that
			// onCreate restores the same state next time.
			if (vueOptions.getVisibility() == View.VISIBLE) {
				RwPrefUtils.setHideRouteEditOptions(true);
				setOptionsVisibility(true);
			} else {
				RwPrefUtils.setHideRouteEditOptions(false);
				setOptionsVisibility(false);
			}
		}
		if (view == btnTime) {
			if (_route != null) {
				// Runs the route's time check before the picker opens; the string names the caller
				// for its logs.
				_route.integrityCheckTime("RwRouteEdit.onClick btnTime");
				
				RwRouteTimeSelect.show(this, _route._schedStart, _route._schedFinish, _route._isHardStart, _route._isHardStop);
			}
			else {
				Toast.makeText(this, "This route seems to be empty. Try again later", Toast.LENGTH_SHORT).show();
				RwLog.log(TAG, "Route == null", 1);
			}
		}
		if (view == btnLocation) {
			if (_route != null) {
				RwRoutePlacePicker.show(this, _route._isDynPoint, _route._address, _route.lat, _route.lng);
			}
			else {
				Toast.makeText(this, "This route seems to be empty. Try again later", Toast.LENGTH_SHORT).show();
				RwLog.log(TAG, "Route == null", 1);
			}
		}
		if (view == ivRoundTrip) {
			if (_route != null) {
		        // On save, writes both the copy field and the route so that saveRoute and instance
		        // state agree; only the header is refreshed.
		        RwRouteOptTripTypePicker.show(this, _route._isRoundTrip, new RwRouteOptTripTypePicker.OnComplete() {
					@Override
					public void onComplete(RwRouteOptTripTypePicker crtl, boolean saveChanges) {
				        if (saveChanges) {
				        	_roundTrip = _route._isRoundTrip = crtl._isRoundTrip;
				        	refreshHeader();
				        }
					}
				});
			}
			else {
				Toast.makeText(this, "This route seems to be empty. Try again later", Toast.LENGTH_SHORT).show();
				RwLog.log(TAG, "Route == null", 1);
			}
		}
		if (view == ivOptMode) {
			if (_route != null) {
		        RwRouteOptOptModePicker.show(this, _route._optMode, new RwRouteOptOptModePicker.OnComplete() {
					@Override
					public void onComplete(RwRouteOptOptModePicker crtl, boolean saveChanges) {
				        if (saveChanges) {
				        	_optMode = _route._optMode = crtl._optMode;
				        	refreshHeader();
				        }
					}
				});
			}
			else {
				Toast.makeText(this, "This route seems to be empty. Try again later", Toast.LENGTH_SHORT).show();
				RwLog.log(TAG, "Route == null", 1);
			}
		}
		if (view == ivTravelMode) {
			if (_route != null) {
		        RwRouteOptTravelModePicker.show(this, _route._travelMode, new RwRouteOptTravelModePicker.OnComplete() {
					@Override
					public void onComplete(RwRouteOptTravelModePicker crtl, boolean saveChanges) {
				        if (saveChanges) {
				        	_travelMode = _route._travelMode = crtl._travelMode;
				        	refreshHeader();
				        }
					}
				});
			}
			else {
				Toast.makeText(this, "This route seems to be empty. Try again later", Toast.LENGTH_SHORT).show();
				RwLog.log(TAG, "Route == null", 1);
			}
		}
		if (view == ivAvoids) {
			if (_route != null) {
				// The picker starts from the route's current avoid set. On save, the three
				// booleans change and _route._avoidFlag is re-encoded at once; saveRoute encodes
				// from the same booleans later, so both give the same flag.
				Set <AvoidTypes> avoidSet = _route.getAvoidSet();
		        RwRouteOptAvoidsPicker.show(this, avoidSet.contains(AvoidTypes.highways), avoidSet.contains(AvoidTypes.tolls), avoidSet.contains(AvoidTypes.ferries), new RwRouteOptAvoidsPicker.OnComplete() {
					@Override
					public void onComplete(RwRouteOptAvoidsPicker crtl, boolean saveChanges) {
				        if (saveChanges) {
				        	avoidHighways 	= crtl.avoidHighways;
				        	avoidTolls 		= crtl.avoidTolls;
				        	avoidFerries 	= crtl.avoidFerries;

				        	EnumSet <AvoidTypes> avoidSet = EnumSet.noneOf(AvoidTypes.class);
				        	if (crtl.avoidHighways)
				        		avoidSet.add(AvoidTypes.highways);
				        	if (crtl.avoidTolls)
				        		avoidSet.add(AvoidTypes.tolls);
				        	if (crtl.avoidFerries)
				        		avoidSet.add(AvoidTypes.ferries);
				        	_route._avoidFlag = RwRoute.convertAvoidSetToFlag(avoidSet);
				        	
				        	refreshHeader();
				        }
					}
				});
			}
			else {
				Toast.makeText(this, "This route seems to be empty. Try again later", Toast.LENGTH_SHORT).show();
				RwLog.log(TAG, "Route == null", 1);
			}
		}
	}

	/**
	 * setState runs first; a null route is logged, tracked and finished without inflating the
	 * layout.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setState(savedInstanceState);
		

		if (_route != null) {
			setContentView(R.layout.route_edit);
			
			configToolBar();
			
			imgHide = (ImageView)findViewById(R.id.imgHide);
			txtHide = (TextView)findViewById(R.id.txtHide);
			vueOptions = (LinearLayout)findViewById(R.id.vueOptions);
			
			vewZippy = (LinearLayout)findViewById(R.id.vueZippy);
			vewZippy.setOnClickListener(this);

			// Must come after imgHide, txtHide and vueOptions are found, because
			// setOptionsVisibility dereferences all three.
			setOptionsVisibility(RwPrefUtils.getHideRouteEditOptions());

			btnAssignment = (LinearLayout)findViewById(R.id.btnAssignment);
			btnAssignment.setOnClickListener(this);
			lblAssignment = (TextView)findViewById(R.id.lblAssignment);

			btnStatus = (LinearLayout)findViewById(R.id.btnStatus);
			btnStatus.setOnClickListener(this);
			lblStatus = (TextView)findViewById(R.id.lblStatus);

			_txtName = (EditText) findViewById(R.id.txtName);
			// Each watcher writes edits straight into _route; name edits also re-run validate.
			_txtName.addTextChangedListener(new GenericTextWatcher(_txtName));
			_txtNote = (EditText) findViewById(R.id.txtNote);
			_txtNote.addTextChangedListener(new GenericTextWatcher(_txtNote));

			btnTime = (LinearLayout)findViewById(R.id.btnDepTime);
			btnTime.setOnClickListener(this);
			lblDepTimeTitle = (TextView)findViewById(R.id.lblDepTimeTitle);
			lblDepTimeSubTitle = (TextView)findViewById(R.id.lblDepTimeSubTitle);

			btnLocation = (LinearLayout)findViewById(R.id.btnDepPoint);
			btnLocation.setOnClickListener(this);
			lblDepPointTitle = (TextView)findViewById(R.id.lblDepPointTitle);
			lblDepPointSubTitle = (TextView)findViewById(R.id.lblDepPointSubTitle);

			ivRoundTrip = (Button)findViewById(R.id.ivRoundTrip);
			ivRoundTrip.setOnClickListener(this);
			ivOptMode = (Button)findViewById(R.id.ivOptMode);
			ivOptMode.setOnClickListener(this);
			ivTravelMode = (Button)findViewById(R.id.ivTravelMode);
			ivTravelMode.setOnClickListener(this);
			ivAvoids = (Button)findViewById(R.id.ivAvoids);
			ivAvoids.setOnClickListener(this);
 
        	// Seeds the staged values from the route, so an untouched save writes back the same
        	// status and assignment.
        	pendStatus = _route._status;
			pendAssignCode = _route._assignCode;

			setOptionsVisibility(RwPrefUtils.getHideRouteEditOptions());
		}
		else {
			RwLog.log(TAG, "Null Route", 0);
			RwApp.current.trackEvent("Problem", "Null Route", TAG, this);
			this.finish();
		}
		
	}

	/**
	 * validate runs after _menuOkay is found, so the okay item starts hidden when the route has no
	 * name.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save, menu);
        _menuOkay = menu.findItem(R.id.menuOkay);
	    validate();
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
            	processExit(false);
            	handled = true;
                break;
            case R.id.menuOkay:
            	saveRoute();
            	finish();
            	handled = true;
                break;
            case R.id.menuCancel:
            	processExit(false);
            	handled = true;
                break;
            case R.id.menuDelete:
            	_route.deleteWithConfirm(this, getString(R.string.txtConfirmDelete), getString(R.string.routeDeleteConfirm), true);
            	handled = true;
                break;
            default:
                break;
        }
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	

	@Override
	public void onPause() {
		try {
			super.onPause();
	    	// Hides the soft keyboard for whichever view has focus; exceptions are logged, not
	    	// thrown.
	    	View v = getCurrentFocus(); 
			if (v!=null) {
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		} catch (Exception e) {
			RwLog.log(TAG, "onPause", e, 0);			
		}
	}


	/**
	 * refreshUI sets the EditText contents, which fires the text watchers; they write the same
	 * values back into _route and re-run validate.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
        if ( getSupportActionBar() != null) {
	        getSupportActionBar().setTitle(getString(R.string.txtRouteEdit));
        }		
		
		refreshUI();
		
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        // _routeId comes from the intent or a saved bundle; a newly created route supplies its own id.
        if (_routeId == null && _route != null)
        	_routeId = _route._routeId;
        // A null id is stored as a null string, which setState then passes to asUUID.
        savedInstanceState.putString(STATE_ROUTE_ID, _routeId != null ? _routeId.toString() : null);
    	
        savedInstanceState.putBoolean(STATE_ROUTE_TRIP, _roundTrip);
    	
    	savedInstanceState.putString(STATE_TRAVEL_MODE, _travelMode);
    	savedInstanceState.putInt(STATE_MODE, _optMode);
    	
    	savedInstanceState.putBoolean(STATE_AVOID_HIGHWAYS, avoidHighways);
    	savedInstanceState.putBoolean(STATE_AVOID_TOLLS, avoidTolls);
    	savedInstanceState.putBoolean(STATE_AVOID_FERRIES, avoidFerries);

        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Reuses the accept prompt. Accepting stages the Assigned code and anything else stages
     * Rejected; the route itself is untouched until saveRoute.
     */
    void pickAssignment() {
    	RwCommands.promptRouteAccept(this, _route, (accepted, which) -> {
	    	RwAssignCode assignCode = (accepted) ? RwAssignCode.Assigned : RwAssignCode.Rejected; 
	    	pendAssignCode = assignCode.getCode();
		
	    	refreshUI();
	    });
    }

    /**
     * Only a saved picker result changes the staged status.
     */
    void pickStatus() {
	    RwRouteOptStatusPicker.show(this, getStatus(), (crtl, saveChanges) -> {
			if (saveChanges) {
	    		pendStatus = crtl._mode;
	    		refreshUI();
			}
		});
	}

	void processExit(boolean goHome) {
		closeOrGoHome(goHome);
	}

	/**
	 * Full refresh: header, assignment row, name, note, and time and place labels. The assignment
	 * row is shown only to drivers.
	 */
	void refreshUI() {
        if (_route != null) {
        	
	    	refreshHeader();
			
	    	if (RwApp.current.isDriver()) {
		    	btnAssignment.setVisibility(View.VISIBLE);
		    	lblAssignment.setText(RwRoute.assignCodeText(pendAssignCode));
		    	// Codes -1 and 2 set red and yellow text; other codes leave the colour unchanged.
		    	if (pendAssignCode != 0) {
		    		if (pendAssignCode == -1)
		    			lblAssignment.setTextColor(Color.RED);
		    		if (pendAssignCode == 2)
		    			lblAssignment.setTextColor(Color.YELLOW);
		    	}
	    	} else {
		    	btnAssignment.setVisibility(View.GONE);
	    	}
	    	
        	_txtName.setText(_route._name);
        	_txtNote.setText(_route._note);
        	
        	lblDepTimeTitle.setText(RwRoute.getStartTimeTitle(_route._isHardStart, _route._isHardStop));
        	lblDepTimeSubTitle.setText(RwRoute.getStartTimeText(_route._isHardStart, _route._isHardStop, _route._schedStart, _route._schedFinish));
        	
			lblDepPointTitle.setText(_route.getStartPlaceTitle(_route._isDynPoint));
			lblDepPointSubTitle.setText(_route.getStartPlaceText(_route._isDynPoint));
        }

	}
    
	/**
	 * Stores this route's choices as defaults for later routes. The start time of day is saved
	 * only for a hard start, for example 08:00 gives 28,800,000 ms. Shift length is saved only
	 * when both start and stop are hard: 08:00 to 16:30 gives 510 minutes, and a finish not after
	 * the start gives 480. start must be non-null whenever isHardStart is true.
	 */
	void savePrefs() {
		boolean isHardStart = _route._isHardStart;
		boolean isHardStop = _route._isHardStop;
	
		DateTime start = _route._schedStart;
		DateTime finish = _route._schedFinish;
		
		RwPrefUtils.setDefaultIsHardStart(isHardStart);
		RwPrefUtils.setDefaultIsHardStop(isHardStop);
		if (isHardStart)
			RwPrefUtils.setDefaultRouteStartTime(start.getMillisOfDay());
		if (isHardStart && isHardStop) {
			int mins = start.isBefore(finish) ? (int) new Interval(start, finish).toDuration().getStandardMinutes() : 480;
			RwPrefUtils.setShiftMinutes(mins);
		}
		
		// A dynamic place wins; fixed coordinates are saved only when both are non-zero.
		if (_route._isDynPoint) {
			RwPrefUtils.setDefaultIsDynPlace(true);
		}
		else if (_route.lat != 0 && _route.lng != 0) {
			RwPrefUtils.setDefaultIsDynPlace(false);
			RwPrefUtils.setDefaultStart(true, _route.lat, _route.lng);
		}

	}
	
    /**
     * The no-argument form always syncs.
     */
    void saveRoute() {
    	saveRoute(true);
    }

	/**
	 * The Boolean is unboxed, so callers must not pass null. true collapses the panel and shows
	 * the expand icon with the show text.
	 */
	void setOptionsVisibility(Boolean hideOptions) {
		if (hideOptions) {
			vueOptions.setVisibility(View.GONE);
			imgHide.setImageResource(R.drawable.ic_action_expand);
			txtHide.setText(R.string.txtOptionsShow);
		} else {
			vueOptions.setVisibility(View.VISIBLE);
			imgHide.setImageResource(R.drawable.ic_action_collapse);
			txtHide.setText(R.string.txtOptionsHide);
		}
	}

	/**
	 * Valid means the route name has at least one character. The name field's error and the okay
	 * item follow the result. Returns false when _route is null.
	 */
	public boolean validate() {
		boolean rv = false;

        if (_route != null) {
        	
    		rv = _route._name != null && _route._name.length() >= 1;

    		if (rv)
    			_txtName.setError(null);
    		else
				_txtName.setError(RwApp.current.getString(R.string.txtRequired));
    			

    		if (_menuOkay != null)
            	_menuOkay.setVisible(rv);      		
        }
		return rv;
	}
	
    /**
     * Copies the option fields and staged values into the route and re-encodes the avoid flag from
     * the three booleans. checkStartPoint and updateStopAvailability run in both cases. Only with
     * syncRoute is the route passed to updateLocal with a notify-and-sync transaction, after which
     * savePrefs runs.
     */
    void saveRoute(boolean syncRoute) {
        if (_route != null) {
        	_route._travelMode = _travelMode;
        	_route._optMode = _optMode;

        	_route._status = pendStatus;
        	_route._assignCode = pendAssignCode;
        	
        	EnumSet <AvoidTypes> avoidSet = EnumSet.noneOf(AvoidTypes.class);
        	if (avoidHighways)
        		avoidSet.add(AvoidTypes.highways);
        	if (avoidTolls)
        		avoidSet.add(AvoidTypes.tolls);
        	if (avoidFerries)
        		avoidSet.add(AvoidTypes.ferries);
        	_route._avoidFlag = RwRoute.convertAvoidSetToFlag(avoidSet);
        	
			_route.checkStartPoint();
			_route.updateStopAvailability();
			
			if (syncRoute) {

				_route.updateLocal(RwTxn.getTxnNotifyAndSync());
				savePrefs();
				
			}
        }
    }

    /**
     * One watcher class serves both fields; the id of the wrapped view chooses which route field
     * receives the text.
     */
    private class GenericTextWatcher implements TextWatcher{

	    private View view;
	    private GenericTextWatcher(View view) {
	        this.view = view;
	    }

	    @Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			CharSequence str = editable.toString();
	    	switch(view.getId()){

	    	    case R.id.txtName:
	        		if (RwRouteEdit.this != null) {
	                	if (_route != null) {
	                		// Name changes re-run validate, so the okay item appears or disappears
	                		// as the user types; note text has no effect on validity.
	                		_route._name = str.toString();
	                		validate();
	                	}
	        		}
	    	        break;

	    	    case R.id.txtNote:
	        		if (RwRouteEdit.this != null) {
	                	if (_route != null) {
	                		_route._note = str.toString();
	                	}
	        		}
	    	        break;
			}
			
		}
	}
    

}
