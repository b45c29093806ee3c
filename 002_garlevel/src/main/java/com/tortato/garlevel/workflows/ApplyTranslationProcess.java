/*
 * Workflow step labelled "Garlevel: Apply Translation" that applies the project's translation onto
 * the payload through the Garlevel manager. It uses the payload resource's resolver, which execute
 * opened and closes afterwards.
 */
package com.tortato.garlevel.workflows;

import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.WorkflowException;
import com.tortato.garlevel.services.GarlevelProject;
import com.tortato.garlevel.services.GarlevelService;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.osgi.service.component.annotations.Component;

@Component(service = WorkflowProcess.class, property = "process.label=Garlevel: Apply Translation")
public class ApplyTranslationProcess extends AbstractGarlevelProcess{
    @Override
    protected void executeOnProject(GarlevelProject pGarlevelProject, Resource pResource, GraniteWorkflowContext pWorkflowContext,
                String pPropertyPrefix) throws RepositoryException, WorkflowException {
        pWorkflowContext.getWorkflowDataMap();

        try {
            mGarlevelManager.applyTranslationOntoResource(pGarlevelProject, pResource.getResourceResolver(), true);
            return;
        } catch (GarlevelService.ServiceException e) {
            // A service failure is treated as transient: the step is retried until the configured
            // maximum, then sent to the failure node.
            jumpToRetry("Failed to Apply the Translation: " + e.getMessage(), pWorkflowContext, e);
        }
    }
}
