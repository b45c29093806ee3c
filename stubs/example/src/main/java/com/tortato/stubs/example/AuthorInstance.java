/*
 * Runs the connector end to end as a command-line program. It starts local servers for the project
 * marketplace and machine translation, builds an Oak-backed AEM mock context, and starts the
 * connector's bundles with their settings. It then drives a servlet request, a rollout, the live
 * action, workflow jobs, polling, JSP tags and the demo helpers, printing what each returns. The
 * finally block in main stops the bundles, tears down the context and stops all three servers even
 * when install or run fails.
 */
package com.tortato.stubs.example;

import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.Workflow;
import com.day.cq.wcm.msm.api.LiveRelationship;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import com.garlevel.api.client.resources.Project;
import com.sun.net.httpserver.HttpServer;
import com.tortato.garlevel.services.GarlevelProject;
import com.tortato.garlevel.services.GarlevelService;
import com.tortato.garlevel.services.StartGarlevelProjectServlet;
import com.tortato.garlevel.services.impl.GarlevelPollingServiceImpl;
import com.tortato.garlevel.services.impl.GarlevelServiceImpl;
import com.tortato.garlevel.taglib.AddPathTag;
import com.tortato.garlevel.taglib.GetPathsTag;
import com.tortato.garlevel.taglib.MakeProjectTag;
import com.tortato.garlevel.taglib.QueryBuilderTag;
import com.tortato.garlevel.taglib.UploadZipTag;
import com.tortato.garlevel.taglib.XliffExportTag;
import com.tortato.garlevel.ui.TreeNodeInfo;
import com.tortato.garlevel.ui.TreeNodeUtil;
import com.tortato.garlevel.util.DemoBid;
import com.tortato.garlevel.util.DemoUtil;
import com.tortato.garlevel.util.FakeTranslator;
import com.tortato.garlevel.util.FakeVendor;
import com.tortato.garlevel.util.LiveCopyUtil;
import com.tortato.garlevel.workflows.RolloutHandler;
import com.tortato.garlevel.workflows.StartGarlevelWorkflowAction;
import com.tortato.stubs.host.HostBundles;
import com.tortato.stubs.host.HostStandIns;
import com.tortato.stubs.host.WorkflowEngine;
import com.tortato.stubs.marketplace.MarketplaceServer;
import com.tortato.stubs.marketplace.StandInCertificate;
import com.tortato.stubs.translator.TranslatorServer;
import com.tortato.xliff.TransUnit;
import com.tortato.xliff.XliffFile;

import io.wcm.testing.mock.aem.junit5.AemContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.commons.json.io.JSONWriter;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * HOST EXAMPLE: plays the author instance (AEM) the connector is installed in, which can't be had
 * here. An in-memory repository and OSGi container from the served Sling/AEM mocks, with the
 * stand-ins of stubs/host, the seed content and the connector's bundles started from their
 * metadata, configured against the marketplace and machine-translation stand-ins, started here at
 * the outside names the code calls (the JVM needs -Djdk.net.hosts.file=stubs/stand-in-hosts, and
 * root for ports 80 and 443). Then it
 * does what the server and its users do: a project started through the servlet, a rollout of the
 * English master onto its French live copy, whose live action starts the translation workflow,
 * the workflow steps run as jobs, the marketplace's part (bids, vendor, translation) and the
 * scheduler's polling runs, the JSP tags called as a page calls them, the live-copy and tree
 * utilities, the demo helpers, and prints what came back.
 */
public class AuthorInstance extends AemContext {

    static final String CUSTOMER_TOKEN = "customer-token";
    static final String VENDOR_TOKEN = "vendor-token";
    static final String TRANSLATOR_ID = "translator-id";
    static final String TRANSLATOR_SECRET = "translator-secret";
    static final String TRANSLATION_MODEL = "/etc/workflow/models/garlevel-demo/translation/jcr:content/model";
    static final String ROLLOUT_MODEL = "/etc/workflow/models/garlevel-demo/rollout/jcr:content/model";
    static final String FRENCH_PAGE = "/content/site/fr/page";

    private WorkflowEngine engine;
    private HostBundles bundles;

    AuthorInstance() {
        super(ResourceResolverType.JCR_OAK);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("oak.queryFullTextComparisonWithoutIndex", "true");
        File keyStore = StandInCertificate.keyStore(new File("target/stand-in"));
        StandInCertificate.trust(keyStore);
        HttpServer marketplace = new MarketplaceServer(CUSTOMER_TOKEN, VENDOR_TOKEN).startHttps(
                new InetSocketAddress("api-stage.garlevel.com", 443), StandInCertificate.serverContext(keyStore));
        HttpServer[] translator = new TranslatorServer(TRANSLATOR_ID, TRANSLATOR_SECRET).start(
                new InetSocketAddress("api.microsofttranslator.com", 80),
                new InetSocketAddress("datamarket.accesscontrol.windows.net", 443), keyStore.getParentFile());
        String api = "https://api-stage.garlevel.com";
        AuthorInstance host = new AuthorInstance();
        host.setUpContext();
        try {
            host.install(api);
            host.run(api);
        } finally {
            host.bundles.stop();
            host.tearDownContext();
            marketplace.stop(0);
            translator[0].stop(0);
            translator[1].stop(0);
        }
    }

    /**
     * The stand-ins, the content and the connector's bundles, configured like an installation.
     */
    void install(String api) throws Exception {
        engine = HostStandIns.register(this);
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("garlevel.api", api);
        settings.put("garlevel.token", CUSTOMER_TOKEN);
        settings.put("garlevel.vendor", VENDOR_TOKEN);
        settings.put("garlevel.id", TRANSLATOR_ID);
        settings.put("garlevel.secret", TRANSLATOR_SECRET);
        settings.put("garlevel.prefix", "cw");
        settings.put("garlevel.intendedUse", "Website");
        settings.put("garlevel.bidDays", "7");
        settings.put("garlevel.deliveryDays", "14");
        settings.put("garlevel.workflow", TRANSLATION_MODEL);
        settings.put("garlevel.sourceLanguage", "en");
        bundles = new HostBundles(this).start("garlevel-", Map.of(GarlevelServiceImpl.class.getName(), settings,
                RolloutHandler.class.getName(), Map.<String, Object>of("rollout.handler.is.deep", "true")));
        System.out.println("Author instance started; marketplace stand-in at " + api);
    }

    private WorkflowSession workflowSession() {
        return resourceResolver().adaptTo(WorkflowSession.class);
    }

    private void printFrenchPage(String when) {
        resourceResolver().refresh();
        ValueMap page = resourceResolver().getResource(FRENCH_PAGE + "/jcr:content").getValueMap();
        ValueMap text = resourceResolver().getResource(FRENCH_PAGE + "/jcr:content/par/text").getValueMap();
        System.out.println("French page " + when + ": title '" + page.get("jcr:title", "") + "', text '"
                + text.get("text", "") + "', items " + Arrays.toString(text.get("items", new String[0])));
    }

    private void printSteps(Workflow workflow) {
        System.out.println("  workflow " + workflow.getId() + " (" + workflow.getState() + "): "
                + String.join(" > ", engine.stepsPassed(workflow.getId())));
    }

    /**
     * Runs a tag the way a Sling JSP page does, with the request, resolver and script helper in the
     * page context, and returns that page context.
     */
    private PageContext runTag(SimpleTagSupport tag, Object... parameters) throws Exception {
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        for (int i = 0; i < parameters.length; i += 2) {
            parameterMap.put((String) parameters[i], parameters[i + 1]);
        }
        request().setParameterMap(parameterMap);
        PageContext page = new MockPageContext(new MockServletContext(), request(), response());
        page.setAttribute("slingRequest", request());
        page.setAttribute("resourceResolver", resourceResolver());
        page.setAttribute("sling", slingScriptHelper());
        tag.setJspContext(page);
        tag.doTag();
        page.getOut().flush();
        return page;
    }

    void showTags() throws Exception {
        Project project = (Project) runTag(new MakeProjectTag(), "name", "Tag Project", "source", "en", "target",
                new String[] { "fr", "de" }).getAttribute("project");
        String id = String.valueOf(project.getId());
        System.out.println("makeProject tag: project " + id + " '" + project.getName() + "'");
        for (String path : new String[] { "/content/site/en/page/jcr:content", "/content/geometrixx/en/services/jcr:content" }) {
            AddPathTag add = new AddPathTag();
            add.setId(id);
            runTag(add, "addPath", path);
        }
        GetPathsTag get = new GetPathsTag();
        get.setId(id);
        System.out.println("getPaths tag: " + Arrays.toString((String[]) runTag(get).getAttribute("pathList")));
        UploadZipTag upload = new UploadZipTag();
        upload.setId(id);
        runTag(upload);
        System.out.println("uploadZip tag: project " + id + " is "
                + bundles.component(GarlevelServiceImpl.class).getProject(project.getId()).getStatus().getCode());
        QueryBuilderTag query = new QueryBuilderTag();
        query.setVar("pages");
        query.setBasePath("/content/site");
        query.setType("cq:Page");
        query.setLimit("3");
        StringBuilder hits = new StringBuilder();
        for (Iterator<?> i = (Iterator<?>) runTag(query).getAttribute("pages"); i.hasNext();) {
            hits.append(' ').append(((Resource) i.next()).getPath());
        }
        System.out.println("queryBuilder tag:" + hits);
        currentResource("/content/geometrixx/en/services/jcr:content");
        int printedBefore = response().getOutputAsString().length();
        runTag(new XliffExportTag());
        System.out.println("xliffExport tag:\n" + response().getOutputAsString().substring(printedBefore));
    }

    void showLiveCopies(GarlevelProject servletProject) {
        TreeNodeInfo french = LiveCopyUtil.getTreeNodeInfo(resourceResolver().getResource("/content/site/fr"));
        System.out.println("Tree node " + french.getPath() + " '" + french.getText() + "', valid target " + french.isValidTarget());
        for (TreeNodeInfo child : LiveCopyUtil.getChildNodes(resourceResolver().getResource("/content/site"))) {
            System.out.println("  child " + child.getPath() + ", valid target " + child.isValidTarget());
        }
        System.out.println("Base path of the French page: " + LiveCopyUtil.getBasePath(resourceResolver().getResource(FRENCH_PAGE))
                + "; live targets of the English site: " + LiveCopyUtil.getLiveTargets(resourceResolver().getResource("/content/site/en")));
        for (TreeNodeInfo source : TreeNodeUtil.getAllSourceNodes(resourceResolver().getResource(servletProject.getPagePath()))) {
            System.out.println("Source of " + servletProject.getGarlevelName() + ": " + source.getPath());
        }
    }

    void run(String api) throws Exception {
        GarlevelService service = bundles.component(GarlevelServiceImpl.class);
        GarlevelPollingServiceImpl polling = bundles.component(GarlevelPollingServiceImpl.class);
        printFrenchPage("before");

        // A user starts a project from the project page form: a POST to the servlet.
        request().setMethod("POST");
        request().setParameterMap(Map.<String, Object>of("name", "Spring Campaign", "basePath", "/content/site/en",
                "sourceLang", "en", "sourcePath", "/content/site/en/page", "targetLang", "fr", "targetPath", FRENCH_PAGE));
        currentResource("/content/site/en/page");
        bundles.component(StartGarlevelProjectServlet.class).service(request(), response());
        GarlevelProject servletProject = new GarlevelProject(resourceResolver(), "Spring Campaign", false);
        System.out.println("Servlet answered " + response().getStatus() + " to " + response().getHeader("Location")
                + "; project page " + servletProject.getPagePath());
        engine.runJobs();
        printSteps(workflowSession().getWorkflow(servletProject.getWorkflowId()));
        servletProject = new GarlevelProject(resourceResolver(), "Spring Campaign", false);
        System.out.println("Marketplace project " + servletProject.getProjectId() + ": "
                + service.getProject(servletProject.getProjectId()).getStatus().getCode() + ", source sent: "
                + XliffFile.parseAll(service.getSourceFile(servletProject.getProjectId())).get(0).getOriginal());

        // An author changes the English master and rolls it out with the rollout workflow.
        resourceResolver().getResource("/content/site/en/page/jcr:content/par/text").adaptTo(ModifiableValueMap.class)
                .put("text", "<p>The shop sells a fresh bread and the best cakes every morning.</p>");
        resourceResolver().commit();
        Workflow rollout = workflowSession().startWorkflow(workflowSession().getModel(ROLLOUT_MODEL),
                workflowSession().newWorkflowData("JCR_PATH", "/content/site/en"), Map.<String, Object>of());
        engine.runJobs();
        printSteps(rollout);
        printFrenchPage("after the rollout");

        // The rollout's live action starts the translation workflow on the live copy.
        LiveRelationship relationship = getService(LiveRelationshipManager.class).getLiveRelationships(
                resourceResolver().getResource("/content/site/en/page/jcr:content"), null, null, false).iterator().next();
        StartGarlevelWorkflowAction action = bundles.component(StartGarlevelWorkflowAction.class);
        action.execute(resourceResolver(), relationship, null, false);
        StringWriter description = new StringWriter();
        action.write(new JSONWriter(description));
        System.out.println("Live action " + description);
        // The newest running workflow; the servlet's project still waits for its translation.
        WorkItem[] active = workflowSession().getActiveWorkItems();
        Workflow translation = active[active.length - 1].getWorkflow();
        engine.runJobs();
        printSteps(translation);
        GarlevelProject project = new GarlevelProject(resourceResolver().getResource(
                translation.getWorkflowData().getMetaDataMap().get("cw.projectPath", String.class)));
        int projectId = project.getProjectId();
        System.out.println("Marketplace project " + projectId + ": " + service.getProject(projectId).getStatus().getCode());

        // The marketplace's part, played by FakeVendor from inside the server: dates, bids, the
        // vendor's bid, its selection and the machine translation of each target language.
        polling.run();
        FakeVendor.main(new String[] { String.valueOf(projectId) });
        for (DemoBid bid : DemoUtil.getBids(projectId)) {
            System.out.println("Bid " + bid.id + " of " + bid.vendorName + ": " + bid.amount);
        }
        polling.run();
        printSteps(translation);
        polling.run();
        engine.runJobs();
        printSteps(translation);
        printFrenchPage("after the translation");

        // The reviewer approves all languages.
        Project approved = service.getProject(projectId);
        approved.getStatus().setCode("all_languages_approved");
        service.updateProject(approved);
        polling.run();
        printSteps(translation);

        showTags();
        showLiveCopies(servletProject);

        // The demo helpers: a demo project with the services page as its source, fake-translated.
        int demoProjectId = DemoUtil.createProject();
        System.out.println("Demo project " + demoProjectId + " sent as "
                + DemoUtil.sendSource(demoProjectId, DemoUtil.getResources(resourceResolver())) + ": "
                + service.getProject(demoProjectId).getStatus().getCode());
        File fake = FakeTranslator.doFakeTranslation(demoProjectId, "fr");
        for (TransUnit unit : XliffFile.parseAll(new ZipInputStream(new FileInputStream(fake))).get(0).getUnits()) {
            System.out.println("Fake translation of " + unit.getId() + ": " + unit.getTarget());
        }
    }
}
