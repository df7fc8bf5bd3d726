/*
 * Requires implementers to supply a text string through getText.
 */
package sk.jaltara.kims.common;

public interface IPickable {
	public String getText();
}
