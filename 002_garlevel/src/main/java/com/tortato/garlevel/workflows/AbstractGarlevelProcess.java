/*
 * Workflow step base that turns a JCR_PATH payload into a GarlevelProject and passes it to the
 * subclass's executeOnProject. executeOnResource, called from the parent's execute, first
 * refreshes the shared manager. It then loads the project from a path stored under the manager's
 * property prefix in the workflow data, or asks handleNoGarlevelProject for one when no path is
 * stored. Repository failures go to the retry path and other payload types go to the failure node.
 */
package com.tortato.garlevel.workflows;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.garlevel.api.client.resources.Project;
import com.tortato.garlevel.services.GarlevelManager;
import com.tortato.garlevel.services.GarlevelProject;
import com.tortato.garlevel.services.GarlevelService;
import com.tortato.garlevel.util.GarlevelUtil;

import java.text.SimpleDateFormat;
import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Reference;

/**
 * Base for Garlevel steps: finds or creates the project for a JCR_PATH payload, then hands it to
 * executeOnProject.
 */
public abstract class AbstractGarlevelProcess extends AbstractGraniteResourceHandler {


    public static final String CQ_PAGE                      = "cq:Page";
    public static final String DAM_ASSET                    = "dam:Asset";
    public static       SimpleDateFormat sSimpleDateFormat  = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");

    /**
     * Shared by every execution of this component. OSGi binding sets it, each run replaces it with
     * the service from GarlevelUtil when that returns one, and subclasses use it to reach the
     * Garlevel service.
     */
    GarlevelManager mGarlevelManager;

    @Override
    final void executeOnResource(Resource pResource, GraniteWorkflowContext pWorkflowContext) throws WorkflowException {
        // A null result leaves the bound manager in place, so the field keeps whichever instance
        // was last set.
        GarlevelManager lGarlevelManager = GarlevelUtil.getService();
        if (lGarlevelManager != null) {
            if (lGarlevelManager != mGarlevelManager) {
                mGarlevelManager = lGarlevelManager;
            }
        }
        // Every workflow metadata key used here and by subclasses is this prefix plus a name; with
        // a prefix of "gl." the project path is read from "gl.projectPath".
        String lPropertyPrefix = mGarlevelManager.getWorkflowPropertyPrefix();
        MetaDataMap lWorkflowMetaData = pWorkflowContext.getWorkflowDataMap();
        WorkItem lWorkItem = pWorkflowContext.getWorkItem();
        WorkflowData lWorkflowData = lWorkItem.getWorkflowData();
        try {
            LOG.debug("Creating new project for {}", pResource.getPath());
            //Only JCR path payloads are supported
            if (!lWorkflowData.getPayloadType().equals(TYPE_JCR_PATH)) {
                LOG.debug("Only JCR Path Workflows are supported but this is '{}'", lWorkflowData.getPayloadType());
                // No project is looked up for other payload types; the work item is moved to the
                // failure node instead.
                jumpToFailure("This Workflow is not of type JCR_PATH but '"+lWorkflowData.getPayloadType()+"' and therefore is cancelled here", pWorkflowContext, null);
                return;
            }

            ResourceResolver lResourceResolver = pWorkflowContext.getResourceResolver();

            GarlevelProject lGarlevelProject = null;
            //Check the workflow metadata for a project path
            String lProjectPath = lWorkflowMetaData.get(lPropertyPrefix+"projectPath", String.class);
            // An empty stored path counts as no path and falls through to the hook.
            if (lProjectPath != null && lProjectPath.length() > 0) {
                //The project page already exists, so load it
                Resource lProjectPageResource = lResourceResolver.getResource(lProjectPath);
                lGarlevelProject = new GarlevelProject(lProjectPageResource);
            } else {
                //No project yet: let the subclass handle it, stop here if it provides none
                lGarlevelProject = handleNoGarlevelProject(pResource, pWorkflowContext, lPropertyPrefix);
                // The default handleNoGarlevelProject returns null, so without an override this
                // step ends here when no projectPath is stored.
                if (lGarlevelProject == null) {
                    return;
                }
            }
            executeOnProject(lGarlevelProject, pResource, pWorkflowContext, lPropertyPrefix);
            return;
        } catch (RepositoryException e) {
            LOG.debug("Project Failed due to a Repository Exception", e);
            jumpToRetry("Project Failed due to a Repository Problem: "+e.getMessage(), pWorkflowContext, e);
            return;
        }
    }

    /**
     * Hook for payloads with no stored project; return null to end the step without calling
     * executeOnProject.
     */
    protected GarlevelProject handleNoGarlevelProject(Resource pResource,
                                                            GraniteWorkflowContext pWorkflowContext,
                                                            String pPropertyPrefix) throws RepositoryException, WorkflowException {
        return null;
    }

    /**
     * Called once per execution with the loaded or hook-supplied project; implementations may call
     * jumpToRetry or jumpToFailure, but only one jump is allowed per execution.
     */
    protected abstract void executeOnProject(GarlevelProject pGarlevelProject, Resource pResource,
                                             GraniteWorkflowContext pWorkflowContext, String pPropertyPrefix)
            throws RepositoryException, WorkflowException;

    /**
     * Scans the open projects in service order and returns the first whose name matches exactly,
     * case included; returns null both when none matches and when the service call fails.
     */
    public Project getOpenGarlevelProjectByName(String pProjectName) {
        Project lReturn = null;
        try {
            List<Project> lOpenProjects = mGarlevelManager.getGarlevelService().getOpenProjects();
            LOG.debug("Number of open CW Projects: '{}'", lOpenProjects.size());
            for (Project lProject : lOpenProjects) {
                LOG.debug("Open CW Project Name: '{}'", lProject.getName());
                if (lProject.getName().equals(pProjectName)) {
                    lReturn = lProject;
                    break;
                }
            }
        } catch (GarlevelService.ServiceException e) {
            LOG.warn("Failed to obtain list of open projects. Assume the a positive check", e);
        }
        return lReturn;
    }

    @Reference(name = "mGarlevelManager", unbind = "unbindMGarlevelManager")
    protected void bindMGarlevelManager(GarlevelManager pGarlevelManager) {
        mGarlevelManager = pGarlevelManager;
    }

    /**
     * Only clears the field when the departing instance is the one held, so a replacement bound
     * first is not lost.
     */
    protected void unbindMGarlevelManager(GarlevelManager pGarlevelManager) {
        if (mGarlevelManager == pGarlevelManager) {
            mGarlevelManager = null;
        }
    }

}
