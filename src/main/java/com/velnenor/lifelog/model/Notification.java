package com.velnenor.lifelog.model;

import java.util.Objects;

/**
 * Immutable value object: every field is final and set only in the constructor.
 */
public class Notification {
	/**
	 * 
	 * the descriptive notification data to send to the user
	 * 
	 */
	private final String mData;
	/**
	 * the id for the notification, can be the id for an Card.
	 * 
	 */
	private final String mDataId;

	/**
	 * the type of data id is
	 */
	public enum DataType {

		/**
		 * Card type of notification
		 */
		CARD;
	}

	/**
	 * the type of the notification SYSTEM or BADGE
	 */
	public enum NotificationType {
		/**
		 * System notification display
		 */
		SYSTEM,
		/**
		 * Badge type notification
		 */
		BADGE;
	}

	private final DataType mDataType;
	private final NotificationType mNotificationType;
	private final boolean mShow;

	public Notification(final String dataId, final DataType dataType, final NotificationType notificationType,
	        final boolean show, final String data) {
		this.mDataId = dataId;
		this.mDataType = dataType;
		this.mNotificationType = notificationType;
		this.mShow = show;
		this.mData = data;
	}

	public String getDataId() {
		return mDataId;
	}

	public DataType getDataType() {
		return mDataType;
	}

	public NotificationType getNotificationType() {
		return mNotificationType;
	}

	/**
	 * Whether this notification should be shown.
	 */
	public boolean isShow() {
		return mShow;
	}

	public String getData() {
		return mData;
	}

	/**
	 * Two notifications are equal only when all five fields match, including the show flag.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		final Notification that = (Notification) o;
		return mShow == that.mShow && Objects.equals(mDataId, that.mDataId) && mDataType == that.mDataType
		        && mNotificationType == that.mNotificationType && Objects.equals(mData, that.mData);
	}

	/**
	 * Hashes the same five fields used by equals.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(mDataId, mDataType, mNotificationType, mShow, mData);
	}
}
