/*
 * Turns a whole response JSON object into the typed Result value.
 */
package sk.dorvabex.android.net;

import org.json.JSONException;
import org.json.JSONObject;

public interface ResultConverter<T> {
	T convert(JSONObject json) throws JSONException;
}
