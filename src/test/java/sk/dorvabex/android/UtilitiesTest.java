/*
 * Exercises the app's shared helpers under Robolectric: bitmap crop and resize, moving a running
 * Task from one activity instance to another through TaskManager, reading a JSON array through
 * JsonReaderProcessor, reading OkHttp responses, saving a downloaded attachment, copying picked
 * content, and formatting dates and lists. Tests that use the network, storage or tasks first call
 * TestDevice.prepare. It drops the process-wide singletons and writes kims.conf, so each of these
 * tests starts from the same device state. Background Task results are collected with Captured,
 * whose await keeps idling the main looper until the listener has been called.
 */
package sk.dorvabex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import sk.dorvabex.android.net.JsonReaderProcessor;
import sk.dorvabex.android.net.OkHttpClientUtility;
import sk.dorvabex.android.net.OkHttpConnector;
import sk.jaltara.kims.Captured;
import sk.jaltara.kims.TestDevice;
import sk.jaltara.kims.data.KimsDatabaseApplication;
import sk.jaltara.kims.data.Tml;
import sk.jaltara.kims.pub.FindingAttachmentsTest;
import sk.jaltara.kims.stub.KimsBackendStub;

/** The shared helpers other code of the app calls. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bitmapsAreCentreCroppedAndResized() {
        // A 100x60 source, wider than the 80x80 target, with one marker pixel at the top-left of
        // the window the crop should keep and one at its bottom-right.
        Bitmap source = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        source.setPixel(10, 0, Color.RED);
        source.setPixel(89, 59, Color.BLUE);

        // Centring an 80-wide window in 100 pixels leaves (100 - 80) / 2 = 10 on each side, so
        // left is 10; the 60-pixel height is below the 80 asked for, so the whole height is kept
        // from top 0.
        Rect area = BitmapUtility.findCropArea(source, 80, 80);
        assertEquals(10, area.left);
        assertEquals(0, area.top);
        // The crop is capped by the source, so it comes out 80 wide but only 60 tall.
        Bitmap cropped = BitmapUtility.crop(source, 80, 80);
        assertEquals(80, cropped.getWidth());
        assertEquals(60, cropped.getHeight());
        // Source pixel (10,0) lands at (0,0) and (89,59) at (79,59), which shows the window starts
        // at x=10 and not at the left edge.
        assertEquals(Color.RED, cropped.getPixel(0, 0));
        assertEquals(Color.BLUE, cropped.getPixel(79, 59));

        // A factor of 0.5 scales both sides, so 100x60 becomes 50x30.
        Bitmap half = BitmapUtility.resize(new BitmapDrawable(null, source), 0.5f);
        assertEquals(50, half.getWidth());
        assertEquals(30, half.getHeight());
    }

    @Test
    public void runningTaskMovesToTheNewInstanceOfItsActivity() throws Exception {
        // prepare clears the TaskManager singleton, so only this test's Task is registered with
        // the manager.
        TestDevice.prepare();
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        // The latch keeps doWork blocked, so the Task is still running while it is moved from the
        // first activity to the second.
        CountDownLatch release = new CountDownLatch(1);
        TaskWorker<Void, String> worker = new TaskWorker<Void, String>() {
            @Override
            public String doWork(Void input) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return "done";
            }
        };
        Captured<String> listener = new Captured<>();
        new Task<>(first, worker, listener).execute();

        TaskManager manager = TaskManager.getInstance();
        // detachTasks returns true because a running Task belongs to first; after it, neither the
        // worker nor the listener holds a context, so nothing touches the old activity.
        assertTrue(manager.detachTasks(first));
        assertNull(worker.getContext());
        assertNull(listener.getContext());
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        // attachTasks hands the same running Task to the new instance, and both worker and
        // listener now report second as their context.
        assertTrue(manager.attachTasks(second));
        assertSame(second, worker.getContext());
        assertSame(second, listener.getContext());

        // doWork returns only once the latch opens; listener.await then idles the main looper
        // until done has delivered the result.
        release.countDown();
        assertEquals("done", listener.await());
        // After the Task has finished nothing is left to attach, so a second attachTasks returns
        // false.
        assertFalse(manager.attachTasks(second));
    }

    @Test
    public void jsonArrayIsReadThroughTheSubclassesReadObject() throws Exception {
        // readJsonStream walks the array and calls readObject once per element; here each element
        // is parsed by Gson with the Tml.Json adapter registered for Tml.
        JsonReaderProcessor<Tml, Tml.Json> processor = new JsonReaderProcessor<Tml, Tml.Json>(Tml.Json.Instance) {
            @Override
            public Tml readObject(JsonReader reader) {
                return new GsonBuilder().registerTypeAdapter(Tml.class, Tml.Json.Instance).create().fromJson(reader, Tml.class);
            }
        };
        // The first element has no Latitude key and the second has one, so the adapter must accept
        // a missing key.
        String json = "[{\"TmlID\":1,\"TmlCode\":\"TML-RYS-01\"},{\"TmlID\":2,\"TmlCode\":\"TML-LUK-01\",\"Latitude\":48.601}]";

        List<Tml> tmls = processor.readJsonStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, tmls.size());
        // TmlCode is read into getName and TmlID into getId.
        assertEquals("TML-RYS-01", tmls.get(0).getName());
        assertEquals(2, tmls.get(1).getId());
        assertEquals(48.601, tmls.get(1).getLatitude(), 0);
    }

    @Test
    public void responsesGiveTheirTextAndStatus() throws Exception {
        KimsBackendStub stub = TestDevice.prepare();
        // The shared client from OkHttpClientUtility calls the URLs of the stub that prepare
        // returned.
        OkHttpClient client = OkHttpClientUtility.getInstance().getHttpClient();

        try (Response info = client.newCall(new Request.Builder().url(stub.updateUrl()).build()).execute()) {
            // getStatusCode reads the HTTP code, and convertResponseToString gives the body text,
            // which for the update info contains a versionCode key.
            assertEquals(200, OkHttpClientUtility.getStatusCode(info));
            assertTrue(OkHttpClientUtility.convertResponseToString(info).contains("\"versionCode\""));
        }
        // A path the stub does not serve still yields a response, and getStatusCode reads its 404.
        try (Response missing = client.newCall(new Request.Builder().url(stub.baseUrl() + "no/such").build()).execute()) {
            assertEquals(404, OkHttpClientUtility.getStatusCode(missing));
        }
        // A null response gives -1 instead of a code.
        assertEquals(-1, OkHttpClientUtility.getStatusCode(null));
    }

    @Test
    public void attachmentKeepsOnlyTheFileNameAndContentWithoutAMediaRowIsCopied() throws Exception {
        KimsBackendStub stub = TestDevice.prepare();
        // A network interceptor rewrites each reply's Content-Disposition to carry both a quoted
        // filename with a space and an encoded filename* form.
        OkHttpClient client = OkHttpClientUtility.getInstance().getHttpClient().newBuilder()
                .addNetworkInterceptor(chain -> chain.proceed(chain.request()).newBuilder()
                        .header("Content-Disposition", "attachment; filename=\"Metodika zberu.pdf\"; filename*=UTF-8''Metodika%20zberu.pdf")
                        .build())
                .build();
        // The saved file goes to downloads in the app folder, with the space in the name replaced
        // by an underscore, as the expected path shows.
        File saved = new OkHttpConnector(client).getFileAttachment(
                (KimsDatabaseApplication) RuntimeEnvironment.getApplication(), stub.methodologyUrl());
        assertEquals(new File(TestDevice.appFolder(), "downloads/Metodika_zberu.pdf"), saved);

        // NoRows answers the query with no row. The file at the path getSafePath returns must then
        // hold the stream's bytes, which the last assertion reads back.
        Robolectric.setupContentProvider(NoRows.class, "device.picker");
        Uri picked = Uri.parse("content://device.picker/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picked, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        String path = CoreUtility.getSafePath(RuntimeEnvironment.getApplication(), picked);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
    }

    /** A picker's provider whose query finds no row. */
    public static class NoRows extends FindingAttachmentsTest.Media {
        /**
         * A MatrixCursor with the requested columns and no rows, so a caller moving to its first
         * row finds nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(projection);
        }
    }

    @Test
    public void datesAreFormattedForServerAndScreenAndListsTurnIntoArrays() {
        // GregorianCalendar takes these fields in the default time zone, including 30 seconds past
        // the minute.
        java.util.Date date = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 7, 30).getTime();

        // The server form keeps only the year, month and day, each zero-padded.
        assertEquals("2024-03-05", CoreUtility.formatDateForServer(date));
        TimeZone zone = TimeZone.getDefault();
        // The ISO form depends on the default zone, so the test pins the zone and restores it in
        // finally, leaving later tests on the zone they had.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Bratislava"));
        try {
            assertEquals("2024-03-05T14:07Z", CoreUtility.formatDateForServerISO8601(new java.util.Date(1709647620000L)));
        } finally {
            TimeZone.setDefault(zone);
        }
        // The UI form is day.month.year hours:minutes, so the 30 seconds are dropped.
        assertEquals("05.03.2024 14:07", CoreUtility.formatDateForUi(date));
        // A null date gives null rather than throwing.
        assertNull(CoreUtility.formatDateForUi(null));
        // toArray unboxes the list into an int array, keeping its order.
        assertArrayEquals(new int[] { 3, 5 }, CoreUtility.toArray(Arrays.asList(3, 5)));
    }
}
