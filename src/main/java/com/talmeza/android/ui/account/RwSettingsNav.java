/*
 * Previews how a destination will be handed to an external navigation app and lets the user change
 * the related preferences first. show() keeps the caller's callback in a static field and passes
 * the coordinates, name and address as extras. onCreate reads these back, preferring saved state
 * after recreation. refreshUI redraws every row from the stored navigation preferences: in
 * onResume, and again whenever a picker completes. Navigate publishes a tracking event and
 * launches through RwNavUtils, forwarding the result to the callback. The callback is cleared only
 * when the activity is finishing.
 */
package com.talmeza.android.ui.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.common.tracking.TrackingEvent;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.pickers.RwNavAppPicker;
import com.talmeza.android.ui.pickers.RwNavGmoPicker;
import com.talmeza.android.ui.pickers.RwNavLabelPicker;
import com.talmeza.android.ui.pickers.RwNavTargetPicker;
import com.talmeza.android.utils.RwNavUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.util.Locale;

public class RwSettingsNav extends AppCompatActivity implements View.OnClickListener
{
    public static final String TAG = "RwSettingsNav";

    /**
     * The extra keys and state keys use the same strings, but they live in separate bundles, so
     * they never clash.
     */
    private static final String EXTRA_LAT = "lat";
    private static final String EXTRA_LNG = "lng";
    private static final String EXTRA_DISPLAY_NAME = "dispName";
    private static final String EXTRA_ADDRESS = "address";

    private static final String STATE_LAT = "lat";
    private static final String STATE_LNG = "lng";
    private static final String STATE_DISPLAY_NAME = "dispName";
    private static final String STATE_ADDRESS = "address";

    /**
     * Static, so the callback outlives a recreated instance. A second show() replaces the earlier
     * callback, so only the latest caller is told the result.
     */
    static RwPromise _promise = null;


    /**
     * location is dereferenced at once, so it must not be null.
     */
    public static void show(Activity activity, Location location, String dispName, String address, RwPromise callback)
    {
        _promise = callback;
        Intent i = new Intent(activity, RwSettingsNav.class);
        i.putExtra(EXTRA_LAT, location.getLatitude());
        i.putExtra(EXTRA_LNG, location.getLongitude());
        i.putExtra(EXTRA_DISPLAY_NAME, dispName);
        i.putExtra(EXTRA_ADDRESS, address);
        activity.startActivity(i);
    }


    double _lat;
    double _lng;
    String _dispName;
    String _address;

    Handler _handler = new Handler();

    TextView lblNavAppTitle;
    LinearLayout btnNavApp;

    TextView lblNavTargetTitle;
    LinearLayout btnNavTarget;

    TextView lblNavLabelTitle;
    LinearLayout btnNavLabel;

    TextView lblGmoTitle;
    LinearLayout btnGMO;

    TextView lblLocTitle;
    TextView lblLocDesc;

    CheckBox optDisableNavSettings;

    LinearLayout buttonbar;
    LinearLayout btnNavigate;

    Toolbar toolbar = null;
    
    /**
     * Shows a dialog with the show-again message whose only button, OK, has no listener and just
     * dismisses it.
     */
    private void showEnableBox()
    {
        String title = RwApp.current.getString(R.string.txtNavSettings);
        String text = RwApp.current.getString(R.string.txtShowAgain);

        AlertDialog.Builder mBuilder = RwApp.getSimpleDialogBuilder(this, "");
        mBuilder.setMessage(text);
        mBuilder.setNeutralButton(R.string.txtOK, null);
        Dialog mDialog = mBuilder.create();
        mDialog.show();
    }


    @Override
    public void onClick(View v)
    {
        // Each picker saves its own choice. Their callbacks ignore ok and always call refreshUI,
        // so a cancelled pick simply redraws the same state.
        if (v == btnNavApp)
        {
            RwNavAppPicker.show(this, new RwNavAppPicker.OnComplete() {
                @Override
                public void onComplete(RwNavAppPicker picker, boolean ok) {
                    refreshUI();
                }
            });
        }

        if (v == btnNavTarget)
        {
            RwNavTargetPicker.show(this, new RwNavTargetPicker.OnComplete() {
                @Override
                public void onComplete(RwNavTargetPicker picker, boolean ok) {
                    refreshUI();
                }
            });
        }

        if (v == btnNavLabel)
        {
            RwNavLabelPicker.show(this, new RwNavLabelPicker.OnComplete() {
                @Override
                public void onComplete(RwNavLabelPicker picker, boolean ok) {
                    refreshUI();
                }
            });
        }

        if (v == btnGMO)
        {
            RwNavGmoPicker.show(this, new RwNavGmoPicker.OnComplete() {
                @Override
                public void onComplete(RwNavGmoPicker picker, boolean ok) {
                    refreshUI();
                }
            });
        }

        if (v == btnNavigate)
        {
            // Records the four navigation preferences as they stand at the moment of the click,
            // before the launch.
            TrackingEvent trackingEvent = new TrackingEvent.Builder(RwEventData.RwEventAction.NAV_SETTINGS_NAVIGATE_CLICKED)
                    .data(RwEventData.RwEventParam.EXTERNAL_NAV_APP, RwPrefUtils.getNavApp())
                    .data(RwEventData.RwEventParam.NAV_TARGET, RwPrefUtils.getNavTarget())
                    .data(RwEventData.RwEventParam.NAV_DEST_LABEL, RwPrefUtils.getNavLabel())
                    .data(RwEventData.RwEventParam.NAV_MAP_MODE, RwPrefUtils.getNavGMOs())
                    .build();
            EventPublicationService.publish(trackingEvent);

            // Only latitude and longitude are set on this location; the provider string is just a
            // label.
            Location location = new Location("TalmeZa");
            location.setLatitude(_lat);
            location.setLongitude(_lng);
            // Finishes only on success. Otherwise the user stays on the preview to change the
            // settings. Each outcome is handed on to the caller's callback, as a launch without
            // the preview reports it.
            RwNavUtils.navigateToInternal(this, location, _dispName, _address, new RwPromise() {
                @Override
                public void onComplete(boolean isSuccess, int retCode)
                {
                    if (_promise != null)
                        _promise.onComplete(isSuccess, retCode);
                    if (isSuccess)
                    {
                        RwSettingsNav.this.finish();
                    }
                }
            });
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        EventPublicationService.publish(RwEventData.RwEventAction.NAV_SETTINGS_PAGE_SHOWN);

        Intent i = this.getIntent();
        if (i != null)
        {
            // Missing extras fall back to 0 for the coordinates and null for the strings.
            _lat = i.getDoubleExtra(EXTRA_LAT, 0);
            _lng = i.getDoubleExtra(EXTRA_LNG, 0);
            _dispName = i.getStringExtra(EXTRA_DISPLAY_NAME);
            _address = i.getStringExtra(EXTRA_ADDRESS);
        }

        // Read after the intent so that, on recreation, the saved values win over the extras.
        if (savedInstanceState != null)
        {
            _lat = savedInstanceState.getDouble(STATE_LAT, 0);
            _lng = savedInstanceState.getDouble(STATE_LNG, 0);
            _dispName = savedInstanceState.getString(STATE_DISPLAY_NAME);
            _address = savedInstanceState.getString(STATE_ADDRESS);
        }

        setContentView(R.layout.nav_preview);

        toolbar = (Toolbar)findViewById(R.id.toolbar);

        try
        {
            // Any error from installing the toolbar is swallowed; the null check below then keeps
            // the up-button setup from crashing.
            setSupportActionBar(toolbar);
        }
        catch (Throwable error)
        {

        }
        
        ActionBar actionBar = getSupportActionBar();
        
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        btnNavApp = (LinearLayout)findViewById(R.id.btnNavApp);
        btnNavApp.setOnClickListener(this);

        lblNavAppTitle = (TextView)findViewById(R.id.lblNavAppTitle);

        btnNavTarget = (LinearLayout)findViewById(R.id.btnNavTarget);
        btnNavTarget.setOnClickListener(this);

        lblNavTargetTitle = (TextView)findViewById(R.id.lblNavTargetTitle);

        btnNavLabel = (LinearLayout)findViewById(R.id.btnNavLabel);
        btnNavLabel.setOnClickListener(this);

        lblNavLabelTitle = (TextView)findViewById(R.id.lblNavLabelTitle);

        btnGMO = (LinearLayout)findViewById(R.id.btnGMO);
        btnGMO.setOnClickListener(this);

        lblGmoTitle = (TextView)findViewById(R.id.lblGmoTitle);

        lblLocTitle = (TextView)findViewById(R.id.lblLocTitle);
        lblLocDesc = (TextView)findViewById(R.id.lblLocDesc);

        optDisableNavSettings = (CheckBox)findViewById(R.id.optDisableNavPreview);

        // The checkbox means "disable preview", so the stored display option is its inverse. The
        // dialog appears only when the box is ticked.
        optDisableNavSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RwPrefUtils.setNavDisplayOptions(!isChecked);
                if (isChecked)
                {
                    showEnableBox();
                }
            }
        });

        buttonbar = (LinearLayout)findViewById(R.id.btnBar);

        btnNavigate = (LinearLayout)findViewById(R.id.btnNavigate);
        btnNavigate.setOnClickListener(this);
    }


    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        // Inflates the help menu; returning true makes the menu show.
        inflater.inflate(R.menu.help, menu);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int i = item.getItemId();

        if (i == android.R.id.home)
        {
            EventPublicationService.publish(RwEventData.RwEventAction.NAV_SETTINGS_EXIT_UP_CLICKED);
            finish();
        }
        else if (i == R.id.menuHelp)
        {
            EventPublicationService.publish(RwEventData.RwEventAction.NAV_SETTINGS_HELP_CLICKED);
            RwCommands.showNavHelp(this);
        }

        return (false);
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The caller's callback is let go when the preview closes, not when it only turns.
        if (isFinishing())
            _promise = null;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        refreshUI();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // NOTE: Bug workaround
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        // Saves the destination so that onCreate can restore it when the activity is recreated,
        // for example after a rotation.
        outState.putDouble(STATE_LAT, _lat);
        outState.putDouble(STATE_LNG, _lng);
        outState.putString(STATE_DISPLAY_NAME, _dispName);
        outState.putString(STATE_ADDRESS, _address);

        super.onSaveInstanceState(outState);
    }


    /**
     * Each flag starts false and is set by the app switch. The default branch matches "generic",
     * so an unknown app shows every row.
     */
    public void refreshUI()
    {
        boolean showGMO = false;
        boolean showAddress = false;
        boolean showDispName = false;
        boolean showText = false;

        String app = RwPrefUtils.getNavApp();
        String navTarget = RwPrefUtils.getNavTarget();

        // The names are crossed. navTargetDesc holds the app picker's text and ends up in
        // lblNavAppTitle. navAppText holds the target picker's text for lblNavTargetTitle, and is
        // later overwritten with the app's display name for lblLocDesc.
        String navTargetDesc = RwNavAppPicker.getText(app);
        String navAppText = RwNavTargetPicker.getText(navTarget);

        boolean isCoord = navTarget.equals("coord");

        switch (app)
        {
            case "generic":
                showAddress = true;
                showDispName = true;
                showText = true;
                break;

            case "gmaps":
                String gmos = RwPrefUtils.getNavGMOs();
                String textGmo = RwNavGmoPicker.getText(gmos);
                lblGmoTitle.setText(textGmo);

                showGMO = true;
                showText = true;

                // For "gmaps" the label row appears only when the map mode is "search" and the
                // target is "coord"; otherwise only the map-mode and target rows show.
                if (gmos.equals("search"))
                {
                    if (isCoord)
                    {
                        showAddress = true;
                        showDispName = true;
                    }
                }

                break;

            case "navigon":
            case "waze":
                showText = true;
                break;

            case "here":
                showAddress = true;
                showDispName = true;
                showText = true;
                break;

            case "sygic":
            case "yandex":
                // Forced to true so these apps always show the location as coordinates, whatever
                // target is stored.
                isCoord = true;
                break;

            default:
                showAddress = true;
                showDispName = true;
                showText = true;
                break;
        }

        // With a coordinate target this shows the formatted lat/lng; otherwise it shows the raw
        // address.
        String locText = (isCoord ? RwTextUtils.formatCoords(_lat, _lng) : _address);

        if (showText)
        {
            lblNavTargetTitle.setText(navAppText);
        }

        if (showAddress || showDispName)
        {
            String ll = RwPrefUtils.getNavLabel();
            String dispText = "";

            // Only "name" and "address" pick a label. Any other value leaves dispText empty, so no
            // suffix is added. For example, "name" with dispName "Depot" turns "12 Main St" into
            // "12 Main St\n(Depot)".
            switch (ll)
            {
                case "name":
                    dispText = _dispName;
                    break;

                case "address":
                    dispText = _address;
                    break;
            }

            if (dispText == null)
            {
                dispText = "";
            }

            if (!dispText.isEmpty())
            {
                locText = locText + "\n" + "(" + dispText + ")";
            }

            String text = RwNavLabelPicker.getText(ll);
            lblNavLabelTitle.setText(text);
        }
        else
        {
            btnNavLabel.setVisibility(View.GONE);
        }

        lblLocTitle.setText(locText);

        // Visibility is set on every refresh, so rows hidden for one app reappear when another app
        // is picked.
        int vis = (showText) ? View.VISIBLE : View.GONE;
        btnNavTarget.setVisibility(vis);

        vis = (showGMO) ? View.VISIBLE : View.GONE;
        btnGMO.setVisibility(vis);

        vis = (showAddress || showDispName) ? View.VISIBLE : View.GONE;
        btnNavLabel.setVisibility(vis);

        switch (app)
        {
            case "gmaps":
                navAppText = RwApp.current.getString(R.string.array_navGoogle);
                break;

            case "waze":
                navAppText = RwApp.current.getString(R.string.array_navWaze);
                break;

            case "here":
                navAppText = RwApp.current.getString(R.string.array_navHere);
                break;

            case "navigon":
                navAppText = RwApp.current.getString(R.string.array_navNavigon);
                break;

            case "sygic":
                navAppText = RwApp.current.getString(R.string.array_navSygic);
                break;

            case "yandex":
                navAppText = RwApp.current.getString(R.string.array_navYandex);
                break;

            // default sits above "generic" so that unknown app values and "generic" both fall
            // through to the same "other" label.
            default:
            case "generic":
                navAppText = RwApp.current.getString(R.string.array_navOther);
                break;
        }

        String s1 = RwApp.current.getString(R.string.navTargetValue);
        // navTargetValue is used as a pattern with one string placeholder for the app name.
        String s2 = String.format(Locale.US, s1, navAppText);
        lblLocDesc.setText(s2);

        lblNavAppTitle.setText(navTargetDesc);
    }
}
