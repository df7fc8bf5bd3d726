/*
 * Tests the database-backed entities: monitorings listed and deleted per user, layers imported
 * from JSON and classified by type, codelist searches whose term contains a quote, and key-value
 * app settings. Rows are written straight through the KimsDatabase DAOs. They are then read back
 * through the task sources or the static Dao instances that callers use, so writes and reads go to
 * the same app database. Each test calls TestDevice.prepare and builds an activity to reach the
 * application and its database.
 */
package sk.jaltara.kims.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.jaltara.kims.Captured;
import sk.jaltara.kims.TestDevice;
import sk.jaltara.kims.data.user.User;
import sk.jaltara.kims.services.CodelistSynchronization;
import sk.jaltara.kims.tasks.LayersTaskSource;
import sk.jaltara.kims.tasks.MonitoringTaskSource;

/** Monitorings, layers and app settings stored in the app's database and read back by callers. */
@RunWith(RobolectricTestRunner.class)
public class StoredEntitiesTest {

    /**
     * Stores a monitoring for the Tml and user at the given time in milliseconds; create gives it
     * the id that later assertions compare.
     */
    private static Monitoring monitoring(KimsDatabase db, Tml tml, int userId, long time) throws Exception {
        Monitoring m = Monitoring.createInstance(tml, userId);
        m.setDate(new Date(time));
        db.getMonitoringDao().create(m);
        return m;
    }

    /**
     * Ids are taken in list order, so assertArrayEquals also checks the order.
     */
    private static int[] ids(List<Monitoring> monitorings) {
        return monitorings.stream().mapToInt(Monitoring::getId).toArray();
    }

    @Test
    public void monitoringsAreListedPerUserNewestFirstAndTheUnsentOnesDeleted() throws Exception {
        TestDevice.prepare();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KimsDatabase db = ((KimsDatabaseApplication) activity.getApplication()).getDatabase();
        Tml tml = new Tml();
        tml.setId(1);
        tml.setName("TML-RYS-01");
        tml.setLatitude(49.201);
        // The times put newer last and foreign in between; foreign belongs to user 8.
        Monitoring older = monitoring(db, tml, 7, 1_700_000_000_000L);
        Monitoring newer = monitoring(db, tml, 7, 1_700_000_600_000L);
        Monitoring foreign = monitoring(db, tml, 8, 1_700_000_300_000L);
        // newer is marked processed and saved, so of user 7's two monitorings only older is
        // unsent.
        newer.setProcessed(true);
        db.getMonitoringDao().update(newer);

        Captured<java.util.ArrayList<Monitoring>> listed = new Captured<>();
        // Listing user 7 gives newer before older and leaves out user 8's monitoring.
        MonitoringTaskSource.getMonitorings(activity, listed).execute(7);
        assertArrayEquals(new int[] { newer.getId(), older.getId() }, ids(listed.await()));
        Monitoring read = listed.result.get(1);
        // The listed monitoring carries the Tml's name and latitude; the Tml's longitude was never
        // set, so it reads back null.
        assertEquals("TML-RYS-01", read.getTmlName());
        assertEquals(49.201, read.getLatitude(), 0);
        assertNull(read.getLongitude());

        User user = new User();
        user.id = 7;
        // readAllForUser returns both of user 7's monitorings, processed or not.
        assertEquals(2, Monitoring.Dao.Instance.readAllForUser(db, user).size());
        List<Monitoring> unsent = Monitoring.Dao.Instance.readAllUnprocessedForUser(db, user);
        assertArrayEquals(new int[] { older.getId() }, ids(unsent));
        // deleteAll removes only the unsent one, so newer and the other user's monitoring remain.
        Monitoring.Dao.Instance.deleteAll(activity, unsent);
        assertArrayEquals(new int[] { newer.getId(), foreign.getId() }, ids(db.getMonitoringDao().queryForAll()));
    }

    @Test
    public void importedLayersAreReadAndClassified() throws Exception {
        TestDevice.prepare();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Three layers in JSON: an exact one with active layer ids, a base map visible by default,
        // and one with Type tmpinexact that is later read back as INEXACT.
        List<Layer> parsed = new Layer.CodelistResultConverter().convert(new JsonReader(new StringReader("["
                + "{\"Title\":\"Presné lokality\",\"Type\":\"TmlExact\",\"Url\":\"u1\",\"ActiveLayersID\":\"0,1\"},"
                + "{\"Title\":\"Základná mapa\",\"Type\":\"basemap\",\"Url\":\"u2\",\"DefaultVisible\":true},"
                + "{\"Title\":\"Nepresné lokality\",\"Type\":\"tmpinexact\",\"Url\":\"u3\"}]")));
        // The processor stores the parsed layers through the layer DAO, and getLayers then reads
        // them back.
        new CodelistSynchronization.LayerCodeListProcessor().process(
                ((KimsDatabaseApplication) activity.getApplication()).getDatabase().getLayerDao(), parsed);

        Captured<List<Layer>> captured = new Captured<>();
        LayersTaskSource.getLayers(activity, captured).execute();
        List<Layer> layers = captured.await();
        assertEquals(3, layers.size());
        Layer.Dao dao = Layer.Dao.Instance;
        // Of the three, findBaseMap returns the layer whose Type is basemap.
        assertEquals("Základná mapa", dao.findBaseMap(layers).getName());
        Layer[] exact = dao.findLayersOfType(layers, Layer.LayerType.EXACT);
        assertEquals(1, exact.length);
        // ActiveLayersID "0,1" is split at the comma into the ints 0 and 1.
        assertArrayEquals(new int[] { 0, 1 }, exact[0].getParsedActiveLayerIds());
        // readById reads the third layer again from the database by its id and still classifies it
        // as INEXACT.
        assertEquals(Layer.LayerType.INEXACT, dao.readById(activity, layers.get(2).getId()).getLayerType());
        // No layer has type DEFAULT, so the lookup gives an empty array rather than null.
        assertEquals(0, dao.findLayersOfType(layers, Layer.LayerType.DEFAULT).length);
    }

    @Test
    public void codelistSearchFindsNamesWithAQuote() throws Exception {
        TestDevice.prepare();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KimsDatabase db = ((KimsDatabaseApplication) activity.getApplication()).getDatabase();
        Habitat habitat = new Habitat();
        habitat.setId(3);
        // Both names contain single quotes, and each search term below starts with one, so the
        // LIKE search must still match.
        habitat.setName("Skalné steny 'Sivá brada'");
        db.getHabitatDao().create(habitat);
        Taxon taxon = new Taxon();
        taxon.setId(5);
        taxon.setName("Bergenia 'Abendglut'");
        taxon.setTaxonomyType("botanika");
        db.getTaxonDao().create(taxon);

        assertEquals(3, Habitat.Dao.Instance.readLike(activity, "'Sivá").get(0).getId());
        // The taxon search filters by taxonomy type as well as by the name pattern.
        assertEquals(5, Taxon.Dao.Instance.readByTaxonomyTypeLike(activity, "botanika", "botanical", "'Abend").get(0).getId());
    }

    @Test
    public void appSettingsKeepOneValuePerKey() {
        TestDevice.prepare();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppSettings.Dao settings = AppSettings.Dao.Instance;

        settings.writeSetting(activity, AppSettings.LAST_USERNAME, "jano");
        settings.writeSetting(activity, "map.zoom", "12");
        // Writing the same key again replaces its value, so the key holds only the last write.
        settings.writeSetting(activity, AppSettings.LAST_USERNAME, "fero");

        assertEquals("fero", settings.readSetting(activity, AppSettings.LAST_USERNAME));
        assertEquals("12", settings.findByKey(activity, "map.zoom").getValue());
        // A key never written reads as null.
        assertNull(settings.readSetting(activity, "missing"));
    }
}
