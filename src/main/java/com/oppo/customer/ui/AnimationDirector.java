/*
 * Drives the decorations of a pager walkthrough: a row of page dots, a drifting image that follows
 * the scroll, and an image that blinks on the last page. The constructor finds these views inside
 * the container, marks the dot of page 0 as current and loads drift positions and angles from
 * resources. It must then be registered as the pager's page change listener to have any effect.
 * onPageScrolled places the drift image, onPageSelected moves the current dot and hides the drift
 * image on page 0, and onPageScrollStateChanged starts or stops the blink loop that FlickerHandler
 * runs.
 */
package com.oppo.customer.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oppo.wearable.oclick2.R;

import java.lang.ref.WeakReference;

import oppo.wearable.support.util.LogUtil;

public class AnimationDirector implements ViewPager.OnPageChangeListener {
    private static final String TAG = "AnimationDirector";
    private static final int MSG_FLICKER = 1;
    private static final int FLICKER_INTERVAL = 500;
    private ViewPager mPager;
    private View mDriftView;
    private View mFlickerView;
    /**
     * Holds one dot per adapter page, taken in order from the first children of the dot group; the
     * current page's dot is disabled and the others are enabled.
     */
    private ImageView[] dots;
    /**
     * Drift coordinates in pixels, where index i is where the image rests on page i. Scrolling
     * from the last page still reads index page + 1, so each array needs one more entry than the
     * pager has pages.
     */
    private float[] posX;
    private float[] posY;
    private int[] angle;
    private int screenWidth;
    private int curPage;
    private FlickerHandler mFlickerHandler;

    public AnimationDirector(Context cxt, ViewPager viewpager, View container) {
        posX = null;
        posY = null;
        angle = null;
        screenWidth = 0;
        curPage = 0;
        mFlickerHandler = null;

        mPager = viewpager;
        mDriftView = container.findViewById(R.id.img_drift);
        mFlickerView = container.findViewById(R.id.img_flicker);
        mFlickerHandler = new FlickerHandler(mFlickerView);
        LinearLayout dotGroup = (LinearLayout) container.findViewById(R.id.ll);
        initDots(dotGroup);
        initPosition(cxt);
    }

    private void initDots(LinearLayout parent) {
        // The dot group must have at least as many children as the adapter has pages, and each of
        // them must be an ImageView.
        int pages = mPager.getAdapter().getCount();
        dots = new ImageView[pages];
        for (int i = 0; i < pages; i++) {
            dots[i] = (ImageView) parent.getChildAt(i);
            dots[i].setEnabled(true);
        }
        dots[curPage].setEnabled(false);
    }

    public void initPosition(Context cxt) {
        // drift_x and drift_y hold dp values, which are multiplied by density to get pixels: 100
        // dp at density 2.0 becomes 200 px. The drift_angle values are used as rotation degrees
        // without change.
        screenWidth = cxt.getResources().getDisplayMetrics().widthPixels;
        int[] tmpX = cxt.getResources().getIntArray(R.array.drift_x);
        int[] tmpY = cxt.getResources().getIntArray(R.array.drift_y);
        float density = cxt.getResources().getDisplayMetrics().density;
        LogUtil.d(TAG, "density: " + density);
        int length = tmpX.length;
        posX = new float[length];
        posY = new float[length];
        for (int i = 0; i < length; i++) {
            posX[i] = tmpX[i] * density;
            posY[i] = tmpY[i] * density;
        }
        angle = cxt.getResources().getIntArray(R.array.drift_angle);
    }

    @Override
    public void onPageScrolled(int page, float pageOffset, int offsetPixels) {
        // On page 0 the image keeps its page-1 spot but is pushed right by the part of page 1
        // still off screen. On a 1080 px screen with 270 px scrolled, x is posX[1] + 810, so the
        // image slides in together with page 1.
        if (page == 0) {
            mDriftView.setX(posX[1] + (screenWidth - offsetPixels));
            mDriftView.setY(posY[1]);
            mDriftView.setRotation(angle[1]);
        } else {
            // Between any other pages, position and angle blend linearly toward page + 1. At
            // pageOffset 0.25 from page 2, x is 0.75 × posX[2] + 0.25 × posX[3].
            mDriftView.setX(posX[page + 1] * pageOffset + posX[page] * (1.0f - pageOffset));
            mDriftView.setY(posY[page + 1] * pageOffset + posY[page] * (1.0f - pageOffset));
            mDriftView.setRotation(angle[page + 1] * pageOffset + angle[page] * (1.0f - pageOffset));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d(TAG, "onPageScrollStateChanged: " + state);
        // Blinking starts only once scrolling has settled on the last page. Any other state, such
        // as dragging away from it, cancels the queued blink messages and hides the view.
        if (state == ViewPager.SCROLL_STATE_IDLE
                && mPager.getCurrentItem() == mPager.getAdapter().getCount() - 1) {
            mFlickerView.setVisibility(View.VISIBLE);
            // The view is made visible now, so the first message 500 ms later hides it.
            mFlickerHandler.sendEmptyMessageDelayed(MSG_FLICKER, FLICKER_INTERVAL);
        } else {
            mFlickerHandler.removeMessages(MSG_FLICKER);
            mFlickerView.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onPageSelected(int page) {
        setCurDot(page);
        // onPageScrolled still moves the image while page 0 is showing, but it stays invisible
        // until another page is selected.
        if (page == 0) {
            mDriftView.setVisibility(View.INVISIBLE);
        } else {
            mDriftView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurDot(int position) {
        int pages = mPager.getAdapter().getCount();
        // Positions out of range are ignored so the dots array is never indexed past its ends. An
        // unchanged position is also ignored, because otherwise the same dot would be disabled and
        // then enabled again.
        if (position < 0 || position > pages - 1 || curPage == position) {
            return;
        }

        dots[position].setEnabled(false);
        dots[curPage].setEnabled(true);

        curPage = position;
    }

    /**
     * Handler for update the flicker view.
     * 
     */
    private static class FlickerHandler extends Handler {
        /**
         * The view is held through a weak reference, so it can still be collected while delayed
         * messages remain queued on this handler.
         */
        private WeakReference<View> mWeakFlickerView = null;

        public FlickerHandler(View view) {
            mWeakFlickerView = new WeakReference<View>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_FLICKER) {
                toogleFlickView();
                // Each message toggles the view and queues the next one, so the view blinks every
                // 500 ms until removeMessages breaks the chain.
                sendEmptyMessageDelayed(MSG_FLICKER, FLICKER_INTERVAL);
            }
        }

        private void toogleFlickView() {
            View flicker = mWeakFlickerView.get();
            if (flicker != null) {
                if (flicker.getVisibility() == View.VISIBLE) {
                    flicker.setVisibility(View.INVISIBLE);
                } else {
                    flicker.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
