/*
 * Builds on d's settings, so the scan mode and callback type are set before legacy and PHY.
 */
package no.nordicsemi.android.support.v18.scanner;

/**
 * API 26: the platform also takes legacy and PHY.
 */
class e extends d {

    @Override
    android.bluetooth.le.ScanSettings.Builder a(ScanSettings settings) {
        return super.a(settings).setLegacy(settings.c()).setPhy(settings.f());
    }
}
