/*
 * Base for the request and reply messages: holds the operation code, store and user id, and
 * converts them to and from JSON on top of GenericJSON. The subclasses call getJSON or parseJSON
 * here first and then add their own keys. A null from this level counts as failure for them. Enum
 * fields are read back by constant name.
 */
package it.evletec.android.server.transaction;

import it.evletec.android.server.GenericJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction extends GenericJSON {
	private TransactionOperationCode operationCode;
	private StoreEnum store;
	private String userID;

	/**
	 * Each request constant has a matching reply constant, and the subclass constructors set the
	 * one for their class as the default.
	 */
	public static enum TransactionOperationCode {
		NonceRequest,
			ProductsRequest,
			ReceiptRequest,
			CancelRequest,
			FakeAccessRequest,
			NonceReply,
			ProductsReply,
			ReceiptReply,
			CancelReply,
			FakeAccessReply;
	}

	/**
	 * @return the operationCode
	 */
	public TransactionOperationCode getOperationCode() {
		return operationCode;
	}

	/**
	 * @param operationCode the operationCode to set
	 */
	public void setOperationCode(
			TransactionOperationCode operationCode) {
		this.operationCode = operationCode;
	}

	public String getUserID() {
		return userID;
	}

	/**
	 * @param userID
	 * the userID to set
	 */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	public StoreEnum getStore() {
		return store;
	}

	/**
	 * @param store the store to set
	 */
	public void setStore(StoreEnum store) {
		this.store = store;
	}

	@Override
	public JSONObject getJSON() {
		JSONObject result = super.getJSON();

		if (result == null) {
			result = null;
		} else {
			try {
				result.put("operationCode", getOperationCode());
				result.put("userID", getUserID());
				result.put("store", getStore());
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
		}

		return result;
	}

	@Override
	public Transaction parseJSON(String jsonString) {
		GenericJSON temp = super.parseJSON(jsonString);
		Transaction result;

		if (temp == null) {
			result = null;
		} else {
			// A fresh Transaction is built so that only parsed values end up in it; subclasses
			// then copy these fields onto their own new instance.
			result = new Transaction();

			try {
				JSONObject jSONObject = new JSONObject(jsonString);

				String operationcod = jSONObject.optString("operationCode");
				result.setOperationCode(TransactionOperationCode
						.valueOf(operationcod));

				String store = jSONObject.optString("store");
				// valueOf throws IllegalArgumentException on a missing or unknown name. That
				// exception falls outside the JSONException catch and propagates to the caller.
				result.setStore(StoreEnum.valueOf(store));

				result.setErrorCode(temp.getErrorCode());
				result.setUserID(jSONObject.optString("userID"));

			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
		}

		return result;
	}
}
