/*
 * Finds the translatable property paths of a resource by reading the dialog of its component, and
 * is offered as the ContentConfig of type "dialog". getContentList resolves the resource type to a
 * component and walks its dialog tree recursively. Each dialog node records a content-relative
 * path, and nodes whose xtype holds text are marked true; the paths marked true are returned.
 * Multiset and mtmulticompositefield nodes repeat their children once for each numbered child
 * found in the content, and cqinclude nodes continue into the referenced dialog. Null means no
 * component, dialog path or dialog node was found.
 */
package com.tortato.garlevel.content;

import com.day.cq.wcm.api.components.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ContentConfigFactory reads the garlevel.content.type property and registers this service under
 * "dialog".
 */
@org.osgi.service.component.annotations.Component(service = ContentConfig.class, property = "garlevel.content.type=dialog")
public class DialogContentConfig implements ContentConfig
{
	private static Logger	LOG	= LoggerFactory.getLogger(DialogContentConfig.class);

	public List<String> getContentList(Resource res)
	{
		List<String> contentList = makeContentList(res);

		// Put a warning in the log for all non-nt content (sling folders do not have dialogs)
		// Here we are checking to see if some non-translatable content might get included accidentally
        if (contentList == null)
        {
            // The warning is skipped for types starting with "nt:" and for the few listed types; a
            // null type is warned about in the second branch.
            String resType = res.getResourceType();
            if (resType != null && !resType.startsWith("nt:")
                    && !resType.equals("foundation/components/parsys")
                    && !resType.equals("geometrixx/components/productlist/sku")
                    && ! resType.equals("cq:CalendarEvent")
                    )
            {
                LOG.warn("Content list was null for resource {} with type {}", res.getPath(), res.getResourceType());
            }
            else if (resType == null)
            {
                LOG.warn("Content list was null for resource {} with type {}", res.getPath(), res
                        .getResourceType());
            }
        }

		return contentList;
	}

	private List<String> makeContentList(Resource res)
	{
		String resourceType = res.getResourceType();
		ResourceResolver resolver = res.getResourceResolver();
		// The resource type itself is used as a path to find the component definition.
		Resource compRes = resolver.getResource(resourceType);
		Component comp = null;

		if (compRes == null)
			return null;
		
		comp = compRes.adaptTo(Component.class);
		if (comp == null)
		    return null; 
			
		Resource dialogRoot = null;

		if (comp.getDialogPath() != null)
		{
			dialogRoot = resolver.getResource(comp.getDialogPath());
		}
		else
		{
		    return null;
		}

		if (dialogRoot == null)
		    return null;
		
		// Keys are paths, so when one path is visited twice the later visit decides whether it is
		// included.
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		compileMap(map, dialogRoot, res, "");

		List<String> contentPaths = new ArrayList<String>();
		// HashMap iteration order applies, so the order of the returned paths is unspecified.
		for(Map.Entry<String, Boolean> entry : map.entrySet()) {
    		if (entry.getValue().booleanValue())
    		{
    			contentPaths.add(entry.getKey());
    		}
		}
		
		return contentPaths;
	}

	/**
	 * prefix carries the content-relative path built so far, e.g. "item1/" inside a multiset.
	 */
	private void compileMap(Map<String, Boolean> map, Resource dialogRes, Resource contentRes, String prefix)
	{
		ValueMap tempProps = dialogRes.adaptTo(ValueMap.class);
		
		// Every dialog node adds an entry, including unnamed ones; those are marked false because
		// isTranslatable requires a name.
		map.put(prefix + normalizePropPath(tempProps.get("name", "")), new Boolean(isTranslatable(tempProps)));
		if (tempProps.get("xtype", "").equals("multiset"))
		{
		    // With an empty prefix and fileReferencePrefix "./item$", relPath is "item". The loop
		    // probes item1, item2 and so on, stops at the first missing child, and walks the
		    // dialog children once per found child with prefix "item1/", "item2/" and so on.
		    String relPath = prefix + normalizePropPath(tempProps.get("fileReferencePrefix", "")).replaceAll("\\$", "");

		    for(int i = 1; contentRes.getChild(relPath + i) != null; i++) {
    		    Iterator<Resource> children = dialogRes.listChildren();
    		    while (children.hasNext())
    		    {
    		        compileMap(map, children.next(), contentRes, relPath + i + "/");
    		    }
		    }
		}
        else if (tempProps.get("xtype", "").equals("mtmulticompositefield"))
        {
            // A name of "./links" gives prefixes "links/item_1/", "links/item_2/" and so on, for
            // as long as those content children exist.
            String relPath = prefix + normalizePropPath(tempProps.get("name", "")) + "/item_";

            for(int i = 1; contentRes.getChild(relPath + i) != null; i++) {
                Iterator<Resource> children = dialogRes.listChildren();
                while (children.hasNext())
                {
                    compileMap(map, children.next(), contentRes, relPath + i + "/");
                }
            }

        }
        else if (tempProps.get("xtype", "").equals("cqinclude"))
        {
            String incPath = tempProps.get("path", "");
            // Only includes ending in ".infinity.json" are followed, and the suffix is cut to get
            // the resource path, e.g. "/apps/x/dialog.infinity.json" becomes "/apps/x/dialog";
            // other includes add nothing.
            if (incPath.endsWith(".infinity.json"))
            {
                incPath = incPath.substring(0, incPath.indexOf(".infinity.json"));

                Resource include = dialogRes.getResourceResolver().getResource(incPath);
                // An include whose target is missing adds nothing
                if (include != null)
                {
                    // The included dialog keeps the current prefix, as if its fields were declared
                    // in place.
                    compileMap(map, include, contentRes, prefix);
                }
            }

        }
		else
		{
		    // Other nodes, such as containers and tabs, pass the same prefix to their children, so
		    // they add no path segment.
		    Iterator<Resource> children = dialogRes.listChildren();
    		while (children.hasNext())
    		{
    		    compileMap(map, children.next(), contentRes, prefix);
    		}
		}
	}

	/**
	 * Removes one leading "./", e.g. "./title" becomes "title"; other paths are returned
	 * unchanged.
	 */
	private String normalizePropPath(String path)
	{
	    if (path.startsWith("./")) 
	        return path.substring(2);
	    
	    return path;
	}

	/**
	 * A node counts only if it has a non-empty name and is a text, textarea, richtext or
	 * tableedit2 field, or is a multifield whose fieldConfig xtype is one of these or empty; any
	 * exception yields false.
	 */
	private boolean isTranslatable(ValueMap tempProps)
	{
		try {
			String xtype = tempProps.get("xtype", "");
			String name = tempProps.get("name", "");
			String childXtype = tempProps.get("fieldConfig/xtype", "");
			
			if (name.length() < 1)
			     return false;

			if (xtype.equals("multifield") && 
				(childXtype.equals("textfield") || 
				 childXtype.equals("textarea") ||
				 childXtype.equals("richtext") ||
				 childXtype.equals("tableedit2") ||
				 childXtype.equals(""))
				)
			{
				return true;
			} 
			
			return xtype.equals("textfield") || 
					xtype.equals("textarea") ||
					xtype.equals("richtext") ||
					xtype.equals("tableedit2");
		} catch (Exception e) { 
			return false;
		}
	}
	
	/**
	 * No state is held, so the same instance serves as the configured one.
	 */
	@Override
	public ContentConfig configure(String path)
	{
		// Nothing to configure
		return this;
	}
	
}
