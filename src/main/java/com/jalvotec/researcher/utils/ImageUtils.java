/*
 * Prepares images for upload. It encodes a Bitmap as a Base64 string and scales a Bitmap to a
 * fixed width of 400 pixels, rotating it when needed. It also reads the rotation a photo needs
 * from its EXIF orientation, given either a file path or a stream. A caller typically gets the
 * degrees from getRotationBasedOnOrientation and passes them to scaleBitmapToServer.
 */
package com.jalvotec.researcher.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.media.ExifInterface;
import android.util.Base64;

import com.jalvotec.android.common.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    private final static Logger log = Logger.getLogger(ImageUtils.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    public static String encodeTobase64(Bitmap image) {
        // Flags 0 give android.util.Base64's default encoding.
        return encodeTobase64(image, 0);
    }

    public static String encodeTobase64(Bitmap image, int extraFlags) {
        // JPEG at quality 100 is the default format.
        return encodeTobase64(image, Bitmap.CompressFormat.JPEG, 100, extraFlags);
    }

    public static String encodeTobase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality,
                                        int extraFlags) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The image is compressed in memory only; the whole encoded image is held as bytes before
        // the Base64 step.
        image.compress(compressFormat, quality, baos);

        byte[] b = baos.toByteArray();

        // extraFlags is passed straight to android.util.Base64, so the caller controls padding,
        // line wrapping and URL-safe output.
        return Base64.encodeToString(b, extraFlags);

    }

    public static Bitmap scaleBitmapToServer(Bitmap bitmap, int rotateDegree) {
        log.d("scale bitmap orig size: [" + bitmap.getWidth() + ", " + bitmap.getHeight() + "]");
        int newWidth = 400;
        // Height keeps the aspect ratio and is truncated to an int. For example, 1600x1200 gives a
        // ratio of 1.333, so the new size is 400x300.
        int newHeight = (int) (newWidth / ((float) bitmap.getWidth() / bitmap.getHeight()));
        log.d("scale bitmap new size: [" + newWidth + ", " + newHeight + "]");
        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        // rotate image
        if (rotateDegree > 0) {
            // Rotation happens after scaling, so for 90 or 270 degrees the result ends up 400
            // pixels tall rather than wide. Zero or negative degrees leave the bitmap unrotated.
            Matrix matrix = new Matrix();
            matrix.postRotate(rotateDegree);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;

    }

    public static int getRotationBasedOnOrientation(String photoFullPath) {
        // check for image to rotate in matching to the orientation
        ExifInterface ei;
        int degree = 0;
        try {
            ei = new ExifInterface(photoFullPath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only the three pure rotation tags give degrees. Normal, flipped and transposed
            // orientations, or a missing tag, give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;

                default:
                    break;
            }
        } catch (IOException e) {
            // ignored
            degree = 0;
        }
        return degree;
    }


    /**
     * Same mapping as the path overload, but the EXIF data is read from the stream. An IOException
     * also gives 0.
     */
    public static int getRotationBasedOnOrientation(InputStream is) {
        // check for image to rotate in matching to the orientation
        ExifInterface ei;
        int degree = 0;
        try {
            ei = new ExifInterface(is);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;

                default:
                    break;
            }
        } catch (IOException e) {
            // ignored
            degree = 0;
        }
        return degree;
    }

}
