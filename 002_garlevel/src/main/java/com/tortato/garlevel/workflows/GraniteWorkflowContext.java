package com.tortato.garlevel.workflows;

import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.granite.workflow.model.WorkflowModel;
import com.adobe.granite.workflow.model.WorkflowNode;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * Holds one step's work item, session, resolver and metadata maps, plus case-insensitive
 * Arguments2 views of the model and workflow data.
 */
public class GraniteWorkflowContext {

    private WorkItem mWorkItem;
    private MetaDataMap mModelDataMap;
    private MetaDataMap mWorkflowDataMap;
    private ResourceResolver mResourceResolver;
    private WorkflowSession mWorkflowSession;

    private Arguments2 mModelArguments;
    private Arguments2 mWorkflowArguments;

    public GraniteWorkflowContext(WorkItem pItem, MetaDataMap pModelDataMap, ResourceResolver pResourceResolver, WorkflowSession pWorkflowSession) {
        mWorkItem = pItem;
        mModelDataMap = pModelDataMap;
        mResourceResolver = pResourceResolver;
        // The workflow data map comes from the work item, not from the caller.
        mWorkflowDataMap = pItem.getWorkflowData().getMetaDataMap();
        mWorkflowSession = pWorkflowSession;
        refresh();
    }

    public WorkItem getWorkItem() {
        return mWorkItem;
    }

    public WorkflowNode getWorkflowNode() {
        return mWorkItem.getNode();
    }

    public Workflow getWorkflow() {
        return mWorkItem.getWorkflow();
    }

    public WorkflowModel getWorkflowModel() {
        return mWorkItem.getWorkflow().getWorkflowModel();
    }

    public WorkflowSession getWorkflowSession() {
        return mWorkflowSession;
    }

    public MetaDataMap getModelDataMap() {
        return mModelDataMap;
    }

    public MetaDataMap getWorkflowDataMap() {
        return mWorkflowDataMap;
    }

    public Arguments2 getModelArguments() {
        return mModelArguments;
    }

    public Arguments2 getWorkflowArguments() {
        return mWorkflowArguments;
    }

    public ResourceResolver getResourceResolver() {
        return mResourceResolver;
    }

    /**
     * Arguments2 captures the key set when it is built. Keys added straight to the underlying maps
     * stay invisible to these views until refresh rebuilds both.
     */
    public void refresh() {
        mModelArguments = new Arguments2(mModelDataMap);
        mWorkflowArguments = new Arguments2(mWorkflowDataMap);
    }

    @Override
    public String toString() {
        return "WorkflowContext [ model: " + mWorkItem.getWorkflow().getWorkflowModel().getTitle();
    }

}
