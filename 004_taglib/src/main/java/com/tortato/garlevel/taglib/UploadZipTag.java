/*
 * Uploads a project's stored content as a zip. It reads the saved paths for the id and builds a
 * TranslationExport through TagUtil. The TranslationExporter service writes that export to a zip
 * file, which is passed to the project service. Service failures become IOExceptions, stopping the
 * page.
 */
package com.tortato.garlevel.taglib;

import com.cqblueprints.taglib.CqSimpleTagSupport;
import com.tortato.garlevel.services.GarlevelService;
import com.tortato.garlevel.services.TranslationExport;
import com.tortato.garlevel.services.TranslationExporter;
import com.squeakysand.jsp.tagext.annotations.JspTag;
import com.squeakysand.jsp.tagext.annotations.JspTagAttribute;

import java.io.File;
import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JspTag
public class UploadZipTag extends CqSimpleTagSupport {

    private static final Logger LOG = LoggerFactory.getLogger(UploadZipTag.class);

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
        // Parsed first, so a non-numeric id fails before any repository or service work.
        int projectId = Integer.parseInt(id);
        ResourceResolver rr = this.getResourceResolver();
        GarlevelService service = this.getService(GarlevelService.class);
        // No stored paths gives an empty array, so the export then has no resources.
        String[] paths = TagUtil.getPathsForProject(id, rr);
        TranslationExport export = null;
        try {
            export = TagUtil.makeTranslationExport(id, paths, rr, service);
        } catch (GarlevelService.ServiceException e) {
            throw new IOException("Failed to Make Translation Export for Id: '" + id + ".", e);
        }
        TranslationExporter exporter = this.getService(TranslationExporter.class);
        // The zip is made only after the export is built and is uploaded under the same numeric
        // id.
        File zipFile = exporter.exportZip(export);
        try {
            service.uploadProjectSource(projectId, zipFile);
        } catch (GarlevelService.ServiceException e) {
            throw new IOException(e);
        }
    }
}
