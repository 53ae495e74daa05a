/*
 * Checks the about screen's three value rows with no fob connected, and the help page the help
 * screen loads for the default locale.
 */
package com.oppo.wearable.oclick2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.oppo.wearable.oclick2.activities.AboutActivity;
import com.oppo.wearable.oclick2.activities.OclickHelpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** Jobs 13 and 14: the about rows and the help page for the locale. */
@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {
    private TestApp mApp;

    @Before
    public void setUp() {
        // Bluetooth is off, so no fob is connected and the firmware row shows its prompt.
        mApp = TestApp.withBluetooth(false).start();
    }

    @After
    public void tearDown() {
        mApp.stop();
        // helpPage changes the default locale, so it is restored to keep later tests independent.
        Locale.setDefault(Locale.US);
    }

    static String aboutValue(TestApp app, int row) {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Drawing lays out the list; getChildAt only returns rows that have been laid out.
        app.draw();
        ListView list = (ListView) about.findViewById(R.id.list);
        TextView value = (TextView) list.getChildAt(row).findViewById(R.id.about_value);
        return value.getText().toString();
    }

    @Test
    public void aboutShowsModelPromptAndAppVersion() {
        assertEquals("OPPO B002", aboutValue(mApp, 0));
        assertEquals("Connect the key fob to read its firmware version", aboutValue(mApp, 1));
        assertEquals("1.0", aboutValue(mApp, 2));
    }

    private String helpPage(Locale locale) {
        // Set before the activity is built, so the page it loads follows this locale.
        Locale.setDefault(locale);
        OclickHelpActivity help = Robolectric.buildActivity(OclickHelpActivity.class).setup().get();
        return shadowOf((WebView) help.findViewById(R.id.oclick_help)).getLastLoadedUrl();
    }

    @Test
    public void helpLoadsThePageOfTheLocale() {
        assertEquals("file:///android_asset/help_html/oclick_help_en.html", helpPage(Locale.UK));
        assertEquals("file:///android_asset/help_html/oclick_help_cn.html", helpPage(Locale.CHINA));
        // For Taiwan only the file name is checked, not the full URL.
        assertTrue(helpPage(Locale.TAIWAN).endsWith("oclick_help_tw.html"));
    }
}
