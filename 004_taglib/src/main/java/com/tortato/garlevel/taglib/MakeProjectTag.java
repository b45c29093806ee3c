/*
 * Builds a project from the request's name, source and target parameters, has the project service
 * create it, and stores the returned project in the page attribute named by var. A service failure
 * becomes an IOException, so the page stops instead of rendering without a project.
 */
package com.tortato.garlevel.taglib;

import com.garlevel.api.client.resources.Language;
import com.garlevel.api.client.resources.Project;
import com.cqblueprints.taglib.CqSimpleTagSupport;
import com.tortato.garlevel.services.GarlevelService;
import com.squeakysand.jsp.tagext.annotations.JspTag;
import com.squeakysand.jsp.tagext.annotations.JspTagAttribute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JspTag
public class MakeProjectTag extends CqSimpleTagSupport {

    /**
     * Page attribute name for the created project; project unless the var attribute is given.
     */
    private String var = "project";

    private static final Logger LOG = LoggerFactory.getLogger(MakeProjectTag.class);

    public void doTag() throws JspException, IOException {
        String name = getRequest().getParameter("name");
        String source = getRequest().getParameter("source");
        // Several target values may be sent; each becomes one Language, kept in request order.
        String[] target = getRequest().getParameterValues("target");
        Project proj = new Project();
        proj.setName(name);
        proj.setSourceLanguage(new Language(source));
        List<Language> targetLanguages = new ArrayList<Language>();
        // Without a target parameter the project starts with no target language
        for (String t : target == null ? new String[0] : target) {
            targetLanguages.add(new Language(t));
        }
        proj.setTargetLanguages(targetLanguages);

        GarlevelService service = this.getService(GarlevelService.class);
        Project created = null;
        try {
            created = service.createProject(proj);
        } catch (GarlevelService.ServiceException e) {
            // The attribute below is then never set, since the exception leaves doTag here.
            throw new IOException("Failed to obtain Project with Name: '" + proj.getName() + "'");
        }

        this.getPageContext().setAttribute(var, created);
    }

    public String getVar() {
        return var;
    }

    @JspTagAttribute(required = false, rtexprvalue = true)
    public void setVar(String var) {
        this.var = var;
    }
}
