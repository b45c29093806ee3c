package com.tortato.garlevel.services;

import com.tortato.xliff.XliffFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The Translation Exporter Service
 */
public interface TranslationExporter {
    /**
     * Export the Translation Export to a ZIP File
     *
     * @param pTranslationExport
     *
     * @return ZIP File
     */
    public File exportZip(TranslationExport pTranslationExport) throws IOException;

    /**
     * Get the zip Data
     *
     * @param pTranslationExport
     *
     * @return In-Memory Zip Binary
     *
     * @throws IOException Failed to export
     */
    public byte[] getZipBinary(TranslationExport pTranslationExport) throws IOException;

    /**
     * Perform Compression of File
     *
     * @param pXliffFileList List of files
     * @param pDestFile Destination File Name
     *
     * @return ZIP File
     *
     * @throws IOException
     */
    public File getZipFileFromXliff(List<XliffFile> pXliffFileList, File pDestFile) throws IOException;
}
