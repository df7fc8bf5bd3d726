/*
 * The settings screen's sync button is pressed, and each test waits for the message the sync shows
 * before reading the database. The first test checks the public app's codelists. Taxon, habitat
 * and characteristic rows are stored; Tml and layer stay empty, and only downloaded codelists get
 * a sync date. A second sync must update rows rather than duplicate them and move the date
 * forward. The second test signs in with a wrong stored password, so the download is refused and
 * the tables stay empty. `startFindings` is also used by `CodelistImportTest` to reach the
 * findings list the same way.
 */
package sk.jaltara.kims.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.jaltara.kims.TestDevice;
import sk.jaltara.kims.common.ApplicationConstants.ApplicationCodelist;
import sk.jaltara.kims.data.KimsDatabase;
import sk.jaltara.kims.data.KimsDatabaseApplication;
import sk.jaltara.kims.stub.KimsBackendStub;

/** Settings' synchronize-codelists button downloads the public app's codelists from the backend. */
@RunWith(RobolectricTestRunner.class)
public class CodelistSyncTest {

    /** The signed-in user's start: the launcher opens the findings list. */
    static FindingsActivity startFindings() {
        // The launcher is set up first; its next started activity, the findings list for a
        // signed-in user, is then built from that very intent, so the launcher's extras reach it.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        return Robolectric.buildActivity(FindingsActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    private static SettingsActivity openSettings() {
        FindingsActivity findings = startFindings();
        // Settings opens from the findings list's menu; the started intent is taken from the
        // shadow and built into a live activity.
        shadowOf(findings).clickMenuItem(R.id.action_settings);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(findings).getNextStartedActivity()).setup().get();
    }

    /**
     * message is a string resource id; the sync is done only once that text is shown.
     */
    private static void syncAndAwait(SettingsActivity activity, int message) {
        Crouton.cancelAllCroutons(); // Croutons queue one at a time; a shown one stays while the clock stands
        activity.findViewById(R.id.settings_button_sync_codelists).performClick();
        TestDevice.await(() -> TestDevice.shows(activity, activity.getString(message)));
    }

    @Test
    public void syncButtonStoresPublicCodelistsAndSecondSyncUpdatesThem() throws Exception {
        // The backend is prepared before signing in, so the sign-in has a backend to answer it.
        KimsBackendStub stub = TestDevice.prepare();
        TestDevice.signIn(stub, "sync.jana", "heslo1");
        SettingsActivity activity = openSettings();
        KimsDatabase db = ((KimsDatabaseApplication) activity.getApplication()).getDatabase();

        syncAndAwait(activity, R.string.codelist_synchronization_success);

        // Eight taxa and four habitats come from the first sync.
        assertEquals(8, db.getTaxonDao().countOf());
        assertEquals("Cicavce", db.getTaxonDao().queryForId(101).getTaxonomyName());
        assertEquals(4, db.getHabitatDao().countOf());
        assertEquals(9, db.getCharacteristicDao().countOf()); // one row per id in TaxonomyIDList
        assertEquals(0, db.getTmlDao().countOf()); // Tml, Layer, Taxonomy: not for the public app
        assertEquals(0, db.getLayerDao().countOf());
        // The Taxon codelist gets a sync date, while Tml keeps null because it is not downloaded
        // for this app.
        Date first = db.getCodelistSyncDao().queryForId(ApplicationCodelist.Taxon.getId()).getLastSynchronization();
        assertNotNull(first);
        assertNull(db.getCodelistSyncDao().queryForId(ApplicationCodelist.Tml.getId()).getLastSynchronization());

        syncAndAwait(activity, R.string.codelist_synchronization_success);

        // The same counts after the second sync show that it updated existing rows rather than
        // inserting them again.
        assertEquals(8, db.getTaxonDao().countOf());
        assertEquals(9, db.getCharacteristicDao().countOf());
        // The Taxon sync date has to be later than the one from the first run.
        assertTrue(db.getCodelistSyncDao().queryForId(ApplicationCodelist.Taxon.getId())
                .getLastSynchronization().after(first));
    }

    @Test
    public void rejectedDownloadStoresNothing() throws Exception {
        KimsBackendStub stub = TestDevice.prepare();
        TestDevice.signIn(stub, "sync.jano", "heslo2");
        TestDevice.signIn(stub, "sync.jano", "zle"); // the stored password no longer matches
        SettingsActivity activity = openSettings();
        KimsDatabase db = ((KimsDatabaseApplication) activity.getApplication()).getDatabase();

        // A refused download ends with the general error message, not the success one.
        syncAndAwait(activity, R.string.general_error_occurred);

        // The sum is zero only if none of the three tables received a row.
        assertEquals(0, db.getTaxonDao().countOf() + db.getHabitatDao().countOf() + db.getCharacteristicDao().countOf());
        assertNull(db.getCodelistSyncDao().queryForId(ApplicationCodelist.Taxon.getId()).getLastSynchronization());
    }
}
