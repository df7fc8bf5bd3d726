/*
 * Static helpers for date formatting, content-URI paths, connectivity checks and list conversion.
 * Date formatting uses three SimpleDateFormat instances created once for the class and shared by
 * every call. A content URI is turned into a file path by reading one media column through a
 * CursorLoader. getSafePath falls back to copying the content into the app cache when that path is
 * null or contains either excluded substring.
 */
package sk.dorvabex.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import androidx.loader.content.CursorLoader;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import timber.log.Timber;

public class CoreUtility {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
    private static SimpleDateFormat uiDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * Vytvorí dočasný súbor z URI a vráti absolútnu cestu
     */
    private static String createTemporaryFileFromUri(Context context, Uri uri) {
        try {
            ContentResolver resolver = context.getContentResolver();
            String mimeType = resolver.getType(uri);
            String extension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(mimeType);
            // When the resolver reports no MIME type, or MimeTypeMap knows no extension for it,
            // the copy gets a jpg suffix.
            if (extension == null) {
                extension = "jpg";
            }

            // The millisecond timestamp gives distinct names to copies made in different
            // milliseconds within the cache directory.
            String fileName = "temp_media_" + System.currentTimeMillis() + "." + extension;
            File tempFile = new File(context.getCacheDir(), fileName);

            try (InputStream in = resolver.openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[4096];
                int read;
                // Copies in 4096-byte chunks until read returns -1. Try-with-resources closes both
                // streams even when a read or write throws.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }

            return tempFile.getAbsolutePath();
        } catch (Exception e) {
            // Any exception is logged and turned into a null return, so getSafePath can return
            // null.
            Timber.e(e, "Chyba pri vytváraní dočasného súboru");
            return null;
        }
    }

    public static String formatDateForServer(Date date) {
        if (date == null) {
            return null;
        }
        return dateFormat.format(date);
    }

    public static String formatDateForServerISO8601(Date date) {
        if (date == null) {
            return null;
        }
        // The zone is set to UTC before every call, so the output is UTC time truncated to
        // minutes, as the literal Z designator says.
        iso8601DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso8601DateFormat.format(date);
    }

    public static String formatDateForUi(Date date) {
        if (date == null) {
            return null;
        }
        return uiDateFormat.format(date);
    }

    public static String getRealPathForAudioUri(Context context, Uri contentUri) {
        return getRealPathFromURI(context, contentUri, MediaStore.Audio.Media.DATA);
    }

    public static String getRealPathForMediaUri(Context context, Uri contentUri) {
        return getRealPathFromURI(context, contentUri, MediaStore.Video.Media.DATA);
    }

    /**
     * Projects only the requested column and returns its string value from the first row of the
     * cursor, or null when the query finds no row. The cursor is closed on return.
     */
    private static String getRealPathFromURI(Context context, Uri contentUri, String column) {
        String[] proj = {column};
        CursorLoader cursorLoader = new CursorLoader(context, contentUri, proj, null, null, null);
        try (Cursor cursor = cursorLoader.loadInBackground()) {
            int column_index = cursor.getColumnIndexOrThrow(column);
            return cursor.moveToFirst() ? cursor.getString(column_index) : null;
        }
    }

    public static String getSafePath(Context context, Uri contentUri) {
        // A non-null path from the video DATA column is used directly unless it contains either
        // excluded substring. In that case, and when the path is null, the content is copied and
        // the copy's absolute path is returned.
        String contentPath = getRealPathFromURI(context, contentUri, MediaStore.Video.Media.DATA);
        if (contentPath != null && !contentPath.contains(".transforms")
                && !contentPath.contains("com.google.android.apps.photos")) {
            return contentPath;
        }
        return createTemporaryFileFromUri(context, contentUri);
    }

    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and is both available and connected.
        // getActiveNetworkInfo is queried once per condition.
        return (connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected());
    }

    /**
     * Unboxes each element in order. A null element throws NullPointerException, and an empty list
     * yields an empty array.
     */
    public static int[] toArray(List<Integer> arrayList) {
        int[] arrOfInts = new int[arrayList.size()];
        for (int ix = 0; ix < arrayList.size(); ix++) {
            arrOfInts[ix] = arrayList.get(ix);
        }
        return arrOfInts;
    }
}
