/*
 * Methods are empty by default, so a subclass overrides only the ones it needs; the session calls
 * them on its main-looper handler.
 */
package no.nordicsemi.android.support.v18.scanner;

import java.util.List;

/**
 * Receives the results, batches and failures of a scan.
 */
public abstract class ScanCallback {

    public void onScanResult(int callbackType, ScanResult result) {
    }

    public void onBatchScanResults(List<ScanResult> results) {
    }

    public void onScanFailed(int errorCode) {
    }
}
