/*
 * Stands in for the device side of audio screen tests under Robolectric. The constructor gives
 * every media data source the same length and registers AudioService and AudioCacheService as bind
 * targets. Each service is created once and kept, so a screen's binding and later start commands
 * reach the same instance. runUntil loops until its condition holds or time runs out: it idles the
 * main looper, takes the next started-service intent and delivers it, passes over intents equal to
 * a registered bind, and sleeps 10 ms between empty rounds.
 */
package com.ixlerel.dev14664.app746455;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part for the audio screens under Robolectric (not a test): the media player plays
 * every data source for a given length, the services a screen binds (AudioService,
 * AudioCacheService) are created and handed to it, and the services the app starts get their
 * intents, an IntentService on the calling thread.
 */
final class AudioDevice {

    private static final String PACKAGE = "com.ixlerel.dev14664.app746455";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, so the binder handed out in the constructor and later
     * onStartCommand calls act on the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric lists bound intents among the started ones; a bind starts nothing. */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /** The actions of the intents the services were started with, in order. */
    final List<String> started = new ArrayList<>();
    /**
     * Gives each delivery to a non-IntentService a new start id, 1, 2, 3 and so on in delivery
     * order.
     */
    private int startId;

    AudioDevice(final int mediaDurationMs) {
        // Every source reports this length and no preparation delay, so no data source has to be
        // registered one by one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaDurationMs, 0));
        bindable(new Intent(PACKAGE + ".audio.action.START", null, app, AudioService.class), AudioService.class);
        bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    private void bindable(Intent intent, Class<? extends Service> type) {
        // FilterComparison compares by the intent's filter fields (action, data, component,
        // categories), not identity, so a started copy of this intent is still recognised as a
        // bind.
        bindIntents.add(new Intent.FilterComparison(intent));
        // Calling service(type) here creates the service before any bind, so its onBind result is
        // fixed once and returned for every equal bind intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    /** The running instance of a service, created on first use. */
    <S extends Service> S service(Class<S> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Runs the main thread and the started services until nothing is left to do. */
    void run() {
        // The condition never holds, so this delivers started intents and returns false once the
        // queue has stayed empty past 60 ms.
        runUntil(() -> false, 60);
    }

    /** Runs the main thread and the started services until done, or for at most the time given. */
    boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling first lets main-thread work posted by the last delivery run, and that work
            // may start more services before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                if (!bindIntents.contains(new Intent.FilterComparison(next))) {
                    start(next);
                }
            } else if (done.getAsBoolean()) {
                // Reached only with no intent pending, so true also means every start so far has
                // been delivered.
                return true;
            } else if (System.currentTimeMillis() > end) {
                // The deadline is checked only on an empty queue; services that keep starting
                // others keep the loop going past it.
                return false;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Keeps the interrupt visible to the caller while ending the wait as not done.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // Recorded before delivery, so an action shows up here even if delivering it throws; an
        // intent without an action adds null.
        started.add(intent.getAction());
        try {
            // The intent is taken to be explicit: its component's class name is loaded to choose
            // how to deliver it.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // A fresh IntentService per intent, with onHandleIntent run synchronously on this
                // thread instead of on a worker.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
            } else {
                // Other services get the kept instance with flags 0 and the next start id.
                service((Class<? extends Service>) type).onStartCommand(intent, 0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an unchecked one so the loop's callers need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }
}
