/*
 * Runs the XLIFF exporter and importer against an Oak-backed mock repository that holds an English
 * page and an identical French copy, with component dialogs under /apps whose field names match
 * the properties the tests translate. The first test exports the English page, parses the result,
 * fills each target with the uppercased source, serialises it again and imports it onto the French
 * page. The second builds files by hand to check which unit ids and originals the importer
 * refuses, and how it treats missing targets and multi-value indexes. setUp runs before each test,
 * so every test starts from the same fresh content.
 */
package com.tortato.xliff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortato.stubs.host.ComponentAdapterFactory;
import com.tortato.xliff.impl.XliffExporterImpl;
import com.tortato.xliff.impl.XliffImporterImpl;

import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(AemContextExtension.class)
class XliffExportImportTest {

    private final AemContext context = new AemContext(ResourceResolverType.JCR_OAK);
    private XliffExporter exporter;
    private XliffImporter importer;

    @BeforeEach
    void setUp() {
        // Lets resources adapt to Component with getDialogPath answered, so the dialog definitions
        // created below can be reached from the content's resource types.
        context.registerService(AdapterFactory.class, new ComponentAdapterFactory(),
                AdapterFactory.ADAPTABLE_CLASSES, ComponentAdapterFactory.ADAPTABLES,
                AdapterFactory.ADAPTER_CLASSES, ComponentAdapterFactory.ADAPTERS);
        // registerInjectActivateService injects the services' references and calls their
        // activation before returning the instance.
        exporter = context.registerInjectActivateService(new XliffExporterImpl());
        importer = context.registerInjectActivateService(new XliffImporterImpl());
        context.create().resource("/apps/site/components/page", "jcr:primaryType", "cq:Component");
        context.create().resource("/apps/site/components/page/dialog/title", "xtype", "textfield", "name", "./jcr:title");
        context.create().resource("/apps/site/components/text", "jcr:primaryType", "cq:Component");
        context.create().resource("/apps/site/components/text/dialog/text", "xtype", "richtext", "name", "./text");
        context.create().resource("/apps/site/components/text/dialog/items", "xtype", "multifield", "name", "./items");
        // Both languages get the same English content, so any French value that differs afterwards
        // was written by the importer.
        for (String language : new String[] { "en", "fr" }) {
            context.create().page("/content/site/" + language + "/page", "/apps/site/templates/page",
                    Map.<String, Object>of("sling:resourceType", "site/components/page", "jcr:title", "Hello world"));
            // The markup and ampersand test escaping. The empty middle element tests that empty
            // values keep their index.
            context.create().resource("/content/site/" + language + "/page/jcr:content/par/text", "sling:resourceType",
                    "site/components/text", "text", "<p>Fish & chips</p>", "items", new String[] { "one", "", "two" });
        }
    }

    /**
     * Throws a NullPointerException if no resource exists at the path.
     */
    private ValueMap properties(String path) {
        return context.resourceResolver().getResource(path).getValueMap();
    }

    @Test
    void pageIsExportedThenItsTranslationImportedOntoTheLiveCopy() throws Exception {
        Resource content = context.resourceResolver().getResource("/content/site/en/page/jcr:content");

        String xliff = exporter.exportXliff(content, null, "en", Arrays.asList("fr"));

        // The original attribute is the path of the exported resource, and the target language
        // comes from the single entry in the list.
        assertTrue(xliff.contains("original=\"/content/site/en/page/jcr:content\" source-language=\"en\" target-language=\"fr\""), xliff);
        // The markup is escaped as text, not embedded as XML elements, so it survives the parse
        // below unchanged.
        assertTrue(xliff.contains("&lt;p&gt;Fish &amp; chips&lt;/p&gt;"), xliff);
        XliffFile file = XliffFile.parse("page.xlf", new ByteArrayInputStream(xliff.getBytes(StandardCharsets.UTF_8)));
        // Ids are relative to jcr:content: a child path followed by the property name, with each
        // multi-value element as name|index. The comparison is order-sensitive.
        assertEquals(Arrays.asList("jcr:title", "par/text/text", "par/text/items|0", "par/text/items|1", "par/text/items|2"),
                file.getUnits().stream().map(TransUnit::getId).collect(java.util.stream.Collectors.toList()));
        for (TransUnit unit : file.getUnits()) {
            unit.setTarget(unit.getSource().toUpperCase());
            unit.setTargetLang("fr");
        }
        byte[] translated = exporter.exportXliffFile(file).getBytes(StandardCharsets.UTF_8);

        importer.applyTranslation(context.resourceResolver().getResource("/content/site/en/page"),
                new ByteArrayInputStream(translated), context.resourceResolver().getResource("/content/site/fr/page"),
                "en", "fr", true, null);

        assertEquals("HELLO WORLD", properties("/content/site/fr/page/jcr:content").get("jcr:title", String.class));
        ValueMap text = properties("/content/site/fr/page/jcr:content/par/text");
        assertEquals("<P>FISH & CHIPS</P>", text.get("text", String.class));
        assertArrayEquals(new String[] { "ONE", "", "TWO" }, text.get("items", String[].class));
        // Import writes only to the target page and leaves the source untouched.
        assertEquals("Hello world", properties("/content/site/en/page/jcr:content").get("jcr:title", String.class));
    }

    /**
     * Takes id and target pairs. An odd count throws ArrayIndexOutOfBoundsException at i + 1.
     * Every unit has the same dummy source, and the file is applied directly to the French
     * jcr:content.
     */
    private void apply(String... idsAndTargets) throws Exception {
        XliffFile file = new XliffFile("page.xlf", "/content/site/fr/page/jcr:content", "en", "fr");
        for (int i = 0; i < idsAndTargets.length; i += 2) {
            TransUnit unit = new TransUnit(idsAndTargets[i], "source");
            unit.setTarget(idsAndTargets[i + 1]);
            file.getUnits().add(unit);
        }
        importer.applyTranslation(context.resourceResolver().getResource("/content/site/fr/page/jcr:content"), file, true);
    }

    @Test
    void importerRefusesPathsOutsideTheRootAndBadIndexesAndSkipsUnitsWithoutTarget() throws Exception {
        // The original /content/other/jcr:content is not under /content/site/en/page, so the
        // import below throws IllegalArgumentException.
        XliffFile other = new XliffFile("other.xlf", "/content/other/jcr:content", "en", "fr");
        other.getUnits().add(new TransUnit("jcr:title", "Other"));
        other.getUnits().get(0).setTarget("Autre");
        byte[] otherXliff = exporter.exportXliffFile(other).getBytes(StandardCharsets.UTF_8);
        assertThrows(IllegalArgumentException.class, () -> importer.applyTranslation(context.resourceResolver().getResource("/content/site/en/page"),
                new ByteArrayInputStream(otherXliff), context.resourceResolver().getResource("/content/site/fr/page"), "en", "fr", true, null));
        assertEquals(null, properties("/content/site/fr/page").get("jcr:title", String.class));
        // An id that climbs out of the root with "..", an absolute id, and a non-numeric index are
        // each refused.
        assertThrows(IllegalArgumentException.class, () -> apply("../../en/page/jcr:content/jcr:title", "x"));
        assertThrows(IllegalArgumentException.class, () -> apply("/content/site/en/page/jcr:content/jcr:title", "x"));
        assertThrows(IllegalArgumentException.class, () -> apply("par/text/items|first", "x"));
        assertThrows(IllegalArgumentException.class, () -> apply("par/text/items|1", "x"));

        // The null target for jcr:title is skipped, so the English title stays. The items array is
        // rebuilt from the two given indexes, which drops the third element "two".
        apply("jcr:title", null, "par/text/items|0", "UN", "par/text/items|1", "DEUX");

        assertEquals("Hello world", properties("/content/site/fr/page/jcr:content").get("jcr:title", String.class));
        assertArrayEquals(new String[] { "UN", "DEUX" },
                properties("/content/site/fr/page/jcr:content/par/text").get("items", String[].class));
    }
}
