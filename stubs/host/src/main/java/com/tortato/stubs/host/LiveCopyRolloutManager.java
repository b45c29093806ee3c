/*
 * Copies master content into each live copy node by node through the master page's JCR session,
 * and saves only once, after every page of the rollout is written. The server's rollout instead
 * runs its rollout configurations and their sync actions.
 */
package com.tortato.stubs.host;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.WCMException;
import com.day.cq.wcm.msm.api.LiveRelationship;
import com.day.cq.wcm.msm.api.RolloutManager;

import java.util.Arrays;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;

/**
 * STAND-IN for the server's RolloutManager (MSM), which no served package provides. A rollout
 * copies the master page's content onto the same page of each live copy (or only of the given
 * targets): its properties and child nodes, besides the protected jcr: ones and the live copy
 * configuration. reset also removes what the master doesn't have; isDeep rolls out the child
 * pages too; delete (with isDeep) removes live copy pages whose master page is gone. The trigger
 * and paragraph selection are not used.
 */
public class LiveCopyRolloutManager {

    public static RolloutManager create() {
        return Partial.of(RolloutManager.class, new LiveCopyRolloutManager());
    }

    public void rollout(RolloutManager.RolloutParams params) throws WCMException {
        try {
            rollout(params.master, params);
            params.master.adaptTo(Node.class).getSession().save();
        } catch (RepositoryException e) {
            throw new WCMException("Rollout of " + params.master.getPath() + " failed", e);
        }
    }

    private void rollout(Page master, RolloutManager.RolloutParams params) throws RepositoryException, WCMException {
        Resource resource = master.adaptTo(Resource.class);
        Session session = resource.adaptTo(Node.class).getSession();
        for (LiveRelationship relationship : new RepositoryLiveRelationshipManager().getLiveRelationships(resource,
                params.trigger, null, false)) {
            String target = relationship.getTargetPath();
            if (params.targets != null && !Arrays.asList(params.targets).contains(target)) {
                continue;
            }
            Node targetPage = session.nodeExists(target) ? session.getNode(target)
                    : session.getNode(target.substring(0, target.lastIndexOf('/')))
                            .addNode(target.substring(target.lastIndexOf('/') + 1), "cq:Page");
            Node source = master.getContentResource().adaptTo(Node.class);
            Node content = targetPage.hasNode("jcr:content") ? targetPage.getNode("jcr:content")
                    : targetPage.addNode("jcr:content", source.getPrimaryNodeType().getName());
            // Content that a live copy has cancelled inheritance for is overwritten here as well,
            // whereas the server's rollout leaves cancelled content as it is.
            copy(source, content, params.reset);
            if (params.isDeep && params.delete) {
                for (NodeIterator children = targetPage.getNodes(); children.hasNext();) {
                    Node child = children.nextNode();
                    if (child.isNodeType("cq:Page") && !source.getParent().hasNode(child.getName())) {
                        child.remove();
                    }
                }
            }
        }
        if (params.isDeep) {
            for (java.util.Iterator<Page> children = master.listChildren(); children.hasNext();) {
                rollout(children.next(), params);
            }
        }
    }

    /**
     * The jcr: properties that pass are a fixed pair, jcr:title and jcr:description, where the
     * server's rollout takes its excluded properties from its configuration.
     */
    private static boolean copied(String name) {
        return !name.startsWith("jcr:") || name.equals("jcr:title") || name.equals("jcr:description");
    }

    private void copy(Node source, Node target, boolean reset) throws RepositoryException {
        for (PropertyIterator properties = source.getProperties(); properties.hasNext();) {
            Property property = properties.nextProperty();
            if (copied(property.getName())) {
                if (target.hasProperty(property.getName()) && target.getProperty(property.getName()).isMultiple() != property.isMultiple()) {
                    target.getProperty(property.getName()).remove();
                }
                if (property.isMultiple()) {
                    target.setProperty(property.getName(), property.getValues());
                } else {
                    target.setProperty(property.getName(), property.getValue());
                }
            }
        }
        for (NodeIterator children = source.getNodes(); children.hasNext();) {
            Node child = children.nextNode();
            if (!child.getName().equals(RepositoryLiveRelationshipManager.CONFIG) && !child.isNodeType("cq:Page")) {
                copy(child, target.hasNode(child.getName()) ? target.getNode(child.getName())
                        : target.addNode(child.getName(), child.getPrimaryNodeType().getName()), reset);
            }
        }
        if (reset) {
            for (PropertyIterator properties = target.getProperties(); properties.hasNext();) {
                Property property = properties.nextProperty();
                if (copied(property.getName()) && !source.hasProperty(property.getName())) {
                    property.remove();
                }
            }
            for (NodeIterator children = target.getNodes(); children.hasNext();) {
                Node child = children.nextNode();
                if (!child.getName().equals(RepositoryLiveRelationshipManager.CONFIG) && !child.isNodeType("cq:Page")
                        && !source.hasNode(child.getName())) {
                    child.remove();
                }
            }
        }
    }
}
