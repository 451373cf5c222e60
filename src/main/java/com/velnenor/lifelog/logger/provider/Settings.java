package com.velnenor.lifelog.logger.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * ContentProvider - Settings database annotations
 */
public final class Settings implements BaseColumns {

	/**
	 * Holds only constants and is never instantiated. CONTENT_URI is the settings authority
	 * followed by the path segment map.
	 */
	private Settings() {
	}

	/** The settings content URI authority */
	public static final String AUTHORITY = "com.velnenor.lifelog.logger.provider.settings";

	/** The settings authority URI */
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	/** The settings _ID column */
	public static final String _ID = "_id";

	/** The settings KEY column */
	public static final String KEY = "key";

	/** The settings VALUE column */
	public static final String VALUE = "value";

	/**
	 * The content URI for this table.
	 */
	public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "map");

	/**
	 * The mime type of a directory of settings.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sonymobile.lifelog.logger.provider.settings.map";

	/**
	 * The mime type of a single setting item.
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.settings.map";
}
