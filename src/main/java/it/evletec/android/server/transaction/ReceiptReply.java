/*
 * Holds the server's answer to a receipt submission: a nonce plus one result entry per receipt.
 * parseJSON reuses the Transaction parse for the shared fields, then reads the response array and
 * turns each element into a ReceiptResponseJSON. That class's own parse maps the result code and
 * purchase state by enum name. A JSONException anywhere in the outer parse makes the whole reply
 * null.
 */
package it.evletec.android.server.transaction;

import it.evletec.android.inappbilling.BillingConsts;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calnetix.Utils;

public class ReceiptReply extends Transaction {
	private String nonce;
	private List<ReceiptResponseJSON> response;

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getNonce() {
		return nonce;
	}

	/**
	 * @return the response
	 */
	public List<ReceiptResponseJSON> getResponse() {
		return response;
	}

	/**
	 * @param responce
	 * the response to set
	 */
	public void setResponse(List<ReceiptResponseJSON> responce) {
		this.response = responce;
	}

	@Override
	public ReceiptReply parseJSON(String jsonString) {
		Transaction temp = super.parseJSON(jsonString);
		ReceiptReply result;

		if (temp == null) {
			result = null;
		} else {
			result = new ReceiptReply();
			try {
				JSONObject jSONObject = new JSONObject(jsonString);
				result.setOperationCode(temp.getOperationCode());
				result.setStore(temp.getStore());
				result.setErrorCode(temp.getErrorCode());
				result.setUserID(temp.getUserID());
				result.setNonce(jSONObject.optString("nonce"));
				// getJSONArray throws when response is missing or is not an array, and that
				// returns null for the whole reply.
				JSONArray jSONArray = jSONObject.getJSONArray("response");
				List<ReceiptResponseJSON> recieptResponses = new ArrayList<ReceiptResponseJSON>();
				for (int i = 0; i < jSONArray.length(); i++) {
					JSONObject tmp = jSONArray.getJSONObject(i);
					ReceiptResponseJSON recieptResp = new ReceiptResponseJSON();
					// Each element is parsed on its own, and a null returned for a malformed
					// element is added to the list as it is.
					recieptResp = recieptResp.parseJSON(tmp);
					recieptResponses.add(recieptResp);
				}
				result.setResponse(recieptResponses);
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
		}
		return result;
	}

	/**
	 * Constant names must match the resultCode strings sent in JSON exactly, since they are looked
	 * up with valueOf.
	 */
	public static enum TransactionResultCode {
		ok, alreadyHandled, notFound, unmanagedOperation, genericError
	}

	/**
	 * One result per receipt: which product, how many units, the outcome and the purchase state.
	 */
	public static class ReceiptResponseJSON {
		private String id;
		private TransactionResultCode resultCode;
		private BillingConsts.PurchaseState purchaseState;
		private String productId;
		private int numberOfBoughtItem;

		/**
		 * @return the id
		 */
		public String getId() {
			return id;
		}

		/**
		 * @param identifier
		 * the id to set
		 */
		public void setId(String identifier) {
			this.id = identifier;
		}

		/**
		 * @return the resultCode
		 */
		public TransactionResultCode getResultCode() {
			return resultCode;
		}

		/**
		 * @param resultCode the resultCode to set
		 */
		public void setResultCode(TransactionResultCode resultCode) {
			this.resultCode = resultCode;
		}

		public BillingConsts.PurchaseState getPurchaseState() {
			return purchaseState;
		}

		public void setPurchaseState(BillingConsts.PurchaseState purchaseState) {
			this.purchaseState = purchaseState;
		}

		/**
		 * @return the productId
		 */
		public String getProductId() {
			return productId;
		}

		/**
		 * @param productId
		 * the productId to set
		 */
		public void setProductId(String productId) {
			this.productId = productId;
		}

		 // numero di unità acquistate
		public int getNumberOfBoughtItem() {
			return numberOfBoughtItem;
		}

		public void setNumberOfBoughtItem(int numberOfBoughtItem) {
			this.numberOfBoughtItem = numberOfBoughtItem;
		}

		public ReceiptResponseJSON parseJSON(JSONObject jSONObject) {
			ReceiptResponseJSON result = new ReceiptResponseJSON();
			try {
				// getString throws JSONException when id is absent, which makes this method return
				// null for the element.
				result.setId(jSONObject.getString("id"));
				String resCode = jSONObject.optString("resultCode");
				// valueOf throws IllegalArgumentException for a name that is not a constant. The
				// JSONException handler does not catch it, so it reaches the caller.
				result.setResultCode(TransactionResultCode.valueOf(resCode));
				// optInt falls back to 0 when the count is missing or not numeric.
				result.setNumberOfBoughtItem(jSONObject
						.optInt("numberOfBoughtItem"));
				result.setProductId(jSONObject.getString("productId"));
				String state = jSONObject.optString("purchaseState");
				Utils.displayLog("parsing", state);
				// Same valueOf lookup as resultCode, this time against the PurchaseState names.
				result.setPurchaseState(BillingConsts.PurchaseState.valueOf(state));
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}
	}
}
