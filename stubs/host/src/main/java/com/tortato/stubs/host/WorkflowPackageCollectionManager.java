package com.tortato.stubs.host;

import com.adobe.granite.workflow.collection.ResourceCollection;
import com.adobe.granite.workflow.collection.ResourceCollectionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * STAND-IN for the Granite workflow package service (ResourceCollectionManager), which no served
 * package provides. A workflow package is a page whose jcr:content/vlt:definition/filter children
 * name its members by their "root" property; list(types) gives the members that exist and are of
 * one of the node types.
 */
public class WorkflowPackageCollectionManager implements ResourceCollectionManager {

    private static final String FILTER = "jcr:content/vlt:definition/filter";

    @Override
    public ResourceCollection createCollection(Node node) {
        return new ResourceCollection() {
            @Override
            public List<Node> list(String[] types) throws RepositoryException {
                List<Node> members = new ArrayList<Node>();
                Session session = node.getSession();
                if (node.hasNode(FILTER)) {
                    for (NodeIterator filters = node.getNode(FILTER).getNodes(); filters.hasNext();) {
                        String root = filters.nextNode().getProperty("root").getString();
                        if (session.nodeExists(root) && isOfType(session.getNode(root), types)) {
                            members.add(session.getNode(root));
                        }
                    }
                }
                return members;
            }

            @Override
            public void remove(Node member) {
                throw new UnsupportedOperationException("remove");
            }

            @Override
            public String getPath() {
                try {
                    return node.getPath();
                } catch (RepositoryException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public boolean hasNode(String path) {
                throw new UnsupportedOperationException("hasNode");
            }
        };
    }

    private static boolean isOfType(Node node, String[] types) throws RepositoryException {
        for (String type : types) {
            if (node.isNodeType(type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<ResourceCollection> getCollections(Session session) {
        return Collections.emptyList();
    }

    @Override
    public List<ResourceCollection> getCollectionsForNode(Node node) {
        return Collections.emptyList();
    }
}
