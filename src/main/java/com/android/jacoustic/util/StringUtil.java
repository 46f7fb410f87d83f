package com.android.jacoustic.util;

import android.app.Service;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Text checks and formats used across the screens.
 */
public class StringUtil {

	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * True for null, "" and text of blanks only.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * The text itself, or "" for null, so it can be shown as is.
	 */
	public static String getDefultString(String str) {
		return str == null ? "" : str;
	}

	/**
	 * An 11-digit mobile number starting with 1, e.g. 13800138000.
	 */
	public static boolean isPhoneNumerValid(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}

	public static boolean checkEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * A timestamp in seconds as yyyy-MM-dd, e.g. 86400 gives 1970-01-02 in UTC.
	 */
	public static String timeStampToDate(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
	}

	/**
	 * The same for a timestamp in seconds written as text; text that is no number gives "".
	 */
	public static String timeStampToDate(String seconds) {
		try {
			return timeStampToDate(Long.parseLong(seconds.trim()));
		} catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * A time in milliseconds as the server takes listening times: yyyy-MM-dd HH:mm:ss.
	 */
	public static String listenTimeToDate(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/**
	 * The app's versionCode.
	 */
	public static int getLoaclVersion(Context context) {
		return ApplicationUtil.getVersionCode(context);
	}

	/**
	 * Ends the service that asks for it once it has saved what it must keep.
	 */
	public static void onExit(Service service) {
		service.stopSelf();
	}
}
