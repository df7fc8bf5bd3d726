/*
 * Describes one map layer: a stored entity, an Android Parcelable, and the result of parsing
 * server JSON. JSON arrives either as an org.json object wrapped under a Result key or as a Gson
 * stream holding a bare array. Both paths build layers with the same defaults. Layers are
 * classified from their free-text type field into LayerType, and the nested Dao reads stored
 * layers through the application's KimsDatabase.
 */
package sk.jaltara.kims.data;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.field.DatabaseField;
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

import timber.log.Timber;

@DatabaseTable(tableName = "layer")
@SuppressWarnings("WeakerAccess")
public class Layer implements ICodelist, IDbEntity, Parcelable {

    public static final String LAYER_COLUMN_NAME = "name";
    public static final String LAYER_DEFS_USER = "IntranetovyGeoPortal.IGINTERNALWEBUSER.%ig_vTml.CreatorID";

    private static final String LAYER_TYPE_DEFAULT = "default";
    private static final String LAYER_TYPE_BASEMAP = "basemap";
    private static final String LAYER_TYPE_TMLEXACTMAP = "tmlexact";
    private static final String LAYER_TYPE_TMPEXACTMAP = "tmpexact";
    private static final String LAYER_NAME_EXACT = "presn";
    private static final String LAYER_TYPE_TMLINEXACTMAP = "tmlinexact";
    private static final String LAYER_TYPE_TMPINEXACTMAP = "tmpinexact";
    private static final String LAYER_NAME_INEXACT = "znepresn";

    /**
     * Not stored. getLayerType derives it from the type column on every call.
     */
    public enum LayerType {
        UNKNOWN,
        DEFAULT,
        BASEMAP,
        EXACT,
        INEXACT,
    }

    /**
     * Rebuilds a Layer through the Parcel constructor, which reads fields in writeToParcel order.
     */
    public static final Parcelable.Creator<Layer> CREATOR = new Parcelable.Creator<Layer>()
    {
        @Override
        public Layer createFromParcel(Parcel source)
        {
            return new Layer(source);
        }

        @Override
        public Layer[] newArray(int size)
        {
            return new Layer[size];
        }
    };


    /**
     * The database assigns this value on insert. JSON parsing never sets it, so freshly parsed
     * layers carry 0 until they are created.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    /**
     * Unique index, so inserting a second layer with the same name fails.
     */
    @DatabaseField(columnName = LAYER_COLUMN_NAME, canBeNull = false, uniqueIndex = true)
    private String name;

    @DatabaseField(columnName = "type", canBeNull = false)
    private String type;

    @DatabaseField(columnName = "url", canBeNull = false)
    private String url;

    @DatabaseField(columnName = "visible_default", canBeNull = false)
    private boolean visibleDefault;

    @DatabaseField(columnName = "opacity", canBeNull = false)
    private double opacity;

    /**
     * Comma-separated integers read by getParsedActiveLayerIds; null when the JSON gave none.
     */
    @DatabaseField(columnName = "active_layer_ids", canBeNull = true)
    private String activeLayerIds;

    public Layer() {
    }

    /**
     * Read order must match writeToParcel field for field, otherwise values shift into the wrong
     * fields. The boolean travels as an int.
     */
    public Layer(Parcel source){
        id = source.readInt();
        name = source.readString();
        type = source.readString();
        url = source.readString();
        visibleDefault = source.readInt() == 1;
        opacity = source.readDouble();
        activeLayerIds = source.readString();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isVisibleDefault() {
        return visibleDefault;
    }

    public void setVisibleDefault(boolean visibleDefault) {
        this.visibleDefault = visibleDefault;
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    public String getActiveLayerIds() {
        return activeLayerIds;
    }

    /**
     * Splits on commas without trimming: "3,5" gives [3, 5], but "3, 5" or an empty string throws
     * NumberFormatException. A null activeLayerIds throws before splitting.
     */
    public int[] getParsedActiveLayerIds(){
        String[] activeLayers = activeLayerIds.split(",");
        int[] ids = new int[activeLayers.length];
        for(int i = 0; i < activeLayers.length; i++){
            ids[i] = Integer.parseInt(activeLayers[i]);
        }
        return ids;
    }

    public void setActiveLayerIds(String activeLayerIds) {
        this.activeLayerIds = activeLayerIds;
    }

    /**
     * Matches the type case-insensitively, so "TmlExact" becomes "tmlexact" and yields EXACT. Both
     * the tml and tmp variants map to the same kind, and any unlisted value gives UNKNOWN.
     */
    public LayerType getLayerType(){
        if(type == null){
            return LayerType.UNKNOWN;
        }

        String tp = type.toLowerCase();
        if(tp.equals(LAYER_TYPE_DEFAULT))
            return LayerType.DEFAULT;

        if(tp.equals(LAYER_TYPE_BASEMAP))
            return LayerType.BASEMAP;

        if(tp.equals(LAYER_TYPE_TMLEXACTMAP) || tp.equals(LAYER_TYPE_TMPEXACTMAP)){
            return LayerType.EXACT;
        }

        if(tp.equals(LAYER_TYPE_TMLINEXACTMAP) || tp.equals(LAYER_TYPE_TMPINEXACTMAP)){
            return LayerType.INEXACT;
        }

        return LayerType.UNKNOWN;
    }

    @Override
    public String toString() {
        return "Layer [id=" + id + ", name=" + name + ", type=" + type
                + ", url=" + url + ", visibleDefault=" + visibleDefault
                + ", opacity=" + opacity + ", activeLayerIds="
                + activeLayerIds + "]";
    }

    /**
     * No file descriptors are written, so the flags are 0.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(url);
        // Written as 1 or 0 and read back as "equals 1".
        dest.writeInt(visibleDefault ? 1 : 0);
        dest.writeDouble(opacity);
        dest.writeString(activeLayerIds);
    }

    /**
     * Keeps only the elements that are Layers, in their original order, and silently drops the
     * rest. The input array must not be null.
     */
    public static ArrayList<Layer> fromParcelableArray(Parcelable[] input){
        ArrayList<Layer> output = new ArrayList<>();
        for (Parcelable parcelable : input) {
            if (parcelable instanceof Layer) {
                output.add((Layer) parcelable);
            }
        }
        return output;
    }

    /**
     * Converts a single JSON object into a Layer, with either org.json or Gson. Missing fields
     * fall back to the same defaults on both paths: a null string, visibleDefault false, and
     * opacity 0.5.
     */
    public static class Json implements JsonFromConvertable<Layer>, JsonDeserializer<Layer> {
        private static final String JSON_FIELD_NAME = "Title";
        private static final String JSON_FIELD_TYPE = "Type";
        private static final String JSON_FIELD_URL = "Url";
        private static final String JSON_FIELD_VISIBLEDEFAULT = "DefaultVisible";
        private static final String JSON_FIELD_OPACITY = "Opacity";
        private static final String JSON_FIELD_ACTIVELAYERSID = "ActiveLayersID";

        /**
         * One shared instance; it holds no state, so both converters reuse it.
         */
        public static Json Instance = new Json();

        private Json(){ }

        @Override
        public Layer fromJSONObject(JSONObject obj) throws JSONException {
            Layer layer = new Layer();

            // Each field is read only when its key is present, the last three only when not null;
            // otherwise the default is used.
            layer.setName(obj.has(JSON_FIELD_NAME) ? obj.getString(JSON_FIELD_NAME) : null);
            layer.setUrl(obj.has(JSON_FIELD_URL) ? obj.getString(JSON_FIELD_URL) : null);
            layer.setType(obj.has(JSON_FIELD_TYPE) ? obj.getString(JSON_FIELD_TYPE) : null);
            layer.setVisibleDefault(!obj.isNull(JSON_FIELD_VISIBLEDEFAULT) ? obj.getBoolean(JSON_FIELD_VISIBLEDEFAULT) : false);
            layer.setOpacity(!obj.isNull(JSON_FIELD_OPACITY) ? obj.getDouble(JSON_FIELD_OPACITY) : 0.5);
            layer.setActiveLayerIds(!obj.isNull(JSON_FIELD_ACTIVELAYERSID) ? obj.getString(JSON_FIELD_ACTIVELAYERSID) : null);

            return layer;
        }

        @Override
        public Layer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

            // Throws if the element is not a JSON object.
            JsonObject obj = json.getAsJsonObject();

            Layer layer = new Layer();

            layer.setName(obj.has(JSON_FIELD_NAME) ? obj.get(JSON_FIELD_NAME).getAsString() : null);
            layer.setUrl(obj.has(JSON_FIELD_URL) ? obj.get(JSON_FIELD_URL).getAsString() : null);
            layer.setType(obj.has(JSON_FIELD_TYPE) ? obj.get(JSON_FIELD_TYPE).getAsString() : null);
            // The three optional fields also fall back to their defaults when the key is present
            // but holds JSON null.
            layer.setVisibleDefault(obj.has(JSON_FIELD_VISIBLEDEFAULT) && !(obj.get(JSON_FIELD_VISIBLEDEFAULT) instanceof JsonNull) ? obj.get(JSON_FIELD_VISIBLEDEFAULT).getAsBoolean() : false);
            layer.setOpacity(obj.has(JSON_FIELD_OPACITY) && !(obj.get(JSON_FIELD_OPACITY) instanceof  JsonNull) ? obj.get(JSON_FIELD_OPACITY).getAsDouble() : 0.5);
            layer.setActiveLayerIds(obj.has(JSON_FIELD_ACTIVELAYERSID) && !(obj.get(JSON_FIELD_ACTIVELAYERSID) instanceof  JsonNull) ? obj.get(JSON_FIELD_ACTIVELAYERSID).getAsString() : null);

            return layer;
        }
    }

    /**
     * Handles two response shapes: an object wrapping the list under Result for org.json, and a
     * top-level array for the stream reader.
     */
    public static class CodelistResultConverter extends StreamResultConverter.StreamResultConverterBase<List<Layer>> implements ResultConverter<List<Layer>> {

        @Override
        public List<Layer> convert(JSONObject obj) throws JSONException {

            // Returns null when the object is null or lacks Result, and an empty list when Result
            // is an empty array.
            if(obj != null && obj.has("Result")){
                List<Layer> layers = new ArrayList<>();
                JSONArray items = obj.getJSONArray("Result");
                for(int i = 0; i < items.length(); i++){
                    JSONObject item = items.getJSONObject(i);
                    layers.add(Json.Instance.fromJSONObject(item));
                }
                return layers;
            }else{
                return null;
            }
        }

        @Override
        public List<Layer> convert(JsonReader reader) throws IOException {
            List<Layer> result = new ArrayList<>();

            // Registering Json.Instance routes every element through its deserialize method, so
            // the defaults match the org.json path.
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Layer.class, Json.Instance);
            Gson gson = builder.create();

            // The reader must sit at the start of an array; elements are read one by one until
            // hasNext is false, then the array is closed.
            reader.beginArray();
            while (reader.hasNext()){
                Layer layer = gson.fromJson(reader, Layer.class);
                result.add(layer);
            }
            reader.endArray();

            return result;
        }
    }

    /**
     * Inside Layer this name refers to this helper, not ORMLite's Dao, which is why KimsDatabase
     * returns ORMLite's type.
     */
    public static class Dao {
        public static Dao Instance = new Dao();

        private Dao(){ }

        public List<Layer> readAll(Activity activity){
            // Requires the activity's Application to be a KimsDatabaseApplication, otherwise the
            // cast throws.
            KimsDatabase db = ((KimsDatabaseApplication)activity.getApplication()).getDatabase();
            List<Layer> result = new ArrayList<>();
            try {
                // On a SQLException the empty list created above is returned.
                result = db.getLayerDao().queryForAll();
            } catch (SQLException e) {
                Timber.e("readAll druhy: %s", e.getMessage());
            }
            return result;
        }

        public Layer readById(Activity activity, int id){
            KimsDatabase db = ((KimsDatabaseApplication)activity.getApplication()).getDatabase();
            Layer result = null;
            try {
                // Returns null both when no row has this id and when the query fails.
                result = db.getLayerDao().queryForId(id);
            } catch (SQLException e) {
                Timber.e("readById druhy: %s", e.getMessage());
            }
            return result;
        }

        /**
         * Returns the first BASEMAP layer in list order; null if the list is null or has none.
         */
        public Layer findBaseMap(List<Layer> layers){
            if(layers == null){
                return null;
            }

            for(Layer l : layers){
                if(l.getLayerType().equals(LayerType.BASEMAP)){
                    return l;
                }
            }

            return null;
        }

        /**
         * Always returns an array, empty when the list is null or nothing matches, and keeps list
         * order.
         */
        public Layer[] findLayersOfType(List<Layer> layers, LayerType type){
            List<Layer> result = new ArrayList<>();

            if(layers != null){
                for(Layer l : layers){
                    if(l.getLayerType().equals(type)){
                        result.add(l);
                    }
                }
            }
            return result.toArray(new Layer[result.size()]);
        }
    }
}
