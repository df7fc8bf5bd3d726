/*
 * Records when each application codelist was last synchronized, one row per codelist, keyed by the
 * codelist's id. The static Dao method loads that row, sets the new date and saves it back.
 */
package sk.jaltara.kims.data;

import android.app.Activity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import sk.jaltara.kims.common.ApplicationConstants;

@DatabaseTable(tableName = "codelistsync")
public class CodelistSync {

	static public class Dao {
		public static Dao Instance ;
		private Dao() {

		}

		/**
		 * Works only on a row that already exists for codelist.getId(). Any exception in the load,
		 * set or save steps, including a failure when no row comes back, is rethrown as a
		 * RuntimeException naming the codelist.
		 */
		public static void updateCodelistSynchronizationDate(Activity activity, ApplicationConstants.ApplicationCodelist codelist, Date lastSynchronization ) {

			try {
				KimsDatabase database = ((KimsDatabaseApplication) activity.getApplication()).getDatabase();
				com.j256.ormlite.dao.Dao<CodelistSync, Integer> dao = database.getCodelistSyncDao();
				CodelistSync syncInfo = dao.queryForId(codelist.getId());
				syncInfo.setLastSynchronization(lastSynchronization);
				dao.update(syncInfo);

			} catch (Exception ex) {
				throw new RuntimeException("Failed to update codelist synchronization date for " + codelist.getName());
			}
		}

		static {
			Instance = new Dao();
		}
	}



	/**
	 * Assigned, not generated; it must equal the codelist's id for the update lookup to find the
	 * row.
	 */
	@DatabaseField(columnName = "id",
			id = true)
	private int id;

	/**
	 * Stored as a DATE column; the column also allows a row with no date.
	 */
	@DatabaseField(columnName = "lastSynchronization",
			canBeNull = true,
			dataType = DataType.DATE)
	private Date lastSynchronization;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getLastSynchronization() {
		return lastSynchronization;
	}

	public void setLastSynchronization(Date lastSynchronization) {
		this.lastSynchronization = lastSynchronization;
	}
}
