/*
 * Runs the place-search screen for the active route. Typed text from six characters on fetches
 * suggestions, a submitted query fetches geocode results, and a long press on the map yields a
 * coordinate result. Results fill a list or, once one is picked, a bottom-sheet picker over the
 * map. The picked result is then saved as a stop, a site or the start point and drawn as a pin.
 * The pins live in static fields that show() resets. The queryable text is used to drop stale
 * suggestion replies, and onCameraIdle stores the viewport that later suggestion requests need.
 */
package com.talmeza.android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.common.tracking.TrackingEvent;
import com.solviren.android.commoncore.log.L;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwBottomSheetBehavior;
import com.talmeza.android.arch.RwOnCompleted;
import com.talmeza.android.arch.multi.SwappingHolder;
import com.talmeza.android.data.RwGeoResult;
import com.talmeza.android.data.RwGeoResults;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwTaskGeocode;
import com.talmeza.android.data.RwTaskGetContact;
import com.talmeza.android.data.RwTaskSearch;
import com.talmeza.android.model.RwModel;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.network.RequestErrorInfo;
import com.talmeza.android.tracking.EventUtils;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.account.RwSettingsSearch;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;
import com.talmeza.android.utils.geo.RwGeoUtils;
import com.talmeza.android.utils.geo.RwLocationService;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Registers itself as the map's camera, click, long-click and marker listener in readyMap. It also
 * handles every view click in onClick, which tells the views apart by object identity.
 */
public class RwSearchScreen extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnMarkerClickListener {

    /**
     * Key under which finishWithResult stores the picked RwGeoResult parcelable in the result
     * intent.
     */
    public static String EXTRA_FOR_RESULT_PREDICTION = "pr";
    public static final String TAG = "RwSearchScreen";
    /**
     * The pins are static so they outlive a recreated activity. show() clears them before each
     * launch, and onResume and readyMap draw startPin and pushPins again on the new map.
     */
    static RwPin startPin;
    static ArrayList<RwPin> pushPins = new ArrayList<RwPin>();
    static RwPin targetPin;
    private static final String STATE_SEARCH_TYPE = "searchType";
    PlanAdapter _adapter;
    /**
     * Stays Stop unless setState restores another value from saved state or the launch intent. It
     * picks the fab icon, the narrow or wide sheet, and the target type the fab assigns.
     */
    RwConstants.RwSearchTypes _searchMode = RwConstants.RwSearchTypes.Stop;

    GoogleMap _gmap;
    LinearLayoutManager _layoutManager;
    MapView _mapView;
    ProgressDialog _progress;
    SearchView _searchView;
    RecyclerView recycler;
    ImageButton btnHome,btnSettings;
    FrameLayout mapLayout;

    LinearLayout vueZippy,btnAddStop,btnAddSite,btnUpdateStart;
    ImageView imgZippy;
    TextView txtName, txtHide,txtAddress;
    LinearLayout layoutBottomSheet;
    FrameLayout vueSearchMode;
    BottomSheetBehavior sheetBehavior;
    FloatingActionButton fab;

    Toolbar toolbar = null;
    /**
     * Holds the latest query text, reset to "" whenever the text is shorter than six characters.
     * Suggestion callbacks and delayed runnables compare their query with it through startsWith,
     * so replies for text the user has since changed are dropped.
     */
    public static String queryable = "";
    /**
     * Token for delayedSearch: each scheduling overwrites it, so a delayed runnable fires only if
     * no newer search was scheduled after it.
     */
    long lastTimeStamp;
    SearchView searchView;
    TextView lblSearchZoomHint;
    /**
     * Stays null until the first search; refreshUI keeps the list hidden while it is null and
     * shows it for a non-empty list or a query of six or more characters.
     */
    List<RwGeoResult> searchResults;
    /**
     * Set by showSearchPicker; the fab and the add-stop, add-site and update-start buttons act on
     * it and log instead when it is null.
     */
    private RwGeoResult _resultPicked;
    Button btnExit;
    /**
     * Set while a contact lookup from a list row is running and cleared by each of its callbacks.
     */
    boolean isSuggestWIP = false;
    Handler _handler = new Handler();

    boolean isDropMode = false;
    /**
     * Set by a submitted query and cleared by any text change; while set, suggestion replies are
     * ignored so they cannot replace geocode results.
     */
    boolean isGeocoding = false;
    private static final String STATE_DROP_MODE = "isDropMode";
    private static final String EXTRA_SEARCH_TYPE = "searchType";
    DateTime lastSearchTime = DateTime.now();
    /**
     * True while the bottom sheet shows a picked result; refreshUI then keeps the result list
     * hidden so the map stays visible.
     */
    boolean showingPicker = false;
    /**
     * Set by onResume when static pins exist; readyMap then draws them again after it clears the
     * map.
     */
    boolean shouldReAddPins = false;
    RwStop lastStop = null;
    RwSite lastSite = null;
    /**
     * Most recent pin added by addStopPin or addSitePin; onActivityResult refreshes it after the
     * stop or site editor returns.
     */
    RwPin lastPin = null;

    /**
     * Threshold for showStopFeedback: a toast with the remaining count appears once this many or
     * fewer stops are left.
     */
    private static final int STOPS_REMAINING_WHEN_SHOW_WARNING = 3;
    boolean isToRetry = true;
    String placeTyped = "";

    @Override
    public void onCameraIdle() {
        if (_gmap != null) {
            CameraPosition cameraPosition = _gmap.getCameraPosition();
            if (cameraPosition != null) {
                // Below zoom 8 a hint label is shown above the map; at 8 or more it is hidden.
                if (cameraPosition.zoom < 8) {
                    lblSearchZoomHint.setVisibility(View.VISIBLE);
                } else {
                    lblSearchZoomHint.setVisibility(View.GONE);
                }
                RwRoute routeActive = RwApp.model.activeRoute;
                if (routeActive != null) {
                    LatLng latLngCenter = cameraPosition.target;
                    // A centre with latitude or longitude exactly 0 is treated as no real view, so
                    // nothing is stored, though refreshUI still runs.
                    if(latLngCenter.latitude!=0.0 && latLngCenter.longitude!=0.0){
                        // map center
                        routeActive._viewLat = latLngCenter.latitude;
                        routeActive._viewLng = latLngCenter.longitude;

                        // camera
                        routeActive._viewBearing = cameraPosition.bearing;
                        // validate tilt
                        float tilt = cameraPosition.tilt;
                        // Tilt outside 0 to 90 is stored as 0, because updateViewPort only
                        // restores a saved view whose tilt lies in that range.
                        if(tilt>=0 && tilt<=90)
                            routeActive._viewTilt = tilt;
                        else
                            routeActive._viewTilt = 0;
                        routeActive._viewZoom = cameraPosition.zoom;

                        // Writes the view to the local route record with sync and notify turned
                        // off, so panning does not send changes to the server or to other
                        // listeners.
                        routeActive.updateLocal(RwTxn.builder().sync(false).notify(false).txn(routeActive._txn).build());

                        VisibleRegion visibleRegion = _gmap.getProjection().getVisibleRegion();
                        // center
                        Location locCenter = RwGeoUtils.getLocation(cameraPosition.target.latitude, cameraPosition.target.longitude);
                        // edge of screen
                        Location locFar = RwGeoUtils.getLocation(visibleRegion.farRight.latitude, visibleRegion.farRight.longitude);

                        // The visible bounds go to preferences, where isValidViewPort checks them
                        // before any suggestion request is made.
                        LatLngBounds bounds = visibleRegion.latLngBounds;
                        float north = (float)bounds.northeast.latitude;
                        float south = (float)bounds.southwest.latitude;
                        float east = (float)bounds.northeast.longitude;
                        float west = (float)bounds.southwest.longitude;

                        RwPrefUtils.setViewNorth(north);
                        RwPrefUtils.setViewWest(west);
                        RwPrefUtils.setViewSouth(south);
                        RwPrefUtils.setViewEast(east);
                        if(locCenter != null) {
                            RwPrefUtils.setViewCenterLat((float)locCenter.getLatitude());
                            RwPrefUtils.setViewCenterLng((float)locCenter.getLongitude());
                        }
                        // The radius is the distance in metres from the centre to the far-right
                        // corner, cut to an int; a corner 5000.7 m away gives 5000.
                        RwPrefUtils.setViewRadius((int)locCenter.distanceTo(locFar));
                    }
                    refreshUI();
                }
            }

        }
    }
    @Override
    public void onCameraMove() {

    }
    @Override
    public void onCameraMoveStarted(int reason) {

    }

    @Override
    public void onClick(View v) {
        // The branches are separate ifs rather than else-ifs, but each view is a distinct object,
        // so only one of them matches a click.
        if(v == btnHome) {
            EventPublicationService.publish(RwEventData.RwEventAction.SEARCH_SCREEN_EXIT_UP_CLICKED);
            finish();
        }
        if(v == btnExit) {
            EventPublicationService.publish(RwEventData.RwEventAction.SEARCH_SCREEN_EXIT_CLICKED);
            finish();
        }
        if(v == btnSettings) {
            EventPublicationService.publish(RwEventData.RwEventAction.SEARCH_SCREEN_SETTINGS_CLICKED);
            RwSettingsSearch.show(this);
        }
        if(v==fab) {
            // Publishes the confirm event with the current search mode before acting on the picked
            // result.
            EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.SEARCH_SCREEN_CONFIRM_CLICKED).data(RwEventData.RwEventParam.SEARCH_TYPE, RwEventData.SearchType.from(_searchMode)).build());
          L.d(TAG, "Clicked "+_searchMode );
            if (_resultPicked != null) {
                boolean canAddToRoute = true;
            // The search mode chooses the target type. Only Stop checks that the route can take
            // one more stop; any other mode leaves targetType as it was.
            switch (_searchMode) {

                case Stop:
                    _resultPicked.targetType = RwGeoResult.RwTrgTypes.Stop.ordinal();
                    canAddToRoute = RwCommands.canAddToRoute(1);
                    break;

                case Site:
                    _resultPicked.targetType = RwGeoResult.RwTrgTypes.Site.ordinal();
                    break;

                case StartPoint:
                    _resultPicked.targetType = RwGeoResult.RwTrgTypes.StartPoint.ordinal();
                    break;


                default:
            }
                if(canAddToRoute)
                    saveAndComplete(_resultPicked,(success, result) ->{completeResult(success,_resultPicked);});
                else
                    RwCommands.showDialogRouteSizeLimit(this);

            }
        else {
                RwLog.log(TAG, "_resultPicked fab null", 1);
            }
        }

        // The add-stop button forces a Stop target whatever the search mode, and it checks route
        // capacity before saving.
        if(v == btnAddStop) {
            EventPublicationService.publish(RwEventData.RwEventAction.SEARCH_SCREEN_ADD_STOP_CLICKED);
            if (_resultPicked != null) {
                _resultPicked.targetType = RwGeoResult.RwTrgTypes.Stop.ordinal();
                if(RwCommands.canAddToRoute(1))
                    saveAndComplete(_resultPicked,(success, result) ->{completeResult(success,_resultPicked);});
                else
                    RwCommands.showDialogRouteSizeLimit(this);
            }
            else {
                RwLog.log(TAG, "_resultPicked btnAddStop null", 1);
            }
        }
        // Saving as a site has no capacity check; saveAndComplete still asks the user to confirm.
        if(v == btnAddSite) {
            EventPublicationService.publish(RwEventData.RwEventAction.SEARCH_SCREEN_ADD_FAVORITE_CLICKED);
            if (_resultPicked != null) {
                _resultPicked.targetType = RwGeoResult.RwTrgTypes.Site.ordinal();
                saveAndComplete(_resultPicked,(success, result) ->{completeResult(success,_resultPicked);});
                }
            else {
                RwLog.log(TAG, "_resultPicked btnAddSite null", 1);
            }
        }

        // Marks the pick as the new start point; saveAndComplete applies it without a confirmation
        // dialog.
        if(v == btnUpdateStart) {
            EventPublicationService.publish(RwEventData.RwEventAction.SEARCH_SCREEN_UPDATE_START_CLICKED);
            if (_resultPicked != null) {
                _resultPicked.targetType = RwGeoResult.RwTrgTypes.StartPoint.ordinal();

                saveAndComplete(_resultPicked,(success, result) ->{completeResult(success,_resultPicked);});
                }
            else {
                RwLog.log(TAG, "_resultPicked btnUpdateStart null", 1);
            }
        }
        // The expand/collapse strip, shown only in wide mode, toggles the bottom sheet between
        // expanded and collapsed.
        if(v==vueZippy) {
            toggleBottomBar();
        }

    }

    @Override
    protected void onActivityResult(int reqCode, int respCode, Intent data) {
        super.onActivityResult(reqCode, respCode, data);

        // Request codes 5 and 6 come back from the stop and site editors opened for the last pin.
        // The record is reloaded by id so the pin shows its new colour and address.
        switch (reqCode) {
            // stop edited
            case 5:
                if(lastPin!=null){

                    if(lastPin.stop !=null) {
                        // Reads the stop again from the model, since the editor may have changed
                        // its colour or address; updateLastPin then redraws the pin's icon.
                        RwStop stop1 = RwStop.getStopById(lastPin.stop._stopId);
                        if(stop1 !=null) {
                            lastStop = stop1;
                            lastPin.baseColor = stop1._baseColor;
                            updateLastPin(stop1);
                        }
                    }
                }
                break;


            // site edited
            case 6:
                if(lastPin!=null){

                    if(lastPin.site !=null) {
                        RwSite site1 = RwSite.findSite(lastPin.site._siteId);
                        if(site1 !=null) {
                            lastSite = site1;
                            lastPin.baseColor = site1._baseColor;
                            updateLastPin(site1);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        L.d(TAG,"on Map long click");
        RwRoute route = RwApp.model.activeRoute;
        // A long press works only while a route is active. It builds a result from the coordinates
        // alone, with name and address given in two RwTextUtils coordinate formats.
        if (latLng != null && route != null) {
            String name = RwTextUtils.formatCoords4(latLng.latitude,latLng.longitude);
            String address = RwTextUtils.formatCoords(latLng.latitude, latLng.longitude);
            RwGeoResult geoResult = new RwGeoResult();
            geoResult.lat = latLng.latitude;
            geoResult.lng = latLng.longitude;
            geoResult.name = name;
            geoResult.address = address;
            showSearchPicker(geoResult);

        }
    }

    // Callbacks
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeps the map, applies the style from the preference, then wires listeners and camera in
        // readyMap. This runs again after each resume because onResumeMap requests the map again.
        _gmap = googleMap;
        setMapStyle(RwPrefUtils.getDisplaySimpleStyle());
        readyMap();
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Shows the marker title as a toast. Returning true in both branches consumes the click,
        // so the map does not run its default marker behaviour.
        String title = marker.getTitle();
        if(title == null)
            return true;
        if(title!=null)
            Toast.makeText(this, title, Toast.LENGTH_LONG).show();
        return true;
    }

    @Override
    public void onBackPressed() {
        EventPublicationService.publish(RwEventData.RwEventAction.SEARCH_SCREEN_BACK_PRESSED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the spot-search-complete preference to true as soon as the screen opens.
        RwPrefUtils.setIsSpotSearchComplete(true);
        // previous state
        setState(savedInstanceState);
        // view
        setContentView(R.layout.search_screen);
        toolbar = findViewById(R.id.toolbar);
        btnHome = findViewById(R.id.btnHome);
        btnHome.setOnClickListener(this);
        vueSearchMode = findViewById(R.id.vueSearchMode);
        searchView = findViewById(R.id.searchView);
        btnExit = findViewById(R.id.btnExit);
        btnExit.setOnClickListener(this);
        mapLayout = findViewById(R.id.mapLayout);
        _mapView = findViewById(R.id.mapView);

        // The MapView receives its create callback only when the app reports the map initialized;
        // an exception here is logged and the screen stays usable without the map.
        RwApp.current.initMap();
        if(RwApp.current.isMapInitialized && _mapView !=null){
            try {
                _mapView.onCreate(savedInstanceState);
            }
            catch(Exception ex){
                RwLog.log(TAG, "MapView Error",ex,0);
            }
        }
        //
        onCreatePicker();

        // pin hide etc.
        setPickerVis(false);

        lblSearchZoomHint = findViewById(R.id.lblSearchZoomHint);

        btnSettings = findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(this);

        try {
            _searchView = findViewById(R.id.searchView);
            _searchView.setQueryHint(RwApp.current.getString(R.string.searchHint));

            _searchView.setOnQueryTextListener(onQueryTextListener);

            _searchView.setIconifiedByDefault(false);
            // Starts the search field expanded; the 200 ms delayed post shows the soft keyboard
            // once the field is laid out.
            _searchView.setIconified(false);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            _searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
            // Uses the postal-address input type for the search field.
            configKeyboardType();
            _searchView.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(_searchView.findViewById(R.id.search_src_text), 0);
            }, 200);
        } catch (Exception ex) {
            RwLog.log(TAG, "onCreateOptionsMenu",ex, 0);
        }

        _layoutManager = new LinearLayoutManager(this);
        // recycler
        recycler = (RecyclerView)findViewById(R.id.recyclerView);
        recycler.setLayoutManager(_layoutManager);

    }

    /**
     * Binds the picker views and sets up the bottom sheet. Narrow modes (StartPoint, Site) hide
     * the expand strip and show vueSearchMode; Stop mode does the reverse.
     */
    void onCreatePicker() {
        txtName = findViewById(R.id.txtName);
        txtAddress = findViewById(R.id.txtAddress);
        fab = findViewById(R.id.fab);
        btnAddStop = findViewById(R.id.btnAddStop);
        btnAddSite = findViewById(R.id.btnAddSite);
        btnUpdateStart = findViewById(R.id.btnUpdateStart);
        fab.setOnClickListener(this);
        btnAddStop.setOnClickListener(this);
        btnAddSite.setOnClickListener(this);
        btnUpdateStart.setOnClickListener(this);

        imgZippy = findViewById(R.id.imgZippy);
        txtHide =  findViewById(R.id.txtHide);

        int rsrc = getFabImgId();
        fab.setImageResource(rsrc);

        boolean isNarrow = isNarrowSearch();
        vueZippy = findViewById(R.id.vueZippy);
        vueZippy.setOnClickListener(this);
        vueZippy.setVisibility(isNarrow?View.GONE:View.VISIBLE);
        vueSearchMode.setVisibility(!isNarrow?View.VISIBLE:View.GONE);
        layoutBottomSheet = findViewById(R.id.bottom_sheet);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)
                layoutBottomSheet.getLayoutParams();


        // This behaviour is replaced by a bottom-sheet behaviour in both branches below before the
        // sheet is used.
        layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        layoutBottomSheet.requestLayout();

        // Peek height is 136 dp in pixels, e.g. density 2.0 gives 272 px.
        int closedPeak = (int)(136.0 * RwApp.getDensity());

        if(isNarrow) {

            // The narrow sheet uses RwBottomSheetBehavior, and its callback only keeps the sheet
            // hideable; showingPicker is then changed only by setPickerVis.
            layoutParams.setBehavior(new RwBottomSheetBehavior());
            sheetBehavior = BottomSheetBehavior.from(layoutBottomSheet);

            sheetBehavior.setPeekHeight(closedPeak);
            sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    sheetBehavior.setHideable(true);

                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        }
        else {

            layoutParams.setBehavior(new BottomSheetBehavior());
            sheetBehavior = BottomSheetBehavior.from(layoutBottomSheet);


            sheetBehavior.setPeekHeight(closedPeak);
            sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // In wide mode the callback keeps showingPicker and the expand label in step
                    // with the sheet: hidden clears the flag, while expanded and collapsed set it
                    // and switch the label. Dragging and settling change nothing.
                    sheetBehavior.setHideable(true);
                    switch (newState) {
                        case BottomSheetBehavior.STATE_HIDDEN:
                            showingPicker = false;
                            break;

                        case BottomSheetBehavior.STATE_EXPANDED:
                            showingPicker = true;
                            setZippyState(true);
                            break;

                        case BottomSheetBehavior.STATE_COLLAPSED:
                            showingPicker = true;
                            setZippyState(false);
                            break;

                        case BottomSheetBehavior.STATE_DRAGGING:

                            break;
                        case BottomSheetBehavior.STATE_SETTLING:

                            break;
                    }
                }

                @Override
                public void onSlide(@NonNull View view, float slideOffset) {

                }
            });
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        // MapView needs each lifecycle call forwarded from the activity, here destroy.
        if(_mapView!=null)
            _mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // map
        if(_mapView!=null)
            _mapView.onLowMemory();
        // extra
        System.gc();
        // After the map releases memory, a garbage collection is requested twice, once through
        // System and once through Runtime.
        Runtime rt = Runtime.getRuntime();
        rt.gc();
    }
    @Override
    public void onPause() {
        super.onPause();

        // Pauses the map, then hides the keyboard for whichever view has focus.
        onPauseMap();
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    void onPauseMap(){
        try {
            if(_mapView!=null)
                _mapView.onPause();
        }
        catch(Exception ex){
            RwLog.log(TAG, "onPause",ex, 0);
        }
    }
    @Override
    public void onResume() {

        super.onResume();

        onResumeMap();

        // Pins exist only from earlier picks in this launch of the screen. If any remain, readyMap
        // is told to draw them again on the map that getMapAsync delivers.
        boolean shouldSetPins = false;
        if(startPin!=null)
            shouldSetPins = true;
        else if(pushPins!=null && pushPins.size()>0)
            shouldSetPins = true;
        if(shouldSetPins)
            shouldReAddPins = true;

        refreshUI();
    }
    void onResumeMap(){
        try {
            if(_mapView!=null) {
                // Resumes the MapView and requests the map only when the app reports it
                // initialized; onMapReady then runs readyMap. Failures are logged.
                _mapView.onResume();
                if(RwApp.current.isMapInitialized)
                    _mapView.getMapAsync(this);
            }
        }
        catch(Exception ex){
            RwLog.log(TAG, "onResume",ex, 1);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
        // After the base state, the map's state is saved with drop mode and the mode ordinal;
        // setState reads the mode back by the same key.
        onSaveInstanceStateMap(outState);
        outState.putBoolean(STATE_DROP_MODE, isDropMode);
        outState.putInt(STATE_SEARCH_TYPE, _searchMode.ordinal());
    }
    void onSaveInstanceStateMap(Bundle outState){
        if(_mapView !=null)
            _mapView.onSaveInstanceState(outState);
    }

    /**
     * Creates a marker from the pin's bitmap, title, z-index and anchors. The new marker is stored
     * back in the pin so later removal or icon changes reach it.
     */
    void reAddPin(RwPin pin) {
        if(_gmap != null) {
            double lat = pin.coord.getLatitude();
            double lng = pin.coord.getLongitude();
            LatLng latLng = new LatLng(lat, lng);
            BitmapDescriptor pinImg = BitmapDescriptorFactory.fromBitmap(pin.getBmp());
            MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(pin.title).icon(pinImg).zIndex(pin.zIndex);
            Marker marker = _gmap.addMarker(markerOptions);
            if(marker!=null) {
                // The tag marks markers made by this screen; setLastPin only swaps icons on
                // markers whose tag is set.
                marker.setTag(TAG);
                marker.setAnchor(pin.uAnchor, pin.vAnchor);
            }
            pin.Marker = marker;

        }
    }
    /**
     * The start pin is drawn first, then each pushed pin in the order it was added.
     */
    void reAddPins() {
        if(shouldReAddPins) {

            if (startPin != null)
                reAddPin(startPin);

            if ( pushPins != null && pushPins.size() > 0) {
                for (RwPin pin : pushPins)
                    reAddPin(pin);
            }
        }
    }

    void readyMap() {
        RwApp.current.initMap();

        if(_gmap != null) {


            _gmap.setIndoorEnabled(false);

            // blue dot
            boolean showFindMe = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.MAP_ShowFindMe", true);
            if (showFindMe) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        ||  ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

                _gmap.setMyLocationEnabled(showFindMe);
                }
            }

            CameraPosition cameraPosition = _gmap.getCameraPosition();
            if(cameraPosition!=null) {
                if(cameraPosition.zoom < 8) {
                    lblSearchZoomHint.setVisibility(View.VISIBLE);
                }
                else
                    lblSearchZoomHint.setVisibility(View.GONE);
            }

            _gmap.getUiSettings().setMyLocationButtonEnabled(false);

            // bind list
            _gmap.setOnMarkerClickListener(this);
            _gmap.setOnMapClickListener(this);
            _gmap.setOnCameraIdleListener(this);
            _gmap.setOnCameraMoveStartedListener(this);
            _gmap.setOnMapLongClickListener(this);
            // The satellite preference switches between hybrid and normal map types.
            boolean showSatellite = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.MAP_ShowSatellite", false);
            _gmap.setMapType(showSatellite? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);

            // Nothing is cleared or drawn until the app is provisioned. clear() removes every
            // marker, so the static pins have to be re-added afterwards.
            if(RwApp.current.isProvisioned()){
                _gmap.clear();

                RwRoute route = RwApp.model.activeRoute;
                // With an active route the saved route view is restored; otherwise the camera
                // moves to the centre stored in preferences at zoom 16.
                if(route!=null)
                    updateViewPort(route);
                else{
                    Location loc = new Location(RwApp.TAG);
                    loc.setLatitude(RwPrefUtils.getViewCenterLat());
                    loc.setLongitude(RwPrefUtils.getViewCenterLng());
                    setMapView(loc);
                }
                refreshUI();
                if(shouldReAddPins)
                    reAddPins();
            }
        }
    }


    /**
     * Chooses between the result list and the map. A new adapter is attached whenever results
     * exist.
     */
    private void refreshUI() {
        if(searchResults != null){
        _adapter = new PlanAdapter();
        recycler.setAdapter(_adapter);
        }
        // The list shows when results are non-null and either non-empty or the query has six or
        // more characters, and no picker is open. For example, seven typed characters with an
        // empty reply still show the empty list instead of the map.
        boolean showResults = searchResults!=null;
        if(showResults) {
            boolean haveSearchResults = searchResults.size()>0;
            boolean haveToken = queryable.length()>=6;

            showResults = haveSearchResults || haveToken;
            if(showResults && showingPicker)
                showResults = false;
        }

        if(showResults) {

            recycler.setVisibility(View.VISIBLE);
            mapLayout.setVisibility(View.GONE);
            _adapter.notifyDataSetChanged();
        } else {
            if(recycler!=null)
                recycler.setVisibility(View.GONE);
            if(mapLayout!=null)
                mapLayout.setVisibility(View.VISIBLE);

        }
    }



    /**
     * A saved state takes precedence over the launch intent. The stored int is an ordinal index
     * into RwSearchTypes.values(), and both sources fall back to index 0 if the value is missing.
     */
    private void setState(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_SEARCH_TYPE)) {
                isDropMode = savedInstanceState.getBoolean(STATE_DROP_MODE);
                int typeIdx = savedInstanceState.getInt(STATE_SEARCH_TYPE, 0);
                _searchMode = RwConstants.RwSearchTypes.values()[typeIdx];
            }
        } else {
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra(EXTRA_SEARCH_TYPE)) {
                int typeIdx = intent.getIntExtra(EXTRA_SEARCH_TYPE, 0);
                _searchMode = RwConstants.RwSearchTypes.values()[typeIdx];
            }
        }
    }

    /**
     * Resets the static pins so a new search session starts empty, then launches for a result.
     * Callers receive the pick under EXTRA_FOR_RESULT_PREDICTION when finishWithResult runs.
     */
    public static void show(Activity activity, RwConstants.RwSearchTypes searchType) {

        // reset
        pushPins = new ArrayList<RwPin>();
        targetPin = null;
        startPin = null;
        Intent intent = new Intent(activity, RwSearchScreen.class);
        intent.putExtra(EXTRA_SEARCH_TYPE, searchType.ordinal());
        activity.startActivityForResult(intent, 10007);
    }

    /**
     * Picks the first view that applies. A saved route view with valid tilt comes first. A set
     * start point fits the route. The device location becomes the route's start coordinates.
     * Without a route, the device location or the filtered pins are used.
     */
    private void updateViewPort(RwRoute route){

        RwLocationService svc = RwLocationService.current;
        Location myLoc = RwLocationService.getMyLocation();
        if(route!=null) {
            try {
                if (route.getViewCenter() != null && route._viewTilt >= 0 && route._viewTilt <= 90) {
                    // limit zoom level to not exceed 16
                    if(route._viewZoom > 16.0f) {
                        L.d(TAG, "updateViewPort: Zoom > 16, route._viewZoom: " + route._viewZoom);
                        route._viewZoom = 16.0f;
                    }
                    // move to route view
                    CameraUpdate cu = CameraUpdateFactory.newCameraPosition(
                            CameraPosition.builder()
                                    .target(route.getViewCenter())
                                    .zoom(route._viewZoom)
                                    .tilt(route._viewTilt)
                                    .bearing(route._viewBearing)
                                    .build());
                    _gmap.moveCamera(cu);

                } else if (route.isStartPointSet()) {
                    // nothing explicitly set but we have a start point
                    zoomToRoute(true);
                } else if (myLoc != null) {
                    // fallback to novice (first launch) presentation
                    route.lat = myLoc.getLatitude();
                    // The device location is stored as the route's coordinates locally without
                    // sync, then the camera fits the route.
                    route.lng = myLoc.getLongitude();
                    // save it
                    route.updateLocal(RwTxn.builder().sync(false).notify(false).txn(route._txn).build());
                    //
                    zoomToRoute(true);
                }
            } catch (Exception ex) {
                RwLog.log(TAG, "updateViewPort", ex, 1);
            }

        }
        else if (myLoc != null) {

            zoomToMyLocationOrLocs(true);
        }
    }

    // zoom to list(s)
   private void zoomToBounds(boolean animate, LatLngBounds bounds){
        RwApp app = RwApp.current;
        if(app.isMapInitialized && bounds != null)
        {
            Point screenSize = app.getScreenSize();
            float density = RwApp.getDensity();
            // space taken by the bottom sheet
            int sheetHeight = Math.round(160 * density);
            int height = screenSize.y - sheetHeight;

            int dispWidth = screenSize.x;
            // from dp to px
            int padding = Math.round(48 * density);
            int compMargin =  Math.round(20 * density);
            try{
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(getAdjustedBounds(bounds, padding, height), dispWidth, height, compMargin);
                if(animate)
                    _gmap.animateCamera(cu);
                else
                    _gmap.moveCamera(cu);
            }
            catch (Exception e){
            }
        }
    }
    /**
     * Extends only the north edge by the padding's share of the display height. With bounds 40.0
     * to 41.0, padding 144 and height 1440, the share is 0.1 and the new north is 41.1, which
     * leaves room at the top.
     */
    private LatLngBounds getAdjustedBounds(LatLngBounds bounds, int padding, int displayHeight) {

        // Get the current north and south
        double northLat = bounds.northeast.latitude;
        double southLat = bounds.southwest.latitude;
        double latDiff = northLat - southLat;
        double padPct = (double)padding / (double)displayHeight;
        double padLatDiff = latDiff * padPct;

        // new north only
        double newNorth = bounds.northeast.latitude + padLatDiff;
        // Create the adjusted bounds
        LatLng newSW = bounds.southwest;
        LatLng newNE = new LatLng(newNorth, bounds.northeast.longitude);

        return new LatLngBounds(newSW, newNE);
    }

    /**
     * Needs at least two filtered pins from RwPlanner, otherwise it returns null. It takes the
     * plain minimum and maximum of latitude and longitude, e.g. pins (10,20) and (12,18) give
     * southwest (10,18) and northeast (12,20).
     */
    public LatLngBounds getBoundsLocations(){
        LatLngBounds ret = null;
        List<RwPin> pins = RwPlanner.getFilteredPins();
        if(pins!=null && pins.size()>= 2) {
            double west=180.0;
            double south=90.0;
            double east=-180.0;
            double north=-90.0;
            for (RwPin pin : pins) {

                Location loc = pin.coord;
                double lat = loc.getLatitude();
                double lng = loc.getLongitude();
                if(lng < west)
                    west = lng;
                if(lat < south)
                    south = lat;
                if(lng > east)
                    east = lng;
                if(lat > north)
                    north = lat;

            }
            LatLng sw = new LatLng(south,west);
            LatLng ne = new LatLng(north,east);
            ret = new LatLngBounds(sw,ne);
        }

        return ret;
    }

    /**
     * Collects polyline points, the start point when both its coordinates are non-zero, and stops
     * whose coordinates are neither 0 nor -1. The box spans all of them.
     */
    public LatLngBounds getBoundsRoute(RwRoute route){

        List<RwStop> stops = route.getValidStops();
        ArrayList<LatLng> pins = new ArrayList<LatLng>();

        // polyline
        if(route._poly!=null){
            //
            List<LatLng> polyPoints = route.getPolyPoints();

            for (LatLng point : polyPoints) {

                pins.add(point);
            }
        }

        // route start point
        if(route.lat != 0 && route.lng != 0)
            pins.add(new LatLng(route.lat,route.lng));

        // stops
        for (RwStop stop : stops) {
            Location loc = stop.getCoords();
            double sLat = loc.getLatitude();
            double sLng = loc.getLongitude();
            // skip zero or -1 coordinates

            boolean isValidCoord = true;
            if(sLat==0 || sLat ==-1 || sLng==0 || sLng==-1)
                 isValidCoord = false;
            if(isValidCoord)
                pins.add(new LatLng(loc.getLatitude(), loc.getLongitude()));
        }
        double west=180.0;
        double south=90.0;
        double east=-180.0;
        double north=-90.0;
        for (LatLng pin : pins) {

            double lat = pin.latitude;
            double lng = pin.longitude;
            if(lng < west)
                west = lng;
            if(lat < south)
                south = lat;
            if(lng > east)
                east = lng;
            if(lat > north)
                north = lat;

        }

        // With no points the starting values stay south 90 and north -90, the LatLngBounds
        // constructor rejects them, and null is returned; zoomToBounds ignores null.
        LatLngBounds ret = null;
        LatLng sw = new LatLng(south,west);
        LatLng ne = new LatLng(north,east);
        try{
            ret = new LatLngBounds(sw,ne);
        }
        catch (Exception ex){

        }


        return ret;
    }

    /**
     * Keeps no copy of the results: each call reads the activity's searchResults, so a new list
     * needs refreshUI before the adapter sees it.
     */
    private class PlanAdapter extends RecyclerView.Adapter<ItemHolder> {
       // constructor
       public PlanAdapter() {
       }

       @Override
       public int getItemCount() {
            return searchResults.size();
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int itemPosn) {
            // Source
            RwGeoResult item = searchResults.get(itemPosn);
            if(item!=null)
                holder.bindRow(item);

        }
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int rowType) {

            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflate the layout
            View itemView = inflater.inflate(R.layout.search_row,parent,false);
            return new ItemHolder(itemView);
        }


    }

    private class ItemHolder extends SwappingHolder implements View.OnClickListener {

        public final ImageView imgAction;
        private final TextView lblTitle;
        private final TextView lblText1;
        private RwGeoResult _result;
        private int _imgKey;

        public ItemHolder(View view) {
            super(view);
            view.setOnClickListener(this);
           imgAction = view.findViewById(R.id.imgAction);
            lblTitle = view.findViewById(R.id.lblTitle);
            lblText1 = view.findViewById(R.id.lblText1);
        }
        /**
         * The title row is hidden when the name is null or empty; the address is always set.
         */
        void bindRow(RwGeoResult result)
        {
            _result = result;

            String title = result.name;
            String address = result.address;

            // icon
            int actionResId = result.getImageId();
            setActionImage(actionResId);


            lblTitle.setText(title);
            if(title != null && title.length() != 0)
                lblTitle.setVisibility(View.VISIBLE);
            else
                lblTitle.setVisibility(View.GONE);
            lblText1.setText(address);

        }
        // click event
        @Override
        public void onClick(View v) {

            final RwGeoResult result = _result;

            // Clears the contact-lookup flag, then dispatches on the result's error code. Codes 99
            // and 77 show the search-limit dialog, and 77 also empties the query. Code 0 is a
            // usable result, and any other code does nothing.
            if (result != null) {
                isSuggestWIP = false;
            switch (result.errorCode) {
                case 99:
                    {
                        RwCommands.showDialogSearchLimit(RwSearchScreen.this);
                        break;
                    }
                case 77:
                    {
                        RwCommands.showDialogSearchLimit(RwSearchScreen.this);
                        clearSearch();
                        break;
                    }
                case 0:
                    {
                        RwGeoResult.RwSrcTypes srcType = result.getSourceType();
                        // Web and Site results go to callSelectSuggest only when they carry
                        // coordinates. Contact results need a numeric id in altPlaceId and are
                        // geocoded first.
                        switch (srcType) {
                            case Web:
                            case Site:
                                if(_result.gotCoord())
                                    callSelectSuggest(_result);
                                break;
                            case Contact:
                                {
                                    String contactIdString = _result.altPlaceId;
                                    if(contactIdString!=null) {
                                        // the contact id has to be numeric
                                        Integer.parseInt(contactIdString);

                                        isSuggestWIP = true;
                                        // The progress dialog can be cancelled by back but not by
                                        // a touch outside it.
                                        _progress = ProgressDialog.show(RwSearchScreen.this, null, RwApp.current.getString(R.string.geoLocating_), true, true);
                                        _progress.setCanceledOnTouchOutside(false);
                                        // contact params
                                        LatLngBounds bounds = RwGeoUtils.getLatLngBounds();
                                        // Geocodes the contact's address within the bounds from
                                        // RwGeoUtils.
                                        RwTaskGetContact.getContactGeo(_result.address, bounds, new RwTaskGetContact.ContactCallback() {
                                            // On Task Completed Search
                                            @Override
                                            public void onBadInputFailure() {
                                                isSuggestWIP = false;
                                                dismissProgressSafely();
                                                Toast.makeText(RwSearchScreen.this, getString(R.string.getContactFailedResults), Toast.LENGTH_LONG).show();
                                            }
                                          @Override
                                          public void onRequestFailure(@NonNull RequestErrorInfo error) {
                                                // the result comes on a network thread; the screen is updated on its own
                                                runOnUiThread(() -> {
                                                isSuggestWIP = false;
                                                dismissProgressSafely();

                                                Toast.makeText(RwSearchScreen.this, getContactSearchErrorMessage(error), Toast.LENGTH_LONG).show();
                                                EventUtils.Companion.reportServiceError(RwEventData.RwEventAction.SEARCH_REQUEST_FAILED, error);
                                                });
                                            }

                                            @Override
                                            public void onSuccess(@NonNull RwGeoResults geoResults) {
                                                runOnUiThread(() -> {
                                                isSuggestWIP = false;
                                                dismissProgressSafely();
                                                // One match becomes the pick and keeps the tapped
                                                // row's id, source, name, phone and email. Several
                                                // matches replace the list, and none leaves the list
                                                // and shows a toast.
                                                if(geoResults.getItems().size() == 1) {
                                                    dismissProgressSafely();
                                                    RwGeoResult newRes = geoResults.getItems().get(0);
                                                    // copy attributes from the original result
                                                    newRes.altPlaceId = _result.altPlaceId;
                                                    newRes.sourceType = _result.sourceType;
                                                    newRes.dataSource = _result.dataSource;
                                                    newRes.name = _result.name;
                                                    newRes.phone = _result.phone;
                                                    newRes.email = _result.email;

                                                    showSearchPicker(newRes);
                                                }
                                                else if (geoResults.getItems().size() > 1) {

                                                    searchResults = geoResults.getItems();
                                                    refreshUI();
                                                }
                                                else {
                                                    refreshUI();
                                                    Toast.makeText(RwSearchScreen.this, RwApp.current.getString(R.string.getContactFailedResults), Toast.LENGTH_LONG).show();
                                                }
                                                });
                                            }

                                        });
                                    }
                                    break;
                                }
                            default:
                                ;
                        }
                        break;
                    }
                default:
                    ;
            }

        }
        else
            Toast.makeText(RwSearchScreen.this, R.string.searchResultGone, Toast.LENGTH_LONG).show();
        }
        /**
         * Caches the drawn resource id so rebinding a recycled row with the same icon skips the
         * image reload.
         */
        void setActionImage(int actionResId) {
            if(actionResId != _imgKey) {
               _imgKey = actionResId;
               imgAction.setImageResource(actionResId);
           }
       }
   }

    /**
     * Sends the chosen suggestion's address to the server and opens the picker straight away
     * without waiting for the reply. No stored token, or an empty address, means no request and no
     * picker.
     */
    private void callSelectSuggest(RwGeoResult selectSug) {

        String text = selectSug.address;

        String key = RwPrefUtils.getToken();
        if(key == null) {
            RwLog.log(TAG,"Auth token is null calling select Suggest",1);
            return;
        }



        if(!text.isEmpty()){
            // Addresses over 128 characters are cut to their first 127 before sending, e.g. 200
            // characters become 127.
            if(text.length() > 128) {  // limit the length of the text sent
                text = text.substring(0, 127);
            }
            //Actual authenticated call
            String finalText = text;
            RwApp.current.loginStatusManager.<kotlin.Unit>performAuthorizedRequest(
                    (token, apiHelper, request) ->
                            apiHelper.selectSuggestAsync(token, finalText, request::onResponse),response -> {

                        // error in response
                        if (response instanceof com.talmeza.android.network.Error) {
                            com.talmeza.android.network.Error errorResponse = (com.talmeza.android.network.Error) response;
                            RequestErrorInfo errorInfo = errorResponse.getInfo();
                            String msg = "Error on search: " + errorInfo.getReason() + " code: " + errorInfo.getHttpCode() + " details: "+ errorInfo.getDetails();
                            RwLog.log(TAG,msg,2);
                        }
                    }
            );

            showSearchPicker(selectSug);
        }

    }
    @NonNull
    private String getSearchAheadErrorMessage(@NonNull com.talmeza.android.data.RwTaskSearch.SearchError error) {
        // A missing-location error gets its own message; any other error is cast as a request
        // failure.
        if (error instanceof RwTaskSearch.MissingLocationError) {
            return getString(R.string.errLocationInvalid);
        }

        // Otherwise it's a request failure
        com.talmeza.android.data.RwTaskSearch.RequestFailure requestFailure = (RwTaskSearch.RequestFailure) error;
        RequestErrorInfo errorInfo = requestFailure.errorInfo;
        // HTTP 412 asks for a newer app version and 402 means the search limit is reached. Other
        // HTTP codes fall through into the network-error case, so HTTP 500 gets the bad-gateway
        // text. Other reasons get the service-unavailable text.
        switch (errorInfo.getReason()) {
            case HTTP_ERROR:
                switch (errorInfo.requireHttpCode()) {
                    case HttpURLConnection.HTTP_PRECON_FAILED:
                        return getString(R.string.err_SC_MinVersionFail);

                    case 402:
                        return getString(R.string.errOverSearchLimit);
                }
                // other HTTP codes are reported like network errors

            case NETWORK_ERROR:
                return getString(R.string.err_SC_BAD_GATEWAY);

            default:
                return getString(R.string.err_SC_SERVICE_UNAVAILABLE);
        }
    }
    /**
     * Like getSearchAheadErrorMessage, but text that is too short and coordinates out of range get
     * their own messages before the request-failure mapping.
     */
    private String getSearchErrorMessage(com.talmeza.android.data.RwTaskGeocode.GeocodeError error) {
        if (error instanceof com.talmeza.android.data.RwTaskGeocode.SearchTextTooShortError) {
            return getString(R.string.errLocationInvalid);
        } else if (error instanceof com.talmeza.android.data.RwTaskGeocode.InvalidCoordError) {
            return getString(R.string.txtCoordRangeErr);
        } else {
            // Otherwise it's a request failure
            com.talmeza.android.data.RwTaskGeocode.RequestFailure requestFailure = (com.talmeza.android.data.RwTaskGeocode.RequestFailure) error;
            RequestErrorInfo errorInfo = requestFailure.errorInfo;
            switch (errorInfo.getReason()) {
                case HTTP_ERROR:
                    switch (errorInfo.requireHttpCode()) {
                        case HttpURLConnection.HTTP_PRECON_FAILED:
                            return getString(R.string.err_SC_MinVersionFail);

                        case 402:
                            return getString(R.string.errOverSearchLimit);
                    }
                    // other HTTP codes are reported like network errors

                case NETWORK_ERROR:
                    return getString(R.string.err_SC_BAD_GATEWAY);

                default:
                    return getString(R.string.err_SC_SERVICE_UNAVAILABLE);
            }
        }
    }

    /**
     * Same HTTP mapping as the search errors, but network and other failures use the
     * contact-specific messages.
     */
    private String getContactSearchErrorMessage(@NonNull RequestErrorInfo error) {
        switch (error.getReason()) {
            case HTTP_ERROR:
                switch (error.requireHttpCode()) {
                    case HttpURLConnection.HTTP_PRECON_FAILED:
                        return getString(R.string.err_SC_MinVersionFail);

                    case 402:
                        return getString(R.string.errOverSearchLimit);
                }
                // other HTTP codes are reported like network errors

            case NETWORK_ERROR:
                return getString(R.string.getContactFailedNetwork);

            default:
                return getString(R.string.getContactFailedService);
        }
    }

    boolean isValidViewPort(){
        float west = RwPrefUtils.getViewWest();
        float south = RwPrefUtils.getViewSouth();
        float east = RwPrefUtils.getViewEast();
        float north = RwPrefUtils.getViewNorth();

        // All four stored edges must be non-zero, with distinct east/west and north/south. Before
        // the camera has first gone idle all are 0, so suggestions are refused.
        return (west !=0 && south !=0 && east !=0 && north !=0 && west!=east && north!=south);
    }

    /**
     * Replaces the crosshair marker for a result. Results with a zero latitude or longitude get no
     * marker, and errors are logged.
     */
    void setTargetPin(RwGeoResult mark) {
        if(mark==null)
            return;
        double lat = mark.lat;
        double lng = mark.lng;
        LatLng latLng = new LatLng(lat, lng);
        if(lat!=0 && lng!=0) {
            try{
                Location pinLoc = new Location(RwApp.TAG);
                pinLoc.setLatitude(latLng.latitude);
                pinLoc.setLongitude(latLng.longitude);

                clearTargetPin();

                // The Location's string form is passed as the pin's third argument and then
                // replaced by the formatted coordinates below.
                targetPin = new RwPin(RwPin.RwPinTypes.Target, "", pinLoc.toString(), pinLoc);

                targetPin.uAnchor = .5f;
                targetPin.vAnchor = .5f;
                // The crosshair is centred on the point with z-index 4.
                targetPin.zIndex = 4.0f;

                BitmapDescriptor pinImg = BitmapDescriptorFactory.fromResource(R.drawable.target);
                MarkerOptions markerOptions = new MarkerOptions().position(latLng).title("").icon(pinImg).zIndex(targetPin.zIndex);
                Marker marker = _gmap.addMarker(markerOptions);
                if(marker!=null)
                    marker.setTag(TAG);

                String coords = RwTextUtils.formatCoords(pinLoc.getLatitude(), pinLoc.getLongitude());

                targetPin.coord = pinLoc;
                targetPin.snippet = coords;
                targetPin.Marker = marker;
                marker.setAnchor(targetPin.uAnchor, targetPin.vAnchor);
            }
            catch (Exception ex ){
                RwLog.log(TAG, "setTargetPin", ex, 1);
            }

        }

    }

    /**
     * Draws the new start marker and removes the old one and the crosshair. It returns false with
     * no route, no result, a zero coordinate, or an exception.
     */
    boolean updateStartPin(RwGeoResult mark){
        boolean ret = true;
        RwRoute route = RwApp.model.activeRoute;
        if(mark==null || route == null)
            return false;
        double lat = mark.lat;
        double lng = mark.lng;
        if(lat == 0 || lng == 0)
            return false;

        LatLng latLng = new LatLng(lat, lng);
        Location loc = new Location(RwApp.TAG);
        loc.setLatitude(lat);
        loc.setLongitude(lng);

        try{



            String coords = RwTextUtils.formatCoords(loc.getLatitude(), loc.getLongitude());
            RwPin pin = new RwPin(RwPin.RwPinTypes.StartPoint,"",coords,loc);
            pin.isDynamic = false;
            pin.route = route;

            BitmapDescriptor pinImg = BitmapDescriptorFactory.fromBitmap(pin.getBmp());

            // A dynamic start point is anchored at its centre; otherwise the bottom edge of the
            // icon sits on the point.
            float pinAnchorV = route._isDynPoint? .5f : 1.0f;

            MarkerOptions markerOptions = new MarkerOptions().position(latLng).title("").icon(pinImg).anchor(.5f, pinAnchorV).zIndex(2.0f);
            Marker marker = _gmap.addMarker(markerOptions);
            pin.Marker = marker;

            clearTargetPin();
            if(startPin!=null && startPin.Marker !=null)
                startPin.Marker.remove();

            startPin = pin;
        } catch (Exception e) {
            RwLog.log(TAG, "updateStartPin", e, 1);
            ret = false;
        }
        return ret;
    }
    /**
     * Removes only the marker; targetPin itself remains set until setTargetPin replaces it.
     */
    void clearTargetPin(){
        if(targetPin!=null && targetPin.Marker!=null)
            targetPin.Marker.remove();

    }
    void clearSearch() {
        // A null query with submit false empties the field without starting a search.
        _searchView.setQuery(null, false);
        configKeyboardType();
    }
    /**
     * Empties the field, focuses it, and forces the keyboard up so the next place can be typed at
     * once.
     */
    private void readyNextSearch() {
        clearSearch();
        configKeyboardType();
        TextView text = _searchView.findViewById(R.id.search_src_text);
        if (text.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(text, InputMethodManager.SHOW_FORCED);
        }
    }

    boolean isNarrowSearch(){
        return (_searchMode == RwConstants.RwSearchTypes.StartPoint || _searchMode == RwConstants.RwSearchTypes.Site);
    }
    /**
     * Draws a stop marker for a saved result and makes it the last pin. It returns false without a
     * result, with a zero coordinate, or on an exception.
     */
    boolean addStopPin(RwGeoResult result) {
        boolean ret = true;
        if (result == null)
            return false;
        double lat = result.lat;
        double lng = result.lng;
        LatLng latLng = new LatLng(lat, lng);
        if (lat == 0 || lng == 0)
            return false;
        try {
            RwPin pin = new RwPin();
            pin.pinType = RwPin.RwPinTypes.Stop;
            pin.coord = new Location(RwApp.TAG);
            pin.coord.setLatitude(result.lat);
            pin.coord.setLongitude(result.lng);
            pin.stopSeq = result.sequence;
            pin.baseColor = result.baseColor;
            pin.isStop = true;
            pin.stop = result.stop;
            pin.isAvail = true;

            // pin
            Location loc = new Location(RwApp.TAG);
            loc.setLatitude(latLng.latitude);
            loc.setLongitude(latLng.longitude);

            // The marker title is the stop's address when a stop is attached, otherwise the
            // formatted coordinates.
            String titleMarker =  result.stop!=null? result.stop._address : RwTextUtils.formatCoords(result.lat, result.lng);

            // by stop / seq
            pin.snippet = titleMarker;
            pin.zIndex = 3.0f;

            // 1-200
            if(pin.stopSeq>0 && pin.stopSeq <=200)
                pin.zIndex = 240 - pin.stopSeq;

            // The newest stop is drawn with getBmp(true); setLastPin redraws the previous last pin
            // with plain getBmp().
            BitmapDescriptor pinImg = BitmapDescriptorFactory.fromBitmap(pin.getBmp(true));
            MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(titleMarker).icon(pinImg).zIndex(pin.zIndex);
            Marker marker = _gmap.addMarker(markerOptions);
            if(marker!=null)
                marker.setTag(TAG);

            //
            clearTargetPin();
            pin.coord = loc;
            pin.snippet = titleMarker;
            pin.Marker = marker;

            // Add
            pushPins.add(pin);

            setLastPin(pin);
        } catch (Exception e) {
            RwLog.log(TAG, "addStopPin", e, 1);
            ret = false;
        }
        return ret;
    }
    /**
     * Like addStopPin for a site: z-index 1, anchor 0.5 by 0.6 of the icon. The snippet ends as
     * the formatted coordinates rather than the address.
     */
    boolean addSitePin(RwGeoResult result) {
        boolean ret = true;
        if (result == null)
            return false;
        double lat = result.lat;
        double lng = result.lng;
        LatLng latLng = new LatLng(lat, lng);
        if (lat == 0 || lng == 0)
            return false;
        try {
            RwPin pin = new RwPin();
            pin.pinType = RwPin.RwPinTypes.Site;
            pin.coord = new Location(RwApp.TAG);
            pin.coord.setLatitude(result.lat);
            pin.coord.setLongitude(result.lng);
            pin.baseColor = result.baseColor;
            pin.site = result.site;
            pin.isAvail = true;
            String titleMarker = pin.site !=null ?  pin.site._address : RwTextUtils.formatCoords(result.lat, result.lng);

            pin.snippet = titleMarker;
            pin.uAnchor = 0.5f;
            pin.vAnchor = 0.6f;
            pin.zIndex = 1.0f;
            BitmapDescriptor pinImg = BitmapDescriptorFactory.fromBitmap(pin.getBmp());
            MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(titleMarker).icon(pinImg).zIndex(pin.zIndex);
            Marker marker = _gmap.addMarker(markerOptions);
            if (marker != null)
                marker.setTag(TAG);

            // pin
            Location loc = new Location(RwApp.TAG);
            loc.setLatitude(latLng.latitude);
            loc.setLongitude(latLng.longitude);

            clearTargetPin();
            String coords = RwTextUtils.formatCoords(loc.getLatitude(), loc.getLongitude());
            pin.coord = loc;
            pin.snippet = coords;
            pin.Marker = marker;
            marker.setAnchor(pin.uAnchor, pin.vAnchor);
            // Add
            pushPins.add(pin);
            // keep
            setLastPin(pin);

        } catch (Exception e) {
            RwLog.log(TAG, "addSitePin", e, 1);
            ret = false;
        }
        return ret;
    }
    /**
     * Redraws the previous last pin with its plain bitmap, which drops the getBmp(true) image used
     * when a stop was added, then records the new pin.
     */
    void setLastPin(RwPin pin) {
        if(lastPin!=null) {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(lastPin.getBmp());
            Object tag = lastPin.Marker.getTag();
            if(tag!=null )
                lastPin.Marker.setIcon(icon);
            else
                RwLog.log(TAG, "Marker tag is null", 1);
        }
        lastPin = pin;
    }
    // Animate it
    public void animateToLatLngZoom(double lat, double lng, float zoom){
        if(RwApp.current.isMapInitialized){
            try{
                LatLng latLng = new LatLng(lat,lng);
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng,zoom);
                    _gmap.animateCamera(cu);
            }
            catch (Exception e){
            }
        }
    }


    // move camera
    public void setMapView(Location loc){
        RwRoute route = RwApp.model.activeRoute;
        if(loc!=null){
            float zoom = 16f;
            double lat = loc.getLatitude();
            double lng = loc.getLongitude();
            zoomToLatLngZoom(lat, lng, zoom);
        }
    }

    // move camera
    public void zoomToLatLngZoom(double lat, double lng, float zoom){
        if (RwApp.current.isMapInitialized) {
            try {
                LatLng latLng;
                latLng = new LatLng(lat, lng);
                // limit zoom level to not exceed 16
                if (zoom > 16) {
                    L.d(TAG, "zoomToLatLngZoom: Zoom > 16, zoom: " + zoom);
                    zoom = 16;
                }
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
                _gmap.moveCamera(cu);
            } catch (Exception e) {
            }
        }
    }

    // Focus the search
    void focusOnResult(RwGeoResult res) {
        if (_gmap != null) {
            setTargetPin(res);
            // shift the target by a sixth of the distance between the map center and the top of the map
            double targetLatitude = res.lat;
            double targetLongitude = res.lng;
            LatLng startLatLng = _gmap.getCameraPosition().target;
            //Get the latitude / longitude location at the top of the map
            Point screenSize = RwApp.current.getScreenSize();
            Point topCenterPoint = new Point(screenSize.x/2,0);
            LatLng topCenterLatLng = _gmap.getProjection().fromScreenLocation(topCenterPoint);
            //
            double deltaLat = (startLatLng.latitude -  topCenterLatLng.latitude)/6.0;
            double targetLatOffset =  targetLatitude + deltaLat;
            animateToLatLngZoom(targetLatOffset, targetLongitude, _gmap.getCameraPosition().zoom);
        }
    }
    // Delay search
    void delayedSearch(String part, int interval) {
        // Text of six or more characters records a fresh token and schedules a lookup. Shorter
        // text only resets queryable.
        if (part.length() >= 6) {
            lastTimeStamp = System.currentTimeMillis();
            final long uniqueId = lastTimeStamp;

            if (queryable.startsWith(part)) {
                Runnable myRunN = () -> {
                    // Fires only if no later delayedSearch replaced the token and the current text
                    // still extends this part. Typing again within the interval cancels the
                    // earlier lookup in effect.
                    if (lastTimeStamp == uniqueId) {
                       if (queryable.startsWith(part))
                            getSuggestions(part);
                    }
                };
                _handler.postDelayed(myRunN, interval);
            }
        }  else
            queryable = "";
    }
    void configKeyboardType() {
        try {
            // config keyboard type to avoid smart text
            if (_searchView != null && _searchView.getInputType() != (android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS)) {
                _searchView.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
            }
        } catch (Exception keyboard) {
        }


    }

    //
    public void dismissProgressSafely() {

        // Exceptions from dismissing the progress dialog are ignored, and a null dialog is
        // skipped.
        try{
            if(_progress!=null)
                _progress.dismiss();
        }
        catch (Exception ex) {
        }
    }


    //==============================
    // Search Here
    //==============================

    int getSuggestions(String query){

        int ret = 410;
        if(queryable.startsWith(query)){

            if(isValidViewPort()) {
                ret = 200;
                RwTaskSearch.SearchSuggestCallback callback = new RwTaskSearch.SearchSuggestCallback() {
                    @Override
                    public void onError(com.talmeza.android.data.RwTaskSearch.SearchError error) {
                        // Errors and results are dropped when the text has moved on or a submitted
                        // geocode is in progress.
                        if (queryable.startsWith(query)) {
                            if(!isGeocoding) {
                                Toast.makeText(RwSearchScreen.this, getSearchAheadErrorMessage(error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onSuccess(List<RwGeoResult> results) {
                        if (queryable.startsWith(query)) {
                            if (!isGeocoding) { // a submitted geocode takes precedence
                                searchResults = results;
                                refreshUI();
                            }
                        }
                    }
                };


                RwTaskSearch.getSuggestions(query, _searchMode, callback);
            } else {
                ret = 400;
                Toast.makeText(RwSearchScreen.this, R.string.txtViewPortInvalid, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            ret = 410;
        }
        return ret;
    }

    /**
     * A failed save does nothing. Otherwise a pin is drawn for the target type, with a toast or
     * feedback. When the open-editor preference is set, the edit screen opens instead of the site
     * toast.
     */
    void completeResult(boolean success, RwGeoResult geoResOC) {
        if(success) {
            boolean usePVE = RwPrefUtils.getSearchPrefOpenEdit();
            RwGeoResult.RwTrgTypes trgType = geoResOC.getTargetType();

            switch (trgType) {
                case Site:
                    if(addSitePin(geoResOC)){
                        if(!usePVE)
                            Toast.makeText(RwSearchScreen.this, getString(R.string.txtSiteCreated), Toast.LENGTH_LONG).show();
                        prepareNextSearch(geoResOC,usePVE);
                    }
                    break;
                case StartPoint:
                    // pick target to start
                    if (_searchMode == RwConstants.RwSearchTypes.StartPoint)
                        finishWithResult(RESULT_OK, geoResOC);
                    else {
                        if (updateStartPin(geoResOC)) {
                            Toast.makeText(RwSearchScreen.this, getString(R.string.txtStartUpdated), Toast.LENGTH_LONG).show();
                            prepareNextSearch(geoResOC, usePVE);
                        }
                    }
                    break;
                case Stop: {
                    if(addStopPin(geoResOC)){
                        showStopFeedback();
                        prepareNextSearch(geoResOC,usePVE);
                    }
                    break;
                }
                default:
                    break;

            }

        }
    }

    /**
     * Converts a saved site into a stop of the active route. altPlaceId must hold the site's UUID.
     * A missing site or route shows a toast and returns null, as does a null site list.
     */
    RwStop createStopFromSite(RwGeoResult geoRes) {
        RwModel model = RwApp.model;
        if(model.sites != null) {
            RwRoute route = model.activeRoute;
            UUID siteId = UUID.fromString(geoRes.altPlaceId);
            if(siteId != null) {
                RwSite site = RwSite.findSite(siteId);
                if(site != null) {
                    if(route != null)
                        return RwCommands.target(this, route, site);
                    Toast.makeText(this, R.string.searchRouteIsNull, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.searchSiteNotFound, Toast.LENGTH_LONG).show();
            }
        }
        return null;
    }

    /**
     * Saves the picked result by its target type and reports through the callback. With no active
     * route nothing is saved and the callback is not called, and the same holds for unknown target
     * types.
     */
    public void saveAndComplete(RwGeoResult geoRes, RwSearchResult.OnComplete callback) {
        RwRoute route = RwApp.model.activeRoute;
        if(route == null) {
            RwLog.log(TAG, "Active route is null", 1);
            return;
        }
        RwGeoResult.RwTrgTypes trgType = geoRes.getTargetType();
        switch (trgType) {
            case StartPoint:
                // The start point is updated at once and reported as success without a dialog.
                route.updateStartPoint(new LatLng(geoRes.lat, geoRes.lng), geoRes.address);
                callback.onComplete(true, geoRes);
                break;
            case Stop:
                RwCommands.confirmAddExistingStop(this, geoRes.address, new RwOnCompleted() {
                    @Override
                    public void onPositive() {
                        // Capacity is checked again after confirmation, and a full route shows the
                        // limit dialog and reports failure.
                        if(RwCommands.canAddToRoute(1)) {
                            int nextSeq = 0;
                            // The next sequence is assigned only when the sequence preference is
                            // on; otherwise the stop is created with sequence 0.
                            if(RwPrefUtils.getSearchPrefSetSequence()) {
                                nextSeq = route.getNextStopSequence();
                                geoRes.sequence = nextSeq;
                            }
                            RwStop stop;
                            // A result from a saved site is turned into a stop from that site; any
                            // other source creates a new stop from the place.
                            if(geoRes.getSourceType() == RwGeoResult.RwSrcTypes.Site)
                                stop = createStopFromSite(geoRes);
                            else
                                stop = RwCommands.createStopFromPlace(route, geoRes, nextSeq);
                            if(stop != null) {
                                lastStop = stop;
                                geoRes.stop = stop;
                                geoRes.primaryId = stop._stopId;
                                callback.onComplete(true, geoRes);
                            }
                            else
                                callback.onComplete(false, geoRes);
                        }
                        else {
                            RwCommands.showDialogRouteSizeLimit(RwSearchScreen.this);
                            callback.onComplete(false, geoRes);
                        }
                    }

                    @Override
                    public void onNegative() {
                        callback.onComplete(false, geoRes);
                    }
                });
                break;
            case Site:
                RwCommands.confirmAddSite(this, geoRes.address, new RwOnCompleted() {
                    @Override
                    public void onPositive() {
                        // After confirmation a site is created from the place; a null site reports
                        // failure.
                        RwSite site = RwCommands.createSiteFromPlace(geoRes);
                        if(site != null) {
                            lastSite = site;
                            geoRes.site = site;
                            callback.onComplete(true, geoRes);
                        }
                        else
                            callback.onComplete(false, geoRes);
                    }

                    @Override
                    public void onNegative() {
                        callback.onComplete(false, geoRes);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Fab icon per mode: pin-plus for Stop, star for Site, flag for StartPoint, the location icon
     * otherwise.
     */
    private int getFabImgId(){
        int rsrc = R.drawable.ic_action_location;
        RwConstants.RwSearchTypes checkThis = _searchMode;
        switch (checkThis) {
            case Stop:
                rsrc = R.drawable.pin_plus;
                break;
            case Site:
                rsrc = R.drawable.star_site;
                break;
            case StartPoint:
                rsrc = R.drawable.signal_flag1;
                break;
            default:
                rsrc = R.drawable.ic_action_location;
        }
        return rsrc;
    }
    /**
     * Empties the query, hides the picker, then opens the result's editor if the preference asks
     * for it.
     */
    private void prepareNextSearch(RwGeoResult geoRes, boolean usePVE){
        readyNextSearch();
        hideSearchPicker();
        if(usePVE)
            RwCommands.editSearchResult(this, geoRes);
    }

    //
    // finish
    @Override
    public void finish() {
        super.finish();
    }
    /**
     * Puts the result under EXTRA_FOR_RESULT_PREDICTION, sets the given result code, then
     * finishes.
     */
    void finishWithResult(int result, RwGeoResult geoResOC){
        String resKey = EXTRA_FOR_RESULT_PREDICTION;
        Bundle bundle = new Bundle();
        bundle.putParcelable(resKey, geoResOC);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(result, intent);
        finish();

    }
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        // The focused view loses focus and the keyboard, or the search view does if nothing is
        // focused. With neither, the keyboard is toggled.
        if (view != null) {
            view.clearFocus();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else if (_searchView != null) {
            _searchView.clearFocus();
            imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);
        } else {

            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    // Pop Search Keyboard delayed Pop
    private void popKeyboardWithDelay(long millis) {
        // Focuses the search text after the given delay and forces the keyboard if focus was
        // taken.
        Runnable popFoundKeyboard = new Runnable() {
            @Override
            public void run() {
                TextView text = _searchView.findViewById(R.id.search_src_text);
                if (text.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(text, InputMethodManager.SHOW_FORCED);
                }
            }
        };
        _handler.postDelayed(popFoundKeyboard, millis);
    }

    // search
    SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        // On Text Submit
        @Override
        public boolean onQueryTextSubmit(String theQuery) {

            // Setting isGeocoding first makes any suggestion reply still in flight be ignored.
            isGeocoding = true;
            hideSearchPicker();
            // The app-wide flag allows one geocode at a time. A submit while one runs is ignored,
            // and the flag is cleared in both callbacks and on an exception.
            if (!RwApp.current._inProcessGeocode) {
                try {
                    if (!TextUtils.isEmpty(theQuery)) {

                        RwApp.current._inProcessGeocode = true;

                        // Show progress indication to the user
                        _progress = ProgressDialog.show(RwSearchScreen.this, null, RwApp.current.getString(R.string.geoLocating_), true, true);
                        RwTaskGeocode.geocode(theQuery, new RwTaskGeocode.GeocodeCallback() {
                            @Override
                            public void onFailure(@NonNull RwTaskGeocode.GeocodeError error) {
                                // the result comes on a network thread; the screen is updated on its own
                                runOnUiThread(() -> {
                                dismissProgressSafely();
                                RwApp.current._inProcessGeocode = false;
                                String errorMessage = getSearchErrorMessage(error);
                                Toast.makeText(RwSearchScreen.this, errorMessage, Toast.LENGTH_LONG).show();
                                });
                            }

                            @Override
                            public void onSuccess(@NonNull RwGeoResults results) {
                                // Results replace the list on the UI thread; an empty result still
                                // clears the list and adds a toast.
                                runOnUiThread(() -> {
                                dismissProgressSafely();
                                RwApp.current._inProcessGeocode = false;
                                searchResults = results.getItems();
                                refreshUI();
                                if (searchResults.size() == 0)
                                    Toast.makeText(RwSearchScreen.this, RwApp.current.getString(R.string.txtNoResults), Toast.LENGTH_LONG).show();
                                });
                            }
                        });
                    }
                } catch (Exception ex) {
                    RwApp.current._inProcessGeocode = false;
                }
            }
            // Returning false lets the SearchView run its default submit handling as well.
            return false;
        }
        // On Text change
        @Override
        public boolean onQueryTextChange(String term) {
            hideSearchPicker();
            isGeocoding = false;
            // Compared with the old queryable before it is overwritten. Below six characters
            // queryable is "", so any text reaching six characters counts as extending it.
            boolean startsWith = term.startsWith(queryable);
            queryable = term;

            if (term.length() >= 6) {
                // search at once when the text first reaches 6 characters, otherwise delay the search
                boolean b4  = startsWith;
                boolean next = term.length() == 6;
                boolean firstLevel = b4 && next;


                // The search runs at once when the text grows to exactly six characters, e.g. from
                // five. Deleting from seven to six, or any longer text, waits 1000 ms through
                // delayedSearch.
                if (firstLevel){
                    int result = getSuggestions(term);
                    if(result == 400)
                        return false;
                } else {
                    delayedSearch(term, 1000);
                }
                return true;
            } else {
                // Short text swaps any existing results for an empty list, which makes refreshUI
                // show the map.
                queryable = "";
                if(searchResults != null) {
                    searchResults = Collections.emptyList();
                    refreshUI();
                }
            }
            return false;
        }
    };

    /**
     * Showing collapses the sheet and sets showingPicker; hiding sets the sheet hidden and clears
     * the flag. Both reset the label to the collapsed state.
     */
    void setPickerVis(boolean show) {

        if(show) {
            showingPicker = true;
            sheetBehavior.setHideable(true);
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            setZippyState(false);
            // Each show adds another callback that keeps the sheet hideable.
            sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    sheetBehavior.setHideable(true);
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        }
        else  {
            showingPicker = false;
            sheetBehavior.setHideable(true);
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            setZippyState(false);
        }
    }
    void hideSearchPicker() {
        setPickerVis(false);
    }
    /**
     * Records the pick and switches to the map with the camera focused on it. The add-site button
     * is hidden when the result is already a saved site.
     */
    void showSearchPicker(RwGeoResult geoResult) {
        _resultPicked = geoResult;
        // keep off picked display
        hideKeyboard();
        // bind display

        txtName.setText(geoResult.name);
        txtAddress.setText(geoResult.address);
        boolean isSite = geoResult.getSourceType() == RwGeoResult.RwSrcTypes.Site;
        btnAddSite.setVisibility(isSite?View.GONE:View.VISIBLE);

        // show the map instead of the list
        recycler.setVisibility(View.GONE);
        mapLayout.setVisibility(View.VISIBLE);

        focusOnResult(geoResult);
        // The sheet appears 250 ms later, after the camera move has started.
        _searchView.postDelayed(new Runnable() {
            public void run() {
                setPickerVis(true);
            }
        }, 250);
    }
    void toggleBottomBar() {
        // Any state other than expanded, including collapsed or hidden, expands the sheet.
        if(sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            setZippyState(true);
        }
        else {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            setZippyState(false);
        }
    }
    // text collapse, expand
    void setZippyState(boolean isExpand) {
        // The expanded state shows the expand icon with the hide label; collapsed shows the
        // collapse icon with the show-more label.
        if(isExpand) {
            imgZippy.setImageResource(R.drawable.ic_action_expand);
            txtHide.setText(R.string.txtHide);
        }
        else {
            imgZippy.setImageResource(R.drawable.ic_action_collapse);
            txtHide.setText(R.string.txtShowMore);
        }

    }

    /**
     * Copies the edited stop onto the last pin, then passes the pin to setLastPin so its marker
     * icon is redrawn.
     */
    void updateLastPin(RwStop stop){
        if(stop!=null && lastPin!=null) {
            lastPin.stop = stop;
            lastPin.snippet = stop._address;
            setLastPin(lastPin);
        }
    }
    void updateLastPin(RwSite site){
        if(site!=null && lastPin!=null) {
            lastPin.site = site;
            lastPin.snippet = site._address;
            setLastPin(lastPin);
        }
    }
    /**
     * Shows a toast after a stop is added. For example, with 100 allowed: 100 stops shows the
     * limit message, 98 stops shows "2 left", and the first stop shows "99 left".
     */
    void showStopFeedback() {

        RwRoute routeActive = RwApp.model.activeRoute;

        if(routeActive!=null) {

            int maxStops = RwApp.current.getMaxStops();
            int stopsAvail = routeActive._stops.size();

            int stopsRemaining = maxStops - stopsAvail;

            if(stopsRemaining == 0){
                Toast.makeText(RwSearchScreen.this, RwApp.current.getString(R.string.txtStopAddedMaxHit), Toast.LENGTH_LONG).show();
            }

            else if (stopsAvail == 1 || stopsRemaining <= STOPS_REMAINING_WHEN_SHOW_WARNING) {
                Toast.makeText(RwSearchScreen.this, RwApp.current.getResources().getQuantityString(R.plurals.txtStopAddedVarLeft, stopsRemaining, stopsRemaining), Toast.LENGTH_LONG).show();
            }
        }
        else
            RwLog.log(TAG,"no active route when attempting to show stop feedback",2);
    }

    /**
     * The simple style greys administrative areas and roads, mutes water, simplifies landscapes
     * and hides points of interest and transit. Otherwise the custom style is removed.
     */
    public boolean setMapStyle(boolean isSimple) {
        boolean ret = false;
        if (_gmap != null) {
            if (isSimple) {
                // simple
                try {
                    final String json = "[{\"featureType\":\"administrative\",\"elementType\":\"all\",\"stylers\":[{\"visibility\":\"on\"},{\"saturation\":-100},{\"lightness\":20}]},{\"featureType\":\"road\",\"elementType\":\"all\",\"stylers\":[{\"visibility\":\"on\"},{\"saturation\":-100},{\"lightness\":40}]},{\"featureType\":\"water\",\"elementType\":\"all\",\"stylers\":[{\"visibility\":\"on\"},{\"saturation\":-10},{\"lightness\":30}]},{\"featureType\":\"landscape.man_made\",\"elementType\":\"all\",\"stylers\":[{\"visibility\":\"simplified\"},{\"saturation\":-60},{\"lightness\":10}]},{\"featureType\":\"landscape.natural\",\"elementType\":\"all\",\"stylers\":[{\"visibility\":\"simplified\"},{\"saturation\":-60},{\"lightness\":60}]},{\"featureType\":\"poi\",\"elementType\":\"all\",\"stylers\":[{\"visibility\":\"off\"},{\"saturation\":-100},{\"lightness\":60}]},{\"featureType\":\"transit\",\"elementType\":\"all\",\"stylers\":[{\"visibility\":\"off\"},{\"saturation\":-100},{\"lightness\":60}]}]";
                    boolean success = _gmap.setMapStyle(new MapStyleOptions(json));
                    if (!success) {
                        L.e("MapsActivityRaw", "Style parsing failed.");
                    }
                } catch (Resources.NotFoundException e) {
                    L.e("MapsActivityRaw", "Can't find style.", e);
                }
            } else {
                // regular map, no style
                try {
                    _gmap.setMapStyle(null);
                } catch (Exception e) {
                    L.e("MapsActivityRaw", "Can't find style.", e);
                }
            }
        }
        return ret;
    }

    // zoom a list

public void zoomToMyLocationOrLocs(boolean animate){
    RwApp app = RwApp.current;
    if(app.isMapInitialized)
    {
        // zoom to my location if available
        RwLocationService svc = RwLocationService.current;
        Location myLoc = RwLocationService.getMyLocation();

        if(myLoc !=null) {
            float zoomLevel = 10f;
            animateToLatLngZoom(myLoc.getLatitude(),myLoc.getLongitude(), zoomLevel);
        }
        else {
            // fallback to the filtered pins
            LatLngBounds bounds = getBoundsLocations();
            float[] results = new float[2];
            if(bounds!=null) {
                double fromLat = bounds.northeast.latitude;
                double fromLng = bounds.northeast.longitude;
                double toLat = bounds.southwest.latitude;
                double toLng = bounds.southwest.longitude;
                Location.distanceBetween(fromLat, fromLng, toLat, toLng, results);
            }

            if(bounds!=null)
                zoomToBounds(animate, bounds);
        }
    }



}
    // zoom to list(s)
    public void zoomToRoute(boolean animate){
        RwApp app = RwApp.current;
          if(app.isMapInitialized)
        {
            RwRoute route = RwApp.model.activeRoute;
            if(route!=null){
                List<RwStop> pushPins = route.getValidStops();
                if(pushPins!=null && pushPins.size()>=1){

                    LatLngBounds bounds = getBoundsRoute(route);
                    zoomToBounds(animate, bounds);
                }
                else
                    animateToLatLngZoom(route.lat,route.lng, 10f);
            }

        }
    }
}
