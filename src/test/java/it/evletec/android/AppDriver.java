package it.evletec.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.host.HostPart;

/** Drives the app as its user would under Robolectric's paused main looper. */
public final class AppDriver {

	private AppDriver() {
	}

	/** The host's part, then the launcher activity as Android starts it. */
	public static EvleTecFragmentTabs start() throws Exception {
		HostPart.install();
		return Robolectric.setupActivity(EvleTecFragmentTabs.class);
	}

	public static void idle() {
		// Runs everything on the main looper that is due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while background threads work, until the condition holds (20 s at most). */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and runs the main looper between polls, so results posted back from
		// background threads get delivered.
		long end = System.currentTimeMillis() + 20000;
		idle();
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle();
		}
		// Checked once more after the loop, so a condition that became true on the last poll still
		// passes.
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** The system's connectivity broadcast, as Android sends it when the network goes or comes back. */
	public static void network(boolean connected) {
		// A Wi-Fi network, available, in the connected or disconnected state as asked.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? State.CONNECTED : State.DISCONNECTED);
		// Inline, so the AsyncTask started by the receiver completes inside the idle() below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the receiver's check of the portal ends within idle()
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		idle();
		// Ends the inline override so later AsyncTasks run as before.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** The list's own adapter, without header and footer wrapping. */
	public static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** Starts, as Android would, the activity that the given one asked for last. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// getNextStartedActivity() consumes the intent, so each started activity can be taken only
		// once.
		assertTrue("no activity started", intent != null);
		assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(type.getName()));
		// Built from the same intent, so the new activity sees its extras.
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
