package com.ibm.mm.proxy.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class contains a normalize method that takes a URI (or its string
 * representation) as input and returns a normalized string representation.
 * <p>
 * The normalize procedure consists of two phases:<br>
 * <ol>
 * <li>Syntax based normalization
 * <li>Binary reductions
 * </ol>
 * <p>
 * The heuristics here are very basic. Parameter orderings have no defined
 * grammar and no reordering of parameters is performed.
 */
public abstract class URINormalizer {

	/** Set of reductions to perform*/
	private static final Pattern collapse = Pattern.compile("([^/]+/\\.\\./|^\\.\\./|^/\\.\\./|/\\./|//|/\\.$|[^/]+/\\.\\.$)");
	
	/** Default map of schemes:ports */
	private static final Map<String, Integer> defaultPorts = new HashMap<String, Integer>();

	/** list of relative URI schemes */
	private static final List<String> relativeSchemes = new ArrayList<String>();

	static {
		defaultPorts.put("http", Integer.valueOf(80));
		defaultPorts.put("https", Integer.valueOf(443));
		defaultPorts.put("ftp", Integer.valueOf(21));
		defaultPorts.put("nntp", Integer.valueOf(119));
		defaultPorts.put("snntp", Integer.valueOf(536));
		defaultPorts.put("telnet", Integer.valueOf(23));
 
		relativeSchemes.add("http");
		relativeSchemes.add("https");
		relativeSchemes.add("ftp");
		relativeSchemes.add("nntp");
		relativeSchemes.add("snntp");
	}
	
	private static final String DEFAULT_ENCODING = "UTF-8";

	private static final String EMPTY_STRING = "";

	/**
	 * Normalizes the URI representation by URI syntax and binary reduction.
	 * <p>Note the heuristics are quite basic. 
	 *
	 * @param uri 	the <code>String</code> representing the URI that is to
	 * 				be normalized.
	 * @return a <code>String</code> representing the URI after normalization
	 * 			is performed...
	 * @throws  URISyntaxException if the given string violates RFC 2396 */
	public static String normalize(String uri) throws URISyntaxException
	{
		return normalize(new URI(uri));
	}
	
	/**
	 * Normalizes the URI representation by URI syntax and binary reduction.
	 * <p>Note the heuristics are quite basic. 
	 *
	 * @param uri 	the <code>URI</code> object representing the URI to
	 * 				be normalized.
	 * @return a <code>String</code> representing the URI after normalization
	 * 			is performed, or <code>null</code> if UTF-8 is not supported */
	public static String normalize(URI uri) throws URISyntaxException 
	{
		StringBuffer res = new StringBuffer();
		String scheme = null;
        try {
        	/* 
			  * Phase 1: Syntax-based Normalization (lowercase scheme, host)
			  * encode characters (and decode characters that are reserved)
			  */
			scheme = uri.getScheme();
			if (scheme != null)
			{
				scheme = scheme.toLowerCase();
				res.append(scheme).append(":");
			}
			
			// Get raw authority (string representation of user info,
			// host and port when user info present) OR just
			// printable authority (string representation of host and optional port)
			if (uri.getAuthority() != null) {
				res.append("//");

				// user-info
				if (uri.getRawUserInfo() != null) {
					// The password is all after the first colon, colons included.
					String [] userInfo = uri.getRawUserInfo().split(":", 2);
					if (userInfo.length > 0 && !EMPTY_STRING.equals(userInfo[0])) {
						res.append(URLEncoder.encode(URLDecoder.decode(userInfo[0], DEFAULT_ENCODING), DEFAULT_ENCODING));
						if (userInfo.length == 2)
							res.append(":").append(URLEncoder.encode(URLDecoder.decode(userInfo[1], DEFAULT_ENCODING), DEFAULT_ENCODING));
						res.append("@");
					}
				}

				String host = uri.getHost();
				// getHost is null for registry-based authorities; the raw authority up to its
				// first colon is used instead, and only when there is no user info.
				if (host == null) {
					if(uri.getRawUserInfo() == null) {
						// fall back to the raw authority without its port
						int p = uri.getRawAuthority().indexOf(":");
						if(p > -1) {
							host = uri.getRawAuthority().substring(0, p);
						} else {
							host = uri.getRawAuthority();
						}
					}
				}
				if (host != null) {
					// drop a trailing dot and lowercase the hostname
					if (host.endsWith(".")) {
						host = host.substring(0, host.length()-1);
					}
					res.append(host.toLowerCase());
				}
				// portnumber (drop default port numbers associated with scheme here)

				if (uri.getPort() > -1 && 
						(defaultPorts.containsKey(scheme) == false ||
						uri.getPort() != defaultPorts.get(scheme).intValue())) 
					res.append(":").append(uri.getPort());
			}

			// path
			if (uri.getRawPath() != null)
			{
				// Phase 2: Binary (character) reductions using a reduction set and string replacement
				/*
				 * X/../ (replace XXX/../ (where XXX is matched by the regular expr [^/]+)
				 * /../ (replace with /)
				 * /./ (replace with /)
				 * // (replace with /)
				 * /. (replace with /)
				 * /.. (replace with /)
			     */
				
				// set the rawPath to what was passed in or what is to be reduced
				String rawPath = uri.getRawPath();
				// Holds the path from the previous pass; the loop ends once a pass leaves the path
				// unchanged.
				String prevRawPath = null;
				do {
					prevRawPath = rawPath;
					// Removes one match per pass and repeats until the path stops changing, e.g.
					// "/a/b/../c" becomes "/a/c".
					rawPath = collapse.matcher(rawPath).replaceFirst("/");
				} while (rawPath.equals(prevRawPath) == false);

				if (rawPath.indexOf("/") > -1)
				{
					// break up the path according to segments
					// then reassemble
					String [] pathSegs = rawPath.split("/");
					for (int i=0; i < pathSegs.length; i++) {
						// Each segment is decoded then re-encoded, so "%7e" and "~" both come out
						// in one encoded form; a leading "/" yields an empty first segment and so
						// stays in place.
						res.append(normalizeSegment(pathSegs[i]));
						if (i < pathSegs.length-1) 
							res.append("/");
					}

					// split drops trailing empty strings, so a trailing slash has to be restored
					// here.
					if (rawPath.endsWith("/"))
						res.append("/");

				}
				else if (rawPath != null)
				{
					// append the raw path to the result buffer
					// if it exists.
					if (EMPTY_STRING.equals(rawPath))
						res.append("/");
					else
						res.append(rawPath);   
				}
			}

			// query
			if (uri.getRawQuery() != null)
			{			
				StringBuffer params = new StringBuffer();
				for (String param: uri.getRawQuery().split("&")) {
					if (param != null && EMPTY_STRING.equals(param) == false) {
						// A name with no "=" still gets "=" appended, so "a" becomes "a="; the value
						// is all after the first "=", further "=" included.
						String [] nvParam = param.split("=", 2);
						if (params.length() > 0)
							params.append("&");

						params.append(URLEncoder.encode(URLDecoder.decode(nvParam[0], DEFAULT_ENCODING), DEFAULT_ENCODING));
						params.append("=");

						if (nvParam.length == 2) 
							params.append(URLEncoder.encode(URLDecoder.decode(nvParam[1], DEFAULT_ENCODING), DEFAULT_ENCODING));
					}
				}
				// A query made only of empty pairs (e.g. "?&&") is dropped along with its "?".
				if (params.length() > 0)
					res.append("?").append(params.toString());
			}

			// fragment
			if (uri.getFragment() != null)
			{
				// The raw fragment is decoded then re-encoded, as the path segments are.
				res.append("#").append(normalizeSegment(uri.getRawFragment()));
			}

			// The buffer holds only "scheme:" (or is empty) when no authority, path, query or
			// fragment was written, as with an opaque URI like "mailto:x"; the raw scheme-specific
			// part is then copied unchanged.
			if (res.length() == (scheme != null ? scheme.length()+1 : 0)) {
				// nothing has been added and scheme specific
				// add the raw scheme specific part to the result buffer.
				if (uri.getRawSchemeSpecificPart() != null) 
					res.append(uri.getRawSchemeSpecificPart());
			}
			
		} catch (UnsupportedEncodingException t) {
			// UTF-8 is always supported by the JVM, so this path is not expected in practice.
			return null;
		}
		
		// Return the result buffers string contents as a string
		return res.toString();
	}

	/**
	 * Decodes and re-encodes a path segment or fragment. Unlike in a query, "+" there is no space:
	 * it is written "%2B", and a space "%20".
	 */
	private static String normalizeSegment(String raw) throws UnsupportedEncodingException {
		return URLEncoder.encode(URLDecoder.decode(raw.replace("+", "%2B"), DEFAULT_ENCODING), DEFAULT_ENCODING).replace("+", "%20");
	}
}
