package it.evletec.android.server;

import it.evletec.android.server.transaction.CancelReply;
import it.evletec.android.server.transaction.CancelRequest;
import it.evletec.android.server.transaction.NonceReply;
import it.evletec.android.server.transaction.NonceRequest;
import it.evletec.android.server.transaction.ReceiptReply;
import it.evletec.android.server.transaction.ReceiptRequest;
import it.evletec.android.server.transaction.StoreEnum;
import it.evletec.android.server.transaction.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import calnetix.Utils;

/**
 * Generic wrapper to request data to server.
 * Remember that those methods are synchronous so they block the 
 * caller thread until the server doesn't reply.
 */
public class SynchronousServerRequests {
	
	
	/**
	 * Shared client used to make every server request
	 */
	private static HttpClient mClient = Utils.getHttpClientInstance();
	
	/**
	 * Private method used to execute the http post request to server
	 * @param mParams container of http parameters, in this case the JSON string
	 * @return the HttpResponse returned by the server
	 * @throws ClientProtocolException 
	 * @throws IOException
	 */
	private static HttpResponse executeHttpPost(List<NameValuePair> mParams) throws ClientProtocolException, IOException{
		HttpPost post = new HttpPost();
		// Unlike the asynchronous thread, every call here goes to the Transactions endpoint.
		String url = "http://payments.example:8080/ContoTV/Transactions";
		post.setURI(URI.create(url));
		post.setEntity(new UrlEncodedFormEntity(mParams));
		HttpResponse resp = mClient.execute(post);
		return resp;
	}
	
	/**
	 * Method to request a nonce to server, this method block the caller
	 * thread until the nonce is requested.
	 * @param userId is the id of the user that wants to make an upgrade
	 * @param productId is the id of product user wants to buy
	 * @return the NonceReply with server informations filled, null if 
	 * there are errors like http code is different than 
	 * 200 or JSON is malformed, so on.
	 */
	public static class NonceCallable implements Callable<NonceReply> {
		String mUserId;
		String mProductId;

		public NonceCallable(String id, String productId) {
			mUserId = id;
			mProductId = productId;
		}

		/**
		 * Returns null for any failure: JSON not built, non-200 status, missing body, unparsable
		 * reply, server error code or exception. Callers cannot tell these cases apart.
		 */
		public NonceReply call() throws Exception {
			NonceReply reply = null;
			NonceRequest transToSend = new NonceRequest();
			transToSend.setErrorCode(GenericJSON.ErrorCode.ok);
			transToSend.setOperationCode(Transaction.TransactionOperationCode.NonceRequest);
			transToSend.setStore(StoreEnum.AndroidMarket);
			transToSend.setUserID(mUserId);
			transToSend.setProductId(mProductId);
			JSONObject toSend = transToSend.getJSON();

			// I have created a JSONObject
			if (toSend != null) {
				List<NameValuePair> mParams = new ArrayList<NameValuePair>(1);
				// I send this JSONObject
				mParams.add(new BasicNameValuePair("JSON", toSend.toString()));
				try {
					HttpResponse resp = executeHttpPost(mParams);
					if (resp.getStatusLine().getStatusCode() == 200) {
						// The server replied. I have to check the errorCode
						InputStream is = resp.getEntity().getContent();
						if (is != null) {
							String jsonString = Utils
									.getStringFromInputStream(is);
							// I want to parse this string into a JSON
							// structure.
							if (jsonString != null) {
								NonceReply transactionResponse = new NonceReply();
								reply = transactionResponse
										.parseJSON(jsonString);
								// I have parsed the string into a JSON
								// structure
								if (reply != null) {
									// A reply carrying any code other than ok is discarded, so the
									// server's error code never reaches the caller.
									if (reply.getErrorCode() != GenericJSON.ErrorCode.ok) {
										reply = null;
									}
								}
							}
						}
					}
				} catch (Exception e) {
					reply = null;
					e.printStackTrace();
				}
			}

			return reply;
		}
	}
	
	/**
	 * Method to make a cancel request of a transaction to server. The method block the 
	 * caller thread while the server doesn't respond with success or error. 
	 * @param userId is the id if the user that wants to cancel the adding of a product
	 * @param nonce is the nonce that you used for adding the product
	 * @return the response from server filled for the operation,null if
	 * there are errors like http code is different than 
	 * 200 or JSON is malformed, so on.
	 */
	public static class CancelCallable implements Callable<CancelReply> {
		String mUserId;
		long mNonce;

		public CancelCallable(String id, long nonce) {
			mUserId = id;
			mNonce = nonce;
		}

		public CancelReply call() throws Exception {
			CancelReply reply = null;
			CancelRequest transToSend = new CancelRequest();
			transToSend.setErrorCode(GenericJSON.ErrorCode.ok);
			transToSend.setOperationCode(Transaction.TransactionOperationCode.CancelRequest);
			// The nonce is sent as its decimal text, e.g. 42 becomes "42".
			transToSend.setNonce(""+mNonce);
			transToSend.setStore(StoreEnum.AndroidMarket);
			transToSend.setUserID(mUserId);
			JSONObject toSend = transToSend.getJSON();

			// I have created a JSONObject
			if (toSend != null) {
				List<NameValuePair> mParams = new ArrayList<NameValuePair>(1);
				// I send this JSONObject
				mParams.add(new BasicNameValuePair("JSON", toSend.toString()));
				try {
					HttpResponse resp = executeHttpPost(mParams);
					if (resp.getStatusLine().getStatusCode() == 200) {
						// The server replied. I have to check the errorCode
						InputStream is = resp.getEntity().getContent();
						if (is != null) {
							String jsonString = Utils
									.getStringFromInputStream(is);
							// I want to parse this string into a JSON
							// structure.
							if (jsonString != null) {
								CancelReply transactionResponse = new CancelReply();
								reply = transactionResponse
										.parseJSON(jsonString);
								// I have parsed the string into a JSON
								// structure
								if (reply != null) {
									if (reply.getErrorCode() != GenericJSON.ErrorCode.ok) {
										reply = null;
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// Exceptions here only yield null; nothing is printed.
					reply = null;
				}
			}

			return reply;
		}

	}
	
	/**
	 * Method to make a receipt request of a transaction to server. The method block the 
	 * caller thread while the server doesn't respond with success or error. 
	 * @param userId is the id if the user that wants to get a receipt of products 
	 * @return the response from server filled for the operation,null if
	 * there are errors like http code is different than 
	 * 200 or JSON is malformed, so on.
	 */
	public static class ReceiptCallable implements Callable<ReceiptReply> {
		private String mUserId;
		private String mSignature;
		private String mSignedData;
		
		/**
		 * Arguments come as signedData then signature, the reverse of the field order. Swapping
		 * them at the call site sends each value in the other's slot.
		 */
		public ReceiptCallable(String id, String signedData, String signature) {
			mUserId = id;
			mSignature = signature;
			mSignedData = signedData;
		}

		public ReceiptReply call() throws Exception {
			ReceiptReply reply = null;
			// The nonce is read from the signed data itself. If that is not JSON or has no numeric
			// nonce, call returns null before any request is sent.
			String nonce = getNonceFromSignedData(mSignedData);
			if(nonce==null) return null;
			
			ReceiptRequest mReceipt = new ReceiptRequest();
			mReceipt.setErrorCode(GenericJSON.ErrorCode.ok);
			mReceipt.setNonce(nonce);
			mReceipt.setOperationCode(Transaction.TransactionOperationCode.ReceiptRequest);
			mReceipt.setStore(StoreEnum.AndroidMarket);
			mReceipt.setUserID(mUserId);
			ReceiptRequest.ReceiptJSON json = new ReceiptRequest.ReceiptJSON();
			json.setReceipt(mSignedData);
			json.setSign(mSignature);
			List<ReceiptRequest.ReceiptJSON> jsonArray = new ArrayList<ReceiptRequest.ReceiptJSON>();
			// Exactly one receipt entry is sent, holding the signed data and the signature as
			// given.
			jsonArray.add(json);
			mReceipt.setReceipt(jsonArray);
			JSONObject toSend = mReceipt.getJSON();

			// I have created a JSONObject
			if (toSend != null) {
				ArrayList<NameValuePair> mParams = new ArrayList<NameValuePair>(1);
				// I send this JSONObject
				mParams.add(new BasicNameValuePair("JSON", toSend.toString()));
				try {
					HttpResponse resp = executeHttpPost(mParams);
					if (resp.getStatusLine().getStatusCode() == 200) {
						// The server replied. I have to check the errorCode
						InputStream is = resp.getEntity().getContent();
						if (is != null) {
							String jsonString = Utils
									.getStringFromInputStream(is);
							// I want to parse this string into a JSON
							// structure.
							if (jsonString != null) {
								ReceiptReply result = new ReceiptReply();
								reply = result.parseJSON(jsonString);
								// I have parsed the string into a JSON
								// structure
								if (reply != null) {
									if (reply.getErrorCode() != GenericJSON.ErrorCode.ok) {
										reply = null;
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return reply;
		}
		
		private String getNonceFromSignedData(String signedData) {
			String res = null;
			try {
				JSONObject json = new JSONObject(signedData);
				// A nonce stored as a number, e.g. {"nonce":123}, comes back as the text "123". A
				// missing or non-numeric value throws here and the method returns null.
				long nonce = json.getLong("nonce");
				res = nonce+"";
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return res;
		}

	}

}
