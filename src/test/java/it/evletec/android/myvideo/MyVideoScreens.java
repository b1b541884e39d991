package it.evletec.android.myvideo;

import static it.evletec.android.AppDriver.idle;
import static it.evletec.android.AppDriver.next;
import static it.evletec.android.AppDriver.rows;
import static it.evletec.android.AppDriver.waitFor;

import android.widget.ListView;
import android.widget.TabHost;

import it.evletec.android.AppDriver;
import it.evletec.android.EvleTecFragmentTabs;
import it.evletec.android.R;

import java.io.File;

import calnetix.CommonConstantsAndPaths;

/** The my video screens as the user reaches them, shared by the my video tests. */
final class MyVideoScreens {

	private MyVideoScreens() {
	}

	/** Files under the app's folder outlive a test in this JVM: each test starts without them. */
	static void clearAppFolder() {
		delete(new File(CommonConstantsAndPaths.appPath));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/** Starts the app and opens the my video tab (index 3), waiting for the interviews. */
	static EvleTecFragmentTabs openTab() throws Exception {
		EvleTecFragmentTabs tabs = AppDriver.start();
		((TabHost) tabs.findViewById(R.id.mytabhost)).getTabWidget().getChildTabViewAt(3).performClick();
		idle();
		waitFor("the interviews", () -> rows(list(tabs)).getCount() == 4);
		return tabs;
	}

	static ListView list(EvleTecFragmentTabs tabs) {
		return (ListView) tabs.findViewById(android.R.id.list);
	}

	/** Taps the interview's row, then "make video": the recorder as the app starts it. */
	static MyVideoRecorderActivity openRecorder(EvleTecFragmentTabs tabs, int row) {
		ListView list = list(tabs);
		list.performItemClick(rows(list).getView(row, null, list), row, row);
		idle();
		tabs.findViewById(R.id.RecordMakeVideoButton).performClick();
		return next(tabs, MyVideoRecorderActivity.class);
	}

	/** Records the interview of the row, moving on `steps` questions, stops: the upload screen. */
	static UploadMyVideoActivity record(EvleTecFragmentTabs tabs, int row, int steps) throws InterruptedException {
		MyVideoRecorderActivity recorder = openRecorder(tabs, row);
		recorder.findViewById(R.id.VideoRecordingButton).performClick();
		for (int i = 0; i < steps; i++) {
			Thread.sleep(20); // questions start at distinct times
			recorder.findViewById(R.id.VideoRecordingNextQuestionButton).performClick();
		}
		recorder.findViewById(R.id.VideoRecordingButton).performClick();
		idle();
		return next(recorder, UploadMyVideoActivity.class);
	}
}
