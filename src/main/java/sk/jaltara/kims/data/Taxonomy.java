/*
 * Models a taxonomy codelist entry that is stored in the ORMLite table Taxonomy and filled from
 * server JSON. A response becomes a list in one of two ways. From an org.json object, each element
 * of its "Result" array goes through Json.fromJSONObject. From a Gson JsonReader, Json.Instance is
 * handed to a Gson builder together with Taxonomy.class. Both paths share the single Json.Instance
 * and its key names, so a key change affects both. Stored entries are read back through
 * Dao.Instance, which takes the database from the calling activity's application object.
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
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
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

@DatabaseTable(tableName="Taxonomy")
public class Taxonomy implements ICodelist, IDbEntity, IPickable {
	
	/**
	 * Both convert methods build a fresh list on every call and keep no state between calls, so
	 * one converter instance can be reused.
	 */
	public static class CodelistResultConverter extends StreamResultConverter.StreamResultConverterBase<List<Taxonomy>> implements ResultConverter<List<Taxonomy>>
	{

		@Override
		public List<Taxonomy> convert(JSONObject raw) throws JSONException {

			// A null input or one without a "Result" key yields null, while an empty "Result"
			// array yields an empty list, so callers must tell these two apart.
			if(raw == null || !raw.has("Result"))
			{
				return null;
			}
			
			ArrayList<Taxonomy> list = new ArrayList<Taxonomy>();
			
			// getJSONArray throws JSONException if "Result" is not an array, and getJSONObject
			// does the same for any element that is not an object, so one bad element aborts the
			// whole conversion and no partial list is returned.
			JSONArray rawResults = raw.getJSONArray("Result");
			for(int i =0; i < rawResults.length(); i++)
			{
				//convert to taxonomies
				JSONObject result = rawResults.getJSONObject(i);
				// Each element is mapped on its own, so the list keeps the order of the "Result"
				// array.
				Taxonomy entity = Json.Instance.fromJSONObject(result);
				list.add(entity);
			}
			return list;
		}

		@Override
		public List<Taxonomy> convert(JsonReader reader)
				throws IOException {
			ArrayList<Taxonomy> list = new ArrayList<Taxonomy>();
			// A new builder and Gson are created on every call, with Json.Instance passed in
			// together with Taxonomy.class.
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(Taxonomy.class, Json.Instance);
			
		    Gson gson = gsonBuilder.create();
			
			// The loop runs while reader.hasNext() is true and hands the reader to gson.fromJson once
			// per pass; the beginArray call before it and the endArray call after it bracket the loop
			// and must stay in that order.
			reader.beginArray();
			while (reader.hasNext()) {
				Taxonomy taxonomy = gson.fromJson(reader, Taxonomy.class);
				list.add(taxonomy);
			}
			reader.endArray();

			return list;
		}
	}
	
	/**
	 * Maps the server's JSON keys onto Taxonomy setters: fromJSONObject serves the org.json path
	 * and deserialize serves the Gson path. The private constructor leaves Instance as the only
	 * instance.
	 */
	public static class Json implements JsonFromConvertable<Taxonomy>, JsonDeserializer<Taxonomy>
	{

		/**
		 * Key names exactly as they appear in server JSON; renaming one changes what both mapping
		 * methods read.
		 */
		private static final String JSON_FIELD_ID = "TaxonomyID";
		private static final String JSON_FIELD_NAME = "TaxonomyNameSK";
		private static final String JSON_FIELD_TAXONOMICALCATEGORYCODE = "TaxonomicalCategoryCode";
		private static final String JSON_FIELD_TAXONOMICALCATEGORYNAME = "TaxonomicalCategoryNameSK";
		
		@Override
		public Taxonomy fromJSONObject(JSONObject object) throws JSONException {
			Taxonomy taxonomy = new Taxonomy();
			// Each key is checked with has() before it is read, the two category keys with isNull(),
			// and a missing string key leaves its field null.
			taxonomy.setId(object.has(JSON_FIELD_ID) ? object.getInt(JSON_FIELD_ID) : 0);
			taxonomy.setName(object.has(JSON_FIELD_NAME) ? object.getString(JSON_FIELD_NAME) : null);
			taxonomy.setTaxonomicalCategoryCode(!object.isNull(JSON_FIELD_TAXONOMICALCATEGORYCODE) ? object.getString(JSON_FIELD_TAXONOMICALCATEGORYCODE) : null);
			taxonomy.setTaxonomicalCategoryName(!object.isNull(JSON_FIELD_TAXONOMICALCATEGORYNAME) ? object.getString(JSON_FIELD_TAXONOMICALCATEGORYNAME) : null);
			return taxonomy;
		}
		
		/**
		 * Deserializes JSON to Taxonomy
		 */
		@Override
		public Taxonomy deserialize(JsonElement json, java.lang.reflect.Type typeOfT,
				JsonDeserializationContext context) {
			
			// Presence is tested with has before get fetches each element.
			final JsonObject jsonObject = json.getAsJsonObject();
			
			Taxonomy taxonomy = new Taxonomy();
			
			taxonomy.setId(jsonObject.has(JSON_FIELD_ID) ? jsonObject.get(JSON_FIELD_ID).getAsInt() : 0);
			taxonomy.setName(jsonObject.has(JSON_FIELD_NAME) ? jsonObject.get(JSON_FIELD_NAME).getAsString() : null);
			// The two category fields are also skipped when their value is JsonNull, so an
			// explicit null in the JSON leaves them null; id and name get no such check.
			taxonomy.setTaxonomicalCategoryCode(jsonObject.has(JSON_FIELD_TAXONOMICALCATEGORYCODE) && !(jsonObject.get(JSON_FIELD_TAXONOMICALCATEGORYCODE) instanceof JsonNull) ? jsonObject.get(JSON_FIELD_TAXONOMICALCATEGORYCODE).getAsString() : null);
			taxonomy.setTaxonomicalCategoryName(jsonObject.has(JSON_FIELD_TAXONOMICALCATEGORYNAME) && !(jsonObject.get(JSON_FIELD_TAXONOMICALCATEGORYNAME) instanceof JsonNull) ? jsonObject.get(JSON_FIELD_TAXONOMICALCATEGORYNAME).getAsString() : null);
			
			return taxonomy;
		}
		
		/**
		 * Shared by both converters and created once when the class loads.
		 */
		public static Json Instance = new Json();
		
		private Json()
		{}

	}
	
	/**
	 * Reads stored taxonomies through the taxonomy DAO of the application's KimsDatabase; the
	 * private constructor leaves Instance as the only instance.
	 */
	public static class Dao
	{
		
		public static Dao Instance = new Dao();

		private Dao()
		{
			
		}

		public List<Taxonomy> readAll(Activity activity)
		{
			// The activity's application must be a KimsDatabaseApplication, otherwise this cast
			// throws ClassCastException.
			KimsDatabase dbContext = ((KimsDatabaseApplication)activity.getApplication()).getDatabase();
			ArrayList<Taxonomy> ret = new ArrayList<Taxonomy>();

			// On success the DAO's result is returned as is. On SQLException the message is logged
			// and an empty list is returned, so callers never see the exception.
			try
			{
				return dbContext.getTaxonomyDao().queryForAll();
			}
			catch (SQLException e)
			{
				Timber.e("readAll druhy: %s", e.getMessage());
			}

			return ret;
		}

		public Taxonomy readById(Activity activity, int id)
		{
			KimsDatabase dbContext = ((KimsDatabaseApplication)activity.getApplication()).getDatabase();

			// Returns what the DAO's queryForId gives for id. On SQLException the error is only logged and
			// null is returned, so callers must handle null.
			try
			{
				return dbContext.getTaxonomyDao().queryForId(id);

			}
			catch (SQLException e)
			{
				Timber.e("readById druhy: %s", e.getMessage());
			}

			return null;
		}
	}
	
	/**
	 * Primary key column, filled from TaxonomyID and never null in the table.
	 */
	@DatabaseField(columnName="id", id = true, canBeNull=false)
	private int id;
	
	@Override
	public int getId() {
		return id;
	}

	/**
	 * Indexed and declared not null; getText returns it too, so display text and name always
	 * match.
	 */
	@DatabaseField(columnName="name", index=true, canBeNull=false)
	private String name;
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getText() {
		return this.getName();
	}

	/**
	 * Nullable, because the server may omit these keys or send null for them.
	 */
	@DatabaseField(columnName="taxonomicalCategoryCode", canBeNull=true)
	private String taxonomicalCategoryCode;
	
	public String getTaxonomicalCategoryCode() {
		return taxonomicalCategoryCode;
	}
	
	@DatabaseField(columnName="taxonomicalCategoryName", canBeNull=true)
	private String taxonomicalCategoryName;
	
	public String getTaxonomicalCategoryName() {
		return taxonomicalCategoryName;
	}
	
	@Override
	public void setId(int id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setTaxonomicalCategoryCode(String taxonomicalCategoryCode) {
		this.taxonomicalCategoryCode = taxonomicalCategoryCode;
	}
	
	public void setTaxonomicalCategoryName(String taxonomicalCategoryName) {
		this.taxonomicalCategoryName = taxonomicalCategoryName;
	}
	
	@Override
	public String toString() {
		return "Taxonomy [id=" + id + ", name=" + name
				+ ", taxonomicalCategoryCode=" + taxonomicalCategoryCode
				+ ", taxonomicalCategoryName=" + taxonomicalCategoryName + "]";
	}

}
