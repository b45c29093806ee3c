/*
 * Bundles what one workflow step needs and is passed to the step handlers. The constructor takes
 * the workflow data map from the work item's workflow data. The two Arguments views are built from
 * the model and workflow maps at construction and again on each refresh.
 */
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
 * Arguments views of the model and workflow data.
 */
public class GraniteWorkflowContext {

    private WorkItem mWorkItem;
    private MetaDataMap mModelDataMap;
    private MetaDataMap mWorkflowDataMap;
    private ResourceResolver mResourceResolver;
    private WorkflowSession mWorkflowSession;

    private Arguments mModelArguments;
    private Arguments mWorkflowArguments;

    public GraniteWorkflowContext(WorkItem pItem, MetaDataMap pModelDataMap, ResourceResolver pResourceResolver, WorkflowSession pWorkflowSession) {
        mWorkItem = pItem;
        mModelDataMap = pModelDataMap;
        mResourceResolver = pResourceResolver;
        // Must be assigned before refresh, which wraps both maps. Arguments rejects a null map, so
        // a null model data map makes construction throw IllegalArgumentException.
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

    /**
     * Goes through the work item's workflow on each call rather than keeping the model.
     */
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

    public Arguments getModelArguments() {
        return mModelArguments;
    }

    public Arguments getWorkflowArguments() {
        return mWorkflowArguments;
    }

    public ResourceResolver getResourceResolver() {
        return mResourceResolver;
    }

    /**
     * Arguments captures the key set when it is built. Keys added straight to the underlying maps
     * stay invisible to these views until refresh rebuilds both.
     */
    public void refresh() {
        mModelArguments = new Arguments(mModelDataMap);
        mWorkflowArguments = new Arguments(mWorkflowDataMap);
    }

    @Override
    public String toString() {
        // Reads the title through the work item on every call, so the work item must have a
        // workflow with a model.
        return "WorkflowContext [ model: " + mWorkItem.getWorkflow().getWorkflowModel().getTitle();
    }

}
