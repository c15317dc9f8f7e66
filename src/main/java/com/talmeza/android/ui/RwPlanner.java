/*
 * Runs the route planner screen: a two-page pager showing the active route as a map and as a list,
 * plus a multi-select mode for bulk actions on stops or saved sites. refreshUI starts a background
 * task that builds the pin set from the active route's stops and the model's sites, runs it
 * through a chain of preference-driven filters, adds start and end pins, and stores the result in
 * _pinsAll before asking both child pages to redraw. Local broadcasts received between onResume
 * and onPause trigger those refreshes and camera moves. Multi-select state lives in _contextMode,
 * _multiSelector and _actionMode, which enterMultiMode and exitMultiMode switch together. The
 * static current field lets static helpers and other screens reach the live instance.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.commoncore.log.L;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwIActionBar;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.arch.multi.MultiSelectorHash;
import com.talmeza.android.data.RwActionList;
import com.talmeza.android.data.RwActionType;
import com.talmeza.android.data.RwAddStops;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.pickers.RwActionPicker;
import com.talmeza.android.ui.pickers.RwColorPicker;
import com.talmeza.android.ui.pickers.RwRouteNew;
import com.talmeza.android.ui.pickers.RwRouteTarget;
import com.talmeza.android.ui.pickers.RwSchedPicker;
import com.talmeza.android.ui.pickers.RwServiceTimePicker;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwImgUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.geo.RwGeoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class RwPlanner extends Fragment implements RwIActionBar, View.OnClickListener {
	/**
	 * Set in onCreateView to the instance whose view was built last; isMultiMode, setContextMode,
	 * getFirstPin, getModePins and getFeedbackEggoPosition read state through it rather than
	 * through this, so it must be assigned before they run.
	 */
	public static RwPlanner current;
	public static final String EXTRA_NEXT_STOP = "nextStop";
	public static final String TAG = "RwPlanner";

	/**
	 * Data handed to the highlight overlay: the first active stop, its map pin, the pin bitmap
	 * wrapped as a drawable, and a 48-pixel square in screen coordinates placed over the marker.
	 */
	public class RwStopInfo {
		public RwPin pin;
		public RwStop stop;
		public Drawable icon;
		public Rect bounds;
	}

	/**
	 * Rebuilds the full pin list off the main thread and then redraws the map and list pages;
	 * refreshUI cancels any running instance before starting a new one.
	 */
	private class RefreshPinsTask extends AsyncTask<Void, Void, Void> {
		RwRoute route;
		List<RwPin> pins;

		/**
		 * The route captured here only gates the work in doInBackground; getMapPins reads the
		 * active route again, so a route switch in between is picked up there.
		 */
		public RefreshPinsTask() {
			route = RwApp.model.activeRoute;
		}

		/**
		 * Returns the filtered stop and site pins with a start-point pin put first and an
		 * end-point pin appended; with no active route the result is an empty list.
		 */
		public List<RwPin> getMapPins() {
			List<RwPin> pins = new ArrayList<RwPin>();
			RwRoute route = RwApp.model.activeRoute;
			if (route != null) {
				pins = getFilteredPins();
				String name = RwApp.current.getString(R.string.route_start_point);
				Location geo = RwGeoUtils.getLocation(route.lat, route.lng);
				RwPin startPoint = new RwPin(
						RwPin.RwPinTypes.StartPoint,
						name,
						name,
						geo
				);
				startPoint.route = route;
				// Index 0 keeps the start pin ahead of every stop and site pin, whose order comes
				// from a hash map and is otherwise unordered.
				pins.add(0, startPoint);
				name = RwApp.current.getString(R.string.route_end_point);
				geo =  RwGeoUtils.getLocation(route.lat, route.lng);
				RwPin endPoint = new RwPin(
						RwPin.RwPinTypes.EndPoint,
						name,
						name,
						geo
				);
				// Only round-trip routes link the end pin back to the route; on other routes the
				// end pin carries no route reference.
				if (route._isRoundTrip) {
					endPoint.route = route;
				}
				pins.add(endPoint);
			}
			return pins;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (route != null && route._stops != null) {
				// The lock on the application object is the same one the static filter methods
				// take, so the pin list is never swapped while a filter pass holds it.
				synchronized (RwApp.current) {
					pins = getMapPins();
					// Publishes the new list as the shared pin set that getPinByStopId, removeItem
					// and the child pages read.
					_pinsAll = pins;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				RwHome home = getHome();
				RwRoute route = RwApp.model.activeRoute;
				// Cleared first so a later refreshUI does not try to cancel a task that has
				// already finished.
				refreshPinsTask = null;
				if (route != null && route._stops != null) {
					synchronized (RwApp.current) {
						if (_pinsAll != null) {
							// Child pages are only redrawn while this fragment is attached to a
							// home activity; otherwise the rebuilt pins simply wait in _pinsAll.
							if (home != null && isAdded()) {
								refreshChildren();
							}
						}
					}
				}
			}
			catch (Exception ex) {
				RwLog.log(TAG, "onPostExecute", ex, 1);
			}
		}
	}

	/**
	 * Dispatches local broadcasts to the map and list pages; each action string is tested
	 * separately, so one intent runs only the branch whose string matches.
	 */
	private class EventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			RwRoute route = RwApp.model.activeRoute;

			// Highlights the stop whose id arrives in the "next" extra, on whichever page is
			// showing.
			if (action.equals("com.talmeza.android.data.RwConstants.ACTION_HighlightStop")) {
				String nextId = intent.getStringExtra("next");
				if (nextId != null) {
					// UUID.fromString throws on a malformed id rather than returning null, so that
					// exception reaches the receiver's caller.
					UUID stopId = UUID.fromString(nextId);
					if (stopId != null) {
						RwStop stop = route.findStop(stopId);
						if (stop != null) {
							// Only the visible page is told; the hidden page is left as it is.
							if (isSelectedMap() && _map != null) {
								_map.onPopNextStop(stop);
							}
							else if (isSelectedList() && _list != null) {
								_list.onPopNextStop(stop);
							}
						}
					}
				}
			}

			if (action.equals("com.talmeza.android.data.RwConstants.ACTION_MoveCameraNextStop")) {
				refreshUI();
				// The stop arrives as a parcelable extra, so the camera moves to the coordinates
				// carried in the intent.
				RwStop stop = intent.getParcelableExtra(EXTRA_NEXT_STOP);
				if (stop != null) {
					_map.animateToLatLng(stop._latitude, stop._longitude);
				}
			}

			if (action.equals("com.talmeza.android.data.RwConstants.ACTION_RouteDataChanged")) {
				refreshUI();
			}

			// A new active route reloads pins and then fits the map camera to the whole route.
			if (action.equals("com.talmeza.android.data.RwConstants.ACTION_ActiveRouteChanged")) {
				refreshUI();
				if (_map != null) {
					_map.zoomToRoute(true);
				}
			}

			// After optimizing, pins are rebuilt and both pages get their own completion hook to
			// react to the new stop order.
			if (action.equals("com.talmeza.android.data.RwConstants.ACTION_OptimizeCompleted")) {
				refreshUI();
				if (_map != null) {
					_map.onOptimizeComplete();
				}
				if (_list != null) {
					_list.onOptimizeComplete();
				}
			}

			// A GPS fix only concerns the map page; pins are not rebuilt.
			if (action.equals("com.talmeza.android.data.RwConstants.ACTION_LocationChanged")) {
				if (_map != null) {
					_map.onGpsFix();
				}
			}
		}
	}

	/**
	 * Receiver registered in onResume and unregistered in onPause; a fresh instance is created on
	 * each resume.
	 */
	EventReceiver _sink;
	/**
	 * Handler used to post the delayed spot-check and spot-nav highlights on the thread that built
	 * the fragment.
	 */
	Handler _handler = new Handler();
	/**
	 * Task currently rebuilding pins, or null once it has finished.
	 */
	RefreshPinsTask refreshPinsTask;

	/**
	 * Compiled lazily by getHashTagPattern and shared by all instances.
	 */
	static Pattern hashTagPattern;

	/**
	 * Full pin set, replaced wholesale by RefreshPinsTask under the application lock and searched
	 * by getPinByStopId and removeItem.
	 */
	List<RwPin> _pinsAll = new ArrayList<RwPin>();
	/**
	 * Pins the selection helpers resolve keys against; getSelected and selectAll only see pins
	 * present in this list.
	 */
	List<RwPin> _pinsView = new ArrayList<RwPin>();

    RelativeLayout mRelativeLayout;
	
	/**
	 * Current selection mode; Normal outside multi-select, otherwise decides which pin type can be
	 * picked and which bulk actions apply.
	 */
	RwConstants.RwMultiModes _contextMode = RwConstants.RwMultiModes.Normal;
	RwPlannerList _list;
	RwPlannerMap _map;

	// TABBED THINGS ////////////////
	ViewPagerAdapter pagerAdapter;
	/**
	 * Selection state keyed by pin key, shared with the child pages through this fragment.
	 */
	MultiSelectorHash _multiSelector = new MultiSelectorHash();
	
	HashSet<String> idxPinsSelectMap = new HashSet<String>();
	HashSet<String> idxPinsSelectList = new HashSet<String>();
	
	Button btnNewRoute;
	Button btnInfo;
	Button btnGetRoute;
	Button btnSelectAll;
	View vwSpacer;
	FloatingActionButton fab;

	MenuItem menu_sort_by_seq_prox;
	MenuItem menu_sort_by_seq_name;
	MenuItem menu_sort_by_prox_solo;
	MenuItem menu_sort_by_name_solo;

    TabLayout tabs;
    FrameLayout tabOverlay;

    ViewPager viewPager;
    MenuItem _menuItemSort;

	////////////////////////////////////////
	
	//ACTION BAR /////////////////////////////////////////////
    ActionMode _actionMode;
    /**
     * Contextual action bar shown during multi-select; its one handled item opens the bulk action
     * picker for the selected pins.
     */
    ActionMode.Callback actionCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	
        	// Without a visible pin list there is nothing to resolve selections against.
        	if (_pinsView == null) {
        		return false;
        	}
        	
        	// The selection is copied into a new list now, so later clearing of the selector by
        	// exitMultiMode does not empty the list the dialog callbacks work on.
        	final List<RwPin> selected = getSelected();
        	
        	// Every other item falls through to the final return false.
        	if (item.getItemId() == R.id.menu_grid) 
        	{
        		final RwHome home = getHome();
        		
        		if (home == null) {
        			return false;
        		}
        		
        		// Mode is captured before the picker opens because exitMultiMode resets
        		// _contextMode to Normal before the asynchronous callbacks run.
        		final RwConstants.RwMultiModes modes = _contextMode;

                RwActionPicker.show(
                        getActivity(),
                        modes,
                        (dlg, value) -> {
                            // A null value means the picker closed with no action; only the exit
                            // steps after the switch run.
                            if (value != null) {
                                switch (value.actType) {
                                    case MultiColorize:
                                        RwColorPicker.show(
                                                getActivity(),
                                                0,
                                                new RwColorPicker.OnColorSelectedListener() {
                                                    @Override
                                                    public void onColorSelected(boolean success, int selectColor) {
                                                        if (success) {
                                                            String working = RwApp.current.getString(R.string.txtWorkingOnIt);
                                                            // The progress dialog is shown and dismissed around
                                                            // a synchronous colorize call on the main thread.
                                                            home._progress = ProgressDialog.show(home, null, working, true, true);
                                                            if (modes == RwConstants.RwMultiModes.MultiStop) {
                                                                RwCommands.colorizeStops(selected, selectColor);
                                                                String msg = String.format(getString(R.string.txtMultiColorizeStops), selected.size());
                                                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                                            } else if (modes == RwConstants.RwMultiModes.MultiSite) {
                                                                RwCommands.colorizeSitesFromPins(selected, selectColor);
                                                                String msg = String.format(getString(R.string.txtMultiColorizeSites), selected.size());
                                                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                                            }
                                                            home.dismissProgressSafely();
                                                            refreshUI();
                                                        }
                                                    }
                                                }
                                        );
                                        break;

                                    case MultiStopsAddSked:
                                        if (RwApp.model.activeRoute != null) {
                                            if (selected != null && selected.size() > 0) {
                                                List<RwStop> stops = convertPinsToStops(selected);
                                                if (stops != null) {
                                                    // The schedule picker finds the stops through this
                                                    // application-wide field rather than through an
                                                    // argument.
                                                    RwApp.current.pendingStops = stops;
                                                    RwSchedPicker.show(getActivity());
                                                }
                                            }
                                        }
                                        break;

									case MultiVisitTime:
										// Stops and sites store service time separately, so each
										// mode converts the selection to its own model type.
										if (modes == RwConstants.RwMultiModes.MultiStop) {
											if (selected.size() > 0) {
												final List<RwStop> stops = convertPinsToStops(selected);
												final int count = stops.size();
												if (stops.size() > 0) {
													// The app-wide default service time is passed as the
													// picker's preset.
													int autoSvc = RwPrefUtils.getAppSvcTime();
													RwServiceTimePicker.show(
															getActivity(),
															false, autoSvc,
															RwPrefUtils.getAppSvcTime(),
															(picker, success) -> {
																if (success) {
																	// Each stop takes the picked time and is saved
																	// through a database-only transaction, one stop at a
																	// time.
																	for (RwStop stop : stops) {
																		stop.setSvcTime(picker._svcTime);
																		stop.updateLocal(RwTxn.getTxnDbOnly());
																	}
																	// Count was taken when the picker opened, so the
																	// message reflects the stops actually updated.
																	String msg = String.format(getString(R.string.txtMultiVisitTimeStops), count);
																	Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
																	refreshUI();
																}
															}
													);
												}
											}
										}
										else if (modes == RwConstants.RwMultiModes.MultiSite) {
											if (selected != null && selected.size() > 0) {
												// Pins without a site are dropped, so the count in
												// the message can be lower than the number of
												// selected pins.
												final List<RwSite> selSites = convertPinsToSites(selected);
												if (selSites != null && selSites.size() > 0) {
													int autoSvc = RwPrefUtils.getAppSvcTime();
													RwServiceTimePicker.show(getActivity(),
															false, autoSvc,
															RwPrefUtils.getAppSvcTime(),
															new RwServiceTimePicker.OnComplete() {
																@Override
																public void onComplete(RwServiceTimePicker picker, boolean success) {
																	if (success) {
																		for (RwSite site : selSites) {
																			site.setSvcTime(picker._svcTime);
																			site.updateLocal(RwTxn.getTxnDbOnly());
																		}
																		String msg = String.format(getString(R.string.txtMultiVisitTimeSites), selSites.size());
																		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
																		refreshUI();
                                                                    }
                                                                }
                                                            });
                                                }
                                            }
                                        }
                                        break;

                                    case MultiStopsMove:
                                        if (RwApp.model.activeRoute != null) {
                                            if (selected != null && selected.size() > 0) {
                                                // Only pins backed by a stop contribute an id; the
                                                // target picker receives them as strings for its
                                                // move or copy.
                                                ArrayList<String> stopIds = convertPinsToStopIds(selected);
                                                RwRouteTarget.show(
                                                        getActivity(),
                                                        stopIds,
                                                        RwRouteTarget.TargetMode.move
                                                );
                                            }
                                        }

                                        break;

                                    case MultiStopsCopy:
                                        if (RwApp.model.activeRoute != null) {
                                            if (selected != null && selected.size() > 0) {
                                                ArrayList<String> stopIds = convertPinsToStopIds(selected);
                                                RwRouteTarget.show(
                                                        getActivity(),
                                                        stopIds,
                                                        RwRouteTarget.TargetMode.copy
                                                );
                                            }
                                        }

                                        break;
                                    case MultiDelete:
                                        // The progress dialog stays up until the delete callback
                                        // fires, which happens on cancel as well as after a
                                        // completed delete.
                                        home._progress = ProgressDialog.show(home, null, RwApp.current.getString(R.string.txtWorkingOnIt), true, true);
                                        if (modes == RwConstants.RwMultiModes.MultiStop) {
                                            deleteStops(selected, new RwPromise() {
                                                @Override
                                                public void onComplete(boolean success, int value) {
                                                    home.dismissProgressSafely();
                                                }
                                            });
                                        } else if (modes == RwConstants.RwMultiModes.MultiSite) {
                                            deleteSites(selected, new RwPromise() {
                                                @Override
                                                public void onComplete(boolean success, int value) {
                                                    home.dismissProgressSafely();
                                                }
                                            });
                                        }

                                        break;
                                    case MultiAddStops:
                                        // Adding is asynchronous; the success message uses the
                                        // size of the captured selection, not a count returned by
                                        // the add.
                                        home._progress = ProgressDialog.show(home, null, RwApp.current.getString(R.string.txtWorkingOnIt), true, true);
                                        addStops(selected, new RwPromise() {
                                            @Override
                                            public void onComplete(boolean success, int value) {
                                                home.dismissProgressSafely();
                                                if (success) {
                                                    String msg = String.format(getString(R.string.txtMultiAddStopsToRoute), selected.size());
                                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                        exitMultiMode();
                                        break;
                                }
                            }
                            // Every picker result, including a cancelled one, leaves multi-select
                            // mode and closes the action bar.
                            exitMultiMode();
                            mode.finish();
                        }
                );
		    }
        	
        	return false;
        }

        // Skips pins that carry no stop, such as site or route end pins; an empty input gives an
        // empty list.
        List<RwStop> convertPinsToStops(List<RwPin> pins) {
        	List<RwStop>stops = new ArrayList<RwStop>();
    		for (RwPin pin : pins) {
    			RwStop stop = pin.stop;
    			if (stop != null) {
    				stops.add(stop);
    			}
    		}
        	return stops;
        }
        
        ArrayList<String> convertPinsToStopIds(List<RwPin> pins) {
        	// Stop ids are turned into strings so the list can travel as an ArrayList of strings.
        	ArrayList<String> stopIds = new ArrayList<String>();
    		for (RwPin pin : pins) {
    			RwStop stop = pin.stop;
    			if (stop != null) {
    				stopIds.add(stop._stopId.toString());
    			}
    		}
        	return stopIds;
        }
    	
        List<RwSite> convertPinsToSites(List<RwPin> pins) {
        	List<RwSite>sites = new ArrayList<RwSite>();
    		for (RwPin pin : pins) {
    			RwSite site = pin.site;
    			if (site != null) {
    				sites.add(site);
    			}
    		}
        	return sites;
        }
        
        // Both selection modes use the same menu; in Normal mode nothing is inflated, but
        // returning true still lets the action mode start.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	switch (_contextMode) {
	        	case MultiStop: 
	        		mode.getMenuInflater().inflate(R.menu.action_bar, menu);
	        		break;
	        	case MultiSite:
	        		mode.getMenuInflater().inflate(R.menu.action_bar, menu);
	        		break;
        	}
        	return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode( ActionMode mode) {
            exitMultiMode();
            _actionMode = null;
        }

        @Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}
    };


    //EVENTS //////////////////////////////////////////////////
	public boolean isClickEnabled(RwPin pin) {
		// Sites are pickable only in site mode and stops only in stop mode; start, end and any
		// other pin types never are.
		boolean select = pin.pinType == RwPin.RwPinTypes.Site && _contextMode == RwConstants.RwMultiModes.MultiSite;
		if (select == false) {
			select = (pin.pinType == RwPin.RwPinTypes.Stop && _contextMode == RwConstants.RwMultiModes.MultiStop);
		}
		return select;
	}
	
	boolean isSelectedMap() {
		// Page 0 of the pager is the map; this also needs the map fragment to exist.
		return viewPager != null && viewPager.getCurrentItem() == 0 && _map != null;
	}

	boolean isSelectedList() {
		return viewPager != null && viewPager.getCurrentItem() == 1 && _list != null;
	}

	public RwHome getHome() {
		Activity activity = getActivity();
		// Returns null when detached or when hosted by a different activity type, so callers must
		// check.
		return activity != null && activity instanceof RwHome ? (RwHome) activity : null;
	}

	/**
	 * Turns selected keys back into pin objects via a key map of the visible pins; keys with no
	 * visible pin are dropped.
	 */
	List<RwPin> getSelected() {
		List<String> selectedKeys = _multiSelector.getSelectedKeys();
		List<RwPin> selected = new ArrayList<RwPin>();
		HashMap<String,RwPin> pinsByKey = new HashMap<String,RwPin>();
		// Walking backwards means the earliest pin wins when two visible pins share a key, since
		// its put runs last.
		for (int i = _pinsView.size(); i > 0; i--) {
			RwPin pin = _pinsView.get(i - 1);
			pinsByKey.put(pin.getPinKey(), pin);
		}
		// Selected pins come out in reverse order of the selector's key list.
		for (int i = selectedKeys.size(); i > 0; i--) {
			RwPin pin = pinsByKey.get(selectedKeys.get(i - 1));
			if (pin != null) {
				selected.add(pin);
			}
		}
		return selected;
	}

	@Override
	public String getTitle() {
		RwRoute route = RwApp.model.activeRoute;
		// Falls back to the generic planner title when no route is active.
		return route != null ? route._name : RwApp.current.getString(R.string.menu_route_planner);
	}
	
	@Override
	public void onClick(View v) {
		RwHome home = getHome();
		
		// Each button publishes its own tracking event before acting.
		if (v == fab) {	
			EventPublicationService.publish(RwEventData.RwEventAction.PLANNER_SEARCH_CLICKED);
			showGenSearch();
		}
		
		if (v == btnNewRoute) {
			EventPublicationService.publish(RwEventData.RwEventAction.PLANNER_NEW_ROUTE_CLICKED);
			showNewRoute();
		}

		if (v == btnGetRoute) {
			EventPublicationService.publish(RwEventData.RwEventAction.PLANNER_ORDER_STOPS_CLICKED);
			// The home activity runs its pre-checks before optimizing; unlike the other branches
			// this one needs the home activity.
			home.optimizePreFlight();
		}
		
		if (v == btnInfo) {
			EventPublicationService.publish(RwEventData.RwEventAction.PLANNER_ROUTE_INFO_CLICKED);
			showRouteInfo();
		}

		if (v == btnSelectAll) {
			EventPublicationService.publish(RwEventData.RwEventAction.PLANNER_SELECT_ALL_CLICKED);
			selectAll();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Inflate the menu.
		inflater.inflate(R.menu.planner, menu);
		
		// Menu items are only wired up when hosted by the home activity, which also owns the
		// filter indicator.
		RwHome home = getHome();
		
		if (home != null) {
			home._filterButtonOn = menu.findItem(R.id.menu_filter_on);
			// The filter indicator is visible only while the filter preference is on.
			if (home._filterButtonOn != null) {
				boolean filtered = RwPrefUtils.getIsFilterOn();
				home._filterButtonOn.setVisible(filtered);
			}

			// Sort items are kept so refreshMenus and setSortImage can update them when the page
			// changes.
			_menuItemSort = menu.findItem(R.id.menu_sort);
			menu_sort_by_seq_prox = menu.findItem(R.id.menu_sort_by_prox);
			menu_sort_by_seq_name = menu.findItem(R.id.menu_sort_by_name);
			menu_sort_by_prox_solo = menu.findItem(R.id.menu_sort_by_prox_solo);
			menu_sort_by_name_solo = menu.findItem(R.id.menu_sort_by_name_solo);
			
			refreshMenus();
		}

		super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// Publishes this instance to the static helpers before any child page can call back into
		// it.
		current = this;

		setHasOptionsMenu(true);
        mRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.planner, parent, false);
        fab = (FloatingActionButton) RwAppUtils.configureButton(this, mRelativeLayout, R.id.fab);
        fab.setOnClickListener(this);

        btnNewRoute = (Button) mRelativeLayout.findViewById(R.id.btnRouteAdd);
        btnNewRoute.setOnClickListener(this);

        btnInfo = (Button) mRelativeLayout.findViewById(R.id.btnRouteView);
        btnInfo.setOnClickListener(this);
        
        btnGetRoute = (Button) mRelativeLayout.findViewById(R.id.btnGetRoute);
        btnGetRoute.setOnClickListener(this);

        vwSpacer = mRelativeLayout.findViewById(R.id.vwSpacer);

        btnSelectAll = (Button) RwAppUtils.configureButton(this, mRelativeLayout, R.id.btnSelectAll);

        viewPager = (ViewPager)mRelativeLayout.findViewById(R.id.viewpager);
        // The adapter is set before the tabs are linked, because the tab strip builds its tabs
        // from the adapter's page titles.
        setupViewPager(viewPager);

        tabOverlay = (FrameLayout)mRelativeLayout.findViewById(R.id.tabOverlay);

        tabs = (TabLayout)mRelativeLayout.findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        return mRelativeLayout;
    }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// The visible page gets the first chance at the item; shared items are handled here only
		// if it declines.
		if (isSelectedList()) {
			handled = _list.onOptionsItemSelected(item);
		}
		else if (isSelectedMap()) {
			handled = _map.onOptionsItemSelected(item);
		}

		if (handled == false) {
			switch (item.getItemId()) {
			// The filter indicator item and the plain filter item both open the filter screen.
			case R.id.menu_filter_on:
			case R.id.menu_filter:
				EventPublicationService.publish(RwEventData.RwEventAction.PLANNER_MENU_FILTER_MAP_PINS_CLICKED);
				RwFilter.show(getActivity());
				handled = true;
				break;

			case R.id.menu_multi_select_stops:
				EventPublicationService.publish(RwEventData.RwEventAction.PLANNER_MENU_MULTI_SELECT_STOPS_CLICKED);
				// Entering a mode can fail when an action mode is already running; the count is
				// updated either way.
				setContextMode(RwConstants.RwMultiModes.MultiStop);
				updateSelectedCount();
				handled = true;
				break;

			case R.id.menu_multi_select_sites:
				EventPublicationService.publish(RwEventData.RwEventAction.PLANNER_MENU_MULTI_SELECT_FAVORITES_CLICKED);
				setContextMode(RwConstants.RwMultiModes.MultiSite);
				updateSelectedCount();
				handled = true;
				break;

			case R.id.menu_route_info:
				EventPublicationService.publish(RwEventData.RwEventAction.PLANNER_MENU_SHOW_ROUTE_INFO_CLICKED);
				showRouteInfo();
				handled = true;
			default:
			}
		}

		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		Activity activity = getActivity();

		// Any failure while unregistering is ignored so pausing never throws from here.
		try {
			if (_sink != null) {
				LocalBroadcastManager.getInstance(activity).unregisterReceiver(_sink);
			}
		}
		catch (Exception ex) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// One of the registered actions has no branch in EventReceiver, so intents carrying it are
		// received and ignored.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talmeza.android.data.RwConstants.ACTION_RouteDataChanged");
		filter.addAction("com.talmeza.android.data.RwConstants.ACTION_ActiveRouteChanged");
		filter.addAction("com.talmeza.android.data.RwConstants.ACTION_OptimizeCompleted");
		filter.addAction("com.talmeza.android.data.RwConstants.ACTION_OptimizeFailed");
		filter.addAction("com.talmeza.android.data.RwConstants.ACTION_LocationChanged");
		filter.addAction("com.talmeza.android.data.RwConstants.ACTION_HighlightStop");
		filter.addAction("com.talmeza.android.data.RwConstants.ACTION_MoveCameraNextStop");
		
		_sink = new EventReceiver();
		// LocalBroadcastManager keeps one instance per application, so the activity context used
		// in onPause reaches the same manager.
		LocalBroadcastManager.getInstance(RwApp.current).registerReceiver(_sink, filter);

		// Pins are rebuilt on every resume, so edits made on other screens show up.
		refreshUI();
		
		// The in-progress flag is unboxed here, so it must be non-null.
		Boolean optim = RwApp.current._inProgressOpt;
		
		RwHome home = getHome();
		
		if (home != null) {
			// A running optimize gets its progress dialog back; otherwise the home activity runs
			// its normal post-startup step.
			if (optim) {
				home.launchOptDialog();
			}
			else {
				home.onPostStartup();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
	    // One fixed entry is written before the superclass saves state, so the saved bundle is
	    // never empty.
	    savedState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(savedState);
	}
	
	//TABBED VIEW ///////////////////////////////////////////////
	class ViewPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Fragments added through addFragment; only the list size is read, as the page count.
		 */
		private final List<Fragment> mFragmentList = new ArrayList<Fragment>();
		private final List<String> mFragmentTitleList = new ArrayList<String>();

		public ViewPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return the map or list fragment.
			Fragment fragment = null;

			switch (position) {
				case 0:
					if (_map == null) {
						_map = new RwPlannerMap();
					}
					fragment = _map;
					break;

				case 1:
					if (_list == null) {
						_list = new RwPlannerList();
					}
					fragment = _list;
					break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// The count depends on addFragment calls, so it is 2 after setupViewPager and 0 before
			// it.
			return mFragmentList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles come from string resources by position; the titles given to addFragment are
			// not used.
			String title = "";
			switch (position) {
				case 0:
					title = getString(R.string.routePlanMap);
					break;
				case 1:
					title = getString(R.string.routePlanItinerary);
					break;
			}
			return title;
		}

		public void addFragment(Fragment fragment, String title) {
			mFragmentList.add(fragment);
			mFragmentTitleList.add(title);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The fragment manager may return a fragment it already holds instead of calling
			// getItem, so the fields are reassigned to the instance actually shown.
			Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
			switch (position) {
				case 0:
					_map = (RwPlannerMap)createdFragment;
					break;

				case 1:
					_list = (RwPlannerList)createdFragment;
					break;
			}
			return createdFragment;
		}
	}

	
	//COMMANDS //////////////////////////////////////
	private void showRouteInfo() {
		// Opens the route details screen with a fixed set of three route actions; does nothing
		// without an active route.
		RwRoute rte = RwApp.model.activeRoute;
		if (rte != null) {
			RwActionList actions = new RwActionList();
			actions.items.add(RwActionType.RouteUpdateStart);
			actions.items.add(RwActionType.RouteShare);
			actions.items.add(RwActionType.RouteCopyAndOpen);
			RwRouteView.show(getActivity(), RwApp.model.activeRoute, actions);
		}
	}
	
	void showNewRoute() {
		// Does nothing without an active route; the current route id is passed to the new-route
		// picker.
		RwRoute rte = RwApp.model.activeRoute;
		if (rte != null) {
			RwRouteNew.show(getActivity(), rte._routeId);
		}
	}
	
	void showGenSearch() {
		// Opens the search screen set to search stops.
		RwSearchScreen.show(getActivity(), RwConstants.RwSearchTypes.Stop);
	}
	
	public void displayPinView(final RwPin pin, final Boolean spotNav, final Boolean spotCheck) {
		// Pin actions only open from the map page and only with a home activity and an active
		// route; other cases return quietly, and any exception is swallowed.
		if (pin != null) {
			try { 
				RwHome home = getHome();
				
				if (home == null) {
					return;
				}
				
				RwRoute route = RwApp.model.activeRoute;
				
				if (route == null) {
					return;
				}
				
				final RwPlannerMap plannerMap = _map;
				
				if (isSelectedMap() == true && plannerMap != null) {
					home.displayPinActions(pin, route, spotNav, spotCheck, 
						new RwPromise() {
							@Override
							public void onComplete(boolean success, int value) {
								// The map is redrawn after the action sheet finishes so status or
								// color changes are visible.
								plannerMap.refreshMap();
								// After a check-in or navigation tour step, the home screen may
								// show its skills-complete message after a 500 ms delay.
								if ((spotCheck || spotNav) && RwHome._current.isShowDueSkills()) {
									RwHome._current.showSkillsComplete(500);
								}
							}
					});
				}
			}
			catch (Exception ex) {
			}
		}
	}
	
	void removeItem(String pinKey) {
		// Scans from the end, so when two pins share the key the later one is removed; only the
		// first match found is removed.
		for (int i = _pinsAll.size(); i > 0; i--) {
			if (Objects.equals(_pinsAll.get(i - 1).getPinKey(), pinKey)) {
				_pinsAll.remove(i - 1);
				break;
			}
		}
	}

	/**
	 * Asks for confirmation and deletes the stops behind the given pins in the background; users
	 * without delete rights get an access-denied dialog and the callback is never invoked.
	 */
	public void deleteStops(List<RwPin> checkedItems, RwPromise callback) {
		RwConstants.RwEditTypes deleteScope = RwConstants.RwEditTypes.Stop;
		if (RwApp.current.hasDeleteAccess(deleteScope)) {
			final List<RwPin> finalItems = checkedItems;
			final RwPromise finalCallback = callback;
			final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.RwAlertDialogTheme);
			dialog.setTitle(R.string.txtConfirmDelete);
			dialog.setMessage(R.string.routeDeleteSelectedStopsConfirm);
			dialog.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface delete, int which) {
					// Cancelling still completes the callback, with success false, so callers can
					// dismiss their progress UI.
					finalCallback.onComplete(false, 0);
				}
			});

			dialog.setPositiveButton(R.string.txtAnswerYes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface delete, int which) {
					RwDeleteStops task = new RwDeleteStops(finalItems, finalCallback);
					// The thread-pool executor lets the delete run alongside a pin refresh, which
					// uses the default serial executor.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
			dialog.create();
			
			dialog.show();
		}
		else {
			final String title = RwApp.current.getString(R.string.txtAccessDenied);
			final String message = RwApp.current.getString(R.string.txtContactDispatcher);
			final AlertDialog.Builder dialog = RwApp.getSimpleDialogBuilder(getActivity(), title, message);
			dialog.setNeutralButton(R.string.txtGotIt, null);
			dialog.create();
			dialog.show();
		}
	}


	/**
	 * Deletes stops off the main thread and reports back on the main thread.
	 */
	public class RwDeleteStops extends AsyncTask<Void, Void, Void> {
		RwPromise _callback;
		List<RwPin> _checkedItems;

		public RwDeleteStops(List<RwPin> checkedItems, RwPromise callback) {
			_callback = callback;
			_checkedItems = checkedItems;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Content observers of stops are notified on the main thread before the callback
			// reports success.
			RwApp.current.getContentResolver().notifyChange(RwStop.CONTENT_URI, null);
			_callback.onComplete(true, 0);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Null pins and pins with no stop are skipped, so sites or end pins in the selection
			// are ignored.
			List<RwStop> stops = new ArrayList<RwStop>();
			for (RwPin pin : _checkedItems) {
				if (pin != null) {
					RwStop stop = pin.stop;
					if (stop != null) {
						stops.add(stop);
					}
				}
			}
			for (RwStop stop : stops) {
				// Each stop is deleted through a database-only transaction; one notify-and-sync
				// call follows the whole batch.
				stop.deleteLocal(RwTxn.getTxnDbOnly());
			}
			RwTxn.notifyAndSync(RwStop.CONTENT_URI);

			return null;
		}
	}

	public void addStops(List<RwPin> items, RwPromise callback) {
		// The route size limit is checked against the number of selected pins before anything is
		// added.
		if (RwCommands.canAddToRoute(items.size())) {
			RwAddStops.RwAddStopsFromPins(items, callback);
		}
		else {
			// On refusal the callback fires first, so the progress dialog closes before the limit
			// dialog opens.
			callback.onComplete(false, 0);
			RwCommands.showDialogRouteSizeLimit(getHome());
		}
	}


	public void deleteSites(List<RwPin> checkedItems, RwPromise callback) {
		RwConstants.RwEditTypes deleteScope = RwConstants.RwEditTypes.Site;
		// Same confirm, cancel and access-denied flow as deleteStops, but checks site delete
		// rights and runs RwDeleteSites.
		if (RwApp.current.hasDeleteAccess(deleteScope)) {
			final List<RwPin> finalItems = checkedItems;
			final RwPromise finalCallback = callback;
			final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.RwAlertDialogTheme);
			dialog.setTitle(R.string.txtConfirmDelete);
			dialog.setMessage(R.string.locDeleteSelectLocs);
			dialog.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface delete, int which) {
					finalCallback.onComplete(false, 0);
				}
			});

			dialog.setPositiveButton(R.string.txtAnswerYes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface delete, int which) {
					RwDeleteSites task = new RwDeleteSites(finalItems, finalCallback);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
			dialog.create();

			dialog.show();
		}
		else {
			final String title = RwApp.current.getString(R.string.txtAccessDenied);
			final String message = RwApp.current.getString(R.string.txtContactDispatcher);
			final AlertDialog.Builder dialog = RwApp.getSimpleDialogBuilder(getActivity(), title, message);
			dialog.setNeutralButton(R.string.txtGotIt, null);
			dialog.create();
			dialog.show();
		}
	}


	/**
	 * Site counterpart of RwDeleteStops: collects sites from pins, deletes each locally, syncs,
	 * then notifies on the main thread.
	 */
	public class RwDeleteSites extends AsyncTask<Void, Void, Void> {
		RwPromise _callback;
		List<RwPin> _checkedItems;

		public RwDeleteSites(List<RwPin> checkedItems, RwPromise callback) {
			_callback = callback;
			_checkedItems = checkedItems;
		}

		@Override
		protected void onPostExecute(Void result) {
			RwApp.current.getContentResolver().notifyChange(RwSite.CONTENT_URI, null);
			_callback.onComplete(true, 0);
		}

		@Override
		protected Void doInBackground(Void... params) {
			List<RwSite> sites = new ArrayList<RwSite>();
			for (RwPin pin : _checkedItems) {
				if (pin != null) {
					RwSite site = pin.site;
					if (site != null) {
						sites.add(site);
					}
				}
			}
			for (RwSite site : sites) {
				site.deleteLocal(RwTxn.getTxnDbOnly());
			}
			RwTxn.notifyAndSync(RwSite.CONTENT_URI);

			return null;
		}
	}

	/**
	 * After the delay, points the user at the first active stop's marker with a check-in hint;
	 * tapping it opens the pin actions in check-in mode.
	 */
	public void spotCheck(final int delay) {
		// Delay for a bit
		_handler.postDelayed(
			new Runnable() {
				@Override
				public void run() {
					final RwHome home = RwHome._current;
					// Skipped while the drawer or any dialog is open; nothing is rescheduled.
					if (home.isDrawerOpen() == false && home.hasOpenedDialogs() == false) {
						final RwStopInfo stopInfo = getFirstStopInfo();
						if (stopInfo != null) {
							String title = RwApp.current.getString(R.string.spotCheckInText);
							String desc = RwApp.current.getString(R.string.spotCheckInSubText);
							RwAppUtils.showHilightOnPin(home, home.vueHome, stopInfo, title, desc,
										new OnClickListener() {
											@Override
											public void onClick(View vue) {
												if (stopInfo.pin != null) {
													displayPinView(stopInfo.pin, false, true);
												}
											}
										}
							);
						}
						else {
							// With no stop to point at, the check-in tour step is recorded as done
							// so it is not offered again.
							RwPrefUtils.setIsSpotCheckComplete(true);
						}
					}
				}
			},
			delay
		);
	}

	/**
	 * Same flow as spotCheck but for the navigation hint; only an open drawer blocks it, and
	 * tapping opens the pin in navigation mode.
	 */
	public void spotNav(final int delay) {
		// Delay for a bit
		_handler.postDelayed(
			() -> {
				final RwHome home = RwHome._current;
				if (home.isDrawerOpen() == false) {
					final RwStopInfo stopInfo = getFirstStopInfo();
					if (stopInfo != null) {
						String title = RwApp.current.getString(R.string.spotNavText);
						String desc = RwApp.current.getString(R.string.spotNavSubText);
						RwAppUtils.showHilightOnPin(home, home.vueHome, stopInfo, title, desc,
									new OnClickListener() {
										@Override
										public void onClick(View vue) {
											if (stopInfo.pin != null) {
												displayPinView(stopInfo.pin, true, false);
											}
										}
									}
						);
					}
					else {
						// With no stop to highlight, the navigation tour step is recorded as done.
						RwPrefUtils.setIsSpotNavComplete(true);
					}
				}
			},
			delay
		);
	}

	private RwStop getFirstStop() {
		RwRoute route = RwApp.model.activeRoute;
		if (route != null) {
			// The next active stop is searched from index 0, so this is the first unfinished stop
			// on the route.
			RwStop stop = route.findNextActiveStop(0);
			if (stop != null) {
				return stop;
			}
		}
		return null;
	}

	private RwPin getFirstPin(RwStop firstStop) {
		// Only works while the map page is visible; looks up the pin through the static current
		// instance.
		RwPlannerMap map = _map;
		if (isSelectedMap() == true && map != null) {
			RwPin pin = current.getPinByStopId(firstStop._stopId);
			if (pin != null) {
				RwHome home = getHome();
				if (home != null) {
					// Side effect: the found stop becomes the home activity's selected stop.
					home._selectedStop = firstStop;
					return pin;
				}
			}
		}
		return null;
	}

	/**
	 * Builds the highlight data for the first active stop only when its pin has a marker on a
	 * visible map; any exception yields whatever was built so far.
	 */
	private RwStopInfo getFirstStopInfo() {
		RwStopInfo stopInfo = null;
		try {
			final RwStop firstStop = getFirstStop();
			if (firstStop != null) {
				final RwPin firstPin = getFirstPin(firstStop);
				if (firstPin != null) {
					Marker marker = firstPin.Marker;
					if (marker != null) {
						// Tags the marker with this class's tag string.
						marker.setTag(TAG);

						Bitmap bmp = firstPin.getBmp();
						BitmapDrawable icon = new BitmapDrawable(RwApp.current.getResources(), bmp);
						RwPlannerMap map = _map;
						if (isSelectedMap() == true && map != null) {
							GoogleMap gmap = _map._gmap;
							if (gmap != null) {
								// Marker position is converted from map coordinates to pixels
								// inside the map view.
								Point point = gmap.getProjection().toScreenLocation(marker.getPosition());
								if (point != null) {
									RwStopInfo info = new RwStopInfo();
									// The info is returned even if its bounds can't be computed
									stopInfo = info;
									info.stop = firstStop;
									info.pin = firstPin;
									info.icon = icon;

									int[] mapOrigin = new int[2];
									_map._mapView.getLocationOnScreen(mapOrigin);
									// The square is 48 px wide, centred on the marker's x and
									// ending 48 px above its point; e.g. a marker at (100, 200) in
									// a map view at screen (0, 150) gives left 76, top 254, right
									// 124, bottom 302.
									int left = point.x + mapOrigin[0] - 24;
									int top = point.y + mapOrigin[1] - 96;
									int right = left + 48;
									int bottom = top + 48;
									Rect bounds = new Rect(left, top, right, bottom);
									info.bounds = bounds;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex) {
		}
		return stopInfo;
	}


	/**
	 * Flips a pin's selection only when its type fits the current mode; returns the selector's
	 * result, or false when the pin cannot be picked.
	 */
	public boolean tryToggleSelect(RwPin pin) {
		boolean success = false;
		if (isClickEnabled(pin)) {
			boolean selected = !_multiSelector.isSelected(pin.getPinKey());
			success = _multiSelector.setSelected(pin.getPinKey(), selected);
		}
		return success;
	}

	public RwPin getPinByStopId(UUID stopId) {
		// Linear search of the full pin set; returns the first stop pin with a matching id, or
		// null.
		List<RwPin> items = _pinsAll;

		if (items != null && items.size() > 0) {
			for (RwPin pin : items) {
				RwStop stop =  pin.stop;
				if (stop != null) {
					if (stop._stopId.equals(stopId)) {
						return pin;
					}
				}
			}
		}
		return null;
	}

	//UI COMMANDS ///////////////////////////////////////////
	void refreshMenus() {
    	// Sort options make sense only on the list page (index 1), so the sort item is hidden on
    	// the map.
    	boolean on = viewPager.getCurrentItem() == 1;
    	if (_menuItemSort != null) 
    	{
    		_menuItemSort.setVisible(on);
    	}
    	if (on && _list != null) 
    	{
    		setSortImage(_list._sortMode);
    	}
    }

    public boolean setContextMode(RwConstants.RwMultiModes mode) {
    	// Refuses while any action mode is already active, so a running selection is never
    	// switched to the other pin type.
    	ActionMode actionMode = current._actionMode;
    	if (actionMode == null) {
			switch (mode) {
			case MultiStop:
				_contextMode = RwConstants.RwMultiModes.MultiStop;
				enterMultiMode();
				return true;
			case MultiSite:
				_contextMode = RwConstants.RwMultiModes.MultiSite;
				enterMultiMode();
				return true;
			// Normal or any other mode is not a selection mode and is rejected.
			default:
				return false;
			}
    	}
    	else {
    		return false;
    	}
	}
	
	private void setupViewPager(ViewPager viewPager) {		
		// The listener refreshes menus while swiping and redraws the page that becomes selected.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				refreshMenus();
			}

			@Override
			public void onPageSelected(int position) {
				// The search button may have been hidden by a child page, so it is shown again on
				// every page change.
				showFAB();

				if (position == 0) {
					_map.refreshMap();
				}

				if (position == 1) {
					_list.refreshList();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

		});

		// The child manager ties the map and list pages to this fragment's lifecycle.
		FragmentManager fm = getChildFragmentManager();

		// Fields kept from an earlier view are reused rather than recreated.
		if (_map == null) {
			_map = new RwPlannerMap();
		}

		if (_list == null) {
			_list = new RwPlannerList();
		}

		pagerAdapter = new ViewPagerAdapter(fm);

		// Add order must match the positions used in getItem and instantiateItem: map at 0, list
		// at 1.
		pagerAdapter.addFragment(_map, "map");
		pagerAdapter.addFragment(_list, "list");
		
		viewPager.setAdapter(pagerAdapter);
	}

	/**
	 * Returns the pager's screen position, or {0,0} with a tracking event when no planner or pager
	 * exists.
	 */
	public static int[] getFeedbackEggoPosition() {
		int[] location = {0,0};
		if (current != null) {
			RwPlanner planner = current;
			View viewPager = planner.viewPager;
			if (viewPager != null) {
				viewPager.getLocationOnScreen(location);
				return location;
			}
		}
		EventPublicationService.publish(RwEventData.RwEventAction.FEEDBACK_EGGO_CRASH_SKIPPED);

		return location;
	}

	public void checkShouldExitMultiMode(boolean switchList) {
		// Leaves multi-select only when no page switch is in progress and nothing is selected.
		if (isMultiMode() == true 
				&& switchList == false 
				&& _multiSelector.getSelectedKeys().size() == 0) 
		{
			exitMultiMode();
		}
	}

	/**
	 * Swaps the route buttons for the select-all button, makes pins selectable and opens the
	 * action bar; the host must be an AppCompatActivity.
	 */
	public void enterMultiMode() {
		fab.hide();
		btnNewRoute.setVisibility(View.GONE);
		btnGetRoute.setVisibility(View.GONE);
		btnInfo.setVisibility(View.GONE);
		btnSelectAll.setVisibility(View.VISIBLE);
		vwSpacer.setVisibility(View.VISIBLE);
		_multiSelector.setSelectable(true);
		// The returned mode is kept so setContextMode can see a selection is active and
		// updateSelectedCount can set its title.
		_actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionCallback);
		refreshForMultiMode();
	}

	public void exitMultiMode() {
		// Undoes enterMultiMode: restores the route buttons, clears and disables selection, closes
		// the action bar and returns to Normal mode before redrawing.
		showFAB();
		btnNewRoute.setVisibility(View.VISIBLE);
		btnGetRoute.setVisibility(View.VISIBLE);
		btnInfo.setVisibility(View.VISIBLE);
		btnSelectAll.setVisibility(View.GONE);
		vwSpacer.setVisibility(View.GONE);
		if (_multiSelector != null) {
			_multiSelector.setSelectable(false);
			_multiSelector.clearSelections();
		}
		if (_actionMode != null) {
			_actionMode.finish();
		}
		_contextMode = RwConstants.RwMultiModes.Normal;
		refreshForMultiMode();
	}

	public void showFAB() {
		fab.show();
	}

	public void hideFAB() {
		fab.hide();
	}


	/**
	 * Runs the pins through the filter chain when filtering is on and a route is active; otherwise
	 * returns the input unchanged.
	 */
	public static HashMap<String,RwPin> getFilteredPins(HashMap<String,RwPin> origPins) {
		HashMap<String,RwPin> filtered = new HashMap<String,RwPin>();
		synchronized (RwApp.current) {
			try {
				if (RwPrefUtils.isFiltered()) {
					RwRoute route = RwApp.model.activeRoute;
					if (route != null) {
						// The route's start point is checked before distance filtering measures
						// from the route's coordinates.
						route.checkStartPoint();

						// Order: hide-all, status, distance, hashtags, text, check-in date, color;
						// each stage returns its input untouched when its preference is unset.
						filtered = getHideFiltered(origPins);
						filtered = getStatusFiltered(filtered);
						filtered = getDistFiltered(filtered);
						filtered = getHashFiltered(filtered);
						filtered = getTextFiltered(filtered);
						filtered = getCheckFiltered(filtered);
						origPins = getColorFiltered(filtered);
					}
				}
			} catch (Exception ex) {
				RwLog.log(TAG, "getFilteredItems", ex, 0);
				// After a failure the result is the output of the last stage that completed, or an
				// empty map if the first stage threw.
				origPins = filtered;
			}
		}
		return origPins;
	}

	/**
	 * Merges stop pins that share a coordinate key into one cluster pin; sites are kept by their
	 * own key, and with no active route the result is empty.
	 */
	public static HashMap<String,RwPin> getDistinctPins(HashMap<String,RwPin> origPins) {
		HashMap<String,RwPin> filtered = new HashMap<String,RwPin>();

		synchronized (RwApp.current) {
			try {
				if (RwApp.model.activeRoute != null) {
					for (RwPin pin : origPins.values()) {
						if (pin.pinType == RwPin.RwPinTypes.Site) {
							//Sites are kept as they are; stops might be coincident
							filtered.put(pin.getPinKey(), pin);
						}
						else {
							//Cluster any coincident stops together
							String key = pin.getCoordKey();
							// E.g. stops A, B and C at one spot: A is stored, B replaces it with a
							// cluster holding B and A, and C is added to that cluster.
							if (filtered.containsKey(key) == false) {
								filtered.put(key, pin);
							}
							else {
								RwPin origPin = filtered.get(key);
								if (origPin.isCluster) {
									origPin.clusteredPins.add(pin);
								}
								else {
									RwPin clusterPin = RwPin.createClusterPin(origPin.coord);
									clusterPin.clusteredPins.add(pin);
									clusterPin.clusteredPins.add(origPin);
									filtered.put(key, clusterPin);
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				RwLog.log(TAG, "getDistinctPins", ex, 0);
			}
		}

		return filtered;
	}


	/**
	 * Builds the stop and site pins for the map, filtered when the filter preference is on; pins
	 * are deduplicated by key and returned in hash-map order.
	 */
	public static List<RwPin> getFilteredPins() {
		HashMap<String,RwPin> origPins = new HashMap<String,RwPin>();
		HashMap<String,RwPin> filtered = new HashMap<String,RwPin>();

		synchronized (RwApp.current) {
			try {
				RwRoute route = RwApp.model.activeRoute;

				boolean filter = RwPrefUtils.isFiltered();
				if (filter) {
					if (route != null) {
						route.checkStartPoint();

						int status = RwPrefUtils.getFilterStopStatus();

						List<RwStop> stops = null;
						// Status 0 keeps every stop on the route; any other status keeps only
						// active stops.
						if (status == 0) {
							// The stop list is copied before iterating.
							stops = new ArrayList<RwStop>(route._stops);
						}
						else {
							stops = route.getActiveStops();
						}

						if (stops != null) {
							for (RwStop stop : stops) {
								RwPin pin = new RwPin(stop);
								String key = pin.getPinKey();
								// The first pin for a key wins; later pins with the same key are
								// dropped.
								if (origPins.containsKey(key) == false) {
									origPins.put(key, pin);
								}
							}
						}

						// Sites are only added for status 0 or 1; any other status leaves sites
						// out before filtering starts.
						if (status == 0 || status == 1) {
							List<RwSite> sites = RwApp.model.sites;
							if (sites != null) {
								for (RwSite site : sites) {
									if (origPins.containsKey(site._siteId) == false) {
										RwPin pin = new RwPin(site);
										origPins.put(pin.getPinKey(), pin);
									}
								}
							}
						}
					}

					filtered = RwPlanner.getFilteredPins(origPins);
				}
				else {
					// Unfiltered: every route stop and every model site, with stops taking
					// precedence on a key clash.
					if (route != null && route._stops != null) {
						for (RwStop stop : new ArrayList<RwStop>(route._stops)) {
							RwPin pin = new RwPin(stop);
							String key = pin.getPinKey();
							if (filtered.containsKey(key) == false) {
								filtered.put(key, pin);
							}
						}
					}
					List<RwSite> sites = RwApp.model.sites;
					if (sites != null) {
						for (RwSite site : sites) {
							RwPin pin = new RwPin(site);
							String key = pin.getPinKey();
							if (filtered.containsKey(key) == false) {
								filtered.put(key, pin);
							}
						}
					}
				}
			} catch (Exception ex) {
				RwLog.log(TAG, "getFilteredItems", ex, 0);
			}
		}

		// Only the map's values are returned, so any error leaves the pins gathered so far.
		return new ArrayList<RwPin>(filtered.values());
	}

	/**
	 * Selects every visible pin of the type the current mode allows, then updates the count and
	 * redraws holders and pages.
	 */
	void selectAll() {
		if (_pinsView != null) {
			for (RwPin pin : _pinsView) {
				if (pin.pinType == RwPin.RwPinTypes.Site) {
					if (_contextMode == RwConstants.RwMultiModes.MultiSite) {
						_multiSelector.setSelected(pin.getPinKey(), true);
					}
				}
				if (pin.pinType == RwPin.RwPinTypes.Stop) {
					if (_contextMode == RwConstants.RwMultiModes.MultiStop) {
						_multiSelector.setSelected(pin.getPinKey(), true);
					}
				}
			}
			updateSelectedCount();
			_multiSelector.refreshAllHolders();
			refreshChildren();
		}
	}

	void updateSelectedCount() {
		// The count appears as the action bar title, formatted with the US locale.
		if (_actionMode != null) {
			int count = _multiSelector.getSelectedKeys().size();
			String number = String.format(Locale.US, getString(R.string.txtNumSelected), count);
			_actionMode.setTitle(number);
		}
	}

	//Marks the menu item of the active sort mode as selected
    void setSortImage(RwPlannerList.SortModes sortMode) {
		switch(sortMode)
		{
    		case ProxSolo:
    			// Only the first sort item is checked; all four are assumed to be set together in
    			// onCreateOptionsMenu.
    			if (menu_sort_by_seq_prox != null)
    			{
		            menu_sort_by_seq_prox.setIcon(getResources().getDrawable(R.drawable.sort));
		            menu_sort_by_seq_name.setIcon(getResources().getDrawable(R.drawable.sort));
		            menu_sort_by_prox_solo.setIcon(getResources().getDrawable(R.drawable.sort_selected));
		            menu_sort_by_name_solo.setIcon(getResources().getDrawable(R.drawable.sort));
    			}
    			break;
    		case NameSolo:
    			if (menu_sort_by_seq_prox != null)
    			{
		            menu_sort_by_seq_prox.setIcon(getResources().getDrawable(R.drawable.sort));
		            menu_sort_by_seq_name.setIcon(getResources().getDrawable(R.drawable.sort));
		            menu_sort_by_prox_solo.setIcon(getResources().getDrawable(R.drawable.sort));
		            menu_sort_by_name_solo.setIcon(getResources().getDrawable(R.drawable.sort_selected));
    			}
    			break;
    		case SeqName:
    			if (menu_sort_by_seq_prox != null)
    			{
		            menu_sort_by_seq_prox.setIcon(getResources().getDrawable(R.drawable.sort));
		            menu_sort_by_seq_name.setIcon(getResources().getDrawable(R.drawable.sort_selected));
		            menu_sort_by_prox_solo.setIcon(getResources().getDrawable(R.drawable.sort));
		            menu_sort_by_name_solo.setIcon(getResources().getDrawable(R.drawable.sort));
    			}
    			break;
    		case SeqProx:
    			if (menu_sort_by_seq_prox != null)
    			{
		            menu_sort_by_seq_prox.setIcon(getResources().getDrawable(R.drawable.sort_selected));
		            menu_sort_by_seq_name.setIcon(getResources().getDrawable(R.drawable.sort));
		            menu_sort_by_prox_solo.setIcon(getResources().getDrawable(R.drawable.sort));
		            menu_sort_by_name_solo.setIcon(getResources().getDrawable(R.drawable.sort));
    			}
    			break;
		}   	
    }	

    public void refreshGetRouteButton() {
		RwRoute route = RwApp.model.activeRoute;
		
		// Without stops the button is only dimmed to half opacity; it stays clickable.
		boolean active = (route != null &&route.hasStops());
		if (active) {
			btnGetRoute.setAlpha(1.0F);
		}
		else {
			btnGetRoute.setAlpha(0.5F);
		}
	}
    
    /**
     * Refreshes the optimize button and, when hosted by the home activity with an active route,
     * restarts the pin rebuild.
     */
    public void refreshUI() {
    	refreshGetRouteButton();

		final RwHome home = getHome();

    	if (home != null) {
    		// Locking on the home activity serialises the cancel-and-restart of the refresh task.
    		synchronized (home) {
		    	if (RwApp.model.activeRoute != null) {
		    		if (refreshPinsTask != null) {
		    			// Cancelling lets the older task stop, and its post-execute step is
		    			// skipped, so only the newest rebuild redraws the pages.
		    			refreshPinsTask.cancel(true);
		    		}
		    		// execute() runs on AsyncTask's default serial executor.
		    		refreshPinsTask = (RefreshPinsTask) new RefreshPinsTask().execute();
		    	}
    		}
    	}    	
    }

	/**
	 * Redraws both pages fully; the list reloads its data.
	 */
	public void refreshChildren() {
		if (_map != null) {
			_map.refreshMap();
		}

		if (_list != null) {
			_list.refreshList();
		}
	}

    /**
     * Unlike refreshChildren, the list only redraws its item views for the new selection state.
     */
    public void refreshForMultiMode() {
		if (_map != null) {
			_map.refreshMap();
		}
		
		if (_list != null) {
			_list.refreshListViews();
		}
	}

	public boolean isMultiMode() {
		// Reads the static current instance, not this one.
		return (current._contextMode == RwConstants.RwMultiModes.MultiSite  
						|| current._contextMode == RwConstants.RwMultiModes.MultiStop);	
	}


	/////////////////////////////////////////////
	// Converts a filter slider value to meters in the user's distance unit
	public static int getAbsDist(int dist) {
		// Quadratic slider scale: dist 10 gives 10² × 0.01 + 1 = 2 units, i.e. 3200 m in miles or
		// 2000 m in kilometres; dist 0 gives one unit.
		double scale = Math.pow(dist, 2) * .01 + 1;
		float unitMeters = RwPrefUtils.getDistUnit() == RwConstants.RwDistUnits.Miles ? 1600.0F : 1000.0F;
		return (int)((float) scale * unitMeters);
	}

    //ONE TIME FILTERING ///////////////////////////////////////
	public static HashMap<String,RwPin> getHashFiltered(HashMap<String,RwPin> origPins) {
		// Keeps pins whose note matches the hashtag filter for their type; with both filters empty
		// the input is returned as is.
		HashMap<String,RwPin> filtered = new HashMap<String,RwPin>();
		String stopFilter = RwPrefUtils.getFilterStopHashTags();
		String siteFilter = RwPrefUtils.getFilterSiteHashTags();
		boolean stopJoin = RwPrefUtils.getFilterStopHashJoin();
		boolean siteJoin = RwPrefUtils.getFilterSiteHashJoin();

		if (stopFilter.isEmpty() == false || siteFilter.isEmpty() == false) {
			Pattern siteRegex = null;
			if (siteFilter.isEmpty() == false) {
				// Join true needs every tag in the note; false needs any one.
				siteRegex = getRegEx(siteFilter, siteJoin);
			}

			Pattern stopRegex = null;
			if (stopFilter.isEmpty() == false) {
				stopRegex = getRegEx(stopFilter, stopJoin);
			}

			// continue skips the break and goes straight to the next pin; pins that are neither
			// site nor stop are dropped while this filter is active.
			for (RwPin pin : origPins.values()) {
				switch (pin.pinType) {
				case Site:
					if (siteRegex == null) {
						filtered.put(pin.getPinKey(), pin);
						continue;
					} else if (pin.site != null &&  pin.site._note != null) {
						if (siteRegex.matcher(pin.site._note).find()) {
							filtered.put(pin.getPinKey(), pin);
						}
					}
					break;

				case Stop:
					if (stopRegex == null) {
						filtered.put(pin.getPinKey(), pin);
						continue;
					} else if (pin.stop != null &&  pin.stop._note != null) {
						if (stopRegex.matcher(pin.stop._note).find()) {
							filtered.put(pin.getPinKey(), pin);
						}
					}
					break;
				}
			}

			return filtered;
		}

		return origPins;
	}

	public static Pattern getHashTagPattern() {
		// Compiled once; anchored so a tag must consist only of these characters.
		if (hashTagPattern == null) {
			// Allow all upper and lower case, digits, underscore and foreign language accented chars.
			hashTagPattern = Pattern.compile("^[a-zA-Z_0-9ëÇüéâäàåçêëèïîŒìÄÅÉæÆôöòûùÿÖÜœáíóúñÑÀÁÂÈÉÊËÌÍËÏĞÒÓÔØÙÚÛŞßğøş]+$");
		}
		return hashTagPattern;
	}

	/**
	 * Filters sites by last check-in date; stops always pass, other pin types are dropped, and
	 * type 0 returns the input unchanged.
	 */
	public static HashMap<String,RwPin> getCheckFiltered(HashMap<String,RwPin> origPins) {
		HashMap<String,RwPin> filtered = new HashMap<String,RwPin>();
		int filterType = RwPrefUtils.getFilterCheckInType();
		int filterDays = RwPrefUtils.getFilterCheckInCount();
		DateTime filterDate = RwPrefUtils.getFilterLastCheckIn();

		boolean hasDateFilter = filterType != 0;

		if (hasDateFilter) {
			DateTime lastCheckTime;
			for (RwPin pin : origPins.values()) {
				switch (pin.pinType) {
				case Site:
					if (pin.site != null) {
						boolean include = false;
						lastCheckTime = pin.site.getLastCheckIn();
						switch (filterType) {
						case 2: // checked in after the date
							if (lastCheckTime == null) {
								include = false;
							}
							else if (lastCheckTime.isAfter(filterDate)) {
								include = true;
							}
							else {
								include = false;
							}
							break;
						case 1: // checked in before the date, or never
							if (lastCheckTime == null) {
								include = true;
							}
							else if (lastCheckTime.isBefore(filterDate)) {
								include = true;
							}
							else {
								include = false;
							}
							break;
						case 3: // last check-in more than the given days ago, or never
							if (lastCheckTime != null) {
								// Days counted from last check-in to the filter date; e.g. a
								// check-in 10 days before it with filterDays 7 gives 10 > 7, so
								// the site is kept.
								int days = Days.daysBetween(lastCheckTime.toLocalDate(), filterDate.toLocalDate()).getDays();
								if (days > filterDays) {
									include = true;
								}
								else {
									include = false;
								}
							}
							else {
								include = true;
							}
							break;
						case 4: // last check-in within the given days
							if (lastCheckTime != null) {
								int days = Days.daysBetween(lastCheckTime.toLocalDate(), filterDate.toLocalDate()).getDays();
								// Strict less-than: a check-in exactly filterDays before the date
								// is excluded.
								if (days < filterDays) {
									include = true;
								}
								else {
									include = false;
								}
							}
							else {
								include = false;
							}
							break;
						}
						if (include == true) {
							filtered.put(pin.getPinKey(), pin);
						}
					}
					break;

				case Stop:
					filtered.put(pin.getPinKey(), pin);
					break;
				}
			}
		}
		else {
			return origPins;
		}

		return filtered;
	}

	/**
	 * Keeps pins whose base color equals the filter color or its alternate shade; a filter color
	 * of 0 means that type is not color filtered.
	 */
	public static HashMap<String,RwPin> getColorFiltered(HashMap<String,RwPin> origPins) {
		HashMap<String,RwPin> filtered = new HashMap<String,RwPin>();
		int filterStopBaseColor = RwPrefUtils.getFilterStopColor();
		int stopLightBaseColor = 0;
		if (filterStopBaseColor != 0) {
			// The alternate shade is derived from the filter color so both shades of a color count
			// as a match.
			stopLightBaseColor = RwImgUtils.getColorAlt(filterStopBaseColor);
		}

		int filterSiteBaseColor = RwPrefUtils.getFilterSiteColor();
		int siteLightBaseColor = 0;
		if (filterSiteBaseColor != 0) {
			siteLightBaseColor = RwImgUtils.getColorAlt(filterSiteBaseColor);
		}

		// Pins other than sites and stops are dropped when either color filter is set.
		if (filterSiteBaseColor != 0 || filterStopBaseColor != 0) {
			for (RwPin pin : origPins.values()) {
				switch (pin.pinType) {
					case Site:
						if (filterSiteBaseColor != 0) {
							if (pin.site != null) {
								int color = pin.site.getBaseColor();
								if (color == filterSiteBaseColor || color == siteLightBaseColor) {
									filtered.put(pin.getPinKey(), pin);
									continue;
								}
							}
						}
						else {
							filtered.put(pin.getPinKey(), pin);
						}
						break;
					case Stop:
						if (filterStopBaseColor != 0) {
							if (pin.stop != null) {
								int color = pin.stop.getBaseColor();
								if (color == filterStopBaseColor || color == stopLightBaseColor) {
									filtered.put(pin.getPinKey(), pin);
									continue;
								}
							}
						}
						else {
							filtered.put(pin.getPinKey(), pin);
						}
						break;
				}
			}
			return filtered;
		}

		return origPins;
	}


	/**
	 * Drops all stops or all sites when the matching hide preference is set; other pin types are
	 * dropped too.
	 */
	public static HashMap<String,RwPin> getHideFiltered(HashMap<String,RwPin> origPins) {
		HashMap<String,RwPin> filtered = new HashMap<String,RwPin>();
		boolean hideStops = RwPrefUtils.getFilterStopHideAll();
		boolean hideSites = RwPrefUtils.getFilterSiteHideAll();
		if (hideStops || hideSites) {
			for (RwPin pin : origPins.values()) {
				if (hideStops == false && pin.pinType == RwPin.RwPinTypes.Stop) {
					filtered.put(pin.getPinKey(), pin);
				}
				else if (hideSites == false && pin.pinType == RwPin.RwPinTypes.Site) {
					filtered.put(pin.getPinKey(), pin);
				}
			}
			return filtered;
		}
		return origPins;
	}

	/**
	 * Status 0 keeps every pin of that type; any other value keeps only active stops or available
	 * sites.
	 */
	public static HashMap<String,RwPin> getStatusFiltered(HashMap<String,RwPin> origPins) {
		HashMap<String,RwPin> filtered = new HashMap<String,RwPin>();
		int stopStatus = RwPrefUtils.getFilterStopStatus();
		int siteStatus = RwPrefUtils.getFilterSiteStatus();
		if (stopStatus != 0 || siteStatus != 0) {
			// Stops and sites are handled in separate passes; pins of other types never enter the
			// result.
			if (stopStatus == 0) {
				for (RwPin pin : origPins.values()) {
					if (pin.pinType == RwPin.RwPinTypes.Stop) {
						filtered.put(pin.getPinKey(), pin);
					}
				}
			}
			else {
				for (RwPin pin : origPins.values()) {
					if (pin.pinType == RwPin.RwPinTypes.Stop && pin.isActive) {
						filtered.put(pin.getPinKey(), pin);
					}
				}
			}
			if (siteStatus == 0) {
				for (RwPin pin : origPins.values()) {
					if (pin.pinType == RwPin.RwPinTypes.Site) {
						filtered.put(pin.getPinKey(), pin);
					}
				}
			}
			else {
				for (RwPin pin : origPins.values()) {
					if (pin.pinType == RwPin.RwPinTypes.Site && pin.isAvail) {
						filtered.put(pin.getPinKey(), pin);
					}
				}
			}

			return filtered;
		}

		return origPins;
	}

	/**
	 * Case-insensitive substring match against name, then address; a type with no filter text
	 * passes unfiltered.
	 */
	public static HashMap<String,RwPin> getTextFiltered(HashMap<String,RwPin> origPins) {
		HashMap<String,RwPin> filtered = new HashMap<String,RwPin>();
		String siteFilter = RwPrefUtils.getFilterSiteText();
		String stopFilter = RwPrefUtils.getFilterStopText();
		boolean stopFiltering = stopFilter != null && !stopFilter.isEmpty();
		boolean siteFiltering = siteFilter != null && !siteFilter.isEmpty();

		if (siteFiltering || stopFiltering) {
			// Both strings are lowered before the loop, so the filter text is compared
			// lower-cased.
			siteFilter = siteFilter.toLowerCase();
			stopFilter = stopFilter.toLowerCase();

			for (RwPin pin : origPins.values()) {

				switch (pin.pinType) {
				case Site:
					if (siteFiltering) {
						if (pin.site != null) {
							if (pin.site._name != null && pin.site._name.toLowerCase().contains(siteFilter)) {
								filtered.put(pin.getPinKey(), pin);
							}
							else if (pin.site._address != null && pin.site._address.toLowerCase().contains(siteFilter)) {
								filtered.put(pin.getPinKey(), pin);
							}
						}
					}
					else {
						filtered.put(pin.getPinKey(), pin);
					}
					break;

				case Stop:
					if (stopFiltering) {
						if (pin.stop != null) {
							if (pin.stop._name != null && pin.stop._name.toLowerCase().contains(stopFilter)) {
								filtered.put(pin.getPinKey(), pin);
							}
							else if (pin.stop._address != null && pin.stop._address.toLowerCase().contains(stopFilter)) {
								filtered.put(pin.getPinKey(), pin);
							}
						}
					}
					else {
						filtered.put(pin.getPinKey(), pin);
					}
					break;
				}
			}
			return filtered;
		}

		return origPins;
	}

	/**
	 * Keeps pins within a radius of the route's coordinates; a slider value of 100 or more means
	 * no limit for that type.
	 */
	public static HashMap<String,RwPin> getDistFiltered(HashMap<String,RwPin> origPins) {
		HashMap<String,RwPin> filtered = new HashMap<String,RwPin>();
		int stopDist = RwPrefUtils.getFilterStopDist();
		int siteDist = RwPrefUtils.getFilterSiteDist();
		boolean stopDistAll = stopDist >= 100;
		boolean siteDistAll = siteDist >= 100;
		if (siteDistAll == false || stopDistAll == false) {
			RwRoute route = RwApp.model.activeRoute;
			// Distances are measured from the route's coordinates, not from the device location.
			Location loc = route.getCoordinates();
			// Radii come from getAbsDist; e.g. a site slider of 10 in kilometres keeps sites
			// within 2000 m.
			int rad1 = getAbsDist(siteDist); //site radius
			int rad2 = getAbsDist(stopDist); //stop radius
			for (RwPin pin : origPins.values()) {
				switch (pin.pinType) {
					case Site:
						if (siteDistAll) {
							filtered.put(pin.getPinKey(), pin);
							// continue moves to the next pin without reaching the distance check.
							continue;
						}
						if (pin.getDistMeters(loc) <= rad1) {
							filtered.put(pin.getPinKey(), pin);
						}
						break;
					case Stop:
						if (stopDistAll) {
							filtered.put(pin.getPinKey(), pin);
							continue;
						}
						if (pin.getDistMeters(loc) <= rad2) {
							filtered.put(pin.getPinKey(), pin);
						}
						break;
				}
			}
			return filtered;
		}
		return origPins;
	}

	/**
	 * In a selection mode keeps only pins of the selectable type; outside it returns the input
	 * unchanged.
	 */
	public static HashMap<String,RwPin> getModePins(HashMap<String,RwPin> origPins) {
		HashMap<String,RwPin> filtered = new HashMap<String,RwPin>();
		RwConstants.RwMultiModes mode = current._contextMode;
		boolean isMultiMode = mode == RwConstants.RwMultiModes.MultiSite || mode == RwConstants.RwMultiModes.MultiStop;
		if (isMultiMode) {
			synchronized (RwApp.current) {
				try {
					for (RwPin pin : origPins.values()) {
						if (pin.pinType == RwPin.RwPinTypes.Stop && mode == RwConstants.RwMultiModes.MultiStop) {
							filtered.put(pin.getPinKey(), pin);
						} 
						else if (pin.pinType == RwPin.RwPinTypes.Site && mode == RwConstants.RwMultiModes.MultiSite) {
							filtered.put(pin.getPinKey(), pin);
						}
					}
				} catch (Exception ex) {
					RwLog.log(TAG, "getModePins", ex, 0);
				}
			}
			return filtered;
		}
		return origPins;
	}

	/**
	 * Builds a case-insensitive pattern from hashtags in text; returns null for empty text.
	 */
	public static Pattern getRegEx(String text, boolean joinAll) {
		Pattern regExPattern = null;

		if (text.isEmpty() == false) {
			Pattern TagPattern = RwPlanner.getHashTagPattern();
			ArrayList<String> tags = new ArrayList<String>();
			// Commas and whitespace both separate tags, so "#red, #blue" splits into "#red" and
			// "#blue".
			String newStr = text.replace(",", " ");
			String[] hashes = newStr.split("\\s+");
			for (String hash : hashes) {
				if (hash != null && hash.isEmpty() == false) {
					hash = hash.trim();
					// Words without a leading # are ignored; every # is removed, so "#a#b" becomes
					// the tag "ab".
					if (hash.startsWith("#")) {
						String tagStr = hash.replace("#", "");

						// Tags with characters outside the allowed set are skipped.
						if (TagPattern.matcher(tagStr).matches()) {
							tagStr = tagStr.replace("#", "");
							L.i(TAG, "VALID:" + tagStr);
							tags.add(tagStr);
						}
					}
				}
			}

			String regEx = "";
			if (joinAll) {
				for (String tag : tags) {
					// Join mode chains one lookahead per tag, so "#red" and "#blue" must both
					// appear anywhere in the note, e.g. (?=.*\#\bred\b)(?=.*\#\bblue\b).
					regEx += "(?=.*\\#\\b" + tag + "\\b)";
				}
			}
			else {
				for (String tag : tags) {
					// Any mode joins tags with |, e.g. \#\bred\b|\#\bblue\b, so one tag is enough.
					String regTag = "\\#\\b" + tag + "\\b";
					if (regEx.isEmpty()) {
						regEx = regTag;
					} else {
						regEx = regEx + "|" + regTag;
					}
				}
			}

			//Case-insensitive, and dot also matches line breaks
			regExPattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return regExPattern;
	}

}
