/*
 * Read by the session class a and by the platform-settings builders in c, d and e. Only the scan
 * mode, legacy and PHY come from the builder, and every other getter returns a fixed value.
 */
package no.nordicsemi.android.support.v18.scanner;

/**
 * Scan settings. The builder sets the scan mode, legacy and PHY; the rest keep the platform's
 * defaults: all matches, no report delay, no power-save cycle, and hardware batching, callback types
 * and filtering used where supported.
 */
public final class ScanSettings {

    private final int scanMode;
    private final boolean legacy;
    private final int phy;

    private ScanSettings(int scanMode, boolean legacy, int phy) {
        this.scanMode = scanMode;
        this.legacy = legacy;
        this.phy = phy;
    }

    /** Scan mode, as the platform's SCAN_MODE_ values. */
    int a() {
        return scanMode;
    }

    /** Callback type: 1 all matches, 2 first match, 4 match lost. */
    int b() {
        // Fixed at 1, so d in the session is false and sessions never track first-match or lost
        // devices themselves.
        return 1;
    }

    /** Whether only legacy advertisements are reported. */
    boolean c() {
        return legacy;
    }

    /** Match-lost device timeout in nanoseconds, on the elapsedRealtimeNanos clock. */
    long d() {
        // 10,000,000,000 ns is 10 s; an entry is lost when its c() is older than the current
        // elapsedRealtimeNanos minus this.
        return 10000000000L;
    }

    /** Match-lost check interval in milliseconds. */
    long e() {
        return 10000;
    }

    /** PHY, as the platform's PHY_LE_ values. */
    int f() {
        return phy;
    }

    /** Power-save idle interval in milliseconds. */
    long i() {
        return 0;
    }

    /** Power-save scan interval in milliseconds. */
    long j() {
        return 0;
    }

    /** Report delay in milliseconds; 0 reports each result at once. */
    long k() {
        // 0 keeps c false in the session, so results are not batched.
        return 0;
    }

    /** Whether hardware batching is used where supported. */
    boolean m() {
        return true;
    }

    /** Whether hardware callback types are used where supported. */
    boolean n() {
        return true;
    }

    /** Whether hardware filtering is used where supported. */
    boolean o() {
        return true;
    }

    /** Whether there is a power-save mode: both intervals set. */
    boolean p() {
        return i() > 0 && j() > 0;
    }

    public static final class Builder {
        /**
         * Used when the matching setter is not called.
         */
        private int scanMode = 0;
        private boolean legacy = true;
        private int phy = 255;

        /** Whether only legacy advertisements are reported. */
        public Builder a(boolean legacy) {
            this.legacy = legacy;
            return this;
        }

        /** PHY; 255 is PHY_LE_ALL_SUPPORTED. */
        public Builder d(int phy) {
            this.phy = phy;
            return this;
        }

        /** Scan mode; 2 is SCAN_MODE_LOW_LATENCY. */
        public Builder e(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        /**
         * Each call builds a new ScanSettings from the current fields, so the builder can be
         * reused.
         */
        public ScanSettings a() {
            return new ScanSettings(scanMode, legacy, phy);
        }
    }
}
