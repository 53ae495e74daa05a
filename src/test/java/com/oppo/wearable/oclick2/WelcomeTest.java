/*
 * Drives the first-run guide under Robolectric with Bluetooth off, so no device is involved. Each
 * test starts the app and its service fresh, then opens the package's launch activity; tearDown
 * destroys the service. The tests check the guide's page dots, its blinking image on the last
 * page, and where the begin button leads the first time and on a later launch.
 */
package com.oppo.wearable.oclick2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.oppo.wearable.oclick2.activities.MainActivity;
import com.oppo.wearable.oclick2.activities.ScanMainActivity;
import com.oppo.wearable.oclick2.activities.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

/** Job 16: the first-run guide. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    /**
     * A new app is started for each test in setUp, so no test sees another's service.
     */
    private TestApp mApp;

    @Before
    public void setUp() {
        mApp = TestApp.withBluetooth(false).start();
    }

    @After
    public void tearDown() {
        mApp.stop();
    }

    private Activity launch() {
        Intent launch = mApp.app.getPackageManager().getLaunchIntentForPackage(mApp.app.getPackageName());
        // The launch intent must name the guide; otherwise the test fails here, before the
        // activity is built.
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // draw advances the clock by 50 ms, so the guide lays out and draws its first frames
        // before any view is checked.
        mApp.draw();
        return activity;
    }

    @Test
    public void theLastPageMarksItsDotAndBlinks() {
        Activity guide = launch();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        LinearLayout dots = (LinearLayout) guide.findViewById(R.id.ll);
        View flicker = guide.findViewById(R.id.img_flicker);
        // The current page's dot is the disabled one: dot 0 at the start, then dot 4 once page 4
        // settles.
        assertFalse(dots.getChildAt(0).isEnabled());
        pager.setCurrentItem(4, false);
        // The pager settles on the page, as at the end of a swipe.
        ViewPager.OnPageChangeListener director = ReflectionHelpers.getField(pager, "mOnPageChangeListener");
        director.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertFalse(dots.getChildAt(4).isEnabled());
        assertTrue(dots.getChildAt(0).isEnabled());
        Set<Integer> shown = new HashSet<Integer>();
        // Four steps of 250 ms cover one second; a blinking view shows both of its visibilities
        // across these samples, so the set ends with exactly two values.
        for (int i = 0; i < 4; i++) {
            mApp.advance(250);
            shown.add(flicker.getVisibility());
        }
        assertEquals(2, shown.size());
    }

    @Test
    public void beginOpensTheScanScreenOnceAndThenTheMainScreen() {
        Activity guide = launch();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        pager.setCurrentItem(4, false);
        // Runs the work queued by the page change before the begin button is clicked.
        mApp.idle();
        guide.findViewById(R.id.begin).performClick();
        Intent scan = shadowOf(guide).getNextStartedActivity();
        assertEquals(ScanMainActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("WelcomeActivity", scan.getStringExtra("from"));
        assertTrue(guide.isFinishing());

        // After begin, launching the guide again finishes it at once and forwards to the main
        // screen instead of the scan screen.
        Activity again = launch();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // The scan screen is built from the guide's intent, with from set to WelcomeActivity; its
        // back and title click then opens the main screen and finishes itself.
        ScanMainActivity fromGuide = Robolectric.buildActivity(ScanMainActivity.class, scan).setup().get();
        fromGuide.findViewById(R.id.back_and_title).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(fromGuide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fromGuide.isFinishing());
    }
}
