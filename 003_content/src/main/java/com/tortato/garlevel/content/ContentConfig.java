package com.tortato.garlevel.content;

import java.util.List;

import org.apache.sling.api.resource.Resource;

/**
 * This interface defines methods to match a list of content paths to include in the xliff to a particular 
 * component/template type.  This configuration could be in an XML configuration file, or could be loaded 
 * dynamically, determined via reflection, etc.
 * 
 *
 */
public interface ContentConfig
{
    
	/**
	 * Return the content path list for a particular resource/res
	 * 
	 * @param res a resource that we are trying to discover a content list for
	 * @return List<String> containing content paths that should be included in the xliff
	 */
    List<String> getContentList(Resource res);
    
    /**
     * Configure this implementation instance with the path the configuration file.  The path may be ignored, 
     * and a new, configured instance is returned.
     * 
     * @param path the OSGi path that this implementation instance should use to configure itself (if necessary)
     * @return the configured version of this ContentConfig type
     */
    ContentConfig configure(String path);
}
