package com.tortato.stubs.host;

import com.day.cq.wcm.api.components.Component;
import com.day.cq.wcm.api.components.ComponentManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * STAND-IN for the server's adaptation of a component definition resource to
 * com.day.cq.wcm.api.components.Component, which the AEM mocks lack. It hands on to the mocks'
 * ComponentManager and adds only what their component lacks: getDialogPath (the component's own
 * "dialog" child, else its super component's), also on the super components it returns.
 * Register it as an AdapterFactory service with ADAPTABLES and ADAPTERS as properties.
 */
public class ComponentAdapterFactory implements AdapterFactory {

    public static final String[] ADAPTABLES = { Resource.class.getName() };
    public static final String[] ADAPTERS = { Component.class.getName() };

    @Override
    @SuppressWarnings("unchecked")
    public <AdapterType> AdapterType getAdapter(Object adaptable, Class<AdapterType> type) {
        if (!(adaptable instanceof Resource) || type != Component.class) {
            return null;
        }
        Resource resource = (Resource) adaptable;
        ComponentManager manager = resource.getResourceResolver().adaptTo(ComponentManager.class);
        Component component = manager == null ? null : manager.getComponent(resource.getPath());
        return (AdapterType) withDialogPath(component, resource.getResourceResolver());
    }

    private static Component withDialogPath(Component component, ResourceResolver resolver) {
        if (component == null) {
            return null;
        }
        return (Component) Proxy.newProxyInstance(Component.class.getClassLoader(), new Class<?>[] { Component.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDialogPath":
                            Resource dialog = resolver.getResource(component.getPath() + "/dialog");
                            if (dialog != null) {
                                return dialog.getPath();
                            }
                            Component superComponent = ((Component) proxy).getSuperComponent();
                            return superComponent == null ? null : superComponent.getDialogPath();
                        case "getSuperComponent":
                            return withDialogPath(component.getSuperComponent(), resolver);
                        default:
                            try {
                                return method.invoke(component, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                    }
                });
    }
}
