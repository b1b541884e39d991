package it.evletec.android.server;

import it.evletec.android.server.transaction.ProductsReply;
import it.evletec.android.server.transaction.StoreEnum;
import it.evletec.android.server.transaction.Transaction;
import it.evletec.android.server.user.ContentAccessReply;
import it.evletec.android.server.user.ContentAccessRequest;
import it.evletec.android.server.user.CreateUserReply;
import it.evletec.android.server.user.CreateUserRequest;
import it.evletec.android.server.user.RestoreUserReply;
import it.evletec.android.server.user.RestoreUserRequest;
import it.evletec.android.server.user.UserJSON;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import calnetix.Utils;

/**
 * Generic wrapper to request data to server. This class 
 * works as an asynchronous thread, in this way you can
 * make requests to server without wait for the reply
 */
public class AsynchronousServerRequestsThread extends Thread {

	private final String TAG = "AsynchronousServerRequestsThread";
	private HttpClient mClient;
	private List<NameValuePair> mParams;
	
	/**
	 * value of currentRequest if the thread isn't waiting for an server response
	 */
	private final int NO_REQUEST = -10;
	/**
	 * These codes only need to differ from each other and from NO_REQUEST. executeHttpPost sends
	 * PRODUCTS_LIST_REQUEST to Transactions and every other code to Users.
	 */
	private final int CREATE_USER_REQUEST = -3;
	private final int RESTORE_USER_REQUEST = -2;
	private final int CONTENT_ACCESS_REQUEST = -1;
	private final int PRODUCTS_LIST_REQUEST = 10;
	/**
	 * Volatile so the unsynchronized loop checks in run see a stop without taking the lock.
	 */
	private volatile boolean stopThread = false;
	/**
	 * This is a single request slot guarded by lock. The add methods fill it only while it holds
	 * NO_REQUEST, and run clears it after the callbacks.
	 */
	private int currentRequest= NO_REQUEST;
	private Object lock = new Object();
	
	private AsynchronousServerRequestsListener mListener;

	/**
	 * Constructor of wrapper
	 * @param listener is the listener that will receive the callbacks
	 */
	public AsynchronousServerRequestsThread(AsynchronousServerRequestsListener listener){
		mListener = listener;
		mClient = Utils.getHttpClientInstance();
	}
	
	/**
	 * Call this method to make run the thread
	 */
	public void startThread(){
		// A Thread can be started only once, so a second call throws IllegalThreadStateException.
		this.start();
	}
	
	/**
	 * Call this method to stop the thread
	 */
	public void stopThread(){
		synchronized (lock) {
			stopThread=true;
			// Wakes run out of lock.wait so it sees the flag. A request not yet sent is dropped
			// without a callback; one already in flight still finishes and reports.
			lock.notifyAll();
		}
	}

	/**
	 * Method to add a create user request, only one request at a time
	 * can be pending
	 * @param udid is udid of the user
	 * @return true if request were successfully added, false otherwise
	 */
	public boolean addCreateUserRequest(String udid){
		boolean res = false;
		synchronized (lock) {
			// Nothing is queued: while another request is pending this returns false and the
			// caller must try again later.
			if(currentRequest==NO_REQUEST){
				CreateUserRequest userToSend= new CreateUserRequest();
				userToSend.setUdid(udid);
				userToSend.setErrorCode(GenericJSON.ErrorCode.ok);
				userToSend.setOperationCode(UserJSON.UserOperationCode.CreateUserRequest);
				JSONObject toSend = userToSend.getJSON();
				// If the JSON cannot be built, the slot stays free and false is returned.
				if(toSend!=null){
					mParams = new ArrayList<NameValuePair>(1);
					mParams.add(new BasicNameValuePair("JSON", toSend.toString()));
					// Set after mParams and under the lock, so run never sees a request code
					// without its parameters.
					currentRequest = CREATE_USER_REQUEST;
					lock.notifyAll();
					res = true;
				}
			}
		}
		return res;
	}
	
	/**
	 * Method to add a restore user request, only one request at a time
	 * can be pending
	 * @param udid is udid of the user
	 * @return true if request were successfully added, false otherwise
	 */
	public boolean addRestoreUserRequest(String udid, String userCode){
		boolean res = false;
		synchronized (lock) {
			if(currentRequest==NO_REQUEST){
				RestoreUserRequest userToSend= new RestoreUserRequest();
				userToSend.setUdid(udid);
				userToSend.setErrorCode(GenericJSON.ErrorCode.ok);
				userToSend.setOperationCode(UserJSON.UserOperationCode.RestoreUserRequest);
				userToSend.setUserCode(userCode);
				JSONObject toSend = userToSend.getJSON();
				if(toSend!=null){
					mParams = new ArrayList<NameValuePair>(1);
					mParams.add(new BasicNameValuePair("JSON", toSend.toString()));
					currentRequest = RESTORE_USER_REQUEST;
					lock.notifyAll();
					res = true;
				}
			}
		}
		return res;
	}
	
	/**
	 * Method to add a content access request, only one request at a time
	 * can be pending
	 * @param udid is udid of the user
	 * @return true if request were successfully added, false otherwise
	 */
	public boolean addContentAccessRequest(String userId, String udid, String contentId){
		boolean res = false;
		synchronized (lock) {
			if(currentRequest==NO_REQUEST){
				ContentAccessRequest userToSend=new ContentAccessRequest();
				userToSend.setUserID(userId);
				userToSend.setUdid(udid);
				userToSend.setContentID(contentId);
				userToSend.setErrorCode(GenericJSON.ErrorCode.ok);
				userToSend.setOperationCode(UserJSON.UserOperationCode.ContentAccessRequest);
				JSONObject toSend = userToSend.getJSON();
				if(toSend!=null){
					mParams = new ArrayList<NameValuePair>(1);
					mParams.add(new BasicNameValuePair("JSON", toSend.toString()));
					currentRequest = CONTENT_ACCESS_REQUEST;
					lock.notifyAll();
					res = true;
				}
			}
		}
		return res;
	}
	
	/**
	 * Method to add a new begin transaction request, only one request at a time
	 * can be pending
	 * @param idUser is the id of the user that wants to make transaction 
	 * @return true if request was successfully added, false otherwise
	 */
	public boolean addBeginTransactionRequest(String idUser) {
		boolean res = false;
		synchronized (lock) {
			if (currentRequest==NO_REQUEST) {
				Transaction transToSend = new Transaction();
				transToSend.setErrorCode(GenericJSON.ErrorCode.ok);
				transToSend.setOperationCode(Transaction.TransactionOperationCode.ProductsRequest);
				transToSend.setStore(StoreEnum.AndroidMarket);
				transToSend.setUserID(idUser);
				JSONObject toSend = transToSend.getJSON();
				if (toSend!=null) {
					mParams = new ArrayList<NameValuePair>(1);
					mParams.add(new BasicNameValuePair("JSON", toSend.toString()));
					currentRequest = PRODUCTS_LIST_REQUEST;
					lock.notifyAll();
					res = true;
				}
			}
		}
		return res;
	}

	/**
	 * method performed when wrapper wants to make request to server
	 */
	@Override
	public void run() {
		while(!stopThread){
			/* do nothing, wait! */
			while(currentRequest==NO_REQUEST && !stopThread){
				synchronized (lock) {
					if(currentRequest==NO_REQUEST && !stopThread){
						try {
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Utils.displayLog(TAG, "end waiting");
				}
			}
			if(stopThread) break;

			Exception exception=null;
			// Empty means no failure. It is only set on paths that made no other callback.
			String errorMessage = "";
			
			try {
				
				// mParams and currentRequest are read outside the lock here. This relies on the
				// add methods leaving them alone until the slot is reset below.
				HttpResponse resp = executeHttpPost();
				switch (resp.getStatusLine().getStatusCode()) {
				case 200:
					InputStream is = resp.getEntity().getContent();
					if (is!=null) {
						String jsonString = Utils.getStringFromInputStream(is);
						if (jsonString!=null) {
							// There is no default case, so an unknown request code produces no
							// callback at all.
							switch (currentRequest) {
							case PRODUCTS_LIST_REQUEST:
								ProductsReply transactionResponse = new ProductsReply();
								transactionResponse = transactionResponse.parseJSON(jsonString);
								if(transactionResponse!=null){
									if(transactionResponse.getErrorCode()==GenericJSON.ErrorCode.ok){
										/* everything is correct */
										mListener.onProductsListSuccess(transactionResponse);
									}else{
										// The second argument is 1 for the products list and -1
										// for user requests. For content access it is the server's
										// wait value.
										mListener.onErrorCode(transactionResponse.getErrorCode(),1);
									}
								}else{
									// Every branch uses this same message when the reply cannot be
									// parsed.
									errorMessage = "no user in json";
								}
								break;
							case CREATE_USER_REQUEST:
								CreateUserReply user = new CreateUserReply();
								user = user.parseJSON(jsonString);
								if(user!=null){
									if(user.getErrorCode()==GenericJSON.ErrorCode.ok){
										mListener.onCreateUserSuccess(user);
									}else{
										mListener.onErrorCode(user.getErrorCode(),-1);
									}
								}else{
									errorMessage = "no user in json";
								}
								break;
							case RESTORE_USER_REQUEST:
								RestoreUserReply oldUser = new RestoreUserReply();
								oldUser = oldUser.parseJSON(jsonString);
								if(oldUser!=null){
									if(oldUser.getErrorCode()==GenericJSON.ErrorCode.ok){
										mListener.onRestoreUserSuccess(oldUser);
									}else{
										mListener.onErrorCode(oldUser.getErrorCode(),-1);
									}
								}else{
									errorMessage = "no user in json";
								}
								break;
							case CONTENT_ACCESS_REQUEST:
								ContentAccessReply userAccess = new ContentAccessReply();
								userAccess = userAccess.parseJSON(jsonString);
								if(userAccess!=null){
									if(userAccess.getErrorCode()==GenericJSON.ErrorCode.ok){
										mListener.onContentAccessSuccess(userAccess);
									}else{
										mListener.onErrorCode(userAccess.getErrorCode(),userAccess.getNeedToWait());
									}
								}else{
									errorMessage = "no user in json";									
								}
							}
						}else{
							errorMessage = "corrupted json";
						}
					}
					else errorMessage = "corrupted input stream";
					break;
				default:
					errorMessage = "Http status "+resp.getStatusLine().getStatusCode();
					break;
				}
			} catch (Exception e) {
				// Listener callbacks run inside this try, so an exception thrown by one is
				// reported again through onException.
				exception = e;
			}
			/* if something goes wrong send callback */
			if(exception!=null)
				mListener.onException(exception);
			else if(!errorMessage.equals("")) 
				mListener.onError(errorMessage); 

			// Cleared only after the callbacks, so an add call made from inside a callback still
			// finds the slot busy and returns false.
			synchronized (lock) {
				currentRequest = NO_REQUEST;
				mParams = null;
				lock.notifyAll();
			}
		}
	}
	
	/**
	 * method that execute a call to server with the url parameters based
	 * on the current request, the JSON string is inside the mParams class
	 * member variable, the http client used for request is the instance
	 * create during class creation 
	 * @return http response after the execution of the call
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private HttpResponse executeHttpPost() throws ClientProtocolException, IOException{

		HttpPost post = new HttpPost();
		String url = "http://payments.example:8080/ContoTV/";
		switch (currentRequest) {
		case PRODUCTS_LIST_REQUEST:
			url+="Transactions";
			break;
		default:
			url+="Users";
			break;
		}
		post.setURI(URI.create(url));
		post.setEntity(new UrlEncodedFormEntity(mParams));
		HttpResponse resp = mClient.execute(post);
		return resp;
	}

}
