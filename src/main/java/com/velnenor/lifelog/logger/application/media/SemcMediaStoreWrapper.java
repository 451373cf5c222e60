/*
 * Detects once, when the class is loaded, whether an extended-images media store is present, and
 * reports which image content URI to query. The probe uses reflection to load the provider
 * classes, fetch the external-volume URI and confirm that the provider's column names match those
 * declared in ExtendedColumns. Any mismatch or listed reflection failure leaves the standard
 * MediaStore images URI in use.
 */
package com.velnenor.lifelog.logger.application.media;

import android.net.Uri;
import android.provider.MediaStore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SemcMediaStoreWrapper {

    private static final String SEMC_EXTENDED_IMAGES = "com.sonyericsson.provider.SemcMediaStore$ExtendedImages$Media";
    private static final String SEMC_EXTENDED_IMAGE_COLUMNS =
            "com.sonyericsson.provider.SemcMediaStore$ExtendedImages$ExtendedImageColumns";
    private static final String EXTERNAL_VOLUME = "external";
    private static final String METHOD_GET_URI = "getContentUri";
    private static final String FIELD_SOMC_CATEGORY = "SOMC_FOLDER_CATEGORY";
    private static final String FIELD_SOMC_FILE_TYPE = "SOMC_FILE_TYPE";

    /**
     * Set inside the probe; it has no initializer, so the value stored while the next field is
     * initialized is not overwritten afterward.
     */
    private static Uri sExtendedImagesUri;
    private static boolean sExtendedImagesAvailable = existExtendedImagesClass();

    private static boolean existExtendedImagesClass() {
        try {
            Class<?> extImages = Class.forName(SEMC_EXTENDED_IMAGES);
            Method getContentUriMethod = extImages.getMethod(METHOD_GET_URI, String.class);
            // The URI is stored before the column checks, so it may be set even when the probe
            // ends up false; getImagesContentUri only returns it when the probe succeeded.
            sExtendedImagesUri = (Uri) getContentUriMethod.invoke(null, EXTERNAL_VOLUME);

            Class<?> extImageCol = Class.forName(SEMC_EXTENDED_IMAGE_COLUMNS);
            String somcFileType = extImageCol.getDeclaredField(FIELD_SOMC_FILE_TYPE).get(null).toString();
            // A mismatch is turned into NoSuchFieldException so it falls into the same catch and
            // yields false.
            if (!somcFileType.equals(ExtendedColumns.SOMC_FOLDER_TYPE)) {
                throw new NoSuchFieldException();
            }
            String somcCategory = extImageCol.getDeclaredField(FIELD_SOMC_CATEGORY).get(null).toString();
            if (!somcCategory.equals(ExtendedColumns.SOMC_FOLDER_CATEGORY)) {
                throw new NoSuchFieldException();
            }

            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException
                | IllegalAccessException | InvocationTargetException | NoSuchFieldException ignored) {
        }
        return false;
    }

    public static boolean isExtendedImagesAvailable() {
        return sExtendedImagesAvailable;
    }

    public static Uri getImagesContentUri() {
        return sExtendedImagesAvailable ? sExtendedImagesUri : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }


    /**
     * Extends the standard image columns so a projection can mix them with the two extra column
     * names, which the probe requires to match exactly.
     */
    public interface ExtendedColumns extends MediaStore.Images.ImageColumns {

        String SOMC_FOLDER_CATEGORY = "somccategory";
        String SOMC_FOLDER_TYPE     = "somctype";
    }
}
