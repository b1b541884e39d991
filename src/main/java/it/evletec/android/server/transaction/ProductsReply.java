/*
 * Holds the list of products on offer and the ids being bought, rebuilt from a JSON reply.
 * parseJSON runs the Transaction parse first. It then reads the products array element by element
 * through ProductsJson.parseJSON, and reads the buyingProductID array as plain strings. Any
 * JSONException, including one raised for a missing array, discards the whole result and returns
 * null. ProductsJson can also serialize itself for the other direction.
 */
package it.evletec.android.server.transaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsReply extends Transaction {
	/**
	 * Filled by parseJSON in array order.
	 */
	private List<ProductsJson> products;
	private List<String> buyingProductID;

	public ProductsReply() {
		setOperationCode(TransactionOperationCode.ProductsReply);
	}

	public List<ProductsJson> getProducts() {
		return products;
	}

	public void setProducts(List<ProductsJson> products) {
		this.products = products;
	}

	/**
	 * @param buyingProductID the buyingProductID to set
	 */
	public void setBuyingProductID(List<String> buyingProductID) {
		this.buyingProductID = buyingProductID;
	}

	/**
	 * @return the buyingProductID
	 */
	public List<String> getBuyingProductID() {
		return buyingProductID;
	}

	@Override
	public ProductsReply parseJSON(String jsonString) {
		Transaction temp = super.parseJSON(jsonString);
		ProductsReply result;

		if (temp == null) {
			result = null;
		} else {
			result = new ProductsReply();
			try {
				JSONObject jSONObject = new JSONObject(jsonString);
				result.setOperationCode(temp.getOperationCode());
				result.setStore(temp.getStore());
				result.setErrorCode(temp.getErrorCode());
				result.setUserID(temp.getUserID());

				List<ProductsJson> products = new ArrayList<ProductsReply.ProductsJson>();
				// getJSONArray throws JSONException when the key is missing or is not an array, so
				// a reply without products fails as a whole instead of yielding an empty list.
				JSONArray jSONArray = jSONObject.getJSONArray("products");
				if (jSONArray != null) {
					for (int i = 0; i < jSONArray.length(); i++) {
						JSONObject tmp = jSONArray.getJSONObject(i);
						ProductsJson product = new ProductsJson();
						// The call builds and returns a separate object, and each array element
						// becomes one entry. For example, three objects in the array give a list
						// of three products in the same order.
						product = product.parseJSON(tmp);
						products.add(product);
					}
				}

				result.setProducts(products);

				List<String> productsBuying = new ArrayList<String>();
				// Same rule as products: buyingProductID must be present as an array, and each
				// entry is read with getString.
				JSONArray buyingJSON = jSONObject.getJSONArray("buyingProductID");
				if (buyingJSON != null) {
					for (int i = 0; i < buyingJSON.length(); i++) {
						String tmp = buyingJSON.getString(i);
						productsBuying.add(tmp);
					}
				}

				result.setBuyingProductID(productsBuying);

			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
		}

		return result;
	}

	/**
	 * A single product entry; its field names match the JSON keys used by getJSON and parseJSON.
	 */
	public static class ProductsJson {
		private String title;
		private String productID;
		private String androidPrice;

		public ProductsJson() {
		}

		public ProductsJson(final String productID, final String title) {
			this.productID = productID;
			this.title = title;
		}

		/**
		 * @return productID: id univoco prodotto
		 */
		public String getProductID() {
			return productID;
		}

		public void setProductID(String productID) {
			this.productID = productID;
		}

		/**
		 * @return title: descrizione del prodotto
		 */
		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		/* START: android */
		public void setAndroidPrice(String price) {
			androidPrice = price;
		}

		public String getAndroidPrice() {
			return androidPrice;
		}

		/* END: android */

		public JSONObject getJSON() {
			JSONObject result;

			result = new JSONObject();

			try {
				result.put("productID", getProductID());
				result.put("title", getTitle());
				result.put("androidPrice", getAndroidPrice());
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}

			return result;
		}

		/**
		 * Uses optString for every key, so a missing field never throws here and this method never
		 * returns null.
		 */
		public ProductsJson parseJSON(JSONObject jSONObject) {
			ProductsJson result = new ProductsJson();

			result.setProductID(jSONObject.optString("productID"));
			result.setTitle(jSONObject.optString("title"));
			result.setAndroidPrice(jSONObject.optString("androidPrice"));

			return result;
		}
	}
}
