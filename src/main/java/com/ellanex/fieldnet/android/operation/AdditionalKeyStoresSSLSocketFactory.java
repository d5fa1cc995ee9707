package com.ellanex.fieldnet.android.operation;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Trusts a server whose certificate chain either the platform's default trust or the given
 * keystore accepts.
 */
public class AdditionalKeyStoresSSLSocketFactory extends SSLSocketFactory {

	private final SSLContext sslContext;

	public AdditionalKeyStoresSSLSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(keyStore);
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { new AdditionalKeyStoresTrustManager(keyStore) }, null);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	private static class AdditionalKeyStoresTrustManager implements X509TrustManager {

		private final List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

		// A null keystore stands for the platform's default trust.
		AdditionalKeyStoresTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
			for (KeyStore store : new KeyStore[] { null, keyStore }) {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init(store);
				for (TrustManager trustManager : factory.getTrustManagers()) {
					if (trustManager instanceof X509TrustManager)
						trustManagers.add((X509TrustManager) trustManager);
				}
			}
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			trustManagers.get(0).checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			CertificateException failure = null;
			for (X509TrustManager trustManager : trustManagers) {
				try {
					trustManager.checkServerTrusted(chain, authType);
					return;
				} catch (CertificateException e) {
					failure = e;
				}
			}
			throw failure;
		}

		public X509Certificate[] getAcceptedIssuers() {
			List<X509Certificate> issuers = new ArrayList<X509Certificate>();
			for (X509TrustManager trustManager : trustManagers) {
				for (X509Certificate issuer : trustManager.getAcceptedIssuers())
					issuers.add(issuer);
			}
			return issuers.toArray(new X509Certificate[issuers.size()]);
		}
	}
}
