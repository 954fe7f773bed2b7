/*
 * Wraps a TLS socket factory built from the given trust managers and sets an explicit list of
 * enabled protocol versions on each socket it creates. Every createSocket overload delegates to
 * the wrapped factory and passes the result through enableTLSOnSocket. The cipher suite queries
 * delegate unchanged.
 */
package com.garbelix.operations.migrate.utils.network;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Socket factory that sets the enabled TLS protocol versions on every created socket.
 */
public class GPCSSLSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory sslSocketFactory;

    /**
     * Passing null key managers and a null SecureRandom makes SSLContext.init use its defaults.
     * The supplied trust managers decide how peer certificates are checked.
     */
    public GPCSSLSocketFactory(TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);
        sslSocketFactory = sslContext.getSocketFactory();
    }

    /**
     * Casts to SSLSocket, since the wrapped factory comes from an SSLContext. From API level 29
     * the list also includes TLSv1.3; below that it stops at TLSv1.2. setEnabledProtocols throws
     * IllegalArgumentException if the socket does not support a listed name.
     */
    private Socket enableTLSOnSocket(Socket socket) {
        if (Build.VERSION.SDK_INT < 29) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2", "TLSv1.1", "TLSv1"});
        } else {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"});
        }
        return socket;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s. autoClose decides whether closing the returned
        // socket also closes s.
        return enableTLSOnSocket(sslSocketFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return sslSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableTLSOnSocket(sslSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return enableTLSOnSocket(sslSocketFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket(sslSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(sslSocketFactory.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket whose protocols are already set, so they take effect when
        // it later connects.
        return enableTLSOnSocket(sslSocketFactory.createSocket());
    }
}
