/*
 * Exposes the paths stored for a project id as a page attribute, reading them through
 * TagUtil.getPathsForProject from the node AddPathTag writes.
 */
package com.tortato.garlevel.taglib;

import com.cqblueprints.taglib.CqSimpleTagSupport;
import com.squeakysand.jsp.tagext.annotations.JspTag;
import com.squeakysand.jsp.tagext.annotations.JspTagAttribute;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JspTag
public class GetPathsTag extends CqSimpleTagSupport {

    private static final Logger LOG = LoggerFactory.getLogger(GetPathsTag.class);

    /**
     * Page attribute name for the result; pathList unless the var attribute is given.
     */
    private String var = "pathList";

    private String id;

    public String getId() {
        return id;
    }

    @JspTagAttribute(required = true, rtexprvalue = true)
    public void setId(String id) {
        this.id = id;
    }

    public String getVar() {
        return var;
    }

    @JspTagAttribute(required = false, rtexprvalue = true)
    public void setVar(String var) {
        this.var = var;
    }

    @Override
    public void doTag() throws JspException, IOException {
        String[] paths = TagUtil.getPathsForProject(id, this.getResourceResolver());
        // An unknown id yields an empty array, so the attribute is set either way.
        this.getPageContext().setAttribute(var, paths);
    }
}
