/*
 * Parses the server's registration reply into a UserRegistration subclass that adds an id and a
 * status string. Parsing goes through the shared Json.Instance, which reads each known field only
 * when its key is present.
 */
package sk.jaltara.kims.data.user;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvabex.android.net.JsonFromConvertable;

public class UserRegistrationConfirmation extends UserRegistration {

	public int id;
	public String status;
	
	
	/**
	 * Has no instance state, so the single shared Instance can serve every call.
	 */
	public static class Json implements JsonFromConvertable<UserRegistrationConfirmation>{
		
		public static Json Instance = new Json(); 
		
		private final static String JSON_FIELD_ID = "UserID"; 
		private final static String JSON_FIELD_FIRSTNAME = "FirstName"; 
		private final static String JSON_FIELD_LASTNAME = "LastName"; 
		private final static String JSON_FIELD_EMAIL = "Email"; 
		private final static String JSON_FIELD_USERNAME = "UserName"; 
		private final static String JSON_FIELD_PASSWORD = "Password"; 
		private final static String JSON_FIELD_STATUS = "Status";
		
		
		@Override
		public UserRegistrationConfirmation fromJSONObject(JSONObject json) throws JSONException{
			UserRegistrationConfirmation result = new UserRegistrationConfirmation();
			// Absent keys keep defaults, so a reply holding only Status yields id 0 and null
			// names, email and password. A UserID that is present but not a number still makes
			// getInt throw JSONException.
			result.id = json.has(JSON_FIELD_ID) ? json.getInt(JSON_FIELD_ID) : 0;
			result.firstName = json.has(JSON_FIELD_FIRSTNAME) ? json.getString(JSON_FIELD_FIRSTNAME) : null;
			result.lastName = json.has(JSON_FIELD_LASTNAME) ? json.getString(JSON_FIELD_LASTNAME) : null;
			result.email = json.has(JSON_FIELD_EMAIL) ? json.getString(JSON_FIELD_EMAIL) : null;
			result.userName = json.has(JSON_FIELD_USERNAME) ? json.getString(JSON_FIELD_USERNAME) : null;
			result.password = json.has(JSON_FIELD_PASSWORD) ? json.getString(JSON_FIELD_PASSWORD) : null;
			result.status = json.has(JSON_FIELD_STATUS) ? json.getString(JSON_FIELD_STATUS) : null;
			return result;
		}
		
	};
	
	
	
	
}
