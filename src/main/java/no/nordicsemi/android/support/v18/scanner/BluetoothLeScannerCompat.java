/*
 * Scans for BLE devices on any API level behind one entry point. a() picks a subclass once per
 * process by API level: e, d and c wrap BluetoothLeScanner, and b wraps the legacy LeScan API.
 * startScan fills in null arguments and hands each scan, with its own main-looper handler, to the
 * subclass. The subclass builds a session of class a, registered under the caller's callback, and
 * feeds it platform results. The session filters, tracks, batches and forwards them to the
 * ScanCallback. Stopping goes through a(callback) to the subclass, which must call the session's
 * a() so no queued task delivers anything afterwards.
 */
package no.nordicsemi.android.support.v18.scanner;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The BLE scanner class in which scanning routines are invoked.
 */

public abstract class BluetoothLeScannerCompat {

    /**
     * Set by the first call to a() and then kept; access is guarded by the class lock that the
     * synchronized static a() takes.
     */
    private static BluetoothLeScannerCompat a;

    /**
     * Package-private, so only the subclasses in this package can extend it and callers must go
     * through a().
     */
    BluetoothLeScannerCompat() {
    }

    /**
     * Built once per process and chosen by API level; later calls return the same instance.
     */
    public synchronized static BluetoothLeScannerCompat a() {
        if (a != null)
            return a;
        // Checked from newest to oldest so each device gets the most capable subclass: API 26 and
        // up gets e, 23 gets d, 21 gets c.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            a = new e();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            a = new d();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            a = new c();
        } else {
            // Older versions fall back to the legacy implementation.
            a = new b();
        }
        return a;
    }

    /**
     * Null filters become an empty list and null settings become the builder defaults. Each call
     * gets a fresh main-looper handler for its callbacks.
     */
    public final void startScan(
            final List<ScanFilter> filters,
            final ScanSettings settings,
            final ScanCallback callback) {
        // Only the callback is required, because the subclasses use it as the key that later finds
        // and stops this scan.
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        // The subclass builds the session, stores it under the callback and starts the platform
        // scan.
        a(
                filters == null ? Collections.<ScanFilter>emptyList() : filters,
                settings == null ? new ScanSettings.Builder().a() : settings,
                callback,
                handler
        );
    }

    /**
     * A null callback throws here instead of being ignored.
     */
    public final void a(final ScanCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        // b and c both ignore a callback that has no running scan, so a second stop does nothing.
        b(callback);
    }

    /**
     * Subclasses build an a session for the callback, store it under the callback and start the
     * platform scan; b and c throw IllegalArgumentException for a callback that is already
     * scanning.
     */
    abstract void a(List<ScanFilter> filters,
                    ScanSettings settings, ScanCallback callback, Handler handler);

    /**
     * Subclasses remove the callback's session, call its a() so nothing more is delivered, then
     * stop the platform scan when it is no longer needed.
     */
    abstract void b(ScanCallback callback);


    /**
     * Per-callback session state. f, g, h and i hold the filters (unmodifiable), settings,
     * callback and handler. Once a() sets e, every entry point and runnable does nothing.
     */
    static class a {

        final List<ScanFilter> f;
        final ScanSettings g;
        final ScanCallback h;
        final Handler i;
        private final boolean d;
        private final boolean c;
        private final boolean b;
        /**
         * Guards j, k and l. a() clears them from whichever thread stops the scan, while the
         * runnables and a(int, ScanResult) use them on handler i.
         */
        private final Object a = new Object();
        /**
         * Results waiting for the next batch, in arrival order.
         */
        private final List<ScanResult> j = new ArrayList<>();
        /**
         * Addresses already in j, so that a batch holds at most one result per address.
         */
        private final Set<String> k = new HashSet<>();
        /**
         * Latest result per address, used for first-match and match-lost. Each sighting replaces
         * the value, so its c() timestamp is the most recent one.
         */
        private final Map<String, ScanResult> l = new HashMap<>();
        /**
         * Set true only by a() and never reset in this class, so a stopped session stays stopped.
         */
        private boolean e;
        private final Runnable m = new Runnable() {
            @Override
            public void run() {
                // Reposts itself with the same delay the constructor first used, until a() sets e.
                if (!e) {
                    b();
                    i.postDelayed(this, g.k());
                }
            }
        };
        private final Runnable n = new Runnable() {
            @Override
            public void run() {
                // Now comes from elapsedRealtimeNanos, so c() must be on that clock for the age
                // test. Entries older than g.d() are removed and reported with type 4.
                final long bootElapsedTimeNanos = SystemClock.elapsedRealtimeNanos();
                synchronized (a) {
                    final Iterator<ScanResult> it = l.values().iterator();
                    while (it.hasNext()) {
                        final ScanResult scan = it.next();
                        // Example: with g.d() at 10 s (10,000,000,000 ns) and the clock at 25 s,
                        // any entry last seen before 15 s is dropped.
                        if (scan.c() < bootElapsedTimeNanos -
                                g.d()) {
                            // Removing through the iterator is what lets entries leave l during
                            // the walk without a ConcurrentModificationException.
                            it.remove();
                            // Posted rather than called directly, so the callback runs after the
                            // lock is released, still on handler i.
                            i.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 4: match lost
                                    h.onScanResult(4, scan);
                                }
                            });
                        }
                    }
                    // Keeps checking every g.e() only while entries remain; a(int, ScanResult)
                    // restarts the check when the map fills again.
                    if (!l.isEmpty()) {
                        i.postDelayed(this, g.e());
                    }
                }
            }
        };

        /**
         * isLegacyScanner and usePendingIntent can only narrow c and b; b and c both pass false
         * for them.
         */
        a(boolean isLegacyScanner, boolean usePendingIntent, List<ScanFilter> filters,
            ScanSettings settings, ScanCallback callback, Handler handler) {
            // Wrapped as an unmodifiable view, so code holding f cannot add or remove filters.
            this.f = Collections.unmodifiableList(filters);
            this.g = settings;
            this.h = callback;
            this.i = handler;
            this.e = false;

            // d means per-address tracking here when the callback type is not 1, and on API 23+
            // only if settings.n() is false. b means batches are filtered here when filters exist,
            // unless a pending intent is used and settings.o() holds. c means batching here for a
            // positive delay, unless this is the legacy scanner and settings.m() holds.
            final boolean isScannerImplementingFilters = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            // 1: all matches
            //noinspection ConstantConditions
            this.d = settings.b() != 1 &&
                    (!isScannerImplementingFilters || !settings.n());
            // With the builder's settings b() is 1, so d above is false and no per-address
            // tracking happens. b is false whenever filters is empty, as it is after startScan
            // turns null into an empty list.
            this.b = !filters.isEmpty() &&
                    (!usePendingIntent || !settings.o());

            // The builder's settings give k() of 0, so c is false, m is never posted and a(int,
            // ScanResult) passes each result straight on.
            final long reportDelayMillis = settings.k();
            this.c = reportDelayMillis > 0L &&
                    (!isLegacyScanner || !settings.m());
            if (this.c) {
                // Arming the first flush here means batching starts with the scan; m takes over
                // the reposting after that.
                handler.postDelayed(m, reportDelayMillis);
            }
        }

        /**
         * e is set first, so any task that still runs sees it and returns; pending posts and
         * collected results are dropped after that.
         */
        void a() {
            e = true;
            // Removes everything posted through i. startScan makes a new handler for each start, so
            // other sessions keep their posts.
            i.removeCallbacksAndMessages(null);
            synchronized (a) {
                l.clear();
                k.clear();
                j.clear();
            }
        }

        /**
         * Runs under the lock, so a result added by a(int, ScanResult) lands in this batch or the
         * next one and is not lost between the copy and the clear.
         */
        void b() {
            if (!c || e)
                return;
            synchronized (a) {
                // A copy is delivered, so clearing j cannot change what the callback holds.
                // Clearing k lets each address appear once in the next batch. Empty batches are
                // still sent.
                h.onBatchScanResults(new ArrayList<>(j));
                j.clear();
                k.clear();
            }
        }

        /**
         * Entry point for single platform results, run on handler i. It chooses between
         * per-address tracking (d), batching (c) and direct delivery.
         */
        void a(int callbackType, final ScanResult result) {
            if (e) {
                return;
            }
            // Filters are applied here; an empty filter list passes everything.
            if (!f.isEmpty() && !a(result))
                return;
            // The address keys both l and k, so several results from one device count as one
            // device.
            final String address = result.a().getAddress();
            //noinspection ConstantConditions
            if (d) {
                final ScanResult previousResult;
                final boolean firstScan;
                synchronized (a) {
                    // Read before the put: true only for the entry that refills an empty l, which
                    // is when the lost check must start again.
                    firstScan = l.isEmpty();
                    previousResult = l.put(address, result);
                }
                // 2: first match
                if (previousResult == null && (g.b() & 2) > 0) {
                    h.onScanResult(2, result);
                }
                // 4: match lost
                if (firstScan && (g.b() & 4) > 0) {
                    // Removed first so that a repeated start cannot leave two n loops running.
                    i.removeCallbacks(n);
                    i.postDelayed(n, g.e());
                }
            } else {
                if (c) {
                    synchronized (a) {
                        // Only the first result per address is kept in each batch, until b()
                        // clears k.
                        if (!k.contains(address)) {
                            j.add(result);
                            k.add(address);
                        }
                    }
                } else {
                    // Direct delivery passes the platform's callbackType through unchanged; the
                    // legacy scanner always passes 1.
                    h.onScanResult(callbackType, result);
                }
            }
        }

        /**
         * Entry point for batches that the platform itself produced; when b is false the list is
         * handed on exactly as it came.
         */
        void a(final List<ScanResult> results) {
            if (e) {
                return;
            }
            // The filtered list is delivered even when it is empty.
            if (b) {
                List<ScanResult> scanResults = new ArrayList<>();
                for (final ScanResult scanResult: results) {
                    if (a(scanResult)) {
                        scanResults.add(scanResult);
                    }
                }
                h.onBatchScanResults(scanResults);
            } else {
                h.onBatchScanResults(results);
            }
        }

        void a(int errorCode) {
            h.onScanFailed(errorCode);
        }

        /**
         * A result passes if any filter matches. An empty f makes this return false, so callers
         * check f.isEmpty() or b before relying on it.
         */
        private boolean a(ScanResult scanResult) {
            for (ScanFilter filterToMatch: f) {
                if (filterToMatch.matches(scanResult)) {
                    return true;
                }
            }
            return false;
        }
    }
}
