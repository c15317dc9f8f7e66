/*
 * Shows the saved named schedules in a list and returns the one the user picks to the calling
 * activity. onCreate restores the stored sort mode and wires up the buttons and the list. Each
 * onResume starts a background load that fills skeds and _gotSkeds, and when it finishes,
 * refreshUI builds a new adapter that sorts the list. Tapping a row or its action button goes
 * through pickedSched to finishWithResult, which returns the schedule id with RESULT_OK. The two
 * create buttons open the schedule editor, and an OK result with request code 10021 is passed on
 * to the caller unchanged.
 */
package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.RwDivider;
import com.talmeza.android.arch.multi.SwappingHolder;
import com.talmeza.android.model.RwSchedule;
import com.talmeza.android.ui.RwSchedEdit;
import com.talmeza.android.utils.RwAppUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RwSchedPicker extends AppCompatActivity implements View.OnClickListener {

    static final String TAG = "RwSchedPicker";

    /**
     * Extra key under which finishWithResult returns the picked schedule's id as a string, so
     * callers must read the result with this name.
     */
    public static final String EXTRA_FOR_RESULT_SKED_ID = "skedId";

    // Widgets
    Toolbar toolbar = null;
    LinearLayout btnCreateOneTime;
    LinearLayout btnCreateMultiUse;
    LinearLayout vueRecent;
    TextView lblNewRoute;

    RecyclerView _recycler;
    LinearLayoutManager _layoutManager;
    SchedAdapter _adapter;

    // State
    boolean    _gotSkeds = false;

    // Data
    Comparator<RwSchedule> _comparator = RwSchedule.comparePriority;
    /**
     * Replaced in onCreate by the mode stored in preferences before anything reads it.
     */
    SortModes _sortMode = SortModes.Unsorted;
    /**
     * Stays null until the background load assigns it, and refreshUI skips building an adapter
     * while it is null.
     */
    List<RwSchedule> skeds;



    // =========================================================================================
    // Activity Events
    // =========================================================================================

    private void configToolbar() {
        // This will link and setup the main toolbar.
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Any error from installing the toolbar is swallowed so the screen still opens, which is
        // why the action bar is null-checked below.
        try {
            this.setSupportActionBar(this.toolbar);
        } catch (Throwable t) {
            // ignored
        }
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);    // Show "up" button in ActionBar (left side)
            actionBar.setHomeButtonEnabled(true);         // Turn on button's clickabilty.
        }
    }

    /**
     * A null schedule is ignored, so tapping a row before it has been bound does not finish the
     * activity.
     */
    private void pickedSched(RwSchedule sked){

        if (null!=sked){
            finishWithResult(sked);
        }
    }

    /**
     * Called from onCreate, onResume and after each load; the recent section is shown only once a
     * load has found at least one schedule, and each call makes a fresh adapter that re-sorts the
     * list.
     */
    private void refreshUI(){

        vueRecent.setVisibility((this._gotSkeds) ? View.VISIBLE:View.GONE);
        if (null!=this.skeds){
            _adapter = new SchedAdapter();
            _recycler.setAdapter(_adapter);
        }
    }

    /**
     * Request code 10016 is what the caller's onActivityResult receives along with the skedId
     * extra.
     */
    public static void show(Activity activity) {
        activity.startActivityForResult(new Intent(activity, RwSchedPicker.class),
                10016);
    }

    /**
     * Needs a non-null schedule with a non-null _scheduleId, because the id is turned into a
     * string for the result.
     */
    void finishWithResult(RwSchedule sked){

        Bundle conData = new Bundle();
        conData.putString(EXTRA_FOR_RESULT_SKED_ID, sked._scheduleId.toString());
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    /**
     * Results other than an OK with request code 10021 are ignored and the picker stays open; the
     * editor's extras reach the caller as they are.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Child activity created a new schedule and returned it,
        // and we're now just passing on result
        if (requestCode == 10021 && resultCode == Activity.RESULT_OK) {

            this.setResult(Activity.RESULT_OK, data);
            this.finish();
        }
    }

    @Override
    public void onClick(View v) {

        // The view is checked against both create buttons; any other view does nothing.
        if (v==btnCreateOneTime)
            RwSchedEdit.createSked(this, new RwSchedEdit.Props(RwSchedule.SchedTypes.OneTime));

        if (v==btnCreateMultiUse)
            RwSchedEdit.createSked(this, new RwSchedEdit.Props(RwSchedule.SchedTypes.MultiUse));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sched_picker);

        // Restore saved preferences
        int sortId = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_LastScheduleSort", 0);
        // The stored value is the ordinal that setSortOrder writes, e.g. 2 gives Name and the
        // default 0 gives Priority.
        _sortMode = SortModes.values()[sortId];
        // Also writes the mode back to the same preference.
        setSortOrder(_sortMode);
        configToolbar();

        btnCreateOneTime = (LinearLayout) findViewById(R.id.btnCreateOneTime);
        btnCreateOneTime.setOnClickListener(this);
        btnCreateMultiUse = (LinearLayout) findViewById(R.id.btnCreateMultiUse);
        btnCreateMultiUse.setOnClickListener(this);
        vueRecent = (LinearLayout) findViewById(R.id.vueRecent);
        lblNewRoute = (TextView) findViewById(R.id.lblNewRoute);
        
        _layoutManager = new LinearLayoutManager(this);
        _recycler = (RecyclerView)findViewById(R.id.recyclerView);
        _recycler.setLayoutManager(_layoutManager);
        _recycler.addItemDecoration(new RwDivider(ContextCompat.getDrawable(this, R.drawable.divider)));
        // On a fresh instance _gotSkeds is false and skeds is null, so this hides the recent
        // section and shows no list until the load returns.
        refreshUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // For "Up" button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        super.onPause();


        // Hide the soft keyboard when leaving the screen
        View focusView = getCurrentFocus();
        // Hides the soft keyboard only when some view in the window has focus, since its window
        // token is needed.
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // A new task is created on every resume because an AsyncTask instance can run only once,
        // and the thread pool executor lets it run alongside other tasks instead of waiting in the
        // serial queue.
        RwLoadTask task = new RwLoadTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Runs before the new load finishes, so it shows whatever list an earlier load left, if
        // any.
        refreshUI();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // =========================================================================================
    // Activity Logic
    //==========================================================================================

    private enum SortModes {
        Priority,
        Time,
        Name,
        Unsorted
    }

    /**
     * Unsorted has no case here, so the comparator keeps its previous value, which starts as
     * comparePriority; the ordinal is stored every time.
     */
    void setSortOrder(SortModes order){
        _sortMode = order;
        switch (order){
            case Priority:
                _comparator = RwSchedule.comparePriority;
                break;
            case Time:
                _comparator = RwSchedule.compareTime;
                break;
            case Name:
                _comparator = RwSchedule.compareName;
                break;
        }
        RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastScheduleSort", order.ordinal());
    }

// =========================================================================================
// Supporting UI Code
// =========================================================================================

    private class SchedAdapter extends RecyclerView.Adapter<SchedHolder> {


        public SchedAdapter() {
            // Lists of zero or one item are not sorted; otherwise the shared list is sorted in
            // place, so the order also holds for later adapters.
            if (skeds.size() > 1)  {
                Collections.sort(skeds, _comparator);
            }
        }

        @Override
        public int getItemCount() {
            return skeds.size();
        }

        @Override
        public void onBindViewHolder(SchedHolder holder, int pos) {

            RwSchedule sked = skeds.get(pos);
            holder.bindRow(sked);
        }

        @Override
        public SchedHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_row, parent, false);
            return new SchedHolder(view);
        }

    }

    /**
     * Row view for one schedule; tapping the row or its action button both lead to pickedSched.
     */
    private class SchedHolder extends SwappingHolder implements View.OnClickListener {

        private RwSchedule _sched;
        /**
         * Priority whose bitmap is currently shown; -1 makes the first bind load an image, and
         * rebinding with the same priority (e.g. 2 then 2) skips the reload.
         */
        private double _imageKey = -1;

        private final RelativeLayout rootRow;
        private final TextView lblTitle;
        private final TextView lblAddress;

        private final LinearLayout layRow2;
        private final TextView lblWest1;
        private final TextView lblWest2;
        private final TextView lblEast1;
        private final TextView lblEast2;

        private final ImageView imgAction;
        private final View btnAction;

        public SchedHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            rootRow = (RelativeLayout)itemView.findViewById(R.id.rootRow);
            lblTitle = (TextView)itemView.findViewById(R.id.lblTitle);
            lblAddress = (TextView)itemView.findViewById(R.id.lblAddress);
            layRow2 = (LinearLayout)itemView.findViewById(R.id.layRow2);


// NOT USED IN SCHED ROW
lblAddress.setVisibility(View.GONE);



            lblWest1 = (TextView)itemView.findViewById(R.id.lblWest1);
            lblWest2 = (TextView)itemView.findViewById(R.id.lblWest2);
            lblEast1 = (TextView)itemView.findViewById(R.id.lblEast1);
            lblEast2 = (TextView)itemView.findViewById(R.id.lblEast2);

            imgAction = (ImageView)itemView.findViewById(R.id.imgAction);
            btnAction = itemView.findViewById(R.id.btnAction);
            // Returns true for every event, so the button never gets a normal click; the pick
            // happens on ACTION_UP, and ACTION_CANCEL only clears the pressed look.
            btnAction.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:{
                            // visual feedback que so user knows button was pressed
                            btnAction.setPressed(true);
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL:{
                            btnAction.setPressed(false);
                            break;
                        }
                        case MotionEvent.ACTION_UP:{
                            btnAction.setPressed(false);  // removes visual feedback cue
                            RwSchedPicker.this.pickedSched(_sched);

                            break;
                        }
                    }
                    return true;
                }
            });
        }

        /**
         * Only the title and the time range are shown; the other labels are blanked and the second
         * row hidden, because recycled holders could still show text from an earlier row.
         */
        public void bindRow(RwSchedule tster){

            _sched = tster;
            double key = tster._priority;
            // Exact double comparison decides whether the bitmap must be fetched again.
            if (key!=this._imageKey) {
                this._imageKey = key;
                Bitmap bmap = RwAppUtils.getSchedBmp(this._imageKey);
                this.imgAction.setImageBitmap(bmap);
            }

            String title = tster._name;
            String times = tster.toStringTimeRange();

            lblTitle.setText(title);

    lblWest1.setText(times);

    lblEast1.setText("");
    lblWest2.setText("");
    lblEast2.setText("");

            layRow2.setVisibility(View.GONE);
        }

        @Override
        public String getKey(){
            // Returns null while the holder has no schedule bound.
            return (null!=_sched) ? _sched._scheduleId.toString() : null;
        }

        @Override
        public void onClick(View v){

            if (_sched!=null) {
                pickedSched(_sched);        // Use same path as btnAction handler
            }
        }
    }


    /**
     * Loads the named schedules off the main thread and then refreshes the list on the main
     * thread.
     */
    private class RwLoadTask extends AsyncTask<Void, Void, Void> {


        protected Void doInBackground(Void... none) {


// Just load the named schedules and done
skeds = RwApp.current.getNamedSchedules();
            // The flag is only set to true when a non-empty list comes back, and nothing here sets
            // it back to false.
            if (skeds!=null) {
                if (skeds.size() > 0) {
                    if (skeds.size() > 0) {
                        _gotSkeds = true;
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // Runs on the main thread, so it can rebuild the adapter from the list that was just
            // loaded.
            refreshUI();
        }

    }
}
