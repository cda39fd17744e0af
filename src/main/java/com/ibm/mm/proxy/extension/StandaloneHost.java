package com.ibm.mm.proxy.extension;

import com.ibm.mashups.proxy.AjaxProxyService;
import com.ibm.mashups.proxy.AjaxProxyServiceHome;
import com.ibm.mm.proxy.extension.util.Helper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * The host's part outside of Eclipse: creates the standalone extension registry, contributes this
 * plug-in's plugin.xml to it and makes it the default registry, which Helper then finds.
 * <p>
 * Its main fetches a URL through the proxy: <tt>StandaloneHost mappingPath url [method]</tt>.
 */
public final class StandaloneHost {

	/** The contributor name of this plug-in; the ids of its extension points start with it. */
	public static final String CONTRIBUTOR = "com.ibm.mm.proxy.common"; //$NON-NLS-1$

	/** The registry's master token; contributions are added and removed with it. */
	public static final Object MASTER_TOKEN = new Object();

	/**
	 * Written and read only under the class lock of startRegistry; main reads it after calling it.
	 */
	private static IExtensionRegistry registry;

	private StandaloneHost() {
	}

	/**
	 * Starts the registry once per JVM.
	 *
	 * @return the default extension registry, holding this plug-in
	 */
	public static synchronized IExtensionRegistry startRegistry() {
		if (registry == null) {
			// The registry is created with MASTER_TOKEN so that addContribution and stop below are
			// accepted.
			final IExtensionRegistry reg = RegistryFactory.createRegistry(null, MASTER_TOKEN, null);
			InputStream pluginXml = StandaloneHost.class.getClassLoader().getResourceAsStream("plugin.xml"); //$NON-NLS-1$
			// persist is false, so the contribution is not kept beyond this registry.
			reg.addContribution(pluginXml, ContributorFactorySimple.createContributor(CONTRIBUTOR), false,
					"plugin.xml", null, MASTER_TOKEN); //$NON-NLS-1$
			try {
				// This throws CoreException if a default provider is already set. registry stays
				// null then, so a later call builds a new registry.
				RegistryFactory.setDefaultRegistryProvider(() -> reg);
			} catch (CoreException e) {
				throw new IllegalStateException(e);
			}
			registry = reg;
		}
		return registry;
	}

	public static void main(String[] args) throws Exception {
		// Exits with status 2 before any registry is started.
		if (args.length < 2) {
			System.err.println("Usage: StandaloneHost mappingPath url [method]"); //$NON-NLS-1$
			System.exit(2);
		}
		startRegistry();
		AjaxProxyServiceHome home = Helper.getDefaultAjaxProxyServiceHome();
		System.out.println("Mapping paths: " + home.getMappingPaths()); //$NON-NLS-1$

		AjaxProxyService service = home.getAjaxProxyService(args[0]);
		HttpURLConnection conn = service.createConnection(new URL(args[1]));
		if (args.length > 2) {
			// The method must be set before getResponseCode, which connects.
			conn.setRequestMethod(args[2]);
		}
		int status = conn.getResponseCode();
		System.out.println("HTTP " + status + " " + conn.getResponseMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			// The null key holds the status line, which is already printed above.
			if (header.getKey() != null) {
				for (String value : header.getValue()) {
					System.out.println(header.getKey() + ": " + value); //$NON-NLS-1$
				}
			}
		}
		System.out.println();
		// Status 400 and up is read from the error stream, because getInputStream throws for it;
		// that stream may be null.
		InputStream body = status < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
		if (body != null) {
			body.transferTo(System.out);
			body.close();
		}
		System.out.println();
		conn.disconnect();
		// Stopping needs the same master token the registry was created with.
		registry.stop(MASTER_TOKEN);
	}
}
