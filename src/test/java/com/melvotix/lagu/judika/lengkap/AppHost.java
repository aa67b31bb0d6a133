package com.melvotix.lagu.judika.lengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric, as ../shared/JOBS.md tells: runs each started service
 * in one instance per class, binds AudioCacheService to its own onBind result, and idles the
 * main looper so that local broadcasts arrive.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, made on first use, so every start of a class reaches the
     * same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Counts across all services, so each onStartCommand gets a new start id.
     */
    private int startId;

    AppHost() {
        // A new process: LocalBroadcastManager keeps no receivers of an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // Only create() runs here. drain delivers onStartCommand.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    AudioCacheService bindCache() {
        final AudioCacheService cache = service(AudioCacheService.class);
        // Robolectric then hands this binder to any connection to AudioCacheService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        return cache;
    }

    /**
     * Runs what is due on the main looper and hands each started service its intent.
     */
    void drain() {
        Intent intent;
        // Repeats until no start is pending, because a start it delivers can post more work and
        // more starts.
        do {
            // Idled first, so posted messages and broadcasts run before the next start is looked
            // for.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            // Robolectric records a bind as a start too: the app's bind is its only intent to
            // AudioCacheService without an action.
            if (intent != null && !(intent.getAction() == null
                    && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))) {
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        } while (intent != null);
    }

    /**
     * Polls every 10 ms for up to 10 seconds, draining each time, so results posted from
     * background threads get run. It throws AssertionError on timeout.
     */
    void waitFor(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10000;
        drain();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            drain();
        }
    }

    /**
     * The local broadcasts of the given actions, as they arrive.
     */
    List<Intent> record(String... actions) {
        // Lets a waitFor condition read the list while receipts are added.
        final List<Intent> received = new CopyOnWriteArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The service's broadcasts carry CATEGORY_DEFAULT and match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
