/*
 * Runs the location permission step of onboarding. shouldDisplay tells the caller whether the step
 * is needed at all. The view's body text depends on whether the app is in driver mode. Each button
 * publishes a tracking event and then passes the user's choice to the shared RwOnboard.current
 * host.
 */
package com.talmeza.android.ui.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solviren.android.common.tracking.EventPublicationService;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.geo.RwLocationService;

public class RwOnboard4Gps extends Fragment implements View.OnClickListener {

    private LinearLayout btnAllowGps;
    private LinearLayout btnSkipGps;
    private TextView mBodyText;

    /**
     * Returns true when GPS is either off or not authorized; for example, GPS on but not
     * authorized still returns true.
     */
    public static boolean shouldDisplay() {
        return !RwLocationService.isGpsEnabled()
                || !RwLocationService.isGpsAuthorized();
    }

    // <editor-fold desc="fragment events">
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ob4_gps, container, false);

        btnAllowGps = v.findViewById(R.id.btnAllowGps);
        btnAllowGps.setOnClickListener(this);
        btnSkipGps = v.findViewById(R.id.btnSkipGps);
        btnSkipGps.setOnClickListener(this);

        mBodyText = v.findViewById(R.id.locPermissionBody);
        // Picks the body text once, when the view is created, based on RwApp.current.isDriver().
        mBodyText.setText(RwApp.current.isDriver()
                ? R.string.txtPermGpsBodyFlexDriver
                : R.string.txtPermGpsBodyBasicOrProOrFlex);
        return v;
    }

    // </editor-fold>

    // <editor-fold desc="helpers">

    public void onDisplay() {
        // Delegates to refreshView, which has nothing to update.
        refreshView();
    }

    public void refreshView() {
    }

    @Override
    public void onClick(View v) {
        // Publishes the event before calling the host, so the choice is tracked even if the host
        // then moves to another step.
        if (v == btnSkipGps) {
            EventPublicationService.publish(RwEventData.RwEventAction.ONBOARDING_GPS_SKIP_CLICKED);
            RwOnboard.current.onSkipGpsSelected();
        }

        if (v == btnAllowGps) {
            EventPublicationService.publish(RwEventData.RwEventAction.ONBOARDING_GPS_ALLOW_CLICKED);
            RwOnboard.current.onAllowGpsSelected();
        }
    }

    // </editor-fold>


}
