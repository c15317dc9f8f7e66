/*
 * Lets the user choose a navigation app from a fixed list of seven and stores the choice as a
 * preference. Each app is known by a string key, and the static helpers map between that key, its
 * list index, its label and its icon. getModes lists the labels in the same order as getKey's
 * indexes. show loads the stored key, onCreateDialog preselects its index, taps update _navApp,
 * and OK saves it through savePrefs before calling back.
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
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwPrefUtils;

@Instrumented
public class RwNavAppPicker extends DialogFragment {

    static final String TAG = "RwNavAppPicker";

    private static final String STATE_NAV_APP = "navApp";

    public interface OnComplete {
        public void onComplete(RwNavAppPicker dialog, boolean isConfirmed);
    }

    /**
     * The key of the app currently chosen in the dialog, as produced by getKey.
     */
    public String _navApp;
    public int idxSelected;
    OnComplete _callback;


    public static RwNavAppPicker show(Activity context, OnComplete callback)
    {
        RwNavAppPicker modePicker= null;

        try
        {
            FragmentManager fragmentManager = context.getFragmentManager();
            RwAppUtils.removeDialogFragment(fragmentManager, TAG);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.addToBackStack(null);

            modePicker = new RwNavAppPicker();
            modePicker._callback = callback;
            // Preloads the stored preference so the dialog opens on the current choice.
            modePicker._navApp = RwPrefUtils.getNavApp();

            modePicker.show( fragmentTransaction, TAG );
        }
        catch(Exception ex)
        {
            RwLog.log(TAG, "show",
                    ex, 0);
        }

        return modePicker;
    }

    /**
     * Indexes 0 to 6 give that row's key. Any other index gives "driving", which getIndex maps
     * back to 0.
     */
    public static String getKey(int index)
    {
        switch( index ) {
            case 0:
                return "gmaps";
            case 1:
                return "waze";
            case 2:
                return "here";
            case 3:
                return "sygic";
            case 4:
                return "navigon";
            case 5:
                return "yandex";
            case 6:
                return "generic";
            default:
                return "driving";
        }
    }

    /**
     * Resolves the label for a key through getTextId, using the application object instead of an
     * activity.
     */
    public static String getText(String navAppKey) {
        return RwApp.current.getText(getTextId(navAppKey)).toString();
    }

    /**
     * Each known key maps to its own label; any other key gets the driving travel-mode label.
     */
    public static int getTextId(String navAppKey) {
        switch( navAppKey) {
            case "gmaps":
                return R.string.array_navGoogle;
            case "waze":
                return R.string.array_navWaze;
            case "here":
                return R.string.array_navHere;
            case "sygic":
                return R.string.array_navSygic;
            case "navigon":
                return R.string.array_navNavigon;
            case "yandex":
                return R.string.array_navYandex;
            case "generic":
                return R.string.array_navOther;
            default:
                return R.string.array_travModeDriving;
        }
    }

    /**
     * gmaps and unknown keys give the driving image, waze gives the biking image, and every other
     * known key gives the walking image.
     */
    public static int getResId(String navAppKey) {
        switch( navAppKey ) {
            case "gmaps":
                return R.drawable.attrib_driving;
            case "waze":
                return R.drawable.attrib_biking;
            case "here":
                return R.drawable.attrib_walking;
            case "sygic":
                return R.drawable.attrib_walking;
            case "navigon":
                return R.drawable.attrib_walking;
            case "yandex":
                return R.drawable.attrib_walking;
            case "generic":
                return R.drawable.attrib_walking;
            default:
                return R.drawable.attrib_driving;
        }
    }

    /**
     * This is the inverse of getKey for the seven known keys: for example, "waze" gives 1 and
     * getKey(1) gives "waze". Any unknown key falls back to 0, the gmaps row.
     */
    public static int getIndex(String navAppKey) {
        switch( navAppKey ) {
            case "gmaps":
                return 0;
            case "waze":
                return 1;
            case "here":
                return 2;
            case "sygic":
                return 3;
            case "navigon":
                return 4;
            case "yandex":
                return 5;
            case "generic":
                return 6;
            default:
                return 0;
        }
    }

    /**
     * The order here must stay in step with getKey and getIndex, because the dialog reports
     * positions in this array.
     */
    String[] getModes()
    {
        String[] modes = new String[] {
                RwApp.current.getString( R.string.array_navGoogle ),
                RwApp.current.getString( R.string.array_navWaze ),
                RwApp.current.getString( R.string.array_navHere ),
                RwApp.current.getString( R.string.array_navSygic ),
                RwApp.current.getString( R.string.array_navNavigon ),
                RwApp.current.getString( R.string.array_navYandex ),
                RwApp.current.getString( R.string.array_navOther )
        };

         return modes;
    }

    public RwNavAppPicker()
    {
        // Empty constructor required for DialogFragment
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A rebuilt picker takes its key from the bundle and falls back to "gmaps" when the key is
        // absent. Its callback field is then null, which both button handlers allow for.
        if( savedInstanceState != null )
            _navApp = savedInstanceState.getString(STATE_NAV_APP, "gmaps");

        idxSelected = RwNavAppPicker.getIndex( _navApp );

        String[] modes = getModes();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RwAlertDialogTheme);

        builder.setTitle(R.string.setting_title_nav_app);

        builder.setSingleChoiceItems(modes, idxSelected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                idxSelected = which;
                // Each tap updates _navApp at once, but nothing is stored until OK.
                _navApp = RwNavAppPicker.getKey(which);
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The preference is saved before the callback runs, so it is already stored when
                // the caller reacts. It is saved even when there is no callback.
                savePrefs();
                if( _callback != null )
                    _callback.onComplete( RwNavAppPicker.this, true );
            }
        });
        builder.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( _callback != null )
                    _callback.onComplete( RwNavAppPicker.this, false );
            }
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
        outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
        // Keeps the key chosen but not yet confirmed, so a rebuilt dialog reopens on that same
        // row.
        outState.putString(STATE_NAV_APP, _navApp);

        super.onSaveInstanceState(outState);
    }

    /*-------------------------------------
     * Preferences
     *-------------------------------------*/
    void savePrefs()
    {
        // Writes the chosen key through RwPrefUtils. The read-back in show comes from the same
        // setting.
        RwPrefUtils.setNavApp( _navApp );
    }
}
