/*
 * Decides, for a page tree UI, which content pages are shown and which may be chosen as
 * translation targets, using live copy relationships. Each public method looks up the relationship
 * manager as an OSGi service on every call. Where needed, it also reads an optional target list
 * from an XML file in the repository. When that list exists and is non-empty, its keys are the
 * page paths that count as targets. When it is missing or empty, the methods fall back to asking
 * the manager whether a page has a live relationship.
 */
package com.tortato.garlevel.util;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.WCMException;
import com.day.cq.wcm.msm.api.LiveRelationship;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import com.tortato.garlevel.content.TargetListXmlParser;
import com.tortato.garlevel.services.osgi.Activator;
import com.tortato.garlevel.ui.TreeNodeInfo;
import com.tortato.garlevel.ui.TreeNodeUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveCopyUtil {
    private static Logger LOG = LoggerFactory.getLogger(LiveCopyUtil.class);

    public static TreeNodeInfo getTreeNodeInfo(Resource resource) {
        TreeNodeInfo info = TreeNodeUtil.getTreeNodeInfo(resource);
        LiveRelationshipManager manager = getLiveRelationshipManager();
        LOG.debug("GTNI: Life Relationship Manager: '{}', Resource: '{}'", manager, resource);
        // A resource is a valid target exactly when the manager reports a live relationship for
        // it.
        info.setValidTarget(manager.hasLiveRelationship(resource));
        return info;
    }

    public static List<TreeNodeInfo> getChildNodes(Resource resource) {
        List<TreeNodeInfo> nodes = new ArrayList<TreeNodeInfo>();
        LiveRelationshipManager manager = getLiveRelationshipManager();

        LOG.debug("GCN: Life Relationship Manager: '{}', Resource: '{}'", manager, resource);

        Map<String, String> targetList = getTargetList(resource.getResourceResolver());
        // A target page is shown without children, so the tree stops there. With no target list,
        // the same cut-off applies to a page that is a live copy but not itself a source, while a
        // page that is both still expands.
        if (targetList != null) { // if there is a targetList
            if (targetList.containsKey(resource.getPath())) {
                return nodes; //if this is a target, just return empty list
            }
        }
        else { //no usable targetList, so fallback to liveRelationship check
            if (manager.hasLiveRelationship(resource) && !manager.isSource(resource)) {
                LOG.info("Wasn't source, had life relationship, not showing " + resource.getPath());
                return nodes;
            }
        }

        ResourceResolver rr = resource.getResourceResolver();
        Iterator<Resource> iter = rr.listChildren(resource);
        while (iter.hasNext()) {
            Resource cur = iter.next();
            Node curNode = cur.adaptTo(Node.class);
            Page curPage = cur.adaptTo(Page.class);
            // Children that cannot adapt to a Page are skipped.
            if (curPage == null) { // not a page
                continue;
            }

            try {
                if (curNode.getName().equals("jcr:content")) {
                    continue;
                }

                TreeNodeInfo info = new TreeNodeInfo();
                info.setPath(curNode.getPath());
                info.setName(curNode.getName());
                info.setText(curPage.getTitle());
                // Every listed page is reported as a non-leaf, whether or not it has children.
                info.setLeaf(false);
                info.setValidTarget(manager.hasLiveRelationship(cur));

                nodes.add(info);
            } catch (Exception e) {
                LOG.info("Caught exception while running getChildNodes for path " + cur.getPath(), e);
            }
        }

        return nodes;
    }

    /**
     * Walks up through parents for as long as each one has a live relationship or is a source, and
     * returns the highest such path. For example, starting at /a/b/c where /a/b and /a/b/c qualify
     * but /a does not, the result is /a/b. A path found in the target list ends the walk at once.
     * A resource that does not qualify gets its own path back.
     */
    public static String getBasePath(Resource resource) {
        LiveRelationshipManager manager = getLiveRelationshipManager();
        String basePath = resource.getPath();

        Resource current = resource;
        ResourceResolver rr = resource.getResourceResolver();
        Map<String, String> targetList = getTargetList(resource.getResourceResolver());

        try {
            while (manager.hasLiveRelationship(current) || manager.isSource(current)) {
                basePath = current.getPath();
                if (targetList != null) {
                    if (targetList.containsKey(basePath)) { //shortcut: this is a target site, so quit early
                        return basePath;
                    }
                }
                Node n = current.adaptTo(Node.class);
                String parentPath = n.getParent().getPath();
                current = rr.getResource(parentPath);
            }
        } catch (RepositoryException e) {
            LOG.error("Caught RepositoryException inside getSourceBasePath() for resource " + resource.getPath(), e);
        }
        return basePath;
    }

    public static List<String> getLiveTargets(Resource resource) {
        LiveRelationshipManager manager = getLiveRelationshipManager();
        ResourceResolver resolver = resource.getResourceResolver();

        List<String> targets = new ArrayList<String>();
        LinkedList<String> targetsToFollow = new LinkedList<String>();
        targetsToFollow.add(resource.getPath());
        String next = null;
        // Breadth-first walk over live copies. Each resolvable target is recorded and then queued,
        // so copies of copies are found too, in discovery order. Targets that do not resolve are
        // logged and neither listed nor followed.
        while ((next = targetsToFollow.pollFirst()) != null) {
            Resource r = resolver.getResource(next);
            if (r != null && (manager.hasLiveRelationship(r) || manager.isSource(r))) {
                try {
                    Collection<LiveRelationship> relationships = manager.getLiveRelationships(r, null, null, false);
                    for (LiveRelationship rel : relationships) {
                        String nextTarget = rel.getTargetPath();
                        Resource nextResource = resolver.getResource(nextTarget);
                        if (nextResource != null) {
                            targets.add(nextTarget);
                            targetsToFollow.add(nextTarget);
                        }
                        else {
                            LOG.info("LiveRelationship found on page {} targeting nonexistent resource {}", r.getPath(), nextTarget);
                        }
                    }
                } catch (WCMException e) {
                    LOG.error("Caught WCMException while getting LiveRelationships for resource " + next, e);
                }
            }
        }

        return targets;
    }

    /**
     * Attempts to retrieve the LiveRelationshipManager from the OSGi bundle context of the activator.
     */
    public static LiveRelationshipManager getLiveRelationshipManager() {
        return getService(LiveRelationshipManager.class);
    }

    public static Map<String, String> getTargetList(ResourceResolver rr) {
        try {
            // Returns null, never an empty map, whenever the list is absent, empty or unreadable,
            // so callers need only one null check to choose the fallback.
            Resource res = rr.getResource("/apps/lifetech/garlevel/targetList-lifetech.xml");
            if (res == null) {
                return null; //fall back to using the default check for live copy
            } else {
                Node n = res.adaptTo(Node.class);
                Property prop = n.getProperty("jcr:content/jcr:data");
                Binary bin = prop.getBinary();
                InputStream is = bin.getStream();

                Map<String, String> targetList;
                try {
                    targetList = TargetListXmlParser.parse(is);
                } finally {
                    is.close();
                    bin.dispose();
                }
                if (targetList != null) {
                    if (targetList.size()>0) {
                        return targetList; //return what we found
                    }
                }
                //target list is empty - fall back to using the default check for live copy
                return null;
            }
        }
        catch (Exception e) {
            LOG.info("Encountered error loading Target List", e);
            return null;
        }
    }

    /**
     * Returns null, after a warning, when the bundle has no context or no such service is
     * registered.
     */
    private static <T> T getService(Class<T> serviceClass) {
        T lReturn = null;
        BundleContext context = Activator.getBundleContext();
        if (context != null) {
            ServiceReference servRef = context.getServiceReference(serviceClass.getName());
            if (servRef != null) {
                lReturn = (T) context.getService(servRef);
            }
        }

        if (lReturn == null) {
            LOG.warn("Couldn't find service: '{}'", serviceClass.getName());
        }
        return lReturn;
    }
}
