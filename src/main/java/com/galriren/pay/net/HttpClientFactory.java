/*
 * Builds Apache HttpClient instances that share one request config and one socket-factory
 * registry. Each call makes a fresh client with its own connection manager.
 */
package com.galriren.pay.net;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * HTTP clients for the gateway calls. The socket factories are given explicitly: the platform's own
 * org.apache.http.conn.ssl classes are older than the ones HttpClient's defaults need.
 */
public class HttpClientFactory {

    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int SOCKET_TIMEOUT = 60 * 1000;

    private static RequestConfig requestConfig() {
        // The connect timeout caps the time to open the connection (30 s), and the socket timeout
        // caps the wait between incoming data (60 s); both are in milliseconds.
        return RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build();
    }

    private static Registry<ConnectionSocketFactory> socketFactories() {
        // Only the "http" scheme is registered, so these clients hold a socket factory for plain
        // HTTP URLs alone.
        return RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
    }

    public static HttpClient createHttpClient() {
        // The pooling manager lets one client serve several requests at once over reused
        // connections.
        return HttpClients.custom().setDefaultRequestConfig(requestConfig())
                .setConnectionManager(new PoolingHttpClientConnectionManager(socketFactories())).build();
    }

    /** A client that keeps one connection only (used for the card payment). */
    public static HttpClient createSingleConnClient() {
        // BasicHttpClientConnectionManager holds at most one connection and expects to be used by
        // one thread at a time.
        return HttpClients.custom().setDefaultRequestConfig(requestConfig())
                .setConnectionManager(new BasicHttpClientConnectionManager(socketFactories())).build();
    }
}
