package com.solviren.android.common.activity;

import android.annotation.TargetApi;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Class that is meant to subclassed when a user needs to show a {@link android.app.Activity} with a
 * single {@link android.view.View}.
 */
@Instrumented
public class SingleViewActivity extends AppCompatActivity {

    private View mView;

    public void setFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // commitAllowingStateLoss lets the replace run even after the activity state is saved, but
        // then the change may be lost if the activity is restored.
        fragmentTransaction.replace(android.R.id.content, fragment).commitAllowingStateLoss();

        // run the replacement right away instead of waiting for the next frame
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Generates a new view id.
     *
     * @return a generated view id.
     */
    @TargetApi(17)
    private int generateViewId() {
        return View.generateViewId();
    }

    /**
     * Generates a view id for the given view if it currently doesn't have one.
     *
     * @param view The view to set an id to.
     */
    private void setViewIdIfNone(View view) {
        // Only views without an id get one, so an id set by a layout or by the caller is kept.
        if (view.getId() == View.NO_ID) {
            int id = generateViewId();
            view.setId(id);
        }
    }

    /**
     * Set the {@link View} for this {@link android.app.Activity}.
     *
     * @param view the {@link View} for this {@link android.app.Activity}.
     * @return the ID of this {@link View}.
     */
    public int setView(View view) {
        mView = view;
        // The id is assigned before setContentView so that setView can always return a usable id.
        setViewIdIfNone(mView);
        setContentView(mView);

        return mView.getId();
    }

    public View getView() {
        return mView;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The monitor is told after super.onStart, and onStop mirrors it, so each start is paired
        // with a stop.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
