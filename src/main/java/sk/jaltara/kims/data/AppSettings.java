/*
 * Stores application settings as key/value rows in a database table and reads or writes them by
 * key through a singleton Dao nested in the entity. Every Dao call reaches the database through
 * the Activity's application object, which must be a KimsDatabaseApplication, so a live Activity
 * is required. readSetting and writeSetting both go through findByKey, so a query error there
 * becomes null for readers and an insert of a new row for writers.
 */
package sk.jaltara.kims.data;

import android.app.Activity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

@DatabaseTable(tableName = "app?settings")
public class AppSettings {
	/**
	 * Setting key for the last-used login name, as stored in the key column.
	 */
	public static final String LAST_USERNAME = "login.lastusername";

	public static class Dao {
		public static Dao Instance ;
		private Dao() {

		}
		static {
			Instance = new Dao();
		}

		/**
		 * Returns the first row of the key lookup. A null result list, an empty list and an
		 * SQLException all give null, so callers cannot tell "not set" from "lookup failed". The
		 * unique index on key means at most one row can match.
		 */
		public AppSettings findByKey(Activity activity, String key) {
			KimsDatabase database = ((KimsDatabaseApplication) activity.getApplication()).getDatabase();

			List<AppSettings> results = new ArrayList<AppSettings>();
			try {
				com.j256.ormlite.dao.Dao<AppSettings, Integer> appSettings = database.getDao(AppSettings.class);
				results = appSettings.queryForEq("key", key);
				if(results != null && results.size() > 0) {
					return results.get(0);
				} else {
					return null;
				}
			} catch (SQLException e) {
				Timber.e("findByKey: %s", e.getMessage());
				return null;
			}
		}

		/**
		 * Returns the stored text. Null comes back when the key is absent, when the stored value
		 * is itself null, and when the lookup fails, so these three cases look the same to the
		 * caller.
		 */
		public String readSetting(Activity activity, String settingName) {
			KimsDatabase database = ((KimsDatabaseApplication) activity.getApplication()).getDatabase();

			try {
				com.j256.ormlite.dao.Dao<AppSettings, Integer> appSettings = database.getDao(AppSettings.class);
				AppSettings result = findByKey(activity, settingName);
				return result == null ? null : result.getValue();
			} catch (SQLException e) {
				Timber.e("readSetting: %s", e.getMessage());
				return null;
			}
		}

		/**
		 * Works as an upsert: if findByKey finds a row, only its value is replaced and saved;
		 * otherwise a new row is built with both key and value.
		 */
		public void writeSetting(Activity activity, String settingName, String value) {
			KimsDatabase database = ((KimsDatabaseApplication) activity.getApplication()).getDatabase();

			try {
				com.j256.ormlite.dao.Dao<AppSettings, Integer> appSettings = database.getDao(AppSettings.class);
				AppSettings record = findByKey(activity, settingName);
				if (record == null) {
					AppSettings newEntry = new AppSettings();
					newEntry.setKey(settingName);
					newEntry.setValue(value);
					appSettings.create(newEntry);
				} else {
					record.setValue(value);
					appSettings.update(record);
				}
			} catch (SQLException e) {
				// Errors are only logged and not rethrown, so a caller gets no sign that the write
				// was lost.
				Timber.e("writeSetting: %s", e.getMessage());
			}
		}

	}

	@DatabaseField(columnName = "id",
			generatedId = true)
	private int id;

	/**
	 * The unique index keeps one row per setting name, which findByKey relies on when it takes the
	 * first result.
	 */
	@DatabaseField(columnName = "key",
			canBeNull = false,
			uniqueIndex = true)
	private String key;

	@DatabaseField(columnName = "value",
			canBeNull = true)
	private String value;

	public int getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
