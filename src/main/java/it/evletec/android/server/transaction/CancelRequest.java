/*
 * Holds a cancel request and serializes it by adding the nonce to the JSON object built by
 * Transaction.getJSON.
 */
package it.evletec.android.server.transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelRequest extends Transaction {
	private String nonce;

	public CancelRequest() {
		setOperationCode(TransactionOperationCode.CancelRequest);
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	@Override
	public JSONObject getJSON() {
		JSONObject result = super.getJSON();

		// If the parent could not build its object, null is passed on and no nonce is added.
		if (result == null) {
			result = null;
		} else {
			try {
				result.put("nonce", getNonce());
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
		}

		return result;
	}
}
