/*
 * Holds a nonce reply and rebuilds it from JSON, reusing the Transaction parse for the shared
 * fields and reading the nonce on top.
 */
package it.evletec.android.server.transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class NonceReply extends Transaction {
	private String nonce;

	public NonceReply() {
		setOperationCode(TransactionOperationCode.NonceReply);
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	@Override
	public NonceReply parseJSON(String jsonString) {
		Transaction temp = super.parseJSON(jsonString);
		NonceReply result;

		if (temp == null) {
			result = null;
		} else {
			result = new NonceReply();

			try {
				JSONObject jSONObject = new JSONObject(jsonString);

				// The operation code is copied from the parsed JSON, so it replaces the NonceReply
				// default set by the constructor.
				result.setOperationCode(temp.getOperationCode());
				result.setStore(temp.getStore());
				result.setErrorCode(temp.getErrorCode());
				result.setUserID(temp.getUserID());
				result.setNonce(jSONObject.optString("nonce"));

			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
		}

		return result;
	}
}
