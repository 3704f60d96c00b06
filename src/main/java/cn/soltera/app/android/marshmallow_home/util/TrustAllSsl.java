/*
 * Provides TLS pieces built from platform defaults: the default hostname verifier, and the trust
 * managers of the default TrustManagerFactory initialized with the system trust store. Both are
 * cached in static fields after first use. createSslSocketFactory builds a new SSLContext around
 * those trust managers on each call.
 */
package cn.soltera.app.android.marshmallow_home.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TrustAllSsl {

    public static TrustManager[] trustManagers;
    public static HostnameVerifier hostnameVerifier;

    public static HostnameVerifier getHostnameVerifier() {
        // Fetched once and reused on later calls.
        if (hostnameVerifier == null) {
            hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }
        return hostnameVerifier;
    }

    public static SSLSocketFactory createSslSocketFactory() {

        try {
            // A new context for each call; only the cached trust managers are shared between the
            // factories returned.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            TrustManager[] trustManagers = getTrustManagers();
            sslContext.init(null, trustManagers, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any failure while setting up the context becomes an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static TrustManager[] getTrustManagers() {
        if (trustManagers == null) {
            try {
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust anchors.
                trustManagerFactory.init((KeyStore) null);
                trustManagers = trustManagerFactory.getTrustManagers();
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }
        return trustManagers;
    }
}
