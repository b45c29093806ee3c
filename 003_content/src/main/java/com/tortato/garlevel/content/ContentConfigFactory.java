package com.tortato.garlevel.content;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Content Configuration Factory:  Tracks registered content configurations.  User's
 * should ask this factory for the content configuration.  Then it will delegate to 
 * the configuration service to find out what type of configuration should be delivered.
 * 
 *
 */
@Component(service = ContentConfigFactory.class)
public class ContentConfigFactory
{
	private static final Logger LOG = LoggerFactory.getLogger(ContentConfigFactory.class);

	private Map<String, ContentConfig> configs = new HashMap<String, ContentConfig>();
	/**
	 * References bound before activate are parked here, because locateService needs the component
	 * context; activate replays and clears them.
	 */
	private Set<ServiceReference> delayedConfigs = new HashSet<ServiceReference>();
	private ComponentContext context;

	/**
	 * OSGi reference to the content configuration service
	 */
	ContentConfigurationService contentConfigService;

	@Activate
	protected void activate(ComponentContext context)
	{

		this.context = context;

		LOG.info("ContentConfigFactory is activated");

		// Bind calls can arrive before activation. Now that the context is set, replay them
		// through the normal bind path, then empty the set so none is registered twice.
		for (ServiceReference serviceReference : delayedConfigs)
		{
			bindContentConfig(serviceReference);
		}

		delayedConfigs.clear();

	}

	@Deactivate
	protected void deactivate(ComponentContext context)
	{
		this.context = null;
		LOG.info("ContentConfigFactory is deactivated");
	}

	@Reference(name = "contentConfig", service = ContentConfig.class, cardinality = ReferenceCardinality.MULTIPLE,
			policy = ReferencePolicy.DYNAMIC, unbind = "unbindContentConfig")
	protected void bindContentConfig(ServiceReference ref)
	{
		// Without a context the service cannot be located, so the reference is deferred until
		// activate.
		if (context != null)
		{
			String type = (String) ref.getProperty("garlevel.content.type");
			ContentConfig contentConfig = (ContentConfig) context.locateService("contentConfig", ref);
			if (type != null && contentConfig != null)
			{
				ContentConfig registeredConfig = configs.get(type);
				// The first registration of a type wins; a later service with the same type is
				// only logged and never replaces it.
				if (registeredConfig == null)
				{
					LOG.info("bindContentConfig: Registering type {} ({})", type, contentConfig);
					configs.put(type, contentConfig);
				}
				else
				{
					LOG.warn("bindContentConfig: Type {} already registered by importer {}", type, registeredConfig);
				}
			}
		}
		else
		{
			delayedConfigs.add(ref);
		}
	}

	protected void unbindContentConfig(ServiceReference ref)
	{
		String type = (String) ref.getProperty("garlevel.content.type");
		if (type != null)
		{
			LOG.info("unbindContentConfig: Unregistering type {}", type);
			// Removal is keyed by type, for the service registered under it; a rejected second
			// service of the type leaves the first in place.
			if (context == null || configs.get(type) == context.locateService("contentConfig", ref))
			{
				configs.remove(type);
			}
		}
		// Covers a reference that unbinds before activation ever replayed it.
		delayedConfigs.remove(ref);
	}

	/**
	 * Get an instance of the configured content command that should be used with this 
	 * particular version of cq.
	 * 
	 * @return
	 */
	public ContentConfig getContentConfig()
	{
	    // Requires contentConfigService to be bound; its value is the key into the registered
	    // types.
	    String defaultType = contentConfigService.getContentConfig();
	    return getContentConfig(defaultType);
	}

    public ContentConfig getContentConfig(String type)
    {

        // An unregistered type yields null, not a default.
        ContentConfig config = configs.get(type);
        if (config == null)
        {
            return null;
        }

        Class<? extends ContentConfig> configClass = config.getClass();
        try
        {
            // configure runs on every lookup. If it throws SecurityException or
            // IllegalArgumentException, the registered instance is returned unconfigured.
            String path = contentConfigService.getContentConfigPath();
            ContentConfig newConfig = config.configure(path);
            LOG.info("Loaded and configured instance of {}", configClass.getName());
            return newConfig;
        }
        catch (SecurityException e)
        {
            LOG.error("Got SecurityException trying find constructor for {}", configClass.getName());
        }
        catch (IllegalArgumentException e)
        {
            LOG.error("Got Exception trying to get new instance of {}", configClass.getName());
        }

        // If we couldn't get a new config for some reason, just return the existing one
        return config;
    }

	@Reference(name = "contentConfigService", unbind = "unbindContentConfigService")
	protected void bindContentConfigService(ContentConfigurationService contentConfigService)
	{
		this.contentConfigService = contentConfigService;
	}

	protected void unbindContentConfigService(ContentConfigurationService service)
	{
		// Clears only when the outgoing service is the current one, so a late unbind of an older
		// service leaves a newer binding in place.
		if (this.contentConfigService == service)
		{
			this.contentConfigService = null;
		}
	}

}
