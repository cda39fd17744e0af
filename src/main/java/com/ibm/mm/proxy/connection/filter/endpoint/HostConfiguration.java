package com.ibm.mm.proxy.connection.filter.endpoint;

import com.ibm.mm.proxy.Constants;
import com.ibm.mm.proxy.configuration.PassthruProxyParametersImpl;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maintains configuration information about the host. This includes the host connection information as well as the
 * credentials that are used when accessing the host.
 */
public class HostConfiguration implements Constants {

	protected static final String COPYRIGHT = "Licensed Materials - Property of IBM, , (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static final String LOG_CLASS = HostConfiguration.class.getName();
	private static final Level LOG_LEVEL = Level.FINER;
	private static final Logger LOGGER = Logger.getLogger(LOG_CLASS, LOGGING_RESOURCE_BUNDLE);

	/** The host name */
	private String host;

	/** The host port */
	private int port;

	/** The protocol used to communicate with the host */
	private String protocol;

	/** Host uri cache */
	private String uri = null;
	
	/** The passthru-proxy host */
	private String proxyHost;

	/** The passthru-proxy port */
	private int proxyPort;

	/** The passthru-proxy realm */
	private String proxyRealm;

	/** The passthru-proxy username */
	private String proxyUsername;

	/** The passthru-proxy password */
	private String proxyPassword;

	/** The passthru-proxy NTLM domain */
	private String proxyNTLMDomain;

	/** The {@link Proxy} object, if any, to use for the current backend. */
	private Proxy proxy = Proxy.NO_PROXY;

	/**
	 * Creates a new {@link HostConfiguration}.
	 * 
	 * @param url
	 *            the URL for accessing the data
	 * @param passthruParams
	 *            the passthru proxy parameters
	 */
	public HostConfiguration(URL url, PassthruProxyParametersImpl passthruParams) {
		initialize(url, passthruParams);
	}

	/*
	 * Initialize the HostConfiguration.
	 */
	private void initialize(URL url, PassthruProxyParametersImpl passthruParams) {
		boolean isDebug = LOGGER.isLoggable(LOG_LEVEL);
		if (isDebug)
			LOGGER.entering(LOG_CLASS, "initialize(url, passthruParams)", new Object[] { url, passthruParams });

		// get the port, make sure it's set to a valid port (throws NPE if null)
		int port = url.getPort();
		// An explicit port wins; otherwise the scheme default is used, e.g. 443 for https, 80 for
		// http.
		if (port == -1)
			port = url.getDefaultPort();
		// Only reachable for a URL with no explicit port and a scheme without a default port.
		if (port == -1)
			throw new IllegalStateException("The port for the specified URL is -1");
		// set host defaults
		setHost(url.getHost(), port, url.getProtocol());

		// check for passthru-proxy config
		if (usingProxy(url, passthruParams)) {
			if (isDebug)
				LOGGER.log(LOG_LEVEL, "Passthru-proxy configured.");
			String realm = passthruParams.getRealm();

			// A realm of "ANY" in any letter case becomes null, so the proxy credentials are not
			// tied to one realm; a warning is logged. A null realm here throws a
			// NullPointerException.
			if (realm.toUpperCase(Locale.ENGLISH).equals("ANY")) {
				LOGGER.log(Level.WARNING, "proxy_servlet_init_passthru_proxy_anyrealm_0");
				realm = null;
			}

			setProxyUsername(passthruParams.getUsername());
			setProxyPassword(passthruParams.getPassword());
			setProxyRealm(realm);
			setProxyNTLMDomain(passthruParams.getNTLMDomain());
			if (isDebug) {
				LOGGER.log(LOG_LEVEL, "proxy_servlet_init_passthru_proxy_info_2",
						new Object[] { passthruParams.getHost(), "" + passthruParams.getPort() });
			}
			// Called last, after the credentials are stored; this creates the Proxy that getProxy
			// returns instead of NO_PROXY.
			setProxy(passthruParams.getHost(), passthruParams.getPort());
		}

		if (isDebug)
			LOGGER.exiting(LOG_CLASS, "initialize(url, passthruParams)");
	}

	/**
	 * Get the Host for this host configuration.
	 * 
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Sets the host for this host configuration. The hostname and port are important components of the two that comprise
	 * an Host.
	 * 
	 * @param host
	 *            the host to which to connect.
	 */
	public void setHost(String host) {
		// Each host, port and protocol setter clears the cached URI so toURI rebuilds it from the
		// new values.
		uri = null;
		this.host = host;
	}

	/**
	 * Gets the port.
	 * 
	 * @return the port.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Sets the port for this host configuration. The hostname and port are important components of the two that comprise
	 * an Host.
	 * 
	 * @param port
	 *            the port to which to connect.
	 */
	public void setPort(int port) {
		uri = null;
		this.port = port;
	}

	/**
	 * Gets the protocol.
	 * 
	 * @return the protocol
	 */
	public String getProtocol() {
		return this.protocol;
	}

	/**
	 * Sets the protocol for this host configuration.
	 * 
	 * @param protocol
	 *            the protocol
	 */
	public void setProtocol(String protocol) {
		uri = null;
		this.protocol = protocol;
	}

	/**
	 * Gets the passthru proxy host.
	 * 
	 * @return the passthru proxy host.
	 */
	public String getProxyHost() {
		return proxyHost;
	}

	/**
	 * Sets the passthru proxy host.
	 * 
	 * @param proxyHost
	 *            the passthru proxy hostname.
	 */
	public void setProxyHost(String proxyHost) {
		// Unlike setProxy, this does not rebuild the Proxy object, so getProxy keeps returning the
		// previous one.
		this.proxyHost = proxyHost;
	}

	/**
	 * Gets the passthru proxy port.
	 * 
	 * @return the passthru proxy port
	 */
	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * Sets the passthru proxy port.
	 * 
	 * @param proxyPort
	 *            the port for the passthru proxy
	 */
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * Gets the passthru proxy realm
	 * 
	 * @return the passthru proxy realm
	 */
	public String getProxyRealm() {
		return proxyRealm;
	}

	/**
	 * Sets the passthru proxy realm
	 * 
	 * @param proxyRealm
	 *            the passthru proxy realm
	 */
	public void setProxyRealm(String proxyRealm) {
		this.proxyRealm = proxyRealm;
	}

	/**
	 * Gets the passthru proxy username.
	 * 
	 * @return the passthru proxy username
	 */
	public String getProxyUsername() {
		return proxyUsername;
	}

	/**
	 * Sets the passthru proxy username.
	 * 
	 * @param proxyUsername
	 *            the passthru proxy username
	 */
	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	/**
	 * Gets the passthru proxy password
	 * 
	 * @return the passthru proxy password
	 */
	public String getProxyPassword() {
		return proxyPassword;
	}

	/**
	 * Sets the passthru proxy password
	 * 
	 * @param proxyPassword
	 *            the passthru proxy password
	 */
	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	/**
	 * Get the passthru proxy NTLM domain.
	 * 
	 * @return the passthru proxy NTLM domain
	 */
	public String getProxyNTLMDomain() {
		return proxyNTLMDomain;
	}

	/**
	 * Set the passthru proxy NTLM domain.
	 * 
	 * @param domain
	 *            the passthru proxy NTLM domain
	 */
	public void setProxyNTLMDomain(String domain) {
		this.proxyNTLMDomain = domain;
	}

	/**
	 * Sets the host for this hostconfig. The hostname and port are important components of the two that comprise an
	 * Host.
	 * 
	 * @param host
	 *            the host to which to connect.
	 * @param port
	 *            the port to which to connect
	 * @param protocol
	 *            the protocol to use
	 */
	public void setHost(String host, int port, String protocol) {
		setHost(host);
		setPort(port);
		setProtocol(protocol);
	}

	/**
	 * Sets the passthru proxy host & port for this hostconfig and creates the {@link Proxy} for it.
	 * 
	 * @param host
	 *            the passthru proxy host.
	 * @param port
	 *            the passthru proxy port
	 */
	public void setProxy(String host, int port) {
		setProxyHost(host);
		setProxyPort(port);
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}

	/**
	 * Returns the Proxy for the current backend.
	 * 
	 * @return The proxy, or {@link Proxy#NO_PROXY} for no configured proxy.
	 */
	public Proxy getProxy() {
		return proxy;
	}

	/**
	 * Is the server using the passthru proxy?.
	 * 
	 * @return true if the proxy host is set.
	 */
	public boolean usingProxy() {
		// This checks only the proxy host field and is separate from the private usingProxy(URL,
		// ...) used during initialisation.
		return proxyHost != null;
	}

	/**
	 * Return the host URI, forcing the port to always be included.
	 * 
	 * @return the uri
	 */
	public String toURI() {
		if (uri == null) {
			StringBuilder sb = new StringBuilder(50);
			sb.append(protocol).append("://").append(host).append(':').append(port);
			uri = sb.toString();
		}
		return uri;
	}

	/**
	 * Returns the URI for this host.
	 * 
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#toString()
	 * @see #toURI()
	 */
	@Override
	public String toString() {
		return toURI();
	}

	/*
	 * Test if the endpoint stores parameters indicating that a passthru proxy should be used.
	 */
	private boolean usingProxy(URL url, PassthruProxyParametersImpl passthruParams) {

		boolean isDebug = LOGGER.isLoggable(LOG_LEVEL);
		if (isDebug)
			LOGGER.entering(LOG_CLASS, "usingProxy(url, passthruParams)", new Object[] { url, passthruParams });

		boolean proxyAvailable = false;

		// check for non-proxy hosts
		String nonProxyHosts = passthruParams.getNonProxyHosts();
		// A match against the non-proxy host list bypasses the proxy before any proxy parameters
		// are examined.
		if (nonProxyHosts != null && isNonProxyHost(url.getHost(), nonProxyHosts)) {
			if (isDebug)
				LOGGER.exiting(LOG_CLASS, "usingProxy(url, passthruParams)", Boolean.FALSE);
			return false;
		}

		String host = passthruParams.getHost();
		String username = passthruParams.getUsername();
		String password = passthruParams.getPassword();

		// check for parameters
		if (host != null || username != null || password != null) {

			// check for missing passthru-proxy params
			if (host == null) {
				LOGGER.log(Level.INFO, "proxy_servlet_init_passthru_proxy_missingparameters_0"); //$NON-NLS-1$ 
			} else { // passthru-proxy with all required parameters
				proxyAvailable = true;
			}
		}

		if (isDebug)
			LOGGER.exiting(LOG_CLASS, "usingProxy(url, passthruParams)", proxyAvailable);
		return proxyAvailable;
	}

	/*
	 * Checks if the given host matches any of the given non-proxy hosts.
	 */
	private boolean isNonProxyHost(String host, String nonProxyHosts) {
		// The whole host must match the pattern, case-insensitively; the pattern is compiled again
		// on every call.
		Pattern regexp = Pattern.compile(escapeRegex(nonProxyHosts), Pattern.CASE_INSENSITIVE);
		Matcher matcher = regexp.matcher(host);
		return matcher.matches();
	}

	/*
	 * Converts the wildcard non-proxy hosts (* wildcard, | delimiter) to a regular expression
	 */
	private String escapeRegex(String nonProxyHosts) {
		// Order matters: "*" becomes ".*" first, then dots are escaped with "\\.", while "|" is
		// left as regex alternation. For example "*.corp|localhost" becomes ".*\.corp|localhost".
		String rc = nonProxyHosts.replaceAll("\\*", ".*");
		rc = rc.replaceAll("[+]", "[+]");
		rc = rc.replaceAll("\\.", "\\.");
		return rc;
	}

}
