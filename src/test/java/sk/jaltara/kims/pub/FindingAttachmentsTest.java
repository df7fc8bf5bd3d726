/*
 * Each test opens a finding with the attachments tab selected and plays the outside apps through
 * Robolectric shadows. The camera writes into the URI it is handed, and the file picker answers a
 * chooser. `Media` is a small content provider registered as the device's media store. Its static
 * `dataPath` decides what the _data column reports, and `openFile` serves files written under
 * external storage. The tests check item types and paths, cache copies, shrinking of large photos
 * and viewer intents. Deletion is also covered, including that saving stores only the items that
 * remain.
 */
package sk.jaltara.kims.pub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;



import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import sk.jaltara.kims.TestDevice;
import sk.jaltara.kims.common.ApplicationConstants.FindingType;
import sk.jaltara.kims.data.Finding;
import sk.jaltara.kims.data.FindingItem;
import sk.jaltara.kims.data.Habitat;
import sk.jaltara.kims.data.KimsDatabase;
import sk.jaltara.kims.data.user.User;

/** The attachments tab of a finding: capture, record, pick, view, delete and save. */
@RunWith(RobolectricTestRunner.class)
public class FindingAttachmentsTest {
    /**
     * One megabyte in bytes, 1,048,576; the shrink limit below is 12 of these, 12,582,912 bytes.
     */
    private static final int MB = 1024 * 1024;
    private Application app;
    private User user;

    @Before
    public void setUp() throws Exception {
        // Every test starts with a prepared backend and the same signed-in user, whose name and id
        // storeFinding copies.
        user = TestDevice.signIn(TestDevice.prepare(), "anna", "heslo");
        app = RuntimeEnvironment.getApplication();
        // A fresh GPS fix with 5 m accuracy is simulated before each test, so the finding screen
        // has a current location to use.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.15);
        fix.setLongitude(17.11);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    @Test
    public void capturedPhotoAndVideoBecomeItems() throws Exception {
        FindingActivity activity = openNew();
        // With no camera app installed the menu item only shows the missing-app message.
        shadowOf(activity).clickMenuItem(R.id.finding_add_new_photo);
        assertTrue(TestDevice.shows(activity, app.getString(R.string.missing_camera_app)));
        installApp(MediaStore.ACTION_IMAGE_CAPTURE);
        installApp(MediaStore.ACTION_VIDEO_CAPTURE);

        // Each capture is an image or video of a known size, so the stored files can be matched by
        // length.
        capture(activity, R.id.finding_add_new_photo, new byte[1000]);
        Thread.sleep(1000); // capture files are named by the second
        capture(activity, R.id.finding_add_new_video, new byte[2000]);

        List<FindingItem> items = items(activity);
        // Captured files go under KIMSPublic/data in the app's external files folder, not in the
        // cache.
        File data = new File(app.getExternalFilesDir(null), "KIMSPublic/data");
        assertEquals(FindingItem.ITEM_TYPE_IMAGE, items.get(0).getItemType());
        assertEquals(FindingItem.ITEM_TYPE_VIDEO, items.get(1).getItemType());
        assertEquals(data, new File(items.get(0).getPathTo()).getParentFile());
        assertTrue(items.get(1).getPathTo().endsWith(".mp4"));
        assertEquals(1000, new File(items.get(0).getPathTo()).length());
        // An item's row title is its file path.
        assertEquals(items.get(1).getPathTo(), rowTitle(activity, 1));
    }

    @Test
    public void photoOfTwelveMegabytesOrMoreIsShrunk() throws Exception {
        installApp(MediaStore.ACTION_IMAGE_CAPTURE);
        FindingActivity activity = openNew();

        // The limit is inclusive: 12*MB - 1 bytes (12,582,911) is kept as is, while exactly 12*MB
        // (12,582,912) is replaced by a smaller _resized.jpg in the same folder.
        capture(activity, R.id.finding_add_new_photo, jpeg(12 * MB - 1));
        capture(activity, R.id.finding_add_new_photo, jpeg(12 * MB));

        File kept = new File(items(activity).get(0).getPathTo());
        File shrunk = new File(items(activity).get(1).getPathTo());
        assertTrue(kept.getName().endsWith(".jpg") && !kept.getName().contains("_resized"));
        assertTrue(shrunk.getName().endsWith("_resized.jpg"));
        assertEquals(kept.getParentFile(), shrunk.getParentFile());
        assertTrue(shrunk.length() > 0 && shrunk.length() < 12 * MB);

        // A picked photo's cache copy is shrunk the same way, and the oversized copy goes.
        file("DCIM/big.jpg", jpeg(12 * MB));
        // With no _data path the picked file is copied into the cache, and that copy is what gets
        // shrunk.
        Media.dataPath = null;
        pick(activity, R.id.finding_add_photo, "image/*", "big.jpg");
        File picked = new File(items(activity).get(2).getPathTo());
        assertEquals(app.getCacheDir(), picked.getParentFile());
        assertTrue(picked.getName().endsWith("_resized.jpg") && picked.length() < 12 * MB);
        // The oversized cache copy, the same name without _resized, must be deleted after
        // shrinking.
        assertFalse(new File(picked.getPath().replace("_resized", "")).exists());
    }

    @Test
    public void recordedSoundBecomesItem() throws Exception {
        FindingActivity activity = openNew();
        // Without a recorder app the menu item only shows the missing-sound-app message.
        shadowOf(activity).clickMenuItem(R.id.finding_add_new_voice);
        assertTrue(TestDevice.shows(activity, app.getString(R.string.missing_sound_app)));
        installApp(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        File recording = file("recordings/voice.m4a", new byte[300]);
        // The first round gives no _data path and must add no item; the second gives the
        // recording's path, which becomes the item's path unchanged.
        for (String path : new String[] {null, recording.getPath()}) {
            Media.dataPath = path; // a recording with no file in the media store adds nothing
            assertTrue(shadowOf(activity).clickMenuItem(R.id.finding_add_new_voice));
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The recorder answers with a content URI on the media provider, and its _data column
            // is read for the file path.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Media.uri("voice.m4a")));
        }
        assertEquals(1, items(activity).size());

        assertEquals(FindingItem.ITEM_TYPE_AUDIO, items(activity).get(0).getItemType());
        assertEquals(recording.getPath(), items(activity).get(0).getPathTo());
    }

    /** A readable path is kept; no path or a transformed copy's path makes a copy in the cache. */
    @Test
    public void pickedContentBecomesItem() throws Exception {
        FindingActivity activity = openNew();
        File photo = file("DCIM/photo.jpg", new byte[] {1, 2, 3});
        // These files sit in folders that Media.openFile searches, so their content can be read
        // through the provider.
        file("Movies/clip.mp4", new byte[] {4, 5});
        file("Music/song.mp3", new byte[] {6});

        Media.dataPath = null;
        pick(activity, R.id.finding_add_video, "video/*", "clip.mp4");
        // A path under .transforms is treated like a missing path: the content is copied into the
        // cache instead of using the path.
        Media.dataPath = "/storage/emulated/0/.transforms/synthetic/song.mp3";
        pick(activity, R.id.finding_add_voice, "audio/*", "song.mp3");
        Media.dataPath = photo.getPath();
        pick(activity, R.id.finding_add_photo, "image/*", "photo.jpg");
        // Unreadable content adds nothing, not the previous pick again.
        Media.dataPath = null;
        // gone.jpg exists in no searched folder, so openFile throws FileNotFoundException and no
        // fourth item may appear.
        pick(activity, R.id.finding_add_photo, "image/*", "gone.jpg");

        List<FindingItem> items = items(activity);
        assertEquals(app.getCacheDir(), new File(items.get(0).getPathTo()).getParentFile());
        // The cache copy holds the picked file's exact bytes.
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File(items.get(0).getPathTo()).toPath()));
        assertEquals(app.getCacheDir(), new File(items.get(1).getPathTo()).getParentFile());
        assertEquals(photo.getPath(), items.get(2).getPathTo());
        assertEquals(FindingItem.ITEM_TYPE_VIDEO, items.get(0).getItemType());
        assertEquals(FindingItem.ITEM_TYPE_AUDIO, items.get(1).getItemType());
        assertEquals(FindingItem.ITEM_TYPE_IMAGE, items.get(2).getItemType());
        assertEquals(3, items.size());
    }

    /** The viewer, another app, gets a content URI it may read: a file:// URI may not leave the app. */
    @Test
    public void tappedItemOpensInViewerByType() throws Exception {
        // The video lives in the app's cache, so the viewer URI must be able to serve cache files
        // as well as external storage.
        File cached = new File(app.getCacheDir(), "temp_media_1.mp4");
        Files.write(cached.toPath(), new byte[] {2});
        // storeFinding gives these items types 1, 2 and 3 in order, which the loop expects to open
        // as image, video and audio.
        int id = storeFinding(file("DCIM/a.jpg", new byte[] {1}), cached, file("Music/c.m4a", new byte[] {3}));
        FindingActivity activity = open(id);
        ListView list = list(activity);
        String[] types = {"image/*", "video/*", "audio/*"};
        for (int i = 0; i < 3; i++) {
            // Each file holds the single byte i + 1, so reading the first byte proves the URI
            // reaches the right file.
            list.performItemClick(list.getChildAt(i), i, i);
            Intent viewer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals(types[i], viewer.getType());
            assertEquals("content", viewer.getData().getScheme());
            assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            try (InputStream in = app.getContentResolver().openInputStream(viewer.getData())) {
                assertEquals(i + 1, in.read());
            }
        }
    }

    @Test
    public void deletedItemGoesAndTheRestIsStoredOnSave() throws Exception {
        installApp(MediaStore.ACTION_IMAGE_CAPTURE);
        int id = storeFinding(file("DCIM/old.jpg", new byte[1]));
        FindingActivity activity = open(id);
        // The captured photo is appended after the stored item, so it is at index 1 and the stored
        // photo at index 0.
        capture(activity, R.id.finding_add_new_photo, new byte[10]);
        String photo = items(activity).get(1).getPathTo();

        // Deleting the stored row at index 0 first asks for confirmation.
        list(activity).getChildAt(0).findViewById(R.id.finding_item_row_deleteButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.ask_to_delete_attachment), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the list refresh before its rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(activity).getChildCount());
        // Save finishes the activity, and only then are the items read back from the database.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.finding_save));
        assertTrue(activity.isFinishing());

        List<FindingItem> stored = database().getFindingItemsDao().queryForAll();
        assertEquals(1, stored.size());
        assertEquals(photo, stored.get(0).getPathTo());
        // The remaining item is linked to the same finding id, and reopening the finding shows it
        // as the first row.
        assertEquals(id, stored.get(0).getFinding().getId());
        assertEquals(photo, rowTitle(open(id), 0));
    }

    private FindingActivity openNew() {
        // A new habitat finding; no finding id is passed.
        return open(new Intent(app, FindingActivity.class).putExtra("kfindingType", FindingType.HABITAT));
    }

    private FindingActivity open(int findingId) {
        return open(new Intent(app, FindingActivity.class).putExtra("kfinding", findingId));
    }

    private FindingActivity open(Intent intent) {
        FindingActivity activity = Robolectric.buildActivity(FindingActivity.class, intent).setup().get();
        // Tab index 1 is the attachments tab; idling the looper lets its fragment and list finish
        // loading before the test uses them.
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Plays the device's camera: it writes the picture into the handed URI and answers OK. */
    private void capture(FindingActivity activity, int menuItem, byte[] picture) throws IOException {
        assertTrue(shadowOf(activity).clickMenuItem(menuItem));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
            os.write(picture);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
    }

    /** Plays the device's file picker: the chooser for the type answers with a content URI. */
    private void pick(FindingActivity activity, int menuItem, String type, String name) {
        assertTrue(shadowOf(activity).clickMenuItem(menuItem));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
        assertEquals(type, target.getType());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Media.uri(name)));
    }

    /** Installs a device app that answers the action. */
    private void installApp(String action) {
        // The action's hashCode gives each action its own component name, so image and video
        // capture become two separate activities.
        ComponentName component = new ComponentName("device.app", "device.app.A" + action.hashCode());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is needed because implicit intents passed to startActivity only match
        // filters that declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(component, filter);
    }

    /** A stored habitat finding with stored items of types 1, 2, 3... for the given files. */
    private int storeFinding(File... files) throws Exception {
        KimsDatabase db = database();
        Habitat habitat = new Habitat();
        habitat.setId(7);
        habitat.setName("Lúka");
        db.getHabitatDao().createOrUpdate(habitat);
        Finding finding = new Finding();
        finding.setFindingType(FindingType.HABITAT);
        finding.setTitle("Lúka");
        finding.setHabitatId(7);
        finding.setLatitude(48.15);
        finding.setLongitude(17.11);
        finding.setDate(new Date());
        finding.setUserName(user.userName);
        finding.setUserId(user.id);
        db.getFindingsDao().create(finding);
        for (int i = 0; i < files.length; i++) {
            FindingItem item = new FindingItem();
            item.setItemType(i + 1);
            item.setPathTo(files[i].getPath());
            item.setFinding(finding);
            db.getFindingItemsDao().create(item);
        }
        return finding.getId();
    }

    /**
     * The application object is cast to KimsApplication to reach the database the activity uses.
     */
    private KimsDatabase database() {
        return ((KimsApplication) app).getDatabase();
    }

    /**
     * file writes content under external storage at path, creating parent folders, and returns the
     * file; an existing file is overwritten.
     */
    private static File file(String path, byte[] content) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** A small JPEG padded to the given size, as a camera's large picture. */
    private static byte[] jpeg(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        // A 64x48 JPEG is padded with zero bytes to size, so the file is large but still decodes
        // as a small image.
        return Arrays.copyOf(out.toByteArray(), size);
    }

    private static List<FindingItem> items(FindingActivity activity) {
        // The adapter's model is the activity's in-memory list of items, unsaved ones included.
        return FindingActivity.getAdapter(activity).getModel();
    }

    private static ListView list(FindingActivity activity) {
        ListView list = FindingActivity.getItemsFragment(activity).getListView();
        // Measuring and laying out the list makes it create child rows; without this getChildAt
        // returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static String rowTitle(FindingActivity activity, int position) {
        View row = list(activity).getChildAt(position);
        return ((TextView) row.findViewById(R.id.finding_item_row_title)).getText().toString();
    }


    /** The device's media store: one _data column as set, content from external storage. */
    public static class Media extends ContentProvider {
        /**
         * dataPath is shared across tests because it is static, so each test sets it before the
         * pick or recording that reads it.
         */
        static String dataPath;

        static Uri uri(String name) {
            // The provider is registered under the device.media authority each time a URI is made,
            // so the resolver can reach it.
            Robolectric.setupContentProvider(Media.class, "device.media");
            return Uri.parse("content://device.media/" + name);
        }

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {dataPath});
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File dir = Environment.getExternalStorageDirectory();
            for (String sub : new String[] {"DCIM", "Movies", "Music", "recordings"}) {
                // The first folder holding a file with the URI's last segment wins, and that file
                // is opened read-only.
                File f = new File(new File(dir, sub), uri.getLastPathSegment());
                if (f.exists()) {
                    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
            // A name found in no folder throws, which the activity must treat as unreadable
            // content.
            throw new FileNotFoundException(uri.toString());
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
