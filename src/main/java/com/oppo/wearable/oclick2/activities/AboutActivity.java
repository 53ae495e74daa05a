/*
 * Shows a fixed three-row list in which each row pairs a title from the about_title string array
 * with a value: the model constant, the firmware version held by OADManager2, or this package's
 * version name. The adapter asks the activity for each value through getValues every time a row is
 * bound, so the firmware row shows whatever OADManager2 returns at that moment. Tapping the
 * back-and-title bar finishes the activity.
 */
package com.oppo.wearable.oclick2.activities;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oppo.wearable.oclick2.R;
import com.oppo.wearable.oclick2.oad.OADManager2;
import com.oppo.wearable.oclick2.util.Constants;

public class AboutActivity extends Activity {

	/**
	 * Row count; the about_title array needs at least this many entries, or titles[position] in
	 * getView throws ArrayIndexOutOfBoundsException.
	 */
	private static final int ITEM_COUNT = 3;
	/**
	 * Row positions act both as the keys in getValues and as indexes into the titles array, so
	 * these values fix the order of the rows.
	 */
	private static final int MODEL_ITEM = 0;
	private static final int FM_ITEM = 1;
	private static final int APP_ITEM = 2;

	private ListView mListView;
	private MyAdapter mMyAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setupViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setupViews() {
		mMyAdapter = new MyAdapter();
		mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(mMyAdapter);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.about_title);
		LinearLayout backAndTitle = (LinearLayout) findViewById(R.id.back_and_title);
		backAndTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});
	}

	/**
	 * Returns the text for a row position; any position outside 0..2 falls to the default case and
	 * returns null.
	 */
	public CharSequence getValues(int position) {
		CharSequence result = null;
		switch (position) {
		case MODEL_ITEM:
			result = Constants.MODEL;
			break;
		case FM_ITEM:
			String fm = OADManager2.getInstance().getTargetFMVerion();
			// A null firmware version is replaced by the connect_to_read_fm prompt text.
			if (fm == null) {
				result = getResources().getString(R.string.connect_to_read_fm);
			} else {
				result = fm;
			}
			break;
		case APP_ITEM:
			result = getVersion();
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Reads versionName from this package's PackageInfo; if the lookup throws
	 * NameNotFoundException, the stack trace is printed and null is returned.
	 */
	private String getVersion() {

		String version = null;
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			e.printStackTrace();
		}
		return version;
	}

	private class MyAdapter extends BaseAdapter {

		private String[] titles;

		public MyAdapter() {
			titles = getResources().getStringArray(R.array.about_title);
		}

		@Override
		public int getCount() {
			return ITEM_COUNT;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < ITEM_COUNT) {
				// A null convertView is inflated once, and a recycled view is reused as it is, so
				// each bind only resets its two texts.
				if (convertView == null) {
					convertView = LayoutInflater.from(getApplicationContext())
							.inflate(R.layout.about_item, null);
				}
				TextView title = (TextView) convertView.findViewById(R.id.about_title);
				title.setText(titles[position]);
				TextView value = (TextView) convertView.findViewById(R.id.about_value);
				value.setText(getValues(position));
			}
			return convertView;
		}
	}
}
