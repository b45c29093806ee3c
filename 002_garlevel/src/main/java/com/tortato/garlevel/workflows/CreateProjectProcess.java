/*
 * Creates the remote Garlevel project for an already prepared local project and stores the
 * returned id back on it. executeOnProject works out optional bid and delivery dates from the
 * manager's default day counts. It reads name, source and target languages from the local project
 * and builds the request through makeProject and makeLanguages. It then sends the request through
 * the Garlevel service and saves the new id with the project properties. A service failure does
 * not fail the step; it is sent to the retry path with the service message.
 */
package com.tortato.garlevel.workflows;

import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.WorkflowException;
import com.garlevel.api.client.resources.IntendedUse;
import com.garlevel.api.client.resources.Language;
import com.garlevel.api.client.resources.Project;
import com.tortato.garlevel.services.GarlevelProject;
import com.tortato.garlevel.services.GarlevelService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.osgi.service.component.annotations.Component;

@Component(service = WorkflowProcess.class, property = "process.label=Garlevel: Create Project")
public class CreateProjectProcess extends AbstractGarlevelProcess {


    public static final String AUTO_GENERATED_GARLEVEL_PROJECT_FROM_WORKFLOW = "Auto generated Garlevel Project from workflow";

    public static final String CQ_PAGE = "cq:Page";
    public static final String DAM_ASSET = "dam:Asset";


    @Override
    protected void executeOnProject(GarlevelProject pGarlevelProject, Resource pResource, GraniteWorkflowContext pWorkflowContext, String pPropertyPrefix) throws RepositoryException, WorkflowException {

        pWorkflowContext.getWorkflowDataMap();

        try {
            // A count of zero or less leaves the matching date null, so that due date is never
            // set.
            int lBidDays = mGarlevelManager.getDefaultBidDays();
            int lDeliveryDays = mGarlevelManager.getDefaultDeliveryDays();

            Date lBidDate = null;
            Date lDeliveryDate = null;
            Calendar lCalendar = Calendar.getInstance();
            if (lBidDays > 0) {
                lCalendar.setTime(new Date());
                lCalendar.add(Calendar.DAY_OF_YEAR, lBidDays);
                lBidDate = lCalendar.getTime();
            }
            // Delivery is counted after the bid period. With 3 bid days and 5 delivery days, the
            // bid date is now plus 3 days and the delivery date now plus 8. With no bid days, the
            // delivery date is now plus 5.
            if (lDeliveryDays > 0) {
                // The calendar is reset to now because it may still hold the bid date.
                lCalendar.setTime(new Date());
                if (lBidDays > 0) {
                    lCalendar.add(Calendar.DAY_OF_YEAR, lBidDays);
                }
                lCalendar.add(Calendar.DAY_OF_YEAR, lDeliveryDays);
                lDeliveryDate = lCalendar.getTime();
            }

            String lProjectName = pGarlevelProject.getGarlevelName();
            String lProjectDescription = AUTO_GENERATED_GARLEVEL_PROJECT_FROM_WORKFLOW;
            String lSourceLanguage = pGarlevelProject.getSourceLanguage();
            // Target languages keep the local project's list order. An empty list yields a request
            // with no target languages.
            String[] lTargetLanguages = pGarlevelProject.getTargetLanguageList().toArray(new String[0]);

            LOG.debug("Create CW Project, name: '{}', description: '{}', source language: '{}', target language: '{}'",
                    lProjectName,
                    lProjectDescription,
                    lSourceLanguage,
                    Arrays.asList(lTargetLanguages)
            );

            Project lProject = makeProject(
                    lProjectName,
                    lProjectDescription,
                    lSourceLanguage,
                    lTargetLanguages,
                    lBidDate,
                    lDeliveryDate,
                    mGarlevelManager.getCQAsIntendedUse());

            Project lCreatedProject = mGarlevelManager.getGarlevelService().createProject(lProject);

            int lNewProjectId = lCreatedProject.getId();
            LOG.debug("Project created, got project id: '{}'", lNewProjectId);
            // Set before saveProperties so that the stored local project carries the remote
            // project's id.
            pGarlevelProject.setProjectId(lNewProjectId);

            pGarlevelProject.saveProperties(pWorkflowContext.getResourceResolver());
            LOG.debug("Project saved: '{}'", pGarlevelProject);

        } catch (GarlevelService.ServiceException e) {
            LOG.debug("Project Failed due to a Service Exception", e);
            jumpToRetry("Project Failed due to a Service Problem: " + e.getMessage(), pWorkflowContext, e);
        }
    }


    private Project makeProject(String pProjectName,
                                String pProjectDescription,
                                String pSourceLanguage,
                                String[] pTargetLanguages,
                                Date pBidDate,
                                Date pDeliveryDate,
                                IntendedUse pIntendedUse) throws GarlevelService.ServiceException {
        Project lReturn = new Project();
        lReturn.setName(pProjectName);
        lReturn.setDescription(pProjectDescription);
        lReturn.setSourceLanguage(new Language(pSourceLanguage));
        lReturn.setTargetLanguages(makeLanguages(pTargetLanguages));
        lReturn.setIntendedUse(mGarlevelManager.getDefaultIntendedUse());
        lReturn.setIntendedUse(pIntendedUse);
        // Null dates skip their setters, leaving those due dates unset on the request.
        if (pBidDate != null) {
            lReturn.setBidDueDate(pBidDate);
        }
        if (pDeliveryDate != null) {
            lReturn.setDeliveryDueDate(pDeliveryDate);
        }
        return lReturn;
    }

    /**
     * Wraps each code in a Language in the same order, passing the codes through as given.
     */
    private List<Language> makeLanguages(String[] pLanguageCodes) {
        List<Language> lReturn = new ArrayList<Language>();
        for (String pLanguageCode : pLanguageCodes) {
            lReturn.add(new Language(pLanguageCode));
        }
        return lReturn;
    }


}
