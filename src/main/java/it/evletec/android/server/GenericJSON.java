package it.evletec.android.server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class with generic json content for each request
 *
 */
public class GenericJSON {

	/**
	 * parseJSON maps the reply's errorCode text with valueOf, so constant names are part of the
	 * wire format. The numbers are only exposed through getValue.
	 */
	public static enum ErrorCode{
		/**
		 * No error
		 */
		ok(0),
		
		/**
		 * Parameter doesn't exist
		 */
		noParameterError(100),
		/**
		 * Parameter is not a valid JSON
		 */
		parameterMalformadJSONError(101),
		/**
		 * Parameter is malformed
		 */
		parameterFormatError(102),
		/**
		 * Spetial processing
		 */
		parameterProcessingError(103),
		/**
		 * BadRequest
		 */
		badRequest(110),
		
		/**
		 * Parameter generic processing error
		 */
		parameterGenericProcessingError(199),
		
		/**
		 * Store not found
		 */
		storeNotFound(200),
		
		
		/**
		 * User udid is expected
		 */
		userUDIDExpected(301),
		/**
		 * User contentid is expected
		 */
		userContentIDExpected(302),
		/**
		 * User maximum device reached
		 */
		userMaximumDeviceReached(330),
		/**
		 * User error
		 */
		userGenericError(399),
		
		/**
		 * nonce not valid
		 */
		invalidNonce(400),
		
		/**
		 * nonce remove error
		 */
		nonceRemoveError(401),
		
		/**
		 * buying product
		 */
		buyingProduct(402),
		
		genericError(900);
	
		private int value;
		
		private ErrorCode(int errorCode) {
			this.value=errorCode;
		}
		
		public int getValue() {
			return this.value;
		}
		
	}

	private ErrorCode errorCode;

	public ErrorCode getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Method to create a json object
	 * @return json object filled with class fields, null 
	 * if there are errors
	 */
	public JSONObject getJSON(){
		JSONObject result = new JSONObject();
		try {
			// put error code
			result.put("errorCode", getErrorCode());
		} catch (JSONException e) {
			e.printStackTrace();
			// Null tells callers the object could not be built; every caller in these classes then
			// skips sending.
			result = null;
		}
		return result;
	}

	/**
	 * Method to create a class instance with data parsed from json string
	 * if the json string can't be parsed the method return null
	 * @param jsonString is json string that contains data
	 * @return the new instance of GenericJSON created by json string
	 */
	public GenericJSON parseJSON(String jsonString)
	{
		GenericJSON result = new GenericJSON();
		try {
			JSONObject json = new JSONObject(jsonString);
			String error = json.optString("errorCode");
			// optString returns "" for an absent key. valueOf throws IllegalArgumentException for
			// that or any unknown name, which is not caught here and reaches the caller.
			result.setErrorCode(ErrorCode.valueOf(error));
		} catch (JSONException e) {
			e.printStackTrace();
			result=null;
		}
		return result;
	}

}
