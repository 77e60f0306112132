/*
 * Keeps the display metrics and content resolver in static fields shared across the process, so
 * code without a Context can reach them; each getter returns null until its setter has run.
 */
package jp.galnovo.la.aide.android.snapcard;

import android.content.ContentResolver;
import android.util.DisplayMetrics;

public class ApplicationContainer {

	// displayMetrics
	private static DisplayMetrics displayMetrics = null;

	public static DisplayMetrics getDisplayMetrics() {
		return displayMetrics;
	}

	/**
	 * Overwrites any earlier value with the same object reference, not a copy.
	 */
	public static void setDisplayMetrics(DisplayMetrics displayMetrics) {
		ApplicationContainer.displayMetrics = displayMetrics;
	}

	// contentResolver
	private static ContentResolver contentResolver = null;

	public static ContentResolver getContentResolver() {
		return contentResolver;
	}

	public static void setContentResolver(ContentResolver contentResolver) {
		ApplicationContainer.contentResolver = contentResolver;
	}

}
