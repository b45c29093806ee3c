package com.tortato.garlevel.services.impl;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.WCMException;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import com.tortato.garlevel.services.GarlevelProject;
import com.tortato.garlevel.services.GarlevelService;
import com.tortato.garlevel.services.TranslationImporter;
import com.tortato.garlevel.util.LiveCopyUtil;
import com.tortato.xliff.XliffImporter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.osgi.service.component.annotations.Component;

/**
 * Applies translated XLIFF entries of a project back onto the target pages, either for one page or
 * for every language in the project.
 */
@Component(service = TranslationImporter.class)
public class TranslationImporterImpl implements TranslationImporter {

	/**
	 * The original is a repository path, which may hold any character but the quote.
	 */
	private static final Pattern ORIGINAL_PATTERN = Pattern.compile("original=\"([^\"]+)\"");
	private static final Pattern SOURCE_LANGUAGE_PATTERN = Pattern.compile("source-language=\"([a-zA-Z0-9\\:/\\-_]+)\"");
	private static final Pattern TARGET_LANGUAGE_PATTERN = Pattern.compile("target-language=\"([a-zA-Z0-9\\:/\\-_]+)\"");

	/**
	 * Default Logger
	 */
	private static final Logger LOG = LoggerFactory.getLogger(TranslationImporterImpl.class);

	/**
	 * Returns the first original attribute value in the text, or null if none matches or there is
	 * no text. For example, original="/content/x/en/p/jcr:content" gives "/content/x/en/p/jcr:content".
	 */
	private String getSourcePathFromFile(String xliffFileData) {
		if (xliffFileData == null) {
			return null;
		}
		Matcher m = ORIGINAL_PATTERN.matcher(xliffFileData);
		if(m.find()) {
			return m.group(1);
		}
		return null;
	}

	/**
	 * The source page an entry was exported from: its original up to "/jcr:content", or null when
	 * it names no original.
	 */
	private String getSourcePageFromFile(String xliffFileData) {
		String lSourcePath = getSourcePathFromFile(xliffFileData);
		if (lSourcePath != null) {
			// Need Re-adjusting here to the Page itself
			int lIndex = lSourcePath.indexOf("/jcr:content");
			if (lIndex>0) {
				lSourcePath = lSourcePath.substring(0, lIndex);
			}
		}
		return lSourcePath;
	}

	/**
	 * Reads the whole stream in 1024-byte chunks until read returns -1, then closes it. Any
	 * exception is logged and null is returned.
	 */
	private String readString(InputStream inputStream) {
		try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			int length = 0;

			while ((length = bufferedInputStream.read(buffer, 0, buffer.length)) >= 0) {
				byteArrayOutputStream.write(buffer, 0, length);
			}

			return byteArrayOutputStream.toString();
		} catch(Exception e) {
			LOG.error("Caught error getting source", e);
		}
		return null;
	}

	/**
	 * With a page, only that page's language and the entries of its own source are applied, and
	 * each entry's failure is caught on its own. Without a page, all entries of every project
	 * language are applied; a checked failure there skips the rest of that language's entries and
	 * goes on to the next language.
	 */
	@Override
	public List<String> updateContent(ResourceResolver pResourceResolver, Resource pPage, GarlevelProject pGarlevelProject, XliffImporter
		pXliffImporter, boolean pDoSave) {
		List<String> lReturn = new ArrayList<String>();
		if (pPage != null) {
			String lPagePath = pPage.getPath();
			// A path to the jcr:content child is lifted to its page, because the Page adaptation
			// and the language lookup need the page node.
			if (lPagePath.endsWith("/jcr:content")) {
				pPage = pPage.getParent();
				lPagePath = pPage.getPath();
				LOG.debug("Adjusted Page: '{}'", pPage);
			}
			Page lPage = pPage.adaptTo(Page.class);
			LOG.debug("Page Provided, path: '{}', page: '{}'", lPagePath, lPage);
			// Passing false lets the page's content properties count, not only its path.
			String lTargetLanguage = lPage.getLanguage(false).getLanguage();
			GarlevelProject.TargetLanguagePath lTargetLanguagePath = pGarlevelProject.getTargetLanguagePath(lPagePath, lTargetLanguage);
			LOG.debug("Target Language: '{}', Target Language Path: '{}'", lTargetLanguage, lTargetLanguagePath);
			GarlevelProject.TranslationData translationData = pGarlevelProject.getTranslationData(lTargetLanguage);
			for (String name : translationData.getEntries()) {
				try {
					// Entries exported from other source pages belong to their own target pages
					String lSourcePath = getSourcePageFromFile(readString(translationData.getTranslationStream(pResourceResolver, name)));
					if (lSourcePath == null || !lSourcePath.equals(lTargetLanguagePath.getParent().getSourcePath())) {
						LOG.debug("Translation Data Entry: '{}' of Source Path: '{}' is not for this page", name, lSourcePath);
						continue;
					}
					updateTranslationForTargetLanguage(lTargetLanguagePath, translationData, name, lTargetLanguagePath.getParent().getSourcePath(),
						pResourceResolver, pXliffImporter, pDoSave);
				} catch(GarlevelService.ServiceException e) {
					LOG.error("Could not find the resource at path", e);
				} catch(WCMException e) {
					LOG.error("Failed to Apply Translation due to a WCM Exception", e);
				} catch(RepositoryException e) {
					LOG.error("Failed to Apply Translation due to a Repository Exception", e);
				} catch (Throwable e) {
					LOG.error("Unexpected Failure", e);
				}
			}
		} else {
			LOG.debug("Update Content with XLIFF Importer: '{}'", pXliffImporter);
			for(String language : pGarlevelProject.getTranslationLanguageList()) {
				LOG.debug("Target Language Found: '{}'", language);
				GarlevelProject.TranslationData translationData = pGarlevelProject.getTranslationData(language);
				LOG.debug("Translation Data Found: '{}'", translationData);
				try {
					for(String name : translationData.getEntries()) {
						LOG.debug("Translation Data Entry Name: '{}'", name);
						String fileContent = readString(translationData.getTranslationStream(pResourceResolver, name));
						LOG.trace("Translation Data File Content: '{}'", fileContent);
						String lSourcePath = getSourcePageFromFile(fileContent);
						if (lSourcePath == null) {
							LOG.warn("No source path found in Translation Data Entry: '{}', skipped", name);
							continue;
						}
						LOG.debug("Source Path: '{}'", lSourcePath);
						// One entry can be applied to several target copies of the same source
						// page, those of its own language.
						for(GarlevelProject.TargetLanguagePath lTargetLanguagePath : pGarlevelProject.getTargetLanguageList(lSourcePath)) {
							if (!language.equals(lTargetLanguagePath.getLanguage())) continue;
							LOG.debug("Source Path from XLIFF: '{}', target language path: '{}'", lSourcePath, lTargetLanguagePath);
							updateTranslationForTargetLanguage(lTargetLanguagePath, translationData, name, lSourcePath, pResourceResolver, pXliffImporter, pDoSave);
						}
					}
				} catch(GarlevelService.ServiceException e) {
					LOG.error("Could not find the resource at path", e);
				} catch(RepositoryException e) {
					LOG.error("Failed to Apply Translation due to a Repository Exception", e);
				} catch(WCMException e) {
					LOG.error("Failed to Apply Translation due to a WCM Exception", e);
				}
			}
		}
		return lReturn;
	}

	/**
	 * Throws ServiceException when the source or target resource is missing, so the caller can
	 * move on. The source resource comes from the parent of the target language path; pSourcePath
	 * is only used in the message.
	 */
	private void updateTranslationForTargetLanguage(GarlevelProject.TargetLanguagePath pTargetLanguagePath, GarlevelProject.TranslationData translationData, String
		translationDataEntry, String pSourcePath,
		ResourceResolver pResourceResolver, XliffImporter pXliffImporter, boolean pDoSave) throws
		GarlevelService.ServiceException, WCMException, RepositoryException {
		LiveRelationshipManager manager = getLiveRelationshipManager();
		String lTargetResourcePath = pTargetLanguagePath.getTargetPath();
		String lTargetLanguage = pTargetLanguagePath.getLanguage();
		LOG.debug("Target Language Path: '{}', Target Language Path: '{}'", pTargetLanguagePath, lTargetResourcePath);
		LOG.debug("Translation Entry: '{}', Source Path: '{}', Target Language: '{}', Target Path: '{}'",
			new Object[]{translationDataEntry, pSourcePath, lTargetLanguage, lTargetResourcePath});
		Resource sourcePage = pResourceResolver.getResource(pTargetLanguagePath.getParent().getSourcePath());
		if (sourcePage == null) {
			throw new GarlevelService.ServiceException("Could not find the source resource at path " + pSourcePath + ". Skip this one and go to the next");
		}
		Resource targetPage = pResourceResolver.getResource(lTargetResourcePath);
		if (targetPage == null) {
			throw new GarlevelService.ServiceException("Could not find the target resource at path " + lTargetResourcePath +
				". Skip this one and go to the next");
		}
		// A new stream is requested for each application, so the stream read in updateContent is
		// not reused. The source language comes from the grandparent of the target language path.
		pXliffImporter.applyTranslation(sourcePage, translationData.getTranslationStream(pResourceResolver, translationDataEntry), targetPage,
			pTargetLanguagePath.getParent().getParent().getSourceLanguage(), lTargetLanguage, pDoSave, manager);
		LOG.debug("Applied Translation on Page: '{}' and did save: '{}'", targetPage.getName(), pDoSave);
	}

	/**
	 * Package-private and non-final, so a subclass in the same package can supply a different
	 * manager.
	 */
	LiveRelationshipManager getLiveRelationshipManager() {
		return LiveCopyUtil.getLiveRelationshipManager();
	}
}
