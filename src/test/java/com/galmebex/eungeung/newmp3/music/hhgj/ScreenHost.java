/*
 * Stands in for the device around the app's screens and services in Robolectric tests, as a JUnit
 * rule whose before() installs the media, AsyncTask, storage and settings stubs and binds the two
 * audio services, and whose after() destroys what is left. Tests open screens through launch(),
 * which keeps each controller and then calls settle(). settle() repeatedly idles the main looper,
 * hands the intents Robolectric recorded as started services to one instance per service class,
 * destroys IntentServices that stopped with their last start id, and waits for AsyncTasks on the
 * pool until nothing is pending. The running map, the start ids and the delivered set are shared
 * by service(), deliverStartedServices() and reapStoppedServices(). advance() moves the main clock
 * in 100 ms steps and settles after each one.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.MediaStoreProvider;
import stubs.StubServer;

/**
 * Does the device's part for the screens under test (a JUnit rule: {@code @Rule public final
 * ScreenHost host = new ScreenHost();}). It launches activities, keeps one running instance of
 * each service the app starts and hands it the started intents (IntentServices work on their own
 * threads, as on the device, and are destroyed once they stop themselves), binds AudioService and
 * AudioCacheService to the screens, runs AsyncTasks in the background, serves the tracks' fixed
 * addresses from the stub server on port 8765, gives MediaPlayer 3 s tracks that prepare in
 * 0.2 s and provides the media store; settle() and advance() let all of that run. Screens show
 * managed dialogs through {@link ManagedDialogs}, which robolectric.properties gives every test class.
 * Its static helpers (a screen's texts and rows, Audio475704's playlist, the app's local broadcasts,
 * the stub server on 8765) serve the tests of the services as well.
 */
public class ScreenHost extends ExternalResource {
    /**
     * Package prefix that the app's action names are built from, as in P + "audio.action.START".
     */
    public static final String P = "com.galmebex.eungeung.newmp3.music.hhgj.";

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in before() and stopped in after(); it is null until the rule has run before().
     */
    public StubServer server;

    /**
     * Keyed by class name, so there is at most one instance per service class; service() adds to
     * it, and reapStoppedServices() and after() destroy and remove.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * The last start id handed to each service, compared with the id an IntentService passes to
     * stopSelf to tell when it has finished every intent.
     */
    private final Map<Service, Integer> lastStartId = new HashMap<>();
    /**
     * Robolectric records a bind as a start too: an intent both started and bound is handed over
     * once; one only bound reaches onStartCommand as well (the app's services ignore the START
     * action they are bound with).
     */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Kept in launch order so that after() can destroy the screens opened last first.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Count of AsyncTasks submitted but not yet finished; settle() treats any value above zero as
     * busy.
     */
    private final AtomicInteger backgroundTasks = new AtomicInteger();
    /**
     * A cached pool gives every task its own thread, so tasks that wait on one another cannot
     * starve.
     */
    private final ExecutorService background = Executors.newCachedThreadPool();
    /**
     * One counter across all services; the pre-increment makes 1 the first id handed out.
     */
    private int startId;

    @Override
    protected void before() throws Exception {
        server = startServer();
        // Every data source gets the same media info, whatever its URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 200));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The count goes up on the submitting thread before execute, so settle() sees the task
            // as pending even before its thread starts.
            backgroundTasks.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    // The decrement sits in finally so that a task that throws still counts as
                    // finished and settle() does not wait out its 2000 rounds.
                    backgroundTasks.decrementAndGet();
                }
            });
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the stub provider under the "media" authority, so MediaStore URIs the app uses
        // resolve to it.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        // Every test starts without the write-settings permission; only allowChangingSettings()
        // grants it.
        setWriteSettingsMode(AppOpsManager.MODE_DEFAULT);
        // Binding is set up before any screen exists, so both services run from the start and
        // isRunning() is already true for them.
        bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
        bindable(AudioCacheService.class, P + "AudioCache.action.START");
    }

    @Override
    protected void after() {
        // Walks backwards so screens opened later go first, and skips any the test has already
        // destroyed.
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = activities.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Runs whatever the destruction posted to the main looper before the services are
        // destroyed under it.
        shadowOf(Looper.getMainLooper()).idle();
        // Every instance still held is destroyed, including bound ones that were never started.
        for (Service service : running.values()) {
            service.onDestroy();
        }
        running.clear();
        // shutdownNow interrupts AsyncTasks still running instead of waiting for them.
        background.shutdownNow();
        // Stopping frees the port for the next test's startServer().
        server.stop();
    }

    /** The tracks name 127.0.0.1:8765; another test run may hold that port for a while. */
    static StubServer startServer() throws Exception {
        // Attempts 0 to 300 make 301 tries with a 1 s sleep after each failed one, about five
        // minutes in all; the BindException is rethrown after the last try, and any other
        // exception ends the loop at once.
        for (int attempt = 0; ; attempt++) {
            try {
                return StubServer.start(StubServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (attempt == 300) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * Creates the service's instance and answers binds with the intents of the given actions with
     * its binder, as the device does for BIND_AUTO_CREATE.
     */
    public <T extends Service> T bindable(Class<T> serviceClass, String... actions) {
        // The instance is created first, so the binder comes from the very instance that later
        // receives onStartCommand and onDestroy.
        T service = service(serviceClass);
        for (String action : actions) {
            // Each action gets its own registration with an explicit component, because a screen
            // binds with an intent carrying one of these actions.
            Intent intent = new Intent(action, null, app, serviceClass);
            // onBind runs once per action, here, and not at the moment a screen binds.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
        return service;
    }

    /** The running instance of the service, created as the device creates it when none runs. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        // Looking the service up by class name returns the same instance to tests and to delivered
        // intents alike.
        Service service = running.get(serviceClass.getName());
        if (service == null) {
            // Only onCreate runs here; onStartCommand comes later from deliverStartedServices().
            service = Robolectric.buildService(serviceClass).create().get();
            running.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    /** Whether an instance of the service runs now. */
    public boolean isRunning(Class<? extends Service> serviceClass) {
        return running.containsKey(serviceClass.getName());
    }

    /** The app's start: the launcher activity, opened from the launch intent. */
    public MainActivity launcher() {
        // The package manager resolves the launch intent from the manifest; the cast to
        // MainActivity happens in the caller through launch's type parameter.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The launcher's entry at this position (0 the first) is tapped: the screen it starts. */
    public <T extends Activity> T openScreen(int entry) {
        // Each call builds a fresh launcher, and that launcher joins the activities list as well.
        MainActivity launcher = launcher();
        // The item click makes the launcher start an activity, which its shadow records for
        // follow().
        shadowOf((ListView) launcher.findViewById(android.R.id.list)).performItemClick(entry);
        return follow(launcher);
    }

    /** Opens the activity that {@code from} started last (e.g. the screen a tap chose). */
    public <T extends Activity> T follow(Activity from) {
        // getNextStartedActivity consumes the recorded intent, so a second call returns the start
        // after it, not the same one.
        return launch(shadowOf(from).getNextStartedActivity());
    }

    /** Creates, starts and resumes the activity the intent names, then lets everything settle. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        try {
            // The intent must name its component, because the activity class is loaded from that
            // name.
            Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, post-create, resume and visible.
            ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
            // The controller is kept before settling, so after() still destroys the activity if
            // settle() throws.
            activities.add(controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    /** A configuration change: the activity is destroyed and built again from its saved state. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T recreate(T activity) {
        // Screens are matched by identity against the launched controllers.
        for (ActivityController<?> controller : activities) {
            if (controller.get() == activity) {
                // The controller then holds a new activity instance; callers must go on with the
                // returned one, not the old one.
                controller.recreate();
                settle();
                return (T) controller.get();
            }
        }
        throw new IllegalArgumentException(activity + " was not launched here");
    }

    /** The user taps the view (a button, a row, a dialog's button), then everything settles. */
    public void tap(View view) {
        // The click listener runs synchronously; settle() then drains what it posted or started.
        view.performClick();
        settle();
    }

    /** The user allows the app to change system settings, in the screen the system shows for it. */
    public void allowChangingSettings() {
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
    }

    /** MODE_DEFAULT, as after installing: the app may not change system settings. */
    private void setWriteSettingsMode(int mode) {
        // The mode is set for write-settings under this process's uid and the app's package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** The options menu as the activity makes it and prepares it when the user opens it. */
    public Menu optionsMenu(Activity activity) {
        // The menu is attached to no window, so its items are exactly as the two callbacks leave
        // them.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** A long press on the view: the context menu that its listeners fill. */
    public ContextMenu longPress(View view) {
        ContextMenu menu = new ContextMenuBuilder(view.getContext());
        // createContextMenu lets the view and its listener add their entries to the menu.
        view.createContextMenu(menu);
        return menu;
    }

    /** Long-presses the track's row and picks the entry from its context menu. */
    public void fromTrackMenu(Activity screen, int position, String entry) {
        // The row must be laid out, because row() returns null for a position that is not.
        choose(screen, longPress(row(screen, position)), entry);
    }

    /**
     * The user taps the entry with this title (in a submenu too): the window hands it to the
     * activity, then everything settles.
     */
    public void choose(Activity activity, Menu menu, String title) {
        // find() searches submenus too and ignores visibility, so a hidden entry can still be
        // chosen.
        MenuItem item = find(menu, title);
        if (item == null) {
            throw new AssertionError("no menu entry " + title);
        }
        // The feature id follows the menu's kind, so the activity routes the item to its
        // context-item or options-item handling.
        activity.onMenuItemSelected(menu instanceof ContextMenu ? Window.FEATURE_CONTEXT_MENU : Window.FEATURE_OPTIONS_PANEL, item);
        settle();
    }

    /** The titles of the menu's visible entries, in order. */
    public static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden entries are left out, so the list matches what the user sees.
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /** The text of the TextView with this id under root. */
    public static String text(View root, int id) {
        // The id must name a TextView under root; any other view fails the cast.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the screen's TextView with this id. */
    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The row of the screen's list that shows the track at this position; null when none is laid out. */
    public static View row(Activity screen, int position) {
        // The layout manager only knows rows that are laid out, so a position scrolled off the
        // screen gives null.
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    /** The titles that the rows of the screen's list show, in order. */
    public static List<String> rowTitles(Activity screen) {
        List<String> titles = new ArrayList<>();
        // Stops at the first position without a row, so a gap ends the list early.
        for (int i = 0; row(screen, i) != null; i++) {
            titles.add(text(row(screen, i), R.id.audio_row_title));
        }
        return titles;
    }

    /** Audio475704's playlist as the screen builds it from its arrays: four tracks, none to expand. */
    public static Playlist audio475704Playlist(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio475704/playlist_906139_702461_475704";
        // The builder that fromResources returns replaces the old one, so ownerClassName is set on
        // the returned builder.
        builder = builder.fromResources(context, R.array.Audio475704_track_files, R.array.Audio475704_track_titles,
                R.array.Audio475704_track_descriptions, R.array.Audio475704_track_types);
        builder.ownerClassName = "com.galmebex.eungeung.newmp3.music.hhgj.Audio475704";
        return builder.build();
    }

    /**
     * Collects the app's local broadcasts of the actions prefix + name, registered with category
     * DEFAULT as the screens register for them.
     */
    public static List<Intent> localBroadcasts(Context context, String prefix, String... names) {
        // The list fills on the main thread as broadcasts are delivered, so tests read it after
        // idling the looper.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // An intent matches only when the filter holds all of its categories, so with DEFAULT
        // added here intents carrying CATEGORY_DEFAULT are received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered and keeps collecting for the rest of the test.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals compares the title's characters, so a styled CharSequence title
            // matches its plain text.
            if (title.contentEquals(item.getTitle())) {
                return item;
            }
            // The search is depth-first: an item's own title is checked before its submenu, and
            // both before the items that follow it.
            MenuItem inSubMenu = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
            if (inSubMenu != null) {
                return inSubMenu;
            }
        }
        return null;
    }

    /** Lets the given time pass on the main thread's clock, settling after each step. */
    public void advance(long millisecs) {
        // Work that is due now runs before the clock moves.
        settle();
        // For advance(250) the steps are 100, 100 and 50 ms, with a settle after each; a step that
        // starts a timer sees that timer's later steps run too.
        for (long step = 100; millisecs > 0; millisecs -= step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millisecs)));
            settle();
        }
    }

    /**
     * The device's part until nothing is left to do now: the main looper runs what is due, every
     * started intent goes to its service, and the services' threads and the AsyncTasks finish.
     */
    public void settle() {
        // With a 10 ms sleep in each busy round, 2000 rounds allow about 20 s of busy work before
        // the assertion fails.
        for (int round = 0; round < 2000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | makes delivery and reaping run in every round, even when an
            // earlier part is already busy.
            boolean busy = deliverStartedServices() | reapStoppedServices() | backgroundTasks.get() > 0;
            // The looper is checked again after the service work, since delivering intents and
            // finishing tasks may post new messages; a round that is not busy but still has
            // messages loops at once without sleeping.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            if (busy) {
                sleep();
            }
        }
        throw new AssertionError("still busy: " + running.keySet() + ", " + backgroundTasks.get() + " AsyncTasks");
    }

    /** Hands each started intent to its service; true if there was any. */
    private boolean deliverStartedServices() {
        boolean any = false;
        Intent started;
        // Drains the shadow's queue of started services until it returns null.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // The identity set skips an intent object that was already handed over when
            // Robolectric records it again.
            if (!delivered.add(started)) {
                continue;
            }
            any = true;
            // A start after an IntentService has been reaped creates a fresh instance.
            Service service = service(serviceClass(started));
            // The id is recorded before onStartCommand, so reapStoppedServices() compares a
            // stopSelf id against the newest start.
            lastStartId.put(service, ++startId);
            service.onStartCommand(started, 0, startId);
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    /**
     * An IntentService stops itself with the id of each intent it finished; after the last one
     * the device destroys it. True while one still works.
     */
    private boolean reapStoppedServices() {
        boolean working = false;
        // A copy is iterated, because finished services are removed from running inside the loop.
        for (Service service : new ArrayList<>(running.values())) {
            if (service instanceof IntentService) {
                // An IntentService started with ids 4 and 5 stops itself with 4 after its first
                // intent; 4 is not 5, so it is still working, and after stopping with 5 it is
                // destroyed. Only IntentServices are reaped here.
                if (shadowOf(service).getStopSelfId() == lastStartId.getOrDefault(service, 0)) {
                    service.onDestroy();
                    // Removing by class name lets the next start create a new instance.
                    running.remove(service.getClass().getName());
                    lastStartId.remove(service);
                } else {
                    working = true;
                }
            }
        }
        return working;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Managed dialogs (showDialog, dismissDialog, removeDialog) as the device runs them: prepared
     * before each show, saved with the activity's state and shown again after recreation.
     * Robolectric's own shadow keeps them apart from the activity, prepares them only when it
     * creates them and does not restore them.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected void showDialog(int id) {
            // reflector with DeviceDialogs runs Activity's own method on the real activity instead
            // of ShadowActivity's version.
            reflector(DeviceDialogs.class, realActivity).showDialog(id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(DeviceDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(DeviceDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(DeviceDialogs.class, realActivity).removeDialog(id);
        }
    }

    /** The framework's own code of the managed dialogs. */
    @ForType(Activity.class)
    interface DeviceDialogs {
        /**
         * Direct makes each call reach the framework's code of Activity rather than this shadow
         * again, which would recurse.
         */
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
