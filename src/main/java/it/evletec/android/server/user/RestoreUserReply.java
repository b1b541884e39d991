/*
 * Models the server's reply to a restore-user request, carrying the restored userID. getJSON adds
 * that id to the udid and operationCode object built by UserJSON. parseJSON builds a new instance
 * from the string and returns null if the base parse fails or the JSON is invalid.
 */
package it.evletec.android.server.user;

import it.evletec.android.server.GenericJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreUserReply extends UserJSON
{

	private String userID;
	
	public RestoreUserReply()
	{
		super();
		setOperationCode(UserOperationCode.RestoreUserReply);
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
      	// The one field this reply adds; a JSON error here discards the whole object.
      	aJSON.put("userID", getUserID());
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
	public RestoreUserReply parseJSON(String aJSONString)
	{
		// Parse into GenericJSON
		GenericJSON genericJSON = super.parseJSON(aJSONString);
		
		if (genericJSON == null)
		{
			return null;
		}
		
		// Define new object
		RestoreUserReply aRestoreUserReply = new RestoreUserReply();
		
		try
		{
			// Read JSON
			JSONObject aJSONObject = new JSONObject(aJSONString);

			aRestoreUserReply.setErrorCode(genericJSON.getErrorCode());
			aRestoreUserReply.setUdid(aJSONObject.optString("udid"));
			// Only JSONException is caught, so an unknown operationCode name leaves this method as
			// an IllegalArgumentException instead of a null result.
			aRestoreUserReply.setOperationCode(UserOperationCode.valueOf(aJSONObject.optString("operationCode")));
			aRestoreUserReply.setUserID(aJSONObject.optString("userID"));
			
			// Return object
			return aRestoreUserReply;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}	

}
