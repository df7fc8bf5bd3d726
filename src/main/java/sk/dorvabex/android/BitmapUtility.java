/*
 * Centre-crops and scales bitmaps: findCropArea computes a centred region no larger than the
 * source, crop copies that region into a new bitmap, and resize scales the bitmap held by a
 * BitmapDrawable.
 */
package sk.dorvabex.android;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class BitmapUtility {
    public static Bitmap crop(Bitmap source, int width, int height) {
        Rect cropRect = findCropArea(source, width, height);

        // make a copy
        return Bitmap.createBitmap(source, cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
    }

    /**
     * Returns a Rect whose left and top are the centred offset but whose right and bottom hold the
     * clamped width and height rather than coordinates. For example, a 100x60 source with an 80x80
     * request gives width 80, height 60, x=10 and y=0.
     */
    public static Rect findCropArea(Bitmap source, int width, int height) {
        if (width > source.getWidth()) {
            width = source.getWidth();
        }
        if (height > source.getHeight()) {
            height = source.getHeight();
        }
        int x = (source.getWidth() - width) / 2;
        int y = (source.getHeight() - height) / 2;
        return new Rect(x, y, width, height);
    }

    public static Bitmap resize(Drawable drawable, float scale) {
        if (drawable == null) {
            Log.e("VVA", "resize: null drawable");
            return null;
        }

        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        // The drawable must be a BitmapDrawable or this cast throws. The scaled size is truncated
        // to int, so scale 0.5 on 101 px gives 50.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        Bitmap srcBmp = bitmapDrawable.getBitmap();
        return Bitmap.createScaledBitmap(srcBmp, (int) (srcBmp.getWidth() * scale), (int) (srcBmp.getHeight() * scale), false);
    }
}
