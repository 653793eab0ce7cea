package com.ibm.biginsights.compress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads the CMX native library (libcmx from java.library.path) once and tells whether that worked.
 */
public class NativeCodeLoader
{
	private static final Log LOG = LogFactory.getLog(NativeCodeLoader.class.getName());

	private static boolean nativeCodeLoaded = false;

	static
	{
		try
		{
			System.loadLibrary("cmx"); //$NON-NLS-1$
			nativeCodeLoaded = true;
		}
		catch (UnsatisfiedLinkError e)
		{
			LOG.warn("Unable to load the CMX native library: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	public static boolean isNativeCodeLoaded()
	{
		return nativeCodeLoaded;
	}
}
