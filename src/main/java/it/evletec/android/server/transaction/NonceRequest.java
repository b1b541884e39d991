/*
 * Carries a product id in a nonce request in both directions. getJSON extends the Transaction
 * object with productId, and parseJSON rebuilds an instance from the shared fields plus productId.
 */
package it.evletec.android.server.transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class NonceRequest extends Transaction {
	private String productId;

	public NonceRequest() {
		setOperationCode(TransactionOperationCode.NonceRequest);
	}

	@Override
	public NonceRequest parseJSON(String jsonString) {
		Transaction temp = super.parseJSON(jsonString);
		NonceRequest result;

		if (temp == null) {
			result = null;
		} else {
			result = new NonceRequest();

			try {
				// The string is parsed a second time here because Transaction.parseJSON returns
				// only its own fields, not productId.
				JSONObject jSONObject = new JSONObject(jsonString);

				result.setOperationCode(temp.getOperationCode());
				result.setStore(temp.getStore());
				result.setErrorCode(temp.getErrorCode());
				result.setUserID(temp.getUserID());
				result.setProductId(jSONObject.optString("productId"));
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
		}

		return result;
	}

	@Override
	public JSONObject getJSON() {
		JSONObject result = super.getJSON();

		// A null from the parent means no productId is added and the caller gets null.
		if (result == null) {
			result = null;
		} else {
			try {
				result.put("productId", getProductId());
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
		}

		return result;

	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}
}
