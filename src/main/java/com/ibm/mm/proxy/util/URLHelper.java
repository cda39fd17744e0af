package com.ibm.mm.proxy.util;

public abstract class URLHelper {

	protected static final String COPYRIGHT = "Licensed Materials - Property of Sample Vendor, , (C) 5724-U69 Copyright Sample Vendor 2008, 2010 - " +
	"All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule " +
	"Contract with Sample Vendor.";
	
	public static String URLAsPath(String url)
	{
		return "/" + url.replaceAll(":\\/\\/", "/");
	}

}
