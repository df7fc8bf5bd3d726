/*
 * Generic clone contract that returns T, so callers need no cast.
 */
package sk.jaltara.kims.common;

public interface ICloneable<T> {
	T clone();
}
