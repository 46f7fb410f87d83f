/*
 * Drives the account screens under Robolectric against a server. Each test types into a screen's
 * fields, taps its buttons, and then checks toasts, the activities it starts and the login state
 * kept by ShareCookie. Direct server calls check what was stored. Screens are opened one at a
 * time: where one screen starts another, the test takes the started intent and opens the next
 * screen from it. Results are handed back by hand with receiveResult. call, waitFor, settle,
 * started, texts, signIn, watch, host, mServer and sDevice are inherited from ServerCase.
 */
package com.android.jacoustic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.android.jacoustic.act.ActBindManage;
import com.android.jacoustic.act.ActBindPhone;
import com.android.jacoustic.act.ActCamera;
import com.android.jacoustic.act.ActChargeRecord;
import com.android.jacoustic.act.ActChoosePicGrid;
import com.android.jacoustic.act.ActChoosePicList;
import com.android.jacoustic.act.ActFindPwd;
import com.android.jacoustic.act.ActLogin;
import com.android.jacoustic.act.ActMain;
import com.android.jacoustic.act.ActMyComment;
import com.android.jacoustic.act.ActNewFindPwd;
import com.android.jacoustic.act.ActNewLogin;
import com.android.jacoustic.act.ActNewRegister;
import com.android.jacoustic.act.ActNotice;
import com.android.jacoustic.act.ActPersonCenter;
import com.android.jacoustic.act.ActPersonInfo;
import com.android.jacoustic.act.ActRegist;
import com.android.jacoustic.act.ActResumeRecord;
import com.android.jacoustic.act.ActSendGift;
import com.android.jacoustic.act.ActSetting;
import com.android.jacoustic.act.ActSuggestion;
import com.android.jacoustic.act.ActUpdatePwd;
import com.android.jacoustic.adapter.ChoosePicGridAdapter;
import com.android.jacoustic.bean.ChooseImageBean;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.fragment.FmFindPwdByEmail;
import com.android.jacoustic.fragment.FmFindPwdByPhone;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The account jobs, each started from the screen a user starts it from. */
public class AccountTest extends ServerCase {

    private static <T extends Activity> T open(Class<T> cls) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out and can be clicked.
        return Robolectric.buildActivity(cls).setup().get();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // The intent brings the extras the screen was started with, as when one screen in a flow
        // starts the next.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Sets the whole text at once rather than typing it key by key.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void tap(Activity a, int id) {
        // The click runs at once; settle follows so its effects are in place before the next
        // check.
        a.findViewById(id).performClick();
        settle();
    }

    private static void toast(String text) {
        // Polls instead of checking once, for toasts that appear only after a reply.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A depth-first search of the view tree for the first TextView with exactly this text; null
     * when none matches.
     */
    private static TextView withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        // The loop runs only for a ViewGroup; for a plain view the condition fails at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private boolean loginWorks(String name, String pwd) throws Exception {
        // A State of 1 in the reply counts as a login that works.
        return call("Login", "UserName", name, "Password", pwd).getIntValue("State") == 1;
    }

    private JSONObject info(String userId) throws Exception {
        // The stored profile, for checking what a screen saved.
        return call("GetUserInfo", "userid", userId).getJSONObject("Data");
    }

    /** The code the stand-in sent to this phone, after the screen asked for it. */
    private String codeFor(Activity a, String phone) {
        // The code is read only once the server holds one for this phone. The toast shows the
        // screen has seen the reply before the code is typed in.
        tap(a, R.id.btn_get_code);
        waitFor("code for " + phone, () -> mServer.lastCode(phone) != null);
        toast("请求已发送成功");
        return mServer.lastCode(phone);
    }

    @Test
    public void registerByNameFromLoginThenSendGiftAndLogIn() throws Exception {
        // Login hands off to ActNewRegister, and the test then opens that screen itself from the
        // same intent.
        ActLogin login = open(ActLogin.class);
        tap(login, R.id.btn_regist);
        Intent toRegister = started(login);
        assertEquals(ActNewRegister.class.getName(), toRegister.getComponent().getClassName());

        ActNewRegister register = open(ActNewRegister.class, toRegister);
        type(register, R.id.register_user_name, "reader01");
        type(register, R.id.register_nick_name, "读者一");
        type(register, R.id.register_email, "r1@example.com");
        type(register, R.id.register_email_pwd, "secret123");
        // A repeat password that differs is refused on the screen, so the toast is checked at once
        // without waiting.
        type(register, R.id.register_mail_repwd, "secret12");
        tap(register, R.id.btn_email_register);
        assertEquals("前后密码不一致", ShadowToast.getTextOfLatestToast());
        type(register, R.id.register_mail_repwd, "secret123");
        tap(register, R.id.btn_email_register);
        waitFor("registered", register::isFinishing);
        // Registering signs the user in and starts the main screen.
        assertTrue(ShareCookie.isLoginAuth());
        assertEquals("读者一", ShareCookie.getUserInfo().getNickName());
        assertEquals(ActMain.class.getName(), started(register).getComponent().getClassName());

        // The login screen hands a new user on to the register gift.
        Shadows.shadowOf(login).receiveResult(toRegister, 520, null);
        // Result code 520 from the register screen makes login start the gift screen and close.
        assertEquals(ActSendGift.class.getName(), started(login).getComponent().getClassName());
        assertTrue(login.isFinishing());

        // The old form registers too, and the names it registered log in.
        ActRegist regist = open(ActRegist.class);
        // The old form ends with result 520 too, as asserted below, the code the login screen
        // answers with the gift.
        type(regist, R.id.et_userName, "reader02");
        type(regist, R.id.et_pwd, "secret123");
        type(regist, R.id.et_rePwd, "secret123");
        tap(regist, R.id.btn_regist);
        waitFor("registered again", regist::isFinishing);
        assertEquals(520, Shadows.shadowOf(regist).getResultCode());
        assertEquals("reader02", ShareCookie.getUserInfo().getUserName());
        // Both names, one from each form, log in with the password they were registered with.
        assertTrue(loginWorks("reader01", "secret123"));
        assertTrue(loginWorks("reader02", "secret123"));

        // Registering the same name again is refused and the form stays open.
        regist = open(ActRegist.class);
        type(regist, R.id.et_userName, "reader02");
        type(regist, R.id.et_pwd, "secret123");
        type(regist, R.id.et_rePwd, "secret123");
        tap(regist, R.id.btn_regist);
        toast("该用户名已被注册");
        assertFalse(regist.isFinishing());
    }

    @Test
    public void registerByPhoneCode() throws Exception {
        ActNewRegister register = open(ActNewRegister.class);
        tap(register, R.id.rb_phone_register);
        type(register, R.id.register_phone, "13800000001");
        String code = codeFor(register, "13800000001");
        type(register, R.id.register_phone_pwd, "phone123");
        type(register, R.id.register_phone_repwd, "phone123");
        // Picks a code sure to differ from the one sent: 111111 when the sent code is 000000,
        // otherwise 000000.
        type(register, R.id.identify_code, code.equals("000000") ? "111111" : "000000");
        tap(register, R.id.btn_phone_register);
        toast("验证码错误");
        type(register, R.id.identify_code, code);
        tap(register, R.id.btn_phone_register);
        waitFor("registered", register::isFinishing);
        assertEquals("13800000001", ShareCookie.getUserInfo().getPhone());
        // The phone number itself works as the login name.
        assertTrue(loginWorks("13800000001", "phone123"));

        // A registered phone gets no second code for registering.
        register = open(ActNewRegister.class);
        tap(register, R.id.rb_phone_register);
        type(register, R.id.register_phone, "13800000001");
        // Tapped directly rather than through codeFor, since no code should be sent.
        tap(register, R.id.btn_get_code);
        toast("该手机号已注册");
    }

    @Test
    public void logInShowsNameAndBalanceInMenu() throws Exception {
        // The account is set up straight on the server. The Sign call should leave a balance above
        // zero, which is asserted below.
        call("UserRegister", "UserName", "reader03", "Password", "secret123", "NickName", "三号读者");
        call("Sign", "userid", "reader03");
        ActLogin login = open(ActLogin.class);
        type(login, R.id.et_userName, "reader03");
        type(login, R.id.et_pwd, "wrong1234");
        // A wrong password must leave the user logged out and the screen open.
        tap(login, R.id.btn_login);
        toast("用户名或密码错误");
        assertFalse(login.isFinishing());
        assertFalse(ShareCookie.isLoginAuth());

        type(login, R.id.et_pwd, "secret123");
        tap(login, R.id.btn_login);
        waitFor("logged in", login::isFinishing);
        assertTrue(ShareCookie.isLoginAuth());

        ActMain main = open(ActMain.class);
        // Opens the side menu, where the name and balance are shown.
        tap(main, R.id.layout_left);
        int balance = mServer.balance("reader03");
        assertTrue(balance > 0);
        // The balance text may arrive after a reply, so it is awaited; the nickname is then
        // checked at once.
        waitFor("balance", () -> texts(main).contains("去听币：" + balance));
        assertTrue(texts(main).contains("三号读者"));
    }

    @Test
    public void phoneCodeLogIn() throws Exception {
        call("UserRegister", "UserName", "reader04", "Password", "secret123", "Phone", "13800000004");
        ActNewLogin login = open(ActNewLogin.class);
        // An unregistered phone is refused before any code is sent.
        type(login, R.id.phone_num, "13800000005");
        tap(login, R.id.btn_get_code);
        toast("该手机号未注册");

        type(login, R.id.phone_num, "13800000004");
        type(login, R.id.identify_code, codeFor(login, "13800000004"));
        tap(login, R.id.btn_phone_login);
        // Done once ShareCookie reports a login. The account is then checked to be the one
        // registered with this phone.
        waitFor("logged in", ShareCookie::isLoginAuth);
        assertEquals("reader04", ShareCookie.getUserInfo().getUserName());
        assertEquals(ActMain.class.getName(), started(login).getComponent().getClassName());
    }

    @Test
    public void thirdPartyLogInMakesTheAccountOnceThenFindsIt() throws Exception {
        ActLogin login = open(ActLogin.class);
        // The first QQ login makes an account whose nickname starts with "QQ".
        tap(login, R.id.ib_loginQQ);
        waitFor("logged in", login::isFinishing);
        String id = ShareCookie.getUserId();
        assertTrue(ShareCookie.getUserInfo().getNickName().startsWith("QQ"));

        // Logs out only in ShareCookie, so the second login must find the same account again.
        ShareCookie.setLoginAuth(false);
        // ActNewLogin is opened with the extra type 2 for this third-party case.
        Intent third = new Intent().putExtra("type", 2);
        ActNewLogin again = open(ActNewLogin.class, third);
        tap(again, R.id.btn_loginQQ);
        waitFor("logged in again", ShareCookie::isLoginAuth);
        // The same user id shows that no second account was made.
        assertEquals(id, ShareCookie.getUserId());
        assertEquals(ActMain.class.getName(), started(again).getComponent().getClassName());
    }

    @Test
    public void logOutFromMenu() throws Exception {
        signIn("reader05", "secret123");
        ActMain main = open(ActMain.class);
        tap(main, R.id.layout_left);
        assertTrue(texts(main).contains("退出"));
        tap(main, R.id.tv_logout);
        // Confirms the logout dialog with its positive button; settle then lets the logout run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(ShareCookie.isLoginAuth());
        // The menu shows the logged-out text and the login screen is started.
        assertTrue(texts(main).contains("未登录"));
        assertEquals(ActLogin.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void findPasswordByName() throws Exception {
        call("UserRegister", "UserName", "reader06", "Password", "secret123");
        ActLogin login = open(ActLogin.class);
        tap(login, R.id.tv_forgetPwd);
        // Opens the screen that login started, from its intent.
        ActNewFindPwd find = open(ActNewFindPwd.class, started(login));
        type(find, R.id.user_name, "reader06");
        tap(find, R.id.btn_sure);
        // A name alone is not enough: a missing new password is caught on the screen. The new
        // password goes into the field with id email.
        assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());
        type(find, R.id.email, "newpass456");
        tap(find, R.id.btn_sure);
        waitFor("reset", find::isFinishing);
        // The new password works and the old one no longer does.
        assertTrue(loginWorks("reader06", "newpass456"));
        assertFalse(loginWorks("reader06", "secret123"));

        ActFindPwd old = open(ActFindPwd.class);
        type(old, R.id.et_userName, "nobody");
        type(old, R.id.et_email, "newpass456");
        tap(old, R.id.btn_sure);
        // An unknown user gets an error toast and the screen stays open.
        toast("该用户不存在");
        assertFalse(old.isFinishing());
    }

    @Test
    public void findPasswordByNameSendsTheNewOneOutsideTheAddress() throws Exception {
        call("UserRegister", "UserName", "reader14", "Password", "secret123");
        ActFindPwd find = open(ActFindPwd.class);
        // Exactly one ResetPassword request is expected, recorded as "POST null", so the reset
        // goes by POST.
        List<String> asked = watch("ResetPassword", false);
        type(find, R.id.et_userName, "reader14");
        type(find, R.id.et_email, "newpass456");
        tap(find, R.id.btn_sure);
        waitFor("reset", find::isFinishing);
        assertEquals(List.of("POST null"), asked);
        assertTrue(loginWorks("reader14", "newpass456"));
    }

    @Test
    public void findPasswordByPhoneCode() throws Exception {
        call("UserRegister", "UserName", "reader07", "Password", "secret123", "Phone", "13800000007");
        ActNewFindPwd find = open(ActNewFindPwd.class);
        tap(find, R.id.rb_phone);
        type(find, R.id.phone, "13800000007");
        String code = codeFor(find, "13800000007");
        type(find, R.id.identify_code, code);
        type(find, R.id.new_pwd, "abc12");
        tap(find, R.id.btn_phone_find);
        assertEquals("密码不能少于6位", ShadowToast.getTextOfLatestToast());
        type(find, R.id.new_pwd, "newpass789");
        tap(find, R.id.btn_phone_find);
        waitFor("reset", find::isFinishing);
        assertEquals("reader07", ShareCookie.getUserInfo().getUserName());
        assertTrue(loginWorks("reader07", "newpass789"));
        assertFalse(loginWorks("reader07", "secret123"));
    }

    @Test
    public void findPasswordByNameFragmentSendsTheNewPasswordInTheBody() throws Exception {
        call("UserRegister", "UserName", "reader08", "Password", "secret123");
        List<String> asked = watch("ResetPassword", false);
        // The fragment is tried on its own view, with no screen flow around it.
        View v = host(new FmFindPwdByEmail());
        ((EditText) v.findViewById(R.id.et_userName)).setText("reader08");
        ((EditText) v.findViewById(R.id.et_email)).setText("newpass456");
        v.findViewById(R.id.btn_sure).performClick();
        toast("操作成功，邮件已成功发送");
        // The password is checked to be changed even though the toast speaks of an email.
        assertTrue(loginWorks("reader08", "newpass456"));
        assertEquals(List.of("POST null"), asked);
    }

    @Test
    public void findPasswordByPhoneFragmentUsesThePhonesCode() throws Exception {
        call("UserRegister", "UserName", "reader09", "Password", "secret123", "Phone", "13800000009");
        List<String> asked = watch("PhoneResetPassword", false);
        View v = host(new FmFindPwdByPhone());
        ((EditText) v.findViewById(R.id.phone)).setText("13800000009");
        v.findViewById(R.id.btn_get_code).performClick();
        // The code is read from the server directly, because codeFor needs an Activity.
        waitFor("the code", () -> mServer.lastCode("13800000009") != null);
        ((EditText) v.findViewById(R.id.identify_code)).setText(mServer.lastCode("13800000009"));
        ((EditText) v.findViewById(R.id.new_pwd)).setText("newpass789");
        v.findViewById(R.id.btn_sure).performClick();
        toast("密码已重置");
        assertTrue(loginWorks("reader09", "newpass789"));
        assertEquals(List.of("POST null"), asked);
    }

    @Test
    public void changePasswordOldMustMatch() throws Exception {
        call("UserRegister", "UserName", "reader08", "Password", "secret123", "NickName", "八号");
        signIn("reader08", "secret123");
        ActPersonInfo info = open(ActPersonInfo.class);
        tap(info, R.id.tv_update_pwd);
        // The change screen is opened from the intent the info screen started.
        ActUpdatePwd update = open(ActUpdatePwd.class, started(info));
        type(update, R.id.et_pwdOld, "wrong1234");
        type(update, R.id.et_pwdNew, "newpass123");
        type(update, R.id.et_pwdNewRe, "newpass123");
        tap(update, R.id.btn_sure);
        // A wrong old password is refused. The new fields keep their text, so only the old
        // password is typed again.
        toast("原密码错误");
        type(update, R.id.et_pwdOld, "secret123");
        tap(update, R.id.btn_sure);
        waitFor("changed", update::isFinishing);
        assertTrue(loginWorks("reader08", "newpass123"));
        assertFalse(loginWorks("reader08", "secret123"));
    }

    @Test
    public void changedPasswordsTravelOutsideTheAddress() throws Exception {
        signIn("reader15", "secret123");
        ActUpdatePwd update = open(ActUpdatePwd.class);
        // Watching starts after the screen is open, so only the change request is recorded.
        List<String> asked = watch("ChangePassword", false);
        type(update, R.id.et_pwdOld, "secret123");
        type(update, R.id.et_pwdNew, "newpass123");
        type(update, R.id.et_pwdNewRe, "newpass123");
        tap(update, R.id.btn_sure);
        waitFor("changed", update::isFinishing);
        assertEquals(List.of("POST null"), asked);
        assertTrue(loginWorks("reader15", "newpass123"));
    }

    @Test
    public void bindPhoneBringsItsGiftOnce() throws Exception {
        // The user that signIn returns gives the id for reading the stored profile.
        String id = signIn("reader09", "secret123").getID();
        ActPersonInfo info = open(ActPersonInfo.class);
        // The bind entry is shown while no phone is bound.
        assertTrue(info.findViewById(R.id.tv_bindPhone).isShown());
        tap(info, R.id.tv_bindPhone);
        Intent toBind = started(info);
        ActBindPhone bind = open(ActBindPhone.class, toBind);
        // Seven digits are refused on the screen before anything is sent.
        type(bind, R.id.et_phone, "1380000");
        tap(bind, R.id.btn_sure);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(bind, R.id.et_phone, "13800000009");
        tap(bind, R.id.btn_sure);
        // Binding brings a gift, so the reply is marked by a toast that starts with "领取成功".
        waitFor("gift", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("领取成功"));
        assertTrue(bind.isFinishing());
        assertEquals("13800000009", info(id).getString("Phone"));
        assertTrue(mServer.balance("reader09") > 0);
        // Handing RESULT_OK back makes the info screen hide the bind entry and fill in the phone.
        Shadows.shadowOf(info).receiveResult(toBind, Activity.RESULT_OK, null);
        assertFalse(info.findViewById(R.id.tv_bindPhone).isShown());
        assertEquals("13800000009", ((EditText) info.findViewById(R.id.et_phone)).getText().toString());
    }

    @Test
    public void bindManageShowsAndUnbindsAccounts() throws Exception {
        ActMain main = open(ActMain.class);
        // The bind screen is reached from the main screen without signing in first.
        tap(main, R.id.tv_bind);
        ActBindManage manage = open(ActBindManage.class, started(main));
        assertTrue(texts(manage).contains("未绑定"));
        tap(manage, R.id.tv_sina);
        // A tap on an unbound account binds it and shows its name; a second tap unbinds it,
        // checked without waiting.
        waitFor("bound", () -> texts(manage).contains("SinaWeibo"));
        tap(manage, R.id.tv_sina);
        assertFalse(texts(manage).contains("SinaWeibo"));
    }

    @Test
    public void personCenterOpensItsEntries() throws Exception {
        signIn("reader10", "secret123");
        ActMain main = open(ActMain.class);
        tap(main, R.id.layout_left);
        // Both the head in the menu and the person-center entry start ActPersonCenter.
        tap(main, R.id.iv_head);
        assertEquals(ActPersonCenter.class.getName(), started(main).getComponent().getClassName());
        tap(main, R.id.tv_person_center);
        Intent toCenter = started(main);
        assertEquals(ActPersonCenter.class.getName(), toCenter.getComponent().getClassName());
        ActPersonCenter center = open(ActPersonCenter.class, toCenter);
        assertTrue(texts(center).contains("reader10"));
        // ids and opens pair up by index: tapping each entry must start the activity at the same
        // index.
        int[] ids = {R.id.iv_head, R.id.tv_consume_record, R.id.tv_charge_record, R.id.tv_suggest, R.id.tv_notice,
                R.id.tv_comment, R.id.tv_setting};
        Class<?>[] opens = {ActPersonInfo.class, ActResumeRecord.class, ActChargeRecord.class, ActSuggestion.class,
                ActNotice.class, ActMyComment.class, ActSetting.class};
        for (int i = 0; i < ids.length; i++) {
            tap(center, ids[i]);
            assertEquals(opens[i].getName(), started(center).getComponent().getClassName());
        }
    }

    @Test
    public void profileEditChangesNicknameAndSex() throws Exception {
        String id = signIn("reader11", "secret123").getID();
        ActPersonInfo info = open(ActPersonInfo.class);
        // A nickname of one space counts as empty.
        type(info, R.id.et_nickName, " ");
        tap(info, R.id.btn_save);
        assertEquals("请先输入昵称", ShadowToast.getTextOfLatestToast());
        type(info, R.id.et_nickName, "十一");
        tap(info, R.id.rb_woman);
        tap(info, R.id.btn_save);
        waitFor("saved", info::isFinishing);
        assertEquals("十一", info(id).getString("NickName"));
        // Choosing woman stores Sex as "0".
        assertEquals("0", info(id).getString("Sex"));
        assertEquals("十一", ShareCookie.getUserInfo().getNickName());
    }

    @Test
    public void headPhotoFromThePicker() throws Exception {
        String id = signIn("reader12", "secret123").getID();
        // The album row is later found by the name of the folder that holds the added picture.
        File picture = sDevice.addPicture("head.png");
        ActPersonInfo info = open(ActPersonInfo.class);
        tap(info, R.id.iv_head);
        Intent toCamera = started(info);
        ActCamera camera = open(ActCamera.class, toCamera);
        tap(camera, R.id.id_btn_pickPhoto);
        Intent toList = started(camera);
        ActChoosePicList list = open(ActChoosePicList.class, toList);
        String album = picture.getParentFile().getName();
        waitFor("albums", () -> texts(list).contains(album));
        ((View) withText(list.getWindow().getDecorView(), album).getParent()).performClick();
        Intent toGrid = started(list);
        ActChoosePicGrid grid = open(ActChoosePicGrid.class, toGrid);
        tap(grid, R.id.layout_right);
        // Confirming with nothing chosen is refused.
        assertEquals("请至少选择一张照片", ShadowToast.getTextOfLatestToast());
        GridView photos = grid.findViewById(R.id.gv_content);
        // Tapping the first cell's image chooses that photo.
        photos.getChildAt(0).findViewById(R.id.iv_image).performClick();
        tap(grid, R.id.layout_right);
        Intent picked = Shadows.shadowOf(grid).getResultIntent();
        assertEquals(picture.getPath(), picked.getStringArrayListExtra("photo_path").get(0));

        // Each screen hands the choice back to the one that asked for it.
        Shadows.shadowOf(list).receiveResult(toGrid, Shadows.shadowOf(grid).getResultCode(), picked);
        // Results go back from the grid to the list, from the list to the camera screen, and from
        // the camera screen to the info screen. Each step uses the code and intent the screen
        // before it set.
        Shadows.shadowOf(camera).receiveResult(toList, Shadows.shadowOf(list).getResultCode(),
                Shadows.shadowOf(list).getResultIntent());
        Shadows.shadowOf(info).receiveResult(toCamera, Shadows.shadowOf(camera).getResultCode(),
                Shadows.shadowOf(camera).getResultIntent());
        // The info screen uploads the picked photo, and the server keeps it as the head image.
        toast("修改成功");
        String head = info(id).getString("HeadImg");
        assertEquals(head, ShareCookie.getUserInfo().getHeadImg());
        try (InputStream in = new URL(head).openStream()) {
            BufferedImage img = ImageIO.read(in);
            // The stored image must have equal width and height.
            assertEquals(img.getWidth(), img.getHeight());
        }
    }

    @Test
    public void headPhotoThatCannotBeReadIsRefused() throws Exception {
        signIn("reader14", "secret123");
        ActPersonInfo info = open(ActPersonInfo.class);
        tap(info, R.id.iv_head);
        Intent toCamera = started(info);
        // A path under the cache dir where no file exists, handed back with result code 1004 as if
        // a photo had been picked.
        ArrayList<String> paths = new ArrayList<String>(List.of(new File(info.getCacheDir(), "gone.png").getPath()));
        Shadows.shadowOf(info).receiveResult(toCamera, 1004, new Intent().putStringArrayListExtra("photo_path", paths));
        assertEquals("修改失败", ShadowToast.getTextOfLatestToast());
        // An empty HeadImg shows that nothing was stored.
        assertEquals("", info(ShareCookie.getUserId()).getString("HeadImg"));
    }

    @Test
    public void personInfoUnbindsTheMusicServiceWhenClosed() throws Exception {
        signIn("reader15", "secret123");
        // The controller is kept so the activity can be taken through pause, stop and destroy.
        ActivityController<ActPersonInfo> c = Robolectric.buildActivity(ActPersonInfo.class).setup();
        settle();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // One connection is bound while the screen is open, and none is left after destroy.
        assertEquals(1, app.getBoundServiceConnections().size());
        c.pause().stop().destroy();
        settle();
        assertEquals(0, app.getBoundServiceConnections().size());
    }

    @Test
    public void sendGiftOnce() throws Exception {
        signIn("reader13", "secret123");
        ActSendGift gift = open(ActSendGift.class);
        tap(gift, R.id.ib_sendGift);
        waitFor("gift", gift::isFinishing);
        // The gift is checked by how the toast begins. A second try is refused and leaves the
        // balance as it was.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("领取成功"));
        int balance = mServer.balance("reader13");
        assertTrue(balance > 0);
        gift = open(ActSendGift.class);
        tap(gift, R.id.ib_sendGift);
        toast("您已经领取过注册礼包");
        assertFalse(gift.isFinishing());
        assertEquals(balance, mServer.balance("reader13"));
    }

    private static ChooseImageBean photo(String name, boolean checked) {
        ChooseImageBean bean = new ChooseImageBean();
        // Only the path and the checked flag are set; no file is needed at that path.
        bean.setPath("/sdcard/DCIM/Camera/" + name);
        bean.setChecked(checked);
        return bean;
    }

    @Test
    public void recycledPickerCellsKeepEachPhotosChoice() {
        ChoosePicGridAdapter adapter = new ChoosePicGridAdapter(RuntimeEnvironment.getApplication());
        // A limit of two leaves room for the chosen photo and one more.
        adapter.setMaxCheckSize(2);
        ChooseImageBean first = photo("1.png", false), chosen = photo("2.png", true), third = photo("3.png", false);
        adapter.putData(Arrays.asList(first, chosen, third));
        // One cell is reused for all three positions, as a list recycling its views would do.
        View cell = adapter.getView(0, null, null);
        adapter.getView(1, cell, null);
        // Binding the chosen photo into a cell that last showed photo 1 must not choose photo 1.
        assertFalse("showing a chosen photo chooses no other", first.isChecked());
        adapter.getView(2, cell, null);
        // The click goes to the cell as last bound, which is photo 3.
        cell.findViewById(R.id.iv_image).performClick();
        assertTrue("a tap chooses the photo", third.isChecked());
        // getCheckedBeans lists the chosen photos in data order.
        assertEquals(Arrays.asList(chosen, third), adapter.getCheckedBeans());
    }
}
