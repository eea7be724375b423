/*
 * Instances come only from Builder, whose a(String) sets the address and whose a() builds an
 * unchangeable filter. A session keeps a result when any of its filters returns true from matches.
 * An address that was never set leaves the field null, which matches everything.
 */
package no.nordicsemi.android.support.v18.scanner;

/**
 * Lets through the results of one device address, or every result when none is set.
 */
public final class ScanFilter {

    private final String deviceAddress;

    private ScanFilter(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public boolean matches(ScanResult scanResult) {
        if (deviceAddress == null) {
            return true;
        }
        // A null result, or a result without a device, is rejected rather than throwing.
        return scanResult != null && scanResult.a() != null
                && deviceAddress.equals(scanResult.a().getAddress());
    }

    public static final class Builder {
        private String deviceAddress;

        public Builder a(String deviceAddress) {
            this.deviceAddress = deviceAddress;
            return this;
        }

        public ScanFilter a() {
            return new ScanFilter(deviceAddress);
        }
    }
}
