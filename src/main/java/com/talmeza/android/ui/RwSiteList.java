/*
 * Shows every stored site as a swipeable, filterable and sortable list, with a multi-select mode
 * for batch actions. In onResume, RwLoadTask loads all sites into _itemsAll on a background
 * thread, and refreshUI then builds a fresh SiteAdapter, which copies that list into _itemsView
 * and sorts it with the current comparator. ObserverSites reloads _itemsAll whenever site content
 * changes and posts the same refresh through _handler. A swipe left asks to delete the row and a
 * swipe right opens the editor. A long press or a tap on a row's action button enters multi-select
 * mode, whose action bar applies delete, add-stops, colorize or visit-time to the selected sites.
 * The chosen sort mode is stored in preferences by its ordinal and read back in onCreateView.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwIActionBar;
import com.talmeza.android.arch.RwOnCompleted;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.arch.multi.MultiSelectorHash;
import com.talmeza.android.arch.multi.SwappingHolder;
import com.talmeza.android.data.RwActionItem;
import com.talmeza.android.data.RwActionList;
import com.talmeza.android.data.RwAddStops;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.ui.pickers.RwActionPicker;
import com.talmeza.android.ui.pickers.RwColorPicker;
import com.talmeza.android.ui.pickers.RwServiceTimePicker;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

// ****************************************************
// RW
// ****************************************************
public class RwSiteList extends Fragment
        implements RwIActionBar, View.OnClickListener {	

	/**
	 * A no-argument Handler is bound to the looper of the thread that constructs the fragment.
	 * ObserverSites posts refreshOnMain through it, so the adapter is rebuilt on that thread and
	 * not on the observer's callback thread.
	 */
	Handler _handler = new Handler();   
	final static String TAG = "RwSiteList"; //logs
	
	/**
	 * Assigned in onCreateView; saveListPosition and restoreListPosition read the scroll state
	 * through this view and its layout manager.
	 */
	RecyclerView _recycler;
	LinearLayoutManager _layoutManager;

	/**
	 * A new observer is created and registered in each onResume and unregistered in onPause, so
	 * only the latest instance is ever registered.
	 */
	ObserverSites _obsSites;
	/**
	 * Holds every site loaded by RwSite.getSites(). It stays null until the first load, and
	 * refreshUI does nothing while it is null. It is written from the load task's worker thread
	 * and from the observer callback.
	 */
	List<RwSite> _itemsAll;
	/**
	 * The filtered, sorted list the adapter shows. Each new SiteAdapter replaces it. selectAll and
	 * getSelected read it, so batch actions only reach sites that pass the current filter.
	 */
	List<RwSite> _itemsView;
	SiteAdapter _adapter;

    /**
     * This starts as compareColor while _sortMode starts as Name; onCreateView calls setSortOrder,
     * which sets the comparator that matches the stored mode before any adapter is built.
     */
    Comparator<RwSite> _comparator = RwSite.compareColor;

	/**
	 * Stored as order.ordinal() under the last-sort preference, so reordering the SortModes
	 * constants would change which mode a saved value restores.
	 */
	SortModes _sortMode = SortModes.Name; 

	TextView _emptyView;
	/**
	 * The menu items below stay null until onCreateOptionsMenu runs, and setSortImage skips its
	 * work while they are null.
	 */
	MenuItem _menuItemSearch;
	MenuItem _menuItemSort;

	MenuItem menu_sort_by_name;
	MenuItem menu_sort_by_color;
	MenuItem menu_sort_by_proximity;
	MenuItem menu_sort_by_checkDate;

    /**
     * The fab and the navigation buttons are hidden by enterMultiMode and shown again by
     * exitMultiMode; btnSelectAll and vwSpacer do the reverse.
     */
    ImageButton btnPlanner;
    ImageButton btnRoutes;
    ImageButton btnSites;
    ImageButton btnScheds;
    ImageButton btnHistory;
    FloatingActionButton fab;

    Button btnSelectAll;
    View vwSpacer;

	SearchView _searchView;

    /**
     * Saved scroll state: positionIndex is the adapter position of the first visible row, and
     * topView is that row's pixel offset from the top padding.
     */
    int topView = 0;
    int positionIndex = 0;

	/**
	 * ObserverSites posts this through _handler so refreshUI runs on the handler's thread.
	 */
	public final Runnable refreshOnMain = new Runnable() {

		@Override
		public void run() {
			refreshUI();
		}

	};

    /**
     * One Paint is reused for every swipe frame; onChildDraw sets its color each time according to
     * the swipe direction.
     */
    Paint paint = new Paint();
    /**
     * Tracks whether rows are in selectable mode and which site-id strings are selected;
     * SiteHolder registers itself under its site's key each time it binds.
     */
    MultiSelectorHash _multiSelector = new MultiSelectorHash();
    /**
     * Non-null only while the contextual action bar is shown; updateSelectedCount updates its
     * title only in that state, and onDestroyActionMode sets it back to null.
     */
    ActionMode _actionMode;

    // ****************************************************
    // CAB Mode
    // ****************************************************
    ActionMode.Callback actionCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            // The contextual bar uses the action_bar menu; only its menu_grid item is handled in
            // onActionItemClicked.
            inflater.inflate(R.menu.action_bar, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            final RwSiteList parent = RwSiteList.this;
            // Before the first load there is nothing to act on, so the click is declined.
            if(parent._itemsView == null){
                return false;
            }

            // The selection is captured as site objects now, because exitMultiMode clears the
            // selector's keys while the later pickers are still open; their callbacks use this
            // list.
            final List<RwSite> selected = parent.getSelected();
            // Only menu_grid opens the batch-action picker, and the method returns false on every
            // path, including after the picker has been shown.
            if (item.getItemId() == R.id.menu_grid) {
                RwConstants.RwMultiModes type = RwConstants.RwMultiModes.MultiSite;
                // The picker is opened with the multi-site action set; its callback gets the
                // chosen action, or null when nothing was chosen.
                RwActionPicker.show(getActivity(), type, (RwActionPicker dlg, RwActionItem action) -> {
                        if (action != null) {
                            switch (action.actType) {
                                case MultiDelete:
                                    parent.deleteRows(selected);
                                    break;
                                case MultiAddStops:
                                    // addStops checks the route size limit first; the promise
                                    // reports success only after the stops have been added, and
                                    // only then is the count toast shown.
                                    parent.addStops(selected, new RwPromise() {
                                        @Override
                                        public void onComplete(boolean success, int result) {
                                            if (success) {
                                                String msg = String.format(RwApp.current.getString(R.string.txtMultiAddStopsToRoute), selected.size());
                                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    break;
                                case MultiColorize:
                                    // The color picker opens with 0 as its initial value; on
                                    // success every captured site is recolored through one
                                    // RwCommands call.
                                    RwColorPicker.show(getActivity(), 0, new RwColorPicker.OnColorSelectedListener() {
                                        @Override
                                        public void onColorSelected(boolean success, int pc) {
                                            if (success) {
                                                RwCommands.colorizeSites(selected, pc);
                                                String msg = String.format(RwApp.current.getString(R.string.txtMultiColorizeSites), selected.size());
                                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    break;
                                case MultiVisitTime:
                                    // The app-wide service time is passed as both the default and
                                    // the starting value of the picker.
                                    int svcTimeDef = RwPrefUtils.getAppSvcTime();
                                    RwServiceTimePicker.show(getActivity(), false, svcTimeDef, RwPrefUtils.getAppSvcTime(), new RwServiceTimePicker.OnComplete() {
                                        @Override
                                        public void onComplete(RwServiceTimePicker picker, boolean success) {
                                            if (success) {
                                                // Each site is written to the local database in its
                                                // own db-only transaction, and a single
                                                // notifyAndSync on the site URI follows once the
                                                // loop has finished, instead of one per site.
                                                for (RwSite site : selected) {
                                                    site.setSvcTime(picker._svcTime);
                                                    site.updateLocal(RwTxn.getTxnDbOnly());
                                                }
                                                RwTxn.notifyAndSync(RwSite.CONTENT_URI);
                                                String msg = String.format(RwApp.current.getString(R.string.txtMultiVisitTimeSites), selected.size());
                                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                                parent.refreshUI();         // update icons in sites
                                            }
                                        }
                                    });
                                    break;
                            }
                        }
                        // Multi-select ends whether or not an action was chosen, including a null
                        // cancel, and then the action bar is finished.
                        parent.exitMultiMode();
                        mode.finish();
                });
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Covers the user closing the bar directly: the selection mode is cleared and the
            // stale ActionMode reference is dropped.
            RwSiteList.this.exitMultiMode();
            RwSiteList.this._actionMode = null;
        }
    };

    /**
     * Rows cannot be dragged (drag flags 0); swiping works in both horizontal directions.
     */
    ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(0,
            ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int swipeFlags = 0;

            // While rows are selectable, returning 0 turns swiping off, so a swipe cannot delete
            // or edit during a batch selection.
            if (_multiSelector.isSelectable()) {
                return swipeFlags;
            }

            swipeFlags = super.getSwipeDirs(recyclerView, viewHolder);
            return swipeFlags;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // SiteAdapter creates only SiteHolder rows, so the cast holds for any holder this
            // helper hands over.
            SiteHolder holder = (SiteHolder) viewHolder;
            RwSite oSite = holder._site;

            // A swipe left starts deleteRow, which puts the row back and asks for confirmation
            // before removing it.
            if (direction == ItemTouchHelper.LEFT) {
                deleteRow(holder, oSite);
            }
            // A swipe right opens the site editor for the row's site.
            if (direction == ItemTouchHelper.RIGHT) {
                RwSiteEdit.show(getActivity(), holder._site);

                //restore the swipe
                if(_adapter != null){
                    // Rebinding the swiped position makes the row slide back into place instead of
                    // staying swiped off screen.
                    _adapter.notifyItemChanged(viewHolder.getAdapterPosition());
                }else{
                    String msg = "_adapter == null onSwiped";
                    RwLog.log(TAG, msg, 0);
                }
            }

        }

        //Canvas Draw on Swipe...
        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            Bitmap icon;
            // Backgrounds are drawn only for swipe gestures; drags are disabled anyway, and other
            // states fall through to the default drawing.
            if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){

                View itemView = viewHolder.itemView;
                // The icon box is one third of the row height, centered vertically. For a 90px row
                // width is 30, so on a right swipe the icon fills left+30 to left+60 horizontally
                // and top+30 to bottom-30 vertically.
                float height = (float) itemView.getBottom() - (float) itemView.getTop();
                float width = height / 3;

                // dX above 0 means a swipe to the right: the background runs from the row's left
                // edge to x = dX, with the edit icon near the left.
                if(dX > 0){
                    //right swiped
                    paint.setColor(Color.parseColor("#388E3C"));
                    RectF background = new RectF((float) itemView.getLeft(), (float) itemView.getTop(), dX,(float) itemView.getBottom());
                    c.drawRect(background,paint);
                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_edit);
                    RectF icon_dest = new RectF((float) itemView.getLeft() + width ,(float) itemView.getTop() + width,(float) itemView.getLeft() + 2*width,(float)itemView.getBottom() - width);
                    c.drawBitmap(icon,null,icon_dest,paint);
                } else {
                    // dX of 0 or less means a swipe to the left: the background spans from
                    // right+dX (dX is negative) to the right edge, with the trash icon placed one
                    // box in from the right.
                    paint.setColor(Color.parseColor("#D32F2F"));
                    RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(),(float) itemView.getRight(), (float) itemView.getBottom());
                    c.drawRect(background,paint);
                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.trash);
                    RectF icon_dest = new RectF((float) itemView.getRight() - 2*width ,(float) itemView.getTop() + width,(float) itemView.getRight() - width,(float)itemView.getBottom() - width);
                    c.drawBitmap(icon,null,icon_dest,paint);
                }
            }

            // The default drawing moves the row by dX after the background has been painted, so
            // the row is drawn over it and the colored strip shows only in the space the row has
            // left.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    };

    RecyclerView.OnScrollListener scrollCallback = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // Outside multi-select mode the fab hides on scroll down and shows on scroll up; dy of
            // 0 changes nothing. In multi-select mode the fab is left GONE by enterMultiMode.
            if (!_multiSelector.isSelectable()) {
                if (dy > 0) {
                    // Scroll Down
                    fab.hide();
                } else if (dy < 0) {
                    // Scroll Up
                    fab.show();
                }
            }
        }

    };

    MenuItemCompat.OnActionExpandListener onActionExpandListener = new MenuItemCompat.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionCollapse(MenuItem menuItem) {
            // The sort item comes back when the search view collapses and is hidden while it is
            // expanded; returning true lets the expand or collapse go ahead.
            if (_menuItemSort != null) {
                _menuItemSort.setVisible(true);
            }
            return true; // Return true to collapse action view
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem menuItem) {
            if (_menuItemSort != null) {
                _menuItemSort.setVisible(false);
            }
            return true; // Return true to expand action view
        }
    };

    //all the jazz for filtering a list
    SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Filtering runs on every keystroke, so the list narrows as the user types.
            if (_adapter != null) {
                _adapter.filter(newText);
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {

            // Submitting applies the same filter as typing, so pressing search only repeats the
            // last filter.
            if(_adapter != null){
                _adapter.filter(query);
            }else{
                String msg = "_adapter == null onQueryTextSubmit";
                RwLog.log(TAG, msg, 0);
            }

            return true;
        }

    };

    // ****************************************************
    // +EVENT Lifecycle
    // ****************************************************
    @Override
    public void onResume() {
        // The load runs on the shared thread pool; refreshUI follows in onPostExecute once the
        // data is ready.
        super.onResume();

        Activity act = getActivity();
        RwLoadTask task = new RwLoadTask();

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //and then setup a watcher on any changes to the sites
        _obsSites = new ObserverSites();
        // Passing true for descendants means changes notified on sub-URIs of the site URI also
        // trigger a reload.
        act.getContentResolver().registerContentObserver(RwSite.CONTENT_URI,  true, _obsSites );

        // This restores the position saved by onPause. refreshUI restores it again after the new
        // adapter is set, since the rows may not exist yet at this point.
        restoreListPosition();
    }


    @Override
    public void onPause() {
        super.onPause();

        Activity act = getActivity();

        // Any exception from unregistering or saving is swallowed so onPause always completes; if
        // unregistering throws, the scroll position is not saved.
        try{
            act.getContentResolver().unregisterContentObserver(_obsSites);
            saveListPosition();
        }catch (Exception ex){
        }

    }

	// ****************************************************
	// +EVENT Export the menu that controls this fragment	
    // ****************************************************
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuf) {

		// The search and sort items are looked up after inflating, so setSortImage can mark the
		// current sort now that the menu exists.
		menuf.inflate(R.menu.site_list, menu);
		try {

			_menuItemSearch = menu.findItem(R.id.search);
			_menuItemSort = menu.findItem(R.id.menu_sort);
			menu_sort_by_name = menu.findItem(R.id.menu_sort_by_name);
			menu_sort_by_color = menu.findItem(R.id.menu_sort_by_color);
			menu_sort_by_proximity = menu.findItem(R.id.menu_sort_by_proximity);
			menu_sort_by_checkDate = menu.findItem(R.id.menu_sort_by_checkDate);

			// The SearchView is created in code and set as the search item's action view, with the
			// filter listener and the expand listener that hides the sort item.
			_searchView = new SearchView(getActivity());

			_menuItemSearch.setActionView(_searchView);
			_searchView.setQueryHint(RwApp.current.getString(R.string.txtFilterText));
			_searchView.setOnQueryTextListener(onQueryTextListener);
			MenuItemCompat.setOnActionExpandListener(_menuItemSearch, onActionExpandListener);
			// The setSortOrder call in onCreateView ran before the menu existed and skipped the
			// icons; this call marks the current sort item.
			setSortImage(_sortMode);

		} catch (Exception ex) {
			String msg = "onCreateOptionsMenu";
            RwLog.log(TAG,msg,ex,0);
		}
		super.onCreateOptionsMenu(menu, menuf);
	}

	// ****************************************************
	// +EVENT Construct the UI in memory
	// ****************************************************
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceSate) {

		//first set our defaults before we attempt to configure
		int sortLast = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_LastSiteSort", 0);
		// The stored value is a SortModes ordinal and defaults to 0 (Name); an ordinal outside
		// 0..3 would throw ArrayIndexOutOfBoundsException here.
		_sortMode = SortModes.values()[sortLast];
		// Besides choosing the comparator, this resets the saved scroll position and writes the
		// ordinal back to preferences.
		setSortOrder(_sortMode);


		// Without this, onCreateOptionsMenu would not be called and the search and sort items
		// would not appear.
		setHasOptionsMenu(true);
		//get the view
		View rv = inflater.inflate(R.layout.site_list, container, false);

		this._emptyView = (TextView) rv.findViewById(R.id.emptyList);
        // Each button is set up through RwAppUtils.configureButton with this fragment, and onClick
        // identifies the pressed one by comparing references with these fields.
        this.fab = (FloatingActionButton)RwAppUtils.configureButton(this, rv, R.id.fab);
        this.btnPlanner = (ImageButton)RwAppUtils.configureButton(this, rv, R.id.btnPlanner);
        this.btnRoutes = (ImageButton)RwAppUtils.configureButton(this, rv, R.id.btnRoutes);
        this.btnSites = (ImageButton)RwAppUtils.configureButton(this, rv, R.id.btnSites);
        this.btnScheds = (ImageButton)RwAppUtils.configureButton(this, rv, R.id.btnScheds);
        this.btnHistory = (ImageButton)RwAppUtils.configureButton(this, rv, R.id.btnHistory);
        this.btnSelectAll = (Button)RwAppUtils.configureButton(this, rv, R.id.btnSelectAll);

        vwSpacer = rv.findViewById(R.id.vwSpacer);

		//setup the list
		_layoutManager = new LinearLayoutManager(getActivity());
		_recycler = (RecyclerView)rv.findViewById( R.id.recyclerView );
		_recycler.setLayoutManager(_layoutManager);

		//setup callback for scroll listener
		_recycler.addOnScrollListener(scrollCallback);

		//setup callback for recycler view swiping
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchCallback);
        // Attaching the helper turns on the swipe-to-delete and swipe-to-edit gestures defined in
        // touchCallback.
        itemTouchHelper.attachToRecyclerView(_recycler);

        // The up button is handled as android.R.id.home in onOptionsItemSelected, which returns to
        // the planner.
        RwHome._current.showUpButton(true);

		return rv;
	}

	// ****************************************************
	// +EVENT OnCreateOptionsMenu items
	// ****************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for unknown items lets other handlers process them; each sort case sets
		// the new comparator and then rebuilds the adapter so the list is re-sorted.
		boolean result = true;
		switch(item.getItemId()){

			case android.R.id.home:
				RwHome._current.showPlanner();
				break;

			case R.id.menu_sort_by_name:
				setSortOrder(SortModes.Name);
				refreshUI();
				break;

			case R.id.menu_sort_by_color:
				setSortOrder(SortModes.Color);
				refreshUI();
				break;

			case R.id.menu_sort_by_proximity:
				setSortOrder(SortModes.Distance);
				refreshUI();
				break;

			case R.id.menu_sort_by_checkDate:
				setSortOrder(SortModes.CheckDate);
				refreshUI();
				break;

			default:
				result = false;
				break;
		}
		return result;	
	}

	// ****************************************************
	// +EVENT Save UI state before rotate etc
	// ****************************************************
	@Override
	public void onSaveInstanceState(Bundle out) {
		// Stores a constant entry so the saved-state bundle always has at least one key.
		out.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(out);		
	}

    @Override
    public void onClick(View v) {

        // The checks are independent ifs on object identity; exactly one matches the clicked view,
        // since each field is a different view.
        if(v == fab){
            RwSearchScreen.show(getActivity(), RwConstants.RwSearchTypes.Site);
        }

        if(v == btnPlanner){
            RwHome._current.showPlanner();
        }

        if(v == btnRoutes){
            // Each navigation button shows the named fragment and also selects the matching
            // navigation-drawer item so both stay in step.
            RwHome._current.showFragment("RwRouteList");
            RwHome._current.selectNavItem("RwRouteList");
        }

        if(v == btnSites){
            RwHome._current.showFragment("RwSiteList");
            RwHome._current.selectNavItem("RwSiteList");
        }

        if(v == btnScheds){
            RwHome._current.showFragment("RwScheduleList");
            RwHome._current.selectNavItem("RwScheduleList");
        }

        if(v == btnHistory){
            RwHome._current.showFragment("RwHistList");
            RwHome._current.selectNavItem("RwHistList");
        }

        if(v == btnSelectAll){
            selectAll();
        }

    }

    /**
     * Row holder for one site: bindRow fills the row, a tap opens site actions or toggles
     * selection, a long press enters multi-select mode, and the action button toggles selection.
     */
    private class SiteHolder
            extends SwappingHolder
            implements View.OnClickListener, View.OnLongClickListener
    {
        /**
         * Set by bindRow; before the first bind it is null, so getKey returns null and onClick
         * ignores taps.
         */
        private RwSite _site;
        /**
         * Caches the pin image hash so a recycled holder redraws its bitmap only when the hash
         * differs from the last one shown.
         */
        private String _imageKey;
        //
        private final RelativeLayout rootRow;
        private final TextView lblTitle;
        private final TextView lblAddress;
        private final LinearLayout layRow2;
        private final TextView lblWest1;
        private final TextView lblWest2;
        private final TextView lblEast1;
        private final TextView lblEast2;
        private final TextView lblNote;
        private final TextView lblVio;
        private final ImageView imgVio;
        private final ImageView imgRoute;
        private final ImageView imgSvcLevel;
        //
        private final View btnAction;
        private final ImageView imgAction;

        public SiteHolder(View itemView){
            super(itemView);
            itemView.setOnClickListener( this );
            itemView.setOnLongClickListener( this );
            // At construction _site is still null, so getKey() yields null here; the real selected
            // state is applied when bindRow calls bindHolder.
            setSelectable(_multiSelector.isSelectable());
            setActivated(_multiSelector.isSelected(getKey()));
            //
            rootRow = (RelativeLayout)itemView.findViewById(R.id.rootRow);
            lblTitle = (TextView)itemView.findViewById(R.id.lblTitle);
            lblAddress = (TextView)itemView.findViewById(R.id.lblAddress);
            layRow2 = (LinearLayout)itemView.findViewById(R.id.layRow2);
            lblWest1 = (TextView)itemView.findViewById(R.id.lblWest1);
            lblWest2 = (TextView)itemView.findViewById(R.id.lblWest2);
            lblEast1 = (TextView)itemView.findViewById(R.id.lblEast1);
            lblEast2 = (TextView)itemView.findViewById(R.id.lblEast2);
            lblNote = (TextView)itemView.findViewById(R.id.lblNote);
            lblVio = (TextView)itemView.findViewById(R.id.lblVio);
            imgVio = (ImageView)itemView.findViewById(R.id.imgVio);
            imgRoute = (ImageView)itemView.findViewById(R.id.imgRoute);
            imgSvcLevel = (ImageView)itemView.findViewById(R.id.imgSvcLevel);
            //
            imgAction = (ImageView)itemView.findViewById(R.id.imgAction);
            btnAction = itemView.findViewById(R.id.btnAction);
            // The action button handles raw touches itself: it keeps its pressed state, and on
            // release enters multi-select mode if needed and toggles this row; returning true
            // consumes every event so the row's own click handlers do not fire.
            btnAction.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            btnAction.setPressed(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            btnAction.setPressed(false);
                            //toggle select mode when clicked
                            if(!_multiSelector.isSelectable()){
                                enterMultiMode();
                                setSelectable(true);
                            }
                            //
                            if(_multiSelector.isSelectable()) {
                                // tapSelection returns whether it changed this row's state; the
                                // two-argument markRowSelected then updates the count and may
                                // leave multi-select mode.
                                boolean isToggled = getOuter()._multiSelector.tapSelection(SiteHolder.this);
                                if (isToggled) {
                                    boolean isSelected = getOuter()._multiSelector.isSelected(getKey());
                                    markRowSelected(isSelected, true);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            btnAction.setPressed(false);
                            break;
                    }
                    return true;
                }
            });

        }

        public void bindRow(RwSite site){

            _site = site;
            // The holder is registered with the selector under its current site key on every bind,
            // so a recycled holder follows the site it now shows.
            _multiSelector.bindHolder(SiteHolder.this, getKey());

            // use proper distance
            RwRoute route = RwApp.model.activeRoute;
            // Without an active route a default route for the current user is created, so distance
            // and availability always have a route to refer to.
            if(route == null){
                route = RwApp.current.createDefaultRoute(RwPrefUtils.getUserId(), false);
            }

            //optimize:  use current Last or GPS fix...
            String dist = RwAppUtils.getDistText(site, route.getStartPoint());

            String addr = RwAppUtils.getFlatAddress(site._address);
            String checkText = site.getCheckText();

            String vio = "";
            // A site that is not available on the route gets the closed-stop text, which
            // setViolations shows with its icon.
            if(!site.isAvailable(route)){
                vio = RwApp.current.getString(R.string.stop_closed);
            }

            RwPin pin = new RwPin(site, null);

            String newImgKey =  pin.getImgHash(false);
            // Building a bitmap is skipped when the pin's image hash is unchanged, e.g. when the
            // same site is rebound after a scroll.
            if(!newImgKey.equals(_imageKey)){
                _imageKey = newImgKey;
                Bitmap bmp = pin.getBmp();
                imgAction.setImageBitmap(bmp);
            }

            //show route image if targeted
            if(RwApp.model.activeRoute != null) {
                if (RwApp.model.activeRoute.isTargeted(site)) {
                    imgRoute.setVisibility(View.VISIBLE);
                } else {
                    imgRoute.setVisibility(View.GONE);
                }
            }

            //lblTitle(Color) Address (w1-w2)  (e1-e2)
            lblTitle.setText(site._name);
            lblAddress.setText(addr);
            //row 2 reserved for svc time
            lblWest1.setText(checkText);
            lblEast1.setText(dist);
            lblWest2.setText("");
            lblEast2.setText("");
            layRow2.setVisibility(View.GONE);
            imgSvcLevel.setVisibility(View.GONE);
            // The second row and the service-level icon are shown only when the site's service
            // time counts as an override; otherwise both stay hidden.
            if(RwConstants.isSvcTimeOverride(site.getSvcTime())){

                imgSvcLevel.setVisibility(View.VISIBLE);
                layRow2.setVisibility(View.VISIBLE);
                String val = site.toStringSvcTime();
                lblEast2.setText(val);
                int resid = RwAppUtils.getScopeImgId(site.getEffSvcScope());
                // A resource id of 0 means no image for that scope, so the icon keeps whatever
                // image it had.
                if(resid != 0){
                    imgSvcLevel.setImageResource(resid);
                }


            }else{
                imgSvcLevel.setVisibility(View.GONE);
                layRow2.setVisibility(View.GONE);
            }

            RwAppUtils.setNote(site._note, lblNote);
            RwAppUtils.setViolations(vio, lblVio, imgVio);
        }

        @Override
        public String getKey() {
            // Selection keys are site-id strings; null means the holder has not been bound yet.
            return (_site != null) ? _site._siteId.toString() : null;
        }

        final RwSiteList getOuter(){
            return RwSiteList.this;
        }

        @Override
        public void onClick(View v) {
            if(_site == null){
                return;
            }

            // In normal mode a tap shows the site's pin actions; in multi-select mode it flips
            // this row's selection.
            if( !_multiSelector.isSelectable()) {
                clickSite(_site);
            } else {
                //update multi-selector...
                String key = getKey();
                tryToggleSelect(key);

            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press only starts multi-select mode and selects this row when the mode is
            // off; returning true consumes it, so no click follows.
            if(_multiSelector.isSelectable() == false) {
                enterMultiMode();
                boolean isToggled = _multiSelector.tapSelection(this);
                if (isToggled) {
                    boolean isSelected = _multiSelector.isSelected(getKey());
                    markRowSelected(isSelected);
                    updateSelectedCount();
                }
            }

            return true;
        }

        @Override
        public void setSelectable(boolean selectable){
            super.setSelectable(selectable);

            // When rows become selectable, the row's look is copied from the selector's state;
            // otherwise the selected look is cleared.
            if(selectable){
                boolean selected = _multiSelector.isSelected(this);
                if(selected){
                    // The constructor calls setSelectable before btnAction is looked up, so this
                    // check skips markRowSelected on that first call.
                    if(btnAction != null) {
                        markRowSelected(true);
                    }
                    itemView.setActivated(selected);
                }else{
                    if(btnAction != null) {
                        markRowSelected(false);
                    }
                    itemView.setActivated(selected);
                }
            }else{
                if(btnAction != null) {
                    markRowSelected(false);
                }
            }

        }

        /**
         * Flips the selection by key rather than through tapSelection; the two-argument
         * markRowSelected then updates the count and may end the mode.
         */
        public void tryToggleSelect(String key) {
            //update multi-selector...
            boolean isNowSelected = !(getOuter()._multiSelector.isSelected(key));
            getOuter()._multiSelector.setSelected(key, isNowSelected);
            markRowSelected(isNowSelected, true);
        }

        /**
         * Sets the selected state on both the action button and the row root, so the row can show
         * that it is selected.
         */
        void markRowSelected(boolean isSelected){
            btnAction.setSelected(isSelected);
            rootRow.setSelected(isSelected);
        }

        /**
         * Besides marking the row, this refreshes the action bar count. On a toggle that deselects
         * the last key it leaves multi-select mode: with one site selected, tapping it leaves 0
         * keys and exits.
         */
        void markRowSelected(boolean isSelected, boolean isToggle){
            btnAction.setSelected(isSelected);
            rootRow.setSelected(isSelected);
            updateSelectedCount();

            if(isToggle){
                markRowSelected(isSelected);

                //all deselected: leave multi mode
                int cnt = _multiSelector.getSelectedKeys().size();
                if(!isSelected && cnt == 0){
                    exitMultiMode();
                }
            }
        }
    }

    // ****************************************************
    // ****************************************************
    private enum SortModes{
        /**
         * Constant order is persisted as an ordinal, so Name=0, Color=1, Distance=2, CheckDate=3
         * must stay in this order.
         */
        Name,
        Color,
        Distance,
        CheckDate
    }

    // ****************************************************
    // +PRIVATE Show the actions for a site
    // ****************************************************
    private void clickSite(RwSite site) {
        // Pin actions are shown only when there is an active route; with no active route a tap
        // does nothing.
        if(site != null) {
            RwActionList actions = new RwActionList();
            RwHome home = (RwHome) getActivity();
            RwRoute activeRoute = RwApp.model.activeRoute;

            if(activeRoute != null){
                RwPin pin = new RwPin(site, null);
                home.displayPinActions(pin, activeRoute, null);
            }
        }
    }

    // ****************************************************
    // +PRIVATE redraw fragment UI
    // ****************************************************
    private void refreshUI() {
        Activity act = getActivity();
        // Before the first load, or while the fragment is detached, there is nothing to rebuild.
        // Otherwise a fresh adapter re-copies and re-sorts all sites, so any active search filter
        // is not reapplied.
        if(_itemsAll == null || act == null || !isAdded()){
            //fragments don't exist and that's ok
        }else{
            _adapter = new SiteAdapter();
            _recycler.setAdapter(_adapter);
            restoreListPosition();
        }
    }

    // ****************************************************
    // +PRIVATE
    // ****************************************************
    private void resetListPosition() {
        // Called on every sort change, so the list returns to its top after re-sorting.
        topView = 0;
        positionIndex = 0;
    }

    private void saveListPosition(){
        // findFirstVisibleItemPosition returns -1 for an empty list; restoreListPosition skips
        // that value. topView is the first child's top minus the padding: with a child at -40 and
        // no padding, the list is scrolled back 40px past that row.
        positionIndex = _layoutManager.findFirstVisibleItemPosition();
        View startView = _recycler.getChildAt(0);
        topView = (startView == null) ? 0 : (startView.getTop() - _recycler.getPaddingTop());
    }

    private void restoreListPosition() {
        if(positionIndex != -1){
            _layoutManager.scrollToPositionWithOffset(positionIndex, topView);
        }
    }

    // ****************************************************
    // +PRIVATE
    // ****************************************************
    public void addStops(List<RwSite> selected, RwPromise promise){

        //check limits
        boolean ok = RwCommands.canAddToRoute(selected.size());
        if(ok){
            RwAddStops.RwAddStopsFromSites(selected, promise);
        }else{
            promise.onComplete(false, 0);
            RwCommands.showDialogRouteSizeLimit(getActivity());
        }

    }


    void selectAll(){

        // Only sites in the current filtered view are selected; the adapter is notified so every
        // visible row redraws as selected.
        if(_itemsView != null) {
            for (RwSite site : _itemsView) {
                _multiSelector.setSelected(site._siteId.toString(), true);
            }
            updateSelectedCount();
            if(_adapter != null) {
                _adapter.notifyDataSetChanged();
            }else{
                String msg = "_adapter == null selectAll notifyDataSetChanged";
                RwLog.log(TAG, msg, 0);
            }
        }

    }

    // ****************************************************
    // +PRIVATE Remove an item
    // ****************************************************
    void deleteRow(final RwSiteList.SiteHolder holder, RwSite site) {

        Activity act = getActivity();
        final RwSite oSite = site;

        // Without delete access the row is put back with a full refresh and an access-denied
        // dialog is shown.
        if(RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.Site)) {

            if(oSite != null) {

                String title = RwApp.current.getString(R.string.txtConfirmDelete);
                String msg = RwApp.current.getString(R.string.locDeleteWarning);

                // The position is captured before the confirmation dialog and reused by
                // notifyItemRemoved once the user confirms.
                final int idxRow = holder.getAdapterPosition();

                if(_adapter != null) {
                    // This puts the swiped row back while the confirmation is open, so cancelling
                    // leaves the list unchanged.
                    _adapter.notifyItemChanged(idxRow);

                }else{
                    String errMsg = "_adapter == null deleteRow notifyItemChanged";
                    RwLog.log(TAG, errMsg, 0);
                }

                oSite.deleteWithConfirm(act, title, msg, false, new RwOnCompleted() {
                    @Override
                    public void onPositive() {
                        //remove from in memory collection
                        removeItem(holder.getKey());
                        if(_adapter != null) {
                            _itemsView.remove(oSite);
                            _adapter.notifyItemRemoved(idxRow);
                        }else{
                            String blah = "_adapter == null deleteRow notifyItemChanged";
                            RwLog.log(TAG, blah, 0);
                        }
                    }

                    @Override
                    public void onNegative() {
                        //nothing to do
                    }
                });
            }
        }else{

            if(_adapter != null) {
                _adapter.notifyDataSetChanged();
            }else{
                String msg = "_adapter == null deleteRow";
                RwLog.log(TAG, msg, 0);
            }

            String title = RwApp.current.getString(R.string.txtAccessDenied);
            String msg = RwApp.current.getString(R.string.txtContactDispatcher);
            AlertDialog.Builder builder = RwApp.getSimpleDialogBuilder(getActivity(), title, msg);
            builder.setNeutralButton(R.string.txtGotIt, null);
            builder.create();
            builder.show();

        }

    }

    // ****************************************************
    // +PRIVATE Remove items
    // ****************************************************
    void deleteRows(List<RwSite> selected) {
        // A null list does nothing; otherwise the deletion is handed to RwCommands with the
        // current activity.
        if (selected != null) {
            Activity act = getActivity();
            RwCommands.deleteSites(act, selected);
        }
    }

    // ****************************************************
    // +PRIVATE
    // ****************************************************
    void removeItem(String id) {

        // Scans from the end, removes the first match found and stops; an id with no match leaves
        // the list unchanged.
        int k = _itemsAll.size();
        while (k > 0) {
            RwSite site = _itemsAll.get(k - 1);
            if (site._siteId.toString().equals(id)) {
                _itemsAll.remove(k - 1);
                break;
            }
            k--;
        }
    }

    // ****************************************************
    // +DOMAIN GUI Specific
    // ****************************************************
    private class ObserverSites extends ContentObserver {

        public ObserverSites() {
            // With a null Handler the framework calls onChange without posting it to a looper, so
            // sites are reloaded on the notifying thread and only the UI work is posted to
            // _handler.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            _itemsAll = RwSite.getSites();
            _handler.post(RwSiteList.this.refreshOnMain);
        }
    }

    // ****************************************************
    // ****************************************************
    private class RwLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            //load all into memory, and defer creation of any adapter
            //until this data is ready

            _itemsAll = RwSite.getSites();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            //update the UI from memory
            refreshUI();
        }
    }

    // ****************************************************
    // Grid logic
    // ****************************************************
    private class SiteAdapter extends RecyclerView.Adapter<SiteHolder> {

        /**
         * Requires _itemsAll to be non-null, which refreshUI checks. The adapter works on a new
         * copy, so filtering never changes the loaded list.
         */
        public SiteAdapter() {

            super();

            //make view by copying all
            _itemsView = new ArrayList<RwSite>(_itemsAll);

            //sort (n=a lot of times)
            if(_itemsView.size() >= 2){
                // Lists of 0 or 1 site are left as they are, since sorting cannot change them.
                Collections.sort(_itemsView, _comparator);
            }

        }

        public void filter(String text) {

            _itemsView.clear();
            int cnt = 0;
            String q = "";

            // An empty query restores every loaded site; otherwise a site is kept when its name or
            // address contains the query, ignoring case, so "oak" matches an address "12 Oak St".
            if(text.isEmpty()){
                //reset to view
                _itemsView.addAll(_itemsAll);

            }else{

                q = text.toLowerCase();
                cnt = _itemsAll.size();
                if(cnt > 0){

                    // The loop scans from the end, so matches are collected in reverse; the sort
                    // below puts them back in comparator order.
                    while(cnt > 0){
                        RwSite site = _itemsAll.get(cnt - 1);
                        String q1 = site._name.toLowerCase();
                        String q2 = site._address.toLowerCase();

                        if(q1.contains(q) || q2.contains(q) ){
                            _itemsView.add(site);
                        }

                        cnt--;
                    }
                }
            }

            // Sorting again keeps the filtered list in the current sort mode; a single match needs
            // no sorting.
            if(_itemsView.size() > 1) {
                Collections.sort(_itemsView, _comparator);
            }

            // A full data-set change is signalled because the filtered list can differ in any
            // position.
            notifyDataSetChanged();

        }

        @Override
        public int getItemCount() {
            return _itemsView.size();
        }

        @Override
        public void onBindViewHolder(SiteHolder holder, int position) {
            // Positions refer to _itemsView, the filtered and sorted list, not to the full list.
            RwSite site = _itemsView.get(position);
            holder.bindRow(site);
        }

        @Override
        public SiteHolder onCreateViewHolder(ViewGroup parent, int pos) {

            // Every row uses the multi_row layout; the holder's constructor wires its click,
            // long-click and touch handlers.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.multi_row, parent, false);

            return new SiteHolder(v);
        }

    }

    void updateSelectedCount(){
        // The title is set only while the action bar exists; the count comes from the selector's
        // keys and is formatted in Locale.US.
        if (_actionMode != null) {
            int cnt = _multiSelector.getSelectedKeys().size();
            String title = String.format(Locale.US, RwApp.current.getString(R.string.txtNumSelected), cnt);
            _actionMode.setTitle(title);
        }
    }

    /**
     * Hides the fab and navigation buttons, shows Select All, marks the selector selectable and
     * starts the action bar whose callbacks handle batch actions.
     */
    void enterMultiMode(){

        fab.setVisibility(View.GONE);

        btnPlanner.setVisibility(View.GONE);
        btnRoutes.setVisibility(View.GONE);
        btnSites.setVisibility(View.GONE);
        btnScheds.setVisibility(View.GONE);
        btnHistory.setVisibility(View.GONE);

        btnSelectAll.setVisibility(View.VISIBLE);
        vwSpacer.setVisibility(View.VISIBLE);

        _multiSelector.setSelectable(true);

        AppCompatActivity act = (AppCompatActivity)getActivity();
        _actionMode = act.startSupportActionMode(actionCallback);

    }

    /**
     * Restores normal mode: shows navigation again, clears every selection, finishes the action
     * bar, and rebinds all rows so their selected look goes away.
     */
    void exitMultiMode(){

        fab.setVisibility(View.VISIBLE);

        btnPlanner.setVisibility(View.VISIBLE);
        btnRoutes.setVisibility(View.VISIBLE);
        btnSites.setVisibility(View.VISIBLE);
        btnScheds.setVisibility(View.VISIBLE);
        btnHistory.setVisibility(View.VISIBLE);

        btnSelectAll.setVisibility(View.GONE);
        vwSpacer.setVisibility(View.GONE);
        //
        if(_multiSelector != null) {
            _multiSelector.setSelectable(false);
            _multiSelector.clearSelections();
        }
        if(_actionMode != null) {
            _actionMode.finish();
        }
        if(_adapter != null) {
            _adapter.notifyDataSetChanged();
        }else{
            String msg = "_adapter == null exitMultiMode notifyDataSetChanged";
            RwLog.log(TAG, msg, 0);
        }

    }

    /**
     * Maps each visible site by id, then looks up each selected key; keys of sites not in the
     * view, for example filtered out, are skipped, and the result runs in reverse key order.
     */
    List<RwSite> getSelected(){

        List<RwSite> selected = new ArrayList<RwSite>();
        List<String> keys = _multiSelector.getSelectedKeys();
        HashMap<String,RwSite> items = new HashMap<String, RwSite>();

        int cnt = _itemsView.size();
        while(cnt > 0){
            RwSite site = _itemsView.get(cnt - 1);
            String key = site._siteId.toString();
            items.put(key, site);
            cnt--;
        }

        cnt = keys.size();
        while(cnt > 0){
            String key = keys.get(cnt - 1);
            RwSite item = items.get(key);
            if(item != null) {
                selected.add(item);
            }
            cnt--;
        }

        return selected;
    }

    void setSortOrder(SortModes order){

        // Changing the sort sends the list back to its top, since the saved position would point
        // at a different site after re-sorting.
        resetListPosition();

        //set the sort order
        _sortMode = order;
        switch (order) {
            case Name:
                _comparator = RwSite.compareName;
                break;
            case Color:
                _comparator = RwSite.compareColor;
                break;
            case Distance:
                // Distance sorting is measured from the active route's start point; with no active
                // route the previous comparator stays while _sortMode, the icon and the stored
                // ordinal still say Distance.
                RwRoute route = RwApp.model.activeRoute;
                if(route != null) {
                    _comparator = RwSite.CompareDist(route.getStartPoint());
                }
                break;
            case CheckDate:
                _comparator = RwSite.compareCheckDate;
                break;
        }

        //color code and persist
        setSortImage(order);

        //save it
        RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastSiteSort", order.ordinal());

    }

    /**
     * Marks the chosen sort item with the selected icon and the other three with the plain one.
     * Only menu_sort_by_color is null-checked because onCreateOptionsMenu assigns all four
     * together.
     */
    void setSortImage(SortModes order){

        switch(order){

            case Name:
                if(menu_sort_by_color != null) {
                    menu_sort_by_name.setIcon(getResources().getDrawable(R.drawable.sort_selected));
                    menu_sort_by_color.setIcon(getResources().getDrawable(R.drawable.sort));
                    menu_sort_by_proximity.setIcon(getResources().getDrawable(R.drawable.sort));
                    menu_sort_by_checkDate.setIcon(getResources().getDrawable(R.drawable.sort));
                }
                break;
            case Color:
                if(menu_sort_by_color != null) {
                    menu_sort_by_name.setIcon(getResources().getDrawable(R.drawable.sort));
                    menu_sort_by_color.setIcon(getResources().getDrawable(R.drawable.sort_selected));
                    menu_sort_by_proximity.setIcon(getResources().getDrawable(R.drawable.sort));
                    menu_sort_by_checkDate.setIcon(getResources().getDrawable(R.drawable.sort));
                }
                break;
            case Distance:
                if(menu_sort_by_color != null) {
                    menu_sort_by_name.setIcon(getResources().getDrawable(R.drawable.sort));
                    menu_sort_by_color.setIcon(getResources().getDrawable(R.drawable.sort));
                    menu_sort_by_proximity.setIcon(getResources().getDrawable(R.drawable.sort_selected));
                    menu_sort_by_checkDate.setIcon(getResources().getDrawable(R.drawable.sort));
                }
                break;
            case CheckDate:
                if(menu_sort_by_color != null) {
                    menu_sort_by_color.setIcon(getResources().getDrawable(R.drawable.sort));
                    menu_sort_by_proximity.setIcon(getResources().getDrawable(R.drawable.sort));
                    menu_sort_by_name.setIcon(getResources().getDrawable(R.drawable.sort));
                    menu_sort_by_checkDate.setIcon(getResources().getDrawable(R.drawable.sort_selected));
                }
                break;

        }

    }

    /**
     * Title shown by the home screen for this fragment, as part of RwIActionBar.
     */
    @Override
    public String getTitle() {
        //used in home to show the title
        return RwApp.current.getString(R.string.locTitle);
    }

}
