/*
 * Persists the signed-in user and the registration state in the app's default SharedPreferences.
 * The current user lives under id, userName and password, while a copy under the last.user keys
 * survives logout so getLastUser can still return it. The logged and registrationComplete entries
 * are separate flags, and every setter commits synchronously.
 */
package sk.jaltara.kims.data.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UserManager {
	
	private SharedPreferences prefs;
	
	public UserManager(Context context){
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * A non-null user fills both the current and the last-user keys and sets logged to true. Null
	 * removes only the current keys and sets logged to false, which keeps the last user.
	 */
	public void setLoginInfo(User user){
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (user!=null){
			prefsEditor.putInt("id", user.id);
			prefsEditor.putString("userName", user.userName);
			prefsEditor.putString("password", user.password);
			
			prefsEditor.putInt("last.user.id", user.id);
			prefsEditor.putString("last.user.userName", user.userName);
			prefsEditor.putString("last.user.password", user.password);
		}
		else{
			prefsEditor.remove("id");
			prefsEditor.remove("userName");
			prefsEditor.remove("password");
		}
		prefsEditor.putBoolean("logged", user != null);
	    prefsEditor.commit();
	}
	
	/**
	 * Writes id and name but not password, so getCurrentUser returns whatever password was stored
	 * earlier; registrationComplete is stored as 1 or 0.
	 */
	public void setCurrentUser(User user, boolean registrationComplete){
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (user!=null){
			prefsEditor.putInt("id", user.id);
			prefsEditor.putString("userName", user.userName);
		}
	    prefsEditor.putInt("registrationComplete", registrationComplete ? 1 : 0);
	    prefsEditor.commit();
	}
	
	public void setRegistrationComplete(boolean registrationComplete){
		SharedPreferences.Editor prefsEditor = prefs.edit();
	    prefsEditor.putInt("registrationComplete", registrationComplete ? 1 : 0);
	    prefsEditor.commit();
	}
	
	/**
	 * Leaves the stored password and the last.user keys in place.
	 */
	public void clearCurrentUser(){
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.remove("id");
		prefsEditor.remove("userName");
		prefsEditor.remove("logged");
	    prefsEditor.putInt("registrationComplete", 0);
	    prefsEditor.commit();
	}
	
	
	/**
	 * Never returns null; with nothing stored, the user has id -1 and an empty name and password.
	 */
	public User getCurrentUser(){
		User u = new User();
		u.id = prefs.getInt("id", -1);
		u.userName = prefs.getString("userName", ""); 
		u.password = prefs.getString("password", ""); 
		return u;
	}
	
	
	public boolean isLoggedIn(){
		return prefs.getBoolean("logged", false);
	}
	
	
	public boolean isRegistrationComplete(){
		return (prefs.getInt("registrationComplete", 0)) == 1;
	}
	
	
	/**
	 * Returns null only when no id was ever saved under last.user.id.
	 */
	public User getLastUser(){
		int id = prefs.getInt("last.user.id", -1);
		if (id == -1) return null;
		User u = new User();
		u.id = id;
		u.userName = prefs.getString("last.user.userName", ""); 
		u.password = prefs.getString("last.user.password", ""); 
		return u;
	}
	
	
	

}
