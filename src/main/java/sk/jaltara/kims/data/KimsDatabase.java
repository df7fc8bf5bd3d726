/*
 * Opens the app's SQLite database through ORMLite: on first creation it builds one table per
 * entity class and seeds the codelist sync table. After that it hands out a cached DAO per entity.
 * Every getter follows the same lazy pattern: it fills its field on first use and then returns the
 * same instance.
 */
package sk.jaltara.kims.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import sk.jaltara.kims.common.ApplicationConstants;

import timber.log.Timber;

public class KimsDatabase extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "kimspub.db";
    private static final int DATABASE_VERSION = 2;

    /**
     * Each DAO field stays null until its getter first runs. If getDao throws, the field stays
     * null, so the getter returns null and tries again on the next call.
     */
    private Dao<Finding, Integer> findingsDao = null;

    private Dao<FindingItem, Integer> findingItemsDao = null;

    private Dao<CodelistSync, Integer> codelistSyncDao = null;

    private Dao<Monitoring, Integer> monitoringDao = null;

    private Dao<Taxon, Integer> taxonDao = null;

    private Dao<Taxonomy, Integer> taxonomyDao = null;

    private Dao<Habitat, Integer> habitatDao = null;

    private Dao<Tml, Integer> tmlDao = null;

    private Dao<Layer, Integer> layerDao = null;

    private Dao<Characteristic, Integer> characteristicDao = null;


    public KimsDatabase(Context context) {
        // The version number decides whether the helper calls onCreate or onUpgrade when an
        // existing file is opened. The null argument selects the platform's default cursor
        // factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /** Turns SQLite's foreign keys on, so deleting a finding also deletes its items (on delete cascade). */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // Runs only when the database file does not exist yet. Every table is created before any
        // row is inserted.
        try {
            TableUtils.createTable(connectionSource, Finding.class);
            TableUtils.createTable(connectionSource, FindingItem.class);
            TableUtils.createTable(connectionSource, Monitoring.class);
            TableUtils.createTable(connectionSource, Taxon.class);
            TableUtils.createTable(connectionSource, Taxonomy.class);
            TableUtils.createTable(connectionSource, Habitat.class);
            TableUtils.createTable(connectionSource, Tml.class);
            TableUtils.createTable(connectionSource, Layer.class);
            TableUtils.createTable(connectionSource, Characteristic.class);
            TableUtils.createTable(connectionSource, CodelistSync.class);
            TableUtils.createTable(connectionSource, AppSettings.class);
            // Must stay after the CodelistSync table is created, because initData inserts into
            // that table; calling it earlier would fail with a missing table.
            initData();
        } catch (SQLException e) {
            Timber.e("KimsDatabase onCreate WARN: %s", e.getMessage());
            throw new RuntimeException(e);
        } catch (android.database.SQLException e) {
            Timber.e("KimsDatabase onCreate ERROR: %s", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

    /**
     * Inserts one CodelistSync row per ApplicationCodelist constant and sets only its id from the
     * constant. For example, three constants produce three rows whose other columns keep their
     * defaults. It calls getDao directly rather than the cached getter.
     */
    private void initData() throws SQLException {
        Dao<CodelistSync, Integer> dao = getDao(CodelistSync.class);
        for(ApplicationConstants.ApplicationCodelist codelist: ApplicationConstants.ApplicationCodelist.values()){
            CodelistSync item = new CodelistSync();
            item.setId(codelist.getId());
            dao.create(item);
        }
    }

    /**
     * Callers must handle a null result, which is returned whenever the DAO could not be created.
     */
    public Dao<Finding, Integer> getFindingsDao(){
        if(findingsDao == null){
            try {
                findingsDao = getDao(Finding.class);
            } catch (SQLException e) {
                Timber.e("getFindingsDao ERROR: %s", e.getMessage());
            }
        }
        return findingsDao;
    }

    public Dao<FindingItem, Integer> getFindingItemsDao(){
        if(findingItemsDao == null){
            try {
                findingItemsDao = getDao(FindingItem.class);
            } catch (SQLException e) {
                Timber.e("getFindingItemsDao ERROR: %s", e.getMessage());
            }
        }
        return findingItemsDao;
    }

    public Dao<CodelistSync, Integer> getCodelistSyncDao(){
        if(codelistSyncDao == null){
            try {
                codelistSyncDao = getDao(CodelistSync.class);
            } catch (SQLException e) {
                Timber.e("getCodelistSyncDao ERROR: %s", e.getMessage());
            }
        }
        return codelistSyncDao;
    }

    public Dao<Monitoring, Integer> getMonitoringDao(){
        if(monitoringDao == null){
            try {
                monitoringDao = getDao(Monitoring.class);
            } catch (SQLException e) {
                Timber.e("getMonitoringDao ERROR: %s", e.getMessage());
            }
        }
        return monitoringDao;
    }

    public Dao<Taxon, Integer> getTaxonDao(){
        if(taxonDao == null){
            try {
                taxonDao = getDao(Taxon.class);
            } catch (SQLException e) {
                Timber.e("getMonitoringDao ERROR: %s", e.getMessage());
            }
        }
        return taxonDao;
    }

    public Dao<Habitat, Integer> getHabitatDao(){
        if(habitatDao == null){
            try {
                habitatDao = getDao(Habitat.class);
            } catch (SQLException e) {
                Timber.e("getHabitatDao ERROR: %s", e.getMessage());
            }
        }
        return habitatDao;
    }

    public Dao<Taxonomy, Integer> getTaxonomyDao(){
        if(taxonomyDao == null){
            try {
                taxonomyDao = getDao(Taxonomy.class);
            } catch (SQLException e) {
                Timber.e("getTaxonomyDao ERROR: %s", e.getMessage());
            }
        }
        return taxonomyDao;
    }

    public Dao<Tml, Integer> getTmlDao(){
        if(tmlDao == null){
            try {
                tmlDao = getDao(Tml.class);
            } catch (SQLException e) {
                Timber.e("getTmlDao ERROR: %s", e.getMessage());
            }
        }
        return tmlDao;
    }

    public Dao<Layer, Integer> getLayerDao(){
        if(layerDao == null){
            try {
                layerDao = getDao(Layer.class);
            } catch (SQLException e) {
                Timber.e("getLayerDao ERROR: %s", e.getMessage());
            }
        }
        return layerDao;
    }

    public Dao<Characteristic, Integer> getCharacteristicDao(){
        if(characteristicDao == null){
            try {
                characteristicDao = getDao(Characteristic.class);
            } catch (SQLException e) {
                Timber.e("getCharacteristicDao ERROR: %s", e.getMessage());
            }
        }
        return characteristicDao;
    }
}
