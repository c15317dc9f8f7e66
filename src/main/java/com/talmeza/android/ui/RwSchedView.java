/*
 * Shows a dialog for the schedule attached to a pin. It displays the schedule's name, time range
 * and a priority-based image, plus a grid of pin actions and delete, edit and cancel buttons.
 * `show` clears any existing instance through `RwAppUtils.removeDialogFragment`, then puts the
 * pin, route and action list directly on a new fragment. `onCreateDialog` restores those fields
 * from the bundle when they are null, fills the header, and wires the adapter.
 * `onSaveInstanceState` saves them again. Grid cells and buttons dismiss the dialog before acting.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import com.talmeza.android.arch.multi.SwappingHolder;
import com.talmeza.android.data.RwActionItem;
import com.talmeza.android.data.RwActionList;
import com.talmeza.android.data.RwActionType;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSchedule;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.util.UUID;

@Instrumented
public class RwSchedView extends DialogFragment implements View.OnClickListener {
	/**
	 * Used both as the show tag and as the key for removing a previous instance.
	 */
	static final String TAG = "RwSchedView";

	private static final String STATE_ROUTE = "route";
	private static final String STATE_PIN = "pin";
	private static final String STATE_ACTIONS = "actions";

	public Trace _nr_trace;

	/**
	 * Injected by `show` or restored in `onCreateDialog`; the adapter reads `_actions.items` and
	 * `_pin` on each bind.
	 */
	RwRoute	_route;
	RwPin 	_pin;
	RwActionList _actions;
	
	RecyclerView	_recycler;
	GridLayoutManager	_layoutManager;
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
	 * Ignores any exception from `dismiss` so click handlers always continue.
	 */
	private void dismissSafe() {
		try {
			this.dismiss();
		} catch (Exception ex) {
		}
	}

	public static RwSchedView show(Activity activity, RwPin pin, RwRoute route, RwActionList actions) {
		RwSchedView answer = null;
		try {
			FragmentManager fragmentManager = activity.getFragmentManager();
			// Any earlier dialog under this tag is removed first, so a repeat call replaces it
			// rather than stacking a second one.
			RwAppUtils.removeDialogFragment(fragmentManager, TAG);
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.addToBackStack(null);
			answer = new RwSchedView();
			answer._route = route;
			answer._pin = pin;
			answer._actions = actions;
			answer.show(ft, TAG);
			
		} catch (Exception ex) {
			// On failure the exception is logged and null is returned.
			RwLog.log(TAG, "show", ex, 0);
		}

		return answer;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);
		} catch (Exception ex) {
			RwLog.log(TAG, "onActivityCreated", ex, 1);
		}
		
	}
	
	@Override
	public void onCancel(DialogInterface di) {
		//record menu dismiss
		
		EventPublicationService.publish(RwEventData.RwEventAction.ACTION_PICKER_DISMISSED);
		// Reached only when the dialog is cancelled, not when a button dismisses it.
		super.onCancel(di);		
	}	
	
	@Override
	public void onClick(View view) {
		Activity parentActivity = getActivity();

		if (view == btnDelete) {
			//record menu action delete
			RwActionItem.publishPinEvent(parentActivity, _pin, RwEventData.RwEventAction.SCHEDULE_ACTION_PICKER_DELETE_CLICKED);
			dismissSafe();
			
			// The event and the dismiss happen before this check, so with no schedule the click
			// only closes the dialog.
			if (_pin.sched == null) {
				return;
			}
			
			// Deleting needs the shared-schedule delete right; the schedule then asks for
			// confirmation itself.
			if (RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.SharedSched) == true) {
				//delete
				_pin.sched.deleteWithConfirm(getActivity(), RwApp.current.getString(R.string.txtConfirmDelete), RwApp.current.getString(R.string.locActDeleteWarning), false);
			} else {
				// Rebinds every grid cell from `_actions.items` before the access-denied dialog
				// appears.
				_adapter.notifyDataSetChanged();
				AlertDialog.Builder builder = RwApp.getSimpleDialogBuilder(
						getActivity(), RwApp.current.getString(R.string.txtAccessDenied), 
						RwApp.current.getString(R.string.txtContactDispatcher));
				builder.setNeutralButton(R.string.txtGotIt, null);
				builder.create();
				builder.show();
			}
		}

		if (view == btnEdit) {
			//record menu action edit
			RwActionItem.publishPinEvent(parentActivity, _pin, RwEventData.RwEventAction.SCHEDULE_ACTION_PICKER_EDIT_CLICKED);
			dismissSafe();
			
			if (_pin.sched == null) {
				return;
			}
			
			// Opens the schedule editor on the pin's schedule after this dialog has closed.
			RwSchedEdit.editSked(getActivity(), _pin.sched);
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
			if (savedInstanceState != null) {
				// Only null fields are filled from the bundle, so values set by `show` win; the
				// route is looked up again from its stored ID.
				if (_actions == null) {
					_actions  = savedInstanceState.getParcelable(STATE_ACTIONS);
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
			// The column count is derived from the number of actions.
			int itemCount = RwAppUtils.getGridSpanCount(_actions.items.size());
			_layoutManager = new GridLayoutManager(getActivity(), itemCount);
			_recycler = (RecyclerView) view.findViewById(R.id.recyclerView);
			_recycler.setLayoutManager(_layoutManager);

			imgAction = (ImageView) view.findViewById(R.id.imgAction);
			lblTitle = (TextView) view.findViewById(R.id.lblTitle);
			lblAddress = (TextView) view.findViewById(R.id.lblAddress);
			// `GONE` hides the address label and frees its space; schedules show no address.
			lblAddress.setVisibility(View.GONE);
			lblNW1 = (TextView) view.findViewById(R.id.lblNW1);
			lblNW2 = (TextView) view.findViewById(R.id.lblNW2);
			lblNE1 = (TextView) view.findViewById(R.id.lblNE1);
			lblNE2 = (TextView) view.findViewById(R.id.lblNE2);
			lblNote = (TextView) view.findViewById(R.id.lblNote);
			lblVio = (TextView) view.findViewById(R.id.lblVio);

			btnDelete = (LinearLayout) view.findViewById(R.id.btnDelete);
			btnDelete.setOnClickListener(this);
			btnEdit = (LinearLayout) view.findViewById(R.id.btnEdit);
			btnEdit.setOnClickListener(this);
			btnCancel = (LinearLayout) view.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(this);

			//set fields per status and type
			Bitmap bmp = RwAppUtils.getSchedBmp(_pin.sched._priority);
			imgAction.setImageBitmap(bmp);
			
			RwSchedule sched = _pin.sched;
			String title = sched._name;			
			String timeRange = sched.toStringTimeRange();

			lblTitle.setText(title);
			// NW1 holds the time range; the other corner labels and the violation label are
			// cleared, and the note label is left as inflated.
			lblNW1.setText(timeRange);
			lblNW2.setText("");
			lblNE1.setText("");
			lblNE2.setText("");
			lblVio.setText("");

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// Without an action list and its items no dialog is created, and null is returned.
			if (_actions != null) {
				if (_actions.items != null) {
					_adapter = new ActionAdapter();
					_recycler.setAdapter(_adapter);
					answer = builder.create();
					answer.setView(view);					
					Window window = answer.getWindow();
					// The transparent background lets the layout draw its own frame; the window
					// behind is dimmed to 0.8, and a touch outside cancels the dialog.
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
		try {
			super.onDismiss(di);
		} catch (Exception ex) {
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Guarantees at least one entry in the saved bundle.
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
			// The route is stored as its ID string and resolved again on restore.
			outState.putString(STATE_ROUTE, _route._routeId.toString());
		}
		super.onSaveInstanceState(outState);
		
	}
	
	@Override
    public void onStart() {
		super.onStart();
	}
	
	@Override
    public void onStop() {
		super.onStop();
	}		
		
	/**
	 * A grid cell that remembers its bound action so clicks act on the current item.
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
		}
		
		@Override
		public void onClick(View view) {
			// Ignores clicks before binding; otherwise it closes the dialog, then runs the action
			// for this pin.
			if (_actItem != null) {
				dismissSafe();
				RwActionItem.actionClick(getActivity(), _actItem.actType, _pin);
			}
		}		
	}		
	
    /**
     * Converts each `RwActionType` position into an `RwActionItem` for `_pin` at bind time.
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
        	// Inflated without attaching to the parent; the `RecyclerView` handles that.
        	View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.action_grid, parent, false);
            return new ActionHolder(v);
        }
        
    }

}
