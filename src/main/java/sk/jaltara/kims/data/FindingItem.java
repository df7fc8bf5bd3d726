/*
 * Stores one media attachment of a finding in the finding_items table: an item type given by the
 * image, video or audio constants, a file path, and a foreign link to the owning Finding. It is
 * Parcelable as well, but carries only id, type and path, in that order.
 */
package sk.jaltara.kims.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * datovy zaznam k pozorovaniu
 * napomocna trieda pre pozorovanie
 */
@DatabaseTable(tableName = "finding_items")
public class FindingItem implements Parcelable {

    /** typy poloziek */
    public static final int ITEM_TYPE_IMAGE = 1; // typ fotky
    public static final int ITEM_TYPE_VIDEO = 2; // typ videa
    public static final int ITEM_TYPE_AUDIO = 3; // typ audia

    public FindingItem() {

    }

    /**
     * Reads id, type and path in the order writeToParcel writes them; the finding link is not
     * parceled, so it is null on a rebuilt item.
     */
    public FindingItem(Parcel in) {
        this.id = in.readInt();
        this.itemType = in.readInt();
        this.pathTo = in.readString();
    }

    /** surogovany kluc */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    /** typ polozky */
    @DatabaseField(columnName = "item_type", canBeNull = false)
    private int itemType;

    /** cesta k suboru */
    @DatabaseField(columnName = "path_to", canBeNull = false)
    private String pathTo;

    /**
     * The column definition declares a reference to findings(id) with on delete cascade, and
     * foreignAutoRefresh has ORMLite load the referenced Finding whenever an item is read.
     */
    @DatabaseField(columnDefinition = "integer references findings(id) on delete cascade", foreign = true, foreignAutoRefresh = true)
    private Finding finding;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.itemType);
        dest.writeString(this.pathTo);
    }

    public Finding getFinding() {
        return finding;
    }

    public int getId() {
        return id;
    }

    public int getItemType() {
        return itemType;
    }

    public String getPathTo() {
        return pathTo;
    }

    public void setFinding(Finding finding) {
        this.finding = finding;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setPathTo(String pathTo) {
        this.pathTo = pathTo;
    }

    /**
     * CREATOR lets Android rebuild single items and item arrays from a parcel through the Parcel
     * constructor.
     */
    public static final Creator<FindingItem> CREATOR = new Creator<FindingItem>() {
        @Override
        public FindingItem createFromParcel(Parcel in) {
            return new FindingItem(in);
        }

        @Override
        public FindingItem[] newArray(int size) {
            return new FindingItem[size];
        }
    };
}
