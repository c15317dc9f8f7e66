/*
 * Shows a site's history entries and lets the user edit or delete one, or add a check-in.
 * RwLoadTask queries the history into the site off the main thread, once from onCreate and again
 * on every resume. A content observer on the history URI also queries it. Both paths then call
 * refreshUI on the main thread, which wraps the list in a new adapter sorted by start time. The
 * observer is registered in onCreate and removed in onDestroy.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwProvider;
import com.talmeza.android.model.RwHistory;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.utils.RwTextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintain Site History; History List activity
 */
public class RwSiteHistList extends AppCompatActivity
    implements View.OnClickListener, ListView.OnItemClickListener
{
    static final String TAG                     = "RwSiteHistList";
    /**
     * Key of the parcelled site extra, written by show and read in onCreate.
     */
    private static final String EXTRA_SITE = "RwLocation";

    RwSite _site;

    /**
     * Created while the activity is built on the main thread, so runnables posted to it, such as
     * updateOnMain, run on the main thread.
     */
    Handler  _handler = new Handler();
    ListView listView;

    /** Toolbar (Action Bar for Lollipop+ ) */
    Toolbar toolbar = null;

    ActivityAdapter _adapter;

    LinearLayout _btnAddCheckIn;

    ActivityObserver _obsActivity = null;

    private class ActivityObserver extends ContentObserver
    {
        public ActivityObserver()
        {
            // With a null handler, onChange is delivered on a binder thread rather than the main
            // thread; the query runs there and the refresh is posted to _handler.
            super( null );
        }

        @Override
        public void onChange( boolean selfChange )
        {
            super.onChange( selfChange );
            _site._history = RwHistory.getSiteHistoryRaw( _site._siteId ); // NOTE: raw query
            _handler.post( updateOnMain );
        }
    }

    public final Runnable updateOnMain = new Runnable()
    {
        public void run()
        {
            refreshUI();
        }
    };

    /**
     * Queries the history on a pool thread, then refreshes the list on the main thread in
     * onPostExecute.
     */
    private class RwLoadTask  extends AsyncTask<Void,Void,Void>
    {
        RwLoadTask()
        {

        }

        protected Void doInBackground( Void... params )
        {
            // With no site the query is skipped, and the refresh that follows also does nothing.
            if ( _site != null ) _site._history = RwHistory.getSiteHistoryRaw( _site._siteId ); // NOTE: Raw Query

            return null;
        }

        protected void onPostExecute(Void result)
        {
            refreshUI();
        }
    }

    private class ActivityAdapter extends ArrayAdapter<RwHistory>
    {
        private List<RwHistory> items;

        public ActivityAdapter( Context context, int textViewResourceId, List<RwHistory> items)
        {
            super( context, textViewResourceId, items );
            // A null list becomes an empty one for this adapter's own rows, and lists of two or
            // more entries are sorted by start time through the adapter's sort.
            if ( items == null )
            {
                items = new ArrayList<>();
            }
            else
            {
                if ( items.size() >= 2 )
                {
                    sort( RwHistory.compareStartTime );
                }
            }
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            View v = convertView;
            if ( v == null )
            {
                LayoutInflater vi;
                vi = getLayoutInflater();
                // Rows are inflated without a parent and reused through convertView, so every view
                // in a row is set again for each position.
                v = vi.inflate( R.layout.site_hist_row, null );
            }

            RwHistory activity = items.get( position );

            // set the image
            ImageView image = v.findViewById( R.id.imgActivity );
            Bitmap bmp = activity.getHistImage();
            image.setImageBitmap( bmp );

            // fill in text
            TextView tt  = v.findViewById( R.id.lblTitle );
            TextView st1 = v.findViewById( R.id.lblSubtitle1 );
            TextView st2 = v.findViewById( R.id.lblSubtitle2 );
            TextView nt  = v.findViewById( R.id.lblNorthEast );

            // The start time appears twice in a row: as a date and time, and as a relative span.
            String prettyDate    = RwTextUtils.formatDateTime( activity._startTime );
            String prettySpan    = RwTextUtils.formatPrettyTimeSpan( activity._startTime );

            tt.setText( activity._name );
            st1.setText( prettyDate );
            st2.setText( activity._note );
            nt.setText( prettySpan );

            return v;
        }
    }

    //--------------------------------------------
    // Activity & Override Methods

    private void showActions( final RwHistory loc )
    {
        AlertDialog.Builder builder = // AlertDialog
            new AlertDialog.Builder( this, R.style.RwAlertDialogTheme );

        final String[] items = new String[] {
                RwApp.current.getString( R.string.locActEdit   ),
                RwApp.current.getString( R.string.locActDelete )
            };

        // Option 0 opens the editor for the entry and option 1 deletes it locally with a
        // notify-and-sync transaction; the dialog itself leaves the list untouched until a reload
        // runs.
        builder.setItems( items, (di,selection) ->
        {
            switch ( selection )
            {
                case 0:
                    RwHistEdit.show( this, loc );
                    break;

                case 1:
                    loc.deleteLocal( RwTxn.getTxnNotifyAndSync() );
                    break;

                default:
                    break;
            }
        });

        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /** Launch the history list for a site */
    public static void show(Activity parent, RwSite loc)
    {
        RwApp.current.targetActivity = TAG;
        Intent intx = new Intent( parent, RwSiteHistList.class );
        intx.putExtra( EXTRA_SITE, loc );
        parent.startActivity( intx );
    }

    @Override
    public void onClick(View v)
    {
        if ( v == _btnAddCheckIn )
        {
            // "Check-in" adds a timestamp to the site history
            RwHistory hist = new RwHistory(_site, RwHistory.HistTypes.CheckIn );
            // The new entry is marked as a POST and inserted with a notify-only transaction; the
            // site is then updated with a notify-and-sync transaction.
            hist._txn = RwProvider.HttpMethod.POST;
            hist.insertLocal( RwTxn.getTxnNotifyOnly() );
            _site.updateLocal( RwTxn.getTxnNotifyAndSync() );

            // OK, now launch the activity editor for this timestamp
            RwHistEdit.show( this, hist );
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.site_hist_list );

        this.toolbar = findViewById( R.id.toolbar );
        try
        {
            setSupportActionBar( this.toolbar );
        }
        catch (Throwable t)
        {
            // ignored; the activity works without a support action bar
        }
        ActionBar ab = getSupportActionBar(); if ( ab != null )
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        listView = findViewById( android.R.id.list );
        listView.setDivider( null );     // remove divider with dp(0)
        listView.setDividerHeight( 0 );
        listView.setOnItemClickListener( this );

        // Add 'Check-in' button
        _btnAddCheckIn = findViewById( R.id.btnAddCheckIn );
        _btnAddCheckIn.setOnClickListener( this );

        // Get site from Intent
        Intent intx = getIntent();
        _site = intx.getParcelableExtra( EXTRA_SITE );

        RwLoadTask loadTask = new RwLoadTask();
        // Uses the thread pool instead of the default serial executor, and onResume starts a
        // second load right after.
        loadTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

        // Watch for updates to these items
        _obsActivity = new ActivityObserver();

        Uri uri = RwHistory.CONTENT_URI;
        boolean hierarchy = true;       // NOTE: notifyForDescendants: true
        ContentResolver resolver = getContentResolver();
        // Changes to descendant URIs also fire onChange, so a change to any history entry, not
        // only this site's, reloads the list.
        resolver.registerContentObserver( uri, hierarchy, _obsActivity );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregistered once and set to null, so the observer does not reload the list after the
        // activity is destroyed.
        if ( _obsActivity != null )
        {
            getContentResolver().unregisterContentObserver( _obsActivity );
            _obsActivity = null;
        }
    }

    /**
     * Handle event on tapping item in the history list.
     */
    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id )
    {
        // The tapped entry comes from the adapter currently set on the list.
        RwHistory loc = (RwHistory)parent.getItemAtPosition( position );
        showActions(loc);
    }

    /**
     * Handle main Activity menu
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean retval = true;
        int itemId = item.getItemId();
        if ( itemId == android.R.id.home )
        {
            finish();
        }
        else
        {
            retval = super.onOptionsItemSelected( item );
        }
        return ( retval );
    }

    /**
     * Called when the activity resumes
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads every time the activity resumes, for example after RwHistEdit closes, so edits
        // show even if no observer notification arrives.
        RwLoadTask loadTask = new RwLoadTask();
        loadTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    //--------------------------------------------
    // Custom Methods

    public void refreshUI()
    {
        if ( _site != null )
        {
            // A null history is replaced by an empty list so the adapter always has a list. It is
            // read once: the second load task of a first launch may set it to null meanwhile.
            List<RwHistory> history = _site._history;
            if ( history == null ) _site._history = history = new ArrayList<>();
            // Each refresh builds a new adapter and replaces the old one rather than updating it.
            _adapter = new ActivityAdapter( this, 0, history );

            listView.setAdapter( _adapter );
            _adapter.notifyDataSetChanged();
        }
    }
}
