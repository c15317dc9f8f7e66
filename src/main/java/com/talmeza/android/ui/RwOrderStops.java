/*
 * Lets the user review, reorder, delete and edit the stops of the active route, and change its
 * header settings: start time, start place, trip type, optimization mode, travel mode and avoided
 * road types. onResume calls refreshUI, which starts a RefreshListTask that loads the route's pins
 * off the main thread. When the task finishes it keeps them in _itemsAll, builds a PlanAdapter
 * that sorts them by sequence, and attaches a drag helper. _itemsAll and _route (the same object
 * as the model's active route) are shared by the activity, the adapter, the drag and swipe
 * callbacks and the row holders. Dragging a row renumbers every stop and marks the route as
 * manually ordered. The Optimize and Calculate buttons finish with a result that tells the
 * launcher whether to reorder.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.common.tracking.TrackingEvent;
import com.solviren.android.commoncore.log.L;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.OnStartDragListener;
import com.talmeza.android.arch.RwDivider;
import com.talmeza.android.arch.RwOnCompleted;
import com.talmeza.android.arch.multi.ItemTouchHelperAdapter;
import com.talmeza.android.arch.multi.SwappingHolder;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.pickers.RwRouteOptAvoidsPicker;
import com.talmeza.android.ui.pickers.RwRouteOptOptModePicker;
import com.talmeza.android.ui.pickers.RwRouteOptTravelModePicker;
import com.talmeza.android.ui.pickers.RwRouteOptTripTypePicker;
import com.talmeza.android.ui.pickers.RwRoutePlacePicker;
import com.talmeza.android.ui.pickers.RwRouteTimeSelect;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;

public class RwOrderStops extends AppCompatActivity implements View.OnClickListener, OnStartDragListener {
    // region CLASS VARIABLES

    static public final String TAG = "RwOrderStops";
    /**
     * Key of the boolean extra in the result intent built by finishWithResult: true when the user
     * confirmed an optimize, false for a plain calculate.
     */
    static public String EXTRA_FOR_RESULT_WITH_REORDER = "withReorder";


    /**
     * Normal is the default mode; ManSort is set whenever the route is in manual order, either
     * from the route flag in onCreate, after a drag move, or on a long press or menu toggle.
     */
    private enum ContextModes {Normal, ManSort}

    /**
     * Sort order applied to _itemsAll by each new PlanAdapter, so rows appear in stop sequence
     * order.
     */
    Comparator<RwPin> _comparator = RwPin.compareSequence;

    /**
     * Pins shown in the list, shared by the adapter, both touch callbacks and removeStop;
     * positions passed around are indexes into this list.
     */
    List<RwPin> _itemsAll;
    PlanAdapter _adapter;
    RecyclerView _recycler;
    LinearLayoutManager _layoutManager;
    RwRoute _route;
    /**
     * Task currently loading the pins; refreshUI cancels it before starting a new one, and
     * onPostExecute clears it when it finishes.
     */
    RefreshListTask _refreshListTask;

    // promoting the context of the click event
    // to a broader context of the activity.
    ContextModes _contextMode = ContextModes.Normal;

    Handler _handler = new Handler();


    // links to items on the action bar
    Toolbar toolbar = null;

    // Options Expandable Pane
    LinearLayout vueOptions;
    LinearLayout vueZippy;

    ImageView imgHide;
    TextView txtHide;


    LinearLayout buttonbar;


    // Route Header
    LinearLayout btnStartTime;
    LinearLayout btnStartPlace;


    LinearLayout btnOpt;
    LinearLayout btnCalc;

    Button ivRoundTrip;
    Button ivOptMode;
    Button ivTravelMode;
    Button ivAvoids;

    TextView lblDepTimeTitle, lblDepTimeSubTitle;
    TextView lblDepPointTitle, lblDepPointSubTitle;

    /**
     * Drag helper built in RefreshListTask.onPostExecute and used by onStartDrag; it stays null
     * until the first refresh has finished.
     */
    ItemTouchHelper _itemTouchHelper;

    /**
     * Pixel offset of the first visible row from the top padding, written by saveListPosition and
     * passed to scrollToPositionWithOffset on restore.
     */
    int topView = 0;
    /**
     * Adapter position of the first visible row; restoreListPosition skips scrolling when it
     * equals RecyclerView.NO_POSITION.
     */
    int positionIndex = 0;

    /**
     * Paint reused by every swipe draw frame; its color is reset on each frame before the
     * background is drawn.
     */
    Paint p = new Paint();

    // endregion

    // region CLICK HANDLERS
    @Override
    public void onClick(View view) {

        // The zippy row toggles the options pane: a visible pane is hidden and a hidden pane
        // shown, and the new state is saved to preferences so the next onCreate restores it.
        if (view == vueZippy) {

            if (vueOptions.getVisibility() == View.VISIBLE) {
                RwPrefUtils.setHideRouteOptions(true);
                setOptionsVisibility(true);
            } else {
                RwPrefUtils.setHideRouteOptions(false);
                setOptionsVisibility(false);
            }
        }

        // Before the time picker opens, the route's time is checked so the picker gets start and
        // finish values; the picked result comes back through onActivityResult.
        if (view == btnStartTime) {

            if (_route != null) {
                // assure that route time is set if it is not already set
                _route.integrityCheckTime(TAG + ".onClick btnStartTime");

                RwRouteTimeSelect.show(this, _route._schedStart, _route._schedFinish, _route._isHardStart, _route._isHardStop);
            }
        }

        if (view == btnStartPlace) {
            if (_route != null) {
                RwRoutePlacePicker.show(this, _route._isDynPoint, _route._address, _route.lat, _route.lng);
            }
        }

        // The picker callbacks for the trip-type, optimization-mode, travel-mode and avoids
        // buttons change only the in-memory route when confirmed, then redraw the header; a cancel
        // leaves the route unchanged.
        if (view == ivRoundTrip) {
            RwRouteOptTripTypePicker.show(this, _route._isRoundTrip,
                    (picker, confirm) -> {
                        if (confirm) {
                            _route._isRoundTrip = picker._isRoundTrip;
                            refreshHeader();
                        }
                    }
            );
        }

        if (view == ivOptMode) {
            RwRouteOptOptModePicker.show(this, _route._optMode,
                    (picker, confirm) -> {
                        if (confirm) {
                            _route._optMode = picker._optMode;
                            refreshHeader();
                        }
                    }
            );
        }

        if (view == ivTravelMode) {
            RwRouteOptTravelModePicker.show(this, _route._travelMode,
                    (picker, confirm) -> {
                        if (confirm) {
                            _route._travelMode = picker._travelMode;
                            refreshHeader();
                        }
                    }
            );
        }

        if (view == ivAvoids) {
            Set<RwRoute.AvoidTypes> avoids = _route.getAvoidSet();
            RwRouteOptAvoidsPicker.show(this,
                    avoids.contains(RwRoute.AvoidTypes.highways), avoids.contains(RwRoute.AvoidTypes.tolls), avoids.contains(RwRoute.AvoidTypes.ferries),
                    (picker, confirm) -> {
                        // The three avoid checkboxes are turned into an EnumSet and then converted
                        // to the route's flag value; for example, ticking only tolls and ferries
                        // yields a set of {tolls, ferries}.
                        if (confirm) {
                            EnumSet<RwRoute.AvoidTypes> selections = EnumSet.noneOf(RwRoute.AvoidTypes.class);
                            if (picker.avoidHighways)
                                selections.add(RwRoute.AvoidTypes.highways);
                            if (picker.avoidTolls)
                                selections.add(RwRoute.AvoidTypes.tolls);
                            if (picker.avoidFerries)
                                selections.add(RwRoute.AvoidTypes.ferries);
                            _route._avoidFlag = RwRoute.convertAvoidSetToFlag(selections);
                            refreshHeader();
                        }
                    }
            );
        }

        // user intents to optimize
        if (view == btnOpt) {

            EventPublicationService.publish(RwEventData.RwEventAction.ORDER_STOPS_OPTIMIZE_CLICKED);

            // The launcher is told to reorder only after the user confirms the optimize prompt; a
            // negative answer keeps the screen open.
            RwCommands.isOptIntended(this, new RwOnCompleted() {
                @Override
                public void onPositive() {
                    finishWithResult(true);
                }

                @Override
                public void onNegative() {
                }
            });
        }

        // user intents to opt/cal/view
        if (view == btnCalc) {

            // Calculate finishes at once with reorder false, keeping the current stop order.
            EventPublicationService.publish(RwEventData.RwEventAction.ORDER_STOPS_CALCULATE_CLICKED);
            finishWithResult(false);
        }
    }


    // endregion

    // region EVENT HANDLERS
    @Override
    public void onCreate(Bundle bundle) {

        // Without an active route no layout is set and nothing is bound, so every view field stays
        // null.
        super.onCreate(bundle);

        _route = RwApp.model.activeRoute;

        if (_route == null) {
            // if the model or route is null, the activity can not be displayed
            // there is not sufficient data to display any meaningful information.
            return;
        }

        setContentView(R.layout.order_stops);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // from the toolbar set the action bar
        try {
            // Errors from installing the toolbar as the action bar are caught and ignored;
            // getSupportActionBar may then return null, and that case is checked below.
            setSupportActionBar(toolbar);
        } catch (Throwable e) {
            // ignored
        }

        // From the toolbar get support action bar
        ActionBar supportActionBar = getSupportActionBar();

        // decorate the item on the action bar
        if (supportActionBar != null) {

            // Shows a "home" button on the left hand side on ActionBar which
            // is the Activity icon.  The home icon can be made clickable with
            // setHomeButtonEnabled(true), and is handled in the override method
            // onOptionsItemSelected below.
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);

        }

        // set the activities internal variables from the singleton model
        _route = RwApp.model.activeRoute;
        // A route that is already manually ordered opens in ManSort mode, so the first drag does
        // not call enterManualReorderMode again.
        if (_route._isManualOrder) {
            _contextMode = ContextModes.ManSort;
        }

        // options Pane
        vueOptions = findViewById(R.id.vueOptions);
        vueZippy = findViewById(R.id.vueZippy);
        vueZippy.setOnClickListener(this);

        imgHide = findViewById(R.id.imgHide);
        txtHide = findViewById(R.id.txtHide);

        // The saved preference decides whether the options pane starts hidden.
        setOptionsVisibility(RwPrefUtils.getHideRouteOptions());


        btnStartTime = (LinearLayout) findViewById(R.id.btnDepTime);
        btnStartTime.setOnClickListener(this);

        lblDepTimeTitle = (TextView) findViewById(R.id.lblDepTimeTitle);
        lblDepTimeSubTitle = (TextView) findViewById(R.id.lblDepTimeSubTitle);

        btnStartPlace = (LinearLayout) findViewById(R.id.btnDepPoint);
        btnStartPlace.setOnClickListener(this);

        lblDepPointTitle = (TextView) findViewById(R.id.lblDepPointTitle);
        lblDepPointSubTitle = (TextView) findViewById(R.id.lblDepPointSubTitle);


        ivRoundTrip = (Button) findViewById(R.id.ivRoundTrip);
        ivRoundTrip.setOnClickListener(this);

        ivOptMode = (Button) findViewById(R.id.ivOptMode);
        ivOptMode.setOnClickListener(this);

        ivTravelMode = (Button) findViewById(R.id.ivTravelMode);
        ivTravelMode.setOnClickListener(this);

        ivAvoids = (Button) findViewById(R.id.ivAvoids);
        ivAvoids.setOnClickListener(this);


        // linear layout manager
        _layoutManager = new LinearLayoutManager(this);

        // listview
        _recycler = (RecyclerView) findViewById(R.id.recyclerView);

        // note that this adapter will be set in RefreshUI

        // bind layout manager
        _recycler.setLayoutManager(_layoutManager);

        // No adapter is set here; the list stays empty until the first RefreshListTask finishes.
        RwDivider embossedLineDecorator = new RwDivider(ContextCompat.getDrawable(this, R.drawable.divider));
        _recycler.addItemDecoration(embossedLineDecorator);

        // button bar (bottom)
        buttonbar = (LinearLayout) findViewById(R.id.btnBar);

        btnOpt = (LinearLayout) findViewById(R.id.btnOptimize);
        btnOpt.setOnClickListener(this);


        btnCalc = (LinearLayout) findViewById(R.id.btnCalc);
        btnCalc.setOnClickListener(this);

        // This helper handles swipes only: onMove refuses every move, while dragging is handled by
        // the second helper built in RefreshListTask.onPostExecute.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback
                = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            // defines the icon on swipe left or swipe right
            @Override
            public void onChildDraw(Canvas c,
                                    RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder,
                                    float dX,
                                    float dY,
                                    int actionState,
                                    boolean isCurrentlyActive) {

                int icon;
                // Drawing runs only while swiping: a colored background grows behind the row and
                // an icon is placed one third of the row's height in from the edge. For example, a
                // 90 px row gets a 30 × 30 px icon starting 30 px in from the side.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    View itemView = viewHolder.itemView;
                    float height = (float) itemView.getBottom() - (float) itemView.getTop();
                    float width = height / 3;

                    // A positive dX means a right swipe: the background runs from the row's left
                    // edge to dX and the edit icon is drawn near the left; otherwise the
                    // background fills the last |dX| pixels on the right and the trash icon is
                    // drawn near the right.
                    if (dX > 0) {
                        p.setColor(Color.parseColor("#388E3C"));
                        RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom());
                        c.drawRect(background, p);
                        icon = R.drawable.ic_action_edit;
                        RectF icon_dest = new RectF(itemView.getLeft() + width, itemView.getTop() + width, itemView.getLeft() + 2 * width, itemView.getBottom() - width);
                        c.drawBitmap(BitmapFactory.decodeResource(getResources(), icon), null, icon_dest, p);
                    } else {
                        p.setColor(Color.parseColor("#D32F2F"));
                        RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        c.drawRect(background, p);
                        icon = R.drawable.trash;
                        RectF icon_dest = new RectF(itemView.getRight() - 2 * width, itemView.getTop() + width, itemView.getRight() - width, itemView.getBottom() - width);
                        c.drawBitmap(BitmapFactory.decodeResource(getResources(), icon), null, icon_dest, p);
                    }
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            // defines action on swipe: left removes the stop, right edits it
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The swiped holder's adapter position indexes _itemsAll directly, so the list
                // must still match what the adapter shows.
                int position = viewHolder.getAdapterPosition();
                if (direction == ItemTouchHelper.LEFT) {
                    removeStop(viewHolder.itemView.getContext(), position);
                }

                if (direction == ItemTouchHelper.RIGHT) {
                    // A right swipe opens the stop editor without removing or rebinding the row.
                    RwStopEdit.show(RwOrderStops.this,_itemsAll.get(position).stop);
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);

        itemTouchHelper.attachToRecyclerView(_recycler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The two result blocks below act only on RESULT_OK. Because onResume runs after this
        // method and calls refreshUI, the time result has no refresh of its own.
        super.onActivityResult(requestCode, resultCode, data);

        // result of the route time picker
        if (requestCode == 10017 && resultCode == Activity.RESULT_OK) {
            boolean isStart = data.getBooleanExtra("isStart", false);
            boolean isHard = data.getBooleanExtra("isHard", false);
            long startMillis = data.getLongExtra("timeStart", 0L);
            long finishMillis = data.getLongExtra("timeFinish", 0L);

            // A zero start or finish time is logged with all four values; the assignments below
            // run either way.
            if (startMillis == 0L || finishMillis == 0L) {
                RwLog.log(TAG + ".onActivityResult",
                        String.format(Locale.US,
                                "ActResult_RouteTimePicker isStart:%1$b, isHard:%2$b, startMillis:%3$d, finishMillis:%4$d",
                                isStart, isHard, startMillis, finishMillis), 0);
            }

            // isStart chooses whether the hard flag applies to the start or the stop; both
            // branches store both times and then save the route locally.
            if (isStart) {
                _route._isHardStart = isHard;
                _route._schedStart = new DateTime(startMillis);
                _route._schedFinish = new DateTime(finishMillis);
            } else {
                _route._isHardStop = isHard;
                _route._schedStart = new DateTime(startMillis);
                _route._schedFinish = new DateTime(finishMillis);
            }
            _route.updateLocal(RwTxn.getTxnDbOnly());
        }

        // result of the route place picker
        if (requestCode == 10018 && resultCode == Activity.RESULT_OK) {
            boolean useGps = data.getBooleanExtra(RwRoutePlacePicker.EXTRA_FOR_RESULT_USE_GPS, false);
            double lat = data.getDoubleExtra(RwRoutePlacePicker.EXTRA_FOR_RESULT_LAT, 0.0);
            double lng = data.getDoubleExtra(RwRoutePlacePicker.EXTRA_FOR_RESULT_LNG, 0.0);
            String address = data.getStringExtra(RwRoutePlacePicker.EXTRA_FOR_RESULT_ADDRESS);

            // a changed start place invalidates the path
            if (_route._isDynPoint != useGps || _route.lat != lat || _route.lng != lng) {
                // The stored path is invalidated only when the GPS flag or the coordinates
                // actually differ, using exact double comparison, so picking the same place again
                // keeps it.
                _route.invalidatePath(RwTxn.getTxnDbOnly());
            }

            _route._isDynPoint = useGps;
            _route._address = address;
            _route.lat = lat;
            _route.lng = lng;
            _route.updateLocal(RwTxn.getTxnDbOnly());
            refreshUI();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.get_route, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns false, including the ones that handled the item.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            EventPublicationService.publish(RwEventData.RwEventAction.ORDER_STOPS_EXIT_UP_CLICKED);
            finish();
            return false;
        }

        if (itemId == R.id.menu_manualOrder) {
            EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.ORDER_STOPS_MANUAL_ORDER_CLICKED)
                    .data(RwEventData.RwEventParam.IS_MANUAL_ORDER, RwApp.model.activeRoute._isManualOrder)
                    .build());
            // The menu item toggles the manual-order mode, and the tracking event records the flag
            // value from before the toggle.
            if (RwApp.model.activeRoute._isManualOrder) {
                leaveManualReorderMode();
            } else {
                enterManualReorderMode();
            }
            return false;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Each return to the screen, including after a picker or the stop editor closes, reloads
        // the header and the stop list.
        refreshUI();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Puts a fixed entry into the bundle before the superclass saves its own state.
        bundle.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // Called from the drag handle's touch listener; it relies on _itemTouchHelper having been
        // built by a finished refresh.
        _itemTouchHelper.startDrag(holder);
    }

    /**
     * true hides the options pane and shows the expand icon with the "show" label; false shows the
     * pane with the collapse icon and the "hide" label.
     */
    void setOptionsVisibility(Boolean isHide)
    {
        if (isHide) {
            vueOptions.setVisibility(View.GONE);
            imgHide.setImageResource(R.drawable.ic_action_expand);
            txtHide.setText(R.string.txtOptionsShow);
        } else {
            vueOptions.setVisibility(View.VISIBLE);
            imgHide.setImageResource(R.drawable.ic_action_collapse);
            txtHide.setText(R.string.txtOptionsHide);
        }
    }


    // endregion

    // region METHODS



    public static void show(Activity parent) {

     // open an activity in context
     Intent intent = new Intent(parent, RwOrderStops.class);
     // Opened for a result, so the launcher receives the reorder flag set by finishWithResult.
     parent.startActivityForResult(intent, 10006);
     }

    /**
     * Wraps the reorder flag in the result intent and closes with RESULT_OK; the only exit without
     * a result is the home button.
     */
    void finishWithResult(boolean reorder) {
        // returns the variables parameters to the launcher
        Bundle bndl = new Bundle();
        bndl.putBoolean(EXTRA_FOR_RESULT_WITH_REORDER, reorder);

        Intent intent = new Intent();
        intent.putExtras(bndl);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * refreshUI returns early when this is null, and RefreshListTask skips building the adapter in
     * that case.
     */
    public RwHome getHome() {
        return RwHome._current;
    }

    /**
     * Returns an empty list when there is no active route, otherwise the stop items supplied by
     * the app; RefreshListTask calls this while holding the lock on RwApp.current.
     */
    public List<RwPin> getMapPins() {

        List<RwPin> result = new ArrayList<RwPin>();

        RwRoute route = RwApp.model.activeRoute;

        if (route != null) {
            result = RwApp.current.getActiveStopItems();
        }

        return result;
    }

    /**
     * Changes the mode and the route flag, shows the Calculate button and rebinds all rows; the
     * flag is only set in memory here, while resequence persists it after a move.
     */
    private void enterManualReorderMode() {
        _contextMode = ContextModes.ManSort;

        RwApp.model.activeRoute._isManualOrder = true;

        // to have the button bar always ready to be viewed
        btnCalc.setVisibility(View.VISIBLE);

        if (_adapter != null) {
            _adapter.notifyDataSetChanged();
        } else {
            RwLog.log(TAG, "_adapter == null enterManualReorderMode", 0);
        }
    }

    /**
     * The reverse of enterManualReorderMode: Normal mode, route flag cleared and Calculate button
     * hidden.
     */
    private void leaveManualReorderMode() {
        _contextMode = ContextModes.Normal;

        RwApp.model.activeRoute._isManualOrder = false;

        btnCalc.setVisibility(View.GONE);

        if (_adapter != null) {
            _adapter.notifyDataSetChanged();
        } else {
            RwLog.log(TAG, "_adapter == null leaveManualReorderMode", 0);
        }
    }

    /**
     * Rebuilds every header label and button from _route. The option buttons are checked for null
     * one by one, so a partly bound layout is skipped rather than throwing.
     */
    private void refreshHeader() {
        if (_route != null) {

            boolean isDynPoint = _route._isDynPoint;
            boolean isHardStart = _route._isHardStart;
            boolean isHardStop = _route._isHardStop;
            DateTime startTime = _route._schedStart;
            DateTime finishTime = _route._schedFinish;

            lblDepTimeTitle.setText(RwRoute.getStartTimeTitle(isHardStart, isHardStop));
            lblDepTimeSubTitle.setText(RwRoute.getStartTimeText(isHardStart, isHardStop, startTime, finishTime));

            lblDepPointTitle.setText(_route.getStartPlaceTitle(isDynPoint));
            lblDepPointSubTitle.setText(_route.getStartPlaceText(isDynPoint));

            if (ivRoundTrip != null) {
                String ann;
                Drawable attrib;
                // The text and top icon of the trip-type button follow _isRoundTrip.
                if (_route._isRoundTrip) {
                    ann = RwApp.current.getText(R.string.routeIsRoundTrip).toString();
                    attrib = getResources().getDrawable(R.drawable.attrib_rt);
                } else {
                    ann = RwApp.current.getText(R.string.routeIsNotRoundTrip).toString();
                    attrib = getResources().getDrawable(R.drawable.attrib_ow);
                }

                ivRoundTrip.setText(ann);
                ivRoundTrip.setCompoundDrawablesWithIntrinsicBounds(null, attrib, null, null);
            }

            if (ivOptMode != null) {
                Drawable attrib;
                // opt mode 2 is fastest
                if (_route._optMode == 2) {
                    attrib = getResources().getDrawable(R.drawable.attrib_fastest);
                } else {
                    attrib = getResources().getDrawable(R.drawable.attrib_shortest);
                }

                String ann = RwRoute.getOptModeText(_route._optMode);
                ivOptMode.setText(ann);
                ivOptMode.setCompoundDrawablesWithIntrinsicBounds(null, attrib, null, null);
            }

            if (ivTravelMode != null) {
                // The travel-mode picker supplies both the text resource and the icon resource for
                // the current mode, so the header and the picker show the same label.
                int annId = RwRouteOptTravelModePicker.getTravelModeTextId(_route._travelMode);
                ivTravelMode.setText(annId);

                int attribId = RwRouteOptTravelModePicker.getTravelModeResId(_route._travelMode);
                Drawable attrib = getResources().getDrawable(attribId);
                ivTravelMode.setCompoundDrawablesWithIntrinsicBounds(null, attrib, null, null);
            }

            if (ivAvoids != null && _route != null) {
                String avoids = RwTextUtils.getAvoidsText(_route);
                ivAvoids.setText(avoids);
            }

        }
    }


    /**
     * Makes the next restore scroll to the top of the list.
     */
    private void resetListPosition() {
        topView = 0;
        positionIndex = 0;
    }


    /**
     * Records the first visible position and how far that row sits below the top padding, so
     * restoreListPosition can bring back the exact scroll offset and not just the row.
     */
    private void saveListPosition() {
        // save index and top position
        positionIndex = _layoutManager.findFirstVisibleItemPosition();
        View startView = _recycler.getChildAt(0);
        topView = (startView == null) ? 0 : (startView.getTop() - _recycler.getPaddingTop());
    }


    /**
     * findFirstVisibleItemPosition returns NO_POSITION when no row is visible, and in that case no
     * scroll is attempted.
     */
    private void restoreListPosition() {

        // sanity check
        if (positionIndex != RecyclerView.NO_POSITION) {
            _layoutManager.scrollToPositionWithOffset(positionIndex, topView);
        }
    }


    /**
     * Runs on the main thread. The header is redrawn at once, while the list is reloaded by a
     * fresh task; cancelling the old task with interruption means its onPostExecute will not run,
     * so an older load cannot overwrite a newer one.
     */
    public void refreshUI() {

        RwHome home = getHome();
        if (null == home) {return;}

        synchronized (home) {
            RwRoute route = RwApp.model.activeRoute;

            if (route != null) {
                refreshHeader();

                // first cancel any task in progress.
                if (_refreshListTask != null) {
                    _refreshListTask.cancel(true);
                }

                _refreshListTask = (RefreshListTask) new RefreshListTask().execute();
            }
        }
    }


    /**
     * Called from a left swipe with the swiped adapter position. A null stop does nothing, and
     * without delete access only a dialog with a single dismiss button is shown, so the swiped row
     * is not redrawn in either case.
     */
    public void removeStop(final Context context, final int position) {
        // workhorse for the swipe remove event

        RwStop currentStop = _itemsAll.get(position).stop;
        final RwRoute route = RwApp.model.activeRoute;

        if (currentStop != null) {

            final RwStop stop = currentStop;

            // check if user has access to delete
            if (RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.Stop)) {

                // if prompting on delete requested
                if (RwPrefUtils.getConfirmStopDelete()) {

                    // On confirm the stop is removed from the route and then from the list, so
                    // later positions shift down by one. On cancel the row at the same position is
                    // rebound, which draws it back in place after the swipe.
                    RwOnCompleted completion = new RwOnCompleted() {
                        @Override
                        public void onPositive() {
                            // confirmed delete
                            unTarget(route, stop);

                            _itemsAll.remove(position);
                            _adapter.notifyItemRemoved(position);
                        }

                        @Override
                        public void onNegative() {
                            // delete cancelled
                            restoreListPosition();
                            _adapter.notifyItemChanged(position);
                        }
                    };

                    // prompt for delete
                    RwApp.current.confirmDelete(context, RwApp.current.getString(R.string.txtConfirmDelete),
                            RwApp.current.getString(R.string.locDeleteSelectStop), completion);
                } else {
                    // no prompt
                    unTarget(route, stop);
                    _itemsAll.remove(position);
                    _adapter.notifyItemRemoved(position);
                }
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setNeutralButton(R.string.txtGotIt, (dialog, which) -> dialog.cancel());
                builder.create();
                builder.show();
            }
        }
    }

    /**
     * A null stop logs twice: once for the null stop and once more, because isProperlyRemoved
     * stays false.
     */
    public void unTarget(RwRoute route, RwStop stop)
    {
        boolean isProperlyRemoved = false;

        if (stop != null) {
            isProperlyRemoved = RwCommands.removeStop(route, stop);
        } else {
            L.d(TAG, "Stop null");
            RwLog.log(TAG, "Stop null ", 1);
        }

        if (!isProperlyRemoved) {
            RwLog.log(TAG, "Can't remove stop ", 1);
        }
    }

    // endregion

    // region INNER CLASSES

    public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

        /**
         * Adapter that receives move and dismiss notifications from this callback; here it is the
         * PlanAdapter built in the same refresh.
         */
        private final ItemTouchHelperAdapter mAdapter;

        public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        /**
         * Only vertical drags are allowed and the swipe flags are zero, so this helper never
         * swipes even though swiping is enabled; swipes come from the helper set up in onCreate.
         */
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        /**
         * An unknown source position is treated as row 0. The first real move out of Normal mode
         * switches the screen into manual reorder.
         */
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            int fromPosition = source.getBindingAdapterPosition();
            if (fromPosition == RecyclerView.NO_POSITION) {
                fromPosition = 0;
            }
            int toPosition = target.getBindingAdapterPosition();
            // Notify the adapter of the move
            if (fromPosition != toPosition) {
                mAdapter.onItemMove(fromPosition, toPosition);
                if (_contextMode == ContextModes.Normal)
                    enterManualReorderMode();
            }
            return true;
        }

        /**
         * Forwards the swiped row's position to the adapter's onItemDismiss.
         */
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            // Notify the adapter of the dismissal
            mAdapter.onItemDismiss(viewHolder.getBindingAdapterPosition());
        }


    }

    /**
     * route is captured when the task is created, on the main thread, and doInBackground checks
     * it; onPostExecute reads the active route again, because it may have changed meanwhile.
     */
    private class RefreshListTask extends AsyncTask<Void, Void, Void> {

        RwRoute route = RwApp.model.activeRoute;

        List<RwPin> pins;

        public RefreshListTask() {
        }

        /**
         * Leaves pins null when there is no route or no stop list, and onPostExecute then keeps
         * the previous _itemsAll.
         */
        protected Void doInBackground(Void... params) {
            if (route == null || route._stops == null) return null;

            // guard the shared list
            synchronized (RwApp.current) {
                pins = getMapPins();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // Any exception while applying the result is logged and dropped, leaving the previous
            // adapter in place.
            try {
                RwHome home = getHome();
                RwRoute route = RwApp.model.activeRoute;

                // prevent this same object from being a second run
                _refreshListTask = null;

                // sanity check
                if (route == null || route._stops == null) return;

                synchronized (RwApp.current) {

                    // A new list replaces _itemsAll; a null result keeps the old one, so a failed
                    // load still shows the earlier rows.
                    if (pins != null) {
                        _itemsAll = pins;
                    }

                    if (btnCalc != null) {

                        // Calculate is shown only for a manually ordered route, which matches the
                        // enter and leave methods.
                        if (route._isManualOrder) {
                            btnCalc.setVisibility(View.VISIBLE);
                        } else {
                            btnCalc.setVisibility(View.GONE);
                        }

                        // sanity check
                        if (_itemsAll == null) {
                            return;
                        }

                        if (home == null) {
                            return;
                        }

                        // Creating the adapter sorts _itemsAll by sequence, and the position is
                        // restored afterwards so the list does not jump to the top.
                        _adapter = new PlanAdapter(RwOrderStops.this);
                        _recycler.setAdapter(_adapter);

                        // The old drag helper is detached before the new one is attached, so only
                        // one drag helper built here acts on the list at a time.
                        if (_itemTouchHelper != null) {
                            _itemTouchHelper.attachToRecyclerView(null);
                        }
                        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(_adapter);
                        _itemTouchHelper = new ItemTouchHelper(callback);
                        _itemTouchHelper.attachToRecyclerView(_recycler);

                        // restore the topview and index
                        restoreListPosition();

                    }

                }

            } catch (Exception ex) {
                RwLog.log(TAG, "onPostExecute", ex, 1);
            }
        }
    }

    /**
     * Holds the views of one stop row. A long press forces manual reorder mode, and drags started
     * from the handle go through the activity's onStartDrag.
     */
    private class ItemHolder extends SwappingHolder implements View.OnLongClickListener {
        private final ImageView imgAction;
        public final ImageView imgDragHandle;

        private final TextView lblTitle, lblAddress;
        private final TextView lblWest1, lblWest2;
        private final TextView lblEast1, lblEast2;
        private final TextView lblNote, lblVio;

        private final ImageView imgStar;

        private final Button btnAction;

        private final ImageView imgVio;

        /**
         * Set to false and not read by any code in this class.
         */
        boolean _isDragVisible = false;

        public ItemHolder(View itemView) {
            super(itemView);

            // enable long click on the holder single dragging
            itemView.setOnLongClickListener(this);


            // bind to the visual elements
            btnAction = (Button) itemView.findViewById(R.id.btnAction);

            imgAction = (ImageView) itemView.findViewById(R.id.imgAction);

            lblTitle = (TextView) itemView.findViewById(R.id.lblTitle);
            lblAddress = (TextView) itemView.findViewById(R.id.lblAddress);
            lblWest1 = (TextView) itemView.findViewById(R.id.lblWest1);
            lblWest2 = (TextView) itemView.findViewById(R.id.lblWest2);
            lblEast1 = (TextView) itemView.findViewById(R.id.lblEast1);
            lblEast2 = (TextView) itemView.findViewById(R.id.lblEast2);

            lblNote = (TextView) itemView.findViewById(R.id.lblNote);
            lblVio = (TextView) itemView.findViewById(R.id.lblVio);

            imgStar = (ImageView) itemView.findViewById(R.id.imgStar);

            imgVio = (ImageView) itemView.findViewById(R.id.imgVio);

            imgDragHandle = (ImageView) itemView.findViewById(R.id.imgDragHandle); // Gives a handle to the ImageView
            imgDragHandle.setVisibility(View.VISIBLE); // By default, shows the ImageView
        }


        /**
         * Returning true consumes the long press. Dragging also starts on long press, because the
         * drag callback enables it.
         */
        @Override
        public boolean onLongClick(View view) {
            // in case the user canceled the reorder mode mid stream enter reorder mode again
            enterManualReorderMode();
            return true;
        }

        /**
         * Fills one row from the pin and its stop. Every text starts empty, so a null stop or a
         * missing value clears what a recycled row showed before.
         */
        void bindStopRow(RwPin pin, RwStop stop) {

            Context context = RwOrderStops.this;

            RwRoute route = RwApp.model.activeRoute;

            String title = "";
            String address = "";
            String note = "";
            String violation = "";

            String txtWest1 = "";
            String txtEast1 = "";

            String txtWest2 = "";
            String txtEast2 = "";

            String remarks = "";

            Bitmap bmp = null;

            Location mLastLocation;
            if (route != null) {
                mLastLocation = new Location("TalmeZa");
                mLastLocation.setLatitude(route.lat);
                mLastLocation.setLongitude(route.lng);
            } else {
                L.d(TAG, "Route is null");
                RwLog.log(TAG, "Route is null, not setting start location", 1);
            }

            if (stop != null) {

                note = stop._note;
                title = stop._name;
                address = stop._address;

                // Drive info, service time and arrival–departure text are built only for completed
                // or available stops; any other stop gets the value 4 written into its violations
                // before the violation text is built below.
                if (stop._isComplete || stop.getIsAvailable()) {

                    // distance from prev stop
                    String legInfo[] = stop.toStringDriveInfo();
                    // The first two entries of the drive info fill the two west labels; a null
                    // array leaves both empty.
                    if (legInfo != null) {
                        txtWest1 = legInfo[0];
                        txtWest2 = legInfo[1];
                    }

                    // svc time
                    int svcTime = stop.getEffSvcTime();
                    String format = context.getString(R.string.stop_service_time_d_mins);
                    txtEast2 = String.format(Locale.getDefault(), format, svcTime);

                    // arrival - departure
                    String arrive = (stop._timeOfArr != null) ? RwTextUtils.formatTime(stop._timeOfArr) : null;
                    String depart = (stop._timeOfDep != null) ? RwTextUtils.formatTime(stop._timeOfDep) : null;

                    // The arrival–departure range is shown only when both times exist, for example
                    // "9:00 - 9:15".
                    if (arrive != null && depart != null) {
                        txtEast1 = arrive + " - " + depart;
                    }
                } else {
                    // stop is not available
                    stop._violations = 4;
                }

                // Built after the availability check, so the violation value set for an
                // unavailable stop is included in the remarks.
                remarks = stop.toStringViolations();

                bmp = pin.getBmp();

                // completed stops show the last check-in time
                if (stop._isComplete) {
                    // For completed stops the east label shows the last check-in time instead of
                    // the arrival range, or stays empty when there is none.
                    DateTime lastCheckIn = stop.getLastCheckIn();
                    txtEast1 = (lastCheckIn != null) ? RwTextUtils.formatTime(lastCheckIn) : "";
                }

            }

            // load elements of the visual holder
            lblTitle.setText(title);
            lblAddress.setText(address);

            lblWest1.setText(txtWest1);
            lblWest2.setText(txtWest2);
            lblEast1.setText(txtEast1);
            lblEast2.setText(txtEast2);

            violation = remarks;
            lblVio.setText(violation);

            imgAction.setImageBitmap(bmp); // set the pin icon

            RwAppUtils.setViolations(violation, lblVio, imgVio);
            RwAppUtils.setNote(note, lblNote);

            // The stop may be null here; the star indicator receives it unchanged.
            RwAppUtils.setFaveIndicator(stop, imgStar, -1);

       }
   }

    /**
     * Adapter over the shared _itemsAll that turns drag moves into list swaps and renumbers the
     * stops after each move.
     */
    private class PlanAdapter extends RecyclerView.Adapter<ItemHolder>
            implements ItemTouchHelperAdapter {

        private final OnStartDragListener mDragStartListener;

        public PlanAdapter(OnStartDragListener dragListener) {
            this.mDragStartListener = dragListener;

            // Sorts the shared list in place by sequence, so the list keeps this order for the
            // swipe callbacks and removeStop too.
            if(_itemsAll.size()>1) {
                Collections.sort(_itemsAll, _comparator);
            }

        }

        @Override
        public int getItemCount() {
            return _itemsAll.size();
        }

        @Override
        public void onItemDismiss(int position) {
            _itemsAll.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {

            // Negative positions are logged and ignored, leaving the list and the stop sequences
            // unchanged.
            if (fromPosition < 0 || toPosition < 0) {
                RwLog.log(TAG, "onItemMove from: " + fromPosition + " to: " + toPosition, 0);
                return;
            }

            // Moving one row by adjacent swaps keeps the order of the rows between the two
            // positions. For example, moving index 1 to 3 in [A,B,C,D] swaps (1,2), then (2,3),
            // which gives [A,C,D,B].
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(_itemsAll, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(_itemsAll, i, i - 1);
                }
            }

            resequence();
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * Numbers stop pins 1, 2, 3 … in list order and skips other pins, so a list [stop, other,
         * stop] gets sequences 1 and 2. It then invalidates the path and saves the route deeply as
         * manually ordered; a list with fewer than two items is left untouched.
         */
        public List<RwPin> resequence() {

            if (_itemsAll != null && _itemsAll.size() > 1) {

                int _sequence = 1;
                for (RwPin pin : _itemsAll) {
                    if (pin.isStop()) {
                        // The stop's itinerary is cleared because its position in the route has
                        // changed.
                        pin.stop.clearItinerary();
                        pin.stop._sequence = _sequence++;
                    }
                }

                // keep the route updated
                if (_route != null) {
                    _route.invalidatePath(RwTxn.getTxnDbOnly());
                    _route._isManualOrder = true;
                    _route.updateDeep(RwTxn.getTxnDbOnly());
                }
            }

            return _itemsAll;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.multi_row, parent, false);


            // Associate this ItemHolder with this View
            return new ItemHolder(itemView);
        }


        /**
         * Each bind adds a new touch listener to the drag handle; a press on the handle starts a
         * drag at once without waiting for a long press.
         */
        @Override
        public void onBindViewHolder(final ItemHolder holder, int position) {

            // Add a touch listener to the drag handle
            holder.imgDragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(holder);
                    }
                    // Returning false leaves the touch event unconsumed, so other handlers still
                    // receive it.
                    return false;
                }
            });

            // grab the pin and bind its stop
            RwPin pin = _itemsAll.get(position);
            RwStop stop = pin.stop;
            holder.bindStopRow(pin, stop);
        }
    }

    // endregion
}
