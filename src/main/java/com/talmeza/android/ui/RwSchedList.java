/*
 * Shows the user's named schedules as a list with a search filter, three sort orders,
 * swipe-to-edit and swipe-to-delete, and a multi-select mode driven by a contextual action bar.
 * Loading and display are split: onResume, the content observer and the local broadcast receiver
 * each start RwLoadTask, which replaces _itemsAll off the UI thread and then calls refreshUI.
 * refreshUI builds a new SchedAdapter, which copies _itemsAll into _itemsView and sorts it with
 * _comparator. Selection state lives in _multiSelector, keyed by each schedule's id string.
 * enterMultiMode and exitMultiMode switch the bottom buttons and the action mode together.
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
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwProvider;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwSchedule;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.ui.pickers.RwActionPicker;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RwSchedList extends Fragment implements View.OnClickListener, RwIActionBar {
	static final String TAG = "RwScheduleList";
	
	/**
	 * Replaced as a whole by each RwLoadTask run and read by the adapter on the UI thread. It
	 * stays null until the first load finishes, and refreshUI waits for that.
	 */
	List<RwSchedule>                      _itemsAll ;
	/**
	 * The adapter's positions index this list: a filtered, sorted copy of _itemsAll. Every
	 * SchedAdapter constructor reassigns it, so each refreshUI starts over from the full list.
	 */
	List<RwSchedule>                      _itemsView ;
	RecyclerView			              _recycler;
	RwSchedList.SchedAdapter   	          _adapter;
	SearchView	 	 			          _searchView;
	MenuItem      			              _menuItemSearch;
	MenuItem							  _menuItemSort;
	MenuItem        					  menu_sort_by_priority;
	MenuItem        					  menu_sort_by_time;
	MenuItem        					  menu_sort_by_name;
	/**
	 * Non-null only between startSupportActionMode in enterMultiMode and onDestroyActionMode;
	 * updateSelectedCount writes the title only while it is set.
	 */
	ActionMode	 	 			          _actionMode;									// Multi-select mode
	/**
	 * Both listeners are created anew in onResume and unregistered in onPause, so they are active
	 * only while the fragment is resumed.
	 */
	EventReceiver	 		     	      _sink;
	ObserverScheds						  _obsScheds;
	/**
	 * Overwritten in onCreateView from the saved preference, so Unsorted applies only before that
	 * runs.
	 */
	RwSchedList.SortModes			      _sortMode = SortModes.Unsorted ;
	/**
	 * Unsorted has no case in setSortOrder, so choosing it keeps whatever comparator was set
	 * before.
	 */
	Comparator<RwSchedule>                _comparator = RwSchedule.comparePriority ;
	LinearLayoutManager 			      _layoutManager;
	
	/**
	 * topView and positionIndex hold the scroll position saved in onPause and applied after every
	 * refreshUI; setSortOrder zeroes them so a new sort opens at the top.
	 */
	int                                   topView = 0;
	int                                   positionIndex = 0;
	
	TextView							  _emptyView;
	FloatingActionButton        		  fab;
	ImageButton							  btnPlanner;
	ImageButton							  btnRoutes;
	ImageButton							  btnSites;
	ImageButton							  btnScheds;
	ImageButton							  btnHistory;
	Button								  btnSelectAll;
    View                                    vwSpacer;
	
	Paint	 paint = new Paint();	
	/**
	 * Holds the multi-select flag and the selected keys, which are schedule id strings as returned
	 * by SchedHolder.getKey.
	 */
	MultiSelectorHash _multiSelector = new MultiSelectorHash();
	
	ActionMode.Callback actionCallback = new ActionMode.Callback() {
		
		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			// Respond to clicks on the actions in the CAB
			
			if (_itemsView == null) {			// Shouldn't happen
				exitMultiMode();
				return false;
			}
			
			// The selection is copied into a new list here because exitMultiMode below clears the
			// selector at once, while the picker callback runs later and still needs the
			// schedules.
			final List<RwSchedule> selected = getSelected();
			int itemId = item.getItemId();
			if (itemId == R.id.menuDelete) {
				deleteRows(selected);
				mode.finish();
			}
			else if (itemId == R.id.menu_grid) {
				RwConstants.RwMultiModes who = RwConstants.RwMultiModes.MultiSched ;
				// Only an action of type MultiDelete deletes; a null action or any other type just
				// leaves multi mode.
				RwActionPicker.show(getActivity(), who, (dialog, action) -> {
					if (action != null) {
						switch (action.actType) {
							case MultiDelete:
								deleteRows(selected);
								break;
							default:
								break;
						}
					}
					exitMultiMode();
					mode.finish();
				});
			}
			// Runs for every item, including the grid item whose picker is still open, so the
			// selection highlights clear right away.
			exitMultiMode();
			
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		    MenuInflater inflater = mode.getMenuInflater();
		    inflater.inflate(R.menu.action_bar, menu);
		    return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			exitMultiMode();
			// Cleared so updateSelectedCount stops writing titles to a finished mode and
			// enterMultiMode starts a fresh one.
			_actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}
	} ;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
		// The preference holds a SortModes ordinal written by setSortOrder, defaulting to 0
		// (Priority); a stored 2, for example, selects Name.
		int idx = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_LastScheduleSort", 0) ;
    	_sortMode = SortModes.values()[idx] ;
    	// Runs before the menu exists, so setSortImage skips the icons here and
    	// onCreateOptionsMenu marks them later.
    	setSortOrder(_sortMode);
		
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true) ;
		
        // Inflate the layout for this fragment
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.sched_list, container, false);  
      
      	_emptyView = (TextView)rootView.findViewById(R.id.emptyList);
      	
      	// The fragment is passed to configureButton; onClick then tells the buttons apart by
      	// comparing the view with these fields.
      	fab = (FloatingActionButton)RwAppUtils.configureButton(this, rootView, R.id.fab);
      	btnPlanner = (ImageButton)RwAppUtils.configureButton(this, rootView, R.id.btnPlanner);
      	btnRoutes = (ImageButton)RwAppUtils.configureButton(this, rootView, R.id.btnRoutes);
      	btnSites = (ImageButton)RwAppUtils.configureButton(this, rootView, R.id.btnSites);
      	btnScheds = (ImageButton)RwAppUtils.configureButton(this, rootView, R.id.btnScheds);
      	btnHistory = (ImageButton)RwAppUtils.configureButton(this, rootView, R.id.btnHistory);
      	btnSelectAll = (Button)RwAppUtils.configureButton(this, rootView, R.id.btnSelectAll);
      	vwSpacer = rootView.findViewById(R.id.vwSpacer);

        // Kept in a field because saveListPosition and restoreListPosition read and move the
        // scroll position through it.
        _layoutManager = new LinearLayoutManager(getActivity()) ;
		_recycler = (RecyclerView)rootView.findViewById(R.id.recyclerView);
  		_recycler.setLayoutManager(_layoutManager);
  		_recycler.addOnScrollListener(scrollCallback);
		_recycler.addItemDecoration(new RwDivider(ContextCompat.getDrawable(getActivity(), R.drawable.divider)));
		// Attaches the swipe handling in touchCallback to the list.
		ItemTouchHelper helper = new ItemTouchHelper(touchCallback);
		helper.attachToRecyclerView(_recycler);



		// The Up arrow shown here is handled in onOptionsItemSelected, which returns to the
		// planner.
		RwHome._current.showUpButton (true) ;

		return rootView;
	}
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A fixed pair is put into the bundle before the superclass saves its own state.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public String getTitle() {
		return RwApp.current.getString(R.string.priorityWindow);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Create the toolbar at the top of the page
		inflater.inflate(R.menu.sched_list, menu);
		
		// Any failure while finding items or wiring search is logged, and the menu still goes to
		// the superclass.
		try {
			_menuItemSearch = menu.findItem(R.id.search) ;
			_menuItemSort  = menu.findItem(R.id.menu_sort) ;
			menu_sort_by_priority = menu.findItem(R.id.menu_sort_by_priority) ;
			menu_sort_by_name = menu.findItem(R.id.menu_sort_by_name) ;
			menu_sort_by_time = menu.findItem(R.id.menu_sort_by_time) ;

			// Setup cursor for searching
			_searchView = new SearchView(getActivity());
			// The SearchView becomes the search item's action view; its text goes to the adapter's
			// filter through onQueryTextListener.
			_menuItemSearch.setActionView(_searchView);
			_searchView.setQueryHint(getString(R.string.txtFilterNameText));
			_searchView.setOnQueryTextListener(onQueryTextListener);
			// While search is expanded the sort item is hidden, and it shows again on collapse.
			MenuItemCompat.setOnActionExpandListener(_menuItemSearch, onActionExpandListener);			
			
			// indicate which option is currently selected
			setSortImage(_sortMode);
			
		}
		catch (Exception ex) {
	 		RwLog.log(TAG, "onCreateOptionsMenu", ex, 0) ;
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {				// Toolbar Up Navigation
			RwHome._current.showPlanner();
			retval = true;
		}
		else if (itemId == R.id.menu_sort_by_priority) {
			// Each sort choice stores the new comparator and then rebuilds the adapter from the
			// whole of _itemsAll, so any query typed in the search view no longer applies to the
			// list.
			setSortOrder(SortModes.Priority);
			refreshUI();	
			retval = true;
		}
		else if (itemId == R.id.menu_sort_by_time) {
			setSortOrder(SortModes.Time);
			refreshUI();	
			retval = true;
		}
		else if (itemId == R.id.menu_sort_by_name) {
			setSortOrder(SortModes.Name);
			refreshUI();	
			retval = true;
		}		
		// Returns false for items this fragment does not handle.
		return retval ;
	}
	
	
	@Override public void onPause() {
		super.onPause();		
		
		// Any exception while unregistering or saving the position is swallowed, so onPause always
		// completes.
		try {
			Activity act = getActivity() ;

			// Done with the broadcast receiver
			if (_sink != null) {
				LocalBroadcastManager.getInstance(act).unregisterReceiver(_sink);
			}
			if (_obsScheds != null) {
				act.getContentResolver().unregisterContentObserver(_obsScheds);
			}

			// Preserve the current scroll position
			saveListPosition();
		}
		catch (Exception ex) {}		
	}			
	
	@Override public void onResume() {
		super.onResume();

		Activity act = getActivity() ;
		// refreshUI below runs before this task finishes. On the first resume it returns early
		// because _itemsAll is still null; on later resumes it redraws the previous list until the
		// load completes.
		new RwLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) ;
		
		// Monitor changes to any data in the database
		_obsScheds = new ObserverScheds();
		// The true flag also reports changes to URIs below CONTENT_URI.
		act.getContentResolver().registerContentObserver(RwSchedule.CONTENT_URI, true, _obsScheds);	
		
		// Receive messages from other app components via a BroadcastReceiver
		_sink = new EventReceiver() ;
        IntentFilter ifa = new IntentFilter();
        // This action must match the string EventReceiver checks, or broadcasts arrive but trigger
        // no reload.
        ifa.addAction("com.talmeza.android.data.RwConstants.ACTION_SchedulesChanged");
		LocalBroadcastManager.getInstance(act).registerReceiver(_sink, ifa);		
			
		// Render the screen
		refreshUI();	
	}
	
	@Override
	public void onClick(View view) {
		// Adding needs a user id. The new schedule gets a default name, is marked for a POST, and
		// is inserted locally with notify-and-sync before the editor opens.
		if (view == fab && RwPrefUtils.getUserId() != null) {
			
			// Add a new schedule
			RwSchedule sched = RwSchedule.NewMultiSchedule() ;
			sched._name = RwApp.current.getString(R.string.schedNew);  	
			sched._txn = RwProvider.HttpMethod.POST ;
			sched.insertLocal(RwTxn.getTxnNotifyAndSync()) ;
		
			RwSchedEdit.editSked(getActivity(), sched);
		}	
		if (view == btnPlanner) {
			RwHome._current.showPlanner();
		}
		if (view == btnRoutes) {
			RwHome._current.showFragment ("RwRouteList");
			RwHome._current.selectNavItem ("RwRouteList");
		}
		if (view == btnSites) {
			RwHome._current.showFragment("RwSiteList");
			RwHome._current.selectNavItem("RwSiteList");
		}
		if (view == btnScheds) {
			RwHome._current.showFragment ("RwScheduleList");
			RwHome._current.selectNavItem ("RwScheduleList");
		}	
		if (view == btnHistory) {
			RwHome._current.showFragment ("RwHistList");
			RwHome._current.selectNavItem ("RwHistList");
		}

		if (view == btnSelectAll) {
			selectAll();
		}
	}

	/**
	 * Drag directions are 0 and swipes go left or right, so rows can be swiped but never
	 * reordered.
	 */
	ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
		@Override
		public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			if (_multiSelector.isSelectable()) {			// no swipes if in multi-edit mode 
				return 0;
			}
			return super.getSwipeDirs(recyclerView, viewHolder);
		}
	
		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			// No drag directions are enabled, so returning false keeps the order fixed.
			return false ;
		}

		@Override
		public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
			// Backgrounds are drawn only for swipes; every other state goes straight to the
			// superclass.
			if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
				View itemView = viewHolder.itemView;
				float height = (float)itemView.getBottom() - itemView.getTop();
				// The icon is a square one third of the row height, inset by that third. For a 120
				// px row the margin is 40, so the icon spans 40 to 80 px from the edge and 40 px
				// from the top and bottom.
				float margin = height / 3;
	
				// A positive dX means the row moves right and uncovers the green edit background
				// on its left.
				if(dX > 0){			// left side swipe
					paint.setColor(Color.parseColor("#388E3C"));
					RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom());
					c.drawRect(background,paint);
	
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_edit) ;				
					RectF icon_dest = new RectF(itemView.getLeft() + margin, itemView.getTop() + margin, itemView.getLeft() + 2*margin, itemView.getBottom() - margin);
					c.drawBitmap(bmp, null, icon_dest, paint);
				}
				else{					// right side swipe
					paint.setColor(Color.parseColor("#D32F2F"));
					// Here dX is negative, so the red area runs from right plus dX to the right
					// edge, following the row as it slides left.
					RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
					c.drawRect(background,paint);
	
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.trash) ;
					RectF icon_dest = new RectF(itemView.getRight() - 2*margin, itemView.getTop() + margin, itemView.getRight() - margin, itemView.getBottom() - margin);
					c.drawBitmap(bmp, null, icon_dest, paint);
				}
			}
			// The superclass then draws the row shifted by dX over the background.
			super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		}
	
		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, final int swipeDir) {
			SchedHolder holder = (SchedHolder) viewHolder;
			final RwSchedule sched = holder._sched ;
			
			// A left swipe, the red trash side, goes through deleteRow and its confirmation. A
			// right swipe opens the hours editor and redraws the row so it slides back into place.
			if (swipeDir == ItemTouchHelper.LEFT) {
				deleteRow (holder, sched) ;
			}
			if (swipeDir == ItemTouchHelper.RIGHT) {
				RwSiteHoursEdit.show(getActivity(), holder._sched);
				_adapter.notifyItemChanged(viewHolder.getAdapterPosition());
			}
		}
	};	
	
	RecyclerView.OnScrollListener scrollCallback = new RecyclerView.OnScrollListener() {
	
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// Scrolling down hides the button and scrolling up shows it. A zero dy changes
			// nothing, and in multi mode the button stays hidden.
			if (!_multiSelector.isSelectable()) {			// fab is left alone in multi-edit mode
				if (dy > 0) {
					fab.hide();
				} else if (dy < 0) {
					fab.show();
				}
			}
		}
	};	
	
	MenuItemCompat.OnActionExpandListener  onActionExpandListener = new MenuItemCompat.OnActionExpandListener() {
		
		@Override
		public boolean onMenuItemActionExpand(MenuItem item) {

			if (_menuItemSort != null) {
				_menuItemSort.setVisible(false);
			}
			return true;
		}

		@Override
		public boolean onMenuItemActionCollapse(MenuItem item) {

			if (_menuItemSort != null) {
				_menuItemSort.setVisible(true);
			}
			return true;
		}
	};
	
	SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextChange(String newText) {
			// Change and submit both filter. A null adapter means no load has finished yet, so the
			// text is ignored.
			if (_adapter != null){
				_adapter.filter(newText) ;
			}
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			if (_adapter != null){
				_adapter.filter(query) ;
			}
			return true;
		}
	};
		
	/**
	 * Built with a null handler, so onChange is not posted to the main thread. The load task's
	 * onPostExecute brings the refresh back to the UI thread.
	 */
	private class ObserverScheds extends ContentObserver {

		public ObserverScheds () {
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			new RwLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) ;
		}
	}	

	/**
	 * The ordinal is stored as the last sort preference, so reordering these constants would
	 * change what saved values mean.
	 */
	private enum SortModes {
		Priority, Time, Name, Unsorted
	}
	
	/**
	 * Runs on the thread pool, so loads started close together can overlap; whichever finishes
	 * last leaves its list in _itemsAll.
	 */
	private class RwLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			_itemsAll = RwApp.current.getNamedSchedules() ;
			return null ;
		}

		@Override
		protected void onPostExecute(Void empty) {
			// refreshUI returns early if the fragment is no longer attached, so a late load does
			// no harm.
			refreshUI() ;
		}
	}	
	
	private class EventReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {

            // Schedule list was updated: the model holds the new schedules, so the list reloads
            if (intent.getAction().equals("com.talmeza.android.data.RwConstants.ACTION_SchedulesChanged")) {
                new RwLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) ;
            }
		}
	}
	
	private class SchedAdapter extends RecyclerView.Adapter<SchedHolder>  {
	
		public SchedAdapter() {
			// Lists of zero or one item skip the sort; the same size check comes after filtering.
			_itemsView = new ArrayList<>(_itemsAll) ;		// Protects source list during filter			
			if (_itemsView.size() > 1) {
				Collections.sort(_itemsView, _comparator);
			}
		}
		
		@Override
		public SchedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_row, parent, false);
			return new SchedHolder(view);
		}
	
		@Override
		public void onBindViewHolder(SchedHolder holder, int position) {
			holder.bindRow(_itemsView.get(position)) ;
		}
	
		@Override
		public int getItemCount() {
			return _itemsView.size();
		}

		/**
		 * An empty query restores every schedule. Any other query keeps schedules whose name
		 * contains it, ignoring case, so "RUN" keeps "Morning run". The backward walk does not
		 * affect order, because the result is sorted afterwards.
		 */
		public void filter(String query) {
		
			// We needed to make a copy of the list to hold the filtered rows, because 
			// otherwise this list gets corrupted when using the filter option
			_itemsView.clear();
			if (query.isEmpty()) {
				if (_itemsAll != null) {
					// We needed to make a copy of the list to protects corruption during filter 
					_itemsView.addAll(_itemsAll);
				} 
			} 
			else {
				int idx = _itemsAll.size() ;
				if (idx > 0) {
					query = query.toLowerCase() ;
					for (; idx > 0; idx--) {
						RwSchedule sked = _itemsAll.get(idx - 1) ;
						if (sked._name.toLowerCase().contains(query)) {
							_itemsView.add(sked) ;
						}
					}
				}
			}
			if (_itemsView.size() > 1) {
				Collections.sort(_itemsView, _comparator);
			}
			// The whole list is replaced, so no finer change notification is possible.
			notifyDataSetChanged();
		}	
	}	

	
	private class SchedHolder extends SwappingHolder  
		implements View.OnClickListener, View.OnLongClickListener {
		private final RelativeLayout rootRow ;
		private final TextView lblTitle ;
		private final TextView lblAddress ;
		private final LinearLayout layRow2;
		private final TextView lblWest1 ;
		private final TextView lblWest2 ;
		private final TextView lblEast1 ;
		private final TextView lblEast2 ;
		private final ImageView imgAction ;
		private final View btnAction ;
	
		private RwSchedule 		_sched ;
		/**
		 * Priority of the last bitmap set on this recycled holder. Rebinding a row with the same
		 * priority skips getSchedBmp; -1 forces a bitmap on the first bind.
		 */
		private double			_imageKey = -1 ;
	
		public SchedHolder(View itemView) {
			super(itemView);

			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
			// _sched is still null here, so getKey gives null; the row's real selection look comes
			// from setSelectable and bindRow later.
			setSelectable(_multiSelector.isSelectable());
			setActivated(_multiSelector.isSelected(getKey()));
			
			rootRow = (RelativeLayout) itemView.findViewById(R.id.rootRow);
			lblTitle = (TextView) itemView.findViewById(R.id.lblTitle);
			lblAddress = (TextView) itemView.findViewById(R.id.lblAddress);
			layRow2 = (LinearLayout) itemView.findViewById(R.id.layRow2);		
			lblAddress.setVisibility(View.GONE) ;		// Will hide this field for schedules
	
			lblWest1 = (TextView) itemView.findViewById(R.id.lblWest1);
			lblWest2 = (TextView) itemView.findViewById(R.id.lblWest2);
			lblEast1 = (TextView) itemView.findViewById(R.id.lblEast1);
			lblEast2 = (TextView) itemView.findViewById(R.id.lblEast2);
	
			imgAction = (ImageView) itemView.findViewById(R.id.imgAction);
			btnAction = itemView.findViewById(R.id.btnAction);
			
			// Press state is managed by hand, and returning true consumes every event, so touching
			// the button never triggers the row's click or long click.
			btnAction.setOnTouchListener(new View.OnTouchListener() {
			
				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					final int action = ev.getAction() ;
					
					switch (action) {
					case MotionEvent.ACTION_DOWN :
						btnAction.setPressed(true) ;
						break ;
					case MotionEvent.ACTION_UP : 
						btnAction.setPressed(false) ;
	
						// On release the first tap enters multi mode. The selector then handles
						// the tap, and only when it reports that it did is the row repainted from
						// the stored state.
						if (!getOuter()._multiSelector.isSelectable())
						{
							enterMultiMode();
							setSelectable(true);
						}
	
						if (getOuter()._multiSelector.isSelectable() && getOuter()._multiSelector.tapSelection(SchedHolder.this)) {
							boolean test = getOuter()._multiSelector.isSelected(getKey());
							markRowSelected (test, true) ;
						}
						break;
					case MotionEvent.ACTION_CANCEL:			// if dragged off the button
						btnAction.setPressed(false);
						break;						
					}
					return true;					// return true, since handle here
				}
			});				
			
		}
	
		public void bindRow(RwSchedule sked) {
			_sched = sked ;
			// Must follow the _sched assignment, since getKey reads _sched; otherwise the holder
			// would be bound under the previous row's key.
			_multiSelector.bindHolder (this, getKey()) ;

			if (sked._priority != _imageKey) {
				_imageKey = sked._priority ;
				Bitmap bmp = RwAppUtils.getSchedBmp(sked._priority) ;
				imgAction.setImageBitmap(bmp);
			}		
			
			String name = sked._name ;
			String range = sked.toStringTimeRange() ;
	
			lblTitle.setText(name);
			lblWest1.setText(range);
	
			// Holders are recycled, so unused labels are cleared and the second row hidden on
			// every bind.
			lblEast1.setText("");
			lblWest2.setText("");
			lblEast2.setText("");
			layRow2.setVisibility(View.GONE);
		}	
	
		final RwSchedList getOuter()  {
			return RwSchedList.this ;
		}
	
		@Override
		public void onClick(View view) {
			// A tap before any bind does nothing. Outside multi mode it opens the schedule's
			// actions; inside, it flips this row's selection.
			if (_sched != null) {
				if (!_multiSelector.isSelectable()){
					clickSched(_sched);
				} else {
					tryToggleSelect(getKey());
				}
			}
		}
	
		@Override
		public boolean onLongClick(View view) {
			// A long click starts multi mode and selects this row only outside multi mode; either
			// way it is consumed.
			if (!_multiSelector.isSelectable())
			{
				enterMultiMode();
				if (_multiSelector.tapSelection(this)) {
					boolean test = getOuter()._multiSelector.isSelected(getKey());
					markRowSelected (test) ;
					updateSelectedCount() ;
				}
			}
			return true;
		}
	
		@Override
		public String getKey() {
			// Null until bindRow sets _sched.
			return (_sched != null ? _sched._scheduleId.toString() : null) ;
		}
	
		@Override
		public void setSelectable(boolean selectable)
		{
			super.setSelectable(selectable);
			// When selectable, the button, row and activated state follow the selector's stored
			// state; when not, the marks are cleared.
			if (selectable) {
				boolean isSelected = getOuter()._multiSelector.isSelected(getKey());
				
				if (isSelected) {
					if (btnAction != null) {
						markRowSelected (true) ;			
					}
					itemView.setActivated(isSelected);	
				}
				else {
					if (btnAction != null) {
						markRowSelected (false) ;			
					}
					itemView.setActivated(isSelected);	
				}
			} 
			else 
			{
				if (btnAction != null) {
					markRowSelected (false) ;			
				}
			}
		}
	
		/**
		 * Also refreshes the count. When the last selected row is cleared, for example one
		 * selection tapped off so the key count reaches 0, multi mode ends.
		 */
		void markRowSelected (boolean isSelected, boolean refreshList) {
			btnAction.setSelected(isSelected);
			rootRow.setSelected(isSelected);
			updateSelectedCount() ;
						
			if (refreshList) {
				markRowSelected (isSelected) ;
				
				if (!isSelected && getOuter()._multiSelector.getSelectedKeys().size() == 0) {
					exitMultiMode();
				}
			}
		}
	
		void markRowSelected (boolean isSelected) {
			btnAction.setSelected(isSelected);
			rootRow.setSelected(isSelected);
		}
	
		/**
		 * Flips the stored state first, so markRowSelected sees the new value.
		 */
		public void tryToggleSelect(String key) {
			boolean isSelected = !getOuter()._multiSelector.isSelected(key);
			getOuter()._multiSelector.setSelected(key, isSelected);
			markRowSelected (isSelected, true) ;
		}
	}
	
	private void clickSched(RwSchedule sked) {
		if (sked != null) {
			showActions (sked) ;
		}
	}
	
	private void refreshUI() {
		Activity context = getActivity();
		// Nothing is drawn until the first load finishes or while the fragment is detached; after
		// that a fresh adapter is built each time rather than notifying the old one.
		if (_itemsAll == null || context == null || !isAdded()) {
			return ;
		}
		_adapter = new SchedAdapter();
		_recycler.setAdapter(_adapter);

		// Runs after setAdapter so the saved position applies to the new rows.
		restoreListPosition();			// Restore the list to last position
	}

	private void resetListPosition () {
		topView = 0 ;
		positionIndex = 0 ;
	}
	
	private void restoreListPosition () {
		// findFirstVisibleItemPosition gives -1 when no row is shown, and then no scroll is
		// attempted.
		if(positionIndex != -1) {
			_layoutManager.scrollToPositionWithOffset(positionIndex, topView);
		}
	}
	
	private void saveListPosition () {
		positionIndex = _layoutManager.findFirstVisibleItemPosition();
		View startView = _recycler.getChildAt(0);
		// The offset is the first child's top below the padding. If row 5 was first with its top
		// 30 px above the padding, the restore scrolls to row 5 at -30 so the partly hidden row
		// reappears the same way.
		topView = (startView == null) ? 0 : (startView.getTop() - _recycler.getPaddingTop());
	}
	
	/**
	 * The schedule is wrapped in a pin and shown with the model's active route and an empty action
	 * list.
	 */
	private void showActions(RwSchedule sked) {
		if (sked != null) {
			RwActionList options = new RwActionList() ;
			RwPin pin = new RwPin(sked);
			RwSchedView.show(getActivity(), pin, RwApp.model.activeRoute, options);
		}
	}
	
	void deleteRow (SchedHolder holder, RwSchedule sked) {
		Activity activity = getActivity() ;
        
        // Without delete access on shared schedules, the swiped row is redrawn in place and an
        // access-denied dialog is shown.
        if (RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.SharedSched)) {
            
            if (sked != null) {
                String title = RwApp.current.getString(R.string.txtConfirmDelete) ;
                String msg = RwApp.current.getString(R.string.locSchedDeleteWarning) ;
                
                // The position is taken before the dialog, and notifyItemChanged puts the swiped
                // row back while the user decides, so a cancel needs no further work.
                final int idxRow = holder.getAdapterPosition() ;
                _adapter.notifyItemChanged(idxRow);
                
                sked.deleteWithConfirm(activity, title, msg, false , new RwOnCompleted() {
                    
                    @Override
                    public void onPositive() {
                        // Removes the schedule from _itemsAll and _itemsView, then animates removal
                        // at the captured position.
                        removeItem(holder.getKey());
                        // On confirm the schedule leaves _itemsAll by key and _itemsView at the
                        // captured position, and the removal is animated.
                        _itemsView.remove(idxRow);
                        _adapter.notifyItemRemoved(idxRow);
                    }
                    
                    @Override
                    public void onNegative() {
                    }
                }) ;
            }

        }
        else {
            _adapter.notifyDataSetChanged();
            AlertDialog.Builder bldr = RwApp.getSimpleDialogBuilder (activity, RwApp.current.getString(R.string.txtAccessDenied),
                            RwApp.current.getString((R.string.txtContactDispatcher))) ;
            bldr.setNeutralButton(R.string.txtGotIt,  null) ;
            bldr.create() ;
            bldr.show() ;
        }
	}
	
	 /**
	  * Deletion itself is left to RwCommands; a null list is ignored.
	  */
	 void deleteRows (List<RwSchedule> selected) {
         if (selected != null) {
             RwCommands.deleteScheds(getActivity(), selected);
         }
	 }

	
	/**
	 * The argument is compared with schedule id strings, as produced by getKey. The loop runs from
	 * the end and removes one match at most.
	 */
	void removeItem(String imageKey) {
		if (_itemsAll == null) {
			return ;
		}
		
		for (int idx = _itemsAll.size(); idx > 0; idx--) {
            int idxItem = idx - 1 ;
			RwSchedule sked = _itemsAll.get(idxItem) ;
			if (sked._scheduleId.toString().equals(imageKey)) {
				_itemsAll.remove(idxItem) ;
				break ;
			}
		}
	}	
	
	
	void updateSelectedCount() {
		if (_actionMode != null) {
			int valu = _multiSelector.getSelectedKeys().size() ;
			// The format uses US rules whatever the device locale, and the title is set only while
			// an action mode exists.
			String text = String.format(Locale.US, getString(R.string.txtNumSelected), valu) ;
			_actionMode.setTitle (text) ;
		}
	}
	
	/**
	 * Unsorted has no case, so its icons stay as they were. One null check covers all three items
	 * because onCreateOptionsMenu finds them together.
	 */
	void setSortImage (SortModes mode) {

		switch (mode)
		{
		case Priority:
			if (menu_sort_by_priority != null)	{
				menu_sort_by_priority.setIcon(this.getResources().getDrawable(R.drawable.sort_selected));
				menu_sort_by_name.setIcon(this.getResources().getDrawable(R.drawable.sort));
				menu_sort_by_time.setIcon(this.getResources().getDrawable(R.drawable.sort));
			}
			break ;
		case Time:
			if (menu_sort_by_priority != null)	{
				menu_sort_by_priority.setIcon(this.getResources().getDrawable(R.drawable.sort));
				menu_sort_by_name.setIcon(this.getResources().getDrawable(R.drawable.sort));
				menu_sort_by_time.setIcon(this.getResources().getDrawable(R.drawable.sort_selected));
			}
			break ;
		case Name:
			if (menu_sort_by_priority != null)	{
				menu_sort_by_priority.setIcon(this.getResources().getDrawable(R.drawable.sort));
				menu_sort_by_name.setIcon(this.getResources().getDrawable(R.drawable.sort_selected));
				menu_sort_by_time.setIcon(this.getResources().getDrawable(R.drawable.sort));
			}
			break ;
		}		
	}
	
	/**
	 * Stores the order but does not re-sort; callers must call refreshUI for the list to change.
	 */
	void setSortOrder (SortModes order) {
		resetListPosition() ;
		_sortMode = order ;
		
		// Setup the filter for sorting the results
		switch (_sortMode) {
		case Priority:
				_comparator = RwSchedule.comparePriority ;
				break ;
		case Time:
				_comparator = RwSchedule.compareTime ;
				break ;
		case Name:
				_comparator = RwSchedule.compareName ;
				break ;
		default:
					break ;
		}
		setSortImage(_sortMode) ;
		// Saved as the ordinal that onCreateView reads back through SortModes.values().
		RwApp.current.setPref ("com.talmeza.android.data.RwConstants.USER_LastScheduleSort", order.ordinal()) ;
	}
	
 	/**
 	 * Hides the add and navigation buttons, shows Select All, and sets the selector selectable
 	 * before starting the action mode, so rows drawn next show as selectable.
 	 */
 	void enterMultiMode() {
 		fab.setVisibility(View.GONE);
 		btnPlanner.setVisibility(View.GONE);
 		btnRoutes.setVisibility(View.GONE);
 		btnSites.setVisibility(View.GONE);
 		btnScheds.setVisibility(View.GONE);
 		btnHistory.setVisibility(View.GONE);
 		
 		btnSelectAll.setVisibility(View.VISIBLE);
 		vwSpacer.setVisibility(View.VISIBLE);
 		
		_multiSelector.setSelectable(true);
		_actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionCallback);		
	}
	
	/**
	 * Needs _adapter, since it ends with a full redraw that clears every row's selection look. It
	 * can run twice in one exit, from an action click and again from onDestroyActionMode.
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
 		
		// Turning off selectable and clearing the keys before finishing the mode means
		// onDestroyActionMode finds nothing left to undo.
		if (_multiSelector != null) {
			_multiSelector.setSelectable(false);
			_multiSelector.clearSelections();
		}
		if (_actionMode != null) {
			_actionMode.finish();
		}
		_adapter.notifyDataSetChanged();
	}
	
	List<RwSchedule> getSelected() {
		List<String> keys = _multiSelector.getSelectedKeys() ;
		List<RwSchedule> selected = new ArrayList<>() ;
		
		HashMap<String, RwSchedule> map = new HashMap<>() ;
		// Only rows in _itemsView are mapped, so a selected key whose row the filter hides adds
		// null to the result. The keys are read from last to first.
		for (int idx = _itemsView.size();  idx > 0; idx--) {
			RwSchedule sked = _itemsView.get(idx - 1) ;
			map.put(sked._scheduleId.toString(), sked) ;
		}

		for (int idx = keys.size();  idx > 0; idx--) {
			RwSchedule sked = map.get(keys.get(idx - 1)) ;
			selected.add(sked) ;
		}
		
		return selected ;
	}
	
	/**
	 * Selects every row in the filtered view, not all of _itemsAll, then updates the count and
	 * redraws.
	 */
	void selectAll () {
		if (_itemsView != null) {
			for (RwSchedule sked : _itemsView) {
				_multiSelector.setSelected(sked._scheduleId.toString(), true);
			}
			updateSelectedCount();
			_adapter.notifyDataSetChanged();
		}
	}

}
