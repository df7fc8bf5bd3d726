/*
 * Stores downloaded codelist entries into the local database, one codelist at a time. synchronize
 * picks a processor for each codelist, then runs a CodelistSynchronize callable in its own ORMLite
 * transaction, which has the processor write the entries and then records the codelist's
 * synchronization date. Plain codelists are inserted or updated by id, Tml entries are also
 * stamped with the current user's id, Layer rows are replaced wholesale and Characteristic entries
 * are expanded before being matched against stored rows. An SQLException rolls back only the
 * codelist being processed.
 */
package sk.jaltara.kims.services;

import android.app.Activity;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import sk.jaltara.kims.common.ApplicationConstants.ApplicationCodelist;
import sk.jaltara.kims.data.Characteristic;
import sk.jaltara.kims.data.CodelistSync;
import sk.jaltara.kims.data.ICodelist;
import sk.jaltara.kims.data.KimsDatabaseApplication;
import sk.jaltara.kims.data.Layer;
import sk.jaltara.kims.data.Tml;
import sk.jaltara.kims.data.user.UserManager;

import timber.log.Timber;

public class CodelistSynchronization {

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static boolean synchronize(
			Activity context,
			Map<ApplicationCodelist, CodelistSynchronizationData> cls) {

		OrmLiteSqliteOpenHelper database = ((KimsDatabaseApplication) context.getApplication()).getDatabase();

		try {

			// Each codelist commits separately: if the third one fails, the first two stay stored,
			// the rest are not attempted, and false is returned.
			for (ApplicationCodelist cl : cls.keySet()) {

				CodelistSynchronizationData synchronizationData = cls.get(cl);

				int userId = new UserManager(context).getCurrentUser().id;

				Dao dao = database.getDao(cl.getEntityClass());

				// An unknown codelist throws InvalidParameterException, which is not an
				// SQLException, so it escapes this method instead of producing false.
				CodeListProcessor<?> cp = resolveProcessor(cl, userId);

				TransactionManager.callInTransaction(
						database.getConnectionSource(),
						new CodelistSynchronize(
								context,
								cl,
								dao,
								cp,
								synchronizationData.getCodelistData(),
								synchronizationData.getSynchronizationDate()
						));
			}
		} catch (SQLException e) {

			Timber.e("synchronize: " + e.getMessage());
			return false;
		}

		return true;
	}

	private static CodeListProcessor<?> resolveProcessor(ApplicationCodelist cl, int userId) {

		switch (cl) {

			case Habitat:
				return new CodeListProcessor<>();

			case Taxon:
				return new CodeListProcessor<>();

			case Taxonomy:
				return new CodeListProcessor<>();

			case Tml:
				return new TmlCodeListProcessor(userId);

			case Layer:
				return new LayerCodeListProcessor();

			case Characteristics:
				return new CharacteristicCodeListProcessor();

			default:
				throw new InvalidParameterException("Unknown codelist value " + cl.name());
		}
	}

	public static class CharacteristicCodeListProcessor extends CodeListProcessor<Characteristic> {

		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public void process(Dao<?, Integer> characteristicDao, List<?> entries) throws SQLException {

			Dao<Characteristic, Integer> dao = (Dao<Characteristic, Integer>) characteristicDao;

			Timber.d("CharacteristicCodeListProcessor: count before sync=%d", dao.countOf());

			for (Characteristic entry : (List<Characteristic>) entries) {

				try {

					// One incoming entry can become several stored rows, each of which is matched
					// and stored on its own.
					List<Characteristic> duplicates =
							Characteristic.Duplicator.createDuplicatesForTaxonomyIdList(entry);

					for (Characteristic duplicateEntry : duplicates) {

						Where<Characteristic, Integer> where = dao.queryBuilder().where();
						where.eq("characteristic_id", duplicateEntry.getCharacteristicId());
						where.and();

						if (duplicateEntry.getTaxonomyId() != null) {

							where.eq("taxonomy_id", duplicateEntry.getTaxonomyId());

						} else {

							where.isNull("taxonomy_id");
						}

						// first stored entry matching the characteristic and its taxonomy, or one
						// without a taxonomy for an entry without one
						Characteristic existingEntry = where.queryForFirst();

						// No stored match means a new row; otherwise the stored row takes the new
						// values through updateFrom and keeps its own identity, so repeated syncs
						// update rows rather than adding them.
						if (existingEntry == null) {

							dao.create(duplicateEntry);

						} else {

							existingEntry.updateFrom(duplicateEntry);
							dao.update(existingEntry);
						}
					}

				} catch (SQLException e) {

					Timber.e(e, "Failed to store codelist entry: '%s'", e.getMessage());
					// Rethrowing aborts the whole codelist, so the transaction rolls back every
					// row already written for it.
					throw e;
				}
			}

			// Comparing this count with the one logged before shows how many rows the sync added.
			Timber.d("CharacteristicCodeListProcessor: count after sync=%d", dao.countOf());
		}
	}

	public static class LayerCodeListProcessor extends CodeListProcessor<Layer> {

		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public void process(Dao<?, Integer> layerDao, List<?> entries) throws SQLException {

			// Layer rows are never matched: the table is emptied first and every entry is inserted
			// again, so the stored rows mirror the incoming list.
			Dao<Layer, Integer> dao = (Dao<Layer, Integer>) layerDao;

			// delete all previously synced rows
			int linesDeleted = dao.deleteBuilder().delete();

			Timber.d("LayerCodelistProcessor: deleted previously synced %d row(s)", linesDeleted);

			int lineNumber = 0;

			for (Layer entry : (List<Layer>) entries) {

				// Counted before the insert, so the logged index is 1-based: the first entry is
				// index 1.
				lineNumber++;

				try {

					dao.create(entry);

				} catch (SQLException e) {

					Timber.e(e, "Failed to store codelist entry. Index: %d '%s'", lineNumber, entry.toString());
					throw e;
				}
			}
		}
	}

	public static class TmlCodeListProcessor extends CodeListProcessor<Tml> {

		/**
		 * Written onto every entry before it is stored, so all Tml rows from this sync carry the
		 * user id given at construction.
		 */
		private final int userId;

		public TmlCodeListProcessor(int userId) {

			this.userId = userId;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void process(Dao<?, Integer> tmlDao, List<?> entries) throws SQLException {

			Dao<Tml, Integer> dao = (Dao<Tml, Integer>) tmlDao;

			dao.queryForAll();

			int lineNumber = 0;

			for (Tml entry : (List<Tml>) entries) {

				lineNumber++;

				try {

					entry.setUserId(this.userId);

					// Lookup by the incoming id; when a row is found, its id is copied onto the
					// entry and the entry overwrites that row, otherwise the entry is inserted.
					Tml tml = dao.queryForId(entry.getId());

					if (tml == null) {

						dao.create(entry);

					} else {

						entry.setId(tml.getId());

						dao.update(entry);
					}

				} catch (SQLException e) {

					Timber.d(e, "Failed to store codelist entry. Index: %d '%s'", lineNumber, entry.toString());
					throw e;
				}
			}
		}
	}

	public static class CodeListProcessor<T> {

		@SuppressWarnings("unchecked")
		public void process(Dao<?, Integer> dao, List<?> entries) throws SQLException {

			int lineNumber = 0;

			for (Object entry : entries) {

				lineNumber++;

				try {

					// Progress is logged only on every thousandth entry; with 2500 entries that
					// gives lines for 1000/2500 and 2000/2500.
					if (lineNumber % 1000 == 0) {

						Timber.d("CodeListProcessor.process: Codelist entry %s %d/%d", entry.getClass().getName(), lineNumber, entries.size());
					}

					ICodelist codelist = (ICodelist) entry;

					// Insert-or-update keyed on the codelist id: the whole incoming entry replaces
					// a stored row with the same id.
					Object existingEntry = ((Dao<Object, Integer>) dao).queryForId(codelist.getId());

					if (existingEntry == null) {

						((Dao<Object, Integer>) dao).create(entry);

					} else {

						codelist.setId(((ICodelist) existingEntry).getId());

						((Dao<Object, Integer>) dao).update(entry);
					}

				} catch (SQLException e) {

					Timber.d(e, "Failed to store codelist entry. Index: %d '%s'", lineNumber, entry.toString());
					// Rethrown so the surrounding transaction rolls back and synchronize returns
					// false.
					throw e;
				}
			}
		}
	}

	private static class CodelistSynchronize implements Callable<Void> {

		private ApplicationCodelist cl;
		private Activity context;
		private Dao<?, Integer> dao;
		private CodeListProcessor<?> cp;
		private List<?> entries;
		private Date synchronizationDate;

		private CodelistSynchronize(
				Activity context,
				ApplicationCodelist cl,
				Dao<?, Integer> dao,
				CodeListProcessor<?> codeListProcessor,
				List<?> entries,
				Date synchronizationDate) {

			this.context = context;
			this.cl = cl;
			this.dao = dao;
			this.cp = codeListProcessor;
			this.entries = entries;
			this.synchronizationDate = synchronizationDate;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Void call() throws SQLException {

			// Entries are written first and the date recorded after, in the same transaction, so
			// the date is saved only when every entry was stored.
			this.cp.process(this.dao, this.entries);

			Log.d("VVA", "codelist " + cl.name() + " created: " + this.entries.size());

			CodelistSync.Dao.updateCodelistSynchronizationDate(this.context, this.cl, this.synchronizationDate);

			return null;
		}
	}

	public static class CodelistSynchronizationData {

		/**
		 * Optional; null when built with the two-argument constructor, and synchronize does not
		 * read it.
		 */
		private final File codelistFile;
		private final List<?> codelistData;
		private final Date synchronizationDate;

		public CodelistSynchronizationData(List<?> codelistData, Date synchronizationDate) {

			this(codelistData, synchronizationDate, null);
		}

		public CodelistSynchronizationData(List<?> codelistData, Date synchronizationDate, File codelistFile) {

			this.codelistData = codelistData;
			this.synchronizationDate = synchronizationDate;
			this.codelistFile = codelistFile;
		}

		public List<?> getCodelistData() {

			return this.codelistData;
		}

		public File getCodelistFile() {

			return this.codelistFile;
		}

		public Date getSynchronizationDate() {

			return this.synchronizationDate;
		}
	}
}
