/*
 * Builds a value of type T from a parsed JSON object.
 */
package sk.dorvabex.android.net;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonFromConvertable<T> {
	T fromJSONObject(JSONObject json) throws JSONException;
}
