/*
 * Calls the taglib's tags the way a Sling JSP page does, against an Oak mock repository and a
 * marketplace HTTP server that is started once for the whole class. Before each test the host
 * services are registered and the "garlevel-" bundles are started, with GarlevelServiceImpl
 * pointed at that server and its customer token. Tags hand their results back as page attributes
 * ("pathList", "project", "hits") or as response output. The test then reads the service back from
 * the bundles to check what a tag stored on the server.
 */
package com.tortato.garlevel.taglib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.api.client.resources.Project;
import com.sun.net.httpserver.HttpServer;
import com.tortato.garlevel.services.GarlevelService;
import com.tortato.garlevel.services.impl.GarlevelServiceImpl;
import com.tortato.stubs.host.HostBundles;
import com.tortato.stubs.host.HostStandIns;
import com.tortato.stubs.marketplace.MarketplaceServer;
import com.tortato.xliff.XliffFile;

import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * The tags called the way a Sling JSP page calls them, in the mocked author instance.
 */
@ExtendWith(AemContextExtension.class)
class TagsTest {

    private static HttpServer marketplace;
    private final AemContext context = new AemContext(ResourceResolverType.JCR_OAK);
    private HostBundles bundles;
    private GarlevelService service;

    @BeforeAll
    static void startMarketplace() throws Exception {
        // Port 0 lets the system pick a free port; startHost reads the bound port from getAddress.
        // The service is configured with the first of the two tokens.
        marketplace = new MarketplaceServer("customer-token", "vendor-token").start(new InetSocketAddress("127.0.0.1", 0));
    }

    @AfterAll
    static void stopMarketplace() {
        marketplace.stop(0);
    }

    @BeforeEach
    void startHost() throws Exception {
        HostStandIns.register(context);
        // Configuration is keyed by component class name, and garlevel.api is built from the port
        // the server actually bound.
        bundles = new HostBundles(context).start("garlevel-", Map.of(GarlevelServiceImpl.class.getName(),
                Map.<String, Object>of("garlevel.api", "http://127.0.0.1:" + marketplace.getAddress().getPort(),
                        "garlevel.token", "customer-token")));
        service = bundles.component(GarlevelServiceImpl.class);
    }

    @AfterEach
    void stopHost() throws Exception {
        // Stopping the bundles after each test means the next test starts fresh components on its
        // own new AemContext.
        bundles.stop();
    }

    /**
     * Runs the tag with a page context holding what a Sling JSP page holds.
     */
    private PageContext run(SimpleTagSupport tag) throws Exception {
        // The three attributes are the names a Sling JSP page defines, which the tags read from
        // their JspContext.
        PageContext page = new MockPageContext(new MockServletContext(), context.request(), context.response());
        page.setAttribute("slingRequest", context.request());
        page.setAttribute("resourceResolver", context.resourceResolver());
        page.setAttribute("sling", context.slingScriptHelper());
        tag.setJspContext(page);
        tag.doTag();
        // Flushing moves whatever the tag wrote to the JspWriter into the mock response, which the
        // XLIFF test reads with getOutputAsString.
        page.getOut().flush();
        return page;
    }

    private String[] pathsOf(String id) throws Exception {
        GetPathsTag get = new GetPathsTag();
        get.setId(id);
        // GetPathsTag leaves its result in the "pathList" page attribute as a String array.
        return (String[]) run(get).getAttribute("pathList");
    }

    private void addPath(String id, String path) throws Exception {
        // The parameter map is replaced on each call, so only the one "addPath" value is seen by
        // the tag.
        context.request().setParameterMap(Map.<String, Object>of("addPath", path));
        AddPathTag add = new AddPathTag();
        add.setId(id);
        run(add);
    }

    @Test
    void pathsAreAddedPerProjectAndReadBackInOrder() throws Exception {
        // Both paths go to project 42 and come back in insertion order; project 43, which has no
        // paths, gives an empty array rather than null.
        addPath("42", "/content/site/en/page");
        addPath("42", "/content/site/en");

        assertArrayEquals(new String[] { "/content/site/en/page", "/content/site/en" }, pathsOf("42"));
        assertArrayEquals(new String[0], pathsOf("43"));
    }

    @Test
    void projectIsMadeFromTheRequestParameters() throws Exception {
        // The array value gives two target languages; the second request leaves target out, and
        // the project stored on the server then has no target languages.
        context.request().setParameterMap(Map.<String, Object>of("name", "From the page", "source", "en",
                "target", new String[] { "fr", "de" }));

        Project project = (Project) run(new MakeProjectTag()).getAttribute("project");

        assertEquals("From the page", service.getProject(project.getId()).getName());
        assertEquals(2, project.getTargetLanguages().size());

        context.request().setParameterMap(Map.<String, Object>of("name", "No target yet", "source", "en"));
        project = (Project) run(new MakeProjectTag()).getAttribute("project");
        assertEquals("No target yet", service.getProject(project.getId()).getName());
        assertEquals(0, service.getProject(project.getId()).getTargetLanguages().size());
    }

    /**
     * The tag puts an Iterator of Resources into the attribute named by var; the paths are
     * collected in iteration order.
     */
    private List<String> query(QueryBuilderTag tag) throws Exception {
        tag.setVar("hits");
        List<String> paths = new ArrayList<String>();
        for (Iterator<?> hits = (Iterator<?>) run(tag).getAttribute("hits"); hits.hasNext();) {
            paths.add(((Resource) hits.next()).getPath());
        }
        return paths;
    }

    @Test
    void queryBuilderPredicatesOffsetAndLimit() throws Exception {
        QueryBuilderTag pages = new QueryBuilderTag();
        pages.setBasePath("/content/site");
        pages.setType("cq:Page");
        // The four cq:Page nodes below /content/site are content present before this test creates
        // anything.
        assertEquals(4, query(pages).size());
        pages.setOffset("1");
        pages.setLimit("2");
        // Offset 1 and limit 2 must give entries 1 and 2 of a fresh unrestricted query (subList(1,
        // 3)), so both queries must return the pages in the same order.
        assertEquals(query(pagesOf("/content/site")).subList(1, 3), query(pages));

        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        context.create().resource("/content/site/en/page/jcr:content/par/old", "sling:resourceType", "site/components/text",
                "text", "An old fresh bread", "published", yearAgo);
        // Committing persists the new node, so the query, which reads the repository, can find it.
        context.resourceResolver().commit();
        QueryBuilderTag texts = new QueryBuilderTag();
        texts.setBasePath("/content/site/en");
        texts.setContains("fresh bread");
        texts.setNodeName("o*");
        texts.setPropertyNames("sling:resourceType");
        texts.setPropertyValues("site/components/text");
        texts.setDateRangeStartProperty("published");
        // Only "old" meets every predicate at once: its text contains "fresh bread", its name
        // matches "o*", its resource type matches, and it has a published date.
        assertEquals(List.of("/content/site/en/page/jcr:content/par/old"), query(texts));
    }

    private static QueryBuilderTag pagesOf(String path) {
        QueryBuilderTag pages = new QueryBuilderTag();
        pages.setBasePath(path);
        pages.setType("cq:Page");
        return pages;
    }

    @Test
    void projectPathsAreExportedAndUploadedAsItsSource() throws Exception {
        // The project is created directly through the service with source en and target fr, and
        // its id then keys the path added by the tag.
        Project project = new Project();
        project.setName("Upload");
        project.setSourceLanguage(new com.garlevel.api.client.resources.Language("en"));
        project.setTargetLanguages(List.of(new com.garlevel.api.client.resources.Language("fr")));
        int id = service.createProject(project).getId();
        addPath(String.valueOf(id), "/content/site/en/page/jcr:content");

        UploadZipTag upload = new UploadZipTag();
        upload.setId(String.valueOf(id));
        run(upload);

        // The server's source file is a zip of XLIFF files; the first one names the exported path
        // as original and the project's target language.
        XliffFile source = XliffFile.parseAll(service.getSourceFile(id)).get(0);
        assertEquals("/content/site/en/page/jcr:content", source.getOriginal());
        assertEquals("fr", source.getTargetLanguage());
    }

    @Test
    void xliffOfTheCurrentResourceIsPrinted() throws Exception {
        context.currentResource("/content/site/en/page/jcr:content");

        run(new XliffExportTag());

        String printed = context.response().getOutputAsString();
        // The id is relative to jcr:content, and the markup in the source text is escaped by the
        // XML writer; the printed output is the failure message.
        assertTrue(printed.contains("<trans-unit id=\"par/text/text\"><source>&lt;p&gt;The shop sells"), printed);
    }
}
