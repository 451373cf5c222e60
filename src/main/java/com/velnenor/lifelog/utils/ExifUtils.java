/*
 * Finds the EXIF orientation of an image behind a URI and turns an orientation value into a
 * rotation matrix. getOrientation first asks the content provider for a stored rotation angle and
 * maps it through angleToExifOrientation. If that gives 0, it falls back to scanning the first
 * bytes of the image stream for the orientation entry. Both lookups report 0 when they fail, and
 * getTransformationMatrix rotates only for the three rotation constants.
 */
package com.velnenor.lifelog.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.velnenor.lifelog.activityengine.logging.Logger;

import java.io.IOException;
import java.io.InputStream;

public class ExifUtils {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ExifUtils() {}

    /**
     * Get the orientation the exif data associated with the image uri.
     * @param context A context reference.
     * @param uri The uri to resolve to orientation for.
     * @return Returns the orientation associated with the image or 0 if no exif data is present.
     */
    public static int getOrientation(Context context, Uri uri) {
        // 0 is the result for a null uri, and it is also the value that means "unknown" and
        // triggers the stream fallback.
        int orientation = 0;
        if (uri != null) {
            orientation = getExifOrientationFromDatabase(context, uri);
            // The database step returns 0 only when no row was read: the URI is not a media URI,
            // the query failed, or the cursor was empty. A stored angle of 0 maps to
            // ORIENTATION_NORMAL, which is nonzero, so in that case the stream is never read.
            if (orientation == 0) {
                orientation = getExifOrientationFromStream(context, uri);
            }
        }
        return orientation;
    }

    private static int getExifOrientationFromStream(Context context, Uri imageUri) {
        int result = 0;

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            InputStream inputStream = null;
            try {
                inputStream = contentResolver.openInputStream(imageUri);
                if (inputStream != null) {
                    boolean isBigEndian = false;
                    // Only one read of up to 100 bytes is made, and it may return fewer. If it
                    // returns -1, every scan loop below is skipped and the result stays 0.
                    byte[] data = new byte[100];

                    int data_read = inputStream.read(data, 0, data.length);

                    // The search begins at offset 6. The bound data_read - 4 keeps data[i + 3]
                    // inside the bytes actually read.
                    int i = 6;
                    boolean foundExif = false;
                    while (i < data_read - 4 && !foundExif) {
                        if (data[i] == 'E' && data[i + 1] == 'x' && data[i + 2] == 'i'
                                && data[i + 3] == 'f') {
                            foundExif = true;
                        }
                        i++;
                    }

                    if (foundExif) {
                        // After a match starting at p, the loop has already left i at p + 1.
                        // Adding 5 moves i to p + 6, two bytes past the four matched letters.
                        i += 5;

                        boolean foundEndianInfo = false;
                        // The first "II" or "MM" pair found sets the byte-order flag. That flag
                        // decides which byte is checked next and which pattern and offset the
                        // orientation scan uses.
                        while (i < data_read - 2 && !foundEndianInfo) {
                            if (data[i] == 'I' && data[i + 1] == 'I') {
                                isBigEndian = true;
                                foundEndianInfo = true;
                            } else if (data[i] == 'M' && data[i + 1] == 'M') {
                                isBigEndian = false;
                                foundEndianInfo = true;
                            }
                            i++;
                        }

                        if (foundEndianInfo) {
                            // After a marker at q, i is at q + 1, so adding 3 moves it to q + 4.
                            i += 3;

                            boolean foundVersion = false;
                            if (isBigEndian && data[i] == 8) {
                                foundVersion = true;
                            } else if (!isBigEndian && data[i + 3] == 8) {
                                foundVersion = true;
                            }

                            if (foundVersion) {
                                boolean foundOrientation = false;
                                // Slides over the buffer looking for a fixed eight-byte pattern
                                // whose order depends on the flag. The bound data_read - 10 keeps
                                // data[i + 9] in range.
                                while (i < data_read - 10 && !foundOrientation) {
                                    boolean foundExifStartTag;
                                    if (isBigEndian) {
                                        foundExifStartTag = data[i] == 0x12
                                                && data[i + 1] == 0x01
                                                && data[i + 2] == 0x03
                                                && data[i + 3] == 0x00
                                                && data[i + 4] == 0x01
                                                && data[i + 5] == 0x00
                                                && data[i + 6] == 0x00
                                                && data[i + 7] == 0x00;
                                        if (foundExifStartTag) {
                                            // The orientation is taken as the signed byte right
                                            // after the pattern. In the other byte order it is
                                            // taken one byte later, at i + 9.
                                            result = data[i + 8];
                                            foundOrientation = true;
                                        }
                                    } else {
                                        foundExifStartTag = data[i] == 0x01
                                                && data[i + 1] == 0x12
                                                && data[i + 2] == 0x00
                                                && data[i + 3] == 0x03
                                                && data[i + 4] == 0x00
                                                && data[i + 5] == 0x00
                                                && data[i + 6] == 0x00
                                                && data[i + 7] == 0x01;
                                        if (foundExifStartTag) {
                                            result = data[i + 9];
                                            foundOrientation = true;
                                        }
                                    }
                                    i++;
                                }
                            }
                        }
                    }
                }
            } catch (IOException | SecurityException e) {
                // IO and permission failures are only logged. The method then returns whatever
                // result held, which is 0 unless a value was already read.
                Logger.e("Exception in ExifUtils#getExifOrientationFromStream " + e.getMessage());
            } finally {
                // Runs on success and on failure, including when the stream was never opened and
                // is still null.
                StreamUtils.closeQuietly(inputStream);
            }
        }
        return result;
    }

    private static int getExifOrientationFromDatabase(Context context, Uri imageUri) {
        int result = 0;
        // Only URIs whose authority is exactly "media" are queried. Any other URI goes straight to
        // the stream scan.
        if (isMediaUri(imageUri)) {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver != null) {
                Cursor cursor = null;
                try {
                    String[] columns = {"orientation"};
                    cursor = context.getContentResolver().query(
                            imageUri, columns, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int orientation = cursor.getInt(0);
                            result = angleToExifOrientation(orientation);
                        }
                    }
                } catch (Exception e) {
                    // Ignore the error since we can try to load from stream instead.
                } finally {
                    // The cursor is closed even when the query threw, since errors are swallowed
                    // above.
                    StreamUtils.closeQuietly(cursor);
                }
            }
        }

        return result;

    }

    /**
     * Angles 90, 180 and 270 map to the matching rotation constant. Any other angle, including 0
     * and negative values, gives ORIENTATION_NORMAL.
     */
    private static int angleToExifOrientation(int angle) {
        int orientation;
        switch (angle) {
            case 90:
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                orientation = ExifInterface.ORIENTATION_NORMAL;
                break;
        }
        return orientation;
    }

    private static boolean isMediaUri(Uri uri) {
        return "media".equals(uri.getAuthority());
    }

    /**
     * Returns the transformation matrix for the provided exif orientation.
     * @param orientation The exif orientation.
     * @return The matrix for the specified orientation.
     */
    public static Matrix getTransformationMatrix(int orientation) {
        // The new Matrix starts as the identity. The default branch leaves it unchanged, so
        // normal, unknown or flipped orientations produce no transform.
        Matrix transportationMatrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                transportationMatrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                transportationMatrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                transportationMatrix.setRotate(270);
                break;
            default:
                break;
        }

        return transportationMatrix;
    }
}
