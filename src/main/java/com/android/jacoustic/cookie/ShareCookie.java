/*
 * Persists small per-install settings and the logged-in user. Flags, a nickname for each account,
 * the background colour and the last version code all go through one private SharedPreferences
 * file named by COOKIE_FILE, and each setter commits synchronously. The user is Java-serialized to
 * a separate private internal file. getUserInfo links the two stores: when the user file cannot be
 * read, it clears the login flag. Every method takes its context from SCSDBaseApplication, so the
 * application must already exist before any call.
 */
package com.android.jacoustic.cookie;

import static com.android.jacoustic.cookie.Constant.COOKIE_FILE;
import static com.android.jacoustic.cookie.Constant.IS_FIRST_ENTER;
import static com.android.jacoustic.cookie.Constant.IS_LOGIN_AUTH;
import static com.android.jacoustic.cookie.Constant.IS_ONLY_WIFI;
import static com.android.jacoustic.cookie.Constant.LAST_VERSION;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.android.jacoustic.SCSDBaseApplication;
import com.android.jacoustic.bean.UserEntity;
import com.android.jacoustic.util.ApplicationUtil;
import com.android.jacoustic.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ShareCookie {

	/**
	 * Internal file that holds the serialized UserBean, kept apart from the preferences file.
	 */
	private static final String USER_INFO = "user_infos";
	private static final String SATEL_LITE_MENU_IS_OPEN = "SATEL_LITE_MENU_IS_OPEN";
	private static final String BACKGROUND_COLOR = "back_color";

	/**
	 * getSatellitemenu returns true until a value has been saved under this key.
	 */
	public static void saveSatellitemenu(boolean isOpen){
		SharedPreferences preferences = SCSDBaseApplication.getAppContext().getSharedPreferences(COOKIE_FILE, Activity.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putBoolean(SATEL_LITE_MENU_IS_OPEN, isOpen);
		edit.commit();
	}
	public static boolean getSatellitemenu(){
		return SCSDBaseApplication.getAppContext().getSharedPreferences(COOKIE_FILE, Activity.MODE_PRIVATE).getBoolean(SATEL_LITE_MENU_IS_OPEN, true);
	}
	
	/**
	 * The account string itself is the preference key, so nicknames share one namespace with the
	 * fixed keys. For example, an account of "is_login" would hit the boolean flag, and getString
	 * on a boolean entry throws ClassCastException. An unknown account yields "".
	 */
	public static String getNickName(String account){
		return SCSDBaseApplication.getAppContext().getSharedPreferences(COOKIE_FILE, Activity.MODE_PRIVATE).getString(account, "");
	}
	
	public static void saveNickName(String account,String nickName){
		SharedPreferences preferences = SCSDBaseApplication.getAppContext().getSharedPreferences(COOKIE_FILE, Activity.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putString(account, nickName);
		edit.commit();
	}
	
	public static boolean isLoginAuth() {
		return SCSDBaseApplication.getAppContext().getSharedPreferences(COOKIE_FILE, Activity.MODE_PRIVATE)
					.getBoolean(IS_LOGIN_AUTH, false);
	}

	public static void setLoginAuth(boolean flag) {
		SharedPreferences preferences = SCSDBaseApplication.getAppContext().getSharedPreferences(COOKIE_FILE, Activity.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putBoolean(IS_LOGIN_AUTH, flag);
		edit.commit();
	}

	/**
	 * This reports a first entry (true) until setFirstEnter stores false. Nothing in this class
	 * sets it back to true.
	 */
	public static boolean isFirstEnter() {
		return SCSDBaseApplication.getAppContext().getSharedPreferences(COOKIE_FILE, Activity.MODE_PRIVATE)
					.getBoolean(IS_FIRST_ENTER, true);
	}

	public static void setFirstEnter() {
		SharedPreferences preferences = SCSDBaseApplication.getAppContext().getSharedPreferences(COOKIE_FILE, Activity.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putBoolean(IS_FIRST_ENTER, false);
		edit.commit();
	}
	
	public static boolean isOnlyWifi() {
		return SCSDBaseApplication.getAppContext().getSharedPreferences(COOKIE_FILE, Activity.MODE_PRIVATE)
					.getBoolean(IS_ONLY_WIFI, false);
	}

	public static void setIsOnlyWifi(boolean flag) {
		SharedPreferences preferences = SCSDBaseApplication.getAppContext().getSharedPreferences(COOKIE_FILE, Activity.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putBoolean(IS_ONLY_WIFI, flag);
		edit.commit();
	}

	/**
	 * Returns true only when writeObject finishes without an IOException. A null argument writes
	 * nothing and returns false. A bean that is not Serializable raises NotSerializableException,
	 * which is an IOException, so that also returns false.
	 */
	public static boolean saveUserInfo(UserEntity.UserBean data) {
		FileOutputStream fileOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		boolean flag = false;

		if (null != data) {
			try {
				fileOutputStream = SCSDBaseApplication.getAppContext().openFileOutput(USER_INFO,Context.MODE_PRIVATE);
				objectOutputStream = new ObjectOutputStream(fileOutputStream);
				objectOutputStream.writeObject(data);
				flag = true;
			} catch (IOException e1) {
			}
			if (null != fileOutputStream) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return flag;
	}

	/**
	 * Reads back what saveUserInfo wrote. A missing file, a changed class or corrupt data is
	 * caught here and yields null.
	 */
	public static UserEntity.UserBean getUserInfo() {
		FileInputStream fileInputStream = null;
		ObjectInputStream objectInputStream = null;
		UserEntity.UserBean data = null;

		try { 
			fileInputStream = SCSDBaseApplication.getAppContext().openFileInput(USER_INFO);
			objectInputStream = new ObjectInputStream(fileInputStream);
			data = (UserEntity.UserBean) objectInputStream.readObject();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (null != fileInputStream) {
			try {
				fileInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Any null result also stores false for the login flag, so isLoginAuth reports false after
		// a failed or empty read.
		if (data == null) {
			System.out.println("NNULL");
			setLoginAuth(false);
		}
		return data;
	}
	
	/**
	 * Returns the ID as text, for example an ID of 42 gives "42", or returns null with no stored
	 * user. Each call deserializes the file again.
	 */
	public static String getUserId(){
		UserEntity.UserBean user = getUserInfo();
		return (user!=null )? ""+user.getID():null;
	}
	
	
	/**
	 * Returns "#F66072" until a colour has been saved.
	 */
	public static String getPersonBackgroundColor(){
		return SCSDBaseApplication.getAppContext().getSharedPreferences(COOKIE_FILE, Activity.MODE_PRIVATE).getString(BACKGROUND_COLOR, "#F66072");
	}
	
	
	public static void setPersonBackgroundColor(String color){
		SharedPreferences preferences = SCSDBaseApplication.getAppContext().getSharedPreferences(COOKIE_FILE, Activity.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putString(BACKGROUND_COLOR, color);
		edit.commit();
	}
	
	/**
	 * Returns 0 when setLastVersion has never run, which is below any positive version code.
	 */
	public static int getLastVersion(){
		return SCSDBaseApplication.getAppContext().getSharedPreferences(COOKIE_FILE, Activity.MODE_PRIVATE).getInt(LAST_VERSION, 0);
	}
	
	/**
	 * Stores the running app's version code taken from StringUtil.getLoaclVersion, not a value
	 * passed in by the caller.
	 */
	public static void setLastVersion(){
		SharedPreferences preferences = SCSDBaseApplication.getAppContext().getSharedPreferences(COOKIE_FILE, Activity.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putInt(LAST_VERSION, StringUtil.getLoaclVersion(SCSDBaseApplication.getAppContext()));
		edit.commit();
	}
	
	/**
	 * Built once, when the class is first initialised, by appending "/SampleStudio" to the
	 * external cache directory obtained through ApplicationUtil. It is not final, so other code
	 * can reassign it.
	 */
	public static String SHARE_STORAGE_PHOTO_PATH = ApplicationUtil.getExternalCacheDir(ApplicationUtil.getApplicationContext())+"/SampleStudio";
}
