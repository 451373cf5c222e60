package com.velnenor.lifelog.logger.application.extension;

/**
 * Contains personal information related to the photo.
 */
public class MediaContent {
    /**
     * -1 marks a category that was never set. The id and date fields have no such marker and start
     * at 0.
     */
    private static final long DEFAULT_VALUE = -1L;

    private long mId; // Unique id of media
    private long mDateTaken; // The time in UTC the picture was taken in ms.
    /**
     * Starts at DEFAULT_VALUE so that a category never set can be told apart from a real category
     * 0.
     */
    private long mSomcCategory = DEFAULT_VALUE; // category for the media file.

    /**
     * Sets the id.
     * @param id Unique identifier of media
     */
    public void setId(long id) {
        mId = id;
    }

    /**
     * Gets the id.
     * @return Unique id of media
     */
    public long getId() {
        return mId;
    }

    /**
     * Sets the date taken.
     * @param dateTaken This time in UTC the picture was taken in ms.
     */
    public void setDateTaken(long dateTaken) {
        mDateTaken = dateTaken;
    }

    /**
     * Gets the date taken.
     * @return The time in UTC the picture was taken in ms.
     */
    public long getDateTaken() {
        return mDateTaken;
    }

    /**
     * Sets the SOMC category
     * @param somcCategory The SOMC category.
     */
    public void setSomcCategory(long somcCategory) {
        mSomcCategory = somcCategory;
    }

    /**
     * Gets the SOMC category.
     * @return Returns the SOMC category.
     */
    public long getSomcCategory() {
        return mSomcCategory;
    }
}
