/*
 * Receives map locations shared or opened from other apps and adds them as stops to the active
 * route. onCreate and onNewIntent pass the intent to processIntent, which builds a GeoIntent from
 * the extras text and any geo: data URI. From there it either creates the stop at once from
 * coordinates, geocodes the address text, or expands a short map link in a background task before
 * geocoding. Geocode results arrive on the UI thread; several far-apart matches go to a
 * confirmation picker, otherwise the first match becomes the stop. Each path ends by showing the
 * outcome as a toast or the home screen and finishing the translucent activity, often after a
 * short delay.
 */
package com.talmeza.android.data;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.tracking.EventUtils;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;
import com.talmeza.android.utils.geo.RwGeoUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class RwShareListener extends AppCompatActivity {

	static final String TAG = "RwShareListener";

	/**
	 * Holds what was read from one incoming intent: the shared text, title and subject, an
	 * extracted short map link, and coordinates parsed from a geo: URI. Address starts as the
	 * shared text and is replaced by the q= query when one is present.
	 */
	public class GeoIntent {

		public String Address;
		public String Text;
		public String Action;
		public String Title;
		public String Subject;
		public String GeoUri;

		public double lat;
		public double lng;

		/**
		 * A zero latitude or longitude counts as no coordinates, so such a point goes down the
		 * address path instead.
		 */
		public boolean hasCoords(){
			return (lat != 0 && lng != 0);
		}
	}

	/**
	 * Set by processIntent and read later when building sites, whose source is taken from its
	 * Address.
	 */
	GeoIntent _geoIntent = null;
	/**
	 * Chosen from the intent action; displayResult uses it to decide whether a copied stop is
	 * announced with a toast (Send) or opened in the home screen (View).
	 */
	GeoModes _geoMode = GeoModes.None;
	Handler _handler = new Handler();
	ProgressDialog _progress;

	/**
	 * Blocks a second geocode request while one is underway; set in geocode.
	 */
	boolean _inProcessGeocode = false;

	/**
	 * Outcome codes of a share; displayFail maps most of them to a message, and any other code,
	 * including none, to an empty toast.
	 */
	enum RwShareResponse {

		none,
		copied,
		alreadyExists,
		notAvailable,
		isGooglePlace,
		notSupported,
		overTheLimit,
	}

	enum GeoModes {
		None,
		View,
		Send,
	}

	/**
	 * Site of the last successfully added stop, passed to the home screen in View mode.
	 */
	RwSite _createdSite;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate so that the translucent theme applies to this activity's
		// window.
		setTheme(android.R.style.Theme_Translucent);

		super.onCreate(savedInstanceState);

		processIntent(this.getIntent());
	}

	@Override
	public void onStart()
	{
		super.onStart();
		this.setVisible(true);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A reused instance gets later shares here, and each is processed the same way as the
		// first.
		if (intent != null){
			processIntent(intent);
		}
	}
	
	/**
	 * Fills a GeoIntent from the intent. Any exception is swallowed and the partly filled object
	 * is still returned, so the result is never null.
	 */
	private GeoIntent  getGeoIntent(Intent intent)
	{
		GeoIntent gi = new GeoIntent();
		
		try{
			
			String utf8 = "UTF-8";

			Bundle extras = intent.getExtras();
			if (extras != null) {

				gi.Action = intent.getAction();
				gi.Title = extras.getString(Intent.EXTRA_TITLE);
				gi.Subject = extras.getString(Intent.EXTRA_SUBJECT);
				gi.Text = extras.getString(Intent.EXTRA_TEXT);

				gi.Address = gi.Text;

				if (gi.Text != null && gi.Text.contains("goo.gl/maps/")){
					int index = gi.Text.indexOf("http");
					String tiny = gi.Text.substring(index);
					StringTokenizer st = new StringTokenizer(tiny);
					if (st.countTokens() >= 1){
						gi.GeoUri = st.nextToken();
					}else{
						gi.GeoUri = tiny;
					}
				}
			}

			if (intent.getData() != null){
				// The data string is URL-decoded first, so an encoded query such as q=Main%20St
				// reads as plain text.
				String data = URLDecoder.decode(intent.getDataString(), utf8);
				if (data.startsWith("geo:")) {
					if (data.contains("?")){
						int index = data.indexOf("?");
						// Requires at least one character between "geo:" and "?"; e.g.
						// "geo:12.5,45.25?q=Main St" yields coords "12.5,45.25" for
						// RwTextUtils.parseCoords.
						if (index > 4){
							String coords = data.substring(4, index);
							if (coords.contains(",")){
								Location loc = RwTextUtils.parseCoords(coords);
								if (loc != null){
									gi.lat = loc.getLatitude();
									gi.lng = loc.getLongitude();
								}
							}
						}
					}
					// Everything after the first "q=" replaces Address, so in the example above
					// Address becomes "Main St". A geo: URI without a query keeps the Address
					// taken from the extras, which may be null.
					if (data.contains("q=")){
						int index = data.indexOf("q=");
						String query = data.substring(index + 2);
						if (query != null){
							gi.Address = query;
						}
					}
				}
			}
		}catch(Exception ex){
		}
		
		return gi;
	}

	private void logIntent(Intent intent){

		try{
			Bundle b = intent.getExtras();
			if (b != null) {	
				
				Set<String> a = b.keySet();				
				
				for(String s : a){
					
					Object o = b.get(s);					
				}
			}
		}catch (Exception ex){
		}
	}

	/**
	 * Single entry point through which every site-building path reaches createStop.
	 */
	private RwShareResponse createLocation(RwSite site){

		return createStop(site);
	}

	private RwShareResponse createLocationFromIntent(GeoIntent gi){

		RwShareResponse resp = RwShareResponse.none;

		if (gi != null){

			// With no address text, the name falls back to the coordinates as formatted by
			// RwTextUtils.formatCoords4.
			String name = gi.Address;
			if (name == null){
				name = RwTextUtils.formatCoords4(gi.lat, gi.lng);
			}

			RwSite s = new RwSite(name);
			s._txn = RwProvider.HttpMethod.POST;
			s._name = name;
			s._address = name;
			s._latitude =  gi.lat;
			s._longitude = gi.lng;
			s._source = _geoIntent.Address;

			resp = createLocation(s);

			// Only a copied result records the site, so View mode opens the stop that was actually
			// added.
			if (resp == RwShareResponse.copied){
				_createdSite = s;
			}
		}

		return resp;
	}
	/**
	 * Builds a site from one geocode match and adds it as a stop, recording it when copied.
	 */
	private RwShareResponse createLocationFromResult(RwGeoResult result, boolean firstAddress){

		RwShareResponse resp = RwShareResponse.none;

		if (result != null){

			String name = result.name;
			String address = result.address;

			RwSite s = new RwSite(address);
			s._txn = RwProvider.HttpMethod.POST;
			s._name = name;
			s._address = address;
			s._latitude =  result.lat;
			s._longitude = result.lng;
			s._source = _geoIntent.Address;

			// A match without a name uses its address, or with firstAddress the first
			// comma-separated part capped at 32 characters; e.g. "12 Harbour Road, Springfield"
			// gives the name "12 Harbour Road".
			if (name == null){

				s._name = address;

				if (firstAddress){

					StringTokenizer st = new StringTokenizer(address, ",");
					if (st.countTokens() >= 1){

						String tok = st.nextToken();
						if (tok.length() > 32){
							tok = tok.substring(0, 32);
						}

						s._name = tok;
					}
				}
			}

			resp = createLocation(s);

			if (resp == RwShareResponse.copied){
				_createdSite = s;
			}
		}

		return resp;
	}

	/**
	 * Adds the site as a stop on the active route. With no active route the result stays none.
	 * When RwCommands.canAddToRoute(1) refuses one more stop the result is overTheLimit; otherwise
	 * it is copied only if createStopFromPoint returns a stop.
	 */
	private RwShareResponse createStop(RwSite s){

		RwShareResponse resp = RwShareResponse.none;
		
		RwRoute route = RwApp.model.activeRoute;

		if (route != null){

			// return enum OverTheLimit

			if (RwCommands.canAddToRoute(1)){

				// Sequence 0 is used unless the search preference asks for the route's next
				// sequence number.
				int sequence = 0;
				if (RwPrefUtils.getSearchPrefSetSequence()){
					sequence = route.getNextStopSequence();
				}
				
				if (RwCommands.createStopFromPoint(route, new LatLng(s._latitude, s._longitude), s._name, s._address, s._phone, s._email, sequence) != null){
					resp = RwShareResponse.copied;				
				}

			}else{

				resp = RwShareResponse.overTheLimit;
			}
		}

		return resp;
	}
	/**
	 * Decides the path for one intent. showUI tracks whether the activity must stay open, which is
	 * only while a geocode or link expansion is running; otherwise finish is called at the end.
	 */
	private void processIntent(Intent intent){

		if (intent != null) {

			logIntent(intent);

			boolean showUI = true;

			String intentOrigin = intent.getStringExtra("android.intent.extra.REFERRER");
			// A share whose referrer extra equals the fixed marker is refused with a toast, and
			// the activity closes.
			if (intentOrigin != null && intentOrigin.equals("TalmeZa")){

				showUI = false;

				Toast.makeText(this, RwApp.current.getString(R.string.routeDeepShareNA), Toast.LENGTH_LONG).show();
			}else {

				_geoIntent = getGeoIntent(intent);
				// Intents with neither address text nor coordinates close without any message.
				if (_geoIntent != null && (_geoIntent.Address != null || _geoIntent.hasCoords())) {

					// close right away unless a lookup is started.
					showUI = false;

					String action = intent.getAction();
					if (action != null) {

						if (Intent.ACTION_VIEW.equals(action)) {

							_geoMode = GeoModes.View;

							String dataIntent = intent.getDataString();
							// A view intent is handled only when its data mentions geo;
							// coordinates are used directly, otherwise the address text is
							// geocoded.
							if (dataIntent != null && dataIntent.contains("geo")) {

								if (_geoIntent.hasCoords()) {

									RwShareResponse resp = createLocationFromIntent(_geoIntent);
									displayResult(resp);

								} else {

									geocode(_geoIntent.Address);

									// leave Activity open on geocode start.
									showUI = true;
								}

							} else {
								displayFail(RwShareResponse.notSupported);
							}
						}

						// Send shares prefer coordinates; otherwise a short map link is expanded
						// first, and any other text is geocoded.
						if ((Intent.ACTION_SEND.equals(action))) {

							_geoMode = GeoModes.Send;

							String sourceUri = _geoIntent.Address;
							if (_geoIntent.hasCoords()) {

								RwShareResponse resp = createLocationFromIntent(_geoIntent);
								displayResult(resp);
							} else {

								if (sourceUri != null) {

									String tinyUri = _geoIntent.GeoUri;
									if (tinyUri != null){

										geocodeTinyUri(tinyUri);

									}else{

										String address = sourceUri;
										if (address.contains("maps.google.com/?q=")){
											Uri uri = Uri.parse(sourceUri);
											address = uri.getQueryParameter("q");
										}

										geocode(address);
									}

									// leave Activity open on geocode start.
									showUI = true;

								} else {
									displayFail(RwShareResponse.notSupported);
								}
							}
						}
					}
				} else {
					showUI = false;
				}
			}

			if (!showUI){
				finish();
			}
		}
	}

	/**
	 * Maps a failure code to a localized toast; notAvailable appends the enum name, giving the
	 * geocode-failed text followed by ", notAvailable".
	 */
	void displayFail(RwShareResponse r){

		String msg = "";

		switch(r){

		case overTheLimit:
			msg = RwApp.current.getString(R.string.accountLimitPro);
			break;
		case isGooglePlace:
			msg = RwApp.current.getString(R.string.shareListenerPlaces);
			break;
		case notSupported:
			msg = RwApp.current.getString(R.string.shareNotSupported);
			break;
		case alreadyExists:
			msg = RwApp.current.getString(R.string.shareListenerExists);		
			break;
		case notAvailable:
			msg = RwApp.current.getString(R.string.locGeocodeFailed) + ", " + r;
			break;			
		default:
			msg = "";
			break;
		}

		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * A copied result in Send mode toasts and closes after 2 seconds, and in View mode opens the
	 * home screen on the new site; with mode None nothing is shown. Any other result goes to
	 * displayFail.
	 */
	void displayResult(RwShareResponse r){

		if (r == RwShareResponse.copied){

			switch(_geoMode){

			case Send:

				String msg = RwApp.current.getString(R.string.shareListenerCopied);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

				_handler.postDelayed(delayFinish, 2000);
				break;

			case View:

				RwHome.show(this, this._createdSite);
				break;
			}
			
		}else {
			displayFail(r);
		}
	}
	
	/**
	 * Starts one asynchronous address lookup with a cancelable, indeterminate progress dialog,
	 * unless a lookup is already running or the address is null or empty. The callbacks are posted
	 * back with runOnUiThread because they show toasts and dialogs. If starting throws, the flag
	 * is cleared so that a later call can try again.
	 */
	private void geocode(String address)
	{
		if (!_inProcessGeocode && address != null) {
			if (!address.isEmpty()) {
				try {

					_inProcessGeocode = true;

					_progress = ProgressDialog.show(this, null, RwApp.current.getString(R.string.geoLocating_), true, true);

					RwTaskGeocode.geocode(address, new RwTaskGeocode.GeocodeCallback() {
						@Override
						public void onSuccess(RwGeoResults geoResults) {
							runOnUiThread(() -> RwShareListener.this.onGeocodeSuccess(geoResults));
						}

						@Override
						public void onFailure(@NonNull RwTaskGeocode.GeocodeError geocodeError) {
							runOnUiThread(() -> RwShareListener.this.onGeocodeFailure(geocodeError));
						}
					});

				} catch (Exception ex) {
					_inProcessGeocode = false;
				}
			}
		}
	}

	/**
	 * Collapses matches lying within 200 metres of the first into that first one, then handles
	 * three cases: no result, several distinct results, or one result.
	 */
	void onGeocodeSuccess(@NonNull RwGeoResults geoResults) {

		dismissProgressSafely();

		boolean noItems = geoResults.getItems().size() == 0;
		boolean multiItems = false;

		// find first result
		List<RwGeoResult> distinctItems = new ArrayList<>(geoResults.getItems()); // create a copy
		Location firstLoc = null;
		RwGeoResult firstResult = null;
		// E.g. for matches A, B 50 m from A, and C 500 m from A: B is dropped from distinctItems,
		// and C sets multiItems and stops the loop. The picker therefore sees A, C and any later
		// matches unfiltered.
		for (RwGeoResult r : geoResults.getItems()) {

			if (firstLoc == null) {
				firstLoc = RwGeoUtils.getLocation(r.lat, r.lng);
				firstResult = r;

			} else {

				// loc is not the first.
				Location loc = RwGeoUtils.getLocation(r.lat, r.lng);

				// compare distance to first loc
				if (firstLoc.distanceTo(loc) > 200) {

					// a distinct location with the same name
					multiItems = true;
					break;

				} else {

					// remove unimportant locations with alternate formatting
					distinctItems.remove(r);
				}
			}
		}

		// A non-empty status replaces the generic no-locations text with the API error plus that
		// status; the activity closes 3 seconds later.
		if (noItems) {

			String sError = RwApp.current.getString(R.string.geoNoLocationsFound);
			if (!geoResults.getStatus().isEmpty()) {
				sError = RwApp.current.getString(R.string.err_google_api_error_) + geoResults.getStatus();
			}

			if (sError != null) {

				Toast.makeText(this, sError, Toast.LENGTH_LONG).show();

				_handler.postDelayed(delayFinish, 3000);
			} else {

				finish();
			}

		} else if (multiItems){

			// need to confirm site first.
			RwGeoResults distinctResults = new RwGeoResults(geoResults.getStatus(), distinctItems);

			// The picker reports its choice back through onGeocodeSelected.
			RwCommands.confirmGeocode(this, distinctResults, this::onGeocodeSelected);

		}else if (firstResult != null){

			// With a single distinct place, the first match is added and the activity closes after
			// 2 seconds.
			RwShareResponse copyResp = createLocationFromResult(firstResult, true);
			displayResult(copyResp);

			// delay finish call.
			_handler.postDelayed(delayFinish, 2000);
		}
	}

	/**
	 * Request failures are reported to event tracking with their error info. Every failure shows
	 * the service-unavailable toast and closes after 3 seconds.
	 */
	void onGeocodeFailure(@NonNull RwTaskGeocode.GeocodeError geocodeError) {

		dismissProgressSafely();

		if (geocodeError instanceof RwTaskGeocode.RequestFailure){
			RwTaskGeocode.RequestFailure requestFailure = (RwTaskGeocode.RequestFailure) geocodeError;

			EventUtils.Companion.reportServiceError(RwEventData.RwEventAction.SEARCH_REQUEST_FAILED, requestFailure.errorInfo);
		}

		String errorDisplay = getString(R.string.err_SC_SERVICE_UNAVAILABLE);
		Toast.makeText(this, errorDisplay, Toast.LENGTH_LONG).show();

		_handler.postDelayed(delayFinish, 3000);
	}

	/**
	 * A declined pick closes at once; an accepted one is added like a single match.
	 */
	void onGeocodeSelected(boolean selected, RwGeoResult geoResult){

		if (selected){

			RwShareResponse copyResp = createLocationFromResult(geoResult, true);
			displayResult(copyResp);

			_handler.postDelayed(delayFinish, 2000);

		}else {

			finish();
		}
	}

	/**
	 * Shared by the delayed paths so the toast can be read before the activity finishes.
	 */
	private Runnable delayFinish = new Runnable(){

		@Override
		public void run() {
			finish();
		}
	};
		

	/**
	 * Expands a short map link off the main thread and sorts the long URL. A ?cid= place link
	 * cannot be imported, a ?q= link is geocoded by its query, and anything else is logged.
	 */
	private class RwProcessUrl extends AsyncTask<Void, Void, Void> {

		RwShareResponse urlResp = RwShareResponse.none;
		RwUriInfo _uriInfo = null;
		String tinyUrl = null;
		boolean isGeocode = false;
		String addressQuery = "";
		boolean isPlace = false;

		public RwProcessUrl(String shortUri){
			tinyUrl = shortUri;
		}

		@Override
		protected Void doInBackground(Void... params) {

			RwUriInfo resInfo = new RwUriInfo();

			// A null long URL is treated as a failed expansion and only logged.
			final String bigUri = RwTaskGeocode.getBigUrl(tinyUrl);
			if (bigUri != null) {

				resInfo.uriLong = bigUri;

				if (bigUri.contains("maps.google.com/?cid=")) {

					isPlace = true;

					dismissProgressSafely();

				} else if (bigUri.contains("maps.google.com/?q=")) {

					isGeocode = true;

					Uri uri = Uri.parse(resInfo.uriLong);
					addressQuery = uri.getQueryParameter("q");

				} else {
					
					RwLog.log("RwGeoUtils.getUriInfo", "FAIL no url match: " + tinyUrl, 1);
				}

			} else {
				
				RwLog.log("RwGeoUtils.getUriInfo", "FAIL to get LongUrl: " + tinyUrl, 1);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The q= path goes back through geocode on the UI thread, which then decides when to
			// close. All other outcomes show a result and close after 2 seconds.
			dismissProgressSafely();

			if (isGeocode){

				geocode(addressQuery);

			}else {

				if (_uriInfo != null && _uriInfo.succeeded) {

					RwSite existing = RwSite.getExistingLoc(_uriInfo.address);

					if (existing == null) {

						RwShareResponse resp = createLocationFromInfo(_uriInfo);
						displayResult(resp);

					} else {

						displayResult(RwShareResponse.alreadyExists);
					}

				} else if (isPlace) {

					displayResult(RwShareResponse.isGooglePlace);

				} else {

					displayResult(RwShareResponse.notAvailable);
				}

				_handler.postDelayed(delayFinish, 2000);
			}
		}
	}

	/**
	 * Works like createLocationFromResult, but also carries phone and email into the stop and does
	 * not shorten the name.
	 */
	private RwShareResponse createLocationFromInfo(RwUriInfo info){

		RwShareResponse resp = RwShareResponse.none;

		if (info != null){

			String name = info.name;
			String address = info.address;

			RwSite s = new RwSite(address);
			s._txn = RwProvider.HttpMethod.POST;
			s._name = name;
			s._address = address;
			s._latitude =  info.lat;
			s._longitude = info.lon;
			s._source = _geoIntent.Address;
			s._phone = info.phone;
			s._email = info.email;

			resp = createLocation(s);

			if (resp == RwShareResponse.copied){
				_createdSite = s;
			}
		}

		return resp;
	}


	/**
	 * Runs the expansion on the shared thread pool; if scheduling throws, the geocode flag is
	 * cleared.
	 */
	private void geocodeTinyUri(String tinyUri){

		try{
			RwProcessUrl urlProcessor = new RwProcessUrl(tinyUri);
			urlProcessor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

		}catch(Exception ex){
			_inProcessGeocode = false;
		}
	}


	/**
	 * Any exception from dismiss is ignored so that the closing paths continue.
	 */
	private void dismissProgressSafely(){

		try{
			if (_progress != null){
				_progress.dismiss();
			}
		}catch(Exception e){
			// no op.
		}
	}
}
