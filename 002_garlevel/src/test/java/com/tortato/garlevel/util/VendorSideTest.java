/*
 * Runs the vendor-side utilities FakeVendor, FakeTranslator, Translator and DemoUtil against HTTP
 * servers bound at the host names and ports that those utilities call. The keystore is trusted
 * first, then the servers start once for the class and stop after all of its tests.
 * configuration() and vendor() point the service and the vendor client at the stage marketplace.
 * Most tests first run a translation workflow on the French page, so that a marketplace project
 * exists with its source file already sent.
 */
package com.tortato.garlevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.garlevel.api.client.GarlevelVendorClient;
import com.sun.net.httpserver.HttpServer;
import com.tortato.garlevel.GarlevelHostTest;
import com.tortato.garlevel.services.GarlevelService;
import com.tortato.stubs.marketplace.MarketplaceServer;
import com.tortato.stubs.marketplace.StandInCertificate;
import com.tortato.stubs.translator.TranslatorServer;
import com.tortato.xliff.TransUnit;
import com.tortato.xliff.XliffFile;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The vendor's side, against the stand-ins at the fixed outside addresses the code calls.
 */
class VendorSideTest extends GarlevelHostTest {

    private static HttpServer stageMarketplace;
    private static HttpServer[] translator;

    @BeforeAll
    static void startStandInsAtTheirOutsideNames() throws Exception {
        // Trust has to be in place before any HTTPS call, otherwise clients would reject the
        // server certificate.
        File keyStore = StandInCertificate.keyStore(new File("target/stand-in"));
        StandInCertificate.trust(keyStore);
        stageMarketplace = new MarketplaceServer(CUSTOMER_TOKEN, VENDOR_TOKEN).startHttps(
                new InetSocketAddress("api-stage.garlevel.com", 443), StandInCertificate.serverContext(keyStore));
        // The translator server listens on one plain address and one HTTPS address, and it returns
        // an array of servers that stopStandIns stops one by one.
        translator = new TranslatorServer("translator-id", "translator-secret").start(
                new InetSocketAddress("api.microsofttranslator.com", 80),
                new InetSocketAddress("datamarket.accesscontrol.windows.net", 443), keyStore.getParentFile());
    }

    @AfterAll
    static void stopStandIns() {
        stageMarketplace.stop(0);
        for (HttpServer server : translator) {
            server.stop(0);
        }
    }

    @Override
    protected Map<String, Object> configuration() {
        Map<String, Object> configuration = super.configuration();
        // The id and secret match the pair the translator server was created with.
        configuration.put("garlevel.api", "https://api-stage.garlevel.com");
        configuration.put("garlevel.id", "translator-id");
        configuration.put("garlevel.secret", "translator-secret");
        return configuration;
    }

    @Override
    protected GarlevelVendorClient vendor() {
        return new GarlevelVendorClient("https://api-stage.garlevel.com", 1, VENDOR_TOKEN);
    }

    /**
     * The marketplace project of a translation workflow on the French page, its source sent.
     */
    private int projectWithSource() throws Exception {
        WorkflowSession session = context.resourceResolver().adaptTo(WorkflowSession.class);
        // The French page is the payload, so the workflow creates a project with French as its
        // target language.
        WorkflowData data = session.newWorkflowData("JCR_PATH", "/content/site/fr/page");
        Workflow workflow = session.startWorkflow(session.getModel(TRANSLATION_MODEL), data, Map.<String, Object>of());
        engine.runJobs();
        // The workflow stores the project page path under "cw.projectPath", and the default of ""
        // is used only when that key is missing.
        return manager.getGarlevelProject(context.resourceResolver(),
                workflow.getWorkflowData().getMetaDataMap().get("cw.projectPath", "")).getProjectId();
    }

    private static String target(List<XliffFile> files, String id) {
        // Only the first file is searched, and get() throws NoSuchElementException when no unit
        // carries the id.
        return files.get(0).getUnits().stream().filter(u -> u.getId().equals(id)).findFirst().map(TransUnit::getTarget).get();
    }

    @Test
    void fakeVendorTakesTheProjectThroughBidsAndMachineTranslation() throws Exception {
        int id = projectWithSource();

        // FakeVendor takes the project id as its only argument.
        FakeVendor.main(new String[] { String.valueOf(id) });

        // After bidding and upload, the project is expected to stand at "in_review".
        assertEquals("in_review", service.getProject(id).getStatus().getCode());
        assertEquals("Website", service.getProject(id).getIntendedUse().getName());
        assertEquals(1, service.getBids(id).size());
        List<XliffFile> translated = XliffFile.parseAll(service.getTranslatedProject(id, "fr"));
        // This target text is what the translator server returned for the source paragraph.
        assertEquals("<p>Le boutique vend un frais pain chaque matin.</p>", target(translated, "par/text/text"));
        assertEquals("fr", translated.get(0).getUnits().get(0).getTargetLang());
    }

    @Test
    void withoutABidFakeVendorEndsBeforeTheUpload() throws Exception {
        int id = projectWithSource();
        // With an unknown vendor name set, FakeVendor finds no bid, so it throws before uploading
        // anything.
        MockOsgi.modified(service, context.bundleContext(), Map.of("garlevel.vendor", "unknown-vendor"));

        assertThrows(RuntimeException.class, () -> FakeVendor.main(new String[] { String.valueOf(id) }));

        assertEquals("submitted_for_bids", service.getProject(id).getStatus().getCode());
        // The project is still waiting for bids, and asking for a translated file fails because
        // none was ever uploaded.
        assertThrows(GarlevelService.ServiceException.class, () -> service.getProjectTranslatedFile(id, "fr"));
    }

    @Test
    void fakeTranslationZipHoldsTheFakeTranslatedUnits() throws Exception {
        int id = projectWithSource();

        // FakeTranslator writes a zip of XLIFF files, and its target text differs from the machine
        // translation checked in the first test.
        File zip = FakeTranslator.doFakeTranslation(id, "fr");

        List<XliffFile> files = XliffFile.parseAll(new ZipInputStream(new FileInputStream(zip)));
        assertEquals("page.xlf", files.get(0).getFilename());
        assertEquals("<p>The shop sells translated fresh bread every morning.</p>", target(files, "par/text/text"));
    }

    @Test
    void languagesKnownByTheirWholeCodeAreTranslatedInto() throws Exception {
        // Each code is passed whole, including the "-CHS" part, and both are expected to keep the
        // code as the unit's target language.
        for (String code : new String[] { "lt", "zh-CHS" }) {
            XliffFile file = new XliffFile("page.xlf", "/content/site/en/page/jcr:content", "en", code);
            file.getUnits().add(new TransUnit("par/text/text", "<p>bread</p>"));

            Translator.translate(List.of(file), code);

            assertEquals("<p>bread</p>", file.getUnits().get(0).getTarget());
            assertEquals(code, file.getUnits().get(0).getTargetLang());
        }
    }

    @Test
    void demoProjectIsCreatedSentAndItsBidsListed() throws Exception {
        // DemoUtil creates its own project, with "Software" as its intended use, separately from
        // any workflow.
        int id = DemoUtil.createProject();
        assertEquals("Software", service.getProject(id).getIntendedUse().getName());

        String zip = DemoUtil.sendSource(id, DemoUtil.getResources(context.resourceResolver()));
        service.requestBids(id);
        vendor().submitBid(id, vendor().acceptBid(id));

        assertTrue(zip.endsWith(".zip"));
        // The demo source comes from the geometrixx services page that DemoUtil.getResources
        // finds, not from the test site.
        assertEquals("/content/geometrixx/en/services/jcr:content", XliffFile.parseAll(service.getSourceFile(id)).get(0).getOriginal());
        List<DemoBid> bids = DemoUtil.getBids(id);
        assertEquals("Lingua Partners", bids.get(0).vendorName);
        // A signum of 0 means the listed bid amount is zero.
        assertEquals(0, bids.get(0).amount.signum());
    }
}
