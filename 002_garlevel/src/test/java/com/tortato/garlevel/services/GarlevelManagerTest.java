/*
 * Tests the manager: its rules on project status, the web address derived from the configured API,
 * target paths read from workflow metadata, the path list built from the page tree, and configured
 * defaults with their fallbacks. The status rules are checked on bare Project objects, while the
 * rework case carries a real project through bidding on the server. MockOsgi.modified reconfigures
 * the running service in place, so assertions after it see the new settings.
 */
package com.tortato.garlevel.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.granite.workflow.metadata.SimpleMetaDataMap;
import com.garlevel.api.client.GarlevelCustomerClient;
import com.garlevel.api.client.resources.CodeAndDisplay;
import com.garlevel.api.client.resources.CustomerTask;
import com.garlevel.api.client.resources.Project;
import com.garlevel.api.client.resources.VendorBid;
import com.tortato.garlevel.GarlevelHostTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.junit.jupiter.api.Test;

class GarlevelManagerTest extends GarlevelHostTest {

    /**
     * Only an id and a status code are set, which is enough for the status checks below.
     */
    private static Project withStatus(String code) {
        Project project = new Project();
        project.setId(1);
        CodeAndDisplay status = new CodeAndDisplay();
        status.setCode(code);
        project.setStatus(status);
        return project;
    }

    @Test
    void projectStatusRules() throws Exception {
        assertTrue(manager.isInBidProcess(withStatus("submitted_for_bids")));
        assertFalse(manager.isInBidProcess(withStatus("in_translation")));
        // Being done with bids covers later stages such as in_translation and
        // all_languages_approved, but not change_order_requested.
        assertTrue(manager.isDoneWithBidProcess(withStatus("in_translation")));
        assertTrue(manager.isDoneWithBidProcess(withStatus("all_languages_approved")));
        assertFalse(manager.isDoneWithBidProcess(withStatus("change_order_requested")));
        assertTrue(manager.isInReview(withStatus("in_review")));
        // all_languages_approved counts both as in review and as review done, while in_review
        // alone is not done.
        assertTrue(manager.isInReview(withStatus("all_languages_approved")));
        assertFalse(manager.isReviewDone(withStatus("in_review")));
        assertTrue(manager.isReviewDone(withStatus("all_languages_approved")));
        assertTrue(manager.isInRework(withStatus("change_order_requested")));
    }

    @Test
    void anOpenReviseTaskMeansRework() throws Exception {
        // The project goes through source upload, bids, vendor acceptance and selection so that
        // the server holds a customer task for it.
        int id = service.createProject(GarlevelServiceTest.project("Rework", "fr")).getId();
        File zip = File.createTempFile("source", ".zip");
        // The zip holds one empty entry; only the entry's presence matters here.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("page.xlf"));
        }
        service.uploadProjectSource(id, zip);
        service.requestBids(id);
        VendorBid bid = vendor().acceptBid(id);
        vendor().submitBid(id, bid);
        service.selectWinningBid(id, service.getBids(id).get(0).getId());
        Project project = service.getProject(id);
        // Right after the winning bid is selected, the project is not in rework.
        assertFalse(manager.isInRework(project));

        CustomerTask task = service.getProjectTasks(id).get(0);
        // Retyping the first task as revise_language changes only what the server holds; the same
        // Project object then reads as in rework, so isInRework must ask the server for the tasks
        // rather than look only at the object.
        task.getType().setCode("revise_language");
        new GarlevelCustomerClient(api, 1, CUSTOMER_TOKEN).updateTask(task);

        assertTrue(manager.isInRework(project));
    }

    @Test
    void webAddressFollowsTheConfiguredApi() {
        // With the loopback API from configuration(), the expected web address is the production
        // one, not one derived from the loopback host.
        assertEquals("https://app.garlevel.com", manager.getGarlevelUrl());
        // The sandbox and stage API hosts map to web hosts of the same name with api replaced by
        // app.
        MockOsgi.modified(service, context.bundleContext(), Map.of("garlevel.api", "https://api-sandbox.garlevel.com"));
        assertEquals("https://app-sandbox.garlevel.com", manager.getGarlevelUrl());
        MockOsgi.modified(service, context.bundleContext(), Map.of("garlevel.api", "https://api-stage.garlevel.com"));
        assertEquals("https://app-stage.garlevel.com", manager.getGarlevelUrl());
    }

    @Test
    void targetPathsComeFromTheWorkflowMetadata() {
        SimpleMetaDataMap metadata = new SimpleMetaDataMap();
        // The keys are the prefix followed by targetLanguages and, for each language, by
        // targetPaths_ and the code, as in cw.targetPaths_fr.
        metadata.put("cw.targetLanguages", new String[] { "fr", "de" });
        metadata.put("cw.targetPaths_fr", new String[] { "/content/site/fr" });

        Map<String, String[]> paths = manager.getTargetPaths(metadata, "cw.");

        assertArrayEquals(new String[] { "/content/site/fr" }, paths.get("fr"));
        // A language with no paths key maps to an empty array, not to null.
        assertArrayEquals(new String[0], paths.get("de"));
    }

    @Test
    void finalPathListAddsChildPagesAndSkipsWhatIsNoPage() {
        // Three nested pages are created, while folder is a plain resource and not a page.
        context.create().page("/content/site/en");
        context.create().page("/content/site/en/products");
        context.create().page("/content/site/en/products/tools");
        context.create().resource("/content/site/folder");

        // The first list is kept as it is, each page from the second list is added together with
        // its child pages, so products also brings tools, and the plain resource and the missing
        // path are dropped; sets are compared because the order isn't asserted.
        assertEquals(new HashSet<String>(Arrays.asList("/content/other", "/content/site/en/products",
                "/content/site/en/products/tools")),
                new HashSet<String>(manager.createFinalPathList(Arrays.asList("/content/other"),
                        Arrays.asList("/content/site/en/products", "/content/site/folder", "/content/missing"),
                        context.resourceResolver())));
    }

    @Test
    void defaultsAndTheirFallbacks() throws Exception {
        // The day counts and intended use come from configuration(), the source language defaults
        // to en, and the CQ intended use is looked up by that name.
        assertEquals(5, manager.getDefaultBidDays());
        assertEquals(10, manager.getDefaultDeliveryDays());
        assertEquals("en", manager.getDefaultSourceLanguage());
        assertEquals("Marketing", manager.getDefaultIntendedUse().getName());
        assertEquals("CQ", manager.getCQAsIntendedUse().getName());

        // "soon" isn't a number, so bid days fall back to 0; the source language follows the new
        // setting de; an intended use named Unknown resolves to null.
        MockOsgi.modified(service, context.bundleContext(), Map.of("garlevel.bidDays", "soon",
                "garlevel.sourceLanguage", "de", "garlevel.intendedUse", "Unknown"));

        assertEquals(0, manager.getDefaultBidDays());
        assertEquals("de", manager.getDefaultSourceLanguage());
        assertEquals(null, manager.getDefaultIntendedUse());
    }
}
