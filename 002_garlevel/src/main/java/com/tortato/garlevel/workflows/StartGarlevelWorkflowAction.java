/*
 * Lets a multi-site rollout start a translation workflow for each page it synchronizes. The
 * rollout calls one of the execute overloads; the resolver form looks up the source and target
 * resources and passes them to the resource form, which does the work. That form skips relations
 * whose status is not a page, obtains a workflow session from the source or else the target, and
 * starts the fixed workflow model with the target's parent as payload and project settings in the
 * workflow metadata. The remaining methods describe the action to the rollout framework, and write
 * emits the same description as JSON.
 */
package com.tortato.garlevel.workflows;

import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.granite.workflow.model.WorkflowModel;
import com.day.cq.wcm.api.WCMException;
import com.day.cq.wcm.msm.api.ActionConfig;
import com.day.cq.wcm.msm.api.LiveAction;
import com.day.cq.wcm.msm.api.LiveRelationship;
import com.tortato.garlevel.util.GarlevelUtil;

import java.util.Map;
import java.util.TreeMap;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.io.JSONWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.osgi.service.component.annotations.Component;

@Component(service = LiveAction.class)
public class StartGarlevelWorkflowAction implements LiveAction
{

    private static final Logger LOG = LoggerFactory.getLogger(StartGarlevelWorkflowAction.class);
    /**
     * Name, parameter, title, properties and rank are returned unchanged by the getters and
     * written out by write.
     */
    private static final String ACTION_NAME = "startGarlevelWorkflow";
    private static final String ACTION_TITLE = "Start Garlevel Workflow";
    private static final String ACTION_PARAMETER = "msm:actionStartGarlevelWorkflow";
    private static final String[] ACTION_PROPERTIES = new String[]{"enabled"};
    private static final int ACTION_RANK = 26000;

    private static final String JCR_PATH = "JCR_PATH";

    private static final String TARGET_MODEL_PATH = "/etc/workflow/models/garlevel-demo/translation/jcr:content/model";

    public void execute(ResourceResolver resolver, LiveRelationship relation, ActionConfig config, boolean autoSave)
            throws WCMException
    {
        // Treats the call as an ordinary rollout, not a reset.
        execute(resolver, relation, config, autoSave, false);
    }

    public void execute(ResourceResolver resolver, LiveRelationship relation, ActionConfig config, boolean autoSave, boolean isResetRollout)
            throws WCMException
    {
        try
        {
            Resource source = resolver.getResource(relation.getSourcePath());
            Resource target = resolver.getResource(relation.getTargetPath());
            execute(source, target, relation, autoSave, isResetRollout);
        }
        catch (WCMException wcme)
        {
            // Rethrown as-is so a WCMException from the inner execute is not wrapped a second time
            // by the catch below.
            throw wcme;     //no need to recatch this throwable
        }
        catch (Exception e)
        {
            debug("Got exception during Garlevel rollout action", e);
            throw new WCMException("Start Workflow Exception:", e);
        }
    }


    public void execute(Resource source, Resource target, LiveRelationship relation, boolean autoSave, boolean isResetRollout)
            throws WCMException
    {
        try
        {
            debug("Beginning Garlevel rollout action");

            String targetModelPath = TARGET_MODEL_PATH;

            if (!relation.getStatus().isPage())
            {
                debug("LiveRelationship status was not a page");
                return;
            }


            WorkflowSession session = getSession(source, target);
            if (session != null)
            {
                // Because the model path is a constant and never empty, only a null target reaches
                // the else branch.
                if (target != null && targetModelPath != null && targetModelPath.length() > 0)
                {
                    WorkflowModel model = session.getModel(targetModelPath);
                    // Payload type JCR_PATH makes the payload a repository path; the target's
                    // parent path is used here, and the source's parent becomes the single source
                    // path below.
                    WorkflowData data = session.newWorkflowData("JCR_PATH", target.getParent().getPath());
                    MetaDataMap metaDataMap = data.getMetaDataMap();

                    String prefix = GarlevelUtil.getWorkflowPropertyPrefix();
                    // Every key is built from the prefix GarlevelUtil returns; the values fix one
                    // project with English as the source, French as the only target, and one
                    // target path for French.
                    metaDataMap.put(prefix + "projectName", "Rollout created Garlevel Project");
                    metaDataMap.put(prefix + "basePath", "/content/garlevelDemo/en");
                    metaDataMap.put(prefix + "sourcePaths", new String[]{source.getParent().getPath()});
                    metaDataMap.put(prefix + "sourceLanguage", "en");
                    metaDataMap.put(prefix + "targetLanguages", new String[]{"fr"});
                    metaDataMap.put(prefix + "targetPaths_fr", new String[]{"/content/garlevelDemo/fr"});

                    // An empty map is passed as the start metadata; all project settings travel in
                    // the workflow data instead.
                    Map<String, Object> metadata = new TreeMap<String, Object>();

                    session.startWorkflow(model, data, metadata);
                }
                else
                {
                    if (target == null) debug("Target resource was null");
                    if (targetModelPath == null || targetModelPath.length() == 0) debug("Workflow model path was empty");
                }
            }
            else
            {
                debug("WorkflowSession was null");
            }
        }
        catch (Exception e)
        {
            debug("Got exception during Garlevel rollout action", e);
            throw new WCMException("Start Workflow Exception:", e);
        }

        debug("Finished garlevel rollout action.");
    }

    //get the workflow session from the source, falling back to the target; null if neither works
    private WorkflowSession getSession(Resource source, Resource target)
    {
        try
        {
            return GarlevelUtil.getWorkflowSession(source);
        }
        catch (Exception e)
        {
            debug("No workflow session from the source", e);
        }

        try
        {
            return GarlevelUtil.getWorkflowSession(target);
        }
        catch (Exception e)
        {
            LOG.warn("No workflow session from the source or the target", e);
        }

        return null;
    }

    public String getName()
    {
        return ACTION_NAME;
    }

    public String getParameterName()
    {
        return ACTION_PARAMETER;
    }

    public String[] getPropertiesNames()
    {
        return ACTION_PROPERTIES;
    }

    public int getRank()
    {
        return ACTION_RANK;
    }

    public String getTitle()
    {
        return ACTION_TITLE;
    }

    /**
     * Writes one object: name startGarlevelWorkflow, parameter msm:actionStartGarlevelWorkflow,
     * title Start Garlevel Workflow, rank 26000, and properties as an array holding enabled.
     */
    public void write(JSONWriter jsonWriter)
            throws JSONException
    {
        jsonWriter.object();
        jsonWriter.key("name").value(getName());
        jsonWriter.key("parameter").value(getParameterName());
        jsonWriter.key("title").value(getTitle());
        jsonWriter.key("rank").value(getRank());
        jsonWriter.key("properties");
        jsonWriter.array();
        for (String prop : getPropertiesNames())
            jsonWriter.value(prop);
        jsonWriter.endArray();
        jsonWriter.endObject();
    }

    /**
     * Every call also logs a fixed line at info level.
     */
    private void debug(String s, Object... o)
    {
        LOG.debug(s, o);
        LOG.info("wat");
    }

    /**
     * Calls that pass an Exception bind to this overload instead of the varargs one, so the
     * throwable is handed to SLF4J as the stack trace to log.
     */
    private void debug(String s, Exception e)
    {
        LOG.debug(s, e);
        LOG.info("wat");
    }
}
