/*
 * Models the client's request to restore a user by userCode, on top of the udid and operationCode
 * handled by UserJSON. getJSON adds the code to the superclass object. parseJSON rebuilds a new
 * instance and returns null on a failed base parse, invalid JSON or an unrecognised operation
 * code.
 */
package it.evletec.android.server.user;

import it.evletec.android.server.GenericJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreUserRequest extends UserJSON
{

	private String userCode;
	
	public RestoreUserRequest()
	{
		super();
		setOperationCode(UserOperationCode.RestoreUserRequest);
	}

	public String getUserCode()
	{
		return userCode;
	}
	
	public void setUserCode(String userCode)
	{
		this.userCode = userCode;
	}

	/** 
	 * @see it.evletec.android.server.user.UserJSON#getJSON()
	 */
	public JSONObject getJSON()
	{
		JSONObject aJSON = super.getJSON();
		
		if (aJSON == null)
		{
			return null;
		}
		
		try
		{
      	// The restore request sends only this code and no userID; the matching RestoreUserReply
      	// carries the userID back.
      	aJSON.put("userCode", getUserCode());
		} 
		catch (JSONException e)
		{
			aJSON = null;
			e.printStackTrace();
		}
		
		return aJSON;
	}

	/** 
	 * @see it.evletec.android.server.GenericJSON#parseJSON(java.lang.String)
	 */
	public RestoreUserRequest parseJSON(String aJSONString)
	{
		GenericJSON genericJSON = super.parseJSON(aJSONString);
		
		if (genericJSON == null)
		{
			return null;
		}
		
		RestoreUserRequest aRestoreUserRequest = new RestoreUserRequest();
		
		try
		{
			// Read JSON
			JSONObject aJSONObject = new JSONObject(aJSONString);
			
			aRestoreUserRequest.setErrorCode(genericJSON.getErrorCode());
			aRestoreUserRequest.setUdid(aJSONObject.optString("udid"));
			// A missing userCode becomes the empty string; an unknown operationCode has already
			// been turned into a null result by the catch below.
			aRestoreUserRequest.setOperationCode(UserOperationCode.valueOf(aJSONObject.optString("operationCode")));
      	aRestoreUserRequest.setUserCode(aJSONObject.optString("userCode"));
			
			// Return object
			return aRestoreUserRequest;
		}
		catch (JSONException | IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}	

}
