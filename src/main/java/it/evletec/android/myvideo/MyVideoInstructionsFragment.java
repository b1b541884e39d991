/*
 * Shows the introduction screen before recording, taking its title and description from the
 * fragment's arguments bundle, with a single button that opens the recorder. On a click, if the
 * device reports a camera and the fragment is still attached, the whole arguments bundle is handed
 * to MyVideoRecorderActivity as the questionsBundle extra. Otherwise a short toast says there is
 * no camera. The lifecycle overrides only log and defer to Fragment.
 */
package it.evletec.android.myvideo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import it.evletec.android.R;

import calnetix.Utils;

public class MyVideoInstructionsFragment extends Fragment implements OnClickListener {
	
	private final String TAG = "MyVideoInstructionsFragment";
	private Button mMakeVideoButton;
	
	@Override
	public void onAttach(Activity activity) {
		Utils.displayLog(TAG, "onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.displayLog(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Utils.displayLog(TAG, "onCreateView");
		
		View mainView = inflater.inflate(R.layout.my_video_intro_layout, null);
		mMakeVideoButton = (Button) mainView.findViewById(R.id.RecordMakeVideoButton);
		mMakeVideoButton.setOnClickListener(this);
		
		TextView description = (TextView) mainView.findViewById(R.id.MyVideoIntroDescriptionTextView);
		// The fragment needs an arguments bundle before this runs, since getString is called on it
		// directly; a missing key leaves the layout's own text.
		String desc = getArguments().getString("description");
		if (desc != null) description.setText(desc);
		
		TextView title = (TextView) mainView.findViewById(R.id.MyVideoIntroTitleTextView);
		String interviewTitle = getArguments().getString("interview_title");
		if (interviewTitle != null) title.setText(interviewTitle);
		
		// return the main view to display
		return mainView;
	}

	@Override
	public void onStart() {
		Utils.displayLog(TAG, "onStart");
		super.onStart();
	}
	
	@Override
	public void onResume() {
		Utils.displayLog(TAG, "onResume");
		super.onResume();
	}
	
	@Override
	public void onPause() {
		Utils.displayLog(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		Utils.displayLog(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Utils.displayLog(TAG, "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Utils.displayLog(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Utils.displayLog(TAG, "onDetach");
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		// Only the record button is handled; any other view id falls through with no effect.
		switch (v.getId()) {
		case R.id.RecordMakeVideoButton:
			if (deviceHasCamera()) {
				// start activity to record from camera
				Bundle questionsBundle = getArguments();
				Intent intent = new Intent(getActivity(), MyVideoRecorderActivity.class);
				// Without arguments, the recorder is started with no questionsBundle extra.
				if (questionsBundle != null) intent.putExtra("questionsBundle", questionsBundle);
				startActivity(intent);
			} else {
				if (getActivity() != null) Toast.makeText(getActivity(), R.string.no_camera, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	private boolean deviceHasCamera() {
		// A detached or finishing fragment counts as having no camera, so onClick then shows the
		// toast only if an activity is still there.
		if (getActivity() != null && !getActivity().isFinishing()) {
			return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		}
		return false;
	}
}
