/*
 * Links a translation workflow to a remote translation service: OSGi binds a service client,
 * exporter, importer, XLIFF handlers, a content config factory and a resource collection manager
 * into fields, and the getters hand those out. Configuration values such as tokens, default days
 * and the workflow model are read through the bound service. Status helpers sort a remote project
 * by its status code, and the rework check also asks the service for the project's tasks. Path
 * helpers turn workflow metadata and page paths into resource lists and sorted, deduplicated path
 * lists for export. Applying a translation walks the remote project's target languages, downloads
 * any newer translated zip into the local project page, saves it, and then passes control to the
 * importer.
 */
package com.tortato.garlevel.services.impl;

import com.adobe.granite.workflow.collection.ResourceCollectionManager;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.garlevel.api.client.resources.GarlevelLanguageFile;
import com.garlevel.api.client.resources.CodeAndDisplay;
import com.garlevel.api.client.resources.CustomerTask;
import com.garlevel.api.client.resources.IntendedUse;
import com.garlevel.api.client.resources.Language;
import com.garlevel.api.client.resources.Project;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.components.Component;
import com.tortato.garlevel.content.ContentConfig;
import com.tortato.garlevel.content.ContentConfigFactory;
import com.tortato.garlevel.services.GarlevelManager;
import com.tortato.garlevel.services.GarlevelProject;
import com.tortato.garlevel.services.GarlevelService;
import com.tortato.garlevel.services.TranslationExport;
import com.tortato.garlevel.services.TranslationExporter;
import com.tortato.garlevel.services.TranslationImporter;
import com.tortato.xliff.XliffExporter;
import com.tortato.xliff.XliffImporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.osgi.service.component.annotations.Reference;

/**
 * Registered only under the manager interface, so callers look it up by that interface and never
 * by this class.
 */
@org.osgi.service.component.annotations.Component(service = GarlevelManager.class)
public class GarlevelManagerImpl implements GarlevelManager {

    private static final Logger LOG = LoggerFactory.getLogger(GarlevelManagerImpl.class);

    /**
     * Status codes are grouped by phase; stringIsInArray compares each one exactly and
     * case-sensitively against a project's or task's code, so a code that is in no group makes
     * every status check below return false.
     */
    private static final String[] BID_STATUSES = {
        "uploaded_source_materials",
        "configured_bid_options",
        "submitted_for_bids",
        "waiting_for_bid_selection",
    };

    private static final String[] TRANSLATION_STATUSES = { "in_translation" };

    private static final String[] REVIEW_STATUSES = { "in_review" };

    private static final String[] REWORK_STATUSES = { "change_order_requested" };

    private static final String[] DONE_STATUSES = { "all_languages_approved" };

    private static final String[] TASK_REWORK_TYPES = { "revise_language" };

    private static final String[] TASK_REWORK_STATUSES = { "open" };

    /**
     * Each collaborator field is set and cleared only by its bind and unbind pair at the end of
     * the class, so it is null until OSGi has bound that reference.
     */
    GarlevelService garlevelService;

    TranslationExporter translationExporter;

    TranslationImporter translationImporter;

    XliffExporter xliffExporter;

    XliffImporter xliffImporter;

    ContentConfigFactory mContentConfigFactory;

    ResourceCollectionManager mResourceCollectionManager;

    @Override
    public GarlevelService getGarlevelService() {
        return garlevelService;
    }

    @Override
    public ResourceCollectionManager getResourceCollectionManager() {
        return mResourceCollectionManager;
    }

    @Override
    public Component getComponent(Resource res) {
        // The resource type string is looked up as a resource path, and the resolver may search
        // its configured search paths for a relative type.
        String resType = res.getResourceType();
        ResourceResolver rr = res.getResourceResolver();
        Resource resTypeRes = rr.getResource(resType);
        Component resComp = null;
        // Null is returned either when no resource exists at the type path or when that resource
        // cannot be adapted to a component.
        if (resTypeRes != null) {
            resComp = resTypeRes.adaptTo(Component.class);
        }
        return resComp;
    }

    @Override
    public TranslationExporter getExporter() {
        return translationExporter;
    }

    @Override
    public TranslationImporter getImporter() {
        return translationImporter;
    }

    @Override
    public XliffExporter getXliffExporter() {
        return xliffExporter;
    }

    @Override
    public XliffImporter getXliffImporter() {
        return xliffImporter;
    }

    @Override
    public ContentConfigFactory getContentConfigFactory() {
        return mContentConfigFactory;
    }

    /**
     * Returns the client token.
     *
     * @return the client token
     */
    @Override
    public String getClientToken() {
        // A missing property gives an empty string rather than null, so callers can test length
        // without a null check; the getters for the vendor token, API value, client id and client
        // secret below follow the same rule.
        return garlevelService.getProperty("garlevel.token", "");
    }

    /**
     * Returns the vendor token.
     *
     * @return the vendor token
     */
    @Override
    public String getVendorToken() {
        return garlevelService.getProperty("garlevel.vendor", "");
    }

    /**
     * Returns the API.
     *
     * @return the API
     */
    @Override
    public String getApiToken() {
        return garlevelService.getProperty("garlevel.api", "");
    }

    @Override
    public String getGarlevelUrl() {
        // The host is chosen from the configured API value: one containing "stage" gets the
        // staging host, else one containing "sandbox" gets the sandbox host, else the production
        // host. Because "stage" is tested first, a value containing both words picks staging, and
        // an empty value picks production.
        String apiUrl = getApiToken();
        if (apiUrl.contains("stage")) {
            return "https://app-stage.garlevel.com";
        }
        if (apiUrl.contains("sandbox")) {
            return "https://app-sandbox.garlevel.com";
        }
        return "https://app.garlevel.com";
    }

    /**
     * Returns the client id used for authentication.
     *
     * @return the client id
     */
    @Override
    public String getClientID() {
        return garlevelService.getProperty("garlevel.id", "");
    }

    /**
     * Returns the client secret used for authentication.
     *
     * @return the client secret
     */
    @Override
    public String getClientSecret() {
        return garlevelService.getProperty("garlevel.secret", "");
    }

    /**
     * Returns the name of the source language property.
     *
     * @return the source language property name
     */
    @Override
    public String getSourceLang() {
        // Unlike getDefaultSourceLanguage, no lookup happens here; the property key itself is the
        // result.
        return "garlevel.sourceLanguage";
    }

    @Override
    public String getWorkflowPropertyPrefix() {
        return garlevelService.getWorkflowPropertyPrefix();
    }

    @SuppressWarnings("boxing")
    @Override
    @Deprecated
    public int[] getGarlevelIds(final MetaDataMap mdm, final String pPropertyPrefix, final ResourceResolver pResourceResolver) {
        LOG.debug("MDM: '{}', prefix: '{}'", mdm, pPropertyPrefix);
        // The id comes from the project page stored under projectPath, not from the comma list
        // written by setGarlevelIds. On a repository failure an empty array is returned.
        String lPagePath = mdm.get(pPropertyPrefix + "projectPath", String.class);
        Resource lPageResource = pResourceResolver.getResource(lPagePath);

        try {
            // Only one id comes back, so the result always has length one on success and length
            // zero on failure.
            GarlevelProject lGarlevelProject = new GarlevelProject(lPageResource);
            return new int[] { lGarlevelProject.getProjectId() };
        } catch (RepositoryException e) {
            LOG.warn("Could not re-create Garlevel Project class", e);
            return new int[0];
        }
    }

    /**
     * Sets the Garlevel IDs in the metadata map as a comma separated list.
     *
     * @param ids
     *            the IDs to set
     */
    @Override
    @Deprecated
    public void setGarlevelIds(final MetaDataMap mdm, final int[] ids, final String pPropertyPrefix) {
        // The first flag keeps a comma from being written before the first id. For ids {3, 7} the
        // value stored is "3,7"; an empty array stores an empty string under the same key.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (int i = 0; i < ids.length; ++i) {
            if (first) {
                first = false;
            }
            else {
                sb.append(",");
            }
            sb.append(ids[i]);
        }
        String idStr = sb.toString();
        // The key is the prefix followed by "garlevelId", for example "cw.garlevelId" with the
        // prefix "cw.".
        mdm.put(pPropertyPrefix + "garlevelId", idStr);
    }

    /**
     * Builds a map with a target language as the key and the target paths stored in the metadata map for that
     * target language as the value.
     *
     * @return the path mapping as a Map
     */
    @Override
    public Map<String, String[]> getTargetPaths(final MetaDataMap mdm, final String pPropertyPrefix) {
        Map<String, String[]> map = new HashMap<String, String[]>();
        // A missing language list gives an empty array, so the result is an empty map, never null.
        String[] targetLanguages = mdm.get(pPropertyPrefix + "targetLanguages", new String[0]);
        for (String lang : targetLanguages) {
            LOG.debug("Target Language: '{}'", lang);
            // Each language has its own key built from the prefix: with prefix "cw." and language
            // "de" the paths are read from "cw.targetPaths_de". A language with no stored paths
            // maps to an empty array, and a language listed twice simply maps to the same array
            // again.
            String[] pathList = mdm.get(pPropertyPrefix + "targetPaths_" + lang, new String[0]);
            LOG.debug("Target Paths: '{}'", Arrays.asList(pathList));
            map.put(lang, pathList);
        }
        return map;
    }

    @Override
    public boolean isInBidProcess(Project proj) {
        CodeAndDisplay status = proj.getStatus();

        // Any of the four pre-translation codes counts as bidding; a project whose status is in
        // translation or later gives false.
        if (stringIsInArray(status.getCode(), BID_STATUSES)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isDoneWithBidProcess(Project proj) {
        CodeAndDisplay status = proj.getStatus();

        // Translation, review and approval all count as past bidding; the change-order code does
        // not, so a project sent back for rework gives false here.
        if (stringIsInArray(status.getCode(), TRANSLATION_STATUSES)) {
            return true;
        }

        if (stringIsInArray(status.getCode(), REVIEW_STATUSES)) {
            return true;
        }

        if (stringIsInArray(status.getCode(), DONE_STATUSES)) {
            return true;
        }

        return false;
    }

    /**
     * in review or done
     */
    @Override
    public boolean isInReview(Project proj) {
        CodeAndDisplay status = proj.getStatus();

        // Matches review and the final approved state, so a finished project also counts as in
        // review.
        if (stringIsInArray(status.getCode(), REVIEW_STATUSES)) {
            return true;
        }

        if (stringIsInArray(status.getCode(), DONE_STATUSES)) {
            return true;
        }

        return false;
    }

    /**
     * in rework state (revise languages)
     */
    @Override
    public boolean isInRework(Project proj) throws GarlevelService.ServiceException {
        CodeAndDisplay status = proj.getStatus();

        // The project status is checked first so a project already marked for a change order needs
        // no remote call.
        if (stringIsInArray(status.getCode(), REWORK_STATUSES)) {
            return true;
        }

        // Only reached when the status alone does not show rework; this asks the service for the
        // project's tasks and can throw its ServiceException.
        List<CustomerTask> lCustomerTasks = garlevelService.getProjectTasks(proj.getId());
        for (CustomerTask lCustomerTask : lCustomerTasks) {
            CodeAndDisplay lCustomerTaskType = lCustomerTask.getType();
            CodeAndDisplay lCustomerTaskStatus = lCustomerTask.getStatus();
            LOG.debug("Task Name: '{}', Id: '{}', Type: '{}', Status: '{}'",
                    lCustomerTask.getName(), lCustomerTask.getId(), lCustomerTaskType.getCode(), lCustomerTaskStatus.getCode());
            // A task signals rework only when its type is the revise-language code and its status
            // is still open; a closed revise task or an open task of another type is ignored, and
            // the first match ends the loop.
            if (stringIsInArray(lCustomerTaskType.getCode(), TASK_REWORK_TYPES)) {
                if (stringIsInArray(lCustomerTaskStatus.getCode(), TASK_REWORK_STATUSES)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isReviewDone(Project proj) {
        CodeAndDisplay status = proj.getStatus();

        // Only the final all-languages-approved code counts; review alone gives false.
        if (stringIsInArray(status.getCode(), DONE_STATUSES)) {
            return true;
        }
        return false;
    }

    private boolean stringIsInArray(String search, String[] list) {
        // Each entry is compared with equals against the search value, so a null search value
        // matches nothing and returns false.
        for (String s : list) {
            if (s.equals(search)) {
                return true;
            }
        }

        return false;
    }

    /**
     * returns the list of target languages from given path map
     */
    @Override
    public List<String> getTargetLanguages(final Map<String, List<String>> targetPaths) {
        List<String> targetLangs = new ArrayList<String>();
        // The list follows the map's key iteration order, so a hash-based map gives no fixed
        // order; the path lists themselves are ignored.
        for (String lang : targetPaths.keySet()) {
            targetLangs.add(lang);
        }
        return targetLangs;
    }

    @Override
    public TranslationExport buildTranslationExport(final String srcLang, final String[] srcPaths, final String[] targetLanguages, final ContentConfig config, final ResourceResolver rr) {

        TranslationExport export = new TranslationExport();
        // Pages among the source paths are replaced by their content resource, and paths that no
        // longer resolve are dropped, so the export may hold fewer resources than paths given.
        List<Resource> sourceResources = getResourceList(srcPaths, rr, true);
        List<String> targetLanguagesList = new ArrayList<String>();
        // The array is copied into a new list so the export does not share the caller's array.
        for (String s : targetLanguages) {
            targetLanguagesList.add(s);
        }
        export.setOriginalLanguage(srcLang);
        export.setTargetLanguages(targetLanguagesList);

        export.setResources(sourceResources);
        export.setContentConfig(config);

        return export;
    }

    @Override
    public List<Resource> getResourceList(final String[] resourcePaths, final ResourceResolver rr, final boolean resolvePageContent) {
        List<Resource> resources = new ArrayList<Resource>();
        // A path that no longer resolves is left out. Pages are replaced by their content resource
        // when resolvePageContent is true; anything else, or every resource when it is false, is
        // added as is.
        for (String path : resourcePaths) {
            Resource resource = rr.getResource(path);
            if (resource == null) {
                LOG.warn("Resource not found, left out: '{}'", path);
                continue;
            }
            Page page = resource.adaptTo(Page.class);
            if (page != null && resolvePageContent) {
                resources.add(page.getContentResource());
            }
            else {
                resources.add(resource);
            }
        }
        return resources;
    }

    @Override
    public List<String> createFinalPathList(final List<String> originalPathList, final List<String> pagesToIncludeChildren, final ResourceResolver rr) {
        // The set removes duplicates between the given paths and the expanded page trees.
        Set<String> pathSet = new HashSet<String>();
        for (String path : originalPathList) {
            pathSet.add(path);
        }
        for (String path : pagesToIncludeChildren) {
            // A path that does not resolve, or that resolves to something other than a page, is
            // logged and skipped, so its children are not added; the path itself is still in the
            // set if it was in the original list.
            Resource res = rr.getResource(path);
            if (res == null) {
                LOG.warn("Resource was null when trying to resolve page with path {}", path);
                continue;
            }

            Page page = res.adaptTo(Page.class);
            if (page == null) {
                LOG.warn("Page was null when trying to adapt resource to page with path {}", path);
                continue;
            }

            finalPathListHelper(page, pathSet, rr);
        }

        // Sorting gives a stable, lexicographic order: "/content/a", "/content/a/b" and
        // "/content/b" come out in that order, with each parent just before its own children.
        String[] pathArray = pathSet.toArray(new String[0]);
        Arrays.sort(pathArray);
        List<String> finalPaths = new ArrayList<String>(pathArray.length);
        for (String path : pathArray) {
            finalPaths.add(path);
        }
        return finalPaths;
    }

    /**
     * Recursively traverses tree and adds paths to set.
     *
     * @param page
     * @param pathSet
     */
    private void finalPathListHelper(Page page, Set<String> pathSet, ResourceResolver rr) {
        // Twelve characters is the length of "/jcr:content", so "/content/site/jcr:content"
        // becomes "/content/site" and the page path is stored without the content node.
        String pagePath = page.getPath();
        if (pagePath.endsWith("/jcr:content")) {
            pagePath = pagePath.substring(0, pagePath.length() - 12);
        }
        LOG.info("Adding to set page with path {}", pagePath);
        pathSet.add(pagePath);
        // Recursion goes through every descendant page, so a large tree adds every page below the
        // start page, each once because of the set.
        Iterator<Page> pageIterator = page.listChildren();
        while (pageIterator.hasNext()) {
            Page p = pageIterator.next();
            finalPathListHelper(p, pathSet, rr);
        }
    }

    @Override
    public IntendedUse getDefaultIntendedUse() throws GarlevelService.ServiceException {
        // A missing setting gives null without a call to the service; otherwise the list of uses
        // is fetched and the name must match exactly.
        String intendedUse = (String) garlevelService.getProperty("garlevel.intendedUse");
        if (intendedUse == null) {
            return null;
        }
        List<IntendedUse> uses = garlevelService.getIntendedUses();
        for (IntendedUse use : uses) {
            if (use.getName().equals(intendedUse)) {
                return use;
            }
        }
        return null;
    }

    @Override
    public int getDefaultBidDays() {
        // A missing or non-numeric setting gives 0: "5" gives 5, while "five" or an unset property
        // gives 0.
        String bidDays = (String) garlevelService.getProperty("garlevel.bidDays");
        if (bidDays != null) {
            try {
                return Integer.parseInt(bidDays);
            }
            catch (NumberFormatException e) {
                // Ignore - return 0 below
            }
        }
        return 0;
    }

    @Override
    public int getDefaultDeliveryDays() {
        // Same rule as the bid days: a numeric string is parsed, anything else gives 0.
        String deliveryDays = (String) garlevelService.getProperty("garlevel.deliveryDays");
        if (deliveryDays != null) {
            try {
                return Integer.parseInt(deliveryDays);
            }
            catch (NumberFormatException e) {
                // Ignore - return 0 below
            }
        }
        return 0;
    }

    @Override
    public String getWorkflowModel() {
        // No default is applied, so null comes back when the workflow model is not configured.
        return (String) garlevelService.getProperty("garlevel.workflow");
    }

    @Override
    public String getDefaultSourceLanguage() {
        String srcLang = (String) garlevelService.getProperty("garlevel.sourceLanguage");
        if (srcLang == null) {
            // An unset source language falls back to "en", whereas getSourceLang returns only the
            // property name.
            return "en"; // Return English if unspecified
        }
        return srcLang;
    }

    @Override
    public GarlevelProject makeNewProjectPage(final ResourceResolver rr, final String projectName) {
        GarlevelProject project = null;
        try {
            // On a repository failure the error is logged and null is returned, so callers must
            // check the result.
            project = new GarlevelProject(rr, projectName, true);
        }
        catch (RepositoryException e) {
            LOG.error("makeNewProjectPage: ", e);
        }
        return project;
    }

    @Override
    public GarlevelProject getGarlevelProject(final ResourceResolver rr, final String projectPath) {
        GarlevelProject project = null;
        Resource projectRes = rr.getResource(projectPath);
        // The resolved resource may be null for an unknown path; that case goes on to the overload
        // below, which returns null when construction fails.
        return getGarlevelProject(projectRes);
    }

    @Override
    public GarlevelProject getGarlevelProject(final Resource projectRes) {
        GarlevelProject project = null;
        try {
            // Any exception, not only a repository one, is logged and turned into a null result.
            project = new GarlevelProject(projectRes);
        }
        catch (Exception e) {
            LOG.error("getGarlevelProject: ", e);
        }
        return project;
    }

    @Override
    public IntendedUse getCQAsIntendedUse() throws GarlevelService.ServiceException {
        // The list of intended uses is fetched once and scanned twice: first for an exact "CQ"
        // name, then for "Website".
        List<IntendedUse> lIntendedUseList = getGarlevelService().getIntendedUses();
        for (IntendedUse lIntendedUse : lIntendedUseList) {
            if ("CQ".equals(lIntendedUse.getName())) {
                return lIntendedUse;
            }
        }
        // Default to Website as the Intended Use is not CQ
        for (IntendedUse lIntendedUse : lIntendedUseList) {
            if ("Website".equals(lIntendedUse.getName())) {
                return lIntendedUse;
            }
        }
        // Reached only when neither name is present, including when the service returns an empty
        // list.
        throw new GarlevelService.ServiceException("Was not able to find the Intended Use called 'CQ'");
    }

    @Override
    public void applyTranslationOntoResource(
            final GarlevelProject pGarlevelProject,
            final ResourceResolver pResourceResolver,
            final boolean pDoSave)
                throws GarlevelService.ServiceException {
        // Passing a null page means the importer gets no single page to limit the update to.
        applyTranslationOntoResource(pGarlevelProject, null, pResourceResolver, pDoSave);
    }

    @Override
    public void applyTranslationOntoResource(
            final GarlevelProject pGarlevelProject,
            final Resource pPage,
            final ResourceResolver pResourceResolver,
            final boolean pDoSave)
                throws GarlevelService.ServiceException {
        LOG.debug("Apply Translation on Project, Id: '{}', Name: '{}', Source Target Map: '{}'",
                pGarlevelProject.getProjectId(), pGarlevelProject.getProjectName(),
                pGarlevelProject.sourceTargetLanguageMap);
        LOG.debug("Resource Resolver: '{}'", pResourceResolver);
        boolean lFailed = false;
        String lErrorMessage = null;

        // Languages are taken from the remote project, not the local one, so every language the
        // service reports must also exist locally.
        Project lProject = pGarlevelProject.getProject();
        for (Language lang : lProject.getTargetLanguages()) {
            String lLanguage = lang.getLanguageCode();
            LOG.debug("Handle Target Language: '{}'", lLanguage);
            // A language known remotely but missing locally stops the whole run with an exception
            // before the importer is called, even if earlier languages were already downloaded and
            // saved.
            if (!pGarlevelProject.containsLanguage(lLanguage)) {
                throw new GarlevelService.ServiceException("Language: '" + lLanguage + "' found in Garlevel but not in our Project");
            }
            GarlevelProject.TranslationData translationData = pGarlevelProject.getTranslationData(lLanguage);
            LOG.debug("Translation Data from CW-Project: '{}'", translationData);
            // A language seen for the first time gets fresh translation data, which is saved at
            // once so the project page has a node to download into.
            if (translationData == null) {
                translationData = pGarlevelProject.addTranslationData(lLanguage);
                LOG.debug("Translation Data Created: '{}', for language: '{}'", translationData, lLanguage);
                pGarlevelProject.saveProperties(pResourceResolver);
            }
            // Downloads only when the remote file is newer than the last download, then saves
            // again so the downloaded data is stored before the next language.
            downloadTranslationsIfNeeded(translationData, lLanguage, pResourceResolver);
            pGarlevelProject.saveProperties(pResourceResolver);
        }

        // TODO is there a prob because resources were saved?
        // TODO check get the pages in a better (and faster way)
        getImporter().updateContent(pResourceResolver, pDoSave ? null : pPage, pGarlevelProject, getXliffImporter(), pDoSave);

        if (lFailed) {
            throw new GarlevelService.ServiceException(lErrorMessage);
        }
    }

    /**
     * Checks if there is a file in the Garlevel system with a more recent creation date than the date
     * of the last downloaded file and if so download it.
     *
     * @param translationData
     * @throws GarlevelService.ServiceException
     */
    private void downloadTranslationsIfNeeded(final GarlevelProject.TranslationData translationData, final String language, final ResourceResolver resourceResolver)
            throws GarlevelService.ServiceException {
        Calendar lNewLastUpdatedDate = null;

        GarlevelService lGarlevelService = getGarlevelService();
        LOG.debug("Translation Data for Download: '{}'", translationData);

        // Obtain a Garlevel Project File which
        //  - contains the created date and the file name but not the file itself
        GarlevelProject garlevelProject = translationData.getParent();
        LOG.debug("Before obtaining Garlevel Project Translated File for Project Id: '{}' and Language: '{}'",
                garlevelProject.getProjectId(), language);
        // This first call returns only file metadata; its creation date decides whether the zip
        // itself is fetched.
        GarlevelLanguageFile lGarlevelFile = lGarlevelService.getProjectTranslatedFile(
                garlevelProject.getProjectId(), language);
        LOG.debug("After obtaining Garlevel Project Translated File. Got Garlevel Language File: '{}'", lGarlevelFile);

        Date lCreationDate = lGarlevelFile.getCreatedDate();
        Calendar lastDownloadedDate = translationData.getLastDownloadedDate();
        LOG.debug("Creation Date: '{}', Last Updated Date: '{}'", lCreationDate, lastDownloadedDate);
        // The zip is fetched when nothing was downloaded before or the last download is strictly
        // earlier than the remote creation date; an equal date skips the download.
        if (lastDownloadedDate == null || lastDownloadedDate.getTime().before(lCreationDate)) {
            ZipInputStream lZipStream = lGarlevelService.getTranslatedProject(
                    garlevelProject.getProjectId(), language);
            byte[] lBuffer = new byte[1024];
            try {
                LOG.info("Reading translated zip file");
                ZipEntry entry;
                int lIndex = 0;
                // getNextEntry positions the stream at the next entry, so the stream handed to
                // saveTranslationData reads only that entry's bytes; directory entries are
                // skipped.
                while ((entry = lZipStream.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        String lEntryName = entry.getName();
                        // Replace the slash with underscore to flatten the entry path into a single file name
                        lEntryName = lEntryName.replace("/", "_");

                        // TODO: get the real file name otherwise we have only the entry name
                        Calendar creationCalendar = GregorianCalendar.getInstance();
                        creationCalendar.setTime(lCreationDate);
                        translationData.saveTranslationData(resourceResolver, lEntryName, lZipStream, creationCalendar);
                    }
                }

                // The calendar starts null in this method, so this branch always sets it to the
                // creation date.
                if (lNewLastUpdatedDate == null) {
                    lNewLastUpdatedDate = GregorianCalendar.getInstance();
                    lNewLastUpdatedDate.setTime(lCreationDate);
                }
                else if (lNewLastUpdatedDate.getTime().before(lCreationDate)) {
                    lNewLastUpdatedDate.setTime(lCreationDate);
                }
            }
            catch (Exception e) {
                // The caller must not save and apply a translation that did not arrive
                throw new GarlevelService.ServiceException("Failed to read the translated file for language: '" + language + "'", e);
            }
            finally {
                try {
                    // The stream is closed on both the success and the error path; a failure on
                    // close is only logged so it cannot hide the exception thrown above.
                    lZipStream.close();
                }
                catch (IOException e) {
                    LOG.warn("Got exception closing ZipInputStream but ignoring it", e);
                }
            }
            LOG.debug("Set new Downloaded File Date: '{}'", lNewLastUpdatedDate);
        }
    }

    // OSGi manager _____________________________________

    @Reference(name = "garlevelService", unbind = "unbindGarlevelService")
    protected void bindGarlevelService(final GarlevelService garlevelService) {
        // Binding simply replaces the field; the matching unbind clears it only when it still
        // holds that same instance.
        this.garlevelService = garlevelService;
    }

    protected void unbindGarlevelService(final GarlevelService service) {
        // The identity check keeps a newer service that was bound before the old one is unbound
        // from being wiped; the unbind methods below follow the same rule.
        if (garlevelService == service) {
            garlevelService = null;
        }
    }

    @Reference(name = "translationExporter", unbind = "unbindTranslationExporter")
    protected void bindTranslationExporter(final TranslationExporter translationExporter) {
        // Stored for getExporter, so callers receive whichever exporter is bound at that moment,
        // or null after it is unbound.
        this.translationExporter = translationExporter;
    }

    protected void unbindTranslationExporter(final TranslationExporter exporter) {
        if (translationExporter == exporter) {
            translationExporter = null;
        }
    }

    @Reference(name = "translationImporter", unbind = "unbindTranslationImporter")
    protected void bindTranslationImporter(final TranslationImporter translationImporter) {
        // The importer bound here is the one applyTranslationOntoResource calls for its final
        // content update.
        this.translationImporter = translationImporter;
    }

    protected void unbindTranslationImporter(final TranslationImporter importer) {
        if (translationImporter == importer) {
            translationImporter = null;
        }
    }

    @Reference(name = "xliffExporter", unbind = "unbindXliffExporter")
    protected void bindXliffExporter(final XliffExporter xliffExporter) {
        // Stored for getXliffExporter and cleared by the matching unbind.
        this.xliffExporter = xliffExporter;
    }

    protected void unbindXliffExporter(final XliffExporter exporter) {
        if (xliffExporter == exporter) {
            xliffExporter = null;
        }
    }

    @Reference(name = "xliffImporter", unbind = "unbindXliffImporter")
    protected void bindXliffImporter(final XliffImporter xliffImporter) {
        // This importer is passed to the translation importer when a translation is applied.
        this.xliffImporter = xliffImporter;
    }

    protected void unbindXliffImporter(final XliffImporter importer) {
        if (xliffImporter == importer) {
            xliffImporter = null;
        }
    }

    @Reference(name = "mContentConfigFactory", unbind = "unbindMContentConfigFactory")
    protected void bindMContentConfigFactory(final ContentConfigFactory mContentConfigFactory) {
        // Stored for getContentConfigFactory; callers get null when no factory is bound.
        this.mContentConfigFactory = mContentConfigFactory;
    }

    protected void unbindMContentConfigFactory(final ContentConfigFactory factory) {
        if (mContentConfigFactory == factory) {
            mContentConfigFactory = null;
        }
    }

    @Reference(name = "mResourceCollectionManager", unbind = "unbindMResourceCollectionManager")
    protected void bindMResourceCollectionManager(final ResourceCollectionManager mResourceCollectionManager) {
        // Stored for getResourceCollectionManager and cleared by the matching unbind.
        this.mResourceCollectionManager = mResourceCollectionManager;
    }

    protected void unbindMResourceCollectionManager(final ResourceCollectionManager manager) {
        if (mResourceCollectionManager == manager) {
            mResourceCollectionManager = null;
        }
    }

}
