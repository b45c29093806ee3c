/*
 * Publishes the running bundle's context through a static getter, so code outside the OSGi
 * lifecycle, such as GarlevelUtil, can look up services. The field is set when the bundle starts
 * and reset to null when it stops.
 */
package com.tortato.garlevel.services.osgi;

import com.squeakysand.osgi.framework.BasicBundleActivator;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activator for Garlevel Implementation Feature
 *
 */
public class Activator extends BasicBundleActivator {

	/**
	 * Default Logger
	 */
	private static final Logger LOG = LoggerFactory.getLogger(Activator.class);
	/*
	 * Bundle context of the running bundle, null while stopped
	 */
	private static BundleContext sBundleContext;

	public Activator() {
		super(LOG);
	}

	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start returns, so if the superclass start throws, the field keeps
		// its earlier value.
		sBundleContext = getContext();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		// Cleared after super.stop, so GarlevelUtil.getService then finds no context, drops its
		// cached manager and returns null.
		sBundleContext = null;
	}

	@Deprecated
	public static BundleContext getBundleContext() {
		return sBundleContext;
	}
}
