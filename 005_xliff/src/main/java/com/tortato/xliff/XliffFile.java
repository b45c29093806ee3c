/*
 * Holds one XLIFF 1.2 file's metadata and trans-units, and reads them from XML. parse builds an
 * instance from one document through DOM, and parseAll walks a zip and parses each non-directory
 * entry under its entry name. The units list is mutable and is returned as it is by getUnits,
 * which parse fills and XliffExporterImpl both fills and writes out. The target language may be
 * null; parse turns a missing target-language attribute into null.
 */
package com.tortato.xliff;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One XLIFF 1.2 document with a single file element: the path of the exported resource
 * (original), the languages and the trans-units. The file name is the name it has in a zip.
 */
public class XliffFile {
    private final String filename;
    private final String original;
    private final String sourceLanguage;
    private final String targetLanguage;
    private final List<TransUnit> units = new ArrayList<TransUnit>();

    public XliffFile(String filename, String original, String sourceLanguage, String targetLanguage) {
        this.filename = filename;
        this.original = original;
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
    }

    /**
     * Reads an XLIFF document. A trans-unit without a target element keeps a null target; a target
     * without xml:lang takes the file's target-language.
     */
    public static XliffFile parse(String filename, InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // This feature rejects any document with a DOCTYPE, so entity declarations are never
            // processed; such input ends up as an "Invalid XLIFF" IOException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(in);
            // The default factory is not namespace-aware, so "file" matches the unprefixed element
            // even under the XLIFF default namespace. Only the first file element is read; any
            // others are ignored.
            Element file = (Element) document.getElementsByTagName("file").item(0);
            if (file == null) {
                throw new IOException("No file element in XLIFF " + filename);
            }
            XliffFile xliff = new XliffFile(filename, file.getAttribute("original"),
                    file.getAttribute("source-language"), emptyToNull(file.getAttribute("target-language")));
            // The search covers all descendants of the file element, so units inside body are
            // found in document order.
            NodeList units = file.getElementsByTagName("trans-unit");
            for (int i = 0; i < units.getLength(); i++) {
                Element element = (Element) units.item(i);
                Element source = (Element) element.getElementsByTagName("source").item(0);
                // A unit without a source element gets "" as its source, never null.
                TransUnit unit = new TransUnit(element.getAttribute("id"), source == null ? "" : source.getTextContent());
                Element target = (Element) element.getElementsByTagName("target").item(0);
                if (target != null) {
                    unit.setTarget(target.getTextContent());
                    // Without namespace awareness, xml:lang is looked up by its qualified name.
                    // When it is missing, the file's target language is used, which may itself be
                    // null.
                    String lang = emptyToNull(target.getAttribute("xml:lang"));
                    unit.setTargetLang(lang != null ? lang : xliff.getTargetLanguage());
                }
                xliff.getUnits().add(unit);
            }
            return xliff;
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        } catch (SAXException e) {
            throw new IOException("Invalid XLIFF " + filename, e);
        }
    }

    /**
     * Reads every XLIFF file of a zip, e.g. a project's source file, and closes the zip.
     */
    public static List<XliffFile> parseAll(ZipInputStream zip) throws IOException {
        List<XliffFile> files = new ArrayList<XliffFile>();
        try {
            // readAllBytes stops at the end of the current entry, so each entry's bytes are parsed
            // on their own.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!entry.isDirectory()) {
                    files.add(parse(entry.getName(), new ByteArrayInputStream(zip.readAllBytes())));
                }
            }
        } finally {
            // The zip is closed even when one entry fails to parse and the exception propagates.
            zip.close();
        }
        return files;
    }

    /**
     * Maps both null and the "" that DOM gives for a missing attribute to null.
     */
    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    public String getFilename() {
        return filename;
    }

    public String getOriginal() {
        return original;
    }

    public String getSourceLanguage() {
        return sourceLanguage;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public List<TransUnit> getUnits() {
        return units;
    }
}
