/*
 * Holds one taxon entry from a code list, stored in the "Taxon" table. Its id is taken from the
 * server rather than generated, and its name serves as the display text when the entry is picked.
 * The nested Json class turns server objects into Taxon instances, either from org.json objects or
 * as a Gson deserializer. CodelistResultConverter uses it to turn a whole response, given as a
 * JSONObject or as a streaming reader, into a list. The nested Dao singleton reads stored taxa
 * back, logging database errors and returning empty lists or null instead of throwing.
 */
package sk.jaltara.kims.data;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.SelectArg;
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

@DatabaseTable (tableName = "Taxon")
public class Taxon implements ICodelist, IDbEntity, IPickable {

    // -------------------------------------------------------------------------------------------------
    // fields

    @DatabaseField(columnName = "id", id=true)
    private int id;

    // Indexed, and matched with LIKE by readByTaxonomyTypeLike.
    @DatabaseField(columnName = "name", canBeNull = false, index = true)
    private String name;

    // Stored in the column "taxonomicalCategory"; nullable, and left null when the JSON lacks
    // TaxonomicalCategoryID.
    @DatabaseField(columnName = "taxonomicalCategory", canBeNull = true)
    private Integer taxonomicalCategoryId;

    @DatabaseField(columnName = "taxonomy_id", canBeNull = true)
    private Integer taxonomyId;

    @DatabaseField(columnName = "taxonomyName", canBeNull = true)
    private String taxonomyName;

    // Indexed; both type filters in the Dao compare against this column.
    @DatabaseField(columnName = "taxonomyType", canBeNull = true, index = true)
    private String taxonomyType;


    // -------------------------------------------------------------------------------------------------
    // properties


    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public Integer getTaxonomicalCategoryId() {
        return taxonomicalCategoryId;
    }

    public Integer getTaxonomyId() {
        return taxonomyId;
    }

    public String getTaxonomyName() {
        return taxonomyName;
    }

    public String getTaxonomyType() {
        return taxonomyType;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setTaxonomicalCategoryId(Integer taxonomicalCategoryId) {
        this.taxonomicalCategoryId = taxonomicalCategoryId;
    }

    public void setTaxonomyId(Integer taxonomyId) {
        this.taxonomyId = taxonomyId;
    }

    public void setTaxonomyName(String taxonomyName) {
        this.taxonomyName = taxonomyName;
    }

    public void setTaxonomyType(String taxonomyType) {
        this.taxonomyType = taxonomyType;
    }

    // -------------------------------------------------------------------------------------------------
    // object overrides

    // -------------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // Lists every field except taxonomyId, for logging.
        return "Taxon [id=" + id
                + ", name=" + name
                + ", taxonomyName=" + taxonomyName
                + ", taxonomicalCategoryId=" + taxonomicalCategoryId
                + ", taxonomyType=" + taxonomyType + "]";
    }


    // The text shown when picking is the name itself.
    @Override
    public String getText() {
        return getName();
    }

    // -------------------------------------------------------------------------------------------------
    public static class Json implements JsonFromConvertable<Taxon>, JsonDeserializer<Taxon>{
        /**
         * Stateless singleton used by CodelistResultConverter for both parsing paths.
         */
        public static Json Instance = new Json();

        /**
         * Server field names shared by both parsers, so a renamed server field needs a change only
         * here.
         */
        private final static String JSON_FIELD_ID="TaxonID";
        private final static String JSON_FIELD_NAME="TaxonNameSK";
        private final static String JSON_FIELD_TAXONOMICALCATEGORYID ="TaxonomicalCategoryID";
        private final static String JSON_FIELD_TAXONOMYNAME ="TaxonomyNameSK";
        private final static String JSON_FIELD_TAXONOMYTYPE ="TaxonomyType";
        private final static String JSON_FIELD_TAXONOMYID ="TaxonomyID";

        private Json() {
        }

        @Override
        public Taxon fromJSONObject(JSONObject obj) throws JSONException {
            Taxon inst = new Taxon();
            inst.setId(obj.has(JSON_FIELD_ID) ? obj.getInt(JSON_FIELD_ID) : 0);
            inst.setName(obj.has(JSON_FIELD_NAME) ? obj.getString(JSON_FIELD_NAME) : null);
            inst.setTaxonomyName(!obj.isNull(JSON_FIELD_TAXONOMYNAME) ? obj.getString(JSON_FIELD_TAXONOMYNAME) : null);
            inst.setTaxonomicalCategoryId(!obj.isNull(JSON_FIELD_TAXONOMICALCATEGORYID) ? obj.getInt(JSON_FIELD_TAXONOMICALCATEGORYID) : null);
            inst.setTaxonomyType(!obj.isNull(JSON_FIELD_TAXONOMYTYPE) ? obj.getString(JSON_FIELD_TAXONOMYTYPE) : null);
            inst.setTaxonomyId(!obj.isNull(JSON_FIELD_TAXONOMYID) ? obj.getInt(JSON_FIELD_TAXONOMYID) : null);
            return inst;
        }

        // -------------------------------------------------------------------------------------------------
        @Override
        public Taxon deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) {
            // Gson path for the same mapping as fromJSONObject. Besides checking that the key
            // exists, the four optional fields also check for an explicit JsonNull. So both a
            // missing key and "TaxonomyID": null give null.
            JsonObject jo = je.getAsJsonObject();
            Taxon inst = new Taxon();
            inst.setId(jo.has(JSON_FIELD_ID) ? jo.get(JSON_FIELD_ID).getAsInt() : 0);
            inst.setName(jo.has(JSON_FIELD_NAME) ? jo.get(JSON_FIELD_NAME).getAsString() : null);
            inst.setTaxonomyName(jo.has(JSON_FIELD_TAXONOMYNAME)
                    ? !((jo.get(JSON_FIELD_TAXONOMYNAME)) instanceof JsonNull) ? jo.get(JSON_FIELD_TAXONOMYNAME).getAsString() : null
                    : null
            );
            inst.setTaxonomicalCategoryId(jo.has(JSON_FIELD_TAXONOMICALCATEGORYID)
                            ? !((jo.get(JSON_FIELD_TAXONOMICALCATEGORYID)) instanceof JsonNull) ? jo.get(JSON_FIELD_TAXONOMICALCATEGORYID).getAsInt() : null
                            : null
            );
            inst.setTaxonomyType(jo.has(JSON_FIELD_TAXONOMYTYPE)
                            ? !((jo.get(JSON_FIELD_TAXONOMYTYPE)) instanceof JsonNull) ? jo.get(JSON_FIELD_TAXONOMYTYPE).getAsString() : null
                            : null
            );
            inst.setTaxonomyId(jo.has(JSON_FIELD_TAXONOMYID)
                            ? !((jo.get(JSON_FIELD_TAXONOMYID)) instanceof JsonNull) ? jo.get(JSON_FIELD_TAXONOMYID).getAsInt() : null
                            : null
            );
            return inst;
        }
    }

    // -------------------------------------------------------------------------------------------------
    public static class Dao {
        /**
         * Stateless singleton; every method fetches the database from the Activity's application,
         * which must be a KimsDatabaseApplication.
         */
        public static Dao Instance = new Dao();

        private Dao() {
        }

        // -------------------------------------------------------------------------------------------------
        public List<Taxon> readAll(Activity activity) {
            KimsDatabase db = ((KimsDatabaseApplication)activity.getApplication()).getDatabase();
            // Starts as an empty list, so a failed read returns an empty list rather than null.
            List<Taxon> ret = new ArrayList<>();
            try {
                ret = db.getTaxonDao().queryForAll();
            } catch (SQLException e) {
                Timber.e("readAll druhy: %s", e.getMessage());
            }
            return ret;
        }

        // -------------------------------------------------------------------------------------------------
        public List<Taxon> readByTaxonomyTypeAll(Activity activity, String type) {
            KimsDatabase db = ((KimsDatabaseApplication)activity.getApplication()).getDatabase();
            List<Taxon> ret = new ArrayList<>();
            try {
                // Passes the type value with the "taxonomyType" column name; on SQLException the
                // empty list from above is returned.
                ret = db.getTaxonDao().queryForEq("taxonomyType", type);
            } catch (SQLException e) {
                Timber.e("readByTaxonomyTypeAll druhy: %s", e.getMessage());
            }
            return ret;
        }

        // -------------------------------------------------------------------------------------------------
        public List<Taxon> readByTaxonomyTypeLike(Activity activity, String type, String type2, String name) {
            // Selects taxa whose taxonomyType matches either given type and whose name contains
            // the given text. The clauses are assembled on the Where builder by hand rather than
            // through a single call.
            KimsDatabase db = ((KimsDatabaseApplication)activity.getApplication()).getDatabase();
            List<Taxon> ret = new ArrayList<>();
            try {
                Where where = db.getTaxonDao().queryBuilder().where();
                // combine the two type clauses with OR
                where.or(where.eq("taxonomyType", type), where.eq("taxonomyType", type2));
                where.and();
                // name LIKE %name%
                where.like("name", new SelectArg("%" + name + "%"));
                ret = where.query();
            } catch (SQLException e) {
                Timber.e("readByTaxonomyTypeAll druhy: %s", e.getMessage());
            }
            return ret;
        }

        // -------------------------------------------------------------------------------------------------
        public Taxon readById(Activity activity, int id) {
            KimsDatabase db = ((KimsDatabaseApplication) activity.getApplication()).getDatabase();
            // Stays null if the read fails with SQLException, which is only logged.
            Taxon taxon = null;
            try {
                taxon = db.getTaxonDao().queryForId(id);
            } catch (SQLException e) {
                Timber.e("readById druhy: %s", e.getMessage());
            }
            return taxon;
        }
    }

    // -------------------------------------------------------------------------------------------------
    public static class CodelistResultConverter extends StreamResultConverter.StreamResultConverterBase<List<Taxon>> implements ResultConverter<List<Taxon>> {
        @Override
        public List<Taxon> convert(JSONObject response) throws JSONException {
            // A null response, or one without a "Result" key, gives null rather than an empty
            // list, so callers can tell a missing result from an empty one.
            if (response == null || !response.has("Result")) {
                return null;
            }
            List<Taxon> ret = new ArrayList<>();
            // Each array element goes through Json.Instance.fromJSONObject in order; a Result
            // array of three objects yields a list of three taxa in the same order.
            JSONArray results = response.getJSONArray("Result");
            for (int i = 0; i < results.length(); i++) {
                JSONObject obj = results.getJSONObject(i);
                Taxon taxon = Json.Instance.fromJSONObject(obj);
                ret.add(taxon);
            }
            return ret;
        }

        // -------------------------------------------------------------------------------------------------
        @Override
        public List<Taxon> convert(JsonReader reader) throws IOException {
            // Streaming path: a new Gson instance is built on each call, with the builder given
            // Json.Instance together with Taxon.class. One Taxon is then read per pass while
            // reader.hasNext() is true, between reader.beginArray() and reader.endArray().
            Gson gson;
            List<Taxon> ret = new ArrayList<Taxon>();
            GsonBuilder gsonb = new GsonBuilder();
            gsonb.registerTypeAdapter(Taxon.class, Json.Instance);
            gson = gsonb.create();
            reader.beginArray();
            while (reader.hasNext()){
                Taxon taxon = gson.fromJson(reader, Taxon.class);
                ret.add(taxon);
            }
            reader.endArray();
            return ret;
        }
    }
}
