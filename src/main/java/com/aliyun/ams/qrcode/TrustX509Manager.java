/*
 * Wraps the platform's default X509 trust manager and answers every client check, server check and
 * accepted-issuer query by handing it straight to that manager. The constructor does the lookup
 * once, so a built instance keeps only the delegate. A rejected chain surfaces as the
 * CertificateException thrown by the default manager.
 */
package com.aliyun.ams.qrcode;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the server's certificate chain against the platform's default trust, so a certificate
 * that isn't trusted is refused.
 */
public class TrustX509Manager implements X509TrustManager {

    private final X509TrustManager mDefaultTrustManager;

    public TrustX509Manager(Context context) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's installed trust anchors rather than a
        // keystore of the app.
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                found = (X509TrustManager) manager;
                break;
            }
        }
        if (found == null) {
            // Construction fails outright rather than leaving the field null, so every later check
            // can call the delegate without a null test.
            throw new GeneralSecurityException("no default X509TrustManager");
        }
        mDefaultTrustManager = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mDefaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mDefaultTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mDefaultTrustManager.getAcceptedIssuers();
    }
}
