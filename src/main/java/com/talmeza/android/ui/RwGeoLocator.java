/*
 * Lets the user pick a point on a map and hands its coordinates back to the caller. The starting
 * point comes from the device's last location, replaced by any coordinates the caller passes; a
 * background task loads the map. The camera callback shows the target's coordinates in a label,
 * and the complete button sends the camera target through the support-library e.a call and as the
 * activity result before finishing.
 */
package com.talmeza.android.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.talmeza.android.AccountActions;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.CoordinateFormat;
import com.talmeza.android.arch.ErrorLogger;

import java.util.UUID;

/**
 * Lets the user pick a geographic location on a map.
 *
 */

public class RwGeoLocator extends Activity
        implements View.OnClickListener, com.google.android.gms.maps.i
{

    RwGeoLocator screen;
    ActionBar actionBar;

    // Members
    com.google.android.gms.maps.c map;
    MapFragment mapFragment;
    Location lastLocation;
    String name;
    UUID locationId;
    Button completeButton;
    TextView coordsLabel;
    /**
     * Seeded from the last known location or 0, then replaced by the intent's extras; the value 0
     * is treated as unknown in showMap and formatCoords.
     */
    double latitude, longitude;

    public static void launch(Activity invoker, UUID locationId, String name, double latitude, double longitude)
    {
        Intent intent = new Intent(invoker, RwGeoLocator.class);
        intent.putExtra("LocationId", locationId.toString());
        intent.putExtra("Name", name);
        intent.putExtra("Latitude", latitude);
        intent.putExtra("Longitude", longitude);
        // Started for a result with request code 1, so the caller gets the intent built in onClick
        // back in onActivityResult.
        invoker.startActivityForResult(intent, 1);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Save Screen
        screen = this;

        // Action Bar
        actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Intent intent = getIntent();
        lastLocation = RwApp.instance.getLastLocation();

		/*
		 * If the caller specified the coordinates, then use the caller input.
		 * Otherwise use the device's last known location.
		 */
        latitude = (lastLocation != null) ? lastLocation.getLatitude() : 0.;
        longitude = (lastLocation != null) ? lastLocation.getLongitude() : 0.;
        // launch always sets both extras, so when started through it the caller's values override
        // the device location.
        latitude = intent.getDoubleExtra("Latitude", latitude);
        longitude = intent.getDoubleExtra("Longitude", longitude);

        name = intent.getStringExtra("Name");
        locationId = CoordinateFormat.toUuid(intent.getStringExtra("LocationId"));

        setContentView(R.layout.geolocator);

        completeButton = (Button) this.findViewById(R.id.btnLocatorComplete);
        completeButton.setOnClickListener(this);
        coordsLabel = (TextView) this.findViewById(R.id.lblCoords);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapfrag);

        // Load the map through a background task
        (new GeoLocatorMapTask(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onPause()
    {
        try
        {
            super.onPause();

        }
        catch (Exception ex)
        {
            ErrorLogger.log("RwGeoLocator", "onPause", ex, 0);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        RwApp.instance.setActiveScreen("RwGeoLocator", screen);
    }

    /*
     * Load the Map component.
     */
    void showMap()
    {
        // Falls back to the fixed title when no name was passed.
        String mapTitle = (name != null) ? name : "GeoLocator";
        actionBar.setTitle(mapTitle);

        // Obtain the MapFragment and get a Google Map.
        map = mapFragment.b();
        // When map is null the unavailable dialog is shown, and the complete button later returns
        // no coordinates.
        if (map != null)
        {
            map.d().a(false);
            map.a(1);
            map.a(this);

            map.b(true);

            // Update the map with the user's current location.
            Location location = RwApp.instance.getLastLocation();
            // The device's last location is applied first with 12f; known coordinates, when
            // present, then follow with 14f.
            if (location != null)
            {
                com.google.android.gms.maps.a_2 coords = com.google.android.gms.maps.b.a(
                        new LatLng(
                                location.getLatitude(),
                                location.getLongitude()), 12f);
                map.a(coords);
            }

            // If coordinates are known, also move the map to them.
            if (latitude != 0. && longitude != 0.)
            {
                LatLng coords = new LatLng(latitude, longitude);
                com.google.android.gms.maps.a_2 movement = com.google.android.gms.maps.b.a(coords, 14f);
                map.b(movement);
            }
        }
        else
        {
            AccountActions.showMapUnavailable((Context) screen, (DialogInterface.OnClickListener) null, "RwGeoLocator");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean wasHandled = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                wasHandled = RwHome.goHome(this);
                break;
            default:
                wasHandled = super.onOptionsItemSelected(item);
                break;
        }

        return wasHandled;
    }

    @Override
    public void onClick(View view)
    {
        if (view == completeButton)
        {
            // Return the new coordinates to the invoker.

            if (map != null)
            {
                // The returned point is the camera target at the moment of the tap, not the
                // coordinates passed in.
                CameraPosition coordinates = map.b();
                Intent data = new Intent("com.talmeza.android.data.RwConstants.ACTION_GeoLocatorSet");
                data.putExtra("LocationId", locationId.toString());
                data.putExtra("Latitude", coordinates.target.latitude);
                data.putExtra("Longitude", coordinates.target.longitude);
                android.support.v4.a.e.a(screen).a(data);
                // When map is null no result is set, so the caller receives RESULT_CANCELED and no
                // data.
                setResult(RESULT_OK, data);
            }
            this.finish();
        }
    }

    @Override
    public void a(CameraPosition cameraPosition)
    {
        // Shows the target of the given camera position in coordsLabel.
        String coords = formatCoords(cameraPosition.target.latitude, cameraPosition.target.longitude);
        coordsLabel.setText(coords);
    }

    private String formatCoords(double latitude, double longitude)
    {
        // Either coordinate being 0 yields the unknown-location text; for example (51.5, 0.0)
        // shows it, while (51.5, 0.1) is formatted.
        String coordinates = (latitude != 0. && longitude != 0.)
                ? CoordinateFormat.formatCoordinates(latitude, longitude)
                : getString(R.string.geoLocationUnknown);
        return coordinates;
    }

    @Override
    public void onStart() {
        super.onStart();
        com.google.a.a.a.p.a((Context) this).a(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Makes the b call on the same p.a(this) result that onStart calls a on.
        com.google.a.a.a.p.a((Context) this).b(this);
    }
}
