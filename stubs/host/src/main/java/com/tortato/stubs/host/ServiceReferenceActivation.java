package com.tortato.stubs.host;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * STAND-IN for the part of Declarative Services that osgi-mock lacks: a component whose activate
 * reads its own ServiceReference (ComponentContext.getServiceReference, unsupported by the mock).
 * The component is registered with its properties, then activated with a ComponentContext that
 * answers that reference, the properties and the bundle context.
 */
public final class ServiceReferenceActivation {

    private ServiceReferenceActivation() {
    }

    public static <T> T registerActivated(BundleContext bundleContext, Class<T> type, T component,
            Map<String, Object> properties) throws ReflectiveOperationException {
        Hashtable<String, Object> dictionary = new Hashtable<String, Object>(properties);
        ServiceRegistration<T> registration = bundleContext.registerService(type, component, dictionary);
        ComponentContext componentContext = (ComponentContext) Proxy.newProxyInstance(
                ComponentContext.class.getClassLoader(), new Class<?>[] { ComponentContext.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getServiceReference":
                            return registration.getReference();
                        case "getProperties":
                            return dictionary;
                        case "getBundleContext":
                            return bundleContext;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        Method activate = component.getClass().getDeclaredMethod("activate", ComponentContext.class);
        activate.setAccessible(true);
        activate.invoke(component, componentContext);
        return component;
    }
}
