/*
 * Converts JSON responses into values of T. The nested base class implements the stream overload
 * by decoding the bytes as UTF-8 into a JsonReader, so subclasses supply only the reader overload.
 */
package sk.dorvabex.android.net;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public interface StreamResultConverter<T> {
    T convert(JsonReader j) throws IOException;

    T convert(InputStream s) throws IOException;

    abstract class StreamResultConverterBase<T> implements StreamResultConverter<T> {
        @Override
        public T convert(InputStream s) throws IOException {
            return this.convert(new JsonReader(new InputStreamReader(s, "UTF-8")));
        }
    }
}
