/*
 * Writes the target texts of an XLIFF file into JCR properties below a content node. The stream
 * overload parses the file, maps its original path from the source root onto the matching resource
 * below the target, and hands the parsed file to the XliffFile overload. That overload first
 * groups the units by relative property path into TranslationProperty objects, where an id ending
 * in "|n" places its text at index n of a multi-value property. It then writes each group onto an
 * existing property, or creates the property on the node its path names. The session is saved only
 * when the save flag is set.
 */
package com.tortato.xliff.impl;

import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import com.tortato.xliff.TransUnit;
import com.tortato.xliff.XliffFile;
import com.tortato.xliff.XliffImporter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
@Component(service = XliffImporter.class)
public class XliffImporterImpl implements XliffImporter {
    private static final Logger LOG = LoggerFactory.getLogger(XliffImporterImpl.class);

    /**
     * Every unit is checked in the first loop before anything is written, so a bad id aborts with
     * IllegalArgumentException while the session is still unchanged; repository errors during the
     * later writes are only logged, and the remaining properties are still written.
     */
    public void applyTranslation(final Resource root, final XliffFile translation, final boolean save)
        throws RepositoryException {
        final Node rootNode = root.adaptTo(Node.class);
        final Session session = rootNode.getSession();
        LOG.debug("Root Node: '{}'", rootNode.getName());

        // First create a Translation Property Map
        // where the Property Nodes contain the Translation Nodes
        final Map<String, TranslationProperty> lTranslationPropertyMap = new HashMap<String, TranslationProperty>();
        // The units are counted first because a multi-field index must be smaller than the total
        // number of units; with 3 units the index may be 0, 1 or 2.
        int lUnitCount = 0;
        for (final TransUnit unit : translation.getUnits()) {
            lUnitCount++;
        }
        for (final TransUnit unit : translation.getUnits()) {
            final String lId = unit.getId();
            final String lTranslatedText = unit.getTarget();
            LOG.debug("Trans Unit Id: '{}',Translated Text: '{}'", lId, lTranslatedText);
            if (lTranslatedText != null) {
                if (lId.contains("|")) {
                    // This value should go into a multifield
                    final int lLastIndex = lId.lastIndexOf("|");
                    // An id like "par/text|1" splits at the last bar into the property path
                    // "par/text" and the index 1; any earlier bars stay part of the path.
                    final String lPropertyPath = lId.substring(0, lLastIndex);
                    final String lIndexValue = lId.substring(lLastIndex + 1);
                    int lIndex = 0;
                    try {
                        lIndex = Integer.parseInt(lIndexValue);
                    }
                    catch (final NumberFormatException e) {
                        throw new IllegalArgumentException("Index is not a number: '" + lIndexValue + "'");
                    }
                    if (lIndex < 0 || lIndex >= lUnitCount) {
                        throw new IllegalArgumentException("Index is out of range: '" + lIndexValue + "'");
                    }
                    // Only the path part is validated here, without the index, and a rejected path
                    // stops the whole import.
                    if (!isBelowRoot(lPropertyPath)) {
                        throw new IllegalArgumentException("Path is not below the root: '" + lPropertyPath + "'");
                    }

                    // Units with the same path collect into one TranslationProperty; if a plain
                    // unit was stored under that path first, addProperty turns its value into
                    // element 0.
                    if (lTranslationPropertyMap.containsKey(lPropertyPath)) {
                        // Already a Property Entry -> add the Translated Text with its index
                        final TranslationProperty lTranslationProperty = lTranslationPropertyMap.get(lPropertyPath);
                        // OK, translation property already exists -> add translated text
                        lTranslationProperty.addProperty(lIndex, unit.getTarget());
                    }
                    else {
                        // No Translation Property in place -> create it now
                        final TranslationProperty lTranslationProperty = new TranslationProperty(lPropertyPath,
                            lIndex, unit.getTarget());
                        lTranslationPropertyMap.put(lPropertyPath, lTranslationProperty);
                    }
                }
                else {
                    // Normal Property
                    if (!isBelowRoot(lId)) {
                        throw new IllegalArgumentException("Path is not below the root: '" + lId + "'");
                    }
                    // A later unit with the same id replaces an earlier entry, including one
                    // collected from "|n" units, so the last one wins.
                    lTranslationPropertyMap.put(lId, new TranslationProperty(lId, lTranslatedText));
                }
            }
            else {
                // Units without a target are skipped, so the property keeps its current value.
                LOG.warn("Property with Id: '{}' does not contain a Target Value -> Ignore it", lId);
            }
        }
        // Now Store all the Translations into the Nodes
        for (final Map.Entry<String, TranslationProperty> lEntry : lTranslationPropertyMap.entrySet()) {
            final String lPropertyPath = lEntry.getKey();
            final TranslationProperty lTranslationProperty = lEntry.getValue();
            LOG.debug("Property Path: '{}', Translation Property: '{}'", lPropertyPath, lTranslationProperty);
            try {
                LOG.debug("Root Node: '{}', has Property: '{}': '{}'", rootNode, lPropertyPath,
                    rootNode.hasProperty(lPropertyPath));
                // hasProperty takes the key as a path relative to rootNode, so "par/text" finds
                // the property text on the child node par.
                if (rootNode.hasProperty(lPropertyPath)) {
                    // Normal Property
                    final Property lProperty = rootNode.getProperty(lPropertyPath);
                    LOG.debug("Found Property: '{}'", lProperty);
                    // Writing an array onto an existing single-valued property, or a string onto a
                    // multi-valued one, is left to the repository; any RepositoryException it
                    // raises ends up in the catch below.
                    if (lTranslationProperty.isMultiple()) {
                        // Multiple Property
                        final String[] lValues = lTranslationProperty.getPropertyValuesArray();
                        LOG.debug("Found Property Id: '{}', target data: '{}'", lPropertyPath,
                            lTranslationProperty.getPropertyValues());
                        // Store the new Translated Value into the JCR Node
                        lProperty.setValue(lValues);
                    }
                    else {
                        // Store the new Translated Value into the JCR Node
                        lProperty.setValue(lTranslationProperty.getPropertyValue());
                        LOG.debug("Set Value: '{}' onto Property, new Value: '{}'",
                            lTranslationProperty.getPropertyValue(), lProperty.getString());
                    }
                }
                else {
                    // No Property Found -> find the corresponding Node
                    final Node lPropertyNode = lTranslationProperty.getPropertyNode(rootNode);
                    final String lPropertyName = lTranslationProperty.getPropertyName();
                    if (lPropertyName != null) {
                        LOG.debug("Property does not exist for Node: '{}', property name: '{}'",
                            lPropertyNode.getName(), lPropertyName);
                        if (lTranslationProperty.isMultiple()) {
                            lPropertyNode.setProperty(lPropertyName, lTranslationProperty.getPropertyValuesArray());
                        }
                        else {
                            lPropertyNode.setProperty(lPropertyName, lTranslationProperty.getPropertyValue());
                        }
                    }
                }
            }
            catch (final RepositoryException e) {
                // A failure affects only this entry: the loop goes on, and changes already made
                // stay in the session.
                LOG.warn("Failed to set Property with Name: '{}' and Value: '{}'",
                    lTranslationProperty.getPropertyName(), lTranslationProperty.isMultiple() ? lTranslationProperty
                        .getPropertyValues() : lTranslationProperty.getPropertyValue(), e);
                LOG.warn("Failed with Exception -> Ignore it", e);
            }
        }
        // Without save the changes stay pending in the session, and the caller must save or
        // discard them.
        if (save) {
            // Store the changes
            LOG.debug("Do a Save of the Changes");
            session.save();
        }
    }

    /**
     * Maps the XLIFF original onto the target. With root "/content/site/en" and original
     * "/content/site/en/page/jcr:content", the units are applied below the child
     * "page/jcr:content" of targetResource; an original equal to the root path means
     * targetResource itself.
     */
    @Override
    public void applyTranslation(final Resource root, final InputStream translation,
        final Resource targetResource, final String sourceLanguage,
        final String targetLanguage, final boolean save, final LiveRelationshipManager lrManager)
        throws RepositoryException {
        final XliffFile lXliffFile;
        try {
            // An IOException from parsing is rethrown as a RepositoryException that names the
            // target path.
            lXliffFile = XliffFile.parse(targetResource.getName(), translation);
        }
        catch (final IOException e) {
            throw new RepositoryException("Could not read the translation for " + targetResource.getPath(), e);
        }
        // The units are relative to the exported resource (original), e.g. the source page's
        // jcr:content; they go onto the same place below the target page.
        final String lOriginal = lXliffFile.getOriginal();
        String lRelativePath = "";
        // The trailing slash keeps a sibling such as "/content/site/en2" from matching the root
        // "/content/site/en".
        if (lOriginal.startsWith(root.getPath() + "/")) {
            lRelativePath = lOriginal.substring(root.getPath().length() + 1);
        }
        else if (!lOriginal.equals(root.getPath())) {
            throw new IllegalArgumentException("Original is not below the root: '" + lOriginal + "'");
        }
        final Resource lTargetRoot = lRelativePath.isEmpty() ? targetResource : targetResource.getChild(lRelativePath);
        // getChild gives null when the relative path does not exist below the target, and that
        // case is reported as PathNotFoundException.
        if (lTargetRoot == null) {
            throw new PathNotFoundException("No '" + lRelativePath + "' below " + targetResource.getPath());
        }
        LOG.debug("Apply '{}' ({} to {}) onto '{}'", lOriginal, sourceLanguage, targetLanguage, lTargetRoot.getPath());
        applyTranslation(lTargetRoot, lXliffFile, save);
    }

    /**
     * Accepts only relative paths without a ".." segment, so every write stays below the node the
     * units are applied to; "a/../b" and "/x" are rejected, while "a/b" passes.
     */
    private static boolean isBelowRoot(final String pPath) {
        if (pPath.startsWith("/")) {
            return false;
        }
        for (final String lSegment : pPath.split("/")) {
            if ("..".equals(lSegment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds the value or values for one relative property path. mMultiple tells whether the data
     * is in mPropertyValues or in mPropertyValue.
     */
    private class TranslationProperty {
        private String mPropertyPath;
        private String mNodePath;
        private String mPropertyName;
        private String mPropertyValue;
        private List<String> mPropertyValues;
        private boolean mMultiple = false;
        private boolean mDidSplit = false;

        public TranslationProperty(final String pPropertyPath, final String pPropertyValue) {
            this(pPropertyPath, -1, pPropertyValue);
        }

        /**
         * A negative index makes a simple property; an index of zero or more starts a list that
         * holds the value at that index.
         */
        public TranslationProperty(final String pPropertyPath, final int pIndex, final String pPropertyValue) {
            mPropertyPath = pPropertyPath;
            if (pIndex >= 0) {
                // Value of a Multi Field
                mPropertyValues = new ArrayList<String>();
                addProperty(pIndex, pPropertyValue);
            }
            else {
                // Simple Property
                mPropertyValue = pPropertyValue;
                mMultiple = false;
            }
        }

        /**
         * A simple value is moved into the list first: "Hi" followed by index 2 with "C" gives
         * ["Hi", "", "C"].
         */
        public void addProperty(final int pIndex, final String pPropertyValue) {
            if (mPropertyValue != null && mPropertyValues == null) {
                // Convert to a Property to Array Property
                mPropertyValues = new ArrayList<String>();
                mPropertyValues.add(mPropertyValue);
                mPropertyValue = null;
            }
            // Gaps are padded with empty strings, so units for indexes 0 and 2 without 1 give
            // ["a", "", "c"].
            while (pIndex >= mPropertyValues.size()) {
                mPropertyValues.add("");
            }
            mPropertyValues.set(pIndex, pPropertyValue);
            mMultiple = true;
        }

        public Node getPropertyNode(final Node pRootNode) throws RepositoryException {
            // Split the Path in Node and Property
            checkSplit();
            if (mNodePath != null) {
                // Contains a Node Path -> find the Node in the Root Node
                return pRootNode.getNode(mNodePath);
            }
            else {
                // No Node Path -> Property is directly on the Root Node
                return pRootNode;
            }
        }

        /**
         * Only meaningful for multiple properties; the callers in this file check isMultiple
         * first.
         */
        public String[] getPropertyValuesArray() {
            return mPropertyValues.toArray(new String[0]);
        }

        public boolean isMultiple() {
            return mMultiple;
        }

        /**
         * Stays null until checkSplit has run, for example through getPropertyNode or
         * getPropertyPath.
         */
        public String getPropertyName() {
            return mPropertyName;
        }

        public String getPropertyPath() {
            checkSplit();
            return mPropertyPath;
        }

        public String getPropertyValue() {
            return mPropertyValue;
        }

        private List<String> getPropertyValues() {
            return mPropertyValues;
        }

        /**
         * Splits at the last slash: "par/sub/title" gives the node path "par/sub" and the name
         * "title"; a path without a slash is a property on the root node.
         */
        private void checkSplit() {
            if (!mDidSplit) {
                if (mPropertyPath.contains("/")) {
                    final int lIndex = mPropertyPath.lastIndexOf("/");
                    if (lIndex > 0) {
                        mNodePath = mPropertyPath.substring(0, lIndex);
                    }
                    if (lIndex < mPropertyPath.length()) {
                        mPropertyName = mPropertyPath.substring(lIndex + 1);
                    }
                }
                else {
                    mPropertyName = mPropertyPath;
                    mNodePath = null;
                }
            }
        }

        @Override
        public String toString() {
            return "TranslationProperty{" +
                "mPropertyPath='" + mPropertyPath + '\'' +
                ", mNodePath='" + mNodePath + '\'' +
                ", mPropertyName='" + mPropertyName + '\'' +
                ", mPropertyValue='" + mPropertyValue + '\'' +
                ", mPropertyValues=" + mPropertyValues +
                ", mMultiple=" + mMultiple +
                ", mDidSplit=" + mDidSplit +
                '}';
        }
    }
}
