/*
 * Lets the user edit one site passed in the launching intent. Text fields write straight into that
 * site object as the user types, while service time and base color wait in pending fields.
 * refreshUI copies the site and pending values into the views and ends in validate, which marks
 * the name and address fields and shows the save item only for a named site with non-zero
 * coordinates. The save item runs saveSite and finishes; the up button finishes without saving.
 * The pending values survive recreation through the saved instance state.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.ui.pickers.RwColorPicker;
import com.talmeza.android.ui.pickers.RwServiceTimePicker;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwImgUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * Edit a Site's name, address, contact info, service time and color
 */
public class RwSiteEdit extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Used both as the log tag and as the marker that show stores in RwApp.current.targetActivity.
     */
    static final String TAG                     = "RwSiteEdit";
    /**
     * Bundle keys for the two pending values, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_PENDING_TIME = "pendingSvcTime";
    private static final String STATE_PENDING_COLOR = "pendingBaseColor";

    private static final String EXTRA_SITE = "site";

    /**
     * Site unparcelled from the launch intent; the text watchers edit it in place and saveSite
     * persists it.
     */
    RwSite       _site;
    /**
     * Service time in minutes chosen in the picker; it reaches the site only in saveSite.
     */
    int          _pendingSvcTime;    // may be inherited (see RwConstants.isSvcTimeInherited)
    /**
     * Base color as an int; refreshUI draws it into imgColor and saveSite compares it with
     * getBaseColor.
     */
    int          _pendingBaseColor;

    EditText _txtName;
    EditText _txtAddress;
    EditText _txtPhone;
    EditText _txtNote;
    EditText _txtEmail;
    LinearLayout btnSvcTime;
    ImageView     imgSvcLevel;
    LinearLayout  rowColorEdit;
    TextView      _txtSvcTime;
    ImageView     imgColor;
    /**
     * Save item, null until onCreateOptionsMenu runs, which is why validate checks it before
     * changing its visibility.
     */
    MenuItem _menuOkay;

    /** Toolbar (Action Bar for Lollipop+ ) */
    Toolbar toolbar = null;

    //--------------------------------------------
    // Activity Support Methods

    private void configureActionBar()
    {
        // The try covers only setSupportActionBar; if that throws, getSupportActionBar can return
        // null and the setup below is skipped.
        this.toolbar = findViewById(R.id.toolbar);
        try
        {
            setSupportActionBar( this.toolbar );
        }
        catch (Throwable t)
        {
            // ignored; the activity works without a support action bar
        }
        ActionBar ab = getSupportActionBar(); if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            // The up button shows the delete drawable; pressing it finishes without writing the
            // pending service time or color.
            this.toolbar.setNavigationIcon(R.drawable.delete);
            ab.setTitle(getString(R.string.txtSiteEdit));
        }
    }

    /**
     * Only the up button calls this, always with home false, so it just finishes.
     */
    private void processExit( boolean home )
    {
        closeOrGoHome(home);
    }

    /**
     * Starts the editor with request code 6, so the parent's onActivityResult gets the result; the
     * site travels as a parcelable extra.
     */
    public static void show(Activity parent, RwSite loc)
    {
        // remember the target activity
        RwApp.current.targetActivity = TAG;

        Intent intx = new Intent( parent, RwSiteEdit.class );
        intx.putExtra( EXTRA_SITE, loc );
        parent.startActivityForResult( intx, 6 );
    }

    private boolean validate()
    {
        // If an exception is thrown before isOkay is assigned, the method reports the site as
        // invalid.
        boolean isOkay = false;
        try
        {
            boolean okName = ( _site != null &&
                               _site._name != null &&
                               _site._name.length() >= 1 );
            // Zero counts as unset, so a site at latitude 0 fails here even when its longitude is
            // non-zero.
            boolean okAddr = _site != null && _site._latitude != 0 && _site._longitude != 0;

            isOkay = okName && okAddr;
            try
            {
                if ( okName ) _txtName.setError( null );
                else          _txtName.setError( RwApp.current.getString( R.string.txtRequired ) );

                if ( okAddr ) _txtAddress.setError( null );
                else          _txtAddress.setError( RwApp.current.getString( R.string.txtRequired ) );

                // Hiding the save item while the site is invalid means saveSite can only run for a
                // named site with coordinates.
                if ( _menuOkay != null ) _menuOkay.setVisible( isOkay );
            }
            catch ( Exception ex ) { RwLog.log( TAG, "validate", ex, 0 ); }
        }
        catch ( Exception ex )
        {
            RwLog.log( TAG, "validate", ex, 0 );
        }

        return ( isOkay );
    }

    void closeOrGoHome( boolean goHome )
    {
        if ( goHome ) RwHome.goHome( this );
        else          finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with RESULT_OK is handled; its extras carry coordinates and the id
        // of the site they belong to.
        if ( requestCode == 1
          && resultCode == RESULT_OK )
        {
            // apply the picked coordinates if they belong to this site
            double lat = data.getDoubleExtra( "Latitude", 0 );
            double lon = data.getDoubleExtra( "Longitude", 0 );
            String siteId  = data.getStringExtra( "LocationId" );
            UUID   siteUid = RwTextUtils.asUUID( siteId );

            // Coordinates for any other site are dropped. No refresh runs here, so validate sees
            // the new coordinates only at the next refreshUI or name edit.
            if ( siteUid.equals( _site._siteId ) )
            {
                _site._latitude  = lat;
                _site._longitude = lon;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            super.onBackPressed();
        }
        catch ( Exception ex )
        {
            RwLog.log( TAG, "onBackPressed", ex, 1 );
        }
    }

    @Override
    public void onClick(View v)
    {
        if ( v == btnSvcTime )
        {
            // The inherit choice is offered only while the pending time isn't already inherited,
            // and the app-wide time is passed along with the current selection.
            boolean allowInherit = !RwConstants.isSvcTimeInherited(_pendingSvcTime);
            int     selection    = _pendingSvcTime;
            int     appSvcTime   = RwPrefUtils.getAppSvcTime();

            RwServiceTimePicker.show(RwSiteEdit.this, allowInherit, selection, appSvcTime,
                new RwServiceTimePicker.OnComplete()
                {
                    @Override
                    public void onComplete( RwServiceTimePicker picker, boolean confirmed )
                    {
                        // A cancelled picker leaves the pending time unchanged; a confirmed one
                        // changes only the pending value, not the site.
                        if ( confirmed )
                        {
                            _pendingSvcTime = picker._svcTime;
                            refreshUI();
                        }
                    }
                } );
        }

        // This is a separate check rather than an else, but a view matches only one of the two
        // branches.
        if ( v == rowColorEdit  ) showColorPicker();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.site_edit );

        // Get values from extras
        Intent intx = getIntent();
        // May be null; then refreshUI is skipped, the fields stay empty and validate, run from
        // onCreateOptionsMenu, hides the save item.
        _site = intx.getParcelableExtra( EXTRA_SITE );

        if ( savedInstanceState != null )
        {
            // restore settings from a previous instance
            _pendingSvcTime = savedInstanceState.getInt( STATE_PENDING_TIME );
            _pendingBaseColor = savedInstanceState.getInt( STATE_PENDING_COLOR );
        }

        _txtName = findViewById( R.id.txtName );
        // Each watcher finds its field by view id and copies the new text into the matching site
        // field.
        _txtName.addTextChangedListener( new GenericTextWatcher( _txtName ) );

        _txtAddress = findViewById( R.id.txtAddress );
        _txtAddress.addTextChangedListener( new GenericTextWatcher( _txtAddress ) );

        _txtPhone = findViewById( R.id.txtPhone );
        _txtPhone.addTextChangedListener( new GenericTextWatcher( _txtPhone ) );

        _txtEmail = findViewById( R.id.txtEmail );
        _txtEmail.addTextChangedListener( new GenericTextWatcher( _txtEmail ) );

        _txtNote = findViewById( R.id.txtNote );
        _txtNote.addTextChangedListener( new GenericTextWatcher( _txtNote ) );

        btnSvcTime = findViewById( R.id.btnSvcTime ); btnSvcTime.setOnClickListener( this );
        imgSvcLevel = findViewById( R.id.imgSvcLevel );

        rowColorEdit = findViewById( R.id.rowColorEdit );   rowColorEdit.setOnClickListener( this );
        imgColor     = findViewById( R.id.imgColor );
        _txtSvcTime  = findViewById( R.id.txtSvcTime );

        // Runs before refreshUI, but the menu is not inflated yet, so the validate call inside
        // refreshUI leaves the save item alone.
        configureActionBar();

        if ( _site != null )
        {
            // The site's stored values are used only on a fresh start; a restored instance keeps
            // its pending values.
            if ( savedInstanceState == null )
            {
                _pendingSvcTime  = _site.getSvcTime();
                _pendingBaseColor = _site.getBaseColor();
            }
            refreshUI();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save, menu);
        _menuOkay = menu.findItem( R.id.menuOkay );
        // Runs again now that the save item exists, to set its first visibility.
        validate();
        return true;
    }

    /**
     * Handle main Activity menu
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int itemId = item.getItemId();
        if      ( itemId == android.R.id.home ) processExit(false);
        else if ( itemId == R.id.menuOkay )
        {
            // Saves, then finishes without calling setResult, so the parent gets the default
            // canceled result.
            saveSite();
            finish();
        }
        else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Hides the soft keyboard for the focused field when the activity leaves the foreground.
        View view = getCurrentFocus();
        if ( view != null )
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Save the state information for this activity.
     */
    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        String key   = "WORKAROUND_FOR_BUG_" + "19917" + "_KEY";
        String value = "WORKAROUND_FOR_BUG_" + "19917" + "_VALUE";
        outState.putString( key, value );  // bug 19917 workaround

        // Only the pending values are stored, because the site itself is reread from the launch
        // intent when the activity is recreated.
        outState.putInt( STATE_PENDING_TIME, _pendingSvcTime );
        outState.putInt( STATE_PENDING_COLOR, _pendingBaseColor );

        super.onSaveInstanceState( outState );
    }

    public void refreshUI()
    {
        if ( _site != null )
        {
            // Each setText fires the matching text watcher, which writes the same value back into
            // the site; the name watcher also calls validate.
            _txtName.setText( _site._name );
            _txtAddress.setText( _site._address );
            _txtNote.setText( _site._note );
            _txtPhone.setText( _site._phone );
            _txtEmail.setText( _site._email );

            // The service-level icon comes from the pending time, and a resource id of 0 hides it.
            RwConstants.RwDataScopes scope = _site.getEffSvcScope(_pendingSvcTime);
            int resId = RwAppUtils.getScopeImgId(scope);
            if ( resId == 0 ) imgSvcLevel.setVisibility(View.GONE);
            else
            {
                imgSvcLevel.setVisibility(View.VISIBLE);
                imgSvcLevel.setImageResource(resId);
            }

            int minutes = _pendingSvcTime;
            // An inherited time is shown as the app-wide time; with the app setting at 15, an
            // inherited site shows 15 minutes.
            if ( RwConstants.isSvcTimeInherited(minutes) ) minutes = RwPrefUtils.getAppSvcTime();
            String fmtSt = String.format(Locale.getDefault(), RwApp.current.getString( R.string.stop_service_time_d_mins ), minutes);
            _txtSvcTime.setText(fmtSt);

            String addr = _site._address;
            // With an empty address but a non-zero latitude the field shows the coordinates, and
            // the address watcher then stores that coordinate text as the site's address.
            if ( (addr == null || addr.isEmpty()) && _site._latitude != 0 )
            {
                // if no address, show the coordinates
                String coords = RwTextUtils.formatCoordsNoFiller( _site._latitude, _site._longitude );
                _txtAddress.setText(coords);
            }

            // set the color
            Bitmap bmp = RwPin.getBmpSite(_pendingBaseColor, true, false);
            imgColor.setImageBitmap(bmp);
        }
        // Runs even with no site, so the error marks and the save item stay current.
        validate();
    }

    public void saveSite()
    {
        if ( _site != null )
        {
            RwRoute curRoute = RwApp.model.activeRoute;

            // update the service time
            _site.setSvcTime(_pendingSvcTime);

            // update the base color
            int baseColor = _site.getBaseColor();
            // The color is written only when it differs from the site's current one, and it is
            // stored as a hex string.
            if ( _pendingBaseColor != baseColor ) _site._baseColor = RwImgUtils.getColorHex( _pendingBaseColor );

            // Stores the edited site locally with a transaction that notifies and syncs.
            _site.updateLocal( RwTxn.getTxnNotifyAndSync() );
        }
    }

    void showColorPicker()
    {
        // A result is applied only when the base color changed; it then sets the pending color and
        // redraws.
        RwColorPicker.show(this, 0, new RwColorPicker.OnColorSelectedListener()
        {
            @Override
            public void onColorSelected( boolean baseChanged, int baseColor )
            {
                if ( baseChanged )
                {
                    _pendingBaseColor = baseColor;
                    refreshUI();
                }
            }
        });
    }

    //--------------------------------------------
    // Inner Classes

    private class GenericTextWatcher implements TextWatcher
    {
        /**
         * The field this watcher serves; its id decides which site field gets the text.
         */
        private View view;
        private GenericTextWatcher( View view )
        {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        public void afterTextChanged(Editable s)
        {
            // Each edit replaces the site field with the whole text. Only a name edit runs
            // validate, because the address check uses coordinates, not text.
            String newVal = s.toString();
            switch( view.getId() )
            {
                case R.id.txtName:
                    if ( RwSiteEdit.this != null && _site != null )
                    {
                        _site._name = newVal; validate();
                    }
                    break;
                case R.id.txtAddress:
                    if ( RwSiteEdit.this != null && _site != null )
                    {
                        _site._address = newVal;
                    }
                    break;
                case R.id.txtPhone:
                    if ( RwSiteEdit.this != null && _site != null )
                    {
                        _site._phone  = newVal;
                    }
                    break;
                case R.id.txtEmail:
                    if ( RwSiteEdit.this != null && _site != null )
                    {
                        _site._email = newVal;
                    }
                    break;
                case R.id.txtNote:
                    if ( RwSiteEdit.this != null && _site != null )
                    {
                        _site._note  = newVal;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
