package com.dalrovik.harmonize;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: it hands each started service its intents, as a
 * device would. The screen's bound services get them directly; others are created once.
 * Intent services handle each intent at once on this thread.
 */
final class Host {

    private final Map<String, Service> services = new HashMap<>();

    // Hands the screen's bound services to the host
    Host bound(Audio537662 screen) {
        idle();
        for (String field : new String[] { "audioService", "audioCacheService" }) {
            Service service = ReflectionHelpers.getField(screen, field);
            if (service != null) {
                services.put(service.getClass().getName(), service);
            }
        }
        return this;
    }

    // Runs the main looper and the started services until nothing is left to do
    void run() {
        idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
            else {
                service.onStartCommand(intent, 0, 0);
            }
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
