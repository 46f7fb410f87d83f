/*
 * Runs DbHelper under Robolectric with the application context, opening a new helper before each
 * test and closing it after. One test reads the table names from sqlite_master and checks that the
 * four expected tables are among them. The other writes rows through each of the four DAOs and
 * reads them back, checking stored fields, a range query, descending order and equality lookups.
 */
package com.android.jacoustic.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    private DbHelper mHelper;

    @Before
    public void open() {
        mHelper = new DbHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        mHelper.close();
    }

    @Test
    public void createsItsFourTables() {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        List<String> tables = new ArrayList<String>();
        // sqlite_master has one row per schema object, and the type filter keeps only tables. Any
        // extra tables it contains are why containsAll is checked instead of equality.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[] {"table"});
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        // The list's text is the failure message, so a failing run shows which tables were found.
        assertTrue(tables.toString(), tables.containsAll(java.util.Arrays.asList(
                "download_chapter", "play_record", "search_key", "update_record")));
    }

    @Test
    public void aRowOfEachTableIsStoredAndReadBack() throws Exception {
        DownloadChapter dc = new DownloadChapter();
        dc.setUrl("http://127.0.0.1/a.mp3");
        dc.setChapterId("7");
        dc.setPercent(40);
        dc.setDownloading(true);
        mHelper.getDownloadDao().create(dc);
        DownloadChapter dcBack = mHelper.getDownloadDao().queryForEq("url", "http://127.0.0.1/a.mp3").get(0);
        assertEquals("7", dcBack.getChapterId());
        assertEquals(40, dcBack.getPercent());
        assertTrue(dcBack.isDownloading());
        // between is inclusive, so percent 40 falls inside 0..99 and the single row matches.
        assertEquals(1, mHelper.getDownloadDao().queryBuilder().where().between("percent", 0, 99).query().size());

        PlayRecord pr = new PlayRecord();
        pr.setBookId("3");
        pr.setChapterId("9");
        pr.setCurrPosition(12345);
        mHelper.getPlayRecordDao().createOrUpdate(pr);
        // get(0) assumes the record just written is the only row in the table.
        PlayRecord prBack = mHelper.getPlayRecordDao().queryForAll().get(0);
        assertEquals("3", prBack.getBookId());
        assertEquals(12345, prBack.getCurrPosition());

        for (String key : new String[] {"三国", "水浒"}) {
            SearchKeyBean sk = new SearchKeyBean();
            sk.setKey(key);
            // The second key gets the larger time: 2000 against 1000.
            sk.setTime(key.equals("三国") ? 1000L : 2000L);
            mHelper.getSearchDao().create(sk);
        }
        // false sorts descending, so the 2000 row, the second key, comes first.
        List<SearchKeyBean> keys = mHelper.getSearchDao().queryBuilder().orderBy("time", false).query();
        assertEquals("水浒", keys.get(0).getKey());
        // Only one row was stored with this key, so the equality lookup returns exactly one.
        assertEquals(1, mHelper.getSearchDao().queryForEq("key", "三国").size());

        UpdateRecord ur = new UpdateRecord();
        ur.setKey("circle_3");
        ur.setTime("1450000000");
        mHelper.getUpdateRecordDao().createOrUpdate(ur);
        assertEquals("1450000000", mHelper.getUpdateRecordDao().queryForEq("key", "circle_3").get(0).getTime());
    }
}
