/*
 * Sends a byte payload as manufacturer-specific BLE advertising data through one shared
 * advertiser, then stops it after a delay the caller gives. The constructor and setAdapter get the
 * platform advertiser and record code 101 or 102 when they cannot. While no advertiser is held,
 * startAdvertising returns that code and does not advertise. Each start first calls reset, which
 * ends any current advertisement and cancels its pending timed stop, and then posts a new
 * stopRunnable.
 */
package com.garbemex.magicstrip;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;

public class BleAdvertiser  {

    private  static BleAdvertiser instance;
    private BluetoothLeAdvertiser advertiser = null;
    private AdvertiseSettings settings;
    private AdvertiseCallback callback;
    private int advertiseCount = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * stopRunnable runs on that thread.
     */
    Handler handler = new Handler();
    private int errorCode = 0;
    private BluetoothAdapter adapter;
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopAdvertising();
        }
    };

    /**
     * Clearing callback turns a second call into a no-op, so the timed stop and reset never stop
     * the same advertisement twice; platform exceptions are printed and swallowed.
     */
    public void stopAdvertising(){
        try {
            if (callback != null && advertiser != null) {
                advertiser.stopAdvertising(callback);
                callback = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void reset(){
        stopAdvertising();
        handler.removeCallbacks(this.stopRunnable);
    }

    /**
     * Only drops the static reference and stops nothing; the next getInstance builds a new object
     * that reads the default adapter again.
     */
    public void release(){
        instance = null;
    }

    private BleAdvertiser(){
        adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter != null && adapter.isEnabled()){
            advertiser = adapter.getBluetoothLeAdvertiser();
            if(advertiser == null){
                errorCode = 102;
            }
        }else{
            errorCode = 101;
        }
        buildSettings();
    }

    public static BleAdvertiser getInstance()   {
        if (instance == null) {
            synchronized (BleAdvertiser.class) {
                if (instance == null) {
                    instance = new BleAdvertiser();
                }
            }
        }
        return instance;
    }

    public void setErrorCode(int code){
        this.errorCode = code;
    }

    /**
     * Takes the given adapter only while no advertiser is held; in every other case, including
     * when an advertiser already exists, errorCode becomes 101.
     */
    public void setAdapter(BluetoothAdapter adapter) {
        if(adapter != null && adapter.isEnabled() && advertiser == null){
            advertiser = adapter.getBluetoothLeAdvertiser();
            if(advertiser == null){
                errorCode = 102;
            }
            this.adapter = adapter;
        }else{
            errorCode = 101;
        }
    }

    private void buildSettings(){
        // A timeout of 0 means the platform never ends advertising by itself, so the delayed
        // stopRunnable posted by startAdvertising is what ends each advertisement.
        settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)       //广播模式: 低功耗，平衡，低延迟
                .setConnectable(true)         //能否连接，广播分为可连接广播和不可连接广播
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)       //发射功率级别: 极低，低，中，高
                .build();
    }

    /**
     * Returns errorCode when no advertiser exists, 0 if setup throws, and 100 once the start
     * request is made; the real outcome arrives later in AdvertiseResultCallback.
     */
    public int startAdvertising(int[] newData,int delay){
        if(advertiser == null) return errorCode;
        try {
            reset();
            byte[] _data = new byte[newData.length];
            for (int i=0;i<newData.length;i++){
                // The cast keeps the low 8 bits of each int, so 255 becomes 0xFF and 256 becomes
                // 0x00.
                _data[i] = (byte)newData[i];
            }

            AdvertiseData advertiseData = new AdvertiseData.Builder()
                    .addManufacturerData(2402,_data)
                    .build();

            callback = new AdvertiseResultCallback();
            advertiser.startAdvertising(settings,advertiseData,callback);
            advertiseCount++;

            // The delay is in milliseconds; reset above removed any earlier stopRunnable, so only
            // the newest advertisement's timer remains.
            this.handler.postDelayed(stopRunnable, delay);

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return 100;
    }


    /**
     * Two lowercase hex digits per byte, separated by spaces: {0x0A, (byte)0xFF} gives "0a ff".
     * The trailing space is trimmed, and null gives an empty string.
     */
    public static String toHexString(byte[] array) {
        if (array != null) {
            StringBuffer sb = new StringBuffer();
            for (byte b : array) {
                // 与0xff相与，避免负数字节的符号扩展
                int value = b & 0xff;
                if (value < 0x10) {
                    // hexString补0
                    sb.append("0");
                }
                sb.append(Integer.toHexString(value));
                sb.append(" ");
            }
            return sb.toString().trim();
        }
        return "";
    }

    /**
     * Both callbacks only forward to the superclass, so success or failure is not recorded and
     * leaves errorCode unchanged.
     */
    public final class AdvertiseResultCallback extends AdvertiseCallback {

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
        }
    }
}
