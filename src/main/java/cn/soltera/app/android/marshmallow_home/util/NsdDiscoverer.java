/*
 * Runs a timed DNS-SD discovery for one service type on a new background thread and resolves the
 * services it finds one after another. Found services are queued in pendingResolves. The resolving
 * flag, guarded by that queue's lock, keeps at most one resolveService call outstanding, and each
 * resolve result, success or failure, starts the next one. Resolved services and the final finish
 * signal reach the callback on the UI thread. onFinished is posted once the wait ends, also when
 * NsdManager throws IllegalArgumentException.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.SystemClock;

import com.blankj.utilcode.util.ThreadUtils;

import java.util.ArrayDeque;

import timber.log.Timber;

public class NsdDiscoverer {

    private NsdManager nsdManager;
    private final DiscoveryCallback callback;
    /**
     * Services found but not yet resolved, in discovery order; the same object is the lock for
     * resolving.
     */
    private final ArrayDeque<NsdServiceInfo> pendingResolves = new ArrayDeque<>();
    /**
     * True while a resolve chain is running; it is read and written only inside
     * synchronized(pendingResolves).
     */
    private boolean resolving;

    public NsdDiscoverer(Context context, DiscoveryCallback callback) {
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.callback = callback;
    }

    private final NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {

        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Timber.e("onResolveFailed:" + serviceInfo + ", errorCode=" + errorCode);
            // A failed resolve still advances the queue; otherwise the services queued behind it
            // would never be resolved.
            resolveNext();
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            Timber.d("onServiceResolved:" + serviceInfo);

            // Only the callback is posted to the UI thread; the next resolve starts right away on
            // the listener's thread without waiting for it.
            ThreadUtils.runOnUiThread(() -> {
                notifyCallback(serviceInfo);
            });
            resolveNext();
        }

        private void notifyCallback(NsdServiceInfo serviceInfo) {
            callback.onServiceResolved2(serviceInfo);
        }
    };

    /**
     * Takes the next service under the lock and clears resolving when the queue is empty, so the
     * next onServiceFound restarts the chain; resolveService itself is called outside the lock.
     */
    private void resolveNext() {
        NsdServiceInfo next;
        synchronized (pendingResolves) {
            next = pendingResolves.poll();
            resolving = next != null;
        }
        if (next != null) {
            nsdManager.resolveService(next, resolveListener);
        }
    }

    private NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {

        @Override
        public void onDiscoveryStarted(String serviceType) {
            Timber.d("onDiscoveryStarted: serviceType=" + serviceType);
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            Timber.d("onServiceFound: serviceInfo=" + serviceInfo);

            // Enqueues first. If a chain is already running, it will reach this service; otherwise
            // this call claims the flag and starts the chain.
            synchronized (pendingResolves) {
                pendingResolves.add(serviceInfo);
                if (resolving) {
                    return;
                }
                resolving = true;
            }
            resolveNext();

            // Reached only by calls that started a chain, so those calls hold the listener thread
            // 50 ms longer than calls that only enqueued.
            SystemClock.sleep(50);

        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            Timber.d("onServiceLost: serviceInfo=" + serviceInfo);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Timber.d("onDiscoveryStopped: serviceType=" + serviceType);
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Timber.e("onStartDiscoveryFailed: serviceType=" + serviceType + ",errorCode=" + errorCode);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Timber.e("onStopDiscoveryFailed: serviceType=" + serviceType + ",errorCode=" + errorCode);

        }
    };

    /**
     * Returns at once; each call starts its own thread, and durationMillis is how long discovery
     * runs before it is stopped.
     */
    public void startDiscovery(String serviceType, long durationMillis) {

        new Thread(() -> runDiscovery(serviceType, durationMillis)).start();
    }

    private void runDiscovery(String serviceType, long durationMillis) {

        try {
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);

            // Blocks only the background thread; services found during the window arrive through
            // discoveryListener.
            SystemClock.sleep(durationMillis);

            nsdManager.stopServiceDiscovery(discoveryListener);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught here; after it, the finish signal below is
            // still posted.
            Timber.e(e, "runDiscovery failed: serviceType=" + serviceType);
        }

        // Posted after discovery stops, not after the queue drains, so onServiceResolved2 can
        // still arrive after onFinished.
        ThreadUtils.runOnUiThread(() -> {
            notifyFinished();
        });
    }

    private void notifyFinished() {
        callback.onFinished();
    }

    /**
     * Both methods are called on the UI thread.
     */
    public interface DiscoveryCallback {

        void onServiceResolved2(NsdServiceInfo serviceInfo);

        void onFinished();
    }
}
