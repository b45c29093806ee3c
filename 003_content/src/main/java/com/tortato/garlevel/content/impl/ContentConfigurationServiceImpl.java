/*
 * Exposes this component's own service registration properties as the content configuration type
 * and path. activate stores the service reference, and each getter reads one property from it. The
 * getters fall back to "dialog" and to an empty path when the property is absent or when no
 * reference is held, before activation or after deactivation.
 */
package com.tortato.garlevel.content.impl;

import com.tortato.garlevel.content.ContentConfigurationService;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

@Component(service = ContentConfigurationService.class,
        property = { ContentConfigurationService.CONTENT_CONFIG_PROP + "=dialog",
                ContentConfigurationService.CONFIG_PATH_PROP + "=" })
public class ContentConfigurationServiceImpl implements ContentConfigurationService {
    private ServiceReference mServiceReference;

    @Activate
    protected void activate(ComponentContext pComponentContext) {
        mServiceReference = pComponentContext.getServiceReference();
    }

    @Deactivate
    protected void deactivate() {
        mServiceReference = null;
    }

    private Object getProperty(String key) {
        if (mServiceReference != null) {
            return mServiceReference.getProperty(key);
        }

        return null;

    }

    // The cast is unchecked, so a property of another type than the default fails only as a
    // ClassCastException in the calling getter.
    private <T> T getProperty(String key, T defaultValue) {
        Object obj = getProperty(key);
        if (obj == null) {
            return defaultValue;
        }
        return (T) obj;
    }

    @Override
    public String getContentConfig() {
        return getProperty("garlevel.content.config",
                "dialog");
    }

    @Override
    public String getContentConfigPath() {
        return getProperty("garlevel.content.path", "");
    }
}
