/*
 * Models the server's answer to a content access request: content and user ids, whether access was
 * granted, and a needToWait value. getJSON takes the object built by UserJSON, which adds udid and
 * operationCode, and adds four keys to it. parseJSON works the other way, but returns a new
 * instance instead of filling this one. The constructor presets the operation code, which
 * parseJSON replaces with whatever the input string carries.
 */
package it.evletec.android.server.user;

import it.evletec.android.server.GenericJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentAccessReply extends UserJSON
{

   private String contentID;
   private String userID;
	private boolean accessGranted;
	private long needToWait;
	
	public ContentAccessReply()
	{
		super();
		setOperationCode(UserOperationCode.ContentAccessReply);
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
	
	public boolean isAccessGranted()
	{
		return accessGranted;
	}
	
	public void setAccessGranted(boolean accessGranted)
	{
		this.accessGranted = accessGranted;
	}
	
	public long getNeedToWait()
	{
		return needToWait;
	}
	
	public void setNeedToWait(long needToWait)
	{
		this.needToWait = needToWait;
	}

	/** 
	 * @see it.evletec.android.server.user.UserJSON#getJSON()
	 */
	public JSONObject getJSON()
	{
		// A null result from the superclass chain passes straight through, and a failed put makes
		// the whole result null rather than partly filled.
		JSONObject aJSON = super.getJSON();
		
		if (aJSON == null)
		{
			return null;
		}
		
		try
		{
      	aJSON.put("contentID", getContentID());
      	aJSON.put("userID", getUserID());
      	aJSON.put("needToWait", getNeedToWait());
      	aJSON.put("accessGranted", isAccessGranted());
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
	public ContentAccessReply parseJSON(String aJSONString)
	{
		// The superclass parse acts as the validity gate and supplies the error code; every other
		// field is read again from a fresh JSONObject, so the string is parsed twice.
		GenericJSON genericJSON = super.parseJSON(aJSONString);
		
		if (genericJSON == null)
		{
			return null;
		}
		
		ContentAccessReply aContentAccessReply = new ContentAccessReply();
		
		try
		{
			// Read JSON
			JSONObject aJSONObject = new JSONObject(aJSONString);
			
	      // Missing keys fall back to the opt defaults: {"operationCode":"ContentAccessReply"}
	      // yields accessGranted false, contentID "" and needToWait 0.
	      aContentAccessReply.setAccessGranted(aJSONObject.optBoolean("accessGranted"));
	      aContentAccessReply.setContentID(aJSONObject.optString("contentID"));
	      aContentAccessReply.setErrorCode(genericJSON.getErrorCode());
	      aContentAccessReply.setUdid(aJSONObject.optString("udid"));
	      // An absent or unknown operationCode makes valueOf throw IllegalArgumentException; only
	      // JSONException is caught here, so that exception reaches the caller.
	      aContentAccessReply.setOperationCode(UserOperationCode.valueOf(aJSONObject.optString("operationCode")));
			aContentAccessReply.setUserID(aJSONObject.optString("userID"));
			aContentAccessReply.setNeedToWait(aJSONObject.optLong("needToWait"));
			
			// Return object
			return aContentAccessReply;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}	

}
