/*
 * Lists saved routes other than the active one and opens the one tapped. onResume starts
 * RwLoadTask, which copies the model's route list off the UI thread, drops the route whose id
 * matches the active route, and stores the result in _routes. onPostExecute then calls refreshUI,
 * which builds a fresh RouteAdapter over _routes; the adapter sorts the list, and each RouteHolder
 * binds one route into a multi_row layout. A tap on a row or on its action button goes through
 * clickRoute, which records the route id on RwApp and returns to RwHome.
 */
package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.RwDivider;
import com.talmeza.android.arch.multi.SwappingHolder;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.ui.RwHome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class RwRouteOpen extends AppCompatActivity {
    static final String TAG = "RwRouteOpen";

    Toolbar toolbar;
    RecyclerView _recycler;
    RouteAdapter _adapter;
    LinearLayoutManager _layoutManager;

    List<RwRoute> _routes;

    /**
     * Sort order applied by each new RouteAdapter; RwRoute.compareStartTime is the default and
     * nothing in this class changes it.
     */
    Comparator<RwRoute> _comparator = RwRoute.compareStartTime;

    public RwRouteOpen() {
    }

    //region setup and init
    public static void show(Activity current) {
        // Started without a request code, so this screen returns no result; the chosen route is
        // handed over through RwApp in clickRoute instead.
        Intent intent = new Intent(current, RwRouteOpen.class);
        current.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_picker);

        configToolbar();

        /*
        * RecyclerView
        * */
        _layoutManager = new LinearLayoutManager(this);
        // No adapter is set here; refreshUI attaches one only once _routes holds a list.
        _recycler = (RecyclerView) findViewById(R.id.recyclerView);
        _recycler.setLayoutManager(_layoutManager);

        //add dividers
        Drawable divider = ContextCompat.getDrawable(this, R.drawable.divider);
        _recycler.addItemDecoration(new RwDivider(divider));
    }

    private void configToolbar() {
        /*
                 * Widget - toolbar
                 * */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A failure to install the toolbar as the action bar is swallowed; the null check below
        // then skips the up button setup.
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable t) {
        }

        /*
        * Add toolbar back button
        * */
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //read routes from model
        new RwLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Runs before the task finishes: on the first resume _routes is still null and nothing is
        // shown, while on later resumes the previous list stays visible until onPostExecute
        // rebuilds the adapter.
        refreshUI();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    //endregion setup and init

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retrn = true;
        switch (item.getItemId())
        {
            // The toolbar up arrow finishes this screen without opening any route.
            case android.R.id.home:
                finish();
                break;

            default:
                retrn = super.onOptionsItemSelected(item);
                break;
        }

        return retrn;
    }

    /**
     * A new adapter is built on every call rather than notifying the old one, because the adapter
     * constructor is where sorting happens.
     */
    private void refreshUI() {
        if (_routes != null) {
            _adapter = new RouteAdapter();
            _recycler.setAdapter(_adapter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    private void clickRoute(RwRoute row) {
        // Null rows are ignored, which covers a touch on the action button of a holder that was
        // never bound; otherwise the route id is stored on RwApp before going home.
        if (row != null) {
            //open the route and return home
            RwApp.current.setOpenRouteId(RwHome._current, row._routeId);

            RwHome.goHome(this);
        }
    }

    //region ASyncTask
    private class RwLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * geos is a copy of RwApp.model.routes, so removing the active route leaves the model list
         * whole. A null or empty model list leaves _routes as it was.
         */
        protected Void doInBackground(Void... param) {
            List<RwRoute> geos = RwApp.model.routes;

            // When the model has routes, the active one is removed by id match; if no route
            // carries that id, the copy is kept whole.
            if (geos != null && geos.size() > 0) {
                geos = new ArrayList<>(geos);
                //discard active route
                RwRoute activeRoute = RwApp.model.activeRoute;
                if (activeRoute != null) {
                    UUID highlightId = activeRoute._routeId;
                    RwRoute temp = null;
                    // The scan walks a second copy and removes after the loop, so geos is not
                    // changed while it is being iterated; only the first route with a matching id
                    // is removed.
                    List<RwRoute> discardList = new ArrayList<>(geos);
                    for (RwRoute row : discardList) {
                        if (row._routeId.equals(highlightId)) {
                            temp = row;
                            break;
                        }
                    }
                    if (temp != null) {
                        geos.remove(temp);
                    }
                }

                // Assigned on the background thread; the UI only picks up the new list when
                // onPostExecute calls refreshUI.
                _routes = geos;
            }

            return null;
        }

        protected void onPostExecute(Void empty) {
            refreshUI();
        }
    }
    //endregion ASyncTask

    //region RouteHolder
    private class RouteHolder extends SwappingHolder
                                implements View.OnClickListener {
        private final RelativeLayout rootRow;

        private final TextView lblTitle;
        private final TextView lblAddress;

        private final LinearLayout layRow2;
        private final TextView lblWest1, lblWest2;
        private final TextView lblEast1, lblEast2;

        private final ImageView imgAction;
        private final View btnAction;

        //internal
        private RwRoute _route;
        /**
         * Starts at -1 so the first bind always loads an image; later binds skip setImageResource
         * when the recycled holder already shows the same resource id.
         */
        private int _imageId = -1;

        public RouteHolder(View itemView) {
            super(itemView);
            // A click anywhere on the row opens the bound route; touches on btnAction are handled
            // by its own touch listener below.
            itemView.setOnClickListener(this);

            rootRow = (RelativeLayout) itemView.findViewById(R.id.rootRow);

            lblTitle = (TextView) itemView.findViewById(R.id.lblTitle);

            lblAddress = (TextView) itemView.findViewById(R.id.lblAddress);
            layRow2 = (LinearLayout) itemView.findViewById(R.id.layRow2);
            // The address line is hidden for every route row; only the title and the four corner
            // labels are filled in bindRow.
            lblAddress.setVisibility(View.GONE);
            lblWest1 = (TextView) itemView.findViewById(R.id.lblWest1);
            lblWest2 = (TextView) itemView.findViewById(R.id.lblWest2);
            lblEast1 = (TextView) itemView.findViewById(R.id.lblEast1);
            lblEast2 = (TextView) itemView.findViewById(R.id.lblEast2);

            imgAction = (ImageView) itemView.findViewById(R.id.imgAction);
            btnAction = itemView.findViewById(R.id.btnAction);

            // The listener returns true for every event, so it consumes the whole gesture and
            // drives the pressed state itself; the route opens on ACTION_UP, while ACTION_CANCEL
            // only clears the pressed look.
            btnAction.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            btnAction.setPressed(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            btnAction.setPressed(false);
                            clickRoute(_route);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            btnAction.setPressed(false);
                            break;
                    }
                    return true;
                }
            });
        }

        /**
         * West labels get distance and drive time, east labels get start time and total time.
         * Example: a holder last bound to a route with the same start image id keeps its drawable,
         * and only its texts change.
         */
        public void bindRow(RwRoute row) {
            _route = row;

            //image may be cached as resource id
            int resId = row.getStartImageId();
            if (resId != _imageId) {
                _imageId = resId;
                imgAction.setImageResource(_imageId);
            }

            String distText = _route.getTotalDistString();
            String driveText = _route.getDriveTimeText();
            String totalText = _route.getTotalTimeString();
            String startText = row.getStartTimeText();

            lblTitle.setText(row._name);
            lblWest1.setText(distText);
            lblWest2.setText(driveText);
            lblEast1.setText(startText);
            lblEast2.setText(totalText);
        }

        @Override
        public void onClick(View v) {
            if (_route != null) {
                clickRoute(_route);
            }
        }
    } //*** end RouteHolder
    //endregion RouteHolder

    //region Adapter
    private class RouteAdapter extends RecyclerView.Adapter<RouteHolder> {
        /**
         * Sorting changes _routes in place; that list is the loader's copy, so RwApp.model.routes
         * keeps its own order. Lists of zero or one route skip the sort. Only refreshUI builds
         * this adapter, and only after _routes is non-null.
         */
        public RouteAdapter() {
            if (_routes.size() > 1)
                Collections.sort(_routes, _comparator);
        }

        @Override
        public int getItemCount() {
            return _routes.size();
        }

        @Override
        public void onBindViewHolder(RouteHolder holder, int position) {
            RwRoute item = _routes.get(position);
            holder.bindRow(item);
        }

        @Override
        public RouteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //inflate the basic layout row...
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflated with attachToRoot false because RecyclerView adds the row to parent itself.
            View rootView = inflater.inflate(R.layout.multi_row, parent, false);
            return new RouteHolder(rootView);
        }
    } //*** end adapter
    //endregion Adapter
}
