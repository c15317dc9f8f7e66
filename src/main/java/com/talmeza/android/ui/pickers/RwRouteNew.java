/*
 * Start screen for a new route, with three choices: create a blank route, copy the route whose id
 * was passed in, or open a recent route. It needs a route id from saved state or the intent, and
 * otherwise it finishes. Every resume starts a background task that checks whether the app model
 * holds any routes and sets _gotRoutes; refreshUI shows the open button only when that flag is
 * true, and copy or open clicks are ignored until it is. Each choice and the up button publish a
 * tracking event.
 */
package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solviren.android.common.tracking.EventPublicationService;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.RwRouteEdit;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public class RwRouteNew extends AppCompatActivity
		implements View.OnClickListener
{
	public static final String TAG = "RwRouteNew";
	private static final String EXTRA_ROUTE_ID = "routeId"; // intent extra
	private static final String STATE_ROUTE_ID = "routeId";

	// model
	UUID _routeId;
	Toolbar toolbar = null;
	/**
	 * Set only to true, on the background thread in RwLoadTask, and never reset; it starts false,
	 * so the open button stays hidden until the first load finishes.
	 */
	boolean _gotRoutes = false;


	//UI Widgets
	LinearLayout btnCreateRoute, btnCopyRoute, btnOpenRoute;


	/**
	 * Uses GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
	 */
	private void refreshUI()
	{
		// hide or make visible if there are routes to open
		btnOpenRoute.setVisibility((this._gotRoutes) ? View.VISIBLE : View.GONE);
	}


	/**
	 * Saved state wins while _routeId is null, and the intent extra is the fallback; a malformed
	 * id string throws in UUID.fromString.
	 */
	private void setState(Bundle state)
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
		if (routeId != null)
		{
			Intent i = new Intent(activity, RwRouteNew.class);
			i.putExtra(EXTRA_ROUTE_ID, routeId.toString());
			activity.startActivity(i);
		}
	}


	/**
	 * Creates and saves a new empty route and marks it as the one to open.
	 */
	RwRoute createNewRoute()
	{
		RwRoute route;

		// The new route is stamped with the current time and inserted through the DB-only
		// transaction, with no stops.
		route = new RwRoute(DateTime.now());
		route.insertLocal(RwTxn.getTxnDbOnly());

		// set preference to open this route ID
		RwApp.current.setOpenRouteId(this, route._routeId);

		return route;
	}


	@Override
	public void onClick(View v)
	{
		RwRoute route;
		if (v == btnCreateRoute)
		{
			EventPublicationService.publish(RwEventData.RwEventAction.NEW_ROUTE_CREATE_BLANK_ROUTE_CLICKED);
			route = createNewRoute();
			// createNewRoute never returns null, so this check always passes unless an exception
			// was thrown.
			if (route != null) RwRouteEdit.showNoStack(this, route);
		}
		if (v == btnCopyRoute)
		{
			EventPublicationService.publish(RwEventData.RwEventAction.NEW_ROUTE_CREATE_COPY_ACTIVE_ROUTE_CLICKED);
			// Hands this screen's route id to RwRouteCopy, which offers the copy variants of that
			// route.
			if (this._gotRoutes) RwRouteCopy.show(this, this._routeId);
		}
		if (v == btnOpenRoute)
		{
			EventPublicationService.publish(RwEventData.RwEventAction.NEW_ROUTE_OPEN_RECENT_ROUTE_CLICKED);
			if (this._gotRoutes) RwRouteOpen.show(this);
		}
	}


	// Activity overrides
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setState(savedInstanceState);

		if (_routeId != null)
		{
			setContentView(R.layout.route_new);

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

			btnCreateRoute = (LinearLayout)findViewById(R.id.btnCreateRoute);
			btnCreateRoute.setOnClickListener(this);
			btnCopyRoute = (LinearLayout)findViewById(R.id.btnCopyRoute);
			btnCopyRoute.setOnClickListener(this);
			btnOpenRoute = (LinearLayout)findViewById(R.id.btnOpenRoute);
			btnOpenRoute.setOnClickListener(this);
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
				// The event is published before finish so it is sent even though the activity
				// closes.
				EventPublicationService.publish(RwEventData.RwEventAction.NEW_ROUTE_EXIT_UP_CLICKED);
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

		// The task runs on the shared thread pool; the refreshUI right after it still shows the
		// previous flag value, and onPostExecute refreshes again once the check is done.
		new RwLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		refreshUI();
	}

	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		// The id is stored as a string and parsed back by setState on recreation.
		savedInstanceState.putString(STATE_ROUTE_ID, _routeId.toString());
		super.onSaveInstanceState(savedInstanceState);
	}



	// Async Task
	private class RwLoadTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// Only checks whether the app model's route list is non-null and non-empty.
			List<RwRoute> routes = RwApp.model.routes;
			if (routes != null && routes.size() > 0)
			{
				_gotRoutes = true;
			}

			return null;
		}


		// UI stuff
		@Override
		protected void onPostExecute(Void result)
		{
			// onPostExecute runs on the UI thread, so touching the button visibility here is
			// allowed.
			refreshUI();
		}
	}


}
