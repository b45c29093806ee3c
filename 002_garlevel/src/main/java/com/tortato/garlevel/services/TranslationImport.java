/*
 * Holds one GarlevelProject.TargetLanguagePath, set in the constructor and read back through its
 * getter.
 */
package com.tortato.garlevel.services;

/**
 * For Importing the Translation
 */
public class TranslationImport {

    /**
     * Package-private and not final, so code in the same package may replace it after
     * construction.
     */
    GarlevelProject.TargetLanguagePath mTargetLanguagePath;

    public TranslationImport(GarlevelProject.TargetLanguagePath pTargetLanguagePath) {
        mTargetLanguagePath = pTargetLanguagePath;
    }

    public GarlevelProject.TargetLanguagePath getTargetLanguagePath() {
        return mTargetLanguagePath;
    }
}
