/*
 * Drives setting a track as ringtone, notification or alarm sound from both screens, and runs
 * SetRingtoneService itself on bad requests. A test chooses an entry with select, where the menu
 * group picks the sound type and the item id the track; the screen then either starts
 * SetRingtoneService, asks for a permission, or shows a toast. The started service is never run by
 * the framework: assertSoundSet or run takes the intent and calls onHandleIntent directly. The
 * receiver registered in setUp collects the service's result broadcasts. launch first drains and
 * handles the services a screen starts on opening, so afterwards getNextStartedService sees only
 * what select starts.
 */
package com.rallanor.rachideljay.Sounnah;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as ringtone, notification or alarm sound from the context menus of both
 * screens, through the permission flows to SetRingtoneService, and the service's own errors.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio462139.class, Audio462142.class);
    /** Context menu group, RingtoneManager type and public folder of each entry. */
    private static final int[] GROUPS = {1, 2, 3};
    /**
     * Indexed in step with GROUPS, so index i gives a group's sound type and public folder.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    /** Audio462142's arrays: lesson_1.wav is an asset, files/lesson_3.wav remote, entry 3 live. */
    private static final int ASSET = 0;
    private static final int REMOTE = 2;
    private static final int LIVE = 3;

    private Application app;
    /**
     * Cleared by run before every service run, so index 0 is always that run's first broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage starts out mounted; refusedCasesToastAndStartNothing unmounts it for one step
        // and then mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The system hands the screens the binder of the player service they bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        // Collects both the success and the error broadcasts, in the order they are delivered.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter());
    }

    private static IntentFilter filter() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An IntentFilter matches only if every category of the intent is in the filter, so
        // listing the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void eachEntrySetsItsSoundFromBothScreens() throws Exception {
        grantStorage();
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = launch(screen);
            for (int i = 0; i < GROUPS.length; i++) {
                // Each entry is checked straight after it is selected, because assertSoundSet
                // consumes the service that selection started.
                select(activity, GROUPS[i], ASSET);
                assertSoundSet(TYPES[i], FOLDERS[i]);
            }
        }
    }

    @Test
    public void remoteTrackIsDownloadedAndSet() throws Exception {
        byte[] body = "RIFF remote lesson".getBytes("UTF-8");
        // Port 0 lets the system choose a free port. The server answers only the path that the
        // REMOTE track resolves to once the base URL points at it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/lesson_3.wav", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("audio_server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
            grantStorage();
            Activity activity = launch(Audio462142.class);
            // Group 2 is the notification entry, so the downloaded file must end up as the
            // notification sound.
            select(activity, 2, REMOTE);
            File file = assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void writeSettingsPageFirstThenTheActionResumes() throws Exception {
        grantStorage();
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = launch(screen);
            // While write-settings access is denied, choosing the alarm entry starts no service
            // and shows a dialog instead.
            allowWriteSettings(false);
            select(activity, 3, ASSET);
            assertNull(shadowOf(app).getNextStartedService());

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The dialog's positive button must open the system's write-settings page for this
            // package.
            Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
            assertEquals(Uri.parse("package:" + app.getPackageName()), page.getData());

            allowWriteSettings(true);
            // Once access is allowed, an OK result for that page must carry on with the held alarm
            // request and start the service.
            shadowOf(activity).receiveResult(page, Activity.RESULT_OK, null);
            assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
        }
    }

    @Test
    public void refusedStoragePermissionDropsTheRequest() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = launch(screen);
            // Without the storage permission, selecting asks for WRITE_EXTERNAL_STORAGE. A denial
            // with the same request code starts nothing.
            select(activity, 2, ASSET);
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_DENIED});
            assertNull(shadowOf(app).getNextStartedService());
            // A late grant for the same code finds no track left to set.
            activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            assertRefused(app.getString(R.string.error_could_not_get_selected_item));
        }
    }

    @Test
    public void refusedCasesToastAndStartNothing() {
        grantStorage();
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = launch(screen);
            // Each refusal shows a toast and starts nothing. Storage state and phone type are put
            // back after their steps, so the next screen starts from the same conditions.
            if (screen == Audio462142.class) {
                // Only Audio462142's arrays hold a live stream.
                select(activity, 1, LIVE);
                assertRefused(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)));
            }

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            select(activity, 2, ASSET);
            assertRefused(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            select(activity, 1, ASSET);
            assertRefused(app.getString(R.string.unable_to_set_ringtone_on_wifi));
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
        // No refused request may have changed the default sounds.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void serviceReportsMissingAssetAndUnknownType() {
        // The service is run directly. An asset that cannot be found gives one error broadcast
        // that names the file, leaves no copy in the ringtones folder and sets no default.
        AudioItem missing = new AudioItem("Missing", "no_such_file.wav", AudioItem.Source.ASSET);
        run(request(missing, "Audio462142/playlist_889344_584538_462142", RingtoneManager.TYPE_RINGTONE));
        assertError("no_such_file.wav");
        assertFalse(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES + "/Missing.wav").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        AudioItem lesson = new AudioItem("Lesson", "lesson_1.wav", AudioItem.Source.ASSET);
        // An unknown type gives an error built from ringtone_error_unknown_type, and nothing is
        // added to the media store.
        run(request(lesson, "Audio462142/playlist_889344_584538_462142", 99));
        assertError(app.getString(R.string.ringtone_error_unknown_type, 99));
        try (Cursor sounds = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, sounds.getCount());
        }
    }

    private Activity launch(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Audio462139's playlist is expanded by its playlist manager; the others started are ignored.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            if (started.getComponent().getClassName().equals(Audio462139_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio462139_PlaylistManager.class, started).create().get().onHandleIntent(started);
            }
        }
        return activity;
    }

    private void select(Activity activity, int group, int track) {
        // The RoboMenuItem's id is the track index and its group the entry. onContextItemSelected
        // must report the item as handled.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies the write-settings operation for this app's uid and package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static Intent request(AudioItem item, String folder, int type) {
        return new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
    }

    private void run(Intent intent) {
        broadcasts.clear();
        // Runs the service on the test thread through onHandleIntent. Idling the main looper then
        // delivers the local broadcasts it posted.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the service the screen started and checks the copy in the type's folder, its media
     * store entry and the default sound pointing at that entry.
     */
    private File assertSoundSet(int type, String folder) throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        run(started);
        // The error message extra is used as the failure text, so a failed run shows why it
        // failed.
        assertEquals(broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE),
                SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(0).getAction());

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The default sound for the type must be the URI the success broadcast reported.
        assertEquals(Uri.parse(broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_SOUND_URI)), sound);
        File file;
        try (Cursor entry = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            file = new File(entry.getString(0));
            // Exactly one of the three flags may be set: the one matching the requested type.
            assertEquals(type == RingtoneManager.TYPE_RINGTONE, entry.getInt(1) != 0);
            assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, entry.getInt(2) != 0);
            assertEquals(type == RingtoneManager.TYPE_ALARM, entry.getInt(3) != 0);
        }
        // The public folder as the media store places it (under Robolectric, Environment's
        // getExternalStoragePublicDirectory answers a different root).
        assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
        AudioItem item = started.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        // An asset copy is compared byte for byte with the asset at folder/uri, or at the bare uri
        // when no folder was passed.
        if (item.isAsset()) {
            String folderName = started.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER);
            try (InputStream in = app.getAssets().open(folderName == null ? item.uri : folderName + "/" + item.uri)) {
                assertArrayEquals(readAll(in), Files.readAllBytes(file.toPath()));
            }
        }
        return file;
    }

    private void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A refusal must show the expected toast and start no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void assertError(String reason) {
        // The error must be the only broadcast of the run, and its message must contain the given
        // reason.
        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(0).getAction());
        String message = broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE);
        assertTrue(message, message.contains(reason));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
