/*
 * Lists the coordinate kinds that TransformationInput knows how to serialize.
 */
package sk.jaltara.kims.data.transformations;

public enum TransformationType{
	
	JTSK,
	WGS84;
	
	
}
