package com.dev.app.hala.turq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Android plays on a device. Robolectric runs no service that a screen
 * starts or binds by itself: the host creates each one with Robolectric's controllers and hands on
 * the intents and binders. It also stands in for the device's decoder by saying what each media
 * source holds: every source plays for {@link #TRACK_MS}; an asset's descriptor is known by its
 * offset in the package, so a test can name it before the app opens it.
 */
final class Host {

    static final int TRACK_MS = 2000;

    final Application app = RuntimeEnvironment.getApplication();

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private final Set<Intent.FilterComparison> bindOnlyIntents = new HashSet<>();

    private int startId;

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        bindable(AudioService.class, "com.dev.app.hala.turq.audio.action.START", true);
        bindable(AudioService.class, "com.dev.app.hala.turq.audio.action.PLAY", false);
        bindable(AudioCacheService.class, null, true);
    }

    /**
     * Hands the service's binder to whoever binds it with this action. Robolectric also lists a
     * bound intent among the started ones; an intent that is only ever bound is not started.
     */
    private void bindable(Class<? extends Service> type, String action, boolean bindOnly) {
        ComponentName name = new ComponentName(app, type);
        Intent intent = new Intent(action).setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(type).onBind(intent));
        if (bindOnly) {
            bindOnlyIntents.add(new Intent.FilterComparison(intent));
        }
    }

    /** Starts a screen as the launcher does and lets it settle. */
    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        return controller;
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type.getName(), new Intent(app, type)).get();
    }

    /** Runs the main looper and the started services until nothing is left to do now. */
    void settle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && !bindOnlyIntents.contains(new Intent.FilterComparison(intent))) {
                controller(intent.getComponent().getClassName(), intent).withIntent(intent)
                        .startCommand(0, ++startId);
            }
        } while (intent != null);
    }

    /** Settles until the condition holds, giving background work (HTTP, files) up to 10 s. */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className, Intent intent) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
