/*
 * Models a user-creation request that carries no fields of its own. With no getJSON override, its
 * JSON is exactly what UserJSON produces: udid and operationCode. parseJSON rebuilds an instance
 * from those two fields and the base error code, returning null on any parse failure, including an
 * unknown operation code.
 */
package it.evletec.android.server.user;

import it.evletec.android.server.GenericJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUserRequest extends UserJSON
{

	public CreateUserRequest()
	{
		super();
		setOperationCode(UserOperationCode.CreateUserRequest);
	}

	/** 
	 * @see it.evletec.android.server.GenericJSON#parseJSON(java.lang.String)
	 */
	public CreateUserRequest parseJSON(String aJSONString)
	{
		// Parse into GenericJSON
		GenericJSON genericJSON = super.parseJSON(aJSONString);
		
		if (genericJSON == null)
		{
			return null;
		}
		
		// Define new object
		CreateUserRequest aCreateUserRequest = new CreateUserRequest();
		
		try
		{
			// Read JSON
			JSONObject aJSONObject = new JSONObject(aJSONString);
			
			aCreateUserRequest.setErrorCode(genericJSON.getErrorCode());
			aCreateUserRequest.setUdid(aJSONObject.optString("udid"));
			// An empty or unknown operationCode makes valueOf throw, and the catch below turns
			// that into a null result.
			aCreateUserRequest.setOperationCode(UserOperationCode.valueOf(aJSONObject.optString("operationCode")));
			
			// Return object
			return aCreateUserRequest;
		}
		catch (JSONException | IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}	

}
