package com.cqblueprints.taglib;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.scripting.SlingScriptHelper;

/**
 * STAND-IN for the base class of the CQ tag library the tags were written against, which no
 * registry serves. A SimpleTagSupport that reads what a Sling JSP page puts into its page context:
 * the request (slingRequest), the resolver (resourceResolver) and the script helper (sling).
 */
public class CqSimpleTagSupport extends SimpleTagSupport {

    public PageContext getPageContext() {
        return (PageContext) getJspContext();
    }

    public JspWriter getJspWriter() {
        return getJspContext().getOut();
    }

    public SlingHttpServletRequest getRequest() {
        return getPageAttribute("slingRequest", SlingHttpServletRequest.class);
    }

    public ResourceResolver getResourceResolver() {
        return getPageAttribute("resourceResolver", ResourceResolver.class);
    }

    public Resource getResource() {
        return getRequest().getResource();
    }

    public <T> T getService(Class<T> type) {
        return getPageAttribute("sling", SlingScriptHelper.class).getService(type);
    }

    public <T> T getPageAttribute(String name, Class<T> type) {
        return type.cast(getJspContext().getAttribute(name, PageContext.PAGE_SCOPE));
    }

    public void setPageAttribute(String name, Object value) {
        getJspContext().setAttribute(name, value, PageContext.PAGE_SCOPE);
    }
}
