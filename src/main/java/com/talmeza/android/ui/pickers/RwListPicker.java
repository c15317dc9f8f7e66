/*
 * Shows a titled single-choice list of RwListItem entries and reports the pick through a callback.
 * show hands the items, title and callback to a new fragment. onCreateDialog lists each item's
 * text through getModes. Row taps and the OK button both update idxSelected and itemSelected. The
 * callback receives the picker itself, so the caller reads the choice from those two fields.
 */
package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.talmeza.android.R;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.utils.RwAppUtils;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class RwListPicker extends DialogFragment {

    static final String TAG = "RwListPicker";

    public interface OnComplete {
        public void onComplete(RwListPicker dialog, boolean isConfirmed);
    }

    List<RwListItem> items;
    String title;
    /**
     * Starts at 0, so the first item is preselected and OK without any tap returns the first item.
     */
    public int idxSelected = 0;
    /**
     * Null until a row is tapped or OK is pressed.
     */
    public RwListItem itemSelected ;
    OnComplete _callback;

    /**
     * Any dialog registered under TAG is removed first. Exceptions are logged and swallowed, so
     * the caller may get null back.
     */
    public static RwListPicker show(Activity context, String title, List<RwListItem> items, OnComplete callback)
    {
        RwListPicker listPicker = null;

        try
        {
            FragmentManager fragmentManager = context.getFragmentManager();
            RwAppUtils.removeDialogFragment(fragmentManager, TAG);

            listPicker = new RwListPicker();
            listPicker._callback = callback;
            listPicker.items = items;
            listPicker.title = title;

            listPicker.show( fragmentManager, TAG );
        }
        catch(Exception ex)
        {
            RwLog.log(TAG, "show",
                    ex, 0);
        }

        return listPicker;
    }

    /**
     * Returns the item texts in list order, so the index the dialog reports is also an index into
     * items.
     */
    String[] getModes()
    {
        List<String> values = new ArrayList<>();

        for (RwListItem item: this.items)
            values.add(item.text);

        String[] valuesAsArray = values.toArray(new String[0]);
        return valuesAsArray;
    }

    public RwListPicker()
    {
        // Empty constructor required for DialogFragment
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Rebuilt after a rotation without its caller's callback: it closes.
        if (savedInstanceState != null && _callback == null)
            return RwAppUtils.closeRebuiltPicker(this);
        String[] modes = getModes();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RwAlertDialogTheme);

        builder.setTitle(title);

        builder.setSingleChoiceItems(modes, idxSelected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                idxSelected = which;
                itemSelected = items.get(idxSelected);
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read again here because the user may press OK without ever tapping a row.
                itemSelected = items.get(idxSelected);
                if( _callback != null )
                    _callback.onComplete( RwListPicker.this, true );
            }
        });
        builder.setNegativeButton(R.string.txtCancel, (DialogInterface dialog, int which) -> {
            if( _callback != null )
                _callback.onComplete( RwListPicker.this, false );
        });

        Dialog dialog = builder.create();
        // A tap outside leaves the dialog open, so the user closes it with one of the buttons.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        try {
            // Exceptions from the base dismissal are dropped without being logged.
            super.onDismiss(dialogInterface);
        }catch( Exception ex ) {

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        final String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        final String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
        // A fixed string entry is written so the saved bundle always holds at least this one key.
        outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void show(FragmentManager fragmentMgr, String tag)
    {
        // Adds the fragment with a back-stack entry. commitAllowingStateLoss lets the commit go
        // through even after the activity has saved its state.
        FragmentTransaction transaction = fragmentMgr.beginTransaction();
        transaction.add(this, tag);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }
}
