/*
 * Produces a mock translation of a project's source documents for testing. The source files are
 * parsed into XLIFF units, and each unit's target is filled with its own source text after two
 * fixed word substitutions. The result is written to a temporary zip through the exporter.
 */
package com.tortato.garlevel.util;

import com.tortato.garlevel.services.GarlevelService;
import com.tortato.garlevel.services.TranslationExporter;
import com.tortato.xliff.TransUnit;
import com.tortato.xliff.XliffFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FakeTranslator {

    @Deprecated
    public static void main(String[] args) {
        String langCode = "fr";
        int projectId = 4499;

        doFakeTranslation(projectId, langCode);
    }

    /**
     * Returns the temp zip, or null after printing the stack trace if reading the source or
     * writing the zip fails.
     */
    public static File doFakeTranslation(int projectId, String langCode) {
        GarlevelUtil.getImporter();
        GarlevelUtil.getService().getGarlevelService();
        TranslationExporter exp = GarlevelUtil.getExporter();

        try {
            List<XliffFile> files = XliffFile.parseAll(GarlevelUtil.getService().getGarlevelService().getSourceFile(projectId));
            files =  fakeTranslation(files, langCode);

            File fakeFile = File.createTempFile("garlevel", ".zip");
            exp.getZipFileFromXliff(files, fakeFile);
            return fakeFile;
        } catch (IOException | GarlevelService.ServiceException e1) {
            e1.printStackTrace();
            return null;
        }
    }

    public static List<XliffFile> fakeTranslation(List<XliffFile> files, String langCode) {
        List<XliffFile> translated = new ArrayList<XliffFile>();
        for (XliffFile xliff : files) {
            for (TransUnit unit : xliff.getUnits()) {
                String source = unit.getSource();
                // Only words with a space on both sides match, so "in the box" becomes "in the
                // TRANSLATED box" while a leading "The" is left as is; the next rule turns "has a
                // lid" into "has translated lid".
                source = source.replace(" the ", " the TRANSLATED ");
                source = source.replace(" a " , " translated ");
                // Units are changed in place, so the returned list holds the input's own XliffFile
                // objects.
                unit.setTarget(source);
                unit.setTargetLang(langCode);
            }
            translated.add(xliff);
        }
        return translated;
    }

}
