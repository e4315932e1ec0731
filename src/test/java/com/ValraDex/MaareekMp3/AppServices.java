/*
 * A test harness that acts as the system's service host under Robolectric. The constructor clears
 * static state with reset, then creates AudioService and AudioCacheService and registers their
 * binders, so the screens' bindService calls connect straight to them. settle runs the main looper
 * and delivers each queued startService intent to a service controller, creating instances as
 * needed and draining IntentService workers through finish. runWhile is separate: it holds a task
 * thread inside an AudioCacheMap status callback so a test can act while that task is mid-run.
 */
package com.ValraDex.MaareekMp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The app's real services, hosted as the system hosts them for the screens. A new host is a fresh
 * process: the static state of earlier tests is dropped, and AudioService and AudioCacheService are
 * created, bindService with the screens' intents reaching their own binders.
 */
final class AppServices {
    /** The started intents whose IntentService worker {@link #settle} waits for: all, unless a test narrows it. */
    Predicate<Intent> waitFor = intent -> true;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The last instance of each service, by class name. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented for each delivered start, so every startCommand gets a new start id, as the
     * system would give.
     */
    private int startId;

    AppServices() {
        // Static state is cleared before the services are created, so the new instances do not
        // find what an earlier test left behind.
        reset();
        bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
        bindable(AudioCacheService.class, "AudioCache.action.START");
    }

    /**
     * Runs task on a thread of its own and, while the task is held at its first status change in
     * map, runs leave on this one; what the task threw, or null.
     */
    static Throwable runWhile(Runnable task, AudioCacheMap map, Runnable leave) throws InterruptedException {
        // The wrapped listener is called first, so the map's usual handling of the status change
        // still happens.
        CacheStatusListener listener = map.statusListener;
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch left = new CountDownLatch(1);
        // Only the first change blocks the task; once left reaches zero, later changes pass
        // straight through.
        map.statusListener = (file, status) -> {
            listener.onStatusChanged(file, status);
            held.countDown();
            // A cancel interrupts the task; it stays held until leave has run.
            while (left.getCount() > 0) {
                try {
                    left.await();
                } catch (InterruptedException ignored) {
                }
            }
        };
        // A one-element array lets the lambda hand back what the task threw, since a captured
        // local must be effectively final.
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        thread.start();
        // Fails the test if the task does not reach a status change within 10 seconds.
        if (!held.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("no status change");
        }
        // leave runs on the calling thread while the task is blocked; the countdown after it
        // releases the task.
        leave.run();
        left.countDown();
        // Waits at most 10 seconds for the task to end before reading what it threw.
        thread.join(10000);
        return failure[0];
    }

    /** Drops the static state a test leaves: the broadcast manager, the shared cache map, the managers' playlists. */
    static void reset() {
        try {
            // LocalBroadcastManager keeps its singleton in a private static field. Clearing the
            // field makes the next getInstance build a new manager with no receivers registered.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test rather than letting it run with the receivers of
            // earlier tests.
            throw new AssertionError(e);
        }
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Audio68785_PlaylistManager.setCurrentPlaylist(null);
        Podcast28932_PlaylistManager.setLastLoadedPlaylist(null);
        Podcast28933_PlaylistManager.setLoadedPlaylist(null);
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        // create runs onCreate at once, so the service exists before any screen binds to it.
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        services.put(type.getName(), service);
        // One binder, obtained with a null intent, is registered for every action listed.
        IBinder binder = service.get().onBind(null);
        for (String action : actions) {
            // Built the way the screens build theirs: the package-prefixed action, no data, and an
            // explicit component. A bindService call with an equal intent receives this binder.
            Intent intent = new Intent("com.ValraDex.MaareekMp3." + action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        }
    }

    /** The service's last instance; null if it was never started. */
    <S extends Service> S get(Class<S> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        // cast checks the instance against the requested class, so asking with the wrong class
        // throws ClassCastException.
        return service == null ? null : type.cast(service.get());
    }

    /**
     * Runs the main looper and hands each started intent to its service, until nothing more is
     * started. A service is created on its first start; an IntentService gets a new instance for
     * each intent but a CANCEL, which goes to the running one, and its worker is waited for.
     */
    void settle() {
        for (Intent intent; ; ) {
            // Idling first runs posted work, which may start more services before the queue is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            // A new controller is built for a service not seen before, and for an IntentService
            // unless the action ends in .CANCEL. String.valueOf turns a null action into "null",
            // so an intent without an action always gets a new instance.
            if (service == null || service.get() instanceof IntentService
                    && !String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
                try {
                    // The new controller replaces the stored one, so get and any later CANCEL
                    // reach this instance.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            // Delivers onStartCommand with flags 0. For an IntentService, this only queues the
            // intent on its worker looper.
            service.withIntent(intent).startCommand(0, ++startId);
            if (waitFor.test(intent)) {
                // Intents that waitFor rejects stay queued on the worker until something else
                // idles its looper.
                finish(service.get());
            }
        }
    }

    /** Waits for an IntentService's worker to go idle, then runs the main looper. */
    static void finish(Service service) {
        // Other services get only the main looper idled.
        if (service instanceof IntentService) {
            try {
                // IntentService keeps its worker looper in a private field. Idling that looper
                // runs every queued intent before this call returns.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Runs what the worker posted back, so its effects are in place before settle looks for
        // new starts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
