/*
 * Shows subscription settings and lets the user replace or reset the stored unlock code. With the
 * "connection" argument set, the view shows the stored code read-only, loads a terms page into a
 * web view from a background thread, and offers an edit/confirm pair of buttons. Confirming opens
 * a custom dialog whose Yes button sends a restore-user request with the device id and the typed
 * code through a lazily created asynchronous request thread. The nested listener handles the
 * replies: it writes preferences on success and, for errors, shows dialogs that are posted to the
 * main thread through mHandler. Without a connection, a placeholder image is shown instead.
 */
package it.evletec.android.info;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.evletec.android.ConnectionFragment;
import it.evletec.android.R;
import it.evletec.android.server.AsynchronousServerRequestsListener;
import it.evletec.android.server.AsynchronousServerRequestsThread;
import it.evletec.android.server.GenericJSON;
import it.evletec.android.server.transaction.ProductsReply;
import it.evletec.android.server.user.ContentAccessReply;
import it.evletec.android.server.user.CreateUserReply;
import it.evletec.android.server.user.RestoreUserReply;

import java.util.Calendar;

import calnetix.Utils;

/***************************************************************************
 *       
 *                        SubscriptionInfoFragment
 * 
 *   This class extends Fragment and includes informations 
 *   about subscription. 
 * 
 ***************************************************************************/
public class SubscriptionInfoFragment extends ConnectionFragment implements
		View.OnClickListener {
	
	/**
	 * Root of the connected layout; it stays null on the no-connection path and is cleared in
	 * onDestroyView.
	 */
	private RelativeLayout mContentView;
	
	private EditText mUserIdEditText;
	/**
	 * Null on the no-connection path and after onDestroyView; the download thread and its posted
	 * runnable both test it, so a torn-down view is skipped rather than loaded.
	 */
	private WebView mSubscriptionInfos;
	private Button mAnotherIdButton, mConfirmIdButton;
	/** Server interaction */
	private AsynchronousServerRequestsThread mServerRequestsThread;
	/**
	 * Created in onCreate and handed to each request thread; set to null in onDestroy.
	 */
	private MyServerListener mServerListener;
	/**
	 * Created in onCreate, which runs on the main thread, so every runnable posted here from the
	 * download thread or from listener callbacks runs on the main thread.
	 */
	private Handler mHandler;
	/**
	 * mProgressDialog covers the terms page load and is dismissed by the download runnable;
	 * mProgress covers server requests and is dismissed by the listener callbacks or in onDestroy.
	 */
	private ProgressDialog mProgressDialog, mProgress;
	/**
	 * Code currently being handled: set to the trimmed text on confirm, to the stored code on No,
	 * to the empty string on reset, and to the server's code after a user is created;
	 * onRestoreUserSuccess saves whatever it holds at that moment.
	 */
	private String mCode;
	/**
	 * The confirmation dialog from showOptionsDialog; the three alert-button cases in onClick
	 * dismiss it, so they rely on it having been shown.
	 */
	private Dialog mDialog;

	/**
	 * Standard method to initialize global components.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Both objects must exist before onCreateView and onActivityCreated run, because the
		// download thread posts to mHandler and the request thread reports to mServerListener.
		mServerListener = new MyServerListener();
		mHandler = new Handler();

		super.onCreate(savedInstanceState);
	}

	/**
	 * Standard method to attach UI to the fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View contentView;
		// The layout depends on the connection flag passed in the arguments.
		if (this.getArguments().getBoolean("connection")) {
			mContentView = (RelativeLayout) inflater.inflate(
					R.layout.settings_layout, null);

			// Settings webView
			mSubscriptionInfos = (WebView) mContentView
					.findViewById(R.id.SettingsFragmentInfosWebView);

			// Enable Id management
			mUserIdEditText = (EditText) mContentView
					.findViewById(R.id.SettingsFragmentUserIdEditText);
			// The field starts read-only; only the another-id button makes it editable.
			mUserIdEditText.setEnabled(false);
			mUserIdEditText.setFocusable(false);
			mUserIdEditText.setFocusableInTouchMode(false);
			String userId = Utils.getUnblockingCodeFromPreferences(getActivity());
			// A missing stored code is shown as an empty field instead of the text "null".
			userId = (userId == null) ? "" : userId;
			mUserIdEditText.setText(userId);
			mAnotherIdButton = (Button) mContentView
					.findViewById(R.id.SettingsFragmentAnotherIdButton);
			mAnotherIdButton.setOnClickListener(this);
			mAnotherIdButton.setEnabled(true);
			mConfirmIdButton = (Button) mContentView
					.findViewById(R.id.SettingsFragmentConfirmIdButton);
			mConfirmIdButton.setOnClickListener(this);
			mAnotherIdButton.setVisibility(View.VISIBLE);
			mConfirmIdButton.setVisibility(View.GONE);

			// Start progress dialog.
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage(getString(R.string.please_wait));
			// Shown only while the activity is alive; it is later dismissed by the download
			// runnable or by onDestroyView.
			if (getActivity() != null && !getActivity().isFinishing())
				mProgressDialog.show();

			contentView = mContentView;
		} else {
			// No connection, change layout.
			if (getActivity() != null && !getActivity().isFinishing()) {
			    // The image is added straight to the container and is not the returned view; the
			    // returned view comes from the superclass.
			    ImageView iv = new ImageView(getActivity());
			    ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
			                                        ViewGroup.LayoutParams.FILL_PARENT);
			    iv.setLayoutParams(vlp);
			    iv.setImageResource(R.drawable.no_connection_evletec);
			    container.addView(iv);
			}
			contentView = super.onCreateView(inflater,
					container, savedInstanceState);
		}

		return contentView;
	}

	/**
	 * During activity creation we start a new thread in order to retrieve
	 * infos from web.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// If we have connection.
		if (getActivity() != null && !getActivity().isFinishing()
				&& getConnection())
			(new DownloadSubscriptionInfoThread()).start();
	}

	/**
	 * Cleans UI.
	 */
	@Override
	public void onDestroyView() {
		// Dialogs are dismissed before the view goes away; the nulled fields make pending
		// runnables skip the web view.
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		mProgressDialog = null;
		mSubscriptionInfos = null;
		mContentView = null;
		// The request thread is stopped and dropped so that the next Yes click creates a new one.
		if (mServerRequestsThread != null) {
			mServerRequestsThread.stopThread();
		}
		mServerRequestsThread = null;
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		mDialog = null;
		super.onDestroyView();
	}

	/**
	 * Cleans utilities.
	 */
	@Override
	public void onDestroy() {
		// mProgress is released here rather than in onDestroyView because it belongs to server
		// requests, not to the terms page.
		super.onDestroy();

		// Cleans utilities
		mServerListener = null;
		if (mProgress != null && mProgress.isShowing())
			mProgress.dismiss();
		mProgress = null;
	}

	// ---------------------------------------------------------------------------------------
	// Nested Classes - - - - -
	// ---------------------------------------------------------------------------------------
	private class DownloadSubscriptionInfoThread extends Thread {

		@Override
		public void run() {

			// A null web view means the connected layout was never built or was already destroyed,
			// and then nothing is loaded.
			if (mSubscriptionInfos != null) {
				// The link's parameters are made here, off the main thread; the web view and the
				// dialog are touched only on the main thread.
				final String url = "http://www.streamapp.example/api/terms.php"
						+ Utils.getUrlParams(getActivity(),
								"http://www.streamapp.example/api/terms.php");
				mHandler.post(new Runnable() {
					public void run() {
						// Checked again inside the runnable because the view may be destroyed
						// between the post and the run; the progress dialog is still dismissed in
						// that case.
						if (mSubscriptionInfos != null) {
							mSubscriptionInfos.getSettings().setJavaScriptEnabled(true);
							mSubscriptionInfos.loadUrl(url);
						}
						if (mProgressDialog != null && mProgressDialog.isShowing())
							mProgressDialog.dismiss();
					}
				});
			}

		}
	}

	// ---------------------------------------------------------------------------------------
	// Implementation - - - - -
	// ---------------------------------------------------------------------------------------

	/**
	 * Implements item click listener.
	 * 
	 */
	@Override
	public void onClick(View v) {
		// Handles both the fragment's edit/confirm buttons and the dialog buttons, because
		// showOptionsDialog registers this fragment as their listener.
		switch (v.getId()) {
		/*** Id alert OnClick management */
		case R.id.IdAlertYesButton:

			mDialog.dismiss();
			// mCode is normally non-null after a confirm, since trim never returns null; an empty
			// code is still sent.
			if (mCode != null) {
				// The thread is created on the first Yes and reused afterwards, until
				// onDestroyView stops it and sets it to null.
				if (mServerRequestsThread == null) {
					mServerRequestsThread = new AsynchronousServerRequestsThread(
							mServerListener);
					mServerRequestsThread.startThread();
				}

				// The progress dialog appears only if the thread accepts the request; a rejected
				// request shows nothing.
				if (mServerRequestsThread.addRestoreUserRequest(
						Utils.setDeviceId(getActivity()), mCode)) {
					mProgress = new ProgressDialog(getActivity());
					mProgress.setMessage(getString(R.string.please_wait));
					if (!getActivity().isFinishing())
						mProgress.show();
				}

			}
			break;
		case R.id.IdAlertNoButton:
			// No discards the typed code and puts the stored code back in both mCode and the
			// field.
			mDialog.dismiss();

			// Restore confirmed Id.
			mCode = Utils.getUnblockingCodeFromPreferences(getActivity());
			mUserIdEditText.setText(mCode);

			break;
		case R.id.IdAlertResetButton:
			mDialog.dismiss();

			// Reset Id.
			showResetAlert();

			break;
		/*** Edit text buttons OnClick management */
		case R.id.SettingsFragmentAnotherIdButton:

			// Enable editText to set another Id code.
			mUserIdEditText.setEnabled(true);
			mUserIdEditText.setFocusable(true);
			mUserIdEditText.setFocusableInTouchMode(true);
			mUserIdEditText.setText("");
			// The two buttons swap visibility, so only one of edit or confirm is offered at a
			// time.
			mAnotherIdButton.setVisibility(View.GONE);
			mConfirmIdButton.setVisibility(View.VISIBLE);

			break;
		case R.id.SettingsFragmentConfirmIdButton:

			// Disable editText.
			mUserIdEditText.setEnabled(false);
			mUserIdEditText.setFocusable(false);
			mUserIdEditText.setFocusableInTouchMode(false);
			// Confirming locks the field again before the dialog asks whether to use the code.
			mAnotherIdButton.setVisibility(View.VISIBLE);
			mConfirmIdButton.setVisibility(View.GONE);

			// Save code.
			mCode = mUserIdEditText.getText().toString().trim();

			// Ask if user is sure
			showOptionsDialog();

			break;
		default:
			break;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Server Management - - - - -
	// ---------------------------------------------------------------------------------------

	/**
	 * This class implements the AsynchronousServerRequestsListener interface.
	 * 
	 */
	private class MyServerListener implements AsynchronousServerRequestsListener {

		/**
		 * Only the create-user, restore-user and error callbacks act; the products and
		 * content-access callbacks are empty.
		 */
		@Override
		public void onProductsListSuccess(ProductsReply productsList) {
			// unused listener method
		}

		@Override
		public void onContentAccessSuccess(ContentAccessReply user) {
			// unused listener method
		}

		@Override
		public void onCreateUserSuccess(final CreateUserReply user) {
			// Nothing is posted once the activity is finishing; otherwise the UI work runs on the
			// main thread through mHandler.
			if (getActivity() != null && !getActivity().isFinishing()) {
				mHandler.post(new Runnable() {
					public void run() {

						if (mProgress != null && mProgress.isShowing())
							mProgress.dismiss();

						// A udid different from this device's one is treated as an error.
						if (!user.getUdid()
								.equals(Utils.setDeviceId(getActivity())))
							errorInformation();
						else {
							// Display the new Id as before.
							Utils.putUserIdToPreferences(getActivity(),
									user.getUserID());
							// Preferences, mCode and the field are all updated together, so a
							// later reset or restore sees the new code.
							Utils.putUnblockingCodeToPreferences(getActivity(),
									user.getUserCode());
							mCode = user.getUserCode();
							mUserIdEditText.setText(mCode);
						}
					}
				});
			}
		}

		@Override
		public void onError(String error) {
			Utils.displayLog("AsynchronousServerRequestsListener",
					"server error: " + error);

			if (getActivity() != null && !getActivity().isFinishing()) {
				errorInformation();
			}
		}

		@Override
		public void onErrorCode(GenericJSON.ErrorCode error, long wait) {
			Utils.displayLog("AsynchronousServerRequestsListener",
					"server error code: " + error);

			if (getActivity() != null && !getActivity().isFinishing()) {
				// Errors are routed three ways: userGenericError offers a new id,
				// userMaximumDeviceReached shows when a device slot frees up using wait, and any
				// other code shows the generic error.
				if (error.equals(GenericJSON.ErrorCode.userGenericError)) {
					// Propose to change the Id.
					repeatIdentificationRequest();
				} else if (error
						.equals(GenericJSON.ErrorCode.userMaximumDeviceReached)) {
					showUserMaxDeviceReached(wait);
				} else {
					errorInformation();
				}
			}
		}

		@Override
		public void onException(Exception e) {
			Utils.displayLog("AsynchronousServerRequestsListener",
					"exception:");
			e.printStackTrace();

			if (getActivity() != null && !getActivity().isFinishing()) {
				errorInformation();
			}
		}

		@Override
		public void onRestoreUserSuccess(RestoreUserReply user) {

			// Saves mCode, the code the user confirmed, together with the user id that the server
			// returned.
			if (mProgress != null && mProgress.isShowing())
				mProgress.dismiss();

			// Update preferences.
			Utils.putUnblockingCodeToPreferences(getActivity(), mCode);
			Utils.putUserIdToPreferences(getActivity(), user.getUserID());
		}

		// ---------------------------------------------------------------------------------------
		// Utilities - - - - -
		// ---------------------------------------------------------------------------------------

		/**
		 * Displays an error alert if an exception occours during the
		 * identification.
		 */
		private void errorInformation() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {

					// After an error, the field is refilled from the stored code, so a rejected
					// code does not stay on screen.
					if (mProgress != null && mProgress.isShowing())
						mProgress.dismiss();

					// Shows a simple error message using
					// Utils.
					Utils.showOneButtonDialog(R.string.error,
							R.string.error_verifying_user, getActivity(),
							false);

					// Restore UI content.
					mUserIdEditText.setText(Utils.getUnblockingCodeFromPreferences(getActivity()));
				}
			});
		}

		/**
		 * Re-starts identification process, another user id request.
		 */
		private void repeatIdentificationRequest() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {

					if (mProgress != null && mProgress.isShowing())
						mProgress.dismiss();

					AlertDialog.Builder ad = new AlertDialog.Builder(
							getActivity());
					ad.setTitle(R.string.error);
					ad.setMessage(R.string.want_new_user_id);
					ad.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int arg1) {
									dialog.dismiss();

									// Change user
									String udid = Utils.setDeviceId(getActivity());
									// The stored code is removed before a new user is requested;
									// on success onCreateUserSuccess stores the new id and code.
									// The request uses the thread created by an earlier Yes click.
									Utils.removeUnblockingCodeFromPreferences(getActivity());
									// Ask for create user request.
									boolean accepted = mServerRequestsThread
											.addCreateUserRequest(udid);
									// The accepted flag is only logged; if the request is
									// rejected, nothing is shown to the user.
									Utils.displayLog("IdentifyUserOnServerThread",
											"accepted = " + accepted);
								}
							});

					ad.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int arg1) {
									dialog.dismiss();

									// Restore user code.
									String code = Utils.getUnblockingCodeFromPreferences(getActivity());
									code = (code == null) ? "" : code;
									mUserIdEditText.setText(code);
								}
							});
					if (getActivity() != null && !getActivity().isFinishing()) {
						ad.show();
					}
				}
			});
		}

		/**
		 * Shows the user that max number of devices was reached.
		 */
		public void showUserMaxDeviceReached(final long wait) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {

					if (mProgress != null && mProgress.isShowing())
						mProgress.dismiss();

					// The message is built when the runnable runs, so the expiry time is measured
					// from that moment.
					String errorMessage = formatMaxDeviceDate(wait);

					// Show message with expiration date.
					if (getActivity() != null) {
						AlertDialog.Builder ad = new AlertDialog.Builder(
								getActivity());
						ad.setMessage(errorMessage);
						ad.setNeutralButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int arg1) {
										dialog.dismiss();
									}
								});
						if (getActivity() != null
								&& !getActivity().isFinishing()) {
							ad.show();
						}
					}
				}
			});
		}

		/**
		 * This method formats message with expire maximum device reached date.
		 * @param wait seconds to wait
		 * @return formatted message with expire maximum device reached date.
		 */
		private String formatMaxDeviceDate(long wait) {
			
			String dateExpire = "";
			long now;
			Calendar c;

			// Calculate expire date.
			now = System.currentTimeMillis();
			// wait is in seconds and is turned into an absolute time: wait 3600 gives now plus
			// 3,600,000 ms, read back in the default time zone.
			wait = now + (wait * 1000);
			c = Calendar.getInstance();
			c.setTimeInMillis(wait);
			// Days
			int day = c.get(Calendar.DAY_OF_MONTH);
			String dayString = day + "";
			// Values are zero-padded to two digits, for example day 7 gives "07" and minute 5
			// gives "05".
			if (day < 10)
				dayString = "0" + dayString;
			// Months (from 0 to 11).
			int month = c.get(Calendar.MONTH) + 1;
			// Calendar months count from zero, so the +1 above turns September (8) into 9, which
			// is then padded to "09".
			String monthString = month + "";
			if (month < 10)
				monthString = "0" + monthString;
			// Hours
			int hour = c.get(Calendar.HOUR_OF_DAY);
			String hourString = hour + "";
			if (hour < 10)
				hourString = "0" + hourString;
			// Minutes
			int minute = c.get(Calendar.MINUTE);
			String minuteString = minute + "";
			if (minute < 10)
				minuteString = "0" + minuteString;
			// Date string
			dateExpire = dayString + "/" + monthString + "/"
					+ c.get(Calendar.YEAR);
			String dateTime = hourString + ":" + minuteString;

			String errorMessage = getString(R.string.maximum_device_reached);
			// The localized template receives the date as day/month/year and the time as
			// hours:minutes, in that order.
			errorMessage = String.format(errorMessage, dateExpire, dateTime);
			
			return errorMessage;
		}
	}

	// ------------------------------------
	// UTILITIES AND DIALOG BUILDING
	// ------------------------------------
	
	/**
	 * Alerts user if id reset is desired.
	 */
	private void showResetAlert() {
		if (getActivity() != null && !getActivity().isFinishing()) {
			AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
			ad.setTitle(R.string.confirm);
			ad.setMessage(R.string.confirm_reset);
			ad.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							// Reset writes empty strings to both preferences instead of removing
							// the keys, and clears the field and mCode to match.
							mCode = "";
							Utils.putUnblockingCodeToPreferences(getActivity(),
									mCode);
							Utils.putUserIdToPreferences(getActivity(), "");
							mUserIdEditText.setText("");
							dialog.dismiss();

						}

					});

			ad.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
						}
					});
			if (getActivity() != null && !getActivity().isFinishing()) {
				ad.show();
			}
		}
	}

	/**
	 * Show alert options dialog.
	 */
	private void showOptionsDialog() {
		if (getActivity() != null && !getActivity().isFinishing()) {
			// A new dialog is built on each confirm and replaces mDialog, which the alert-button
			// cases then dismiss.
			mDialog = new Dialog(getActivity());
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.setContentView(R.layout.id_alert_layout);
			mDialog.setTitle(R.string.confirm);
			TextView tv = (TextView) mDialog
					.findViewById(R.id.IdAlertMessageTextView);
			String message = getString(R.string.want_to_use_this_id);
			String code = "";
			// A null or empty code is shown as an empty string in the message.
			if (mCode != null && !mCode.equals(""))
				code = mCode;
			tv.setText(String.format(message, code));
			// The three buttons route back to this fragment's onClick, where their ids choose the
			// action.
			mDialog.findViewById(R.id.IdAlertYesButton).setOnClickListener(this);
			mDialog.findViewById(R.id.IdAlertNoButton).setOnClickListener(this);
			mDialog.findViewById(R.id.IdAlertResetButton)
					.setOnClickListener(this);
			if (getActivity() != null && !getActivity().isFinishing()) {
				mDialog.show();
			}
		}
	}

}
