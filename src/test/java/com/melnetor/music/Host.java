/*
 * A Robolectric harness for one test. The constructor resets the app's static state by reflection,
 * mounts external storage, binds the notification server to its action, creates the appearance
 * provider and puts the app's package in front. Tests then launch activities and drive them with
 * deliver, settle or until. These advance the main looper and route player service intents to a
 * single service controller, and started activities to activity controllers. ServiceIntentRule and
 * PipeRule shadow ContextImpl and ContentProvider methods.
 */
package com.melnetor.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.melnetor.core.aidl.MelneTorNotificationServerInterface;
import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.custom.PlayPageLyricView;
import com.melnetor.music.singleton.DesktopLyricController;
import com.melnetor.music.singleton.PlayingData;
import com.melnetor.music.utils.ScreenManager;
import com.melnetor.music.utils.SettingModel;
import com.melnetor.music.utils.UsbModel;
import com.melnetor.service.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentProvider;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The device's part of the host (Robolectric plays the car unit): delivers the intents the app starts
 * to one PlayerService and to activity controllers, keeps a front task, mounts storage volumes,
 * registers media info (the decoder) and serves the appearance provider.
 */
public class Host {

    /** The framework's rule: implicit service intents are refused only for apps targeting SDK 21+. */
    @Implements(className = "android.app.ContextImpl")
    public static class ServiceIntentRule extends ShadowContextImpl {
        @Implementation
        protected void validateServiceIntent(Intent service) {
            // An intent with only an action passes while the app targets SDK 20 and throws from 21
            // on; setting a component or a package always passes.
            if (service.getComponent() == null && service.getPackage() == null
                    && RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
                throw new IllegalArgumentException("Service Intent must be explicit: " + service);
            }
        }
    }

    /**
     * A provider's pipe: Robolectric backs it with a file, which a reader reads at once, while on the
     * device a reader waits for the writer. So here the writer fills the pipe before it is handed out.
     */
    @Implements(ContentProvider.class)
    public static class PipeRule extends ShadowContentProvider {
        @Implementation
        protected <T> ParcelFileDescriptor openPipeHelper(Uri uri, String mimeType, Bundle opts, T args,
                ContentProvider.PipeDataWriter<T> writer) throws IOException {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            // The writer runs to completion on this thread. Closing the write end afterwards lets
            // the reader reach end of stream after the data.
            writer.writeDataToPipe(pipe[1], uri, mimeType, opts, args);
            pipe[1].close();
            return pipe[0];
        }
    }

    /** The app in this host's process: the process's exit at onTerminate is recorded, not made. */
    public static class App extends CustomApplication {
        public boolean terminated;

        @Override
        public void onTerminate() {
            // super is not called, so CustomApplication's own onTerminate does not run; tests
            // check this flag instead.
            terminated = true;
        }
    }

    /** The car unit's appearance provider: column 1 is 1 for day, 2 for night. */
    public static class AppearanceProvider extends ContentProvider {
        /**
         * Static, so tests can set it before a query; freshProcess resets it to 2, night, matching
         * the night theme it sets.
         */
        public static int mode = 2;

        public boolean onCreate() { return true; }
        /**
         * The arguments are ignored: every query returns one row with _id 1, the current mode and
         * auto 1.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "mode", "auto"});
            cursor.addRow(new Object[] {1, mode, 1});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The car unit's notification server, bound by its action: what it was told, newest last. */
    public static class NotificationServer extends MelneTorNotificationServerInterface.Stub {
        /**
         * Only the uri of each call is kept; the package, id and icon are dropped.
         */
        public final List<Uri> uris = new ArrayList<>();

        @Override
        public void notify(String pkg, int id, Uri uri, android.graphics.Bitmap icon) {
            uris.add(uri);
        }
    }

    public final NotificationServer notificationServer = new NotificationServer();
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first player intent is delivered, and null again after a stop intent destroys
     * it.
     */
    public ServiceController<PlayerService> service;
    /**
     * Controllers in start order. Finished activities stay in the list, so top skips them.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int startId;

    public Host() throws Exception {
        // Statics are reset first, before anything below can create or read a singleton.
        freshProcess();
        // The static list still holds the previous test's volumes until it is cleared.
        volumes.clear();
        ShadowChoreographer.setPaused(true);
        mount(Environment.getExternalStorageDirectory());
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on the device
        // Any bindService with this action connects to notificationServer under the given
        // component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("jidou.intent.action.NEW_NOTIFICATION"),
                new ComponentName("com.melnetor.core", "NotificationServer"), notificationServer);
        // The provider exists before notifyThemeChanged runs on the next line.
        Robolectric.buildContentProvider(AppearanceProvider.class).create("com.melnetor.voice.main.server");
        ((CustomApplication) app).notifyThemeChanged();
        setFront(app.getPackageName());
    }

    /** Each test is a new process: the app's singletons start empty, as the device would give them. */
    private static void freshProcess() throws Exception {
        set(PlayingData.class, "instance", null);
        set(UsbModel.class, "sInstance", null);
        set(DesktopLyricController.class, "instance", create(DesktopLyricController.class));
        set(SettingModel.class, "instance", create(SettingModel.class));
        set(ScreenManager.class, "instance", create(ScreenManager.class));
        set(CustomApplication.class, "mSdk", null);
        set(CustomApplication.class, "options", null);
        // Callbacks left by a previous test's activities would otherwise still receive theme
        // changes.
        CustomApplication.lstChangeModeCallback.clear();
        CustomApplication.mUsbResult = false;
        // Night here matches AppearanceProvider.mode, which is reset to 2 below.
        CustomApplication.userTheme = CustomApplication.NIGHT_THEME;
        MainActivity.sIsForeground = false;
        MainActivity.isUserDragSeekBar = false;
        UsbModel.SCREEN_STATUS = "";
        set(UsbModel.class, "mStoragePaths", null);
        set(PlayerService.class, "currentPlayer", 0);
        PlayerService.CURRENT_FOCUS = 1;
        PlayPageLyricView.lstLyric = null;
        PlayPageLyricView.read_lyric_result = PlayPageLyricView.PROMPT_SEARCHING;
        DesktopLyricController.mFullScreen = false;
        set(CustomApplication.class, "mToast", null);
        AppearanceProvider.mode = 2;
    }

    /**
     * Writes a static field, private or not, since the receiver passed is null.
     */
    private static void set(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Builds an instance through the no-argument constructor even when it is private, so a
     * singleton can be replaced by a fresh one.
     */
    private static Object create(Class<?> cls) throws Exception {
        Constructor<?> c = cls.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /**
     * Replaces the running task list with one task whose top activity is pkg plus .Front; for
     * example, com.example gives com.example/com.example.Front.
     */
    public static void setFront(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Front");
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /**
     * Shared by every Host and test in the JVM, in mount order.
     */
    private static final List<File> volumes = new ArrayList<>();

    /** A mounted volume at dir (the device's storage). */
    public static void mount(File dir) {
        volumes.add(dir);
        volumes();
    }

    /** The volume at dir is taken out. */
    public static void unmount(File dir) {
        // Removes one entry, so a dir mounted twice stays listed once.
        volumes.remove(dir);
        volumes();
    }

    private static void volumes() {
        StorageManager sm = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
        // The shadow's list is rebuilt from scratch so that it matches volumes. Each volume uses
        // its dir name as id and description and is reported as mounted.
        shadowOf(sm).resetStorageVolumeList();
        for (File v : volumes) {
            shadowOf(sm).addStorageVolume(new StorageVolumeBuilder(v.getName(), v, v.getName(),
                    UserHandle.CURRENT, Environment.MEDIA_MOUNTED).build());
        }
    }

    /** Media info for a file, as the decoder would give it, under both forms the app passes. */
    public static void decodable(File file, int durationMs) {
        // Duration durationMs and a preparation delay of 0.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), info);
        // The same info is registered under the path and under a file Uri, so either way of
        // setting the data source finds it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)), info);
    }

    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup drives the activity through its start-up lifecycle; deliver then handles any
        // service or activity it started along the way.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        deliver();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            // isInstance also matches subclasses, and the newest live one wins; null when none
            // matches.
            if (cls.isInstance(a) && !a.isFinishing()) return (T) a;
        }
        return null;
    }

    /** Runs what is queued, then hands every started or stopped intent to its component, until quiet. */
    public void deliver() {
        // At most 50 rounds. Each round advances the main looper 16 ms and handles one pending
        // intent, checking in this order: stopped player services, started services, activities
        // started from the application, then those from each activity. A round that finds nothing
        // ends the call; a chain longer than 50 is left for the next call.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Intent s = shadowOf(app).getNextStoppedService();
            // A stop for another service, or one that comes with no service running, is taken off
            // the queue and ignored.
            if (s != null && service != null && isPlayer(s)) {
                service.destroy();
                service = null;
                continue;
            }
            Intent i = shadowOf(app).getNextStartedService();
            if (i != null) {
                if (isPlayer(i)) {
                    // One controller serves every start command. It is created on the first, and
                    // onStartCommand is called directly with flags 0.
                    if (service == null) service = Robolectric.buildService(PlayerService.class).create();
                    service.get().onStartCommand(i, 0, ++startId);
                }
                continue;
            }
            Intent a = shadowOf(app).getNextStartedActivity();
            if (a != null) {
                startActivity(a);
                continue;
            }
            boolean any = false;
            // Iterates a copy because startActivity adds controllers to the list.
            for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
                Intent next = shadowOf(c.get()).getNextStartedActivity();
                if (next != null) { startActivity(next); any = true; }
            }
            if (!any) return;
        }
    }

    private void startActivity(Intent a) {
        // Implicit intents and intents for other packages are ignored.
        if (a.getComponent() == null || !a.getComponent().getPackageName().equals(app.getPackageName())) return;
        try {
            Class<? extends Activity> cls = Class.forName(a.getComponent().getClassName()).asSubclass(Activity.class);
            Activity existing = top(cls);
            // A live MainActivity gets the intent through newIntent instead of a second instance
            // being built; any other class gets a new controller every time.
            if (existing instanceof MainActivity) {
                for (ActivityController<? extends Activity> c : activities) if (c.get() == existing) c.newIntent(a);
                return;
            }
            activities.add(Robolectric.buildActivity(cls, a).setup());
        } catch (ClassNotFoundException e) {
            // A component in the app's package that names no class fails the test.
            throw new RuntimeException(e);
        }
    }

    private boolean isPlayer(Intent i) {
        // Matches by component class name or by the player's action string.
        return (i.getComponent() != null && i.getComponent().getClassName().equals(PlayerService.class.getName()))
                || "com.melnetor.music.PLAYER_SERVICE".equals(i.getAction());
    }

    /** Settles until the condition holds, for at most ms. */
    public boolean until(java.util.function.BooleanSupplier condition, long ms) {
        // The condition is checked before each 100 ms settle and once more at the end. With ms 300
        // at most three settles run, and the result is the final check.
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) settle(100);
        return condition.getAsBoolean();
    }

    /** Lets worker threads finish, delivering what they start in between. */
    public void settle(long ms) {
        // Each 50 ms step delivers, advances the looper clock 50 ms and sleeps 50 ms of real time
        // so worker threads can progress. For example, settle(100) makes two steps and one final
        // deliver.
        for (long t = 0; t < ms; t += 50) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
        deliver();
    }
}
