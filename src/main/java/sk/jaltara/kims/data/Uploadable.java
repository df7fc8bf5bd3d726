/*
 * Lets callers mark an object as processed and record when that happened.
 */
package sk.jaltara.kims.data;

import java.util.Date;

public interface Uploadable {

	void setProcessed(boolean isProcessed);
	
	void setDateProcessed(Date dateProcessed);
}
