/*
 * Lets the user edit the site filter: hide-all, free text, status, distance, hash tags, last
 * check-in and pin color. Every value lives in RwPrefUtils. Each row opens a picker whose callback
 * writes the chosen value back and calls refreshUI, which rereads all site filter preferences and
 * redraws the labels, the switch and the color icon. The activity holds nothing between picks, so
 * closing the screen by any path keeps what was already stored. The clear button resets the site
 * filters and redraws.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.ui.pickers.RwCheckInFilterPicker;
import com.talmeza.android.ui.pickers.RwColorPicker;
import com.talmeza.android.ui.pickers.RwDistancePicker;
import com.talmeza.android.ui.pickers.RwHashTagPicker;
import com.talmeza.android.ui.pickers.RwStatusPicker;
import com.talmeza.android.ui.pickers.RwTextPicker;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import org.joda.time.DateTime;

import java.util.Objects;

public class RwFilterSite extends AppCompatActivity implements View.OnClickListener {
static final String TAG = "RwFilterSite";
Toolbar toolbar = null;
Switch optHideAll;
LinearLayout rowStatus;
LinearLayout rowDistance;
LinearLayout rowHashTags;
LinearLayout rowLastCheckIn;
LinearLayout rowHideAll;
Button btnClearFilter;
LinearLayout rowColorFilter;
ImageView imgColor;

LinearLayout rowFilterText;
TextView lblFilterText;
TextView lblStatusVal;
TextView lblDistVal;
TextView lblHashVal;
TextView lblLastCheckIn;

public static void show(Activity context) {
    // Records this screen's TAG in the app's shared state before starting it; it is started
    // without a request code, so no result comes back.
    RwApp.current.targetActivity = TAG;
    Intent intent = new Intent(context, RwFilterSite.class);
    context.startActivity(intent);
}


void clearFilters() {
    RwPrefUtils.clearSiteFilters();
    refreshUI();
}



@Override
public void onCreate(final Bundle instance) {
    super.onCreate(instance);

    setContentView(R.layout.filter_site);

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    try {
        setSupportActionBar(toolbar);
    } catch (Throwable tt) {

    }

    ActionBar ab = getSupportActionBar();
    if (!Objects.isNull(ab)) {
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setTitle(getString(R.string.txtSiteFilter));
    }

    optHideAll = (Switch) findViewById(R.id.optHideAll);
    // Toggling the switch stores the value and redraws; refreshUI then calls setChecked with the
    // same value, and CompoundButton only notifies on a real change, so this does not loop.
    optHideAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            hideAll(b);
        }
    });
    rowHideAll = (LinearLayout) findViewById(R.id.rowHideAll);
    rowHideAll.setOnClickListener(this);

    rowFilterText = (LinearLayout) findViewById(R.id.rowFilterText);
    rowFilterText.setOnClickListener(this);

    rowStatus = (LinearLayout) findViewById(R.id.rowStatus);
    rowStatus.setOnClickListener(this);

    rowDistance = (LinearLayout) findViewById(R.id.rowDistance);
    rowDistance.setOnClickListener(this);

    rowHashTags = (LinearLayout) findViewById(R.id.rowHashTags);
    rowHashTags.setOnClickListener(this);

    rowLastCheckIn = (LinearLayout) findViewById(R.id.rowLastCheckIn);
    rowLastCheckIn.setOnClickListener(this);

    rowColorFilter = (LinearLayout) findViewById(R.id.rowColorFilter);
    rowColorFilter.setOnClickListener(this);
    imgColor = (ImageView) findViewById(R.id.imgColor);

    btnClearFilter = (Button) findViewById(R.id.btnClearFilter);
    btnClearFilter.setOnClickListener(this);

    lblFilterText = (TextView) findViewById(R.id.lblFilterText);
    lblStatusVal = (TextView) findViewById(R.id.lblStatusVal);
    lblDistVal = (TextView) findViewById(R.id.lblDistVal);
    lblHashVal = (TextView) findViewById(R.id.lblHashVal);
    lblLastCheckIn = (TextView) findViewById(R.id.lblLastCheckIn);

    // The listener is already attached, so when hide-all is stored as true this first refresh
    // flips the switch, fires hideAll(true) once, and redraws again with the same value.
    refreshUI();
}

// region Preferences
String getFilterText() {
    // Each getter in this region returns a stored site filter value that is used to seed the
    // matching picker.
    return RwPrefUtils.getFilterSiteText();
}

boolean getHashJoin() {
    return RwPrefUtils.getFilterSiteHashJoin();
}

String getHashText() {
    return RwPrefUtils.getFilterSiteHashTags();
}

int getStatus() {
    return RwPrefUtils.getFilterSiteStatus();
}

int getDist() {
    return RwPrefUtils.getFilterSiteDist();
}
// endregion

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // No menu is inflated here; returning true still lets the options menu be shown.
    return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        // Home and cancel go through processExit(false), which only finishes, and okay finishes
        // directly, so every path leaves the stored filters as they are.
        case android.R.id.home:
        case R.id.menuCancel:
            processExit(false);
            return true;

        case R.id.menuOkay:
            finish();
            return true;


        default:
            return super.onOptionsItemSelected(item);
    }
}

private void processExit(boolean goHome) {
    closeOrGoHome(goHome);
}

@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
}

@Override
public void onPause() {
    // Errors raised while pausing, including while hiding the keyboard, are logged instead of
    // thrown.
    try {
        super.onPause();
        // Hide the keyboard if a view has focus
        View view = this.getCurrentFocus();
        if (!Objects.isNull(view)) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    } catch (Exception e2) {
        RwLog.log(TAG, "onPause", e2, 0);
    }
}

void closeOrGoHome(boolean goHome) {
    // goHome true hands off to RwHome.goHome; the only caller in this class, processExit, is
    // always called with false.
    if (goHome) {
        RwHome.goHome(this);
    }
    else {
        finish();
    }
}

void refreshUI() {
    String txtFilter = RwPrefUtils.getFilterSiteText();
    boolean isHideAll = RwPrefUtils.getFilterSiteHideAll();
    int stopStatus = RwPrefUtils.getFilterSiteStatus();
    int stopDist = RwPrefUtils.getFilterSiteDist();
    String siteHashTags = RwPrefUtils.getFilterSiteHashTags();
    int colorFilter = RwPrefUtils.getFilterSiteColor();
    String siteStatus = "";
    String siteDist = "";
    String siteHash = "";

    // A stored color of 0 means no color filter, so the icon is hidden; any other value draws a
    // site pin bitmap in that color.
    if (colorFilter != 0) {
        imgColor.setVisibility(View.VISIBLE);
        Bitmap bmpPinSite = RwPin.getBmpSite(colorFilter, true, false);
        imgColor.setImageBitmap(bmpPinSite);
    }

    else {
        imgColor.setVisibility(View.GONE);
    }

    // checkin
    int checkInType = RwPrefUtils.getFilterCheckInType();
    DateTime checkInDate = RwPrefUtils.getFilterLastCheckIn();
    int checkInDays = RwPrefUtils.getFilterCheckInCount();
    String txtCheckInFilter = "";
    // Types 1 and 2 compare against a date and types 3 and 4 against a day count; type 3 with 7
    // days gives " > 7 " followed by the days string, and any other type leaves the label empty.
    if (checkInType == 1) {
        txtCheckInFilter = " < " + RwTextUtils.formatDateTime(checkInDate);
    }
    else if (checkInType == 2) {
        txtCheckInFilter = " > " + RwTextUtils.formatDateTime(checkInDate);
    }
    else if (checkInType == 3) {
        txtCheckInFilter = " > " + checkInDays + " " + getString(R.string.txtDays);
    }
    else if (checkInType == 4) {
        txtCheckInFilter = " < " + checkInDays + " " + getString(R.string.txtDays);
    }

    if (!isHideAll) {
        // A distance of 100 or more shows no distance label; status shows the active string for
        // any nonzero value, and tags show only when non-empty.
        if (stopDist < 100) {
            siteDist = RwTextUtils.getDistanceExpression(stopDist);
        }
        if (stopStatus != 0) {
            siteStatus = RwApp.current.getString(R.string.txtActive);
        }
        if (!Objects.isNull(siteHashTags) && !siteHashTags.isEmpty()) {
            siteHash = siteHashTags;
        }
    }
    else {
        // Distance and hash tags are not shown while all sites are hidden
        siteDist = "";
        siteHash = "";
    }

    // The filter text and check-in labels are set whether or not hide-all is on, while status
    // stays empty under hide-all because it is only set in the branch above.
    optHideAll.setChecked(isHideAll);
    lblStatusVal.setText(siteStatus);
    lblDistVal.setText(siteDist);
    lblHashVal.setText(siteHash);
    lblFilterText.setText(txtFilter);
    lblLastCheckIn.setText(txtCheckInFilter);
}

void hideAll(boolean isHide) {
    RwPrefUtils.setFilterSiteHideAll(isHide);
    refreshUI();
}

void toggleHideAll() {
    // Flips the stored flag; hideAll then redraws, which moves the switch to match.
    boolean isHide = RwPrefUtils.getFilterSiteHideAll();
    isHide = !isHide;
    hideAll(isHide);
}

void pickFilterText() {
    RwTextPicker.show(this, getFilterText(), new RwTextPicker.OnComplete() {
        @Override
        public void onComplete(RwTextPicker picker, boolean isOk) {
            // The picker's text is stored on every completion, without checking isOk, and the
            // redraw shows it.
            RwPrefUtils.setFilterSiteText(picker._filterString);
            refreshUI();
        }
    });
}

void pickStatus() {
    RwStatusPicker.show(this, getStatus(), new RwStatusPicker.OnComplete() {
        @Override
        public void onComplete(RwStatusPicker picker, boolean isOk) {
            // Status and distance are only stored when the picker confirms with isOk.
            if (isOk) {
                RwPrefUtils.setFilterSiteStatus(picker._mode);
                refreshUI();
            }
        }
    });
}

void pickDistance() {
    RwDistancePicker.show(this, getDist(), new RwDistancePicker.OnComplete() {
        @Override
        public void onComplete(RwDistancePicker picker, boolean isOk, int distance) {
            if (isOk) {
                RwPrefUtils.setFilterSiteDist(distance);
                refreshUI();
            }
        }
    });
}

void pickHashTags() {
    RwHashTagPicker.show(this, getHashJoin(), getHashText(), new RwHashTagPicker.OnComplete() {
        @Override
        public void onComplete(RwHashTagPicker picker, boolean isOk) {
            // The tags and the join flag are both stored on every completion, whatever isOk is.
            String tags = picker._tagString;
            boolean isJoin = picker._isJoin;
            RwPrefUtils.setFilterSiteHashTags(tags);
            RwPrefUtils.setFilterSiteHashJoin(isJoin);
            refreshUI();
        }
    });
}

void pickCheckInDate() {
    RwCheckInFilterPicker.show(this, new RwCheckInFilterPicker.OnComplete() {
        @Override
        public void onComplete(RwCheckInFilterPicker picker, boolean isOk) {
            // Nothing is stored in this callback; the redraw rereads the check-in type, date and
            // day count from RwPrefUtils.
            refreshUI();
        }
    });
}

void pickColorFilter() {
    // The picker opens with 0 rather than the stored color, and only a successful pick replaces
    // the stored color.
    RwColorPicker.show(this, 0, new RwColorPicker.OnColorSelectedListener() {
        @Override
        public void onColorSelected(boolean isSuccess, int color) {
            if (isSuccess) {
                RwPrefUtils.setFilterSiteColor(color);
                refreshUI();
            }
        }
    });
}

@Override
public void onClick(View v) {
    // Each check is separate, but a click comes from one view, so at most one action runs.
    if (v == rowHideAll) {
        toggleHideAll();
    }

    if (v == rowFilterText) {
        pickFilterText();
    }

    if (v == rowStatus) {
        pickStatus();
    }

    if (v == rowDistance) {
        pickDistance();
    }

    if (v == rowHashTags) {
        pickHashTags();
    }

    if (v == rowLastCheckIn) {
        pickCheckInDate();
    }

    if (v == rowColorFilter) {
        pickColorFilter();
    }

    if (v == btnClearFilter) {
        // The label is blanked first; clearFilters then sets it again in refreshUI from the
        // cleared preferences.
        lblFilterText.setText("");
        clearFilters();
    }
}
}
