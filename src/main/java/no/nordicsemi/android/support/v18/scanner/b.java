/*
 * Scans below API 21 with a single BluetoothAdapter LeScan that serves every session. Callback i
 * wraps each sighting in a ScanResult and posts it to every session in map b. a(...) adds a
 * session and starts the platform scan for the first one; b(callback) removes one and, with the
 * last, stops the scan and quits the cycle thread. The private b() recomputes an optional on/off
 * power-save cycle from all sessions' settings. Runnables g and h carry out that cycle on a
 * HandlerThread.
 */
package no.nordicsemi.android.support.v18.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses the legacy LeScan API. One platform scan is shared by all sessions, and each session (a) does its
 * own filtering and batching.
 */
class b extends BluetoothLeScannerCompat {
    /**
     * Thread for the cycle, made by the first start and quit by the last stop; d posts to its
     * looper.
     */
    private HandlerThread c;
    /**
     * Idle period of the cycle in ms, set by b(); 0 turns cycling off.
     */
    private long e;
    /**
     * Scan window of the cycle in ms, set by b(); 0 turns cycling off.
     */
    private long f;
    private Handler d;
    /**
     * Sessions keyed by their callback; also the lock for every read or change of the set.
     */
    private final Map<ScanCallback, a> b = new HashMap<>();
    /**
     * Stop step of the cycle: it ends the platform scan and schedules h after e ms.
     */
    private final Runnable g = new Runnable() {
        @Override
        public void run() {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return;
            }
            if (e <= 0 || f <= 0) {
                return;
            }
            // Scanning cycles on for f ms and off for e ms; f 2000 and e 5000 give 2 s of
            // scanning, then 5 s idle. If either is 0, cycling stops and the scan stays in its
            // current state.
            adapter.stopLeScan(i);
            d.postDelayed(h, e);
        }

    };
    /**
     * Start step of the cycle: it restarts the scan and schedules g after f ms, so g and h
     * alternate.
     */
    private final Runnable h = new Runnable() {
        @Override
        public void run() {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return;
            }
            if (e <= 0 || f <= 0) {
                return;
            }
            adapter.startLeScan(i);
            d.postDelayed(g, f);
        }
    };
    /**
     * The same object is used for every startLeScan and stopLeScan call, because the adapter
     * identifies the scan to stop by this callback.
     */
    private final BluetoothAdapter.LeScanCallback i =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // Timestamped on arrival on the elapsedRealtimeNanos clock, the clock that the
                    // session's lost check compares against.
                    final ScanResult result = new ScanResult(
                            device,
                            ScanRecord.parseFromBytes(scanRecord),
                            rssi,
                            SystemClock.elapsedRealtimeNanos()
                    );
                    // Each session gets the result on its own handler as type 1, so its filtering
                    // runs there. The lock guards against sessions being added or removed
                    // meanwhile.
                    synchronized (b) {
                        for (final a session : b.values()) {
                            session.i.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 1: all matches
                                    session.a(
                                            1,
                                            result);
                                }
                            });
                        }
                    }
                }
            };

    @Override
    void a(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback, Handler handler) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean isFirst = false;
        synchronized (b) {
            // Each callback can hold only one session at a time.
            if (b.containsKey(callback)) {
                throw new IllegalArgumentException("scanner already started with given scanCallback");
            }
            final a session = new a(
                    false,
                    false,
                    filters,
                    settings,
                    callback,
                    handler
            );
            // Checked before the put and inside the lock, so exactly one of several concurrent
            // starts sees the map empty.
            isFirst = b.isEmpty();
            b.put(callback, session);
        }
        // The thread for the on/off cycle is created on first need and torn down with the last
        // session.
        if (c == null) {
            c = new HandlerThread(b.class.getName());
            c.start();
            d = new Handler(c.getLooper());
        }
        // The cycle is recomputed before starting, so the new session's settings apply. Only the
        // first session starts the platform scan.
        b();
        if (isFirst) {
            // Later sessions join the running scan and receive results through the loop in i.
            adapter.startLeScan(i);
        }
    }

    @Override
    void b(ScanCallback callback) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final a session;
        boolean isLast;
        synchronized (b) {
            // Removal and the emptiness check happen under one lock, so exactly one stop sees the
            // last session leave.
            session = b.remove(callback);
            isLast = b.isEmpty();
        }
        // An unknown callback is ignored.
        if (session == null) {
            return;
        }
        // The session is stopped first, so any result already posted to it returns at once.
        session.a();
        // Recomputed after removal, so the departed session's intervals no longer count.
        b();
        if (isLast) {
            adapter.stopLeScan(i);
            if (d != null) {
                // Pending cycle steps are removed so none can restart the scan after it stops.
                d.removeCallbacksAndMessages(null);
            }
            if (c != null) {
                // quitSafely lets messages that are already due finish before the looper stops;
                // the next first start makes a new thread.
                c.quitSafely();
                c = null;
            }
        }
    }

    /**
     * e takes the smallest i() and f the smallest j() among sessions whose p() is true. If there
     * are none, both become 0 and cycling stops.
     */
    private void b() {
        long minWindow = Long.MAX_VALUE;
        long minIdle = Long.MAX_VALUE;
        synchronized (b) {
            for (final a session : b.values()) {
                final ScanSettings settings = session.g;
                if (!settings.p()) {
                    continue;
                }
                // Example: sessions with i()/j() of 5000/2000 and 3000/4000 give e 3000 and f
                // 2000; the two minimums can come from different sessions.
                if (minIdle > settings.i()) {
                    minIdle = settings.i();
                }
                if (minWindow > settings.j()) {
                    minWindow = settings.j();
                }
            }
        }
        if (minIdle < Long.MAX_VALUE && minWindow < Long.MAX_VALUE) {
            e = minIdle;
            f = minWindow;
            if (d != null) {
                // Both steps are removed first so that only one cycle runs at a time.
                d.removeCallbacks(h);
                d.removeCallbacks(g);
                // After any change, the cycle restarts with a stop f ms later.
                d.postDelayed(g, f);
            }
        } else {
            // Zero makes g and h return at their guard, even for a run that is already under way.
            e = f = 0l;
            if (d != null) {
                d.removeCallbacks(h);
                d.removeCallbacks(g);
            }
        }
    }
}
