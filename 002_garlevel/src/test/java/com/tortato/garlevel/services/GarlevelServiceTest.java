/*
 * Creates a project on the marketplace through the configured service and reads it back, then
 * checks how the workflow property prefix comes out of configuration. The static project helper
 * always sets English as the source language. prefixFor pushes a new "garlevel.prefix" value
 * through MockOsgi.modified before it reads the getter, so each assertion sees only the value set
 * just before it.
 */
package com.tortato.garlevel.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.api.client.resources.Language;
import com.garlevel.api.client.resources.Project;
import com.tortato.garlevel.GarlevelHostTest;

import java.util.Arrays;
import java.util.Map;

import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.junit.jupiter.api.Test;

class GarlevelServiceTest extends GarlevelHostTest {

    static Project project(String name, String... targetLanguages) {
        Project project = new Project();
        project.setName(name);
        project.setSourceLanguage(new Language("en"));
        // Each target code becomes its own Language, in the order given; with no codes the list is
        // empty.
        project.setTargetLanguages(Arrays.stream(targetLanguages).map(Language::new).collect(java.util.stream.Collectors.toList()));
        return project;
    }

    @Test
    void configuredServiceReachesTheMarketplace() throws Exception {
        int id = service.createProject(project("Configured", "fr")).getId();

        assertTrue(service.getOpenProjects().stream().anyMatch(p -> p.getId() == id));
        assertEquals("Configured", service.getProject(id).getName());
    }

    private String prefixFor(String prefix) {
        MockOsgi.modified(service, context.bundleContext(), Map.of("garlevel.prefix", prefix));
        return service.getWorkflowPropertyPrefix();
    }

    @Test
    void workflowPropertyPrefixLosesTrailingDotsAndFallsBackToCw() {
        assertEquals("cw.", service.getWorkflowPropertyPrefix());
        assertEquals("wf.", prefixFor("wf"));
        // Surrounding spaces and the trailing " . " are dropped, leaving "a.b", and then one dot
        // is appended to give "a.b.".
        assertEquals("a.b.", prefixFor(" a.b. . "));
        // A value made only of dots and spaces leaves nothing behind, so the prefix falls back to
        // the default "cw." seen before any configuration change.
        assertEquals("cw.", prefixFor(" .. "));
    }
}
