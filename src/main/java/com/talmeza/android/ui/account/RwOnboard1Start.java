/*
 * Shows the first onboarding page: a single Get Started button that publishes a click event,
 * restores the status bar hidden by RwOnboard, and moves the pager to the email page through
 * RwOnboard.current.
 */
package com.talmeza.android.ui.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.solviren.android.common.tracking.EventPublicationService;
import com.talmeza.android.R;
import com.talmeza.android.tracking.RwEventData;

public class RwOnboard1Start extends Fragment implements View.OnClickListener {
    static final String TAG = "RwOnboard1Start";
    LinearLayout btnGetStarted;

    public RwOnboard1Start() {
    }

    @Override
    public void onClick(View v) {
        // Only btnGetStarted has this listener registered, so this check matches that button
        // alone.
        if (v == btnGetStarted) {
            EventPublicationService.publish(RwEventData.RwEventAction.GET_STARTED_CLICKED);
            RwOnboard.current.showStatusBar();
            RwOnboard.current.showEmailFrag();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ob1_start, container, false);
        btnGetStarted = v.findViewById(R.id.btnGetStarted);
        btnGetStarted.setOnClickListener(this);
        return v;
    }

    /**
     * Called by RwOnboard's page listener when page 0 is selected; it delegates to refreshView.
     */
    public void onDisplay() {
        refreshView();
    }

    public void refreshView() {
    }
}
