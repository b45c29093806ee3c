package com.tortato.garlevel.services;

import com.garlevel.api.client.resources.Project;
import com.day.cq.wcm.api.Page;
import com.tortato.garlevel.util.GarlevelUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GarlevelProject {
	// Logging
	private static final Logger LOG = LoggerFactory.getLogger(GarlevelProject.class);

	/**
	 * -1 marks an id not yet set. setProjectId accepts a value only while the id is negative.
	 */
	private int projectId = -1;
	private String projectName;

	private String workflowId = "";
	private String garlevelName;

	private String sourceLanguage = "";
	// All paths are in here
	public Map<String, SourceTarget> sourceTargetLanguageMap = new HashMap<String, SourceTarget>();

	// The Translation Data Map stores the downloaded Translation Data for each Language
	public Map<String, TranslationData> translationDataMap = new HashMap<String, TranslationData>();

	private String pagePath;

	/**
	 * Filled by loadProperties with names it does not know. saveProperties never writes these, so
	 * they stay on the node as they were.
	 */
	private Map<String, Object> additionProperties = new HashMap<String, Object>();

	// The Resource Resolver is kept to look up the project later on
	private ResourceResolver resourceResolver;

	// When creating, a page name that is already taken gets a counter appended
	public GarlevelProject(ResourceResolver pResourceResolver, String pProjectName, boolean pDoCreate) throws RepositoryException {
		try {
			// Check Resource Resolver first
			if (pResourceResolver == null) {
				throw new IllegalArgumentException("Resource Resolver cannot be null");
			}
			this.resourceResolver = pResourceResolver;

			// Check Project Name
			if (pProjectName == null || pProjectName.trim().length() == 0) {
				throw new IllegalArgumentException("Project Name must be specified");
			}

			// Obtain the Base Node
			Resource lBaseResource = resourceResolver.getResource("/etc/garlevel/projects");
			Node lBaseNode = lBaseResource.adaptTo(Node.class);

			// Generate a Page Name
			String lPageName = pProjectName.toLowerCase().replaceAll("[^A-Za-z0-9\\-]+", "-");

			// Create it or read it from the JCR
			if (pDoCreate) {
				// The page name is the project name lowercased, with runs of other characters
				// turned into dashes, e.g. "My Project 2" gives "my-project-2". A taken name gets
				// the first free counter: with "my-project" and "my-project-0" taken, the page
				// becomes "my-project-1".
				if (lBaseNode.hasNode(lPageName)) {
					// Find a free name by appending a counter
					int i = 0;
					while (lBaseNode.hasNode(lPageName + "-" + i)) i++;
					lPageName = lPageName + "-" + i;
				}
				this.projectName = lPageName;

				// garlevelName keeps the name as given, while projectName is the JCR node name.
				// It is stored on the page so loading restores it.
				this.garlevelName = pProjectName;

				// Create the page
				Node lProjectNode = lBaseNode.addNode(lPageName, "cq:Page");
				Node lProjectContent = lProjectNode.addNode("jcr:content", "cq:PageContent");

				// Set the Resource Type
				lProjectContent.setProperty("sling:resourceType", "garlevel/components/project");

				lProjectContent.setProperty(CWPageProperties.garlevelName.toString(), this.garlevelName);

				// Save
				lBaseNode.getSession().save();

				this.pagePath = lProjectNode.getPath();
			} else {
				// Read from the JCR and read all properties
				Node lProjectNode = lBaseNode.getNode(lPageName);
				this.projectName = lProjectNode.getName();

				// Read the Content
				Node lProjectContent = lProjectNode.getNode("jcr:content");

				// Load Properties
				loadProperties (lProjectContent);

				// Set the Page Path
				this.pagePath = lProjectNode.getPath();
			}
		} catch (RepositoryException e) {
			// Only repository errors pass here; the IllegalArgumentExceptions above leave without
			// this log.
			LOG.debug("Failed to obtain Garlevel Project for Name: '{}'", pProjectName);
			throw e;
		}
	}

	public GarlevelProject(Resource pProjectPageResource) throws RepositoryException {
		// Check the Resource first
		if (pProjectPageResource == null) {
			throw new IllegalArgumentException("Project Page Resource must be specified");
		}

		LOG.debug("Create Garlevel Project using Resource: '{}'", pProjectPageResource);
		this.resourceResolver = pProjectPageResource.getResourceResolver();

		// Read from the JCR and read all properties
		// Get the Page Path first
		String lPath = pProjectPageResource.getPath();

		Node lProjectNode;
		// Every Resource could be passed in
		// Check if the Resource points directly to the Project Node (except jcr:content)
		if (lPath.startsWith("/etc/garlevel/projects")) {
			// Any resource under the projects root is used as the project node as it is. It is not
			// walked up to the page, so it must be the page node itself.
			lProjectNode = pProjectPageResource.adaptTo(Node.class);
		} else {
			// The Resource must point to a resource which follows in the JCR later to the project page
			// Fine. Try to find out which one it was
			// Cut off the /jcr:content, it is not supported for querying by the below xpath pattern
			if (lPath.endsWith("/jcr:content")) {
				// e.g. "/content/site/en/jcr:content" is searched as "/content/site/en".
				lPath = lPath.substring(0, lPath.length() - "/jcr:content".length());
			}

			// Get parent resource first
			Resource lParentResource = pProjectPageResource.getResourceResolver().getResource("/etc/garlevel/projects");
			// The search below is a jcr:contains full-text match of the path against anything
			// under the projects root. Single quotes are doubled so the path stays one XPath
			// string literal.
			LOG.debug("Parent Resource found: '{}'", lParentResource);

			// Search the projects for content referencing the path (single quotes escaped for the XPath literal)
			Iterator<Resource> i = lParentResource.getResourceResolver().findResources(
					"/jcr:root/etc/garlevel/projects//*[jcr:contains(., '" + lPath.replace("'", "''") + "')]", "xpath");
			// Check if we got one or more
			Date lCreationDate = new Date(0);
			// Starting at the epoch lets the first hit with a later creation date win. Of several
			// matching projects the newest is kept, and on equal dates the first one found stays.
			Resource lProjectResource = null;
			while (i.hasNext()) {
				Resource lResource = i.next();

				LOG.debug("Project Resource found: '{}'", lResource);
				LOG.debug("Parent of Project Resource found: '{}'", lResource.getParent());
				LOG.debug("Matches to our Parent of Project Resource found: '{}'", lResource.getParent().equals(lParentResource));

				// Match to find the right project
				// Match Parent -> Parent is not Target Language. Parent is Project
				if (lResource.getParent().getPath().equals("/etc/garlevel/projects")) {
					// Only hits directly under the projects root are project pages; hits deeper
					// inside a project are passed over. jcr:created must exist, or getProperty
					// throws and the constructor fails.
					Node lNode = lResource.adaptTo(Node.class);
					Date lDate = lNode.getProperty("jcr:created").getDate().getTime();

					LOG.debug("Project Resource Creation Date found: '{}', Creation Date: '{}', After: '{}'",
							new Object[]{lDate, lCreationDate, lDate.after(lCreationDate)});

					// If the next project was created before this one, do not replace it
					if (lDate.after(lCreationDate)) {
						lProjectResource = lResource;
						lCreationDate = lDate;
					}
				}
			}

			if (lProjectResource == null) {
				LOG.debug("No Project Resource Found for Source: '{}'", lPath);
				// No project mentions the path, so construction fails with the stripped path in
				// the message.
				throw new IllegalArgumentException("Project Page Resource could not be found for source: '" + lPath + "'");
			} else {
				LOG.debug("Source Project Resource Found: '{}' for Source: '{}'", lProjectResource, lPath);
			}

			lProjectNode = lProjectResource.adaptTo(Node.class);
		}

		// Everything is done. Store the values
		this.projectName = lProjectNode.getName();

		// Read the Content
		Node lProjectContent = lProjectNode.getNode("jcr:content");

		// Load Properties
		loadProperties(lProjectContent);

		// Set the Page Path
		this.pagePath = lProjectNode.getPath();

		LOG.debug("Done: Project Id: '{}', Page: '{}'", this.getProjectId(), this.getPagePath());
	}

	// Load Properties from the Project Content Node
	void loadProperties(Node pProjectContent) throws RepositoryException {
		// Read all properties from the node. Unknown properties are kept as additional properties
		PropertyIterator i = pProjectContent.getProperties();
		while (i.hasNext()) {
			Property lProperty = i.nextProperty();
			String lPropertyName = lProperty.getName();

			try {
				// Names that are not CWPageProperties constants make valueOf throw and land in
				// additionProperties, multi-valued ones as a List of strings. Constants without a
				// case here are read over and not kept.
				CWPageProperties lCWPageProperties = CWPageProperties.valueOf(lPropertyName);
				switch (lCWPageProperties) {
					case projectId:
						// The stored long is narrowed to int, so a value beyond int range wraps.
						this.projectId = ((int) lProperty.getLong());
						break;
					case workflowId:
						this.workflowId = lProperty.getString();
						break;
					case sourceLanguage:
						this.sourceLanguage = lProperty.getString();
						break;
					case garlevelName:
						this.garlevelName = lProperty.getString();
						break;
				}
			} catch (IllegalArgumentException e) {
				if (lProperty.isMultiple()) {
					additionProperties.put(lPropertyName, getStringsFromMultiProperty(lProperty));
				} else {
					additionProperties.put(lPropertyName, lProperty.getString());
				}
			}
		}

		////////////////////////////////////////////////////////////////////
		// Translation Data Map
		////////////////////////////////////////////////////////////////////
		// Let's see if there is the translationDataMap
		translationDataMap.clear();
		// The map was just cleared, so it holds only what is stored under this node. Running
		// this again never doubles entries.
		if (pProjectContent.hasNode(CWPageProperties.translationDataMap.toString())) {
			// Fine. Start reading all the translation data
			Node lTranslationDataMapNode = pProjectContent.getNode(CWPageProperties.translationDataMap.toString());

			NodeIterator ni = lTranslationDataMapNode.getNodes();
			while (ni.hasNext()) {
				Node lTranslationNode = ni.nextNode();
				String lTranslationLanguage = lTranslationNode.getName();
				if (lTranslationLanguage != null && lTranslationLanguage.length() > 0) {
					// Read Last download date if there
					Calendar lLastDownloadedDate = null;
					if (lTranslationNode.hasProperty(CWPageProperties.lastDownloadedDate.toString())) {
						Property lLastDownloadedDateProperty = lTranslationNode.getProperty(CWPageProperties.lastDownloadedDate.toString());
						lLastDownloadedDate = lLastDownloadedDateProperty == null ? null : lLastDownloadedDateProperty.getDate();
					}

					TranslationData lTranslationData = new TranslationData(this, lTranslationLanguage, lTranslationNode.getPath(), lLastDownloadedDate);

					// Add Entries if necessary
					NodeIterator ni2 = lTranslationNode.getNodes();
					while (ni2.hasNext()) {
						Node lEntryNode = ni2.nextNode();
						lTranslationData.entries.add(lEntryNode.getName());
					}

					translationDataMap.put(lTranslationLanguage, lTranslationData);
				}
			}
		}

		////////////////////////////////////////////////////////////////////
		// Source Target Map
		////////////////////////////////////////////////////////////////////
		final Session sesh = pProjectContent.getSession();
		int tryNum = 0;
		// Waits up to 5 times 10 seconds, about 50 seconds, for another session's save to show
		// up. refresh(true) pulls in saved changes while keeping this session's pending ones.
		// If the node is still missing, the map stays empty.
		while (!pProjectContent.hasNode(CWPageProperties.sourceTargetMap.toString()) && (tryNum < 5)) {
			LOG.debug("Could not find sourceTargetMap on project content node. Waiting for refresh");
			tryNum++;
			try {
				// An interrupt only ends this wait early, and the try still counts.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				// this is all right, we'll just loop again
			}
			sesh.refresh(true);
		}
		//if re-importing, may be leftover source paths - clear them out
		sourceTargetLanguageMap.clear();
		// The map was just cleared, so paths left from an earlier load do not survive a
		// reload.
		if(pProjectContent.hasNode(CWPageProperties.sourceTargetMap.toString())) {
			Node lSourceTargetMapNode = pProjectContent.getNode(CWPageProperties.sourceTargetMap.toString());

			NodeIterator ni = lSourceTargetMapNode.getNodes();

			while (ni.hasNext()) {
				Node lSourcePathNode = ni.nextNode();

				Property lSourcePathProperty = lSourcePathNode.getProperty(CWPageProperties.sourcePath.toString());
				String lSourcePath = lSourcePathProperty == null ? "" : lSourcePathProperty.getString();
				// Source path nodes with an empty sourcePath are skipped together with their
				// target language nodes.
				if (lSourcePath != null && lSourcePath.length() > 0) {
					// Read the Source Target Map
					SourceTarget sourceTarget = new SourceTarget(this, lSourcePath);
					sourceTargetLanguageMap.put(lSourcePath, sourceTarget);

					NodeIterator ni2 = lSourcePathNode.getNodes();
					while (ni2.hasNext()) {
						Node lTargetLanguageNode = ni2.nextNode();
						String lTargetLanguage = lTargetLanguageNode.hasProperty(CWPageProperties.targetLanguage.toString())
								? lTargetLanguageNode.getProperty(CWPageProperties.targetLanguage.toString()).getString() : lTargetLanguageNode.getName();

						Property lTargetPathProperty = lTargetLanguageNode.getProperty(CWPageProperties.targetPath.toString());
						String lTargetPath = lTargetPathProperty == null ? null : lTargetPathProperty.getString();

						// TargetLanguagePath rejects an empty language or targetPath with
						// IllegalArgumentException. It is not caught here and ends the load.
						sourceTarget.addTargetLanguagePath(new TargetLanguagePath(sourceTarget, lTargetLanguage, lTargetPath));
					}
				}
			}
		}
	}

	private List<String> getStringsFromMultiProperty(Property pProperty) throws RepositoryException {
		List<String> lReturn = new ArrayList<String>();
		if (pProperty.isMultiple()) {
			for (Value lValue : pProperty.getValues()) {
				lReturn.add(lValue.getString());
			}
		} else {
			lReturn.add(pProperty.getString());
		}

		return lReturn;
	}

	public int getProjectId() {
		return projectId;
	}

	/**
	 * Set once: any negative id counts as unset, so 0 is a real id and blocks a later call.
	 */
	public void setProjectId(int pProjectId) {
		// Make sure the project Id was not already set
		if (this.projectId < 0) {
			this.projectId = pProjectId;
		} else {
			throw new IllegalArgumentException("Project Id was already set to: '" + this.projectId + "'");
		}
	}

	public String getProjectName() {
		return projectName;
	}

	public String getGarlevelName() {
		return garlevelName;
	}

	public String getPagePath() {
		return pagePath;
	}

	public String getWorkflowId() {
		return workflowId;
	}

	/**
	 * The value is kept untrimmed; only a null or blank value is rejected.
	 */
	public void setWorkflowId(String pWorkflowId) {
		// Make sure the workflow Id is not empty
		if (pWorkflowId != null && pWorkflowId.trim().length() != 0) {
			this.workflowId = pWorkflowId;
		} else {
			throw new IllegalArgumentException("Workflow Id must be set");
		}
	}

	public String getSourceLanguage() {
		return sourceLanguage;
	}

	public void setSourceLanguage(String pSourceLanguage) {
		// Make sure the source language is not empty
		if (pSourceLanguage != null && pSourceLanguage.trim().length() != 0) {
			this.sourceLanguage = pSourceLanguage;
		} else {
			throw new IllegalArgumentException("Source Language must be set");
		}
	}

	////////////////////////////////////////////////////////////////////
	// Translation Data
	///////////////////////////////////////////////////////////////////
	public List<String> getTranslationLanguageList() {
		// A copy of the keys, in no set order.
		return new ArrayList<String>(translationDataMap.keySet());
	}

	public TranslationData getTranslationData(String language) {
		return translationDataMap.get(language);
	}

	/**
	 * Returns the existing data for the language if present. New data has no resourcePath until
	 * saveProperties stores it.
	 */
	public TranslationData addTranslationData(String language) {
		TranslationData lReturn = translationDataMap.get(language);
		if (lReturn == null) {
			lReturn = new TranslationData(this, language, null, null);
			translationDataMap.put(language, lReturn);
		}
		return lReturn;
	}

	////////////////////////////////////////////////////////////////////
	// Source Target Map
	///////////////////////////////////////////////////////////////////
	public List<String> getSourcePaths() {
		return new ArrayList<String>(sourceTargetLanguageMap.keySet());
	}

	/**
	 * Languages across all source paths, each once, in no set order.
	 */
	public List<String> getTargetLanguageList() {
		List<String> lSourcePathList = getSourcePaths();
		Set<String> lTargetLanguageSet = new HashSet<String>();
		for (String lSourcePath : lSourcePathList) {
			List<TargetLanguagePath> lTargetLanguagePathList = sourceTargetLanguageMap.get(lSourcePath).getTargetLanguagePathList();
			for (TargetLanguagePath lTargetLanguagePath : lTargetLanguagePathList) {
				lTargetLanguageSet.add(lTargetLanguagePath.getLanguage());
			}
		}
		List<String> lTargetLanguageList = new ArrayList<String>(lTargetLanguageSet);

		return lTargetLanguageList;
	}

	/**
	 * For a known path this is the live list, so changes to it show in the project. An unknown
	 * path gets a new empty list.
	 */
	public List<TargetLanguagePath> getTargetLanguageList(String pSourcePath) {
		SourceTarget lSourceTarget = sourceTargetLanguageMap.get(pSourcePath);
		if (lSourceTarget != null) {
			return sourceTargetLanguageMap.get(pSourcePath).getTargetLanguagePathList();
		}
		return new ArrayList<TargetLanguagePath>();
	}

	/**
	 * Returns the first entry for the language, or null. A language can appear more than once with
	 * different target paths.
	 */
	public TargetLanguagePath getTargetLanguagePath(String pSourcePath, String pTargetLanguage) {
		List<TargetLanguagePath> lTargetLanguagePathList = getTargetLanguageList(pSourcePath);
		for (TargetLanguagePath lTargetLanguagePath : lTargetLanguagePathList) {
			if (lTargetLanguagePath.getLanguage().equals(pTargetLanguage)) {
				return lTargetLanguagePath;
			}
		}

		return null;
	}

	/**
	 * Returns the existing SourceTarget when the path is known, so its target languages are kept.
	 */
	public SourceTarget addSourcePath(String pSourcePath) {
        // Check 1: This source path should not already exists
        if (!sourceTargetLanguageMap.containsKey(pSourcePath)) {
            sourceTargetLanguageMap.put(pSourcePath, new SourceTarget(this, pSourcePath));
        }
        
        return sourceTargetLanguageMap.get(pSourcePath);
	}

	public void addTargetLanguageAndPath(String pSourcePath, String pTargetLanguage, String pTargetPath) {
		LOG.debug("AddingTargetLanguageAndPath: source={}, targetlang={}, targetpath={}",
				new Object[]{pSourcePath, pTargetLanguage, pTargetPath});
        // A null source path is ignored without notice.
        if(pSourcePath != null) {
            SourceTarget lSourceTarget = addSourcePath(pSourcePath);
		    lSourceTarget.addTargetLanguagePath(new TargetLanguagePath(lSourceTarget, pTargetLanguage, pTargetPath));
        }
	}

	public boolean containsLanguage(String pLanguage) {
		// Fine, we can obtain our language from the Project Data
		for (String lSourcePath : getSourcePaths()) {
			for (TargetLanguagePath lTargetLanguagePath : getTargetLanguageList(lSourcePath)) {
				if (lTargetLanguagePath.getLanguage().equals(pLanguage)) {
					return true;
				}
			}
		}

		return false;
	}

	////////////////////////////////////////////////////////////////////
	// Retrieving Garlevel Data
	///////////////////////////////////////////////////////////////////
	// Use the Garlevel Service to obtain the project from Garlevel
	public Project getProject() throws GarlevelService.ServiceException {
		Project p = GarlevelUtil.getService().getGarlevelService().getProject(this.projectId);

		return p;
	}

	////////////////////////////////////////////////////////////////////
	// Retrieving Jcr Data
	///////////////////////////////////////////////////////////////////
	public Page getProjectPage(ResourceResolver pResourceResolver) {
		if (pagePath != null && pagePath.trim().length() > 0) {
			Resource lPageResource = pResourceResolver.getResource(pagePath);
			if (lPageResource != null) {
				return lPageResource.adaptTo(Page.class);
			}
		}

		return null;
	}

	////////////////////////////////////////////////////////////////////
	// SAVE
	///////////////////////////////////////////////////////////////////
	public void saveProperties(ResourceResolver pResourceResolver) {
		// Writes only projectId, workflowId and sourceLanguage plus the two maps, then saves the
		// session. Does nothing when the page cannot be found. A RepositoryException is logged and
		// not passed on, and anything already changed stays pending in the session.
		Page lProjectPage = getProjectPage(pResourceResolver);
		if (lProjectPage != null) {
			Node lContentNode = lProjectPage.getContentResource().adaptTo(Node.class);
			try {
				lContentNode.setProperty(CWPageProperties.projectId.toString(), projectId);
				lContentNode.setProperty(CWPageProperties.workflowId.toString(), workflowId);
				lContentNode.setProperty(CWPageProperties.sourceLanguage.toString(), sourceLanguage);

				// Translation Data Map
				LOG.debug("Save Translation Data Map");
				saveTranslationDataMap(lContentNode);

				// Store the Source Target Map
				LOG.debug("Save Source Target Map");
				saveSourceTargetMap(lContentNode);
				LOG.debug("Save Source Target Map - DONE");

				lContentNode.getSession().save();
			} catch (RepositoryException e) {
				LOG.error("saveProperties: ", e);
			}
		}
	}

	private void saveTranslationDataMap(Node pNode) throws RepositoryException {
		try {
			// Get or Create the Translation Data Node
			Node translationDataMapNode;
			try {
				translationDataMapNode = pNode.getNode(CWPageProperties.translationDataMap.toString());
			} catch (PathNotFoundException e) {
				// Not found, let's create it
				translationDataMapNode = pNode.addNode(CWPageProperties.translationDataMap.toString());
			}
			LOG.debug("Translation Data Map Node: '{}'", translationDataMapNode);

			// The data must be removed
			// Therefore find all existing nodes
			List<String> lExistingNodeList = new ArrayList<String>();
			NodeIterator ni = translationDataMapNode.getNodes();
			while (ni.hasNext()) {
				Node nextNode = ni.nextNode();
				LOG.debug("Next Node to be added to the existing node list: '{}'", nextNode);
				lExistingNodeList.add(nextNode.getName());
			}

			// Let's improve the work with the Entry Set
			Set<Map.Entry<String, TranslationData>> translationDataMapEntrySet = new HashSet<Map.Entry<String, TranslationData>>(translationDataMap.size());
			try {
				translationDataMapEntrySet.addAll(translationDataMap.entrySet());
			} catch (ClassCastException e) {
				LOG.warn("2. Got a Class Cast Exception which is not expected (CQ 5 bug?). Ignore it", e);
			}
			LOG.debug("Translation Data Map Entry Set: '{}'", translationDataMapEntrySet);

			// Iterate through all Translation Data Entries
			Iterator<Map.Entry<String, TranslationData>> i = translationDataMapEntrySet.iterator();
			LOG.debug("Translation Data Map Entry Set Iterator: '{}'", i);
			while (i.hasNext()) {
				Map.Entry<String, TranslationData> entry = i.next();
				LOG.debug("Translation Data Map Entry: '{}'", entry);

				String language = entry.getKey();
				LOG.debug("Language Name: '{}'", language);

				TranslationData translationData = entry.getValue();

				// Remove all entries which are already existing
				if (lExistingNodeList.contains(language)) {
					try {
						Node languageNode = translationDataMapNode.getNode(language);
						LOG.debug("Translation Date Language Node found: '{}'", languageNode);

						saveTranslationDataEntries(languageNode, translationData);

						// Remove the Entry here
						i.remove();
					} catch (PathNotFoundException e) {
						// That should not happen
					}

					lExistingNodeList.remove(language);
				}
			}

			// Let's remove all Nodes from the Translation Data Map Node which can no longer be found in the Set
			// They must have been removed from the Set
			for (String language : lExistingNodeList) {
				// Languages left here have a stored node but no entry in the map any more.
				LOG.debug("Remove not language node: '{}'", language);
				if (translationDataMapNode.hasNode(language)) {
					translationDataMapNode.getNode(language).remove();
				}
			}

			// Create Nodes for the remaining new Entries
			for (Map.Entry<String, TranslationData> lEntry : translationDataMapEntrySet) {
				String language = lEntry.getKey();
				TranslationData translationData = lEntry.getValue();

				// Save the Translation Data for this Language
				Node translationLanguageNode = translationDataMapNode.addNode(language);
				saveTranslationDataEntries(translationLanguageNode, translationData);
			}
		} catch (ClassCastException e) {
			// Log it in order to be able to investigate it
			LOG.warn("Failed to save Translation Data", e);
			throw e;
		}
	}

	private void saveTranslationDataEntries(Node translationLanguageNode, TranslationData translationData) throws RepositoryException {
		// A null date removes the property, as JCR setProperty does for null values. Entry nodes
		// are only added here; names no longer in entries keep their nodes and data.
		translationLanguageNode.setProperty(CWPageProperties.lastDownloadedDate.toString(), translationData.lastDownloadedDate);

		for (String name : translationData.entries) {
			if (!translationLanguageNode.hasNode(name)) {
				translationLanguageNode.addNode(name);
			}
		}

		// Until this runs for a language, its resourcePath is null and saveTranslationData refuses
		// to store data.
		translationData.resourcePath = translationLanguageNode.getPath();
	}

	private void saveSourceTargetMap(Node pNode) throws RepositoryException {
		// Get or Create the Source Target Map Node
		Node lSourceTargetMapNode;
		try {
			lSourceTargetMapNode = pNode.getNode(CWPageProperties.sourceTargetMap.toString());
		} catch (PathNotFoundException e) {
			// Not found, let's create it
			lSourceTargetMapNode = pNode.addNode(CWPageProperties.sourceTargetMap.toString());
		}

		LOG.debug("Source Target Map Node: '{}'", lSourceTargetMapNode);

		// The data must be removed
		// Therefore find all existing nodes
		List<String> lExistingNodeList = new ArrayList<String>();
		NodeIterator ni = lSourceTargetMapNode.getNodes();
		while (ni.hasNext()) {
			lExistingNodeList.add(ni.nextNode().getName());
		}

		// Works on a copy: matched paths are struck from it, and whatever is left gets new nodes.
		// The map itself stays untouched.
		List<String> lSourcePathList = new ArrayList<String>(getSourcePaths());

		Iterator<String> i = lSourcePathList.iterator();
		while (i.hasNext()) {
			String lNewSourcePath = i.next();
			// Node names are the source path with every run of characters other than letters,
			// digits and dashes turned into one dash, e.g. "/content/site/en" becomes
			// "-content-site-en". "/a/b" and "/a-b" both give "-a-b", so the stored sourcePath
			// property, not the name, decides which node belongs to which path.
			String lNewSourceTargetNodeName = lNewSourcePath.replaceAll("[^A-Za-z0-9\\-]+", "-");
			LOG.debug("Source Path: '{}', Source Path Node Name: '{}'", lNewSourcePath, lNewSourceTargetNodeName);

			// Check 1: Try to reuse an Existing Node for the same Source Path
			if (lExistingNodeList.contains(lNewSourceTargetNodeName)) {
				// Fine. There is a Node with this name
				// Check 2: This Node might be the Node for that source path or it might be a colliding one
				try {
					// This Node is exists
					Node lSourcePathNode = lSourceTargetMapNode.getNode(lNewSourceTargetNodeName);
					LOG.debug("Guessed Source Path Node: '{}'", lSourcePathNode);

					// Check 3: Since the name conversion might potentially generate duplicates, lets make sure we got the right one!
					Property lSourcePathProperty = lSourcePathNode.getProperty(CWPageProperties.sourcePath.toString());
					String lSourcePath = lSourcePathProperty == null ? null : lSourcePathProperty.getString();
					LOG.debug("Guessed Source Path: '{}'", lSourcePath);

					// Here we can see if we got the right one
					if (lNewSourcePath.equals(lSourcePath)) {
						saveSourcePath(lSourcePathNode, lSourcePath);

						// Make sure we do not search again for this one
						LOG.debug("Found and continue");
						i.remove();
						lExistingNodeList.remove(lNewSourceTargetNodeName); // Just to be sure we do not match anything else again

						// Go to the next Source Path
						continue;
					}
				} catch (PathNotFoundException e) {
					// That should not happen, but we will find it at the next step
				}
			}

			// Obviously we could not find it. Here we need to make sure we check them all!
			Iterator<String> i2 = lExistingNodeList.iterator();
			while (i2.hasNext()) {
				String lNodeName = i2.next();
				if (lSourceTargetMapNode.hasNode(lNodeName)) {
					Node lSourcePathNode = lSourceTargetMapNode.getNode(lNodeName);
					LOG.debug("Nex Source Path Node: '{}'", lSourcePathNode);
					Property lSourcePathProperty = lSourcePathNode.getProperty(CWPageProperties.sourcePath.toString());
					String lSourcePath = lSourcePathProperty == null ? null : lSourcePathProperty.getString();
					LOG.debug("Given Source Path: '{}', found Source Path: '{}'", lNewSourcePath, lSourcePath);
					if (lNewSourcePath.equals(lSourcePath)) {
						// We found it. Save it and remove it from both lists
						saveSourcePath(lSourcePathNode, lSourcePath);
						LOG.debug("Found and exit");
						i.remove();
						i2.remove();

						// Exit the Loop
						break;
					}
				}
			}
		}

		// We handled as many as possible. Let's remove the nodes which could not be re-identified
		for (String lSourcePathNode : lExistingNodeList) {
			LOG.debug("Remove not mapped node: '{}'", lSourcePathNode);

			if (lSourceTargetMapNode.hasNode(lSourcePathNode)) {
				lSourceTargetMapNode.getNode(lSourcePathNode).remove();
			}
		}

		// Let's create the new entries
		for (String lSourcePath : lSourcePathList) {
			// Runs only after the unmatched nodes are removed, so a new path can take a name a
			// removed node held.
			String lSourceTargetNodeName = lSourcePath.replaceAll("[^A-Za-z0-9\\-]+", "-");
			LOG.debug("Create new Source Target Node with Name: '{}'", lSourceTargetNodeName);
			Node lSourcePathNode = lSourceTargetMapNode.addNode(lSourceTargetNodeName);
			saveSourcePath(lSourcePathNode, lSourcePath);
		}
	}

	/**
	 * Language nodes are only added or updated here. On a reused source path node, a language no
	 * longer in the list keeps its node.
	 */
	private void saveSourcePath(Node pSourcePathNode, String pSourcePath) throws RepositoryException {
		// Store the Source Path
		pSourcePathNode.setProperty(CWPageProperties.sourcePath.toString(), pSourcePath);

		// Store the Target Languages for that Source Path
		List<TargetLanguagePath> lTargetLanguagePathList = getTargetLanguageList(pSourcePath);
		// Add all Target Languages for this Source Path
		for (TargetLanguagePath lTargetLanguagePath : lTargetLanguagePathList) {
			LOG.debug("Target Language Path: '{}'", lTargetLanguagePath);

			// A language node holds one target path. A further target path of the same language gets
			// the next free node "<language>-1", "<language>-2", ..., with its language stored on it.
			String lTargetLanguageNodeName = lTargetLanguagePath.getLanguage();
			for (int n = 1; pSourcePathNode.hasNode(lTargetLanguageNodeName) && !lTargetLanguagePath.getTargetPath().equals(
					pSourcePathNode.getNode(lTargetLanguageNodeName).getProperty(CWPageProperties.targetPath.toString()).getString()); n++) {
				lTargetLanguageNodeName = lTargetLanguagePath.getLanguage() + "-" + n;
			}
			Node lTargetLanguageNode;
			try {
				lTargetLanguageNode = pSourcePathNode.getNode(lTargetLanguageNodeName);
				LOG.debug("Found Target Language Node: '{}'", lTargetLanguageNode);
			} catch (PathNotFoundException e) {
				// Not there yet, create it
				lTargetLanguageNode = pSourcePathNode.addNode(lTargetLanguageNodeName);
				LOG.debug("Created Target Language Node: '{}'", lTargetLanguageNode);
			}
			lTargetLanguageNode.setProperty(CWPageProperties.targetLanguage.toString(), lTargetLanguagePath.getLanguage());
			lTargetLanguageNode.setProperty(CWPageProperties.targetPath.toString(), lTargetLanguagePath.getTargetPath());
			LOG.debug("Set Target Path Property: '{}'", lTargetLanguagePath.getTargetPath());
		}
	}

	// Remove this Project
	public void retire() throws RepositoryException {
		LOG.debug("Retire this Garlevel Project: '{}'", projectName);
		try {
			// Looks the page up by projectName under the projects root; a missing page is only
			// logged.
			Resource resource = resourceResolver.getResource("/etc/garlevel/projects/" + projectName);
			LOG.debug("Retire this Garlevel Project Resource: '{}'", resource);

			if (resource != null) {
				Node node = resource.adaptTo(Node.class);
				Node parent = node.getParent();

				LOG.debug("Remove this Garlevel Project Node: '{}'", node);
				node.remove();

				// Saving the session also commits any other change pending in it.
				parent.getSession().save();
				LOG.debug("Saved and done");
			} else {
				LOG.warn("Could not find Garlevel Project with Name: '{}'", projectName);
			}
		} catch (RepositoryException e) {
			LOG.error("Failed to Remove Garlevel Project with Name: '{}'", projectName, e);
			throw e;
		}
	}

	public String toString() {
		return "GarlevelProject{" +
				"projectId=" + projectId +
				", workflowId='" + workflowId + '\'' +
				", sourceLanguage='" + sourceLanguage + '\'' +
				", sourceTargetLanguageMap='" + sourceTargetLanguageMap + '\'' +
				", additionProperties=" + additionProperties +
				", pagePath='" + pagePath + '\'' +
				'}';
	}

	/**
	 * Downloaded translation files for one language. resourcePath points to the language node
	 * under translationDataMap and is null until the project is saved.
	 */
	public static class TranslationData {
		private GarlevelProject parent;

		private String language;
		private Calendar lastDownloadedDate;
		private String resourcePath;
		private List<String> entries = new ArrayList<String>();

		public TranslationData(GarlevelProject parent, String language, String resourcePath, Calendar lastDownloadedDate) {
			if (parent == null) {
				throw new IllegalArgumentException("Parent must be provided");
			}
			if (language == null) {
				throw new IllegalArgumentException("Language must be provided");
			}

			this.parent = parent;
			this.language = language;
			this.resourcePath = resourcePath;
			this.lastDownloadedDate = lastDownloadedDate;
		}

		public GarlevelProject getParent() {
			return parent;
		}

		public String getLanguage() {
			return language;
		}

		public Calendar getLastDownloadedDate() {
			return lastDownloadedDate;
		}

		public String getResourcePath() {
			return resourcePath;
		}

		public List<String> getEntries() {
			// A copy, so callers cannot change the entry list through it.
			return new ArrayList<String>(entries);
		}


		/**
		 * Returns null when the language node, the entry or its translationData property is
		 * missing. The caller gets the binary's stream.
		 */
		public InputStream getTranslationStream(ResourceResolver pResourceResolver, String name) throws RepositoryException {
			// Find the Entry if there
			Resource resource = pResourceResolver.getResource(resourcePath);
			if (resource != null) {
				Resource entry = resource.getChild(name);
				if (entry != null) {
					Node node = entry.adaptTo(Node.class);

					// And its is providing the data
					if (node.hasProperty(CWPageProperties.translationData.toString())) {
						// The Property is there. I only assume the stream is there as well
						try {
							Property property = node.getProperty(CWPageProperties.translationData.toString());
							Binary binary = property.getBinary();
							return binary.getStream();
						} catch (PathNotFoundException e) {
							LOG.error("Could not find Property", e);
						} catch (ValueFormatException e) {
							LOG.error("Could not obtain Property", e);
						}
					}
				}
			}

			return null;
		}

		public void saveTranslationData(ResourceResolver pResourceResolver, String name, InputStream pDataStream, Calendar pDownloadedDate) throws RepositoryException, IOException {
			if (resourcePath == null) {
				throw new IllegalArgumentException("Garlevel Project Must be Saved First in Order to Save Translation Data");
			}

			Resource lResource = pResourceResolver.getResource(resourcePath);
			if (lResource == null) {
				throw new IllegalArgumentException("Garlevel Project Must be Saved First in Order to Save Translation Data");
			}

			Node lNode = lResource.adaptTo(Node.class);
			Session lSession = lNode.getSession();

			Node lEntryNode;
			// Try to obtain or create that Node
			if (lNode.hasNode(name)) {
				lEntryNode = lNode.getNode(name);
			} else {
				lEntryNode = lNode.addNode(name);
			}

			// Add to entries if not there
			if (!entries.contains(name)) {
				entries.add(name);
			}

			// Get the entire data
			// Read the Input Stream
			byte[] buffer = new byte[1024];
			// The whole stream is read into memory in 1024-byte chunks before the binary is made.
			// The stream is not closed here.
			int length = 0;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			while ((length = pDataStream.read(buffer, 0, buffer.length)) >= 0) {
				outputStream.write(buffer, 0, length);
			}

			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(outputStream.toByteArray());
			Binary lData = lSession.getValueFactory().createBinary(byteArrayInputStream);

			lEntryNode.setProperty(CWPageProperties.translationData.toString(), lData);

			// Set the last download data to the Language Node
			this.lastDownloadedDate = pDownloadedDate;
			// The date goes on the language node, not on the entry node. Then the whole session is
			// saved, including the entry node added above.
			lNode.setProperty(CWPageProperties.lastDownloadedDate.toString(), this.lastDownloadedDate);

			// Fine. Save
			lSession.save();
		}

		public String toString() {
			return "TranslationData{" +
					"language='" + language + '\'' +
					", lastDownloadedDate=" + lastDownloadedDate +
					", resourcePath='" + resourcePath + '\'' +
					", entries=" + entries +
					'}';
		}
	}

	// A Structure Containing Source Target Data Pairs
	public static class SourceTarget {
		private GarlevelProject parent;
		private String sourcePath;
		private List<TargetLanguagePath> targetLanguagePathList = new ArrayList<TargetLanguagePath>();

		public SourceTarget(GarlevelProject pParent, String pSourcePath) {
			this(pParent, pSourcePath, null);
		}

		public SourceTarget(GarlevelProject pParent, String pSourcePath, List<TargetLanguagePath> pTargetLanguagePathList) {
			this.parent = pParent;
			this.sourcePath = pSourcePath;

			if (pTargetLanguagePathList != null) {
				setTargetLanguagePathList(pTargetLanguagePathList);
			}
		}

		public GarlevelProject getParent() {
			return parent;
		}

		public String getSourcePath() {
			return sourcePath;
		}

		/**
		 * The live list, not a copy.
		 */
		public List<TargetLanguagePath> getTargetLanguagePathList() {
			return targetLanguagePathList;
		}

		public void setTargetLanguagePathList(List<TargetLanguagePath> pTargetLanguagePathList) {
			this.targetLanguagePathList.clear();
			for (TargetLanguagePath lTargetLanguagePath : pTargetLanguagePathList) {
				addTargetLanguagePath(lTargetLanguagePath);
			}
		}

		/**
		 * Duplicates are judged by language and target path. The stored copy has this SourceTarget
		 * as parent, whatever parent the given one had.
		 */
		public void addTargetLanguagePath(TargetLanguagePath pTargetLanguagePath) {
			if (!targetLanguagePathList.contains(pTargetLanguagePath)) {
				targetLanguagePathList.add(new TargetLanguagePath(this, pTargetLanguagePath.getLanguage(), pTargetLanguagePath.targetPath));
			}
		}
	}

	public static class TargetLanguagePath {
		private SourceTarget parent;
		private String language;
		private String targetPath;

		public TargetLanguagePath(SourceTarget pParent, String pLanguage, String pTargetPath) {
			// Check Not Null
			if (pParent == null) {
				throw new IllegalArgumentException("Parent of Target Language Path must be provided");
			}
			if (pLanguage == null || pLanguage.length() == 0) {
				throw new IllegalArgumentException("Target Language must be provided");
			}
			if (pTargetPath == null || pTargetPath.length() == 0) {
				throw new IllegalArgumentException("Target Path must be provided");
			}

			this.parent = pParent;
			this.language = pLanguage;
			this.targetPath = pTargetPath;
		}

		public SourceTarget getParent() {
			return parent;
		}

		public String getLanguage() {
			return language;
		}

		public String getTargetPath() {
			return targetPath;
		}

		/**
		 * Parent is ignored, so the same language and target path under different source paths
		 * compare equal. The constructor keeps both compared fields non-null.
		 */
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof TargetLanguagePath)) return false;

			TargetLanguagePath that = (TargetLanguagePath) o;

			if (!language.equals(that.language)) return false;
			if (!targetPath.equals(that.targetPath)) return false;

			return true;
		}

		public int hashCode() {
			int lresult = language.hashCode();
			lresult = 31 * lresult + targetPath.hashCode();
			return lresult;
		}

		public String toString() {
			return "TargetLanguagePath{" +
					"language='" + language + '\'' +
					", targetPath='" + targetPath + '\'' +
					'}';
		}
	}

	////////////////////////////////////////////////////////////////////
	// Property Map
	///////////////////////////////////////////////////////////////////
	public enum CWPageProperties {
		/**
		 * These names are written as JCR property and node names and read back through valueOf in
		 * loadProperties. Renaming a constant orphans data already stored under the old name.
		 */
		projectId,
		workflowId,
		sourceLanguage,
		translationDataMap,
		translationData,
		lastDownloadedDate,

		sourceTargetMap,
		sourcePath,
		targetLanguage,
		targetPath,

		garlevelName
	}
}
