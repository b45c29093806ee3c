/*
 * Tests the entry points and building blocks around the workflows. These are the servlet that
 * starts a project, the rollout model, the live action that starts a translation, and the jump,
 * retry, placeholder and timeout handling of the step classes. Workflows start through a
 * WorkflowSession taken from the test resolver, and their steps run only when engine.runJobs() is
 * called. TwoJumps and FailingStep are minimal AbstractGraniteResourceHandler subclasses that the
 * tests run by hand on the first work item of a translation workflow.
 */
package com.tortato.garlevel.workflows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.granite.workflow.metadata.SimpleMetaDataMap;
import com.day.cq.wcm.msm.api.LiveRelationship;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import com.garlevel.api.client.resources.Project;
import com.tortato.garlevel.GarlevelHostTest;
import com.tortato.garlevel.services.GarlevelProject;
import com.tortato.xliff.XliffFile;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.commons.json.io.JSONWriter;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.junit.jupiter.api.Test;

class WorkflowStepsTest extends GarlevelHostTest {

    private static final String ROLLOUT_MODEL = "/etc/workflow/models/garlevel-demo/rollout/jcr:content/model";

    private WorkflowSession session() {
        return context.resourceResolver().adaptTo(WorkflowSession.class);
    }

    private Workflow start(String model, String payload) throws Exception {
        // Every workflow here starts with a JCR_PATH payload and no extra metadata.
        return session().startWorkflow(session().getModel(model), session().newWorkflowData("JCR_PATH", payload),
                Map.<String, Object>of());
    }

    private String last(Workflow workflow) {
        List<String> steps = engine.stepsPassed(workflow.getId());
        // This returns the latest step passed, and it throws if no step has been passed yet.
        return steps.get(steps.size() - 1);
    }

    @Test
    void servletCreatesTheProjectPageAndItsWorkflowSendsTheSourcePage() throws Exception {
        GarlevelProject project = startProjectThroughTheServlet("Servlet Project");

        // After it starts the project, the servlet redirects to the workflow inbox.
        assertEquals("/libs/cq/workflow/content/inbox.html", context.response().getHeader("Location"));
        MetaDataMap metaData = session().getWorkflow(project.getWorkflowId()).getWorkflowData().getMetaDataMap();
        // The workflow's metadata names the project page that the servlet created.
        assertEquals(project.getPagePath(), metaData.get("cw.projectPath", String.class));
        engine.runJobs();
        assertEquals(Arrays.asList("Start", "Check Project Settings", "Create Project", "Send Source File",
                "Waiting for Translation to start"), engine.stepsPassed(project.getWorkflowId()));
        // The project is reloaded from the repository after the jobs ran, so values stored by the
        // steps are read instead of the servlet-time copy.
        project = new GarlevelProject(context.resourceResolver(), "Servlet Project", false);
        Project remote = service.getProject(project.getProjectId());
        assertEquals("Servlet Project", remote.getName());
        assertEquals("en", remote.getSourceLanguage().getLanguageCode());
        assertEquals("fr", remote.getTargetLanguages().get(0).getLanguageCode());
        // The target is the French page, but the source file sent to the marketplace holds the
        // English page's content.
        assertEquals("/content/site/en/page/jcr:content",
                XliffFile.parseAll(service.getSourceFile(project.getProjectId())).get(0).getOriginal());
    }

    @Test
    void aPlainGetStartsNoProject() throws Exception {
        // getProtocol is overridden to return "HTTP/1.1", and the request keeps its default GET
        // method, which the servlet refuses with a 405.
        MockSlingHttpServletRequest get = new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext()) {
            @Override
            public String getProtocol() {
                return "HTTP/1.1";
            }
        };
        get.setResource(context.resourceResolver().getResource("/content/site/fr/page"));
        get.setParameterMap(Map.<String, Object>of("name", "Followed Link", "basePath", "/content/site/en",
                "sourceLang", "en", "sourcePath", "/content/site/en/page", "targetLang", "fr", "targetPath", "/content/site/fr/page"));

        servlet.service(get, context.response());

        assertEquals(405, context.response().getStatus());
        // A refused GET leaves no project page behind and starts no workflow.
        assertEquals(null, context.resourceResolver().getResource("/etc/garlevel/projects/followed-link"));
        assertEquals(0, session().getActiveWorkItems().length);
    }

    @Test
    void servletListsTheValuesWhenOneIsMissing() throws Exception {
        context.request().setMethod("POST");
        // Only the name is given, so the servlet answers in plain text and lists every value,
        // where the missing target paths show up as "{null=[null]}".
        context.request().setParameterMap(Map.<String, Object>of("name", "Incomplete"));

        servlet.service(context.request(), context.response());

        assertTrue(context.response().getContentType().startsWith("text/plain"));
        assertTrue(context.response().getOutputAsString().contains("Target Paths: '{null=[null]}'"));
    }

    @Test
    void rolloutStepCopiesTheMasterOntoItsLiveCopy() throws Exception {
        Resource text = context.resourceResolver().getResource("/content/site/en/page/jcr:content/par/text");
        text.adaptTo(ModifiableValueMap.class).put("text", "<p>New offers</p>");
        // The change is committed before the rollout so that the rollout copies the new text.
        context.resourceResolver().commit();

        engine.runJobs();
        start(ROLLOUT_MODEL, "/content/site/en");
        engine.runJobs();

        // The resolver is refreshed so it sees the content that the workflow wrote.
        context.resourceResolver().refresh();
        assertEquals("<p>New offers</p>", context.resourceResolver().getResource("/content/site/fr/page/jcr:content/par/text")
                .getValueMap().get("text", ""));
    }

    @Test
    void rolloutStepLeavesAPayloadThatIsNoPage() throws Exception {
        // A jcr:content payload is not a page, so the workflow reaches End without setting
        // "rolloutComplete".
        Workflow workflow = start(ROLLOUT_MODEL, "/content/site/en/page/jcr:content");
        engine.runJobs();

        assertEquals("End", last(workflow));
        assertEquals(null, workflow.getWorkflowData().getMetaDataMap().get("rolloutComplete", String.class));
    }

    @Test
    void liveActionStartsTheTranslationOfTheLiveCopy() throws Exception {
        LiveRelationshipManager relationships = context.getService(LiveRelationshipManager.class);
        // The first live relationship of the English page's content points to its French live
        // copy.
        LiveRelationship relationship = relationships.getLiveRelationships(
                context.resourceResolver().getResource("/content/site/en/page/jcr:content"), null, null, false).iterator().next();

        // The action starts a translation workflow on the live copy's page, named "Rollout created
        // Garlevel Project".
        new StartGarlevelWorkflowAction().execute(context.resourceResolver(), relationship, null, false);

        WorkItem item = session().getActiveWorkItems()[0];
        assertEquals("/content/site/fr/page", item.getWorkflowData().getPayload());
        assertEquals("Rollout created Garlevel Project", item.getWorkflowData().getMetaDataMap().get("cw.projectName", String.class));
        StringWriter json = new StringWriter();
        new StartGarlevelWorkflowAction().write(new JSONWriter(json));
        // The action's JSON has to begin with its name and parameter, and the full JSON is shown
        // as the message if the assertion fails.
        assertTrue(json.toString().startsWith("{\"name\":\"startGarlevelWorkflow\",\"parameter\":\"msm:actionStartGarlevelWorkflow\""), json.toString());
    }

    /**
     * A step that jumps twice in one execution.
     */
    static class TwoJumps extends AbstractGraniteResourceHandler {
        @Override
        void executeOnResource(Resource pResource, GraniteWorkflowContext pWorkflowContext) throws WorkflowException {
            // The second jump is refused, so execute throws WorkflowException and the workflow
            // stays at Failure.
            jumpToNode("Failure", pWorkflowContext);
            jumpToNode("Retry", pWorkflowContext);
        }
    }

    /**
     * A step that fails and asks for a retry.
     */
    static class FailingStep extends AbstractGraniteResourceHandler {
        @Override
        void executeOnResource(Resource pResource, GraniteWorkflowContext pWorkflowContext) throws WorkflowException {
            // No retry node is given in the arguments, so the retry request falls through to the
            // failure node named there.
            jumpToRetry("Failed on purpose", pWorkflowContext, null);
        }
    }

    private WorkItem firstItem(Workflow workflow) {
        return workflow.getWorkItems().get(0);
    }

    @Test
    void aStepJumpsOnlyOncePerExecution() throws Exception {
        Workflow workflow = start(TRANSLATION_MODEL, "/content/site/fr/page");
        TwoJumps step = new TwoJumps();
        // The step is created with new rather than as an OSGi component, so its resolver factory
        // has to be bound by hand.
        step.bindMResourceResolverFactory(context.getService(org.apache.sling.api.resource.ResourceResolverFactory.class));

        assertThrows(WorkflowException.class, () -> step.execute(firstItem(workflow), session(), new SimpleMetaDataMap()));
        assertEquals("Failure", last(workflow));
    }

    @Test
    void withoutARetryNodeAFailingStepGoesToTheFailureNode() throws Exception {
        Workflow workflow = start(TRANSLATION_MODEL, "/content/site/fr/page");
        FailingStep step = new FailingStep();
        step.bindMResourceResolverFactory(context.getService(org.apache.sling.api.resource.ResourceResolverFactory.class));
        MetaDataMap arguments = new SimpleMetaDataMap();
        arguments.put("wfx.failure.node", "Failure");

        step.execute(firstItem(workflow), session(), arguments);
        engine.runJobs();

        assertEquals("Failed", last(workflow));
    }

    @Test
    void logMessagePlaceholdersAreFilledIn() throws Exception {
        Workflow workflow = start(TRANSLATION_MODEL, "/content/site/fr/page");
        workflow.getWorkflowData().getMetaDataMap().put("startComment", "please");
        GraniteWorkflowContext workflowContext = new GraniteWorkflowContext(firstItem(workflow), new SimpleMetaDataMap(),
                context.resourceResolver(), session());

        // {payload} becomes the payload path and {start-comment} is read from the "startComment"
        // metadata key. An unknown name such as {other} becomes "placeholder: other unknown", and
        // each value is wrapped in single quotes.
        assertEquals("Translate '/content/site/fr/page' ('please') 'placeholder: other unknown'",
                new LogWorkflowHandler().parsePlaceholders("Translate {payload} ({start-comment}) {other}", workflowContext));
    }

    @Test
    void timeoutDateComesFromTheWorkflowMetadata() throws Exception {
        Workflow workflow = start(TRANSLATION_MODEL, "/content/site/fr/page");
        MetaDataMap metaData = workflow.getWorkflowData().getMetaDataMap();
        // Without a period type the 5000 ms period counts from now, so the date falls 5000 ms
        // after the current time.
        metaData.put("wfx.time.period.value.parameter", 5000L);
        long before = System.currentTimeMillis();

        long relative = new ParameterBasedTimeoutHandler().getTimeoutDate(firstItem(workflow));
        // Setting the type to "Absolute" makes the value itself the date, which is why the second
        // call returns exactly 5000.
        metaData.put("wfx.time.period.type.parameter", "Absolute");

        // The relative date must fall between the time before the call and the time after it, each
        // plus 5000.
        assertTrue(relative >= before + 5000 && relative <= System.currentTimeMillis() + 5000);
        assertEquals(5000L, new ParameterBasedTimeoutHandler().getTimeoutDate(firstItem(workflow)));
    }
}
