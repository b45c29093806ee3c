/*
 * Checks how LiveCopyUtil and TreeNodeUtil read the live-copy tree of the site that
 * GarlevelHostTest sets up. The tests cover node info, child listing, base paths, live targets and
 * the source nodes of a project. A test that needs extra content, such as a target list file or
 * another live copy, writes it before calling the utilities, so those calls see it.
 */
package com.tortato.garlevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortato.garlevel.GarlevelHostTest;
import com.tortato.garlevel.services.GarlevelProject;
import com.tortato.garlevel.ui.TreeNodeInfo;
import com.tortato.garlevel.ui.TreeNodeUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.sling.api.resource.Resource;
import org.junit.jupiter.api.Test;

class LiveCopyUtilTest extends GarlevelHostTest {

    private Resource resource(String path) {
        return context.resourceResolver().getResource(path);
    }

    private static List<String> paths(List<TreeNodeInfo> nodes) {
        return nodes.stream().map(TreeNodeInfo::getPath).collect(Collectors.toList());
    }

    @Test
    void treeNodesOfTheLiveCopies() {
        TreeNodeInfo french = LiveCopyUtil.getTreeNodeInfo(resource("/content/site/fr"));
        assertEquals("fr", french.getName());
        assertTrue(french.isValidTarget());
        // The English master is not a valid translation target, while its French live copy is.
        assertFalse(LiveCopyUtil.getTreeNodeInfo(resource("/content/site/en")).isValidTarget());
        assertEquals("Hello world", TreeNodeUtil.getTreeNodeInfo(resource("/content/site/en/page")).getText());

        // The expected list is ordered, so the site's children must come back as en first and then
        // fr.
        assertEquals(Arrays.asList("/content/site/en", "/content/site/fr"), paths(LiveCopyUtil.getChildNodes(resource("/content/site"))));
        assertEquals(Arrays.asList("/content/site/en/page"), paths(LiveCopyUtil.getChildNodes(resource("/content/site/en"))));
        // With no target list loaded, the French live copy lists no children here.
        assertTrue(LiveCopyUtil.getChildNodes(resource("/content/site/fr")).isEmpty());
        // A page inside a live copy reports the root of that live copy as its base path.
        assertEquals("/content/site/fr", LiveCopyUtil.getBasePath(resource("/content/site/fr/page")));
    }

    @Test
    void aTargetListNamesTheTargetsWhoseChildrenAreHidden() {
        String list = "<targets><target path=\"/content/site/en\" language=\"en\"/></targets>";
        // The list is stored as a file at the path the utility reads, and each target element maps
        // a path to a language.
        context.load().binaryFile(new ByteArrayInputStream(list.getBytes(StandardCharsets.UTF_8)),
                "/apps/lifetech/garlevel/targetList-lifetech.xml");

        assertEquals("en", LiveCopyUtil.getTargetList(context.resourceResolver()).get("/content/site/en"));
        assertTrue(LiveCopyUtil.getChildNodes(resource("/content/site/en")).isEmpty());
        // Once en is named in the list, its children are hidden and fr's page is listed instead,
        // the reverse of the case without a list.
        assertEquals(Arrays.asList("/content/site/fr/page"), paths(LiveCopyUtil.getChildNodes(resource("/content/site/fr"))));
    }

    @Test
    void liveTargetsIncludeTargetsOfTargetsAndSkipMissingOnes() {
        context.create().page("/content/site/ca");
        // The deep LiveSyncConfig makes ca a live copy of fr, so en reaches ca through fr; ca
        // holds "other" but no "page".
        context.create().resource("/content/site/ca/jcr:content/cq:LiveSyncConfig", "cq:master", "/content/site/fr",
                "cq:isDeep", true);
        context.create().page("/content/site/ca/other");

        assertEquals(Arrays.asList("/content/site/fr", "/content/site/ca"), LiveCopyUtil.getLiveTargets(resource("/content/site/en")));
        // For en/page only fr/page is returned, because ca has no page at the matching path and is
        // skipped.
        assertEquals(Arrays.asList("/content/site/fr/page"), LiveCopyUtil.getLiveTargets(resource("/content/site/en/page")));
    }

    @Test
    void sourceNodesOfAProjectComeFromItsWorkflow() throws Exception {
        GarlevelProject project = startProjectThroughTheServlet("Tree");

        // The project page that the servlet created leads back to the one source page its workflow
        // recorded.
        assertEquals(Arrays.asList("/content/site/en/page"), paths(TreeNodeUtil.getAllSourceNodes(resource(project.getPagePath()))));
    }
}
