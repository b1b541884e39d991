/*
 * Base for the user-related messages, adding a device id (udid) and an operation code to
 * GenericJSON. getJSON chains to the GenericJSON object and adds these two keys, and each subclass
 * chains to this method in turn before adding its own keys.
 */
package it.evletec.android.server.user;

import it.evletec.android.server.GenericJSON;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserJSON extends GenericJSON
{

	/**
	 * Constant names are the strings on the wire: getJSON writes name() and the subclasses read it
	 * back with valueOf, so renaming a constant changes the message format.
	 */
	public static enum UserOperationCode
	{
		CreateUserRequest, 
		CreateUserReply, 
		RestoreUserRequest, 
		RestoreUserReply, 
		ContentAccessRequest, 
		ContentAccessReply
	}
	
	private String udid;
	private UserOperationCode operationCode;
	
	public String getUdid()
	{
		return udid;
	}
	
	public void setUdid(String udid)
	{
		this.udid = udid;
	}
	
	public UserOperationCode getOperationCode()
	{
		return operationCode;
	}
	
	public void setOperationCode(UserOperationCode operationCode)
	{
		this.operationCode = operationCode;
	}

	/**
	 * @see it.evletec.android.server.GenericJSON#getJSON()
	 */
	@Override
	public JSONObject getJSON()
	{
		JSONObject aJSON = super.getJSON();
		
		if (aJSON == null)
		{
			return null;
		}
		
		try
		{
      	aJSON.put("udid", getUdid());
      	// The request and reply classes set this code in their constructors, so name() has a value
      	// unless setOperationCode(null) was called.
      	aJSON.put("operationCode", getOperationCode().name());
		} 
		catch (JSONException e)
		{
			aJSON = null;
			e.printStackTrace();
		}
		
		return aJSON;
	}
	
}
