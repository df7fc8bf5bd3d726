/*
 * Holds one monitoring record tied to a locality (tml) and a user. It is stored in the
 * "monitorings" table through ORMLite annotations, passed between Android components as a
 * Parcelable and sent to a server as JSON. Records are built with createInstance from a Tml and
 * then saved. They are marked processed through the overridden setters and queried or bulk-deleted
 * through the nested Dao singleton. The Parcel constructor and writeToParcel must keep the same
 * field order, and the JSON form carries only the locality, the owner, the date and the locality
 * name.
 */
package sk.jaltara.kims.data;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvabex.android.CoreUtility;
import sk.dorvabex.android.net.JsonToConvertable;
import sk.jaltara.kims.data.user.User;

import timber.log.Timber;

@DatabaseTable(tableName = "monitorings")
public class Monitoring  implements JsonToConvertable, Uploadable, IUserSpecific, Parcelable  {

    // -------------------------------------------------------------------------------------------------
    // fields

    @DatabaseField(canBeNull = false, columnName = "tml_id")
    private int tmlId;

    /**
     * Creation time of the record; createInstance sets it to the current moment and toJSONObject
     * sends it as MonitoringDate.
     */
    @DatabaseField(canBeNull = false, columnName = "date", dataType = DataType.DATE)
    private Date date;

    /**
     * Assigned by the database on insert because generatedId is set, so an instance built by
     * createInstance keeps 0 until it is stored.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    /**
     * False for new records; readAllUnprocessedForUser passes Boolean.FALSE for this column when
     * building its query.
     */
    @DatabaseField(canBeNull = false, columnName = "is_processed", dataType = DataType.BOOLEAN)
    private boolean isProcessed;

    /**
     * Copied from the Tml at creation and may be null; the Parcel form writes null as -1 for both
     * coordinates.
     */
    @DatabaseField(columnName = "latitude", canBeNull = true)
    private Double latitude;

    @DatabaseField(columnName = "longitude", canBeNull = true)
    private Double longitude;

    @DatabaseField(columnName = "tml_name")
    private String tmlName;

    /**
     * Null until setDateProcessed is called, since nothing else in this class assigns it; the
     * Parcel form writes null as 0.
     */
    @DatabaseField(columnName = "date_processed", canBeNull = true)
    private Date dateProcessed;

    /**
     * Owner of the record, sent as OwnerId and passed with the "user_id" column by both Dao
     * queries.
     */
    @DatabaseField(columnName = "user_id", canBeNull = false)
    private int userId;

    // -------------------------------------------------------------------------------------------------
    // constructors

    // -------------------------------------------------------------------------------------------------
    public Monitoring() {
    }

    // -------------------------------------------------------------------------------------------------
    public Monitoring(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; changing one side without
        // the other shifts every following value. A date of 0 and a coordinate of -1 are read back
        // as null.
        this.id = in.readInt();
        this.tmlId = in.readInt();
        this.tmlName = in.readString();
        long dateInt = in.readLong();
        this.date = dateInt == 0 ? null : new Date(dateInt);
        long datePorcessedInt = in.readLong();
        this.dateProcessed = datePorcessedInt == 0 ? null : new Date(datePorcessedInt);
        this.isProcessed = in.readByte() == 1;
        double latDouble = in.readDouble();
        this.latitude = latDouble == -1 ? null : latDouble;
        double lngDouble = in.readDouble();
        this.longitude = lngDouble == -1 ? null : lngDouble;
        this.userId = in.readInt();
    }

    /**
     * Builds an unsaved record for the given locality and user: the date is now and processed is
     * false. Coordinates and name are copied from the Tml at this moment, so later changes to the
     * Tml do not reach the record.
     */
    public static Monitoring createInstance(Tml tml, int userId)
    {
        Monitoring ret = new Monitoring();
        ret.setDate(new Date());
        ret.setLatitude(tml.getLatitude());
        ret.setLongitude(tml.getLongitude());
        ret.setProcessed(false);
        ret.setTmlId(tml.getId());
        ret.setTmlName(tml.getName());
        ret.setUserId(userId);
        return ret;
    }
    // -------------------------------------------------------------------------------------------------
    // properties


    @Override
    public int describeContents() {
        // No file descriptors are written to the Parcel, so no content flags are reported.
        return 0;
    }

    public Date getDate() {
        return date;
    }

    public Date getDateProcessed() {
        return dateProcessed;
    }

    public int getId() {
        return id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public int getTmlId() {
        return tmlId;
    }

    public String getTmlName() {
        return tmlName;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    public boolean isProcessed() {
        return isProcessed;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * setProcessed does not touch dateProcessed, so the two values are set independently.
     */
    @Override
    public void setDateProcessed(Date dateProcessed) {
        this.dateProcessed = dateProcessed;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void setProcessed(boolean processed) {
        isProcessed = processed;
    }

    public void setTmlId(int tmlId) {
        this.tmlId = tmlId;
    }

    public void setTmlName(String tmlName) {
        this.tmlName = tmlName;
    }

    @Override
    public void setUserId(int userId) {
        this.userId = userId;
    }

    // -------------------------------------------------------------------------------------------------
    // JsonToConvertable override
    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Only the locality id, owner, date and locality name are sent; the local id, coordinates
        // and processed state stay on the device. The date text comes from
        // CoreUtility.formatDateForServer.
        JSONObject res = new JSONObject();
        res.put("TmlId", this.getTmlId());
        res.put("OwnerId", this.getUserId());
        res.put("MonitoringDate", CoreUtility.formatDateForServer(this.getDate()));
        res.put("LocalityName", this.getTmlName());
        return res;
    }

    // -------------------------------------------------------------------------------------------------
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire order the Parcel constructor reads back. Example: a record with
        // no dateProcessed and a null latitude writes 0 for that date and -1 for latitude, and
        // both come back as null.
        dest.writeInt(id);
        dest.writeInt(tmlId);
        dest.writeString(tmlName);
        dest.writeLong(date == null ? 0 : date.getTime());
        dest.writeLong(dateProcessed == null ? 0 : dateProcessed.getTime());
        dest.writeByte((byte) (isProcessed ? 1 : 0));
        dest.writeDouble(latitude== null ? -1 : latitude);
        dest.writeDouble(longitude== null ? -1 : longitude);
        dest.writeInt(userId);
    }

    // -------------------------------------------------------------------------------------------------
    public static final Creator<Monitoring> CREATOR = new Creator<Monitoring>() {
        // Required by Parcelable so Android can rebuild single Monitoring objects and arrays of
        // them from a Parcel.
        @Override
        public Monitoring createFromParcel(Parcel in) {
            return new Monitoring(in);
        }

        @Override
        public Monitoring[] newArray(int size) {
            return new Monitoring[size];
        }
    };



    // -------------------------------------------------------------------------------------------------
    // static utility methods

    // -------------------------------------------------------------------------------------------------
    public static ArrayList<Monitoring> fromParcelableArray(Parcelable[] src) {
        // Keeps only elements that are Monitoring instances and skips nulls and other types, so
        // the result can be shorter than src. A null src throws NullPointerException at
        // src.length.
        ArrayList<Monitoring> res = new ArrayList<>();
        for (int i=0; i<src.length; i++) {
            Parcelable p = src[i];
            if (p instanceof  Monitoring) {
                res.add((Monitoring)p);
            }
        }
        return res;
    }

    // -------------------------------------------------------------------------------------------------
    public static class Dao {
        /**
         * Shared stateless instance; the private constructor makes this the only one.
         */
        public static Dao Instance = new Dao();

        private Dao() {
        }

        // -------------------------------------------------------------------------------------------------
        public List<Monitoring> readAllForUser(KimsDatabase db, User user) throws SQLException {
            // Builds a query on the monitoring DAO from the given database, passing user.id with
            // the "user_id" column name, and returns the mapped rows directly.
            QueryBuilder qb = db.getMonitoringDao().queryBuilder();
            Where where = qb.where();
            where.eq("user_id", user.id);
            PreparedQuery prepped = qb.prepare();
            return db.getMonitoringDao().query(prepped);
        }

        // -------------------------------------------------------------------------------------------------
        public List<Monitoring> readAllUnprocessedForUser(KimsDatabase db, User user) throws SQLException {
            // Like readAllForUser, but it also passes Boolean.FALSE for the "is_processed" column
            // before the user condition.
            QueryBuilder qb = db.getMonitoringDao().queryBuilder();
            Where where = qb.where();
            where.eq("is_processed", Boolean.FALSE);
            where.and();
            where.eq("user_id", user.id);
            PreparedQuery prepped = qb.prepare();
            return db.getMonitoringDao().query(prepped);
        }

        // -------------------------------------------------------------------------------------------------
        public void deleteAll(Activity activity, Collection<Monitoring> monitorings) {
            // The database is reached through the Activity's application, which must be a
            // KimsDatabaseApplication or the cast throws ClassCastException. An SQLException is
            // logged and rethrown, so the caller can tell that the rows were not removed.
            KimsDatabase db = ((KimsDatabaseApplication)activity.getApplication()).getDatabase();
            try {
                db.getMonitoringDao().delete(monitorings);
            } catch (SQLException e) {
                Timber.e("deleteAll: %s", e.getMessage());
                throw new RuntimeException(e);
            }
        }
    }
}
