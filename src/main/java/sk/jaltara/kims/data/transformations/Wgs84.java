/*
 * Holds a latitude/longitude pair tagged as WGS84 with a fixed code, which TransformationInput
 * sends as the input system.
 */
package sk.jaltara.kims.data.transformations;

import org.json.JSONException;
import org.json.JSONObject;

public class Wgs84 implements TransformationCoord{

	public static final int CODE = 4326;
	private Double latitude;
	private Double longitude;
	
	
	public Wgs84(){
		
	}
	
	public Wgs84(double latitude, double longitude){
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	@Override
	public int getCode() {
		return CODE;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	@Override
	public TransformationType getType() {
		return TransformationType.WGS84;
	}
	
	public void setLatitude(double value){
		latitude  = value;
		
	}

	public void setLongitude(double value){
		longitude  = value;
		
	}
	
	/**
	 * Reads latitude from OutY and longitude from OutX, so the response's X value is the
	 * longitude. A missing or non-numeric key throws JSONException.
	 */
	public static TransformationCoord parseJson(JSONObject json) throws JSONException{
		Wgs84 result = new Wgs84();
		result.setLatitude(json.getDouble("OutY"));
		result.setLongitude(json.getDouble("OutX"));
		return result;
		
	}


}
