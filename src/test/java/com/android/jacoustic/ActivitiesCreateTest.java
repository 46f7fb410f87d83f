/*
 * Builds every screen found as a source file under act/ through Robolectric, with an intent shaped
 * by extras, and gathers every problem into one list so a single run reports all failing screens
 * instead of stopping at the first. A problem is creation throwing, a ViewInject field in the
 * class or any superclass not holding a View, or the screen finishing right after create. The
 * second test hosts the panic-buying fragment and reads its shown text.
 */
package com.android.jacoustic;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.android.jacoustic.bean.BookEntity;
import com.android.jacoustic.bean.CategoryEntity;
import com.android.jacoustic.bean.NoticeEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.fragment.FrmBasicInformationPanicBuying;
import com.android.jacoustic.view.ViewInject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Every screen of act/ is created with its layout, and each of its @ViewInject fields holds a view
 * of the field's type. Screens that close without their extras get the extras their callers give.
 */
public class ActivitiesCreateTest extends ServerCase {

    @Test
    public void everyActivityIsCreatedWithItsBoundViews() throws Exception {
        signIn("tingke", "123456");
        List<String> faults = new ArrayList<String>();
        // The path is relative to the working directory, so the test must run from the module
        // root; elsewhere list() returns null and the sort throws.
        String[] files = new File("src/main/java/com/android/jacoustic/act").list();
        // File.list gives no fixed order, so sorting keeps the fault list in the same order from
        // run to run.
        Arrays.sort(files);
        for (String file : files) {
            // Class.forName sits outside the try, so a file name that is not a loadable class ends
            // the whole test instead of being recorded.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    "com.android.jacoustic.act." + file.replace(".java", ""));
            Activity activity;
            try {
                // Throwable rather than Exception, so errors raised while inflating a layout are
                // recorded too; extras() also runs inside the try, so a server reply with an empty
                // Data list becomes this screen's fault.
                activity = Robolectric.buildActivity(cls, extras(cls)).create().get();
                settle();
            } catch (Throwable e) {
                faults.add(cls.getSimpleName() + ": " + e);
                continue;
            }
            // getDeclaredFields returns only a class's own fields, so the walk up the superclasses
            // is what checks fields declared in a base activity.
            for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getAnnotation(ViewInject.class) != null) {
                        f.setAccessible(true);
                        Object view = f.get(activity);
                        // instanceof is false for null, so a field never set counts the same as
                        // one holding a non-View.
                        if (!(view instanceof View)) {
                            faults.add(cls.getSimpleName() + "." + f.getName() + " is not bound");
                        }
                    }
                }
            }
            // A screen that calls finish() during create, for example on missing extras, lands
            // here; extras() exists so such screens stay open.
            if (activity.isFinishing()) {
                faults.add(cls.getSimpleName() + " closed at once");
            }
        }
        // The joined faults form the failure message, one screen problem per line.
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    @Test
    public void panicBuyingInformationIsCreatedWithItsTexts() {
        String shown = texts(host(new FrmBasicInformationPanicBuying()));
        // Each expected string ends in a line break, so it must be followed by a break in the text
        // from texts(), not by more characters.
        assertTrue(shown, shown.contains("包邮秋装新款潮男水洗外套\n") && shown.contains("我 抢\n"));
    }

    /** The intent a caller starts the screen with. */
    private Intent extras(Class<?> cls) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        switch (cls.getSimpleName()) {
            case "ActBookList":
            case "ActCategoryGrid":
                // The entity is the first item of the parsed server reply, made by turning call's
                // result back into JSON text and parsing it as the entity class.
                i.putExtra(Constant.OBJECT, JSON.parseObject(call("GetCategory").toJSONString(), CategoryEntity.class).getData().get(0));
                break;
            case "ActPlay":
            case "ActPlayChapters":
                i.putExtra(Constant.OBJECT, JSON.parseObject(call("GetBookDetail", "BookId", "1").toJSONString(), BookEntity.class).getData().get(0));
                break;
            case "ActNoticeDetail":
                i.putExtra(Constant.OBJECT, JSON.parseObject(call("GetNotifications").toJSONString(), NoticeEntity.class).getData().get(0));
                break;
            case "ActServiceWebView":
                i.putExtra(Constant.TAG, mServer.baseUrl() + "/AppDownLoad/index.html");
                break;
            case "ActSpecialBookList":
            case "ActRecommendBookList":
                i.putExtra(Constant.ID, "1").putExtra(Constant.TITLE, "书单");
                break;
            case "ActDiscoverSearchList":
                i.putExtra(Constant.SEARCH_TYPE, Constant.TYPE_CIRCLE).putExtra(Constant.SEARCH_KEY, "名著");
                break;
            case "ActComment":
                i.putExtra("type", Constant.COMMENT_TYPE_BOOK).putExtra("to", "0").putExtra("modelid", "1");
                break;
            case "ActSearchList":
                i.putExtra(Constant.TAG, "三国");
                break;
            case "ActBookDetail":
            case "ActAnchorDetail":
            case "ActActivityDetail":
            case "ActCircleDetail":
            case "ActCircleEdit":
            case "ActCircleMember":
                i.putExtra(Constant.TAG, "1").putExtra(Constant.NAME, "名著读书会");
                break;
            // Any other screen gets an intent naming only its class.
            default:
        }
        return i;
    }
}
