/*
 * Offers three ways to copy a route: with all its stops, with only its active stops, or with no
 * stops. The route id comes from saved state or the launching intent, and without one the activity
 * finishes at once. On a click the route is looked up by id, the copy is built and stored, it is
 * marked as the route to open, and then it is opened through RwRouteEdit.showNoStack.
 */
package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.ui.RwRouteEdit;

import java.util.UUID;

public class RwRouteCopy extends AppCompatActivity
		implements View.OnClickListener
{
	public static final String TAG = "RwRouteCopy";
	private static final String EXTRA_ROUTE_ID = "routeId"; // intent extra
	private static final String STATE_ROUTE_ID = "routeId";

	// model
	UUID _routeId;
	Toolbar toolbar = null;

	//UI Widgets
	LinearLayout btnCopyAll, btnCopyActive, btnCopyNone;


	/**
	 * Saved state is read only while _routeId is still null, and the intent extra is the fallback;
	 * a malformed id string makes UUID.fromString throw IllegalArgumentException.
	 */
	private void getStopId(Bundle state)
	{
		String routeId;
		if (state != null && _routeId == null)
		{
			routeId = state.getString(STATE_ROUTE_ID);
			if (routeId != null) _routeId = UUID.fromString(routeId);
		}

		if (_routeId == null)
		{
			routeId = getIntent().getStringExtra(EXTRA_ROUTE_ID);
			if (routeId != null) _routeId = UUID.fromString(routeId);
		}
	}


	public static void show(Activity activity, UUID routeId)
	{
		// A null id starts nothing and gives no feedback.
		if (routeId != null)
		{
			Intent i = new Intent(activity, RwRouteCopy.class);
			i.putExtra(EXTRA_ROUTE_ID, routeId.toString());
			activity.startActivity(i);
		}
	}


	RwRoute createCopyActive(RwRoute route)
	{
		RwRoute copiedRoute = null;

		if (route != null)
		{
			// copy and save the route with its active stops
			copiedRoute = route.copyWithActiveStops();
			// Copies that carry stops are stored with insertDeep, while the stopless copy below
			// uses insertLocal.
			copiedRoute.insertDeep();

			// set preference to open this route ID
			RwApp.current.setOpenRouteId(this, copiedRoute._routeId);
		}

		return copiedRoute;
	}

	RwRoute createCopyAll(RwRoute route)
	{
		RwRoute copiedRoute = null;

		if (route != null)
		{
			// copy and save the route with all its stops
			copiedRoute = route.copyWithAllStops();
			copiedRoute.insertDeep();

			// set preference to open this route ID
			RwApp.current.setOpenRouteId(this, copiedRoute._routeId);
		}

		return copiedRoute;
	}

	RwRoute createCopyNone(RwRoute route)
	{
		RwRoute copiedRoute = null;

		if (route != null)
		{
			// copy and save the route without stops
			copiedRoute = route.copyWithNoStops();
			// With no stops, only the route itself is inserted, using the transaction from
			// getTxnDbOnly.
			copiedRoute.insertLocal(RwTxn.getTxnDbOnly());

			// set preference to open this route ID
			RwApp.current.setOpenRouteId(this, copiedRoute._routeId);
		}

		return copiedRoute;
	}


	/**
	 * Looks up the route to copy by its id.
	 */
	RwRoute getRoute()
	{
		return RwRoute.getRoute(_routeId);
	}


	@Override
	public void onClick(View v)
	{
		// The route is looked up again on each click; if it no longer resolves, the click does
		// nothing.
		RwRoute route = getRoute();

		if (route != null)
		{
			// Each branch compares against a different view, so at most one copy is made per
			// click.
			if (v == btnCopyAll)
			{
				route = createCopyAll(route);
				if (route != null) RwRouteEdit.showNoStack(this, route);
			}

			if (v == btnCopyActive)
			{
				route = createCopyActive(route);
				if (route != null) RwRouteEdit.showNoStack(this, route);
			}

			if (v == btnCopyNone)
			{
				route = createCopyNone(route);
				if (route != null) RwRouteEdit.showNoStack(this, route);
			}
		}
	}


	// Activity overrides
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getStopId(savedInstanceState);

		// Without an id the layout is never set and the button fields stay null while the activity
		// finishes.
		if (_routeId != null)
		{
			setContentView(R.layout.route_copy);

			toolbar = (Toolbar)findViewById(R.id.toolbar);
			try
			{
				setSupportActionBar(toolbar);
			}
			catch (Throwable ignored) {}
			ActionBar myActionBar = getSupportActionBar();
			if (myActionBar != null)
			{
				myActionBar.setDisplayHomeAsUpEnabled(true);
				myActionBar.setHomeButtonEnabled(true);
			}

			btnCopyAll = (LinearLayout)findViewById(R.id.btnCopyAll);
			btnCopyAll.setOnClickListener(this);
			btnCopyActive = (LinearLayout)findViewById(R.id.btnCopyActive);
			btnCopyActive.setOnClickListener(this);
			btnCopyNone = (LinearLayout)findViewById(R.id.btnCopyNone);
			btnCopyNone.setOnClickListener(this);

		}
		else
		{
			finish();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retval = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Up/home leaves without making any copy.
				finish();
				break;
			default:
				retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}


	@Override
	public void  onPause()
	{
		super.onPause();
		
		// close keyboards if they are up
		View view = getCurrentFocus();
		// Hides the soft keyboard only when some view has focus, since that view's window token is
		// needed.
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}


	@Override
	public void onResume()
	{
		super.onResume();

		refreshUI();
	}

	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		// The id is stored as a string and parsed back by getStopId on recreation.
		savedInstanceState.putString(STATE_ROUTE_ID, _routeId.toString());
		super.onSaveInstanceState(savedInstanceState);
	}


	private void refreshUI()
	{

	}



}
