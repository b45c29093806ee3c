package com.tortato.garlevel.services;

import com.garlevel.api.client.resources.BidRequest;
import com.garlevel.api.client.resources.GarlevelFile;
import com.garlevel.api.client.resources.GarlevelLanguageFile;
import com.garlevel.api.client.resources.CustomerBid;
import com.garlevel.api.client.resources.CustomerTask;
import com.garlevel.api.client.resources.IntendedUse;
import com.garlevel.api.client.resources.Language;
import com.garlevel.api.client.resources.Project;
import com.garlevel.api.client.resources.Vendor;

import java.io.File;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * The Garlevel API Service
 */
public interface GarlevelService {

    /**
     * Gets a Property from the Garlevel Service
     *
     * @param pName Name of Property to get
     *
     * @return Value of the Property
     */
    public Object getProperty(String pName);

    /**
     * Gets a Property from the Garlevel Service with Default Value
     *
     * @param pName Name of the Property
     * @param pDefault Default Value of the Property
     *
     * @param <T> Value
     * @return The Value of the Property
     */
    public <T> T getProperty(String pName, T pDefault);

    /**
     * Gets the Workflow Property Prefix
     *
     * @return Workflow Property Prefix
     */
    public String getWorkflowPropertyPrefix();

    /**
     * Gets the open Garlevel Projects
     *
     * @return List of open Garlevel Projects
     *
     * @throws ServiceException Failed
     */
    public List<Project> getOpenProjects() throws ServiceException;

    /**
     * Get the translated Project ZIP file.
     *
     * @param pProjectId ID of the Project
     * @param pLocale Locale of the Project
     *
     * @return Stream
     * @throws ServiceException Failed
     */
    public ZipInputStream getTranslatedProject(final int pProjectId, final String pLocale) throws ServiceException;

    /**
     * Get the Translated Project File
     *
     * @param pProjectId ID of the Project
     * @param pLocale Locale of the Project
     *
     * @return the Language File
     * @throws ServiceException Failed
     */
    public GarlevelLanguageFile getProjectTranslatedFile(final int pProjectId, final String pLocale) throws ServiceException;

    /**
     * Get the source ZIP file.
     *
     * @param pProjectId ID of the Project
     *
     * @return Stream
     * @throws ServiceException Failed
     */
    public ZipInputStream getSourceFile(final int pProjectId) throws ServiceException;

    /**
     * Get Bids
     *
     * @param pProjectId ID of the Project
     *
     * @return Customer Bids for the Project
     * @throws ServiceException Service failed
     */
    public List<CustomerBid> getBids(int pProjectId) throws ServiceException;

    /**
     * Get Bid for Project
     *
     * @param pProjectId ID of the Project
     * @param pBidId
     *
     * @return Bid
     * @throws ServiceException Service failed
     */
    public CustomerBid getBid(int pProjectId, int pBidId) throws ServiceException;

    /**
     * Get non-open Garlevel Projects
     *
     * @return Closed Projects
     * @throws ServiceException Failed
     */
    public List<Project> getClosedProjects() throws ServiceException;

    /**
     * Get Tasks for Project
     *
     * @return Tasks List
     * @throws ServiceException Service failed
     */
    public List<CustomerTask> getProjectTasks(int pProjectId) throws ServiceException;

    /**
     * Update Project
     *
     * @return Updated Project
     * @throws ServiceException Update Failed
     */
    public Project updateProject(Project pProject) throws ServiceException;

    /**
     * Update Task
     *
     * @return Updated Task
     * @throws ServiceException Update Failed
     */
    public CustomerTask updateTask(CustomerTask pTask) throws ServiceException;

    /**
     * Upload Project source File
     *
     * @return Posted File
     * @throws ServiceException Upload Failed
     */
    public GarlevelFile uploadProjectSource(int pProjectId, File pFile) throws ServiceException;

    /**
     * Request Bids on the Project
     *
     * @param pProjectId ID of the Project
     *
     * @return the Bid Requests
     * @throws ServiceException Failed
     */
    public BidRequest requestBids(int pProjectId) throws ServiceException;

    /**
     * Select Winning Bid on the Project
     *
     * @return request
     * @throws ServiceException Submission of Project failed
     */
    public BidRequest selectWinningBid(int pProjectId, int pBidId) throws ServiceException;

    /**
     * Get Vendors List
     *
     * @return API Vendor List
     * @throws ServiceException Service failed
     */
    public List<Vendor> getPreferredVendors() throws ServiceException;

    /**
     * Get Vendor
     *
     * @return API Vendor
     * @throws ServiceException Vendor failed
     */
    public Vendor getVendor(int pVendId) throws ServiceException;

    /**
     * Create a Project
     *
     * @return the Project
     * @throws ServiceException Submission of Project failed
     */
    public Project createProject(Project pProject) throws ServiceException;

    /**
     * Get Source Languages
     *
     * @return Source Languages List
     * @throws ServiceException Service failed
     */
    public List<Language> getSourceLanguages() throws ServiceException;

    /**
     * Get Target Languages
     *
     * @return Target Languages List
     * @throws ServiceException Service failed
     */
    public List<Language> getTargetLanguages() throws ServiceException;

    /**
     * Get Intended Uses
     *
     * @return Intended Uses List
     * @throws ServiceException Service failed
     */
    public List<IntendedUse> getIntendedUses() throws ServiceException;

    /**
     * Get Project
     *
     * @return the Project
     * @throws ServiceException Failed
     */
    public Project getProject(int pProjectId) throws ServiceException;

    public class ServiceException extends Exception {
        public ServiceException(String pMessage) {
            super(pMessage);
        }

        public ServiceException(String pMesage, Throwable pThrowable) {
            super(pMesage, pThrowable);
        }
    }
}
