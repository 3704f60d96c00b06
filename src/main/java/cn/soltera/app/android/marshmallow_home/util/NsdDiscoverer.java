package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.SystemClock;

import com.blankj.utilcode.util.ThreadUtils;

import timber.log.Timber;

public class NsdDiscoverer {

    private NsdManager nsdManager;
    private final DiscoveryCallback callback;

    public NsdDiscoverer(Context context, DiscoveryCallback callback) {
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.callback = callback;
    }

    private NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {

        @Override
        public void onDiscoveryStarted(String serviceType) {
            Timber.d("onDiscoveryStarted: serviceType=" + serviceType);
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            Timber.d("onServiceFound: serviceInfo=" + serviceInfo);

            nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {

                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    Timber.e("onResolveFailed:" + serviceInfo + ", errorCode=" + errorCode);

                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    Timber.d("onServiceResolved:" + serviceInfo);

                    ThreadUtils.runOnUiThread(() -> {
                        notifyCallback(serviceInfo);
                    });
                }

                private void notifyCallback(NsdServiceInfo serviceInfo) {
                    callback.onServiceResolved2(serviceInfo);
                }
            });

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

    public void startDiscovery(String serviceType, long durationMillis) {

        new Thread(() -> runDiscovery(serviceType, durationMillis)).start();
    }

    private void runDiscovery(String serviceType, long durationMillis) {

        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);

        SystemClock.sleep(durationMillis);

        nsdManager.stopServiceDiscovery(discoveryListener);

        ThreadUtils.runOnUiThread(() -> {
            notifyFinished();
        });
    }

    private void notifyFinished() {
        callback.onFinished();
    }

    public interface DiscoveryCallback {

        void onServiceResolved2(NsdServiceInfo serviceInfo);

        void onFinished();
    }
}
