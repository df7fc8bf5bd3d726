/*
 * Represents a habitat codelist entry with an integer id and a name, stored by ORMLite in the
 * Habitat table with the id as a primary key supplied from outside rather than generated. Entries
 * come from the server as JSON in two ways: a JSONObject whose Result array is mapped through
 * Json.fromJSONObject, or a stream read with Gson after Json.Instance is handed to its builder;
 * both read HabitatID and HabitatName. The nested Dao reads entries back from the application's
 * database as a full list, by id, or by a name search. getText supplies the label shown when an
 * entry is picked.
 */
package sk.jaltara.kims.data;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvabex.android.net.JsonFromConvertable;
import sk.dorvabex.android.net.ResultConverter;
import sk.dorvabex.android.net.StreamResultConverter;
import sk.jaltara.kims.common.IPickable;

import timber.log.Timber;

/**
 * trieda druhu
 * obsahuje definiciu pre databazove a serverove udaje
 */
@DatabaseTable(tableName = "Habitat")
public class Habitat
        implements ICodelist, IPickable, IDbEntity {

    /** identifikator druhu */
    @DatabaseField(columnName = "id", canBeNull = false, id = true)
    private int id;

    /** popis druhu */
    @DatabaseField(columnName = "name", canBeNull = false, index = true)
    private String name;

    public Habitat() {

    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * zobrazeny text
     */
    @Override
    public String getText() {
        // The shown label is the stored name, so what is displayed is exactly what the name search
        // matches against.
        return getName();
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Habitat [id=" + id + ", name=" + name + "]";
    }


    /**
     * data access objekt
     */
    public static class Dao {

        public static Dao Instance = new Dao();

        private Dao() {
        }

        /**
         * vrati kodolist druhu zo zadanej databazy
         * @param activity aktivita
         */
        public List<Habitat> readAll(Activity activity) {
            // The activity's application is cast to KimsDatabaseApplication to reach the database.
            // On SQLException the error is logged and the empty list made above is returned
            // instead of the query result.
            KimsDatabaseApplication app = (KimsDatabaseApplication) activity.getApplication();
            KimsDatabase db = app.getDatabase();

            List<Habitat> habitats = new ArrayList<>();
            try {
                return db.getHabitatDao().queryForAll();
            } catch (SQLException e) {
                Timber.e("readAll druhy: %s", e.getMessage());
            }

            return habitats;
        }

        /**
         * vrati druh biotopu ziskany z databazy
         * @param activity aktivita
         * @param id hladane id
         */
        public Habitat readById(Activity activity, int id) {
            KimsDatabaseApplication app = (KimsDatabaseApplication) activity.getApplication();
            KimsDatabase db = app.getDatabase();

            try {
                // queryForId gives null when no row has that id, and the catch also ends in null,
                // so a caller cannot tell a missing entry from a failed query.
                return db.getHabitatDao().queryForId(id);
            } catch (SQLException e) {
                Timber.e("readById druhy: %s", e.getMessage());
            }

            return null;
        }

        /**
         * vrati kodolist druhov zo zadanej databazy
         * @param activity aktivita
         */
        public List<Habitat> readLike(Activity activity,
                                      String like) {
            KimsDatabaseApplication app = (KimsDatabaseApplication) activity.getApplication();
            KimsDatabase db = app.getDatabase();

            List<Habitat> habitats = new ArrayList<>();
            try {
                StatementBuilder<Habitat, Integer> qb = db.getHabitatDao().queryBuilder();
                Where<Habitat, Integer> wh = qb.where();
                // The search text is wrapped in % on both sides, so "les" becomes "%les%" and any
                // name containing it matches the LIKE comparison; a % or _ in the text itself also
                // acts as a wildcard.
                String pattern = "%" + like + "%";
                wh.like("name", new SelectArg(pattern));

                // A SQLException is logged and the empty list is returned.
                habitats = wh.query();
            } catch (SQLException e) {
                Timber.e("readAll druhy: %s", e.getMessage());
            }

            return habitats;
        }
    }

    /**
     * json prevodnik
     */
    public static class Json
            implements JsonFromConvertable<Habitat>, JsonDeserializer<Habitat> {

        /**
         * nazvy fieldov v jsone
         */
        private static final String
                JSON_FIELD_ID = "HabitatID",
                JSON_FIELD_NAME = "HabitatName";

        public static Json Instance = new Json();

        private Json() {
        }

        @Override
        public Habitat deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Gson path: each key is looked up in the members map before its value is read through
            // get, then converted to an int id or a string name.
            JsonObject jObject = json.getAsJsonObject();
            Habitat habitat = new Habitat();
            habitat.setId(jObject.has(JSON_FIELD_ID) ? jObject.get(JSON_FIELD_ID).getAsInt() : 0);
            habitat.setName(jObject.has(JSON_FIELD_NAME) ? jObject.get(JSON_FIELD_NAME).getAsString() : null);
            return habitat;
        }

        @Override
        public Habitat fromJSONObject(JSONObject json) throws JSONException {
            // org.json path using the same two field names as deserialize, so both sources yield
            // the same entry for the same data.
            Habitat habitat = new Habitat();
            habitat.setId(json.has(JSON_FIELD_ID) ? json.getInt(JSON_FIELD_ID) : 0);
            habitat.setName(json.has(JSON_FIELD_NAME) ? json.getString(JSON_FIELD_NAME) : null);
            return habitat;
        }
    }

    public static class CodelistResultConverter
            extends StreamResultConverter.StreamResultConverterBase<List<Habitat>>
            implements ResultConverter<List<Habitat>> {

        @Override
        public List<Habitat> convert(JSONObject json) throws JSONException {
            // A null payload or one without Result yields null, while an empty Result array yields
            // an empty list, so callers must handle both cases.
            if (json == null || !json.has("Result")) {
                return null;
            }

            List<Habitat> habitats = new ArrayList<>();

            JSONArray array = json.getJSONArray("Result");
            // Elements are converted one by one in array order, each through the shared Json
            // instance.
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonItem = array.getJSONObject(i);
                Habitat habitat = Habitat.Json.Instance.fromJSONObject(jsonItem);
                habitats.add(habitat);
            }

            return habitats;
        }

        @Override
        public List<Habitat> convert(JsonReader jsonReader) throws IOException {
            List<Habitat> habitats = new ArrayList<>();

            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Habitat.class, Habitat.Json.Instance);

            Gson gson = gsonBuilder.create();
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                Habitat habitat = gson.fromJson(jsonReader, Habitat.class);
                habitats.add(habitat);
            }
            jsonReader.endArray();

            return habitats;
        }
    }
}
