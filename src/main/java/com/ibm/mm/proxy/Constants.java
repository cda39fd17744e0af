package com.ibm.mm.proxy;

/**
 * <p>Holds constant values for String literals commonly used throughout the code.</p>
 * 
 *
 */
public interface Constants {
	   
	/* =============================================
	 * # # # # # # LOGGER CONSTANTS # # # # # # # #
	 * ============================================= */
	
	/** The name of the resource bundle used by the logging API. */
	public static final String LOGGING_RESOURCE_BUNDLE = "com.ibm.mm.proxy.resources.Messages";
	
	/* ================================================
	 * # # # # # # HTTP HEADER CONSTANTS # # # # # # #
	 * ================================================ */
	
	/** HTTP header literal for the Content-Type */	
	public static final String HDR_CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$
	/** HTTP header literal for the Content-Encoding */
	public static final String HDR_CONTENT_ENCODING = "Content-Encoding"; //$NON-NLS-1$
	/** HTTP header literal for the Set-Cookie */
	public static final String HDR_SET_COOKIE = "Set-Cookie"; //$NON-NLS-1$
	/** HTTP header literal for the Cookie */
	public static final String HDR_COOKIE = "Cookie"; //$NON-NLS-1$
	/** HTTP header literal for the Location */
	public static final String HDR_LOCATION = "Location"; //$NON-NLS-1$
	/** HTTP header literal for the Transfer-Encoding */
	public static final String HDR_TRANSFER_ENCODING = "Transfer-Encoding"; //$NON-NLS-1$
	/** HTTP header literal for the Connection */
	public static final String HDR_CONNECTION = "Connection"; //$NON-NLS-1$
	/** HTTP header literal for the Keep-Alive */
	public static final String HDR_KEEP_ALIVE = "Keep-Alive"; //$NON-NLS-1$
	/** HTTP header literal for the WWW-Authenticate */
	public static final String HDR_WWW_AUTHENTICATE = "WWW-Authenticate"; //$NON-NLS-1$
    /** HTTP header literal for the Accept-Charset */
    public static final String HDR_ACCEPT_CHARSET = "Accept-Charset"; //$NON-NLS-1$
	
	/* ========================================
	 * # # # # # # MISC  CONSTANTS # # # # # # 
	 * ======================================== */
	
	/** MIME Type String for text/html */
	public static final String MIME_TYPE_TEXT_HTML = "text/html"; //$NON-NLS-1$
	/** MIME Header String for text/html;charset=utf-8 */
	public static final String CONTENT_TYPE_TEXT_HTML_UTF8 = "text/html;charset=utf-8"; //$NON-NLS-1$
	/** The default encoding value is "UTF-8" */
	public static final String DEFAULT_ENCODING="UTF-8"; //$NON-NLS-1$

	/* =================================
	 * # # # # # SERVER SETTINGS # # # # 
	 * ================================= */
	
	/** Flag to indicate whether JNDI lookups should be used */
	public static final String SRV_USE_JNDI = "useJNDI"; //$NON-NLS-1$
	
	/** Use the context path for cookies. */
	public static final String SRV_USE_CTX_PATH_FOR_COOKIES = "useCtxPathForCookies"; //$NON-NLS-1$
}
