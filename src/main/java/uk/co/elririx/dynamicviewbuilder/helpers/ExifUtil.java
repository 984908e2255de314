/*
 * Turns a bitmap upright according to the EXIF orientation tag of the file it came from, reporting
 * in a RotateBitmapResult whether a transformed copy replaced it.
 */
package uk.co.elririx.dynamicviewbuilder.helpers;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

public class ExifUtil {

    public static class RotateBitmapResult{
        public Bitmap bitmap;
        public boolean rotated;

        public RotateBitmapResult(Bitmap bitmap, boolean rotated) {
            this.bitmap = bitmap;
            this.rotated = rotated;
        }
    }

    /**
     * Returns the input bitmap untouched, with rotated false, when the tag cannot be read or is
     * normal, absent or unknown, and also when building the copy runs out of memory.
     */
    public static RotateBitmapResult rotateBitmap(String photoPath, Bitmap bitmap) {

        Matrix matrix = new Matrix();

        int orientation = 0;

        try {
            orientation = getExifOrientation(photoPath);
        } catch (IOException e) {
            e.printStackTrace();
            return new RotateBitmapResult(bitmap, false);
        }

        if (orientation == ExifInterface.ORIENTATION_NORMAL) {
            return new RotateBitmapResult(bitmap, false);
        }

        // Mirrored cases combine a rotation with a horizontal mirror, e.g. rotating 180 and then
        // mirroring gives the vertical flip.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return new RotateBitmapResult(bitmap, false);
        }

        try {
            Bitmap rotBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            // The source is recycled once the copy exists, so when rotated is true callers must
            // use only the returned bitmap.
            bitmap.recycle();

            return new RotateBitmapResult(rotBitmap, true);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return new RotateBitmapResult(bitmap, false);
        }

    }

    private static int getExifOrientation(String filepath) throws IOException {
        ExifInterface exif = new ExifInterface(filepath);

        // A file without an orientation tag counts as normal, so rotateBitmap leaves its bitmap as
        // it is.
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }
}
