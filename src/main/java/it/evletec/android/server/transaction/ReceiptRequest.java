/*
 * Packs a nonce and a list of receipt and signature pairs into a receipt request, and reads one
 * back. getJSON builds on the Transaction object, adding the nonce and a receipt array made from
 * each ReceiptJSON.getJSON. parseJSON reverses this through the Transaction parse and
 * ReceiptJSON.parseJSON. On a JSONException, both directions return null.
 */
package it.evletec.android.server.transaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptRequest extends Transaction {
	private String nonce;
	/**
	 * Must be set to a non-null list before getJSON is called, because getJSON iterates it
	 * directly.
	 */
	private List<ReceiptJSON> receipt;

	public ReceiptRequest() {
		setOperationCode(TransactionOperationCode.ReceiptRequest);
	}

	public void setNonce(String transactionID) {
		this.nonce = transactionID;
	}

	public String getNonce() {
		return nonce;
	}

	public List<ReceiptJSON> getReceipt() {
		return receipt;
	}

	public void setReceipt(List<ReceiptJSON> receipt) {
		this.receipt = receipt;
	}

	@Override
	public ReceiptRequest parseJSON(String jsonString) {
		Transaction temp = super.parseJSON(jsonString);
		ReceiptRequest result;

		if (temp == null) {
			result = null;
		} else {
			result = new ReceiptRequest();
			try {
				JSONObject jSONObject = new JSONObject(jsonString);
				result.setOperationCode(temp.getOperationCode());
				result.setStore(temp.getStore());
				result.setErrorCode(temp.getErrorCode());
				result.setUserID(temp.getUserID());
				result.setNonce(jSONObject.optString("nonce"));
				// A missing receipt array throws JSONException, so the whole request parses to
				// null.
				JSONArray jSONArray = jSONObject.getJSONArray("receipt");
				List<ReceiptJSON> reciepts = new ArrayList<ReceiptJSON>();
				for (int i = 0; i < jSONArray.length(); i++) {
					JSONObject tmp = jSONArray.getJSONObject(i);
					ReceiptJSON reciept = new ReceiptJSON();
					reciept = reciept.parseJSON(tmp);
					reciepts.add(reciept);
				}
				result.setReceipt(reciepts);
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
		}
		return result;
	}

	@Override
	public JSONObject getJSON() {
		// Transaction adds the shared fields first; this method only appends its own keys.
		JSONObject result = super.getJSON();
		if (result == null) {
			result = null;
		} else {
			try {
				result.put("nonce", getNonce());
				JSONArray jSONArray = new JSONArray();
				// Order is kept: the array holds the entries in list order, so a list of two
				// receipts becomes a two-element array.
				for (ReceiptJSON tmp : getReceipt()) {
					JSONObject object = tmp.getJSON();
					jSONArray.put(object);
				}
				result.put("receipt", jSONArray);
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
		}
		return result;
	}

	/**
	 * One receipt string with its signature, serialized under the keys receipt and sign.
	 */
	public static class ReceiptJSON {
		private String receipt;
		private String sign;

		/**
		 * @return the receipt
		 */
		public String getReceipt() {
			return receipt;
		}

		/**
		 * @param receipt
		 * the receipt to set
		 */
		public void setReceipt(String receipt) {
			this.receipt = receipt;
		}

		/**
		 * @return the sign
		 */
		public String getSign() {
			return sign;
		}

		/**
		 * @param sign
		 * the sign to set
		 */
		public void setSign(String sign) {
			this.sign = sign;
		}

		public JSONObject getJSON() {
			JSONObject result = new JSONObject();
			try {
				result.put("receipt", getReceipt());
				result.put("sign", getSign());
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}

		/**
		 * optString means absent keys never throw, so this always returns an object; it is the
		 * counterpart of getJSON above.
		 */
		public ReceiptJSON parseJSON(JSONObject jSONObject) {
			ReceiptJSON result = new ReceiptJSON();
			result.setReceipt(jSONObject.optString("receipt"));
			result.setSign(jSONObject.optString("sign"));
			return result;
		}
	}
}
