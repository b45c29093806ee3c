package com.tortato.garlevel.content;

/**
 * ContentConfigFactory uses getContentConfig as the key into its registered types and passes
 * getContentConfigPath to ContentConfig.configure.
 */
public interface ContentConfigurationService
{

    String CONTENT_CONFIG_PROP = "garlevel.content.config";
    String CONFIG_PATH_PROP = "garlevel.content.path";

    /**
     * Get the configured ContentConfig implementation type for this particular 
     * instance.  This method can be used to override settings from OSGi configuration
     * values from local code.
     */
    public String getContentConfig();

    /**
     * Get the configured path that the ContentConfig needs to read it's configuration.  This
     * method can be used to override settings from OSGi configuration values.
     *  
     * @return
     */
    public String getContentConfigPath();

}
