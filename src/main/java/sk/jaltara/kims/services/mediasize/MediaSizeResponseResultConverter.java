/*
 * Parses the server's JSON into a MediaSizeResponse, reading Min and Max from each of the Image,
 * Video and Sound objects nested under "Result". Any missing piece yields null rather than a
 * partly filled object.
 */
package sk.jaltara.kims.services.mediasize;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvabex.android.net.ResultConverter;

import timber.log.Timber;

public class MediaSizeResponseResultConverter implements ResultConverter<MediaSizeResponse> {

    @Override
    public MediaSizeResponse convert(JSONObject json) throws JSONException {
        // Both a null JSON and one without "Result" take the else branch and return null.
        if (json != null && json.has("Result")) {
            MediaSizeResponse msr = new MediaSizeResponse();
            // From here json is the inner Result object, so the section lookups below are relative
            // to it.
            json = json.getJSONObject("Result");
            if (json.has("Image")) {
                JSONObject imageJson = json.getJSONObject("Image");
                // org.json getLong throws JSONException when Min or Max is absent or not numeric,
                // so a malformed section throws, whereas a missing section returns null.
                msr.setImageMin(imageJson.getLong("Min"));
                msr.setImageMax(imageJson.getLong("Max"));
            } else {
                Timber.e("Result doesn't contain Image part");
                // The partly filled msr is discarded; callers get no limits at all.
                return null;
            }

            if (json.has("Video")) {
                JSONObject videoJson = json.getJSONObject("Video");
                msr.setVideoMin(videoJson.getLong("Min"));
                msr.setVideoMax(videoJson.getLong("Max"));
            } else {
                Timber.e("Result doesn't contain Video part");
                return null;
            }

            if (json.has("Sound")) {
                JSONObject soundJson = json.getJSONObject("Sound");
                msr.setSoundMin(soundJson.getLong("Min"));
                msr.setSoundMax(soundJson.getLong("Max"));
            } else {
                Timber.e("Result doesn't contain Sound part");
                return null;
            }

            return msr;
        } else {
            Timber.e("MediaSizeResponseResultConverter: json = null !");
            return null;
        }
    }
}
