/*
 * Bundle activator that keeps the bundle's context in a static field from start to stop, so code
 * without its own context can reach it through getBundleContext. The field is null before start
 * and after stop.
 */
package com.tortato.garlevel.content.osgi;

import com.squeakysand.osgi.framework.BasicBundleActivator;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGI Bundle Activator
 *
 */
public class Activator extends BasicBundleActivator {

    /** slf4j logger */
    private static final Logger LOG = LoggerFactory.getLogger(Activator.class);

    private static BundleContext sBundleContext;

    public Activator() {
        super(LOG);
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Read from the base class after super.start has run.
        sBundleContext = getContext();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
        sBundleContext = null;
    }

    @Deprecated
    public static BundleContext getBundleContext() {
        return sBundleContext;
    }
}
