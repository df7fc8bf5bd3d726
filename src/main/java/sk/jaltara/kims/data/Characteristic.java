/*
 * Models one characteristic codelist entry: it is stored with ORMLite, parsed from server JSON,
 * and expanded per taxonomy. Server data arrives either as a JSONObject holding a "Result" array
 * or as a JSON stream, and CodelistResultConverter turns each element into a Characteristic
 * through Json. Json fills the unpersisted taxonomyIds array. Duplicator then turns each parsed
 * record into one copy per taxonomy id, each holding a single value in the taxonomy_id column. The
 * nested Dao reads stored records by taxonomy, reads all of them, counts them, or reads one by id,
 * and returns null or 0 instead of throwing on database errors.
 */
package sk.jaltara.kims.data;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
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

import sk.dorvabex.android.CoreUtility;
import sk.dorvabex.android.net.JsonFromConvertable;
import sk.dorvabex.android.net.ResultConverter;
import sk.dorvabex.android.net.StreamResultConverter;
import sk.jaltara.kims.common.ICloneable;
import sk.jaltara.kims.common.IPickable;

import timber.log.Timber;

@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
@DatabaseTable(tableName = "Characteristic")
public class Characteristic implements ICodelist, IDbEntity, IPickable, ICloneable<Characteristic> {

	// Local key, filled in by the database on insert; it is separate from characteristicId, which
	// comes from the server.
	@SuppressWarnings("UnusedDeclaration")
	@DatabaseField(columnName = "id",
			generatedId = true)
	private int id;

	@SuppressWarnings("UnusedDeclaration")
	@DatabaseField(columnName = "name",
			canBeNull = false)
	private String name;

	// Server id taken from ZoologicalOccurenceCharacteristicID. It is indexed but not unique,
	// because Duplicator stores the same characteristicId once for each taxonomy.
	@SuppressWarnings("UnusedDeclaration")
	@DatabaseField(columnName = "characteristic_id",
			canBeNull = false,
			index = true)
	private int characteristicId;

	@SuppressWarnings("UnusedDeclaration")
	@DatabaseField(columnName = "code",
			canBeNull = false,
			index = true)
	private String code;

	@SuppressWarnings("UnusedDeclaration")
	@DatabaseField(columnName = "active")
	private boolean active;

	// Nullable: a record that had no TaxonomyIDList keeps null here after Duplicator passes it
	// through unchanged.
	@DatabaseField(columnName = "taxonomy_id",
			canBeNull = true
		)
	private Integer taxonomyId;

	// pole taxonomyId zo servera; Duplicator z neho vytvori jednu kopiu zaznamu pre kazde taxonomyId
	private int[] taxonomyIds;

	// Copies every persisted field, including id, but not taxonomyIds. Copies made by Duplicator
	// therefore carry only their single taxonomyId and no list.
	@Override
	public Characteristic clone() {
		Characteristic result = new Characteristic();

		result.setId(getId());
		result.setCharacteristicId(getCharacteristicId());
		result.setName(getName());
		result.setCode(getCode());
		result.setActive(getActive());
		result.setTaxonomyId(getTaxonomyId());

		return result;
	}

	// Maps the server status text to a flag: "Active" or "ACTIVE" gives true, while "inactive",
	// any other text or null gives false.
	public void setActive(String active) {
		this.active = active != null && "active".equalsIgnoreCase(active);
	}

	public boolean getActive() {
		return active;
	}

	public static class Duplicator {

		/**
		 * Example: taxonomyIds [3, 7] gives two clones, with taxonomyId 3 and 7. A null or empty
		 * array gives a one-element list holding the original object itself, not a copy, with its
		 * taxonomyId untouched.
		 */
		public static List<Characteristic> createDuplicatesForTaxonomyIdList(Characteristic characteristic) {
			List<Characteristic> results = new ArrayList<>();
			int[] taxonomyIds = characteristic.getTaxonomyIds();
			if (taxonomyIds == null || taxonomyIds.length <= 0) {
				results.add(characteristic);
			} else {
				for(int i=0; i<taxonomyIds.length; i++) {
					Characteristic copy = characteristic.clone();
					copy.setTaxonomyId(taxonomyIds[i]);
					results.add(copy);
				}
			}

			return results;
		}
	}

	// Parses the same server fields in two ways: fromJSONObject works with org.json objects, and
	// deserialize is the Gson path used by the streaming converter.
	public static class Json implements JsonFromConvertable<Characteristic>, JsonDeserializer<Characteristic> {

		public static Json Instance = new Json();
		private Json() {
		}

		// JSON FROM Literals
		private static final String JSON_FIELD_NAME = "ZoologicalOccurenceCharacteristicTitle";
		private static final String JSON_FIELD_ID = "ZoologicalOccurenceCharacteristicID";
		private static final String JSON_FIELD_CODE = "ZoologicalOccurenceCharacteristicCode";
		private static final String JSON_FIELD_STATUS = "Status"; // correct "active"
		private static final String JSON_FIELD_TAXONOMYIDLIST = "TaxonomyIDList";

		/**
		 * ID, title, code and status are required here: org.json's getInt and getString throw
		 * JSONException when a key is missing. TaxonomyIDList is optional, and when it is absent
		 * or JSON null, taxonomyIds stays null.
		 */
		@Override
		public Characteristic fromJSONObject(JSONObject jsonObject) throws JSONException {
			Characteristic result = new Characteristic();
			result.setCharacteristicId(jsonObject.getInt(JSON_FIELD_ID));
			result.setName(jsonObject.getString(JSON_FIELD_NAME));
			result.setCode(jsonObject.getString(JSON_FIELD_CODE));
			result.setActive(jsonObject.getString(JSON_FIELD_STATUS));
			if (jsonObject.has(JSON_FIELD_TAXONOMYIDLIST) && !jsonObject.isNull(JSON_FIELD_TAXONOMYIDLIST)) {
				List<Integer> ids = new ArrayList<>();
				JSONArray jTaxonomyIdList = jsonObject.getJSONArray(JSON_FIELD_TAXONOMYIDLIST);
				for(int i=0; i<jTaxonomyIdList.length(); i++) {
					ids.add(jTaxonomyIdList.getInt(i));
				}
				result.setTaxonomyIds(CoreUtility.toArray(ids));
			}
			return result;
		}

		/**
		 * Reads each field only when its key exists in the object's members, so absent keys are
		 * simply skipped rather than looked up.
		 */
		@Override
		public Characteristic deserialize(
				final JsonElement json,
				final Type typeOfT,
				final JsonDeserializationContext context) {

			JsonObject main = json.getAsJsonObject();
			Characteristic result = new Characteristic();
			result.setCharacteristicId(main.has(JSON_FIELD_ID) ? main.get(JSON_FIELD_ID).getAsInt(): 0);
			result.setName(main.has(JSON_FIELD_NAME) ? main.get(JSON_FIELD_NAME).getAsString(): null);
			result.setCode(main.has(JSON_FIELD_CODE) ? main.get(JSON_FIELD_CODE).getAsString(): null);
			result.setActive(main.has(JSON_FIELD_STATUS)? main.get(JSON_FIELD_STATUS).getAsString(): null);
			// When TaxonomyIDList is present but holds something other than an array, such as a
			// Gson JsonNull, parsing stops with IllegalStateException. The org.json path skips a
			// null list instead.
			if (main.has(JSON_FIELD_TAXONOMYIDLIST)) {
				List<Integer> ids = new ArrayList<>();
				JsonElement jTaxonomyIdList = main.get(JSON_FIELD_TAXONOMYIDLIST);
				JsonArray array = jTaxonomyIdList.getAsJsonArray();
				for (int i = 0; i < array.size(); i++) {
					ids.add(array.get(i).getAsInt());
				}
				result.setTaxonomyIds(CoreUtility.toArray(ids));
			}
			return result;
		}
	}

	// Converts a server response into a list of Characteristic in either input shape, one record
	// per JSON element and in source order.
	public static class CodelistResultConverter
			extends StreamResultConverter.StreamResultConverterBase<List<Characteristic>>
			implements ResultConverter<List<Characteristic>> {
		/**
		 * A null object or one without "Result" gives null, not an empty list, while an empty
		 * Result array gives an empty list. One malformed element throws JSONException and drops
		 * the whole batch.
		 */
		@Override
		public List<Characteristic> convert(JSONObject jsonObject) throws JSONException {
			if (jsonObject == null || !jsonObject.has("Result")) {
				return null;
			}
			List<Characteristic> characteristics = new ArrayList<>();
			JSONArray jsonArray = jsonObject.getJSONArray("Result");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonRaw = jsonArray.getJSONObject(i);
				Characteristic record = Characteristic.Json.Instance.fromJSONObject(jsonRaw);
				characteristics.add(record);
			}
			return characteristics;
		}

		/**
		 * A new Gson is built on every call around Json.Instance. The returned list is never null,
		 * unlike the JSONObject overload; errors surface only as exceptions.
		 */
		@Override
		public List<Characteristic> convert(JsonReader jsonReader) throws IOException {
			List<Characteristic> results = new ArrayList<Characteristic>();
			final GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(Characteristic.class, Json.Instance);
			final Gson gson = gsonBuilder.create();
			jsonReader.beginArray();
			while (jsonReader.hasNext()) {
				Characteristic characteristic = gson.fromJson(jsonReader, Characteristic.class);
				results.add(characteristic);
			}
			jsonReader.endArray();
			return results;
		}

	}


	// Stateless singleton; each method looks up the database again from the given Activity.
	public static class Dao  {
		public static Dao Instance ;
		private Dao() {

		}
		static {
			Instance = new Dao();
		}

        /**
         * Vrati characteristiky definovane pre danu skupinu druhov
         * @param taxonomyId = zoologickaCharakteristikaSkupinaId
         */
        public List<Characteristic> readByTaxonomyId(Activity activity, int taxonomyId) {
            KimsDatabase database = ((KimsDatabaseApplication) activity.getApplication()).getDatabase();

            try {
				com.j256.ormlite.dao.Dao<Characteristic, Integer> dao = database.getCharacteristicDao();
				return dao.queryForEq("taxonomy_id", taxonomyId);
            } catch (SQLException e) {
                // Callers get null rather than an empty list on failure and must check for it.
                Timber.e("readByTaxonomyId: taxonomyId=%d, error=%s", taxonomyId, e.getMessage());
				return null;
            }
        } // readByTaxonomyId
		/**
		 * Returns null on SQLException; otherwise the list holds every stored row, including
		 * inactive ones, since no filter on active is applied.
		 */
		public List<Characteristic> readAll(Activity activity) {
			KimsDatabase database = ((KimsDatabaseApplication) activity.getApplication()).getDatabase();
			try {
				QueryBuilder<Characteristic, Integer> queryBuilder = database.getCharacteristicDao().queryBuilder();
				queryBuilder.distinct();
				queryBuilder.orderBy("name", true);
				return queryBuilder.query();
			} catch (SQLException e) {
				Timber.e("readAll: %s", e.getMessage());
				return null;
			}
		}
		/**
		 * Gives 0 on SQLException, so a failed count looks the same as a taxonomy with no
		 * characteristics.
		 */
		public long countByTaxonomyId(Activity activity, int taxonomyId) {
			KimsDatabase database = ((KimsDatabaseApplication) activity.getApplication()).getDatabase();
			try {
				QueryBuilder<Characteristic, Integer> builder = database.getCharacteristicDao().queryBuilder();
				Where<Characteristic, Integer> where = builder.where();
				where.eq("taxonomy_id", taxonomyId);
				return where.countOf();
			} catch (SQLException e) {
				Timber.e("countByTaxonomyId: taxonomyId=%d, error=%s", taxonomyId, e.getMessage());
				return 0;
			}
		}

        /**
         * Succeeds only when exactly one row matches. Zero or several matches are logged with
         * their count and give null, as does a database error.
         */
        public Characteristic readByCharacteristicId(Activity activity, int characteristicId) {
            KimsDatabase database = ((KimsDatabaseApplication) activity.getApplication()).getDatabase();

            try {
                com.j256.ormlite.dao.Dao<Characteristic, Integer> dao = database.getCharacteristicDao();
                QueryBuilder<Characteristic, Integer> queryBuilder = dao.queryBuilder();
                queryBuilder.where().eq("id", characteristicId);
                List<Characteristic> results = queryBuilder.query();
				if (results.size() > 1 || results.size() == 0) {
					Timber.e("readByCharacteristicId: mame problem, pocet characteristicId=%d je %d !", characteristicId, results.size());
					return null;
				} else {
					return results.get(0);
				}
            } catch (SQLException e) {
                Timber.e("readByCharacteristicId: id=%d error=%s", characteristicId, e.getMessage());
				return null;
            }
        }

    }

	// Display text in the form code, dash, name; for example, code "AB" and name "Adult" give "AB
	// - Adult".
	@Override
	public String getText() {
		return getCode() + " - " + getName();
	}

	// Copies only name, code and active. This row's id, characteristicId and taxonomyId stay as
	// they were, so a stored row is refreshed in place and keeps its taxonomy.
	public void updateFrom(Characteristic entity) {
		setName(entity.getName());
		setCode(entity.getCode());
		setActive(entity.getActive());
	}

	// Boolean overload used by clone and updateFrom; the String overload is what both JSON parsers
	// call.
	public void setActive(boolean active) {
		this.active = active;
	}


	@Override
	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCharacteristicId(int characteristicId) {
		this.characteristicId = characteristicId;
	}

	public void setCode(String code) {
		this.code = code;
	}

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
		return name;
	}

	public int getCharacteristicId() {
		return characteristicId;
	}

	public String getCode() {
		return code;
	}


	// Returned boxed, so it can be null for records stored without a taxonomy.
	public Integer getTaxonomyId() {
		return taxonomyId;
	}

	public void setTaxonomyId(Integer taxonomyId) {
		this.taxonomyId = taxonomyId;
	}

	public int[] getTaxonomyIds() {
		return taxonomyIds;
	}

	public void setTaxonomyIds(int[] taxonomyIds) {
		this.taxonomyIds = taxonomyIds;
	}
}
