/*
 * Shows a contact form inside a tab, checks its six text fields and posts them to a web endpoint
 * on a background thread. The send button stays disabled until the acceptance check box is ticked:
 * onCheckedChanged toggles it, and a successful send resets it. onClick reads the fields and
 * rejects a blank field or a badly formed email with a dialog. Otherwise it passes the values, in
 * a fixed order, to the AsyncTask, whose result code chooses between a thanks dialog with a form
 * reset and an error dialog. Connectivity changes reported through connectionChanged add or remove
 * a full-size overlay image on the root frame.
 */
package it.evletec.android.advocatefriend;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import it.evletec.android.ConnectionFragment;
import it.evletec.android.EvleTecFragmentTabs;
import it.evletec.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import calnetix.CommonConstantsAndPaths;
import calnetix.Utils;

public class AdvocateFriendFragment extends ConnectionFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	
	private static final String TAG = "FormFragment";
	
	//Attributes
	private ImageView mNoConnectionView;
	private CheckBox mCheckBox;
	private EditText mMail;
	private EditText mName;
	private EditText mSurname;
	private EditText mMobile;
	private EditText mMailContent;
	private EditText mLocation;
	private Button mSend;
	private ScrollView mScroll;
	private FrameLayout mFrame;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The root frame is kept in a field because connectionChanged later adds the no-connection
		// overlay to it.
		mFrame = (FrameLayout) inflater.inflate(R.layout.form_layout, null);
		
		
		mScroll = (ScrollView)mFrame.findViewById(R.id.FormScrollView);
		
		//Init EditText
		mMail = (EditText) mScroll.findViewById(R.id.EmailEditText);
		mName = (EditText) mScroll.findViewById(R.id.NameEditText);
		mSurname = (EditText) mScroll.findViewById(R.id.SurnameEditText);
		mMobile = (EditText) mScroll.findViewById(R.id.MobileEditText);
		mLocation = (EditText) mScroll.findViewById(R.id.LocationEditText);
		mMailContent = (EditText) mScroll.findViewById(R.id.FormMailEditText);
		
		//Init Send Button
		mSend = (Button) mScroll.findViewById(R.id.FormSendButton);
		// Only onCheckedChanged enables the button, so a send is impossible until the check box is
		// ticked.
		mSend.setEnabled(false);
		mSend.setOnClickListener(this);
		
		//Init AcceptCheckBox
		mCheckBox = (CheckBox)mScroll.findViewById(R.id.FormAcceptCheckBox);
		mCheckBox.setOnCheckedChangeListener(this);

		//Connection Stuff
		mNoConnectionView = new ImageView(getActivity());
		// MATCH_PARENT on both axes lets the overlay cover the whole form once it is added to
		// mFrame.
		mNoConnectionView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mNoConnectionView.setBackgroundResource(R.drawable.no_connection_evletec);
		
		setHasOptionsMenu(true);
		
		return mFrame;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.FormSendButton:
			
			// The values are later passed in the order email, name, surname, mobile, location,
			// content, and doInBackground reads them by that index.
			String email = mMail.getText().toString();
			String name = mName.getText().toString();
			String surname = mSurname.getText().toString();
			String mobile = mMobile.getText().toString();
			String location = mLocation.getText().toString();
			String mailContent = mMailContent.getText().toString();
			
			//validating values from EditText
			if(checkEmpty(email, name, surname, mobile, location, mailContent))
				Utils.showOneButtonDialog(R.string.error, R.string.some_fields_empty, getActivity(), false);
			
			else
				if(!checkMail(email))
					Utils.showOneButtonDialog(R.string.error, R.string.please_insert_valid_mail, getActivity(), false);
				else
					executePostRequest(email, name, surname, mobile, location, mailContent);
			
			break;

		default:
			break;
		}

	}
	
	/* LIFECYCLE METHODS --------------------------------------------------------*/
	@Override
	public void onResume() {

		//Init Adv for this context
		if(getActivity() != null && !getActivity().isFinishing()){
			((EvleTecFragmentTabs)getActivity()).setMyAds(null, CommonConstantsAndPaths.ADVOCATEFRIEND_TAB_ID);
			
			//Init Connection
			connectionChanged(getConnection());
			
		}
		// Ads and the connection overlay are set up before super runs. The activity check avoids
		// casting a null or finishing activity.
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/* HELPER METHODS ----------------------------------------------------------*/
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.update_news_menu, menu);
		// The shared menu's update item is removed here, so only info and settings get
		// tab-specific handling below.
		menu.removeItem(R.id.itemUpdate);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each branch still calls super, so the returned value always comes from the superclass,
		// even after switching tabs.
		boolean handled = true;

		if(item.getItemId() == R.id.itemInfo){
		
			((EvleTecFragmentTabs) getActivity())
				.updateTabWithInfo();

			handled = super.onOptionsItemSelected(item);
		}

		else if(item.getItemId() == R.id.itemSettings){

			((EvleTecFragmentTabs) getActivity())
				.updateTabWithSettings();

			handled = super.onOptionsItemSelected(item);
		}

		else handled = super.onOptionsItemSelected(item);

		return handled;
	}
	
	private boolean checkEmpty(String...values){
		
		for(String v : values){
			// Trimming makes whitespace-only input count as empty, e.g. "   ". The method returns
			// true at the first blank value, and false for no arguments.
			if(v.trim().equals(""))
				return true;
		}
		
		return false;
	}
	
	
	private boolean checkMail(String text){
		
		if(!text.matches("\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"))
			return false;
		else return true;
	}
	
	private void executePostRequest(String... param){
		// A new task is created per click, and the varargs array arrives unchanged as params in
		// doInBackground.
		new SubmitFormAsynkTask().execute(param);
	}
	
	private class SubmitFormAsynkTask extends AsyncTask<String, Void, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			
			DefaultHttpClient httpClient = Utils.getHttpClientInstance();
			
			HttpPost post = new HttpPost();
			
			// The request URL is the fixed base address with the result of Utils.getUrlParams
			// appended.
			String urlToInvoke = "http://www.formportal.example/aa_form_app.php" + Utils.getUrlParams(getActivity(), "http://www.formportal.example/aa_form_app.php");

			post.setURI(URI.create(urlToInvoke));

			/* INSERT IN POST THE VALUES	*/
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			//0. mail, 1. name, 2. surname, 3. mobile, 4. location, 5. mailcontent

			nameValuePairs.add(new BasicNameValuePair("nome", params[1]));
			// Each key takes one index of the onClick order, so the email (params[0]) is sent as
			// the third pair.
			nameValuePairs.add(new BasicNameValuePair("cognome", params[2]));
			nameValuePairs.add(new BasicNameValuePair("email", params[0]));
			nameValuePairs.add(new BasicNameValuePair("cellulare", params[3]));
			nameValuePairs.add(new BasicNameValuePair("localita", params[4]));
			nameValuePairs.add(new BasicNameValuePair("testo", params[5]));
			
			try {
				// Returning -1 on an encoding failure routes to the error dialog in onPostExecute,
				// as any non-200 status does.
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
				return -1;
			}

			try {
				HttpResponse resp = httpClient.execute(post);
				int status = resp.getStatusLine().getStatusCode();
				Utils.displayLog(TAG, "status = " + status);

				// The response body is read in full only to be logged; the status code alone
				// decides the result.
				BufferedReader in = new BufferedReader(new InputStreamReader(
						resp.getEntity().getContent()));

				StringBuffer sb = new StringBuffer("");

				String line;
				String NL = System.getProperty("line.separator");
				try {
					while ((line = in.readLine()) != null) {
						sb.append(line + NL);
					}
				} finally {
					// The finally block closes the reader even if readLine throws. That
					// IOException then reaches the catch below and yields -1.
					in.close();
				}

				String body = sb.toString();
				Utils.displayLog(TAG, "body = " + body);
				
				return status;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return -1;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			// The fragment may be detached when the request ends; getActivity then returns null
			// and no dialog or reset happens.
			if(getActivity() != null && !getActivity().isFinishing()){

			// Only HttpStatus.SC_OK (200) counts as success. A 500, or the -1 from a failed
			// request, falls to default.
			switch (result) {
			case HttpStatus.SC_OK:
				//DISPLAY THANKS FOR USING THE FORM ALERT
				Utils.showOneButtonDialog(-1, R.string.form_sent_thanks, getActivity(), false);
				
				//SET EMPTY THE EDIT TEXTS
				AdvocateFriendFragment.this.mMail.setText("");
				AdvocateFriendFragment.this.mName.setText("");
				AdvocateFriendFragment.this.mSurname.setText("");
				AdvocateFriendFragment.this.mMobile.setText("");
				AdvocateFriendFragment.this.mLocation.setText("");
				AdvocateFriendFragment.this.mMailContent.setText("");
				
				//UNCHECK AND DISABLE CHECKBOX
				AdvocateFriendFragment.this.mCheckBox.setChecked(false);
				AdvocateFriendFragment.this.mSend.setBackgroundResource(R.drawable.invia_off);
				AdvocateFriendFragment.this.mSend.setEnabled(false);
				
				
				break;
				
			default:
				Utils.showOneButtonDialog(R.string.error, R.string.alert_parsing_error, getActivity(), false);
				break;
			}
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// The button's drawable is swapped together with its enabled state, so its look always
		// matches whether it can be pressed.
		if(isChecked){
			mSend.setBackgroundResource(R.drawable.invia_on);
			mSend.setEnabled(true);
		}else{
			mSend.setBackgroundResource(R.drawable.invia_off);
			mSend.setEnabled(false);
		}
			
	}

	@Override
	public void connectionChanged(boolean connection) {
		if(connection){

			//Remove mNoConnectionView if added
			if(mNoConnectionView.getParent() != null){

				ViewGroup parent = (ViewGroup) mNoConnectionView.getParent();
				parent.removeView(mNoConnectionView);
			}

		}else{

			//Remove mNoConnectionView if added
			if(mNoConnectionView.getParent() != null){

				ViewGroup parent = (ViewGroup) mNoConnectionView.getParent();
				parent.removeView(mNoConnectionView);
			}

			// Added last, the overlay is drawn above the scroll view inside the FrameLayout.
			mFrame.addView(mNoConnectionView);
		}
	}

}
