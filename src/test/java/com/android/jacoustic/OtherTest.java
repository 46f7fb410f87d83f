/*
 * Tests settings, about-us, suggestions, notices and the my-comments screens against the server
 * behind mServer, and checks two adapters when their row views are reused. Tests move between
 * screens the way a user does: open() taps a view and builds the activity from the intent it
 * started. Data is seeded first through call() with server API names; the screens then load it
 * asynchronously, and waitFor polls row counts or dialogs. The list helpers work in adapter
 * positions without headers and footers, and row() idles the main looper so pending layout runs
 * before a child view is read.
 */
package com.android.jacoustic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.jacoustic.act.ActAboutUs;
import com.android.jacoustic.act.ActLogin;
import com.android.jacoustic.act.ActMain;
import com.android.jacoustic.act.ActMyComment;
import com.android.jacoustic.act.ActNotice;
import com.android.jacoustic.act.ActNoticeDetail;
import com.android.jacoustic.act.ActPersonCenter;
import com.android.jacoustic.act.ActPlay;
import com.android.jacoustic.act.ActSetting;
import com.android.jacoustic.act.ActSuggestion;
import com.android.jacoustic.act.ActTiming;
import com.android.jacoustic.adapter.NoticeAdapter;
import com.android.jacoustic.adapter.ReplyCommentAdapter;
import com.android.jacoustic.bean.CommentBean;
import com.android.jacoustic.bean.NoticeEntity;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.fragment.FmMyComment;
import com.android.jacoustic.fragment.FmMyReply;
import com.android.jacoustic.stub.HostDevice;
import com.android.jacoustic.util.MediaManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Settings, about us, suggestion, notices, my comments and replies. */
public class OtherTest extends ServerCase {

    /** Taps the view and opens the screen it started, as the user goes from screen to screen. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
        // The started intent must name the expected class, and that same intent builds the next
        // activity, so its extras reach it.
        from.findViewById(id).performClick();
        Intent next = started(from);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** A row of a list as laid out on the screen (header left out). */
    private static View row(ListView list, int i) {
        // Idling the main looper for 50 ms lets posted layout and data updates run before the
        // child is read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Converts a data position to a child index; with one header and the first visible
        // position 0, data row 0 is child 1.
        return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
    }

    private static int rows(ListView list) {
        // The adapter's count includes header and footer views, which are subtracted to leave only
        // data rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void settingsCheckUpdateSleepTimerCacheAndWifi() throws Exception {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        ActSetting setting = open(main, R.id.tv_setting, ActSetting.class);
        assertEquals("版本号:1.0", ((TextView) setting.findViewById(R.id.tv_version)).getText().toString());

        setting.findViewById(R.id.tv_checkUpdate).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        waitFor("the check", () -> !waiting.isShowing());
        // The server has no newer version yet, so the check closes its waiting dialog and shows no
        // alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Once the server reports version 2 with a message, the check must show that message in an
        // alert.
        mServer.setNewerVersion(2, "新增定时关闭");
        setting.findViewById(R.id.tv_checkUpdate).performClick();
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("检测到新版本\n新增定时关闭"));
        dialog.dismiss();

        open(setting, R.id.tv_sleepTime, ActTiming.class);
        setting.findViewById(R.id.tv_grade).performClick();
        Intent market = started(setting);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Rating opens the market page for the app's own package.
        assertEquals("market://details?id=com.android.jacoustic", market.getDataString());
        setting.findViewById(R.id.tv_clearCache).performClick();
        assertEquals("清理成功", ShadowToast.getTextOfLatestToast());
        // The Wi-Fi box is stored in ShareCookie, so a newly built settings screen reads it back
        // as checked.
        setting.findViewById(R.id.cb_wifi).performClick();
        assertTrue(ShareCookie.isOnlyWifi());
        ActSetting again = Robolectric.buildActivity(ActSetting.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.cb_wifi)).isChecked());
        again.findViewById(R.id.layout_left).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void aboutUsShowsTheVersionAndItsEntries() {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        ActAboutUs about = open(main, R.id.tv_aboutUs, ActAboutUs.class);
        assertTrue(texts(about).contains("版本号:v1.0"));
        about.findViewById(R.id.layout_right).performClick();
        // The bar's right button on this screen opens the player.
        assertEquals(ActPlay.class.getName(), started(about).getComponent().getClassName());
        about.findViewById(R.id.layout_left).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void suggestionIsKeptAndAnEmptyOneRefused() throws Exception {
        ActSuggestion out = Robolectric.buildActivity(ActSuggestion.class).setup().get();
        // Submitting without a sign-in only opens the login screen.
        out.findViewById(R.id.btn_submit).performClick();
        assertEquals(ActLogin.class.getName(), started(out).getComponent().getClassName());

        signIn("yijian", "123456");
        ActPersonCenter center = Robolectric.buildActivity(ActPersonCenter.class).setup().get();
        ActSuggestion suggest = open(center, R.id.tv_suggest, ActSuggestion.class);
        suggest.findViewById(R.id.btn_submit).performClick();
        assertEquals("意见不能为空哦！", ShadowToast.getTextOfLatestToast());
        // settle gives any request time to leave, so an empty server list proves nothing was sent.
        settle();
        assertTrue(mServer.suggestions().isEmpty());

        ((EditText) suggest.findViewById(R.id.txt_content)).setText("希望多些评书");
        suggest.findViewById(R.id.btn_submit).performClick();
        waitFor("the suggestion", () -> mServer.suggestions().contains("希望多些评书"));
        assertEquals("感谢您提出的宝贵意见", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noticesArePagedAndOneOpens() throws Exception {
        signIn("gonggao", "123456");
        ActPersonCenter center = Robolectric.buildActivity(ActPersonCenter.class).setup().get();
        ActNotice notice = open(center, R.id.tv_notice, ActNotice.class);
        ListView list = notice.findViewById(R.id.lv_notice);
        // The expected row count comes from the server's own notice list, so the test does not
        // depend on how much data is seeded.
        int all = call("GetNotifications").getJSONArray("Data").size();
        waitFor("the notices", () -> rows(list) == all);

        // The next page is empty: nothing is added twice.
        TextView more = list.findViewById(R.id.listview_footer_text);
        ((View) more.getParent()).performClick();
        // The footer text coming back to its resting label marks the end of the load.
        waitFor("the next page", () -> more.getText().toString().equals("查看更多"));
        assertEquals(all, rows(list));

        // Asking for page 1 with size 1 gives the first notice, whose title must be on row 0 and
        // on the detail screen.
        JSONObject first = call("GetNotifications", "PageSize", "1", "PageIndex", "1").getJSONArray("Data").getJSONObject(0);
        View item = row(list, 0);
        assertEquals(first.getString("Title"), ((TextView) item.findViewById(R.id.tv_title)).getText().toString());
        item.performClick();
        Intent next = started(notice);
        assertEquals(ActNoticeDetail.class.getName(), next.getComponent().getClassName());
        ActNoticeDetail detail = Robolectric.buildActivity(ActNoticeDetail.class, next).setup().get();
        assertEquals(first.getString("Title"), ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        assertFalse(((TextView) detail.findViewById(R.id.tv_date)).getText().toString().isEmpty());
        detail.findViewById(R.id.layout_left).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void myCommentsAndRepliesFromThePostedOnes() throws Exception {
        call("UserRegister", "UserName", "huifu", "Password", "123456");
        // A second user is registered so a reply can come from someone other than the signed-in
        // user.
        String otherId = call("Login", "UserName", "huifu", "Password", "123456").getJSONArray("Data").getJSONObject(0).getString("ID");
        String me = signIn("pinglun", "123456").getID();
        for (int i = 1; i <= 10; i++) { // older than the two below: the second page
            call("AddComment", "userid", me, "type", "book", "modelid", "2", "content", "第" + i + "遍");
        }
        // The text and voice comments posted last come first, so the ten earlier ones fill the
        // second page.
        call("AddComment", "userid", me, "type", "book", "modelid", "1", "content", "桃园结义最好听");
        String voice = Base64.getEncoder().encodeToString(new byte[] {1, 2, 3, 4});
        // A voice comment carries Base64 audio as content; contentSize 3 is what the row shows as
        // the length.
        call("AddComment", "userid", me, "type", "circle", "modelid", "1", "content", voice, "contentType", "voice", "contentSize", "3");
        JSONArray posted = call("GetMyDynamic", "userid", me).getJSONArray("Data");
        // Entry 0 of the dynamic list is the voice comment, whose Content is an audio URL; entry 1
        // is the text comment the reply answers.
        String url = posted.getJSONObject(0).getString("Content"), commentId = posted.getJSONObject(1).getString("CommentID");
        call("AddComment", "userid", otherId, "type", "rebook", "modelid", "1", "to", commentId, "content", "同感");

        ActPersonCenter center = Robolectric.buildActivity(ActPersonCenter.class).setup().get();
        ActMyComment mine = open(center, R.id.tv_comment, ActMyComment.class);
        ListView comments = fragment(mine, FmMyComment.class).findViewById(R.id.lv_my_comment);
        // The first page holds ten rows: the voice comment, the text comment and eight of the ten
        // earlier ones.
        waitFor("my comments", () -> rows(comments) == 10);
        View voiceRow = row(comments, 0), wordRow = row(comments, 1);
        assertTrue(texts(wordRow), texts(wordRow).contains("我对 三国演义的评论：\n桃园结义最好听\n"));
        assertTrue(texts(voiceRow), texts(voiceRow).contains("我对 名著读书会的评论：\n3\"\n"));

        loadMore(comments);
        waitFor("the second page", () -> rows(comments) == 12);
        // After the second page the oldest comment is last, at data position 11.
        assertEquals("第1遍", ((CommentBean) comments.getItemAtPosition(comments.getHeaderViewsCount() + 11)).getContent());

        HostDevice.addMedia(url);
        // Tapping play loads the comment's URL into the static MediaManager player, which must
        // then be playing.
        voiceRow.findViewById(R.id.voice_play).performClick();
        MediaPlayer player = MediaManager.mPlayer;
        waitFor("the voice", () -> player.isPlaying());
        assertEquals(DataSource.toDataSource(url), Shadows.shadowOf(player).getDataSource());

        mine.findViewById(R.id.rb_reply_comment).performClick();
        // The reply tab is page 1 of the ViewPager.
        assertEquals(1, ((ViewPager) mine.findViewById(R.id.vp_content)).getCurrentItem());
        ListView replies = fragment(mine, FmMyReply.class).findViewById(R.id.lv_my_replay);
        waitFor("the replies", () -> rows(replies) == 2);
        String reply = texts(row(replies, 0));
        // The reply row shows both the reply with its author and the comment it answers with its
        // author.
        assertTrue(reply, reply.contains("huifu:\n同感\n") && reply.contains("pinglun:\n桃园结义最好听\n"));
    }

    private static View fragment(ActMyComment activity, Class<? extends Fragment> cls) {
        // The fragment is found by type among the support fragments, and its root view is
        // returned.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    @Test
    public void aRecycledNoticeRowWithoutImageDropsTheOldImage() {
        NoticeAdapter adapter = new NoticeAdapter(RuntimeEnvironment.getApplication());
        NoticeEntity entity = new NoticeEntity();
        List<NoticeEntity.NoticeBean> notices = new ArrayList<>();
        // The second notice has an empty image URL, so its row is built from a view that held the
        // first notice's image.
        for (String url : new String[] {"http://127.0.0.1/notice1.png", ""}) {
            NoticeEntity.NoticeBean bean = entity.new NoticeBean();
            bean.setTitle("公告");
            bean.setImgUrl(url);
            notices.add(bean);
        }
        adapter.putData(notices);
        assertRecycledRowDropsPicture(adapter, R.id.iv_img);
    }

    /**
     * Builds a text comment whose CommentTo names the comment it answers.
     */
    private static CommentBean comment(String id, String to) {
        CommentBean c = new CommentBean();
        c.setCommentID(id);
        c.setCommentTo(to);
        c.setName("读者" + id);
        c.setContent("评论" + id);
        c.setContentType("text");
        return c;
    }

    @Test
    public void aRecycledReplyRowShowsItsReply() {
        ReplyCommentAdapter adapter = new ReplyCommentAdapter(RuntimeEnvironment.getApplication());
        // Comment 1 answers 0 and comment 2 answers comment 1; both adapter methods get the same
        // list.
        List<CommentBean> comments = Arrays.asList(comment("1", "0"), comment("2", "1"));
        adapter.setCommentList(comments);
        adapter.putData(comments);
        View row = adapter.getView(0, null, null);
        assertEquals("a comment answering nothing", View.GONE, row.findViewById(R.id.ll_main).getVisibility());
        // The row from position 0, with its answer section hidden, is reused for position 1, so
        // the section must be shown again with comment 1's content.
        adapter.getView(1, row, null);
        assertEquals("a reply to comment 1", View.VISIBLE, row.findViewById(R.id.ll_main).getVisibility());
        assertEquals("评论1", ((TextView) row.findViewById(R.id.tv_child_content)).getText().toString());
    }
}
