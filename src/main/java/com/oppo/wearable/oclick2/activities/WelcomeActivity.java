/*
 * Uses a stored first-in flag at launch to choose between the first-run guide and the main screen,
 * and otherwise pages through the guide layouts. The flag is cleared only when a page's begin
 * button is pressed, which also opens the scan screen marked as coming from the guide.
 */
package com.oppo.wearable.oclick2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oppo.customer.ui.AnimationDirector;
import com.oppo.wearable.oclick2.R;
import com.oppo.wearable.oclick2.util.Constants;

/**
 * First-run guide: a pager over the feature pages, whose last page leads to the scan screen. Once
 * the guide has been seen, the main screen opens instead.
 */
public class WelcomeActivity extends Activity implements View.OnClickListener {

	/**
	 * Pager pages in display order. Any page that holds a view with id begin gets the click
	 * listener.
	 */
	private static final int[] PAGES = { R.layout.welcome_remote_control,
			R.layout.welcome_callphone, R.layout.welcome_notify,
			R.layout.welcome_connection_report, R.layout.welcome_main };

	private SharedPreferences mPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		// The flag defaults to true, so a fresh install shows the guide.
		if (!mPreferences.getBoolean(Constants.PREFERENCES_FIRST_IN, true)) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			// Returning here skips inflating the guide for an activity that is already finishing.
			return;
		}
		setContentView(R.layout.welcome);
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new GuideAdapter());
		pager.setOnPageChangeListener(new AnimationDirector(this, pager,
				findViewById(R.id.welcome_container)));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.begin) {
			// commit writes the flag synchronously before leaving, so the next launch goes
			// straight to the main screen.
			mPreferences.edit().putBoolean(Constants.PREFERENCES_FIRST_IN, false).commit();
			Intent intent = new Intent(this, ScanMainActivity.class);
			intent.putExtra(Constants.INTENT_KEY_FROM_WHERE, Constants.INTENT_VALUE_FROM_WELCOME);
			startActivity(intent);
			finish();
		}
	}

	private class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return PAGES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(WelcomeActivity.this).inflate(PAGES[position],
					container, false);
			View begin = page.findViewById(R.id.begin);
			if (begin != null) {
				begin.setOnClickListener(WelcomeActivity.this);
			}
			// The page view itself is the key handed back to the pager, and isViewFromObject
			// matches it by identity.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
