/*
 * Carries the user name and password that are sent as the User object of requests; toString shows
 * only the user name.
 */
package sk.jaltara.kims.data.user;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvabex.android.net.JsonToConvertable;

public class Login implements JsonToConvertable {

	public String userName;
	public String password;
	
	public Login(){}
	
	/**
	 * Copies the name and password from a User and drops its id.
	 */
	public Login(User u){
		this.userName = u.userName;
		this.password = u.password;
	}
	
	@Override
	public JSONObject toJSONObject() throws JSONException{
		JSONObject json = new JSONObject();
		json.put("UserName", userName);
		json.put("Password", password);
		return json;
	}
	
	@Override
	public String toString(){
		return "UserName="+userName;
	}
	
}
