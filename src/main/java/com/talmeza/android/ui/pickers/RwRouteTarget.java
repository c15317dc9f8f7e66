/*
 * Lets the user copy or move a set of selected stops from the active route into either a new route
 * or another existing route. show() starts the screen with stop ids and a mode, and onCreate
 * recovers them from saved state or the intent before building the toolbar and list. Each onResume
 * starts a background load that copies the model's routes, drops the active one and hands the
 * result to refreshUI, which rebuilds a sorted adapter. Tapping a row or its icon runs
 * targetRouteRecent, which checks the stop limit, asks about duplicate locations, appends copies
 * and saves. The create button runs targetRouteNew; in move mode the source stops are deleted only
 * after the target route has saved.
 */
package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.arch.RwDivider;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.arch.multi.SwappingHolder;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.RwRouteEdit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

//*************************************************************************************************
public class RwRouteTarget extends AppCompatActivity    implements View.OnClickListener {
    //*********************************************************************************************
    static final String TAG = "RwRouteTarget";

    /**
     * Stored by ordinal in both the launch intent and the saved state, so reordering these
     * constants changes how stored values are read back.
     */
    public enum TargetMode {
        copy,
        move
    }

    /**
     * The state keys and the extra keys hold the same strings; setState reads each through its own
     * constant.
     */
    private static final String     STATE_SELECTED_STOPS    = "selStopIds";
    private static final String     STATE_MODE              = "mode";
    private static final String     EXTRA_SELECTED_STOPS    = "selStopIds";
    private static final String     EXTRA_MODE              = "mode";


    /**
     * Set by the load task only when an active route exists and at least one other route is left;
     * it controls whether the recent-routes section is shown.
     */
    boolean                     _gotRoutes      = false;
    Toolbar                     toolbar         = null;
    LinearLayout                btnCreateRoute;
    LinearLayout                vueRecent;
    TextView                    lblNewRoute;
    RecyclerView                _recycler;
    LinearLayoutManager         _layoutManager;
    RouteAdapter                _adapter;
    ArrayList<String>           selStopIds;
    /**
     * Stays null until the load task finds a non-empty model list, and refreshUI skips building an
     * adapter while it is null.
     */
    List<RwRoute>               _routes;
    /**
     * Used by the adapter constructor to sort the routes by start time.
     */
    Comparator<RwRoute>         _comparator     = RwRoute.compareStartTime;
    TargetMode                  mode;

    //*********************************************************************************************
    private class RwLoadTask extends AsyncTask<Void, Void, Void> {
        //*****************************************************************************************
        @Override protected Void doInBackground(Void... params) {
            // Runs on a worker thread and reads the shared model list directly.
            List<RwRoute>       routes      = RwApp.model.routes;

            if ((routes != null) && (routes.size() > 0)) {
                // Works on a copy so that the removal below and the adapter's later sort leave the
                // model's list untouched.
                routes = new ArrayList<>(routes);
                RwRoute     activeRoute = RwApp.model.activeRoute;
    
                if (activeRoute != null) {
                    UUID            targetId;
                    RwRoute         route = null;

                    // The active route is matched by its _routeId, not by object identity, so an
                    // equal id in a different instance still counts.
                    targetId = activeRoute._routeId;
                    for (RwRoute tmp : routes) {
                        if (tmp._routeId.equals(targetId)) {
                            route = tmp;
                            break;
                        }
                    }
                    // Drops the active route from this screen's copy of the list so the stops are
                    // never offered their own route as a target.
                    if (route != null) {
                        routes.remove(route);
                    }
                    // With no active route, the copied list is still stored below, but _gotRoutes
                    // is not set, so the recent section stays hidden.
                    if (routes.size() > 0) {
                        _gotRoutes = true;
                    }
                }
                // Written on the worker thread and read on the main thread once onPostExecute
                // calls refreshUI.
                _routes = routes;
            }

            return null;
        }

        //*****************************************************************************************
        @Override protected void onPostExecute(Void param) {
            // Runs on the main thread after loading, so the views can be touched here.
            refreshUI();
        }
    }

    //*********************************************************************************************
    private class RouteHolder extends SwappingHolder implements View.OnClickListener {
        //*****************************************************************************************
        private final   RelativeLayout          rootRow;
        private final   TextView                lblTitle;
        private final   TextView                lblAddress;
        private final   LinearLayout            layRow2;
        private final   TextView                lblEast1;
        private final   TextView                lblEast2;
        private final   TextView                lblWest1;
        private final   TextView                lblWest2;
        private final   ImageView               imgAction;
        private final   View                    btnAction;

        /**
         * The route currently bound to this row; both the row click and the icon touch act on it.
         */
        private RwRoute                         _route;
        /**
         * Starts at -1 so the first bind always sets the image; recycled rows skip
         * setImageResource when the id has not changed.
         */
        private int                             _imageId = -1;

        //*****************************************************************************************
        public RouteHolder(View parent) {
            super(parent);

            // A tap on the row outside the icon goes to onClick below.
            parent.setOnClickListener(this);
            rootRow     = parent.findViewById(R.id.rootRow);
            lblTitle    = parent.findViewById(R.id.lblTitle);
            lblAddress  = parent.findViewById(R.id.lblAddress);
            layRow2     = parent.findViewById(R.id.layRow2);
            lblAddress.setVisibility(View.GONE);
            lblWest1    = parent.findViewById(R.id.lblWest1);
            lblWest2    = parent.findViewById(R.id.lblWest2);
            lblEast1    = parent.findViewById(R.id.lblEast1);
            lblEast2    = parent.findViewById(R.id.lblEast2);

            //here the main icon is both image and button
            imgAction = itemView.findViewById(R.id.imgAction);
            btnAction = parent.findViewById(R.id.btnAction);
            // Handles the icon itself instead of using a click listener: pressed state follows
            // DOWN and CANCEL, and the target action fires on UP.
            btnAction.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();

                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            btnAction.setPressed(true);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            btnAction.setPressed(false);
                            break;
                        case MotionEvent.ACTION_UP: {
                            btnAction.setPressed(false);
                            // May receive a null _route before any bind, which targetRouteRecent
                            // ignores.
                            targetRouteRecent(_route);
                            break;
                        }
                    }

                    // Consuming every event keeps touches on the icon from also reaching the row's
                    // click listener.
                    return true;
                }
            });
        }

        //*****************************************************************************************
        public void bindRow(RwRoute route) {
            String      distTot;
            String      distElap;
            String      timeTot;
            String      timeElap;
            int         startImageId;

            _route = route;

            startImageId = route.getStartImageId();
            if (startImageId != _imageId) {
                _imageId = startImageId;
                imgAction.setImageResource(_imageId);
            }

            // The labels show total distance and drive time on the west side, and start time and
            // total time on the east side, despite the local variable names.
            distTot     = _route.getTotalDistString();
            distElap    = _route.getDriveTimeText();
            timeTot     = _route.getTotalTimeString();
            timeElap    = route.getStartTimeText();

            lblTitle.setText(route._name);
            lblWest1.setText(distTot);
            lblWest2.setText(distElap);
            lblEast1.setText(timeElap);
            lblEast2.setText(timeTot);
        }

        @Override public void onClick(View v) {
            if (_route != null) {
                // Performs the same action as releasing the icon, so the row and its icon give the
                // same result.
                targetRouteRecent(_route);
            }
        }

        final RwRouteTarget outerTarget() { return RwRouteTarget.this; }
    }

    //*********************************************************************************************
    private class RouteAdapter extends RecyclerView.Adapter<RouteHolder> {
        //*****************************************************************************************
        public RouteAdapter() {
            // Sorts the screen's own copy of the routes in place; a list of zero or one entry
            // needs no sort.
            if (RwRouteTarget.this._routes.size() > 1) {
                Collections.sort(RwRouteTarget.this._routes, RwRouteTarget.this._comparator);
            }
        }

        //*****************************************************************************************
        @Override public int getItemCount() {
            // The adapter is only created when _routes is non-null, so this never sees a null
            // list.
            return RwRouteTarget.this._routes.size();
        }

        //*****************************************************************************************
        @Override public void onBindViewHolder(RouteHolder holder, int index) {
            RwRoute     route;

            route = RwRouteTarget.this._routes.get(index);
            holder.bindRow(route);
        }

        //*****************************************************************************************
        @Override public RouteHolder onCreateViewHolder(ViewGroup parent, int type) {
            View        vue;

            // Inflated with attachToRoot false because RecyclerView attaches the row view itself.
            vue = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.multi_row, parent, false);
            return new RouteHolder(vue);
        }
    }

    //*********************************************************************************************
    public static void show(Activity activity, ArrayList<String> ids, TargetMode mode) {
        // A null or empty id list starts nothing, so this entry point never opens the screen
        // without stops to act on.
        if ((ids != null) && (ids.size() > 0)) {
            Intent      intent;

            intent = new Intent(activity, RwRouteTarget.class);
            intent.putStringArrayListExtra(EXTRA_SELECTED_STOPS, ids);
            intent.putExtra(EXTRA_MODE, mode.ordinal());
            activity.startActivity(intent);
        }
    }

    //*********************************************************************************************
    void checkForDupes(List<RwStop> trgStops, List<RwStop> srcStops, final RwPromise promise) {
        // The answer always comes through the promise: true right away when there are no
        // duplicates, otherwise whatever the user picks in the dialog. Callers must continue
        // inside the promise because the dialog does not block.
        if (hasDupes(trgStops, srcStops)) {
            final AlertDialog.Builder   builder;

            builder = RwApp.getSimpleDialogBuilder(this, getString(R.string.txtCheckDupesTitle),
                                    getString(R.string.txtCheckDupesBody));

            builder.setPositiveButton(R.string.txtAnswerYes, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // Yes means go ahead and add the stops even though some share a location.
                    promise.onComplete(true, 0);
                }
            });

            builder.setNegativeButton(R.string.txtAnswerNo, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // No makes the caller add nothing and stay on this screen.
                    promise.onComplete(false, 0);
                }
            });

            builder.create();
            builder.show();
        }
        else {
            // No duplicates, so the caller proceeds without asking.
            promise.onComplete(true, 0);
        }
    }

    //*********************************************************************************************
    private boolean hasDupes(List<RwStop> one, List<RwStop> two) {
        // True when any stop in two has exactly the same roof latitude and longitude as any stop
        // in one. For example, (40.0, -75.0) in both lists gives true, while 40.0 against
        // 40.000001 does not match. An empty list on either side gives false.
        boolean     status = false;

        if ((one.size() > 0) && (two.size() > 0)) {
            for (RwStop stop : two) {
                for (RwStop tmp : one) {
                    Location    coord    = stop.getCoordRoof();
                    Location    coordTmp = tmp.getCoordRoof();

                    if ((coord.getLatitude() == coordTmp.getLatitude()) &&
                        (coord.getLongitude() == coordTmp.getLongitude())) {
                        status = true;
                        // Leaves only the inner loop; the outer loop keeps going, but status is
                        // already true and is never cleared.
                        break;
                    }
                }
            }
        }

        return status;
    }

    //*********************************************************************************************
    void displayFeedback(RwRoute route, int count) {
        String      theMsg;

        // The format strings take the stop count first and the route name second.
        switch (mode) {
        case copy: {
            theMsg = String.format(getString(R.string.txtMsgCopiedStops), count, route._name);
            break;
        }
        case move: {
            theMsg = String.format(getString(R.string.txtMsgMovedStops), count, route._name);
            break;
        }
        default:
            theMsg = "";
        }

        Toast.makeText(this, theMsg, Toast.LENGTH_LONG).show();
    }

    //*********************************************************************************************
    private void configToolbar() {
        ActionBar actionBar;

        toolbar = findViewById(R.id.toolbar);
        // Any error from setSupportActionBar is swallowed; the null check below then covers the
        // case where no action bar was set.
        try {
            setSupportActionBar(toolbar);
        }
        catch (Throwable ignore) {}

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    //*********************************************************************************************
    private void refreshUI() {
        // Called from onCreate, onResume and after loading, so it must work before routes exist;
        // each call with routes builds a new adapter, which sorts the list again.
        vueRecent.setVisibility((_gotRoutes) ? View.VISIBLE : View.GONE);

        if (_routes != null) {
            _adapter = new RouteAdapter();
            _recycler.setAdapter(_adapter);
        }

        // The title and the new-route label follow the mode so the same layout serves both copy
        // and move.
        if (mode == TargetMode.copy) {
            toolbar.setTitle(R.string.txtCopyStops);
            lblNewRoute.setText(R.string.txtCopyToNewRoute);
        }
        else if (mode == TargetMode.move) {
            toolbar.setTitle(R.string.txtMoveStops);
            lblNewRoute.setText(R.string.txtMoveToNewRoute);
        }
    }

    //*********************************************************************************************
    void targetRouteNew() {
        RwRoute srcRoute = RwApp.model.activeRoute;

        if (srcRoute != null) {
            // A new route holds only the selected stops, so only their count is checked against
            // the limit.
            if (selStopIds.size() <= RwApp.current.getMaxStops()) {
                List<RwStop>    srcStops = srcRoute.getStopsFromIds(selStopIds);

                // copySelStops builds the new route from the selected stops, and insertDeep
                // persists it; if the insert fails, nothing else happens and no feedback is shown.
                RwRoute         trgRoute = srcRoute.copySelStops(srcStops);
                if (trgRoute.insertDeep()) {
                    if (mode == TargetMode.move) {
                        // Deleting only after a successful insert means a failed delete leaves the
                        // stops in both routes, which is logged rather than undone.
                        if (!srcRoute.deleteStops(srcStops)) {
                            RwLog.log("RwRouteTarget.targetRouteNew",
                                    "MOVE: delete source failed", 0);
                        }
                    }

                    displayFeedback(trgRoute,selStopIds.size());
                    // Marks the new route as the open one and opens it in the editor.
                    RwApp.current.setOpenRouteId(this, trgRoute._routeId);
                    RwRouteEdit.showNoStack(this, trgRoute);
                }
            }
            else {
                RwCommands.showDialogRouteSizeLimit(this);
            }
        }
    }

    //*********************************************************************************************
    void targetRouteRecent(final RwRoute trgRoute) {
        if (trgRoute != null) {
            // The limit covers the target's combined size: for example, 5 selected stops plus 20
            // already on the target gives 25, which is checked against getMaxStops().
            int         cStopsTrg = selStopIds.size();
            List<RwStop> theStops;

            // Loads the target's current stops by id; these are also the set checked for duplicate
            // locations.
            theStops = RwRoute.getStops(trgRoute._routeId);
            if ((theStops != null) && (theStops.size() > 0)) {
                cStopsTrg = cStopsTrg + theStops.size();
            }

            if (cStopsTrg <= RwApp.current.getMaxStops()) {
                final RwRoute route = RwApp.model.activeRoute;

                if (route != null) {
                    // The selected ids are resolved against the active route, the only route the
                    // selection came from.
                    final List<RwStop> srcStops = route.getStopsFromIds(selStopIds);

                    checkForDupes(theStops, srcStops, new RwPromise() {
                        @Override
                        public void onComplete(boolean success, int userData) {
                            if (success) {
                                List<RwStop>        trgStops;

                                // Copies of the source stops are made for the target route, then
                                // added to its in-memory list before updateDeep saves it with a
                                // database-only transaction.
                                trgStops = route.copyStops(trgRoute, srcStops, false);
                                trgRoute._stops.addAll(trgStops);
                                if (trgRoute.updateDeep(RwTxn.getTxnDbOnly())) {
                                    // As in targetRouteNew, the source stops are removed only
                                    // after the target has saved.
                                    if (mode == TargetMode.move) {
                                        if (!route.deleteStops(srcStops)) {
                                            RwLog.log("RwRouteTarget.targetRouteRecent",
                                                    "MOVE: delete source failed", 0);
                                        }
                                    }

                                    // Reports the number of selected ids, not the number of stops
                                    // resolved from them.
                                    displayFeedback(trgRoute, selStopIds.size());
                                    RwApp.current.setOpenRouteId(RwRouteTarget.this,
                                            trgRoute._routeId);
                                    // Unlike the new-route path, this returns to the home screen
                                    // with the target marked as open instead of opening the
                                    // editor.
                                    RwHome.goHome(RwRouteTarget.this);
                                }
                            }
                        }
                    });
                }
            }
            else {
                RwCommands.showDialogRouteSizeLimit(this);
            }
        }
    }

    //*********************************************************************************************
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);

        // Without stop ids from either saved state or the intent, there is nothing to act on, so
        // the screen closes at once.
        setState(state);
        if (selStopIds != null) {
            setContentView(R.layout.route_target);
            configToolbar();

            btnCreateRoute  = findViewById(R.id.btnCreateRoute);
            btnCreateRoute.setOnClickListener(this);
            vueRecent       = findViewById(R.id.vueRecent);
            lblNewRoute     = findViewById(R.id.lblNewRoute);

            _layoutManager  = new LinearLayoutManager(this);
            _recycler       = findViewById(R.id.recyclerView);
            _recycler.setLayoutManager(_layoutManager);
            _recycler.addItemDecoration(new RwDivider(ContextCompat.getDrawable(this,
                    R.drawable.divider)));

            // At this point only the titles and labels change; the list is filled once the load
            // started in onResume finishes.
            refreshUI();
        }
        else {
            finish();
        }
    }

    //*********************************************************************************************
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean     handled;

        // The toolbar's up arrow only closes this screen; any other item goes to the default
        // handling.
        if (item.getItemId() != android.R.id.home) {
            handled = super.onOptionsItemSelected(item);
        }
        else {
            finish();
            handled = true;
        }

        return handled;
    }

    //*********************************************************************************************
    @Override public void onPause() {
        super.onPause();

        // hide the soft keyboard when leaving the screen
        View        focused = getCurrentFocus();
        // Hides the keyboard only when a view has focus, since a window token is needed.
        if (focused != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    //*********************************************************************************************
    @Override public void onResume() {
        super.onResume();

        // Reloads on every resume on the shared thread pool so that routes changed elsewhere show
        // up when returning to the screen.
        new RwLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Refreshes right away with whatever _routes holds; the load task refreshes again when it
        // finishes.
        refreshUI();
    }

    //*********************************************************************************************
    @Override public void onSaveInstanceState(Bundle state) {
        // Saves the mode and ids so setState can rebuild the screen without the intent.
        state.putInt(STATE_MODE, mode.ordinal());
        state.putStringArrayList(STATE_SELECTED_STOPS, selStopIds);
        super.onSaveInstanceState(state);
    }

    //*********************************************************************************************
    @Override public void onClick(final View vue) {
        // This listener is only attached to the create button; row taps are handled by
        // RouteHolder.
        if (vue == btnCreateRoute) {
            targetRouteNew();
        }
    }

    //*********************************************************************************************
    private void setState(Bundle state) {
        // Saved state is used first, and only when no ids have been set yet.
        if ((state != null) && (selStopIds == null)) {
            mode            = TargetMode.values()[state.getInt(STATE_MODE)];
            selStopIds      = state.getStringArrayList(STATE_SELECTED_STOPS);
        }

        if (selStopIds == null) {
            Intent          intent;

            intent          = getIntent();
            // A missing mode extra reads as ordinal 0, which is copy.
            mode            = TargetMode.values()[intent.getIntExtra(EXTRA_MODE, 0)];
            selStopIds      = intent.getStringArrayListExtra(EXTRA_SELECTED_STOPS);
        }
    }
}
