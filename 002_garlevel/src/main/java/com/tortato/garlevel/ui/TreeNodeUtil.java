/*
 * Builds tree-node descriptors for resources. getTreeNodeInfo maps one resource to a path, a name
 * and display text, using the page name and title when the resource adapts to a Page.
 * getAllSourceNodes does the same for each source path stored in the project's workflow metadata.
 */
package com.tortato.garlevel.ui;

import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.day.cq.wcm.api.Page;
import com.tortato.garlevel.util.GarlevelUtil;
import com.tortato.garlevel.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeNodeUtil {

	private final static Logger LOG =
			LoggerFactory.getLogger(TreeNodeUtil.class);

	/**
	 * Returns null for a null resource or for /apps itself, and marks every other node as
	 * non-leaf.
	 */
	public static TreeNodeInfo getTreeNodeInfo(Resource resource) {
		if(resource == null) {
			return null;
		}
		if(resource.getPath().equals("/apps")) {
			return null;
		}
		Page page = resource.adaptTo(Page.class);
		TreeNodeInfo info = new TreeNodeInfo();
		info.setPath(resource.getPath());
		if(page == null) {
			// Not a page: use the last path segment as name and text
			String name = resource.getPath();
			// Strips one trailing slash so the last-segment cut below does not give an empty name;
			// for example, /a/b/ becomes /a/b, lastIndexOf("/") is 2, and the name is b.
			if(name.endsWith("/")) {
				name = name.substring(0, name.length() - 1);
			}
			name = name.substring(name.lastIndexOf("/") + 1, name.length());
			info.setName(name);
			info.setText(name);
		}
		else {
			info.setName(page.getName());
			info.setText(page.getTitle());
		}
		info.setLeaf(false);
		return info;
	}

	/**
	 * Nodes keep the order of the stored paths, and a path that no longer resolves adds a null
	 * entry. When the metadata lacks the property, the default empty array gives an empty list.
	 */
	public static List<TreeNodeInfo> getAllSourceNodes(Resource projectRes) {
		List<TreeNodeInfo> nodes = new ArrayList<TreeNodeInfo>();
		MetaDataMap mdm = GarlevelUtil.getMetaDataForProject(projectRes);
		String[] sourcePaths = mdm.get(GarlevelUtil.getWorkflowPropertyPrefix() + Constants.SOURCE_PATHS, new String[0]);
		ResourceResolver rr = projectRes.getResourceResolver();
		for(String path : sourcePaths) {
			Resource sourceRes = rr.getResource(path);
			nodes.add(TreeNodeUtil.getTreeNodeInfo(sourceRes));
		}
		return nodes;
	}

	public static void main(String[] args) {

		String[] test =
				new String[] {
				"/a/b/c/d/e",
				"/a/b/c/d/f",
				"/a/b/c/g",
				"/a/b/c/g/h",
				"/a/b/c/g/i",
				"/a/b/k",
				"/a/b/k/m",
				"/a/b/k/n"
		};
	}
}
