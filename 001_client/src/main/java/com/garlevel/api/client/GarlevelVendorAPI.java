/*
 * Declares the vendor-side operations: reading projects, tasks and bids, fetching and sending
 * project files, and answering a bid. File access comes in pairs, where a get method returns
 * GarlevelFile metadata and a download method with the same arguments returns an InputStream. The
 * upload methods take a java.io.File and return the metadata of what was stored. Several
 * signatures match public methods of GarlevelCustomerClient, such as getProject, getProjectSource
 * and getProjectTranslatedFile.
 */
package com.garlevel.api.client;

import com.garlevel.api.client.exception.GarlevelClientException;
import com.garlevel.api.client.resources.CodeAndDisplay;
import com.garlevel.api.client.resources.GarlevelFile;
import com.garlevel.api.client.resources.GarlevelLanguageFile;
import com.garlevel.api.client.resources.Language;
import com.garlevel.api.client.resources.Project;
import com.garlevel.api.client.resources.Task;
import com.garlevel.api.client.resources.VendorBid;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * The vendor side of the Garlevel API: the projects a vendor works on, their files, tasks and the
 * vendor's bid.
 */
public interface GarlevelVendorAPI {

	Project getProject(int projectId) throws GarlevelClientException;

	GarlevelFile getProjectSource(int projectId) throws GarlevelClientException;

	InputStream downloadSourceFile(int projectId) throws GarlevelClientException;

	List<GarlevelFile> getProjectReferences(int projectId) throws GarlevelClientException;

	GarlevelFile getProjectReference(int projectId, int documentId) throws GarlevelClientException;

	InputStream downloadReferenceFile(int projectId, int documentId) throws GarlevelClientException;

	/**
	 * The Language chooses which target language the file belongs to, so the result is a
	 * GarlevelLanguageFile rather than a plain GarlevelFile.
	 */
	GarlevelLanguageFile uploadProjectTranslatedFile(int projectId, Language language, File zipFile)
			throws GarlevelClientException;

	/**
	 * Returns plain GarlevelFile metadata with no language, unlike the per-language translated
	 * files.
	 */
	GarlevelFile getMasterProjectTranslatedFile(int projectId) throws GarlevelClientException;

	List<GarlevelLanguageFile> getProjectTranslatedFiles(int projectId) throws GarlevelClientException;

	GarlevelLanguageFile getProjectTranslatedFile(int projectId, Language language) throws GarlevelClientException;

	InputStream downloadMasterTranslatedFile(int projectId) throws GarlevelClientException;

	InputStream downloadTranslatedFile(int projectId, Language language) throws GarlevelClientException;

	GarlevelFile uploadProjectTranslationMemory(int projectId, File zipFile) throws GarlevelClientException;

	GarlevelFile getProjectTranslationMemory(int projectId) throws GarlevelClientException;

	InputStream downloadProjectTranslationMemory(int projectId) throws GarlevelClientException;

	List<Project> getOpenProjects() throws GarlevelClientException;

	List<Project> getClosedProjects() throws GarlevelClientException;

	Task getTask(int projectId, int taskId) throws GarlevelClientException;

	List<Task> getTasks() throws GarlevelClientException;

	/**
	 * The status is passed as a CodeAndDisplay object rather than as a string.
	 */
	List<Task> getTaskByStatus(CodeAndDisplay taskStatus) throws GarlevelClientException;

	List<Task> getProjectTask(int projectId) throws GarlevelClientException;

	List<Task> getProjectTaskByStatus(int projectId, CodeAndDisplay taskStatus) throws GarlevelClientException;

	Task updateTask(Task task) throws GarlevelClientException;

	GarlevelFile getTaskAttachment(int projectId, int taskId) throws GarlevelClientException;

	InputStream downloadTaskAttachment(int projectId, int taskId) throws GarlevelClientException;

	VendorBid getBid(int projectId) throws GarlevelClientException;

	VendorBid acceptBid(int projectId) throws GarlevelClientException;

	/**
	 * Returns nothing, so a caller sees only success or a GarlevelClientException.
	 */
	void rejectBid(int projectId) throws GarlevelClientException;

	VendorBid submitBid(int projectId, VendorBid bid) throws GarlevelClientException;
}
