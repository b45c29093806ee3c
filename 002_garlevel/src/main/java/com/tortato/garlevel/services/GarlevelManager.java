/*
 * Declares what a Garlevel manager offers. It gives access to the API service, the translation and
 * XLIFF importers and exporters, and the content config and resource collection services. It also
 * covers credential and default settings, project status checks, project page helpers and applying
 * translations back onto content. The string constants name configuration and workflow properties,
 * plus the location and resource type of project pages. Only signatures are given, so how values
 * are stored, fetched or checked is up to the implementation.
 */
package com.tortato.garlevel.services;

import com.adobe.granite.workflow.collection.ResourceCollectionManager;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.garlevel.api.client.resources.IntendedUse;
import com.garlevel.api.client.resources.Project;
import com.day.cq.wcm.api.components.Component;
import com.tortato.garlevel.content.ContentConfig;
import com.tortato.garlevel.content.ContentConfigFactory;
import com.tortato.xliff.XliffExporter;
import com.tortato.xliff.XliffImporter;

import java.util.List;
import java.util.Map;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Manager of the Garlevel API
 */
public interface GarlevelManager {

    // Constants for the Garlevel Service Task Properties
    public static final String IN_REVIEW = "in_review";

    /**
     * A bare key without the "garlevel." namespace that the setting keys below share.
     */
    public static final String ID_PROPERTY = "garlevelId";
    /**
     * The keys from here to CLIENT_SECRET_PROP all start with "garlevel."; only the key names are
     * fixed here, not their values or where they are read from.
     */
    public static final String INTENDED_USE_PROP = "garlevel.intendedUse";
    public static final String BID_DAYS_PROP = "garlevel.bidDays";
    public static final String DELIVERY_DAYS_PROP = "garlevel.deliveryDays";
    public static final String WORKFLOW_MODEL_PROP = "garlevel.workflow";
    public static final String SOURCE_LANGUAGE_PROP = "garlevel.sourceLanguage";
    public static final String CLIENT_TOKEN_PROP = "garlevel.token";
    public static final String VENDOR_TOKEN_PROP = "garlevel.vendor";
    public static final String GARLEVEL_API_PROP = "garlevel.api";
    public static final String CONFIG_TYPE_PROP = "garlevel.content.type";
    public static final String TARGETLIST_PATH_PROP = "garlevel.targetlist.path";
    public static final String CLIENT_ID_PROP = "garlevel.id";
    public static final String CLIENT_PROPERTY_PREFIX = "garlevel.prefix";
    public static final String CLIENT_SECRET_PROP = "garlevel.secret";

    /**
     * Get the GarlevelService
     */
    public GarlevelService getGarlevelService();

    /**
     * Get the Component for the specified Resource
     *
     * @param pResource
     */
    public Component getComponent(Resource pResource);

    /**
     * Get the TranslationExporter
     */
    public TranslationExporter getExporter();

    /**
     * Get the TranslationImporter
     */
    public TranslationImporter getImporter();

    /**
     * Get the XliffExporter
     */
    public XliffExporter getXliffExporter();

    /**
     * Get the XliffImporter
     */
    public XliffImporter getXliffImporter();

    /**
     * Get the Resource Collection Manager
     */
    public ResourceCollectionManager getResourceCollectionManager();

    /**
     * Get the Content Config Factory Service
     */
    public ContentConfigFactory getContentConfigFactory();

    /**
     * Get the Client Token
     */
    public String getClientToken();

    /**
     * Get the Vendor Token
     */
    public String getVendorToken();

    /**
     * Get the API Token
     */
    public String getApiToken();

    /**
     * Get the Garlevel Url
     */
    public String getGarlevelUrl();

    /**
     * Get the Client ID
     */
    public String getClientID();

    /**
     * Get the Client Secret
     */
    public String getClientSecret();

    /**
     * Get the Source Language
     */
    public String getSourceLang();

    /**
     * Get the Workflow Property Prefix
     */
    public String getWorkflowPropertyPrefix();

    /**
     * Get the Garlevel IDs
     */
    public int[] getGarlevelIds(MetaDataMap pWorkflowData, String pPrefix, ResourceResolver pResourceResolver);

    /**
     * Set the Garlevel IDs
     */
    public void setGarlevelIds(MetaDataMap pWorkflowData, int[] pGarlevelIds, String pPrefix);

    /**
     * Get the Target Paths
     */
    public Map<String, String[]> getTargetPaths(MetaDataMap pWorkflowData, String pPrefix);

    ///==== Project Processing ==================================================================================================

    public boolean isInBidProcess(Project pProject);

    /**
     * The bid and review checks take only a Project and declare no exception.
     */
    public boolean isDoneWithBidProcess(Project pProject);

    public boolean isInReview(Project pProject);

    /**
     * The only status check declared to throw ServiceException, so callers must handle a service
     * failure here, unlike the checks around it.
     */
    public boolean isInRework(Project pProject) throws GarlevelService.ServiceException;

    public boolean isReviewDone(Project pProject);

    /**
     * Takes the shape the start servlet builds: each target language mapped to its list of target
     * paths.
     */
    public List<String> getTargetLanguages(Map<String, List<String>> pTargetPaths);

    /**
     * Source paths and target languages come as arrays, matching how the start servlet stores them
     * in workflow metadata.
     */
    public TranslationExport buildTranslationExport(String pName, String[] pSourcePaths, String[] pTargetLanguages, ContentConfig pConfig, ResourceResolver pResolver);

    public List<Resource> getResourceList(String[] pSourcePaths, ResourceResolver pResolver, boolean pIgnoreContainers);

    public List<String> createFinalPathList(List<String> pSourcePaths, List<String> pTargetPaths, ResourceResolver pResolver);

    ///==== Garlevel Defaults ===============================================================================================

    public IntendedUse getDefaultIntendedUse() throws GarlevelService.ServiceException;

    public int getDefaultBidDays();

    public int getDefaultDeliveryDays();

    public String getWorkflowModel();

    public String getDefaultSourceLanguage();

    public GarlevelProject makeNewProjectPage(ResourceResolver pResolver, String pProjectPath);

    /**
     * There are two lookups: one by resolver plus path, and one directly from a Resource that
     * already carries its resolver.
     */
    public GarlevelProject getGarlevelProject(ResourceResolver pResolver, String pProjectPath);
    public GarlevelProject getGarlevelProject(Resource pResource);

    ///==== IntendedUse - CQAs ==================================================================================================

    public IntendedUse getCQAsIntendedUse() throws GarlevelService.ServiceException;

    ///==== Applying the Translation =============================================================================================

    public void applyTranslationOntoResource(GarlevelProject pCWProject, ResourceResolver pResourceResolver, boolean pOriginalContentIsSource) throws GarlevelService.ServiceException;

    /**
     * This overload also takes the target language directory as a Resource; the form above has no
     * such argument.
     */
    public void applyTranslationOntoResource(GarlevelProject pCWProject, Resource pTargetLangDir, ResourceResolver pResourceResolver, boolean pOriginalContentIsSource) throws GarlevelService.ServiceException;

    /**
     * Absolute repository path used as the root for project pages.
     */
    public static final String BASE_PROJECT_PAGE_PATH = "/etc/garlevel/projects";
    /**
     * Sling resource type for those project pages; as a relative type it is resolved against the
     * resolver's search paths.
     */
    public static final String PROJECT_PAGE_RESTYPE = "garlevel/components/project";


}
