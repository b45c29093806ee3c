/*
 * Base for Granite workflow process steps. execute opens an administrative resource resolver,
 * wraps the work item in a GraniteWorkflowContext, resolves a JCR_PATH payload and passes it to
 * the subclass's executeOnResource, then closes the resolver. Subclasses steer the workflow
 * through jumpToRetry and jumpToFailure, which look up target nodes named in the model arguments
 * and end in jumpToNode; that completes the work item along a back route or a newly created
 * transition. Only one jump is allowed per execution, tracked per thread, and when no jump
 * happened the step's auto-advance flag is written from handlerAdvance. An optional log message
 * with placeholders is written before and after each run.
 */
package com.tortato.garlevel.workflows;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.Route;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.granite.workflow.model.WorkflowModel;
import com.adobe.granite.workflow.model.WorkflowNode;
import com.adobe.granite.workflow.model.WorkflowTransition;
import com.tortato.garlevel.util.SimpleGraniteRoute;

import java.util.List;
import java.util.Set;

import javax.jcr.PropertyType;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;

public abstract class AbstractGraniteResourceHandler implements WorkflowProcess  {

    /**
     * Argument names read by the jump logic: the failure and retry node names, the retry counter
     * and its limit, the node to return to and the retry timeout.
     */
    public static final String WFX_FAILURE_NODE             = "wfx.failure.node";
    public static final String WFX_RETRY_NODE               = "wfx.retry.node";
    public static final String WFX_RETRY_COUNT              = "wfx.retry.count";
    public static final String WFX_MAX_RETRY_COUNT          = "wfx.max.retry.count";
    public static final String WFX_RETRY_RETURN_NODE        = "wfx.retry.return.target.node";
    public static final String WFX_RETRY_TIMEOUT_VALUE      = "wfx.retry.timeout.value";
    /**
     * 10 × 60 × 1000 = 600000, used when no retry timeout is configured.
     */
    public static final long   WFX_DEFAULT_TIMEOUT_VALUE    = (10l * 60l * 1000l) ;
    public static final String WFX_LOG_MESSAGE              = "wfx.log.message";

    /**
     * Placeholder names as they appear between braces in wfx.log.message; names are lowercased
     * before matching, so {Payload} also works.
     */
    public static final String PLACEHOLDER_PAYLOAD          = "payload";
    public static final String PLACEHOLDER_MODEL_ARGUMENTS  = "model";
    public static final String PLACEHOLDER_WORKFLOW_ARGUMENTS  = "workflow";
    public static final String PLACEHOLDER_START_COMMENT    = "start-comment";

    public static final String TYPE_JCR_PATH                = "JCR_PATH";

    Logger LOG = LoggerFactory.getLogger(getClass());

    private ResourceResolverFactory mResourceResolverFactory;

    /**
     * Written as PROCESS_AUTO_ADVANCE after each execution that made no jump; true unless a
     * subclass passes false to the constructor.
     */
    private boolean handlerAdvance = true;
    /**
     * Per thread, so executions running side by side on the shared step keep their own; reset at
     * the start of each execute, it allows one jump per execution.
     */
    private final ThreadLocal<Boolean> alreadyJumped = ThreadLocal.withInitial(() -> false);

    @Activate
    void activate(ComponentContext pComponentContext) {
        setup(pComponentContext, true);
    }

    @Modified
    protected void modified(ComponentContext pComponentContext) {
        setup(pComponentContext, false);
    }

    @Deactivate
    protected void deactivate(ComponentContext context) {
    }

    /**
     * Opens a resolver only for init and closes it in the finally block; a login failure becomes
     * an IllegalArgumentException, which makes activation or modification fail.
     */
    protected void setup(ComponentContext pComponentContext, boolean pDoActivate) {
        pComponentContext.getProperties();
        ResourceResolver lResourceResolver = null;
        try {
            lResourceResolver = resourceResolver();
            init(lResourceResolver);
        } catch(WorkflowException pE) {
            throw new IllegalArgumentException("Failed to get Resource Resolver", pE);
        } finally {
            closeResolver(lResourceResolver);
        }
    }

    public AbstractGraniteResourceHandler() {
    }

    public AbstractGraniteResourceHandler(boolean pHandlerAdvance) {
        handlerAdvance = pHandlerAdvance;
    }

    /**
     * Hook for subclasses that need repository access at activation; the resolver is closed right
     * after it returns, so it must not be kept.
     */
    void init(ResourceResolver pResourceResolver) {
    }

    @Override
    public final void execute(WorkItem pItem, WorkflowSession pSession, MetaDataMap pArguments) throws WorkflowException {
        LOG.info("------------------------------ {}.java  START ------------------------------", getClass().getSimpleName());
        ResourceResolver lResourceResolver=null;
        GraniteWorkflowContext lWorkflowContext = null;
        alreadyJumped.set(false);
        try {
            lResourceResolver = resourceResolver();
            // The context bundles the work item, arguments, resolver and session for the subclass
            // and for the jump helpers.
            lWorkflowContext = new GraniteWorkflowContext(pItem, pArguments, lResourceResolver, pSession);

            logLogMessage(lWorkflowContext);

            WorkflowData lWorkflowData = pItem.getWorkflowData();
            LOG.info("WF Data: {}, Payload Type: {}", lWorkflowData, (lWorkflowData != null ? lWorkflowData.getPayloadType() : "null") );
            // Payloads that are not JCR_PATH skip executeOnResource but still get the auto-advance
            // flag below.
            if (lWorkflowData != null && lWorkflowData.getPayloadType() != null && lWorkflowData.getPayloadType().equals(TYPE_JCR_PATH)) {
                String lPath = lWorkflowData.getPayload().toString();
                LOG.info("Path of the Content '{}'", lPath);

                // resolve is used rather than getResource, so a path with no resource yields a
                // non-existing resource instead of null.
                Resource lResource = lResourceResolver.resolve(lPath);

                executeOnResource(lResource, lWorkflowContext);
            }
            // After a jump, jumpToNode has already set the flag to false and completed the work
            // item; writing handlerAdvance here would override that.
            if (!alreadyJumped.get()) {
                lWorkflowContext.getModelDataMap().put("PROCESS_AUTO_ADVANCE", handlerAdvance);
            }
        } catch (RuntimeException e) {
            LOG.error("WF Failed", e);
            jumpToFailure("WF Failed", lWorkflowContext, e);
        } catch (Util.ArgumentsException e) {
            LOG.error("WF Failed", e);
            jumpToFailure("WF Failed", lWorkflowContext, e);
        } catch (Error e) {
            LOG.error("WF Failed", e);
            jumpToFailure("WF Failed", lWorkflowContext, e);
        } finally {
            closeResolver(lResourceResolver);
            // The log message is written both before and after the step, when the step got
            // that far.
            if (lWorkflowContext != null) {
                logLogMessage(lWorkflowContext);
            }
            LOG.info("------------------------------ {}.java  END ------------------------------", getClass().getSimpleName());
        }
    }

    /**
     * Sends the work item to the retry node until the retry count reaches its limit, then to the
     * failure node. Example with the default limit of 10: a count of 0 is stored as 1.0 and the
     * item jumps to the retry node; once a count of 10 is read, 10 < 10 fails and jumpToFailure
     * runs. Without a retry node argument it also falls back to failure.
     */
    void  jumpToRetry(String pMessage, GraniteWorkflowContext pWorkflowContext, Throwable pThrowable) throws WorkflowException {
        LOG.debug("Jump To Retry: Message: '{}'", pMessage);
        try {
            if (pWorkflowContext == null) {
                LOG.warn("Workflow Context not provided");
                throw new WorkflowException("Workflow Context was not provided", pThrowable);
            }
            String lRetryNode = Util.getArgument(pWorkflowContext.getModelArguments(), WFX_RETRY_NODE);
            double lNumberOfRetries = pWorkflowContext.getWorkflowArguments().get(WFX_RETRY_COUNT, 0.0d);
            LOG.debug("Retry Node: '{}', Number of Retries: '{}'", lRetryNode, lNumberOfRetries);
            double lMaximumNumberOfRetries = pWorkflowContext.getModelArguments().get(WFX_MAX_RETRY_COUNT, 10.0d);
            // A missing timeout reads as -1 and is then read again with the default of 600000.
            long lTimeoutValue = pWorkflowContext.getModelArguments().get(WFX_RETRY_TIMEOUT_VALUE, -1);
            if (lTimeoutValue < 0) {
                lTimeoutValue = pWorkflowContext.getModelArguments().get(WFX_RETRY_TIMEOUT_VALUE, WFX_DEFAULT_TIMEOUT_VALUE);
            }
            LOG.debug("Max Number of Retries: '{}', Timeout Value: '{}'", lMaximumNumberOfRetries, lTimeoutValue);
            if (lNumberOfRetries < lMaximumNumberOfRetries) {
                //Store the values
                pWorkflowContext.getWorkflowDataMap().put(WFX_RETRY_COUNT, (lNumberOfRetries +1.0d));
                // Records the id of the node that is jumping, alongside the incremented count and
                // the timeout, in the workflow data.
                pWorkflowContext.getWorkflowDataMap().put(WFX_RETRY_RETURN_NODE,  pWorkflowContext.getWorkItem().getNode().getId());
                pWorkflowContext.getWorkflowDataMap().put("wfx.time.period.value.parameter",  lTimeoutValue);
                LOG.debug("Jump to Node: '{}'",lRetryNode);
                jumpToNode(lRetryNode, pWorkflowContext);
            } else {
                LOG.debug("Jump to Failure");
                jumpToFailure(pMessage, pWorkflowContext, pThrowable);
            }
        } catch (Util.ArgumentsException e) {
            LOG.debug("Workflow failed but did not find a Retry Node. Try to find a Failure Node", e);
            jumpToFailure(pMessage, pWorkflowContext, pThrowable);
        }
    }

    /**
     * Jumps to the node named by wfx.failure.node; when that argument is missing, the step ends
     * with a WorkflowException carrying the original cause.
     */
    void  jumpToFailure(String pMessage, GraniteWorkflowContext pWorkflowContext, Throwable pThrowable) throws WorkflowException {
        LOG.debug("Jump To Retry: Message: '{}'", pMessage);
        try {
            if (pWorkflowContext == null) {
                LOG.warn("Workflow Context not provided");
                throw new WorkflowException("Workflow Context was not provided", pThrowable);
            }
            String lFailureNode = Util.getArgument(pWorkflowContext.getModelArguments(), WFX_FAILURE_NODE);
            LOG.debug("Got the Failure Node to jump to: '{}'", lFailureNode);
            jumpToNode(lFailureNode, pWorkflowContext);
        } catch (Util.ArgumentsException e) {
            throw new WorkflowException("Workflow failed and the issue could not be resolved or gracefully handled", pThrowable);
        }
    }

    /**
     * Moves the workflow to a node named by id or title. Auto-advance is switched off so the
     * engine does not also take the default route. The work item is then completed along an
     * existing back route to the target, or along a transition created from the current node. A
     * second call in the same execution throws before anything changes.
     */
    protected void jumpToNode(String pTargetNodeName, GraniteWorkflowContext pWorkflowContext) throws WorkflowException {
        if (alreadyJumped.get()) {
            throw new WorkflowException("We already jumped in this Workflow. So subsequent jumps are not allowed");
        }
        WorkflowModel lModel = pWorkflowContext.getWorkflowModel();
        WorkflowNode lTargetWorkflowNode = getWorkflowNodeByName(pTargetNodeName, lModel);
        WorkflowNode lCurrentWorkflowNode = pWorkflowContext.getWorkflowNode();
        LOG.debug("Current WF Node, ID: {}, Title: {}", lCurrentWorkflowNode.getId(), lCurrentWorkflowNode.getTitle());
        LOG.debug("Target WF Node, ID: {}, Title: {}", lTargetWorkflowNode.getId(), lTargetWorkflowNode.getTitle());

        //Stop AEM from moving along
        pWorkflowContext.getModelDataMap().put("PROCESS_AUTO_ADVANCE", false);

        WorkflowTransition lWorkflowTransition;
        //Is there a back edge from the current Node to this node
        lWorkflowTransition = findBackRouteTransition(pWorkflowContext, lTargetWorkflowNode, true);
        Route lWorkflowRoute;
        if (lWorkflowTransition == null) {
            //No, then construct one.
            lWorkflowTransition = lModel.createTransition(lCurrentWorkflowNode, lTargetWorkflowNode, null);
            lWorkflowRoute = new SimpleGraniteRoute(lWorkflowTransition, false);
        } else {
            //Yes, lets reuse it
            lWorkflowRoute = new SimpleGraniteRoute(lWorkflowTransition, true);
        }
        //Complete this Work Item so the workflow transitions to the target node
        pWorkflowContext.getWorkflowSession().complete(pWorkflowContext.getWorkItem(), lWorkflowRoute);
        // Set only after complete returns, so a failed completion still leaves a further jump
        // possible.
        alreadyJumped.set(true);
    }

    /**
     * Tries the name as a node id first, then as a title compared without regard to case, taking
     * the first match in model order; throws when neither matches.
     */
    protected WorkflowNode getWorkflowNodeByName(String pTargetNodeName, WorkflowModel pModel) throws WorkflowException {
        WorkflowNode lReturn = pModel.getNode(pTargetNodeName);
        if (lReturn == null) {
            List<WorkflowNode> lNodeList = pModel.getNodes();
            for (WorkflowNode lNode : lNodeList) {
                if (pTargetNodeName.equalsIgnoreCase(lNode.getTitle())) {
                    lReturn = lNode;
                    break;
                }
            }
            if (lReturn == null) {
                throw new WorkflowException("Target Workflow not found for Title: '" + pTargetNodeName +"'" );
            }
            return lReturn;
        }
        return lReturn;
    }

    /**
     * Returns the first transition leading from the current node straight to pEnd, searching the
     * work item's back routes, or all its routes when pOnlyBackRoutes is false; returns null when
     * there is none.
     */
    protected WorkflowTransition findBackRouteTransition(GraniteWorkflowContext pWorkflowContext, WorkflowNode pEnd, boolean pOnlyBackRoutes) throws WorkflowException {
        WorkflowSession lWorkflowSession = pWorkflowContext.getWorkflowSession();
        WorkItem lWorkItem = pWorkflowContext.getWorkItem();
        List<Route> lRoutes = pOnlyBackRoutes ? lWorkflowSession.getBackRoutes(lWorkItem, false) :
                lWorkflowSession.getRoutes(lWorkItem, false);
        for (Route lRoute : lRoutes) {
            List<WorkflowTransition> lWorkflowTransitions = lRoute.getDestinations();
            for (WorkflowTransition lTransition : lWorkflowTransitions) {
                if (lTransition.getFrom().equals(pWorkflowContext.getWorkflowNode()) && lTransition.getTo().equals(pEnd)) {
                    return lTransition;
                }
            }
        }
        return null;
    }

    abstract void executeOnResource(Resource pResource, GraniteWorkflowContext pWorkflowContext) throws WorkflowException, Util.ArgumentsException;

    /**
     * Each call opens a new administrative resolver; the caller owns it and must pass it to
     * closeResolver.
     */
    ResourceResolver resourceResolver() throws WorkflowException {
        try {
            return mResourceResolverFactory.getAdministrativeResourceResolver(null);
        } catch(LoginException pE) {
            throw new WorkflowException("Failed to login to obtain a Resource Resolver", pE);
        }
    }

    /**
     * Logs out the adapted JCR session and closes the resolver; a null resolver or an
     * already-closed session is ignored.
     */
    void closeResolver(ResourceResolver pResolver) {
        if (pResolver != null) {
            LOG.debug("Resolver isn't null: {}", pResolver);
            Session lSession = pResolver.adaptTo(Session.class);
            LOG.debug("Session: {}, is live: {}", lSession, (lSession != null ? lSession.isLive()+"" : "null"));
            if (lSession != null && lSession.isLive()) {
                LOG.debug("Logout session: {}", lSession);
                lSession.logout();
                LOG.debug("DONE: Logout session: {}", lSession);
            }
            pResolver.close();
        }
    }

    /**
     * Logs wfx.log.message from the model arguments after filling in its placeholders; the empty
     * default means nothing is logged when the argument is absent.
     */
    public void logLogMessage(GraniteWorkflowContext pWorkflowContext) {
        String lMessage = pWorkflowContext.getModelArguments().get(WFX_LOG_MESSAGE, "");
        LOG.debug("Log Log Message: '{}'", lMessage);
        if (lMessage.length() > 0) {
            String lParsedMessage = parsePlaceholders(lMessage, pWorkflowContext);
            LOG.info(lParsedMessage);
        }
    }


    /**
     * Replaces the {payload}, {model}, {workflow} and {start-comment} placeholders in a log message.
     */
    String   parsePlaceholders(String pMessage, GraniteWorkflowContext pWorkflowContext) {
        WorkItem lItem = pWorkflowContext.getWorkItem();
        int lStart = -1;
        String lReturn = "";
        int lEnd = -1;
        // Copies the text between placeholders and replaces each {name}; lEnd starts at -1, so the
        // first search begins at index 0. Example: "Path {payload} done" with payload /a gives
        // "Path '/a' done", and an unknown {x} gives "'placeholder: x unknown'".
        while (true) {
            // The next placeholder starts after the end of the last one.
            lStart = pMessage.indexOf("{", lEnd+1);
            if (lStart < 0) {
                //Get the last bit of the message, if there is some left.
                if (pMessage.length() > lEnd) {
                    lReturn += pMessage.substring(lEnd+1);
                }
                break;
            }
            lReturn += pMessage.substring(lEnd+1, lStart);
            // A "{" with no later "}" ends the loop with the rest of the message copied unchanged.
            lEnd = pMessage.indexOf("}", lStart);
            if (lEnd > lStart) {

                // Everything between the braces is the name, so "{a{b}" looks up "a{b" and is
                // reported as unknown.
                String lName = pMessage.substring(lStart + 1, lEnd).toLowerCase();
                String lValue = null;
                if (PLACEHOLDER_PAYLOAD.equals(lName)) {
                    WorkflowData lWorkflowData = lItem.getWorkflowData();
                    Object lPayload = (lWorkflowData != null) ? lWorkflowData.getPayload() : null;
                    if (lPayload != null) {
                        lValue = "'" + lPayload + "'";
                    } else {
                        lValue = "'not found'";
                    }
                } else if (PLACEHOLDER_MODEL_ARGUMENTS.equals(lName)) {
                    lValue = "'" + toString(pWorkflowContext.getModelDataMap()) + "'";
                } else if (PLACEHOLDER_WORKFLOW_ARGUMENTS.equals(lName)) {
                    lValue = "'" + toString(pWorkflowContext.getWorkflowDataMap()) + "'";
                } else if (PLACEHOLDER_START_COMMENT.equals(lName)) {
                    if (pWorkflowContext.getWorkflowDataMap() != null) {
                        lValue = "'" + pWorkflowContext.getWorkflowDataMap().get("startComment", String.class) + "'";
                    } else {
                        lValue = "'not found'";
                    }
                }
                if (lValue != null) {
                    lReturn += lValue;
                } else {
                    lReturn = lReturn + "'placeholder: " + lName + " unknown'";
                }
            } else {
                //No end found
                lReturn += pMessage.substring(lStart);
                break;
            }
        }
        return lReturn;
    }

    /**
     * Lists each key on its own line as key = 'value', followed by the JCR property type for Value
     * entries or the Java class otherwise, and writes "key is NULL" when there is no value.
     */
    private String   toString(MetaDataMap pArguments) {
        String lReturn = "{ ";
        Set<String> lKeys = pArguments.keySet();
        for (String lKey : lKeys) {
            Object lTemp = pArguments.get(lKey, Object.class);
            String lClass = "";
            String lValue = null;
            if (lTemp != null) {
                lClass = (lTemp instanceof Value) ? "type: " + PropertyType.nameFromValue(((Value) lTemp).getType()) :
                        "class: " + lTemp.getClass().getName();
                lValue = pArguments.get(lKey, String.class);
            }
            if (lValue != null) {
                //Strip opening braces from the value
                while (true) {
                    // Removes every "{" from the value: "a{b{" becomes "ab{" and then "ab".
                    int lIndex = lValue.indexOf("{");
                    if (lIndex < 0) break;
                    if (lIndex < lValue.length() - 1)
                        lValue = lValue.substring(0, lIndex) + lValue.substring(lIndex + 1);
                    else
                        lValue = lValue.substring(0, lIndex);
                }

                lReturn += ("\n" + lKey + " = '" + lValue + "', " + lClass);
            } else {
                lReturn += ("\n" + lKey + " is NULL");
            }
        }
        lReturn += " }";
        return lReturn;
    }

    @Reference(name = "mResourceResolverFactory", unbind = "unbindMResourceResolverFactory")
    protected void bindMResourceResolverFactory(ResourceResolverFactory pResourceResolverFactory) {
        mResourceResolverFactory = pResourceResolverFactory;
    }
    /**
     * Only clears the field when the departing instance is the one held, so a replacement bound
     * first is not lost.
     */
    protected void unbindMResourceResolverFactory(ResourceResolverFactory pResourceResolverFactory) {
        if (mResourceResolverFactory == pResourceResolverFactory) {
            mResourceResolverFactory = null;
        }
    }

}
