package sk.dorvabex.android.net;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public interface StreamResultConverter<T> {
    T convert(JsonReader j) throws MalformedJsonException;

    T convert(InputStream s) throws MalformedJsonException, UnsupportedEncodingException;

    abstract class StreamResultConverterBase<T> implements StreamResultConverter<T> {
        @Override
        public T convert(InputStream s) throws MalformedJsonException, UnsupportedEncodingException {
            return this.convert(new JsonReader(new InputStreamReader(s, "UTF-8")));
        }
    }
}
