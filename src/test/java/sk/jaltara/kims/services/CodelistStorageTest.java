/*
 * Exercises the codelist storage step: each codelist processor in CodelistSynchronization is fed
 * entries parsed by the converter CodelistTaskSource registers for that codelist. The database is
 * then inspected to see how rows are inserted, replaced or updated in place. Two further tests run
 * a whole synchronisation and the file import worker, showing that a failing codelist or file ends
 * the run and what stays stored. setUp signs a user in and supplies a plain activity as the
 * context; reply wraps entry arrays in the server's envelope for both the in-memory parsing and
 * the files written for import.
 */
package sk.jaltara.kims.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.dorvabex.android.net.GenericServerResponse;
import sk.dorvabex.android.net.StreamResultConverter;
import sk.jaltara.kims.TestDevice;
import sk.jaltara.kims.common.ApplicationConstants.ApplicationCodelist;
import sk.jaltara.kims.data.Characteristic;
import sk.jaltara.kims.data.KimsDatabase;
import sk.jaltara.kims.data.KimsDatabaseApplication;
import sk.jaltara.kims.data.Layer;
import sk.jaltara.kims.data.Tml;
import sk.jaltara.kims.services.CodelistSynchronization.CodelistSynchronizationData;
import sk.jaltara.kims.tasks.CodelistTaskSource;

/** How each codelist processor stores entries, and how a failing codelist or file ends a run. */
@RunWith(RobolectricTestRunner.class)
public class CodelistStorageTest {

    private Activity activity;
    private KimsDatabase db;

    @Before
    public void setUp() {
        // A signed-in user is set up before each test; the file import runs in the context built
        // here.
        TestDevice.signIn(TestDevice.prepare(), "ivan", "heslo4");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = ((KimsDatabaseApplication) activity.getApplication()).getDatabase();
    }

    private static String reply(String entries) {
        // TotalCount is always 1 whatever the number of entries.
        return "{\"IsOk\":true,\"StatusMessage\":\"OK\",\"Result\":" + entries + ",\"TotalCount\":1}";
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> entries(ApplicationCodelist codelist, String json) throws Exception {
        // The registry maps each codelist to a raw converter, so the unchecked cast fixes the
        // element type to what the caller expects.
        StreamResultConverter<List<T>> converter =
                (StreamResultConverter<List<T>>) CodelistTaskSource.getConverters().get(codelist);
        return GenericServerResponse.convert(reply(json), converter, codelist).Result;
    }

    /**
     * Two layers, a base map and an exact TML layer, used as existing rows that later lists must
     * replace.
     */
    private static final String LAYERS = "[{\"Title\":\"Mapa\",\"Type\":\"basemap\",\"Url\":\"http://m\"},"
            + "{\"Title\":\"TML\",\"Type\":\"tmlexact\",\"Url\":\"http://t\"}]";

    @Test
    public void tmlRowsCarryTheGivenUserAndAreUpdatedById() throws Exception {
        String tml = "[{\"TmlID\":1,\"TmlCode\":\"TML-1\",\"TmlTitle\":\"%s\"}]";
        // The same TmlID 1 is processed twice, first for user 7 and then for user 8; the second
        // pass overwrites title and user in the same row instead of adding one.
        new CodelistSynchronization.TmlCodeListProcessor(7).process(db.getTmlDao(), entries(ApplicationCodelist.Tml, String.format(tml, "Prvý")));
        new CodelistSynchronization.TmlCodeListProcessor(8).process(db.getTmlDao(), entries(ApplicationCodelist.Tml, String.format(tml, "Druhý")));

        List<Tml> rows = db.getTmlDao().queryForAll();
        assertEquals(1, rows.size());
        assertEquals("Druhý", rows.get(0).getTitle());
        assertEquals(8, rows.get(0).getUserId());
    }

    @Test
    public void layerRowsAreReplacedByTheIncomingList() throws Exception {
        CodelistSynchronization.LayerCodeListProcessor processor = new CodelistSynchronization.LayerCodeListProcessor();
        processor.process(db.getLayerDao(), entries(ApplicationCodelist.Layer, LAYERS));
        // The second list holds one layer, so after processing only that layer is left:
        // "tmlinexact" maps to the INEXACT type and its opacity 0.3 is kept.
        processor.process(db.getLayerDao(), entries(ApplicationCodelist.Layer,
                "[{\"Title\":\"TML\",\"Type\":\"tmlinexact\",\"Url\":\"http://t2\",\"Opacity\":0.3}]"));

        List<Layer> rows = db.getLayerDao().queryForAll();
        assertEquals(1, rows.size());
        assertEquals(Layer.LayerType.INEXACT, rows.get(0).getLayerType());
        assertEquals(0.3, rows.get(0).getOpacity(), 1e-9);
    }

    @Test
    public void characteristicGetsOneRowPerTaxonomyAndIsUpdatedInPlace() throws Exception {
        // Entry 4 lists taxonomies 1 and 2 and entry 5 lists none, so one pass stores 2 + 1 = 3
        // rows, with a null taxonomy for entry 5.
        String list = "[{\"ZoologicalOccurenceCharacteristicID\":4,\"ZoologicalOccurenceCharacteristicTitle\":\"%s\","
                + "\"ZoologicalOccurenceCharacteristicCode\":\"N\",\"Status\":\"%s\",\"TaxonomyIDList\":[1,2]},"
                + "{\"ZoologicalOccurenceCharacteristicID\":5,\"ZoologicalOccurenceCharacteristicTitle\":\"Bez skupiny\","
                + "\"ZoologicalOccurenceCharacteristicCode\":\"B\",\"Status\":\"Active\"}]";
        CodelistSynchronization.CharacteristicCodeListProcessor processor = new CodelistSynchronization.CharacteristicCodeListProcessor();
        processor.process(db.getCharacteristicDao(), entries(ApplicationCodelist.Characteristics, String.format(list, "Negatívny", "Active")));
        // The row for characteristic 4 and taxonomy 2 is kept so the second pass can be shown to
        // update that same row rather than replace it.
        Characteristic first = db.getCharacteristicDao().queryBuilder().where().eq("characteristic_id", 4).and().eq("taxonomy_id", 2).queryForFirst();
        // The second pass changes the title and sets Status to "Inactive", which makes getActive
        // false.
        processor.process(db.getCharacteristicDao(), entries(ApplicationCodelist.Characteristics, String.format(list, "Nenájdený", "Inactive")));

        assertEquals(3, db.getCharacteristicDao().countOf());
        Characteristic updated = db.getCharacteristicDao().queryForId(first.getId());
        assertEquals(Integer.valueOf(2), updated.getTaxonomyId());
        assertEquals("Nenájdený", updated.getName());
        assertFalse(updated.getActive());
        assertEquals(2, db.getCharacteristicDao().queryForEq("characteristic_id", 4).size());
        assertNull(db.getCharacteristicDao().queryForEq("characteristic_id", 5).get(0).getTaxonomyId());

        // the same characteristic without a taxonomy is a row of its own, not one of the taxonomy rows
        processor.process(db.getCharacteristicDao(), entries(ApplicationCodelist.Characteristics,
                "[{\"ZoologicalOccurenceCharacteristicID\":4,\"ZoologicalOccurenceCharacteristicTitle\":\"Bez skupiny\","
                + "\"ZoologicalOccurenceCharacteristicCode\":\"N\",\"Status\":\"Active\"}]"));
        // Characteristic 4 now has three rows, and only the two taxonomy rows carry the updated
        // name.
        assertEquals(3, db.getCharacteristicDao().queryForEq("characteristic_id", 4).size());
        assertEquals(2, db.getCharacteristicDao().queryForEq("name", "Nenájdený").size());
    }

    @Test
    public void failingCodelistIsRolledBackAndStopsTheRunWhileEarlierOnesStay() throws Exception {
        // A LinkedHashMap keeps insertion order, so the run processes Habitat, then Layer, then
        // Taxon.
        Map<ApplicationCodelist, CodelistSynchronizationData> run = new LinkedHashMap<>();
        Date date = new Date();
        run.put(ApplicationCodelist.Habitat, new CodelistSynchronizationData(
                entries(ApplicationCodelist.Habitat, "[{\"HabitatID\":1,\"HabitatName\":\"Lúky\"}]"), date));
        // The Layer entries make that codelist fail during storage, as the asserts below show.
        run.put(ApplicationCodelist.Layer, new CodelistSynchronizationData(entries(ApplicationCodelist.Layer,
                "[{\"Title\":\"Mapa\",\"Type\":\"basemap\",\"Url\":\"http://m\"},{\"Title\":\"Mapa\",\"Type\":\"default\",\"Url\":\"http://n\"}]"), date));
        run.put(ApplicationCodelist.Taxon, new CodelistSynchronizationData(
                entries(ApplicationCodelist.Taxon, "[{\"TaxonID\":7,\"TaxonNameSK\":\"Vydra\"}]"), date));
        // Two layer rows exist before the run, so a rolled-back replacement can be seen in the
        // count.
        new CodelistSynchronization.LayerCodeListProcessor().process(db.getLayerDao(), entries(ApplicationCodelist.Layer, LAYERS));

        // synchronize returns false when a codelist fails.
        assertFalse(CodelistSynchronization.synchronize(activity, run));

        // The Habitat codelist, processed before the failure, stays stored and gets the run's date
        // as its last synchronisation.
        assertEquals("Lúky", db.getHabitatDao().queryForId(1).getName());
        assertEquals(date, db.getCodelistSyncDao().queryForId(ApplicationCodelist.Habitat.getId()).getLastSynchronization());
        assertEquals(2, db.getLayerDao().countOf()); // the delete is rolled back with the inserts
        // The failed Layer codelist gets no synchronisation date, and Taxon, after it, is never
        // processed.
        assertNull(db.getCodelistSyncDao().queryForId(ApplicationCodelist.Layer.getId()).getLastSynchronization());
        assertEquals(0, db.getTaxonDao().countOf());
    }

    private File write(String name, String entries) throws Exception {
        // Names follow the pattern codelist, underscore, eight-digit date, ".txt", and the content
        // is the full server envelope.
        File file = new File(TestDevice.appFolder(), name);
        Files.write(file.toPath(), reply(entries).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void importFiles() {
        CodelistTaskSource.CodelistInitializationFromFilesTaskWorker worker = new CodelistTaskSource.CodelistInitializationFromFilesTaskWorker();
        worker.setContext(activity);
        // The worker reads the files from the app folder in the activity's context; "KIMSPublic"
        // is the argument the import is run with.
        worker.doWork("KIMSPublic");
    }

    @Test
    public void fileImportThatFailsLeavesItsFiles() throws Exception {
        File habitats = write("Habitat_20250101.txt", "[{\"HabitatID\":1,\"HabitatName\":\"Lúky\"}]");
        // A layer without a Type ends the import with no layer row stored.
        File layers = write("Layer_20250101.txt", "[{\"Title\":\"Mapa\",\"Url\":\"http://m\"}]"); // no Type: not stored

        importFiles();

        // Both files stay on disk after the failed import, including the habitat file.
        assertTrue(habitats.exists() && layers.exists());
        assertEquals(0, db.getLayerDao().countOf());
    }

    @Test
    public void fileWithBadDateInItsNameAbortsTheImport() throws Exception {
        // The date in the name is 20251340, with month 13 and day 40, which is not a valid date.
        File taxa = write("Taxon_20251340.txt", "[{\"TaxonID\":7,\"TaxonNameSK\":\"Vydra\"}]");
        File habitats = write("Habitat_20250101.txt", "[{\"HabitatID\":1,\"HabitatName\":\"Lúky\"}]");
        try {
            importFiles();
            fail("a month 13 is no date");
        } catch (RuntimeException expected) {
            // the run ends before anything is stored
        }
        // The import throws before storing anything, and both files remain on disk.
        assertTrue(taxa.exists() && habitats.exists());
        assertEquals(0, db.getTaxonDao().countOf() + db.getHabitatDao().countOf());
    }
}
