/*
 * Shows the active route's start point, stops, sites and end point as a RecyclerView list inside a
 * Fragment. The list is sorted by one of four comparators, which the user picks from the options
 * menu and which is remembered in the app preferences. The pins live in RwPlanner.current: each
 * rebuild makes a new PlanAdapter that copies _pinsAll into _pinsView and sorts it, and the
 * adapter and every ItemHolder then read _pinsView and the shared multi-selector from that
 * planner. A tap opens pin actions, a right swipe edits, a left swipe deletes after confirmation,
 * and a long press or the row button switches the planner into stop or site multi-select mode.
 * setSortOrder must choose _comparator before any adapter is built.
 */
package com.talmeza.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwDivider;
import com.talmeza.android.arch.RwOnCompleted;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.arch.multi.SwappingHolder;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.utils.CustomLinearLayoutManager;
import com.talmeza.android.utils.RwAppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds the adapter, recycler, layout manager, sort mode, comparator and a saved scroll position,
 * but no pin data of its own; rows always come from RwPlanner.current.
 */
public class RwPlannerList extends Fragment {
    public static final String TAG = "RwPlannerList";
    /**
     * Replaced by refreshList on every rebuild and null until the first one, which is why
     * refreshListViews checks it.
     */
    PlanAdapter _adapter;
    RecyclerView _recycler;
    CustomLinearLayoutManager _layoutManager;
    /**
     * Starts as Unsorted but is overwritten from the saved preference in onCreateView before the
     * list is first built.
     */
    SortModes _sortMode = SortModes.Unsorted;
    /**
     * Only setSortOrder assigns this, and only the PlanAdapter constructor reads it. Unsorted
     * matches no case there, so choosing it keeps the previous comparator, which is null until
     * another mode has been set.
     */
    Comparator<RwPin> _comparator;
    /**
     * topView and positionIndex hold the scroll state: the adapter index of the first visible row,
     * and that row's pixel offset from the recycler's top padding.
     */
    int topView = 0;
    int positionIndex = 0;
    /**
     * Used only to delay onPopNextStop; built with the no-argument constructor, it posts to the
     * Looper of the thread that created this fragment.
     */
    Handler _handler = new Handler();

    public RwPlannerList() {}

    /**
     * Opens the home activity's action UI for a tapped pin and rebuilds the list when the action
     * completes, whatever its result. Nothing happens for a null pin, without an active route, or
     * when the fragment is not attached to an RwHome.
     */
    private void clickPin(RwPin pinData) {
        if (pinData != null) {
            RwHome home = getHome();
            RwRoute route = RwApp.model.activeRoute;
            if (route != null && home != null) {
                home.displayPinActions(pinData, route, new RwPromise() {
                    @Override
                    public void onComplete(boolean wasOk, int resultCode) {
                        refreshList();
                    }
                });
            }
        }
    }

    /**
     * Called from setSortOrder so that a newly sorted list opens at its first row instead of at an
     * offset from the old order.
     */
    private void resetListPosition() {
        topView = 0;
        positionIndex = 0;
    }

    /**
     * findFirstVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no row is laid out,
     * so a save taken on an empty list skips the scroll instead of targeting an invalid index.
     */
    private void restoreListPosition() {
        if (positionIndex != -1)
            _layoutManager.scrollToPositionWithOffset(positionIndex, topView);
    }

    /**
     * Example: under 8 px of top padding, a row whose top is 40 px above the padding has getTop()
     * of -32. That gives topView -40, which scrollToPositionWithOffset later reproduces. With no
     * child view the offset is 0.
     */
    private void saveListPosition() {
        positionIndex = _layoutManager.findFirstVisibleItemPosition();
        View startView = _recycler.getChildAt(0);
        topView = (startView != null) ? (startView.getTop() - _recycler.getPaddingTop()) : 0;
    }

    /**
     * Asks for confirmation and, on yes, removes the holder's pin key from the planner and
     * animates the row out. Unlike the stop and site variants, this one does not save and restore
     * the scroll position.
     */
    void deleteRouteRow(final ItemHolder holder, final RwRoute route) {
        final String title = RwApp.current.getString(R.string.txtConfirmDelete);
        final String message = RwApp.current.getString(R.string.routeDeleteConfirm);
        // notifyDataSetChanged rebinds every row, bringing the swiped-away row back while the
        // dialog is open, so answering no leaves the list as it was.
        _adapter.notifyDataSetChanged();
        Activity activity = getActivity();
        final int idxRow = holder.getAdapterPosition();
        route.deleteWithConfirm(activity, title, message, false, new RwOnCompleted() {
            @Override
            public void onPositive() {
                // The planner entry is removed by the holder's pin key, while the adapter is told
                // the index captured before the dialog.
                getPlanner().removeItem(holder.getKey());
                _adapter.notifyItemRemoved(idxRow);
            }
            @Override
            public void onNegative() {}
        });
    }

    /**
     * Dispatches a left swipe by pin type. Stops and sites are deleted only when the current user
     * has delete access for that edit type; otherwise an access-denied dialog appears. The start
     * point deletes the whole route. Other types do nothing.
     */
    void deleteRow(ItemHolder holder, RwPin pin) {
        Activity activity = getActivity();

        if (pin != null) {
            switch (pin.pinType) {
                case Stop:
                    if (RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.Stop))
                        deleteStopRow(holder, pin.stop);
                    else
                        showAccessDenied(activity);
                    break;
                case Site:
                    if (RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.Site))
                        deleteSiteRow(holder, pin.site);
                    else
                        showAccessDenied(activity);
                    break;
                case StartPoint:
                    // The route comes from the model rather than from the pin, so this targets
                    // whichever route is currently active.
                    RwRoute route = RwApp.model.activeRoute;
                    deleteRouteRow(holder, route);
                    break;
            }
        }
    }

    /**
     * Confirms and deletes a site row. The scroll position is saved before the dialog and restored
     * after the removal, so the list stays on the same rows.
     */
    void deleteSiteRow(final ItemHolder holder, RwSite site) {
        final String title = RwApp.current.getString(R.string.txtConfirmDelete);
        final String message = RwApp.current.getString(R.string.locDeleteWarning);
        // Captured before notifyDataSetChanged, because after that call getAdapterPosition returns
        // NO_POSITION until the next layout pass.
        final int idxRow = holder.getAdapterPosition();
        // Rebinding all rows returns the swiped row to view while the user decides.
        _adapter.notifyDataSetChanged();
        saveListPosition();
        Activity activity = getActivity();
        site.deleteWithConfirm(activity, title, message, false, new RwOnCompleted() {
            @Override
            public void onPositive() {
                getPlanner().removeItem(holder.getKey());
                _adapter.notifyItemRemoved(idxRow);
                restoreListPosition();
            }
            @Override
            public void onNegative() {}
        });
    }

    /**
     * Same flow as deleteSiteRow, using the stop's own confirm dialog and the stop warning text.
     */
    void deleteStopRow(final ItemHolder holder, RwStop stop) {
        final String title = RwApp.current.getString(R.string.txtConfirmDelete);
        final String message = RwApp.current.getString(R.string.stopDeleteWarning);
        // Read before notifyDataSetChanged for the same reason as in deleteSiteRow: afterwards the
        // holder reports no position until the next layout.
        final int idxRow = holder.getAdapterPosition();
        _adapter.notifyDataSetChanged();
        saveListPosition();
        Activity activity = getActivity();
        stop.deleteWithConfirm(activity, title, message, false, new RwOnCompleted() {
            @Override
            public void onPositive() {
                getPlanner().removeItem(holder.getKey());
                _adapter.notifyItemRemoved(idxRow);
                restoreListPosition();
            }
            @Override
            public void onNegative() {}
        });
    }

    /**
     * Opens the editor that matches the pin type; the start and end rows both edit the active
     * route itself. Site and route edits also rebind the list here. For every type, onSwiped
     * additionally calls notifyItemChanged to bring the swiped row back.
     */
    void editRow(RwPin pin) {
        if (pin != null) {
            Activity activity = getActivity();
            switch (pin.pinType) {
                case Stop:
                    RwStopEdit.show(activity, pin.stop);
                    break;
                case Site:
                    RwSiteEdit.show(activity, pin.site);
                    _adapter.notifyDataSetChanged();
                    break;
                case StartPoint:
                case EndPoint:
                    RwRouteEdit.show(activity, RwApp.model.activeRoute);
                    _adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Returns the host activity only when it is an RwHome. It is null when detached or hosted
     * elsewhere, and callers then do nothing.
     */
    public RwHome getHome() {
        Activity activity = getActivity();
        if ((activity == null) || !(activity instanceof RwHome))
            return null;
        return (RwHome)activity;
    }

    /**
     * Reads the static RwPlanner.current on each call rather than caching it; setSortOrder checks
     * the result for null.
     */
    public RwPlanner getPlanner() {
        return RwPlanner.current;
    }

    /*
     * Init the list item variables
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RelativeLayout view;
        final int sortMode;

        // The preference stores the ordinal of the last SortModes value, defaulting to 0
        // (SeqProx). values() is indexed by that ordinal, so the order of the enum constants must
        // not change.
        sortMode = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_LastItinerarySort", 0);
        _sortMode = SortModes.values()[sortMode];
        // Runs before any adapter exists because the PlanAdapter constructor sorts with
        // _comparator. It also writes the same mode back to the preference and resets the saved
        // scroll position.
        setSortOrder(_sortMode);

        //inflate the main view
        view = (RelativeLayout) inflater.inflate(R.layout.planner_list, container, false);

        // Recycler setup needs the activity as context. Without one, the inflated view is returned
        // with no layout manager, decoration or callbacks, and the case is only logged.
        if (getActivity() != null) {
            //grab some widgets
            this._layoutManager = new CustomLinearLayoutManager(getActivity());
            _recycler = (RecyclerView) view.findViewById(R.id.recyclerView);
            _recycler.setLayoutManager(_layoutManager);

            // The divider is optional; if the drawable is missing, that is logged and rows are
            // drawn without separators.
            Drawable divider = ContextCompat.getDrawable(getActivity(), R.drawable.divider);
            if (divider != null) {
                RwDivider itemDecoration = new RwDivider(divider);
                _recycler.addItemDecoration(itemDecoration);
            } else {
                RwLog.log(TAG, "itemDecoration == null", 1);
            }

            // The scroll listener toggles the planner's floating button, and the touch helper
            // attaches swipe-to-edit and swipe-to-delete.
            _recycler.addOnScrollListener(scrollCallback);
            ItemTouchHelper ithelp = new ItemTouchHelper(touchCallback);
            ithelp.attachToRecyclerView(_recycler);
        } else {
            RwLog.log(TAG, "getActivity() == null", 1);
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each of the four sort items stores its comparator and rebuilds at once. Returning false
        // for any other item leaves it to other handlers.
        final int itemId = item.getItemId();
        boolean isHandled = false;

        switch (itemId) {
            case R.id.menu_sort_by_prox:
                isHandled = true;
                setSortOrder(SortModes.SeqProx);
                refreshList();
                break;
            case R.id.menu_sort_by_name:
                isHandled = true;
                setSortOrder(SortModes.SeqName);
                refreshList();
                break;
            case R.id.menu_sort_by_name_solo:
                isHandled = true;
                setSortOrder(SortModes.NameSolo);
                refreshList();
                break;
            case R.id.menu_sort_by_prox_solo:
                isHandled = true;
                setSortOrder(SortModes.ProxSolo);
                refreshList();
                break;
        }

        return isHandled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the first visible row and its offset as the fragment leaves the foreground.
        saveListPosition();
    }

    /**
     * user has just traveled to a new stop.  display stop manager
     * for this stop
     */
    public void onPopNextStop(final RwStop closestStop) {
        //delay a brief moment to ensure nav info screen is active
        final Runnable showPin = new Runnable() {
            @Override
            public void run() {
                RwPin pinData = RwPlanner.current.getPinByStopId(closestStop._stopId);
                if (pinData != null)
                    clickPin(pinData);
            }
        };
        // The 500 ms delay gives the navigation screen time to become active. The pin is looked up
        // by stop id only when the runnable runs, so a stop no longer in the planner by then is
        // ignored.
        this._handler.postDelayed(showPin, 500);
    }

    /**
     * A change of open route changes the pins, so the adapter is rebuilt and resorted.
     */
    public void onOpenRouteChanged() {
        refreshList();
    }

    /**
     * Optimization can reorder stops, so the list is resorted through a full rebuild.
     */
    public void onOptimizeComplete() {
        refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on resume re-copies and resorts the planner's pins, so changes made while
        // paused appear.
        refreshList();
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        //avoid bug 19917
        icicle.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        // A fixed key/value pair is put in before the superclass saves its state, so the bundle
        // always holds at least one entry.
        super.onSaveInstanceState(icicle);
    }

    /**
     * Recreate the adapter and re-attach it to the view.
     */
    public void refreshList() {
        // Builds a fresh PlanAdapter, which re-copies and resorts the pins, and swaps it in
        // between saving and restoring the scroll position. Nothing happens without an RwHome host
        // or an active route.
        RwHome home = getHome();

        if (home != null) {
            // Locking the home activity serializes rebuilds with any other code that synchronizes
            // on the same activity object.
            synchronized (home) {
                if (RwApp.model.activeRoute != null) {
                    saveListPosition();
                    this._adapter = new PlanAdapter();
                    _recycler.setAdapter(_adapter);
                    restoreListPosition();
                }
            }
        }
    }

    /**
     * An optimized way to ask Recycler to ask each displayed widget
     * to update its glyph.  Use this method if you know that
     * all visible items need to be refreshed, but nothing has changed
     * for the recycler to otherwise handle.
     *
     * More efficient than refreshList, since it does not re-order
     * the list or assign a new Adapter.
     */
    void refreshListViews() {
        // Rebinds every row in place without re-copying or resorting; it does nothing before the
        // first adapter exists.
        if (_adapter != null)
            _adapter.notifyItemRangeChanged(0, _adapter.getItemCount());
    }

    /**
     * Where is this segment in the sequence relative to others?
     * - After
     * - Before
     * - Equal
     * Result is based on milage
     */
    Comparator<RwPin> compareBySeqThenDist = new Comparator<RwPin>() {
        @Override
        public int compare(final RwPin pinData, final RwPin otherData) {
            final int result;
            // A Stop-category pin sorts before a pin of any other category; only same-category
            // pairs reach the finer rules.
            final RwPin.RwPinTypes dataCat = pinData.getSortCategory();
            final RwPin.RwPinTypes otherCat = otherData.getSortCategory();

            if (dataCat == otherCat) {
                // Outside the Stop category there are no sequence numbers, so pins order by
                // distance from the start.
                if (dataCat != RwPin.RwPinTypes.Stop) {
                    result = compareByDist(pinData, otherData);
                } else {
                    // Inside the Stop category, the start point is forced first and the end point
                    // last, checked before any sequence numbers.
                    if (pinData.isStartPoint())
                        result = -1;
                    else if (otherData.isStartPoint())
                        result = 1;
                    else if (pinData.isEndPoint())
                        result = 1;
                    else if (otherData.isEndPoint())
                        result = -1;
                    else {
                        int dataSeq, otherSeq;

                        // Ordinary stops order by cached sequence, and equal sequences fall back
                        // to distance. Example: seq 3 vs seq 5 gives -1; two stops at seq 4 with
                        // distFromStart 1200 and 800 give 1, so the 800 one comes first.
                        dataSeq = pinData.getSeqCached();
                        otherSeq = otherData.getSeqCached();
                        if (dataSeq == otherSeq) {
                            result = compareByDist(pinData, otherData);
                        } else if (dataSeq < otherSeq) {
                            result = -1;
                        } else {
                            result = 1;
                        }
                    }
                }
            } else if (dataCat == RwPin.RwPinTypes.Stop) {
                result = -1;
            } else {
                result = 1;
            }

            return result;
        }
    };

    /**
     * Where is this segment in the sequence relative to others?
     * - After
     * - Before
     * - Equal
     * Result is based on alpha
     */
    Comparator<RwPin> compareBySeqThenName = new Comparator<RwPin>() {
        @Override
        public int compare(final RwPin pinData, final RwPin otherData) {
            final int result;
            // Same structure as compareBySeqThenDist, but non-Stop pairs and equal sequences are
            // settled by title through compareByAlpha.
            final RwPin.RwPinTypes dataCat = pinData.getSortCategory();
            final RwPin.RwPinTypes otherCat = otherData.getSortCategory();

            if (dataCat == otherCat) {
                if (dataCat != RwPin.RwPinTypes.Stop) {
                    result = compareByAlpha(pinData.title, otherData.title);
                } else {
                    if (pinData.isStartPoint())
                        result = -1;
                    else if (otherData.isStartPoint())
                        result = 1;
                    else if (pinData.isEndPoint())
                        result = 1;
                    else if (otherData.isEndPoint())
                        result = -1;
                    else {
                        int dataSeq, otherSeq;

                        dataSeq = pinData.getSeqCached();
                        otherSeq = otherData.getSeqCached();

                        // Example: two stops at the same sequence titled "Dock B" and "dock a"
                        // compare case-insensitively as positive, so "dock a" is listed first.
                        if (dataSeq == otherSeq) {
                            result = compareByAlpha(pinData.title, otherData.title);
                        } else if (dataSeq < otherSeq) {
                            result = -1;
                        } else {
                            result = 1;
                        }
                    }
                }
            } else if (dataCat == RwPin.RwPinTypes.Stop) {
                result = -1;
            } else {
                result = 1;
            }

            return result;
        }
    };

    /**
     * Where is this segment relative to others?
     * - After
     * - Before
     * - Equal
     * Result is based on milage
     */
    Comparator<RwPin> compareByDist = new Comparator<RwPin>() {
        @Override
        public int compare(final RwPin pinData, final RwPin otherData) {
            // Ignores sequence entirely: apart from start-first and end-last inside the Stop
            // category, every same-category pair orders by distance from the start.
            final int result;
            final RwPin.RwPinTypes dataCat = pinData.getSortCategory();
            final RwPin.RwPinTypes otherCat = otherData.getSortCategory();

            if (dataCat == otherCat) {
                if (dataCat == RwPin.RwPinTypes.Stop) {
                    if (pinData.isStartPoint())
                        result = -1;
                    else if (otherData.isStartPoint())
                        result = 1;
                    else if (pinData.isEndPoint())
                        result = 1;
                    else if (otherData.isEndPoint())
                        result = -1;
                    else {
                        result = compareByDist(pinData, otherData);
                    }
                } else {
                    result = compareByDist(pinData, otherData);
                }
            } else if (dataCat == RwPin.RwPinTypes.Stop) {
                result = -1;
            } else {
                result = 1;
            }

            return result;
        }
    };

    /**
     * Where is this segment relative to others?
     * - After
     * - Before
     * - Equal
     * Result is based on alpha
     */
    Comparator<RwPin> compareByName = new Comparator<RwPin>() {
        @Override
        public int compare(final RwPin pinData, final RwPin otherData) {
            // Ignores sequence entirely: apart from start-first and end-last inside the Stop
            // category, every same-category pair orders by title.
            final int result;
            final RwPin.RwPinTypes dataCat = pinData.getSortCategory();
            final RwPin.RwPinTypes otherCat = otherData.getSortCategory();

            if (dataCat == otherCat) {
                if (dataCat == RwPin.RwPinTypes.Stop) {
                    if (pinData.isStartPoint())
                        result = -1;
                    else if (otherData.isStartPoint())
                        result = 1;
                    else if (pinData.isEndPoint())
                        result = 1;
                    else if (otherData.isEndPoint())
                        result = -1;
                    else {
                        result = compareByAlpha(pinData.title, otherData.title);
                    }
                } else {
                    result = compareByAlpha(pinData.title, otherData.title);
                }
            } else if (dataCat == RwPin.RwPinTypes.Stop) {
                result = -1;
            } else {
                result = 1;
            }

            return result;
        }
    };

    /**
     * Null titles sort after any non-null title and equal each other. Example: (null, "A") gives
     * 1, ("A", null) gives -1, and ("apple", "Banana") is negative.
     */
    private int compareByAlpha(String label1, String label2) {
        final int result;

        if (label1 == null) {
            if (label2 == null)
                result = 0;
            else
                result = 1;
        } else if (label1.equals(label2)) {
            result = 0;
        } else {
            if (label2 != null) {
                result = label1.compareToIgnoreCase(label2);
            } else {
                result = -1;
            }
        }

        return result;
    }

    /**
     * Returns -1, 0 or 1 by comparing the two long distances rather than subtracting them, so no
     * difference ever has to be narrowed to an int. Example: 500 vs 2000 gives -1.
     */
    private int compareByDist(RwPin pinData, RwPin otherData) {
        final long dataVal = pinData.distFromStart();
        final long otherVal = otherData.distFromStart();

        if (dataVal != otherVal) {
            if (dataVal < otherVal)
                return -1;
            else
                return 1;
        } else {
            return 0;
        }
    }

    /**
     * Select the comparator for the given sort mode, update the
     * planner's sort image and remember the mode in the prefs.
     */
    void setSortOrder(SortModes sortMode) {
        // Reset first so the rebuild that follows a sort change starts at the top rather than at
        // an index from the old order.
        resetListPosition();
        this._sortMode = sortMode;
        // Unsorted has no case here, so _comparator keeps its earlier value.
        switch (sortMode) {
            case SeqProx:
                this._comparator = compareBySeqThenDist;
                break;
            case SeqName:
                this._comparator = compareBySeqThenName;
                break;
            case ProxSolo:
                this._comparator = compareByDist;
                break;
            case NameSolo:
                this._comparator = compareByName;
                break;
        }

        // With no planner, the sort image update is skipped, but the preference below is still
        // written.
        RwPlanner planner = getPlanner();
        if (planner != null)
            planner.setSortImage(sortMode);
        // The ordinal is stored, matching the values()[ordinal] read in onCreateView.
        RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastItinerarySort", sortMode.ordinal());
    }

    /**
     * Rebinds the list first so the swiped row slides back, then shows a one-button dialog. The
     * neutral button has no listener, so it only dismisses.
     */
    void showAccessDenied(Activity activity) {
        _adapter.notifyDataSetChanged();
        final AlertDialog.Builder dialog = RwApp.getSimpleDialogBuilder(activity, RwApp.current.getString(R.string.txtAccessDenied), RwApp.current.getString(R.string.txtContactDispatcher));
        dialog.setNeutralButton(R.string.txtGotIt, null);
        dialog.create();
        dialog.show();
    }

    /**
     * Scrolling down hides the planner's floating button and scrolling up shows it; a dy of 0
     * changes nothing. While rows are selectable, the button is left alone.
     */
    RecyclerView.OnScrollListener scrollCallback = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (!RwPlanner.current._multiSelector.isSelectable()) {
                if (dy > 0) {
                    getPlanner().hideFAB();
                } else if (dy < 0) {
                    getPlanner().showFAB();
                }
            }
        }
    };

    /**
     * Swipe right to edit a row, swipe left to delete it
     */
    ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
        // In multi-select mode no row can be swiped. Otherwise, start and end rows may only swipe
        // right (edit), and every other row gets the constructor's directions, left and right.
        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int result = 0;

            if (!RwPlanner.current.isMultiMode()) {
                RwPlanner.current._multiSelector.isSelectable();
                final ItemHolder holder = (ItemHolder) viewHolder;
                RwPin pin = holder._pin;
                switch (pin.pinType) {
                    case StartPoint:
                    case EndPoint:
                        result = ItemTouchHelper.RIGHT;
                        break;
                }
                if (result != 0)
                    return result;
                else
                    return super.getSwipeDirs(recyclerView, viewHolder);
            } else {
                return 0;
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // The constructor passes zero drag flags, so rows are never dragged and this never
            // reorders anything.
            return false;
        }

        // One Paint is reused for every frame; only its colour changes with the swipe direction.
        Paint paint = new Paint();

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // While swiping, paints the revealed strip behind the row: green with an edit icon for
            // a right swipe, red with a trash icon otherwise. The icon is a square one third of
            // the row height, inset one third from top, bottom and edge; for a 90 px row it spans
            // 30 to 60 px from the edge.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                View itemView = viewHolder.itemView;
                float height = (float) itemView.getBottom() - (float) itemView.getTop();
                float width = height / 3;

                if (dX > 0) {
                    paint.setColor(Color.parseColor("#388E3C"));
                    RectF background = new RectF((float) itemView.getLeft(), (float) itemView.getTop(), dX, (float) itemView.getBottom());
                    c.drawRect(background, paint);
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_edit);
                    RectF icon_dest = new RectF((float) itemView.getLeft() + width, (float) itemView.getTop() + width, (float) itemView.getLeft() + 2 * width, (float) itemView.getBottom() - width);
                    c.drawBitmap(icon, null, icon_dest, paint);
                } else {
                    paint.setColor(Color.parseColor("#D32F2F"));
                    RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                    c.drawRect(background, paint);
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.trash);
                    RectF icon_dest = new RectF((float) itemView.getRight() - 2 * width, (float) itemView.getTop() + width, (float) itemView.getRight() - width, (float) itemView.getBottom() - width);
                    c.drawBitmap(icon, null, icon_dest, paint);
                }
            }

            // The superclass applies the row's translation for the swipe; without this call the
            // row would not follow the finger.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            // A left swipe deletes and a right swipe edits. After an edit the row is notified as
            // changed so it returns from its swiped position; the delete paths rebind the list
            // themselves.
            final ItemHolder holder = (ItemHolder) viewHolder;
            RwPin pin = holder._pin;

            if (swipeDir == ItemTouchHelper.LEFT)
                deleteRow(holder, pin);
            if (swipeDir == ItemTouchHelper.RIGHT) {
                editRow(pin);
                _adapter.notifyItemChanged(viewHolder.getAdapterPosition());
            }
        }
    };

    private class PlanAdapter extends RecyclerView.Adapter<ItemHolder> {

        /**
         * Snapshots the planner's full pin list into a new _pinsView, so sorting never reorders
         * _pinsAll. The adapter keeps no list of its own and reads _pinsView from
         * RwPlanner.current on every call.
         */
        public PlanAdapter() {
            RwPlanner planner = getPlanner();

            planner._pinsView = new ArrayList<>(planner._pinsAll);

            final int itemCount = planner._pinsView.size();

            // Lists of zero or one pin are left as copied.
            if (itemCount > 1) {
                try {
                    Collections.sort(planner._pinsView, _comparator);
                } catch (Exception ex) {
                    String info = "name:" + RwApp.model.activeRoute._name
                            + "\nsortMode:" + _sortMode
                            + "\nitemCount:" + itemCount
                            + "\n";
                    RwLog.log("RwPlannerList sort", info, ex, 0);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Counts whatever _pinsView the planner holds now, so replacing that list elsewhere
            // changes what this adapter reports.
            return RwPlanner.current._pinsView.size();
        }

        /**
         * This method populates a single row for display.
         */
        @Override
        public void onBindViewHolder(ItemHolder row, int idxRow) {
            // The index refers to the sorted snapshot, not to _pinsAll.
            RwPin pinData = RwPlanner.current._pinsView.get(idxRow);

            row.bindRow(idxRow, pinData);
        }

        /**
         * Construct and cache ui widget pointers so we don't have to search for
         * them later
         */
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every pin type shares the multi_row layout; each bind method shows or hides its
            // parts.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.multi_row, parent, false);
            return new ItemHolder(v);
        }
    }

    /**
     * Caches the widgets of one multi_row and forwards taps, long presses and button touches to
     * the planner and its multi-selector. Each bind sets the visibility of its widgets because
     * recycled holders move between pin types.
     */
    private class ItemHolder extends SwappingHolder implements View.OnClickListener, View.OnLongClickListener {
        private final RelativeLayout rootRow;
        private final View rowOverlay; //trans layer that allows user not to select fav's, etc
        private final TextView lblTitle;
        private final TextView lblAddress;     //can be hidden
        private final LinearLayout layRow2;    //can be hidden
        private final TextView lblWest1;
        private final TextView lblWest2;    //can be hidden
        private final TextView lblEast1;
        private final TextView lblEast2;    //can be hidden
        private final TextView lblNote;
        private final TextView lblVio;
        private final ImageView imgStar;
        private final ImageView imgRoute;
        private final ImageView imgVio;
        private final ProgressBar progress;
        private final ImageView imgSvcLevel;
        private final ImageView imgAction;
        private final Button btnAction;

        private RwPin _pin;
        /**
         * Starts white and is replaced in bindStopRow by the stop's site base colour; the value
         * stays on the holder across binds.
         */
        int _siteColor = Color.WHITE;       //dflt color for faves, etc

        @SuppressLint("ClickableViewAccessibility")
        public ItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            // Applies the selector's mode at construction. This runs before the widget fields
            // below are assigned, which is why setSelectable checks btnAction for null; _pin is
            // still null here, so getKey() yields null.
            setSelectable(RwPlanner.current._multiSelector.isSelectable());
            setActivated(RwPlanner.current._multiSelector.isSelected(getKey()));

            rootRow = (RelativeLayout) itemView.findViewById(R.id.rootRow);
            rowOverlay = itemView.findViewById(R.id.rowOverlay);
            lblTitle = (TextView) itemView.findViewById(R.id.lblTitle);
            lblAddress = (TextView) itemView.findViewById(R.id.lblAddress);
            lblAddress.setVisibility(View.GONE);                 //hidden until needed
            layRow2 = (LinearLayout) itemView.findViewById(R.id.layRow2);
            lblWest1 = (TextView) itemView.findViewById(R.id.lblWest1);
            lblWest2 = (TextView) itemView.findViewById(R.id.lblWest2);
            lblEast1 = (TextView) itemView.findViewById(R.id.lblEast1);
            lblEast2 = (TextView) itemView.findViewById(R.id.lblEast2);
            lblNote = (TextView) itemView.findViewById(R.id.lblNote);
            lblVio = (TextView) itemView.findViewById(R.id.lblVio);
            imgStar = (ImageView) itemView.findViewById(R.id.imgStar);
            imgRoute = (ImageView) itemView.findViewById(R.id.imgRoute);
            imgVio = (ImageView) itemView.findViewById(R.id.imgVio);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
            imgSvcLevel = (ImageView) itemView.findViewById(R.id.imgSvcLevel);
            imgAction = (ImageView) itemView.findViewById(R.id.imgAction);
            btnAction = (Button) itemView.findViewById(R.id.btnAction);

            // The button returns true for every touch event, so its normal click handling never
            // runs. The pressed state is therefore set by hand on down, cancel and up.
            btnAction.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    RwPin pin;

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            btnAction.setPressed(true);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            btnAction.setPressed(false);
                            break;
                        case MotionEvent.ACTION_UP:
                            btnAction.setPressed(false);

                            // On release outside selection mode, a stop or site row first switches
                            // the planner into the matching multi mode and becomes selectable;
                            // start and end rows do not.
                            if (!RwPlanner.current._multiSelector.isSelectable()) {
                                if (_pin.pinType == RwPin.RwPinTypes.Stop) {
                                    RwPlanner.current.setContextMode(RwConstants.RwMultiModes.MultiStop);
                                    setSelectable(true);
                                }

                                if (_pin.pinType == RwPin.RwPinTypes.Site) {
                                    RwPlanner.current.setContextMode(RwConstants.RwMultiModes.MultiSite);
                                    setSelectable(true);
                                }
                            }

                            // In selection mode, and when the planner allows this pin, the tap
                            // toggles its selection. Only stop and site rows update their look,
                            // with isExit true so that deselecting can end multi mode.
                            if (RwPlanner.current._multiSelector.isSelectable()) {
                                if (RwPlanner.current.isClickEnabled(_pin)) {
                                    if (RwPlanner.current._multiSelector.tapSelection(ItemHolder.this)) {
                                        pin = _pin;
                                        switch (pin.pinType) {
                                            case Stop:
                                            case Site:
                                                boolean chk = RwPlanner.current._multiSelector.isSelected(getKey());
                                                markRowSelected(chk, true);
                                                break;
                                        }
                                    }
                                }
                            }
                            break;
                    }

                    return true;
                }
            });
        }

        /**
         * Dim this site if it cannot be visited in the current mode
         */
        private void setOverlayVisibility() {
            // In MultiStop mode every non-stop row is covered, and in MultiSite mode every
            // non-site row. In any other mode, or outside multi mode, the overlay is hidden.
            if (RwPlanner.current.isMultiMode()) {
                switch (RwPlanner.current._contextMode) {
                    case MultiStop:
                        int vis;

                        vis = (_pin.pinType == RwPin.RwPinTypes.Stop) ? View.GONE : View.VISIBLE;
                        rowOverlay.setVisibility(vis);
                        break;
                    case MultiSite:
                        vis = (_pin.pinType == RwPin.RwPinTypes.Site) ? View.GONE : View.VISIBLE;
                        rowOverlay.setVisibility(vis);
                        break;
                    default:
                        rowOverlay.setVisibility(View.GONE);
                        break;
                }
            } else {
                rowOverlay.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the route's finish summary. Final-leg time and distance appear only for round
         * trips and are blank otherwise; finish time and total time always show. The violation,
         * note, favourite and progress helpers receive null.
         */
        void bindEndRow(RwRoute route) {
            Context context = getActivity();
            if (route != null) {
                final String m00_Title = RwApp.current.getString(R.string.route_end_point);
                final String m01_Sub1 = (route._isRoundTrip) ? route.getFinalLegTimeText() : "";
                final String m02_Sub2 = (route._isRoundTrip) ? route.getFinalLegDistString() : "";
                final String m03_Sub3 = route.getFinalTimeText();
                final String m04_Sub4 = route.getTotalTimeString();
                // The icon uses the route's start image id, the same one as the start row.
                final Bitmap m05_Img = BitmapFactory.decodeResource(context.getResources(), route.getStartImageId());

                imgAction.setImageBitmap(m05_Img);
                lblTitle.setText(m00_Title);
                lblAddress.setVisibility(View.GONE);
                layRow2.setVisibility(View.VISIBLE);
                lblWest1.setText(m02_Sub2);
                lblWest2.setText(m01_Sub1);
                lblEast1.setText(m03_Sub3);
                lblEast2.setText(m04_Sub4);
                imgSvcLevel.setVisibility(View.GONE);
                imgRoute.setVisibility(View.GONE);

                RwAppUtils.setViolations(null, lblVio, imgVio);
                RwAppUtils.setNote(null, lblNote);
                RwAppUtils.setFaveIndicator(null, imgStar, _siteColor);
                RwAppUtils.setProgress(null, progress, null);
            }
        }

        /**
         * sets all the UI data for a single row
         */
        public void bindRow(int idxRow, RwPin pin) {
            // Assigned first because getKey, used just below and by the selector, reads _pin.
            _pin = pin;
            RwPlanner.current._multiSelector.bindHolder(this, getKey());  //tell multi-mangaer this view now goes with this model object

            // Start and end rows are filled from the active route, not from the pin.
            switch (pin.pinType) {
                case StartPoint:
                    bindStartRow(RwApp.model.activeRoute);
                    break;
                case EndPoint:
                    bindEndRow(RwApp.model.activeRoute);
                    break;
                case Stop:
                    bindStopRow(pin, pin.stop);
                    break;
                case Site:
                    bindSiteRow(pin, pin.site);
                    break;
            }

            // Applied after the type-specific bind so that the row's selected state and overlay
            // match the selector for this key.
            markRowSelected(RwPlanner.current._multiSelector.isSelected(getKey()));
            setOverlayVisibility();
        }

        /**
         * Fills a site row with name, address, check text, distance from the route start,
         * availability through the violation widgets, and note. With no site or no active route,
         * every text is blank and no icon is set.
         */
        void bindSiteRow(RwPin pin, RwSite site) {
            final RwRoute route = RwApp.model.activeRoute;
            final String m00_Title;
            final String m01_Sub1;
            final String m02_Sub2;
            final String m03_Sub3;
            final String m04_Sub4;
            final String m05_Note;
            final Bitmap m06_Img;

            if ((site != null) && (route != null)) {
                m00_Title = site._name;
                m01_Sub1 = site.getCheckText();
                m02_Sub2 = RwAppUtils.getFlatAddress(site._address);
                m03_Sub3 = RwAppUtils.getAvailText(site, route);
                m04_Sub4 = RwAppUtils.getDistText(site, route.getStartPoint());
                m05_Note = site._note;
                m06_Img = pin.getBmp(RwPlanner.current._multiSelector.isSelected(this));

                //show route indicator if targeted
                boolean isTarget = route.isTargeted(site);
                imgRoute.setVisibility((isTarget) ? View.VISIBLE : View.GONE);
            } else {
                m00_Title = m01_Sub1 = m02_Sub2 = m03_Sub3 = m04_Sub4 = m05_Note = "";
                m06_Img = null;
                imgRoute.setVisibility(View.GONE);
            }

            imgAction.setImageBitmap(m06_Img);
            lblTitle.setText(m00_Title);
            lblAddress.setVisibility(View.VISIBLE);
            lblAddress.setText(m02_Sub2);
            lblWest1.setText(m01_Sub1);
            lblEast1.setText(m04_Sub4);
            lblWest2.setText("");
            lblEast2.setText("");
            // Row two starts hidden and is shown below only for a site whose service time is an
            // override.
            layRow2.setVisibility(View.GONE);
            imgSvcLevel.setVisibility(View.GONE);

            //ad-hoc service level only
            if ((site != null) && RwConstants.isSvcTimeOverride(site.getSvcTime())) {
                imgSvcLevel.setVisibility(View.VISIBLE);
                layRow2.setVisibility(View.VISIBLE);

                String text = site.toStringSvcTime();
                lblEast2.setText(text);

                int imgSvcLevelId = RwAppUtils.getScopeImgId(site.getEffSvcScope());

                if (imgSvcLevelId != 0) {
                    imgSvcLevel.setImageResource(imgSvcLevelId);
                }
            } else {
                imgSvcLevel.setVisibility(View.GONE);
                layRow2.setVisibility(View.GONE);
            }

            RwAppUtils.setViolations(m03_Sub3, lblVio, imgVio);
            RwAppUtils.setNote(m05_Note, lblNote);
            RwAppUtils.setFaveIndicator(null, imgStar, _siteColor);
            RwAppUtils.setProgress(null, progress, null);
        }

        /**
         * Bind to the view elements for this row
         */
        void bindStartRow(RwRoute route) {
            // Fills the start row from the route: total distance, drive time, departure time and
            // total time in the four corners, plus the route's short violation text and note. The
            // address line appears only when the route has one.
            Context context = getActivity();
            if (route != null) {
                final String m00_Title = context.getString(R.string.route_start_point);
                final String m01_Sub1 = route.getVioShortText();
                final String m02_Sub2 = route._note;
                final String m03_Sub3 = route.getTotalDistString();
                final String m04_Sub4 = route.getTotalTimeString();
                final String m05_dep = route.getStartTimeText();
                final String m06_dh = route.getDriveTimeText();
                final Bitmap m07_Img = BitmapFactory.decodeResource(context.getResources(), route.getStartImageId());

                imgAction.setImageBitmap(m07_Img);
                lblTitle.setText(m00_Title);
                if (route._address != null) {
                    lblAddress.setText(route._address);
                    lblAddress.setVisibility(View.VISIBLE);
                } else {
                    lblAddress.setVisibility(View.GONE);
                }
                layRow2.setVisibility(View.VISIBLE);
                lblWest1.setText(m03_Sub3);
                lblWest2.setText(m06_dh);
                lblEast1.setText(m05_dep);
                lblEast2.setText(m04_Sub4);
                imgSvcLevel.setVisibility(View.GONE);
                imgRoute.setVisibility(View.GONE);

                RwAppUtils.setViolations(m01_Sub1, lblVio, imgVio);
                RwAppUtils.setNote(m02_Sub2, lblNote);
                RwAppUtils.setFaveIndicator(null, imgStar, _siteColor);
                RwAppUtils.setProgress(null, progress, null);
            }
        }

        /**
         * bind view to RwStop data
         */
        void bindStopRow(RwPin pin, RwStop stop) {
            // Binds only with an active route. A null stop leaves every text empty and no icon.
            // Drive distance and time are filled only when toStringDriveInfo returns an array, and
            // stay blank otherwise.
            RwRoute route = RwApp.model.activeRoute;
            if (route != null) {
                Location loc;

                loc = new Location("TalmeZa");
                loc.setLatitude(route.lat);
                loc.setLongitude(route.lng);

                imgRoute.setVisibility(View.GONE);

                String m00_Title = "";
                String m01_Sub1 = "";
                String m02_Sub2 = "";
                String m03_Sub3 = "";
                String m04_Sub4 = "";
                String m05_Note = "";
                String m06_Vio = "";
                String m07_Address = "";
                String[] m08_asDriveInfo;
                final Bitmap m09_TwoRowIcon;

                if (stop != null) {
                    m00_Title = stop._name;
                    m05_Note = stop._note;
                    m07_Address = RwAppUtils.getFlatAddress(stop._address);
                    m08_asDriveInfo = stop.toStringDriveInfo();
                    if (m08_asDriveInfo != null) {
                        m02_Sub2 = m08_asDriveInfo[0];     //drive dist
                        m01_Sub1 = m08_asDriveInfo[1];     //drive time
                    }
                    m04_Sub4 = stop.toStringTimeRange();
                    m03_Sub3 = stop.toStringSvcTime();

                    // An available stop shows its service-scope icon when getScopeImgId returns a
                    // positive id. An unavailable stop has _violations set to 4 on the model
                    // itself, before toStringViolations builds the text from it.
                    if (stop.getIsAvailable()) {
                        imgSvcLevel.setVisibility(View.GONE);
                        int imgSvcResId = RwAppUtils.getScopeImgId(stop.getEffSvcScope());
                        if (imgSvcResId > 0) {
                            imgSvcLevel.setVisibility(View.VISIBLE);
                            imgSvcLevel.setImageResource(imgSvcResId);
                        }
                    } else {
                        stop._violations = 4;
                    }

                    m06_Vio = stop.toStringViolations();

                    //focus on checked out time, if complete
                    if (stop._isComplete) {
                        m04_Sub4 = stop.getLastCheckTimeText();
                    }

                    boolean isSelected = RwPlanner.current._multiSelector.isSelected(this);
                    m09_TwoRowIcon = pin.getBmp(isSelected);
                } else {
                    m09_TwoRowIcon = null;
                }

                //assign final settings
                lblTitle.setText(m00_Title);
                lblAddress.setVisibility(View.VISIBLE);
                lblAddress.setText(m07_Address);
                layRow2.setVisibility(View.VISIBLE);
                lblWest1.setText(m02_Sub2);
                lblWest2.setText(m01_Sub1);
                lblEast1.setText(m04_Sub4);
                lblEast2.setText(m03_Sub3);
                imgAction.setImageBitmap(m09_TwoRowIcon);
                // With a stop, the violation count and text go through setStopVios; otherwise the
                // violation widgets receive null.
                if (stop != null)
                    RwAppUtils.setStopVios(stop._violations, m06_Vio, lblVio, imgVio);
                else
                    RwAppUtils.setViolations(null, lblVio, imgVio);

                RwAppUtils.setNote(m05_Note, lblNote);
                RwAppUtils.setFaveIndicator(stop, imgStar, _siteColor);
                RwAppUtils.setProgress(null, progress, null);

                // _siteColor is taken from the stop's site after setFaveIndicator has used the old
                // value, so the new colour affects this holder's later binds.
                RwSite site = (stop != null) ? stop.site : null;
                if (site != null) {
                    _siteColor = site.getBaseColor();
                }
            }
        }

        @Override
        public String getKey() {
            String key = null;
            RwPin pinData = _pin;
            if (pinData != null) {
                key = pinData.getPinKey();
            }
            return key;
        }

        /**
         * Marks without the exit check, so a deselection through this path never ends multi mode.
         */
        void markRowSelected(boolean isSelected) {
            markRowSelected(isSelected, false);
        }

        @Override
        public void onClick(View v) {
            // Outside selection mode a tap opens the pin's actions. Inside it, the planner decides
            // whether the pin toggles, and the returned state is shown with isExit true.
            if (!RwPlanner.current._multiSelector.isSelectable()) {
                clickPin(_pin);
            } else {
                boolean isSelected = RwPlanner.current.tryToggleSelect(_pin);
                markRowSelected(isSelected, true);
            }
        }

        /**
         * user long pressed on a row to go into multi-select mode
         */
        @Override
        public boolean onLongClick(View view) {
            // Acts only outside selection mode. A stop or site row switches the planner into the
            // matching multi mode and becomes selectable, then tapSelection selects it. The method
            // returns true in every case, so no click follows a long press.
            if (!RwPlanner.current._multiSelector.isSelectable()) {
                if (_pin.pinType == RwPin.RwPinTypes.Stop) {
                    RwPlanner.current.setContextMode(RwConstants.RwMultiModes.MultiStop);
                    setSelectable(true);
                }

                if (_pin.pinType == RwPin.RwPinTypes.Site) {
                    RwPlanner.current.setContextMode(RwConstants.RwMultiModes.MultiSite);
                    setSelectable(true);
                }

                if (RwPlanner.current._multiSelector.tapSelection(this)) {
                    String pinKey = getKey();
                    boolean isSelected = RwPlanner.current._multiSelector.isSelected(pinKey);
                    markRowSelected(isSelected);
                }
            }

            return true;
        }

        @Override
        public void setSelectable(boolean selectable) {
            super.setSelectable(selectable);

            if (selectable) {
                boolean isActive = RwPlanner.current._multiSelector.isSelected(this);
                if (btnAction != null) {
                    markRowSelected(isActive);
                }
                itemView.setActivated(isActive);
            }
        }

        /**
         * On a click anywhere on this row (button or name):
         * - Is it selected?
         * - Does model align with current selected state?
         * - if not, make them align and update the ui to align too
         *
         * isExit
         * -- true tells this method to check if user has removed all selected items
         * -- and if they have, to exit multi mode
         * -- false leaves us in the current context action mode
         *
         */
        void markRowSelected(boolean isSelected, boolean isExit) {
            // The selected flags and count are refreshed on every call. idxPinsSelectList changes
            // only when it disagrees with isSelected: adding also records the key in the selector,
            // and either change redraws the action icon for the new state.
            btnAction.setSelected(isSelected);
            rootRow.setSelected(isSelected);
            RwPlanner.current.updateSelectedCount();

            RwPin pinData = _pin;
            if (pinData != null) {
                String pinKey = pinData.getPinKey();

                if (isSelected != RwPlanner.current.idxPinsSelectList.contains(pinKey) ) {
                    if (isSelected) {
                        RwPlanner.current.idxPinsSelectList.add(pinKey);
                        RwPlanner.current._multiSelector.setSelected(pinKey, isSelected);
                    } else {
                        RwPlanner.current.idxPinsSelectList.remove(pinKey);
                    }
                    Bitmap icon = _pin.getBmp(isSelected);
                    imgAction.setImageBitmap(icon);
                }
            }

            if (!isSelected && isExit) {
                RwPlanner.current.checkShouldExitMultiMode(isSelected);
            }
        }
    }

    /**
     * Sort modes for the stops list
     */
    public enum SortModes {SeqProx, SeqName, ProxSolo, NameSolo, Unsorted}
}
