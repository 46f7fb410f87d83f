/*
 * Robolectric tests that drive the audiobook app's playback through its own screens. A test signs
 * a user in at the stub server, opens a book's detail page, taps a chapter, and then waits on
 * MusicService's getters and on the texts the screens show. The helpers share ServerCase's static
 * sDevice and run the paused main looper through waitFor and settle. Some private MusicService
 * fields (mSleepTime, mStartTime, mPlayer) are set or read by reflection, so the sleep timer and
 * the wall-clock listening time can be forced without waiting. After each test, stopMusic runs
 * before ServerCase's stopServer, because JUnit runs a subclass's @After methods before its
 * superclass's.
 */
package com.android.jacoustic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.act.ActMain;
import com.android.jacoustic.act.ActPlay;
import com.android.jacoustic.act.ActPlayChapters;
import com.android.jacoustic.act.ActPlayRecord;
import com.android.jacoustic.act.ActSetting;
import com.android.jacoustic.act.ActTiming;
import com.android.jacoustic.bean.UserEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.PlayRecord;
import com.android.jacoustic.service.MusicService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Playing chapters: the player, MusicService, chapter list, sleep timer, play records, calls. */
@Config(qualifiers = "w360dp-h1400dp")
public class PlayTest extends ServerCase {

    /**
     * The player plays on Robolectric's clock, which moves a frame (15 ms) at each pass of the main
     * looper while the cover turns, but the service shows its place once a second of the wall
     * clock: 1 ms frames keep a 20 s chapter from running out while the test waits for a tick.
     */
    @Before
    public void shortFrames() {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
    }

    /** The service outlives each test's screens; it ends with the test as the app's exit ends it. */
    @After
    public void stopMusic() {
        // The service is stopped explicitly, and pump then runs what the stop posted while sDevice
        // is still alive, before ServerCase shuts it down.
        Context app = RuntimeEnvironment.getApplication();
        app.stopService(new Intent(app, MusicService.class));
        sDevice.pump();
    }

    /**
     * Each call asks sDevice again, so a condition inside waitFor also sees a service that started
     * after the lambda was made.
     */
    private static MusicService music() {
        return sDevice.service(MusicService.class);
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume to visible, so its views are
        // laid out and clickable when it is returned.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next activity of that class the given one started. */
    private static Intent startedOf(Activity from, Class<?> cls) {
        // getNextStartedActivity consumes the shadow's queue, so each pass drops one intent;
        // intents of other classes are skipped and lost to later calls.
        Intent i;
        do {
            i = started(from);
        } while (i != null && !i.getComponent().getClassName().equals(cls.getName()));
        // If the queue runs out before a match, i is null and the test fails here rather than on a
        // null intent later.
        assertNotNull(cls.getSimpleName() + " started", i);
        return i;
    }

    /** Opens the book's page and taps a row of its chapter list, as the user does. */
    private ActPlay tapChapter(String bookId, int row) {
        // The player is opened with the very intent the detail page sent, so it gets the same
        // extras the app gives it.
        return open(ActPlay.class, chapterTapped(bookId, row));
    }

    /** The player's intent, from a row of the chapter list of the book's page. */
    private Intent chapterTapped(String bookId, int row) {
        ActBookDetail detail = open(ActBookDetail.class, new Intent().putExtra(Constant.TAG, bookId));
        // List labels are 1-based, so row 0 is shown as 第1集; waiting for that label means the
        // chapter request has been answered and the rows exist.
        waitFor("chapters", () -> texts(detail).contains("第" + (row + 1) + "集"));
        ListView lv = detail.findViewById(R.id.id_pull_listview);
        // getChildAt counts header views and sees only rows laid out on screen, so the row must
        // fit on the 1400dp-high screen that @Config sets.
        lv.getChildAt(row + lv.getHeaderViewsCount()).performClick();
        return startedOf(detail, ActPlay.class);
    }

    /**
     * Whether the player shows a place in the chapter's second half. The player's clock is
     * Robolectric's, which the cover's turning moves on while the test waits for the service's
     * once-a-second report, so the place shown may be past the second it was set to.
     */
    private static boolean secondHalf(Activity player) {
        // (?s) lets .* span lines, and the pattern needs a place line directly above the length
        // line: 00:13 then /00:20 matches, while 00:09 or 00:20 does not, so only 10 to 19 seconds
        // of the 20 s chapter count.
        return texts(player).matches("(?s).*\\n00:1\\d\\n/00:20\\n.*");
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_title_bar)).getText().toString();
    }

    private static View notification() {
        Context app = RuntimeEnvironment.getApplication();
        // 2003 is the id the service posts under; a cancelled or never-posted notification gives
        // null here.
        Notification n = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2003);
        // apply inflates a new view tree on each call, so the tests call notification() again
        // after every change instead of holding one copy.
        return n == null ? null : n.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A cover the stand-in serves (32 px, as is or cut round) rather than the 48 px placeholder. */
    private static boolean showsCover(ImageView v) {
        Drawable d = v.getDrawable();
        // instanceof binds tighter than &&, and && tighter than ||, so the cast and width check
        // run only for a BitmapDrawable; a round drawable counts whatever its size.
        return d instanceof CircleBitmapDisplayer.CircleDrawable
                || d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 32;
    }

    /** A tap on the bar at that fraction of its length. */
    private static void touch(SeekBar bar, float fraction) {
        // The point lies on the track between the paddings: with width 300, padding 10 on each
        // side and fraction 0.5, x = 10 + 280 × 0.5 = 150.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // The up comes 10 ms later at the same point, so the bar sees a tap at one place, not a
        // drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    private static void setField(Object o, String name, Object value) throws Exception {
        // The field is looked up on MusicService itself, so only fields declared there are found,
        // whatever object is passed.
        Field f = MusicService.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private JSONArray records(UserEntity.UserBean user) {
        try {
            // Every failure, checked or not, is rethrown as AssertionError so this can run inside
            // waitFor's lambdas, which may not throw checked exceptions.
            return call("getPlayRecords", "UserId", user.getID()).getJSONArray("Data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void playsAChapterWithItsControlsAndNotification() throws Exception {
        signIn("reader1", "secret1");
        ActPlay play = tapChapter("2", 0);
        // The service starts from the tapped chapter; nothing further is checked until it reports
        // that it is playing.
        waitFor("playing", () -> music().getIsPlaying());
        // /00:20 is the chapter length as the player shows it; the cover check needs the image
        // request to have come back as well.
        waitFor("chapter title, length and cover", () -> title(play).equals("第一回 灵根育孕源流出")
                && texts(play).contains("/00:20") && showsCover(play.findViewById(R.id.iv_image)));
        View n = notification();
        assertEquals("西游记", text(n, R.id.book_name));
        assertEquals("第一回 灵根育孕源流出", text(n, R.id.chapter));

        // A tap at the middle of the bar seeks to about 10 s, which secondHalf then checks in the
        // shown place.
        touch(play.findViewById(R.id.sb_music), 0.5f);
        waitFor("half way", () -> secondHalf(play));

        CheckBox playPause = play.findViewById(R.id.cb_play);
        // The same checkbox both pauses and resumes, so each click is followed by a wait on the
        // service's own state, not on the box.
        playPause.performClick();
        waitFor("paused", () -> !music().getIsPlaying());
        playPause.performClick();
        waitFor("playing again", () -> music().getIsPlaying());

        // ib_next moves the service to index 1, and the player's title follows it to the second
        // chapter.
        play.findViewById(R.id.ib_next).performClick();
        waitFor("next chapter", () -> music().getCurrPostion() == 1 && music().getIsPlaying()
                && title(play).equals("第二回 悟彻菩提真妙理"));
        // ib_forward takes the service back to index 0 while it keeps playing.
        play.findViewById(R.id.ib_forward).performClick();
        waitFor("previous chapter", () -> music().getCurrPostion() == 0 && music().getIsPlaying());

        // The notification's buttons reach the same service, and its chapter line is rebuilt for
        // index 1.
        notification().findViewById(R.id.next).performClick();
        waitFor("next from the notification", () -> music().getCurrPostion() == 1
                && text(notification(), R.id.chapter).equals("第二回 悟彻菩提真妙理"));
        notification().findViewById(R.id.play).performClick();
        // A pause started from the notification must also uncheck the player screen's box, so both
        // sides follow the service.
        waitFor("paused from the notification", () -> !music().getIsPlaying() && !playPause.isChecked());
        notification().findViewById(R.id.cancel).performClick();
        // After cancel, getNotification(2003) gives null, which notification() passes on.
        waitFor("notification gone", () -> notification() == null);
    }

    @Test
    public void playAgainAfterComingBackToThePlayer() throws Exception {
        signIn("reader9", "secret9");
        // The controller is kept, not just the activity, so the player's lifecycle can be driven
        // afterwards.
        ActivityController<ActPlay> c = Robolectric.buildActivity(ActPlay.class, chapterTapped("2", 0)).setup();
        waitFor("playing", () -> music().getIsPlaying());
        // Leaving and coming back to the player must leave play and pause working against the same
        // service.
        c.pause().resume();
        CheckBox playPause = c.get().findViewById(R.id.cb_play);
        playPause.performClick();
        waitFor("paused", () -> !music().getIsPlaying());
        playPause.performClick();
        waitFor("playing again", () -> music().getIsPlaying());
    }

    @Test
    public void aSwipeChangesTheVolumeByItsLength() throws Exception {
        signIn("reader10", "secret10");
        ActPlay play = tapChapter("2", 0);
        AudioManager audio = (AudioManager) play.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 5, so the expected 7 is exactly two steps up.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        View pad = play.findViewById(R.id.guesture_volume_layout);
        // a step of volume is max / (2 * height) a pixel: up by two steps, in eight moves
        float up = 2 * 2f * pad.getMeasuredHeight() / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        long t = SystemClock.uptimeMillis();
        // The finger starts 5 px above the pad's bottom so the whole upward swipe stays on the
        // pad.
        float y = pad.getMeasuredHeight() - 5;
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int i = 1; i <= 8; i++) {
            // Each of the eight moves adds up/8, and the y coordinate decreases because screen y
            // grows downward, so the swipe goes up.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 50, y - up * i / 8, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y - up, 0));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void chapterListTakesATitleBeforeTheServiceIsBound() throws Exception {
        signIn("reader11", "secret11");
        ActPlay play = tapChapter("2", 0);
        waitFor("playing", () -> music().getIsPlaying());
        play.findViewById(R.id.iv_chapters).performClick();
        Application app = RuntimeEnvironment.getApplication();
        // the list's bind of the service is held back: the service's report comes first
        Shadows.shadowOf(app).declareComponentUnbindable(new ComponentName(app, MusicService.class));
        ActPlayChapters chapters = open(ActPlayChapters.class, startedOf(play, ActPlayChapters.class));
        // The broadcast carries the playing title as the service's report does, while the bind
        // held back above has not yet connected.
        app.sendBroadcast(new Intent("com.music.info").putExtra("_title", "第一回 灵根育孕源流出"));
        // Idling the main looper delivers the broadcast to the chapter list before the assertion.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The row label is the 1-based number, three spaces, then the title.
        assertTrue(texts(chapters).contains("第1集   第一回 灵根育孕源流出"));
    }

    @Test
    public void playRecordsLoadMoreAddsNoCopies() throws Exception {
        UserEntity.UserBean user = signIn("reader12", "secret12");
        // One record is made at the server before the list opens, so every page it answers can
        // hold only that record.
        call("ModifyPlayRecord", "UserId", user.getID(), "BookId", "2", "ChapterId", "202");
        ActPlayRecord list = open(ActPlayRecord.class, new Intent());
        waitFor("the record", () -> texts(list).contains("西游记"));
        ListView lv = list.findViewById(R.id.id_pull_listview);
        // loadMore taps the footer, asking for the next page.
        loadMore(lv);
        // The footer is the adapter's last item, and its text shows the loading state.
        TextView footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.listview_footer_text);
        // The footer text returns to 查看更多 once the page request has been answered.
        waitFor("loaded", () -> "查看更多".equals(footer.getText().toString()));
        // Rows minus header and footer views must still be 1: the next page must not add the same
        // record again.
        assertEquals(1, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
    }

    @Test
    public void chapterListShowsAndSwitchesTheChapter() throws Exception {
        signIn("reader2", "secret2");
        ActPlay play = tapChapter("7", 0);
        waitFor("playing", () -> music().getIsPlaying());
        play.findViewById(R.id.iv_chapters).performClick();
        ActPlayChapters chapters = open(ActPlayChapters.class, startedOf(play, ActPlayChapters.class));
        // The trailing newline in each label keeps one title from matching as the start of a
        // longer line.
        waitFor("chapters", () -> texts(chapters).contains("第1集   丑小鸭\n") && texts(chapters).contains("第2集   海的女儿\n"));
        ListView lv = chapters.findViewById(R.id.id_pull_listview);
        View first = lv.getChildAt(lv.getHeaderViewsCount());
        View second = lv.getChildAt(lv.getHeaderViewsCount() + 1);
        // The playing chapter's name view is selected, which is how the list marks it.
        assertTrue("the playing chapter is marked", first.findViewById(R.id.tv_name).isSelected());
        second.performClick();
        waitFor("second chapter", () -> music().getCurrPostion() == 1 && music().getIsPlaying()
                && title(play).equals("海的女儿"));
        // The row is fetched again inside the lambda, because the list may rebind its children
        // when the mark moves.
        waitFor("marked", () -> lv.getChildAt(lv.getHeaderViewsCount() + 1).findViewById(R.id.tv_name).isSelected());
    }

    @Test
    public void trialPlayKeepsToTheTrialChapters() throws Exception {
        UserEntity.UserBean user = signIn("reader3", "secret3");
        ActBookDetail detail = open(ActBookDetail.class, new Intent().putExtra(Constant.TAG, "1"));
        waitFor("book", () -> texts(detail).contains("三国演义"));
        // tv_listenTest starts the player in trial mode, which isTest reports below.
        detail.findViewById(R.id.tv_listenTest).performClick();
        ActPlay play = open(ActPlay.class, startedOf(detail, ActPlay.class));
        waitFor("trial playing", () -> music().getIsPlaying() && music().isTest());
        play.findViewById(R.id.ib_next).performClick();
        // settle is used because there is no state change to wait for: the next press must change
        // nothing.
        settle();
        assertEquals("one trial chapter only", 0, music().getCurrPostion());
        play.findViewById(R.id.iv_chapters).performClick();
        ActPlayChapters chapters = open(ActPlayChapters.class, startedOf(play, ActPlayChapters.class));
        ListView lv = chapters.findViewById(R.id.id_pull_listview);
        waitFor("chapters", () -> lv.getChildCount() > lv.getHeaderViewsCount() + 1);
        // The second row is the first chapter past the trial one.
        lv.getChildAt(lv.getHeaderViewsCount() + 1).performClick();
        // Choosing a chapter during a trial is refused with this toast, and the service stays in
        // trial mode.
        assertEquals("试听状态下不能选择章节", ShadowToast.getTextOfLatestToast());
        assertTrue(music().isTest());
        // The server holds no play record for this user after a trial.
        assertEquals("a trial keeps no record", 0, records(user).size());
    }

    @Test
    public void sleepTimerStopsTheMusic() throws Exception {
        signIn("reader4", "secret4");
        ActPlay play = tapChapter("2", 0);
        waitFor("playing", () -> music().getIsPlaying());
        // layout_right opens the timing screen.
        play.findViewById(R.id.layout_right).performClick();
        ActTiming timing = open(ActTiming.class, startedOf(play, ActTiming.class));
        CheckBox on = timing.findViewById(R.id.cb_timing);
        on.performClick();
        // Switching the timer on without a chosen time leaves the mode at -1, the value that also
        // means no timer.
        assertEquals("no time picked yet", -1, music().getSleepMode());
        timing.findViewById(R.id.rb_time10).performClick();
        // rb_time10 sets the mode in seconds: 10 minutes gives 600.
        waitFor("ten minutes", () -> music().getSleepMode() == 600);

        ActSetting setting = open(ActSetting.class, new Intent());
        setting.findViewById(R.id.tv_sleepTime).performClick();
        ActTiming again = open(ActTiming.class, startedOf(setting, ActTiming.class));
        settle();
        // A timing screen opened from the settings shows the switch and the choice made on the
        // first one.
        assertTrue(((CheckBox) again.findViewById(R.id.cb_timing)).isChecked());
        assertTrue(((android.widget.CompoundButton) again.findViewById(R.id.rb_time10)).isChecked());
        again.findViewById(R.id.rb_time30).performClick();
        // 30 minutes gives 1800 seconds.
        waitFor("thirty minutes", () -> music().getSleepMode() == 1800);

        // The service counts down by Thread.sleep(1000) on its own thread, which no Robolectric clock
        // drives: the count is set to its last second, and the thread stops the music.
        setField(music(), "mSleepTime", 1);
        // Once the timer fires, the service has stopped and its mode is back to -1.
        waitFor("stopped by the timer", () -> !music().getIsPlaying() && music().getSleepMode() == -1);
        // The player screen's play box follows a stop that the service started on its own.
        waitFor("player shows stopped", () -> !((CheckBox) play.findViewById(R.id.cb_play)).isChecked());
    }

    @Test
    public void timerSwitchedOffSendsNoTime() throws Exception {
        // No chapter plays in this test; the service that getSleepMode reads comes from the timing
        // screen's bind, which the next test counts.
        ActSetting setting = open(ActSetting.class, new Intent());
        setting.findViewById(R.id.tv_sleepTime).performClick();
        ActTiming timing = open(ActTiming.class, startedOf(setting, ActTiming.class));
        settle();
        timing.findViewById(R.id.rb_time60).performClick();
        // With the switch off, picking a time sends -1.
        waitFor("switch off: no time", () -> music().getSleepMode() == -1);
        timing.findViewById(R.id.cb_timing).performClick();
        // Turning the switch on applies the time already picked: 60 minutes gives 3600.
        waitFor("switch on with sixty minutes", () -> music().getSleepMode() == 3600);
        timing.findViewById(R.id.rb_time0).performClick();
        // rb_time0 turns the time off even with the switch on.
        waitFor("不设置: no time", () -> music().getSleepMode() == -1);
        timing.findViewById(R.id.rb_time60).performClick();
        waitFor("sixty minutes again", () -> music().getSleepMode() == 3600);
        timing.findViewById(R.id.cb_timing).performClick();
        // Switching off sends -1 again, even with 60 picked.
        waitFor("switch off again", () -> music().getSleepMode() == -1);
    }

    @Test
    public void theTimerScreenLetsThePlayerServiceGo() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<ActTiming> timing = Robolectric.buildActivity(ActTiming.class).setup();
        settle();
        // The count is taken after setup and settle so it includes the timing screen's own
        // connection.
        int bound = app.getBoundServiceConnections().size();
        timing.pause().stop().destroy();
        // Destroying the screen must release exactly one service connection.
        assertEquals(bound - 1, app.getBoundServiceConnections().size());
    }

    /** The listening the stand-in holds for the user: "ListenNum/ListenTime(minutes)", or null. */
    private String listened(UserEntity.UserBean user) throws Exception {
        // GetListenRank lists every ranked user, so the user is looked for by id.
        for (Object o : call("GetListenRank").getJSONArray("Data")) {
            com.alibaba.fastjson.JSONObject u = (com.alibaba.fastjson.JSONObject) o;
            if (u.getString("UserId").equals(user.getID())) {
                return u.getString("ListenNum") + "/" + u.getString("ListenTime");
            }
        }
        // A user who has not listened yet is absent from the list, which the test checks before
        // any listening.
        return null;
    }

    private static AlertDialog backPress(ActMain main) {
        sDevice.report();
        main.onBackPressed();
        // The latest dialog may be left over from an earlier press, so only one that is showing
        // counts as this press's question.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void playRecordsAreKeptListedResumedAndDeleted() throws Exception {
        UserEntity.UserBean user = signIn("reader5", "secret5");
        // Row 1 is the book's second chapter, which the server stores as ChapterID 202.
        ActPlay play = tapChapter("2", 1);
        waitFor("playing", () -> music().getIsPlaying());
        waitFor("record at the server", () -> records(user).size() == 1);
        assertEquals("202", records(user).getJSONObject(0).getString("ChapterID"));

        // a minute of listening (the service reads the wall clock, which Robolectric leaves to the
        // host for app code, so its start is set a minute back), then pause: the time goes to the server
        assertNull(listened(user));
        // The expected 1/1 below is one listen of one minute.
        setField(music(), "mStartTime", System.currentTimeMillis() - 61000);
        play.findViewById(R.id.cb_play).performClick();
        // The lambda turns listened's checked exception into an AssertionError, as waitFor's
        // lambdas may not throw.
        waitFor("listening saved", () -> {
            try {
                return "1/1".equals(listened(user));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Play resumes before the seek, so the place is kept while the chapter is playing.
        play.findViewById(R.id.cb_play).performClick();
        waitFor("length shown", () -> texts(play).contains("/00:20"));
        touch(play.findViewById(R.id.sb_music), 0.5f);
        waitFor("half way", () -> secondHalf(play));

        // back on the main screen: stop playing on leaving, the device keeps where it was
        ActMain main = open(ActMain.class, new Intent());
        AlertDialog ask = backPress(main);
        assertNotNull("asks whether to keep playing", ask);
        // The negative button answers no to keeping the music on: the app finishes and writes the
        // place to the local database.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        sDevice.pump();
        List<PlayRecord> rows = DbHelper.getInstance(main).getPlayRecordDao().queryForAll();
        assertEquals(1, rows.size());
        assertEquals("2", rows.get(0).getBookId());
        assertEquals("202", rows.get(0).getChapterId());
        // A place of 10 000 to 19 999 ms is the second half of the 20 s chapter, the same range
        // that secondHalf reads from the screen.
        assertTrue("half way", rows.get(0).getCurrPosition() >= 10000 && rows.get(0).getCurrPosition() < 20000);
        assertTrue(main.isFinishing());

        // the next start shows the record's cover; its play button resumes at the place
        ActMain again = open(ActMain.class, new Intent());
        waitFor("cover of the record", () -> showsCover(again.findViewById(R.id.iv_playImage)));
        again.findViewById(R.id.layout_play).performClick();
        // The main screen's play button opens a player without a chapter, which hands over to the
        // book's page.
        ActPlay empty = open(ActPlay.class, startedOf(again, ActPlay.class));
        settle();
        ActBookDetail detail = open(ActBookDetail.class, startedOf(empty, ActBookDetail.class));
        // The book page starts the player only after its own request comes back, so waitForStart
        // polls instead of reading the queue once.
        ActPlay resumed = open(ActPlay.class, waitForStart(detail, ActPlay.class));
        // The resumed chapter is index 1 and continues from the saved second-half place.
        waitFor("resumed at its place", () -> music().getIsPlaying() && music().getCurrPostion() == 1
                && secondHalf(resumed));

        // the records screen lists the server's records and resumes one
        again.findViewById(R.id.tv_playRecord).performClick();
        ActPlayRecord list = open(ActPlayRecord.class, startedOf(again, ActPlayRecord.class));
        waitFor("records", () -> texts(list).contains("西游记") && texts(list).contains("听至第二回 悟彻菩提真妙理"));
        ListView lv = list.findViewById(R.id.id_pull_listview);
        lv.getChildAt(lv.getHeaderViewsCount()).performClick();
        ActBookDetail book = open(ActBookDetail.class, startedOf(list, ActBookDetail.class));
        Intent resume = waitForStart(book, ActPlay.class);
        // The resume intent carries the chapter index under Constant.TAG: 1 for the second
        // chapter.
        assertEquals(1, resume.getIntExtra(Constant.TAG, -1));

        // a long press deletes the record at the server
        lv.getChildAt(lv.getHeaderViewsCount()).performLongClick();
        // The positive button confirms the delete, which is sent to the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, records(user).size());
        assertFalse(texts(list).contains("西游记"));
    }

    /** Waits until the activity has started one of that class. */
    private static Intent waitForStart(Activity from, Class<?> cls) {
        // A one-element array lets the lambda hand back the intent it found, since captured locals
        // must be effectively final.
        Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName() + " started", () -> {
            Intent i = started(from);
            // Intents of other classes are consumed and dropped on each pass, as in startedOf.
            while (i != null && !i.getComponent().getClassName().equals(cls.getName())) {
                i = started(from);
            }
            found[0] = i;
            return i != null;
        });
        return found[0];
    }

    @Test
    public void clearingRecordsAndBackPressWithoutMusic() throws Exception {
        UserEntity.UserBean user = signIn("reader6", "secret6");
        tapChapter("2", 0);
        waitFor("playing", () -> music().getIsPlaying());
        ActPlay play = tapChapter("7", 0);
        // Tapping a second book's chapter switches the service to book 7 and keeps it playing.
        waitFor("second book", () -> "7".equals(music().getBookBean().getID()) && music().getIsPlaying());
        // Each book played leaves its own record, so two are expected at the server.
        waitFor("two records at the server", () -> records(user).size() == 2);

        ActMain main = open(ActMain.class, new Intent());
        AlertDialog ask = backPress(main);
        // The positive button keeps playing: the service goes on and the main screen stays open.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sDevice.pump();
        assertTrue("keeps playing in the background", music().getIsPlaying());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.tv_playRecord).performClick();
        ActPlayRecord list = open(ActPlayRecord.class, startedOf(main, ActPlayRecord.class));
        waitFor("records", () -> texts(list).contains("西游记") && texts(list).contains("安徒生童话"));
        // tv_clear removes every record, both from the list and at the server.
        list.findViewById(R.id.tv_clear).performClick();
        waitFor("cleared", () -> !texts(list).contains("西游记") && !texts(list).contains("安徒生童话"));
        assertEquals(0, records(user).size());

        // paused: back asks nothing and a second press exits
        play.findViewById(R.id.cb_play).performClick();
        waitFor("paused", () -> !music().getIsPlaying());
        // With nothing playing, back shows no question, only the toast asking for a second press.
        assertNull(backPress(main));
        assertEquals("再按一次，退出程序", ShadowToast.getTextOfLatestToast());
        // The second press in a row finishes the main screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aPhoneCallPausesAndItsEndResumes() throws Exception {
        signIn("reader7", "secret7");
        tapChapter("2", 0);
        waitFor("playing", () -> music().getIsPlaying());
        // sDevice delivers a ringing state, and the app's receiver reacts by starting the service
        // with a pause command.
        sDevice.phoneCall(TelephonyManager.CALL_STATE_RINGING);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // peekNextStartedService reads the queued service intent without removing it.
        Intent pause = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("the receiver pauses the service", MusicService.MUSIC_PAUSE, pause.getIntExtra(Constant.TAG, -1));
        waitFor("paused for the call", () -> !music().getIsPlaying());
        settle();
        // Going back to idle makes the service play again with no user action.
        sDevice.phoneCall(TelephonyManager.CALL_STATE_IDLE);
        waitFor("playing after the call", () -> music().getIsPlaying());
    }

    @Test
    public void anOutgoingCallPauses() throws Exception {
        signIn("reader8", "secret8");
        tapChapter("2", 0);
        waitFor("playing", () -> music().getIsPlaying());
        sDevice.report();
        Context app = RuntimeEnvironment.getApplication();
        // An outgoing call is reported by a broadcast, not a call state, and it also pauses
        // playback.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        waitFor("paused for the outgoing call", () -> !music().getIsPlaying());
    }

    /** The service's progress threads (one a service) alive now. */
    private static long progressThreads() {
        // Thread classes are matched by their binary name, so only MusicService's nested
        // TimeThread is counted, for any thread alive in the JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(Thread::isAlive)
                .filter(t -> t.getClass().getName().equals(MusicService.class.getName() + "$TimeThread")).count();
    }

    private static MediaPlayer player() throws Exception {
        Field f = MusicService.class.getDeclaredField("mPlayer");
        f.setAccessible(true);
        // f.get(null) reads a static field, so the player belongs to the class, not to a service
        // instance.
        return (MediaPlayer) f.get(null);
    }

    private static void command(int tag) {
        Context app = RuntimeEnvironment.getApplication();
        // Every command reaches the service as a startService intent whose Constant.TAG extra
        // names the action.
        app.startService(new Intent(app, MusicService.class).putExtra(Constant.TAG, tag));
    }

    @Test
    public void afterTheTimerTheSameChapterPlaysAgainAndTheNotificationWorks() throws Exception {
        signIn("reader9", "secret9");
        tapChapter("2", 0);
        waitFor("playing", () -> music().getIsPlaying());
        setField(music(), "mSleepTime", 1);
        waitFor("stopped by the timer", () -> !music().getIsPlaying() && music().getSleepMode() == -1);
        // The same chapter tapped after a timer stop must play again from index 0.
        tapChapter("2", 0);
        waitFor("the same chapter plays again", () -> music().getIsPlaying() && music().getCurrPostion() == 0);
        // Replaying must not leave a second progress thread running alongside the first.
        assertEquals("one progress thread", 1, progressThreads());

        setField(music(), "mSleepTime", 1);
        waitFor("stopped by the timer again", () -> !music().getIsPlaying() && music().getSleepMode() == -1);
        notification().findViewById(R.id.next).performClick();
        notification().findViewById(R.id.forward).performClick();
        settle();
        // With the player stopped by the timer, the notification's next and forward leave the
        // index at 0.
        assertEquals("no chapter change without a player", 0, music().getCurrPostion());
    }

    @Test
    public void aStoppedChapterResumesAndDuckedMusicGetsItsVolumeBack() throws Exception {
        signIn("reader10", "secret10");
        tapChapter("2", 0);
        waitFor("playing", () -> music().getIsPlaying());
        // as on a device, a call the player's state does not allow puts it in its error state
        Shadows.shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The stop command puts the player in its stopped state; with the invalid-state behavior
        // set above, a wrong call after it would be caught here.
        command(MusicService.MUSIC_STOP);
        waitFor("stopped", () -> !music().getIsPlaying());
        // The start command must play chapter 0 again after the stop.
        command(MusicService.MUSIC_START);
        waitFor("the chapter plays after the stop", () -> music().getIsPlaying() && music().getCurrPostion() == 0);

        AudioManager am = (AudioManager) music().getSystemService(Context.AUDIO_SERVICE);
        // The listener is the one the service registered with its last focus request.
        AudioManager.OnAudioFocusChangeListener focus = Shadows.shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A transient loss that allows ducking lowers the left channel to 0.1.
        assertEquals(0.1f, Shadows.shadowOf(player()).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus restores full volume, and playback never stopped.
        assertEquals("full volume again", 1.0f, Shadows.shadowOf(player()).getLeftVolume(), 0.001f);
        assertTrue(music().getIsPlaying());
    }
}
