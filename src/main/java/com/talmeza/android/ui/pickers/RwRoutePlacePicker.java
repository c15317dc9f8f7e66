/*
 * Lets the user choose a route's start either as the current GPS position or as a fixed place
 * found by address search or on a map, and returns the choice to the caller. The pending values
 * pendUseGps, pendAdd, pendLat and pendLng are loaded by setState from saved state or the launch
 * intent. They are then edited by the switch, the toggle row and the two sub-picker callbacks,
 * saved again in onSaveInstanceState, and returned by finishWithResult. refreshUI only mirrors
 * pendUseGps into the switch and the label colours. A sub-picker result that passes its checks
 * closes this screen at once with RESULT_OK.
 */
package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.data.RwGeoResult;
import com.talmeza.android.ui.RwSearchScreen;
import com.talmeza.android.utils.RwTextUtils;

public class RwRoutePlacePicker extends AppCompatActivity
        implements View.OnClickListener, Switch.OnCheckedChangeListener {
    public static final String TAG = "RwRoutePlacePicker";

    //in
    public static String EXTRA_FOR_RESULT_USE_GPS = "useGps";
    public static String EXTRA_FOR_RESULT_ADDRESS = "address";
    public static String EXTRA_FOR_RESULT_LAT = "lat";
    public static String EXTRA_FOR_RESULT_LNG = "lng";

    //saved instance state
    private static String STATE_USE_GPS = "useGps";
    private static String STATE_ADDRESS = "address";
    private static String STATE_LAT = "lat";
    private static String STATE_LNG = "lng";

    Toolbar toolbar = null;
    Switch chkUseGPS;
    LinearLayout btnChooseByAddress, btnChooseOnMap,
            btnDynamic;
    TextView lblChooseOnMap, lblChooseByAddress;

    //internal
    boolean pendUseGps = false;
    String pendAdd;
    double pendLat, pendLng;

    /**
     * The extras use the same keys the result comes back under, so a caller can pass back what it
     * last received; its onActivityResult must match the request code given here.
     */
    public static void show(Activity current, boolean uesGPS, String add, double lat, double lng) {
        Intent intent = new Intent(current, RwRoutePlacePicker.class);
        intent.putExtra(EXTRA_FOR_RESULT_USE_GPS, uesGPS);
        intent.putExtra(EXTRA_FOR_RESULT_ADDRESS, add);
        intent.putExtra(EXTRA_FOR_RESULT_LAT, lat);
        intent.putExtra(EXTRA_FOR_RESULT_LNG, lng);
        //route start picker request
        current.startActivityForResult(intent, 10018);
    }

    public RwRoutePlacePicker() {
    }

    //region setup and init

    /*
    * Always set state first and
    *   only from state source...
    * */
    private void setState(Bundle bundle) {
        // A saved bundle wins over the intent, so edits made before recreation survive; with
        // neither, the fields keep their initial values of false, null and 0.0.
        if (bundle != null) {
            pendUseGps = bundle.getBoolean(STATE_USE_GPS);
            pendAdd = bundle.getString(STATE_ADDRESS);
            pendLat = bundle.getDouble(STATE_LAT);
            pendLng = bundle.getDouble(STATE_LNG);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                pendUseGps = intent.getBooleanExtra(EXTRA_FOR_RESULT_USE_GPS, false);
                pendAdd = intent.getStringExtra(EXTRA_FOR_RESULT_ADDRESS);
                pendLat = intent.getDoubleExtra(EXTRA_FOR_RESULT_LAT, 0.0d);
                pendLng = intent.getDoubleExtra(EXTRA_FOR_RESULT_LNG, 0.0d);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before refreshUI below, which reads pendUseGps to set the switch and the label
        // colours.
        setState(savedInstanceState);
        
        setContentView(R.layout.route_place_picker);

        configToolBar();

        btnDynamic = (LinearLayout) findViewById(R.id.btnDynamic);
        btnDynamic.setOnClickListener(this);

        chkUseGPS = (Switch) findViewById(R.id.chkIsHard);
        // The listener is attached before refreshUI, so setChecked there may call back into
        // onCheckedChanged, which only reassigns the same value.
        chkUseGPS.setOnCheckedChangeListener(this);

        btnChooseByAddress = (LinearLayout) findViewById(R.id.btnChooseByAddress);
        btnChooseByAddress.setOnClickListener(this);
        btnChooseOnMap = (LinearLayout) findViewById(R.id.btnChooseOnMap);
        btnChooseOnMap.setOnClickListener(this);

        lblChooseByAddress = (TextView) findViewById(R.id.lblChooseByAddress);
        lblChooseOnMap = (TextView) findViewById(R.id.lblChooseOnMap);

        refreshUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        //kill keyboard
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager =
                    (InputMethodManager) this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    //endregion setup and init

    private void configToolBar() {
        /*
        * Widget - toolbar
        * */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A failure to install the toolbar as the action bar is swallowed, and the null check
        // below then skips the up button and its icon.
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable t) {
        }

        /*
        * Add toolbar back button
        * */
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
            // The up button shows the delete drawable, because pressing it discards the pending
            // choice.
            toolbar.setNavigationIcon(R.drawable.delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retrn = true;
        switch (item.getItemId()) {
            // Cancel and the up button both finish without setResult, so the caller sees
            // RESULT_CANCELED; only menuDone returns the pending values.
            case R.id.menuCancel:
                closeOut(false);
                break;
            case R.id.menuDone:
                closeOut(true);
                break;
            case android.R.id.home:
                finish();
                break;

            default:
                retrn = super.onOptionsItemSelected(item);
                break;
        }

        return retrn;
    }

    @Override
    public void onClick(View v) {
        // The toggle row flips GPS use. The address and map rows do nothing while GPS is on, which
        // matches their grayed labels in refreshUI.
        if (v == btnDynamic) {
            pendUseGps = !pendUseGps;
            refreshUI();
        }

        if (v == btnChooseByAddress) {
            if (!pendUseGps) {
                showAddressPicker();
            }
        }

        if (v == btnChooseOnMap) {
            if (!pendUseGps) {
                showPointPicker();
            }
        }
    }

    private void refreshUI() {
        int graySmoky = RwApp.current.getResources().getColor(R.color.gray6);
        int textSecondary = RwApp.current.getResources().getColor(R.color.textSecondary);

        // Gray labels mark the address and map rows as unavailable while GPS is chosen.
        if (pendUseGps) {
            lblChooseByAddress.setTextColor(graySmoky);
            lblChooseOnMap.setTextColor(graySmoky);
        } else {
            lblChooseByAddress.setTextColor(textSecondary);
            lblChooseOnMap.setTextColor(textSecondary);
        }

        // CompoundButton.setChecked only calls the listener when the state changes, so the round
        // trip ends: a toggle to true calls setChecked(true), the listener reassigns true and
        // calls refreshUI, and that second setChecked(true) changes nothing.
        chkUseGPS.setChecked(pendUseGps);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        // The keys mirror those read by setState when the activity is recreated.
        outState.putBoolean(STATE_USE_GPS, pendUseGps);
        outState.putString(STATE_ADDRESS, pendAdd);
        outState.putDouble(STATE_LAT, pendLat);
        outState.putDouble(STATE_LNG, pendLng);

        super.onSaveInstanceState(outState);
    }

    void closeOut(Boolean save) {
        if (save) {
            finishWithResult(RESULT_OK);
        } else {
            finish();
        }
    }

    /**
     * All four values are returned whatever the GPS choice; with pendUseGps true, the address and
     * coordinates are whatever was pending, possibly null and 0.0.
     */
    void finishWithResult(int resCode) {
        Bundle conData = new Bundle();
        conData.putBoolean(EXTRA_FOR_RESULT_USE_GPS, pendUseGps);
        conData.putString(EXTRA_FOR_RESULT_ADDRESS, pendAdd);
        conData.putDouble(EXTRA_FOR_RESULT_LAT, pendLat);
        conData.putDouble(EXTRA_FOR_RESULT_LNG, pendLng);

        Intent intent = new Intent();
        intent.putExtras(conData);

        setResult(resCode, intent);
        finish();
    }

    //region pickers
    void showAddressPicker() {
        RwSearchScreen.show(this, RwConstants.RwSearchTypes.StartPoint);
    }

    void showPointPicker() {
        RwLocationPicker.show(this, pendLat, pendLng);
    }
    //endregion pickers

    //region Picker callbacks
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //address search
        if (requestCode == 10007) {
            // A search result replaces the address and coordinates, switches GPS off and returns
            // straight away with RESULT_OK; a missing prediction leaves the screen open.
            if (resultCode == RESULT_OK) {
                // Get the geo result from the search screen.
                RwGeoResult prediction = data.getParcelableExtra(RwSearchScreen.EXTRA_FOR_RESULT_PREDICTION);
                if (prediction != null) {
                    pendAdd = prediction.address;
                    pendLat = prediction.lat;
                    pendLng = prediction.lng;
                    pendUseGps = false;
                    refreshUI();
                    closeOut(true);
                }
            }
        }

        //map picker
        if (requestCode == 10019) {
            if (resultCode == RESULT_OK) {
                // Get the point from the map picker.
                double lat = data.getDoubleExtra("pendLat", 0.0d);
                double lng = data.getDoubleExtra("pendLng", 0.0d);

                if (lat != 0.0d && lng != 0.0d) {
                    // The address for a map point is the coordinate text from
                    // RwTextUtils.formatCoords4, not a looked-up address.
                    pendAdd = RwTextUtils.formatCoords4(lat, lng);
                    pendLat = lat;
                    pendLng = lng;
                    pendUseGps = false;
                    refreshUI();
                    closeOut(true);
                }
            }
        }
    }
    //endregion Picker callbacks

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads the switch instead of isChecked; both hold the same value inside this callback.
        if (buttonView == chkUseGPS) {
            pendUseGps = chkUseGPS.isChecked();
            refreshUI();
        }
    }
}
