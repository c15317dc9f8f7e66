/*
 * Static UI helpers that take the application context from RwApp.current for strings, resources,
 * package queries and activity starts. They cover permission and install checks, distance and
 * availability text, and setters that change a view's visibility only when it differs from the
 * target. They also include fragment helpers used by pickers such as RwTextPicker: one removes a
 * prior dialog before a new one is shown, and one closes a picker rebuilt without its callback.
 * The highlight helpers lay a TapTargetView over a root layout and run a caller's click listener
 * before dismissing it.
 */
package com.talmeza.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.common.tracking.TrackingEvent;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.RwPlanner;

import java.util.Locale;

@Instrumented
public class RwAppUtils {
    static final String TAG = "RwAppUtils";

    /**
     * Opens the store listing only when isInstalled finds no package with that name; otherwise it
     * does nothing.
     */
    public static void checkInstall (String pkgName) {
        if (!isInstalled(pkgName)) {
            openPlayStore(pkgName);
        }
    }
    /**
     * Returns true only if the permission is already granted. Otherwise it returns false while a
     * request is either started or deferred behind an explanation dialog, and the outcome reaches
     * the activity's permission result callback under permReqCode. Any exception is logged and
     * also yields false.
     */
    public static boolean checkPermission(final Activity activity, final String permName, final int permReqCode, String reasonMsg) {
        boolean res = false;
        try {
            // When Android says a rationale should be shown, the request waits for OK in a themed
            // dialog, and a tracking event records which permission was explained. Otherwise the
            // request is made at once.
            if (ContextCompat.checkSelfPermission(activity, permName) == PackageManager.PERMISSION_GRANTED) {
                // we're good to go
                res = true;
            } else {
                // should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        permName)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RwAlertDialogTheme);
                    builder.setMessage(reasonMsg);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The request is made only from OK. Closing the explanation
                                    // any other way makes no request.
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{permName},
                                            permReqCode);
                                }
                            }
                    );
                    builder.create();
                    builder.show();
                    // Tracking
                    EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.PERMISSION_MESSAGE_SHOWN)
                            .data(RwEventData.RwEventParam.PERMISSION_REQUESTED, permName));
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{permName},
                            permReqCode);
                }
            }
        } catch(Exception e) {
            // res is still false here, so a failure reads as not granted.
            RwLog.log(TAG, "checkPermission: " + permName, e, 0);
        }
        return res;
    }

    /**
     * Wires the listener to the child with the given id and returns that child. The id must exist
     * under parent, because findViewById returns null when nothing matches.
     */
    public static View configureButton(View.OnClickListener listener, View parent, int id) {
        View btn = parent.findViewById(id);
        btn.setOnClickListener(listener);
        return btn;
    }
    /**
     * An empty string means the site is available for the route. Otherwise the closed-stop label
     * is returned.
     */
    public static String getAvailText (RwSite site, RwRoute route) {
        if (!site.isAvailable(route)) {
            return RwApp.current.getString(R.string.stop_closed);
        } else {
            return "";
        }
    }
    /**
     * A null location gives an empty string rather than a distance.
     */
    public static String getDistText(final RwSite site, Location location) {
        String res = "";
        if (location != null) {
            // The cast truncates toward zero, so 1234.9 m is formatted as 1234 m.
            int meters = (int)site.getDistMeters(location);
            res = getDistText(meters);
        }
        return res;
    }
    /**
     * Converts meters to kilometers and then, for any unit other than Kilometers, to miles.
     * Example: 1609 m gives 1.609 km, and 1.609 × 0.621371 ≈ 1.0 mi. Number formatting is left to
     * RwTextUtils.formatDist.
     */
    public static String getDistText(int meters) {
        String res = "";
        RwConstants.RwDistUnits unit = RwPrefUtils.getDistUnit();
        // The cast to double keeps the fraction: 1609 / 1000 is 1.609 here, where integer division
        // would give 1.
        double rawDist = (double)meters/1000;
        if (unit != RwConstants.RwDistUnits.Kilometers) {
            rawDist = rawDist * .621371;
        }
        // The label follows the same test as the conversion, so every non-Kilometers unit is
        // labelled as miles.
        String units = (unit == RwConstants.RwDistUnits.Kilometers)
                ? RwApp.current.getString(R.string.settingUOM_KM)
                : RwApp.current.getString(R.string.settingUOM_MI);
        res = String.format(Locale.getDefault(), "%s %s", RwTextUtils.formatDist(rawDist), units);
        return res;
    }
    /**
     * Each LF and each CR becomes one space, so a CRLF pair turns into two spaces: "a\r\nb"
     * becomes "a  b". Null is returned unchanged.
     */
    public static String getFlatAddress(String address) {
        if (address != null) {
            address = address.replaceAll("\\n", " ").replaceAll("\\r", " ");
        }
        return address;
    }
    /**
     * Maps layout ids to column counts: 1 gives 1, 2 gives 2, 4, 7, 8, 10, 11 and 12 give 4, and
     * every other id gives the default of 3.
     */
    public static int getGridSpanCount(int layoutId) {
        int nres = 3;
        switch(layoutId) {
            case 1:
                nres = 1;
                break;
            case 2:
                nres = 2;
                break;
            case 4:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
                nres = 4;
                break;
        }
        return nres;
    }
    /**
     * Returns 0 for any scope other than Site and Stop. A null scope throws NullPointerException
     * in the switch.
     */
    public static int getScopeImgId(RwConstants.RwDataScopes scope) {
        int imgId = 0;
        switch(scope) {
            case Site:
                imgId = R.drawable.star_site;
                break;
            case Stop:
                imgId = R.drawable.ic_action_location;
                break;
        }
        return imgId;
    }
    /**
     * Builds a tinted copy of the time_span drawable whose color RwImgUtils.getColor picks from
     * minutesInFuture.
     */
    public static Bitmap getSchedBmp(double minutesInFuture) {
        Resources res = RwApp.current.getResources();
        // Decoded resource bitmaps are immutable, and a Canvas needs a mutable bitmap, hence the
        // mutable ARGB_8888 copy.
        Bitmap bitmap = BitmapFactoryInstrumentation.decodeResource(res, R.drawable.time_span).copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        int color = RwImgUtils.getColor(minutesInFuture);
        // LightingColorFilter multiplies each pixel's RGB by the given color, which tints the
        // image toward it.
        ColorFilter filter = new LightingColorFilter(color, 1);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return bitmap;
    }
    /**
     * Gives the dialog's negative and positive buttons the accent text color and a transparent background.
     * @param dlg
     */
    public static void hackStyleAlertDialog(android.app.AlertDialog dlg) {
        // getButton returns null until the dialog's buttons exist, so call this only after the
        // dialog has been shown.
        Button btnCancel = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        btnCancel.setTextColor(RwApp.current.getResources().getColor(R.color.colorAccent));
        btnCancel.setBackgroundColor(RwApp.current.getResources().getColor(R.color.transparent_background));
        Button btnOK = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        btnOK.setTextColor(RwApp.current.getResources().getColor(R.color.colorAccent));
        btnOK.setBackgroundColor(RwApp.current.getResources().getColor(R.color.transparent_background));
    }
    /**
     * Checks the permission against the application context without requesting it. An exception is
     * logged and reported as not granted.
     */
    public static boolean hasPermission(String permName) {
        boolean res = false;
        try {
            if (ContextCompat.checkSelfPermission(RwApp.current, permName) == PackageManager.PERMISSION_GRANTED) {
                // we're good to go
                res = true;
            }
        } catch(Exception e) {
            RwLog.log(TAG, "hasPermission: " + permName, e, 0);
        }
        return res;
    }
    /**
     * getPackageInfo throws NameNotFoundException for an unknown package name, and that exception
     * is the only path to false.
     */
    public static boolean isInstalled(String uri) {
        PackageManager pm = RwApp.current.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }
    /**
     * Failures such as no app handling market: URIs are swallowed, so the call may silently do
     * nothing.
     */
    public static void openPlayStore(String pkgName) {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + pkgName));
            // Android requires this flag when startActivity is called from a context that is not
            // an Activity.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            RwApp.current.startActivity(marketIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Helper method to remove an existing dialog fragment
     */
    public static void removeDialogFragment(FragmentManager fm, String dialogTag) {
        // A null manager makes this a no-op.
        if (fm != null) {
            // Remove any prior instance of the dialog
            Fragment prior = fm.findFragmentByTag(dialogTag);
            // Fragments under the tag that are not DialogFragments are left in place.
            if (prior != null && prior instanceof DialogFragment) {
                try {
                    ((DialogFragment)prior).dismissAllowingStateLoss();
                    // Dismissing and then removing in a separate transaction takes the old
                    // fragment out even if dismissal alone leaves it attached. Both steps allow
                    // state loss, so they also run after the host's state has been saved.
                    FragmentTransaction ft2 = fm.beginTransaction();
                    ft2.remove(prior);
                    ft2.commitAllowingStateLoss();
                } catch(IllegalStateException e) {
                    RwLog.log(TAG, "Exception removing dialog " + e.getLocalizedMessage(), 1);
                }
            }
        }
    }

    /**
     * For a picker rebuilt with its screen (a rotation): its caller's callback, which no saved
     * state can hold, is gone, so it closes instead of offering choices that reach no one.
     * onCreateDialog returns what this returns: no dialog, as none is shown.
     */
    public static Dialog closeRebuiltPicker(DialogFragment picker) {
        // showsDialog is turned off first so the fragment behaves as a plain fragment and never
        // uses the null dialog returned below.
        picker.setShowsDialog(false);
        picker.dismiss();
        return null;
    }
    /**
     * currentColor is the tint the caller believes is applied. The filter is set only when the new
     * color differs, to skip redundant work. A null stop, a stop without _siteId, or one whose
     * getSite returns null hides the indicator.
     */
    public static void setFaveIndicator(RwStop stop, ImageView ind, int currentColor) {
        int visibility = View.VISIBLE;
        int color = 0;
        if (stop == null) {
            visibility = View.GONE;
        } else {
            RwSite site = null;
            // The site found is stored on stop.site before its base color is used.
            if (stop._siteId != null && (site = stop.getSite()) != null) {
                stop.site = site;
                color = site.getBaseColor();
            } else {
                visibility = View.GONE;
            }
            // Visibility is written only on change, here and in the branches below, avoiding
            // needless layout requests.
            if (ind.getVisibility() != visibility)  {
                ind.setVisibility(visibility);;
            }
        }
        if (visibility == View.VISIBLE) {
            if (currentColor != color) {
                // MULTIPLY tints the image by the site's base color.
                ind.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
        } else {
            if (ind.getVisibility() != View.GONE)  {
                ind.setVisibility(View.GONE);;
            }
        }
    }
    /**
     * A null view is ignored. A null or empty message hides the note, and any other message shows
     * it and sets its text. A view left INVISIBLE is changed by neither branch.
     */
    public static void setNote (String msg, TextView tvNote) {
        if (tvNote != null) {
            if (msg == null || msg.length() <= 0) {
                if (tvNote.getVisibility() == View.VISIBLE) {
                    tvNote.setVisibility(View.GONE);
                }
            } else {
                if (tvNote.getVisibility() == View.GONE) {
                    tvNote.setVisibility(View.VISIBLE);
                }
                tvNote.setText(msg);
            }
        }
    }
    /**
     * prog holds x of y done. The bar gets the truncated percentage, for example 3 of 8 gives
     * 37.5, set as 37. A y of 0 or less hides both views, which also avoids dividing by zero.
     */
    public static void setProgress(Point prog, ProgressBar pbar, TextView tvProg) {
        if (prog != null) {
            // Copying to float makes x / y a fractional division; with ints, 3 / 8 would be 0.
            float x = prog.x;
            float y = prog.y;
            if (y > 0) {
                tvProg.setVisibility(View.VISIBLE);
                tvProg.setText(String.format(Locale.getDefault(),
                        RwApp.current.getString(R.string.stop_x_of_y_complete
                        ), prog.x, prog.y));
                pbar.setVisibility(View.VISIBLE);
                pbar.setProgress((int) ((x / y) * 100));
            } else {
                tvProg.setVisibility(View.GONE);
                pbar.setVisibility(View.GONE);
            }
        } else {
            // Null views are checked only in this branch; when prog is non-null, both views must
            // be non-null.
            if (pbar != null && pbar.getVisibility() != View.GONE) {
                pbar.setVisibility(View.GONE);
            }
            if (tvProg != null && tvProg.getVisibility() != View.GONE) {
                tvProg.setVisibility(View.GONE);
            }
        }
    }
    /**
     * A count of 0 hides the label and icon, 1 shows a light blue label without an icon, and any
     * other value, negatives included, shows a light red label with the icon.
     */
    public static void setStopVios(int vioCount, String message, TextView label, ImageView icon) {
        if (vioCount == 0) {
            if (label.getVisibility() != View.GONE) {
                label.setVisibility(View.GONE);
            }
            if (icon.getVisibility() != View.GONE) {
                icon.setVisibility(View.GONE);
            }
        } else {
            label.setText(message);
            if (label.getVisibility() != View.VISIBLE) {
                label.setVisibility(View.VISIBLE);
            }
            if (vioCount == 1) { // info
                label.setTextColor(RwApp.current.getResources().getColor(R.color.lightBlue));
                if (icon.getVisibility() != View.GONE) {
                    icon.setVisibility(View.GONE);
                }
            } else { // warn, error etc.
                label.setTextColor(RwApp.current.getResources().getColor(R.color.lightRed));
                if (icon.getVisibility() != View.VISIBLE) {
                    icon.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * A null or empty message hides the label and icon. Any other message shows both with the
     * message as the label text.
     */
    public static void setViolations (String message, TextView tvLabel, ImageView ivAlert) {
        if (TextUtils.isEmpty(message)) {
            if (tvLabel.getVisibility() != View.GONE) {
                tvLabel.setVisibility(View.GONE);
            }
            if (ivAlert.getVisibility() != View.GONE) {
                ivAlert.setVisibility(View.GONE);
            }
        } else {
            tvLabel.setText(message);
            if (tvLabel.getVisibility() != View.VISIBLE) {
                tvLabel.setVisibility(View.VISIBLE);
            }
            if (ivAlert.getVisibility() != View.VISIBLE) {
                ivAlert.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Shows a themed alert with a title, a message and one OK button that only closes it.
     */
    public static void showHilightAlert (Activity activity, View targetView, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RwAlertDialogTheme);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButton(android.R.string.ok, null);
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(true);
        builder.show();
    }
    /**
     * Highlights an arbitrary screen rectangle. The target is transparent and drawn with the given
     * icon, so the content underneath shows through. Any exception is logged with the bounds,
     * title and description, and no highlight is shown.
     */
    public static void showHilightForBounds(final Activity activity,
                                            final ViewGroup rootLayout,
                                            Rect hilightBounds,
                                            Drawable icon,
                                            final String title,
                                            final String description,
                                            final View.OnClickListener onClick) {
        try {
            TapTarget tapTarget =
                    TapTarget.forBounds(hilightBounds, title, description)
                            // All options below are optional
                            .outerCircleColor(R.color.colorPrimary)      // Specify a color for the outer circle
                            .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                            .targetCircleColor(R.color.colorPrimaryDark)   // Specify a color for the target circle
                            .titleTextSize(24)                  // Specify the size (in sp) of the title text
                            .titleTextColor(R.color.white)      // Specify the color of the title text
                            .descriptionTextSize(14)            // Specify the size (in sp) of the description text
                            .descriptionTextColor(R.color.grayC)  // Specify the color of the description text
                            .descriptionTextAlpha(1)            // Specify the alpha of the description text
                            .textTypeface(Typeface.SANS_SERIF)                  // Specify a typeface for the text
                            .dimColor(R.color.black)            // If set, will dim behind the view with 30% opacity of the given color
                            .drawShadow(true)                   // Whether to draw a drop shadow or not
                            .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                            .tintTarget(false)                  // Whether to tint the target view's color
                            .transparentTarget(true)           // Specify whether the target is transparent (displays the content underneath)
                            .icon(icon)                   // Specify a custom drawable to draw as the target
                            .targetRadius(48);                  // Specify the target radius (in dp)

            // The overlay fills rootLayout so it can dim and catch taps across the whole layout.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // Only a tap on the target itself is handled here. With cancelable set, a tap outside
            // the outer circle dismisses the view without calling onClick.
            TapTargetView ttView = new TapTargetView(activity, rootLayout, null, tapTarget, new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    if (onClick != null) {
                        onClick.onClick(view);
                    }
                    // Dismissal follows the callback, so onClick still runs while the overlay is
                    // attached.
                    view.dismiss(true);
                }
            });
            rootLayout.addView(ttView, params);
        } catch (Exception e) {
            String msg = "bounds:" + (hilightBounds == null ? "null" : hilightBounds.toShortString()) + ", title:" + title + ", desc:" + description;
            RwLog.log(TAG + ".showHilightForBounds", "unhandled: " + msg + "\n\n" + e.toString(), 0);
        }
    }
    /**
     * Highlights a planner pin using its stored bounds and icon. stopInfo must be non-null,
     * because its fields are read before showHilightForBounds enters its try block.
     */
    public static void showHilightOnPin(final Activity activity,
                                        final ViewGroup rootLayout,
                                        RwPlanner.RwStopInfo stopInfo,
                                        final String title,
                                        final String description,
                                        final View.OnClickListener onClick) {
        showHilightForBounds(activity, rootLayout, stopInfo.bounds, stopInfo.icon,
                title, description, onClick);
    }
    /**
     * Same overlay as showHilightForBounds, but anchored to a view's position with an opaque
     * target and no custom icon.
     */
    public static void showHilightTapTarget(final Activity activity,
                                            final ViewGroup rootLayout,
                                            final View targetView,
                                            final String title,
                                            final String description,
                                            final View.OnClickListener onClick) {
        try {
            TapTarget tapTarget =
                    TapTarget.forView(targetView, title, description)
                            // All options below are optional
                            .outerCircleColor(R.color.colorPrimary)      // Specify a color for the outer circle
                            .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                            .targetCircleColor(R.color.colorPrimaryDark)   // Specify a color for the target circle
                            .titleTextSize(24)                  // Specify the size (in sp) of the title text
                            .titleTextColor(R.color.white)      // Specify the color of the title text
                            .descriptionTextSize(14)            // Specify the size (in sp) of the description text
                            .descriptionTextColor(R.color.grayC)  // Specify the color of the description text
                            .descriptionTextAlpha(1)            // Specify the alpha of the description text
                            .textTypeface(Typeface.SANS_SERIF)                  // Specify a typeface for the text
                            .dimColor(R.color.black)            // If set, will dim behind the view with 30% opacity of the given color
                            .drawShadow(true)                   // Whether to draw a drop shadow or not
                            .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                            .tintTarget(false)                  // Whether to tint the target view's color
                            .transparentTarget(false)           // Specify whether the target is transparent (displays the content underneath)
                            .targetRadius(48);                  // Specify the target radius (in dp)

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            TapTargetView ttView = new TapTargetView(activity, rootLayout, null, tapTarget, new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    if (onClick != null) {
                        onClick.onClick(view);
                    }
                    view.dismiss(true);
                }
            });
            rootLayout.addView(ttView, params);
        } catch (Exception e) {
            // Unlike the bounds variant, the log line carries only the exception, not the
            // arguments.
            RwLog.log(TAG + ".showHilightTapTarget", "unhandled: " + e.toString(), 0);
        }
    }
}
