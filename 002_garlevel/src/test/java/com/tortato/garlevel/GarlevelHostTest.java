/*
 * Base for the connector tests: one MarketplaceServer per test class on a free loopback port, and
 * for each test a JCR-backed mocked author instance in which HostStandIns registers the host
 * services and HostBundles starts the components with their settings. configuration() supplies the
 * service's settings and points them at that server, so a subclass can override it to change what
 * the service sees. Subclasses use the component fields and the helpers to start a project through
 * the servlet or act as the vendor.
 */
package com.tortato.garlevel;

import com.garlevel.api.client.GarlevelVendorClient;
import com.sun.net.httpserver.HttpServer;
import com.tortato.garlevel.services.GarlevelManager;
import com.tortato.garlevel.services.GarlevelProject;
import com.tortato.garlevel.services.GarlevelService;
import com.tortato.garlevel.services.StartGarlevelProjectServlet;
import com.tortato.garlevel.services.impl.GarlevelManagerImpl;
import com.tortato.garlevel.services.impl.GarlevelPollingServiceImpl;
import com.tortato.garlevel.services.impl.GarlevelServiceImpl;
import com.tortato.garlevel.workflows.RolloutHandler;
import com.tortato.stubs.host.HostBundles;
import com.tortato.stubs.host.HostStandIns;
import com.tortato.stubs.host.WorkflowEngine;
import com.tortato.stubs.marketplace.MarketplaceServer;

import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The mocked author instance with the connector's components registered from their metadata and
 * its bundles started, against the marketplace stand-in on a free port.
 */
@ExtendWith(AemContextExtension.class)
public abstract class GarlevelHostTest {

    /**
     * These tokens must match the ones given to MarketplaceServer, because configuration() and
     * vendor() present them to it.
     */
    protected static final String CUSTOMER_TOKEN = "customer-token";
    protected static final String VENDOR_TOKEN = "vendor-token";
    /**
     * The workflow model path passed to the service as garlevel.workflow.
     */
    protected static final String TRANSLATION_MODEL = "/etc/workflow/models/garlevel-demo/translation/jcr:content/model";

    private static HttpServer marketplace;
    protected static String api;

    /**
     * JCR_OAK backs the context with an Oak repository rather than a plain mocked resource tree.
     */
    protected final AemContext context = new AemContext(ResourceResolverType.JCR_OAK);
    protected GarlevelService service;
    protected GarlevelManager manager;
    protected WorkflowEngine engine;
    protected GarlevelPollingServiceImpl polling;
    protected StartGarlevelProjectServlet servlet;
    private HostBundles bundles;

    @BeforeAll
    static void startMarketplace() throws IOException {
        marketplace = new MarketplaceServer(CUSTOMER_TOKEN, VENDOR_TOKEN).start(new InetSocketAddress("127.0.0.1", 0));
        api = "http://127.0.0.1:" + marketplace.getAddress().getPort();
    }

    @AfterAll
    static void stopMarketplace() {
        marketplace.stop(0);
    }

    /**
     * The connector's settings as an installation has them; tests may change them.
     */
    protected Map<String, Object> configuration() {
        // A mutable map, so an overriding subclass can add or replace entries before it is used.
        Map<String, Object> configuration = new HashMap<String, Object>();
        configuration.put("garlevel.api", api);
        configuration.put("garlevel.token", CUSTOMER_TOKEN);
        configuration.put("garlevel.vendor", VENDOR_TOKEN);
        configuration.put("garlevel.intendedUse", "Marketing");
        // Day counts are strings here; the manager tests expect them read back as 5 and 10.
        configuration.put("garlevel.bidDays", "5");
        configuration.put("garlevel.deliveryDays", "10");
        configuration.put("garlevel.workflow", TRANSLATION_MODEL);
        return configuration;
    }

    @BeforeEach
    protected void startHost() throws Exception {
        // The host services are registered first and the bundles are started into the same context
        // afterwards; the returned WorkflowEngine is kept for the tests.
        engine = HostStandIns.register(context);
        // Only GarlevelServiceImpl and RolloutHandler get configuration, the rollout handler being
        // made deep with the string "true".
        bundles = new HostBundles(context).start("garlevel-",
                Map.of(GarlevelServiceImpl.class.getName(), configuration(),
                        RolloutHandler.class.getName(), Map.<String, Object>of("rollout.handler.is.deep", "true")));
        // The components are fetched after start, so the fields hold the running instances that
        // the tests call.
        service = bundles.component(GarlevelServiceImpl.class);
        manager = bundles.component(GarlevelManagerImpl.class);
        polling = bundles.component(GarlevelPollingServiceImpl.class);
        servlet = bundles.component(StartGarlevelProjectServlet.class);
    }

    @AfterEach
    protected void stopHost() throws Exception {
        // Stopping the bundles after each test keeps components of one test out of the next test's
        // context.
        bundles.stop();
    }

    /**
     * A project for the French page started the way the project form starts it: a POST to the
     * servlet.
     */
    protected GarlevelProject startProjectThroughTheServlet(String name) throws Exception {
        // The French target page is the current resource and the parameters name the English
        // source page, as the project form would post them.
        context.currentResource("/content/site/fr/page");
        context.request().setMethod("POST");
        context.request().setParameterMap(Map.<String, Object>of("name", name, "basePath", "/content/site/en",
                "sourceLang", "en", "sourcePath", "/content/site/en/page", "targetLang", "fr", "targetPath",
                "/content/site/fr/page"));
        // The servlet is called directly with the mock request and response, so no HTTP is
        // involved.
        servlet.service(context.request(), context.response());
        // The project is loaded back by name through the same resource resolver, so it shows what
        // the servlet saved.
        return new GarlevelProject(context.resourceResolver(), name, false);
    }

    protected GarlevelVendorClient vendor() {
        // A fresh vendor client with the vendor token the server knows, used to play the vendor's
        // side.
        return new GarlevelVendorClient(api, 1, VENDOR_TOKEN);
    }
}
