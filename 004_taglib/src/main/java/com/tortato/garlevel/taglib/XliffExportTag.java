/*
 * Writes the current resource's content as XLIFF straight into the page output, using the
 * XliffExporter service with a dialog-based content config and en as the language argument.
 */
package com.tortato.garlevel.taglib;

import com.cqblueprints.taglib.CqSimpleTagSupport;
import com.tortato.garlevel.content.ContentConfig;
import com.tortato.garlevel.content.DialogContentConfig;
import com.tortato.xliff.XliffExporter;
import com.squeakysand.jsp.tagext.annotations.JspTag;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.apache.sling.api.resource.Resource;

@JspTag
public class XliffExportTag extends CqSimpleTagSupport {

    public void doTag() throws JspException, IOException {
        XliffExporter service = this.getService(XliffExporter.class);
        Resource res = this.getResource();
        ContentConfig config = new DialogContentConfig();
        String output = service.exportXliff(res, config, "en");
        this.getJspWriter().println(output);
    }
}
