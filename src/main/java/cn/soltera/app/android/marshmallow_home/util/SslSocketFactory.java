/*
 * Builds TLS sockets whose server certificate chains are checked against the one CA certificate
 * placed in the builder's key store. Builder.setCaCertificate parses that certificate into a fresh
 * in-memory key store. The constructor turns the store into trust managers, starts a TLS
 * SSLContext without client key managers and keeps that context's socket factory. Every
 * SSLSocketFactory method then forwards to the kept factory unchanged, so cipher suites and socket
 * creation follow the platform defaults.
 */
package cn.soltera.app.android.marshmallow_home.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS socket factory for the MQTT connections that trusts the servers signed by one CA certificate.
 */
public class SslSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public SslSocketFactory(Builder builder) throws GeneralSecurityException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // setCaCertificate must run first. If it never ran, the store is null, and
        // TrustManagerFactory then falls back to the platform's default trusted CAs.
        trustManagerFactory.init(builder.trustStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered. A null SecureRandom lets the
        // context choose its own source.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        delegate = sslContext.getSocketFactory();
    }

    public static class Builder {
        private KeyStore trustStore;

        // reads the CA certificate (PEM or DER) the servers are signed with
        public Builder setCaCertificate(InputStream in) throws GeneralSecurityException, IOException {
            try {
                Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(in);
                trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream and a null password creates an empty store, which
                // must be initialised before setCertificateEntry can add to it.
                trustStore.load(null, null);
                trustStore.setCertificateEntry("ca", ca);
            } finally {
                // The stream is closed even when parsing fails, so the caller hands ownership of
                // the stream to this method.
                in.close();
            }
            return this;
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
