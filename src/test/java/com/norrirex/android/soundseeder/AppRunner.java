package com.norrirex.android.soundseeder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import java.io.IOException;
import java.io.FileOutputStream;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowMediaExtractor;
import com.norrirex.android.soundseeder.player.model.Song;
import android.widget.PopupMenu;
import android.media.MediaFormat;
import android.media.AudioFormat;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.providers.media.MediaProvider;
import com.norrirex.android.soundseeder.player.PlayerService;
import com.norrirex.android.soundseeder.player.ui.SplashActivity;
import com.norrirex.android.soundseeder.player.upnp.dmr.MediaRendererServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the host does and prints what its window shows (README: "Start the app").
 * The launcher intent starts it; -Dapp.action (with -Dapp.data or -Dapp.text) hands one more
 * intent to the main screen; -Dmedia.folder names the folder whose music the device's MediaStore
 * holds. Each window that is open at the end is printed: each visible view's
 * id name and text, then the toolbar's menu items.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    /**
     * The host's part of bindService: PlayerService is created and its binder handed to the app, and
     * so is the DLNA renderer service that the player starts.
     */
    public static ServiceController<PlayerService> installHost() {
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                service.get().onBind(null));
        if (renderer == null) {
            renderer = Robolectric.buildService(MediaRendererServiceImpl.class).create().get().onBind(null);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaRendererServiceImpl.class),
                new ComponentName(app, MediaRendererServiceImpl.class), renderer);
        return service;
    }

    /** The DLNA renderer's binder: its port is fixed, so one serves the whole run. */
    public static IBinder renderer;

    /**
     * The activities that a test started. The run's test classes share AppCompat's night mode and the
     * EventBus, so a test ends each one (endActivities) as the host would, or a later test's theme change
     * or event reaches it.
     */
    public static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** Sets the activity up as the host starts it, and keeps it for endActivities. */
    public static <T extends Activity> ActivityController<T> start(ActivityController<T> controller) {
        started.add(controller.setup());
        return controller;
    }

    public static void endActivities() {
        for (ActivityController<? extends Activity> controller : started) {
            controller.pause().stop().destroy();
        }
        started.clear();
    }

    /** Starts the activities that the given one started, as the host would; returns them in order. */
    public static List<ActivityController<? extends Activity>> follow(Activity activity) {
        List<ActivityController<? extends Activity>> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
                started.add(controller);
                started.addAll(follow(controller.get()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    @Test
    public void run() throws InterruptedException {
        installHost();
        String music = System.getProperty("media.folder", "");
        if (!music.isEmpty()) {
            // The device's music: the MediaStore stand-in indexes the folder.
            Robolectric.setupContentProvider(MediaProvider.class, "media").scan(new File(music));
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        List<ActivityController<? extends Activity>> shown = new ArrayList<>();
        shown.add(Robolectric.buildActivity(SplashActivity.class, launcher).setup());
        shown.addAll(follow(shown.get(0).get()));
        String action = System.getProperty("app.action", "");
        if (!action.isEmpty() && shown.size() > 1) {
            // The main screen is a single task: the host hands it the intent.
            ActivityController<? extends Activity> main = shown.get(1);
            Intent intent = new Intent(action).setClass(main.get(), main.get().getClass());
            String data = System.getProperty("app.data", "");
            if (!data.isEmpty()) {
                intent.setData(Uri.parse(data));
            }
            String text = System.getProperty("app.text", "");
            if (!text.isEmpty()) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            main.newIntent(intent);
            shown.addAll(follow(main.get()));
        }
        // A second passes, so that work the app delays or runs in the background (e.g. the library's
        // rescan) shows.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (ActivityController<? extends Activity> controller : shown) {
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                continue;
            }
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity, activity.getWindow().getDecorView());
            Toolbar toolbar = activity.findViewById(activity.getResources().getIdentifier("toolbar", "id", activity.getPackageName()));
            if (toolbar != null) {
                Menu menu = toolbar.getMenu();
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.isVisible()) {
                        System.out.println("menu " + name(activity, item.getItemId()) + ": " + item.getTitle());
                    }
                }
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(Activity activity, View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (view.getId() != View.NO_ID || (text != null && text.length() > 0)) {
            System.out.println(name(activity, view.getId()) + (text != null && text.length() > 0 ? ": " + text : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(activity, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String name(Activity activity, int id) {
        try {
            return id == View.NO_ID ? "-" : (id >>> 24) == 0 ? "#" + id : activity.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(id);
        }
    }

    /** 16-bit mono PCM of a 440 Hz tone of the given length. */
    public static byte[] tone(int rate, int millis) {
        byte[] pcm = new byte[rate * 2 * millis / 1000];
        for (int i = 0; i < pcm.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /** A song whose file holds this PCM, which the device's extractor reads as 16-bit mono PCM. */
    public static Song song(File file, String title, String album, int rate, byte[] pcm) throws IOException {
        return song(file, title, album, rate, 1, pcm);
    }

    /** A song whose file holds this PCM, which the device's extractor reads as 16-bit PCM of these channels. */
    public static Song song(File file, String title, String album, int rate, int channels, byte[] pcm) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm);
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        Song song = new Song(null, 0L, title, "Artist", album, pcm.length * 1000L / (rate * 2 * channels), file.getPath());
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getUri().toString()), format, pcm);
        return song;
    }

    /** Clicks the item with this title in the popup menu that shows. */
    public static void choose(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError(title);
    }
}
