/*
 * The start command (not app code): under Robolectric, with the host's part done, it launches the
 * app's launcher activity EvleTecFragmentTabs as its users see it, waits until the news list has
 * arrived from the portal stand-in, and prints what the screen shows.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import it.evletec.android.EvleTecFragmentTabs;
import it.evletec.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		HostPart.install();
		EvleTecFragmentTabs activity = Robolectric.setupActivity(EvleTecFragmentTabs.class);
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		long end = System.currentTimeMillis() + 30000;
		while (rows(list) == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		TabHost tabHost = (TabHost) activity.findViewById(R.id.mytabhost);
		TabWidget tabs = tabHost.getTabWidget();
		StringBuilder screen = new StringBuilder("Tabs:");
		for (int i = 0; i < tabs.getTabCount(); i++) {
			screen.append(i == tabHost.getCurrentTab() ? " [" : " ")
					.append(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText())
					.append(i == tabHost.getCurrentTab() ? "]" : "");
		}
		ListAdapter rows = rows(list);
		screen.append("\nNews (").append(rows == null ? "not arrived" : rows.getCount() + " rows").append("):\n");
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			screen.append("  ").append(((TextView) row.findViewById(R.id.NewsListItemTitle)).getText())
					.append("  |  ").append(((TextView) row.findViewById(R.id.NewsListItemDate)).getText()).append('\n');
		}
		System.out.println(screen);
	}

	/** The news adapter once it holds rows, else null. */
	private static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof WrapperListAdapter) {
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		}
		return adapter != null && adapter.getCount() > 0 ? adapter : null;
	}
}
