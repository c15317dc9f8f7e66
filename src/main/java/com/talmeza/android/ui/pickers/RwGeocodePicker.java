/*
 * Shows a list of geocoding results in a single-choice dialog and reports the chosen one.
 * showResults builds the fragment, gives it the list and callback, and shows it. onCreateDialog
 * wraps the list in ResultAdapter inside an AlertDialog. The adapter and the OK button share
 * _selectedResult: a row writes it when it is drawn as the default or when it is tapped, and OK
 * passes it to the callback. Cancel passes false and null instead.
 */
package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwGeoResult;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.utils.RwAppUtils;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class RwGeocodePicker extends DialogFragment {

    /**
     * Used both as the fragment manager tag and as the log tag.
     */
    static final String TAG = "RwGeocodePicker";

    OnComplete      _callback;
    List<RwGeoResult> _resultList;

    /**
     * The result whose radio button shows as checked. ResultAdapter sets it and OK hands it to the
     * callback. It stays null until the adapter draws row 0.
     */
    RwGeoResult _selectedResult;
    AlertDialog _dialog;
    ResultAdapter _adapter;

    public interface OnComplete {
        void onComplete(boolean isSuccess, RwGeoResult item);
    }

    /**
     * Asks RwAppUtils to remove any dialog registered under TAG before adding this one. Exceptions
     * are logged and swallowed. The caller gets null if the failure comes before the fragment is
     * built, and an unshown fragment if it comes later.
     */
    public static RwGeocodePicker showResults(Activity activity, List<RwGeoResult> resultList, OnComplete callback) {
        RwGeocodePicker fragment = null;
        try {
            FragmentManager fragmentMgr = activity.getFragmentManager();
            RwAppUtils.removeDialogFragment(fragmentMgr, TAG);

            fragment = new RwGeocodePicker();
            fragment._resultList = resultList;
            fragment._callback = callback;
            fragment.show(fragmentMgr, TAG);
        } catch (Exception ex) {
            RwLog.log(TAG, "showResults", ex, 0);
        }
        return fragment;
    }

    public RwGeocodePicker() {
        // Empty constructor required for DialogFragment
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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rebuilt after a rotation without its caller's callback: it closes.
        if (savedInstanceState != null && _callback == null)
            return RwAppUtils.closeRebuiltPicker(this);
        AlertDialog.Builder builder;
        Context context;


        context = getActivity();

        // With a saved state the list is looked up in the bundle only when the field is still
        // empty (a picker rebuilt after a recreation has closed above).
        if (savedInstanceState != null && _resultList == null)
            _resultList = savedInstanceState.getParcelable("results");

        // With no list at all, the dialog still opens with an empty ListView. OK then reports a
        // null result, because getView never runs.
        if (_resultList == null)
        {
            _resultList = new ArrayList<>();
        }

        ListView listView = new ListView(context);
        // The adapter is given the same list object that ResultAdapter keeps in _items, so rows
        // read directly from _resultList.
        _adapter = new ResultAdapter(context, 0, _resultList);
        listView.setAdapter(_adapter);
        // The visible checks are set by ResultAdapter on its own radio buttons. The rows are plain
        // layouts.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        builder = new AlertDialog.Builder(context, R.style.RwAlertDialogTheme);
        builder.setTitle(RwApp.current.getString(R.string.geoSelectBestResult));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // OK reports success with whatever _selectedResult holds at that moment. That is
                // the first row unless another row was tapped.
                if (_callback != null)
                    _callback.onComplete(true, _selectedResult);
            }
        });
        builder.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (_callback != null)
                    _callback.onComplete(false, null);
            }
        });

        _dialog = builder.create();
        _dialog.setView(listView);
        // Tapping outside dismisses the dialog without pressing a button, so neither listener runs
        // and the callback gets no call.
        _dialog.setCanceledOnTouchOutside(true);
        return _dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        try {
            // Exceptions from the base dismissal are dropped without being logged.
            super.onDismiss(dialogInterface);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        final String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        final String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
        // A fixed string entry is written before the base call, so the saved bundle always holds
        // at least this one key.
        outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
        super.onSaveInstanceState(outState);
    }

    /**
     * Adds the fragment with a back-stack entry. commitAllowingStateLoss lets the commit go
     * through even after the activity has saved its state.
     */
    public void show(FragmentManager fragmentMgr, String tag) {
        FragmentTransaction transaction;

        transaction = fragmentMgr.beginTransaction();
        transaction.add(this, tag);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    private class ResultAdapter extends ArrayAdapter<RwGeoResult>
    {
        private List<RwGeoResult> _items;
        /**
         * Set once the default choice has been made. Without it, scrolling row 0 back into view
         * would reset the choice to the first result.
         */
        private boolean _isSelected = false;

        public ResultAdapter(Context context, int textViewResourceId, List<RwGeoResult> items)
        {
            super(context, textViewResourceId, items);
            _items = items;
            notifyDataSetChanged();
        }


        /**
         * Overwritten on every getView call and only meaningful during that call.
         */
        private ViewHolder _holder;
        /**
         * The radio button view that currently shows the check. Row views are recycled, so getView
         * clears this reference when that button is rebound to another result, and the click
         * handler uses it to uncheck the previous row.
         */
        private RadioButton mCurrentlyCheckedRB;


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            Activity context = getActivity();

            _holder = null;

            final RwGeoResult result = _items.get(position);

            if (v == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                v = inflater.inflate(R.layout.geocode_row, null);

                _holder = new ViewHolder();
                _holder.layout = (LinearLayout) v.findViewById(R.id.llGeoRow);
                // The holder is tagged on the inner layout as well as on the row. The click
                // listener is attached to the layout and reads the holder from the view it
                // receives.
                _holder.layout.setTag(_holder);
                _holder.radioBtn = (RadioButton) v.findViewById(R.id.optSelected);

                _holder.lblSubject = (TextView) v.findViewById(R.id.lblSubject);
                v.setTag(_holder);
            }
            else {
                _holder = (ViewHolder) v.getTag();
            }

            // The first time row 0 is drawn, its result becomes the default choice.
            if (_isSelected == false && position == 0) {
                _isSelected = true;
                _selectedResult = result;
            }

            // Results are compared by identity, so only the exact object stored in _selectedResult
            // shows as checked.
            _holder.radioBtn.setChecked(result == _selectedResult);
            if (result == _selectedResult)
                mCurrentlyCheckedRB = _holder.radioBtn;
            else if (mCurrentlyCheckedRB == _holder.radioBtn)
                mCurrentlyCheckedRB = null;

            // A new listener is set on each bind so that it captures the result now shown in this
            // recycled row.
            _holder.layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ViewHolder realHolder = (ViewHolder) v.getTag();

                    _isSelected = true;
                    _selectedResult = result;

                    // When no button is tracked, the tapped one is simply checked. When another
                    // button is tracked, it is unchecked first. Tapping the already checked row
                    // only rewrites _selectedResult.
                    if (mCurrentlyCheckedRB == null) {
                        mCurrentlyCheckedRB = realHolder.radioBtn;
                        mCurrentlyCheckedRB.setChecked(true);
                    }
                    else if(mCurrentlyCheckedRB != realHolder.radioBtn){
                        mCurrentlyCheckedRB.setChecked(false);
                        realHolder.radioBtn.setChecked(true);
                        mCurrentlyCheckedRB = realHolder.radioBtn;
                        mCurrentlyCheckedRB.setChecked(true);
                    }
                }

            });

            String subject;

            // A result with a name shows two lines, the name and then the address, joined by a
            // newline. A result without a name shows only its address.
            if (result.name == null)
                subject = result.address;
            else
                subject = result.name + "\n" + result.address;

            _holder.lblSubject.setText(subject);

            return v;
        }

        private class ViewHolder {
            LinearLayout layout;
            RadioButton radioBtn;

            TextView lblSubject;
        }
    }
}
