/*
 * Together with the class comment below: start and run take started intents from the shadow
 * application and send each one to a cached service chosen by its component class. They then idle
 * the IntentService worker loopers and the main looper, looping while idling starts more services.
 * record gives tests a live list that fills as local broadcasts arrive during a start.
 */
package com.miletia.swordsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the tests: Robolectric only records started services, so this creates
 * each one once, hands it its start commands on the main thread, and runs the IntentService
 * workers and the main looper until nothing more is started. As a rule it destroys them after
 * each test, so that no receiver of theirs outlives it.
 */
class ServiceHost extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class; insertion order fixes the order in which workers are idled
     * and services destroyed.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * Shared by all services and pre-incremented, so the first delivered start gets id 1.
     */
    private int startId;

    ServiceHost() {
        // AsyncTask work runs at once; its result still comes through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Override
    protected void after() {
        // onDestroy is called directly; the map is not cleared, since the rule lives for one test
        // only.
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // The service is created once, so onCreate runs on the first start and later starts
            // reuse the same instance.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    @SuppressWarnings("unchecked")
    AudioCacheService bindAudioCache() {
        AudioCacheService service = service(AudioCacheService.class);
        // The binder is cast to the service's LocalBinder type, whose getService returns the
        // instance cached above.
        return ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    void start(Intent intent) {
        // startService only records the intent on the shadow application; run() is what delivers
        // it.
        app.startService(intent);
        run();
    }

    /** Delivers every start recorded so far and what follows from them, until all is idle. */
    void run() {
        while (true) {
            // The main looper is idled first, so posted work such as AsyncTask results or
            // broadcasts can start further services before the pending starts are checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = next();
            if (intent == null) {
                return;
            }
            // All pending starts are delivered before any worker runs, so several starts can be
            // queued in one IntentService at once.
            for (; intent != null; intent = next()) {
                try {
                    // Every started intent must name its component class, because the service is
                    // looked up from that name.
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    // A component class that cannot be found fails the test instead of being
                    // skipped.
                    throw new AssertionError(e);
                }
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // The IntentService's private worker looper is reached by reflection and
                    // idled, which handles every intent queued on it.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
        }
    }

    private Intent next() {
        // Removes and returns the oldest recorded start, or null once none is left.
        return shadowOf(app).getNextStartedService();
    }

    /** Collects the local broadcasts of the given actions in the order they are delivered. */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter holds every one of its categories, so adding the
        // default category also lets broadcasts that carry it be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, which run() idles, so the list
        // is filled by the time start returns.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
