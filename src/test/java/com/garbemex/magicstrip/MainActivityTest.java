/*
 * Robolectric tests that build MainActivity, record its outgoing channel calls in pushed, and
 * drive it by sending calls in the way the Dart side does. Each test first sets the shadows for
 * Bluetooth, permissions, media and MediaStore, then calls start() and then send(). send() idles
 * the main looper so that replies and posted work arrive before the asserts. Scans are fed by
 * calling the shadow scanner's registered callbacks, music comes from a registered MediaStore
 * provider, and time moves by idling the looper forward. tearDown destroys the activity and
 * releases the BleAdvertiser singleton after every test.
 */
package com.garbemex.magicstrip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's work, run from MainActivity with the Dart side's calls sent through the Flutter
 * stand-in's channels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowCaptureDevice.class)
public class MainActivityTest {

    /**
     * Channel names used both to send calls in and to catch the activity's pushes out.
     */
    private static final String BLE = "com.garbemex.ble/blemanager";
    private static final String SONGS = "com.garbemex.music/songmanager";
    /**
     * Address of the scanned device in the scan tests.
     */
    private static final String STRIP = "10:10:20:21:30:31";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every call the activity pushes toward Dart on either channel, in order; pushes() filters it
     * by method.
     */
    private final List<MethodCall> pushed = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** The device's capture limits, which Robolectric's Visualizer leaves unset. */
    @Implements(Visualizer.class)
    public static class ShadowCaptureDevice extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Limits that the visualizer setup reads through these static calls.
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            // The value is in milliHertz, so 20000 allows 20 captures per second.
            return 20000;
        }
    }

    /** A channel result as the Dart side sees it. */
    static class Reply implements MethodChannel.Result {
        /**
         * Every answer in order. success and error both add here, so value() also catches a call
         * that was answered twice.
         */
        final List<Object> values = new ArrayList<>();
        boolean notImplemented;

        @Override
        public void success(Object result) {
            values.add(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Errors are stored as text, so a test can compare them with the same assertEquals on
            // value().
            values.add("error " + errorCode);
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }

        Object value() {
            // Fails unless exactly one answer came, so one call asserts both that the call was
            // answered and that it was answered only once.
            assertEquals("answers", 1, values.size());
            return values.get(0);
        }
    }

    @Before
    public void setUp() {
        // BLE is present and the adapter is on by default; tests that need otherwise change this
        // before start().
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter(true);
        // Every source reports a length of 20000 ms and no preparation delay, so a track ends
        // after idleFor(20000).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        // A call in a state that the device refuses fails as it does there.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    @After
    public void tearDown() {
        // Guarded because a test may destroy the activity itself and set controller to null.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // getInstance hands out one shared advertiser, so it is released here to keep tests apart.
        BleAdvertiser.getInstance().release();
    }

    private static void adapter(boolean enabled) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
    }

    private void start() {
        // setup() runs create, start and resume, so the activity's start-up requests have already
        // been made when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Calls toward Dart are only recorded and get no reply.
        MethodChannel.MethodCallHandler dart = (call, result) -> pushed.add(call);
        activity.getFlutterView().setDartHandler(BLE, dart);
        activity.getFlutterView().setDartHandler(SONGS, dart);
    }

    /**
     * Arguments come as alternating key and value, so send(BLE, "scanIds", "deviceAddress", x)
     * gives the map {deviceAddress=x}; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private Reply send(String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        activity.getFlutterView().send(channel, method, arguments, reply);
        // Idling here lets replies posted to the main looper arrive before the caller checks them.
        idle();
        return reply;
    }

    private static void idle() {
        // Runs only the tasks that are already due; delayed tasks wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void broadcast(int state) {
        // The same broadcast the system sends on an adapter state change; the activity's receiver
        // gets it when the looper idles.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    /**
     * The arguments of each matching push, in order, so tests can compare them as a list.
     */
    private List<Object> pushes(String method) {
        List<Object> arguments = new ArrayList<>();
        for (MethodCall call : pushed) {
            if (call.method.equals(method)) {
                arguments.add(call.arguments);
            }
        }
        return arguments;
    }

    // --- Bluetooth state ---

    @Test
    public void bluetoothOffAsksToEnableAndAnswersAfterTheRequestReturnsOk() {
        // With the adapter off, start-up asks for Bluetooth to be enabled and holds getBleState
        // without answering it.
        adapter(false);
        start();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        Reply state = send(BLE, "getBleState");
        assertTrue("waits while Bluetooth is off", state.values.isEmpty());

        adapter(true);
        // The adapter is turned on before the result arrives, as it is on a device after the user
        // agrees.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, null);
        assertEquals(100, state.value());
    }

    @Test
    public void getBleStateIsAnsweredOnceWhenBluetoothIsOn() {
        start();
        Reply state = send(BLE, "getBleState");
        assertEquals(100, state.value());
        // The call was already answered, so a later STATE_ON adds nothing.
        broadcast(BluetoothAdapter.STATE_ON);
        assertEquals("a later refresh answers nothing again", 1, state.values.size());
    }

    @Test
    public void getBleStateIs102WithoutTheBleFeature() {
        // Turned off before start() so that the activity sees it from creation.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        start();
        assertEquals(102, send(BLE, "getBleState").value());
    }

    @Test
    public void stateOnBroadcastAnswersAPendingCallAndStateOffReleasesTheAdvertiser() {
        adapter(false);
        start();
        Reply state = send(BLE, "getBleState");
        adapter(true);
        broadcast(BluetoothAdapter.STATE_ON);
        assertEquals(100, state.value());

        BleAdvertiser advertiser = BleAdvertiser.getInstance();
        // TURNING_OFF replaces the shared advertiser, which shows as getInstance returning a
        // different object.
        broadcast(BluetoothAdapter.STATE_TURNING_OFF);
        assertNotSame(advertiser, BleAdvertiser.getInstance());
    }

    // --- Advertising ---

    @Test
    public void startAdvertiseBroadcastsTheBytesUnder2402AndStopsAfterTheTime() {
        start();
        // The integers byte0 and byte15 land at those indexes of a 16-byte payload; unset indexes
        // stay 0, and 255 becomes the byte 0xff.
        Reply reply = send(BLE, "startAdvertise", "advertiseTime", 500, "byte0", 10, "byte15", 255);
        assertEquals(100, reply.value());
        byte[] expected = new byte[16];
        expected[0] = 10;
        expected[15] = (byte) 0xff;
        // The payload is read back from the shadow advertiser under manufacturer id 2402.
        assertArrayEquals(expected, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                .getLastAdvertisingData().getManufacturerSpecificData().get(2402));

        // The timed stop is the next main-looper task, due after advertiseTime.
        assertEquals(Duration.ofMillis(500), nextTaskIn());
        idleFor(500);
        // Zero from getNextScheduledTaskTime means nothing is left scheduled.
        assertEquals("the timed stop has run", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void startAdvertiseRepliesTheStoredCodeWithoutAnAdvertiser() {
        adapter(false);
        start();
        // With the adapter off the call is answered with 101.
        assertEquals(101, send(BLE, "startAdvertise", "byte0", 1).value());
    }

    private static Duration nextTaskIn() {
        // Measured on uptimeMillis, the clock the looper schedules tasks by.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()
                .minus(Duration.ofMillis(android.os.SystemClock.uptimeMillis()));
    }

    // --- Scanning ---

    private static BluetoothLeScanner scanner() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    private static void advertise(String address, byte... id) {
        // One manufacturer-data structure: a length byte, type 0xff, two company-id bytes that the
        // parser reads little-endian, then id as the data.
        byte[] record = new byte[4 + id.length];
        // The length counts the type, the company id and the data, so it is 3 + id.length, for
        // example 5 for a 2-byte id.
        record[0] = (byte) (3 + id.length);
        record[1] = (byte) 0xff;
        record[2] = (byte) 0xf0;
        record[3] = (byte) 0xff;
        System.arraycopy(id, 0, record, 4, id.length);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Timestamped on elapsedRealtimeNanos, the clock that the scanner's ScanResult c() uses.
        android.bluetooth.le.ScanResult result = new android.bluetooth.le.ScanResult(device, 0, 0, 0, 0, 0, -50, 0,
                android.bluetooth.le.ScanRecord.parseFromBytes(record), android.os.SystemClock.elapsedRealtimeNanos());
        // Every registered callback receives the packet as if the platform had seen it; the idle
        // that follows runs the posts to the session handler.
        for (android.bluetooth.le.ScanCallback callback : shadowOf(scanner()).getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
        idle();
    }

    @Test
    public void scanIdsRepliesTheIdSeenThreeTimesInARowFromTheGivenAddress() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        // deviceAddress limits which device's packets count.
        Reply reply = send(BLE, "scanIds", "deviceAddress", STRIP);
        assertEquals(1, shadowOf(scanner()).getActiveScans().size());

        advertise(STRIP, (byte) 10, (byte) 0xff);
        // A packet from another address between two from the strip does not break the run.
        advertise("AA:BB:CC:DD:EE:FF", (byte) 10, (byte) 0xff);
        advertise(STRIP, (byte) 10, (byte) 0xff);
        assertTrue("another address is kept out", reply.values.isEmpty());
        advertise(STRIP, (byte) 10, (byte) 0xff);
        // The id comes back as lowercase two-digit hex bytes joined by a space.
        assertEquals("0a ff", reply.value());
        // The scan ends as soon as an id is confirmed.
        assertTrue("the scan stops", shadowOf(scanner()).getActiveScans().isEmpty());
    }

    @Test
    public void anIdIsConfirmedOnlyByThreeEqualPacketsInARow() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        Reply reply = send(BLE, "scanIds");
        advertise(STRIP, (byte) 1);
        advertise(STRIP, (byte) 2);
        advertise(STRIP, (byte) 1);
        advertise(STRIP, (byte) 1);
        // 1, 2, 1, 1 ends with only two equal packets, so nothing is confirmed until the next 1.
        assertTrue("A, B, A starts over", reply.values.isEmpty());
        advertise(STRIP, (byte) 1);
        assertEquals("01", reply.value());
    }

    @Test
    public void noScanWithoutCoarseLocation() {
        start();
        Reply reply = send(BLE, "scanIds");
        // Without coarse location no scan starts and the call stays unanswered.
        assertTrue(shadowOf(scanner()).getActiveScans().isEmpty());
        assertTrue(reply.values.isEmpty());
    }

    @Test
    public void stopScanAndOnStopStopTheScan() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        send(BLE, "scanIds");
        // stopScan answers 1.
        assertEquals(1, send(BLE, "stopScan").value());
        assertTrue(shadowOf(scanner()).getActiveScans().isEmpty());

        send(BLE, "scanIds");
        // Pausing and stopping the activity also ends a running scan; the activity is then resumed
        // so that tearDown's pause, stop and destroy act on a running activity.
        controller.pause().stop();
        assertTrue(shadowOf(scanner()).getActiveScans().isEmpty());
        controller.start().resume();
    }

    @Test
    public void onVivoY83AGrantedLocationScansTheStripAndPushesItsId() {
        // This brand and model send the activity down a separate permission path that requests
        // with code 123.
        ShadowBuild.setBrand("vivo");
        ShadowBuild.setModel("vivo Y83");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        Reply reply = send(BLE, "scanIds");
        // Three equal packets confirm 07 and answer the call that was waiting.
        for (int i = 0; i < 3; i++) {
            advertise(STRIP, (byte) 7);
        }
        assertEquals("07", reply.value());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant under code 123 starts a scan again. The call was already answered, so the new
        // id goes out as a scanIdsResult push instead.
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        for (int i = 0; i < 3; i++) {
            advertise(STRIP, (byte) 8);
        }
        assertEquals("answered once", 1, reply.values.size());
        assertEquals(Arrays.asList((Object) "08"), pushes("scanIdsResult"));
    }

    @Test
    public void onVivoY83ADeniedLocationShowsTheDialogWhoseContinueOpensTheAppSettings() {
        ShadowBuild.setBrand("vivo");
        ShadowBuild.setModel("vivo Y83");
        start();
        // A denial under code 123 brings up the explanation dialog.
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.title_location_permission), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.msg_location_permission), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.txt_refuse), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(app.getString(R.string.txt_continue), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Continue opens this app's details page in the system settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
    }

    // --- Music ---

    private static void music(final Object[]... rows) {
        // Every query, whatever its selection, returns the given rows in the _ID, TITLE and
        // DURATION columns.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                MatrixCursor cursor = new MatrixCursor(new String[]{
                        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION});
                for (Object[] row : rows) {
                    cursor.addRow(row);
                }
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
    }

    /** Three tracks of 20 s, loaded with storage and audio permission. */
    private void startWithSongs() {
        // Granted before start() so that the first getSongs loads the songs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Each row is id, title and duration in ms; the ids match track(1) to track(3).
        music(new Object[]{1L, "one", 20000L}, new Object[]{2L, "two", 20000L}, new Object[]{3L, "three", 20000L});
        start();
        send(SONGS, "getSongs");
    }

    private static ShadowMediaPlayer player() {
        // Reads MusicPlayer's private mediaPlayer field so its shadow can report state and source.
        return shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(MusicPlayer.getInstance(null), "mediaPlayer"));
    }

    @Test
    public void getSongsListsTheMusicOver9SecondsWithStoragePermissionElse404() {
        // 10000 ms is listed and 9999 ms is not, so the cut-off lies between the two.
        music(new Object[]{5L, "song", 10000L}, new Object[]{6L, "jingle", 9999L});
        start();
        // Without storage permission getSongs answers 404.
        assertEquals(404, send(SONGS, "getSongs").value());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The activity picks up the new grant after this pause and resume.
        controller.pause().resume();
        Map<String, Object> song = new HashMap<>();
        song.put("id", "5");
        song.put("title", "song");
        // Duration is in whole seconds (10000 ms gives 10L), and uri is the MediaStore path
        // followed by the id.
        song.put("duration", 10L);
        song.put("uri", "/external/audio/media/5");
        assertEquals(Arrays.asList(song), send(SONGS, "getSongs").value());
    }

    @Test
    public void playPlaysTheTrackAndRepliesByPermissionAndIndex() {
        startWithSongs();
        // index is 0-based, so index 1 plays the row with id 2.
        assertEquals(1, send(SONGS, "play", "index", 1, "playmode", 1).value());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(track(2), player().getSourceUri());
        // A missing index, or an index past the three songs, answers 0.
        assertEquals(0, send(SONGS, "play").value());
        assertEquals(0, send(SONGS, "play", "index", 3).value());

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        controller.pause().resume();
        // Without audio-recording permission play answers 405.
        assertEquals(405, send(SONGS, "play", "index", 0).value());
    }

    private static Uri track(long id) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Test
    public void atATracksEndMode1AdvancesAndWrapsAndPushesNewsong() {
        startWithSongs();
        send(SONGS, "play", "index", 2, "playmode", 1);
        // Idling 20000 ms runs the looper past the end of the 20 s track.
        idleFor(20000);
        // Mode 1 after the last index wraps to index 0, which is track id 1, and pushes that
        // index.
        assertEquals(track(1), player().getSourceUri());
        assertEquals(Arrays.asList((Object) 0), pushes("newsong"));
    }

    @Test
    public void atATracksEndMode0RepeatsAndMode2PicksAnyTrack() {
        startWithSongs();
        send(SONGS, "play", "index", 1, "playmode", 0);
        idleFor(20000);
        // Mode 0 replays the same track and pushes nothing.
        assertEquals(track(2), player().getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertTrue(pushes("newsong").isEmpty());

        assertEquals(1, send(SONGS, "playmode", "playmode", 2).value());
        idleFor(20000);
        int index = (Integer) pushes("newsong").get(0);
        // The test does not fix which track mode 2 picks, so it ties the playing track to the
        // pushed index instead.
        assertEquals(track(index + 1), player().getSourceUri());
    }

    @Test
    public void playmodeIgnoresModesOutOfRangeAndIs0WithoutAMode() {
        startWithSongs();
        send(SONGS, "play", "index", 0, "playmode", 1);
        // Mode 3 is out of range, so it is answered with 1 but mode 1 stays; a call with no mode
        // answers 0.
        assertEquals(1, send(SONGS, "playmode", "playmode", 3).value());
        assertEquals(0, send(SONGS, "playmode").value());
        idleFor(20000);
        // Index 0 advanced to 1, so mode 1 was still in force.
        assertEquals("mode 1 stays", Arrays.asList((Object) 1), pushes("newsong"));
    }

    @Test
    public void pauseResumeAndStopReply1() {
        startWithSongs();
        send(SONGS, "play", "index", 0);
        assertEquals(1, send(SONGS, "pause").value());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        assertEquals(1, send(SONGS, "resume").value());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(1, send(SONGS, "stop").value());
        assertEquals(ShadowMediaPlayer.State.STOPPED, player().getState());
        // pause after stop still answers 1.
        assertEquals(1, send(SONGS, "pause").value());
        assertEquals(1, send(SONGS, "resume").value());
        assertEquals("resume after stop plays the track again", ShadowMediaPlayer.State.STARTED, player().getState());
    }

    @Test
    public void playWhileATrackIsStillPreparingPlaysTheNewTrack() {
        startWithSongs();
        // A 1000 ms preparation delay keeps the first track preparing when the second play
        // arrives.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 1000));
        send(SONGS, "play", "index", 0);
        assertEquals(1, send(SONGS, "play", "index", 1).value());
        idleFor(1000);
        // After the delay the second request, track id 2, is the one that plays.
        assertEquals(track(2), player().getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    }

    private static void capture(final byte level) {
        // Reads MusicPlayer's private visualizer field.
        Visualizer visualizer = ReflectionHelpers.getField(MusicPlayer.getInstance(null), "visualizer");
        ShadowVisualizer shadow = shadowOf(visualizer);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // Every waveform sample is set to level, then one capture is triggered.
                Arrays.fill(waveform, level);
                return Visualizer.SUCCESS;
            }
        });
        shadow.triggerDataCapture();
    }

    @Test
    public void initvisualizerPushesLevelsOnceAudibleOutputIsSeen() {
        startWithSongs();
        // initvisualizer answers 1.
        assertEquals(1, send(SONGS, "initvisualizer", "rate", 4).value());
        send(SONGS, "play", "index", 0);
        capture((byte) -126);
        capture((byte) -120);
        assertTrue("silence and the capture that crosses the threshold are not sent", pushes("dbpower").isEmpty());
        capture((byte) -100);
        // Only the third capture produces a dbpower push, with the value 28.
        assertEquals(Arrays.asList((Object) 28), pushes("dbpower"));
    }

    @Test
    public void disposeAllReleasesThePlayer() {
        startWithSongs();
        MusicPlayer musicPlayer = MusicPlayer.getInstance(null);
        assertEquals(1, send(SONGS, "disposeAll").value());
        // disposeAll clears mediaPlayer and drops the shared MusicPlayer, so getInstance then
        // builds a new one.
        assertNull(ReflectionHelpers.getField(musicPlayer, "mediaPlayer"));
        assertNotSame(musicPlayer, MusicPlayer.getInstance(app));
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        start();
        // Unknown methods on either channel get notImplemented.
        assertTrue(send(BLE, "connect").notImplemented);
        assertTrue(send(SONGS, "seek").notImplemented);
    }

    // --- onDestroy ---

    @Test
    public void onDestroyReleasesThePlayerAndUnregistersTheReceiver() {
        startWithSongs();
        MusicPlayer musicPlayer = MusicPlayer.getInstance(null);
        // A 60000 ms advertise leaves a timed stop scheduled for onDestroy to cancel.
        send(BLE, "startAdvertise", "advertiseTime", 60000);
        controller.pause().stop().destroy();
        // Set to null so that tearDown does not destroy the activity a second time.
        controller = null;
        assertNull(ReflectionHelpers.getField(musicPlayer, "mediaPlayer"));
        idleFor(1000);
        assertEquals("the timed stop is cancelled", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // After destroy there is no receiver left for ACTION_STATE_CHANGED.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }
}
