/*
 * Keeps every model, workflow and queued step in memory on the engine object, so that state lasts
 * only as long as the engine does. Workflows and items draw their ids from one shared counter, so
 * the first start gives workflow-1 and then item-2 for its first step, while the server's ids are
 * repository paths.
 */
package com.tortato.stubs.host;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.Route;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.granite.workflow.metadata.SimpleMetaDataMap;
import com.adobe.granite.workflow.model.WorkflowModel;
import com.adobe.granite.workflow.model.WorkflowNode;
import com.adobe.granite.workflow.model.WorkflowTransition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the Granite workflow engine, which no served package provides. A model is read from
 * the repository: its "nodes" children in order (title, type START, PROCESS, PARTICIPANT or END,
 * and a "metaData" child with the PROCESS label and the step's arguments) and its "transitions"
 * children (from, to, and back=true for a back transition). A WorkflowSession comes from
 * resolver.adaptTo(WorkflowSession.class) through {@link #adapterFactory()}. As on the server,
 * process steps run after startWorkflow has returned, as jobs: {@link #runJobs()} plays the job
 * queue, running each step's WorkflowProcess (found by its process.label) with a copy of its
 * arguments, then advancing along the first forward route unless the step completed the item
 * itself or set PROCESS_AUTO_ADVANCE to false. Participant steps wait until their item is
 * completed.
 */
public class WorkflowEngine {

    private static final Logger LOG = LoggerFactory.getLogger(WorkflowEngine.class);

    public static final String[] ADAPTABLES = { ResourceResolver.class.getName() };
    public static final String[] ADAPTERS = { WorkflowSession.class.getName() };

    private final BundleContext bundleContext;
    private final ResourceResolverFactory resolverFactory;
    private final Map<String, WorkflowModel> models = new LinkedHashMap<String, WorkflowModel>();
    private final Map<String, Instance> workflows = new LinkedHashMap<String, Instance>();
    private final Deque<Item> jobs = new ArrayDeque<Item>();
    private int nextId = 1;

    public WorkflowEngine(BundleContext bundleContext, ResourceResolverFactory resolverFactory) {
        this.bundleContext = bundleContext;
        this.resolverFactory = resolverFactory;
    }

    /**
     * Register as an AdapterFactory service with ADAPTABLES and ADAPTERS as properties.
     */
    public AdapterFactory adapterFactory() {
        return new AdapterFactory() {
            @Override
            public <T> T getAdapter(Object adaptable, Class<T> type) {
                return type == WorkflowSession.class ? type.cast(session((ResourceResolver) adaptable)) : null;
            }
        };
    }

    private WorkflowSession session(ResourceResolver resolver) {
        return Partial.of(WorkflowSession.class, new Session(resolver));
    }

    /**
     * Runs the queued process steps, and the ones they lead to, until only waiting steps are left.
     */
    public synchronized int runJobs() throws Exception {
        int executed = 0;
        while (!jobs.isEmpty()) {
            Item item = jobs.poll();
            if (item.completed) {
                continue;
            }
            executed++;
            MetaDataMap arguments = new SimpleMetaDataMap();
            arguments.putAll(item.node.getMetaDataMap());
            String label = arguments.get("PROCESS", String.class);
            Collection<ServiceReference<WorkflowProcess>> processes = bundleContext.getServiceReferences(
                    WorkflowProcess.class, "(process.label=" + label + ")");
            if (processes.isEmpty()) {
                throw new WorkflowException("No workflow process with label '" + label + "'");
            }
            ResourceResolver resolver = resolverFactory.getAdministrativeResourceResolver(null);
            try {
                bundleContext.getService(processes.iterator().next()).execute(item.proxy, session(resolver), arguments);
            } catch (WorkflowException e) {
                LOG.error("Step '{}' of workflow {} failed; the workflow is aborted", item.node.getTitle(),
                        item.workflow.id, e);
                item.workflow.state = "ABORTED";
                item.workflow.items.remove(item);
                continue;
            } finally {
                resolver.close();
            }
            if (!item.completed && arguments.get("PROCESS_AUTO_ADVANCE", Boolean.TRUE)) {
                complete(item, routes(item, false).get(0));
            }
        }
        return executed;
    }

    /**
     * The titles of the steps the workflow has entered, in order.
     */
    public List<String> stepsPassed(String workflowId) {
        return workflows.get(workflowId).history;
    }

    // === Workflow state ========================================================================

    private void enter(Instance workflow, WorkflowNode node) {
        workflow.history.add(node.getTitle());
        if ("END".equals(node.getType())) {
            workflow.state = "COMPLETED";
            return;
        }
        Item item = new Item(workflow, node);
        workflow.items.add(item);
        // Participant items get no assignee, unlike on the server, which assigns them to the
        // step's participant.
        if ("PROCESS".equals(node.getType())) {
            jobs.add(item);
        }
    }

    private synchronized void complete(Item item, Route route) throws WorkflowException {
        if (item.completed) {
            throw new WorkflowException("Work item " + item.id + " was already completed");
        }
        item.completed = true;
        item.workflow.items.remove(item);
        enter(item.workflow, route.getDestinations().get(0).getTo());
    }

    private List<Route> routes(Item item, boolean back) {
        List<Route> routes = new ArrayList<Route>();
        for (WorkflowTransition transition : item.node.getTransitions()) {
            if (((Transition) ((Partial.Unwrappable) transition).unwrap()).back == back) {
                routes.add(Partial.of(Route.class, new SingleRoute(transition, back)));
            }
        }
        return routes;
    }

    private WorkflowModel loadModel(ResourceResolver resolver, String path) throws WorkflowException {
        WorkflowModel model = models.get(path);
        if (model == null) {
            Resource resource = resolver.getResource(path);
            if (resource == null) {
                throw new WorkflowException("No workflow model at " + path);
            }
            model = Partial.of(WorkflowModel.class, new Model(path, resource));
            models.put(path, model);
        }
        return model;
    }

    // === The host objects ======================================================================

    public class Session {
        /**
         * Members of WorkflowSession beyond the ones below, such as terminateWorkflow,
         * suspendWorkflow or resumeWorkflow, throw UnsupportedOperationException through Partial,
         * while the server's session carries them out. As a result, a workflow here never reaches
         * the SUSPENDED state.
         */
        private final ResourceResolver resolver;

        Session(ResourceResolver resolver) {
            this.resolver = resolver;
        }

        public WorkflowModel getModel(String path) throws WorkflowException {
            return loadModel(resolver, path);
        }

        public WorkflowData newWorkflowData(String payloadType, Object payload) {
            return Partial.of(WorkflowData.class, new Data(payloadType, payload));
        }

        public Workflow startWorkflow(WorkflowModel model, WorkflowData data, Map<String, Object> metaData)
                throws WorkflowException {
            synchronized (WorkflowEngine.this) {
                Instance workflow = new Instance("workflow-" + nextId++, model, data);
                data.getMetaDataMap().putAll(metaData);
                workflows.put(workflow.id, workflow);
                WorkflowNode start = model.getNodes().get(0);
                workflow.history.add(start.getTitle());
                for (WorkflowTransition transition : start.getTransitions()) {
                    enter(workflow, transition.getTo());
                }
                return workflow.proxy;
            }
        }

        public Workflow getWorkflow(String id) throws WorkflowException {
            Instance workflow = workflows.get(id);
            if (workflow == null) {
                throw new WorkflowException("No workflow " + id);
            }
            return workflow.proxy;
        }

        /**
         * Every open item of every running workflow is returned, whatever its participant, where
         * the server returns only the items in the session user's inbox.
         */
        public WorkItem[] getActiveWorkItems() {
            List<WorkItem> items = new ArrayList<WorkItem>();
            for (Instance workflow : workflows.values()) {
                if ("RUNNING".equals(workflow.state)) {
                    items.addAll(workflow.getWorkItems());
                }
            }
            return items.toArray(new WorkItem[0]);
        }

        /**
         * expand does not change the result here, unlike on the server, where it expands OR splits
         * into their single routes.
         */
        public List<Route> getRoutes(WorkItem item, boolean expand) {
            return routes(item(item), false);
        }

        public List<Route> getBackRoutes(WorkItem item, boolean expand) {
            return routes(item(item), true);
        }

        public void complete(WorkItem item, Route route) throws WorkflowException {
            WorkflowEngine.this.complete(item(item), route);
        }

        private Item item(WorkItem proxy) {
            return (Item) ((Partial.Unwrappable) proxy).unwrap();
        }

        public void logout() {
        }
    }

    public class Instance {
        final String id;
        final WorkflowModel model;
        final WorkflowData data;
        final List<Item> items = new ArrayList<Item>();
        final List<String> history = new ArrayList<String>();
        String state = "RUNNING";
        final Workflow proxy;

        Instance(String id, WorkflowModel model, WorkflowData data) {
            this.id = id;
            this.model = model;
            this.data = data;
            this.proxy = Partial.of(Workflow.class, this);
        }

        public String getId() {
            return id;
        }

        public List<WorkItem> getWorkItems() {
            List<WorkItem> proxies = new ArrayList<WorkItem>();
            for (Item item : items) {
                proxies.add(item.proxy);
            }
            return proxies;
        }

        public WorkflowData getWorkflowData() {
            return data;
        }

        public WorkflowModel getWorkflowModel() {
            return model;
        }

        public String getState() {
            return state;
        }

        /**
         * The workflow's metadata is its data's metadata.
         */
        public MetaDataMap getMetaDataMap() {
            return data.getMetaDataMap();
        }

        @Override
        public String toString() {
            return id + " " + state + " at " + history.get(history.size() - 1);
        }
    }

    public class Item {
        final String id = "item-" + nextId++;
        final Instance workflow;
        final WorkflowNode node;
        final MetaDataMap metaData = new SimpleMetaDataMap();
        boolean completed;
        final WorkItem proxy;

        Item(Instance workflow, WorkflowNode node) {
            this.workflow = workflow;
            this.node = node;
            this.proxy = Partial.of(WorkItem.class, this);
        }

        public String getId() {
            return id;
        }

        public WorkflowNode getNode() {
            return node;
        }

        public Workflow getWorkflow() {
            return workflow.proxy;
        }

        public WorkflowData getWorkflowData() {
            return workflow.data;
        }

        public MetaDataMap getMetaDataMap() {
            return metaData;
        }

        @Override
        public String toString() {
            return id + " at " + node.getTitle();
        }
    }

    public static class Data {
        private final String payloadType;
        private final Object payload;
        private final MetaDataMap metaData = new SimpleMetaDataMap();

        Data(String payloadType, Object payload) {
            this.payloadType = payloadType;
            this.payload = payload;
        }

        public String getPayloadType() {
            return payloadType;
        }

        public Object getPayload() {
            return payload;
        }

        public MetaDataMap getMetaDataMap() {
            return metaData;
        }

        @Override
        public String toString() {
            return payloadType + " " + payload;
        }
    }

    public static class Model {
        private final String id;
        private final String title;
        private final List<WorkflowNode> nodes = new ArrayList<WorkflowNode>();
        final List<WorkflowTransition> transitions = new ArrayList<WorkflowTransition>();

        Model(String id, Resource resource) {
            this.id = id;
            this.title = resource.getValueMap().get("title", id);
            Resource nodeList = resource.getChild("nodes");
            for (Iterator<Resource> i = nodeList.listChildren(); i.hasNext();) {
                Resource node = i.next();
                ValueMap properties = node.getValueMap();
                SimpleMetaDataMap metaData = new SimpleMetaDataMap();
                if (node.getChild("metaData") != null) {
                    for (Map.Entry<String, Object> entry : node.getChild("metaData").getValueMap().entrySet()) {
                        if (!entry.getKey().startsWith("jcr:")) {
                            metaData.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
                nodes.add(Partial.of(WorkflowNode.class, new Node(this, node.getName(),
                        properties.get("title", node.getName()), properties.get("type", "PROCESS"), metaData)));
            }
            Resource transitionList = resource.getChild("transitions");
            for (Iterator<Resource> i = transitionList.listChildren(); i.hasNext();) {
                ValueMap properties = i.next().getValueMap();
                transitions.add(Partial.of(WorkflowTransition.class, new Transition(getNode(properties.get("from", "")),
                        getNode(properties.get("to", "")), properties.get("back", false))));
            }
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public WorkflowNode getNode(String nodeId) {
            for (WorkflowNode node : nodes) {
                if (node.getId().equals(nodeId)) {
                    return node;
                }
            }
            return null;
        }

        public List<WorkflowNode> getNodes() {
            return nodes;
        }

        /**
         * A transition for a jump; it is not added to the model.
         */
        public WorkflowTransition createTransition(WorkflowNode from, WorkflowNode to, String rule) {
            return Partial.of(WorkflowTransition.class, new Transition(from, to, false));
        }

        @Override
        public String toString() {
            return title;
        }
    }

    public static class Node {
        private final Model model;
        private final String id;
        private final String title;
        private final String type;
        private final MetaDataMap metaData;

        Node(Model model, String id, String title, String type, MetaDataMap metaData) {
            this.model = model;
            this.id = id;
            this.title = title;
            this.type = type;
            this.metaData = metaData;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public MetaDataMap getMetaDataMap() {
            return metaData;
        }

        public List<WorkflowTransition> getTransitions() {
            List<WorkflowTransition> outgoing = new ArrayList<WorkflowTransition>();
            for (WorkflowTransition transition : model.transitions) {
                if (transition.getFrom().getId().equals(id)) {
                    outgoing.add(transition);
                }
            }
            return outgoing;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    public static class Transition {
        private final WorkflowNode from;
        private final WorkflowNode to;
        final boolean back;

        Transition(WorkflowNode from, WorkflowNode to, boolean back) {
            this.from = from;
            this.to = to;
            this.back = back;
        }

        public WorkflowNode getFrom() {
            return from;
        }

        public WorkflowNode getTo() {
            return to;
        }

        /**
         * Always null. createTransition also drops its rule argument, so no transition here
         * carries a rule, unlike the server's model.
         */
        public String getRule() {
            return null;
        }

        @Override
        public String toString() {
            return from + " -> " + to;
        }
    }

    public static class SingleRoute {
        private final WorkflowTransition transition;
        private final boolean back;

        SingleRoute(WorkflowTransition transition, boolean back) {
            this.transition = transition;
            this.back = back;
        }

        public String getId() {
            return transition.getFrom().getId() + "#" + transition.getTo().getId();
        }

        public String getName() {
            return transition.getTo().getTitle();
        }

        /**
         * A forward route is the default way on.
         */
        public boolean hasDefault() {
            return !back;
        }

        public List<WorkflowTransition> getDestinations() {
            List<WorkflowTransition> destinations = new ArrayList<WorkflowTransition>();
            destinations.add(transition);
            return destinations;
        }

        public boolean isBackRoute() {
            return back;
        }

        @Override
        public String toString() {
            return transition.toString();
        }
    }
}
