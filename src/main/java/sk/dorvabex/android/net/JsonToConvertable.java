/*
 * Lets an object serialize itself as the JSON body of a POST request.
 */
package sk.dorvabex.android.net;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonToConvertable {
	JSONObject toJSONObject() throws JSONException;
}
