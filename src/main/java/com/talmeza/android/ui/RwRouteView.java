/*
 * Shows a route's details and a grid of actions in a dialog fragment, with delete, edit and close
 * buttons below the grid. show sends a route that is not yet accepted through
 * RwCommands.promptRouteAccept and opens the dialog only if its callback reports acceptance;
 * showAccepted then builds the fragment and sets the route and action list straight into its
 * fields. onCreateDialog restores those fields after recreation, binds the views and starts a
 * background load of the route's stops. refreshUI fills the labels both right away and again when
 * that load finishes. Tapping a grid action closes the dialog and hands the action type, with a
 * pin tied to the route, to RwActionItem.actionClick.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solviren.android.common.tracking.EventPublicationService;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.multi.SwappingHolder;
import com.talmeza.android.data.RwActionItem;
import com.talmeza.android.data.RwActionList;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class RwRouteView extends DialogFragment implements View.OnClickListener {
	RwActionList _actions;
	RwPin _pin;

	RwRoute _route;

	/**
	 * The prompt is hosted by RwHome._current, not by act; if the callback reports no acceptance,
	 * nothing is shown.
	 */
	public static void show(Activity act,RwRoute route,RwActionList actions) {
		if (!route.isAccepted()) {
			RwCommands.promptRouteAccept(RwHome._current,route,(accepted,doNotify)->{
			    if (accepted)
                    showAccepted(act,route,actions);
            });
		} else {
		    showAccepted(act,route,actions);
        }
	}

	/**
	 * Returns null when the activity is finishing or any step throws, and the exception is logged.
	 * Any fragment already under TAG is removed first, so only one of these dialogs is shown at a
	 * time.
	 */
	public static RwRouteView showAccepted(Activity act,RwRoute route,RwActionList actions) {
		RwRouteView dialog = null;

		try {
			if (!act.isFinishing()) {
				FragmentManager ft = act.getFragmentManager();
				RwAppUtils.removeDialogFragment(ft,TAG);

				// Create and show the dialog.
				FragmentTransaction transaction = ft.beginTransaction();
				transaction.addToBackStack(null);

				dialog = new RwRouteView();
				// These values go into fields, not fragment arguments, so after recreation they
				// come back only through onSaveInstanceState and the restore in onCreateDialog.
				dialog._route = route;
				dialog._actions = actions;
				dialog.show(transaction, TAG);
			}
		} catch (Exception ex) { 
			RwLog.log(TAG,"show",ex,1); 
		}
		
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);
		} catch (Exception ex) { RwLog.log(TAG,"onActivityCreated",ex,1); }
	}

	/**
	 * Any exception from dismiss is swallowed, so handlers may call this more than once; the
	 * delete branch does so on its granted path.
	 */
	private void dismissSafe() {
		try { dismiss(); } catch (Exception ex) {}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Also reached by a touch outside the dialog, since onCreateDialog enables cancel on
		// outside touch.
		EventPublicationService.publish(RwEventData.RwEventAction.ACTION_PICKER_DISMISSED);
		super.onCancel(dialog);
	}

	@Override
	public void onClick(View v) {
		Activity act = getActivity();

		// The header toast formats the two completion numbers into stop_x_of_y_complete, e.g. a
		// Point of (3, 8) fills in 3 and 8. No toast appears when y is 0.
		if (v == headerRow) {
			if (_route != null) {
				Point completionStats = _route.getCompletionStats();
				if (completionStats != null && completionStats.y > 0) {
					String toastMsg = String.format(Locale.getDefault(),
							RwApp.current.getString(R.string.stop_x_of_y_complete),
							completionStats.x, completionStats.y);
					Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_LONG).show();
				}
			}

		} else if (v == btnDelete) {
			RwActionItem.publishPinEvent(act,_pin,RwEventData.RwEventAction.ROUTE_ACTION_PICKER_DELETE_CLICKED);
			// With delete access, the dialog closes before the confirmation prompt opens. Without
			// it, an access-denied alert with one neutral button is shown instead.
			if (RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.Route)) {
				dismissSafe();
				_route.deleteWithConfirm(act,
										RwApp.current.getString(R.string.txtConfirmDelete),
										RwApp.current.getString(R.string.routeDeleteConfirm),false);
			} else {
				AlertDialog.Builder b = RwApp.getSimpleDialogBuilder(act,RwApp.current.getString(R.string.txtAccessDenied),RwApp.current.getString(R.string.txtContactDispatcher));
				b.setNeutralButton(R.string.txtGotIt, null);
				AlertDialog ad = b.create();
				ad.show();
			}
			// Runs on both paths, so with access granted this is a second dismiss.
			dismissSafe();
		} else if (v == btnEdit) {
			RwActionItem.publishPinEvent(act,_pin,RwEventData.RwEventAction.ROUTE_ACTION_PICKER_EDIT_CLICKED);
			// Dismisses first, then opens the route editor for the same route.
			dismissSafe();
			RwRouteEdit.show(act,_route);
		} else if (v == btnCancel) {
			RwActionItem.publishPinEvent(act,_pin,RwEventData.RwEventAction.ACTION_PICKER_CLOSE_CLICKED);
			dismissSafe();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = null;

		try {
			// Only fields that are still null are restored, so values set by showAccepted win. The
			// route is saved as its id string and found again through RwRoute.getRoute; if the
			// string does not parse to a UUID, _route stays null.
			if (savedInstanceState != null) {
				if (_actions == null) {
					_actions = savedInstanceState.getParcelable(STATE_ACTIONS);
				}
				if (_pin == null) {
					_pin = savedInstanceState.getParcelable(STATE_PIN);
				}
				if (_route == null) {
					UUID id = RwTextUtils.asUUID(savedInstanceState.getString(STATE_ROUTE));
					if (id != null) {
						_route = RwRoute.getRoute(id);
					}
				}
			}

			View view = getActivity().getLayoutInflater().inflate(R.layout.multi_view, null);
			// _actions must be set by now, because the grid's column count comes from the number
			// of action items.
			int spanCount = RwAppUtils.getGridSpanCount(_actions.items.size());

			_layoutManager = new GridLayoutManager(getActivity(), spanCount);
			_recycler = (RecyclerView) view.findViewById(R.id.recyclerView);
			_recycler.setLayoutManager(_layoutManager);

			headerRow = (RelativeLayout) view.findViewById(R.id.headerRow);
			headerRow.setOnClickListener(this);
			imgAction = (ImageView) view.findViewById(R.id.imgAction);
			lblTitle = (TextView) view.findViewById(R.id.lblTitle);
			lblAddress = (TextView) view.findViewById(R.id.lblAddress);
			lblAddress.setVisibility(View.GONE);
			lblNW1 = (TextView) view.findViewById(R.id.lblNW1);
			lblNW2 = (TextView) view.findViewById(R.id.lblNW2);
			lblNE1 = (TextView) view.findViewById(R.id.lblNE1);
			lblNE2 = (TextView) view.findViewById(R.id.lblNE2);
			lblNote = (TextView) view.findViewById(R.id.lblNote);
			lblNote.setMovementMethod(new ScrollingMovementMethod());
			lblVio = (TextView) view.findViewById(R.id.lblVio);
			imgVio = (ImageView) view.findViewById(R.id.imgVio);
			progress = (ProgressBar) view.findViewById(R.id.progress);
			progress.setProgressDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.stop_progress));
			lblProgress = (TextView) view.findViewById(R.id.lblProgress);

            btnDelete = (LinearLayout) view.findViewById(R.id.btnDelete);
			btnDelete.setOnClickListener(this);
            btnEdit = (LinearLayout) view.findViewById(R.id.btnEdit);
            btnEdit.setOnClickListener(this);
            btnCancel = (LinearLayout) view.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(this);

            // Load data in background
			RwLoadTask loadTask = new RwLoadTask();
			// Started before the dialog is built. Its onPostExecute calls refreshUI on the main
			// thread, and the views it writes to are already bound above.
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The dialog is built only when the activity and action items exist; otherwise this
			// method returns null.
			if (getActivity() != null && _actions != null && _actions.items != null) {
				_adapter = new ActionAdapter();
				_recycler.setAdapter(_adapter);

				dialog = builder.create();
				dialog.setView(view);

				// A color value of 0 gives a transparent window background, so only the inflated
				// layout shows, over a dim of 0.8.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				dialog.getWindow().setDimAmount(0.8f);
				dialog.setCanceledOnTouchOutside(true);
			}

			// Fills the labels with what is known now; stop-dependent values are filled again
			// after the background load.
			refreshUI();

		} catch (Exception ex) {
			RwLog.log(TAG,"onCreateDialog",ex,0);
		}

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		try {
			super.onDismiss(dialog);
		} catch (Exception ex) {}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

		if (_actions != null) {
			outState.putParcelable(STATE_ACTIONS,_actions);
		}
		if (_pin != null) {
			outState.putParcelable(STATE_PIN,_pin);
		}
		if (_route != null) {
			// Only the route id is stored, not the route itself; onCreateDialog looks it up again.
			outState.putString(STATE_ROUTE,_route._routeId.toString());
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Needs the views bound in onCreateDialog. When both _route and _pin are null, every label is
	 * set to an empty string.
	 */
	void refreshUI() {
		String driveTime = "";
		String distance = "";
		String delay = "";
		String startTime = "";
		String title = "";

		if (_route != null) {
			int drawableId = _route.getStartImageId();
			Resources res = RwApp.current.getResources();
			// The route's start image is decoded from a resource id into a bitmap on the calling
			// thread.
			Bitmap bitMap = BitmapFactory.decodeResource(res,drawableId);
			imgAction.setImageBitmap(bitMap);

			title = _route._name;
			distance = _route.getTotalDistString();
			driveTime = _route.getDriveTimeText();
			delay = _route.getTotalTimeString();
			startTime = _route.getStartTimeText();
			RwAppUtils.setProgress(_route.getCompletionStats(), progress, lblProgress);
			RwAppUtils.setViolations(_route.getVioShortText(), lblVio, imgVio);
			RwAppUtils.setNote(_route._note,lblNote);

		} else if (_pin != null) {
			// When there is no route but a pin is set, only the distance label gets text (the pin
			// snippet), and every other label is set to an empty string.
			distance = _pin.snippet;
		}

		// Show the title
		lblTitle.setText(title);
		// Corner mapping: NW1 gets distance, NW2 drive time, NE1 start time, and NE2 the total
		// time string held in delay.
		lblNW1.setText(distance);
		lblNW2.setText(driveTime);
		lblNE1.setText(startTime);
		lblNE2.setText(delay);
	}

	/**
	 * TAG is both the log tag and the fragment tag that showAccepted uses to replace an earlier
	 * instance; the other three are bundle keys.
	 */
	static final String TAG = "RwRouteView";
	private static final String STATE_ACTIONS = "actions";
	private static final String STATE_ROUTE = "route";
	private static final String STATE_PIN = "pin";

	RecyclerView _recycler;
	ActionAdapter _adapter;
	GridLayoutManager _layoutManager;

	private RelativeLayout headerRow;
	private ImageView imgAction;
	private TextView lblTitle;
	private TextView lblAddress;
	private TextView lblNW1;
	private TextView lblNW2;
	private TextView lblNE1;
	private TextView lblNE2;
	private TextView lblNote;
	private TextView lblVio;
	private ImageView imgVio;
	private ProgressBar progress;
	private TextView lblProgress;

	LinearLayout btnDelete;
	LinearLayout btnEdit;
	LinearLayout btnCancel;

	/**
	 * Loads the route's stops off the main thread and stores them on the shared _route object,
	 * then refreshes the UI on the main thread.
	 */
	private class RwLoadTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... params) {
			if (_route != null) {
				List<RwStop> stops = RwRoute.getStops(_route._routeId);
				_route._stops = stops;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			refreshUI();
		}
	}

	/**
	 * The whole grid cell is clickable, not only its icon or text.
	 */
	private class ActionHolder extends SwappingHolder implements View.OnClickListener {
		RwActionItem _actItem;

		private final ImageView imgAction;
		private final TextView txtAction;

		public ActionHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			imgAction = (ImageView) itemView.findViewById(R.id.imgAction);
			txtAction = (TextView) itemView.findViewById(R.id.txtAction);
		}

		public void bindRow(RwActionItem item) {
			_actItem = item;
			txtAction.setText(item.displayText);
			imgAction.setImageResource(item.imageId);
		}

		@Override
		public void onClick(View v) {
			// Taps are ignored until bindRow has set an item.
			if (_actItem != null) {
				dismissSafe();

				// A pin is built from the route when none was restored. Its route is reassigned
				// either way, so the action always gets the current route.
				if (_pin == null) {
					_pin = new RwPin(_route);
				}
				_pin.route = _route;
				RwActionItem.actionClick(getActivity(),_actItem.actType,_pin);
			}
		}
	}

	private class ActionAdapter extends RecyclerView.Adapter<ActionHolder>
	{
		public ActionAdapter() {
		}

		@Override
		public int getItemCount() {
			// Safe to call because the adapter is only attached when _actions.items is non-null.
			return _actions.items.size();
		}

		@Override
		public void onBindViewHolder(ActionHolder holder, int position) {
			// Each bind builds a display item from the raw list entry and the current pin, which
			// may still be null at this point.
			RwActionItem item = RwActionItem.getActionItem(_actions.items.get(position),_pin);
			holder.bindRow(item);
		}

		@Override
		public ActionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.action_grid, parent, false);
			return (new ActionHolder(v));
		}
	}
}
