/*
 * Checks that AdditionalKeyStoresSSLSocketFactory completes a TLS handshake with a server whose
 * certificate is in the given key store, and refuses a server whose certificate is not. The test
 * makes an RSA key pair and a self-signed certificate, runs a TLS server with them on a loopback
 * port, and accepts at most two connections on a daemon thread, one for each handshake. handshake
 * connects a socket made by the factory, starts the handshake and closes the socket in every case.
 */
package com.ellanex.fieldnet.android.operation;

import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdditionalKeyStoresSSLSocketFactoryTest {

	/**
	 * Protects the private key entry, and the key manager factory needs the same value to read it.
	 */
	private static final char[] PASSWORD = "secret".toCharArray();

	@Test
	public void trustsChainFromKeystoreAndRefusesUnknownOne() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X509Certificate cert = selfSigned(pair);
		KeyStore serverKeys = keyStore();
		serverKeys.setKeyEntry("server", pair.getPrivate(), PASSWORD, new Certificate[] { cert });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(serverKeys, PASSWORD);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(keyManagers.getKeyManagers(), null, null);
		// Port 0 picks a free port, with a backlog of 2, bound to loopback only; clients read the
		// real port from getLocalPort.
		final SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 2, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread() {
			public void run() {
				for (int i = 0; i < 2; i++) {
					try {
						SSLSocket socket = (SSLSocket) server.accept();
						socket.startHandshake();
						socket.close();
					} catch (Exception e) {
						// the refused handshake
					}
				}
			}
		};
		// A daemon thread cannot keep the JVM alive if an accept is still waiting when the test
		// ends.
		acceptor.setDaemon(true);
		acceptor.start();

		KeyStore trusted = keyStore();
		trusted.setCertificateEntry("server", cert);
		handshake(new AdditionalKeyStoresSSLSocketFactory(trusted), server.getLocalPort());

		KeyStore other = keyStore();
		other.setCertificateEntry("other", selfSigned(KeyPairGenerator.getInstance("RSA").generateKeyPair()));
		// This factory trusts only an unrelated certificate, so the handshake must throw an
		// SSLException. Reaching fail means the certificate was accepted.
		try {
			handshake(new AdditionalKeyStoresSSLSocketFactory(other), server.getLocalPort());
			fail("unknown certificate accepted");
		} catch (SSLException expected) {
		}
		server.close();
	}

	private static void handshake(AdditionalKeyStoresSSLSocketFactory factory, int port) throws Exception {
		Socket socket = factory.createSocket();
		try {
			// Connecting times out after 5000 ms, so a server that never answers fails the test
			// instead of hanging it.
			socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
			((SSLSocket) socket).startHandshake();
		} finally {
			socket.close();
		}
	}

	private static KeyStore keyStore() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("BKS");
		// Loading from a null stream gives an empty key store of type BKS.
		keyStore.load(null, null);
		return keyStore;
	}

	@SuppressWarnings("deprecation")
	private static X509Certificate selfSigned(KeyPair pair) throws Exception {
		X509V1CertificateGenerator generator = new X509V1CertificateGenerator();
		// Using the same name for issuer and subject makes the certificate self-signed.
		X500Principal name = new X500Principal("CN=localhost");
		generator.setSerialNumber(BigInteger.ONE);
		generator.setIssuerDN(name);
		generator.setSubjectDN(name);
		// Valid from one minute ago (60000 ms) to one hour ahead (3600000 ms), so it is already
		// valid at handshake time.
		generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		generator.setPublicKey(pair.getPublic());
		generator.setSignatureAlgorithm("SHA256WithRSA");
		return generator.generate(pair.getPrivate());
	}
}
