/*
 * Shows the tutorial pager on its own, with the same wizard adapter and snapping page indicator as
 * the welcome screen; page changes go to a WizardPageChangeListener. Swiping out of the pager
 * restyles the finish button, and tapping that button closes the activity and returns to the
 * caller.
 */
package com.talmeza.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmeza.android.R;
import com.talmeza.android.arch.CirclePageIndicator;
import com.talmeza.android.arch.CustomViewPager;
import com.talmeza.android.arch.OnSwipeOutListener;
import com.talmeza.android.arch.WizardPagerAdapter;

public class RwWizard extends Activity implements
        View.OnClickListener, OnSwipeOutListener {

	TextView swipeText;
	LinearLayout finishButton;
	TextView finishText;

	private CustomViewPager pager;
	private PagerAdapter pagerAdapter;
	private CirclePageIndicator pageIndicator;

    int currentIndex = -1;

	/**
	 * Starts the wizard as a normal activity on top of the caller; no extras are added to the
	 * intent.
	 */
	public static void launch(Activity callingScreen, String tutorialName) {

        Intent intent = new Intent(callingScreen, RwWizard.class);
		callingScreen.startActivity(intent);
    }
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.wizard);

		swipeText = (TextView) findViewById(R.id.lblSwipeText);
		finishButton = (LinearLayout) findViewById(R.id.btnFinishTutorial);
		finishButton.setOnClickListener(this);

		finishText = (TextView) findViewById(R.id.txtFinishTutorial);

		pager = (CustomViewPager) findViewById(R.id.wizard_pager);
		pagerAdapter = new WizardPagerAdapter(getFragmentManager());
		pager.setAdapter(pagerAdapter);

		pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		pageIndicator.setViewPager(pager);
		pageIndicator.setSnap(true);

		// Listeners are attached only after the adapter and the indicator are bound to the pager.
		pager.setOnSwipeOutListener(this);
		pageIndicator.setOnPageChangeListener(new WizardPageChangeListener(this));
    }

    @Override
    public void onClick(View view) {
        if (view == finishButton){
            finish();
        }
    }

	@Override
	public void onStart() {
	    super.onStart();
	    com.google.a.a.a.p.a((Context) this).a(this);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    com.google.a.a.a.p.a((Context) this).b(this);
	}

	@Override
	public void onSwipeOut() {

		finishButton.setBackgroundResource(R.drawable.button_tutorial_complete);
	}
}
