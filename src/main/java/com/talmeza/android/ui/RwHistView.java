/*
 * Shows a dialog for a pin's history record. It fills header labels, an image and a note from
 * `_pin.hist`, and lays out the pin's actions as a grid, with delete, edit and cancel buttons
 * below. `showActions` replaces any dialog already under `TAG`, sets `_pin`, `_route` and
 * `_actions` directly on the new instance, and shows it; `onCreateDialog` later reads those
 * fields. If the fragment is recreated, `onSaveInstanceState` and `onCreateDialog` carry the three
 * fields across through a bundle. Every click dismisses the dialog first, then publishes or
 * performs its action.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solviren.android.common.tracking.EventPublicationService;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwOnCompleted;
import com.talmeza.android.arch.multi.SwappingHolder;
import com.talmeza.android.data.RwActionItem;
import com.talmeza.android.data.RwActionList;
import com.talmeza.android.data.RwActionType;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwEntity;
import com.talmeza.android.model.RwHistory;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

@Instrumented
public class RwHistView extends DialogFragment implements RwOnCompleted, View.OnClickListener {
	/**
	 * Also serves as the fragment tag, so `showActions` can find and remove an earlier instance
	 * before adding a new one.
	 */
	static final String TAG = "RwHistView";

	/**
	 * Bundle keys shared by `onSaveInstanceState` and `onCreateDialog`; pin and actions are stored
	 * as parcelables, the route only as its ID string.
	 */
	private static final String STATE_ROUTE = "route";
	private static final String STATE_PIN = "pin";
	private static final String STATE_ACTIONS = "actions";

	public Trace _nr_trace;

	/**
	 * Set by `showActions` before `show`, or restored in `onCreateDialog`; the adapter reads
	 * `_actions.items` and `_pin` each time it binds.
	 */
	RwRoute	_route;
	RwPin 	_pin;
	RwActionList _actions;
	
	RecyclerView	_recycler;
	GridLayoutManager _layoutManager;
	ActionAdapter	_adapter;
	
	private TextView lblTitle;
	private TextView lblAddress;
	private TextView lblNW1;
    private TextView lblNW2;
    private TextView lblNE1;
    private TextView lblNE2;
	private TextView lblNote;
	private TextView lblVio;
	private ImageView imgAction;

	LinearLayout btnDelete;
	LinearLayout btnEdit;
	LinearLayout btnCancel;

	/**
	 * Swallows any exception from `dismiss` so the caller goes on to its follow-up step (confirm
	 * delete, open editor, run action) regardless.
	 */
	private void dismissSafe() {
		try {
			this.dismiss();
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns null if anything throws; the exception is logged and not rethrown.
	 */
	public static RwHistView showActions(Activity activity, RwPin pin, RwRoute route, RwActionList actions) {
		RwHistView answer = null;
		try {
			FragmentManager fragmentManager = activity.getFragmentManager();
			//make sure view is not in background
			Fragment foundFrag = fragmentManager.findFragmentByTag(TAG);	
			// Removed with `commitAllowingStateLoss`, which does not throw when the activity has
			// already saved its state.
			if (foundFrag != null) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.remove(foundFrag);
				ft.commitAllowingStateLoss();
			}
			
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// Adding to the back stack lets the back key pop this transaction.
			ft.addToBackStack(null);
			answer = new RwHistView();
			answer._pin = pin;
			answer._route = route;
			answer._actions = actions;
			// `show` commits the transaction; the dialog itself is built later in
			// `onCreateDialog`, so the fields must be set before this call.
			answer.show(ft, TAG);
			
		} catch (Exception ex) {
			RwLog.log(TAG, "show", ex, 0);
		}

		return answer;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);
		} catch (Exception ex) {
			// Errors from the framework call are logged at level 1 instead of crashing the
			// activity.
			RwLog.log(TAG, "onActivityCreated", ex, 1);
		}
				
	}
	
	/**
	 * Runs only when the dialog is cancelled (back key or touch outside); the buttons call
	 * `dismiss`, which does not reach here, so they publish their own events.
	 */
	@Override
	public void onCancel(DialogInterface di) {		
		//record menu dismiss
		EventPublicationService.publish(RwEventData.RwEventAction.ACTION_PICKER_DISMISSED);
		super.onCancel(di);		
	}	
	
	@Override
	public void onClick(View view) {
		Activity parentActivity = getActivity();

		if (view == btnDelete) {
			//record menu action delete
			RwActionItem.publishPinEvent(parentActivity, _pin, RwEventData.RwEventAction.HISTORY_ACTION_PICKER_DELETE_CLICKED);
			dismissSafe();
			// With delete rights, deletion goes through a confirmation dialog on the history
			// record; without them, an access-denied dialog with a single button is shown instead.
			if (RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.History) == true) {
				//delete
				RwEntity hist = _pin.hist;
				if (hist != null) {
					hist.deleteWithConfirm(parentActivity, RwApp.current.getString(R.string.txtConfirmDelete), RwApp.current.getString(R.string.locActDeleteWarning), false);
				}
			} else {
				AlertDialog.Builder builder = RwApp.getSimpleDialogBuilder(
						parentActivity, RwApp.current.getString(R.string.txtAccessDenied), 
						RwApp.current.getString(R.string.txtContactDispatcher));
				builder.setNeutralButton(R.string.txtGotIt, null);
				builder.create();
				builder.show();
			}
		}

		if (view == btnEdit) {
			//record menu action edit
			RwActionItem.publishPinEvent(parentActivity, _pin, RwEventData.RwEventAction.HISTORY_ACTION_PICKER_EDIT_CLICKED);
			dismissSafe();
			
			RwHistory hist = _pin.hist;			
			// Edit opens only when the pin carries a history record; otherwise the click just
			// closes the dialog.
			if (hist != null) {
				RwHistEdit.show(parentActivity, hist);
			}
		}

		if (view == btnCancel) {
			//record menu close click
			RwActionItem.publishPinEvent(parentActivity, _pin, RwEventData.RwEventAction.ACTION_PICKER_CLOSE_CLICKED);
			dismissSafe();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		AlertDialog answer = null;
		
		try {
			// Only fields that are still null are restored, so values set by `showActions` take
			// priority. The route is looked up again from its saved ID and stays null if no ID
			// comes back.
			if (savedInstanceState != null) {
				if (_actions == null) {
					_actions = savedInstanceState.getParcelable(STATE_ACTIONS);
				}
				if (_pin == null) {
					_pin = savedInstanceState.getParcelable(STATE_PIN);
				}
				if (_route == null) {
					UUID routeID = RwTextUtils.asUUID(savedInstanceState.getString(STATE_ROUTE));
					if (routeID != null) {
						_route = RwRoute.getRoute(routeID);
					}
				}
			}

			View view = activity.getLayoutInflater().inflate(R.layout.multi_view, null);			
			// The number of grid columns comes from the action count through `getGridSpanCount`.
			int itemCount = RwAppUtils.getGridSpanCount(_actions.items.size());
			_layoutManager = new GridLayoutManager(getActivity(), itemCount);
			_recycler = (RecyclerView) view.findViewById(R.id.recyclerView);
			_recycler.setLayoutManager(_layoutManager);

			imgAction = (ImageView) view.findViewById(R.id.imgAction);
			lblTitle = (TextView) view.findViewById(R.id.lblTitle);
			lblAddress = (TextView) view.findViewById(R.id.lblAddress);
			lblNW1 = (TextView) view.findViewById(R.id.lblNW1);
			lblNW2 = (TextView) view.findViewById(R.id.lblNW2);
			lblNE1 = (TextView) view.findViewById(R.id.lblNE1);
			lblNE2 = (TextView) view.findViewById(R.id.lblNE2);
			lblNote = (TextView) view.findViewById(R.id.lblNote);
			// Lets a long note scroll inside its label rather than stretch the dialog.
			lblNote.setMovementMethod(new ScrollingMovementMethod());
			lblVio = (TextView) view.findViewById(R.id.lblVio);

			btnDelete = (LinearLayout) view.findViewById(R.id.btnDelete);
			btnDelete.setOnClickListener(this);
			btnEdit = (LinearLayout) view.findViewById(R.id.btnEdit);
			btnEdit.setOnClickListener(this);
			btnCancel = (LinearLayout) view.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(this);

			// Labels default to empty text so nothing stale shows; `nw2` is never set below and
			// always stays empty.
			String title = "";
			String address = "";
			String nw1 = "";
			String nw2 = "";
			String ne1 = "";
			String ne2 = "";

			//set fields per status and type
			RwHistory hist = _pin.hist;
			title = hist._name;
			nw1 = RwTextUtils.formatDateTime(hist._startTime);
			
			if (_pin != null) {
				RwHistory pinHist = _pin.hist;
				if (pinHist != null) {
					//only want to show allow context for stop if stop is still valid
					if (_route != null) {
						if (pinHist._stopId != null) {
							RwEntity routeStop = _route.findStop(pinHist._stopId);
							if ((routeStop == null) || (routeStop._isDeleted == true)) {
								// Edits `_actions.items` itself before the adapter is created, so
								// `getItemCount` already sees the shorter list and no change
								// notification is needed.
								if (_actions.items.contains(RwActionType.StopView) == true) {
									_actions.items.remove(RwActionType.StopView);
								}						
							}
						}
					}
					
					if (pinHist._startTime != null) {
						// NE1 shows the start time as a relative span, while NW1 holds the
						// formatted absolute start time.
						ne1 = RwTextUtils.formatPrettyTimeSpan(pinHist._startTime);
					}
					Bitmap bmp = pinHist.getHistImage();
					if (bmp != null) {
						imgAction.setImageBitmap(bmp);
					}
					RwAppUtils.setNote(pinHist._note, lblNote);
					address = pinHist._address;
					// The address falls back from the history's own address to its stop's, then
					// its site's, and finally to an empty string.
					if (address == null) {
						RwStop stop = pinHist.getStop(); 
						if (stop != null) {
							address = stop._address;
						} else {
							RwSite site = pinHist.getSite();
							if (site != null) {
								address = site._address;
							} else {
								address = "";
							}
						}
					}
					address = RwAppUtils.getFlatAddress(address);
					int dist = pinHist._travelDist;
					// A distance of 0 is treated as unknown, and NE2 stays blank.
					if (dist != 0) {
						ne2 =  RwAppUtils.getDistText(dist);
					}
				}
			}			

			address = RwAppUtils.getFlatAddress(address);
			
			lblTitle.setText(title);
			lblAddress.setText(address);
			lblNW1.setText(nw1);
			lblNW2.setText(nw2);
			lblNE1.setText(ne1);
			lblNE2.setText(ne2);
			lblVio.setText("");

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// The dialog is built only when an action list with items exists; otherwise, or after
			// any exception, this method returns null.
			if (_actions != null) {
				if (_actions.items != null) {
					_adapter = new ActionAdapter();
					_recycler.setAdapter(_adapter);
					answer = builder.create();
					answer.setView(view);					
					Window window = answer.getWindow();
					// A transparent window background lets the inflated layout supply its own; 0.8
					// dims the activity behind it strongly, and a touch outside cancels through
					// `onCancel`.
					window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					answer.getWindow().setDimAmount(0.8f);
					answer.setCanceledOnTouchOutside(true);
				}
			}
		} catch (Exception ex) {
			RwLog.log(TAG, "onCreateDialog", ex, 0);
		}
		
		return answer;
	}

	@Override
	public void onDismiss(DialogInterface di) {
		// Exceptions from the framework's dismiss handling are ignored.
		try {
			super.onDismiss(di);
		} catch (Exception ex) {
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}

	/**
	 * Callbacks required by `RwOnCompleted`; both do nothing here.
	 */
	@Override
	public void onNegative() {
	}

	@Override
	public void onPositive() {
	}
	
	@Override
    public void onStart() {
		super.onStart();
	}
		
	@Override
    public void onStop() {
		super.onStop();
	}		
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// This fixed entry keeps the saved bundle non-empty even when all three fields are null.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		// picker
		if (_actions != null) {
			outState.putParcelable(STATE_ACTIONS, _actions);
		}
		// pin
		if (_pin != null) {		
			outState.putParcelable(STATE_PIN, _pin);
		}
		// route
		if (_route != null) {
			// Only the route's ID is saved; `onCreateDialog` resolves it back through
			// `RwRoute.getRoute`.
			outState.putString(STATE_ROUTE, _route._routeId.toString());
		}
		super.onSaveInstanceState(outState);
		
	}
	
	/**
	 * One grid cell. It keeps the item it was last bound to, so a click on a recycled view acts on
	 * its current item.
	 */
	private class ActionHolder extends SwappingHolder implements View.OnClickListener {

		RwActionItem _actItem;
		private final ImageView imgAction;
		private final TextView txtAction; 		

		public ActionHolder(View v) {
	        super(v);
	        v.setOnClickListener(this);
	        imgAction = (ImageView) v.findViewById(R.id.imgAction);
	        txtAction = (TextView) v.findViewById(R.id.txtAction);

		}
		
		public void bindRow(RwActionItem actItem) {
			_actItem = actItem;
			txtAction.setText(_actItem.displayText);
			imgAction.setImageResource(_actItem.imageId);
			_actItem.isSpotlight();
		}
		
		@Override
		public void onClick(View view) {
			// A click that arrives before any bind is ignored. Otherwise the dialog closes first,
			// then the action runs against the item's type and the dialog's pin.
			if (_actItem != null) {
				dismissSafe();
				RwActionItem.actionClick(getActivity(), _actItem.actType, _pin);
			}
		}
		
	}
		
	
    /**
     * Maps each position to an `RwActionType` in `_actions.items` and builds a fresh
     * `RwActionItem` for it on every bind.
     */
    private class ActionAdapter extends RecyclerView.Adapter<ActionHolder> {
		
        public ActionAdapter() {

        }
        @Override
        public int getItemCount() {
            return _actions.items.size();
        }
        @Override
        public void onBindViewHolder(ActionHolder holder, int position) {
        	RwActionType actType = _actions.items.get(position);
        	RwActionItem actItem = RwActionItem.getActionItem(actType, _pin);
        	holder.bindRow(actItem);
        }
        
        @Override
        public ActionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        	// Inflated without attaching, because the `RecyclerView` adds the cell itself.
        	View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.action_grid, parent, false);
            return new ActionHolder(v);
        }
        
    }

}
