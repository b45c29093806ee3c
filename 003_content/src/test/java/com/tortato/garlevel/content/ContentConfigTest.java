/*
 * Checks that ContentConfigFactory chooses a ContentConfig implementation from the configuration
 * of ContentConfigurationService, and that the XML and dialog implementations list the
 * translatable property paths of a component resource. Each test starts on an Oak-backed mock
 * repository with two component definitions, where text inherits from base through
 * sling:resourceSuperType. registerFactory registers the configuration service and activates the
 * three ContentConfig implementations before the factory that receives them. The XML test also
 * puts a recording proxy in front of the repository, so it can check that the session opened to
 * read the configuration is closed again.
 */
package com.tortato.garlevel.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortato.garlevel.content.impl.ContentConfigurationServiceImpl;
import com.tortato.stubs.host.ComponentAdapterFactory;
import com.tortato.stubs.host.ServerWorkspaceRepository;
import com.tortato.stubs.host.ServiceReferenceActivation;

import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;

import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.framework.Constants;

@ExtendWith(AemContextExtension.class)
class ContentConfigTest {

    /**
     * JCR_OAK gives a real Oak repository, so resources adapt to JCR nodes and repository logins
     * return real Sessions whose isLive state can be checked.
     */
    private final AemContext context = new AemContext(ResourceResolverType.JCR_OAK);

    @BeforeEach
    void registerComponents() {
        // The adaptable and adapter class lists are passed as service properties, and adaptTo
        // calls are routed to this factory only for those type pairs.
        context.registerService(AdapterFactory.class, new ComponentAdapterFactory(),
                AdapterFactory.ADAPTABLE_CLASSES, ComponentAdapterFactory.ADAPTABLES,
                AdapterFactory.ADAPTER_CLASSES, ComponentAdapterFactory.ADAPTERS);
        // Ranking 100 puts the wrapped repository above the default one, so later lookups of
        // SlingRepository, including the one in the XML test, get the wrapper.
        context.registerService(SlingRepository.class,
                ServerWorkspaceRepository.wrap(context.getService(SlingRepository.class)), Constants.SERVICE_RANKING, 100);
        context.create().resource("/apps/site/components/base", "jcr:primaryType", "cq:Component");
        // The super type link is why a text resource also gets the base component's jcr:title
        // entry in the XML test's expected set.
        context.create().resource("/apps/site/components/text", "jcr:primaryType", "cq:Component",
                "sling:resourceSuperType", "site/components/base");
    }

    /**
     * The three ContentConfig services are activated before the factory, so they are already
     * registered when the factory's references are injected during its activation.
     */
    private ContentConfigFactory registerFactory(Map<String, Object> configuration) throws Exception {
        ServiceReferenceActivation.registerActivated(context.bundleContext(), ContentConfigurationService.class,
                new ContentConfigurationServiceImpl(), configuration);
        context.registerInjectActivateService(new DialogContentConfig());
        context.registerInjectActivateService(new TitleContentConfig());
        context.registerInjectActivateService(new XmlContentConfig());
        return context.registerInjectActivateService(new ContentConfigFactory());
    }

    /**
     * Content lists are compared as sets because the tests assert which paths are listed, not
     * their order.
     */
    private static HashSet<String> set(String... paths) {
        return new HashSet<String>(Arrays.asList(paths));
    }

    @Test
    void factoryReturnsTheConfiguredTypeConfiguredFromItsPath() throws Exception {
        String xml = "<config><component resourceType=\"site/components/base\"><content path=\"jcr:title\"/></component>"
                + "<component resourceType=\"site/components/text\"><content path=\"text\"/>"
                + "<content path=\"items/*.*/label\"/><content path=\"*.*/label\"/></component></config>";
        // The XML is stored as a file at the same path that CONFIG_PATH_PROP points the service to
        // below.
        context.load().binaryFile(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                "/apps/garlevel/contentConfig.xml");
        Resource text = context.create().resource("/content/site/en/jcr:content/text",
                "sling:resourceType", "site/components/text");
        context.create().resource(text.getPath() + "/items/first");
        context.create().resource(text.getPath() + "/items/second");

        // The current repository, which is the ranking-100 wrapper, is taken before the proxy is
        // registered, so the proxy delegates to it and not to itself.
        SlingRepository repository = context.getService(SlingRepository.class);
        List<Session> sessions = new ArrayList<Session>();
        // Ranking 200 makes this proxy the repository the configuration code sees; each Session
        // returned by any repository method is recorded.
        context.registerService(SlingRepository.class, (SlingRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SlingRepository.class }, (proxy, method, arguments) -> {
                    Object result = method.invoke(repository, arguments);
                    if (result instanceof Session) {
                        sessions.add((Session) result);
                    }
                    return result;
                }), Constants.SERVICE_RANKING, 200);

        // The value "xml" selects XmlContentConfig, which reads its rules from the configured
        // path.
        ContentConfig config = registerFactory(Map.of(ContentConfigurationService.CONTENT_CONFIG_PROP, "xml",
                ContentConfigurationService.CONFIG_PATH_PROP, "/apps/garlevel/contentConfig.xml")).getContentConfig();

        assertTrue(config instanceof XmlContentConfig);
        // get(0) also fails the test if no session was opened at all; the first session must
        // already be logged out once the configuration has been read.
        assertFalse(sessions.get(0).isLive());
        assertEquals(set("jcr:title", "text", "items/first/label", "items/second/label", "items/label"),
                new HashSet<String>(config.getContentList(text)));
    }

    @Test
    void factoryDefaultsToTheDialogConfiguration() throws Exception {
        // With an empty configuration the factory's default is the dialog configuration, while
        // asking by the name "title" still returns the title configuration.
        ContentConfigFactory factory = registerFactory(Map.of());

        assertTrue(factory.getContentConfig() instanceof DialogContentConfig);
        assertTrue(factory.getContentConfig("title") instanceof TitleContentConfig);
    }

    @Test
    void dialogFieldsAreFoundThroughMultisetCompositeFieldAndInclude() {
        // The expected set follows from the fields below: count, the numberfield, is left out; the
        // multiset with prefix "./image$" repeats its alt field for children image1 and image2;
        // the composite field gives links/item_1/label; the include resolves to the fields under
        // /apps/site/shared/tab; and the include of the missing "gone" path adds nothing and does
        // not fail.
        String dialog = "/apps/site/components/text/dialog/items/tab";
        field(dialog + "/title", "textfield", "./jcr:title");
        field(dialog + "/text", "richtext", "./text");
        field(dialog + "/count", "numberfield", "./count");
        field(dialog + "/tags", "multifield", "./tags");
        context.create().resource(dialog + "/images", "xtype", "multiset", "fileReferencePrefix", "./image$");
        field(dialog + "/images/alt", "textfield", "./alt");
        field(dialog + "/links", "mtmulticompositefield", "./links");
        field(dialog + "/links/label", "textarea", "./label");
        context.create().resource(dialog + "/shared", "xtype", "cqinclude", "path", "/apps/site/shared/tab.infinity.json");
        field("/apps/site/shared/tab/description", "textarea", "./description");
        context.create().resource(dialog + "/gone", "xtype", "cqinclude", "path", "/apps/site/gone/tab.infinity.json");
        Resource text = context.create().resource("/content/site/en/jcr:content/text",
                "sling:resourceType", "site/components/text");
        for (String child : new String[] { "image1", "image2", "links/item_1" }) {
            context.create().resource(text.getPath() + "/" + child);
        }

        assertEquals(set("jcr:title", "text", "tags", "image1/alt", "image2/alt", "links/item_1/label", "description"),
                new HashSet<String>(new DialogContentConfig().getContentList(text)));
    }

    /**
     * Field names carry the "./" prefix as dialog fields do; the listed paths come back without
     * it.
     */
    private void field(String path, String xtype, String name) {
        context.create().resource(path, Map.<String, Object>of("xtype", xtype, "name", name));
    }
}
