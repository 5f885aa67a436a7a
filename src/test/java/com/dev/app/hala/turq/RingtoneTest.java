/*
 * Runs once per screen and sets tracks as system sounds through the context menu. The first test
 * walks the full path: the write-settings app-op starts at default, so the screen confirms, opens
 * the system settings page and waits for its result. It then asks for storage at runtime, after
 * which SetRingtoneService copies the asset and registers it. The second test checks three
 * refusals: a live stream and unmounted storage are refused on the screen with a toast, while a
 * missing asset reaches the service and ends in its ERROR broadcast.
 */
package com.dev.app.hala.turq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** On each screen: a track becomes the default ringtone, notification or alarm sound through SetRingtoneService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class RingtoneTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final Screens.Screen screen;

    public RingtoneTest(Screens.Screen screen) {
        this.screen = screen;
    }

    @After
    public void tearDown() {
        TestArrays.reset();
    }

    @Test
    public void setsTheTrackAsDefaultRingtoneThroughThePermissionSteps() throws Exception {
        Host host = new Host();
        // Freshly installed, the app may not change system settings: its app-op is at the default.
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // With the app-op at MODE_DEFAULT, the app may not yet change system settings.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        Activity activity = host.start(screen.type).get();
        // Title of the first track, expected later in the MediaStore row.
        String title = activity.getResources().getStringArray(screen.titles)[0];

        // Opens row 0's menu and picks the ringtone entry.
        DownloadTest.choose(host, activity, 0, R.string.audio_context_menu_ringtone);
        // Changing system settings needs the user's leave on the settings page first.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.settle();
        // The confirmation leads to the screen starting the manage-write-settings page for a
        // result.
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        // The user allows it there and comes back.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, null);
        // Then storage, through the runtime prompt.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only write access to external storage is requested.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Granted in the shadow before the result is delivered, so any check made while handling
        // it sees the grant.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // The service finishes asynchronously, so the test waits until a default ringtone URI
        // exists.
        host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
        // host.mediaStore.row returns the values stored behind that URI.
        ContentValues row = host.mediaStore.row(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy sits directly in the public Ringtones directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), copy.getParentFile());
        // The screen's first track is the asset <screen>/playlist_895165_532887_<number>/<file>.
        String path = screen.name + "/playlist_895165_532887_" + screen.name.substring(5) + "/"
                + activity.getResources().getStringArray(screen.files)[0];
        try (InputStream asset = host.app.getAssets().open(path)) {
            // The copy must match the bundled asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void aLiveStreamMissingStorageOrAnUnreadableTrackSetsNothing() throws Exception {
        Host host = new Host();
        // Storage is granted up front, so each refusal below comes from another cause.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> results = new ArrayList<>();
        // Records the service's two result actions in arrival order.
        IntentFilter filter = new IntentFilter("com.dev.app.hala.turq.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.dev.app.hala.turq.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        String[] files = host.app.getResources().getStringArray(screen.files);
        // Row 0 is a stream URL, row 1 the screen's first real asset, and row 2 a file that is not
        // bundled.
        TestArrays.put(screen, "_track_files", "http://127.0.0.1:1/;stream.mp3", files[0], "missing.wav");
        TestArrays.put(screen, "_track_titles", "Radio", "Tone", "Missing");
        TestArrays.put(screen, "_track_descriptions", "Live talk", "A tone", "Not bundled");
        TestArrays.put(screen, "_track_types", "stream", "asset", "asset");
        Activity activity = host.start(screen.type).get();

        DownloadTest.choose(host, activity, 0, R.string.audio_context_menu_notification_sound);
        // A stream is refused on the screen at once with a toast, and nothing is broadcast.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        DownloadTest.choose(host, activity, 2, R.string.audio_context_menu_notification_sound);
        host.until(() -> !results.isEmpty());
        // The missing asset gets as far as the service, which answers with a single ERROR
        // broadcast.
        assertEquals(Arrays.asList("com.dev.app.hala.turq.SetRingtoneService.ERROR"), results);

        // With storage unmounted even the valid asset is refused, again by toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        DownloadTest.choose(host, activity, 1, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        host.settle();
        // Still one broadcast after settling, so neither toast refusal reached the service.
        assertEquals(1, results.size());
        // Neither the notification nor the alarm default was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

}
