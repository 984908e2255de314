/*
 * Resizes an image file to fit a requested box while keeping its aspect ratio, writes it in a
 * chosen format and carries selected EXIF tags over to the result. createScaledBitmapProportional
 * reads the source bounds and decodes a subsampled bitmap. It then scales that bitmap to fit,
 * compresses it to the destination, calls copyExif and stores the new dimensions.
 * bitmapToByteArray compresses a bitmap in memory. The static tag set through setTag is shared by
 * all logging in the class.
 */
package uk.co.elririx.cphelpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {

    /**
     * Log tag for every error logged here; it is static, so setTag changes it for all callers.
     */
    static String tag = "cphelpers.bitmaphelper";

    public static void setTag(String t)
    {
        BitmapHelper.tag = t;
    }

    /**
     * Returns true only when both the scaled image and its EXIF were written; decode failures, I/O
     * errors and EXIF errors are logged and return false. reqWidth and reqHeight must be positive
     * because they divide the source size.
     */
    public static Boolean createScaledBitmapProportional(
            String imageSource,
            String imageDest,
            int reqWidth,
            int reqHeight,
            Bitmap.CompressFormat format,
            int jpegQuality)
    {
        try {

            InputStream in = new FileInputStream(imageSource);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the dimensions and allocates no pixel memory, so the
            // sample size can be chosen before the full decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            // save the exif data so we can restore it to new photo
            ExifInterface oldexif = new ExifInterface(imageSource);

            int width = options.outWidth;
            int height = options.outHeight;

            in = new FileInputStream(imageSource);
            options = new BitmapFactory.Options();
            // Integer ratios give a coarse downsample, which BitmapFactory rounds down to a power
            // of two. For example, 4000x2000 into 800x600 gives max(5, 3) = 5 and is decoded at
            // 1/4 as 1000x500. A source smaller than the box gives 0, which is treated as 1, so
            // the full image is decoded.
            options.inSampleSize = Math.max(width/reqWidth, height/reqHeight);

            Bitmap originalBitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (originalBitmap == null) {
                Log.e(tag, String.format("%s is not an image that can be decoded", imageSource));
                return false;
            }

            Matrix m = new Matrix();

            RectF inRect = new RectF(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
            RectF outRect = new RectF(0, 0, reqWidth, reqHeight);
            // CENTER picks one uniform scale that fits the decoded bitmap inside the box. For
            // 1000x500 into 800x600 it is min(0.8, 1.2) = 0.8, giving 800x400; a 400x300 source is
            // enlarged by 2 to 800x600.
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

            float[] values = new float[9];
            m.getValues(values);

            // Indexes 0 and 4 of the 3x3 matrix hold the x and y scale factors; the int cast drops
            // fractional pixels.
            width = (int)(originalBitmap.getWidth() * values[0]);
            height = (int)(originalBitmap.getHeight() * values[4]);

            Bitmap newBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, true);

            try {

                // Closed before the EXIF is rewritten into the same file
                try (FileOutputStream out = new FileOutputStream(imageDest)) {
                    newBitmap.compress(format, jpegQuality, out);
                }
                // The old attributes were read before this file was written, so this still works
                // when imageDest is the same path as imageSource.
                ExifInterface newexif = new ExifInterface(imageDest);

                copyExif(oldexif, newexif);

                // The header records the scaled dimensions computed above, for example 800 and
                // 400.
                newexif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
                newexif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
                newexif.saveAttributes();

                return true;
            } catch (Exception e)
            {
                Log.e(tag, e.getMessage(), e);
            }
        } catch (IOException e1)
        {
            Log.e(tag, e1.getMessage(), e1);
        }

        return false;
    }

    public static byte[] bitmapToByteArray(Bitmap bmp, Bitmap.CompressFormat format, int jpegQuality)
    {
        // Compresses entirely in memory; jpegQuality affects lossy formats such as JPEG and is
        // ignored for PNG.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(format, jpegQuality, stream);
        return stream.toByteArray();
    }

    /**
     * Copies a fixed set of camera, time and GPS tags. Each tag is copied only when the source has
     * it, so missing tags are never written as null. This method only sets attributes, so the
     * caller must call saveAttributes on newexif.
     */
    public static void copyExif(ExifInterface oldexif, ExifInterface newexif)
    {
        // Each SDK check guards tag constants that exist only from that API level; the blocks are
        // independent, so a newer device runs all of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            if (oldexif.getAttribute(ExifInterface.TAG_F_NUMBER) != null)
            {
                newexif.setAttribute(ExifInterface.TAG_F_NUMBER, oldexif.getAttribute(ExifInterface.TAG_F_NUMBER));
            }
            if (oldexif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null)
            {
                newexif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, oldexif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
            }
            if (oldexif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS) != null)
            {
                newexif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, oldexif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            if (oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null)
            {
                newexif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
            }
            if (oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null)
            {
                newexif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, oldexif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            if (oldexif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null)
            {
                newexif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, oldexif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
            }
            if (oldexif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null)
            {
                newexif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, oldexif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
            }
            if (oldexif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null)
            {
                newexif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, oldexif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
            }
            if (oldexif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null)
            {
                newexif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, oldexif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
            }
        }
        if (oldexif.getAttribute(ExifInterface.TAG_DATETIME) != null)
        {
            newexif.setAttribute(ExifInterface.TAG_DATETIME, oldexif.getAttribute(ExifInterface.TAG_DATETIME));
        }
        if (oldexif.getAttribute(ExifInterface.TAG_FLASH) != null)
        {
            newexif.setAttribute(ExifInterface.TAG_FLASH, oldexif.getAttribute(ExifInterface.TAG_FLASH));
        }
        if (oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null)
        {
            newexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        }
        if (oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null)
        {
            newexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, oldexif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        }
        if (oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null)
        {
            newexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        }
        if (oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null)
        {
            newexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, oldexif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        }
        if (oldexif.getAttribute(ExifInterface.TAG_MAKE) != null)
        {
            newexif.setAttribute(ExifInterface.TAG_MAKE, oldexif.getAttribute(ExifInterface.TAG_MAKE));
        }
        if (oldexif.getAttribute(ExifInterface.TAG_MODEL) != null)
        {
            newexif.setAttribute(ExifInterface.TAG_MODEL, oldexif.getAttribute(ExifInterface.TAG_MODEL));
        }
        // Keeping the orientation tag lets viewers rotate the scaled image the same way as the
        // original, since the pixels themselves were not rotated.
        if (oldexif.getAttribute(ExifInterface.TAG_ORIENTATION) != null)
        {
            newexif.setAttribute(ExifInterface.TAG_ORIENTATION, oldexif.getAttribute(ExifInterface.TAG_ORIENTATION));
        }
        if (oldexif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null)
        {
            newexif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, oldexif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
        }
    }
}
