/*
 * Shows a dialog with the details of a map pin's site and a grid of actions for that site. The
 * static show method drops any earlier instance under TAG, stores the pin, route, action list and
 * completion promise in fields, and commits the fragment. onCreateDialog then inflates the layout,
 * fills the labels from the pin's site and the app model's active route, and attaches
 * ActionAdapter, whose ActionHolder rows run the pin's actions. The delete, edit and cancel
 * buttons go through onClick, and each button or action path dismisses the dialog, after which
 * onDismiss reports completion to the promise. The pin, the actions and the route id survive
 * recreation through onSaveInstanceState and are read back in onCreateDialog.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.arch.multi.SwappingHolder;
import com.talmeza.android.data.RwActionItem;
import com.talmeza.android.data.RwActionList;
import com.talmeza.android.data.RwActionType;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.util.UUID;

// implementation of the site details dialog.
//
@Instrumented
public class RwSiteView extends DialogFragment implements RwOnCompleted, View.OnClickListener {
  static final String TAG = "RwSiteView";
  private static final String STATE_PIN = "pin";
  private static final String STATE_ROUTE = "route";
  private static final String STATE_ACTIONS = "actions";
  public Trace _nr_trace;
  /**
   * Completion callback, set only by show and never written to the bundle, so after the framework
   * recreates the fragment it is null and onDismiss reports nothing.
   */
  RwPromise _promise;
  /**
   * show sets these three fields before the dialog is built; onCreateDialog fills each one from
   * the saved bundle only when it is still null.
   */
  RwPin _pin;
  RwRoute _route;
  RwActionList _actions;
  GridLayoutManager _layoutManager;
  RecyclerView _recycler;
  ActionAdapter _adapter;
  private TextView lblTitle;
  private TextView lblAddress;
  private TextView lblNW1;
  private TextView lblNW2;
  private TextView lblNE1;
  private TextView lblNE2;
  private TextView lblNote;
  private TextView lblVio;
  private ImageView imgAction;
  private ImageView imgVio;
  private ImageView imgRoute;
  private ImageView imgSvcLevel;
  LinearLayout btnDelete;
  LinearLayout btnEdit;
  LinearLayout btnCancel;
  // dismiss, ignoring any errors
  private void dismissSafe() {
    try {
      // Any exception from dismiss is swallowed so the click handlers can still go on to run the
      // pin action after closing.
      this.dismiss();
    } catch(Exception ignored) {
    }
  }
  public RwSiteView() {
  }
  // display the site dialog.
  //
  public static RwSiteView show(Activity parent, RwPin pin, RwRoute route, RwActionList actions, RwPromise promise) {
    // Stays null when the activity is finishing or when any step throws, so callers must handle a
    // null result.
    RwSiteView f = null;
    try {
      if (!parent.isFinishing()) {
        FragmentManager fm = parent.getFragmentManager();
        // Remove any previous instance
        RwAppUtils.removeDialogFragment(fm, TAG);

        // Create a new instance and display dialog
        FragmentTransaction ft = fm.beginTransaction();
        // Putting the transaction on the back stack lets the back key pop the dialog.
        ft.addToBackStack(null);
        f = new RwSiteView();
        f._promise = promise;
        f._route = route;
        f._pin = pin;
        f._actions = actions;
        // Commits the transaction under TAG, which is the tag the next call to show removes.
        f.show(ft, TAG);
      }
    } catch(Exception ex) {
      RwLog.log(TAG, "show", ex, 1);
    }
    return f;
  }
  @Override
  public void onActivityCreated (Bundle savedInstanceState) {
    try {
      super.onActivityCreated(savedInstanceState);
    }
    catch (Exception ex) {
      RwLog.log(TAG, "onActivityCreated", ex, 1);
    }
  }
  @Override
  public void onCancel(DialogInterface dialog)
  {
      // Cancel comes from a tap outside the dialog or the back key; the event is published before
      // the base handling runs.
      EventPublicationService.publish(RwEventData.RwEventAction.ACTION_PICKER_DISMISSED);
    super.onCancel(dialog);
  }
  @Override
  public void onClick(View v) {
    Activity parent = this.getActivity();
    // Each branch compares the clicked view by identity with one of the three buttons wired up in
    // onCreateDialog.
    if (v == this.btnDelete) {
      // ** delete pin **
      RwActionItem.publishPinEvent(parent, _pin, RwEventData.RwEventAction.FAVORITE_ACTION_PICKER_DELETE_CLICKED);
      // The dialog closes before the access check, so the access-denied alert appears on its own.
      this.dismissSafe();
      // Deletion needs delete access for the Site edit type; without it an alert with a single Got
      // It button is shown instead.
      if (RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.Site))
        _pin.deleteSite(parent, null);
      else
      {
      // access denied
        String	str1 = RwApp.current.getString(R.string.txtAccessDenied);
        String	str2 = RwApp.current.getString(R.string.txtContactDispatcher);
        AlertDialog.Builder dlgAlert = RwApp.getSimpleDialogBuilder(getActivity(), str1, str2);
        dlgAlert.setNeutralButton(R.string.txtGotIt, null);
        dlgAlert.create();
        dlgAlert.show();
      }
    }
    if (v == this.btnEdit) {
      // ** edit pin **
      RwActionItem.publishPinEvent(parent, _pin, RwEventData.RwEventAction.FAVORITE_ACTION_PICKER_EDIT_CLICKED);
      this.dismissSafe();
      // Opens the site for editing once the dialog has closed.
      _pin.openSite(parent);
    }
    if (v == this.btnCancel) {
      // ** cancel **
      RwActionItem.publishPinEvent(parent, _pin, RwEventData.RwEventAction.ACTION_PICKER_CLOSE_CLICKED);
      this.dismissSafe();
    }
  }
  // build the dialog, restoring saved state after recreation
  //
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dlg = null;
    Activity parent = this.getActivity();
    try {
      // The fields are null here only when the framework rebuilt the fragment without going
      // through show.
      if (savedInstanceState != null) {
        if (_actions == null)
          _actions = savedInstanceState.getParcelable(STATE_ACTIONS);
        if (_pin == null)
          _pin = savedInstanceState.getParcelable(STATE_PIN);
        if (_route == null) {
          // The route is saved as its id string and looked up again through RwRoute.getRoute; if
          // the string does not parse to a UUID, _route stays null.
          UUID id = RwTextUtils.asUUID(savedInstanceState.getString(STATE_ROUTE));
          if (id != null)
            _route = RwRoute.getRoute(id);
        }
      }
      LayoutInflater layoutInflater = parent.getLayoutInflater();
      View myview = layoutInflater.inflate(R.layout.multi_view, null);
      // _actions and its items must be non-null at this point, because the grid span count comes
      // from the number of actions; an exception anywhere in this block is logged and the method
      // returns null.
      int spans = RwAppUtils.getGridSpanCount(_actions.items.size());
      _layoutManager = new GridLayoutManager(this.getActivity(), spans);
      _recycler = myview.findViewById(R.id.recyclerView);
      _recycler.setLayoutManager(_layoutManager);
      imgAction = myview.findViewById(R.id.imgAction);
      imgAction.setImageBitmap(this._pin.getBmp(false));
      lblTitle = myview.findViewById(R.id.lblTitle);
      lblAddress = myview.findViewById(R.id.lblAddress);
      lblAddress.setVisibility(View.VISIBLE);
      lblNW1 = myview.findViewById(R.id.lblNW1);
      lblNW2 = myview.findViewById(R.id.lblNW2);
      lblNE1 = myview.findViewById(R.id.lblNE1);
      lblNE2 = myview.findViewById(R.id.lblNE2);
      lblNote = myview.findViewById(R.id.lblNote);
      lblNote.setMovementMethod(new ScrollingMovementMethod());
      lblVio = myview.findViewById(R.id.lblVio);
      imgVio = myview.findViewById(R.id.imgVio);
      imgRoute = myview.findViewById(R.id.imgRoute);
      imgSvcLevel = myview.findViewById(R.id.imgSvcLevel);
      this.btnDelete = myview.findViewById(R.id.btnDelete);
      this.btnDelete.setOnClickListener(this);
      this.btnEdit = myview.findViewById(R.id.btnEdit);
      this.btnEdit.setOnClickListener(this);
      this.btnCancel = myview.findViewById(R.id.btnCancel);
      this.btnCancel.setOnClickListener(this);
      String name, address, note, check,
             dist, time, highlight;
      RwSite site = _pin.site;
      // The labels use the app model's active route, not the _route field passed to show.
      RwRoute route = RwApp.model.activeRoute;
//
      highlight = "";
      // When the site is unavailable on the active route, highlight gets the closed text, which
      // setViolations displays further down.
      if (route != null && !site.isAvailable(route))
        highlight = getString(R.string.stop_closed);
      // The route icon appears only when the active route targets this site.
      if (route != null && site != null && route.isTargeted(site))
        imgRoute.setVisibility(View.VISIBLE);
      else
        imgRoute.setVisibility(View.GONE);
      name = site._name;
      address = RwAppUtils.getFlatAddress(site._address);
      check = site.getCheckText();
      note = site._note;
      RwAppUtils.setNote(note, lblNote);
      // Distance is measured from the active route's start point and is left empty when there is
      // no active route.
      if (route != null)
        dist = RwAppUtils.getDistText(site, route.getStartPoint());
      else
        dist = "";
      lblTitle.setText(name);
      lblAddress.setText(address);
      lblNW1.setText(check);
      lblNW2.setText("");
      lblNE1.setText(dist);
      // The service time is shown only when isSvcTimeOverride accepts the site's value; otherwise
      // the label is blank.
      if (RwConstants.isSvcTimeOverride(site.getSvcTime())) {
        time = site.toStringSvcTime();
      }
      else {
        time = "";
      }
      lblNE2.setText(time);
      imgSvcLevel.setVisibility(View.GONE);
      // An image id of 0 means the scope has no icon, so the icon hidden above stays hidden.
      int imgId = RwAppUtils.getScopeImgId(site.getEffSvcScope());
      if (imgId != 0) {
        imgSvcLevel.setVisibility(View.VISIBLE);
        imgSvcLevel.setImageResource(imgId);
      }
      //
      // show violation information
      RwAppUtils.setViolations(highlight, lblVio, imgVio);
      RwAppUtils.setNote(note, lblNote);
      // The dialog is built only when the action list and its items exist; otherwise dlg stays
      // null and no dialog is returned.
      if (_actions != null && _actions.items != null) {
        _adapter = new ActionAdapter();
        _recycler.setAdapter(_adapter);
        // build the dialog
        AlertDialog dialog = new AlertDialog.Builder(parent).create();
        dialog.setView(myview);
        dlg = dialog;
        // A transparent window background lets the inflated layout supply its own look, while 0.8
        // dims the screen behind it.
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.getWindow().setDimAmount(0.8f);
        // A tap outside the dialog cancels it, which leads through onCancel.
        dlg.setCanceledOnTouchOutside(true);
      }
    } catch(Exception ex) {
      RwLog.log(TAG, "onCreateDialog", ex, 0);
    }
    return dlg;
  }
  //
  // dlg terminated send completed event.
  //
  @Override
  public void onDismiss(DialogInterface dialog) {
    try {
      super.onDismiss(dialog);
    } catch(Exception ignored) {
    }
    // Completion is always reported as (true, 0), whether the dialog closed through a button, an
    // action or a cancel.
    if (_promise != null)
      _promise.onComplete(true, 0);
  }
  @Override
  public void onResume() {
    super.onResume();
    Activity parent = this.getActivity();
    // The screen is recorded for tracking on every resume, including each return from another
    // screen.
    RwApp.current.trackScreen("RwSiteView", parent);
  }
  //
  // save state before losing for orientation change
  //
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Workaround for bug 19917
    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    // Only non-null fields are saved, and the route is stored as its id string, matching the
    // asUUID read in onCreateDialog.
    if (_actions != null) {
      outState.putParcelable(STATE_ACTIONS, _actions);
    }
    if (_pin != null) {
      outState.putParcelable(STATE_PIN, _pin);
    }
    if (_route != null) {
      outState.putString(STATE_ROUTE, _route._routeId.toString());
    }
    super.onSaveInstanceState(outState);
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
  public void onStart() {
    super.onStart();
  }
  @Override
  public void onStop() {
    super.onStop();
  }
  // the adapter
  //
  private class ActionAdapter
          extends RecyclerView.Adapter<ActionHolder> {

    public ActionAdapter() {
    }
    @Override
    public int getItemCount() {
      // The adapter is created only after onCreateDialog has checked that _actions.items is
      // non-null.
      return _actions.items.size();
    }
    @Override
    public void onBindViewHolder(ActionHolder actionHolder, int i) {
      // Each raw list entry is turned, together with the pin, into an RwActionItem that holds the
      // text, image and action type.
      actionHolder.bindRow(RwActionItem.getActionItem(_actions.items.get(i), _pin));
    }
    @Override
    public ActionHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      // attachToRoot is false because the RecyclerView adds the row itself.
      View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.action_grid, viewGroup, false);
      return new ActionHolder(view);
    }
  }
  //
  private class ActionHolder extends SwappingHolder implements View.OnClickListener {
    RwActionItem _actItem;
    private final TextView txtAction;
    private final ImageView imgAction;

    public ActionHolder(View itemView) {
      super(itemView);
      itemView.setOnClickListener(this);
      imgAction = itemView.findViewById(R.id.imgAction);
      txtAction = itemView.findViewById(R.id.txtAction);
    }
    public void bindRow(RwActionItem item) {
      // The item is kept so that onClick knows which action to run.
      this._actItem = item;
      txtAction.setText(item.displayText);
      imgAction.setImageResource(item.imageId);
    }
    @Override
    public void onClick(View view) {
      // Clicks before the first bind do nothing.
      if (_actItem != null) {
        RwSiteView.this.dismissSafe();
        // For StopFromSiteRemove, the pin's stop is set to the active route's stop for this site
        // so the action has a stop to remove; if the site is not targeted or no stop is found,
        // pin.stop is left as it was.
        if (_actItem.actType == RwActionType.StopFromSiteRemove) {
          RwSite site = _pin.site;
          RwRoute route = RwApp.model.activeRoute;
          if (route != null && site != null && route.isTargeted(site)) {
            RwStop stop = route.getStopForSite(site);
            if (stop != null)
              _pin.stop = stop;
          }
        }
        // The action runs with the fragment's activity after dismissSafe has already closed the
        // dialog.
        RwActionItem.actionClick(RwSiteView.this.getActivity(), _actItem.actType, _pin);
      }
    }
  }
}
