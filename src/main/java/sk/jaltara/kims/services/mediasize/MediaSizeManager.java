/*
 * Fetches per-media-type size limits from the backend and checks a finding's file against them. It
 * also has a private helper that re-encodes an image to fit a limit. getFromServer posts an empty
 * request and turns the reply into a MediaSizeResponse through MediaSizeResponseResultConverter.
 * isValid then picks the min and max for the item's type and compares them with the file's length
 * in kilobytes.
 */
package sk.jaltara.kims.services.mediasize;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

import okhttp3.OkHttpClient;

import sk.dorvabex.android.net.GenericServerResponse;
import sk.dorvabex.android.net.OkHttpClientUtility;
import sk.dorvabex.android.net.OkHttpConnector;
import sk.jaltara.kims.common.ApplicationConstants;
import sk.jaltara.kims.common.ImageOptimizer;
import sk.jaltara.kims.data.FindingItem;

import timber.log.Timber;

public class MediaSizeManager {

    /**
     * Decodes the image at the item's path and asks ImageOptimizer for bytes under maxSize minus
     * 1024. Only when both the bytes and the saved path are non-null does it point the item at the
     * new file; otherwise the item keeps its old path.
     */
    private void resizeImage(FindingItem item, long maxSize, Context context) {
        String path = item.getPathTo();
        Timber.i("Start resizing image : %s", item.getPathTo());

        Bitmap bitmap = ImageOptimizer.decodeFullHDFromUri(context, path);
        byte[] data = ImageOptimizer.optimizeImage(bitmap, maxSize - 1024);
        if (data != null) {
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            String newPath = ImageOptimizer.saveResizedImage(path, data);
            if (newPath != null) {
                item.setPathTo(newPath);
                Timber.i("Image resized: %s", newPath);
            }
        }
        // The bitmap is recycled whether or not encoding succeeded, so nothing may use it after
        // this point.
        if (bitmap != null)
            bitmap.recycle();
    }

    /**
     * Blocking network call that sends MediaSizeRequest.EMPTY to the MEDIASIZE backend endpoint;
     * call it off the main thread.
     */
    public MediaSizeResponse getFromServer() {
        try {
            OkHttpClient httpClient = OkHttpClientUtility.getInstance().getHttpClient();
            OkHttpConnector connector = new OkHttpConnector(httpClient);
            GenericServerResponse response =
                    GenericServerResponse.convert(connector.postJson(
                            ApplicationConstants.Backend.MEDIASIZE, MediaSizeRequest.EMPTY),
                            new MediaSizeResponseResultConverter(), null);
            Timber.d("getFromServer: success=%b,  message=%s", response.Success, response.Message);
            // The cast assumes Result was produced by the MediaSizeResponseResultConverter passed
            // above. Any Throwable from the request, conversion or logging is logged and rethrown
            // wrapped in a RuntimeException.
            return (MediaSizeResponse) response.Result;
        } catch (Throwable e) {
            Timber.e(e, "getFromServer");
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns false for a null item or a missing file, but throws for an item type outside 1 to 3.
     */
    public boolean isValid(MediaSizeResponse mss, FindingItem item, Context context) {
        if (item == null)
            return false;
        long min = -1;
        long max = -1;
        // item types: 1 = image, 2 = video, 3 = sound
        switch (item.getItemType()) {
            case FindingItem.ITEM_TYPE_IMAGE:
                min = mss.getImageMin();
                max = mss.getImageMax();
                break;
            case FindingItem.ITEM_TYPE_VIDEO:
                min = mss.getVideoMin();
                max = mss.getVideoMax();
                break;
            case FindingItem.ITEM_TYPE_AUDIO:
                min = mss.getSoundMin();
                max = mss.getSoundMax();
                break;
            default:
                throw new RuntimeException(String.format("unknown findingType=%d", item.getItemType()));
        }

        File f = new File(item.getPathTo());
        if (!f.exists()) {
            return false;
        }
        // Integer division truncates: a 1,536,000-byte file gives 1500, and any file under 1024
        // bytes gives 0.
        long lengthInKiloBytes = f.length() / 1024;
        // Falling at or below the minimum only logs a warning; the item still passes.
        if (lengthInKiloBytes <= min) {
            Timber.w("length=%d is lower than=%d, if=%s", lengthInKiloBytes, min, item.getPathTo());
        }
        // Reaching the maximum rejects the item, so with max 1500 a file of exactly 1500 KB fails
        // while 1499 KB passes.
        if (lengthInKiloBytes >= max) {
            Timber.e("length=%d is greater than=%d, if=%s", lengthInKiloBytes, max, item.getPathTo());
            return false;
        }
        return true;
    }

}
