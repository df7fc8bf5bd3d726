/*
 * Reads a stream holding a top-level JSON array and returns one list element per array entry, each
 * built by readObject. Subclasses override readObject, and the converter is stored for their use.
 * Reading is strictly sequential, so readObject must leave the reader just past one element.
 */
package sk.dorvabex.android.net;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class JsonReaderProcessor<T, S extends JsonFromConvertable<T>> {
    private final S converter;
    
    public JsonReaderProcessor(S converter) {
        this.converter = converter;
    }
    
    private List<T> readObjectArray(JsonReader reader) throws IOException {
        List<T> ret = new ArrayList<T>();

        // read array
        reader.beginArray();
        while (reader.hasNext()) {
            // Whatever readObject returns, including null, is added to the list as is.
            ret.add(readObject(reader));
        }
        reader.endArray();
        return ret;
    }

    public List<T> readJsonStream(InputStream in) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            return readObjectArray(reader);
        } finally {
            // The reader, and with it the input stream, is closed on success and on parse errors.
            reader.close();
        }
    }

    // override this to parse messages specific to your clients
    public T readObject(JsonReader reader) {
        return null;
    }
}
