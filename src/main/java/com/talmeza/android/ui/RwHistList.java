/*
 * Shows the stored history records in a swipeable, searchable list with a multi-select mode,
 * inside a host screen reached through RwHome._current. On resume, a background task loads all
 * records into _itemsAll, and a content observer reloads them on each change. Both paths end in
 * refreshUI, which builds a fresh HistAdapter that copies _itemsAll into _itemsView and sorts it.
 * Search text filters _itemsView, and swipes edit or delete one row. A long press or action-button
 * tap enters multi-select mode, where MultiSelectorHash tracks activity-id keys and an action mode
 * offers delete or colorize on the selected rows. The sort mode is kept in a preference and the
 * scroll position in saved first-row fields.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.talmeza.android.model.RwHistory;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.ui.pickers.RwActionPicker;
import com.talmeza.android.ui.pickers.RwColorPicker;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RwHistList extends Fragment implements View.OnClickListener, RwIActionBar {

	static final String TAG = "RwHistList";

	TextView _emptyView;
	RecyclerView _recycler;

	RelativeLayout root;
	Handler _handler = new Handler();

	/**
	 * _itemsAll holds every loaded record and is replaced wholesale by RwLoadTask or
	 * HistoryObserver; _itemsView is the filtered, sorted copy the adapter indexes by position, so
	 * adapter positions refer to _itemsView, not to _itemsAll.
	 */
	List<RwHistory> _itemsAll;
	List<RwHistory> _itemsView;

	LinearLayoutManager _layoutManager;

	/**
	 * The ordinal of each value is what gets persisted, so Date is 0, Name is 1 and Unsorted is 2;
	 * reordering these values changes what a stored preference means.
	 */
	private enum SortModes { Date, Name, Unsorted }
	/**
	 * Unsorted leaves the comparator untouched, so the list is still sorted by whichever
	 * comparator was set last, starting with start time.
	 */
	Comparator<RwHistory> _comparator = RwHistory.compareStartTime;
	SortModes _sortMode = SortModes.Unsorted;

	/**
	 * Saved scroll state: positionIndex is the adapter position of the first visible row and
	 * topView its pixel offset from the list's top padding, replayed by restoreListPosition after
	 * each adapter rebuild.
	 */
	int topView = 0;
	int positionIndex = 0;

	MenuItem _menuItemSearch;
	MenuItem _menuItemSort;
	SearchView _searchView;
	MenuItem menu_sort_by_name;
	MenuItem menu_sort_by_date;

	ImageButton btnPlanner;
	ImageButton btnRoutes;
	ImageButton btnSites;
	ImageButton btnScheds;
	ImageButton btnHistory;

	Button btnSelectAll;

	View vwSpacer;

	HistAdapter _adapter;
	HistoryObserver _obsActivity;

	MultiSelectorHash _multiSelector = new MultiSelectorHash();
	ActionMode _actionMode;

	ActionMode.Callback actionCallback = new ActionMode.Callback() {
		@Override
		public boolean onActionItemClicked(ActionMode theMode, MenuItem item) {
			if(_itemsView != null) {
				// The selection is copied before the picker opens, because exitMultiMode below
				// clears the selector while the colorize callback can still run later.
				final List<RwHistory> selected = getSelected();

				int itemId = item.getItemId();
				if(itemId == R.id.menu_grid) {
					RwActionPicker.show(getActivity(), RwConstants.RwMultiModes.MultiHist, (result, item1) -> {
						if(item1 != null) {
							switch(item1.actType) {
								case MultiDelete:
									deleteRows(selected);
									break;

								case MultiColorize:
									RwColorPicker.show(getActivity(),
											Color.TRANSPARENT, new RwColorPicker.OnColorSelectedListener() {
												@Override
												public void onColorSelected(boolean result, int value) {
													if(result)
														RwCommands.colorizeHists(selected, value);
												}
											});
									break;
							}
						}

						// Runs for every picker callback, including a null item, so choosing from
						// the grid always leaves multi-select and closes the action mode.
						exitMultiMode();
						theMode.finish();
					});
				}
			}

			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.action_bar, menu);
			return true;
		}

		@Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Closing the action mode from the bar also leaves multi-select and clears the
			// selection; _actionMode is nulled afterwards so updateSelectedCount stops writing
			// titles.
			exitMultiMode();
			_actionMode = null;
		}
	};

	Paint p = new Paint();

	/**
	 * Swipe-only helper: a right swipe opens the editor and a left swipe asks to delete;
	 * drag-to-reorder is off because onMove returns false.
	 */
	ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
		@Override
		public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			if(_multiSelector.isSelectable()) return 0; //no swiping when in select mode
			return super.getSwipeDirs(recyclerView, viewHolder);
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			return false; //disallow re-order
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			HistHolder holder = (HistHolder)viewHolder;
			final RwHistory hist = holder._hist;

			if(direction == ItemTouchHelper.LEFT)
				deleteRow(holder, hist);

			if(direction == ItemTouchHelper.RIGHT) {
				RwHistEdit.show(getActivity(), holder._hist);
				// Redraws the swiped row back into place, since opening the editor does not remove
				// it from the list.
				_adapter.notifyItemChanged(viewHolder.getAdapterPosition());
			}
		}

		@Override
		public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
								int actionState, boolean isCurrentlyActive) {

			if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
				View itemView = viewHolder.itemView;
				// The icon is a square one third of the row height, inset by that third from the
				// top, bottom and swiped edge; for a 90px row it is 30px wide and drawn 30px in
				// from the left edge on a right swipe, or ending 30px in from the right edge on a
				// left swipe.
				float height = (float)itemView.getBottom() - (float)itemView.getTop();
				float width = height / (float)3;

				// A positive dX means a right swipe: a green band with its right edge set to dX
				// plus the edit icon. Otherwise dX is negative and a red band from right + dX to
				// the right edge is drawn with the trash icon.
				if(dX > 0) {
					p.setColor(Color.parseColor("#388E3C"));
					RectF background = new RectF((float)itemView.getLeft(), (float)itemView.getTop(), dX, (float)itemView.getBottom());
					c.drawRect(background, p);
					Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_edit);
					RectF icon_dest = new RectF((float)itemView.getLeft() + width, (float)itemView.getTop() + width, (float)itemView.getLeft() + 2 * width, (float)itemView.getBottom() - width);
					c.drawBitmap(icon, null, icon_dest, p);
				} else {
					p.setColor(Color.parseColor("#D32F2F"));
					RectF background = new RectF((float)itemView.getRight() + dX, (float)itemView.getTop(), (float)itemView.getRight(), (float)itemView.getBottom());
					c.drawRect(background, p);
					Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.trash);
					RectF icon_dest = new RectF((float)itemView.getRight() - 2 * width, (float)itemView.getTop() + width, (float)itemView.getRight() - width, (float)itemView.getBottom() - width);
					c.drawBitmap(icon, null, icon_dest, p);
				}
			}

			super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		}
	};

	/**
	 * While the search box is expanded the sort menu is hidden, and it reappears on collapse; both
	 * methods return true so the expand or collapse goes ahead.
	 */
	MenuItemCompat.OnActionExpandListener onActionExpandListener = new MenuItemCompat.OnActionExpandListener() {
		public boolean onMenuItemActionCollapse(MenuItem item) {
			if(_menuItemSort != null)
				_menuItemSort.setVisible(true);
			return true;
		}

		public boolean onMenuItemActionExpand(MenuItem item) {
			if(_menuItemSort != null)
				_menuItemSort.setVisible(false);
			return true;
		}
	};

	SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
		// Submit and every keystroke both re-filter, so the list follows the query live; the null
		// check covers typing before the first load has built an adapter.
		@Override
		public boolean onQueryTextSubmit(String query) {
			if(_adapter != null)
				_adapter.filter(query);
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			if(_adapter != null)
				_adapter.filter(newText);
			return true;
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater ) {
		inflater.inflate( R.menu.hist_list, menu );

		try {
			_menuItemSort = menu.findItem(R.id.menu_sort);
			menu_sort_by_name = menu.findItem(R.id.menu_sort_by_name);
			menu_sort_by_date = menu.findItem(R.id.menu_sort_by_date);

			// Icons are set here as well because setSortOrder runs in onCreateView before these
			// menu items exist, when setSortImage skips its work.
			setSortImage(_sortMode);
			_menuItemSearch = menu.findItem(R.id.search);

			_searchView = new SearchView(getActivity());
			_menuItemSearch.setActionView(_searchView);
			_searchView.setQueryHint(getString(R.string.txtFilterText));
			_searchView.setOnQueryTextListener(onQueryTextListener);

			MenuItemCompat.setOnActionExpandListener(_menuItemSearch, onActionExpandListener);
		} catch(Exception ex) {
			RwLog.log(TAG, "onCreateOptionsMenu", ex, 0);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				RwHome._current.showPlanner();
				return true;

			case R.id.menu_sort_by_name:
				setSortOrder(SortModes.Name);
				// refreshUI rebuilds the adapter, which re-sorts with the new comparator;
				// setSortOrder has already reset the saved position, so the rebuilt list starts at
				// the top.
				refreshUI();
				return true;

			case R.id.menu_sort_by_date:
				setSortOrder(SortModes.Date);
				refreshUI();
				return true;

			default:
				break;
		}
		return false;
	}
	public RwHistList() {
	}

	@Override
	public String getTitle() {
		return RwApp.current.getString(R.string.locActivityTitle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reads the persisted sort ordinal; a value past the last mode, such as 5 with three
		// modes, falls back to 0, which is Date.
		int sort = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_LastActivitySort", 0);
		if(sort > (SortModes.values().length - 1))
			sort = 0;

		_sortMode = SortModes.values()[sort];
		// Also rewrites the preference and resets the scroll position, so opening the list starts
		// at the top.
		setSortOrder(_sortMode);

		setHasOptionsMenu(true);

		root = (RelativeLayout)inflater.inflate(R.layout.hist_list, container, false);
		_emptyView = root.findViewById(R.id.emptyList);

		btnPlanner = (ImageButton)RwAppUtils.configureButton(this, root, R.id.btnPlanner);
		btnRoutes = (ImageButton)RwAppUtils.configureButton(this, root, R.id.btnRoutes);
		btnSites = (ImageButton)RwAppUtils.configureButton(this, root, R.id.btnSites);
		btnScheds = (ImageButton)RwAppUtils.configureButton(this, root, R.id.btnScheds);
		btnHistory = (ImageButton)RwAppUtils.configureButton(this, root, R.id.btnHistory);
		btnSelectAll = (Button)RwAppUtils.configureButton(this, root, R.id.btnSelectAll);
		vwSpacer = root.findViewById(R.id.vwSpacer);

		_layoutManager = new LinearLayoutManager(getActivity());
		_recycler = root.findViewById(R.id.recyclerView);
		_recycler.setLayoutManager(_layoutManager);

		RecyclerView.ItemDecoration itemDecoration = new RwDivider(ContextCompat.getDrawable(getActivity(), R.drawable.divider));
		_recycler.addItemDecoration(itemDecoration);

		// Attaches the swipe handling in touchCallback to the list.
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchCallback);
		itemTouchHelper.attachToRecyclerView(_recycler);

		RwHome._current.showUpButton(true);
		return root;
	}

	/**
	 * A plain tap outside multi-select opens the action sheet for that record.
	 */
	private void clickHistory(RwHistory hist) {
		if(hist != null)
			showActions(hist);
	}

	void deleteRows(List<RwHistory> selectedRows) {
		if(selectedRows != null) {
			RwCommands.deleteHistory(getActivity(), selectedRows);
		}
	}

	/**
	 * Sets the comparator used by the next adapter build; it does not re-sort the current list
	 * itself, so callers follow with refreshUI.
	 */
	void setSortOrder(SortModes mode) {
		resetListPosition();
		_sortMode = mode;

		switch(mode) {
			case Date:
				_comparator = RwHistory.compareStartTime;
				break;
			case Name:
				_comparator = RwHistory.compareName;
				break;
			default:
				break;
		}

		setSortImage(_sortMode);
		RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastActivitySort", mode.ordinal());
	}

	/**
	 * Marks the active sort entry with the selected icon; Unsorted changes neither icon, and
	 * nothing happens before the menu has been created.
	 */
	void setSortImage(SortModes sortMode) {
		switch(sortMode) {
			case Name:
				if(menu_sort_by_name != null) {
					menu_sort_by_name.setIcon(getResources().getDrawable(R.drawable.sort_selected));
					menu_sort_by_date.setIcon(getResources().getDrawable(R.drawable.sort));
				}
				break;
			case Date:
				if(menu_sort_by_name != null) {
					menu_sort_by_name.setIcon(getResources().getDrawable(R.drawable.sort));
					menu_sort_by_date.setIcon(getResources().getDrawable(R.drawable.sort_selected));
				}
				break;
		}
	}

	/**
	 * Offers site and stop views only when the referenced site or stop still resolves, so a record
	 * pointing at a removed site gets no site action; the record is wrapped in an RwPin for the
	 * shared action sheet.
	 */
	private void showActions(RwHistory hist) {
		if(hist != null) {
			RwActionList items = new RwActionList();

			if(hist._siteId != null) {
				if(RwApp.model.getSiteById(hist._siteId) != null)
					items.items.add(RwActionType.SiteView);
			}

			if(hist._stopId != null) {
				RwStop stop = RwStop.getStopById(hist._stopId);
				if(stop != null)
					items.items.add(RwActionType.StopView);
			}

			RwPin pin = new RwPin(hist);
			RwHistView.showActions(getActivity(), pin, RwApp.model.activeRoute, items);
		}
	}

	/**
	 * Compares by identity against the bottom-bar buttons; the history button re-shows this same
	 * list by name.
	 */
	@Override
	public void onClick(View button) {
		if(button == btnPlanner)
			RwHome._current.showPlanner();

		if(button == btnRoutes) {
			RwHome._current.showFragment("RwRouteList");
			RwHome._current.selectNavItem("RwRouteList");
		}

		if(button == btnSites) {
			RwHome._current.showFragment("RwSiteList");
			RwHome._current.selectNavItem("RwSiteList");
		}

		if(button == btnScheds) {
			RwHome._current.showFragment("RwScheduleList");
			RwHome._current.selectNavItem("RwScheduleList");
		}

		if(button == btnHistory) {
			RwHome._current.showFragment("RwHistList");
			RwHome._current.selectNavItem("RwHistList");
		}

		if(button == btnSelectAll)
			selectAll();
	}

	/**
	 * Needs loaded data, a host activity and an attached fragment; every call replaces the
	 * adapter, which copies and re-sorts _itemsAll, then scrolls back to the saved position.
	 */
	private void refreshUI() {
		Activity activity = getActivity();

		if(_itemsAll != null) {
			if(activity != null) {
				if(isAdded()) {
					_adapter = new HistAdapter();
					_recycler.setAdapter(_adapter);
					restoreListPosition();
				}
			}
		}
	}

	/**
	 * With no handler, onChange can run off the main thread, so it only reloads the list there and
	 * posts refreshOnMain through _handler for the UI work.
	 */
	private class HistoryObserver extends ContentObserver {
		public HistoryObserver() {
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			_itemsAll = RwHistory.getHistory();
			_handler.post(refreshOnMain);
		}
	}

	public final Runnable refreshOnMain = new Runnable() {
		@Override
		public void run() {
			refreshUI();
		}
	};

	/**
	 * Unregisters the observer so changes while paused do not rebuild the list, and saves the
	 * scroll position for the next refreshUI; any failure here is ignored.
	 */
	@Override
	public void onPause() {
		super.onPause();

		try {
			ContentResolver cr = getActivity().getContentResolver();
			cr.unregisterContentObserver(_obsActivity);
			saveListPosition();
		} catch(Exception ex) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		final Activity activity = getActivity();

		// Loads on the thread pool rather than the main thread; the result reaches refreshUI only
		// if the fragment is still attached.
		new RwLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// A new observer on each resume, matched by the unregister in onPause; true also reports
		// changes to URIs under CONTENT_URI.
		_obsActivity = new HistoryObserver();
		ContentResolver cr = activity.getContentResolver();
		cr.registerContentObserver(RwHistory.CONTENT_URI, true, _obsActivity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Swaps the navigation buttons for Select All and a spacer, turns on selection in the shared
	 * selector, then starts the action mode whose callback handles the bulk actions.
	 */
	void enterMultiMode() {
		btnPlanner.setVisibility(View.GONE);
		btnRoutes.setVisibility(View.GONE);
		btnSites.setVisibility(View.GONE);
		btnScheds.setVisibility(View.GONE);
		btnHistory.setVisibility(View.GONE);
		btnSelectAll.setVisibility(View.VISIBLE);
		vwSpacer.setVisibility(View.VISIBLE);

		_multiSelector.setSelectable(true);

		AppCompatActivity app = (AppCompatActivity)getActivity();
		_actionMode = app.startSupportActionMode(actionCallback);
	}

	/**
	 * Restores the navigation bar, clears every selection and redraws all rows so no row keeps its
	 * selected look.
	 */
	void exitMultiMode() {
		btnPlanner.setVisibility(View.VISIBLE);
		btnRoutes.setVisibility(View.VISIBLE);
		btnSites.setVisibility(View.VISIBLE);
		btnScheds.setVisibility(View.VISIBLE);
		btnHistory.setVisibility(View.VISIBLE);
		btnSelectAll.setVisibility(View.GONE);
		vwSpacer.setVisibility(View.GONE);

		if(_multiSelector != null) {
			_multiSelector.setSelectable(false);
			_multiSelector.clearSelections();
		}

		if(_actionMode != null)
			_actionMode.finish();

		_adapter.notifyDataSetChanged();
	}

	/**
	 * One list row; it reads and writes the fragment's shared _multiSelector, keyed by the
	 * record's activity id, so selection follows the record rather than the recycled view.
	 */
	private class HistHolder extends SwappingHolder implements View.OnClickListener, View.OnLongClickListener {
		private final RelativeLayout rootRow;

		private final TextView lblTitle;
		private final TextView lblAddress;
		private final TextView lblWest1;
		private final TextView lblWest2;
		private final TextView lblEast1;
		private final TextView lblEast2;
		private final ImageView imgSvcLevel;
		private final TextView lblNote;

		private final View btnAction;
		private final ImageView imgAction;
		private RwHistory _hist;
		private String _imgKey;

		public HistHolder(View itemView) {
			super(itemView);

			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);

			// Runs before _hist and the views are set, so getKey is null here and the btnAction
			// null checks in setSelectable skip the row styling; bindRow later binds the holder to
			// its real key.
			setSelectable(_multiSelector.isSelectable());
			setActivated(_multiSelector.isSelected(getKey()));

			rootRow = itemView.findViewById(R.id.rootRow);
			lblTitle = itemView.findViewById(R.id.lblTitle);
			lblAddress = itemView.findViewById(R.id.lblAddress);
			lblWest1 = itemView.findViewById(R.id.lblWest1);
			lblWest2 = itemView.findViewById(R.id.lblWest2);
			lblEast1 = itemView.findViewById(R.id.lblEast1);
			lblEast2 = itemView.findViewById(R.id.lblEast2);
			imgSvcLevel = itemView.findViewById(R.id.imgSvcLevel);
			imgSvcLevel.setVisibility(View.GONE);
			lblNote = itemView.findViewById(R.id.lblNote);

			imgAction = (ImageView)itemView.findViewById(R.id.imgAction);
			btnAction = itemView.findViewById(R.id.btnAction);

			btnAction.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Pressed state is driven by hand because this listener consumes every event
					// by returning true.
					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							btnAction.setPressed(true);
							break;

						case MotionEvent.ACTION_CANCEL:
							btnAction.setPressed(false);
							break;

						case MotionEvent.ACTION_UP:
							btnAction.setPressed(false);

							// Tapping the action button outside multi-select first enters it, then
							// the same tap selects this row.
							if(_multiSelector.isSelectable() == false) {
								enterMultiMode();
								setSelectable(true);
							}

							if(_multiSelector.isSelectable()) {
								if(outerList()._multiSelector.tapSelection(HistHolder.this)) {
									boolean selected = outerList()._multiSelector.isSelected(getKey());
									// Passing true lets a deselection that leaves no keys close
									// multi-select.
									markRowSelected(selected, true);
								}
							}

							break;
					}

					return true;
				}
			});
		}

		@Override
		public void onClick(View v) {
			if(_hist == null)
				return;

			// Outside multi-select a tap opens the record's actions; inside it, a tap toggles this
			// row's key.
			if(outerList()._multiSelector.isSelectable() == false)
				clickHistory(_hist);
			else
				tryToggleSelect(getKey());
		}

		public void tryToggleSelect(String key) {
			boolean selNew = !outerList()._multiSelector.isSelected(key);
			outerList()._multiSelector.setSelected(key, selNew);
			markRowSelected(selNew, true);
		}

		@Override
		public boolean onLongClick(View v) {
			// A long press only starts multi-select; during multi-select it is consumed without
			// changing the selection.
			if(outerList()._multiSelector.isSelectable() == false) {
				enterMultiMode();
				setSelectable(true);
				if(outerList()._multiSelector.tapSelection(HistHolder.this)) {
					boolean selected = outerList()._multiSelector.isSelected(getKey());
					markRowSelected(selected);
				}
			}

			return true;
		}

		public String getKey() {
			// The key is the activity id as text, or null for a holder that has not been bound
			// yet.
			return _hist != null ? _hist._activityId.toString() : null;
		}

		public void bindRow(RwHistory hist) {
			_hist = hist;

			// Registers this holder with the selector under its new key before styling, so the
			// selection checks below see the bound record.
			_multiSelector.bindHolder(this, getKey());

			String prettyTime = (hist._startTime != null) ? RwTextUtils.formatPrettyTimeSpan(hist._startTime) : "";

			Bitmap image = _hist.getHistImage();
			if(image != null)
				imgAction.setImageBitmap(image);

			if(isSelected())
				markRowSelected(true);

			// A distance of 0 shows no text rather than a zero distance.
			int dist = hist._travelDist;
			String sDist = (dist != 0) ? RwAppUtils.getDistText(dist) : "";
			String sWest1 = RwTextUtils.formatDateTime(hist._startTime);
			String sAddress = (hist._address != null) ? RwAppUtils.getFlatAddress(hist._address) : "";

			lblTitle.setText(hist._name);
			lblAddress.setText(sAddress);
			lblWest1.setText(sWest1);
			lblWest2.setText("");
			lblEast1.setText(prettyTime);
			lblEast2.setText(sDist);

			RwAppUtils.setNote(hist._note, lblNote);
		}

		void markRowSelected(boolean selected) {
			btnAction.setSelected(selected);
			rootRow.setSelected(selected);

			updateSelectedCount();
		}

		boolean isSelected() {
			return outerList()._multiSelector.isSelected(getKey());
		}

		/**
		 * Keeps the row's look in step with the selector: entering selection shows the stored
		 * selected or unselected state, leaving it shows unselected, once the views exist.
		 */
		@Override
		public void setSelectable(boolean selectable) {
			super.setSelectable(selectable);

			if(selectable) {
				boolean selected = _multiSelector.isSelected(getKey());
				if(selected) {
					if(btnAction != null)
						markRowSelected(true);

					itemView.setActivated(selected);
				} else {
					if(btnAction != null)
						markRowSelected(false);

					itemView.setActivated(selected);
				}
			} else {
				if(btnAction != null)
					markRowSelected(false);
			}
		}

		/**
		 * Example: with one row selected, tapping it again clears its key, the key count drops to
		 * 0 and multi-select ends.
		 */
		void markRowSelected(boolean selected, boolean exitWhenEmpty) {
			btnAction.setSelected(selected);
			rootRow.setSelected(selected);

			updateSelectedCount();

			if(exitWhenEmpty) {
				markRowSelected(selected);

				if(selected == false && outerList()._multiSelector.getSelectedKeys().size() == 0) {
					exitMultiMode();
				}
			}
		}

		final RwHistList outerList() {
			return RwHistList.this;
		}
	}

	void deleteRow(final HistHolder holder, final RwHistory hist) {
		Activity act = getActivity();

		// Without delete access, the swiped row is redrawn in place and an access-denied dialog is
		// shown.
		boolean canWrite = RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.History);
		if(canWrite) {
			if(hist != null) {
				String caption = RwApp.current.getString(R.string.txtConfirmDelete);
				String question = RwApp.current.getString(R.string.locActDeleteWarning);

				// The position is captured before the dialog; notifyItemChanged redraws the
				// swiped-away row while the user decides.
				final int idxRow = holder.getAdapterPosition();
				_adapter.notifyItemChanged(idxRow);

				hist.deleteWithConfirm(act, caption, question, false, new RwOnCompleted() {
					@Override
					public void onPositive() {
						// On confirm the record leaves both lists, _itemsAll by key and _itemsView
						// by object, then the captured position is animated out.
						removeItem(holder.getKey());
						_itemsView.remove(hist);
						_adapter.notifyItemRemoved(idxRow);
					}

					@Override
					public void onNegative() { /*NOP*/ }
				});
			}
		} else {
			_adapter.notifyDataSetChanged();

			String message = RwApp.current.getString(R.string.txtAccessDenied);
			AlertDialog.Builder diag = RwApp.getSimpleDialogBuilder(act, message);
			diag.create();
			diag.show();
		}
	}

	/**
	 * Scans from the end and removes only the last record whose activity id matches; with an empty
	 * list or no match nothing changes. For three records it checks indexes 2, 1, 0.
	 */
	void removeItem(String key) {
		int remaining = _itemsAll.size();
		int total = remaining;

		while(remaining > 0) {
			if(total > (remaining - 1)) {
				RwHistory hist = _itemsAll.get(remaining - 1);

				if(hist._activityId.toString().equals(key)) {
					_itemsAll.remove(remaining - 1);
					return;
				}
			} else {
				RwLog.log(TAG, "Trying to remove an item from history with invalid index", 0);
			}

			remaining--;
		}
	}

	private class HistAdapter extends RecyclerView.Adapter<HistHolder> {
		/**
		 * Each adapter starts from a fresh copy of _itemsAll, so filtering never removes records
		 * from the full list.
		 */
		public HistAdapter() {
			_itemsView = new ArrayList<RwHistory>(_itemsAll);

			if(_itemsView.size() >= 2)
				Collections.sort(_itemsView, _comparator);
		}

		public void filter(String filterText) {
			_itemsView.clear();

			// An empty query restores every record; otherwise a record matches when its name, or
			// failing that its address, contains the query ignoring case, e.g. "oak" matches a
			// name "Oak St".
			if(filterText.isEmpty()) {
				_itemsView.addAll(_itemsAll);
			} else {
				int remaining = _itemsAll.size();

				if(remaining > 0) {
					filterText = filterText.toLowerCase();

					while(remaining > 0) {
						RwHistory hist = _itemsAll.get(remaining - 1);

						if(hist != null) {
							if(hist._name != null && hist._name.toLowerCase().contains(filterText)) {
								_itemsView.add(hist);
							} else
							if(hist._address != null && hist._address.toLowerCase().contains(filterText)) {
								_itemsView.add(hist);
							}
						}

						remaining--;
					}
				}
			}

			// Matches are collected from the end of _itemsAll, so this sort is what puts them back
			// in order.
			if(_itemsView.size() > 1)
				Collections.sort(_itemsView, _comparator);

			notifyDataSetChanged();
		}

		@Override
		public HistHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_row, parent, false);
			return new HistHolder(view);
		}

		@Override
		public void onBindViewHolder(HistHolder holder, int pos) {
			holder.bindRow(_itemsView.get(pos));
		}

		@Override
		public int getItemCount() {
			return _itemsView.size();
		}
	}

	/**
	 * This maps selected keys to rows of the current view only. A selected key whose row is not in
	 * _itemsView is dropped. The rows come back in reverse order of the keys.
	 */
	List<RwHistory> getSelected() {
		List<String> keys = _multiSelector.getSelectedKeys();
		List<RwHistory> rows = new ArrayList<>();
		Map<String, RwHistory> map = new HashMap<>();

		int remaining = _itemsView.size();

		while(remaining > 0) {
			RwHistory hist = _itemsView.get(remaining - 1);
			// Records sharing an activity id overwrite each other here; since the scan runs from
			// the end, the one earliest in _itemsView wins.
			map.put(hist._activityId.toString(), hist);
			remaining--;
		}

		remaining = keys.size();

		while(remaining > 0) {
			RwHistory hist = map.get(keys.get(remaining - 1));
			if(hist != null)
				rows.add(hist);
			remaining--;
		}

		return rows;
	}

	/**
	 * Selects only what the current filter shows, then refreshes the title count and redraws.
	 */
	void selectAll() {
		if(_itemsView != null) {
			for(RwHistory row : _itemsView) {
				_multiSelector.setSelected(row._activityId.toString(), true);
			}

			updateSelectedCount();
			_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing outside an action mode; otherwise writes the number of selected keys into the
	 * action mode title through the count format string.
	 */
	void updateSelectedCount() {
		if(_actionMode != null) {
			int numSel = _multiSelector.getSelectedKeys().size();

			if(root != null) {
				String title = String.format(Locale.US, root.getResources().getString(R.string.txtNumSelected), numSel);
				_actionMode.setTitle(title);
			} else
				RwLog.log(TAG, "updateSelectedCount: Null root view", 0);
		}
	}

	private class RwLoadTask extends AsyncTask<Void,Void,Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Replaces the full list off the main thread; onPostExecute then rebuilds the view on
			// the main thread.
			_itemsAll = RwHistory.getHistory();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if(isAdded())
				refreshUI();
		}
	}

	/**
	 * Puts the next restore at the first row with no offset.
	 */
	private void resetListPosition() {
		topView = 0;
		positionIndex = 0;
	}

	private void restoreListPosition() {
		// Skips the scroll when no row was visible at save time, which RecyclerView reports as -1.
		if(positionIndex != -1)
			_layoutManager.scrollToPositionWithOffset(positionIndex, topView);
	}

	private void saveListPosition() {
		positionIndex = _layoutManager.findFirstVisibleItemPosition();
		View FirstItemChild = _recycler.getChildAt(0);
		// Offset of the first visible child relative to the list's top padding, negative when it
		// is partly scrolled off, and 0 when no child exists.
		topView = (FirstItemChild == null) ? 0 : (FirstItemChild.getTop() - _recycler.getPaddingTop());
	}
}
