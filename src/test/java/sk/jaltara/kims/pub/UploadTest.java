/*
 * Drives the upload of unsent findings and monitorings from two places, the settings screen's sync
 * button and the findings list's upload action, and checks both the backend stub's received
 * records and the local database afterwards. The helpers finding and monitoring write unsent rows
 * straight into the app's database, and each test signs in through TestDevice before opening the
 * findings list. openFindings reaches FindingsActivity by following the intent the launcher
 * starts. sendFromSettings then opens the settings from that list and reads the outcome from the
 * notification with id 0. recordId matches what the backend received against the texts the helpers
 * wrote.
 */
package sk.jaltara.kims.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;


import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.jaltara.kims.TestDevice;
import sk.jaltara.kims.data.Finding;
import sk.jaltara.kims.data.FindingItem;
import sk.jaltara.kims.data.KimsDatabase;
import sk.jaltara.kims.data.Monitoring;
import sk.jaltara.kims.data.Tml;
import sk.jaltara.kims.data.user.User;
import sk.jaltara.kims.stub.KimsBackendStub;
import sk.jaltara.kims.stub.KimsBackendStub.MediaKind;

/** Uploading unsent findings and monitorings: from the settings and from the findings list. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * All helpers and asserts share the application's single database, so rows created here are
     * what the activities see.
     */
    private static KimsDatabase db() {
        return ((KimsApplication) RuntimeEnvironment.getApplication()).getDatabase();
    }

    /** An unsent finding of the user with one attachment of the given type and size. */
    private static Finding finding(User user, String text, int itemType, int bytes) throws Exception {
        Finding f = new Finding();
        f.setTitle(text);
        f.setDescription(text);
        f.setTaxonId(7);
        f.setCount(3);
        f.setLatitude(48.7);
        f.setLongitude(19.1);
        f.setDate(new Date());
        f.setUserId(user.id);
        f.setUserName(user.userName);
        db().getFindingsDao().create(f);
        // The file always ends in ".jpg" whatever the item type; only its size is compared after
        // upload.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), text + ".jpg");
        // The attachment is that many zero bytes, so the received file's length shows the whole
        // file was sent.
        Files.write(file.toPath(), new byte[bytes]);
        FindingItem item = new FindingItem();
        item.setItemType(itemType);
        item.setPathTo(file.getPath());
        item.setFinding(f);
        db().getFindingItemsDao().create(item);
        return f;
    }

    /**
     * The locality becomes the Tml name, and the settings test finds the uploaded monitoring by
     * that value in LocalityName.
     */
    private static Monitoring monitoring(User user, String locality) throws Exception {
        Tml tml = new Tml();
        tml.setId(42);
        tml.setName(locality);
        Monitoring m = Monitoring.createInstance(tml, user.id);
        db().getMonitoringDao().create(m);
        return m;
    }

    /** The app as a signed-in user opens it: the launcher hands on to the findings list. */
    private static FindingsActivity openFindings() {
        // The launcher only hands on to the findings list when a user is signed in, so callers
        // sign in through TestDevice before calling this.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        FindingsActivity findings = Robolectric.buildActivity(FindingsActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The list's adapter is set after loading, so waiting for it keeps later row lookups from
        // seeing an empty list.
        TestDevice.await(() -> findings.getListView().getAdapter() != null);
        return findings;
    }

    private static String notificationText() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Only the notification with id 0 is read; null here yields null, so callers can tell
        // "nothing posted" from any text.
        Notification n = shadowOf(nm).getNotification(0);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Opens the settings from the findings list, taps "send data now" and waits for the outcome. */
    private static String sendFromSettings(FindingsActivity findings) {
        shadowOf(findings).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(findings).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.settings_button_sync_data_now).performClick();
        // Polls until the notification reads something other than that text; a missing
        // notification also ends the wait, since null never equals the literal.
        TestDevice.await(() -> !"Prebieha…".equals(notificationText()));
        return notificationText();
    }

    /** The id the stand-in gave the record whose field has the value, or null. */
    private static Integer recordId(Map<Integer, JsonObject> records, String key, String value) {
        // The first match in the map's iteration order wins; records lacking the key are skipped
        // through has, and null is returned when nothing matches.
        for (Map.Entry<Integer, JsonObject> e : records.entrySet()) {
            if (e.getValue().has(key) && value.equals(e.getValue().get(key).getAsString())) {
                return e.getKey();
            }
        }
        return null;
    }

    private static View unsentMark(ListView list, int row) {
        // A fresh row view is built from the adapter, with no view to reuse, so it reflects the
        // adapter's current data rather than a row already on screen.
        return list.getAdapter().getView(row, null, list).findViewById(R.id.finding_row_isprocessed);
    }

    @Test
    public void settingsSendsAllUnsentData() throws Exception {
        KimsBackendStub stub = TestDevice.prepare();
        // A finding of another user is created while that user is signed in; the second signIn
        // makes the later user current, and that finding must not be sent.
        finding(TestDevice.signIn(stub, "upload-other", "heslo0"), "cudzi nalez", FindingItem.ITEM_TYPE_IMAGE, 1024);
        User user = TestDevice.signIn(stub, "upload-settings", "heslo1");
        Finding sentBefore = finding(user, "uz odoslany", FindingItem.ITEM_TYPE_IMAGE, 1024);
        // A finding already marked processed must also be skipped by the sync.
        sentBefore.setProcessed(true);
        db().getFindingsDao().update(sentBefore);
        Finding finding = finding(user, "vydra pri potoku", FindingItem.ITEM_TYPE_IMAGE, 2048);
        Monitoring monitoring = monitoring(user, "Slatina");

        // Of the four records created, the asserts below show only the current user's unsent
        // finding and its monitoring reach the backend; the expected text carries the count 2.
        assertEquals("Synchronizácia dokončená, odoslané nálezy: 2!", sendFromSettings(openFindings()));
        Map<Integer, JsonObject> records = stub.occurrenceRecords();
        Integer id = recordId(records, "FirstOccurenceDescription", "vydra pri potoku");
        // The record type sent for a finding is "zoologia".
        assertEquals("zoologia", records.get(id).get("OccurenceRecordType").getAsString());
        assertEquals(1, stub.files(id, MediaKind.IMAGE).size());
        // The 2048 zero bytes written by the helper arrive whole as the record's single image.
        assertEquals(2048, stub.files(id, MediaKind.IMAGE).get(0).bytes.length);
        assertNull(recordId(records, "FirstOccurenceDescription", "cudzi nalez"));
        assertNull(recordId(records, "FirstOccurenceDescription", "uz odoslany"));
        assertNotNull(recordId(stub.monitoringRecords(), "LocalityName", "Slatina"));
        // The finding is read back from the database because the upload updates the stored row,
        // not the object held here.
        Finding storedFinding = db().getFindingsDao().queryForId(finding.getId());
        assertTrue(storedFinding.isProcessed());
        assertNotNull(storedFinding.getDateProcessed());
        assertTrue(db().getMonitoringDao().queryForId(monitoring.getId()).isProcessed());
    }

    @Test
    public void checkedFindingsAreSentFromTheList() throws Exception {
        KimsBackendStub stub = TestDevice.prepare();
        User user = TestDevice.signIn(stub, "upload-list", "heslo2");
        Finding unchecked = finding(user, "jazvec v lese", FindingItem.ITEM_TYPE_IMAGE, 1024);
        Finding checked = finding(user, "rys na hrebeni", FindingItem.ITEM_TYPE_VIDEO, 3072);
        FindingsActivity findings = openFindings();
        ListView list = findings.getListView();
        // The list's order is not known in advance, so the row holding the finding to be checked
        // is found by id; with two rows the other one is at the other index.
        int row = ((Finding) list.getItemAtPosition(0)).getId() == checked.getId() ? 0 : 1;

        // A long click, an idle of the main looper and an item click on the same row form the
        // gesture that leaves only that row checked, as the upload below sending just that finding
        // shows.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(row), row, row);
        // The current adapter is kept so the wait below can tell when the list has been reloaded
        // after the upload.
        ListAdapter shownBefore = list.getAdapter();
        assertEquals(View.VISIBLE, unsentMark(list, row).getVisibility());
        // The upload action is looked up through the window's decor view rather than in the
        // activity's content view.
        findings.getWindow().getDecorView().findViewById(R.id.action_findings_upload).performClick();
        // String.valueOf turns a missing notification into "null", so startsWith cannot throw
        // while polling.
        TestDevice.await(() -> String.valueOf(notificationText()).startsWith("Synchronizácia dokončená"));

        Integer id = recordId(stub.occurrenceRecords(), "FirstOccurenceDescription", "rys na hrebeni");
        // The video attachment's 3072 bytes are filed under the video kind on the backend.
        assertEquals(3072, stub.files(id, MediaKind.VIDEO).get(0).bytes.length);
        assertNull(recordId(stub.occurrenceRecords(), "FirstOccurenceDescription", "jazvec v lese"));
        assertTrue(db().getFindingsDao().queryForId(checked.getId()).isProcessed());
        assertFalse(db().getFindingsDao().queryForId(unchecked.getId()).isProcessed());
        // The unsent mark is read only after the list has a new adapter; reading the old one would
        // still show it visible.
        TestDevice.await(() -> list.getAdapter() != shownBefore);
        assertEquals(View.INVISIBLE, unsentMark(list, row).getVisibility());
    }

    @Test
    public void attachmentAtItsLimitOrServerRefusalLeavesDataUnsent() throws Exception {
        KimsBackendStub stub = TestDevice.prepare();
        User user = TestDevice.signIn(stub, "upload-limit", "heslo3");
        // The audio attachment is 10 * 1024 bytes.
        Finding loud = finding(user, "hlasny hukot", FindingItem.ITEM_TYPE_AUDIO, 10 * 1024);
        FindingsActivity findings = openFindings();

        // The sound limit is tightened so this attachment is refused; the finally block sets it
        // back to 0, 10 * 1024 before the refusal check that follows.
        stub.setMediaSize(MediaKind.SOUND, 0, 10);
        try {
            assertEquals("Synchronizácia zlyhala: príloha prekračuje povolenú veľkosť.", sendFromSettings(findings));
        } finally {
            stub.setMediaSize(MediaKind.SOUND, 0, 10 * 1024);
        }
        assertNull(recordId(stub.occurrenceRecords(), "FirstOccurenceDescription", "hlasny hukot"));
        assertFalse(db().getFindingsDao().queryForId(loud.getId()).isProcessed());

        // The backend knows this user with one password while the app signs in with another, so
        // the backend refuses the upload.
        stub.addUser("upload-refused", "spravne");
        User refused = TestDevice.signIn(stub, "upload-refused", "nespravne");
        Finding finding = finding(refused, "sova na veži", FindingItem.ITEM_TYPE_IMAGE, 1024);
        Monitoring monitoring = monitoring(refused, "Hôrka");
        // Refusal gives the shorter failure text, unlike the size failure above; neither the
        // finding nor the monitoring is marked processed.
        assertEquals("Synchronizácia zlyhala.", sendFromSettings(findings));
        assertFalse(db().getFindingsDao().queryForId(finding.getId()).isProcessed());
        assertFalse(db().getMonitoringDao().queryForId(monitoring.getId()).isProcessed());
    }

    @Test
    public void withoutConnectionNothingIsSent() throws Exception {
        KimsBackendStub stub = TestDevice.prepare();
        User user = TestDevice.signIn(stub, "upload-offline", "heslo4");
        Finding finding = finding(user, "bocian na komíne", FindingItem.ITEM_TYPE_IMAGE, 1024);
        FindingsActivity findings = openFindings();
        ConnectivityManager cm = findings.getSystemService(ConnectivityManager.class);
        // With no active network the app sees no connection, for the list and for the settings
        // alike.
        shadowOf(cm).setActiveNetworkInfo(null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the start's codelist notice goes
        ListView list = findings.getListView();
        // The same long click, idle and item click as in the list test select the only row, so the
        // upload action is available to press.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        View upload = findings.getWindow().getDecorView().findViewById(R.id.action_findings_upload);
        upload.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestDevice.shows(findings, "Internetové pripojenie nie je dostupné."));
        // The upload action stays visible after the refusal, so the selection is kept for a later
        // attempt.
        assertTrue(upload.isShown());

        // The settings sync checks the connection too and reports it in the notification with the
        // same text.
        assertEquals("Internetové pripojenie nie je dostupné.", sendFromSettings(findings));
        assertNull(recordId(stub.occurrenceRecords(), "FirstOccurenceDescription", "bocian na komíne"));
        assertFalse(db().getFindingsDao().queryForId(finding.getId()).isProcessed());
    }
}
