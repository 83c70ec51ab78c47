/*
 * Bitmap helpers that read image dimensions without decoding pixels and compute an integer
 * downscale factor. The main entry decodes a file either subsampled or in full and then fitted to
 * a target box, depending on that factor and the heap limit. Each loader returns null instead of
 * throwing when the path is null, the file is missing or decoding fails.
 */
package games.my.mrgs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import games.my.mrgs.MRGSLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Вспомогательный класс, для работы с изображениями (например загрузка изображения уменьшенных/растянутых по размеру)
 */

@SuppressWarnings("WeakerAccess")
public class MRGSImageUtils {

    /**
     * Takes the larger of the height and width ratios, rounded down. A 4000x3000 source for a
     * 1000x1000 target gives max(3.0, 4.0) = 4. A source smaller than the target gives 0.
     */
    public static long getScaleFactor(int fromWidth, int fromHeight, int toWidth, int toHeight) {
        return Math.round(
            Math.floor(
                Math.max(
                    fromHeight / (float)toHeight,
                    fromWidth / (float)toWidth
                )
            )
        );
    }

    public static Bitmap scaleBitmap(Bitmap image, int newWidth, int newHeight) {
        return scaleBitmap(image, newWidth, newHeight, false);
    }

    public static Bitmap scaleBitmap(Bitmap image, int newWidth, int newHeight, boolean filter) {
        float width  = image.getWidth();
        float height = image.getHeight();

        // The smaller ratio keeps the aspect ratio and fits the image inside the box. 400x200 into
        // 100x100 uses min(0.5, 0.25) = 0.25 and gives 100x50, with sizes truncated to whole
        // pixels.
        float ratio = Math.min(newHeight / height, newWidth / width);

        return(Bitmap.createScaledBitmap(image, (int)(width * ratio), (int)(height * ratio), filter));
    }

    public static Rect getBitmapSize(String bitmapPath) {
        if (bitmapPath == null) {
            // A zero-sized rectangle stands for "no size available", both for a null path and for
            // a missing file.
            return  new Rect(0, 0, 0 ,0);
        }

        File imageFile = new File(bitmapPath);
        if (!imageFile.exists()) {
            return  new Rect(0, 0, 0 ,0);
        }

        int outHeight = 0, outWidth = 0;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only the header is read: the options receive the
            // dimensions and no pixel memory is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(bitmapPath, options);
            outHeight = options.outHeight;
            outWidth = options.outWidth;
        }
        catch (Throwable exception) {
            // ignore, empty size is returned
        }

        return new Rect(0, 0, outWidth, outHeight);
    }


    public static Bitmap loadScaledBitmapFromFilePath(String bitmapPath, int bitmapWidth, int bitmapHeight, int targetWidth, int targetHeight) {

        Bitmap bitmap = null;

        try {
            long availableMemory = Runtime.getRuntime().maxMemory();

            int scaleFactor = (int) MRGSImageUtils.getScaleFactor(bitmapWidth, bitmapHeight, targetWidth, targetHeight);
            // Subsampled decoding is used when the heap limit is below about 68 MB or the image is
            // at least twice the target. Otherwise the full image is decoded and then fitted to
            // the target size.
            if (availableMemory < 68000000 || scaleFactor >= 2) {
                bitmap = MRGSImageUtils.getScaledBitmap(bitmapPath, scaleFactor);
            } else {
                bitmap = MRGSImageUtils.getBitmap(bitmapPath);

                if (bitmap != null)
                    bitmap = MRGSImageUtils.scaleBitmap(bitmap, targetWidth, targetHeight);
            }

        } catch (OutOfMemoryError e) {

            // On OutOfMemoryError a collection is requested and null is returned, whichever branch
            // failed.
            System.gc();
        }

        return bitmap;
    }

    public static Bitmap getScaledBitmap(String filepath, int scaleComp) {
        if(filepath == null)
            return(null);

        File file = new File(filepath);
        if(!file.exists())
            return(null);

        Bitmap bitmap=null;
        try {
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inJustDecodeBounds=false;
            // The decoder treats values of 1 or less as full size and uses a power-of-two sample
            // size, so a factor of 3 decodes like 2.
            options.inSampleSize = scaleComp;
            bitmap = BitmapFactory.decodeFile(filepath, options);
        }
        catch (Throwable e) {
            MRGSLog.error("getScaledBitmap", e);
        }


        return(bitmap);
    }

    public static Bitmap getBitmap(String filePath) {

        Bitmap myBitmap = null;

        if(filePath != null) {
            File imgFile = new File(filePath);

            if(imgFile.exists()) {
                try {
                    FileInputStream is = new FileInputStream(imgFile);
                    BufferedInputStream bis = new BufferedInputStream(is);
                    // The stream is closed only after a successful open. A file that cannot be
                    // decoded yields null.
                    myBitmap = BitmapFactory.decodeStream(bis);
                    MRGSStreamUtils.closeSilently(bis);
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            else {
                MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists");
            }
        }
        return(myBitmap);
    }
}
