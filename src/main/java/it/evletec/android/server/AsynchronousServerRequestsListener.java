package it.evletec.android.server;

import it.evletec.android.server.transaction.ProductsReply;
import it.evletec.android.server.user.ContentAccessReply;
import it.evletec.android.server.user.CreateUserReply;
import it.evletec.android.server.user.RestoreUserReply;

/**
 * Callback listener for server requests, you have to pass this interface as 
 * parameter when creates an instance of AsynchronousServerRequestsThread
 *
 */
public interface AsynchronousServerRequestsListener {

	/**
	 * method called when server correctly reply to a transaction request
	 * @param reply to a transaction request filled with server content
	 */
	void onProductsListSuccess(ProductsReply reply);
	
	/**
	 * method called when server correctly reply to a create user request
	 * @param user reply to a create user request filled with server content
	 */
	void onCreateUserSuccess(CreateUserReply user);

	/**
	 * method called when server correctly reply to a restore user request
	 * @param user reply to a restore user request filled with server content
	 */
	void onRestoreUserSuccess(RestoreUserReply user);

	/**
	 * method called when server correctly reply to a contentaccess request
	 * @param user reply to a content access request filled with server content
	 */
	void onContentAccessSuccess(ContentAccessReply user);

	/**
	 * method called when a exception occurs during server communication
	 * @param e exception
	 */
	void onException(Exception e);

	/**
	 * method called when server doesn't reply with http status 200 or
	 * it return a corrupted json string
	 * @param error message describing the failure
	 */
	void onError(String error);
	

	/**
	 * method called when server send an error JSON string using the
	 * transaction protocol
	 * @param errorCode code of error, check in the transaction protocol 
	 * the list of errors
	 */
	void onErrorCode(GenericJSON.ErrorCode errorCode, long time);
	
   
}
