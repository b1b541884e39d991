/*
 * Marks a products request by its operation code and hands JSON parsing to Transaction, casting
 * the result.
 */
package it.evletec.android.server.transaction;

public class ProductsRequest extends Transaction {
	public ProductsRequest() {
		setOperationCode(TransactionOperationCode.ProductsRequest);
	}

	@Override
	public ProductsRequest parseJSON(String jsonString) {
		return (ProductsRequest) super.parseJSON(jsonString);
	}
}
