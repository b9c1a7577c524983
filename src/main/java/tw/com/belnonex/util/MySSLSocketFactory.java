/*
 * Apache HttpClient SSL socket factory that hands the truststore to the superclass but builds its
 * own TLS context from the platform's default trust managers. Layered sockets come from that
 * context and are then checked with the superclass's hostname verifier; the no-argument
 * createSocket returns an unconnected socket from the same context.
 */
package tw.com.belnonex.util;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {
    SSLContext sslContext;

    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        sslContext = SSLContext.getInstance("TLS");

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing null makes the factory load the system default trust store, not the truststore
        // argument.
        tmf.init((KeyStore) null);

        // Null key managers mean no client certificate is offered, and null randomness selects the
        // default source.
        sslContext.init(null, tmf.getTrustManagers(), null);

    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        if (sslSocket instanceof SSLSocket) {
            try {
                // verify throws an IOException on a host mismatch; the socket is closed before the
                // rethrow so the failed connection is not left open.
                getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
            } catch (IOException e) {
                try {
                    sslSocket.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
        }
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The caller connects this socket itself, and no hostname check happens here.
        return sslContext.getSocketFactory().createSocket();
    }
}
