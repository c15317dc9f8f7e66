/*
 * Onboarding page that asks the user to allow push notifications, with static checks deciding
 * whether the page is needed at all. When the view is created, the body text and the skip button's
 * visibility depend on the account kind, checked in the order driver, then flex, then pro. Each
 * button tap publishes a tracking event and then passes the choice to RwOnboard.current.
 */
package com.talmeza.android.ui.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.solviren.android.common.tracking.EventPublicationService;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.RwPrefUtils;

public class RwOnboard5Push extends Fragment {
  private LinearLayout mBtnAllowPush, mBtnSkipPush;
  private TextView mLblBody;

  /**
   * Uses the application context from RwApp.current, so it needs no attached fragment; false means
   * notifications are blocked for the whole app.
   */
  public static boolean isPushEnabled() {
    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(RwApp.current);
    return notificationManagerCompat.areNotificationsEnabled();
  }
  /**
   * Notifications must be off, and the user must be a driver, a flex account or pro; a driver
   * needing the page is therefore also caught by shouldDisplayOnResume.
   */
  public static boolean shouldDisplayForOnboarding() {
    return !isPushEnabled() &&
        (RwApp.current.isDriver() || RwApp.current.user.isFlexAccount() || RwPrefUtils.getIsPro());
  }
  public static boolean shouldDisplayOnResume() {
    return !isPushEnabled() && RwApp.current.isDriver();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.ob5_push, container, false);

    mBtnAllowPush = (LinearLayout) view.findViewById(R.id.btnAllowPush);
    mBtnAllowPush.setOnClickListener((v) -> {
      EventPublicationService.publish(RwEventData.RwEventAction.ONBOARDING_PUSH_ALLOW_CLICKED);
      RwOnboard.current.onAllowPushSelected();
    });

    mBtnSkipPush = (LinearLayout) view.findViewById(R.id.btnSkipPush);
    mBtnSkipPush.setOnClickListener((v) -> {
      EventPublicationService.publish(RwEventData.RwEventAction.ONBOARDING_PUSH_SKIP_CLICKED);
      RwOnboard.current.onSkipPushSelected();
    });

    mLblBody = (TextView) view.findViewById(R.id.lblBody);
    // Figure out what we should display
    // Drivers must allow push, so no skip button
    if (RwApp.current.isDriver() ) {
      mLblBody.setText(R.string.txtPermPushBodyFlexDriver);
      mBtnSkipPush.setVisibility(View.GONE);
    }
    // Flex account, they can skip it
    else if (RwApp.current.user.isFlexAccount()) {
      mLblBody.setText(R.string.txtPermPushBodyFlex);
      mBtnSkipPush.setVisibility(View.VISIBLE);
    }
    // Pro account, they can skip it
    else if (RwPrefUtils.getIsPro()) {
      mLblBody.setText(R.string.txtPermPushBodyPro);
      mBtnSkipPush.setVisibility(View.VISIBLE);
    }

    return view;
  }
  public void onDisplay() {

  }
}
