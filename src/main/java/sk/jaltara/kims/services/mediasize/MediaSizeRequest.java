/*
 * Request body for the media-size call; it has no fields and always serializes to an empty JSON
 * object, so one shared instance serves every call.
 */
package sk.jaltara.kims.services.mediasize;

import org.json.JSONObject;

import sk.dorvabex.android.net.JsonToConvertable;

public class MediaSizeRequest implements JsonToConvertable {

    public static final MediaSizeRequest EMPTY = new MediaSizeRequest();

    @Override
    public JSONObject toJSONObject() {
        return new JSONObject();
    }
}
