/*
 * Moves the workflow to another node, choosing the target by name from the step arguments. If the
 * model argument wfx.target.node.property.name is set, its value names a workflow-data key whose
 * value is the target. Otherwise, or when that key is absent or null, the model argument
 * wfx.target.node is used. jumpToNode performs the move.
 */
package com.tortato.garlevel.workflows;

import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.model.WorkflowNode;

import org.apache.sling.api.resource.Resource;
import org.osgi.service.component.annotations.Component;

@Component(service = WorkflowProcess.class, property = "process.label=Garlevel: Jump to Node")
public class JumpToNodeHandler extends AbstractGraniteResourceHandler {

    protected static final String WFX_TARGET_NODE = "wfx.target.node";
    protected static final String WFX_TARGET_NODE_PROPERTY_NAME = "wfx.target.node.property.name";

    @Override
    public void executeOnResource(Resource pResource, GraniteWorkflowContext pWorkflowContext) throws WorkflowException, Util.ArgumentsException {

        WorkItem lItem = pWorkflowContext.getWorkItem();
        WorkflowNode lCurrentWorkflowNode = lItem.getNode();
        // With no current node, the step does nothing.
        if (lCurrentWorkflowNode != null) {
            Arguments lArguments = pWorkflowContext.getModelArguments();

            String lTargetNodeName = null;
            if (lArguments.containsKey(WFX_TARGET_NODE_PROPERTY_NAME)) {
                String lTargetNodePropertyName = lArguments.getString(WFX_TARGET_NODE_PROPERTY_NAME);
                // Example: a property name of "nextStep" with workflow data nextStep=approve
                // selects "approve". Both lookups ignore case.
                if (pWorkflowContext.getWorkflowArguments().containsKey(lTargetNodePropertyName)) {
                    lTargetNodeName = pWorkflowContext.getWorkflowArguments().getString(lTargetNodePropertyName);
                }
            }
            if (lTargetNodeName == null) {
                lTargetNodeName = Util.getArgument(lArguments, WFX_TARGET_NODE);
            }

            jumpToNode(lTargetNodeName, pWorkflowContext);

        }

    }

}
