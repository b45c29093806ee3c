package com.tortato.xliff;

import com.tortato.garlevel.content.ContentConfig;

import java.util.List;

import org.apache.sling.api.resource.Resource;

/**
 * Writes content as XLIFF 1.2.
 */
public interface XliffExporter {

    /**
     * The resource and its descendants as one XLIFF document, with a trans-unit per value of each
     * property the configuration lists (DialogContentConfig when the configuration is null).
     */
    String exportXliff(Resource resource, ContentConfig config, String sourceLanguage, List<String> targetLanguages);

    /**
     * As above, without a target language.
     */
    String exportXliff(Resource resource, ContentConfig config, String sourceLanguage);

    /**
     * An XliffFile, e.g. after translation, back as XLIFF with its targets.
     */
    String exportXliffFile(XliffFile file);
}
