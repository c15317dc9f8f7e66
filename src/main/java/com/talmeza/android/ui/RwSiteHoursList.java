/*
 * Lists the opening-hours schedules of one site and lets the user add, edit or delete them. show()
 * passes the site as a parcelable extra, which onCreate reads before registering a content
 * observer on the schedule URI. Each onResume starts a background load, and each observer change
 * re-queries. Either path replaces _rawSchedules and then runs refreshUI on the main thread, which
 * builds a new sorting adapter. Tapping a row opens an edit/delete menu, and the floating button
 * inserts a new weekly schedule before opening the editor on it.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwOnCompleted;
import com.talmeza.android.model.RwSchedule;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public class RwSiteHoursList extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    static final String TAG = "RwSiteHoursList";
    private static final String EXTRA_SITE  = "RwLocation";

    RelativeLayout          root;
    FloatingActionButton    fab;
    LinearLayout            _btnBar;
    /**
     * Created while the activity is constructed, so it is bound to the main thread. Observer
     * callbacks post through it to reach the UI, and onDestroy removes any pending refresh.
     */
    Handler _handler = new Handler();
    ListView                listView;
    ScheduleAdapter         _adapter;
    ScheduleObserver        _obsSchedule = null;
    Toolbar                 toolbar = null;

    /**
     * Replaced wholesale by the load task and the observer rather than edited. The adapter wraps
     * whatever list it is given and sorts it in place.
     */
    List<RwSchedule>    _rawSchedules = new ArrayList<>();
    RwSite              _site;

    /**
     * Row ordering rules that can be chained by getComparator and reversed by decending.
     */
    enum ScheduleComparator implements Comparator<RwSchedule> {
        TYPE_SORT {
            @Override
            public int compare(RwSchedule item1, RwSchedule item2) {
                // Arguments are swapped, so a higher type ordinal sorts first. For ordinals 0 and
                // 1, compare(a0, b1) is 1.compareTo(0) = 1, which puts b1 ahead.
                return Integer.valueOf(item2._schedType.ordinal()).compareTo(item1._schedType.ordinal());
            }
        },
        DATE_SORT {
            @Override
            public int compare(RwSchedule item1, RwSchedule item2) {

                // Only pairs of the same type are ordered here: Appointed by start date-time,
                // WeeklySite by opening time.
                if ( item1._schedType == RwSchedule.SchedTypes.Appointed
                  && item2._schedType == RwSchedule.SchedTypes.Appointed) {
                    return item1._dateTimeStart.compareTo(item2._dateTimeStart);
                }
                if ( item1._schedType == RwSchedule.SchedTypes.WeeklySite
                  && item2._schedType == RwSchedule.SchedTypes.WeeklySite) {
                    return item1._timeOpen.compareTo(item2._timeOpen);
                }

                // Mixed-type pairs and other types tie, so their order is left to TYPE_SORT when
                // the two are chained.
                return 0;
            }
        };


        /**
         * Flips the sign of another comparator. The adapter applies it to TYPE_SORT then
         * DATE_SORT, so ordinal 0 comes before ordinal 1. Within WeeklySite, the later opening
         * time comes first.
         */
        public static Comparator<RwSchedule> decending(final Comparator<RwSchedule> other) {
            return new Comparator<RwSchedule>() {
                public int compare(RwSchedule o1, RwSchedule o2) {
                    return other.compare(o1, o2) * -1;
                }
            };
        }

        /**
         * Tries each option in the given order and returns the first non-zero result. With no
         * options, or when all of them tie, it returns 0.
         */
        public static Comparator<RwSchedule> getComparator(final ScheduleComparator... multipleOptions) {
            return new Comparator<RwSchedule>() {
                public int compare(RwSchedule o1, RwSchedule o2) {
                    for (ScheduleComparator option : multipleOptions) {
                        int result = option.compare(o1, o2);
                        if (result != 0) {
                            return result;
                        }
                    }
                    return 0;
                }
            };
        }

    }


    /**
     * Records TAG as the app's target activity before launching. The site travels as a parcelable
     * extra under EXTRA_SITE.
     */
    public static void show(Activity from, RwSite loc) {
        RwApp.current.targetActivity = TAG;
        Intent i = new Intent(from, RwSiteHoursList.class);
        i.putExtra(EXTRA_SITE, loc);
        from.startActivity(i);
    }


    /**
     * Menu index 0 is edit and index 1 is delete, matching the order of the strings passed to
     * setItems.
     */
    private void showActions(final RwSchedule sched) {
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);
        b.setItems(new String[]{
                        RwApp.current.getString(R.string.locSchedEdit),
                        RwApp.current.getString(R.string.locSchedDelete)
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                RwSiteHoursEdit.show(RwSiteHoursList.this, sched);
                                break;
                            case 1:
                                // Only the delete branch checks for a null schedule; edit hands
                                // sched to the editor as it is.
                                if (sched != null) {
                                    // Deleting needs delete access for the Avail edit type.
                                    // Without it, an access-denied dialog is shown and nothing is
                                    // removed.
                                    if (RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.Avail)) {
                                        String title = RwApp.current.getString(R.string.txtConfirmDelete);
                                        String msg = RwApp.current.getString(R.string.locSchedDeleteWarning);

                                        sched.deleteWithConfirm(RwSiteHoursList.this, title, msg, false, new RwOnCompleted() {
                                            @Override
                                            public void onPositive() {
                                                // After a confirmed delete, the model's site for the
                                                // schedule's location gets lastAvailUpdate reset to
                                                // 0. Nothing is done when the location id or site is
                                                // missing.
                                                UUID locationId = sched._locationId;
                                                if (locationId != null) {
                                                    RwSite loc = RwApp.model.getSiteById(locationId);
                                                    if (loc != null)
                                                        loc.lastAvailUpdate = 0;
                                                }
                                            }

                                            @Override
                                            public void onNegative() {

                                            }
                                        });
                                    } else {
                                        String title = RwApp.current.getString(R.string.txtAccessDenied);
                                        String msg = RwApp.current.getString(R.string.txtContactDispatcher);
                                        AlertDialog.Builder alert = RwApp.getSimpleDialogBuilder(RwSiteHoursList.this, title, msg);
                                        alert.setNeutralButton(R.string.txtGotIt, null);
                                        alert.create();

                                        alert.show();
                                    }
                                }
                                break;
                        }
                    }
                }
        );

        Dialog d = b.create();
        // Lets a tap outside the menu dismiss it without choosing an action.
        d.setCanceledOnTouchOutside(true);
        d.show();
    }



    /**
     * Builds a new adapter on every call rather than updating the old one, so each refresh
     * re-sorts the current _rawSchedules.
     */
    public void refreshUI() {
        _adapter = new ScheduleAdapter(this, 0, _rawSchedules);
        listView.setAdapter(_adapter);
        _adapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(View v) {
        // The new WeeklySite schedule is inserted locally before the editor opens, so the editor
        // receives a stored row. lastAvailUpdate is zeroed on both the intent's copy of the site
        // and the model's copy, because the unparcelled extra is a separate object.
        if ( v == fab ) {
            RwSite site = _site;
            RwSchedule sched = new RwSchedule(site._siteId, RwSchedule.SchedTypes.WeeklySite);
            sched.insertLocal(RwTxn.getTxnNotifyAndSync());
            site.lastAvailUpdate = 0;

            RwSite loc = RwApp.model.getSiteById(site._siteId);
            if (loc != null)
                loc.lastAvailUpdate = 0;

            RwSiteHoursEdit.show(this, sched);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_hours_list);

        root = (RelativeLayout) findViewById(R.id.root);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Any failure while installing the toolbar is ignored, which is why the action bar is
        // null-checked below.
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable ignore) {}

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        listView = (ListView) findViewById(android.R.id.list);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(this);

        _btnBar = (LinearLayout) findViewById(R.id.btnBar);


        // May be null if the extra is absent; the load task and the observer check for that before
        // querying.
        _site = (RwSite) getIntent().getParcelableExtra(EXTRA_SITE);


        _obsSchedule = new ScheduleObserver();
        // Passing true also reports changes to URIs below RwSchedule.CONTENT_URI.
        this.getContentResolver().registerContentObserver(RwSchedule.CONTENT_URI, true, _obsSchedule);

        fab = (FloatingActionButton) RwAppUtils.configureButton(this, root, R.id.fab);
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate. Removing updateOnMain keeps a queued refresh
        // from touching views after destruction.
        if (_obsSchedule != null) {
            getContentResolver().unregisterContentObserver(_obsSchedule);
            _obsSchedule = null;
        }
        _handler.removeCallbacks(updateOnMain);
        super.onDestroy();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position maps to the adapter's sorted order, not the order of the original query.
        RwSchedule item = (RwSchedule) adapterView.getItemAtPosition(i);
        showActions(item);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up/home arrow just finishes this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so edits made in RwSiteHoursEdit show up on return. Loads run
        // on the thread pool rather than the serial executor.
        RwLoadTask t = new RwLoadTask();
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public final Runnable updateOnMain = new Runnable() {
        @Override
        public void run() {
            refreshUI();
        }
    };



    /**
     * Renders schedules into site_hours_row views, sorting the backing list once when it is built.
     */
    private class ScheduleAdapter extends ArrayAdapter<RwSchedule> {
        private List<RwSchedule> items;

        public ScheduleAdapter(Context context, int textViewResourceId, List<RwSchedule> items) {
            super(context, textViewResourceId, items);
            // Sorting is skipped for fewer than two items. ArrayAdapter.sort reorders the passed
            // list itself, so _rawSchedules ends up sorted too.
            if (items.size() >= 2)
                this.sort(ScheduleComparator.decending(ScheduleComparator.getComparator(ScheduleComparator.TYPE_SORT, ScheduleComparator.DATE_SORT)));

            // Same list object the superclass holds, so items.get(position) matches
            // getItemAtPosition.
            this.items = items;
            notifyDataSetChanged();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            RwSchedule item = items.get(position);

            // Reuses a recycled row when the list provides one, and inflates only when there is
            // none.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.site_hours_row, null);
            }


            ViewSwitcher    switchActive    = (ViewSwitcher) v.findViewById(R.id.switchActive);
            ImageButton     btnActive       = (ImageButton) v.findViewById(R.id.btnActive);
            ImageButton     btnInactive     = (ImageButton) v.findViewById(R.id.btnInactive);
            TextView        lblTime         = (TextView) v.findViewById(R.id.lblTime);
            TextView        lblName         = (TextView) v.findViewById(R.id.lblName);
            TextView        lblSchedSun     = (TextView) v.findViewById(R.id.lblSchedSun);
            TextView        lblSchedMon     = (TextView) v.findViewById(R.id.lblSchedMon);
            TextView        lblSchedTue     = (TextView) v.findViewById(R.id.lblSchedTue);
            TextView        lblSchedWed     = (TextView) v.findViewById(R.id.lblSchedWed);
            TextView        lblSchedThu     = (TextView) v.findViewById(R.id.lblSchedThu);
            TextView        lblSchedFri     = (TextView) v.findViewById(R.id.lblSchedFri);
            TextView        lblSchedSat     = (TextView) v.findViewById(R.id.lblSchedSat);
            LinearLayout    colDow          = (LinearLayout) v.findViewById(R.id.colDaysOfWeek);



            String schedName="";
            String timeText="";

            schedName = item._name;

            // Weekly schedules show a time range and seven day labels: days in the schedule's set
            // get the accent colour and the rest get grey. Other types get empty time text.
            if ( item._schedType == RwSchedule.SchedTypes.WeeklySite ) {
                colDow.setVisibility(View.VISIBLE);
                timeText = RwTextUtils.formatTimeRange(item._timeOpen, item._timeClose);

                EnumSet<RwSchedule.DaysOfWeek> dow = item.getDowSet();

                int cAccent = getResources().getColor(R.color.colorAccent);
                int cGray = getResources().getColor(R.color.grayC);

                lblSchedMon.setTextColor(dow.contains(RwSchedule.DaysOfWeek.Monday) ? cAccent : cGray);
                lblSchedTue.setTextColor(dow.contains(RwSchedule.DaysOfWeek.Tuesday)? cAccent : cGray);
                lblSchedWed.setTextColor(dow.contains(RwSchedule.DaysOfWeek.Wednesday)? cAccent : cGray);
                lblSchedThu.setTextColor(dow.contains(RwSchedule.DaysOfWeek.Thursday)? cAccent : cGray);
                lblSchedFri.setTextColor(dow.contains(RwSchedule.DaysOfWeek.Friday)? cAccent : cGray);
                lblSchedSat.setTextColor(dow.contains(RwSchedule.DaysOfWeek.Saturday)? cAccent : cGray);
                lblSchedSun.setTextColor(dow.contains(RwSchedule.DaysOfWeek.Sunday)? cAccent : cGray);

                btnActive.setImageResource(R.drawable.time_span_select);
                btnInactive.setImageResource(R.drawable.time_span);

            } else {
                timeText="";
            }

            lblTime.setText(timeText);
            lblName.setText(schedName);
            // Child 0 is always displayed, whatever the schedule.
            switchActive.setDisplayedChild(0);
            return v;
        }
    }



    /**
     * Built with a null handler, so onChange runs on the thread that delivers the notification.
     * The query happens there, and only the UI refresh is posted to the main thread.
     */
    private class ScheduleObserver extends ContentObserver{
        public ScheduleObserver() {
            super(null);
        }

        @Override
        public void onChange( boolean selfChange) {
            super.onChange(selfChange);

            // Re-queries only when a site is known, but the refresh is posted either way.
            if ( _site != null)
                _rawSchedules = RwSchedule.getWeeklySchedulesRaw(_site._siteId);

            _handler.post( updateOnMain );
        }
    }


    /**
     * Loads the site's schedules off the main thread, then refreshes the list on completion.
     */
    private class RwLoadTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground( Void... params ) {

            // With no site or site id, the query is skipped and the existing list is kept.
            if ( _site != null && _site._siteId != null)
                _rawSchedules = RwSchedule.getWeeklySchedulesRaw(_site._siteId);

            return null;
        }

        /**
         * Runs on the main thread, so it can rebuild the adapter directly.
         */
        protected void onPostExecute( Void x ) {
            refreshUI();
        }
    }


}
