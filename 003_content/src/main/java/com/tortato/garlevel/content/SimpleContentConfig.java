package com.tortato.garlevel.content;

import com.day.cq.wcm.api.components.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Content configuration backed by a map of resource types to content paths
 * 
 *
 */
public abstract class SimpleContentConfig implements ContentConfig
{
	private static final Logger LOG = LoggerFactory.getLogger(SimpleContentConfig.class);

	/**
	 * Union of a type's own paths and all its supertypes' paths. Entries are never evicted, so
	 * setContentList or setContentMap calls after a type's first lookup do not reach that type.
	 */
	private Map<String, List<String>> contentMap;
	private Map<String, Set<String>> cachedSuperTypeMap;

	public SimpleContentConfig()
	{
		setContentMap(new HashMap<String, List<String>>());
		cachedSuperTypeMap = new HashMap<String, Set<String>>();
	}

	public Map<String, List<String>> getContentMap()
	{
		return contentMap;
	}

	public void setContentMap(Map<String, List<String>> contentMap)
	{
		this.contentMap = contentMap;
	}

	public List<String> getContentList(String resourceType)
	{
		return contentMap.get(resourceType);
	}

	public List<String> getContentList(Resource res)
	{

		String resourceType = res.getResourceType();
		debug("getContentList: res=" + res.getPath() + ", resType=" + resourceType);

		// Check the cached table
		Set<String> contentSet = cachedSuperTypeMap.get(resourceType);
		// Walks the whole super-component chain; the set collapses paths declared on several
		// levels.
		if (contentSet == null)
		{
			debug("getContentList: no cached supertypemap found, building one");
			contentSet = new HashSet<String>();
			List<String> resContentList = getContentList(resourceType);
			if (resContentList != null)
			{
				contentSet.addAll(resContentList);
			}

			Resource resTypeResource = res.getResourceResolver().getResource(resourceType);
			if (resTypeResource != null)
			{
				Component component = resTypeResource.adaptTo(Component.class);
				if (component != null)
				{

					Component superComponent = component.getSuperComponent();
					while (superComponent != null)
					{
						resContentList = getContentList(superComponent.getResourceType());
						if (resContentList != null)
						{
							contentSet.addAll(resContentList);
						}
						superComponent = superComponent.getSuperComponent();
					}
				}
			}
			// Cached even when empty, so an unknown type is not resolved again.
			cachedSuperTypeMap.put(resourceType, contentSet);
		}
		else
		{
			debug("getContentList: found cached SuperTypeMap");
		}

		// A contentList is ready, see if any of the paths need resolution or
		// expansion
		List<String> contentList = new ArrayList<String>(contentSet.size());
		for (String s : contentSet)
		{
			if (s == null || "".equals(s))
			{
				continue;
			}

			if (s.contains("*.*"))
			{
				String[] pathParts = s.split("\\*\\.\\*\\/");
				List<String> finalPaths = new ArrayList<String>();

				debug("getContentList: contentPath='" + s + "', pathParts=" + toString(pathParts)
						+ ", calling wildcardHelper");

				wildcardHelper(res, finalPaths, pathParts, 0, "");

				for (String s2 : finalPaths)
				{
					contentList.add(s2);
				}

				continue;
			}

			contentList.add(s);

		}

		return contentList;
	}

	/**
	 * Method supports searching recursively for properties within *.* in the
	 * content map This method support building a list of completed paths for
	 * all matching properties.
	 * 
	 * @param res
	 *            - the current resource that we are looking for children of
	 * @param completedPaths
	 *            - the list so far of the current paths that have been found
	 * @param parts
	 *            - each of the parts that we are filling in the blank of
	 * @param partIdx
	 *            - the current index into the parts array (used for recursion)
	 * @param pathSoFar
	 *            - the the path so far that was successful for finding
	 *            traversing the children in the tree.
	 */
	private void wildcardHelper(Resource res, List<String> completedPaths, String[] parts, int partIdx,
			String pathSoFar)
	{

		// Each non-last part names a path to descend into, and every child there fills the
		// wildcard. The last part is appended without checking that it exists.
		if (res == null)
		{
			debug("wildcardHelper: res was null");
			return;
		}

		debug("wildcardHelper: res=" + res.getPath() + ", part='" + parts[partIdx] + "', psf='" + pathSoFar + "'");

		// Get the pattern for this next "part" nextPathStr
		String nextPathStr = parts[partIdx];

		// This next paragraph tries to handle properties that have a trailing
		// "/", such as sling:resource/./././a/b/c.ext
		// Typically, a trailing "/" will be the last character, but in the case
		// of "./", it is not.
		if (nextPathStr.endsWith("/"))
		{
			// Just handle removal of last path character right now, not sure of
			// any other scenarios
			nextPathStr = nextPathStr.substring(0, nextPathStr.length() - 1);
		}

		// If this is the last nextPathStr part of the path with which we should
		// terminate our traversal,
		// and we are here, it means we found validate children, and we only
		// handle this part by entering the part.
		if (partIdx == parts.length - 1)
		{
			completedPaths.add(pathSoFar + "/" + nextPathStr);
			return;
		}

		ResourceResolver rr = res.getResourceResolver();
		Resource nextRes = res;
		String pathToAdd = "";

		// First we attempt to get the next resource, if the nextPathStr is not
		// equal to ""
		if (!nextPathStr.equals(""))
		{
			// "." stays on the current resource but still records "." in the path.
			if (nextPathStr.equals("."))
			{
				pathToAdd += ".";
			}
			else
			{
				nextRes = rr.getResource(res, nextPathStr);
				// A missing child silently prunes this branch.
				if (nextRes == null)
				{
					return;
				}
				pathToAdd += nextPathStr;
			}
		}

		debug("wildcardHelper: pathToAdd=" + pathToAdd + ", pathSoFar=" + pathSoFar + ", nextPathStr=" + nextPathStr
				+ ", recursing now");

		Iterator<Resource> iter = nextRes.listChildren();
		while (iter.hasNext())
		{
			Resource nextResource = iter.next();
			String recursePath = pathSoFar;
			// A "/" is inserted only when pathSoFar and pathToAdd are both non-empty and pathSoFar
			// does not already end in one.
			if (!pathSoFar.equals(""))
			{
				if (!pathSoFar.endsWith("/"))
				{
					if (!pathToAdd.equals(""))
					{
						recursePath += "/";
					}
				}
			}

			// A path that starts with the wildcard stays relative, e.g. "child/text", not "/child/text"
			recursePath += pathToAdd + (recursePath.equals("") && pathToAdd.equals("") ? "" : "/") + nextResource.getName();

			debug("wildcardHelper: nextRes=" + nextResource.getName() + ", recursePath=" + recursePath
					+ ", pathToAdd=" + pathToAdd);

			wildcardHelper(nextResource, completedPaths, parts, partIdx + 1, recursePath);
		}

	}

	private String toString(String[] arr)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < arr.length; i++)
		{
			if (i != 0)
			{
				sb.append(",");
			}
			sb.append(arr[i]);
		}
		sb.append("]");
		return sb.toString();
	}

	public void setContentList(String resourceType, List<String> contentPaths)
	{
		contentMap.put(resourceType, contentPaths);
	}

	/**
	 * Subclasses decide how the content map is loaded from the path.
	 */
	public abstract ContentConfig configure(String path);

	private void debug(String s)
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug(s);
		}
	}
}
