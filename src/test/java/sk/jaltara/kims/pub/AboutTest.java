/*
 * Drives the about screen and its update check against KimsBackendStub, whose update info (version
 * code, version name, apk bytes) each test sets first. Opening AboutActivity starts the check in
 * the background. Code 1 with name 1.0 offers nothing. A higher code opens a dialog: its positive
 * button queues the apk in DownloadManager, and its negative button stores that code as ignored in
 * the app_settings preferences, so the next visit shows only the manual link. A download-complete
 * broadcast then either rejects a file that is not a valid update or reports a failed download and
 * removes it.
 */
package sk.jaltara.kims.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.jaltara.kims.pub.FindingsTest.text;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sk.jaltara.kims.TestDevice;
import sk.jaltara.kims.stub.KimsBackendStub;

/** The about screen and its update check against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutFromSignInAndFindingsShowsNameVersionAndCredits() {
        KimsBackendStub stub = TestDevice.prepare();
        // Code 1 and name 1.0 give the version the about screen shows below, with no update
        // offered.
        stub.setUpdateInfo(1, "1.0", new byte[0]);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(launcher).clickMenuItem(R.id.action_about);
        // The intent started from the sign-in screen's menu is kept and used to build the about
        // screen further down.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        // The findings screen needs a signed-in user, so signIn stores one before it is built.
        TestDevice.signIn(stub, "about", "heslo");
        FindingsActivity findings = Robolectric.buildActivity(FindingsActivity.class).setup().get();
        shadowOf(findings).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(findings).getNextStartedActivity().getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("KIMS", text(about, R.id.about_appname));
        assertEquals("1.0", text(about, R.id.about_appversion));
        assertTrue(text(about, R.id.about_appcopy).startsWith("(C)2013 Example Company"));
    }

    @Test
    public void newerVersionOffersUpdateAndInstallQueuesApk() {
        KimsBackendStub stub = TestDevice.prepare();
        stub.setUpdateInfo(2, "1.1", "apk".getBytes(StandardCharsets.UTF_8));
        AboutActivity about = openAbout();
        // The dialog appears only after the background check has replied, so the test waits for
        // it.
        AlertDialog dialog = awaitDialog();

        assertEquals("Dostupná aktualizácia (1.1)", shadowOf(dialog).getTitle().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.txtManualUpdateLink).getVisibility());
        assertTrue(text(about, R.id.txtManualUpdateLink).contains("1.1"));
        // Install queues one DownloadManager request for the stub's update/app.apk URL.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        ShadowDownloadManager dm = downloads();
        assertEquals(1, dm.getRequestCount());
        assertEquals(stub.baseUrl() + "update/app.apk",
                shadowOf(dm.getRequest(0)).getUri().toString());
    }

    @Test
    public void laterIgnoresThatVersionSoNextVisitShowsOnlyTheLink() {
        KimsBackendStub stub = TestDevice.prepare();
        stub.setUpdateInfo(3, "1.2", "apk".getBytes(StandardCharsets.UTF_8));
        openAbout();
        // Later stores code 3 under ignored_version in the app_settings preferences.
        click(awaitDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("ignored_version", -1));

        // The dialog record is reset so the assertNull below sees only dialogs from the second
        // visit.
        ShadowAlertDialog.reset();
        AboutActivity again = openAbout();
        // The link becoming visible marks the reply of the second check; by then no dialog may
        // have been shown for the ignored code.
        TestDevice.await(() -> again.findViewById(R.id.txtManualUpdateLink).getVisibility() == View.VISIBLE);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The link alone queues the same download as the dialog's install button.
        again.findViewById(R.id.txtManualUpdateLink).performClick();
        assertEquals(1, downloads().getRequestCount());

        // Code 4 is not the ignored one, so the dialog comes back on the next visit.
        stub.setUpdateInfo(4, "1.3", "apk".getBytes(StandardCharsets.UTF_8));
        openAbout();
        assertEquals("Dostupná aktualizácia (1.3)", shadowOf(awaitDialog()).getTitle().toString());
    }

    @Test
    public void sameVersionShowsNeitherLinkNorDialog() throws Exception {
        KimsBackendStub stub = TestDevice.prepare();
        stub.setUpdateInfo(1, "1.0", new byte[0]);
        AboutActivity about = openAbout();
        // With neither link nor dialog to wait for, the test waits for the check's log line so it
        // has finished before the assertions run.
        File log = new File(about.getFilesDir(), "logs/kimspub.log");
        TestDevice.await(() -> log.exists() && read(log).contains("No update available"));
        assertEquals(View.GONE, about.findViewById(R.id.txtManualUpdateLink).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void replyAfterTheScreenIsGoneShowsNoDialog() throws Exception {
        KimsBackendStub stub = TestDevice.prepare();
        stub.setUpdateInfo(2, "1.1", new byte[0]);
        // The screen is destroyed right after create, while its check is still pending.
        Robolectric.buildActivity(AboutActivity.class).create().destroy();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Polls up to 2000 times at 10 ms until the reply has posted work to the main looper, then
        // idles it so that callback runs against the destroyed screen.
        for (int i = 0; i < 2000 && main.isIdle(); i++) {
            Thread.sleep(10);
        }
        main.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void downloadedFileThatIsNotThisAppIsNotInstalled() throws Exception {
        KimsBackendStub stub = TestDevice.prepare();
        stub.setUpdateInfo(2, "1.1", "apk".getBytes(StandardCharsets.UTF_8));
        AboutActivity about = openAbout();
        click(awaitDialog(), AlertDialog.BUTTON_POSITIVE);
        DownloadManager.Request request = downloads().getRequest(0);
        // The request's destination is overwritten with bytes that are not an apk before the
        // download is marked successful.
        File apk = new File(shadowOf(request).getDestination().getPath());
        Files.write(apk.toPath(), "not an apk".getBytes(StandardCharsets.UTF_8));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        downloadComplete(about);
        assertEquals("Stiahnutý súbor nie je platnou aktualizáciou aplikácie.", ShadowToast.getTextOfLatestToast());
        // No install activity is started for the rejected file.
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void failedDownloadIsReportedAndRemoved() {
        KimsBackendStub stub = TestDevice.prepare();
        stub.setUpdateInfo(2, "1.1", "apk".getBytes(StandardCharsets.UTF_8));
        AboutActivity about = openAbout();
        click(awaitDialog(), AlertDialog.BUTTON_POSITIVE);
        // Marking the queued request as failed makes the receiver report the failure.
        shadowOf(downloads().getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);

        downloadComplete(about);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Aktualizáciu sa nepodarilo stiahnuť (Chyba: "));
        // The failed request has been removed from DownloadManager.
        assertEquals(0, downloads().getRequestCount());
    }

    private static void downloadComplete(AboutActivity about) {
        // Id 0 is the same id the tests pass to getRequest, so the broadcast refers to the queued
        // request.
        about.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // The receiver's outcome shows as a toast, so waiting for any toast means it has finished.
        TestDevice.await(() -> ShadowToast.getLatestToast() != null);
    }

    /** The about screen as a user opens it: from the sign-in form's menu. */
    private static AboutActivity openAbout() {
        // The launcher is the sign-in screen; its about menu item starts the intent used to build
        // the screen.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(launcher).clickMenuItem(R.id.action_about);
        return Robolectric.buildActivity(AboutActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    private static AlertDialog awaitDialog() {
        TestDevice.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must be showing, not only created.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs what the button click posted before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowDownloadManager downloads() {
        // The shadow of the app's DownloadManager records each queued request and its status.
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Reads the log as UTF-8 text; an IOException fails the test.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
