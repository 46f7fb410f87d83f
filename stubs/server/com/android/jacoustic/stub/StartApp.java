package com.android.jacoustic.stub;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseApplication;
import com.android.jacoustic.act.ActMain;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The README's start command (not part of the app): starts the server stand-in on the port of the
 * app's {@code hostdomain}, has Robolectric start the app as a device would (the manifest's
 * application, then the launcher ActMain), lets the first requests finish and prints the texts the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        int port = Uri.parse(SCSDBaseApplication.getAppContext().getString(R.string.hostdomain)).getPort();
        StubServer server = StubServer.start(port);
        try {
            HostDevice device = new HostDevice(RuntimeEnvironment.getApplication(), server);
            ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
            for (int i = 0; i < 150; i++) {
                device.pump();
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            StringBuilder out = new StringBuilder();
            printTexts(main.getWindow().getDecorView(), out);
            System.out.println("== ActMain shows:");
            System.out.print(out);
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append(text.toString().trim().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), out);
            }
        }
    }
}
