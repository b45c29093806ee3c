/*
 * Machine-translates a project's source documents. The source files are parsed into XLIFF units,
 * and each unit's text is sent to the translation client with the default source language and the
 * requested target language. The translated files are written to a temporary zip through the
 * exporter. Language codes are mapped to the client's Language values through a fixed table,
 * dropping any region suffix the table does not know.
 */
package com.tortato.garlevel.util;

import com.tortato.garlevel.services.GarlevelManager;
import com.tortato.garlevel.services.TranslationExporter;
import com.tortato.xliff.TransUnit;
import com.tortato.xliff.XliffFile;
import com.memetix.mst.language.Language;
import com.memetix.mst.translate.Translate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Translator {

    @Deprecated
    public static void main(String[] args) throws Exception {
        String langCode = "fr";
        int projectId = 4499;

        doTranslation(projectId, langCode);
    }

    /**
     * Errors from reading the source or from the translation service propagate to the caller; only
     * the zip write is caught, so the temp file can be removed.
     */
    public static File doTranslation(int projectId, String langCode) throws Exception {
        GarlevelManager garlevelManager = GarlevelUtil.getService();
        garlevelManager.getImporter();
        garlevelManager.getGarlevelService();
        TranslationExporter exp = garlevelManager.getExporter();

        List<XliffFile> files = XliffFile.parseAll(garlevelManager.getGarlevelService().getSourceFile(projectId));
        files =  translate(files, langCode);

        File fakeFile = File.createTempFile("cwTest", ".zip");
        try {
            exp.getZipFileFromXliff(files, fakeFile);
            return fakeFile;
        } catch (IOException e1) {
            // No half-written zip stays behind, and the caller learns why
            fakeFile.delete();
            throw e1;
        }
    }

    public static List<XliffFile> translate(List<XliffFile> files, String langCode) throws Exception {
        // The credentials are set on the client's static state before any call, so they apply
        // process-wide and are set again on every invocation.
        Translate.setClientId(GarlevelUtil.getClientID());
        Translate.setClientSecret(GarlevelUtil.getClientSecret());

        int charCount = 0;

        List<XliffFile> translated = new ArrayList<XliffFile>();
        for (XliffFile xliff : files) {
            for (TransUnit unit : xliff.getUnits()) {
                String source = unit.getSource();

                // Both codes lose any region suffix before lookup, e.g. "fr-CA" becomes "fr", unless
                // the whole code has its own entry, as "zh-CHS" does. A code with no map entry
                // yields a null language.
                String translatedText = Translate.execute(source,
                        getLanguageByCode(removeLocale(GarlevelUtil.getDefaultSourceLanguage())),
                        getLanguageByCode(removeLocale(langCode)));
                // Units are updated in place, so the returned list holds the input's XliffFile
                // objects in their original order.
                unit.setTarget(translatedText);
                unit.setTargetLang(langCode);

                charCount += translatedText.length();
            }
            translated.add(xliff);
        }
        return translated;
    }

    /**
     * Keeps the text before the first hyphen, so "pt-BR" gives "pt". A code with no hyphen, or
     * one the translation service knows as it is, is returned unchanged.
     */
    private static String removeLocale(String langCode) {
        if (!langCode.contains("-") || getAvailableLangs().containsKey(langCode))
            return langCode;

        // Only the first piece survives, so "sr-Latn-RS" gives "sr".
        String[] pieces = langCode.split("-");
        return(pieces[0]);
    }

    private static Language getLanguageByCode(String langCode) {
        // Returns null for any code not in the table, such as "zh", or "pt-BR" passed without
        // shortening.
        HashMap<String, Language> languages = getAvailableLangs();
        return languages.get(langCode);
    }

    private static HashMap<String, Language> getAvailableLangs() {
        // A new map is built on every call, and removeLocale and getLanguageByCode each call this,
        // so nothing is cached between units.
        HashMap<String, Language> languages = new HashMap<String, Language>();

        languages.put("ar", Language.ARABIC);
        languages.put("bg", Language.BULGARIAN);
        languages.put("ca", Language.CATALAN);
        languages.put("zh-CHS", Language.CHINESE_SIMPLIFIED);
        languages.put("zh-CHT", Language.CHINESE_TRADITIONAL);
        languages.put("cs", Language.CZECH);
        languages.put("da", Language.DANISH);
        languages.put("nl", Language.DUTCH);
        languages.put("en", Language.ENGLISH);
        languages.put("et", Language.ESTONIAN);
        languages.put("fi", Language.FINNISH);
        languages.put("fr", Language.FRENCH);
        languages.put("de", Language.GERMAN);
        languages.put("el", Language.GREEK);
        languages.put("ht", Language.HAITIAN_CREOLE);
        languages.put("hu", Language.HUNGARIAN);
        languages.put("it", Language.ITALIAN);
        languages.put("ja", Language.JAPANESE);
        languages.put("ko", Language.KOREAN);
        languages.put("lv", Language.LATVIAN);
        languages.put("lt", Language.LITHUANIAN);
        languages.put("pl", Language.POLISH);
        languages.put("pt", Language.PORTUGUESE);
        languages.put("ro", Language.ROMANIAN);
        languages.put("ru", Language.RUSSIAN);
        languages.put("es", Language.SPANISH);
        languages.put("sv", Language.SWEDISH);
        languages.put("th", Language.THAI);
        languages.put("tr", Language.TURKISH);

        return languages;
    }

}
