/*
 * Checks that Finding, FindingItem, Tml, Monitoring and Layer come back unchanged after being
 * written to a Parcel and read through their CREATOR. assertParcels compares fields by reflection.
 * A field added to one of these classes but left out of its parcel code therefore fails the test
 * unless its name is passed as not parceled. Each entity is checked once with few or no fields set
 * and again with more filled in, so both null and set values must survive.
 */
package sk.jaltara.kims.data;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Entities handed between screens come back equal through their parcels, nulls included. */
@RunWith(RobolectricTestRunner.class)
public class ParcelsTest {

    /**
     * The parcel is rewound to position 0 before reading, since reading starts at the current
     * position, which after writing is the end; recycle in finally releases the parcel even when
     * reading throws.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** Sends the value through its parcel and compares every instance field but the ones named. */
    private static <T extends Parcelable> void assertParcels(T value, Parcelable.Creator<T> creator, String... notParceled)
            throws IllegalAccessException {
        T copy = roundTrip(value, creator);
        // getDeclaredFields lists only the fields of the entity's own class, not those of a
        // superclass, and static fields such as CREATOR are skipped.
        for (Field field : value.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Arrays.asList(notParceled).contains(field.getName())) {
                field.setAccessible(true);
                // The message names the class and the field, so a failure shows which one was
                // lost; assertEquals uses equals, so Date and String fields compare by value.
                assertEquals(value.getClass().getSimpleName() + "." + field.getName(), field.get(value), field.get(copy));
            }
        }
    }

    @Test
    public void entitiesComeBackEqualThroughTheirParcels() throws Exception {
        Finding finding = new Finding();
        finding.setId(5);
        finding.setFindingType(1);
        finding.setTitle("vydra riečna");
        finding.setLatitude(48.7);
        finding.setLongitude(19.1);
        finding.setDate(new Date(1_700_000_000_000L));
        finding.setUserName("jano");
        finding.setUserId(7);
        // In this first pass description, count, the further ids and the extra dates are still
        // unset, so their empty values must round-trip too; findingItems is left out of the
        // comparison.
        assertParcels(finding, Finding.CREATOR, "findingItems");
        // The second pass fills the remaining fields of the same object and checks it again.
        finding.setDescription("pri potoku");
        finding.setCount(3);
        finding.setTaxonId(11);
        finding.setTaxonCharacteristicId(2);
        finding.setLocalCharacteristicId(4);
        finding.setHabitatId(9);
        finding.setDateModified(new Date(1_700_000_100_000L));
        finding.setDateProcessed(new Date(1_700_000_200_000L));
        finding.setProcessed(true);
        assertParcels(finding, Finding.CREATOR, "findingItems");

        FindingItem item = new FindingItem();
        item.setId(2);
        item.setItemType(FindingItem.ITEM_TYPE_AUDIO);
        item.setPathTo("/sdcard/KIMSPublic/a.3gp");
        // The FindingItem's back reference to its finding is left out of the comparison.
        assertParcels(item, FindingItem.CREATOR, "finding");

        Tml tml = new Tml();
        tml.setId(2);
        tml.setName("TML-LUK-01");
        // userId is excluded for Tml; the first pass has only id and name set.
        assertParcels(tml, Tml.CREATOR, "userId");
        tml.setTitle("Kosné lúky");
        tml.setHabitatId(1);
        tml.setTaxonId(103);
        tml.setMethodologyUrl("http://127.0.0.1/files/methodology");
        tml.setLatitude(48.601);
        tml.setLongitude(17.09);
        assertParcels(tml, Tml.CREATOR, "userId");

        Monitoring monitoring = new Monitoring();
        // A fresh Monitoring, with every field at its default, covers the empty case before one
        // built from the Tml.
        assertParcels(monitoring, Monitoring.CREATOR);
        // createInstance builds the monitoring from the Tml and user id 7, so this second pass
        // compares filled fields.
        monitoring = Monitoring.createInstance(tml, 7);
        monitoring.setId(3);
        monitoring.setProcessed(true);
        monitoring.setDateProcessed(new Date(1_700_000_300_000L));
        assertParcels(monitoring, Monitoring.CREATOR);

        Layer layer = new Layer();
        // Layer is likewise checked empty first and then with every setter shown here applied.
        assertParcels(layer, Layer.CREATOR);
        layer.setName("Základná mapa");
        layer.setType("basemap");
        layer.setUrl("http://127.0.0.1/maps");
        layer.setVisibleDefault(true);
        layer.setOpacity(0.6);
        layer.setActiveLayerIds("0,1");
        assertParcels(layer, Layer.CREATOR);
    }
}
