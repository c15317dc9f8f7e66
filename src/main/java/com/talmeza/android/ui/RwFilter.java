/*
 * Shows a summary of the stop and site filters for the active route and opens the screens that
 * edit each one. onResume starts RwLoadTask, which fetches the filtered pins off the UI thread
 * into _itemsAll and then redraws. refreshUI reads the filter flags from RwPrefUtils and counts
 * the pins of each type in _itemsAll. Returning from the stop or site filter screen triggers
 * onResume again, so the counts are reloaded after each edit. The screen closes at once if no
 * route is active.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.utils.RwPrefUtils;

import java.util.List;
import java.util.Objects;

public class RwFilter extends AppCompatActivity implements View.OnClickListener {
public static final String TAG = "RwFilter";
Toolbar toolbar = null;
TextView lblStopFilter;
TextView lblSiteFilter;
ImageView imgStopFilter;
ImageView imgSiteFilter;
LinearLayout btnStopFilter;
LinearLayout btnSiteFilter;
Button btnClearFilter;
RwRoute _route;
/**
 * Written by RwLoadTask in the background and read on the UI thread by the count methods; it is
 * null until the first load finishes, which makes both counts 0.
 */
List<RwPin> _itemsAll;
Handler _handler = new Handler();

/**
 * Counts pins whose type is Stop, so a list of two stops and three sites gives 2; getSiteCounts
 * does the same for Site and would give 3.
 */
int getStopCounts() {
    int stops = 0;
    if (!Objects.isNull(_itemsAll)) {
        for (RwPin pin : _itemsAll) {
            if (pin.pinType != RwPin.RwPinTypes.Stop) continue;
            stops++;
        }
    }
    return stops;
}

int getSiteCounts() {
    int sites = 0;
    if (!Objects.isNull(_itemsAll)) {
        for (RwPin pin : _itemsAll) {
            if (pin.pinType != RwPin.RwPinTypes.Site) continue;
            sites++;
        }
    }
    return sites;
}

private void configToolbar() {
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    // A failure to install the toolbar is swallowed, and the ActionBar null check below then skips
    // the up-button setup.
    try {
        setSupportActionBar(toolbar);
    } catch (Throwable tt) {

    }

    ActionBar ab = getSupportActionBar();
    if (!Objects.isNull(ab)) {
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }
}

private void refreshUI() {
    refreshStops();
    refreshSites();
}

private void refreshSites() {

    if (RwPrefUtils.isSiteFiltered()) {
        int sites = getSiteCounts();

        // The label is the count string followed by the number, so three matching sites show that
        // string with "3" appended; with the site filter off the label is emptied and the icon
        // removed.
        lblSiteFilter.setText("" + getText(R.string.txtCount) + sites);
        imgSiteFilter.setVisibility(View.VISIBLE);
    } else {
        lblSiteFilter.setText("");
        imgSiteFilter.setVisibility(View.GONE);

    }
}

private void refreshStops() {

    if (RwPrefUtils.isStopFiltered()) {
        int stops = getStopCounts();

        lblStopFilter.setText("" + getText(R.string.txtCount) + stops);
        imgStopFilter.setVisibility(View.VISIBLE);
    } else {
        lblStopFilter.setText("");
        imgStopFilter.setVisibility(View.GONE);
    }
}

@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
// Workaround for Android bug 19917
savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
super.onSaveInstanceState(savedInstanceState);
}

/**
 * Starts this screen for a result with request code 10008.
 */
public static void show(Activity context) {
Intent intent = new Intent(context, RwFilter.class);
context.startActivityForResult(intent, 10008);
}

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    _route = RwApp.model.activeRoute;
    // The counts and the sub-screens depend on an active route, so without one the activity
    // finishes before inflating its layout.
    if (Objects.isNull(_route)) {
        finish();
        return;
    }
    setContentView(R.layout.filter);
    configToolbar();
    lblSiteFilter = (TextView) findViewById(R.id.lblSiteFilter);
    lblStopFilter = (TextView) findViewById(R.id.lblStopFilter);
    imgSiteFilter = (ImageView) findViewById(R.id.imgSiteFilter);
    imgStopFilter = (ImageView) findViewById(R.id.imgStopFilter);

    btnStopFilter = (LinearLayout) findViewById(R.id.btnStopFilter);
    btnStopFilter.setOnClickListener(this);

    btnSiteFilter = (LinearLayout) findViewById(R.id.btnSiteFilter);
    btnSiteFilter.setOnClickListener(this);

    btnClearFilter = (Button) findViewById(R.id.btnClearFilter);
    btnClearFilter.setOnClickListener(this);
}

@Override
public void onPause() {
    super.onPause();
    // Hide the keyboard if a view has focus
    View view = this.getCurrentFocus();
    if (!Objects.isNull(view)) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

@Override
public void onResume() {
    super.onResume();
    // A new load task runs on each resume; refreshUI right after it draws with whatever _itemsAll
    // already holds until onPostExecute redraws with the fresh list.
    RwLoadTask task = new RwLoadTask();
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    refreshUI();
}

@Override
public void onClick(View v) {
    if (v == btnSiteFilter) {
        RwFilterSite.show(this);
    }
	
	if (v == btnStopFilter) {
		RwFilterStop.show(this);
    }

    // Clears both the stop and the site filters, then redraws so the labels and icons reflect that
    // at once.
    if (v == btnClearFilter) {
        RwPrefUtils.clearFilters();
        refreshUI();
    }
	
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
        finish();
        return true;
    }
    else {
        return super.onOptionsItemSelected(item);
    }
}

private class RwLoadTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... voids) {
        _itemsAll = RwPlanner.getFilteredPins();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the UI thread, which is why the view updates can happen here.
        refreshUI();
    }
}
}
