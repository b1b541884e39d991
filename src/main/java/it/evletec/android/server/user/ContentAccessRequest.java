/*
 * Models the client's request for access to one piece of content, identified by contentID and
 * userID, on top of the udid and operationCode handled by UserJSON. getJSON adds the two ids to
 * the superclass object. parseJSON builds a fresh instance from the string and returns null on a
 * failed base parse, a JSON error or an unrecognised operation code.
 */
package it.evletec.android.server.user;

import it.evletec.android.server.GenericJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentAccessRequest extends UserJSON
{

   private String contentID;
   private String userID;
	
	public ContentAccessRequest()
	{
		super();
		setOperationCode(UserOperationCode.ContentAccessRequest);
	}
	
	public String getContentID()
	{
		return contentID;
	}
	
	public void setContentID(String contentID)
	{
		this.contentID = contentID;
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
      	// A null id is stored as a null value here, and parseJSON reads it back through optString.
      	aJSON.put("contentID", getContentID());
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
	public ContentAccessRequest parseJSON(String aJSONString)
	{
		GenericJSON genericJSON = super.parseJSON(aJSONString);
		
		if (genericJSON == null)
		{
			return null;
		}
		
		ContentAccessRequest aContentAccessRequest = new ContentAccessRequest();
		
		try
		{
			// Read JSON
			JSONObject aJSONObject = new JSONObject(aJSONString);
			
			// A missing contentID or userID becomes the empty string, not null.
			aContentAccessRequest.setContentID(aJSONObject.optString("contentID"));
			aContentAccessRequest.setErrorCode(genericJSON.getErrorCode());
			aContentAccessRequest.setUdid(aJSONObject.optString("udid"));
			// The code is taken from the string, not from the constructor, and an unknown name is
			// caught below, so the method returns null.
			aContentAccessRequest.setOperationCode(UserOperationCode.valueOf(aJSONObject.optString("operationCode")));
			aContentAccessRequest.setUserID(aJSONObject.optString("userID"));
			
			// Return object
			return aContentAccessRequest;
		}
		catch (JSONException | IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}	

}
