package com.tortato.stubs.host;

import io.wcm.testing.mock.aem.context.AemContextImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.BundleActivator;

/**
 * STAND-IN for the server's bundle start and Declarative Services runtime, played on the mocked
 * author instance: for each bundle on the class path whose symbolic name starts with the given
 * prefix, the components its Service-Component header lists are created and registered from their
 * metadata by osgi-mock, with the configuration given for their name, each once the services it
 * needs are there; then its Bundle-Activator is started with the instance's bundle context. A
 * component whose activation reads its own ServiceReference, which osgi-mock lacks, is activated
 * through {@link ServiceReferenceActivation}.
 */
public class HostBundles {

    private static final Pattern IMPLEMENTATION = Pattern.compile("<implementation class=\"([^\"]+)\"");
    private static final Pattern PROVIDE = Pattern.compile("<provide interface=\"([^\"]+)\"");

    private final AemContextImpl context;
    private final List<BundleActivator> activators = new ArrayList<BundleActivator>();
    private final Map<String, Object> components = new HashMap<String, Object>();

    public HostBundles(AemContextImpl context) {
        this.context = context;
    }

    /**
     * @param configurations component properties by component class name
     */
    public HostBundles start(String symbolicNamePrefix, Map<String, Map<String, Object>> configurations)
            throws Exception {
        List<String[]> pending = new LinkedList<String[]>();
        List<String> activatorClasses = new ArrayList<String>();
        Enumeration<URL> manifests = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            Manifest manifest;
            try (InputStream in = manifests.nextElement().openStream()) {
                manifest = new Manifest(in);
            }
            String name = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
            if (name == null || !name.startsWith(symbolicNamePrefix)) {
                continue;
            }
            String header = manifest.getMainAttributes().getValue("Service-Component");
            for (String descriptor : header == null ? new String[0] : header.split(",")) {
                pending.add(describe(descriptor.trim()));
            }
            if (manifest.getMainAttributes().getValue("Bundle-Activator") != null) {
                activatorClasses.add(manifest.getMainAttributes().getValue("Bundle-Activator"));
            }
        }
        while (!pending.isEmpty()) {
            int before = pending.size();
            RuntimeException lastFailure = null;
            for (Iterator<String[]> i = pending.iterator(); i.hasNext();) {
                String[] component = i.next();
                try {
                    register(component, configurations.getOrDefault(component[0], new HashMap<String, Object>()));
                    i.remove();
                } catch (RuntimeException e) {
                    lastFailure = e;
                }
            }
            if (pending.size() == before) {
                throw lastFailure;
            }
        }
        for (String activatorClass : activatorClasses) {
            BundleActivator activator = (BundleActivator) Class.forName(activatorClass).getDeclaredConstructor().newInstance();
            activator.start(context.bundleContext());
            activators.add(activator);
        }
        return this;
    }

    /**
     * The implementation class and first service interface named in a component descriptor.
     */
    private String[] describe(String descriptor) throws IOException {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(descriptor)) {
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher implementation = IMPLEMENTATION.matcher(xml);
            Matcher provide = PROVIDE.matcher(xml);
            implementation.find();
            return new String[] { implementation.group(1), provide.find() ? provide.group(1) : null };
        }
    }

    private void register(String[] component, Map<String, Object> configuration) {
        try {
            Object instance = Class.forName(component[0]).getDeclaredConstructor().newInstance();
            try {
                components.put(component[0], context.registerInjectActivateService(instance, configuration));
            } catch (RuntimeException e) {
                if (!causedByMissingServiceReference(e)) {
                    throw e;
                }
                @SuppressWarnings("unchecked")
                Class<Object> service = (Class<Object>) Class.forName(component[1]);
                components.put(component[0], ServiceReferenceActivation.registerActivated(context.bundleContext(),
                        service, Class.forName(component[0]).getDeclaredConstructor().newInstance(), configuration));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create component " + component[0], e);
        }
    }

    private static boolean causedByMissingServiceReference(Throwable e) {
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof UnsupportedOperationException) {
                return true;
            }
        }
        return false;
    }

    /**
     * The registered component of the class.
     */
    public <T> T component(Class<T> type) {
        return type.cast(components.get(type.getName()));
    }

    public void stop() throws Exception {
        for (BundleActivator activator : activators) {
            activator.stop(context.bundleContext());
        }
        activators.clear();
    }
}
