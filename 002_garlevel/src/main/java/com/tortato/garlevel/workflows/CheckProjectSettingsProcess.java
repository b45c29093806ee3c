/*
 * Makes sure a Garlevel project exists for the workflow payload and has a source language and
 * source/target paths. When the base class finds no project, handleNoGarlevelProject creates one
 * and stores its page path in the workflow metadata under the step's property prefix.
 * executeOnProject then fills a blank source language with the manager's default. When no source
 * paths are set, it derives them and their target languages from the payload. Finally it saves the
 * project properties.
 */
package com.tortato.garlevel.workflows;

import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.collection.ResourceCollection;
import com.adobe.granite.workflow.collection.ResourceCollectionManager;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.day.cq.wcm.api.Page;
import com.tortato.garlevel.services.GarlevelProject;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;

@Component(service = WorkflowProcess.class, property = "process.label=Garlevel: Check Project Settings")
public class CheckProjectSettingsProcess extends AbstractGarlevelProcess {

    public static final String CQ_PAGE = "cq:Page";
    public static final String DAM_ASSET = "dam:Asset";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. Generated names
     * look like the resource name, a dash, then year-month-day-hour:minute:second.
     */
    private static ThreadLocal<SimpleDateFormat> sSimpleDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss"));

    @Override
    protected GarlevelProject handleNoGarlevelProject(Resource pResource, GraniteWorkflowContext pWorkflowContext, String pPropertyPrefix) throws RepositoryException, WorkflowException {
        GarlevelProject lReturn = null;

        MetaDataMap lWorkflowMetaDataMap = pWorkflowContext.getWorkflowDataMap();

        // Get or create a name for the project
        String lProjectName = lWorkflowMetaDataMap.get(pPropertyPrefix + "projectName", "");
        // A missing name arrives as the "" default, and a blank one counts as missing. A resource
        // named "about" therefore gets "about-" plus the current timestamp.
        if ("".equals(lProjectName.trim())) {
            lProjectName = pResource.getName() + "-" + sSimpleDateFormat.get().format(new Date());
        }
        LOG.debug("CW Project Name: '{}'", lProjectName);
        lReturn = new GarlevelProject(pResource.getResourceResolver(), lProjectName, true);
        lReturn.setWorkflowId(pWorkflowContext.getWorkflow().getId());
        String lProjectPath = lReturn.getPagePath();
        // Stored with the same prefix as projectName so that later steps of this workflow can find
        // the project page.
        lWorkflowMetaDataMap.put(pPropertyPrefix + "projectPath", lProjectPath);
        return lReturn;
    }

    @Override
    protected void executeOnProject(GarlevelProject pGarlevelProject, Resource pResource, GraniteWorkflowContext pWorkflowContext, String pPropertyPrefix) throws RepositoryException {

        String lSourceLanguage = pGarlevelProject.getSourceLanguage();
        if (lSourceLanguage == null || "".equals(lSourceLanguage.trim())) {
            pGarlevelProject.setSourceLanguage(mGarlevelManager.getDefaultSourceLanguage());
        }

        ResourceResolver lResourceResolver = pWorkflowContext.getResourceResolver();
        // Paths already on the project are left alone; only an empty list starts payload-based
        // discovery.
        if (pGarlevelProject.getSourcePaths().isEmpty()) {

            String lPayloadPath = pWorkflowContext.getWorkItem().getWorkflowData().getPayload().toString();
            Page lPayloadPage = pResource.adaptTo(Page.class);
            LOG.debug("Payload Path: '{}', Page: '{}'", lPayloadPath, lPayloadPage);

            String lTargetLanguage = null;
            if (lPayloadPage != null) {
                // Stays null when the payload is not a page. That null target language is then
                // recorded with the payload path in the fallback branch below.
                lTargetLanguage = lPayloadPage.getLanguage(false).getLanguage();
                LOG.debug("New Target Language Found: '{}' with Path: '{}'", lTargetLanguage, lPayloadPath);
            }

            ResourceCollectionManager lResourceCollectionManager = mGarlevelManager.getResourceCollectionManager();
            ResourceCollection lResourceCollection = null;
            try {
                Session lSession = lResourceResolver.adaptTo(Session.class);
                // A failure to read the payload node or build its collection is only logged. The
                // collection stays null, so the payload path itself is used below.
                lResourceCollection = lResourceCollectionManager.createCollection((Node) lSession.getItem(lPayloadPath));
            } catch (PathNotFoundException e) {
                LOG.info("Caught PathNotFoundException trying to get pResource collection");
            } catch (RepositoryException e) {
                LOG.info("Caught RepositoryException trying to get pResource collection");
            }

            // A payload outside /content that yields a collection is expanded into its members.
            // Anything else, including every /content payload, adds just the payload path as both
            // source and target.
            if (!lPayloadPath.startsWith("/content") && lResourceCollection != null) {
                try {
                    for (Node lNode : lResourceCollection.list(new String[]{CQ_PAGE, DAM_ASSET})) {
                        String lSourcePath = lNode.getPath();
                        Resource lNodeResource = lResourceResolver.getResource(lNode.getPath());
                        Page lNodePage = lNodeResource.adaptTo(Page.class);
                        // Assets do not adapt to Page, so only page members are added. Each page
                        // uses its own language as target and its own path as both source and
                        // target.
                        if (lNodePage != null) {
                            lTargetLanguage = lNodePage.getLanguage(false).getLanguage();
                            pGarlevelProject.addTargetLanguageAndPath(lSourcePath, lTargetLanguage, lSourcePath);
                        }
                    }
                } catch (RepositoryException e) {
                    LOG.info("Caught RepositoryException trying to get pResource collection but is ignored", e);
                }
            } else {
                pGarlevelProject.addTargetLanguageAndPath(lPayloadPath, lTargetLanguage, lPayloadPath);
            }

        }
        // Runs on every call, including when nothing new was discovered.
        pGarlevelProject.saveProperties(lResourceResolver);

    }


}
