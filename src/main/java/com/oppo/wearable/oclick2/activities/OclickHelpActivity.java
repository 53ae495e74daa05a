/*
 * Loads a bundled HTML help page into a WebView, choosing it by the default locale's three-letter
 * country code, and finishes the activity when the back-and-title bar is tapped.
 */
package com.oppo.wearable.oclick2.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.oppo.wearable.oclick2.R;

import java.util.Locale;

public class OclickHelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		WebView webView = (WebView) findViewById(R.id.oclick_help);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// The country, not the language, picks the page: "CHN" loads the cn page, "TWN" the tw
		// page, and every other country falls back to the en page.
		String language = Locale.getDefault().getISO3Country();
		loadResource(webView, language);
		LinearLayout backAndTitle = (LinearLayout) findViewById(R.id.back_and_title);
		backAndTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				OclickHelpActivity.this.finish();

			}
		});
	}

	private void loadResource(WebView webView, String language) {
		if (language.equals("CHN")) {
			webView.loadUrl("file:///android_asset/help_html/oclick_help_cn.html");
		} else if (language.equals("TWN")) {
			webView.loadUrl("file:///android_asset/help_html/oclick_help_tw.html");
		} else {
			webView.loadUrl("file:///android_asset/help_html/oclick_help_en.html");
		}
	}

}
