/*
 * Scans on API 21 and later through BluetoothLeScanner, with one platform scan per caller
 * callback. a(...) wraps a new session a in an f, stores it under the caller's callback and starts
 * a platform scan with no platform filters. b(callback) removes it, stops the session and then the
 * platform scan. f converts each platform result with the static a(result) and posts it to the
 * session, which does the filtering. a(ScanSettings) builds the platform settings, and d and e
 * extend it.
 */
package no.nordicsemi.android.support.v18.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses the platform BluetoothLeScanner (API 21). Each callback gets its own platform scan, whose
 * results reach its a session on the session's handler.
 */
class c extends BluetoothLeScannerCompat {
    /**
     * Platform callbacks keyed by the caller's callback; also the lock for starting and stopping.
     */
    private final Map<ScanCallback, f> b = new HashMap<>();

    @Override
    void a(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback, Handler handler) {
        final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // getBluetoothLeScanner gives null while Bluetooth is off, so starting then fails with
        // IllegalStateException.
        if (scanner == null) {
            throw new IllegalStateException("BT le scanner not available");
        }
        final f platformCallback;
        synchronized (b) {
            if (b.containsKey(callback)) {
                throw new IllegalArgumentException("scanner already started with given scanCallback");
            }
            // The entry is stored before the scan starts, so a stop that comes right after can
            // find it.
            platformCallback = new f(new a(false, false, filters, settings, callback, handler));
            b.put(callback, platformCallback);
        }
        // Null platform filters make the platform report everything; the session applies f itself.
        scanner.startScan(null, a(settings).build(), platformCallback);
    }

    @Override
    void b(ScanCallback callback) {
        final f platformCallback;
        synchronized (b) {
            platformCallback = b.remove(callback);
        }
        // An unknown callback is ignored.
        if (platformCallback == null) {
            return;
        }
        // The session is stopped before the platform scan, so results already posted are dropped
        // when they arrive.
        platformCallback.a.a();
        final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The scanner is null while Bluetooth is off; in that case only the session is stopped.
        if (scanner != null) {
            scanner.stopScan(platformCallback);
        }
    }

    /**
     * The platform settings for a scan; this API level carries the scan mode.
     */
    android.bluetooth.le.ScanSettings.Builder a(ScanSettings settings) {
        return new android.bluetooth.le.ScanSettings.Builder().setScanMode(settings.a());
    }

    /**
     * Keeps the platform's timestamp, which counts nanoseconds since boot like
     * elapsedRealtimeNanos.
     */
    static ScanResult a(android.bluetooth.le.ScanResult result) {
        return new ScanResult(
                result.getDevice(),
                result.getScanRecord() == null ? null : ScanRecord.parseFromBytes(result.getScanRecord().getBytes()),
                result.getRssi(),
                result.getTimestampNanos()
        );
    }

    /**
     * The platform callback of one session: it turns platform results into ScanResults and hands
     * them, batches and failures to the session on its handler.
     */
    static class f extends android.bluetooth.le.ScanCallback {
        final a a;

        f(a session) {
            this.a = session;
        }

        @Override
        public void onScanResult(final int callbackType, final android.bluetooth.le.ScanResult result) {
            // Converted on the platform's thread and then posted, so the session itself only runs
            // on its own handler.
            final ScanResult scanResult = c.a(result);
            a.i.post(new Runnable() {
                @Override
                public void run() {
                    a.a(callbackType, scanResult);
                }
            });
        }

        @Override
        public void onBatchScanResults(final List<android.bluetooth.le.ScanResult> results) {
            // Converted into new objects before posting, so the platform's list is not used after
            // this method returns.
            final List<ScanResult> scanResults = new ArrayList<>();
            for (final android.bluetooth.le.ScanResult result : results) {
                scanResults.add(c.a(result));
            }
            a.i.post(new Runnable() {
                @Override
                public void run() {
                    a.a(scanResults);
                }
            });
        }

        @Override
        public void onScanFailed(final int errorCode) {
            a.i.post(new Runnable() {
                @Override
                public void run() {
                    a.a(errorCode);
                }
            });
        }
    }
}
