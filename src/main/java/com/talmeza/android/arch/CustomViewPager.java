/*
 * Pages like a ViewPager but, while the last page is shown, watches for a touch that ends left of
 * where it started and reports it through OnSwipeOutListener.onSwipeOutAtEnd. Every event is still
 * passed on to ViewPager, so normal paging continues.
 */
package com.talmeza.android.arch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * View pager with custom OnTouchEvent that detects a swipe left performed while the last page is shown
 * and reports it to the swipe-out listener.
 */
public class CustomViewPager extends ViewPager {

    float mStartDragX;
    OnSwipeOutListener mListener;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getAdapter() == null) {
            return super.onTouchEvent(ev);
        }

        // Example: down at x=300 and up at x=120 on the last page gives 120 < 300 and fires the
        // callback, so a listener must have been set first. Other pages reset the start point, so
        // an old value cannot trigger it.
        if (getCurrentItem() == getAdapter().getCount() - 1) {
            float x = ev.getX();
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mStartDragX = x;
                    break;
                case MotionEvent.ACTION_UP:
                    if (x < mStartDragX) {
                        mListener.onSwipeOutAtEnd();
                    } else {
                        mStartDragX = 0f;
                    }
                    break;
            }
        } else {
            mStartDragX = 0f;
        }
        return super.onTouchEvent(ev);
    }
}
