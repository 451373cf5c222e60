package com.velnenor.lifelog.logger.application.extension;

import android.net.Uri;
import android.provider.MediaStore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wrapper for the semc media store that may not be available.
 *
 */
public class SemcMediaStoreWrapper {

    private static final String EXTERNAL_VOLUME = "external";
    private static final String METHOD_GET_URI = "getContentUri";
    private static final String SEMC_EXTENDED_IMAGES = "com.sonyericsson.provider.SemcMediaStore$ExtendedImages$Media";
    private static final String SEMC_EXTENDED_IMAGE_COLUMNS = "com.sonyericsson.provider.SemcMediaStore$ExtendedImages$ExtendedImageColumns";
    private static final String FIELD_SOMC_CATEGORY = "SOMC_FOLDER_CATEGORY";
    private static final String FIELD_SOMC_FILE_TYPE = "SOMC_FILE_TYPE";

    public static final int SOMC_CATEGORY_SEQUENCE = 2;
    public static final int SOMC_CATEGORY_SEQUENCE_COVER = 3;
    public static final int SOMC_FILE_TYPE_BURST_IMAGE = 0x00000081;

    /**
     * Fixed once at class load; later calls never re-probe.
     */
    private static boolean sExtendedImagesAvailable;
    private static Uri sExtendedImagesUri;

    static {
        // The probe also sets sExtendedImagesUri as a side effect.
        sExtendedImagesAvailable = existExtendedImagesClass();
    }

    /**
     * Check whether the SOMC extended image classes exist on the platform.
     *
     * @return True if the extended images can be used on the platform.
     */
    private static boolean existExtendedImagesClass() {
        try {
            Class<?> extImages = Class.forName(SEMC_EXTENDED_IMAGES);
            Method m = extImages.getMethod(METHOD_GET_URI, String.class);
            // A static call, so the receiver is null. The uri is assigned before the checks below,
            // but it is only returned when the probe succeeds.
            sExtendedImagesUri = (Uri) m.invoke(null, EXTERNAL_VOLUME);
            Class<?> extImageCol = Class.forName(SEMC_EXTENDED_IMAGE_COLUMNS);
            // The platform's constant values must equal ExtendedColumns exactly. Any mismatch is
            // treated as if the classes were missing.
            String fileType = extImageCol.getDeclaredField(FIELD_SOMC_FILE_TYPE).get(null).toString();
            if (!fileType.equals(ExtendedColumns.SOMC_FOLDER_TYPE)) {
                throw new NoSuchFieldException();
            }
            String folderCategory = extImageCol.getDeclaredField(FIELD_SOMC_CATEGORY).get(null).toString();
            if (!folderCategory.equals(ExtendedColumns.SOMC_FOLDER_CATEGORY)) {
                throw new NoSuchFieldException();
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException
                | InvocationTargetException | NoSuchFieldException e) {
            return false;
        }
        return true;
    }

    public static boolean isExtendedImagesAvailable() {
        return sExtendedImagesAvailable;
    }

    public static Uri getImagesContentUri() {
        // return the extended images URI if available, otherwise the standard one
        return sExtendedImagesAvailable ? sExtendedImagesUri : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Columns specific to the extended images table that we would like to retrieve in queries.
     */
    public interface ExtendedColumns extends MediaStore.Images.ImageColumns {
        /**
         * These values are compared against the platform fields at class load. Changing them turns
         * the extended table off.
         */
        String SOMC_FOLDER_TYPE = "somctype";
        String SOMC_FOLDER_CATEGORY = "somccategory";
    }

}
