// Stands in for DNS-SD (mDNS) on the LAN, which the app reaches through android.net.nsd.NsdManager: a Robolectric
// shadow (use with @Config(shadows = ShadowLanNsd.class)) that finds the services the stand-ins on this machine
// advertise (HassBox): a discovery reports each advertised service of its type, a resolve gives its host, port and TXT
// records. Robolectric's own ShadowNsdManager only records the listeners.
package stubs.server;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(NsdManager.class)
public class ShadowLanNsd extends ShadowNsdManager {
    private record Service(String type, String host, int port, Map<String, String> txt) {
    }

    private static final Map<String, Service> SERVICES = new ConcurrentHashMap<>(); // by name

    /** A service on the LAN announces itself. */
    public static void advertise(String type, String name, String host, int port, Map<String, String> txt) {
        SERVICES.put(name, new Service(type, host, port, txt));
    }

    public static void withdraw(String name) {
        SERVICES.remove(name);
    }

    @Implementation
    @Override
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        super.discoverServices(serviceType, protocolType, listener);
        for (Map.Entry<String, Service> s : SERVICES.entrySet()) {
            if (!s.getValue().type().equals(serviceType)) continue;
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName(s.getKey());
            found.setServiceType(serviceType);
            listener.onServiceFound(found);
        }
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo info, NsdManager.ResolveListener listener) {
        Service s = SERVICES.get(info.getServiceName());
        if (s == null) {
            listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
            return;
        }
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(info.getServiceName());
        resolved.setServiceType(s.type());
        try {
            resolved.setHost(InetAddress.getByName(s.host()));
        } catch (UnknownHostException e) {
            listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
            return;
        }
        resolved.setPort(s.port());
        s.txt().forEach(resolved::setAttribute);
        listener.onServiceResolved(resolved);
    }
}
