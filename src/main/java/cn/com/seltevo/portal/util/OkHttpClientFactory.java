package cn.com.seltevo.portal.util;

import okhttp3.OkHttpClient;

/**
 * Holds the one base OkHttpClient that the library's clients derive from, so they share its
 * connection pool and threads. It uses the JVM's default proxy selector.
 */
public final class OkHttpClientFactory {

    private static final OkHttpClientFactory INSTANCE = new OkHttpClientFactory();

    private final OkHttpClient client = new OkHttpClient();

    private OkHttpClientFactory() {
    }

    public static OkHttpClientFactory getInstance() {
        return INSTANCE;
    }

    public OkHttpClient createDefault() {
        return client;
    }
}
