/*
 * Carries the sign-up data that is sent as the whole JSON body of a registration request; the
 * keys match those UserRegistrationConfirmation.Json reads back.
 */
package sk.jaltara.kims.data.user;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvabex.android.net.JsonToConvertable;

public class UserRegistration implements JsonToConvertable {

	public String userName;
	public String password;
	public String firstName;
	public String lastName;
	public String email;
	
	@Override
	public JSONObject toJSONObject() throws JSONException{
		JSONObject json = new JSONObject();
		json.put("UserName", userName);
		json.put("Password", password);
		json.put("FirstName", firstName);
		json.put("LastName", lastName);
		json.put("Email", email);
		return json;
	}
	
}
