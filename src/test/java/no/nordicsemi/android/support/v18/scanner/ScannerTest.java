/*
 * Robolectric tests for the compat scanner. One test starts a filtered scan and checks the
 * settings the platform scanner receives. It then plays the platform's part by calling the
 * registered platform callback directly, and idles the main looper so anything queued there runs
 * before checking what the compat callback saw. The other test parses raw advertising bytes into a
 * ScanRecord.
 */
package no.nordicsemi.android.support.v18.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * Used both as the filter address and as one of the two delivered results; only this address
     * is expected to get through.
     */
    private static final String STRIP = "10:10:20:21:30:31";

    /**
     * The record bytes form one structure: length 2, type 0x01, value 6. RSSI is -60 and the
     * timestamp is 0.
     */
    private static android.bluetooth.le.ScanResult result(String address) {
        return new android.bluetooth.le.ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                android.bluetooth.le.ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -60, 0);
    }

    @Test
    public void aScanCarriesItsSettingsAndFiltersBatchesAndReportsFailures() {
        // On Android, getBluetoothLeScanner gives null while the adapter is off, so the adapter is
        // enabled first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeScanner platform = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        final List<String> seen = new ArrayList<>();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    seen.add(result.a().getAddress());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                seen.add("failed " + errorCode);
            }
        };
        ScanSettings settings = new ScanSettings.Builder().a(false).d(255).e(2).a();
        BluetoothLeScannerCompat.a().startScan(
                Collections.singletonList(new ScanFilter.Builder().a(STRIP).a()), settings, callback);

        // get(0) assumes startScan registered exactly one platform scan. The three assertions
        // expect scan mode 2, a non-legacy scan and phy 255.
        android.bluetooth.le.ScanSettings platformSettings = shadowOf(platform).getActiveScans().get(0).scanSettings();
        assertEquals(2, platformSettings.getScanMode());
        assertFalse(platformSettings.getLegacy());
        assertEquals(255, platformSettings.getPhy());

        android.bluetooth.le.ScanCallback platformCallback = shadowOf(platform).getScanCallbacks().iterator().next();
        // The second address does not match the filter, so it is expected to be dropped.
        platformCallback.onBatchScanResults(Arrays.asList(result(STRIP), result("AA:BB:CC:DD:EE:FF")));
        // SCAN_FAILED_INTERNAL_ERROR is 3 in the platform API, so the expected entry is "failed
        // 3".
        platformCallback.onScanFailed(android.bluetooth.le.ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(STRIP, "failed 3"), seen);

        // Stopping must also unregister the platform callback, which the next assertion checks.
        BluetoothLeScannerCompat.a().a(callback);
        assertTrue(shadowOf(platform).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanRecordReadsManufacturerDataByIdAndStopsAtATruncatedStructure() {
        // The bytes are length-prefixed structures. The first holds 2 bytes of type 0x01. The
        // second holds 5 bytes of type 0xff: id bytes f0 ff, read low byte first, give 65520, and
        // 0a ff remain as data. The last claims 6 bytes, but only 4 remain.
        byte[] bytes = {2, 0x01, 0x06, 5, (byte) 0xff, (byte) 0xf0, (byte) 0xff, 0x0a, (byte) 0xff,
                6, (byte) 0xff, 0x62, 0x09, 1};
        ScanRecord record = ScanRecord.parseFromBytes(bytes);
        assertArrayEquals(bytes, record.c());
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, record.getManufacturerSpecificData(65520));
        // The truncated structure gives null instead of failing the whole parse.
        assertNull("the structure for 2402 runs past the end", record.getManufacturerSpecificData(2402));
        assertNull(ScanRecord.parseFromBytes(null));
    }
}
