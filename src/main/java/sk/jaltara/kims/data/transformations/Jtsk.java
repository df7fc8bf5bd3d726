/*
 * Holds a planar X/Y coordinate pair tagged as JTSK with a fixed code, which TransformationInput
 * sends as the input system of a transformation request.
 */
package sk.jaltara.kims.data.transformations;

import org.json.JSONException;
import org.json.JSONObject;

public class Jtsk implements TransformationCoord{

	public static final int CODE = 102067; 
	private Double x;
	private Double y;
	

	
	public Jtsk(){
		
	}
	
	public Jtsk(double x, double y){
		this.x = x;
		this.y = y;
	}

	@Override
	public TransformationType getType() {
		return TransformationType.JTSK;
	}

	@Override
	public int getCode() {
		return CODE;
	}


	public Double getX() {
		return x;
	}

	public Double getY() {
		return y;
	}

	public void setX(Double x) {
		this.x = x;
	}

	public void setY(Double y) {
		this.y = y;
	}
	
	/**
	 * Builds a result from a response, with OutX filling X and OutY filling Y; getDouble throws
	 * JSONException when either key is missing or not numeric.
	 */
	public static TransformationCoord parseJson(JSONObject json) throws JSONException {
		Jtsk result = new Jtsk();
		result.setX(json.getDouble("OutX"));
		result.setY(json.getDouble("OutY"));
		return result;
	}

}
