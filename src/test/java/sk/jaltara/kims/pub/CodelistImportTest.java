/*
 * Six codelist files in the server's reply shape are written into the app folder, and a layer is
 * stored beforehand. The findings list is then opened, and the test waits for the dialog that
 * reports the files. Pressing OK starts the import, and the test waits for the files to be deleted
 * before checking each table. The import must fill the taxon, habitat, taxonomy, Tml, layer and
 * characteristic tables, replace the stored layers and record the Tml codelist's synchronization
 * date. `writeReply` is shared with no other test, while `startFindings` comes from
 * `CodelistSyncTest`.
 */
package sk.jaltara.kims.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.jaltara.kims.TestDevice;
import sk.jaltara.kims.common.ApplicationConstants.ApplicationCodelist;
import sk.jaltara.kims.data.KimsDatabase;
import sk.jaltara.kims.data.KimsDatabaseApplication;
import sk.jaltara.kims.data.Layer;
import sk.jaltara.kims.data.Tml;
import sk.jaltara.kims.data.user.User;

/** Codelist files in the app's folder are offered on the findings list and imported on OK. */
@RunWith(RobolectricTestRunner.class)
public class CodelistImportTest {

    /** Writes KIMSPublic/fileName holding the server reply with the stand-in's entries of dataName. */
    static File writeReply(String fileName, String dataName) throws Exception {
        // The JSON file for dataName is read as UTF-8 and its entries array is taken; a missing
        // file or bad JSON throws and fails the test right here.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
                new File("stubs/data/" + dataName + ".json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // The entries are wrapped in the reply envelope: IsOk true, StatusMessage OK, Result
        // holding the array and TotalCount its size, so an array of eight entries gives TotalCount
        // 8.
        JsonObject reply = new JsonObject();
        reply.addProperty("IsOk", true);
        reply.addProperty("StatusMessage", "OK");
        reply.add("Result", data.get("entries"));
        reply.addProperty("TotalCount", data.getAsJsonArray("entries").size());
        File file = new File(TestDevice.appFolder(), fileName);
        Files.write(file.toPath(), reply.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void okOnFoundFilesImportsAllSixCodelistsAndDeletesTheFiles() throws Exception {
        User user = TestDevice.signIn(TestDevice.prepare(), "import.eva", "heslo3");
        // The last name ends in upper-case .TXT, so the file search has to ignore the extension's
        // case for that file to be imported and deleted too.
        File[] files = { writeReply("Taxon_20250101.txt", "TaxonList"), writeReply("Habitat_20250102.txt", "HabitatList"),
                writeReply("Taxonomy_20250103.txt", "TaxonomyList"), writeReply("Tml_20250104.txt", "TmlList"),
                writeReply("Layer_20250105.txt", "LayerList"),
                writeReply("Characteristics_20250106.TXT", "ZoologicalOccurenceCharacteristicList") };
        KimsDatabase db = ((KimsDatabaseApplication) RuntimeEnvironment.getApplication()).getDatabase();
        // This layer exists before the import; its absence afterwards shows that importing layers
        // replaces the table instead of adding to it.
        Layer old = new Layer();
        old.setName("Stará vrstva");
        old.setType("default");
        old.setUrl("http://old/MapServer");
        db.getLayerDao().create(old);

        FindingsActivity findings = CodelistSyncTest.startFindings();
        String found = findings.getString(R.string.codelists_initialization_files_found);
        // The wait matches the dialog's message text, so an earlier or unrelated dialog does not
        // end it.
        TestDevice.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && found.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the first and last files are awaited; the loop below then checks that every file is
        // gone.
        TestDevice.await(() -> !files[0].exists() && !files[5].exists());

        for (File file : files) {
            assertFalse(file.getName(), file.exists());
        }
        // The import also leaves a kims.conf file in the app folder.
        assertTrue(new File(TestDevice.appFolder(), "kims.conf").exists());
        assertEquals(8, db.getTaxonDao().countOf());
        assertEquals(4, db.getHabitatDao().countOf());
        assertEquals("trieda", db.getTaxonomyDao().queryForId(1).getTaxonomicalCategoryName());
        // Imported Tml rows are bound to the id of the user signed in above.
        for (Tml tml : db.getTmlDao().queryForAll()) {
            assertEquals(user.id, tml.getUserId());
        }
        assertEquals(2, db.getTmlDao().countOf());
        // Three layers and no old one: the rows from the layer file took the place of the layer
        // stored before the import.
        assertEquals(3, db.getLayerDao().countOf());
        assertTrue(db.getLayerDao().queryForEq("name", "Stará vrstva").isEmpty());
        assertEquals(3, db.getCharacteristicDao().queryForEq("characteristic_id", 1).size());
        // The Tml codelist's last synchronization is taken from the yyyyMMdd part of its file
        // name, parsed as midnight in the default time zone.
        assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20250104"),
                db.getCodelistSyncDao().queryForId(ApplicationCodelist.Tml.getId()).getLastSynchronization());
    }
}
