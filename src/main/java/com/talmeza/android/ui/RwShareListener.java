/*
 * Handles a shared place arriving as a geo VIEW intent or as SEND text, possibly holding a
 * goo.gl/maps link, and turns it into a stored site. The intent is parsed into a ShareData, and
 * the database is searched for a site with the same address. A match is either opened or reported
 * with a toast. Otherwise a progress dialog is shown and geocoding starts, through GeocodeTask for
 * a map link or AddressResolver for plain text. GeoCodeReceiver listens for the geocode broadcasts
 * only between onResume and onPause, and siteFromShare and siteFromGeocode build and persist a new
 * POST-state site from a result.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.ErrorLogger;
import com.talmeza.android.data.AddressResolver;
import com.talmeza.android.data.RecordState;
import com.talmeza.android.data.ResolvedLocation;
import com.talmeza.android.data.RwGeocodeResult;
import com.talmeza.android.model.RwSite;

import java.net.URLDecoder;
import java.util.Set;
import java.util.StringTokenizer;

public class RwShareListener extends Activity
{

    static final String TAG = "RwShareListener";

    /**
     * Records which intent action was handled last; openSite switches on it, and in the None state
     * it does nothing.
     */
    ShareAction action = ShareAction.None;

    GeoCodeReceiver geoCodeReceiver;
    ProgressDialog progressDialog;
    /**
     * Alias of this, used wherever a Context or the activity itself must be passed.
     */
    RwShareListener self;
    ShareData shareData;
    Handler handler = new Handler();
    boolean geoCodeCompleted = false;
    /**
     * Guard against overlapping lookups: geocodeAddress will not start while this is true. It is
     * set when a lookup starts and reset here only when starting one throws.
     */
    boolean geoLocating = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so that it applies to the window the superclass
        // creates.
        setTheme(android.R.style.Theme_Holo);
        super.onCreate(savedInstanceState);

        self = this;
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent)
    {
        // show means a geocode is pending behind a progress dialog, so the activity must stay
        // open. delayFinish means an Exists toast was shown and finishing should wait.
        boolean show = false;
        boolean delayFinish = false;

        if( intent != null )
        {
            logIntentExtras(intent);
            shareData = parseShareIntent(intent);

            // The address is null when the intent had neither EXTRA_TEXT nor a data URI with "q=".
            // Nothing is then done, and the activity finishes below.
            if( shareData.address != null )
            {
                // An exact address match counts as already saved, so a shared place is stored only
                // once.
                RwSite existingSite = RwSite.findByAddress(RwApp.instance.database, shareData.address);
                boolean found = (existingSite != null);
                String sAction = intent.getAction();

                if( sAction != null )
                {
                    if ( Intent.ACTION_VIEW.equals(sAction) )
                    {
                        action = ShareAction.View;

                        String s = intent.getDataString();

                        // Only VIEW URIs containing "geo" are acted on, such as
                        // "geo:0,0?q=Main+St". Any other VIEW URI leaves show false, so the
                        // activity just finishes.
                        if ( s != null && s.contains("geo") )
                        {
                            if( found )
                            {
                                openSite(existingSite);
                            }
                            else
                            {
                                show = true;

                                geocodeAddress(shareData.address);
                            }
                        }
                    }

                    if( Intent.ACTION_SEND.equals(sAction) )
                    {
                        action = ShareAction.Send;

                        if( found )
                        {
                            delayFinish = true;

                            showExistsToast();
                        }
                        else
                        {
                            show = true;

                            // A short map link cannot be geocoded as free text, so it goes through
                            // GeocodeTask instead of AddressResolver.
                            if( shareData.mapUrl != null )
                            {
                                startGeocode(shareData.mapUrl);
                            }
                            else
                            {
                                geocodeAddress(shareData.address);
                            }
                        }
                    }
                }
            }
        }

        // Reached with show false whenever no geocode is pending, including a found site on a VIEW
        // intent after openSite.
        if( !show )
        {
            if( delayFinish )
            {
                // finish after Exists toast expires
                handler.postDelayed(delayedFinish, 2000);
            }
            else
            {
                finish();
            }
        }
    }

    private void startGeocode(String sUrl)
    {
        try
        {
            // Unlike geocodeAddress, this path does not check geoLocating first; it only sets the
            // flag.
            this.geoLocating = true;
            Context context = self;
            String message = RwApp.instance.getString(R.string.geoLocating_);

            // Indeterminate and cancelable, so the user can dismiss the spinner with Back while
            // the task runs.
            this.progressDialog = ProgressDialog.show(context, null, message, true, true);
            GeocodeTask task = new GeocodeTask(this,sUrl);

            // The thread-pool executor lets this task run in parallel instead of queueing behind
            // other AsyncTasks on the serial default executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
        catch(Exception e)
        {
            this.geoLocating = false;
        }
    }

    private void logIntentExtras(Intent intent)
    {
        try
        {
            Bundle bundle = intent.getExtras();

            if( bundle != null )
            {
                Set<String> keys = bundle.keySet();

                for(String key : keys)
                {
                    // A null extra value makes toString throw, and the catch below then ends
                    // logging for the remaining keys.
                    String s = String.format("Geo Intent: %s %s", key, bundle.get(key).toString());
                    Log.d(TAG, s);
                }
            }
        }
        catch(Exception ignored) {}
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // A repeat share to the running activity is processed again, and shareData is replaced.
        if( intent != null )
        {
            handleIntent(intent);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        RwApp.instance.registerScreen(TAG, self);
        // Registered on every resume and unregistered in onPause, so geocode results are only
        // received while this screen is in the foreground.
        registerGeoCodeReceiver();
    }

    private void registerGeoCodeReceiver()
    {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(self);
        IntentFilter filter = new IntentFilter();

        // These four action strings must match exactly what the geocoding side broadcasts, or the
        // receiver never fires.
        filter.addAction("com.talmeza.android.data.RwConstants.ACTION_GeoCodeComplete");
        filter.addAction("com.talmeza.android.data.RwConstants.ACTION_GeoCodeFailed");
        filter.addAction("com.talmeza.android.data.RwConstants.ACTION_GeoCodeSelected");
        filter.addAction("com.talmeza.android.data.RwConstants.ACTION_GeoCodeCanceled");
        geoCodeReceiver = new GeoCodeReceiver(this);
        manager.registerReceiver(geoCodeReceiver, filter);
    }

    @Override
    public void onPause()
    {
        try
        {
            super.onPause();

            if( geoCodeReceiver != null )
            {
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(self);
                manager.unregisterReceiver(geoCodeReceiver);
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(TAG, "onPause", ex, 0);
        }
    }

    private ShareData parseShareIntent(Intent intent)
    {
        ShareData shareData = new ShareData(this);

        try
        {
            String token;
            Bundle extras = intent.getExtras();

            if( extras != null )
            {
                // Action, title and subject are only filled in when the intent carries extras.
                shareData.action = intent.getAction();
                shareData.title = extras.getString(Intent.EXTRA_TITLE);
                shareData.subject = extras.getString(Intent.EXTRA_SUBJECT);

                shareData.text = extras.getString(Intent.EXTRA_TEXT);
                // By default the whole shared text is the address. A "q=" value from the data URI
                // below replaces it.
                shareData.address = shareData.text;

                if( shareData.text != null && shareData.text.contains("goo.gl/maps/") )
                {
                    int index = shareData.text.indexOf("http");
                    token = shareData.text.substring(index);
                    StringTokenizer tokenizer = new StringTokenizer(token);

                    if( tokenizer.countTokens() >= 1 )
                    {
                        token = tokenizer.nextToken();
                        shareData.mapUrl = token;
                    }
                    else
                    {
                        shareData.mapUrl = token;
                    }
                }
            }

            Uri data = intent.getData();

            if( data != null )
            {
                String keyToken = "q=";

                token = intent.getDataString();

                // Decode address field for spaces and other junction marks
                token = URLDecoder.decode(token, "UTF-8");

                // After decoding, "geo:0,0?q=Main+St" reads "geo:0,0?q=Main St", so the address
                // keeps its spaces.
                if( token.contains(keyToken) )
                {
                    // address is everything after "q="
                    token = token.substring(token.indexOf(keyToken) + 2);

                    if( token != null )
                    {
                        shareData.address = token;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // On any exception the partly filled ShareData is still returned, so callers must
            // tolerate null fields.
            Log.d(TAG, "geo: F No; ex: " + ex);
        }

        return shareData;
    }

    /**
     * For a VIEW intent the existing site is shown on the home screen; for a SEND intent only a
     * toast is shown; in the None state nothing happens.
     */
    void openSite(RwSite site)
    {
        switch (action)
        {
            case View:

                RwHome.showSite(self, site);
                break;


            case Send:

                String toast = RwApp.instance.getString(R.string.shareListenerCopied);
                Toast.makeText(self, toast, Toast.LENGTH_LONG).show();
                break;
        }
    }

    void showExistsToast()
    {
        String toast = RwApp.instance.getString(R.string.shareListenerExists);
        Toast.makeText(self, toast, Toast.LENGTH_LONG).show();
    }

    private void geocodeAddress(String address)
    {
        try
        {
            if( !this.geoLocating && address != null && !address.isEmpty() )
            {
                this.geoLocating = true;
                Context context = self;
                String message = RwApp.instance.getString(R.string.geoLocating_);

                this.progressDialog = ProgressDialog.show(context, null, message, true, true);
                AddressResolver.resolve(self, address);
            }
        }
        catch(Exception e)
        {
            this.geoLocating = false;
        }
    }

    /**
     * Builds a new site in the POST state from a resolved location and persists it. A null
     * location gives back null and stores nothing.
     */
    private RwSite siteFromShare(ResolvedLocation location)
    {
        RwSite site = null;

        if( location != null )
        {
            String title = location.title;
            String address = location.address;

            site = new RwSite(address);
            site.state = RecordState.POST;
            site.name = title;
            site.address = address;
            site.latitude = location.latitude;
            site.longitude = location.longitude;
            // The source keeps the raw shared address, not the resolved one, so the input that
            // produced the site is recorded.
            site.source = shareData.address;
            site.locality = location.locality;
            site.persist(RwApp.instance.database);
        }

        return site;
    }

    /**
     * Builds and persists a POST-state site from a geocode result. The name starts as cachedName
     * but is replaced by the first comma-separated part of the address, cut to 32 characters:
     * "1600 Example Avenue, Springfield" names the site "1600 Example Avenue".
     */
    private RwSite siteFromGeocode(RwGeocodeResult result)
    {
        RwSite site = null;

        if( result != null )
        {
            String title = result.cachedName;
            String address = result.address;

            site = new RwSite(address);
            site.state = RecordState.POST;
            site.name = title;
            site.address = address;
            site.latitude = result.latitude;
            site.longitude = result.longitude;
            site.source = shareData.address;

            StringTokenizer tokenizer = new StringTokenizer(address, ",");

            // Zero tokens occur only when the address is empty or only commas; cachedName is then
            // kept as the name.
            if( tokenizer.countTokens() >= 1 )
            {
                String s = tokenizer.nextToken();

                if( s.length() > 32 )
                {
                    s = s.substring(0, 32);
                }

                site.name = s;
            }

            site.persist(RwApp.instance.database);
        }

        return site;
    }

    /**
     * Callable from other classes in this package. Exceptions from dismiss, for example when the
     * dialog's window is already gone, are ignored.
     */
    final void dismissProgress()
    {
        try
        {
            if( progressDialog != null )
            {
                progressDialog.dismiss();
            }
        }
        catch(Exception ignored) {}
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }
    @Override
    public void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Posted by handleIntent with a 2000 ms delay after the Exists toast, so the activity stays
     * alive for that time before it finishes.
     */
    Runnable delayedFinish = new Runnable()
    {
        @Override
        public void run()
        {
            finish();
        }
    };
}
