/*
 * The export_log menu item on the launcher's sign-in form is clicked with no user signed in. The
 * test follows the share chooser to its inner send intent and opens the shared zip through the
 * content resolver. It checks that the zip holds the log and then the database, in that order. The
 * log must contain the database creation line, and the database must start with an SQLite header.
 */
package sk.jaltara.kims.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.jaltara.kims.TestDevice;

/** export_log on the sign-in form: the log and the database zipped and offered to share. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticExportTest {

    @Test
    public void exportSharesZipWithLogAndDatabase() throws Exception {
        TestDevice.prepare();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(launcher).clickMenuItem(R.id.export_log);

        // The first started activity is a chooser that wraps the actual ACTION_SEND intent in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is shared through the app's file provider under its export path, as a content
        // URI.
        assertEquals("content://sk.jaltara.kims.pub.fileprovider/export/kims_export.zip", uri.toString());

        // LinkedHashMap keeps the order of the zip entries, so the keySet string checks both the
        // names and their order.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (InputStream in = launcher.getContentResolver().openInputStream(uri);
                ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // transferTo reads only up to the end of the current entry, so each byte array
                // holds one file.
                zip.transferTo(bytes);
                entries.put(e.getName(), bytes.toByteArray());
            }
        }
        assertEquals("[kimspub.log, kimspub.db]", entries.keySet().toString());
        assertTrue(new String(entries.get("kimspub.log"), StandardCharsets.UTF_8)
                .contains("getDatabase instantiated fresh copy"));
        // The first 16 bytes of any SQLite file are this header, so the entry is a real database
        // file and not an empty or truncated copy.
        assertEquals("SQLite format 3\0", new String(entries.get("kimspub.db"), 0, 16, StandardCharsets.US_ASCII));
    }
}
