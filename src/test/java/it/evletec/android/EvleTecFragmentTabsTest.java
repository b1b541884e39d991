package it.evletec.android;

import static it.evletec.android.AppDriver.rows;
import static it.evletec.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import stubs.host.HostPart;

@RunWith(RobolectricTestRunner.class)
public class EvleTecFragmentTabsTest {

	@Test
	public void startsWithFiveTabsAndTheSplashUntilTheNewsArrive() throws Exception {
		HostPart.install();
		ActivityController<EvleTecFragmentTabs> controller = Robolectric.buildActivity(EvleTecFragmentTabs.class).create();
		EvleTecFragmentTabs activity = controller.get();
		TabHost tabHost = (TabHost) activity.findViewById(R.id.mytabhost);
		TabWidget tabs = tabHost.getTabWidget();
		int[] labels = { R.string.news, R.string.video, R.string.search, R.string.my_video, R.string.advocate_friend };
		assertEquals(labels.length, tabs.getTabCount());
		for (int i = 0; i < labels.length; i++) {
			assertEquals(activity.getString(labels[i]),
					((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
		}
		assertEquals(0, tabHost.getCurrentTab());
		ImageView newsIcon = (ImageView) tabs.getChildTabViewAt(0).findViewById(android.R.id.icon);
		assertEquals(R.drawable.rss_press, Shadows.shadowOf(newsIcon.getDrawable()).getCreatedFromResId());
		int withSplash = tabHost.getChildCount();
		controller.start().resume().visible();

		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		waitFor("the news feed", () -> rows(list).getCount() > 0);
		assertEquals(withSplash - 1, tabHost.getChildCount());
		assertTrue(rows(list).getCount() >= 3);
	}
}
