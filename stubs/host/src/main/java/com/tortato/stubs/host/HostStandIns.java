package com.tortato.stubs.host;

import com.day.cq.search.QueryBuilder;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import com.day.cq.wcm.msm.api.RolloutManager;

import io.wcm.testing.mock.aem.context.AemContextImpl;

import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.framework.Constants;

/**
 * Puts the stand-ins of this folder into a mocked author instance, where the served mocks lack
 * them, and loads the instance's content: the components with their dialogs under /apps/site, the
 * English site with its French live copy under /content/site, the pages DemoUtil and the tags
 * use (/content/geometrixx/en/services, /content/garlevel), the workflow models under
 * /etc/workflow/models/garlevel-demo and the project folder /etc/garlevel/projects.
 */
public final class HostStandIns {

    private HostStandIns() {
    }

    public static WorkflowEngine register(AemContextImpl context) {
        context.registerService(AdapterFactory.class, new ComponentAdapterFactory(),
                AdapterFactory.ADAPTABLE_CLASSES, ComponentAdapterFactory.ADAPTABLES,
                AdapterFactory.ADAPTER_CLASSES, ComponentAdapterFactory.ADAPTERS);
        context.registerService(SlingRepository.class,
                ServerWorkspaceRepository.wrap(context.getService(SlingRepository.class)), Constants.SERVICE_RANKING, 100);
        ResourceResolverFactory resolverFactory = context.getService(ResourceResolverFactory.class);
        context.registerService(LiveRelationshipManager.class, RepositoryLiveRelationshipManager.create());
        context.registerService(RolloutManager.class, LiveCopyRolloutManager.create());
        context.registerService(QueryBuilder.class, XPathQueryBuilder.create(resolverFactory));
        WorkflowEngine engine = new WorkflowEngine(context.bundleContext(), resolverFactory);
        context.registerService(AdapterFactory.class, engine.adapterFactory(), AdapterFactory.ADAPTABLE_CLASSES,
                WorkflowEngine.ADAPTABLES, AdapterFactory.ADAPTER_CLASSES, WorkflowEngine.ADAPTERS);
        context.create().resource("/etc/garlevel/projects", "jcr:primaryType", "sling:Folder");
        context.load().json("/host-content/apps.json", "/apps/site");
        context.load().json("/host-content/content.json", "/content/site");
        context.load().json("/host-content/geometrixx.json", "/content/geometrixx");
        context.load().json("/host-content/garlevel.json", "/content/garlevel");
        context.load().json("/host-content/models.json", "/etc/workflow/models/garlevel-demo");
        return engine;
    }
}
