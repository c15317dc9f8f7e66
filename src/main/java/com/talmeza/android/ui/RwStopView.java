/*
 * Shows a stop's details and a grid of actions for it in a dialog fragment, and reports back
 * through OnComplete when an action closes it. The static show builds the action list with
 * getActions, then hands the pin, the actions and the callback to a fresh fragment by setting its
 * fields directly. onCreateDialog inflates the layout, fills the header through bindStop and
 * attaches ActionAdapter, whose ActionHolder cells run the picked action. The pin and the action
 * list are parcelled in onSaveInstanceState and read back in onCreateDialog only when the fields
 * are still null. The edit, delete and cancel buttons are handled by the fragment's own onClick.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.talmeza.android.R;
import com.talmeza.android.arch.RwOnCompleted;
import com.talmeza.android.arch.multi.SwappingHolder;
import com.talmeza.android.data.RwActionItem;
import com.talmeza.android.data.RwActionList;
import com.talmeza.android.data.RwActionType;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwHistory;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.geo.RwGpsListener;

import java.util.List;

@Instrumented
public class RwStopView extends DialogFragment implements RwOnCompleted, View.OnClickListener {

	public Trace _nr_trace;
	static final String TAG = "RwStopView";

	private static final String STATE_ACTIONS = "actions";
	private static final String STATE_PIN = "pin";

	/**
	 * Receiver used by doCallback; only show sets it, so it stays null on an instance the system
	 * rebuilds from saved state.
	 */
	OnComplete _promise;
	public interface OnComplete {
		/**
		 * action is the last grid choice, or None if there was none; doCallback always passes true
		 * for hasChanged and 0 for cmdId.
		 */
		public void onComplete(RwActionType action, boolean hasChanged, int cmdId);
	}

	ActionAdapter _adapter;
	/**
	 * Ordered action types shown in the grid; ActionHolder rewrites it in place when the
	 * spotlighted navigate entry is tapped.
	 */
	RwActionList _actions;
	RwPin _pin;
	/**
	 * Last action tapped in the grid; it stays None when the dialog closes through the buttons
	 * with no grid tap before.
	 */
	RwActionType _selectedAction = RwActionType.None;

	GridLayoutManager _layoutManager;
	RecyclerView _recycler;

	private ImageView imgAction;

	LinearLayout btnEdit;
	LinearLayout btnDelete;
	LinearLayout btnCancel;

	private TextView lblTitle;
	private TextView lblAddress;

	private TextView lblNW1;
	private TextView lblNW2;
	private TextView lblNE1;
	private TextView lblNE2;
	private ImageView imgSvcLevel;

	private ImageView imgStar;

	private TextView lblVio;
	private ImageView imgVio;
	private TextView lblNote;

	private ProgressBar progress;

	/**
	 * One grid cell; a tap runs the bound action and decides whether the dialog closes first.
	 */
	private class ActionHolder extends SwappingHolder implements View.OnClickListener {
		RwActionItem _actItem;
		private final ImageView imgAction;
		private final TextView txtAction;
		private Boolean isSpotLight = false;

		public ActionHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);

			this.imgAction = (ImageView) itemView.findViewById(R.id.imgAction);
			this.txtAction = (TextView) itemView.findViewById(R.id.txtAction);
		}

		public void bindRow(RwActionItem item)
		{
			_actItem = item;

			this.txtAction.setText(_actItem.displayText);

			this.imgAction.setImageResource(_actItem.imageId);

			// Spotlighted items get the accent colour on their text, and on their icon through a
			// MULTIPLY filter.
			isSpotLight = _actItem.isSpotlight();
			if( isSpotLight ) {
				this.txtAction.setTextColor(getResources().getColor(R.color.colorAccent));
				this.imgAction.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
			}
		}

		@Override
		public void onClick(View v)
		{
			// A holder clicked before bindRow has no action to run.
			if( _actItem !=null ) {

				_selectedAction = _actItem.actType;

				switch( _selectedAction )
				{
					// Navigation closes the dialog only when the pin has a stop and route
					// notifications are on; otherwise it breaks out and the action runs below with
					// the picker still open.
					case StopNavigate:
                        RwPrefUtils.setIsSpotNavComplete( true );

						//Update Nav Notification Message
						if( _pin !=null && _pin.stop !=null && RwPrefUtils.getDisplayRouteNotify()) {
							// The notification text is refreshed before the dialog goes away and
							// the action starts.
							RwGpsListener.updateNotification( _pin.stop);
                        	dismissSafe();
							// use item actClick method from here
							RwActionItem.actionClick(getActivity(), _actItem.actType, _pin);
							doCallback();
							return;
						}
						break;

                    // Spotlighted navigation keeps the dialog open and swaps in the plain navigate
                    // entry and a spotlighted check-in.
                    case StopNavigateSpot:
                        RwPrefUtils.setIsSpotNavComplete( true );

						//Swap to the regular navigate and spotlighted check-in actions, then refresh the grid
						if(_actItem.actType == RwActionType.StopNavigateSpot && _actions!=null && _actions.items!=null && _actions.items.contains(RwActionType.StopCheckIn)){
							// remove drops the first matching entry and add appends, so a list
							// ending in StopCheckIn, StopNavigateSpot now ends in StopNavigate,
							// StopCheckInSpot; the new adapter redraws the grid in that order.
							_actions.items.remove( RwActionType.StopNavigateSpot );
							_actions.items.add( RwActionType.StopNavigate );
							_actions.items.remove( RwActionType.StopCheckIn );
							_actions.items.add( RwActionType.StopCheckInSpot );
							_adapter = new ActionAdapter();
							_recycler.setAdapter(_adapter);
						}
						break;
					case StopCheckIn:
					case StopCheckInSpot:
						// Both check-in variants mark the spotlight check as done, then close the
						// picker and run the action.
						RwPrefUtils.setIsSpotCheckComplete( true );
						dismissSafe();
						// use item actClick method from here
						RwActionItem.actionClick(getActivity(), _actItem.actType, _pin);
						doCallback();
						return;

					// Any other action closes the picker before it runs, then reports to the
					// callback.
					default:
						dismissSafe();
						// use item actClick method from here
						RwActionItem.actionClick(getActivity(), _actItem.actType, _pin);
						doCallback();
						return;
				}

				// navigation without dismissing the picker
				RwActionItem.actionClick(getActivity(), _actItem.actType, _pin);
			}
		}
	}

	/**
	 * Reads _actions and _pin at each bind, so _actions.items must be non-null before the first
	 * layout pass.
	 */
	private class ActionAdapter extends RecyclerView.Adapter<ActionHolder>
	{
		public ActionAdapter()
		{
		}

		@Override
		public int getItemCount()
		{
			return _actions.items.size();
		}

		@Override
		public void onBindViewHolder(ActionHolder holder, final int position)
		{
			// Each action type is expanded into its display item, with the pin as context.
			holder.bindRow(RwActionItem.getActionItem(_actions.items.get(position), _pin));
		}

		@Override
		public ActionHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			//LayoutInflater for a new instance of the row layout
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View itemView = inflater.inflate(R.layout.action_grid, parent, false);
			return new ActionHolder(itemView);
		}
	}

	/**
	 * Fills the header views from the stop; the views must already be looked up in onCreateDialog,
	 * and it is called with _pin.stop, which it also reads directly.
	 */
	private void bindStop(RwStop stop) {

		//get values
		String title = _pin.stop._name;
		String address = RwAppUtils.getFlatAddress(_pin.stop._address);
		// sa[0] is shown as the distance and sa[1] as the duration.
		String[] sa = _pin.stop.toStringDriveInfo();
		String distance = sa[0];
		String duration = sa[1];
		String ne1 = "";
		String ne2 = "";

		int scopeId;
		// The time range, the service time and the scope icon are shown only for an available pin.
		if (_pin.isAvail) {
			ne1 = stop.toStringTimeRange();
			ne2 = stop.toStringSvcTime();

			scopeId = RwAppUtils.getScopeImgId(stop.getEffSvcScope());
			// An image id of 0 means there is no icon for this scope, so the view is hidden.
			if (scopeId == 0) {
				this.imgSvcLevel.setVisibility(View.GONE);
			} else {
				this.imgSvcLevel.setVisibility(View.VISIBLE);
				this.imgSvcLevel.setImageResource(scopeId);
			}
		} else {
			// For an unavailable pin the violation count on the stop object itself is set to 4
			// before it is shown.
			stop._violations = 4;
		}

		// A completed stop with a check-in shows its check time in place of the time range.
		if (_pin.isComplete && stop.getLastCheckIn() != null){
			ne1 = stop.getLastCheckTimeText();
		}

		String violDesc = stop.toStringViolations();

		this.imgAction.setImageBitmap(_pin.getBmp());
		this.lblTitle.setText(title);
		this.lblAddress.setText(address);
		this.lblNW1.setText(distance);
		this.lblNW2.setText(duration);
		this.lblNE1.setText(ne1);
		this.lblNE2.setText(ne2);

		RwAppUtils.setStopVios(stop._violations, violDesc, lblVio, imgVio);
		RwAppUtils.setFaveIndicator(stop, imgStar, -1);

		// For a completed stop the history record's note is shown; if the record is missing, the
		// stop's own note is kept and the gap is logged.
		String note = stop._note;
		if (stop._isComplete) {

			RwHistory hist = RwHistory.getHistory(stop._histId);
			if (hist != null) {
				note = hist._note;
			} else {
				RwLog.log(TAG, "stop completed but hist missing: stopId: " + stop._stopId + " histId: " + stop._histId, 1);
			}
		}

		RwAppUtils.setNote(note, this.lblNote);
		RwAppUtils.setProgress(null, this.progress, null);
	}

	/**
	 * Builds the ordered action types for a pin; a pin with no stop gives an empty list. Example:
	 * an open middle stop with no site, not callable, no drops but some drop candidates,
	 * unscheduled, both flags false gives StopFavorite, RouteMarkFirst, RouteMarkFinal,
	 * StopDropStopAdd, SchedAdd, StopCheckIn, StopNavigate.
	 */
	static RwActionList getActions(RwRoute stopRoute, RwPin pin, Boolean isSpotNavMarked, Boolean isSpotCheckMarked) {

		RwActionList actions = new RwActionList();
		RwStop stop = pin.stop;
		if (stop != null) {
			RwSite site = null;
			if (stop._siteId != null) {
				site = RwSite.findSite(stop._siteId);
			}
			// A stop linked to a known site offers the site view, otherwise the favourite action.
			if (site == null) {
				actions.items.add(RwActionType.StopFavorite);
			} else {
				actions.items.add(RwActionType.SiteView);
			}

			if (!stop._isComplete) {

				// The call and text entries need a callable pin; the ETA entry also needs the ETA
				// preference.
				if (pin.isCallable()) {
					if (RwPrefUtils.getEtaIsEnabled()) {
						actions.items.add(RwActionType.StopGlympse);
					}

					actions.items.add(RwActionType.ActionCallPhone);
					actions.items.add(RwActionType.ActionSendText);
				}

				if (stopRoute != null) {

					boolean isFirstStop = stopRoute.isFirstStop(stop);
					boolean isFinalStop = stopRoute.isFinalStop(stop);
					boolean isEndPoint = false;

					// The first and final stops can only be unmarked, and they get no drop or
					// schedule entries.
					if (isFirstStop || isFinalStop) {
						isEndPoint = true;
					}
					if (isFirstStop) {
						actions.items.add(RwActionType.RouteUnMarkFirst);
					} else if (isFinalStop) {
						actions.items.add(RwActionType.RouteUnMarkFinal);
					} else {
						actions.items.add(RwActionType.RouteMarkFirst);
						actions.items.add(RwActionType.RouteMarkFinal);
					}

					if (!isEndPoint) {

						List<RwStop> drops = stop.getDrops();
						if (drops != null && drops.size() > 0) {
							// One remove entry is added per non-null drop, so two drops give two
							// entries.
							for (RwStop dropStop : drops) {
								if (dropStop != null) {
									actions.items.add(RwActionType.StopDropStopRemove);
								}
							}
						} else {
							// With no drops, an add entry appears only if the route reports
							// candidates for this stop.
							if (!isFinalStop) {
								List<RwStop> dropCandidates = stopRoute.getDropCandidates(stop._stopId);
								if (dropCandidates != null && dropCandidates.size() > 0) {
									actions.items.add(RwActionType.StopDropStopAdd);
								}
							}
						}
						if (stop.isScheduled()) {
							actions.items.add(RwActionType.SchedRemove);
						} else {
							actions.items.add(RwActionType.SchedAdd);
						}
					}
				}
			}

			// Restore replaces check-in once the stop is complete; navigate is added last in every
			// case.
			if (stop._isComplete) {
				actions.items.add(RwActionType.StopRestore);
			} else {
				actions.items.add(isSpotCheckMarked ? RwActionType.StopCheckInSpot : RwActionType.StopCheckIn);
			}

			actions.items.add(isSpotNavMarked ? RwActionType.StopNavigateSpot : RwActionType.StopNavigate);
		}

		return actions;
	}

	/**
	 * Returns the new fragment, or null when the activity is finishing or showing fails, in which
	 * case the error is logged. Any fragment under TAG goes through removeDialogFragment first,
	 * and the transaction is put on the back stack.
	 */
	public static RwStopView show(Activity activity, RwRoute stopRoute, RwPin pin, Boolean isNavSpot, Boolean isCheckSpot, OnComplete callback) {

		RwStopView frag = null;
		RwActionList actions = getActions(stopRoute, pin, isNavSpot, isCheckSpot);

		try {

			if (!activity.isFinishing()) {
				FragmentManager manager = activity.getFragmentManager();
				RwAppUtils.removeDialogFragment(manager, TAG);
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.addToBackStack(null);
				frag = new RwStopView();
				// The fields are set directly rather than through arguments, so after recreation
				// onCreateDialog depends on the saved bundle.
				frag._promise = callback;
				frag._pin = pin;
				frag._actions = actions;
				frag.show(transaction, TAG);
			}

		} catch (Exception e) {
			RwLog.log(TAG, "show", e, 1);
		}

		return frag;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Exceptions from the framework call are logged and swallowed.
		try {
			super.onActivityCreated(savedInstanceState);
		} catch (Exception e) {
			RwLog.log(TAG, "onActivityCreated", e, 1);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		RwActionItem.publishPinEvent(this.getActivity(), _pin, RwEventData.RwEventAction.ACTION_PICKER_DISMISSED);
		super.onCancel(dialog);
	}

	@Override
	public void onClick(View v) {

		Activity context = getActivity();

		// Each branch dismisses before acting, so the picker is gone when the stop is removed or
		// opened, then reports the last grid selection.
		if (v == btnDelete) {

			RwActionItem.publishPinEvent(context, _pin, RwEventData.RwEventAction.STOP_ACTION_PICKER_DELETE_CLICKED);

			dismissSafe();
			RwPin oldPin = _pin;
			oldPin.removeStop(getActivity());
			doCallback();

		}
		if (v == btnEdit) {

			RwActionItem.publishPinEvent(context, _pin, RwEventData.RwEventAction.STOP_ACTION_PICKER_EDIT_CLICKED);

			dismissSafe();
			_pin.openStop(context);
			doCallback();
		}
		if (v == btnCancel) {

			RwActionItem.publishPinEvent(context, _pin, RwEventData.RwEventAction.ACTION_PICKER_CLOSE_CLICKED);

			dismissSafe();
			doCallback();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Errors from the framework dismiss are ignored.
		try {
			super.onDismiss(dialog);
		} catch (Exception e) {

		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Activity context = getActivity();
		AlertDialog dlg = null;
		try {

			// Fields set by show take priority; saved values fill them only when they are null
			// after a rebuild.
			if (savedInstanceState != null) {
				if (_actions == null) {
					_actions = savedInstanceState.getParcelable(STATE_ACTIONS);
				}
				if (_pin == null) {
					_pin = savedInstanceState.getParcelable(STATE_PIN);
				}
			}

			LayoutInflater linf = context.getLayoutInflater();
			if (linf != null) {
				View mainView = linf.inflate(R.layout.multi_view, null);
				// The grid's column count comes from the number of listed actions.
				int spanCount = RwAppUtils.getGridSpanCount(_actions.items.size());
				_layoutManager = new GridLayoutManager(getActivity(), spanCount);

				_recycler = (RecyclerView) mainView.findViewById(R.id.recyclerView);
				_recycler.setLayoutManager(_layoutManager);

				imgAction = (ImageView) mainView.findViewById(R.id.imgAction);

				btnDelete = (LinearLayout) mainView.findViewById(R.id.btnDelete);
				btnDelete.setOnClickListener(this);
				btnEdit = (LinearLayout) mainView.findViewById(R.id.btnEdit);
				btnEdit.setOnClickListener(this);
				btnCancel = (LinearLayout) mainView.findViewById(R.id.btnCancel);
				btnCancel.setOnClickListener(this);

				lblTitle = (TextView) mainView.findViewById(R.id.lblTitle);

				lblAddress = (TextView) mainView.findViewById(R.id.lblAddress);
				lblAddress.setVisibility(View.VISIBLE);

				lblNW1 = (TextView) mainView.findViewById(R.id.lblNW1);
				lblNW2 = (TextView) mainView.findViewById(R.id.lblNW2);
				lblNE1 = (TextView) mainView.findViewById(R.id.lblNE1);
				lblNE2 = (TextView) mainView.findViewById(R.id.lblNE2);
				imgSvcLevel = (ImageView) mainView.findViewById(R.id.imgSvcLevel);

				lblVio = (TextView) mainView.findViewById(R.id.lblVio);
				lblNote = (TextView) mainView.findViewById(R.id.lblNote);
				lblNote.setMovementMethod(new ScrollingMovementMethod());

				imgStar = (ImageView) mainView.findViewById(R.id.imgStar);
				imgVio = (ImageView) mainView.findViewById(R.id.imgVio);
				progress = (ProgressBar) mainView.findViewById(R.id.progress);

				// bindStop needs every view looked up above, so it must come after the lookups.
				bindStop(_pin.stop);

				if (_actions != null && _actions.items != null) {
					_adapter = new ActionAdapter();
					_recycler.setAdapter(_adapter);
				} else {
					// With no action list there is no dialog, and null goes back to the framework.
					return null;
				}

				AlertDialog.Builder bldr = new AlertDialog.Builder(context);
				dlg = bldr.create();

				dlg.setView(mainView);

				Window window = dlg.getWindow();
				// The transparent window background lets the inflated layout draw its own frame;
				// content behind the dialog is dimmed by 0.8.
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				window.setDimAmount((float) 0.8);
				dlg.setCanceledOnTouchOutside(true);

			} else {
				RwLog.log(TAG, "onCreateDialog context.getLayoutInflater==null", 0);
			}

		} catch (Exception e) {

			// Any failure is logged, and dlg is returned as far as it was built, possibly null.
			RwLog.log(TAG, "onCreateDialog", e, 0);
		}
		return dlg;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The RwOnCompleted callbacks do nothing here.
	 */
	@Override
	public void onNegative() {
	}

	@Override
	public void onPositive() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// A fixed entry keeps the saved bundle non-empty even when there are no actions and no
		// pin.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		if (_actions != null) {
			outState.putParcelable(STATE_ACTIONS, _actions);
		}

		if (_pin != null) {
			outState.putParcelable(STATE_PIN, _pin);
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
	 * Any exception from dismiss, such as one raised after state is saved, is ignored.
	 */
	private void dismissSafe() {
		try {
			dismiss();
		} catch (Exception e) {

		}
	}

	/**
	 * Does nothing when no callback was set.
	 */
	private void doCallback() {

		if (_promise != null) {
			_promise.onComplete(_selectedAction, true, 0);
		}
	}
}
