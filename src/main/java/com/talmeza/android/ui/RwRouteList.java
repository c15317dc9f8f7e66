/*
 * Lists the stored routes in a RecyclerView that can be searched and sorted, with per-row
 * multi-selection and swipe gestures. Routes are loaded off the main thread into _itemsAll by a
 * load task started in onResume and again by a content observer. Each refresh builds a new
 * RouteAdapter, which copies _itemsAll into _itemsView, sorts it with the current comparator and
 * restores the saved scroll position. A shared MultiSelectorHash keyed by route id holds the
 * selection across recycled holders, and the action-mode callbacks read it. onResume registers the
 * observer and a local broadcast receiver, onPause unregisters them, and the list position is
 * saved in between.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solviren.android.commoncore.log.L;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwDivider;
import com.talmeza.android.arch.RwIActionBar;
import com.talmeza.android.arch.RwOnCompleted;
import com.talmeza.android.arch.multi.MultiSelectorHash;
import com.talmeza.android.arch.multi.SwappingHolder;
import com.talmeza.android.data.RwActionList;
import com.talmeza.android.data.RwActionType;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.ui.pickers.RwActionPicker;
import com.talmeza.android.utils.RwAppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

////////////////////////////////////////////////////////////////////////////////////////////////////
public class RwRouteList extends Fragment implements
        View.OnClickListener,
        RwIActionBar {
    /**
     * Also passed to RwHome as the fragment tag, both to show this list and to select its
     * navigation item.
     */
    static final String TAG = "RwRouteList";

    //region <Private Constants>
    private enum SortModes {Date, Name, Unsorted}
    //endregion

    //region <Fields>
    FloatingActionButton fab;
    /**
     * The navigation buttons and the floating button are hidden together in multi-select mode and
     * shown again when it ends.
     */
    ImageButton btnPlanner;
    ImageButton btnRoutes;
    ImageButton btnSites;
    ImageButton btnScheds;
    ImageButton btnHistory;
    /**
     * Select-all button and spacer are visible only while multi-select mode is on.
     */
    Button btnSelectAll;
    View vwSpacer;
    RecyclerView _recycler;
    LinearLayoutManager _layoutManager;
    RouteAdapter _adapter;
    /**
     * The observer and the receiver are created fresh in each onResume and unregistered in
     * onPause.
     */
    ObserverRoute _obsRoute;
    EventReceiver _sink;
    MenuItem _menuItemSearch;
    MenuItem _menuItemSort;
    MenuItem _menuItemSortByDate;
    MenuItem _menuItemSortByName;
    SearchView _searchView;
    ActionMode _actionMode;

    /**
     * Full route list as last loaded; it is replaced wholesale by the load task and by the
     * observer, never merged.
     */
    List<RwRoute> _itemsAll;
    /**
     * Filtered and sorted copy that backs the adapter; each new RouteAdapter recreates it from
     * _itemsAll.
     */
    List<RwRoute> _itemsView;
    /**
     * Created with no arguments, so it posts to the looper of the thread that constructed the
     * fragment.
     */
    Handler _handler = new Handler();
    /**
     * Starts as the start-time comparator, which is the one kept when the sort mode is Unsorted.
     */
    Comparator<RwRoute> _comparator = RwRoute.compareStartTime;
    /**
     * Starts as Unsorted, so the first setSortOrder call with Date or Name always applies its
     * comparator, icon and preference.
     */
    SortModes _sortMode = SortModes.Unsorted;
    /**
     * Pixel offset of the first visible row from the top padding, and its adapter index; -1 means
     * no row was visible.
     */
    int topView = 0;
    int positionIndex = 0;
    //endregion

    //region <Methods>
    public final Runnable updateOnMain = this::refreshUI;

    /**
     * Offers RouteDisplay for the active route and RouteOpenInPlanner for any other, followed in
     * both cases by start update, share and copy, in that order.
     */
    private void clickRoute(RwRoute item) {
        RwActionList actions;

        if (item != null) {
            actions = new RwActionList();
            if (item.isActiveRoute()) {
                actions.items.add(RwActionType.RouteDisplay);
            }
            else {
                actions.items.add(RwActionType.RouteOpenInPlanner);
            }
            actions.items.add(RwActionType.RouteUpdateStart);
            actions.items.add(RwActionType.RouteShare);
            actions.items.add(RwActionType.RouteCopy);

            RwRouteView.show(getActivity(), item, actions);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == fab) {
            // A new route is stamped with the current time and handed to RwCommands, which creates
            // it.
            RwRoute route = new RwRoute(DateTime.now());
            RwCommands.createRoute(getActivity(), route);
        }
        // Each navigation button switches fragments through RwHome by tag and also selects the
        // matching nav item, except Planner.
        if (view == btnPlanner) {
            RwHome._current.showPlanner();
        }
        if (view == btnRoutes) {
            RwHome._current.showFragment(RwRouteList.TAG);
            RwHome._current.selectNavItem(RwRouteList.TAG);
        }
        if (view == btnSites) {
            RwHome._current.showFragment("RwSiteList");
            RwHome._current.selectNavItem("RwSiteList");
        }
        if (view == btnScheds) {
            RwHome._current.showFragment("RwScheduleList");
            RwHome._current.selectNavItem("RwScheduleList");
        }
        if (view == btnHistory) {
            RwHome._current.showFragment("RwHistList");
            RwHome._current.selectNavItem("RwHistList");
        }
        if (view == btnSelectAll) {
            selectAll();
        }
    }

    /**
     * Does nothing until the routes are loaded and the fragment is attached, so a late load or
     * observer callback after detaching is dropped.
     */
    private void refreshUI() {
        Activity activity = getActivity();
        if (_itemsAll != null && activity != null && isAdded()) {
            // A new adapter is built rather than notifying the old one, so _itemsView is re-copied
            // and re-sorted with the current comparator.
            _adapter = new RouteAdapter();
            _recycler.setAdapter(_adapter);
            restoreListPosition();
        }
    }

    /**
     * Loads routes on a worker thread; onPostExecute runs on the main thread, where refreshUI may
     * touch views.
     */
    private class RwLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // The field is assigned from the worker thread and read on the main thread in
            // onPostExecute.
            _itemsAll = RwRoute.getRoutes();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            refreshUI();
        }
    }

    /**
     * Passing a null handler means onChange is called on a binder thread, not the main thread.
     */
    private class ObserverRoute extends ContentObserver {
        public ObserverRoute() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // The reload runs on the observer's thread, and only the UI rebuild is posted through
            // the handler.
            _itemsAll = RwRoute.getRoutes();
            _handler.post(updateOnMain);
        }
    }

    /**
     * Only the active-route-changed action is registered, and receiving it switches to the
     * planner.
     */
    private class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null RwHome._current is tolerated here, since the broadcast may arrive when no
            // home screen is current.
            if (intent.getAction().equals("com.talmeza.android.data.RwConstants.ACTION_ActiveRouteChanged")) {
                if (RwHome._current != null) RwHome._current.showPlanner();
            }
        }
    }

    /**
     * Called when the sort order changes, so the re-sorted list opens at its first row.
     */
    private void resetListPosition() {
        topView = 0;
        positionIndex = 0;
    }

    private void restoreListPosition() {
        // Skips restoring when the first-visible lookup returned -1, which is what an empty list
        // gives.
        if (positionIndex != -1) {
            _layoutManager.scrollToPositionWithOffset(positionIndex, topView);
        }
    }

    private void saveListPosition() {
        int dtop;

        // save index and top position
        positionIndex = _layoutManager.findFirstVisibleItemPosition();
        // The offset is measured from the top padding: a first child at top 40 with padding 16 is
        // stored as 24 and restored at that offset.
        View v = _recycler.getChildAt(0);
        dtop = (v == null) ? 0 : (v.getTop() - _recycler.getPaddingTop());
        topView = dtop;
    }

    @Override
    public String getTitle () {
        return RwApp.current.getString(R.string.menu_routes);
    }

    /**
     * Deletes a single holder from the list
     */
    void deleteRow(final RouteHolder holder, final RwRoute route) {
        // Used for swipe-left deletion; the row must be redrawn in either branch because the swipe
        // left it translated off screen.
        Activity parent = getActivity();

        // Without delete access no confirmation is shown, and the access-denied dialog is shown
        // instead.
        if (RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.Route)) {
            if (route != null) {
                String title = RwApp.current.getString(R.string.txtConfirmDelete);
                String message = RwApp.current.getString(R.string.routeDeleteConfirm);

                // The index is captured now because the confirmation callback fires later, after
                // the adapter may have moved.
                final int idxRow = holder.getAdapterPosition();
                _adapter.notifyItemChanged(idxRow); // causes item to show is normal state

                L.d(TAG, "holder key " + holder.getKey());

                // Deletion and its confirmation dialog belong to the route; the list is only
                // trimmed when the user confirms.
                route.deleteWithConfirm(parent, title, message, false, new RwOnCompleted() {
                    @Override
                    public void onPositive() {
                        // Both lists are trimmed: _itemsAll by route id, _itemsView by object
                        // identity, with the removal animated at the captured index.
                        removeItem(holder.getKey());
                        if (_itemsView.remove(route)) _adapter.notifyItemRemoved(idxRow);
                    }

                    @Override
                    public void onNegative() {
                    }
                });
            }
        }
        else {
            // denied
            _adapter.notifyDataSetChanged();
            // The data-set notification just above snaps the swiped row back before the
            // access-denied dialog appears.
            AlertDialog.Builder dialog = RwApp.getSimpleDialogBuilder(parent,
                    RwApp.current.getString(R.string.txtAccessDenied),
                    RwApp.current.getString(R.string.txtContactDispatcher));
            dialog.setNeutralButton(R.string.txtGotIt, null);
            dialog.create();
            dialog.show();
        }
    }

    /** Deletes several holders from the list */
    void deleteRows(List<RwRoute> items) {
        // Null or empty input is ignored; otherwise deletion is left to RwCommands, and the list
        // updates when the content observer fires.
        if (items != null && items.size() > 0) {
            RwCommands.deleteRoutes(getActivity(), items);
        }
    }

    /** removes a row from the list */
    void removeItem(String key) {
        // Scans from the end toward index 0, so for size 3 the indices checked are 2, 1 and 0;
        // only the last matching entry is removed.
        if (_itemsAll.size() == 0) return;

        for (int i = 0, idx = _itemsAll.size(), len = idx; i < len; i++, idx--) {
            String itemKey = _itemsAll.get(idx - 1)._routeId.toString();
            if (itemKey.equals(key)) {
                // The bounds check is logged rather than thrown when it fails, and the scan then
                // goes on.
                if (idx-1 < _itemsAll.size()) {
                    _itemsAll.remove(idx - 1);
                    return;
                }
                RwLog.log(TAG, "Trying to remove invalid value. itemKey: " + itemKey + " size: " + _itemsAll.size() + " idx: " + (idx-1), 1);
            }
        }
    }

    //endregion

    //region <Multi Selection>
    MultiSelectorHash _multiSelector = new MultiSelectorHash();
    /**
     * Drives the contextual action bar shown in multi-select mode; its menu comes from
     * R.menu.action_bar.
     */
    ActionMode.Callback actionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // inflate the menu on the action bar
            mode.getMenuInflater().inflate(R.menu.action_bar, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem menuItem) {
            List<RwRoute> selected;
            if (_itemsView != null) {
                // The selection is resolved before the picker opens, so the picker callback
                // deletes the routes chosen at that moment.
                selected = getSelected();

                //region <Switch>
                //noinspection SwitchStatementWithTooFewBranches
                switch (menuItem.getItemId()) {
                    case R.id.menu_grid:
                        // Only MultiDelete is acted on; after any choice, or none, the mode ends
                        // and the selection is cleared.
                        RwActionPicker.show(getActivity(), RwConstants.RwMultiModes.MultiRoute, (dlg, act) -> {
                            if (act != null) {
                                switch (act.actType) {
                                    case MultiDelete:
                                        deleteRows(selected);
                                        break;
                                }
                            }
                            // The action mode ends here from the callback, since returning false
                            // below does not end it.
                            exitMultiMode();
                            mode.finish();
                        });
                    default:
                        break;
                }
                //endregion
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the action bar by any means, including Back, also restores the normal
            // buttons and clears the selection.
            exitMultiMode();
            _actionMode = null;
        }
    };

    void enterMultiMode() {
        // Hides the navigation row and the floating button, shows select-all and makes rows
        // selectable, then starts the support action mode.
        fab.setVisibility(View.GONE);
        btnPlanner.setVisibility(View.GONE);
        btnRoutes.setVisibility(View.GONE);
        btnSites.setVisibility(View.GONE);
        btnScheds.setVisibility(View.GONE);
        btnHistory.setVisibility(View.GONE);

        btnSelectAll.setVisibility(View.VISIBLE);
        vwSpacer.setVisibility(View.VISIBLE);

        _multiSelector.setSelectable(true);
        // The cast requires the host activity to be an AppCompatActivity.
        _actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);
    }

    /**
     * Undoes enterMultiMode and clears every selected key; it can be reached from the action bar,
     * from deselecting the last row and from the picker.
     */
    void exitMultiMode() {
        fab.setVisibility(View.VISIBLE);
        btnPlanner.setVisibility(View.VISIBLE);
        btnRoutes.setVisibility(View.VISIBLE);
        btnSites.setVisibility(View.VISIBLE);
        btnScheds.setVisibility(View.VISIBLE);
        btnHistory.setVisibility(View.VISIBLE);

        btnSelectAll.setVisibility(View.GONE);
        vwSpacer.setVisibility(View.GONE);

        if (_multiSelector != null) {
            _multiSelector.setSelectable(false);
            _multiSelector.clearSelections();
        }

        if (_actionMode != null) {
            _actionMode.finish();
        }

        // A full redraw is needed because every bound row may still show its selected state.
        _adapter.notifyDataSetChanged();
    }

    /**
     * Row view for one route; its selection state is read from the fragment's shared selector by
     * route-id key, not stored in the holder.
     */
    private class RouteHolder
            extends SwappingHolder
            implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Last image resource set on imgAction, so rebinding with the same id skips
         * setImageResource; -1 forces the first bind to set it.
         */
        private int _imageId = -1;
        /**
         * the main view on the holder
         */
        private final RelativeLayout rootRow;
        /**
         * label that shows the name of the route
         */
        private final TextView lblTitle;
        /**
         * address label, hidden in this list
         */
        private final TextView lblAddress;
        /**
         * label that shows the total distance of the route
         */
        private final TextView lblWest1;
        /**
         * label that shows the drive time of the route
         */
        private final TextView lblWest2;
        /**
         * label that shows the start time of the route
         */
        private final TextView lblEast1;
        /**
         * label that shows the total time of the route
         */
        private final TextView lblEast2;
        /**
         * label that shows the violations of the route
         */
        private final TextView lblVio;
        /**
         * label that shows the note of the route
         */
        private final TextView lblNote;
        /**
         * violation alert image
         */
        private final ImageView imgVio;
        /**
         * Progress bar, action image, action button and bound route; btnAction is the tap target
         * that toggles selection.
         */
        private final ProgressBar progress;
        private final ImageView imgAction;
        private final View btnAction;
        /**
         * Null until bindRoute runs; getKey and onClick both check for that.
         */
        private RwRoute _route;

        /**
         * Click and long-click go to this holder, while touches on btnAction are handled
         * separately below.
         */
        public RouteHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            // The selectable state is copied from the shared selector before the views are found;
            // at this point getKey is still null.
            setSelectable(_multiSelector.isSelectable());
            setActivated(_multiSelector.isSelected(getKey()));

            rootRow = itemView.findViewById(R.id.rootRow);
            lblTitle = itemView.findViewById(R.id.lblTitle);
            lblAddress = itemView.findViewById(R.id.lblAddress);
            lblAddress.setVisibility(View.GONE); // noise...
            lblWest1 = itemView.findViewById(R.id.lblWest1);
            lblWest2 = itemView.findViewById(R.id.lblWest2);
            lblEast1 = itemView.findViewById(R.id.lblEast1);
            lblEast2 = itemView.findViewById(R.id.lblEast2);
            lblVio = itemView.findViewById(R.id.lblVio);
            lblNote = itemView.findViewById(R.id.lblNote);
            imgVio = itemView.findViewById(R.id.imgVio);
            progress = itemView.findViewById(R.id.progress);
            // The drawable is loaded from the fragment's activity, so the holder must be created
            // while the fragment is attached.
            progress.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.stop_progress));
            imgAction = itemView.findViewById(R.id.imgAction);
            btnAction = itemView.findViewById(R.id.btnAction);

            // Returns true for every event, so btnAction never gets its own click handling, and
            // its pressed state is set by hand.
            btnAction.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int act = event.getAction();

                    switch (act) {
                        case MotionEvent.ACTION_DOWN:
                            btnAction.setPressed(true);
                            break;
                        // finger was dragged off view
                        case MotionEvent.ACTION_CANCEL:
                            btnAction.setPressed(false);
                            break;
                        // Lifting the finger on btnAction enters multi-select mode if needed, then
                        // toggles this row through the selector.
                        case MotionEvent.ACTION_UP:
                            btnAction.setPressed(false);
                            if (!_multiSelector.isSelectable()) {
                                enterMultiMode();
                                setSelectable(true);
                            }

                            // After the block above the selector is selectable, so a tap on
                            // btnAction always reaches tapSelection.
                            if (_multiSelector.isSelectable()) {
                                if (_multiSelector.tapSelection(RouteHolder.this)) {
                                    boolean selected = _multiSelector.isSelected(getKey());
                                    markRowSelected(selected, true);
                                }
                            }
                            break;
                    }
                    return true;
                }
            });
        }

        /**
         * bind the row to the data in the entry
         *
         * @param route used to grab the data from
         */
        public void bindRoute(RwRoute route) {
            // Registers this holder under its new key so the selector can update the right holder
            // after recycling.
            _route = route;
            _multiSelector.bindHolder(this, getKey());

            //region <Title>
            int typeFace = Typeface.NORMAL;
            // The active route's title is bold; the typeface is reset to normal for every other
            // route because holders are reused.
            if (route.isActiveRoute()) {
                typeFace = Typeface.BOLD;
            }
            lblTitle.setTypeface(null, typeFace);
            //endregion

            int imageId = route.getStartImageId();
            // Compared against the cached id so a scroll that rebinds the same route does not
            // reload the image.
            if (imageId != _imageId) {
                _imageId = imageId;
                imgAction.setImageResource(imageId);
            }

            // The row highlight is reapplied on each bind, so a recycled holder does not keep
            // another route's selection.
            boolean selected = _multiSelector.isSelected(getKey());
            rootRow.setSelected(selected);

            RwAppUtils.setProgress(null, progress, null);

            String txtDist = _route.getTotalDistString();
            String txtTime = _route.getDriveTimeText();
            String txtCost = _route.getTotalTimeString();
            // txtScore holds the start time text and goes to lblEast1, while txtCost holds the
            // total time and goes to lblEast2.
            String txtScore = route.getStartTimeText();

            lblTitle.setText(route._name);
            lblWest1.setText(txtDist);
            lblWest2.setText(txtTime);
            lblEast1.setText(txtScore);
            lblEast2.setText(txtCost);

            RwAppUtils.setNote(route._note, lblNote);

            RwAppUtils.setViolations(_route.getVioShortText(), lblVio, imgVio);
        }

        //region <Multi Select>
        @Override
        public String getKey() {
            // The key is the route id as a string, and every selection map lookup in this file
            // uses the same form.
            return (_route != null) ? _route._routeId.toString() : null;
        }

        /**
         * Updates the row background when the selectable state changes.
         */
        @Override
        public void setSelectable(boolean selectable) {
            // The constructor calls this before its views are assigned, and btnAction is assigned
            // last, so null btnAction means rootRow is not ready.
            super.setSelectable(selectable);
            if (selectable) {
                boolean selected = _multiSelector.isSelected(getKey());
                if (selected) {
                    if (btnAction != null) rootRow.setSelected(true);
                    itemView.setActivated(selected);
                }
                else {
                    if (btnAction != null) rootRow.setSelected(false);
                    itemView.setActivated(selected);
                }
            }
            else {
                // Leaving selectable mode clears the highlight but not the itemView activated
                // state.
                if (btnAction != null) rootRow.setSelected(false);
            }
        }

        /**
         * Only sets the selected state on btnAction and rootRow; the two-argument form below also
         * updates the count and the mode.
         */
        void markRowSelected(boolean selected) {
            btnAction.setSelected(selected);
            rootRow.setSelected(selected);
        }

        /**
         * Refreshes the action-bar count; with updateRow set, deselecting the last key ends
         * multi-select mode.
         */
        void markRowSelected(boolean selected, boolean updateRow) {
            btnAction.setSelected(selected);
            rootRow.setSelected(selected);
            updateSelectedCount();

            if (updateRow) {
                markRowSelected(selected);

                // Ending the mode here means clearing the last selection behaves like closing the
                // action bar.
                if (!selected && _multiSelector.getSelectedKeys().size() == 0) {
                    exitMultiMode();
                }
            }
        }

        /**
         * Flips the key's state directly in the selector, unlike tapSelection, which decides for
         * itself.
         */
        public void tryToggleSelect(String key) {
            boolean selected = !_multiSelector.isSelected(key);
            _multiSelector.setSelected(key, selected);
            markRowSelected(selected, true);
        }

        /**
         * If the user clicks the row, view the data
         */
        @Override
        public void onClick(View v) {
            // A click before binding is ignored.
            if (_route == null) return;
            // Outside multi-select mode a click opens the route's action list; inside it a click
            // toggles selection.
            if (!_multiSelector.isSelectable()) {
                clickRoute(_route);
            }
            else {
                tryToggleSelect(getKey());
            }
        }

        /**
         * If you long click a row, you go into multi-edit mode
         */
        @Override
        public boolean onLongClick(View view) {
            // Only the first long click enters the mode; once it is on, long clicks do nothing but
            // are still consumed.
            if (!_multiSelector.isSelectable()) {
                enterMultiMode();
                // The row is marked only when tapSelection reports a change; the count is
                // refreshed because the action bar now exists.
                if (_multiSelector.tapSelection(this)) {
                    markRowSelected(_multiSelector.isSelected(getKey()));
                    updateSelectedCount();
                }
            }
            // Returning true keeps the following click from also firing and toggling the row
            // straight back.
            return true;
        }
        //endregion
    }

    /**
     * Each instance owns a new _itemsView built at construction, so replacing the adapter drops
     * any filter applied to the old one.
     */
    private class RouteAdapter extends RecyclerView.Adapter<RouteHolder> {
        //region <Lifetime>
        public RouteAdapter() {
            // A copy is taken so that filtering can clear and refill _itemsView without touching
            // _itemsAll.
            _itemsView = new ArrayList<>(_itemsAll);

            // Lists of zero or one route are left as they are, since there is nothing to order.
            if (_itemsView.size() >= 2) Collections.sort(_itemsView, _comparator);
        }
        //endregion

        //region <ViewHolder>
        @Override
        public RouteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            view = inflater.inflate(R.layout.multi_row, parent, false);

            return new RouteHolder(view);
        }

        @Override
        public void onBindViewHolder(RouteHolder holder, int position) {
            // Reads from the filtered view, so positions match _itemsView and not _itemsAll.
            RwRoute item = _itemsView.get(position);
            holder.bindRoute(item);
        }

        @Override
        public int getItemCount() {
            return _itemsView.size();
        }
        //endregion

        //region <Filter>
        public void filter(String query) {
            // Rebuilds _itemsView in place; an empty query restores every loaded route.
            _itemsView.clear();
            if (query.isEmpty()) _itemsView.addAll(_itemsAll);
            else if (_itemsAll.size() > 1) {
                // Matching is a case-insensitive substring test, so the query "ab" matches a route
                // named "Cab Run".
                query = query.toLowerCase();

                RwRoute item;
                // The scan goes from the last route to the first, and the sort below sets the
                // final order.
                for (int i = 0, idx = _itemsAll.size(), len = idx; i < len; i++, idx--) {
                    item = _itemsAll.get(idx - 1);
                    if (item._name.toLowerCase().contains(query)) _itemsView.add(item);
                }
            }

            // The result is re-sorted because both branches above add routes in list order, not
            // comparator order.
            if (_itemsView.size() >  1) {
                Collections.sort(_itemsView, _comparator);
            }
            notifyDataSetChanged();
        }
        //endregion
    }
    //endregion

    //region <Search>
    // the search text has been changed, apply the filter
    SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Every keystroke re-filters; the null check covers typing before the first load has
            // built an adapter.
            if (_adapter != null) _adapter.filter(newText);
            return true;
        }

        // apply the filter on submit as well
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submit applies the same filter as typing.
            _adapter.filter(query);
            return true;
        }
    };
    //endregion

    //region <Selection Helpers>
    void selectAll() {
        // Selects only routes in the filtered view, so routes hidden by the search are left
        // unselected.
        if (_itemsView != null) {
            for (RwRoute item : _itemsView) {
                // Keys are set directly in the selector, and the full notify redraws each row with
                // its new state.
                _multiSelector.setSelected(item._routeId.toString(), true);
            }

            updateSelectedCount();
            _adapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps selected keys back to routes via a route-id lookup over _itemsView, so a route that is
     * not visible has no lookup entry.
     */
    List<RwRoute> getSelected() {
        List<RwRoute> results = new ArrayList<>();
        // Both loops run backwards; with selected keys ["a", "b"] the result comes back as route
        // b, then route a.
        List<String> userIds = _multiSelector.getSelectedKeys();

        // quickly get lookups into dictionary so we can query by routeId
        Map<String, RwRoute> lookup = new HashMap<>();
        RwRoute item;
        for (int i = 0, idx = _itemsView.size(), len = idx; i < len; i++, idx--) {
            item = _itemsView.get(idx - 1);

            lookup.put(item._routeId.toString(), item);
        }

        // look up from selected keys
        for (int i = 0, idx = userIds.size(), len = idx; i < len; i++, idx--) {
            String routeId = userIds.get(idx - 1);
            // The lookup result is added unchecked, with no test for a missing key.
            item = lookup.get(routeId);

            results.add(item);
        }
        return results;
    }

    /**
     * The title is only updated while an action mode exists; otherwise the count is not shown
     * anywhere.
     */
    void updateSelectedCount() {
        if (_actionMode != null) {
            int num = _multiSelector.getSelectedKeys().size();
            // Locale.US keeps the number formatting fixed, whatever the device locale.
            String format = String.format(Locale.US, getString(R.string.txtNumSelected), num);

            _actionMode.setTitle(format);
        }
    }
    //endregion

    //region <Sorting>
    MenuItemCompat.OnActionExpandListener onActionExpandListener = new MenuItemCompat.OnActionExpandListener() {
        // The sort item is hidden while search is expanded and shown again once it collapses;
        // returning true lets the expand or collapse go ahead.
        public boolean onMenuItemActionCollapse(MenuItem item) {
            if (_menuItemSort != null) _menuItemSort.setVisible(true);
            return true;
        }

        public boolean onMenuItemActionExpand(MenuItem item) {
            if (_menuItemSort != null) _menuItemSort.setVisible(false);
            return true;
        }
    };

    /**
     * Marks the active sort item with the selected icon and the other with the plain one; Unsorted
     * changes neither.
     */
    void setSortImage(SortModes sortType) {
        switch (sortType) {
            case Name:
                // Only the name item is null-checked, since both items are found together in
                // onCreateOptionsMenu and are null before the menu exists.
                if (_menuItemSortByName != null) {
                    _menuItemSortByName.setIcon(getResources().getDrawable(R.drawable.sort_selected));
                    _menuItemSortByDate.setIcon(getResources().getDrawable(R.drawable.sort));
                }
                break;
            case Date:
                if (_menuItemSortByName != null) {
                    _menuItemSortByName.setIcon(getResources().getDrawable(R.drawable.sort));
                    _menuItemSortByDate.setIcon(getResources().getDrawable(R.drawable.sort_selected));
                }
                break;
        }
    }

    /**
     * Changes the comparator and the persisted preference, but the caller must refresh the UI to
     * re-sort the list.
     */
    void setSortOrder(SortModes sortType) {
        // Reselecting the current mode is a no-op, so the scroll position is not reset.
        if (sortType != _sortMode) {
            resetListPosition();

            _sortMode = sortType;

            // Unsorted matches neither case and keeps the previous comparator.
            switch (sortType) {
                case Name:
                    _comparator = RwRoute.compareName;
                    break;
                case Date:
                    _comparator = RwRoute.compareStartTime;
                    break;
            }

            // The mode is stored by ordinal, so onCreateView maps it back through
            // SortModes.values() and enum order must not change.
            setSortImage(sortType);

            // persist the current sort values
            RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastRouteSort", sortType.ordinal());
        }
    }
    //endregion

    //region <Touch Helpers>
    Paint paint = new Paint();
    /**
     * No dragging is allowed; rows swipe left to delete or right to edit.
     */
    ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(
            0, // dragDirs
            ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) { // swipeDirs
        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Swiping is turned off in multi-select mode so that gestures there only select.
            return (_multiSelector.isSelectable()) ? 0 : super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returns false because reordering is not supported, and the drag directions are 0.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            // The route is taken from the holder, not looked up by position.
            RouteHolder vh = (RouteHolder) holder;
            RwRoute route = vh._route;

            // A left swipe leads to the access check and confirmation in deleteRow, which also
            // puts the row back.
            if (direction == ItemTouchHelper.LEFT) {
                // swiped left: delete the route
                deleteRow(vh, route);
            }
            // A right swipe opens the editor; the row is then redrawn so it slides back instead of
            // staying swiped away.
            if (direction == ItemTouchHelper.RIGHT) {
                RwRouteEdit.show(getActivity(), vh._route);
                _adapter.notifyItemChanged(holder.getAdapterPosition()); // causes item to show is normal state
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Custom drawing is limited to swipes: a colored background under the exposed area
            // plus an icon, then normal drawing of the row.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                View itemView = viewHolder.itemView;
                // The icon is a square one third of the row height, inset by that same third: a
                // 90-pixel row gets a 30 by 30 icon 30 pixels in from the edge.
                float height = (float) (itemView.getBottom() - itemView.getTop());
                float width = height / 3;

                Bitmap icon;
                // A positive dX is a right swipe, which exposes the left edge and gets the edit
                // icon.
                if (dX > 0) {
                    paint.setColor(Color.parseColor("#388E3C"));
                    // The background spans from the row's left edge to dX, growing as the finger
                    // moves right.
                    RectF background = new RectF((float) itemView.getLeft(), (float) itemView.getTop(), dX, (float) itemView.getBottom());
                    c.drawRect(background, paint);
                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_edit);

                    // Covers the second third of the row height and width left + width to left + 2
                    // * width.
                    RectF icon_dest = new RectF((float) itemView.getLeft() + width, (float) itemView.getTop() + width, (float) itemView.getLeft() + 2 * width, (float) itemView.getBottom() - width);
                    c.drawBitmap(icon, null, icon_dest, paint);
                } else {
                    // A left swipe exposes the right edge and gets the trash icon.
                    paint.setColor(Color.parseColor("#D32F2F"));
                    // dX is negative here, so right + dX is the left edge of the revealed strip.
                    RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                    c.drawRect(background, paint);
                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.trash);

                    // Mirrors the edit icon: width right - 2 * width to right - width, inset from
                    // the right edge.
                    RectF icon_dest = new RectF((float) itemView.getRight() - 2 * width, (float) itemView.getTop() + width, (float) itemView.getRight() - width, (float) itemView.getBottom() - width);
                    c.drawBitmap(icon, null, icon_dest, paint);
                }
            }
            // The superclass call moves the row itself by dX; it runs for every action state.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    };
    /**
     * Scrolling down (positive dy) hides the floating button and scrolling up shows it.
     */
    RecyclerView.OnScrollListener scrollCallback = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // In multi-select mode the button stays hidden, so scrolling must not bring it back.
            if (!_multiSelector.isSelectable()) {
                if (dy > 0) fab.hide();
                else if (dy < 0) fab.show();
            }
        }
    };
    //endregion

    //region <Lifetime>
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // A missing preference gives ordinal 0, which is Date.
        int lastSort = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_LastRouteSort", 0);
        // Called before the menu exists, so setSortImage does nothing here; onCreateOptionsMenu
        // sets the icons later.
        setSortOrder(SortModes.values()[lastSort]);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        RelativeLayout layout = (RelativeLayout) inflater
                .inflate(R.layout.route_list, container, false);

        fab = (FloatingActionButton)     RwAppUtils.configureButton(this, layout, R.id.fab);
        btnPlanner = (ImageButton)       RwAppUtils.configureButton(this, layout, R.id.btnPlanner);
        btnRoutes = (ImageButton)        RwAppUtils.configureButton(this, layout, R.id.btnRoutes);
        btnSites = (ImageButton)         RwAppUtils.configureButton(this, layout, R.id.btnSites);
        btnScheds = (ImageButton)        RwAppUtils.configureButton(this, layout, R.id.btnScheds);
        btnHistory = (ImageButton)       RwAppUtils.configureButton(this, layout, R.id.btnHistory);
        btnSelectAll = (Button)          RwAppUtils.configureButton(this, layout, R.id.btnSelectAll);
        vwSpacer = layout.findViewById(R.id.vwSpacer);

        // The layout manager is kept in a field because saving and restoring the scroll position
        // both use it.
        _layoutManager = new LinearLayoutManager(getActivity());
        _recycler = (RecyclerView) layout.findViewById(R.id.recyclerView);
        _recycler.setLayoutManager(_layoutManager);
        _recycler.addOnScrollListener(scrollCallback);
        _recycler.addItemDecoration(new RwDivider(ContextCompat.getDrawable(getActivity(), R.drawable.divider)));
        // Attaching the touch helper enables the swipe callbacks and drawing defined above.
        new ItemTouchHelper(touchCallback).attachToRecyclerView(_recycler);

        // Assumes RwHome._current is set whenever this view is created.
        RwHome._current.showUpButton(true);

        return layout;
    }

    @Override
    public void onPause() {
        // Listeners are unregistered so neither callback fires while the fragment is paused.
        super.onPause();

        Activity parent = getActivity();

        // Any exception here, including a null activity, is swallowed, and the list position is
        // then not saved.
        try {
            if (_obsRoute != null) parent.getContentResolver().unregisterContentObserver(_obsRoute);
            if (_sink != null) LocalBroadcastManager.getInstance(parent).unregisterReceiver(_sink);

            // The position is saved after unregistering so the next resume can reopen at the same
            // row.
            saveListPosition();
        }
        catch (Exception ex) {
            // do nothing...
        }
    }

    @Override
    public void onResume() {
        // Each resume reloads the routes, so changes made while paused still appear.
        super.onResume();
        Activity parent = getActivity();

        // The thread pool executor lets this load run alongside other AsyncTasks.
        RwLoadTask task = new RwLoadTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        // The observer is registered with notifyForDescendants true, so it also fires for URIs
        // under RwRoute.CONTENT_URI.
        _obsRoute = new ObserverRoute();
        parent.getContentResolver()
                .registerContentObserver(RwRoute.CONTENT_URI, true, _obsRoute);

        // The receiver is registered with LocalBroadcastManager, so it only hears broadcasts sent
        // inside the app.
        _sink = new EventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talmeza.android.data.RwConstants.ACTION_ActiveRouteChanged");
        LocalBroadcastManager.getInstance(parent).registerReceiver(_sink, filter);

        // This restore runs before the load finishes and may find no rows; refreshUI restores the
        // position again once the adapter is set.
        restoreListPosition();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu items must be inflated before they are looked up and before the sort icons are
        // set.
        inflater.inflate(R.menu.route_list, menu);

        try {
            _menuItemSearch = menu.findItem(R.id.search);
            _menuItemSort = menu.findItem(R.id.menu_sort);
            _menuItemSortByName = menu.findItem(R.id.menu_sort_by_name);
            _menuItemSortByDate = menu.findItem(R.id.menu_sort_by_date);

            // The SearchView is built in code and attached as the search item's action view, then
            // wired to the filter listener.
            _searchView = new SearchView(getActivity());
            _menuItemSearch.setActionView(_searchView);
            _searchView.setQueryHint(getString(R.string.txtFilterNameText));
            _searchView.setOnQueryTextListener(onQueryTextListener);
            // Hides the sort item while search is expanded.
            MenuItemCompat.setOnActionExpandListener(_menuItemSearch, onActionExpandListener);

            // Runs after the sort items are found, so the current mode's icon is now marked.
            setSortImage(_sortMode);
        }
        catch (Exception ex) {
            RwLog.log(TAG, "onCreateOptionsMenu", ex, 0);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for handled items; anything else is left for other handlers.
        boolean result = false;

        switch (item.getItemId()) {
            // The home or up button goes to the planner.
            case android.R.id.home:
                RwHome._current.showPlanner();
                result = true;
                break;
            // region <Sorting>
            case R.id.menu_sort_by_name:
                // refreshUI follows setSortOrder because a new adapter is what applies the new
                // comparator.
                setSortOrder(SortModes.Name);
                refreshUI();
                result = true;
                break;
            case R.id.menu_sort_by_date:
                setSortOrder(SortModes.Date);
                refreshUI();
                result = true;
                break;
            // endregion
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // workaround for bug 19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        // The placeholder entry is stored before the superclass saves its state into the same
        // bundle.
        super.onSaveInstanceState(outState);
    }
    //endregion
}
