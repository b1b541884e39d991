/*
 * Holds a cancel reply and rebuilds it from a JSON string. The base Transaction parse must succeed
 * first; its shared fields are then copied onto a new instance, and the nonce is read from the
 * same string.
 */
package it.evletec.android.server.transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelReply extends Transaction {
	private String nonce;

	public CancelReply() {
		setOperationCode(TransactionOperationCode.CancelReply);
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	@Override
	public CancelReply parseJSON(String jsonString) {
		Transaction temp = super.parseJSON(jsonString);
		CancelReply result;

		if (temp == null) {
			result = null;
		} else {
			result = new CancelReply();

			try {
				JSONObject jSONObject = new JSONObject(jsonString);

				result.setErrorCode(temp.getErrorCode());
				// optString yields a default instead of throwing when the nonce key is absent.
				result.setNonce(jSONObject.optString("nonce"));
				result.setOperationCode(temp.getOperationCode());
				result.setStore(temp.getStore());
				result.setUserID(temp.getUserID());

			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
		}

		return result;
	}
}
