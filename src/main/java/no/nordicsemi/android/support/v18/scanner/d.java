/*
 * Extends c's platform settings on API 23 and up. With the fixed settings n() is true, so the
 * callback type 1 is always passed on.
 */
package no.nordicsemi.android.support.v18.scanner;

/**
 * API 23: the platform also takes the callback type, when hardware callback types are used.
 */
class d extends c {

    @Override
    android.bluetooth.le.ScanSettings.Builder a(ScanSettings settings) {
        final android.bluetooth.le.ScanSettings.Builder builder = super.a(settings);
        if (settings.n()) {
            builder.setCallbackType(settings.b());
        }
        return builder;
    }
}
