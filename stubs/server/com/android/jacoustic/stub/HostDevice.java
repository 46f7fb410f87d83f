package com.android.jacoustic.stub;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.android.jacoustic.service.DownloadService;
import com.android.jacoustic.service.MusicService;
import com.android.jacoustic.util.MediaManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part under Robolectric (not part of the app): Robolectric records startService and
 * bindService but runs no service, so this creates the app's two services as a device would, hands
 * their binders to bindService, delivers each started intent to onStartCommand, gives the media
 * player the length of each chapter's audio that the server stand-in serves, and keeps the device's
 * pictures (files it writes, listed through a media store provider).
 */
public final class HostDevice {

    private static final Class<?>[] SERVICES = {MusicService.class, DownloadService.class};

    private final Application mApp;
    private final Map<String, ServiceController<? extends Service>> mRunning = new HashMap<>();
    private int mStartId;

    public HostDevice(Application app, StubServer server) {
        mApp = app;
        for (String url : server.audioUrls()) {
            addMedia(url);
        }
        for (Class<?> cls : SERVICES) {
            service(cls.getName());
        }
    }

    /** The media player's info for an address or file: the stand-in's silent audio lasts 20 s. */
    public static void addMedia(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(20000, 0));
    }

    /** The running service of that class, created (and bound) as on a device. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return (T) service(cls.getName()).get();
    }

    private ServiceController<? extends Service> service(String name) {
        ServiceController<? extends Service> controller = mRunning.get(name);
        if (controller == null) {
            Class<? extends Service> cls = name.equals(MusicService.class.getName()) ? MusicService.class : DownloadService.class;
            controller = Robolectric.buildService(cls).create();
            mRunning.put(name, controller);
            ComponentName component = new ComponentName(mApp, cls);
            ShadowApplication app = Shadows.shadowOf(mApp);
            Intent bind = new Intent(mApp, cls);
            app.setComponentNameAndServiceForBindServiceForIntent(bind, component, controller.get().onBind(bind));
        }
        return controller;
    }

    /**
     * Delivers the intents the app has started or stopped services with since the last call; the
     * app sends a last command before it stops a service, so commands go first.
     */
    public void pump() {
        ShadowApplication app = Shadows.shadowOf(mApp);
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++mStartId);
        }
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = mRunning.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
                // a later bindService gets a new service, as on a device, not the destroyed one
                service(intent.getComponent().getClassName());
            }
        }
    }

    /**
     * The app's process ends: its running services are destroyed and its players go with it. One
     * JVM runs every test, so the players the app keeps in static fields are let go here.
     */
    public void shutdown() throws ReflectiveOperationException {
        for (ServiceController<? extends Service> controller : mRunning.values()) {
            controller.destroy();
        }
        mRunning.clear();
        // a destroyed player service's progress thread ends at its next tick: wait for it
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(MusicService.class.getName())) {
                try {
                    thread.join(3000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        Field player = MusicService.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        if (player.get(null) != null) {
            ((MediaPlayer) player.get(null)).release();
            player.set(null, null);
        }
        MediaManager.release();
    }

    /**
     * Writes a small picture (one colour, PNG) into the device's camera folder, where the media
     * store lists it for the app's photo pickers.
     */
    public File addPicture(String name) throws IOException {
        Robolectric.setupContentProvider(MediaPictures.class, MediaStore.AUTHORITY);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, 0x3366CC);
            }
        }
        File file = new File(dir, name);
        ImageIO.write(img, "png", file);
        return file;
    }

    /** The device's media store of pictures: the image files in its camera and picture folders, newest first. */
    public static final class MediaPictures extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<File> files = new ArrayList<>();
            for (String d : new String[] {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES}) {
                collect(Environment.getExternalStoragePublicDirectory(d), files);
            }
            files.sort(Comparator.comparingLong(File::lastModified).reversed());
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            for (File f : files) {
                cursor.addRow(new Object[] {f.getAbsolutePath()});
            }
            return cursor;
        }

        private static void collect(File dir, List<File> out) {
            File[] list = dir.listFiles();
            for (File f : list == null ? new File[0] : list) {
                if (f.isDirectory()) {
                    collect(f, out);
                } else if (f.getName().matches("(?i).*\\.(png|jpe?g)")) {
                    out.add(f);
                }
            }
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** What the device tells the app of itself: its running services and whether its music plays. */
    public void report() {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (String name : mRunning.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(mApp.getPackageName(), name);
            list.add(info);
        }
        Shadows.shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
        ServiceController<? extends Service> music = mRunning.get(MusicService.class.getName());
        Shadows.shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE))
                .setIsMusicActive(music != null && ((MusicService) music.get()).getIsPlaying());
    }

    /**
     * A phone call reaching a TelephonyManager.CALL_STATE_*: ringing takes the audio focus from the
     * music service for a while and the end (idle) gives it back, then PHONE_STATE is broadcast.
     */
    public void phoneCall(int state) {
        report();
        Shadows.shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        ServiceController<? extends Service> music = mRunning.get(MusicService.class.getName());
        if (music != null && state != TelephonyManager.CALL_STATE_OFFHOOK) {
            ShadowAudioManager.AudioFocusRequest focus = Shadows.shadowOf(
                    (AudioManager) music.get().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
            if (focus != null) {
                focus.listener.onAudioFocusChange(state == TelephonyManager.CALL_STATE_RINGING
                        ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN);
            }
        }
        mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }
}
