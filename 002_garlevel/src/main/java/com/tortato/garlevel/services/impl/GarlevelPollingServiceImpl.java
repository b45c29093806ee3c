/*
 * Polls open workflows that carry Garlevel project metadata and moves their work items forward or
 * back according to the state of the linked Garlevel projects. Each run opens an admin resolver
 * and a workflow session, collects qualifying workflows through findGarlevelWorkflows, and
 * compares every work item's node title with three configured step titles. For a matching step it
 * loads the projects through getProjectsForWorkflow and asks the GarlevelManager about their
 * state, then calls moveAhead, or moveBackTo when a project is in rework. setup replaces the title
 * defaults from component properties, and the bind and unbind methods set and clear the services
 * that run depends on.
 */
package com.tortato.garlevel.services.impl;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.Route;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.granite.workflow.model.WorkflowModel;
import com.adobe.granite.workflow.model.WorkflowNode;
import com.adobe.granite.workflow.model.WorkflowTransition;
import com.garlevel.api.client.resources.Project;
import com.day.cq.search.QueryBuilder;
import com.tortato.garlevel.services.GarlevelManager;
import com.tortato.garlevel.services.GarlevelPollingService;
import com.tortato.garlevel.services.GarlevelService;
import com.tortato.garlevel.util.SimpleGraniteRoute;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;

/**
 * Checks open workflows tagged with Garlevel metadata and moves their work items on from three
 * waiting steps, based on the state of their Garlevel projects.
 */
@Component(service = { GarlevelPollingService.class, Runnable.class }, property = {
        "scheduler.expression=0 * * * * ?", "scheduler.concurrent:Boolean=false",
        "waiting.for.translation.to.start.step.title.name=Waiting for Translation to start",
        "waiting.review.to.start.step.title.name=Wait for the Review to start",
        "waiting.review.to.end.step.title.name=Wait for the Review to end" })
public class GarlevelPollingServiceImpl implements GarlevelPollingService, Runnable
{
    private static final Logger LOG = LoggerFactory.getLogger(GarlevelPollingServiceImpl.class);
    
    // Defaults for the three step titles, equal to the values declared in the component
    // properties, so matching works even before setup has read any configuration.
    private static final String WAITING_FOR_TRANSLATION_TO_START_TITLE_VALUE = "Waiting for Translation to start";
    private static final String WAITING_FOR_REVIEW_TO_START_STEP_TITLE_VALUE = "Wait for the Review to start";
    private static final String WAITING_FOR_REVIEW_TO_END_STEP_TITLE_VALUE = "Wait for the Review to end";
    
    private static final String SCHEDULER_EXPRESSION_NAME = "scheduler.expression";
    // Property keys that setup looks for; each one overrides the matching title field below.
    private static final String WAITING_FOR_TRANSLATION_TO_START_TITLE_NAME = "waiting.for.translation.to.start.step.title.name";
    private static final String WAITING_FOR_REVIEW_TO_START_STEP_TITLE_NAME = "waiting.review.to.start.step.title.name";
    private static final String WAITING_FOR_REVIEW_TO_END_STEP_TITLE_NAME = "waiting.review.to.end.step.title.name";
    
    // Titles that run compares node titles against; setup writes them on activation and
    // modification, and each polling run reads them.
    private String mWaitForTranslationToStartTitleName = WAITING_FOR_TRANSLATION_TO_START_TITLE_VALUE;
    private String mWaitForReviewToStartStepTitleName = WAITING_FOR_REVIEW_TO_START_STEP_TITLE_VALUE;
    private String mWaitForReviewToEndStepTitleName = WAITING_FOR_REVIEW_TO_END_STEP_TITLE_VALUE;

    // Answers the state questions about each project: bid process done, in review, in rework,
    // review done. It also extracts project ids from workflow metadata.
    private GarlevelManager mGarlevelManager;

    // Supplies the metadata property prefix and loads single projects by id.
    private GarlevelService client;

    private ResourceResolverFactory resourceResolverFactory;

    private SlingRepository repository;

    private QueryBuilder queryBuilder;

    public GarlevelPollingServiceImpl()
    {
    }

    @Override
    public void run()
    {
        LOG.debug("Polling service beginning");
        // Start as null so that finally releases only what was actually opened before a failure.
        Session jcrSession = null;
        WorkflowSession lWorkflowSession = null;
        ResourceResolver lResourceResolver = null;
        try
        {
            jcrSession = startSession();

            // The workflow session is adapted from this admin resolver; both are given back in
            // finally.
            lResourceResolver = resourceResolverFactory.getAdministrativeResourceResolver(null);
            lWorkflowSession = lResourceResolver.adaptTo(WorkflowSession.class);

            // The same prefix both selects workflows and locates the project ids in their
            // metadata, so the two lookups stay consistent.
            final String lPropertyPrefix = this.client.getWorkflowPropertyPrefix();
            List<Workflow> cwFlows = findGarlevelWorkflows(lWorkflowSession, lPropertyPrefix);
            LOG.debug("List of CW Workflows: '{}'", cwFlows);
            for (Workflow flow : cwFlows)
            {
                // Every work item of the workflow is checked, not only the one that made it
                // qualify, so an item on any of the three steps can be handled.
                final List<WorkItem> items = flow.getWorkItems();
                LOG.debug("Flow: '{}', list of of Workflow Items: '{}'", flow.getId(), items);
                for (WorkItem item : items)
                {
                    final WorkflowNode myNode = item.getNode();
                    final String title = myNode.getTitle();
                    LOG.debug("Node Title: '{}', item: '{}'", title, item.getId());
                    LOG.debug("Translation to Start Title: '{}'", mWaitForTranslationToStartTitleName);
                    // Titles must match exactly, including case; moveBackTo's title lookup, by
                    // contrast, ignores case.
                    if ( title.equals(mWaitForTranslationToStartTitleName))
                    {
                        boolean allDone = true;
                        try
                        {
                            List<Project> projects = getProjectsForWorkflow(flow, lPropertyPrefix, lResourceResolver);
                            LOG.debug("In Config & Bendor Selection, projects: '{}'", projects);
                            // The continue skips to the next work item, so the later title checks
                            // for this item are not tried either.
                            if (projects.size() < 1)
                            {
                                LOG.warn("Could not find any projects for workflow item {}. Is this one broken?", item.getId());
                                continue;
                            }
                            else
                            {
                                // Every project must be done with its bid process; the first
                                // project that is not sets allDone to false and ends the loop, so
                                // the item waits.
                                for (Project p : projects)
                                {
                                    LOG.debug("Project: '{}', is done with bid process: '{}'"
                                        , p.getName(), mGarlevelManager.isDoneWithBidProcess(p));
                                    if (!mGarlevelManager.isDoneWithBidProcess(p))
                                    {
                                        allDone = false;
                                        break;
                                    }
                                }
                                if (allDone)
                                {
                                    LOG.debug("Move Ahead WF Item: '{}'", item.getId());
                                    moveAhead(lWorkflowSession, item);
                                }
                            }
                        }
                        catch (GarlevelService.ServiceException e)
                        {
                            // The item stays on its step and is checked again on the next run.
                            LOG.warn("Failed to obtain Projects for Workflow (Step: " + title + "). Ignore it for now (maybe more luck next time)", e);
                        }
                    }

                    LOG.debug("Review to Start Title: '{}'", mWaitForReviewToStartStepTitleName);
                    // Moving on from this step requires every project to be in review and none in
                    // rework.
                    if ( title.equals(mWaitForReviewToStartStepTitleName))
                    {
                        boolean allDone = true;
                        try
                        {
                            List<Project> projects = getProjectsForWorkflow(flow, lPropertyPrefix, lResourceResolver);
                            LOG.debug("Flow: '{}', List of Projects: '{}'", flow.getId(), projects);
                            if (projects.size() < 1)
                            {
                                LOG.warn("Could not find any projects for workflow item {}. Is this one broken?", item.getId());
                                continue;
                            }
                            else
                            {
                                // Example: with projects A (in review) and B (in review and in
                                // rework), A passes both checks, B passes the review check but
                                // fails the rework check, so the item is not moved.
                                for (Project p : projects)
                                {
                                    LOG.debug("Project: '{}', is in review: '{}'", p.getId(), mGarlevelManager.isInReview(p));
                                    if (!mGarlevelManager.isInReview(p))
                                    {
                                        allDone = false;
                                        break;
                                    }
                                    if (mGarlevelManager.isInRework(p)) {
                                        allDone = false;
                                        break;
                                    }
                                }

                                if (allDone)
                                {
                                    LOG.debug("Flow: '{}', add done move ahead", flow.getId());
                                    moveAhead(lWorkflowSession, item);
                                }
                            }
                        }
                        catch (GarlevelService.ServiceException e)
                        {
                            LOG.warn("Failed to obtain Projects for Workflow (Step: " + title + "). Ignore it for now (maybe more luck next time)", e);
                        }
                    }

                    LOG.debug("Review to End Title: '{}'", mWaitForReviewToEndStepTitleName);
                    // This step can go three ways: back to the review-start step if any project is
                    // in rework, ahead if all reviews are done, otherwise it stays.
                    if ( title.equals(mWaitForReviewToEndStepTitleName))
                    {
                        boolean allDone = true;
                        // Set when a project is in rework; it takes priority over allDone.
                        boolean needsReword = false;
                        try
                        {
                            List<Project> projects = getProjectsForWorkflow(flow, lPropertyPrefix, lResourceResolver);
                            LOG.debug("Flow: '{}', List of Projects: '{}'", flow.getId(), projects);
                            if (projects.size() < 1)
                            {
                                LOG.warn("Could not find any projects for workflow item {}. Is this one broken?", item.getId());
                                continue;
                            }
                            else
                            {
                                // Rework is checked before review completion for each project. A
                                // project whose review is not done does not end the loop, so a
                                // later project in rework is still found. Example: A done, B not
                                // done, C in rework gives allDone false, then needsReword true, so
                                // the item moves back.
                                for (Project p : projects)
                                {
                                    LOG.debug("Project: '{}', is in rework: '{}', is review done: '{}'"
                                        , p.getId(), mGarlevelManager.isInRework(p), mGarlevelManager.isReviewDone(p));
                                    if (mGarlevelManager.isInRework(p))
                                    {
                                        needsReword = true;
                                        break;
                                    }
                                    if (!mGarlevelManager.isReviewDone(p))
                                    {
                                        allDone = false;
                                    }
                                }

                                // Rework wins: the item returns to the step named by the
                                // review-start title even if other projects have finished review.
                                if (needsReword)
                                {
                                    LOG.debug("Flow: '{}', reword needed, so jump back to: '{}'", flow.getId(), mWaitForReviewToStartStepTitleName);
                                    moveBackTo(lWorkflowSession, item, mWaitForReviewToStartStepTitleName);
                                }
                                else if (allDone)
                                {
                                    LOG.debug("Flow: '{}', add done move ahead", flow.getId());
                                    moveAhead(lWorkflowSession, item);
                                }
                            }
                        }
                        catch (GarlevelService.ServiceException e)
                        {
                            LOG.warn("Failed to obtain Projects for Workflow (Step: " + title + "). Ignore it for now (maybe more luck next time)", e);
                        }
                    }
                }
            }
        }
        catch (LoginException e)
        {
            LOG.error("Failed to Login as Admin to obtain the Resource Resolver", e);
        }
        finally
        {
            // Each resource is released independently. One that was never opened is still null and
            // is skipped.
            if (jcrSession != null)
            {
                jcrSession.logout();
            }
            if (lWorkflowSession != null)
            {
                lWorkflowSession.logout();
            }
            if (lResourceResolver != null)
            {
                lResourceResolver.close();
            }
        }

        LOG.debug("Polling service finished");
    }

    @Activate
    private void activate(final ComponentContext pComponentContext)
    {
        setup(pComponentContext);
    }

    @Modified
    private void modified(final ComponentContext pComponentContext)
    {
        setup(pComponentContext);
    }

    // Copies the three step titles from the component properties. Keys not listed here are
    // ignored. A key that is absent keeps the field's current value, which is the constant default
    // on first activation. Example: setting waiting.review.to.end.step.title.name to "Final check"
    // makes run handle items whose node is titled "Final check".
    private void setup(ComponentContext pComponentContext)
    {
        final Dictionary<String, Object> lDictionary = pComponentContext.getProperties();
        LOG.info("activate(): dictionary: {}", lDictionary);

        try
        {
            final Enumeration<String> lKeys = lDictionary.keys();
            while (lKeys.hasMoreElements())
            {
                Object lTemp = null;
                lTemp = lKeys.nextElement();
                LOG.debug("Key found: {}", lTemp);
                // The key type comes from the properties dictionary, so non-String keys are only
                // logged.
                if (lTemp instanceof String)
                {
                    String lKey = (String) lTemp;
                    if (WAITING_FOR_TRANSLATION_TO_START_TITLE_NAME.equals(lKey))
                    {
                        // Concatenating with "" turns any property value type into its string
                        // form.
                        this.mWaitForTranslationToStartTitleName = lDictionary.get(lKey) + "";
                    }
                    else if (WAITING_FOR_REVIEW_TO_START_STEP_TITLE_NAME.equals(lKey))
                    {
                        this.mWaitForReviewToStartStepTitleName = lDictionary.get(lKey) + "";
                    }
                    else if (WAITING_FOR_REVIEW_TO_END_STEP_TITLE_NAME.equals(lKey))
                    {
                        this.mWaitForReviewToEndStepTitleName = lDictionary.get(lKey) + "";
                    }
                }
                else
                {
                    LOG.info("Entry is not text: '{}'", lTemp);
                }

            }
        }
        catch (RuntimeException e)
        {
            LOG.error("Failed to Configure Workflow Properties", e);
        }

    }

    /**
     * Move the given Workflow Item ahead along its first route.
     *
     * @param wfSession The current Workflow Session.
     * @param item      The WorkItem to move ahead.
     */
    protected void moveAhead(WorkflowSession wfSession, WorkItem item)
    {
        LOG.info("All projects done for workflow item {}, moving ahead to next step.", item.getId());
        try
        {
            // Takes the first of the routes the session offers for the item and completes the item
            // along it.
            Route route = wfSession.getRoutes(item, false).get(0);
            wfSession.complete(item, route);
        }
        catch (WorkflowException e)
        {
            LOG.error("Caught a WorkflowException while trying to move ahead workflow {}", item.getWorkflow().getId());
        }
    }

    // Completes the work item along a route that leads to the step named pWorkflowStepName. An
    // existing back route is reused when one connects the current node to the target; otherwise a
    // new transition is created. A target that cannot be found raises a WorkflowException, which
    // is logged and leaves the item unchanged.
    protected void moveBackTo(WorkflowSession pWorkflowSession, WorkItem pWorkItem, String pWorkflowStepName)
    {
        LOG.info("A project is in rework for workflow item: '{}' so we need to jump to step: '{}'"
            , pWorkItem.getId(), pWorkflowStepName);
        try
        {
            final WorkflowModel lModel = pWorkItem.getWorkflow().getWorkflowModel();
            WorkflowNode lTargetWorkflowNode = getWorkflowNodeByName(pWorkflowStepName, lModel);
            WorkflowNode lCurrentWorkflowNode = pWorkItem.getNode();
            LOG.debug("Current WF Node, ID: {}, Title: {}", lCurrentWorkflowNode.getId(), lCurrentWorkflowNode.getTitle());
            LOG.debug("Target WF Node, ID: {}, Title: {}", lTargetWorkflowNode.getId(), lTargetWorkflowNode.getTitle());
            // Only back routes are searched, because the target step lies earlier in the model.
            WorkflowTransition lWorkflowTransition = findBackRouteTransition(pWorkflowSession, pWorkItem, lCurrentWorkflowNode
                , lTargetWorkflowNode, true);
            Route lWorkflowRoute = null;
            // No back route joins the two nodes, so a transition is created on the model from the
            // current node to the target. The SimpleGraniteRoute flag is false for this new
            // transition and true for an existing one.
            if (lWorkflowTransition == null)
            {
                lWorkflowTransition = lModel.createTransition(lCurrentWorkflowNode, lTargetWorkflowNode, null);
                lWorkflowRoute = new SimpleGraniteRoute(lWorkflowTransition, false);
            }
            else
            {
                lWorkflowRoute = new SimpleGraniteRoute(lWorkflowTransition, true);
            }

            // Completing with the chosen route moves the workflow to the target node.
            pWorkflowSession.complete(pWorkItem, lWorkflowRoute);
        }
        catch (WorkflowException e)
        {
            LOG.error("Caught a WorkflowException while trying to move back workflow {} to step: '{}'"
                , pWorkItem.getWorkflow().getId(), pWorkflowStepName);
        }

    }

    // Looks up the node first by treating the name as a node key in the model, then by comparing
    // titles ignoring case; the first title match wins. Throws a WorkflowException when neither
    // finds a node, so callers never receive null.
    protected WorkflowNode getWorkflowNodeByName(String pTargetNodeName, WorkflowModel pModel) throws WorkflowException
    {
        WorkflowNode lReturn = pModel.getNode(pTargetNodeName);
        if (lReturn == null)
        {
            //Let's try to find the node by Title
            List<WorkflowNode> lNodeList = pModel.getNodes();
            for (WorkflowNode lNode : lNodeList)
            {
                if (pTargetNodeName.equalsIgnoreCase(lNode.getTitle()))
                {
                    lReturn = lNode;
                    break;
                }
            }
            if (lReturn == null)
            {
                throw new WorkflowException("Target Workflow not found for Title: '" + pTargetNodeName + "'");
            }
        }
        return lReturn;
    }

    // Searches the item's routes, or only its back routes when pOnlyBackRoutes is true, for a
    // transition from pStart to pEnd. Returns the first such transition, or null if none connects
    // the two nodes.
    protected WorkflowTransition findBackRouteTransition(WorkflowSession pSession, WorkItem pItem, WorkflowNode pStart
        , WorkflowNode pEnd, boolean pOnlyBackRoutes) throws WorkflowException
    {
        List<Route> lRoutes = pOnlyBackRoutes ? pSession.getBackRoutes(pItem, false) : pSession.getRoutes(pItem, false);
        for (Route lRoute : lRoutes)
        {
            List<WorkflowTransition> lWorkflowTransitions = lRoute.getDestinations();
            for (WorkflowTransition lTransition : lWorkflowTransitions)
            {
                // Both ends must match; a route that starts at the current node but ends elsewhere
                // is ignored.
                if (lTransition.getFrom().equals(pStart) && lTransition.getTo().equals(pEnd))
                {
                    return lTransition;
                }
            }
        }
        return null;
    }

    /**
     * Retrieve all projects associated with the given Flow.
     *
     * @param flow              The workflow whose metadata holds the Garlevel ids.
     * @param pPropertyPrefix   The prefix of the workflow metadata properties.
     * @param pResourceResolver The resource resolver used to look up the ids.
     * @return The projects that could be found; missing ones are skipped.
     */
    protected List<Project> getProjectsForWorkflow(Workflow flow, String pPropertyPrefix, ResourceResolver pResourceResolver) throws GarlevelService.ServiceException
    {
        final MetaDataMap mdm = flow.getMetaDataMap();
        // Ids come from the workflow metadata under the given prefix; the manager resolves them
        // and may use the resolver for lookups.
        final int[] ids = mGarlevelManager.getGarlevelIds(mdm, pPropertyPrefix, pResourceResolver);
        final List<Project> projects = new ArrayList<Project>();

        // Each id is loaded separately. Projects that come back null are skipped, so the list can
        // be shorter than the ids. Example: ids 7 and 9 with 9 not found gives a single-project
        // list; no found projects gives an empty list, which run treats as a broken item.
        for (int i : ids)
        {
            final Project p = this.client.getProject(i);
            if (p != null)
            {
                projects.add(p);
            }
            else
            {
                LOG.warn("Could not find garlevel project with id {} in workflow {}", i, flow.getId());
            }
        }

        return projects;
    }

    /**
     * Return a list of all open workflows whose metadata contains a Garlevel project path.
     *
     * @return The matching workflows, empty if none were found or the lookup failed.
     */
    protected List<Workflow> findGarlevelWorkflows(WorkflowSession wfSession, String pPropertyPrefix)
    {
        // Workflows are collected from the active work items, because the session exposes them per
        // item.
        final List<Workflow> cwFlows = new ArrayList<Workflow>();
        try
        {
            final WorkItem[] lActiveWorkItems = wfSession.getActiveWorkItems();
            for (WorkItem lWorkItem : lActiveWorkItems)
            {
                final Workflow flow = lWorkItem.getWorkflow();
                // Workflows in the ABORTED or COMPLETED state are skipped even if an active item
                // still points to them.
                if (flow.getState().equals("ABORTED") || flow.getState().equals("COMPLETED"))
                {
                    LOG.debug("Workflow: '{}' has ended", flow.getId());
                }
                else
                {
                    final MetaDataMap mdm = flow.getMetaDataMap();
                    LOG.debug("Workflow: '{}' has meta data map: '{}'", flow.getId(), mdm);
                    // A workflow qualifies only if its metadata holds a String under the prefix
                    // plus "projectPath". For example, the prefix "cw." gives the key
                    // "cw.projectPath". A workflow with several active items is listed once.
                    final String lPagePath = mdm.get(pPropertyPrefix + "projectPath", String.class);
                    if (lPagePath != null && cwFlows.stream().noneMatch(f -> f.getId().equals(flow.getId())))
                    {
                        cwFlows.add(flow);
                    }
                }
            }
        }
        catch (WorkflowException e)
        {
            LOG.error("Caught WorkflowException trying to find garlevel workflows");
        }

        return cwFlows;
    }

    // utility method to start a session
    private Session startSession()
    {
        try
        {
            // Opens an administrative session on the crx.default workspace. On failure it returns
            // null, and run carries on because finally checks for null before logging out.
            return repository.loginAdministrative("crx.default");
        }
        catch (RepositoryException e)
        {
            LOG.error("Could not get repository session, caught RepositoryException", e);
            return null;
        }
    }

    // Stores the manager that run and getProjectsForWorkflow query.
    @Reference(name = "mGarlevelManager", unbind = "unbindMGarlevelManager")
    protected void bindMGarlevelManager(final GarlevelManager mGarlevelManager)
    {
        this.mGarlevelManager = mGarlevelManager;
    }

    // Clears the field only when the instance being removed is the one held, so removing an older
    // reference does not wipe a newer binding.
    protected void unbindMGarlevelManager(final GarlevelManager manager)
    {
        if (this.mGarlevelManager == manager)
        {
            this.mGarlevelManager = null;
        }
    }

    // Stores the client that supplies the property prefix and loads projects.
    @Reference(name = "client", unbind = "unbindClient")
    protected void bindClient(final GarlevelService client)
    {
        this.client = client;
    }

    // Same identity check as the other unbind methods.
    protected void unbindClient(final GarlevelService service)
    {
        if (this.client == service)
        {
            this.client = null;
        }
    }

    // Stores the factory from which run obtains its admin resource resolver.
    @Reference(name = "resourceResolverFactory", unbind = "unbindResourceResolverFactory")
    protected void bindResourceResolverFactory(final ResourceResolverFactory resourceResolverFactory)
    {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(final ResourceResolverFactory factory)
    {
        if (this.resourceResolverFactory == factory)
        {
            this.resourceResolverFactory = null;
        }
    }

    // Stores the repository that startSession logs into.
    @Reference(name = "repository", unbind = "unbindRepository")
    protected void bindRepository(final SlingRepository repository)
    {
        this.repository = repository;
    }

    protected void unbindRepository(final SlingRepository repository)
    {
        if (this.repository == repository)
        {
            this.repository = null;
        }
    }

    // Stores the query builder reference.
    @Reference(name = "queryBuilder", unbind = "unbindQueryBuilder")
    protected void bindQueryBuilder(final QueryBuilder queryBuilder)
    {
        this.queryBuilder = queryBuilder;
    }

    // Clears the query builder only when it is the instance currently held.
    protected void unbindQueryBuilder(final QueryBuilder builder)
    {
        if (this.queryBuilder == builder)
        {
            this.queryBuilder = null;
        }
    }
}
