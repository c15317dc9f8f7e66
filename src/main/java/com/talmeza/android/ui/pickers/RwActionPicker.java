/*
 * Shows a dialog with a grid of bulk actions for the current multi-select mode and hands the
 * tapped action to a caller-supplied callback. The static show call sets the mode and callback,
 * builds the action list for that mode, and commits the fragment. onCreateDialog then inflates the
 * layout, sizes the grid from the list length, and attaches an adapter that reads that same list.
 * Each grid cell is an ActionHolder; tapping one dismisses the picker and then calls OnComplete
 * with the chosen item. The mode is the only value written to the saved bundle: it is stored by
 * ordinal and read back in onCreateDialog.
 */
package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwDivider;
import com.talmeza.android.arch.multi.SwappingHolder;
import com.talmeza.android.data.RwActionItem;
import com.talmeza.android.data.RwActionList;
import com.talmeza.android.data.RwActionType;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.utils.RwAppUtils;

@Instrumented
public class RwActionPicker extends DialogFragment implements View.OnClickListener {
    static final String TAG = "RwActionPicker";
    private static final String STATE_MODE = "mode";
    Button btnCancel;
    Toolbar toolbar;
    RwConstants.RwMultiModes mode;
    /**
     * Action types offered for the mode. It stays null in Normal mode, and the adapter reads it
     * without a check, so the adapter is created only once this is set.
     */
    RwActionList _actions = null;

    RecyclerView _recycler;
    GridLayoutManager _layoutManager;
    ActionAdapter _adapter;

    /**
     * The caller's callback; it is not written to the bundle, so a rebuilt fragment has it null.
     */
    OnComplete onComplete;

    /**
     * Receives the picker and the chosen item after the picker has been asked to dismiss.
     */
    public static interface OnComplete {
        void onComplete(RwActionPicker picker, RwActionItem action);
    }

    /**
     * Swallows any exception from dismiss(), so a Cancel press or a cell tap never throws out of a
     * click handler.
     */
    private void dismissSafe() {
        try {
            dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Maps the mode to its toolbar title; Normal mode falls to the default branch and yields an
     * empty title.
     */
    private String getTitle() {
        String s = "";
        switch (this.mode) {
            case MultiRoute:
                s = RwApp.current.getString(R.string.txtMultiRoute);
                break;
            case MultiStop:
                s = RwApp.current.getString(R.string.txtMultiStop);
                break;
            case MultiSite:
                s = RwApp.current.getString(R.string.txtMultiSite);
                break;
            case MultiSched:
                s = RwApp.current.getString(R.string.txtMultiSked);
                break;
            case MultiHist:
                s = RwApp.current.getString(R.string.txtMultiHist);
                break;
            default:
        }
        return s;
    }

    /**
     * Only a non-null bundle changes the mode; on a first show the mode set by show() stays.
     */
    private void setState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores by ordinal, so reordering RwMultiModes constants changes the mode a saved
            // state reads back.
            this.mode = RwConstants.RwMultiModes.values()[savedInstanceState.getInt(STATE_MODE)];
        }
    }

    /**
     * Builds the mode's action list in display order, and the grid shows items in the order added
     * here. For example, MultiStop gives six cells with MultiDelete first.
     */
    private void setupActions() {
        RwActionList a = new RwActionList();
        switch (this.mode) {
            case Normal:
                // no actions in normal mode, leave the list unset
                RwLog.log("RwActionPicker.setupActions", "mode == normal?", 1);
                return;
            case MultiRoute:
                a.items.add(RwActionType.MultiDelete);
                break;

            case MultiStop:
                a.items.add(RwActionType.MultiDelete);
                a.items.add(RwActionType.MultiStopsAddSked);
                a.items.add(RwActionType.MultiVisitTime);
                a.items.add(RwActionType.MultiColorize);
                a.items.add(RwActionType.MultiStopsCopy);
                a.items.add(RwActionType.MultiStopsMove);

                break;
            case MultiSite:
                a.items.add(RwActionType.MultiDelete);
                a.items.add(RwActionType.MultiVisitTime);
                a.items.add(RwActionType.MultiColorize);
                a.items.add(RwActionType.MultiAddStops);
                break;
            case MultiSched:
                a.items.add(RwActionType.MultiDelete);
                break;
            case MultiHist:
                a.items.add(RwActionType.MultiDelete);
                a.items.add(RwActionType.MultiColorize);
                break;
        }
        _actions = a;
    }


    /**
     * Returns the new fragment, or null if it could not be created. An exception while showing is
     * logged, and the fragment is still returned.
     */
    public static RwActionPicker show(Activity activity, RwConstants.RwMultiModes mode, OnComplete onComplete) {
        RwActionPicker fragment = null;
        try {
            FragmentManager fm = activity.getFragmentManager();
            // Passes the shared TAG so RwAppUtils can drop an earlier picker before this one is
            // added.
            RwAppUtils.removeDialogFragment(fm, TAG);
            FragmentTransaction ft = fm.beginTransaction();
            // The transaction goes on the back stack, so Back pops it; show(ft, TAG) below commits
            // it.
            ft.addToBackStack(null);

            fragment = new RwActionPicker();
            fragment.mode = mode;
            fragment.onComplete = onComplete;
            // Built before show() so onCreateDialog finds the list. After a restore the fields are
            // fresh, the callback with them, and onCreateDialog closes the picker.
            fragment.setupActions();
            fragment.show(ft, TAG);
        } catch (Exception e) {
            RwLog.log(TAG, "show", e, 0);
        }
        return fragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception e) {
            RwLog.log(TAG, "onActivityCreated", e, 1);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the Cancel button is wired to this listener, and it closes without calling
        // OnComplete.
        if (view.equals(btnCancel)) {
            dismissSafe();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // Rebuilt after a rotation without its caller's callback: it closes.
        if (bundle != null && onComplete == null)
            return RwAppUtils.closeRebuiltPicker(this);
        AlertDialog dialog = null;
        try {
            setState(bundle);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.picker_action, null);
            // Covers a fragment that reaches this point without a list built by show(), for
            // example after setState changed the mode.
            if (null == _actions) setupActions();
            // With no list, only a log entry is written and no dialog is built.
            if ((null == _actions) || (null == _actions.items)) {
                RwLog.log(TAG + ".onCreateDialog", "no actions, mode:" + mode, 1);
            } else {
                // set up the grid of actions
                int c = RwAppUtils.getGridSpanCount(_actions.items.size());
                _layoutManager = new GridLayoutManager(getActivity(), c);

                _recycler = (RecyclerView) view.findViewById(R.id.recyclerView);
                _recycler.setLayoutManager(_layoutManager);
                _recycler.addItemDecoration(new RwDivider(ContextCompat.getDrawable(getActivity(), R.drawable.divider)));

                toolbar = (Toolbar) view.findViewById(R.id.toolbar);
                String sTitle = getTitle();
                toolbar.setTitle(sTitle);

                btnCancel = (Button) view.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(this);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // The adapter is set only in this branch, where _actions.items is known to be
                // non-null, because getItemCount reads it unchecked.
                _adapter = new ActionAdapter();
                _recycler.setAdapter(_adapter);

                dialog = builder.create();
                dialog.setView(view);
        // A color of 0 is fully transparent, so only the inflated layout's own background shows;
        // 0.8 darkens most of the screen behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setDimAmount(0.8f);
                // Touching outside cancels the dialog without any OnComplete call.
                dialog.setCanceledOnTouchOutside(true);

            }
        } catch (Exception e) {
            RwLog.log(TAG, "onCreateDialog", e, 0);
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            super.onDismiss(dialog);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        // Saves the mode as its ordinal, the form setState reads back.
        outState.putInt(STATE_MODE, this.mode.ordinal());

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
     * One grid cell; it keeps the bound item so a tap knows which action to report.
     */
    private class ActionHolder extends SwappingHolder implements View.OnClickListener {
        private final ImageView imgAction;
        private final TextView txtAction;

        RwActionItem _actItem;

        public ActionHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            imgAction = (ImageView) itemView.findViewById(R.id.imgAction);
            txtAction = (TextView) itemView.findViewById(R.id.txtAction);
        }

        public void bindRow(RwActionItem actItem) {
            _actItem = actItem;
            txtAction.setText(actItem.displayText);
            imgAction.setImageResource(actItem.imageId);
        }

        @Override
        public void onClick(View view) {
            // Taps on a cell that has not been bound yet are ignored. The picker is dismissed
            // before the callback runs.
            if (null != _actItem) {
                dismissSafe();
                if (null != onComplete) {
                    onComplete.onComplete(RwActionPicker.this, _actItem);
                }
            }
        }
    }


    private class ActionAdapter extends RecyclerView.Adapter<ActionHolder> {

        public ActionAdapter() {
        }

        @Override
        public int getItemCount() {
            return _actions.items.size();
        }

        @Override
        public void onBindViewHolder(ActionHolder holder, int position) {
            // Converts the stored RwActionType at this position into a displayable item with text
            // and image on every bind; nothing is cached between binds.
            holder.bindRow(RwActionItem.getActionItem(_actions.items.get(position), null));
        }

        @Override
        public ActionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.action_grid, parent, false);
            return new ActionHolder(view);
        }
    }


}
