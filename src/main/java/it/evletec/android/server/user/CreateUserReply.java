/*
 * Models the server's reply to a user-creation request, carrying the new userID and userCode.
 * getJSON adds both to the udid and operationCode written by UserJSON. parseJSON returns a new
 * instance, or null when the base parse or the JSON read fails.
 */
package it.evletec.android.server.user;

import it.evletec.android.server.GenericJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUserReply extends UserJSON
{

	private String userID;
	private String userCode;
	
	public CreateUserReply()
	{
		super();
		setOperationCode(UserOperationCode.CreateUserReply);
	}
	
	public String getUserCode()
	{
		return userCode;
	}
	
	public void setUserCode(String userCode)
	{
		this.userCode = userCode;
	}
	
	public String getUserID()
	{
		return userID;
	}
	
	public void setUserID(String userID)
	{
		this.userID = userID;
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
      	aJSON.put("userID", getUserID());
      	// Together with userID, this is the pair that RestoreUserRequest and RestoreUserReply send
      	// back, one field each.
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
	public CreateUserReply parseJSON(String aJSONString)
	{
		GenericJSON genericJSON = super.parseJSON(aJSONString);
		
		if (genericJSON == null)
		{
			return null;
		}
		
		CreateUserReply aCreateUserReply = new CreateUserReply();
		
		try
		{
			// Read JSON
			JSONObject aJSONObject = new JSONObject(aJSONString);
			
			aCreateUserReply.setErrorCode(genericJSON.getErrorCode());
			aCreateUserReply.setUdid(aJSONObject.optString("udid"));
			// An unknown or missing operationCode throws IllegalArgumentException from valueOf,
			// which the JSONException catch below does not handle.
			aCreateUserReply.setOperationCode(UserOperationCode.valueOf(aJSONObject.optString("operationCode")));
			aCreateUserReply.setUserID(aJSONObject.optString("userID"));
			aCreateUserReply.setUserCode(aJSONObject.optString("userCode"));
			
			// Return object
			return aCreateUserReply;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}	

}
