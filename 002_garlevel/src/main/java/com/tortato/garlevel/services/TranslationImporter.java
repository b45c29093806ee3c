package com.tortato.garlevel.services;

import com.tortato.xliff.XliffImporter;

import java.util.List;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * The Translation Import Service
 */
public interface TranslationImporter {
    /**
     * Update the Content with the Xliff Files
     *
     * @param pResourceResolver
     * @param pStartSetResource
     * @param pCWProject
     * @param pImporter
     * @param pOriginalContentIsSource
     */
    List<String> updateContent(ResourceResolver pResourceResolver, Resource pStartSetResource, GarlevelProject pCWProject, XliffImporter pImporter, boolean pOriginalContentIsSource);
}
