/*
 * Opens the SQLite database audio.db through ORMLite and hands out DAOs for four entity classes:
 * SearchKeyBean, DownloadChapter, PlayRecord and UpdateRecord. getInstance keeps one helper per
 * process, built from the first context passed. onCreate builds all four tables on a fresh
 * database. onUpgrade, for databases older than version 3, drops and recreates only the
 * UpdateRecord table. Each DAO getter creates its DAO on first use and caches it until close
 * clears the cache.
 */
package com.android.jacoustic.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DbHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "audio.db";
	/**
	 * Raising this number makes existing installs go through onUpgrade. A move to 4 would arrive
	 * with oldVer 3 and change nothing unless a matching branch exists.
	 */
	private static final int DATABASE_VERSION = 3;
	private Dao<SearchKeyBean, Integer> searchDao = null;
	private Dao<DownloadChapter, Integer> downloadDao = null;
	private Dao<PlayRecord, Integer> playRecordDao = null;
	private Dao<UpdateRecord, Integer> updateRecordDao = null;
	private static DbHelper instance;

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The helper is built with whichever context arrives first; later calls ignore their context
	 * argument.
	 */
	public static synchronized DbHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (DbHelper.class) {
				if (instance == null)
					instance = new DbHelper(context);
			}
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase,
			ConnectionSource connectionSource) {
		// Tables are created in order. An SQLException stops the remaining creates and is only
		// logged, so the database can open with some tables missing.
		try {
			TableUtils.createTable(connectionSource, SearchKeyBean.class);
			TableUtils.createTable(connectionSource, DownloadChapter.class);
			TableUtils.createTable(connectionSource, PlayRecord.class);
			TableUtils.createTable(connectionSource, UpdateRecord.class);
		} catch (SQLException e) {
			Log.e(DbHelper.class.getName(), "Unable to create datbases", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase,
			ConnectionSource connectionSource, int oldVer, int newVer) {
		Log.i("sample_tag", "oldVer=" + oldVer);
		// Example: version 2 upgrading to 3 enters this branch. It drops UpdateRecord (the true
		// argument ignores errors such as the table being absent) and recreates it empty. The
		// other tables keep their rows.
		if (oldVer < 3) {
			try {
				TableUtils.dropTable(connectionSource, UpdateRecord.class, true);
				TableUtils.createTable(connectionSource, UpdateRecord.class);
			} catch (SQLException e) {
				Log.e(DbHelper.class.getName(),
						"Unable to upgrade database from version " + oldVer
								+ " to new " + newVer, e);
			}
		}

	}

	public Dao<SearchKeyBean, Integer> getSearchDao() throws SQLException {
		if (null == searchDao)
			searchDao = getDao(SearchKeyBean.class);
		return searchDao;
	}

	public Dao<DownloadChapter, Integer> getDownloadDao() throws SQLException {
		if (null == downloadDao)
			downloadDao = getDao(DownloadChapter.class);
		return downloadDao;
	}

	public Dao<PlayRecord, Integer> getPlayRecordDao() throws SQLException {
		if (null == playRecordDao)
			playRecordDao = getDao(PlayRecord.class);
		return playRecordDao;
	}

	public Dao<UpdateRecord, Integer> getUpdateRecordDao() throws SQLException {
		if (null == updateRecordDao)
			updateRecordDao = getDao(UpdateRecord.class);
		return updateRecordDao;
	}

	/**
	 * Clearing the cached DAOs after super.close makes the getters fetch new DAOs if the helper is
	 * used again. The static instance itself remains set.
	 */
	@Override
	public void close() {
		super.close();
		searchDao = null;
		downloadDao = null;
		playRecordDao = null;
		updateRecordDao = null;
	}

}
