/*
 * Holds one sighting and does not change after construction. The scanner subclasses build it from
 * either the legacy callback or a platform result. Sessions key on a().getAddress() and use c() to
 * age out lost devices.
 */
package no.nordicsemi.android.support.v18.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * One advertisement seen by a scan.
 */
public final class ScanResult {

    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;
    private final long timestampNanos;

    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi, long timestampNanos) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.timestampNanos = timestampNanos;
    }

    public BluetoothDevice a() {
        return device;
    }

    public ScanRecord b() {
        // Null when the platform result had no record or the raw bytes were null.
        return scanRecord;
    }

    /** When it was seen, on the elapsedRealtimeNanos clock. */
    public long c() {
        return timestampNanos;
    }
}
