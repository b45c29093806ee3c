/*
 * Drives the translation workflow model and the translation importer from end to end. The long
 * test starts a workflow on the French page and moves it on through bids, an uploaded translation
 * and review status changes. The other tests apply stored translation entries onto target pages,
 * or break a step to watch retries and failure. Workflow steps run only when engine.runJobs() is
 * called, and waiting steps move on only when polling.run() is called, so every assertion depends
 * on the order of these calls. The project and entry helpers build a project page and its stored
 * XLIFF entries directly, without a workflow, for the importer tests.
 */
package com.tortato.garlevel.workflows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.garlevel.api.client.GarlevelVendorClient;
import com.garlevel.api.client.resources.Language;
import com.garlevel.api.client.resources.Project;
import com.tortato.garlevel.GarlevelHostTest;
import com.tortato.garlevel.services.GarlevelProject;
import com.tortato.garlevel.services.GarlevelService;
import com.tortato.garlevel.util.FakeTranslator;
import com.tortato.xliff.TransUnit;
import com.tortato.xliff.XliffFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.sling.api.resource.ValueMap;
import org.junit.jupiter.api.Test;

class TranslationWorkflowTest extends GarlevelHostTest {

    /**
     * The French live-copy page serves as the workflow payload and also as the translation target.
     */
    static final String FRENCH_PAGE = "/content/site/fr/page";

    private Workflow startTranslation(String payloadType, String payload) throws Exception {
        WorkflowSession session = context.resourceResolver().adaptTo(WorkflowSession.class);
        WorkflowData data = session.newWorkflowData(payloadType, payload);
        // The workflow uses this name when it creates the remote project, and the key carries the
        // default "cw." prefix.
        data.getMetaDataMap().put("cw.projectName", "French page");
        return session.startWorkflow(session.getModel(TRANSLATION_MODEL), data, Map.<String, Object>of());
    }

    private String frenchText() {
        return context.resourceResolver().getResource(FRENCH_PAGE + "/jcr:content/par/text").getValueMap().get("text", "");
    }

    private List<String> lastSteps(Workflow workflow, int count) {
        List<String> steps = engine.stepsPassed(workflow.getId());
        // Only the last count steps are returned, and subList throws if fewer steps than that have
        // passed.
        return steps.subList(steps.size() - count, steps.size());
    }

    @Test
    void translationWorkflowRunsFromTheSettingsToTheAppliedTranslation() throws Exception {
        Workflow workflow = startTranslation("JCR_PATH", FRENCH_PAGE);
        // The queued jobs carry the workflow up to the first wait step, where it stops until
        // polling moves it on.
        engine.runJobs();

        // Check project settings, create project, send source file, then wait.
        assertEquals(Arrays.asList("Start", "Check Project Settings", "Create Project", "Send Source File",
                "Waiting for Translation to start"), engine.stepsPassed(workflow.getId()));
        MetaDataMap metaData = workflow.getWorkflowData().getMetaDataMap();
        GarlevelProject project = manager.getGarlevelProject(context.resourceResolver(), metaData.get("cw.projectPath", ""));
        // Because the payload is itself the French target, the target path recorded for French is
        // the page itself.
        assertEquals(FRENCH_PAGE, project.getTargetLanguagePath(FRENCH_PAGE, "fr").getTargetPath());
        Project remote = service.getProject(project.getProjectId());
        assertEquals("French page", remote.getName());
        assertEquals("fr", remote.getTargetLanguages().get(0).getLanguageCode());
        XliffFile source = XliffFile.parseAll(service.getSourceFile(project.getProjectId())).get(0);
        assertEquals(FRENCH_PAGE + "/jcr:content", source.getOriginal());

        // The vendor bids and is chosen: the polling job moves the workflow on.
        service.requestBids(remote.getId());
        GarlevelVendorClient vendor = vendor();
        vendor.submitBid(remote.getId(), vendor.acceptBid(remote.getId()));
        service.selectWinningBid(remote.getId(), service.getBids(remote.getId()).get(0).getId());
        // One poll after the bid is chosen moves the workflow into the wait for the review to
        // start.
        polling.run();
        assertEquals(Arrays.asList("Wait for the Review to start"), lastSteps(workflow, 1));

        // The translation arrives: the review starts and the translation is applied.
        vendor.uploadProjectTranslatedFile(remote.getId(), new Language("fr"),
                FakeTranslator.doFakeTranslation(remote.getId(), "fr"));
        polling.run();
        // The poll notices that the translation has arrived and routes the workflow to Apply
        // Translation, which then needs runJobs to actually execute.
        engine.runJobs();
        assertEquals(Arrays.asList("Apply Translation", "Wait for the Review to end"), lastSteps(workflow, 2));
        assertEquals("<p>The shop sells translated fresh bread every morning.</p>", frenchText());
        ValueMap stored = context.resourceResolver().getResource(project.getPagePath()
                + "/jcr:content/translationDataMap/fr").getValueMap();
        // Applying the translation records a lastDownloadedDate under
        // translationDataMap/<language> on the project page.
        assertTrue(stored.containsKey("lastDownloadedDate"));

        // Rework sends the workflow back; the approval ends it.
        remote.getStatus().setCode("change_order_requested");
        service.updateProject(remote);
        polling.run();
        assertEquals(Arrays.asList("Wait for the Review to start"), lastSteps(workflow, 1));
        remote.getStatus().setCode("all_languages_approved");
        service.updateProject(remote);
        polling.run();
        engine.runJobs();
        // Approval takes two polls: the first one routes to Apply Translation, runJobs applies it
        // and reaches the review-end wait, and the second poll moves on to End.
        polling.run();
        assertEquals(Arrays.asList("Apply Translation", "Wait for the Review to end", "End"), lastSteps(workflow, 3));
        assertEquals("COMPLETED", workflow.getState());
    }

    /**
     * A project page with the given source, language and target path for each triple, and its
     * translation data saved.
     */
    private GarlevelProject project(String name, String... sourceLanguageTarget) {
        GarlevelProject project = manager.makeNewProjectPage(context.resourceResolver(), name);
        // The arguments come in triples of source path, language and target path, so a length that
        // is not a multiple of three throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < sourceLanguageTarget.length; i += 3) {
            project.addTargetLanguageAndPath(sourceLanguageTarget[i], sourceLanguageTarget[i + 1], sourceLanguageTarget[i + 2]);
            // Translation data has to exist for a language before entry() can save under it.
            project.addTranslationData(sourceLanguageTarget[i + 1]);
        }
        // The properties are saved so the importer finds the languages and paths on the page.
        project.saveProperties(context.resourceResolver());
        return project;
    }

    /**
     * A downloaded translation entry: the text of the page's paragraph exported from original.
     */
    private void entry(GarlevelProject project, String language, String name, String original, String text) throws Exception {
        XliffFile file = new XliffFile(name, original, "en", language);
        // The source is always "<p>bread</p>", and only the target text differs from one entry to
        // the next.
        file.getUnits().add(new TransUnit("par/text/text", "<p>bread</p>"));
        file.getUnits().get(0).setTarget(text);
        // The XLIFF goes through the manager's own exporter so the importer reads it in the format
        // it writes, and the current time is stored with the entry as its download date.
        project.getTranslationData(language).saveTranslationData(context.resourceResolver(), name,
                new ByteArrayInputStream(manager.getXliffExporter().exportXliffFile(file).getBytes(StandardCharsets.UTF_8)),
                Calendar.getInstance());
    }

    @Test
    void eachLanguageIsAppliedOntoItsOwnTargetPages() throws Exception {
        // The German target page is created here with its own paragraph text, ready to be
        // overwritten.
        context.create().resource("/content/site/de/page/jcr:content/par/text", "text", "<p>Brot</p>");
        GarlevelProject project = project("Two languages", "/content/site/en/page", "fr", FRENCH_PAGE,
                "/content/site/en/page", "de", "/content/site/de/page");
        for (String language : new String[] { "fr", "de" }) {
            entry(project, language, "page.xlf", "/content/site/en/page/jcr:content", "<p>" + language + "</p>");
        }

        // Unlike the live-copy test, which passes /content/site/fr and false, this call passes
        // null and true, and both languages are expected to land on their own pages.
        manager.getImporter().updateContent(context.resourceResolver(), null, project, manager.getXliffImporter(), true);

        assertEquals("<p>fr</p>", frenchText());
        assertEquals("<p>de</p>", context.resourceResolver().getResource("/content/site/de/page/jcr:content/par/text")
                .getValueMap().get("text", ""));
    }

    @Test
    void entriesWithADotInTheirOriginalOrWithoutOneDoNotStopTheImport() throws Exception {
        // Both page names contain a dot, so any handling that split ".v2" off as an extension
        // would miss these pages.
        context.create().resource("/content/site/en/offer.v2/jcr:content/par/text", "text", "<p>bread</p>");
        context.create().resource("/content/site/fr/offer.v2/jcr:content/par/text", "text", "<p>bread</p>");
        GarlevelProject project = project("Dotted", "/content/site/en/offer.v2", "fr", "/content/site/fr/offer.v2");
        // The "<xliff/>" entry holds no file and is saved before the valid entry, so the import
        // has to carry on past it.
        project.getTranslationData("fr").saveTranslationData(context.resourceResolver(), "broken.xlf",
                new ByteArrayInputStream("<xliff/>".getBytes(StandardCharsets.UTF_8)), Calendar.getInstance());
        entry(project, "fr", "offer.xlf", "/content/site/en/offer.v2/jcr:content", "<p>pain</p>");

        manager.getImporter().updateContent(context.resourceResolver(), null, project, manager.getXliffImporter(), true);

        // The valid entry is still applied despite the broken one saved before it.
        assertEquals("<p>pain</p>", context.resourceResolver().getResource("/content/site/fr/offer.v2/jcr:content/par/text")
                .getValueMap().get("text", ""));
    }

    @Test
    void aPageTakesOnlyTheEntriesOfItsOwnSource() throws Exception {
        context.create().resource("/content/site/fr/seite/jcr:content/par/text", "text", "<p>bread</p>");
        // There are two pairs: fr onto itself, and fr/page onto fr/seite, so an entry whose
        // original is fr/page's content belongs to seite.
        GarlevelProject project = project("Live copy", "/content/site/fr", "fr", "/content/site/fr",
                FRENCH_PAGE, "fr", "/content/site/fr/seite");
        entry(project, "fr", "page.xlf", FRENCH_PAGE + "/jcr:content", "<p>seite</p>");
        String before = frenchText();

        manager.getImporter().updateContent(context.resourceResolver(), context.resourceResolver().getResource("/content/site/fr"),
                project, manager.getXliffImporter(), false);

        // The entry's source maps to seite and not to the French page, so the French page keeps
        // its earlier text.
        assertEquals(before, frenchText());
    }

    @Test
    void aTranslationThatBreaksOffIsReportedAndNotApplied() throws Exception {
        Workflow workflow = startTranslation("JCR_PATH", FRENCH_PAGE);
        engine.runJobs();
        GarlevelProject project = manager.getGarlevelProject(context.resourceResolver(),
                workflow.getWorkflowData().getMetaDataMap().get("cw.projectPath", ""));
        File zip = FakeTranslator.doFakeTranslation(project.getProjectId(), "fr");
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // The first byte of the entry's compressed data now names a block type that does not exist
        bytes[30 + (bytes[26] & 0xff) + (bytes[28] & 0xff)] = (byte) 0xff;
        Files.write(zip.toPath(), bytes);
        vendor().uploadProjectTranslatedFile(project.getProjectId(), new Language("fr"), zip);
        String before = frenchText();

        // Applying the translation throws ServiceException, and the assertion that follows shows
        // the page text was left as it was.
        assertThrows(GarlevelService.ServiceException.class,
                () -> manager.applyTranslationOntoResource(project, context.resourceResolver(), true));
        assertEquals(before, frenchText());
    }

    @Test
    void aFailingStepIsRetriedThenSentToTheFailureNode() throws Exception {
        // A revoked token makes Create Project fail on every attempt.
        MockOsgiConfig.change(service, context, "garlevel.token", "revoked");
        Workflow workflow = startTranslation("JCR_PATH", FRENCH_PAGE);
        engine.runJobs();

        // Create Project runs three times in all; each of the first two failures passes through
        // Retry and Retry Jump, and the third goes to Failure.
        assertEquals(Arrays.asList("Start", "Check Project Settings", "Create Project", "Retry", "Retry Jump",
                "Create Project", "Retry", "Retry Jump", "Create Project", "Failure", "Failed"),
                engine.stepsPassed(workflow.getId()));
        // The retry count is kept as a double, and it reads 2.0 after the two retries.
        assertEquals(2.0, workflow.getWorkflowData().getMetaDataMap().get("wfx.retry.count", 0.0), 0.0);
    }

    @Test
    void aPayloadThatIsNoRepositoryPathIsPassedOver() throws Exception {
        // With a URL payload no project page is made, yet the workflow still reaches the wait
        // step, just without a "cw.projectPath".
        Workflow workflow = startTranslation("URL", "http://example.com/page");
        engine.runJobs();

        assertEquals("Waiting for Translation to start", lastSteps(workflow, 1).get(0));
        assertEquals(null, workflow.getWorkflowData().getMetaDataMap().get("cw.projectPath", String.class));
    }

    @Test
    void theWorkflowPackageMembersBecomeTheProjectsPages() throws Exception {
        String definition = "/etc/workflow/packages/french/jcr:content/vlt:definition";
        context.create().resource(definition, "jcr:primaryType", "vlt:PackageDefinition");
        // A filter rooted at the French page with no rules puts that page, and only that page,
        // into the package.
        context.create().resource(definition + "/filter/f0", "root", FRENCH_PAGE, "rules", new String[0]);
        // The definition is committed so that the workflow's lookup of the package sees it.
        context.resourceResolver().commit();
        Workflow workflow = startTranslation("JCR_PATH", definition);
        engine.runJobs();

        GarlevelProject project = manager.getGarlevelProject(context.resourceResolver(),
                workflow.getWorkflowData().getMetaDataMap().get("cw.projectPath", ""));
        assertEquals(Arrays.asList(FRENCH_PAGE), project.getSourcePaths());
        // The package member is the French page, so French comes first among the target languages.
        assertEquals("fr", project.getTargetLanguageList().get(0));
    }

    static class MockOsgiConfig {
        /**
         * A one-entry mutable map is passed to MockOsgi.modified, in the same way as prefixFor in
         * the service test but for any key.
         */
        static void change(Object component, io.wcm.testing.mock.aem.junit5.AemContext context, String key, String value) {
            Map<String, Object> configuration = new java.util.HashMap<String, Object>();
            configuration.put(key, value);
            org.apache.sling.testing.mock.osgi.MockOsgi.modified(component, context.bundleContext(), configuration);
        }
    }
}
