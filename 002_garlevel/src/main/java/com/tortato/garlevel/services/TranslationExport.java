package com.tortato.garlevel.services;

import com.garlevel.api.client.resources.Language;
import com.garlevel.api.client.resources.Project;
import com.tortato.garlevel.content.ContentConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.sling.api.resource.Resource;

/**
 * What one translation export holds: the resources to export, the content configuration that
 * picks their translatable properties (null for the default), the original language and the target
 * languages.
 */
public class TranslationExport {

    private String originalLanguage;
    private List<String> targetLanguages = new ArrayList<String>();
    private List<Resource> resources = new ArrayList<Resource>();
    private ContentConfig contentConfig;

    public TranslationExport() {
    }

    /**
     * An export of the resources chosen below the base path, in the languages of the project.
     */
    public TranslationExport(Project pProject, String pBasePath, List<Resource> pResources) {
        originalLanguage = pProject.getSourceLanguage().getLanguageCode();
        for (Language lLanguage : pProject.getTargetLanguages()) {
            targetLanguages.add(lLanguage.getLanguageCode());
        }
        resources = pResources;
    }

    public String getOriginalLanguage() {
        return originalLanguage;
    }

    public void setOriginalLanguage(String pOriginalLanguage) {
        originalLanguage = pOriginalLanguage;
    }

    public List<String> getTargetLanguages() {
        return targetLanguages;
    }

    public void setTargetLanguages(List<String> pTargetLanguages) {
        targetLanguages = pTargetLanguages;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public void setResources(List<Resource> pResources) {
        resources = pResources;
    }

    public ContentConfig getContentConfig() {
        return contentConfig;
    }

    public void setContentConfig(ContentConfig pContentConfig) {
        contentConfig = pContentConfig;
    }
}
