package com.ibm.mm.proxy;

/**
 * <p>Provides copyright strings.</p>
 */
public final class Copyright {

	/** Year(s) the source code has been released. */
	public static final String YEARS = "2008";
	
	/** Short copyright message. */
	public static final String SHORT = "Licensed Materials - Property of IBM, , (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/** Long copyright message. */
	public static final String LONG = "Licensed Materials - Property of IBM, , (C) 5724-U69 Copyright IBM Corp. 2008, 2010 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	/** Display copyright */
	public static final String DISPLAY[] = { "Licensed Materials - Property of IBM",
		"5724-U69",
		"(C) Copyright IBM Corp. 2008, 2010 - All Rights Reserved.",
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."
	};
	
	/**
	 * Holds only constants, so no instances are created.
	 */
	private Copyright() {
		// private constructor for utility class.
	}

}
