/*
 * Common contract that lets a request tell coordinate kinds apart and read their code.
 */
package sk.jaltara.kims.data.transformations;

public interface TransformationCoord {
	public TransformationType getType();
	public int getCode();
}
