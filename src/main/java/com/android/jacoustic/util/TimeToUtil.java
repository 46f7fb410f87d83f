package com.android.jacoustic.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Conversions between the server's dates and timestamps in seconds.
 */
public class TimeToUtil {

	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * A date written in the given pattern (e.g. "yyyy/MM/dd HH:mm:ss") as a timestamp in seconds,
	 * the unit StringUtil.timeStampToDate takes; 0 when the text doesn't match the pattern.
	 */
	public static long covertToLong(String date, String format) {
		try {
			return new SimpleDateFormat(format).parse(date).getTime() / 1000;
		} catch (ParseException e) {
			return 0;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * The days left until a timestamp in seconds, a started day counting as one; 0 once it has
	 * passed or when the text is no number.
	 */
	public static int timeStampToInt(String endTime) {
		try {
			long left = Long.parseLong(endTime.trim()) * 1000 - System.currentTimeMillis();
			return left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
