/*
 * Lets the user enter hashtags and set a join switch in a dialog, then hands both back through the
 * callback. show stores the initial values on a new fragment and shows it in a back-stack
 * transaction. onCreateDialog builds the view, and onResume fills the text field through
 * refreshUI. OK copies the field and switch into _tagString and _isJoin before calling back, so
 * the caller reads the result from the picker it receives. onSaveInstanceState keeps those two
 * values.
 */
package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.talmeza.android.R;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.utils.RwAppUtils;

@Instrumented
public class RwHashTagPicker extends DialogFragment {

    private static final String STATE_JOIN = "join";
    private static final String STATE_TAG = "tag";
    /**
     * True only while refreshUI writes the text field.
     */
    boolean isRefreshing = false;

    static final String TAG = "RwHashTagPicker";

    public interface OnComplete {
        public void onComplete(RwHashTagPicker dialog, boolean isConfirmed);
    }

    /**
     * These fields are the dialog's result: the caller reads them inside onComplete.
     */
    public boolean _isJoin = false;
    public String _tagString = "";
    OnComplete _callback;

    EditText txtTags;
    SwitchCompat optUnion;

    /**
     * Any dialog already registered under TAG is removed first. Exceptions are logged and
     * swallowed, so the return value may be null.
     */
    public static RwHashTagPicker show(Activity context, boolean isJoin, String tag, OnComplete callback)
    {
        RwHashTagPicker sortPicker = null;

        try
        {
            FragmentManager fragmentManager = context.getFragmentManager();
            RwAppUtils.removeDialogFragment(fragmentManager, TAG);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // DialogFragment.show with a transaction adds the fragment and commits this
            // transaction, so the back-stack entry covers the dialog.
            fragmentTransaction.addToBackStack(null);

            sortPicker = new RwHashTagPicker();
            sortPicker._callback = callback;
            sortPicker._isJoin = isJoin;
            sortPicker._tagString = tag;
            sortPicker.show( fragmentTransaction, TAG );
        }
        catch(Exception ex)
        {
            RwLog.log(TAG, "show",
                    ex, 0);
        }

        return sortPicker;
    }

    public RwHashTagPicker()
    {
        // Empty constructor required for DialogFragment
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try
        {
            super.onActivityCreated(savedInstanceState);
        }
        catch(Exception ex) {

            RwLog.log(TAG, "onActivityCreated",
                    ex, 1);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Rebuilt after a rotation without its caller's callback: it closes.
        if (savedInstanceState != null && _callback == null)
            return RwAppUtils.closeRebuiltPicker(this);
        AlertDialog.Builder builder;
        LayoutInflater inflater;

        Activity context = getActivity();

        // Saved values replace the ones passed to show: the last confirmed tags and switch
        // state.
        if( savedInstanceState != null )
        {
            _isJoin = savedInstanceState.getBoolean(STATE_JOIN, false);
            _tagString = savedInstanceState.getString(STATE_TAG, "");
        }

        builder = new AlertDialog.Builder(context, R.style.RwAlertDialogTheme);

        builder.setTitle(getString(R.string.txtHashTagFilter));
        inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.picker_hashtag, null);
        builder.setView(view);

        optUnion = (SwitchCompat) view.findViewById(R.id.optUnion);
        optUnion.setChecked(_isJoin);

        // The field is not filled here; refreshUI fills it on every resume.
        txtTags = (EditText) view.findViewById(R.id.txtTags);

        builder.setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
            // The field and switch are copied back only when a callback exists. Without one, OK
            // leaves the previous values untouched.
            if( _callback != null )
            {
                _tagString = txtTags.getText().toString();
                _isJoin = optUnion.isChecked();
                _callback.onComplete( RwHashTagPicker.this, true );
            }
        });

        builder.setNegativeButton(R.string.txtCancel, (DialogInterface dialog, int which) -> {
            if( _callback != null )
            {
                _callback.onComplete( RwHashTagPicker.this, false );
            }
        });

        return builder.create();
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
    public void onResume()
    {
        super.onResume();
        // This runs on every resume, so text typed but not confirmed before a pause is replaced
        // with the last confirmed _tagString.
        refreshUI( );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        final String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        final String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
        // A fixed string entry is written so the saved bundle always holds this key next to the
        // two state values.
        outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);

        outState.putBoolean(STATE_JOIN, _isJoin);
        outState.putString(STATE_TAG, _tagString);

        super.onSaveInstanceState(outState);
    }

    /**
     * Writes _tagString into the text field. It does nothing before the view exists, because
     * txtTags is null until onCreateDialog.
     */
    void refreshUI()
    {
        isRefreshing = true;

        if( txtTags != null )
            txtTags.setText( _tagString );

        isRefreshing = false;
    }
}
