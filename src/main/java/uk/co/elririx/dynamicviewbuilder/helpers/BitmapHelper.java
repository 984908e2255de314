/*
 * Loads an image file as a bitmap scaled to fit a bounding box with its aspect ratio kept, then
 * turns it upright from its EXIF orientation through ExifUtil. The first
 * createScaledBitmapProportional reads only the size, picks a power-of-two sample size, decodes,
 * scales with a fit-to-center matrix and rotates. It returns everything in a
 * CreateScaledBitmapProportional, or null on failure. The second overload writes that result to a
 * file, copies selected EXIF tags from the source with copyExif, then fixes the orientation and
 * size tags.
 */
package uk.co.elririx.dynamicviewbuilder.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {

    private static final String TAG = BitmapHelper.class.getSimpleName();

    private static String getLogTAG() {
        return TAG;
    }

    /**
     * Result of one scaling: the final bitmap, whether ExifUtil transformed it, the EXIF read from
     * the source file, and the bitmap's width and height after rotation.
     */
    public static class CreateScaledBitmapProportional {
        public Bitmap bitmapResult;
        public boolean bitmapRotated;
        public ExifInterface inExif;
        public int dstWidth;
        public int dstHeight;

        public CreateScaledBitmapProportional(Bitmap bitmapResult,
                                              boolean bitmapRotated,
                                              ExifInterface inExif,
                                              int dstWidth,
                                              int dstHeight) {
            this.bitmapResult = bitmapResult;
            this.bitmapRotated = bitmapRotated;
            this.inExif = inExif;
            this.dstWidth = dstWidth;
            this.dstHeight = dstHeight;
        }
    }

    /**
     * Decode the bitmap file and scale it to fit within the given bounds, keeping the aspect ratio of the source
     * @param src The path to the bitmap file
     * @param dstWidth The bounding width
     * @param dstHeight The bounding height
     * @param forceDimensionsToRequestedSize If false, the source dimensions are used as bounds instead
     */
    public static CreateScaledBitmapProportional createScaledBitmapProportional(
            String src,
            int dstWidth,
            int dstHeight,
            boolean forceDimensionsToRequestedSize) {

        // Stays null when an IOException or OutOfMemoryError is caught, which callers take as
        // failure.
        CreateScaledBitmapProportional createScaledBitmapProportional = null;
        InputStream in = null;

        try {
            in = new FileInputStream(src);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the image's size into options, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            // The bounds pass has consumed this stream, so the file is opened again below for the
            // real decode.
            in.close();

            // Read from the source now so its tags can be copied onto a written file later.
            ExifInterface inExif = new ExifInterface(src);

            int srcWidth = options.outWidth;
            int srcHeight = options.outHeight;

            // With forcing off, the source size becomes the box, so the sample size stays 1 and
            // the scale factor comes out as 1.
            if(!forceDimensionsToRequestedSize) {
                dstWidth = srcWidth;
                dstHeight = srcHeight;
            }

            int inSampleSize = calculateInSampleSize(options, dstWidth, dstHeight);

            in = new FileInputStream(src);

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // The decoder shrinks by this factor while reading, e.g. 8 turns a 4000 by 3000 file
            // into a 500 by 375 bitmap, which the matrix step below then fits exactly.
            decodeOptions.inSampleSize = inSampleSize;

            Bitmap bitmapSrc = BitmapFactory.decodeStream(in, null, decodeOptions);
            in.close();
            // Not a decodable image
            if (bitmapSrc == null) {
                return null;
            }

            // A CENTER fit scales uniformly by the smaller of the two ratios; for 500 by 375 into
            // 250 by 250 that is min(0.5, 0.667) = 0.5.
            Matrix m = new Matrix();
            RectF inRect = new RectF(0, 0, bitmapSrc.getWidth(), bitmapSrc.getHeight());
            RectF outRect = new RectF(0, 0, dstWidth, dstHeight);
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

            float[] values = new float[9];
            // values[0] and values[4] are the matrix's x and y scale, both equal here, so the
            // target is 250 by 187 after the cast truncates 187.5.
            m.getValues(values);

			/* final width and height should correspond to a matrix */
            dstWidth = (int) (bitmapSrc.getWidth() * values[0]);
            dstHeight = (int) (bitmapSrc.getHeight() * values[4]);

            Bitmap bitmapResult = Bitmap.createScaledBitmap(bitmapSrc, dstWidth, dstHeight, true);

            // Rotation comes after scaling so it works on the smaller bitmap; on a successful
            // rotation bitmapResult is recycled, so only the returned bitmap may be used.
            ExifUtil.RotateBitmapResult rotateBitmapResult = ExifUtil.rotateBitmap(src, bitmapResult);

            // The saved image's size, after any rotation
            createScaledBitmapProportional = new CreateScaledBitmapProportional(rotateBitmapResult.bitmap, rotateBitmapResult.rotated, inExif,
                    rotateBitmapResult.bitmap.getWidth(), rotateBitmapResult.bitmap.getHeight());

        } catch (IOException e) {
            Log.e(getLogTAG(), e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            // Running out of memory on a large image is logged and yields null, like an I/O
            // failure.
            Log.e(getLogTAG(), e.getMessage(), e);
        } finally {
            // Closes whichever stream was opened last; on the normal path the explicit closes
            // above have already run, and closing a file stream again has no effect.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }

        return createScaledBitmapProportional;
    }

    /**
     * Returns false when decoding fails or any exception is thrown; the output file may already
     * exist when a later step fails.
     */
    public static Boolean createScaledBitmapProportional(String src, String dst, int width, int height, boolean forceDimensionsToRequestedSize, Bitmap.CompressFormat outputFormat, int quality) {
        try
        {
            CreateScaledBitmapProportional createScaledBitmapProportional = createScaledBitmapProportional(src, width, height, forceDimensionsToRequestedSize);

            if(createScaledBitmapProportional == null) {
                return false;
            }else {
                FileOutputStream out = new FileOutputStream(dst);
                createScaledBitmapProportional.bitmapResult.compress(outputFormat, quality, out);
                out.close();

                // The written file is opened for EXIF so tags can be added to it and saved back.
                ExifInterface outExif = new ExifInterface(dst);

                // Copying comes before the orientation fix, since copyExif also copies the source
                // orientation, which the rotated case must then overwrite.
                copyExif(createScaledBitmapProportional.inExif, outExif);

                //Orientation is set during rotation so remove this as the photo has been rotated
                if(createScaledBitmapProportional.bitmapRotated){
                    outExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_UNDEFINED));
                }

                // Size tags take the final bitmap's size, which is swapped from the scaled size
                // when a 90 or 270 degree turn was applied.
                outExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(createScaledBitmapProportional.dstHeight));
                outExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(createScaledBitmapProportional.dstWidth));
                try{
                    outExif.saveAttributes();
                }catch(NullPointerException e){
                    Log.e(getLogTAG(), "Unable to save exif data.", e);
                }
                return true;
            }
        }
        catch (Exception e)
        {
            Log.e(getLogTAG(), e.getMessage(), e);
        }
        return false;
    }

    /**
     * Copies each listed tag only when the source has it, so absent tags are left unset rather
     * than written as null; some groups are gated on platform SDK level.
     */
    private static void copyExif(ExifInterface inExif, ExifInterface outExif){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            if(inExif.getAttribute(ExifInterface.TAG_F_NUMBER) != null){
                outExif.setAttribute(ExifInterface.TAG_F_NUMBER, inExif.getAttribute(ExifInterface.TAG_F_NUMBER));
            }
            if(inExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null){
                outExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, inExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
            }
            if(inExif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS) != null){
                outExif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, inExif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            if(inExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null){
                outExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, inExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
            }
            if(inExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null){
                outExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, inExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            if(inExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null){
                outExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, inExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
            }
            if(inExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null){
                outExif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, inExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
            }
            if(inExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null){
                outExif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, inExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
            }
            if(inExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null){
                outExif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, inExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
            }
        }

        if(inExif.getAttribute(ExifInterface.TAG_DATETIME) != null){
            outExif.setAttribute(ExifInterface.TAG_DATETIME, inExif.getAttribute(ExifInterface.TAG_DATETIME));
        }
        if(inExif.getAttribute(ExifInterface.TAG_FLASH) != null){
            outExif.setAttribute(ExifInterface.TAG_FLASH, inExif.getAttribute(ExifInterface.TAG_FLASH));
        }
        if(inExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null){
            outExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, inExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        }
        if(inExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null){
            outExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, inExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        }
        if(inExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null){
            outExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, inExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        }
        if(inExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null){
            outExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, inExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        }
        if(inExif.getAttribute(ExifInterface.TAG_MAKE) != null){
            outExif.setAttribute(ExifInterface.TAG_MAKE, inExif.getAttribute(ExifInterface.TAG_MAKE));
        }
        if(inExif.getAttribute(ExifInterface.TAG_MODEL) != null){
            outExif.setAttribute(ExifInterface.TAG_MODEL, inExif.getAttribute(ExifInterface.TAG_MODEL));
        }
        if(inExif.getAttribute(ExifInterface.TAG_ORIENTATION) != null){
            outExif.setAttribute(ExifInterface.TAG_ORIENTATION, inExif.getAttribute(ExifInterface.TAG_ORIENTATION));
        }
        if(inExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null){
            outExif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, inExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
        }

    }

    /**
     * Doubles the factor while both halves of the source still exceed the request; e.g. 4000 by
     * 3000 into 250 by 250 gives halves 2000 and 1500, and the loop goes 1, 2, 4, 8 and stops when
     * 2000/8 = 250 is no longer above 250.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
