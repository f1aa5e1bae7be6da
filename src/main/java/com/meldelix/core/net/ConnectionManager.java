/*
 * Keeps one process-wide HTTP client and a thread pool that runs each request. init builds the
 * client once, with a connection pool that uses plain sockets for http and a platform TLS factory
 * for https. executeRequest picks the client on the caller's thread, then on a worker calls
 * execute followed by onPostExecute. init must run before any request that relies on the shared
 * client, and BaseClient's constructor calls it.
 */
package com.meldelix.core.net;

import android.content.Context;

import com.meldelix.core.net.request.BaseRequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Runs requests off the main thread on one shared HTTP client.
 */
public enum ConnectionManager {

    INSTANCE;

    /**
     * A cached pool starts a new thread whenever all threads are busy, so concurrent requests do
     * not queue behind each other here.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    private HttpClient mHttpClient;

    /**
     * Builds the shared client once; later calls keep it. Android's framework still carries old
     * org.apache.http.conn.ssl classes, which break the client's own TLS socket factory, so https
     * goes through TlsSocketFactory.
     */
    public synchronized void init(Context context) {
        if (mHttpClient == null) {
            mHttpClient = HttpClients.custom()
                    .setConnectionManager(new PoolingHttpClientConnectionManager(
                            RegistryBuilder.<ConnectionSocketFactory>create()
                                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                    .register("https", new TlsSocketFactory())
                                    .build()))
                    .build();
        }
    }

    /**
     * Executes the request on a worker thread, then calls its onPostExecute there. A null client
     * means the shared one; before init there is none, and the request ends with error 600.
     */
    public void executeRequest(final BaseRequest<?> request, final HttpClient client) {
        // The client is read here, not inside the task, so a request already handed over keeps the
        // client it was given even if init runs later.
        final HttpClient httpClient = (client != null) ? client : getHttpClient();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // onPostExecute runs on the same worker thread, after execute returns; exceptions
                // from either are not caught here.
                request.execute(httpClient);
                request.onPostExecute();
            }
        });
    }

    /**
     * Synchronized like init, so the calling thread sees the client that another thread's init
     * set.
     */
    private synchronized HttpClient getHttpClient() {
        return mHttpClient;
    }

    /**
     * TLS over the platform's default socket factory, checking the server's name against its
     * certificate.
     */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) {
            // The socket is returned unconnected; connectSocket binds and connects it before TLS
            // is layered on.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            // The socket may arrive as null, in which case one is made here.
            Socket sock = (socket != null) ? socket : createSocket(context);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            // A timeout of 0 waits without limit, as Socket.connect defines.
            sock.connect(remoteAddress, connectTimeout);
            // TLS gets the host name, not the resolved address, so the certificate is checked
            // against the name the request asked for; the port comes from the resolved address.
            return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            // autoClose is true, so closing the TLS socket also closes the connected plain socket
            // underneath.
            SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            SSLParameters parameters = sslSocket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
            // The handshake runs now, so a certificate or name mismatch fails here as an
            // IOException instead of on the first read.
            sslSocket.startHandshake();
            return sslSocket;
        }
    }
}
