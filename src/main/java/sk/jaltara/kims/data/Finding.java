/*
 * Defines an observation record that ORMLite stores in the findings table, with coordinates,
 * dates, user data, optional taxon, characteristic and habitat ids, and a processed flag. The same
 * object moves between Android components as a Parcelable, where null Integer fields travel as -1
 * and missing dates as 0. It is turned into the server payload by toJSONObject. The nested Dao
 * deletes findings inside one transaction and builds queries over a user's findings, and the
 * nested Validation checks the coordinates against fixed bounds. Media rows belong to FindingItem
 * and reach a finding through its foreign collection.
 */
package sk.jaltara.kims.data;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvabex.android.CoreUtility;
import sk.dorvabex.android.net.JsonToConvertable;
import sk.jaltara.kims.common.ApplicationConstants;
import sk.jaltara.kims.data.user.User;

import timber.log.Timber;

/**
 * trieda zaznamu pozorovania
 */
@DatabaseTable(tableName = "findings")
public class Finding implements Parcelable, JsonToConvertable, Uploadable, IUserSpecific {

    /** surogovany kluc */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    /** typ zaznamu - zoo/flora */
    @DatabaseField(columnName = "finding_type", canBeNull = false)
    private int findingType;

    /** nazov zaznamu */
    @DatabaseField(columnName = "title", canBeNull = false)
    private String title;

    /** popis zaznamu */
    @DatabaseField(columnName = "desc", canBeNull = true)
    private String description;

    /** pocet jedincov */
    @DatabaseField(columnName = "count", canBeNull = true)
    private Integer count;

    /** zemepisna sirka */
    @DatabaseField(columnName = "lat", canBeNull = false)
    private double latitude;

    /** geograficka dlzka */
    @DatabaseField(columnName = "lon", canBeNull = false)
    private double longitude;

    /** datum a cas mapovania zaznamu */
    @DatabaseField(columnName = "date", canBeNull = false)
    private Date date;

    /** kedy naposledy doslo k uprave zaznamu */
    @DatabaseField(columnName = "date_modified", canBeNull = true, dataType = DataType.DATE)
    private Date dateModified;

    /** meno uzivatela */
    @DatabaseField(columnName = "user_name", canBeNull = false)
    private String userName;

    /** id uzivatela */
    @DatabaseField(columnName = "user_id", index = true, canBeNull = false)
    private int userId;

    /** id taxonu zo zoznamu */
    @DatabaseField(columnName = "taxon_id", canBeNull = true)
    private Integer taxonId;

    /** charakteristika taxonu */
    @DatabaseField(columnName = "taxon_char_id", canBeNull = true)
    private Integer taxonCharacteristicId;

    /** charakteristika miestneho vyskytu */
    @DatabaseField(columnName = "local_char_id", canBeNull = true)
    private Integer localCharacteristicId;

    /** id druhu biotopu */
    @DatabaseField(columnName = "habitat_id", canBeNull = true)
    private Integer habitatId;

    /** items */
    @ForeignCollectionField
    private ForeignCollection<FindingItem> findingItems;

    /** priznak ci je/nie je vratane podkladov odoslane */
    @DatabaseField(columnName = "is_processed", canBeNull = false, dataType = DataType.BOOLEAN)
    private boolean isProcessed;

    /** kedy doslo k odoslaniu podkladov */
    @DatabaseField(columnName = "date_processed", canBeNull = true)
    private Date dateProcessed;

    /** konstruktor */
    public Finding() {

    }

    /**
     * Rebuilds a finding from a parcel made by writeToParcel; every read must follow the exact
     * order and type of the writes there, or later fields pick up the wrong values. Items are not
     * part of the parcel, so findingItems stays unset on a finding built here.
     */
    public Finding(Parcel parcel) {
        this.id = parcel.readInt();

        this.findingType = parcel.readInt();

        this.title = parcel.readString();

        this.description = parcel.readString();

        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();

        this.date = new Date(parcel.readLong());

        // A 0 timestamp marks a missing dateModified, so a time exactly at the epoch also reads
        // back as null.
        long dateModifiedTime = parcel.readLong();
        if (dateModifiedTime != 0) {
            this.dateModified = new Date(dateModifiedTime);
        }

        this.userName = parcel.readString();
        this.userId = parcel.readInt();

        // pre null objekty sa este nastavuje vyplnu -1
        int value = parcel.readInt();
        // Because -1 is the null marker, an id that really equals -1 comes back as null. The five
        // values are read as taxonId, count, taxonCharacteristicId, localCharacteristicId,
        // habitatId, the same order writeToParcel uses.
        this.taxonId = value == -1 ? null : value;

        value = parcel.readInt();
        this.count = value == -1 ? null : value;

        value = parcel.readInt();
        this.taxonCharacteristicId = value == -1 ? null : value;

        value = parcel.readInt();
        this.localCharacteristicId = value == -1 ? null : value;

        value = parcel.readInt();
        this.habitatId = value == -1 ? null : value;

        // The flag travels as an int and only 1 means processed.
        this.isProcessed = parcel.readInt() == 1;

        // Same rule as dateModified: 0 means the finding has no processing date.
        long dateProcessedTime = parcel.readLong();
        if (dateProcessedTime != 0) {
            this.dateProcessed = new Date(dateProcessedTime);
        }
    }

    public Integer getCount() {
        return count;
    }

    public Date getDate() {
        return date;
    }

    public Date getDateModified() {
        return dateModified;
    }

    public Date getDateProcessed() {
        return dateProcessed;
    }

    public String getDescription() {
        return description;
    }

    public int getFindingType() {
        return findingType;
    }

    public Integer getHabitatId() {
        return habitatId;
    }

    public int getId() {
        return id;
    }

    /**
     * prevedie natiahnute items z relacie do ArrayListu
     */
    public ArrayList<FindingItem> getItems() {
        // Copies whatever the foreign collection yields into a new list that callers can index and
        // keep. findingItems must have been set first, by ORMLite when the row is loaded or
        // through setItems; a finding rebuilt from a parcel has none, and iterating null throws
        // NullPointerException.
        ArrayList<FindingItem> items = new ArrayList<>();
        for (FindingItem item : findingItems) {
            items.add(item);
        }
        return items;
    }

    public double getLatitude() {
        return latitude;
    }

    public Integer getLocalCharacteristicId() {
        return localCharacteristicId;
    }

    public double getLongitude() {
        return longitude;
    }

    public Integer getTaxonCharacteristicId() {
        return taxonCharacteristicId;
    }

    public Integer getTaxonId() {
        return taxonId;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isProcessed() {
        return isProcessed;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    @Override
    public void setDateProcessed(Date dateProcessed) {
        this.dateProcessed = dateProcessed;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFindingType(int findingType) {
        this.findingType = findingType;
    }

    public void setHabitatId(Integer habitatId) {
        this.habitatId = habitatId;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * nastavi items do foreign relacie
     */
    public void setItems(ForeignCollection<FindingItem> items) {
        this.findingItems = items;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLocalCharacteristicId(Integer localCharacteristicId) {
        this.localCharacteristicId = localCharacteristicId;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void setProcessed(boolean processed) {
        isProcessed = processed;
    }

    public void setTaxonCharacteristicId(Integer taxonCharacteristicId) {
        this.taxonCharacteristicId = taxonCharacteristicId;
    }

    public void setTaxonId(Integer taxonId) {
        this.taxonId = taxonId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Builds the upload payload under the server's field names. Android's JSONObject.put drops
        // the key when the value is null, so a null description, TaxonID or HabitatID is simply
        // absent, while count and taxon characteristic are checked and unboxed explicitly.
        JSONObject json = new JSONObject();

        json.put("FirstOccurenceDescription", getDescription());

        // put with a double throws JSONException for NaN or infinite values, and that exception
        // reaches the caller.
        json.put("Latitude", getLatitude());
        json.put("Longitude", getLongitude());

        // The mapping date is formatted by CoreUtility; date is a non-null column, so it is
        // expected to be set.
        json.put("MappingDate", CoreUtility.formatDateForServerISO8601(getDate()));

        json.put("TaxonID", getTaxonId());

        Integer count = getCount();
        if (count != null) {
            json.put("OccurenceNumber", count.intValue());
        }

        Integer taxonCharacterization = getTaxonCharacteristicId();
        if (taxonCharacterization != null) {
            json.put("ZoologicalOccurenceCharacteristicID", taxonCharacterization.intValue());
        }

        // The record type depends on which id is present. With a taxon id, findingType 0 gives
        // "zoologia", 1 gives "botanika" and any other value keeps the empty string; without one,
        // a habitat id gives "biotop". Example: taxonId 12 with findingType 1 gives "botanika";
        // taxonId null with habitatId 4 gives "biotop"; both null give "".
        String occurenceRecordType = "";
        if (getTaxonId() != null) {
            int findingType = getFindingType();
            switch (findingType) {
                case ApplicationConstants.FindingType.TAXON:
                    occurenceRecordType = "zoologia";
                    break;

                case ApplicationConstants.FindingType.BOTANICALTAXON:
                    occurenceRecordType = "botanika";
                    break;
            }
        } else if (getHabitatId() != null) {
            occurenceRecordType = "biotop";
        }

        json.put("OccurenceRecordType", occurenceRecordType);

        json.put("HabitatID", getHabitatId());

        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Finding(Parcel) constructor field for field.
        dest.writeInt(this.id);

        dest.writeInt(this.findingType);

        dest.writeString(this.title);

        dest.writeString(this.description);

        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);

        // date is written without a null check, so it must be set before the finding is parceled.
        dest.writeLong(this.date.getTime());

        // 0 stands for a missing date and is turned back into null when read.
        if (this.dateModified != null) {
            dest.writeLong(this.dateModified.getTime());
        } else {
            dest.writeLong(0);
        }

        dest.writeString(this.userName);
        dest.writeInt(this.userId);

        // pre null objekty sa nastavuje vyplna na hodnotu -1
        dest.writeInt(this.taxonId != null ? this.taxonId.intValue() : -1);
        dest.writeInt(this.count != null ? this.count.intValue() : -1);
        dest.writeInt(this.taxonCharacteristicId != null ? this.taxonCharacteristicId.intValue() : -1);
        dest.writeInt(this.localCharacteristicId != null ? this.localCharacteristicId.intValue() : -1);
        dest.writeInt(this.habitatId != null ? this.habitatId.intValue() : -1);

        // Booleans go as 1 or 0 and dateProcessed as its time or 0, mirroring the last two reads
        // of the constructor.
        dest.writeInt(this.isProcessed ? 1 : 0);
        dest.writeLong(this.dateProcessed != null ? this.dateProcessed.getTime() : 0);
    }

    /**
     * staticke pristupy k jednotlivym poliam pozorovacieho zaznamu
     */
    public static double latitudeOf(Finding finding) {
        // These static accessors read the fields directly; Validation uses them for the
        // coordinates it checks and the title and description it logs.
        return finding.latitude;
    }

    public static double longitudeOf(Finding finding) {
        return finding.longitude;
    }

    public static String titleOf(Finding finding) {
        return finding.title;
    }

    public static String descriptionOf(Finding finding) {
        return finding.description;
    }

    /**
     * pomocna staticka trieda
     * zodpovedna za data access nad metodou ormlite
     */
    public static class Dao {

        /**
         * Single shared instance; the private constructor keeps other code from creating more.
         */
        public static Dao Instance = new Dao();

        private Dao() {
        }

        /**
         * odstrani zadane zaznamy v jednej transakcii
         *
         * @param activity aktivita
         */
        public void deleteAllCascade(Activity activity,
                                     final Collection<Finding> findings) {
            // The database is reached through the application object, so the activity's
            // application must be a KimsDatabaseApplication or the cast throws ClassCastException.
            KimsDatabaseApplication app = (KimsDatabaseApplication) activity.getApplication();
            final KimsDatabase db = app.getDatabase();
            try {
                // The whole delete runs in one ORMLite transaction, so on a SQLException none of
                // the given findings is removed. The error is logged and rethrown, so the caller
                // can tell that the delete failed.
                TransactionManager.callInTransaction(db.getConnectionSource(),
                        new Callable<Void>() {
                            @Override
                            public Void call() throws SQLException {
                                db.getFindingsDao().delete(findings);
                                return null;
                            }
                        }
                );
            } catch (SQLException e) {
                Timber.e("deleteAll: %s", e.getMessage());
                throw new RuntimeException(e);
            }
        }

        /**
         * nacita vsetky pozorovania uzivatela
         */
        public List<Finding> readAllForUser(KimsDatabase database, User user) throws SQLException {
            // The QueryBuilder from queryBuilder() gets user_id equal to the user's id on its
            // Where, is turned into a PreparedQuery by prepare(), and that statement is run
            // through query on the same dao.
            QueryBuilder<Finding, Integer> qb = database.getFindingsDao().queryBuilder();
            Where<Finding, Integer> wh = qb.where();
            wh.eq("user_id", user.id);

            PreparedQuery<Finding> mStmt = qb.prepare();

            return database.getFindingsDao().query(mStmt);
        }

        /**
         * nacita vsetky nespracovane pozorovania uzivatela
         */
        public List<Finding> readAllUnprocessedForUser(KimsDatabase database, User user) throws SQLException {
            QueryBuilder<Finding, Integer> qb = database.getFindingsDao().queryBuilder();
            Where<Finding, Integer> wh = qb.where();
            // Same flow as readAllForUser, but is_processed equal to false and user_id equal to
            // the user id, chained through and().
            wh.eq("is_processed", false)
                    .and()
                    .eq("user_id", user.id);

            PreparedQuery<Finding> mStmt = qb.prepare();

            return database.getFindingsDao().query(mStmt);
        }

    }

    /**
     * pomocna staticka trieda
     * zodpovedna za vnutornu validaciu polozky
     */
    public static class Validation {

        /* hranice poli */
        private static final Double bkLatitudeMinimal = new Double(47.716667);
        /**
         * Both ends of each range are accepted, because isValid rejects only values strictly below
         * a minimum or strictly above a maximum.
         */
        private static final Double bkLatitudeMaximal = new Double(49.633333);
        private static final Double bkLongitudeMinimal = new Double(16.816667);
        private static final Double bkLongitudeMaximal = new Double(22.583333);

        public static Validation Instance = new Validation();

        private Validation() {
        }

        /**
         * provede validaciu poli zo zaznamu
         *
         * @return true pokial objekt spelnuje podmienky
         * false pokial nie je
         */
        public boolean isValid(Finding finding) {
            // Every check runs even after one fails, so each broken bound gets its own warning,
            // and the result is false if any check failed. Example: latitude 50.0 and longitude
            // 15.0 trip the latitude maximum and the longitude minimum, giving two warnings and
            // false.
            boolean valid = true;

            // A null finding is rejected before any field is read.
            if (finding == null) {
                Timber.e("nic nedoslo");
                return false;
            }

            if (Finding.latitudeOf(finding) < bkLatitudeMinimal) {
                Timber.w("%s/%s; latitude=%f je mensa jak latmin=%f", Finding.titleOf(finding), Finding.descriptionOf(finding), Finding.latitudeOf(finding), bkLatitudeMinimal);
                valid = false;
            }

            if (Finding.latitudeOf(finding) > bkLatitudeMaximal) {
                Timber.w("%s/%s; latitude=%f je vacsa jak latmax=%f", Finding.titleOf(finding), Finding.descriptionOf(finding), Finding.latitudeOf(finding), bkLatitudeMaximal);
                valid = false;
            }

            if (Finding.longitudeOf(finding) < bkLongitudeMinimal) {
                Timber.w("%s/%s; longitude=%f je mensa jak lonmin=%f", Finding.titleOf(finding), Finding.descriptionOf(finding), Finding.longitudeOf(finding), bkLongitudeMinimal);
                valid = false;
            }

            if (Finding.longitudeOf(finding) > bkLongitudeMaximal) {
                Timber.w("%s/%s; longitude=%f je vacsa jak lonmax=%f", Finding.titleOf(finding), Finding.descriptionOf(finding), Finding.longitudeOf(finding), bkLongitudeMaximal);
                valid = false;
            }

            return valid;
        }

    }

    /**
     * Android uses CREATOR to rebuild findings and arrays of findings from a parcel; single
     * findings go through the Finding(Parcel) constructor.
     */
    public static final Parcelable.Creator<Finding> CREATOR = new Parcelable.Creator<Finding>() {
        @Override
        public Finding createFromParcel(Parcel source) {
            return new Finding(source);
        }

        @Override
        public Finding[] newArray(int size) {
            return new Finding[size];
        }
    };

}
