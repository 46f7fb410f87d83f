/*
 * Tests chapter downloading end to end: activities built with Robolectric talk to the server
 * behind mServer, and results are checked in the download table read through DbHelper's DAO, in
 * the saved files and in the server's DownLoadNum counter. Each test clicks views, then polls with
 * waitFor or settle until a row's percent or the counter reaches the expected value. The helpers
 * let a test start from a given state: task() inserts a half-done or finished row directly, and
 * network() switches the shadow connectivity. Rows on screen are found by their text, and row()
 * only matches shown text, which the tall screen qualifier keeps on screen.
 */
package com.android.jacoustic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.act.ActDownloadTask;
import com.android.jacoustic.act.ActLogin;
import com.android.jacoustic.act.ActMain;
import com.android.jacoustic.act.ActPlay;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.DownloadChapter;
import com.android.jacoustic.service.MusicService;
import com.android.jacoustic.stub.HostDevice;
import com.android.jacoustic.util.FileUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Downloading chapters from the book page, the task list, and the shelf's downloaded tab. */
@Config(qualifiers = "w360dp-h1000dp")
public class DownloadTest extends ServerCase {

    /**
     * Task-list titles are the book name that task() stores, then 的, then the chapter name it
     * stores; the contains() checks below depend on this exact join.
     */
    private static final String FIRST = "西游记的第一回 灵根育孕源流出";
    private static final String SECOND = "西游记的第二回 悟彻菩提真妙理";

    @Test
    public void choosesChapterOnBookPageAndDownloadsItToAFile() throws Exception {
        // The count is read before the download, so the final check proves it rose by exactly one.
        signIn("listener", "123456");
        int before = downloadNum("2");
        ActBookDetail act = Robolectric.buildActivity(ActBookDetail.class,
                new Intent().putExtra(Constant.TAG, "2")).setup().get();
        // The chapter list loads asynchronously, so the row is looked up only after it appears.
        waitFor("chapter list", () -> row(act, "灵根育孕源流出") != null);
        row(act, "灵根育孕源流出").findViewById(R.id.iv_state).performClick();
        waitFor("download", () -> percent("201") == 100);

        DownloadChapter dc = rows().get(0);
        // Exactly one row shows that tapping one chapter queued only that chapter.
        assertEquals(1, rows().size());
        assertEquals(mServer.baseUrl() + "/Audio/201.wav", dc.getUrl());
        assertEquals("苏晚", dc.getBookActor());
        File file = new File(dc.getPath());
        // 160044 bytes is the length of the served 201.wav; a later test writes a file of the same
        // length to fake a finished download.
        assertEquals(160044, file.length());
        // The first four bytes must be the ASCII RIFF tag, so the saved file is the audio itself
        // and not an error page.
        assertEquals("RIFF", new String(Files.readAllBytes(file.toPath()), 0, 4, "US-ASCII"));
        // A selected state icon marks a finished chapter on the book page.
        assertTrue(row(act, "灵根育孕源流出").findViewById(R.id.iv_state).isSelected());
        assertEquals(before + 1, downloadNum("2"));
    }

    @Test
    public void aDownloadStartedOnTheBookPageShowsRunningAndATapStopsIt() throws Exception {
        signIn("listener", "123456");
        ActBookDetail act = Robolectric.buildActivity(ActBookDetail.class,
                new Intent().putExtra(Constant.TAG, "2")).setup().get();
        waitFor("chapter list", () -> row(act, "灵根育孕源流出") != null);
        // While the test holds the stand-in's data, its answers (the audio too) wait.
        synchronized (store()) {
            row(act, "灵根育孕源流出").findViewById(R.id.iv_state).performClick();
            sDevice.pump();
            ActDownloadTask tasks = openTaskList();
            // The size label is matched with no value after it, because the task row can appear
            // before the size is known.
            assertTrue(texts(tasks).contains(FIRST + "\n演播:苏晚\n大小:"));
            // The held audio answer keeps the task at 0%, so the row must show it running.
            assertTrue("shown running", texts(tasks).contains("\n0%\n"));
            View task = row(tasks, FIRST).findViewById(R.id.rl_download);
            // A tap on a running task stops it; the selected icon then means stopped.
            task.performClick();
            settle();
            assertTrue("stopped, not started again", task.findViewById(R.id.iv_state).isSelected());
        }
        // The lock has been released, so the held answers can complete before the row is checked.
        settle();
        assertEquals(1, rows().size());
        assertFalse(rows().get(0).isDownloading());
        // Percent 0 means no bytes were counted once the task stopped.
        assertEquals(0, percent("201"));
    }

    @Test
    public void downloadAllNeedsLoginPurchaseAndWifiWhenSetSo() throws Exception {
        int before = downloadNum("2");
        ActBookDetail free = Robolectric.buildActivity(ActBookDetail.class,
                new Intent().putExtra(Constant.TAG, "2")).setup().get();
        waitFor("chapter list", () -> texts(free).contains("共2章节"));
        View all = free.findViewById(R.id.tv_downloadAll);
        // Without a sign-in, download-all only opens the login screen.
        all.performClick();
        assertEquals(ActLogin.class.getName(), started(free).getComponent().getClassName());

        signIn("listener", "123456");
        // Wi-Fi-only is turned on while Robolectric's default network is mobile, so the next tap
        // must be refused with the Wi-Fi-only toast and no rows.
        ShareCookie.setIsOnlyWifi(true);
        all.performClick();
        settle();
        assertEquals("当前设置为仅wifi下载", ShadowToast.getTextOfLatestToast());
        assertTrue(rows().isEmpty());

        network(ConnectivityManager.TYPE_WIFI);
        all.performClick();
        // Both chapters of book 2 are downloaded once the network is Wi-Fi.
        waitFor("both chapters", () -> percent("201") == 100 && percent("202") == 100);
        assertEquals(2, rows().size());
        assertTrue(new File(rows().get(1).getPath()).exists());
        // The counter rises by one for the whole download-all, not by one per chapter.
        waitFor("count", () -> downloadNum("2") == before + 1);

        ActBookDetail paid = Robolectric.buildActivity(ActBookDetail.class,
                new Intent().putExtra(Constant.TAG, "1")).setup().get();
        waitFor("paid book", () -> texts(paid).contains("共3章节"));
        // Book 1 has three chapters and has not been bought, so download-all is refused and the
        // row count stays at 2.
        paid.findViewById(R.id.tv_downloadAll).performClick();
        settle();
        assertEquals("您还未购买此书籍", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows().size());
    }

    @Test
    public void taskListPausesAndResumesTasks() throws Exception {
        DownloadChapter running = task("201", 30);
        // The row is saved as downloading so the task list shows it running at 30%.
        running.setDownloading(true);
        DbHelper.getInstance(SCSDBaseApplication.getAppContext()).getDownloadDao().update(running);
        task("202", 0);
        ActDownloadTask act = openTaskList();
        assertTrue(texts(act).contains(FIRST + "\n演播:苏晚\n大小:16KB\n30%"));
        assertTrue(texts(act).contains(SECOND));

        View first = row(act, FIRST).findViewById(R.id.rl_download);
        // The first tap pauses the task: the icon turns selected, the percent text is hidden, and
        // the stored 30 is kept.
        first.performClick();
        settle();
        assertTrue(first.findViewById(R.id.iv_state).isSelected());
        assertFalse(texts(act).contains("30%"));
        assertEquals(30, percent("201"));

        // A second tap resumes the task; once finished it leaves the task list and its file
        // exists.
        first.performClick();
        waitFor("first done", () -> percent("201") == 100 && !texts(act).contains(FIRST));
        assertTrue(new File(byChapter("201").getPath()).exists());

        // Resume-all starts the remaining paused task of chapter 202.
        act.findViewById(R.id.tv_resumeAll).performClick();
        waitFor("second done", () -> percent("202") == 100 && !texts(act).contains(SECOND));
    }

    @Test
    public void taskListKeepsWifiOnlyAndClearsTasksWithTheirFiles() throws Exception {
        task("201", 40);
        File part = new File(byChapter("201").getPath());
        // A 100-byte partial file lets the clear step prove that files are deleted together with
        // their rows.
        Files.write(part.toPath(), new byte[100]);
        ShareCookie.setIsOnlyWifi(true);
        ActDownloadTask act = openTaskList();
        // With Wi-Fi-only on and a mobile network, resuming is refused and the stored 40 is
        // unchanged.
        row(act, FIRST).findViewById(R.id.rl_download).performClick();
        settle();
        assertEquals("当前设置为仅wifi下载", ShadowToast.getTextOfLatestToast());
        assertEquals(40, percent("201"));

        act.findViewById(R.id.tv_clear).performClick();
        settle();
        assertTrue(rows().isEmpty());
        assertFalse(part.exists());
        assertFalse(texts(act).contains(FIRST));
    }

    @Test
    public void downloadedTabListsFinishedChaptersPlaysFromFileAndDeletes() throws Exception {
        signIn("listener", "123456");
        task("201", 100);
        task("202", 60);
        File file = new File(byChapter("201").getPath());
        // The file gets the served length, 160044 bytes, so the 100% row looks like a real
        // finished download.
        Files.write(file.toPath(), new byte[160044]);
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.rb_bookShelf).performClick();
        main.findViewById(R.id.rb_downloaded).performClick();
        waitFor("downloaded tab", () -> row(main, FIRST) != null);
        // Chapter 202 stopped at 60%, so the downloaded tab must leave it out.
        assertFalse(texts(main).contains(SECOND));

        row(main, FIRST).performClick();
        Intent book = started(main);
        assertEquals(ActBookDetail.class.getName(), book.getComponent().getClassName());
        assertEquals("2", book.getStringExtra(Constant.TAG));
        // While online, a tap opens the book page with the book ID and the chapter ID in the _flag
        // extra.
        assertEquals("201", book.getStringExtra("_flag"));

        // With no active network, the same tap opens the player instead.
        network(-1);
        row(main, FIRST).performClick();
        Intent play = started(main);
        assertEquals(ActPlay.class.getName(), play.getComponent().getClassName());
        String uri = Uri.fromFile(file).toString();
        HostDevice.addMedia(uri);
        Robolectric.buildActivity(ActPlay.class, play).setup();
        MusicService music = sDevice.service(MusicService.class);
        waitFor("playing", music::getIsPlaying);
        // mPlayer is read with a null receiver, which works only because it is a static field; the
        // player's data source must be the local file's URI.
        Field player = MusicService.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        assertEquals(DataSource.toDataSource(uri),
                shadowOf((MediaPlayer) player.get(null)).getDataSource());

        row(main, FIRST).performLongClick();
        // Confirming the dialog deletes both the file and the row and shows the success toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertNull(byChapter("201"));
        assertFalse(texts(main).contains(FIRST));
    }

    @Test
    public void aLongPressOnADownloadedChapterOnlyAsksToDeleteIt() throws Exception {
        signIn("listener", "123456");
        task("201", 100);
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.rb_bookShelf).performClick();
        main.findViewById(R.id.rb_downloaded).performClick();
        waitFor("downloaded tab", () -> row(main, FIRST) != null);
        // The row's parent is the ListView; its parent also holds the grid, which is looked up
        // from it below.
        View list = (View) row(main, FIRST).getParent();
        longPress(row(main, FIRST));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(started(main));

        // The same in grid mode, which the bar's right button switches to.
        ShadowAlertDialog.reset();
        main.findViewById(R.id.layout_right).performClick();
        GridView grid = ((View) list.getParent()).findViewById(R.id.gv_content);
        waitFor("the grid", () -> grid.getChildCount() > 0);
        // The grid child is taken directly, because row() only climbs to ListView children.
        longPress(grid.getChildAt(0));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(started(main));
    }

    /** Opens the task list from the main screen's side menu. */
    @Test
    public void theTaskListLetsThePlayerServiceGo() {
        // Counting the shadow application's bound connections before and after destroy shows the
        // task list unbinds the one it made.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<ActDownloadTask> tasks = Robolectric.buildActivity(ActDownloadTask.class).setup();
        // settle lets the bind made during setup finish before counting.
        settle();
        int bound = app.getBoundServiceConnections().size();
        tasks.pause().stop().destroy();
        assertEquals(bound - 1, app.getBoundServiceConnections().size());
    }

    /**
     * The task list is opened as a user would: the main screen's entry must start ActDownloadTask,
     * and that same intent builds it.
     */
    private static ActDownloadTask openTaskList() {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        main.findViewById(R.id.tv_downloaded).performClick();
        Intent intent = started(main);
        assertEquals(ActDownloadTask.class.getName(), intent.getComponent().getClassName());
        ActDownloadTask act = Robolectric.buildActivity(ActDownloadTask.class, intent).setup().get();
        settle();
        return act;
    }

    /** A task of the book 西游记 (ID 2) as its chapter list records it, stopped at this percent. */
    private DownloadChapter task(String chapterId, int percent) throws Exception {
        // The fields match what a real download of this chapter stores, with the URL on the test
        // server and the path from FileUtil, so the screens treat it as a real task.
        DownloadChapter dc = new DownloadChapter();
        dc.setBookId("2");
        dc.setBookName("西游记");
        dc.setBookActor("苏晚");
        dc.setChapterId(chapterId);
        // Any chapter ID other than 201 gets the second chapter's name.
        dc.setName(chapterId.equals("201") ? "第一回 灵根育孕源流出" : "第二回 悟彻菩提真妙理");
        dc.setSize("16KB");
        dc.setUrl(mServer.baseUrl() + "/Audio/" + chapterId + ".wav");
        dc.setPath(FileUtil.getDownloadPath(SCSDBaseApplication.getAppContext(), "2", chapterId));
        dc.setPercent(percent);
        // create inserts the row; the returned object is the same one, so a caller can change it
        // and call update.
        DbHelper.getInstance(SCSDBaseApplication.getAppContext()).getDownloadDao().create(dc);
        return dc;
    }

    /** Makes the active network Wi-Fi (or none for -1); Robolectric's default is a connected mobile one. */
    private static void network(int type) {
        // A negative type clears the active network, which the app sees as offline; any other type
        // becomes a connected, available network of that type with subtype 0.
        ConnectivityManager cm = (ConnectivityManager) SCSDBaseApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Reads the book's download counter from the first Data entry of GetBookDetail.
     */
    private int downloadNum(String bookId) {
        try {
            return call("GetBookDetail", "BookId", bookId).getJSONArray("Data").getJSONObject(0).getIntValue("DownLoadNum");
        } catch (Exception e) {
            // Checked exceptions become AssertionError, so the method can be called inside waitFor
            // lambdas.
            throw new AssertionError(e);
        }
    }

    private static List<DownloadChapter> rows() throws Exception {
        return DbHelper.getInstance(SCSDBaseApplication.getAppContext()).getDownloadDao().queryForAll();
    }

    /**
     * A linear scan returning the first row with that chapter ID, or null when there is none.
     */
    private static DownloadChapter byChapter(String chapterId) throws Exception {
        for (DownloadChapter dc : rows()) {
            if (chapterId.equals(dc.getChapterId())) {
                return dc;
            }
        }
        return null;
    }

    /**
     * Returns -1 when no row exists, so a wait for 100 keeps polling until the row has been
     * created.
     */
    private static int percent(String chapterId) {
        try {
            DownloadChapter dc = byChapter(chapterId);
            return dc == null ? -1 : dc.getPercent();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static View row(android.app.Activity act, String text) {
        return row(act.getWindow().getDecorView(), text);
    }

    /** The list row (a ListView's child) showing a text that contains the given one, or null. */
    private static View row(View view, String text) {
        // A depth-first search: the first shown TextView containing the text is walked up to the
        // ancestor whose parent is a ListView.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof ListView)) {
                row = (View) row.getParent();
            }
            // A matching TextView outside any ListView gives null, and the search goes on with the
            // following siblings.
            return row.getParent() instanceof ListView ? row : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
