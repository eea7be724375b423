/*
 * Hosts a Flutter view and serves two method channels. One handles Bluetooth LE state, advertising
 * through BleAdvertiser, and scanning for an id in manufacturer data. The other handles music
 * playback and a visualizer through the MusicPlayer singleton. Bluetooth state enters through
 * onStart, the enable-request result and a state broadcast receiver, and each path ends in
 * refreshBleState, which answers a pending getBleState, passes error codes and the adapter to
 * BleAdvertiser and asks for location permission. startScan, startFixedScan, stopScan and
 * scanCallback share the scanning flag, the held scanIds reply, the address filter and the repeat
 * counter, while permission flags re-read in onResume decide what the music calls reply.
 */
package com.garbemex.magicstrip;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class MainActivity extends FlutterActivity{
    /**
     * Registered in onCreate and unregistered in onDestroy, which nulls it so a second destroy
     * skips the unregister.
     */
    private BroadcastReceiver stateReceiver;

    private MethodChannel bleChannel;
    /**
     * Pending reply to getBleState; refreshBleState answers it once and clears it.
     */
    private MethodChannel.Result bleStateResult;

    private MethodChannel.Result songResult;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;

    /**
     * Set only for vivo Y83 devices in onCreate; while false, requestLocationPermission returns at
     * once, so the fixed-address scan never starts.
     */
    private boolean needsLocationPermission = false;
    /**
     * Guards stopScan so the scanner is only told to stop a scan this activity started; it is set
     * just before each startScan call.
     */
    private boolean scanning = false;
    /**
     * Held scanIds reply, answered once by scanCallback with the id or by onScanFailed with the
     * error, then cleared. While it is null, found ids are pushed through invokeMethod instead.
     */
    private MethodChannel.Result scanResult;

    private boolean hasStoragePermission = false;
    private boolean hasAudioPermission = false;

    /**
     * Empty means scanCallback accepts results from any address.
     */
    private String scanAddressFilter = "";

    /**
     * Hex id seen last and, below, how many times in a row it has repeated since; a different id
     * resets the count to zero.
     */
    private String lastScanId = "";
    private int repeatCount = 0;

    /**
     * Request code for the enable-Bluetooth prompt, matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if(resultCode == Activity.RESULT_OK){
            if( requestCode == REQUEST_ENABLE_BT){
                if(bluetoothManager != null) {
                    bluetoothAdapter = bluetoothManager.getAdapter();
                }
                else{
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
                refreshBleState();
            }

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerStateReceiver();
        GeneratedPluginRegistrant.registerWith(this);

        // The channel name must match the one used on the Dart side, or calls never arrive here.
        bleChannel = new MethodChannel(getFlutterView(), "com.garbemex.ble/blemanager");
        bleChannel.setMethodCallHandler(
                new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        if(call.method.equals("getBleState")){
                            // refreshBleState replies once the state is known: now when Bluetooth
                            // is on, else after the enable request or STATE_ON. A newer call
                            // replaces an older pending one.
                            bleStateResult = result;
                            if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
                                refreshBleState();
                            }
                        }else if(call.method.equals("startAdvertise")){
                            try{
                                // Advertising time defaults to 300 when not given and is passed as
                                // is to startAdvertising.
                                int time = 300;
                                if(call.hasArgument("advertiseTime")) {
                                    time = call.argument("advertiseTime");
                                }
                                // Sixteen byte slots are read from arguments byte0 to byte15 and
                                // any missing slot stays 0, so a call with only byte0 and byte1
                                // advertises those two values followed by fourteen zeros.
                                int[] bytes = new int[16];
                                for(int i = 0; i < 16;i++) {
                                    if (call.hasArgument("byte" + i)) {
                                        bytes[i] = call.argument("byte" + i);
                                    }
                                }
                                result.success( BleAdvertiser.getInstance().startAdvertising(bytes,time));


                            }catch (Exception ex){
                                ex.printStackTrace();
                                // An argument of the wrong type throws when unboxed above and
                                // lands here, so the caller gets an error reply with the code
                                // startAdvertise.
                                result.error("startAdvertise", ex.toString(), null);
                            }

                        }else if(call.method.equals("scanIds")){
                            // The reply is not answered here; scanCallback or onScanFailed answers
                            // it later. A newer scanIds call replaces a held reply, and if
                            // startScan returns early for missing location permission the reply
                            // stays held.
                            scanResult = result;
                            String address = "";
                            if(call.hasArgument("deviceAddress")) {
                                address = call.argument("deviceAddress");
                            }
                            // An absent deviceAddress becomes the empty string, which scans
                            // without an address filter.
                            startScan(address);

                        }
                        else if(call.method.equals("stopScan")){
                            stopScan();
                            // stopScan does nothing when no scan runs, so the reply is 1 in both
                            // cases.
                            result.success(1);

                        }
                        else{
                            result.notImplemented();
                        }
                    }
                }
        );
        MethodChannel songChannel = new MethodChannel(getFlutterView(), "com.garbemex.music/songmanager");
        songChannel.setMethodCallHandler(
                new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        songResult = result;
                        if(call.method.equals("getSongs")){

                            // Set from the storage permission in onResume; without it the reply is
                            // the code 404 instead of a track list.
                            if(hasStoragePermission) {
                                ArrayList<HashMap> list = getSongs();
                                result.success(list);
                            }else{
                                result.success(404);
                            }
                        }else if(call.method.equals("play")){
                            int mode = -1;
                            if(call.hasArgument("playmode")) {
                                mode = call.argument("playmode");
                                // The mode is applied before the track starts, and only when
                                // playmode is given.
                                MusicPlayer.getInstance(MainActivity.this).setPlayMode(mode);
                            }
                            if(call.hasArgument("index")){
                                int index = call.argument("index");
                                // playTrack runs even without audio permission, and then its
                                // result is replaced by 405 in the reply. Without an index nothing
                                // plays and the reply is 0.
                                int res = MusicPlayer.getInstance(MainActivity.this).playTrack(index);
                                if(!hasAudioPermission){
                                    result.success(405);
                                }else{
                                    result.success(res);
                                }

                            }else{
                                result.success(0);
                            }
                        }else if(call.method.equals("stop")) {
                            result.success(MusicPlayer.getInstance(MainActivity.this).stop());
                        }else if(call.method.equals("pause")){
                            result.success(MusicPlayer.getInstance(MainActivity.this).pause());
                        }else if(call.method.equals("resume")){
                            result.success(MusicPlayer.getInstance(MainActivity.this).play());
                        }else if(call.method.equals("disposeAll")){
                            MusicPlayer.getInstance(MainActivity.this).release();
                            result.success(1);
                        }else if(call.method.equals("playmode")){
                            int mode = -1;
                            if(call.hasArgument("playmode")) {
                                mode = call.argument("playmode");
                                // The reply is setPlayMode's return value, or 0 when no playmode
                                // is given.
                                result.success(MusicPlayer.getInstance(MainActivity.this).setPlayMode(mode));
                            }else{
                                result.success(0);
                            }
                        }else if(call.method.equals("initvisualizer")){
                            // Marks audio permission as held without checking it, so later play
                            // calls reply with playTrack's result until onResume re-reads the real
                            // permission. The rate defaults to 4.
                            hasAudioPermission = true;
                            int rate = 4;
                            if(call.hasArgument("rate")) {
                                rate = call.argument("rate");
                            }
                            MusicPlayer.getInstance(MainActivity.this).setBackgroundMode(true);
                            result.success(MusicPlayer.getInstance(MainActivity.this).startVisualizer(rate));
                        }
                        else{
                            result.notImplemented();
                        }
                    }
                }
        );


        // The player singleton is handed the song channel after both handlers are set.
        MusicPlayer.getInstance(this).setChannel(songChannel);

        // Only this brand and model takes the location-permission and fixed-address scan path.
        if (Build.BRAND.equals("vivo") && Build.MODEL.contains("Y83")){
            needsLocationPermission = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            disableHiddenApiWarning();
        }

    }


    @Override
    public void onDestroy() {
        // Playback is released before the activity is torn down and the advertiser is reset after
        // it.
        MusicPlayer.getInstance(this).release();
        super.onDestroy();
        BleAdvertiser.getInstance().reset();
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 123 is the request code used by requestLocationPermission. Only the first entry is
        // checked, which is the first permission that was still denied.
        if(requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(needsLocationPermission) {
                    startFixedScan();
                }
            } else {
                // On refusal a dialog offers to open this app's details page in system settings,
                // where the permission can be granted by hand.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setPositiveButton(R.string.txt_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                dialog.setNegativeButton(R.string.txt_refuse, null);
                dialog.setMessage(R.string.msg_location_permission);
                dialog.setTitle(R.string.title_location_permission);
                dialog.create().show();
            }
        }
    }


    @Override
    public void onResume() {
        // Both flags are read on every resume so a permission granted in system settings takes
        // effect when the user returns.
        if(ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            hasStoragePermission = true;
        }else
        {
            hasStoragePermission = false;
        }
        if(ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            hasAudioPermission = true;
        }else
        {
            hasAudioPermission = false;
        }
        // Background mode follows the audio permission and is true only when RECORD_AUDIO is
        // granted.
        MusicPlayer.getInstance(this).setBackgroundMode(hasAudioPermission);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, so a user who turned Bluetooth off
        // meanwhile is prompted again.
        checkBluetoothOn();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Scanning ends when the activity is hidden; a held scanIds reply is not answered by this.
        stopScan();
    }


    /**
     * One instance is shared by both scan starts and by stopScan, which must pass the same
     * callback object that started the scan.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {

                // Repeats the ScanFilter address check in code; with an empty filter every address
                // passes.
                if(!scanAddressFilter.isEmpty()){
                    if(!result.a().getAddress().equals(scanAddressFilter)){
                        return;
                    }
                }
                if(result.b() == null){
                    return;
                }
                if(result.b().c() == null){
                    return;
                }
                // Only data under manufacturer id 65520 counts; it is turned into a hex string so
                // ids can be compared with equals.
                if(result.b().getManufacturerSpecificData(65520) != null) {
                    String scanRes = BleAdvertiser.toHexString(result.b().getManufacturerSpecificData(65520));
                    // an id is reported only once it has been received repeatedly
                    if(!scanRes.equals(lastScanId)){
                        lastScanId = scanRes;
                        repeatCount = 0;
                    }else{
                        repeatCount++;
                        // Worked case: id X arrives and is stored with count 0, the second X makes
                        // 1 and the third makes 2, which passes the check, so an id is reported on
                        // its third reception in a row.
                        if(repeatCount > 1){
                            // The scan is stopped as soon as an id qualifies, before the id is
                            // handed on.
                            stopScan();
                            if(scanResult != null) {
                                scanResult.success(scanRes);
                                scanResult = null;
                            }else{
                                // With no held scanIds reply, as after startFixedScan, the id is
                                // sent to Dart as a scanIdsResult call.
                                bleChannel.invokeMethod("scanIdsResult", scanRes);
                            }
                        }

                    }

                }


            }catch (Exception ex){
                // A result that throws is printed and dropped, and the scan keeps running.
                ex.printStackTrace();
            }

        }

        // Batched results are ignored; only single results drive the id check.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {

        }

        @Override
        public void onScanFailed(int errorCode) {
            String errorMsg = "error code:"+errorCode;
            // The failed scan is stopped so that a later scan can start, and a waiting scanIds
            // gets the error.
            stopScan();
            if(scanResult != null) {
                scanResult.error(String.valueOf(errorCode), errorMsg, null);
                scanResult = null;
            }
        }

    };




    /**
     * Each reflection block catches its own failure, so a missing class, method or field only
     * prints a stack trace and onCreate continues.
     */
    private void disableHiddenApiWarning() {
        try {

            Class<?> clazz = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> ctor = clazz.getDeclaredConstructor(String.class);
            ctor.setAccessible(true);
        }catch(Exception e) {
            e.printStackTrace();
        }
        try {
            Class clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);

            Field field = clazz.getDeclaredField("mHiddenApiWarningShown");
            field.setAccessible(true);
            field.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called on every refreshBleState. It asks only for the location permissions not yet granted,
     * under request code 123, and goes straight to the fixed-address scan when both are already
     * held.
     */
    private void requestLocationPermission(){
        if(!needsLocationPermission) {
             return;
         }
        String[] permissions = new String[]{
             Manifest.permission.ACCESS_COARSE_LOCATION,
             Manifest.permission.ACCESS_FINE_LOCATION
        };

        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if(ContextCompat.checkSelfPermission(MainActivity.this, permission) != PackageManager.PERMISSION_GRANTED){
                deniedPermissions.add(permission);
            }
        }
        // The array is sized to the denied list so toArray fills it in place.
        String[] params = new String[deniedPermissions.size()];
        if(!deniedPermissions.isEmpty()) {
             ActivityCompat.requestPermissions(this, deniedPermissions.toArray(params), 123);
        }else{
             startFixedScan();
        }

    }

     /**
      * Turning off or off releases the advertiser; on fetches the adapter again and runs
      * refreshBleState; other states are ignored.
      */
     private void  registerStateReceiver(){
         stateReceiver = new BroadcastReceiver() {
             @Override
             public void onReceive(Context context, Intent intent) {
                 if(intent != null){
                     String action = intent.getAction();
                     switch(action){
                         case BluetoothAdapter.ACTION_STATE_CHANGED:
                             // A missing extra yields 0, which matches no case below.
                             int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                             switch (state) {
                                 case BluetoothAdapter.STATE_OFF:
                                 case BluetoothAdapter.STATE_TURNING_OFF:
                                     BleAdvertiser.getInstance().release();
                                     break;
                                 case BluetoothAdapter.STATE_ON:
                                     if(bluetoothManager != null){
                                         bluetoothAdapter = bluetoothManager.getAdapter();
                                     }else{
                                         bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                     }
                                     refreshBleState();
                                     break;
                             }
                             break;
                             
                     }
                 }

             }
         };

         IntentFilter filter = new IntentFilter();

         filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

         registerReceiver(stateReceiver, filter);
     }

     /**
      * Does nothing when no scan runs, so onStop and both scan starts can call it unconditionally;
      * the flag is cleared after stopping.
      */
     private void stopScan(){
         if(scanning){
             BluetoothLeScannerCompat.a().a(scanCallback);
             scanning = false;
         }
     }

     /**
      * Returns without any reply when coarse location is not granted. Otherwise it stops any
      * running scan and starts one with the same settings as startScan, limited to one fixed
      * address.
      */
     private void startFixedScan(){

         if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
             return;
         }
         stopScan();
         BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.a();
         ScanSettings.Builder builder = new ScanSettings.Builder();
         builder.a(false);
         builder.d(android.bluetooth.le.ScanSettings.PHY_LE_ALL_SUPPORTED);
         builder.e(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY);
         ScanSettings settings = builder.a();


         List<ScanFilter> filters = new ArrayList<>();

         ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
         // The callback's own address check is set to the same address.
         scanAddressFilter = "10:10:20:21:30:31";
         filterBuilder.a("10:10:20:21:30:31");

         filters.add(filterBuilder.a());
         // Set before starting so that stopScan, called from scanCallback or onScanFailed, stops
         // this scan.
         scanning = true;
         scanner.startScan(filters,settings, scanCallback);
     }

     /**
      * Reply codes: 102 when the device lacks Bluetooth LE or has no LE advertiser, 101 when the
      * adapter is missing or off, 100 when ready. Codes 101 and 102 also go to BleAdvertiser, and
      * 100 does not.
      */
     private void refreshBleState(){
         if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
             Integer state = 102;
             if(bleStateResult != null) {
                 bleStateResult.success(state);
                 bleStateResult = null;
             }
             // Returning here skips the permission request and the adapter hand-off, so neither
             // happens on devices without Bluetooth LE.
             BleAdvertiser.getInstance().setErrorCode(state);
             return;
         }

         // Without a pending reply the state is not checked at all, but the permission request and
         // adapter hand-off below still run.
         if(bleStateResult != null) {
             if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                 Integer state = 101;
                 bleStateResult.success(state);
                 BleAdvertiser.getInstance().setErrorCode(state);
             }  else {
                 if(bluetoothAdapter.getBluetoothLeAdvertiser() == null) {
                     Integer state = 102;
                     bleStateResult.success(state);
                     BleAdvertiser.getInstance().setErrorCode(state);
                 }else {
                     Integer state = 100;
                     bleStateResult.success(state);
                 }
            }
            bleStateResult = null;
        }
        requestLocationPermission();
        BleAdvertiser advertiser = BleAdvertiser.getInstance();
         // The adapter is passed even when it is null or disabled.
         advertiser.setAdapter(bluetoothAdapter);
     }

     /**
      * Prefers the adapter from BluetoothManager and falls back to the default adapter. In both
      * cases a missing or disabled adapter opens the enable prompt; otherwise refreshBleState runs
      * at once.
      */
     private void checkBluetoothOn(){
         //判断蓝牙是否可用
         bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
         if(bluetoothManager != null) {
             bluetoothAdapter = bluetoothManager.getAdapter();
             if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled()){
                 //未开启蓝牙则开启蓝牙
                 Intent intentOpenBle = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                 startActivityForResult(intentOpenBle,REQUEST_ENABLE_BT);
             }else {
                 refreshBleState();
             }
         }
         else{
             bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
             if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled()){
                 //未开启蓝牙则开启蓝牙
                 Intent intentOpenBle = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                 startActivityForResult(intentOpenBle,REQUEST_ENABLE_BT);
             }else {
                 refreshBleState();
             }
         }
     }

     /**
      * Reloads the tracks through the content resolver on every call and converts each track with
      * toMap into the list sent back over the channel.
      */
     ArrayList<HashMap> getSongs(){

         MusicPlayer.getInstance(this).loadTracks(getContentResolver());
         List<MusicPlayer.Track> tracks = MusicPlayer.getInstance(this).getTracks();
         ArrayList<HashMap> tracksRes = new ArrayList<HashMap>();
         for(MusicPlayer.Track track:tracks){
             tracksRes.add(track.toMap());
         }
         return tracksRes;
     }

    /**
     * Returns without starting when coarse location is not granted. A non-empty address adds a
     * ScanFilter and is also kept for scanCallback's own check, while an empty address leaves the
     * filter list empty, so results from every device reach the callback.
     */
    public void startScan(String deviceAddress){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
            return;
        }
        stopScan();
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.a();
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.a(false);
        builder.d(android.bluetooth.le.ScanSettings.PHY_LE_ALL_SUPPORTED);
        builder.e(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY);
        ScanSettings settings = builder.a();


        List<ScanFilter> filters = new ArrayList<>();

        scanAddressFilter = deviceAddress;
        if(!deviceAddress.isEmpty()){
            ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
            filterBuilder.a(deviceAddress);
            filters.add(filterBuilder.a());
        }
        scanning = true;
        scanner.startScan(filters,settings, scanCallback);
    }
}
