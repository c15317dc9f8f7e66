/*
 * Adds the given sites as stops on the active route in a background task, writing each stop to the
 * local database. It then notifies and syncs the stop content and reports completion through the
 * promise. Two static helpers start the task on the thread pool, and one of them first reduces
 * pins to their non-null sites.
 */
package com.talmeza.android.data;

import android.os.AsyncTask;

import com.talmeza.android.RwApp;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwTxn;

import java.util.ArrayList;
import java.util.List;

// A one-time start to add stops.  Does an attempt at notify.
//
public class RwAddStops extends AsyncTask<Void, Void, Void>
{
	RwPromise         _callback;
	List<RwSite> _checkedSites;

	public RwAddStops(List<RwSite> checkedSites, RwPromise callback) {
		_callback        = callback;
		_checkedSites    = checkedSites;
	}

	static public void RwAddStopsFromPins(List<RwPin> checkedPins, RwPromise callback) {
		List<RwSite> sites = new ArrayList<RwSite>();
		for (RwPin pin : checkedPins) {
			// Pins without a site are skipped, so the task may get an empty list; the task still
			// notifies, syncs and reports completion.
			if (pin.site != null) {
				sites.add(pin.site);
			}
		}

		new RwAddStops(sites, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	static public void RwAddStopsFromSites(List<RwSite> sites, RwPromise callback) {
		new RwAddStops(sites, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

  // If we have sites, put them all in a nice Local txn.  Broadcast with notifyAndSync() on complete.
	@Override
	protected Void doInBackground(Void... params) {
		if (_checkedSites != null) {
			// Read once, so every stop goes on the route that was active when the task started.
			RwRoute ro = RwApp.model.activeRoute;

			for (RwSite site : _checkedSites) {
				RwStop stop = new RwStop(ro, site);
				stop.insertLocal(RwTxn.getTxnDbOnly());
				ro.addStop(stop);
			}

			// Notifies and syncs once after the loop rather than once per stop.
			RwTxn.notifyAndSync(RwStop.CONTENT_URI);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		// Runs on the main thread and always reports success, even when the site list was null.
		_callback.onComplete(true, 0);
	}
}
