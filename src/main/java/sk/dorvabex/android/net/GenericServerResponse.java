/*
 * Parses a server reply with the fields IsOk, StatusMessage, Result and TotalCount into one
 * response object. A caller-supplied converter turns the result into T, and a tag of type S is
 * carried along unchanged. The JSONObject overloads parse the whole document and pass the full
 * object to a ResultConverter. The stream overloads walk a Gson JsonReader token by token and hand
 * the reader to a StreamResultConverter positioned at the Result value. String input goes down
 * either path depending on the converter type.
 */
package sk.dorvabex.android.net;

import android.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GenericServerResponse<T, S> {
    private static final String JSON_TOTALCOUNT = "TotalCount";
    public static EmptyResultConverter emptyResultConverter = new EmptyResultConverter();
	private static final String JSON_ISOK = "IsOk";
	private static final String JSON_MESSAGE = "StatusMessage";
	private static final String JSON_RESULT = "Result";

	public boolean Success;
	public T Result;
	public String Message;
    // tag may be used for any data of arbitrary type
    public S Tag;
    public String TotalCount;

	public static <T, S> GenericServerResponse<T, S> convert(JSONObject json, ResultConverter<T> resultConverter, S tag) throws JSONException {
		GenericServerResponse<T, S> ret = new GenericServerResponse<T, S>();
		// getBoolean and getString throw JSONException when IsOk, StatusMessage or TotalCount is
		// missing, so this path needs all three; the streaming path leaves absent fields at their
		// defaults.
		ret.Success = json.getBoolean(JSON_ISOK);
		ret.Message = json.getString(JSON_MESSAGE);
        // convert result
		ret.Result = resultConverter.convert(json);
		// set tag object
		ret.Tag = tag;
        ret.TotalCount = json.getString(JSON_TOTALCOUNT);

		return ret;
	}

    public static <T, S> GenericServerResponse<T, S> convert(String json, ResultConverter<T> resultConverter, S tag) throws JSONException {
        return GenericServerResponse.convert(new JSONObject(json), resultConverter, tag);
    }
    
    public static <T, S, U extends StreamResultConverter<T>> GenericServerResponse<T, S> convert(InputStream json, U resultConverter, S tag) throws IOException {
        GenericServerResponse<T, S> ret = new GenericServerResponse<>();
        ret.Tag = tag;

        JsonReader reader = new JsonReader(new InputStreamReader(json, "UTF-8"));
        try {
            reader.beginObject();
            // Fields may arrive in any order; a missing one leaves Success false or the other
            // fields null.
            while (reader.hasNext()) {
                String fieldname = reader.nextName();

                if (fieldname.equals(JSON_ISOK)) {
                    ret.Success = reader.nextBoolean();
                } else if (fieldname.equals(JSON_MESSAGE)) {
                    ret.Message = reader.nextString();
                } else if (fieldname.equals(JSON_RESULT)) {
                    // The converter must consume exactly the Result value so the next nextName
                    // call lands on the following field.
                    ret.Result = resultConverter.convert(reader);
                } else if (fieldname.equals(JSON_TOTALCOUNT)) {
                    // Gson's nextString also accepts a numeric token and returns its text, so a
                    // numeric TotalCount is kept as a string.
                    ret.TotalCount = reader.nextString();
                }
            }
            reader.endObject();
        } finally {
            // Closing the JsonReader also closes the wrapped stream, so the caller's InputStream
            // is closed even when parsing fails.
            reader.close();
        }

        return ret;
    }
    
    /**
     * Parses the same way as the stream overload. Java picks this one over the JSONObject-based
     * String overload when the converter is a StreamResultConverter.
     */
    public static <T, S, U extends StreamResultConverter<T>> GenericServerResponse<T, S> convert(String json, U resultConverter, S tag) throws IOException {
        GenericServerResponse<T, S> ret = new GenericServerResponse<>();

        JsonReader reader = new JsonReader(new StringReader(json));
        ret.Tag = tag;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String fieldname = reader.nextName();

                if (fieldname.equals(JSON_ISOK)) {
                    ret.Success = reader.nextBoolean();
                } else if (fieldname.equals(JSON_MESSAGE)) {
                    ret.Message = reader.nextString();
                } else if (fieldname.equals(JSON_RESULT)) {
                    ret.Result = resultConverter.convert(reader);
                } else if (fieldname.equals(JSON_TOTALCOUNT)) {
                    ret.TotalCount = reader.nextString();
                }
            }
            reader.endObject();
        } finally {
            reader.close();
        }

        return ret;
    }

    public static class BooleanResultConverter implements ResultConverter<Boolean> {
		@Override
		public Boolean convert(JSONObject json) throws JSONException {
			if (json == null || !json.has(JSON_RESULT)) {
				Timber.e("BooleanResultConverter: json is null");
			}
			// getString turns a JSON true into the text "true". parseBoolean returns true only for
			// "true", ignoring case, so any other text gives false.
			return Boolean.parseBoolean(json.getString(JSON_RESULT));
		}
	}

    // helper converter for empty result
    public static class EmptyResultConverter implements ResultConverter {
        @Override
        public Object convert(JSONObject json) {
            Log.d("VVA", "EmptyResultConverter invoked.");
            return null;
        }
    }
}
