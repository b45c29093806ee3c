/*
 * Builds an XliffFile from a resource tree and writes it as XLIFF 1.2 with StAX. exportXliff names
 * the file after the resource, or after the page when given its jcr:content. collectUnits walks
 * the tree depth first, asks the ContentConfig for each resource's property paths and reads them
 * from its JCR node. exportXliffFile then writes the XML, and it also writes a parsed and
 * translated XliffFile with its targets.
 */
package com.tortato.xliff.impl;

import com.tortato.garlevel.content.ContentConfig;
import com.tortato.garlevel.content.DialogContentConfig;
import com.tortato.xliff.TransUnit;
import com.tortato.xliff.XliffExporter;
import com.tortato.xliff.XliffFile;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.sling.api.resource.Resource;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports a resource tree as XLIFF 1.2: one file element whose original is the resource path, one
 * trans-unit per translatable value, its id the property path relative to the resource.
 */
@Component(service = XliffExporter.class)
public class XliffExporterImpl implements XliffExporter {
    private static final Logger LOG = LoggerFactory.getLogger(XliffExporterImpl.class);

    private static final String XLIFF_NAMESPACE = "urn:oasis:names:tc:xliff:document:1.2";

    @Override
    public String exportXliff(final Resource resource, final ContentConfig config, final String sourceLanguage,
        final List<String> targetLanguages) {
        // An XLIFF file holds one target language; with several, the first one is named.
        final String targetLanguage = targetLanguages == null || targetLanguages.isEmpty() ? null : targetLanguages.get(0);
        // For /content/site/en/page/jcr:content the file is named page.xlf, while original keeps
        // the full resource path.
        String name = resource.getName();
        if ("jcr:content".equals(name) && resource.getParent() != null) {
            name = resource.getParent().getName();
        }
        final XliffFile file = new XliffFile(name + ".xlf", resource.getPath(), sourceLanguage, targetLanguage);
        // The root starts with an empty prefix, so its own properties get bare ids; a new
        // DialogContentConfig is made for each call that passes no configuration.
        collectUnits(resource, config != null ? config : new DialogContentConfig(), "", file.getUnits());
        return exportXliffFile(file);
    }

    @Override
    public String exportXliff(final Resource resource, final ContentConfig config, final String sourceLanguage) {
        return exportXliff(resource, config, sourceLanguage, null);
    }

    /**
     * Adds the units of the resource, then of its children in order, with ids relative to the
     * exported resource.
     */
    private void collectUnits(final Resource resource, final ContentConfig config, final String prefix,
        final List<TransUnit> units) {
        // A resource that gives no path list, or that does not adapt to a Node, adds no units of
        // its own, but its children are still walked.
        final List<String> paths = config.getContentList(resource);
        final Node node = resource.adaptTo(Node.class);
        if (paths != null && node != null) {
            for (String path : paths) {
                // Wildcard expansion may give "/a/b" or "./b"; ids stay relative.
                path = path.replaceAll("^/+", "").replaceAll("(^|/)\\./", "$1");
                try {
                    // A relative path may reach into child nodes; a listed path with no property
                    // behind it is skipped without a unit.
                    if (node.hasProperty(path)) {
                        final Property property = node.getProperty(path);
                        if (property.isMultiple()) {
                            final Value[] values = property.getValues();
                            // The index is the value's position in the property, giving ids such
                            // as "par/list/items|2".
                            for (int i = 0; i < values.length; i++) {
                                // Empty entries go out too, so the indexes stay within the unit count
                                units.add(new TransUnit(prefix + path + "|" + i, values[i].getString()));
                            }
                        }
                        else {
                            // Single values go through addUnit, which drops null and empty text,
                            // unlike the entries of multi-valued properties.
                            addUnit(units, prefix + path, property.getString());
                        }
                    }
                }
                catch (final RepositoryException e) {
                    // A property that cannot be read is logged and skipped, and the rest of the
                    // paths are still exported.
                    LOG.warn("Could not read property '{}' of '{}'", path, resource.getPath(), e);
                }
            }
        }
        // Children are visited in listChildren order, and the prefix grows by each name, so the
        // property text of par/text gets the id "par/text/text".
        final Iterator<Resource> children = resource.listChildren();
        while (children.hasNext()) {
            final Resource child = children.next();
            collectUnits(child, config, prefix + child.getName() + "/", units);
        }
    }

    private static void addUnit(final List<TransUnit> units, final String id, final String text) {
        if (text != null && text.length() > 0) {
            units.add(new TransUnit(id, text));
        }
    }

    @Override
    public String exportXliffFile(final XliffFile file) {
        // The first unit that carries its own target language overrides the file's, so a parsed
        // translation whose targets have xml:lang writes that language even when the file had
        // none.
        String targetLanguage = file.getTargetLanguage();
        for (final TransUnit unit : file.getUnits()) {
            if (unit.getTargetLang() != null) {
                targetLanguage = unit.getTargetLang();
                break;
            }
        }
        final StringWriter out = new StringWriter();
        try {
            // writeCharacters escapes markup, so HTML in a source is written as text, such as
            // &lt;p&gt;.
            final XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeCharacters("\n");
            xml.writeStartElement("xliff");
            xml.writeAttribute("version", "1.2");
            // The namespace is declared on xliff, and every element is written without a prefix.
            xml.writeDefaultNamespace(XLIFF_NAMESPACE);
            // The newlines and indents are written only between elements, never inside source or
            // target, so the unit texts are left as they are.
            xml.writeCharacters("\n  ");
            xml.writeStartElement("file");
            xml.writeAttribute("original", file.getOriginal());
            xml.writeAttribute("source-language", file.getSourceLanguage());
            // When there is no language, the attribute is left out, and parse then reads the
            // target language back as null.
            if (targetLanguage != null) {
                xml.writeAttribute("target-language", targetLanguage);
            }
            xml.writeAttribute("datatype", "plaintext");
            xml.writeCharacters("\n    ");
            xml.writeStartElement("body");
            for (final TransUnit unit : file.getUnits()) {
                xml.writeCharacters("\n      ");
                xml.writeStartElement("trans-unit");
                xml.writeAttribute("id", unit.getId());
                xml.writeStartElement("source");
                xml.writeCharacters(unit.getSource());
                xml.writeEndElement();
                // Units without a target get no target element, so parse gives them a null target
                // again.
                if (unit.getTarget() != null) {
                    xml.writeStartElement("target");
                    if (unit.getTargetLang() != null) {
                        xml.writeAttribute("xml:lang", unit.getTargetLang());
                    }
                    xml.writeCharacters(unit.getTarget());
                    xml.writeEndElement();
                }
                xml.writeEndElement();
            }
            xml.writeCharacters("\n    ");
            xml.writeEndElement();
            xml.writeCharacters("\n  ");
            xml.writeEndElement();
            xml.writeCharacters("\n");
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.close();
        }
        catch (final XMLStreamException e) {
            // Stream errors become unchecked and name the resource path, so callers of the export
            // methods do not have to handle a checked exception.
            throw new IllegalStateException("Could not write XLIFF for " + file.getOriginal(), e);
        }
        return out.toString();
    }
}
