/*
 * Serializes a transformation request into its JSON body: the login, one input coordinate and the
 * wanted output code.
 */
package sk.jaltara.kims.data.transformations;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvabex.android.net.JsonToConvertable;
import sk.jaltara.kims.data.user.Login;

public class TransformationInput implements JsonToConvertable{

	private final Login login;
	private TransformationCoord coords;
	private int epsgOut;
	
	public TransformationInput(Login login, TransformationCoord inputTransformationCoord, int epsgOut){
		this.login = login;
		this.coords = inputTransformationCoord;
		this.epsgOut = epsgOut;
	}


	public int getEpsgOut() {
		return epsgOut;
	}


	public TransformationCoord getInputTransformationCoord() {
		return coords;
	}

	@Override
	public JSONObject toJSONObject() throws JSONException {

		JSONObject json = new JSONObject();
		json.put("User", login.toJSONObject());
		
		// The reported type decides the cast, so getType must match the concrete class or the cast
		// throws ClassCastException. A JTSK coordinate sends X and Y; a WGS84 one sends latitude
		// as X and longitude as Y.
		if(coords.getType()==TransformationType.JTSK){
			Jtsk tcoords = (Jtsk)coords;
			json.put("X", tcoords.getX());
			json.put("Y", tcoords.getY());
		}
		if(coords.getType()==TransformationType.WGS84){
			Wgs84 tcoords = (Wgs84)coords;
			json.put("X", tcoords.getLatitude());
			json.put("Y", tcoords.getLongitude());
		}
		
		// EPSG_In always comes from the coordinate's own code, for example 4326 for a Wgs84 input.
		json.put("EPSG_In", coords.getCode()); 
		json.put("EPSG_Out", epsgOut); 
		
		return json;
	}
	
}
