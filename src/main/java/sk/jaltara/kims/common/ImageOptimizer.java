package sk.jaltara.kims.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

/**
 * Utility k zmenšovaniu a optimalizácii obrázkov
 */
public class ImageOptimizer {

    private static final int MAX_RESOLUTION = 3840; // 4K
    
    /**
     * Dekóduje obrázok z URI s limitom na full HD (1920x1080)
     */
    public static Bitmap decodeFullHDFromUri(Context context, String uri) {
        try {
            Uri parsedUri;
            if (uri.startsWith("content://") || uri.startsWith("file://")) {
                parsedUri = Uri.parse(uri);
            } else {
                parsedUri = Uri.fromFile(new File(uri));
            }
            
            // 1. Načítaj len rozmery obrázka
            InputStream inputStream = context.getContentResolver().openInputStream(parsedUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            
            // 2. Vypočítaj sampling pre full HD rozlíšenie
            options.inSampleSize = calculateInSampleSize(options, 1920, 1080);
            options.inJustDecodeBounds = false;
            
            // 3. Načítaj zmenšený obrázok
            inputStream = context.getContentResolver().openInputStream(parsedUri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            
            return bitmap;
            
        } catch (Exception e) {
            Timber.e(e, "Resize image error reading URI");
            return null;
        }
    }
    
    /**
     * Vypočíta optimálny inSampleSize pre BitmapFactory
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Zmenší obrázok na maximálne 4K rozlíšenie a veľkosť podľa parametra sizeMb
     * @param bitmap Vstupný bitmap
     * @param sizeMb Maximálna veľkosť v MB
     * @return Upravené pole bytov
     */
    public static byte[] optimizeImage(Bitmap bitmap, long sizeMb) {
        if (bitmap == null) {
            return null;
        }

        // Zmenši na 4K ak je potrebné
        Bitmap resizedBitmap = scaleToLimit(bitmap, MAX_RESOLUTION);

        // Dynamická kompresia na základe sizeMb
        byte[] data = compressToSize(resizedBitmap, sizeMb);

        // Uvoľni zmenšený bitmap, ak vznikol nový
        if (resizedBitmap != bitmap) {
            resizedBitmap.recycle();
        }

        return data;
    }

    /**
     * Zmenší obrázok ak je väčší ako maxDimension
     */
    private static Bitmap scaleToLimit(Bitmap bitmap, int maxDimension) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width <= maxDimension && height <= maxDimension) {
            return bitmap;
        }

        float scale = Math.min(
            (float) maxDimension / width,
            (float) maxDimension / height
        );

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Komprimuje bitmap na požadovanú veľkosť
     */
    private static byte[] compressToSize(Bitmap bitmap, long sizeMb) {
        long maxBytes = sizeMb * 1024 * 1024;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int quality = 95;

        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);

        // Dynamicky znižuj kvalitu ak je obrázok väčší ako limit
        while (stream.size() > maxBytes && quality > 20) {
            stream.reset();
            quality -= 5;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            Timber.d("Quality changed to %d, actual size: %d bytes", quality, stream.size());
        }

        return stream.toByteArray();
    }

    /**
     * Uloží zmenšený obrázok vedľa originálu a vráti novú cestu
     * @param originalPath Cesta k originálnemu obrázku
     * @param optimizedData Optimalizované dáta obrázka
     * @return Cesta k novému súboru alebo null pri chybe
     */
    public static String saveResizedImage(String originalPath, byte[] optimizedData) {
        if (originalPath == null || optimizedData == null) {
            return null;
        }

        File originalFile = new File(originalPath);
        File parentDir = originalFile.getParentFile();
        
        // Vytvor nový názov s koncovkou "_resized.jpg"
        String originalName = originalFile.getName();
        String newName;
        
        int lastDotIndex = originalName.lastIndexOf(".");
        if (lastDotIndex == -1) {
            // Ak nemá príponu, pridaj "_resized.jpg"
            newName = originalName + "_resized.jpg";
        } else {
            // Nahraď príponu za "_resized.jpg"
            String nameWithoutExt = originalName.substring(0, lastDotIndex);
            newName = nameWithoutExt + "_resized.jpg";
        }

        File resizedFile = new File(parentDir, newName);

        try (FileOutputStream fos = new FileOutputStream(resizedFile)) {
            fos.write(optimizedData);
            fos.flush();
            return resizedFile.getAbsolutePath();
        } catch (IOException e) {
            Timber.e(e, "Chyba pri ukladaní zmenšeného obrázka");
            return null;
        }
    }
    
    /**
     * Dekóduje 4K obrázok zo súboru
     */
    public static Bitmap decode4kFromFile(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        
        options.inSampleSize = calculateInSampleSize(options, 
            MAX_RESOLUTION, (int) (MAX_RESOLUTION * 9.0 / 16.0));
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        
        return BitmapFactory.decodeFile(filePath, options);
    }
}
