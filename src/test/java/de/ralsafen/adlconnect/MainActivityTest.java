/*
 * Builds MainActivity directly through Robolectric, selects each of the five action-bar tabs in
 * turn, and checks that a view from that screen exists and is shown. Idling the main looper after
 * each selection lets the tab's content attach before the lookup.
 */
package de.ralsafen.adlconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsTheFiveScreens() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(5, bar.getTabCount());
		int[] views = {R.id.moving_map, R.id.satButtonStartInternetDownload, R.id.metartaf_scroll_view,
				R.id.sms_scroll_view, R.id.spinner_region};
		for (int i = 0; i < 5; i++) {
			bar.getTabAt(i).select();
			ShadowLooper.idleMainLooper();
			assertNotNull(activity.findViewById(views[i]));
			assertTrue(activity.findViewById(views[i]).isShown());
		}
		activity.finish();
	}
}
