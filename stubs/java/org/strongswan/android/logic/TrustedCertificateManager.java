/*
 * Stand-in: takes the place of the VPN client library's TrustedCertificateManager. It only loads
 * the platform's trusted CA certificates into memory; no tunnel uses them.
 */
package org.strongswan.android.logic;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Holds the trusted CA certificates of the platform's default trust manager.
 */
public class TrustedCertificateManager {
    private static final TrustedCertificateManager instance = new TrustedCertificateManager();
    private X509Certificate[] mCACerts;

    public static TrustedCertificateManager getInstance() {
        return instance;
    }

    /**
     * Reads the accepted issuers of the default X509TrustManager (the system CA store).
     */
    public synchronized void load() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    mCACerts = ((X509TrustManager) manager).getAcceptedIssuers();
                }
            }
        } catch (GeneralSecurityException e) {
            mCACerts = null;
        }
    }

    /**
     * Drops the loaded certificates.
     */
    public synchronized void reset() {
        mCACerts = null;
    }
}
