/*
 * Shows a short toast through the application context, so callers need no Activity; one overload
 * takes a string resource id, the other literal text.
 */
package com.android.jacoustic.util;

import android.widget.Toast;

import com.android.jacoustic.SCSDBaseApplication;

public class ToastUtil {
	public static void showMessage(int resId) {
		Toast toast = Toast.makeText(SCSDBaseApplication.getAppContext(), resId,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void showMessage(CharSequence msg) {
		Toast toast = Toast.makeText(SCSDBaseApplication.getAppContext(), msg,
				Toast.LENGTH_SHORT);
		toast.show();
	}
}
