package com.ibm.mm.proxy.connection.filter.endpoint.ssl;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This trust manager explicitly allows self-signed certificates. Therefore, a self-signed certificate will never
 * raise an error. The check for valid time and date is performed.
 */
public class SelfSignedCertificateX509TrustManager implements X509TrustManager {
	protected final static String COPYRIGHT = "Licensed Materials - Property of Example Corp. - All Rights reserved.";

	private static final String LOG_CLASS = SelfSignedCertificateX509TrustManager.class.getName();

	private static final Level LOG_LEVEL = Level.FINER;

	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS);

	private X509TrustManager defaultTrustManager = null;
	
	/**
	 * Serial numbers already warned about, kept in insertion order so the oldest can be evicted
	 * first.
	 */
	private Set<BigInteger> seenCertificates;
	
	/**
	 * Eviction starts when the set holds more than this, so it settles at 101 entries: at 101, one
	 * entry is removed and the new one is added.
	 */
	private static final int MAX_CERT_CACHE_SIZE = 100;

	/**
	 * Creates an instance of the self-signed certificate trust manager.
	 * 
	 * @param keyStore
	 *            the key store to verify the server certificate chain against.
	 * @throws NoSuchAlgorithmException
	 *             raised when the requested algorithm is not available in the
	 *             cryptography providers.
	 * @throws KeyStoreException
	 *             raised when accessing the selected keystore failed.
	 */
	public SelfSignedCertificateX509TrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
		seenCertificates = Collections.synchronizedSet(new LinkedHashSet<BigInteger>());
		// Retrieve the trust manager factory.
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());

		trustManagerFactory.init(keyStore);

		// Retrieve the trust manager from the trust manager factory.
		TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

		// Failing here keeps defaultTrustManager from staying null when the factory returns no
		// managers.
		if (trustManagers.length == 0)
			throw new NoSuchAlgorithmException("no trust manager found");

		// Only the first manager is used. The cast throws ClassCastException if it is not an
		// X509TrustManager.
		this.defaultTrustManager = (X509TrustManager) trustManagers[0];
	}

	/**
	 * Performs the default behavior of checking the chain for validity -
	 * no matter the principal.
	 * 
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
	 *      java.lang.String)
	 */
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		this.defaultTrustManager.checkClientTrusted(chain, authType);
	}

	/**
	 * This method checks the servers certificate(s) for validity. If a
	 * self-signed certificate is detected no error will be raised.
	 * 
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
	 *      java.lang.String)
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		boolean isLoggable = LOGGER.isLoggable(LOG_LEVEL);

		if (isLoggable){
			LOGGER.entering(LOG_CLASS, "checkServerTrusted(chain, authType)", new Object[]{chain, authType});
		}

		// if the length of the certificate chain is equal to one then it
		// consists only of a
		// single self-signed certificate - check validation dates only
		boolean isSelfSignedCertificateChain = ((chain != null) && (chain.length == 1));

		// A one-element chain is checked only for its validity dates, and checkValidity throws
		// CertificateExpiredException or CertificateNotYetValidException. A null chain goes to the
		// default manager.
		if (isSelfSignedCertificateChain) {

			chain[0].checkValidity();
		} else {
			try {
				this.defaultTrustManager.checkServerTrusted(chain, authType);
			} catch (CertificateExpiredException e) {
				throw e;
			} catch (CertificateNotYetValidException e) {
				throw e;
			} catch (CertificateException e) {
				if(chain!=null && chain.length>0){
					BigInteger serialNumber = chain[0].getSerialNumber();
					// The warning is written once per serial number. A certificate without a
					// serial number is never cached, so it is warned about every time.
					if(serialNumber==null || !seenCertificates.contains(serialNumber)){
						if(LOGGER.isLoggable(Level.WARNING)){
							LOGGER.warning("Since the unsigned_ssl_certificate_support flag is enabled, the following exception is IGNORED: " + e.getMessage());
						}
						if(serialNumber!=null){
							//limit cert cache size
							if(seenCertificates.size()>MAX_CERT_CACHE_SIZE){
								// The first element of the insertion-ordered set is the oldest
								// entry.
								Iterator<BigInteger> i = seenCertificates.iterator();
								i.next();
								i.remove();
							}
							seenCertificates.add(serialNumber);
						}
					}
				}
			}
		}
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	public X509Certificate[] getAcceptedIssuers() {
		return this.defaultTrustManager.getAcceptedIssuers();
	}
}
