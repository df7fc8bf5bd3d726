/*
 * Plain user record holding an id, a name and a password; toJSONObject writes all three, including
 * the Id that Login leaves out.
 */
package sk.jaltara.kims.data.user;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvabex.android.net.JsonToConvertable;

public class User implements JsonToConvertable{ // ked budu sa pridavat alebo odoberat atributy, treba spravit aj prekopat UserManager a Login
 
	/**
	 * Read back as -1 from UserManager when nothing is stored.
	 */
	public int id;
	public String userName;
	public String password;
	
	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Id", id);
		json.put("UserName", userName);
		json.put("Password", password);
		return json;
	}

	
	
	
}
