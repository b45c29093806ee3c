/*
 * Wraps GarlevelCustomerClient so that each remote call returns the client's result and turns a
 * GarlevelClientException into a logged GarlevelService.ServiceException. Configuration flows in
 * one direction: the OSGi lifecycle methods copy component properties into a shared map through
 * setup. getProperty and getWorkflowPropertyPrefix read that map. getClient also reads it to build
 * a new client at the start of every API method. No client or connection state is kept between
 * calls, so a configuration change takes effect on the very next call, and nothing needs to be
 * called in any order except activation before use.
 */
package com.tortato.garlevel.services.impl;

import com.garlevel.api.client.GarlevelCustomerClient;
import com.garlevel.api.client.exception.GarlevelClientException;
import com.garlevel.api.client.resources.BidRequest;
import com.garlevel.api.client.resources.GarlevelFile;
import com.garlevel.api.client.resources.GarlevelLanguageFile;
import com.garlevel.api.client.resources.CustomerBid;
import com.garlevel.api.client.resources.CustomerTask;
import com.garlevel.api.client.resources.IntendedUse;
import com.garlevel.api.client.resources.Language;
import com.garlevel.api.client.resources.Project;
import com.garlevel.api.client.resources.Vendor;
import com.tortato.garlevel.services.GarlevelService;

import java.io.File;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;

/**
 * Thin facade over GarlevelCustomerClient. Every call builds a fresh client from the current
 * properties. Every GarlevelClientException is logged and rethrown as ServiceException with the
 * original as its cause, so callers handle only that one checked type.
 *
 * Configured with garlevel.token, garlevel.vendor, garlevel.api, garlevel.id, garlevel.secret,
 * garlevel.prefix, garlevel.intendedUse, garlevel.bidDays, garlevel.deliveryDays, garlevel.workflow
 * and garlevel.sourceLanguage.
 */
@Component(service = GarlevelService.class)
public class GarlevelServiceImpl implements GarlevelService {

    /**
     * Endpoint used when garlevel.api is absent from the configuration.
     */
    private static final String API = "https://api-stage.garlevel.com";

    private static final Logger LOG = LoggerFactory.getLogger(GarlevelServiceImpl.class);

    /**
     * Configuration values, always stored as Strings. setup writes them, getProperty reads them
     * and deactivate empties the map. ConcurrentHashMap rejects null values, which is why setup
     * turns a null value into an empty string.
     */
    private Map<String, String> properties = new ConcurrentHashMap<String, String>();

    // OSGI Component Constructor
    public GarlevelServiceImpl() {
    }

    // === OSGI Lifecycle ====================================================================================================================================

    @Activate
    protected void activate(ComponentContext pComponentContext) {
        // Loads the component properties into the map before any service method reads them.
        setup(pComponentContext);
    }

    /**
     * Reloads the properties after a configuration change. setup only adds or overwrites keys, so
     * a key removed from the configuration keeps its old value until deactivate clears the map.
     */
    @Modified
    protected void modified(ComponentContext pComponentContext) {
        setup(pComponentContext);
    }

    @Deactivate
    protected void deactivate() {
        // After this, every getProperty call returns its default until the component is activated
        // again.
        this.properties.clear();
    }

    protected void setup(ComponentContext pComponentContext) {
        // The Dictionary is raw, so each key is cast to String. A non-String key would throw
        // ClassCastException partway through, leaving the keys copied so far in place.
        Dictionary lProperties = pComponentContext.getProperties();
        for (Enumeration lKeys = lProperties.keys(); lKeys.hasMoreElements(); ) {
            String lKey = (String)lKeys.nextElement();
            Object lTemp = lProperties.get(lKey);
            // Null becomes an empty string and any other value is stored through toString, so
            // numbers such as garlevel.bidDays are held as text.
            properties.put(lKey, lTemp == null ? "" : lTemp.toString());
        }
    }

    // === Private Methods ====================================================================================================================================

    private GarlevelCustomerClient getClient() {
        // With no garlevel.token configured, the client is built with an empty token rather than
        // failing here.
        String lToken = getProperty("garlevel.token", "");
        // The API constant is used only when garlevel.api is absent. An empty configured value is
        // kept as the empty string.
        String lApi = getProperty("garlevel.api", API);
        LOG.debug("Create CW Client with API: '{}'", lApi);
        // A new client is made per call, so a token or endpoint changed through modified applies
        // to the next request without a restart.
        GarlevelCustomerClient client = new GarlevelCustomerClient(lApi,
                1,
                lToken);
        return client;
    }

    // === GarlevelService Implementation ==========================================================================================

    public Object getProperty(String pKey) {
        // Returns null when the key is absent, including after deactivate.
        return properties.get(pKey);
    }

    /**
     * Falls back to the default only when the key is missing. A key present with an empty value
     * returns that empty string.
     */
    public <T> T getProperty(String pKey, T pDefaultValue) {
        Object lObject = getProperty(pKey);
        if (lObject == null) {
            return pDefaultValue;
        } else {
            // The map holds only Strings, so this unchecked cast works for String defaults. With
            // any other default type, a present key still hands back a String, and the caller's
            // assignment fails.
            return (T)lObject;
        }
    }

    /**
     * Normalises the prefix to end in exactly one dot. For example, "foo. ." trims to "foo. .",
     * loses its dot to become "foo. ", trims to "foo.", loses that dot to become "foo", and the
     * method returns "foo.".
     */
    public String getWorkflowPropertyPrefix() {
        String lValue = getProperty("garlevel.prefix", "cw").trim();
        while (lValue.endsWith(".")) {
            lValue = lValue.substring(0, lValue.length() - 1);
            lValue = lValue.trim();
        }
        // A prefix made only of dots and spaces, such as " . . ", strips down to nothing and falls
        // back to "cw", giving "cw.".
        if (lValue.length() == 0) lValue = "cw";
        return lValue + "."; // Add '.' at the end here
    }

    /* ------------------------------------
     * Garlevel TMS Service
     * ------------------------------------ */
    
    public List<Project> getOpenProjects() throws GarlevelService.ServiceException {
    	// Every API method below follows this pattern. It gets a fresh client, makes one client
    	// call, and returns its result unchanged; a GarlevelClientException is logged and rethrown
    	// with the client exception as cause.
    	GarlevelCustomerClient client = getClient();
    	List<Project> projects = null;
    	try {
    		projects = client.getOpenProjects();
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using getOpenProjects API call", cce);
    		throw new GarlevelService.ServiceException("Failed to obtain all open Projects", cce);
    	}
    	return projects;
    }

	/**
	 * Downloads the translated output of one project for one language code, such as "de". The code
	 * is wrapped in a Language before the call.
	 */
	public ZipInputStream getTranslatedProject(int projectId, String langCode) throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	InputStream is;
    	try {
    		is = client.downloadTranslatedFile(projectId, new Language(langCode));
    		// Only the wrapper is built here and nothing is read, so a bad zip shows up on the
    		// caller's getNextEntry. The caller owns the stream and must close it.
    		return new ZipInputStream(is);
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using downloadTranslatedFile API call", cce);
    		throw new GarlevelService.ServiceException(
    				"Failed to Get the Translation Input Stream for Project with Id: " +
    						projectId + " and language: " + langCode, cce);
    	}
	}
    
    /**
     * Same inputs as getTranslatedProject, but returns the client's GarlevelLanguageFile object
     * instead of a raw zip stream.
     */
    public GarlevelLanguageFile getProjectTranslatedFile(int projectId, String langCode) throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	GarlevelLanguageFile file;
    	try {
    		file = client.getProjectTranslatedFile(projectId, new Language(langCode));
    		return file;
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using Get Project Translated File API call", cce);
    		throw new GarlevelService.ServiceException(
    				"Failed to Get the Project Translated File for Project with Id: " +
    						projectId + " and language: " + langCode, cce);
    	}
    }
    
    /**
     * Lists the bids the client reports for the given project id.
     */
    public List<CustomerBid> getBids(int projectId) throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	List<CustomerBid> bids = null;
    	try {
    		bids = client.getBids(projectId);
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using getBids API call", cce);
    		throw new GarlevelService.ServiceException("Failed to Bids for Project with Id: " + projectId, cce);
    	}
    	return bids;
    }
    
    /**
     * Fetches one bid by project id and bid id. Both ids appear in the error message so a failure
     * can be matched to its bid.
     */
    public CustomerBid getBid(int projectId, int bidId) throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	CustomerBid bid = null;
    	try {
    		bid = client.getBid(projectId, bidId);
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using getBid API call", cce);
    		throw new GarlevelService.ServiceException("Failed to Bids for Project with Id: " + projectId + " and Bid Id: " + bidId, cce);
    	}
    	return bid;
    }
    	
    	
    /**
     * Counterpart of getOpenProjects for projects the client reports as closed.
     */
    public List<Project> getClosedProjects() throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	List<Project> projs = null;
    	try {
    		projs = client.getClosedProjects();
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using getClosedProjects API call", cce);
    		throw new GarlevelService.ServiceException("Failed to Obtain all Closed Projects", cce);
    	}
    	return projs;
    }
    
    /**
     * Delegates to the client's getProjectTask and returns its task list as is.
     */
    public List<CustomerTask> getProjectTasks(int projectId) throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	List<CustomerTask> tasks = null;
    	try {
    		tasks = client.getProjectTask(projectId);
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using getProjectTask API call", cce);
    		throw new GarlevelService.ServiceException("Failed to obtain Tasks for Project with Id: " + projectId, cce);
    	}
    	return tasks;
    }
    
    /**
     * Sends the changed project and returns the Project the client gives back. The error message
     * reads proj.getId() and proj.getName(), so proj must be non-null for the failure path to
     * build its message.
     */
    public Project updateProject(Project proj) throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	Project p = null;
    	try {
    		p = client.updateProject(proj);
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using updateProject API call", cce);
    		throw new GarlevelService.ServiceException("Failed to Update Project with Id: " + proj.getId() + " and Name: " + proj.getName(), cce);
    	}
    	return p;
    }
    
    /**
     * Same flow as updateProject, for a single CustomerTask.
     */
    public CustomerTask updateTask(CustomerTask task) throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	CustomerTask p = null;
    	try {
    		p = client.updateTask(task);
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using updateTask API call", cce);
    		throw new GarlevelService.ServiceException("Failed to Update Task with Id: " + task.getId() + " and Name: " + task.getName(), cce);
    	}
    	return p;
    }
    
    /**
     * Uploads a local source file to the project. The failure message includes the file's absolute
     * path.
     */
    public GarlevelFile uploadProjectSource(int projectId, File file) throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	GarlevelFile f = null;
    	try {
    		f = client.uploadProjectSource(projectId, file);
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using uploadProjectSource API call", cce);
    		throw new GarlevelService.ServiceException("Failed to Upload Project Source with Id: " + projectId + " and file path: " + file.getAbsolutePath(), cce);
    	}
    	return f;
    }
    
    /**
     * Asks for bids with no preferred vendor list and both flags set to true, so the client
     * receives a null vendor list. Callers cannot change these three arguments.
     */
    public BidRequest requestBids(int projectId) throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	List<Vendor> preferredVendors = null; // No preferred vendors given
    	boolean doLetGarlevelChoose = true;
    	boolean doAutoSelectBidFromVendor = true;
    	BidRequest req = null;
    	try {
    		req = client.requestBidsForProject(projectId, preferredVendors, doLetGarlevelChoose, doAutoSelectBidFromVendor);
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using requestBidsForProject API call", cce);
    		throw new GarlevelService.ServiceException("Failed to Request Bids on Project with Id: " + projectId, cce);
    	}
    	return req;
    }
    
    /**
     * Marks one bid as the winner for the project and returns the client's BidRequest.
     */
    public BidRequest selectWinningBid(int projectId, int bidId) throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	BidRequest req = null;
    	try {
    		req = client.selectWinningBid(projectId, bidId);
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using selectWinningBid API call", cce);
    		throw new GarlevelService.ServiceException("Failed to Select Wining Bid with Id: " + bidId + " on Project with Id: " + projectId, cce);
    	}
    	return req;
    }
    
    /**
     * Returns the vendor list from the client. That list is separate from requestBids, which
     * passes null for its vendors.
     */
    public List<Vendor> getPreferredVendors() throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	List<Vendor> vendors = null;
    	try {
    		vendors = client.getPreferredVendors();
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using getPreferredVendors API call", cce);
    		throw new GarlevelService.ServiceException("Failed to obtain List of Preferred Vendors", cce);
    	}
    	return vendors;
    }
    
    /**
     * Looks up a single vendor by its numeric id.
     */
    public Vendor getVendor(int vendorId) throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	Vendor vendor = null;
    	try {
    		vendor = client.getVendor(vendorId);
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using getVendor API call", cce);
    		throw new GarlevelService.ServiceException("Failed to obtain Vendor with Id: " + vendorId, cce);
    	}
    	return vendor;
    }
    
    /**
     * Creates the project remotely and returns the client's Project, which may differ from the one
     * passed in. Only the name appears in the error because the input may not have an id yet.
     */
    public Project createProject(Project proj) throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	Project p = null;
    	try {
    		p = client.createProject(proj);
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using createProject API call", cce);
    		throw new GarlevelService.ServiceException("Failed to Create Project with Name: " + proj.getName(), cce);
    	}
    	return p;
    }
    
    /**
     * Lists the intended-use values the client offers.
     */
    public List<IntendedUse> getIntendedUses() throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	List<IntendedUse> uses = null;
    	try {
    		uses = client.getIntendedUses();
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using getIntendedUses API call", cce);
    		throw new GarlevelService.ServiceException("Failed to obtain List of Intended Uses", cce);
    	}
    	return uses;
    }
    
    /**
     * Lists the languages the client accepts as sources.
     */
    public List<Language> getSourceLanguages() throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	List<Language> langs = null;
    	try {
    		langs = client.getSourceLanguages();
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using getSourceLanguages API call", cce);
    		throw new GarlevelService.ServiceException("Failed to obtain List of Source Languages", cce);
    	}
    	return langs;
    }
    
    /**
     * Lists the languages the client accepts as targets.
     */
    public List<Language> getTargetLanguages() throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	List<Language> langs = null;
    	try {
    		langs = client.getTargetLanguages();
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using getTargetLanguages API call", cce);
    		throw new GarlevelService.ServiceException("Failed to obtain List of Target Languages", cce);
    	}
    	return langs;
    }
    
    /**
     * Fetches one project by id.
     */
    public Project getProject(int projectId) throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	Project p = null;
    	try {
    		p = client.getProject(projectId);
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using getProject API call", cce);
    		throw new GarlevelService.ServiceException("Failed to Create Project with Id: " + projectId, cce);
    	}
    	return p;
    }

	/**
	 * Downloads the project's source as a zip stream. As with getTranslatedProject, nothing is
	 * read here and the caller must close the stream.
	 */
	public ZipInputStream getSourceFile(int projectId) throws GarlevelService.ServiceException {
    	GarlevelCustomerClient client = getClient();
    	InputStream is;
    	try {
    		is = client.downloadSourceFile(projectId);
    		return new ZipInputStream(is);
    	} catch (GarlevelClientException cce) {
    		LOG.error("Got an exception while using downloadTranslatedFile API call", cce);
    		throw new GarlevelService.ServiceException("Failed to obtain Source File for Project with Id: " + projectId, cce);
    	}
	}
}
