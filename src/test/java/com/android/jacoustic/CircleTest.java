/*
 * Runs the circle screens in Robolectric on a tall screen, so the comment list draws enough rows
 * to be searched among its children. Server state is set up through signIn and call, and the
 * screens are then driven by clicks, text entry and touch events. A circle page is opened with its
 * id in Constant.TAG and waits until its title shows. Some tests reach into the shared HTTP client
 * or into a private recorder field to watch requests or to supply the recorder's file.
 */
package com.android.jacoustic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.jacoustic.act.ActCamera;
import com.android.jacoustic.act.ActCircle;
import com.android.jacoustic.act.ActCircleCreate;
import com.android.jacoustic.act.ActCircleDetail;
import com.android.jacoustic.act.ActCircleEdit;
import com.android.jacoustic.act.ActCircleMember;
import com.android.jacoustic.act.ActLogin;
import com.android.jacoustic.bean.UserEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.util.MediaManager;
import com.android.jacoustic.view.AudioRecordButton;
import com.android.support.httpclient.HttpClientAsync;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Circles: all and mine, a circle's page (comments, voice, praise, join and leave), members, create and edit. */
@Config(qualifiers = "h1600dp")
public class CircleTest extends ServerCase {

    private static Intent circle(String id) {
        // Carries only the circle id; each caller sets the class of the page it opens.
        return new Intent().putExtra(Constant.TAG, id);
    }

    private ActCircleDetail openCircle(String id, String title) {
        ActCircleDetail act = Robolectric.buildActivity(ActCircleDetail.class,
                circle(id).setClass(SCSDBaseApplication.getAppContext(), ActCircleDetail.class)).setup().get();
        waitFor("the circle's page", () -> texts(act).contains(title));
        return act;
    }

    @Test
    public void allCirclesAndMine() throws Exception {
        UserEntity.UserBean user = signIn("circler", "secret1");
        // Joins circle 2 before the page opens, so "my circles" counts one joined circle and none
        // created.
        call("CircleInOrOut", "operation", "in", "userid", user.getID(), "circleid", "2");
        ActCircle act = Robolectric.buildActivity(ActCircle.class).setup().get();
        waitFor("all circles", () -> texts(act).contains("名著读书会"));
        assertTrue(texts(act).contains("睡前故事圈"));
        act.findViewById(R.id.rb_my_circle).performClick();
        waitFor("my circles", () -> texts(act).contains("我加入的圈子(1)"));
        assertTrue(texts(act).contains("我创建的圈子(0)"));
    }

    @Test
    public void wordCommentAndReplyArePostedAndListed() throws Exception {
        signIn("talker", "secret1");
        ActCircleDetail act = openCircle("1", "名著读书会");
        waitFor("the seeded comment", () -> texts(act).contains("这周一起听三国吧。"));
        EditText text = act.findViewById(R.id.txt_comment);
        // The field is focused first, the same as a user's tap.
        tap(act, text);
        text.setText("我也在听");
        act.findViewById(R.id.bt_sub_comment).performClick();
        ListView list = act.findViewById(R.id.pull_list);
        waitFor("the new comment", () -> row(list, "我也在听") != null);
        // Clicking the reply button of the new comment makes the next post a reply; the server
        // stores it with Type "recircle".
        Button reply = findRow(list, "我也在听").findViewById(R.id.bt_replay);
        reply.performClick();
        text.setText("回复一下");
        act.findViewById(R.id.bt_sub_comment).performClick();
        waitFor("the reply", () -> row(list, "回复一下") != null);
        JSONArray comments = call("getComments", "type", "circle", "modelid", "1").getJSONArray("Data");
        JSONObject replyRow = null;
        // The loop keeps the last comment with this content, or null if there is none.
        for (int i = 0; i < comments.size(); i++) {
            if ("回复一下".equals(comments.getJSONObject(i).getString("Content"))) {
                replyRow = comments.getJSONObject(i);
            }
        }
        assertNotNull(replyRow);
        assertEquals("recircle", replyRow.getString("Type"));

        // A comment of only spaces is refused with a toast.
        text.setText("  ");
        act.findViewById(R.id.bt_sub_comment).performClick();
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theListIsLaidOutBetweenAPostedCommentAndTheReload() throws Exception {
        signIn("poster", "secret1");
        ActCircleDetail act = openCircle("1", "名著读书会");
        ListView list = seeded(act);
        EditText text = act.findViewById(R.id.txt_comment);
        tap(act, text);
        text.setText("先占个座");
        act.findViewById(R.id.bt_sub_comment).performClick();
        // The answer to the post is handled, then the list moves (as when the bar below it
        // changes) before the comments come again.
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, for up to ten seconds, until the success toast
        // shows, sleeping 5 ms when the looper is idle so answers from the network can be posted;
        // it stops just after the post's answer and before the reload.
        long end = System.currentTimeMillis() + 10000;
        while (!"评论成功".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        // Shifts the list down by one pixel to force a layout while the reload is still pending;
        // the new comment must still appear afterwards.
        list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);
        waitFor("the new comment", () -> row(list, "先占个座") != null);
    }

    @Test
    public void aCommentAfterPraisingAnotherGoesToTheCircle() throws Exception {
        signIn("fan", "secret1");
        ActCircleDetail act = openCircle("1", "名著读书会");
        ListView list = seeded(act);
        // Praises the seeded comment first; the check below is that the next comment is still
        // posted to the circle and not to the praised comment.
        findRow(list, "这周一起听三国吧。").findViewById(R.id.bt_support).performClick();
        waitFor("the praise", () -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
        List<String> bodies = new CopyOnWriteArrayList<String>();
        // Records the body of every request that carries an entity, so the comment's form
        // parameters can be inspected.
        HttpRequestInterceptor spy = (request, context) -> {
            if (request instanceof HttpEntityEnclosingRequest) {
                bodies.add(EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity()));
            }
        };
        DefaultHttpClient client = HttpClientAsync.getInstance().getHttpClient();
        client.addRequestInterceptor(spy);
        try {
            EditText text = act.findViewById(R.id.txt_comment);
            tap(act, text);
            text.setText("大家好");
            act.findViewById(R.id.bt_sub_comment).performClick();
            waitFor("the comment", () -> row(list, "大家好") != null);
        } finally {
            // Removed in finally so the interceptor does not outlive this test even if the wait
            // fails.
            client.removeRequestInterceptorByClass(spy.getClass());
        }
        String sent = bodies.stream().filter(b -> b.contains("content=")).findFirst().orElse("");
        // Wrapping the body in ampersands lets the check match type, to and the next separator as
        // whole parameters, wherever they appear in the body.
        assertTrue(sent, ("&" + sent + "&").contains("&type=circle&to=1&"));
    }

    @Test
    public void voiceModeWithNoFocusedField() {
        ActCircleDetail act = openCircle("1", "名著读书会");
        ((CheckBox) act.findViewById(R.id.cb_comment_type)).setChecked(false);
        assertEquals(View.VISIBLE, act.findViewById(R.id.btn_voice).getVisibility());
    }

    @Test
    public void voiceCommentIsRecordedPostedAndPlayed() throws Exception {
        signIn("singer", "secret1");
        ActCircleDetail act = openCircle("1", "名著读书会");
        tap(act, act.findViewById(R.id.txt_comment));
        ((CheckBox) act.findViewById(R.id.cb_comment_type)).setChecked(false);
        AudioRecordButton button = act.findViewById(R.id.btn_voice);
        assertEquals(View.VISIBLE, button.getVisibility());
        long t = SystemClock.uptimeMillis();
        // Pressing the button starts recording; the test then writes the file the recorder points
        // to, read from its private field by reflection.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The microphone is the host's part: it writes the recorder's file.
        Field path = AudioRecordButton.class.getDeclaredField("mFilePath");
        path.setAccessible(true);
        try (FileOutputStream out = new FileOutputStream((String) path.get(button))) {
            // Writes the header string and then 600 zero bytes.
            out.write("#!AMR\n".getBytes("US-ASCII"));
            out.write(new byte[600]);
        }
        // Holding the press for 1.2 s gives a voice comment that is listed with a length of one
        // second.
        Thread.sleep(1200);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 5, 5, 0));
        ListView list = act.findViewById(R.id.pull_list);
        waitFor("the voice comment", () -> row(list, "1\"") != null);
        View row = findRow(list, "1\"");
        String voiceUrl = null;
        // Looks for the stored voice comment's URL; the loop keeps the last one found.
        JSONArray comments = call("getComments", "type", "circle", "modelid", "1").getJSONArray("Data");
        for (int i = 0; i < comments.size(); i++) {
            if ("voice".equals(comments.getJSONObject(i).getString("ContentType"))) {
                voiceUrl = comments.getJSONObject(i).getString("Content");
            }
        }
        assertNotNull(voiceUrl);
        // The URL is registered with sDevice before the play button is clicked.
        sDevice.addMedia(voiceUrl);
        row.findViewById(R.id.voice_play).performClick();
        settle();
        assertTrue(MediaManager.mPlayer.isPlaying());
        // The player must be playing the URL of the posted comment.
        assertEquals(DataSource.toDataSource(voiceUrl), Shadows.shadowOf(MediaManager.mPlayer).getDataSource());
    }

    @Test
    public void praiseJoinAndLeave() throws Exception {
        UserEntity.UserBean user = signIn("joiner", "secret1");
        ActCircleDetail act = openCircle("2", "睡前故事圈");
        // The praise is for the circle itself; its success toast is checked before joining.
        act.findViewById(R.id.iv_praise).performClick();
        waitFor("the praise", () -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
        Button join = act.findViewById(R.id.btn_join);
        assertEquals("加入", join.getText().toString());
        join.performClick();
        // The join button switches its text, and the user's nickname shows on the page while the
        // user is a member and disappears after leaving.
        waitFor("joined", () -> "已加入".equals(join.getText().toString()) && texts(act).contains(user.getNickName()));
        join.performClick();
        waitFor("left", () -> "加入".equals(join.getText().toString()) && !texts(act).contains(user.getNickName()));
    }

    @Test
    public void loggedOutJoinOpensLogin() {
        ActCircleDetail act = openCircle("1", "名著读书会");
        // A join while signed out starts the login page.
        act.findViewById(R.id.btn_join).performClick();
        assertEquals(ActLogin.class.getName(), started(act).getComponent().getClassName());
    }

    @Test
    public void membersAreListed() {
        ActCircleMember act = Robolectric.buildActivity(ActCircleMember.class,
                circle("1").putExtra("name", "名著读书会").setClass(SCSDBaseApplication.getAppContext(), ActCircleMember.class)).setup().get();
        waitFor("the members", () -> texts(act).contains("书虫小林"));
    }

    @Test
    public void createThenEditACircle() throws Exception {
        signIn("maker", "secret1");
        ActCircleCreate create = Robolectric.buildActivity(ActCircleCreate.class).setup().get();
        ((EditText) create.findViewById(R.id.txt_circle_name)).setText("新圈");
        ((EditText) create.findViewById(R.id.txt_circle_desc)).setText("新圈的介绍");
        create.findViewById(R.id.btn_circle_submit).performClick();
        // A submit without a picture is refused before anything else is checked.
        assertEquals("图片不存在", ShadowToast.getTextOfLatestToast());

        // Tapping the image starts ActCamera; its result is returned with request code 1004 and a
        // "photo_path" list that holds a small file written to the cache.
        create.findViewById(R.id.iv_circle_img).performClick();
        Intent camera = started(create);
        assertEquals(ActCamera.class.getName(), camera.getComponent().getClassName());
        File picture = new File(create.getCacheDir(), "circle.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(picture.getAbsolutePath());
        Shadows.shadowOf(create).receiveResult(camera, 1004, new Intent().putStringArrayListExtra("photo_path", paths));
        ((EditText) create.findViewById(R.id.txt_circle_desc)).setText("");
        create.findViewById(R.id.btn_circle_submit).performClick();
        assertEquals("圈子信息不能为空哦", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.txt_circle_desc)).setText("新圈的介绍");
        create.findViewById(R.id.btn_circle_submit).performClick();
        // A successful create finishes the page and starts the new circle's page with the new id
        // in Constant.TAG.
        waitFor("the new circle's page", () -> create.isFinishing());
        Intent page = started(create);
        assertEquals(ActCircleDetail.class.getName(), page.getComponent().getClassName());
        String id = page.getStringExtra(Constant.TAG);

        ActCircle circles = Robolectric.buildActivity(ActCircle.class).setup().get();
        waitFor("the circle among all", () -> texts(circles).contains("新圈的介绍"));
        circles.findViewById(R.id.rb_my_circle).performClick();
        // The new circle shows among all circles and is counted among those the user created.
        waitFor("the circle among mine", () -> texts(circles).contains("我创建的圈子(1)"));

        ActCircleEdit edit = Robolectric.buildActivity(ActCircleEdit.class,
                circle(id).setClass(SCSDBaseApplication.getAppContext(), ActCircleEdit.class)).setup().get();
        EditText name = edit.findViewById(R.id.txt_circle_name);
        // The edit form loads the saved name before the description is changed.
        waitFor("the circle in the form", () -> "新圈".equals(name.getText().toString()));
        ((EditText) edit.findViewById(R.id.txt_circle_desc)).setText("改过的介绍");
        edit.findViewById(R.id.btn_circle_submit).performClick();
        waitFor("saved", () -> edit.isFinishing());
        ActCircleDetail detail = openCircle(id, "新圈");
        // Reopening the circle after saving shows the changed description.
        waitFor("the changed text", () -> texts(detail).contains("改过的介绍"));
    }

    /** A tap on a text field focuses it; Robolectric's activity keeps its focus apart, so it is told too. */
    private static void tap(android.app.Activity act, View field) {
        field.performClick();
        field.requestFocus();
        Shadows.shadowOf(act).setCurrentFocus(field);
    }

    /** The circle page's comment list, once it shows the comment circle 1 starts with. */
    private static ListView seeded(ActCircleDetail act) {
        // Returns the comment list once it shows the comment that circle 1 starts with.
        ListView list = act.findViewById(R.id.pull_list);
        waitFor("the seeded comment", () -> row(list, "这周一起听三国吧。") != null);
        return list;
    }

    private static View row(ListView list, String text) {
        // Only the list's drawn children are searched; null is returned when none shows the text,
        // so callers can poll with it.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static View findRow(ListView list, String text) {
        View row = row(list, text);
        // Fails the test when no drawn row shows the text.
        if (row == null) {
            throw new AssertionError("no row shows " + text);
        }
        return row;
    }
}
