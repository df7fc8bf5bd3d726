/*
 * Models a Tml codelist entry that is stored in the ORMLite table Tml, filled from server JSON and
 * passed between Android components as a Parcelable. A response becomes a list in one of two ways.
 * From an org.json object, each element of its "Result" array goes through Json.fromJSONObject.
 * From a Gson JsonReader, Json.Instance is handed to the Gson builder. For parcels, writeToParcel
 * writes an entry and the Parcel constructor rebuilds it, reading fields in the same order.
 * fromParcelableArray turns a received Parcelable array back into a typed list.
 */
package sk.jaltara.kims.data;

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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvabex.android.net.JsonFromConvertable;
import sk.dorvabex.android.net.ResultConverter;
import sk.dorvabex.android.net.StreamResultConverter;
import sk.jaltara.kims.common.IPickable;

@DatabaseTable(tableName="Tml")
public class Tml implements ICodelist, IDbEntity, Parcelable, IPickable, IUserSpecific {
	
	/**
	 * Android uses CREATOR to rebuild instances from a Parcel; it delegates to the Parcel
	 * constructor, and newArray only allocates an empty array of the given size.
	 */
	public static final Parcelable.Creator<Tml> CREATOR = new Parcelable.Creator<Tml>() {
	        @Override
	        public Tml createFromParcel(Parcel in) {
	            return new Tml(in);
	        }
	
	        @Override
	        public Tml[] newArray(int size) {
	            return new Tml[size];
	        }
	    };
	

	/**
	 * Same flow as the Taxonomy converter: a fresh list per call and no state kept between calls.
	 */
	public static class CodelistResultConverter extends StreamResultConverter.StreamResultConverterBase<List<Tml>> implements ResultConverter<List<Tml>>
	{

		@Override
		public List<Tml> convert(JSONObject raw) throws JSONException {

			// A missing input or a missing "Result" key gives null, while an empty "Result" array
			// gives an empty list.
			if(raw == null || !raw.has("Result"))
			{
				return null;
			}
			
			ArrayList<Tml> list = new ArrayList<Tml>();
			
			// A non-array "Result" or a non-object element throws JSONException, and no partial
			// list is returned.
			JSONArray rawResults = raw.getJSONArray("Result");
			for(int i =0; i < rawResults.length(); i++)
			{
				//convert to tml
				JSONObject result = rawResults.getJSONObject(i);
				Tml entity = Json.Instance.fromJSONObject(result);
				list.add(entity);
			}
			return list;
		}

		@Override
		public List<Tml> convert(JsonReader reader)
				throws IOException {
			ArrayList<Tml> list = new ArrayList<Tml>();
			GsonBuilder gsonBuilder = new GsonBuilder();
			// Json.Instance is passed to a new builder together with Tml.class on every call.
			gsonBuilder.registerTypeAdapter(Tml.class, Json.Instance);
			
		    Gson gson = gsonBuilder.create();
			
			// The loop runs while reader.hasNext() is true, handing the reader to gson.fromJson once
			// per pass; the beginArray and endArray calls before and after it bracket the loop.
			reader.beginArray();
			while (reader.hasNext()) {
				Tml tml = gson.fromJson(reader, Tml.class);
				list.add(tml);
			}
			reader.endArray();
			
			return list;
		}
		
	}
	
	/**
	 * Copies only the elements that are Tml instances and keeps their order. Other types and null
	 * elements fail instanceof and are dropped, so an array of a Tml, a null and a second Tml
	 * gives a list of two. src itself must not be null, because src.length would throw
	 * NullPointerException.
	 */
	public static ArrayList<Tml> fromParcelableArray(Parcelable[] src)
	{
		ArrayList<Tml> ret = new ArrayList<Tml>();
		for(int i=0; i<src.length; i++)
		{
			if(src[i] instanceof Tml)
			{
				Tml obj = (Tml)src[i];
				ret.add(obj);
			}
		}
		
		return ret;
	}
	
	/**
	 * Maps server keys onto Tml setters. TmlCode fills name rather than title, and Methodology
	 * fills methodologyUrl.
	 */
	public static class Json implements JsonFromConvertable<Tml>, JsonDeserializer<Tml>
	{

		private static final String JSON_FIELD_ID = "TmlID";
		private static final String JSON_FIELD_CODE= "TmlCode";
		private static final String JSON_FIELD_TITLE = "TmlTitle";
		private static final String JSON_FIELD_HABITATID = "HabitatID";
		private static final String JSON_FIELD_TAXONID = "TaxonID";
		private static final String JSON_FIELD_METHODOLOGY = "Methodology";
		private static final String JSON_FIELD_LATITUDE = "Latitude";
		private static final String JSON_FIELD_LONGITUDE = "Longitude";
		
		@Override
		public Tml fromJSONObject(JSONObject object) throws JSONException {
			Tml tml = new Tml();
			// Id and code are guarded with has(), the rest also skip JSON null; getInt and getDouble
			// throw JSONException when a present value cannot be converted to a number.
			tml.setId(object.has(JSON_FIELD_ID) ? object.getInt(JSON_FIELD_ID) : 0);
			tml.setName(object.has(JSON_FIELD_CODE) ? object.getString(JSON_FIELD_CODE) : null);
			tml.setTitle(!object.isNull(JSON_FIELD_TITLE) ? object.getString(JSON_FIELD_TITLE) : null);
			tml.setHabitatId(!object.isNull(JSON_FIELD_HABITATID) ? object.getInt(JSON_FIELD_HABITATID) : null);
			tml.setTaxonId(!object.isNull(JSON_FIELD_TAXONID) ? object.getInt(JSON_FIELD_TAXONID) : null);
			tml.setMethodologyUrl(!object.isNull(JSON_FIELD_METHODOLOGY) ? object.getString(JSON_FIELD_METHODOLOGY) : null);
			tml.setLatitude(!object.isNull(JSON_FIELD_LATITUDE) ? object.getDouble(JSON_FIELD_LATITUDE) : null);
			tml.setLongitude(!object.isNull(JSON_FIELD_LONGITUDE) ? object.getDouble(JSON_FIELD_LONGITUDE) : null);
			return tml;
		}
		
		@Override
		public Tml deserialize(JsonElement json, java.lang.reflect.Type typeOfT,
				JsonDeserializationContext context) {
			
			// As in fromJSONObject, every field except id and code is also skipped when its value
			// is JsonNull, so an explicit null leaves that field null.
			final JsonObject jsonObject = json.getAsJsonObject();
			Tml tml = new Tml();

			tml.setId(jsonObject.has(JSON_FIELD_ID) ? jsonObject.get(JSON_FIELD_ID).getAsInt() : 0);
			tml.setName(jsonObject.has(JSON_FIELD_CODE) ? jsonObject.get(JSON_FIELD_CODE).getAsString() : null);
			tml.setTitle(jsonObject.has(JSON_FIELD_TITLE) && !(jsonObject.get(JSON_FIELD_TITLE) instanceof JsonNull) ? jsonObject.get(JSON_FIELD_TITLE).getAsString() : null);
			tml.setHabitatId(jsonObject.has(JSON_FIELD_HABITATID) && !(jsonObject.get(JSON_FIELD_HABITATID) instanceof JsonNull) ? jsonObject.get(JSON_FIELD_HABITATID).getAsInt() : null);
			tml.setTaxonId(jsonObject.has(JSON_FIELD_TAXONID) && !(jsonObject.get(JSON_FIELD_TAXONID) instanceof JsonNull) ? jsonObject.get(JSON_FIELD_TAXONID).getAsInt() : null);
			tml.setMethodologyUrl(jsonObject.has(JSON_FIELD_METHODOLOGY) && !(jsonObject.get(JSON_FIELD_METHODOLOGY) instanceof JsonNull) ? jsonObject.get(JSON_FIELD_METHODOLOGY).getAsString() : null);
			tml.setLatitude(jsonObject.has(JSON_FIELD_LATITUDE) && !(jsonObject.get(JSON_FIELD_LATITUDE) instanceof JsonNull) ? jsonObject.get(JSON_FIELD_LATITUDE).getAsDouble() : null);
			tml.setLongitude(jsonObject.has(JSON_FIELD_LONGITUDE) && !(jsonObject.get(JSON_FIELD_LONGITUDE) instanceof JsonNull) ? jsonObject.get(JSON_FIELD_LONGITUDE).getAsDouble() : null);
			
			return tml;
		}
		
		public static Json Instance = new Json();
		
		private Json()
		{}
	}
	
	@DatabaseField(columnName="id", id = true, canBeNull=false)
	private int id;
	
	@Override
	public int getId() {
		return id;
	}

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
	 * Stored and indexed, but neither JSON mapper and neither parcel method touches it. It keeps
	 * whatever setUserId last set, so a new or parcel-rebuilt Tml has userId 0.
	 */
	@DatabaseField(columnName="user_id", index=true, canBeNull=false)
	private int userId;
	
	@Override
	public int getUserId() {
		return userId;
	}
	
	@DatabaseField(columnName="title", canBeNull=true)
	private String title;
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Boxed types keep absent values as null; inside a Parcel they travel as -1.
	 */
	@DatabaseField(columnName="habitatId", canBeNull=true)
	private Integer habitatId;
	
	public Integer getHabitatId() {
		return habitatId;
	}
	
	@DatabaseField(columnName="taxonId", canBeNull=true)
	private Integer taxonId;
	
	public Integer getTaxonId() {
		return taxonId;
	}
	
	@DatabaseField(columnName="methodology_url", canBeNull=true)
	private String methodologyUrl;
	
	public String getMethodologyUrl() {
		return methodologyUrl;
	}
	
	@DatabaseField(columnName="latitude", canBeNull=true)
	private Double latitude;
	
	public Double getLatitude() {
		return latitude;
	}
	
	@DatabaseField(columnName="longitude", canBeNull=true)
	private Double longitude;
	
	public Double getLongitude() {
		return longitude;
	}
	
	@Override
	public void setId(int id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setHabitatId(Integer habitatId) {
		this.habitatId = habitatId;
	}
	
	public void setTaxonId(Integer taxonId) {
		this.taxonId = taxonId;
	}
	
	public void setMethodologyUrl(String methodologyUrl) {
		this.methodologyUrl = methodologyUrl;
	}
	
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	
	/**
	 * True only when both coordinates are set; having just one counts as having no coordinates.
	 */
	public boolean hasCoordinates()
	{
		return this.getLatitude() != null && this.getLongitude() != null;
	}
	
	/**
	 * ORMLite and the JSON mappers need this no-argument constructor; they fill fields through
	 * setters afterwards.
	 */
	public Tml() {
		
	}

	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, and -1 marks null. A habitatId,
	 * taxonId, latitude or longitude read as -1 becomes null, so a Tml with latitude 48.1 and no
	 * longitude comes back as 48.1 and null.
	 */
	public Tml(Parcel in) {
        id = in.readInt();
        name = in.readString();
        title = in.readString();
        habitatId = in.readInt();
        if(habitatId == -1)
        {
        	habitatId = null;
        }
        taxonId = in.readInt();
        if(taxonId == -1)
        {
        	taxonId = null;
        }
        methodologyUrl = in.readString();
        latitude = in.readDouble();
        if(latitude == -1)
        {
        	latitude = null;
        }
        longitude = in.readDouble();
        if(longitude == -1)
        {
        	longitude  = null;
        }
    }
	
	@Override
	public String toString() {
		return "Tml [id=" + id + ", name=" + name + ", title=" + title
				+ ", habitatId=" + habitatId + ", taxonId=" + taxonId
				+ ", userId=" + userId
				+ ", methodologyUrl=" + methodologyUrl + ", latitude="
				+ latitude + ", longitude=" + longitude + "]";
	}
	
	/**
	 * No file descriptors are written, so the content flags are 0.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order of writes here defines the parcel layout and must match the Parcel constructor,
	 * and userId is not written. Null boxed fields are written as -1: a missing taxonId goes out
	 * as -1 and is read back as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(title);
		dest.writeInt(habitatId != null ? habitatId : -1);
		dest.writeInt(taxonId != null ? taxonId : -1);
		dest.writeString(methodologyUrl);
		dest.writeDouble(latitude != null ? latitude : -1);
		dest.writeDouble(longitude != null ? longitude : -1);
	}
	

}
