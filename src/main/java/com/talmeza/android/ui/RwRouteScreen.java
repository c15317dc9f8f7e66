/*
 * Edits a single route that arrives as a Parcelable intent extra. The user sets its name, note,
 * round-trip flag, and whether it uses the current time and location or fixed values. The flow is
 * launch, then onCreate (a saved bundle takes priority), then onResume filling the views from the
 * route. Clicks and menu items copy widget state back into the route through saveRoute and store
 * it in the app database. Child screens can return coordinates through onActivityResult, which
 * writes them into the route. The route object is the state shared by every method, and almost
 * every method checks it for null before touching views.
 */
package com.talmeza.android.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.talmeza.android.ActivityEditMode;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.CoordinateFormat;
import com.talmeza.android.arch.ErrorLogger;
import com.talmeza.android.model.RwRoute;

public class RwRouteScreen extends Activity implements View.OnClickListener {

	/**
	 * Set to this in onCreate, so listeners, dialogs and static helpers all receive the same
	 * Activity reference.
	 */
	RwRouteScreen activity;
	ActionBar actionBar;
	RwRoute route;
	ActivityEditMode editMode;
	LinearLayout buttonBar;
	LinearLayout plannerMapButton;
	LinearLayout plannerItineraryButton;
	LinearLayout timeDetailPanel;
	LinearLayout locationDetailPanel;
	
	RadioButton timeCurrentRadio;
	RadioButton timeFixedRadio;
	RadioButton locationCurrentRadio;
	RadioButton locationFixedRadio;
	
	CheckBox roundTripCheck;
	
	TextView requiredNameLabel;
	EditText nameEdit;
	EditText noteEdit;
	TextView timeRangeLabel;
	TextView locationLabel;
	
	ImageButton startTimeButton;
	ImageButton startPointButton;

	ProgressDialog progressDialog;
	Handler handler = new Handler();
	MenuItem okayItem;
	
	boolean dirty = false;
	
	/**
	 * Both watchers are built with this when the field is initialised, but they only take effect
	 * once onCreate attaches them to the name and note edits.
	 */
	private TextWatcher nameWatcher = new NameTextWatcher(this);
	private TextWatcher noteWatcher = new NoteTextWatcher(this);
	             
	/**
	 * The edit mode travels as its ordinal, which onCreate turns back into a constant by indexing
	 * values(), so the two sides must use the same enum order.
	 */
	public static void launch(Activity from, RwRoute route, ActivityEditMode editMode) {
		RwApp.instance.currentScreen = "RwRouteScreen";
		Intent intent = new Intent(from, RwRouteScreen.class);
		intent.putExtra("RwRoute", route);
		intent.putExtra("com.talmeza.android.data.RwConstants.ACTIVITY_EditMode", editMode.ordinal());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		from.startActivity(intent);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		Intent intent = getIntent();
		route = intent.getParcelableExtra("RwRoute");
		// A missing extra gives 0, which selects the first ActivityEditMode constant. An ordinal
		// outside the enum's range throws ArrayIndexOutOfBoundsException.
		editMode = ActivityEditMode.values() [ intent.getIntExtra("com.talmeza.android.data.RwConstants.ACTIVITY_EditMode", 0) ];
		
		// A route in the saved bundle replaces the one from the intent.
		if (savedInstanceState != null) {
			RwRoute saved = savedInstanceState.getParcelable("RwRoute");
			if (saved != null) {
				route = saved;
			}
		}
		
		// start screen
		if (route != null) {
			// The layout is inflated and views are looked up only when a route exists. With a null
			// route the view fields stay null, which is why populateViews and isNameValid guard on
			// route first.
			setContentView(R.layout.route_screen);
			nameEdit = (EditText)findViewById(R.id.txtName);
			requiredNameLabel = (TextView) findViewById(R.id.lblRequiredName);
			
			nameEdit.addTextChangedListener(nameWatcher);
			
			timeRangeLabel = (TextView)findViewById(R.id.lblTimeRange);
			locationLabel = (TextView)findViewById(R.id.lblLocation);
			timeDetailPanel = (LinearLayout) findViewById(R.id.pnlTimeDetail);
			locationDetailPanel = (LinearLayout) findViewById(R.id.pnlLocDetail);
			
			timeCurrentRadio = (RadioButton) findViewById(R.id.rdoTimeCurrent);
			timeCurrentRadio.setOnClickListener(this);
			timeFixedRadio = (RadioButton) findViewById(R.id.rdoTimeFixed);
			timeFixedRadio.setOnClickListener(this);
			
			locationCurrentRadio = (RadioButton) findViewById(R.id.rdoLocCurrent);
			locationCurrentRadio.setOnClickListener(this);
			locationFixedRadio = (RadioButton) findViewById(R.id.rdoLocFixed);
			locationFixedRadio.setOnClickListener(this);
			
			startTimeButton = (ImageButton) findViewById(R.id.btnStartTimeScreen);
			startTimeButton.setOnClickListener(this);
			startPointButton = (ImageButton) findViewById(R.id.btnStartPointScreen);
			startPointButton.setOnClickListener(this);

			roundTripCheck = (CheckBox)findViewById(R.id.chkRoundTrip);
					
			noteEdit = (EditText)findViewById(R.id.txtNote);
			noteEdit.addTextChangedListener(noteWatcher);
			
			buttonBar = (LinearLayout)findViewById(R.id.btnBar);
			plannerMapButton = (LinearLayout)findViewById(R.id.btnPlannerMap);
			plannerMapButton.setOnClickListener(this);
			
			plannerItineraryButton = (LinearLayout)findViewById(R.id.btnPlannerItinerary);
			plannerItineraryButton.setOnClickListener(this);
			
		} else {
			// Without a route the screen logs and reports the problem, then finishes instead of
			// showing an empty form.
			ErrorLogger.log("RwRouteScreen", "Null Route", 0);
			RwApp.instance.reportProblem("Problem", "Null Route", "RwRouteScreen", activity);
			finish();
		}
	}
	
	/**
	 * Validity is read from route.name, not from the edit text, and needs at least 3 characters.
	 * For example, "ab" gives false: the required label shows, the button bar turns INVISIBLE
	 * (keeping its layout space) and the okay item hides. okayItem is null until
	 * onCreateOptionsMenu has run, hence its check.
	 */
	public boolean isNameValid() {
		boolean ok = false;
		
		if (route != null) {
			String s = route.name;
			if (s != null && s.length() >= 3) ok = true;
			requiredNameLabel.setVisibility(ok ? View.GONE : View.VISIBLE);
			buttonBar.setVisibility(ok ? View.VISIBLE : View.INVISIBLE);
			if (okayItem != null) okayItem.setVisible(ok);
		}
		return ok;
	}
	
	// save to bundle to preserve across rotations
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (route != null) {
			// Stored under the same "RwRoute" key that onCreate reads, so the edited route
			// survives recreation.
			outState.putParcelable("RwRoute", route);
        } 
	}
	
	@Override
	public void onPause() {
		// Any exception thrown by super.onPause is logged and swallowed rather than propagated.
		try {
			super.onPause();
		} catch (Exception e) {
			ErrorLogger.log("RwRouteScreen", "onPause", e, 0);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		RwApp.instance.setActiveScreen("RwRouteScreen", activity);
		if (route != null) {
			// The title is refreshed from route.name on every resume, so a name saved while a
			// child screen was open appears on return.
			actionBar.setTitle(route.name);
		}
		// Every resume rewrites all widgets from the route. setText also fires the attached name
		// and note watchers.
		populateViews();
	}
	
	@Override
	public void onBackPressed() {
		// In add mode Back opens the save/delete prompt. In edit mode it leaves directly.
		if (editMode == ActivityEditMode.AddMode) {
			confirmExit(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 1, 2 and 3 are handled identically. Missing latitude or longitude default
		// to 0, and the id is passed through safeString. Only a result whose LocationId equals the
		// route id is saved and redrawn.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			double lat = data.getDoubleExtra("Latitude", 0);
			double lon = data.getDoubleExtra("Longitude", 0);
			
			String locationId = data.getStringExtra("LocationId");
			locationId = CoordinateFormat.safeString(locationId);
			
			if (locationId.equals(activity.route.id) && activity.route != null) {
				activity.route.latitude = lat;
				activity.route.longitude = lon;
				activity.route.save(RwApp.instance.db);
				populateViews();
			}
		}
		
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			double lat = data.getDoubleExtra("Latitude", 0);
			double lon = data.getDoubleExtra("Longitude", 0);
			
			String locationId = data.getStringExtra("LocationId");
			locationId = CoordinateFormat.safeString(locationId);
			
			if (locationId.equals(activity.route.id) && activity.route != null) {
				activity.route.latitude = lat;
				activity.route.longitude = lon;
				activity.route.save(RwApp.instance.db);
				populateViews();
			}
		}
		
		if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
			double lat = data.getDoubleExtra("Latitude", 0);
			double lon = data.getDoubleExtra("Longitude", 0);
			
			String locationId = data.getStringExtra("LocationId");
			locationId = CoordinateFormat.safeString(locationId);
			
			if (locationId.equals(activity.route.id) && activity.route != null) {
				activity.route.latitude = lat;
				activity.route.longitude = lon;
				activity.route.save(RwApp.instance.db);
				populateViews();
			}
		}
	}

	
     void populateViews() {

		if (route != null) {
			nameEdit.setText(route.name);
			noteEdit.setText(route.note);
			
			String s = CoordinateFormat.formatCoordinates(route.latitude, route.longitude);
			locationLabel.setText(s);
			// The time range is shown as "start - end", each side formatted by
			// CoordinateFormat.formatDateTime.
			s = CoordinateFormat.formatDateTime(route.startTime) + " - " + CoordinateFormat.formatDateTime(route.endTime);
			timeRangeLabel.setText(s);
			roundTripCheck.setChecked(route.roundTrip);
			
			// These calls sync both radio pairs and their detail panels with the stored flags.
			setTimeMode(route.useCurrentTime);
			setLocationMode(route.useCurrentLocation);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inf = getMenuInflater();

		// A null or never-saved route gets a menu without delete.
		if ((route == null) || route.isUnsaved()) {
			inf.inflate(R.menu.okay_cancel, menu);
		} else {
			inf.inflate(R.menu.okay_cancel_delete, menu);
		}
		// The okay item is kept so isNameValid can hide it later, and calling isNameValid right
		// away applies the current name's validity to the new menu.
		okayItem = menu.findItem(R.id.menuOkay);
		isNameValid();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			confirmExit(true);
			break;
		case R.id.menuOkay:
			// In add mode saveAndClose inserts the route before finish closes the screen.
			saveAndClose();
			finish();
			break;
		case R.id.menuCancel:
			confirmExit(false);
			break;
		case R.id.menuDelete:
			// The delete confirmation and its outcome are left to the route itself.
			route.confirmDelete(activity, 
					getString(R.string.txtConfirmDelete), getString(R.string.routeDeletConfirm), true);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	private void confirmExit(boolean home) {
		// In add mode the user must choose among cancel, delete, or save; save is offered only
		// when the name is valid. In edit mode the screen closes with no prompt.
		if (editMode == ActivityEditMode.AddMode) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
			alertBuilder.setTitle(getString(R.string.txtConfirmDelete));
			alertBuilder.setTitle(getString(R.string.txtSavePrompt));
			alertBuilder.setIcon(R.drawable.icg_content_discard);
			alertBuilder.setMessage(getString(R.string.txtSaveConfirm));
			alertBuilder.setNegativeButton(android.R.string.cancel, null);
			alertBuilder.setNeutralButton(getString(R.string.txtDelete), new DeleteClickListener(this, home));
			
			if (isNameValid()) {
				alertBuilder.setPositiveButton(getString(R.string.txtSave), new SaveClickListener(this, home));
			}
			alertBuilder.create();
			alertBuilder.show();
		} else {
			closeScreen(home);
		}
	}
	
	void closeScreen(boolean home) {
		// A true home goes back to RwHome, while false only finishes this screen.
		if (home) {
			RwHome.goHome(activity);
		} else {
			activity.finish();
		}
	}
	
	void saveAndClose() {
		saveRoute(true);
	}
	
	/**
	 * Widget state is copied into the route, its location is refreshed when it uses the current
	 * location, and prepareSave runs. Then close=true inserts in add mode and saves in edit mode,
	 * while close=false saves a draft in add mode and saves in edit mode.
	 */
	void saveRoute(boolean close) {
		if (route != null) {
			route.useCurrentLocation = locationCurrentRadio.isChecked();
			route.useCurrentTime = timeCurrentRadio.isChecked();
			route.roundTrip = roundTripCheck.isChecked();
			if (route.useCurrentLocation) route.updateLocation();
			
			route.prepareSave(RwApp.instance.db);
			
			boolean add = (editMode == ActivityEditMode.AddMode);
			if (close) {
				if (add) {
					route.insert(RwApp.instance.db, false);
					// After the insert the screen switches to EditMode, so later saves update the
					// record and Back no longer prompts. The route id is also stored as the
					// current route setting.
					editMode = ActivityEditMode.EditMode;
					RwApp.instance.putSetting(RwHome.currentRouteKey, route.id);
				} else {
					route.save(RwApp.instance.db);
				}
			} else {
				if (add) {
					route.saveDraft(RwApp.instance.db, true);
				} else {
					route.save(RwApp.instance.db);
				}
			}
		}
	}

	@Override
	public void onClick(View button) {
		// Both planner buttons save the route fully before opening the planner for its id, one
		// with "RwPlannerMap" and the other with "RwPlannerList".
		if (button == activity.plannerMapButton) {
			saveAndClose();
			RwHome.openPlanner(activity, activity.route.id, "RwPlannerMap");
		} 
		if (button == activity.plannerItineraryButton) {
			saveAndClose();
			RwHome.openPlanner(activity, activity.route.id, "RwPlannerList");
		} 

		if (button == activity.startTimeButton) {
			if (activity.route != null) {
				// The route is saved with close=false (a draft in add mode) before the time or
				// start-point screen is launched with it.
				saveRoute(false);
				TimeScreen.launch(activity, route);
			}
		}
		if (button == this.startPointButton) {
			if (activity.route != null) {
				saveRoute(false);
				StartPointScreen.launch(activity, route);
			}
		}
		// Each radio has its own click handling, so setTimeMode and setLocationMode explicitly
		// uncheck the partner radio.
		if (button == timeCurrentRadio) {
			setTimeMode(true);
		}
		if (button == this.timeFixedRadio) {
			setTimeMode(false);
		}
		if (button == this.locationCurrentRadio) {
			setLocationMode(true);
		}
		if (button == this.locationFixedRadio) {
			setLocationMode(false);
		}
	}
	
	/**
	 * Current mode hides the detail panel with GONE; fixed mode shows it.
	 */
	void setTimeMode(boolean current) {
		if (current) {
			timeCurrentRadio.setChecked(true);
			timeFixedRadio.setChecked(false);
			timeDetailPanel.setVisibility(View.GONE);
		} else {
			timeCurrentRadio.setChecked(false);
			timeFixedRadio.setChecked(true);
			timeDetailPanel.setVisibility(View.VISIBLE);
		}
	}
	
	void setLocationMode(boolean current) {
		if (current) {
			locationCurrentRadio.setChecked(true);
			locationFixedRadio.setChecked(false);
			locationDetailPanel.setVisibility(View.GONE);	
		} else {
			locationCurrentRadio.setChecked(false);
			locationFixedRadio.setChecked(true);
			locationDetailPanel.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onStart() {
	        super.onStart();
	        // The analytics tracker is started here and stopped in onStop, pairing with the
	        // activity's visible lifetime.
	        EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		  super.onStop();
		  EasyTracker.getInstance(this).activityStop(this);
	}
}
