/*
 * Logs a message at debug level from a workflow step. The message is the model argument
 * wfx.log.message, looked up ignoring case, or a fixed notice when that argument is absent.
 * parsePlaceholders expands it against the workflow context before it is logged.
 */
package com.tortato.garlevel.workflows;

import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.WorkflowException;

import org.apache.sling.api.resource.Resource;
import org.osgi.service.component.annotations.Component;

@Component(service = WorkflowProcess.class, property = "process.label=Garlevel: Log Message")
public class LogWorkflowHandler extends AbstractGraniteResourceHandler {

    public static final String NO_MESSAGE_PROVIDED = "No Message Provided";

    @Override
    void executeOnResource(Resource pResource, GraniteWorkflowContext pWorkflowContext) throws WorkflowException, Util.ArgumentsException {
        String lMessage = pWorkflowContext.getModelArguments().get(
                "wfx.log.message",
                NO_MESSAGE_PROVIDED);
        String lParsedMessage = parsePlaceholders(lMessage, pWorkflowContext);
        LOG.debug(lParsedMessage);
    }
}
