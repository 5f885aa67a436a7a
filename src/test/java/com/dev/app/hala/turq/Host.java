package com.dev.app.hala.turq;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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

    final MediaStoreProvider mediaStore = new MediaStoreProvider();

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private final Set<Intent.FilterComparison> bindOnlyIntents = new HashSet<>();

    private int startId;

    Host() {
        // Each test is a new process, which has no LocalBroadcastManager yet. Robolectric does not
        // reset this support library singleton, whose receivers (screens of earlier tests) would
        // hear this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        bindable(AudioService.class, "com.dev.app.hala.turq.audio.action.START", true);
        bindable(AudioService.class, "com.dev.app.hala.turq.audio.action.PLAY", false);
        bindable(AudioCacheService.class, null, true);
        // Robolectric's resolver looks a provider up by the whole authority, with the user id that
        // the platform strips and a ringtone setting's URI carries.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, mediaStore);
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

    /**
     * Ends a started service as Android does when it stops; the next start creates a new instance.
     * Binding still hands on the first instance's binder.
     */
    void destroy(Class<? extends Service> type) {
        services.remove(type.getName()).destroy();
        settle();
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

    /**
     * Settles until the started services' workers (the playlist managers') have handled every
     * intent and the main looper has nothing left, so that no load, expansion or save of this test,
     * nor a screen's answer to its broadcast, runs into the next test.
     */
    void finishWork() {
        int started;
        do {
            started = startId;
            settle();
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    CountDownLatch done = new CountDownLatch(1);
                    try {
                        if (new Handler(worker).post(done::countDown) && !done.await(10, TimeUnit.SECONDS)) {
                            throw new AssertionError("timed out waiting for " + controller.get());
                        }
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        } while (started != startId || !shadowOf(Looper.getMainLooper()).isIdle());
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

    /** Android's media store as far as the app uses it: it takes rows and knows each one's MIME type. */
    static final class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Managed dialogs as Android keeps them: Robolectric's showDialog holds them in a map of its
     * own, so a recreated screen would not get them back and a dialog shown again would not be
     * prepared again. Use with @Config(shadows = Host.ManagedDialogs.class, instrumentedPackages =
     * Host.OWN_SANDBOX): a sandbox keeps the shadow type of each activity class it has seen, so
     * a test class with this shadow needs a sandbox of its own (the package name matches nothing).
     */
    static final String OWN_SANDBOX = "host.managed.dialogs";

    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(DialogCalls.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(DialogCalls.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(DialogCalls.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface DialogCalls {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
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
