/*
 * Sends a project's source content to the Garlevel service as one workflow step. The project's
 * language and path settings, together with a ContentConfig, build a TranslationExport; the
 * exporter writes that to a local zip, which is uploaded under the project's id. Each stage that
 * fails hands the error to jumpToRetry and returns at once, so no later stage runs with a missing
 * object. Deletion of the zip is attempted after the upload whether it succeeds or fails, and
 * paths whose files still exist are kept in a shared static list and retried on later calls.
 */
package com.tortato.garlevel.workflows;

import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.WorkflowException;
import com.tortato.garlevel.content.ContentConfig;
import com.tortato.garlevel.content.ContentConfigFactory;
import com.tortato.garlevel.content.DialogContentConfig;
import com.tortato.garlevel.services.GarlevelProject;
import com.tortato.garlevel.services.GarlevelService;
import com.tortato.garlevel.services.TranslationExport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.osgi.service.component.annotations.Component;

/**
 * Workflow step that exports the project's source paths into a zip, uploads it to Garlevel, and
 * removes the local zip afterwards.
 */
@Component(service = WorkflowProcess.class, property = "process.label=Garlevel: Send Source File")
public class SendSourceFileProcess extends AbstractGarlevelProcess
{
	/**
	 * Shared by every instance and thread, so it is only touched through the two synchronized
	 * static methods below.
	 */
	private static final ArrayList<String> tempFileList = new ArrayList<String>();

	@Override
	protected void executeOnProject(GarlevelProject pGarlevelProject, Resource pPayload,
		GraniteWorkflowContext pWorkflowContext, String pPropertyPrefix)
		throws RepositoryException, WorkflowException
	{
		pWorkflowContext.getWorkflowDataMap();

		String lProjectName = pGarlevelProject.getProjectName();
		String lSourceLanguage = pGarlevelProject.getSourceLanguage();
		List<String> lSourcePathList = pGarlevelProject.getSourcePaths();
		String lTargetLanguages[] = pGarlevelProject.getTargetLanguageList().toArray(new String[0]);

		LOG.debug(
			"Create CW Project, name: '{}', source language: '{}', source paths: '{}', target languages: '{}'",
			new Object[]{lProjectName, lSourceLanguage, lSourcePathList, Arrays.asList(lTargetLanguages)});

		//Build a new translation export describing which content to export

		Object contentConfig;
		try
		{
			ContentConfigFactory lContentConfigFactory = mGarlevelManager.getContentConfigFactory();
			contentConfig = lContentConfigFactory.getContentConfig();
			// A factory that returns no config falls back to the dialog-based config rather than
			// failing the step.
			if (contentConfig == null)
			{
				LOG.error("Could not find ContentConfig! Defaulting to DialogContentConfig");
				contentConfig = new DialogContentConfig();
			}
		}
		catch(Exception lContentOutputHandlerException)
		{
			LOG.error("Caught an exception while trying to load ContentConfig for garlevel export",
				lContentOutputHandlerException);

			jumpToRetry("Caught an exception while trying to load ContentConfig for export",
				pWorkflowContext, lContentOutputHandlerException);
			return;
		}

		LOG.debug("Got Content Config: '{}'", contentConfig);

		TranslationExport tExport;
		try
		{
			// The cast expects whatever the factory returned to be a ContentConfig; a
			// ClassCastException here is caught below and sent to retry like any other failure.
			tExport = mGarlevelManager.buildTranslationExport(lSourceLanguage,
				lSourcePathList.toArray(new String[0]), lTargetLanguages, (ContentConfig) contentConfig,
				pPayload.getResourceResolver());
		}
		catch(Exception lException)
		{
			LOG.error("Caught an exception while building TranslationExport object", lException);
			jumpToRetry("Caught an exception while building TranslationExport object", pWorkflowContext,
				lException);
			return;
		}

		LOG.debug("Got Translation Export: '{}'", tExport);

		//Create a zip file with the export object, prepare to upload it
		File lExportZipFile = null;
		try
		{
			LOG.info("Attempting to create zip file for project {}", pGarlevelProject.getProjectId());
			lExportZipFile = mGarlevelManager.getExporter().exportZip(tExport);
		}
		catch(Exception lException)
		{
			LOG.error("Caught an exception attempting to upload project source file", lException);

			jumpToRetry("There was an exception while creating export zip file: " + lException.getMessage(),
				pWorkflowContext, lException);


			if (lExportZipFile != null)
			{
				// delete now and remember the path so later calls retry the delete
				lExportZipFile.delete();
				addTempFile(lExportZipFile.getAbsolutePath());
				deleteTempFiles();
			}

			return;
		}

		LOG.debug("Got Zip File: '{}'", lExportZipFile);

		//And upload the file
		try
		{
			LOG.debug("Attempting to upload zip file for project {}", pGarlevelProject.getProjectId());

			// Upload failures other than ServiceException are not caught here and leave the
			// method, though the finally block still runs.
			mGarlevelManager.getGarlevelService().uploadProjectSource(pGarlevelProject.getProjectId(),
				lExportZipFile);

			LOG.debug("Upload completed successfully for project {}", pGarlevelProject.getProjectId());
		}
		catch(GarlevelService.ServiceException lServiceException)
		{
			LOG.error("Caught an exception attempting to upload project source file",
				lServiceException);

			jumpToRetry("There was an exception while uploading project zip file: " +
				lServiceException.getMessage(), pWorkflowContext, lServiceException);
			return;
		}
		finally
		{
			// Runs after a successful upload and after the failure branch's return, so deletion is
			// attempted on both outcomes; if the delete fails the path stays listed for a later
			// attempt.
			if (lExportZipFile != null)
			{
				// delete now and remember the path so later calls retry the delete
				lExportZipFile.delete();
				addTempFile(lExportZipFile.getAbsolutePath());
				deleteTempFiles();
			}
		}
	}

	//No project data is needed for this step, so no object is returned
	@Override
	protected GarlevelProject handleNoGarlevelProject(Resource pPayload,
		GraniteWorkflowContext pWorkflowContext, String pPropertyPrefix)
		throws RepositoryException
	{
		return null;
	}

	/**
	 * Formats a list as [a,b,c] with no spaces, or the text null for a null list.
	 */
	private String safeListOutput(List<String> list)
	{
		if (list == null)
		{
			return "null";
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			boolean first = true;
			for(String s : list)
			{
				if (first)
				{
					first = false;
				}
				else
				{
					sb.append(",");
				}
				sb.append(s);
			}
			sb.append("]");

			return sb.toString();
		}
	}

	private static synchronized void addTempFile(final String filename)
	{
		tempFileList.add(filename);
	}

	/**
	 * A path is dropped from the list only once its file no longer exists; a file that still
	 * exists gets another delete attempt and stays listed until a later call finds it gone.
	 */
	private static synchronized void deleteTempFiles()
	{
		Iterator<String> fileIterator = tempFileList.iterator();
		while(fileIterator.hasNext())
		{
			String filename = fileIterator.next();
			try
			{
				File f = new File(filename);
				if (f.exists())
				{
					f.delete();
				}
				else
				{
					// trim list
					fileIterator.remove();
				}
			}
			catch(Exception e)
			{
				// do nothing, will be retried in next call to deleteTempFiles()
			}
		}
	}
}
