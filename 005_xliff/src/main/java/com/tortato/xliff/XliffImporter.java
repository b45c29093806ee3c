package com.tortato.xliff;

import com.day.cq.wcm.msm.api.LiveRelationshipManager;

import java.io.InputStream;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;

/**
 * Writes the targets of translated XLIFF onto content.
 */
public interface XliffImporter {

    /**
     * Writes each unit's target onto the property its id names, relative to root.
     */
    void applyTranslation(Resource root, XliffFile translation, boolean save) throws RepositoryException;

    /**
     * Reads the XLIFF exported from below the source root and writes it onto the same place below
     * the target resource.
     */
    void applyTranslation(Resource root, InputStream translation, Resource targetResource, String sourceLanguage,
            String targetLanguage, boolean save, LiveRelationshipManager lrManager) throws RepositoryException;
}
