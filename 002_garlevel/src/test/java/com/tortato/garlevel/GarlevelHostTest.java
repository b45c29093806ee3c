package com.tortato.garlevel;

import com.day.cq.search.QueryBuilder;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import com.day.cq.wcm.msm.api.RolloutManager;
import com.tortato.garlevel.services.StartGarlevelProjectServlet;
import com.tortato.garlevel.services.impl.GarlevelPollingServiceImpl;
import com.tortato.garlevel.workflows.ApplyTranslationProcess;
import com.tortato.garlevel.workflows.CheckProjectSettingsProcess;
import com.tortato.garlevel.workflows.CreateProjectProcess;
import com.tortato.garlevel.workflows.JumpToNodeHandler;
import com.tortato.garlevel.workflows.LogWorkflowHandler;
import com.tortato.garlevel.workflows.ParameterBasedTimeoutHandler;
import com.tortato.garlevel.workflows.RolloutHandler;
import com.tortato.garlevel.workflows.SendSourceFileProcess;
import com.tortato.garlevel.workflows.StartGarlevelWorkflowAction;
import com.tortato.stubs.host.LiveCopyRolloutManager;
import com.tortato.stubs.host.RepositoryLiveRelationshipManager;
import com.tortato.stubs.host.WorkflowEngine;
import com.tortato.stubs.host.XPathQueryBuilder;
import com.garlevel.api.client.GarlevelVendorClient;
import com.sun.net.httpserver.HttpServer;
import com.tortato.garlevel.content.ContentConfigFactory;
import com.tortato.garlevel.content.ContentConfigurationService;
import com.tortato.garlevel.content.DialogContentConfig;
import com.tortato.garlevel.content.TitleContentConfig;
import com.tortato.garlevel.content.XmlContentConfig;
import com.tortato.garlevel.content.impl.ContentConfigurationServiceImpl;
import com.tortato.garlevel.services.GarlevelManager;
import com.tortato.garlevel.services.GarlevelService;
import com.tortato.garlevel.services.impl.GarlevelManagerImpl;
import com.tortato.garlevel.services.impl.GarlevelServiceImpl;
import com.tortato.garlevel.services.impl.TranslationExporterImpl;
import com.tortato.garlevel.services.impl.TranslationImporterImpl;
import com.tortato.stubs.host.ComponentAdapterFactory;
import com.tortato.stubs.host.ServerWorkspaceRepository;
import com.tortato.stubs.host.ServiceReferenceActivation;
import com.tortato.stubs.marketplace.MarketplaceServer;
import com.tortato.xliff.impl.XliffExporterImpl;
import com.tortato.xliff.impl.XliffImporterImpl;

import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.Constants;

/**
 * The mocked author instance with the connector's components registered from their metadata and
 * its bundles started, against the marketplace stand-in on a free port.
 */
@ExtendWith(AemContextExtension.class)
public abstract class GarlevelHostTest {

    protected static final String CUSTOMER_TOKEN = "customer-token";
    protected static final String VENDOR_TOKEN = "vendor-token";
    protected static final String TRANSLATION_MODEL = "/etc/workflow/models/garlevel-demo/translation/jcr:content/model";

    private static HttpServer marketplace;
    protected static String api;

    protected final AemContext context = new AemContext(ResourceResolverType.JCR_OAK);
    protected GarlevelService service;
    protected GarlevelManager manager;
    protected WorkflowEngine engine;
    protected GarlevelPollingServiceImpl polling;
    protected StartGarlevelProjectServlet servlet;
    private final BundleActivator[] activators = { new com.tortato.garlevel.content.osgi.Activator(),
            new com.tortato.xliff.osgi.Activator(), new com.tortato.garlevel.services.osgi.Activator() };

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
        Map<String, Object> configuration = new HashMap<String, Object>();
        configuration.put("garlevel.api", api);
        configuration.put("garlevel.token", CUSTOMER_TOKEN);
        configuration.put("garlevel.vendor", VENDOR_TOKEN);
        configuration.put("garlevel.intendedUse", "Marketing");
        configuration.put("garlevel.bidDays", "5");
        configuration.put("garlevel.deliveryDays", "10");
        configuration.put("garlevel.workflow", TRANSLATION_MODEL);
        return configuration;
    }

    @BeforeEach
    protected void startHost() throws Exception {
        context.registerService(AdapterFactory.class, new ComponentAdapterFactory(),
                AdapterFactory.ADAPTABLE_CLASSES, ComponentAdapterFactory.ADAPTABLES,
                AdapterFactory.ADAPTER_CLASSES, ComponentAdapterFactory.ADAPTERS);
        context.registerService(SlingRepository.class,
                ServerWorkspaceRepository.wrap(context.getService(SlingRepository.class)), Constants.SERVICE_RANKING, 100);
        context.registerService(LiveRelationshipManager.class, RepositoryLiveRelationshipManager.create());
        context.registerService(RolloutManager.class, LiveCopyRolloutManager.create());
        context.registerService(QueryBuilder.class, XPathQueryBuilder.create(context.getService(ResourceResolverFactory.class)));
        engine = new WorkflowEngine(context.bundleContext(), context.getService(ResourceResolverFactory.class));
        context.registerService(AdapterFactory.class, engine.adapterFactory(), AdapterFactory.ADAPTABLE_CLASSES,
                WorkflowEngine.ADAPTABLES, AdapterFactory.ADAPTER_CLASSES, WorkflowEngine.ADAPTERS);
        ServiceReferenceActivation.registerActivated(context.bundleContext(), ContentConfigurationService.class,
                new ContentConfigurationServiceImpl(), new HashMap<String, Object>());
        context.registerInjectActivateService(new DialogContentConfig());
        context.registerInjectActivateService(new TitleContentConfig());
        context.registerInjectActivateService(new XmlContentConfig());
        context.registerInjectActivateService(new ContentConfigFactory());
        context.registerInjectActivateService(new XliffExporterImpl());
        context.registerInjectActivateService(new XliffImporterImpl());
        service = context.registerInjectActivateService(new GarlevelServiceImpl(), configuration());
        context.registerInjectActivateService(new TranslationExporterImpl());
        context.registerInjectActivateService(new TranslationImporterImpl());
        manager = context.registerInjectActivateService(new GarlevelManagerImpl());
        for (Object step : new Object[] { new CheckProjectSettingsProcess(), new CreateProjectProcess(),
                new SendSourceFileProcess(), new ApplyTranslationProcess(), new JumpToNodeHandler(),
                new LogWorkflowHandler(), new ParameterBasedTimeoutHandler(), new StartGarlevelWorkflowAction() }) {
            context.registerInjectActivateService(step);
        }
        context.registerInjectActivateService(new RolloutHandler(), "rollout.handler.is.deep", "true");
        polling = context.registerInjectActivateService(new GarlevelPollingServiceImpl());
        servlet = context.registerInjectActivateService(new StartGarlevelProjectServlet());
        for (BundleActivator activator : activators) {
            activator.start(context.bundleContext());
        }
        context.create().resource("/etc/garlevel/projects", "jcr:primaryType", "sling:Folder");
        context.load().json("/host-content/apps.json", "/apps/site");
        context.load().json("/host-content/content.json", "/content/site");
        context.load().json("/host-content/models.json", "/etc/workflow/models/garlevel-demo");
    }

    @AfterEach
    protected void stopHost() throws Exception {
        for (BundleActivator activator : activators) {
            activator.stop(context.bundleContext());
        }
    }

    protected GarlevelVendorClient vendor() {
        return new GarlevelVendorClient(api, 1, VENDOR_TOKEN);
    }
}
