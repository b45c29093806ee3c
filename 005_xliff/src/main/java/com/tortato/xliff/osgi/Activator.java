/*
 * Keeps the bundle's context in a static field from start until stop, so static code can reach it
 * through getBundleContext.
 */
package com.tortato.xliff.osgi;

import com.squeakysand.osgi.framework.BasicBundleActivator;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator extends  BasicBundleActivator {
    private static final Logger LOG = LoggerFactory.getLogger(Activator.class);

    private static org.osgi.framework.BundleContext sBundleContext;

    public Activator() {
        super(LOG);
    }

    @Override
    public void start(org.osgi.framework.BundleContext context) throws Exception {
        super.start(context);
        // Cleared again in stop, so the getter returns null whenever the bundle is not started.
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
