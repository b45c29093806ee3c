/*
 * Appends the path from the request's addPath parameter to a multi-valued paths property on a
 * child node, named by the id attribute, under a fixed content node. The child is created first
 * when it does not exist yet. GetPathsTag and TagUtil.getPathsForProject read this same node back,
 * so the location and the property name must stay in step with them.
 */
package com.tortato.garlevel.taglib;

import com.cqblueprints.taglib.CqSimpleTagSupport;
import com.squeakysand.jsp.tagext.annotations.JspTag;
import com.squeakysand.jsp.tagext.annotations.JspTagAttribute;

import java.io.IOException;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.jsp.JspException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JspTag
public class AddPathTag extends CqSimpleTagSupport {

    private static final Logger LOG = LoggerFactory.getLogger(AddPathTag.class);

    /**
     * Name of the child node under the fixed content node; required, so it is set before doTag
     * runs.
     */
    private String id;

    public String getId() {
        return id;
    }

    @JspTagAttribute(required = true, rtexprvalue = true)
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void doTag() throws JspException, IOException {
        String pathToAdd = this.getRequest().getParameter("addPath");
        ResourceResolver resolver = this.getResourceResolver();
        String contentPath = "/content/garlevel/jcr:content/cw";
        Resource res = resolver.getResource(contentPath);
        Node cwNode = res.adaptTo(Node.class);
        try {
            Node pathNode = null;
            // Reusing an existing child makes repeated calls add to one list; a new child is saved
            // at once, before any property is written.
            if (cwNode.hasNode(id)) {
                pathNode = cwNode.getNode(id);
            }
            else {
                pathNode = cwNode.addNode(id);
                cwNode.getSession().save();
            }
            ValueMap pathMap = resolver.getResource(pathNode.getPath()).adaptTo(ValueMap.class);
            // Missing property yields the empty-array default.
            String[] paths = pathMap.get("paths", new String[0]);
            if (paths == null) {
                pathNode.setProperty("paths", new String[] { pathToAdd });
            }
            else {
                // Copies into an array one longer and puts the new path last, e.g. [/a, /b] plus
                // /c gives [/a, /b, /c]; duplicates are kept.
                String[] newPaths = new String[paths.length + 1];
                for (int i = 0; i < paths.length; ++i) {
                    newPaths[i] = paths[i];
                }
                newPaths[newPaths.length - 1] = pathToAdd;
                pathNode.setProperty("paths", newPaths);
            }
            // Persists the property change; a repository error is only logged, so the page keeps
            // rendering.
            pathNode.getSession().save();
        } catch (RepositoryException e) {
            LOG.error("Got RepositoryException while trying to update project path node", e);
        }
    }
}
