/*
 * Tests the repository side of a project page: how its path is chosen from the name, how its
 * properties and translation data survive a save and reload and disappear on retire, and how a
 * page whose map hasn't been saved yet loads. Pages are made through the manager and loaded back
 * either through the manager or through GarlevelProject's constructor with the same resolver.
 */
package com.tortato.garlevel.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.tortato.garlevel.GarlevelHostTest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

class GarlevelProjectTest extends GarlevelHostTest {

    @Test
    void aTakenNameGetsTheFirstFreeCounter() {
        // "Spring Sale 2" is lower-cased with its spaces turned into hyphens, giving
        // spring-sale-2; the second page with that name takes the first free counter as suffix -0,
        // while the name itself stays as given.
        GarlevelProject first = manager.makeNewProjectPage(context.resourceResolver(), "Spring Sale 2");
        GarlevelProject second = manager.makeNewProjectPage(context.resourceResolver(), "Spring Sale 2");

        assertEquals("/etc/garlevel/projects/spring-sale-2", first.getPagePath());
        assertEquals("/etc/garlevel/projects/spring-sale-2-0", second.getPagePath());
        assertEquals("Spring Sale 2", second.getGarlevelName());
    }

    @Test
    void mapAndTranslationDataAreSavedReloadedAndRetired() throws Exception {
        GarlevelProject project = manager.makeNewProjectPage(context.resourceResolver(), "Reload");
        project.setSourceLanguage("en");
        project.setProjectId(4711);
        project.addTargetLanguageAndPath("/content/site/en/page", "fr", "/content/site/fr/page");
        project.addTargetLanguageAndPath("/content/site/en/page", "de", "/content/site/de/page");
        // A second fr path for the same source page: lookup by language still returns the first,
        // the list for that source page counts all three entries, and the project-wide list has
        // two.
        project.addTargetLanguageAndPath("/content/site/en/page", "fr", "/content/site/fr-ca/page");
        project.addTranslationData("fr");
        // Properties are saved before the translation file is stored under fr, and the reload
        // below reads both back from the repository.
        project.saveProperties(context.resourceResolver());
        project.getTranslationData("fr").saveTranslationData(context.resourceResolver(), "page.xlf",
                new ByteArrayInputStream("<xliff/>".getBytes(StandardCharsets.UTF_8)), Calendar.getInstance());

        // Loaded through the manager by page path as a new object, so the assertions check what
        // was stored, not what project holds in memory.
        GarlevelProject loaded = manager.getGarlevelProject(context.resourceResolver(), project.getPagePath());

        assertEquals(4711, loaded.getProjectId());
        assertEquals("Reload", loaded.getGarlevelName());
        assertEquals("/content/site/fr/page", loaded.getTargetLanguagePath("/content/site/en/page", "fr").getTargetPath());
        assertEquals(2, loaded.getTargetLanguageList().size());
        assertEquals(3, loaded.getTargetLanguageList("/content/site/en/page").size());
        assertEquals(Arrays.asList("page.xlf"), loaded.getTranslationData("fr").getEntries());
        assertEquals("<xliff/>", new String(loaded.getTranslationData("fr")
                .getTranslationStream(context.resourceResolver(), "page.xlf").readAllBytes(), StandardCharsets.UTF_8));

        // retire removes the whole page, which the path resolving to null confirms.
        loaded.retire();

        assertNull(context.resourceResolver().getResource(project.getPagePath()));
    }

    /**
     * A page without its source target map yet waits once for another session's save, not once
     * for each of its properties.
     */
    @Test
    void aProjectNotYetSavedLoadsAfterOneWait() {
        // The page is made but saveProperties is never called, so the map property is missing.
        manager.makeNewProjectPage(context.resourceResolver(), "Unsaved");

        // assertTimeoutPreemptively runs the constructor on another thread and aborts it after 100
        // seconds, so a wait repeated for each property fails the test instead of hanging it.
        GarlevelProject loaded = assertTimeoutPreemptively(Duration.ofSeconds(100),
                () -> new GarlevelProject(context.resourceResolver(), "Unsaved", false));

        // The name given at creation is still read back although no properties were saved.
        assertEquals("Unsaved", loaded.getGarlevelName());
    }
}
