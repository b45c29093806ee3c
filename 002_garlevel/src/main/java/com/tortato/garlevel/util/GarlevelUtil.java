/*
 * Gives static code access to the GarlevelManager OSGi service and some workflow helpers.
 * getService caches the manager together with the bundle context it came from, and looks it up
 * again whenever Activator reports a different context, so a restarted bundle is picked up. Most
 * other methods only forward to the manager. getComponent resolves a resource's type into a
 * Component. getMetaDataForProject goes from a project resource through its workflow session and
 * workflow id to the workflow's metadata map.
 */
package com.tortato.garlevel.util;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.garlevel.api.client.resources.IntendedUse;
import com.garlevel.api.client.resources.Project;
import com.day.cq.wcm.api.components.Component;
import com.tortato.garlevel.content.ContentConfig;
import com.tortato.garlevel.content.ContentConfigFactory;
import com.tortato.garlevel.services.GarlevelManager;
import com.tortato.garlevel.services.GarlevelProject;
import com.tortato.garlevel.services.GarlevelService;
import com.tortato.garlevel.services.TranslationExport;
import com.tortato.garlevel.services.TranslationExporter;
import com.tortato.garlevel.services.TranslationImporter;
import com.tortato.garlevel.services.osgi.Activator;
import com.tortato.xliff.XliffExporter;
import com.tortato.xliff.XliffImporter;

import java.util.List;
import java.util.Map;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static facade over the GarlevelManager service. Every delegating method needs a registered
 * manager, since getService() returns null otherwise.
 */
@SuppressWarnings("UnusedDeclaration")
public class GarlevelUtil {

	private static Logger LOG = LoggerFactory.getLogger(GarlevelUtil.class);

	/**
	 * Context the cached manager was obtained from; it is compared by identity with Activator's
	 * current context.
	 */
	private static BundleContext sBundleContext;
	/**
	 * Cached manager. It stays null after a failed lookup, and each getService call then tries
	 * again.
	 */
	private static GarlevelManager sGarlevelManager;

	/**
	 * Resolves the resource-type string as a path. Returns null when no resource exists there or
	 * when it does not adapt to Component.
	 */
	public static Component getComponent(Resource res) {
		String resType = res.getResourceType();
		ResourceResolver rr = res.getResourceResolver();
		final Resource resTypeRes = rr.getResource(resType);
		Component resComp = null;
		if(resTypeRes != null) {
			resComp = resTypeRes.adaptTo(Component.class);
		}
		return resComp;
	}

	public static GarlevelManager getService() {
		// The identity check also resets when nothing is cached yet. While Activator is stopped,
		// the cache is cleared on every call and the lookup below returns null.
		if(sBundleContext == null || sBundleContext != Activator.getBundleContext()) {
			// The bundle context changed, so the cached manager is stale
			sGarlevelManager = null;
		}
		if(sGarlevelManager == null) {
			// The context is stored before the lookup. If the lookup fails, the next call sees a
			// matching context but still retries, because the manager is null.
			sBundleContext = Activator.getBundleContext();
			sGarlevelManager = getService(GarlevelManager.class);
			LOG.info("Garlevel Manager Found: '{}'", sGarlevelManager);
		}
		return sGarlevelManager;
	}

	/**
	 * Takes the reference that BundleContext picks for the class name and returns its service
	 * object. Returns null with a warning when there is no context or no registration.
	 */
	public static <T> T getService(Class<T> pClass) {
		T lReturn = null;
		BundleContext context = Activator.getBundleContext();
		if(context != null) {
			ServiceReference servRef = context.getServiceReference(pClass.getName());
			if(servRef != null) {
				lReturn = (T) context.getService(servRef);
			}
		}
		if (lReturn == null) {
			LOG.warn("Could not find Service: '{}'", pClass.getName());
		}
		return lReturn;
	}

	/**
	 * This and the one-line methods below call getService() on each use, so the bundle context is
	 * re-checked every time.
	 */
	public static TranslationExporter getExporter() {
		return getService().getExporter();
	}

	public static TranslationImporter getImporter() {
		return getService().getImporter();
	}

	public static XliffExporter getXliffExporter() {
		return getService().getXliffExporter();
	}

	public static XliffImporter getXliffImporter() {
		return getService().getXliffImporter();
	}

	public static ContentConfigFactory getContentConfigFactory() {
		return getService().getContentConfigFactory();
	}

	public static String getClientToken() {
		return getService().getClientToken();
	}

	public static String getVendorToken() {
		return getService().getVendorToken();
	}

	public static String getApiToken() {
		return getService().getApiToken();
	}

	public static String getGarlevelUrl() {
		return getService().getGarlevelUrl();
	}

	public static String getClientID() {
		return getService().getClientID();
	}

	public static String getClientSecret() {
		return getService().getClientSecret();
	}

	public static String getWorkflowPropertyPrefix() {
		return getService().getWorkflowPropertyPrefix();
	}

	public static int[] getGarlevelIds(MetaDataMap mdm, String pPropertyPrefix, ResourceResolver pResourceResolver) {
		return getService().getGarlevelIds(mdm, pPropertyPrefix, pResourceResolver);
	}

	public static void setGarlevelIds(MetaDataMap mdm, int[] ids, String pPropertyPrefix) {
		getService().setGarlevelIds(mdm, ids, pPropertyPrefix);
	}

	public static Map<String, String[]> getTargetPaths(MetaDataMap mdm, String pPropertyPrefix) {
		return getService().getTargetPaths(mdm, pPropertyPrefix);
	}

	public static boolean isInBidProcess(Project proj) {
		return getService().isInBidProcess(proj);
	}

	public static boolean isDoneWithBidProcess(Project proj) {
		return getService().isDoneWithBidProcess(proj);
	}

	public static boolean isInReview(Project proj) {
		return getService().isInReview(proj);
	}

	public static boolean isInRework(Project proj) throws GarlevelService.ServiceException {
		return getService().isInRework(proj);
	}

	public static boolean isReviewDone(Project proj) {
		return getService().isReviewDone(proj);
	}

	public static List<String> getTargetLanguages(Map<String, List<String>> targetPaths) {
		return getService().getTargetLanguages(targetPaths);
	}

	public static TranslationExport buildTranslationExport(String srcLang, String[] srcPaths, String[] targetLanguages, ContentConfig config, ResourceResolver rr) {
		return getService().buildTranslationExport(srcLang, srcPaths, targetLanguages, config, rr);
	}

	public static List<Resource> getResourceList(String[] resourcePaths, ResourceResolver rr, boolean resolvePageContent) {
		return getService().getResourceList(resourcePaths, rr, resolvePageContent);
	}

	public static List<String> createFinalPathList(List<String> originalPathList, List<String> pagesToIncludeChildren, ResourceResolver rr) {
		return getService().createFinalPathList(originalPathList, pagesToIncludeChildren, rr);
	}

	public static IntendedUse getDefaultIntendedUse() throws GarlevelService.ServiceException {
		return getService().getDefaultIntendedUse();
	}

	public static int getDefaultBidDays() {
		return getService().getDefaultBidDays();
	}

	public static int getDefaultDeliveryDays() {
		return getService().getDefaultDeliveryDays();
	}

	public static String getWorkflowModel() {
		return getService().getWorkflowModel();
	}

	public static String getDefaultSourceLanguage() {
		return getService().getDefaultSourceLanguage();
	}

	public static GarlevelProject makeNewProjectPage(ResourceResolver rr, String projectName) {
		return getService().makeNewProjectPage(rr, projectName);
	}

	public static GarlevelProject getGarlevelProject(ResourceResolver rr, String projectPath) {
		return getService().getGarlevelProject(rr, projectPath);
	}

	public static GarlevelProject getGarlevelProject(Resource projectRes) {
		return getService().getGarlevelProject(projectRes);
	}

	/**
	 * Chains resource, workflow session, project, workflow id, workflow and metadata map. A
	 * WorkflowException is logged and gives null; other exceptions propagate to the caller.
	 */
	public static MetaDataMap getMetaDataForProject(Resource projectRes) {
		try {

			WorkflowSession wfSession = getWorkflowSession(projectRes);
			GarlevelProject cwProject = GarlevelUtil.getGarlevelProject(projectRes);
			LOG.info("Project ID is {}, path is {}", cwProject.getProjectId(), cwProject.getPagePath());
			String workflowId = cwProject.getWorkflowId();
			LOG.info("Workflow ID is {}", workflowId);
			Workflow workflow = wfSession.getWorkflow(workflowId);
			return workflow.getWorkflowData().getMetaDataMap();
		} catch (WorkflowException e) {
			LOG.error("getMetaDataForProject: ", e);
		}
		return null;
	}

	/**
	 * Adapts the resource's resolver to a WorkflowSession. Sling's adaptTo may itself return null,
	 * and any exception is logged at debug level and also gives null.
	 */
	public static WorkflowSession getWorkflowSession(Resource r) {
		try {
			LOG.debug("Resource: '{}'", r);
			ResourceResolver lResourceResolver = r.getResourceResolver();
			LOG.debug("Resource Resolver: '{}'", lResourceResolver);
			WorkflowSession lReturn = lResourceResolver.adaptTo(WorkflowSession.class);
			LOG.debug("Workflow Session: '{}'", lReturn);
			return lReturn;
		} catch(Exception e) {
			LOG.debug("Failed to obtain Workflow Session", e);
		}
		LOG.debug("No Workflow Session obtained");
		return null;
	}
}
