/*
 * Packs XLIFF documents into zip archives, either from repository resources described by a
 * TranslationExport or from ready XliffFile objects. Each archive is first built fully in memory
 * as a byte array by a getZipBinary method; the file methods then copy those bytes to disk. XLIFF
 * text comes from an XliffExporter service, looked up through Activator's bundle context whenever
 * it is needed, and encoded as UTF-8.
 */
package com.tortato.garlevel.services.impl;

import com.tortato.garlevel.content.ContentConfig;
import com.tortato.garlevel.services.TranslationExport;
import com.tortato.garlevel.services.TranslationExporter;
import com.tortato.garlevel.services.osgi.Activator;
import com.tortato.xliff.XliffExporter;
import com.tortato.xliff.XliffFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.sling.api.resource.Resource;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

@Component(service = TranslationExporter.class)
public class TranslationExporterImpl implements TranslationExporter {

    private static final Logger LOG = LoggerFactory.getLogger(TranslationExporterImpl.class);

    private BundleContext mBundleContext;

    @Activate
    protected void activate(ComponentContext pComponentContext) {
        mBundleContext = pComponentContext.getBundleContext();
    }

    @Deactivate
    protected void deactivate() {
        mBundleContext = null;
    }

    /**
     * This method triggers an export and returns the exported file
     */

    public File exportZip(TranslationExport export) {
        // An empty resource list is rejected before any temp file is created. IOException is
        // wrapped unchecked, so callers of exportZip handle no checked exception.
        if (export.getResources().size() == 0) throw new RuntimeException("No resources to export!");
        try{
            return getZipFile(export);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * This method triggers an export and returns the exported file
     */

    public File getZipFile(TranslationExport export) throws IOException {
        // The temp file is made in the default temp directory with a generated name starting
        // "garlevelTranslation" and ending ".zip", and it is not deleted here.
        File f = File.createTempFile("garlevelTranslation", ".zip");
        // The whole archive is held in memory, then copied to the file 1024 bytes at a time.
        byte[] zipBytes = getZipBinary(export);
        FileOutputStream out = new FileOutputStream(f);
        ByteArrayInputStream in = new ByteArrayInputStream(zipBytes);
        int count = 0;
        byte[] buf = new byte[1024];
        while ((count = in.read(buf)) > 0) {
        	out.write(buf, 0, count);
        }
        out.close();
        in.close();
        return f;
    }

    /**
     * This method zips the given XLIFF files into the given file and returns it
     */

    public File getZipFileFromXliff(List<XliffFile> files, File fileToWrite) throws IOException {
        // FileOutputStream truncates, so any existing content of fileToWrite is replaced by the
        // new archive.
        File f = fileToWrite;
        byte[] zipBytes = getZipBinaryFromXliff(files);
        FileOutputStream out = new FileOutputStream(f);
        ByteArrayInputStream in = new ByteArrayInputStream(zipBytes);
        int count = 0;
        byte[] buf = new byte[1024];
        while ((count = in.read(buf)) > 0) {
        	out.write(buf, 0, count);
        }
        out.close();
        in.close();
        return f;
    }
    
    public byte[] getZipBinaryFromXliff(List<XliffFile> files) throws IOException {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(sink);
        for (XliffFile file : files) {
            String name = file.getFilename();
            // Each entry gets the ".xlf" suffix only when missing, so "a" becomes "a.xlf" and
            // "b.xlf" stays "b.xlf". Names are not deduplicated here, so two equal names make
            // putNextEntry throw a ZipException.
            if (!name.endsWith(".xlf")) name = name + ".xlf";
            out.putNextEntry(new ZipEntry(name));
            InputStream in = getXliffInput(file);
            int count = 0;
            byte[] buf = new byte[1024];
            while ((count = in.read(buf)) > 0) {
                out.write(buf, 0, count);
            }
            in.close();
            out.closeEntry();
        }
        // Closing the zip stream writes the central directory, so it must happen before
        // toByteArray, or the bytes would not form a readable archive.
        out.close();

        return sink.toByteArray();
    }
    
    /**
     * This method triggers an export and returns the zipped export as bytes
     */

    public byte[] getZipBinary(TranslationExport export) throws IOException {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(sink);
        List<Resource> resources = export.getResources();
        Set<String> names = new HashSet<String>();
        // The exporter is looked up once for the whole archive. If the lookup returns null, the
        // first resource fails with a NullPointerException.
        XliffExporter exporter = getService(XliffExporter.class);
        for (Resource res : resources) {
            String name = res.getName();
            // A page's jcr:content node takes the page's name, so ".../home/jcr:content" becomes
            // entry "home.xlf".
            if (name.equals("jcr:content")) name = res.getParent().getName();
            // Finds the lowest free numeric suffix. With three resources all named "home", the
            // entries are home.xlf, home_1.xlf and home_2.xlf.
            if (names.contains(name)) {
                int i = 1;
                while (names.contains(name + "_" + i)) i++;
                name = name + "_" + i;
            }
            out.putNextEntry(new ZipEntry(name + ".xlf"));
            // The final name is recorded so later resources see it as taken, including suffixed
            // names such as home_1.
            names.add(name);
            exporter.exportXliff(res, export.getContentConfig(), export.getOriginalLanguage(), export.getTargetLanguages());
            // The entry's content is produced with the export's content config, source language
            // and target languages.
            InputStream in = getXliffInput(res, export.getContentConfig(), export.getOriginalLanguage(), export.getTargetLanguages());
            int count = 0;
            byte[] buf = new byte[1024];
            while ((count = in.read(buf)) > 0) {
                out.write(buf, 0, count);
            }
            in.close();
            out.closeEntry();
        }
        out.close();

        return sink.toByteArray();
    }

    // === Private Methods ====================================================================================================================================

    private InputStream getXliffInput(XliffFile file) {
        XliffExporter exporter = getService(XliffExporter.class);
        String data = exporter.exportXliffFile(file);
        try {
            // UTF-8 is a charset every Java platform must support, so the null return below is
            // only reached if that guarantee is broken.
            return new ByteArrayInputStream(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.error("UnsupportedEncodingException caught", e);
            return null;
        }
    }

    private InputStream getXliffInput(Resource res, ContentConfig config, String sourceLanguage, List<String> targetLanguages) {
        XliffExporter exporter = getService(XliffExporter.class);
        String data = exporter.exportXliff(res, config, sourceLanguage, targetLanguages);
        try {
            return new ByteArrayInputStream(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.error("UnsupportedEncodingException caught", e);
            return null;
        }
    }

    /**
     * Same as the overload above, but calls the exporter without a target-language list.
     */
    private InputStream getXliffInput(Resource res, ContentConfig config, String sourceLanguage) {
        XliffExporter exporter = getService(XliffExporter.class);
        String data = exporter.exportXliff(res, config, sourceLanguage);
        try {
            return new ByteArrayInputStream(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.error("UnsupportedEncodingException caught", e);
            return null;
        }
    }

    /**
     * Returns the registered service for the class, or null when Activator has no bundle context
     * or no service is registered. Each call looks the service up again, so nothing is cached.
     */
    private <T> T getService(Class<T> pServiceClass) {
        T lReturn = null;
        BundleContext context = Activator.getBundleContext();
        if (context != null) {
            ServiceReference servRef = context.getServiceReference(pServiceClass.getName());
            // The raw ServiceReference requires this unchecked cast to T.
            if (servRef != null) lReturn = (T)context.getService(servRef);
        }
        if (lReturn == null) {
            LOG.warn("Could not find Service: '{}'", pServiceClass.getName());
        }
        return lReturn;
    }
}
