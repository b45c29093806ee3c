/*
 * Handles POSTs to /bin/garlevel/startproject and reads one project name, base path, source
 * language, source path, target language and target path from request parameters. If any is
 * missing, it writes the values back as plain text and stops. Otherwise it makes a project page
 * and starts the configured workflow on that page's path, copying the inputs into the workflow
 * metadata under a shared prefix. It then records the workflow ID, the source language and each
 * source/language/target path combination on the project page and saves it. Success ends in a
 * redirect to the workflow inbox; any exception after the page is made is logged and rethrown
 * unchecked.
 */
package com.tortato.garlevel.services;

import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.granite.workflow.model.WorkflowModel;
import com.tortato.garlevel.util.GarlevelUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * The StartGarlevelProjectServlet initiates the Garlevel Process Step for sending a Project to Garlevel for Translating
 */
@Component(service = Servlet.class, property = { "sling.servlet.paths=/bin/garlevel/startproject",
        "sling.servlet.methods=POST" })
public class StartGarlevelProjectServlet extends SlingAllMethodsServlet implements Servlet {

    /**
     * The Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(StartGarlevelProjectServlet.class);

    /**
     * Do Post of Request: it changes content and sends it out, so a plain GET (a followed link)
     * does not start it, and the host's request-forgery check applies
     *
     * @param pRequest the Sling Request
     * @param pResponse the Sling Response
     *
     * @throws ServletException failed
     */
    protected void doPost(final SlingHttpServletRequest pRequest, final SlingHttpServletResponse pResponse) throws ServletException, IOException {

        LOGGER.info("Start the Create Garlevel Translation Project and Workflow");

        String projectName = pRequest.getParameter("name");
        String basePath = pRequest.getParameter("basePath");
        String sourceLang = pRequest.getParameter("sourceLang");
        // Only one sourcePath value is read, so the array always has exactly one element, possibly
        // null.
        String[] sourcePaths = new String[] {pRequest.getParameter("sourcePath")};
        Map<String, List<String>> targetPaths = new HashMap<String, List<String>>();
        List<String> lTargetPaths = new ArrayList<String>();
        String lTargetLanguage = pRequest.getParameter("targetLang");
        lTargetPaths.add(pRequest.getParameter("targetPath"));
        // The map holds a single entry; a missing targetLang becomes a null key, which HashMap
        // accepts, and the check below catches it.
        targetPaths.put(lTargetLanguage, lTargetPaths);

        // All six inputs are required, and nothing is created unless every one is present.
        if (projectName == null || basePath == null || sourceLang == null || sourcePaths[0] == null || lTargetLanguage == null || lTargetPaths.get(0) == null) {
            // Request values are echoed back, so keep them from being rendered as markup
            pResponse.setContentType("text/plain");
            PrintWriter lWriter = pResponse.getWriter();
            lWriter.println("Failed to Start CW Project. One of these Values were not provided: ");
            lWriter.println("Project Name: '" + projectName + "'");
            lWriter.println("Base Path: '" + basePath + "'");
            lWriter.println("Source Language: '" + sourceLang + "'");
            // For a source path /content/a this prints [/content/a]; the map on the next line
            // prints in the form {de=[/content/b]}.
            lWriter.println("Source Paths: '" + Arrays.asList(sourcePaths) + "'");
            lWriter.println("Target Paths: '" + targetPaths + "'");
            return;
        }

        // With the single entry built above, this yields one language, for example [de].
        List<String> targetLanguagesList = GarlevelUtil.getTargetLanguages(targetPaths);
        String[] targetLanguages = targetLanguagesList.toArray(new String[0]);

        // 1. Get Resource
        Resource lResource = pRequest.getResource();

        // 2. Create Workflow Service
        String targetModelPath = GarlevelUtil.getWorkflowModel();

        // The session is taken from the request's resource before the project page is made.
        WorkflowSession session = GarlevelUtil.getWorkflowSession(lResource);

        // 3. Create Garlevel Project Node
        GarlevelProject cwProject = GarlevelUtil.makeNewProjectPage(lResource.getResourceResolver(), projectName);
        // The new page's path becomes both the workflow payload and the projectPath metadata
        // value.
        String targetPath = cwProject.getPagePath();

        try {
            // Create Workflow
            WorkflowModel model = session.getModel(targetModelPath);
            // JCR_PATH marks the payload as a repository path.
            WorkflowData data = session.newWorkflowData("JCR_PATH", targetPath);

            // Add Meta Data
            MetaDataMap metaDataMap = data.getMetaDataMap();

            // Every key below gets this prefix; for example, a prefix "gl." gives
            // "gl.projectPath".
            String lPropertyPrefix = GarlevelUtil.getWorkflowPropertyPrefix();

            metaDataMap.put(lPropertyPrefix + "projectPath", targetPath);
            metaDataMap.put(lPropertyPrefix + "projectName", projectName);
            metaDataMap.put(lPropertyPrefix + "basePath", basePath);
            metaDataMap.put(lPropertyPrefix + "sourceLanguage", sourceLang);

            metaDataMap.put(lPropertyPrefix + "sourcePaths", sourcePaths);

            metaDataMap.put(lPropertyPrefix + "targetLanguages", targetLanguages);

            Iterator<String> langKeys = targetPaths.keySet().iterator();

            while(langKeys.hasNext()) {
                String lang = langKeys.next();

                String[] languagePaths = targetPaths.get(lang).toArray(new String[0]);

                // Writes one key per language; for example, targetPaths_de holds the array of
                // paths for de.
                metaDataMap.put(lPropertyPrefix + "targetPaths_" + lang, languagePaths);
            }

            // Left empty; all values travel in the workflow data's metadata map, and this map is
            // only logged and passed to startWorkflow.
            Map<String, Object> metadata = new TreeMap<String, Object>();

            LOGGER.debug("Model: '{}', Data: '{}', Meta Data: '{}'", new Object[]{model, data, metadata});

            // Must run before setWorkflowId, which needs the ID of the returned Workflow.
            Workflow wkFlow = session.startWorkflow(model, data, metadata);

            // Update the Garlevel Project Node with the Workflow ID
            cwProject.setWorkflowId(wkFlow.getId());

            // The steps read the languages and paths from the project page, not from the metadata
            cwProject.setSourceLanguage(sourceLang);
            // Adds one entry per source path, language and target path; this request gives 1 × 1 ×
            // 1, so a single call.
            for (String lSourcePath : sourcePaths) {
                for (String lang : targetPaths.keySet()) {
                    for (String lTargetPath : targetPaths.get(lang)) {
                        cwProject.addTargetLanguageAndPath(lSourcePath, lang, lTargetPath);
                    }
                }
            }

            // Writes the workflow ID and language paths set above through the request's resolver.
            cwProject.saveProperties(lResource.getResourceResolver());

        } catch (Exception e) {
            LOGGER.warn("Failed with Unexpected Exception", e);
            // Rethrowing here means the redirect below is never reached when any step in the try
            // block fails.
            throw new RuntimeException(e);
        }

        // nothing to say on the servlet side, send back the inbox
        pResponse.sendRedirect("/libs/cq/workflow/content/inbox.html");

    }

    // Only logs; the servlet holds no state to set up or release.
    @Activate
    protected void activate() {
        LOGGER.info("Start Garlevel Project Servlet Service started");
    }

    @Deactivate
    protected void deactivate() {
        LOGGER.info("Start Garlevel Project Servlet Service stopped");
    }

}
