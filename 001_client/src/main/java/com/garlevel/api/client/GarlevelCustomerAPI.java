/*
 * Declares customer operations on projects and bids. GarlevelCustomerClient implements it and also
 * offers further calls, such as project creation and file transfers, that are reachable only
 * through the class type.
 */
package com.garlevel.api.client;

import com.garlevel.api.client.exception.GarlevelClientException;
import com.garlevel.api.client.resources.BidRequest;
import com.garlevel.api.client.resources.CustomerBid;
import com.garlevel.api.client.resources.IntendedUse;
import com.garlevel.api.client.resources.Project;
import com.garlevel.api.client.resources.Vendor;

import java.util.List;

/**
 * The customer side of the Garlevel API, as far as a caller holds the client by this type.
 */
public interface GarlevelCustomerAPI {

	Project getProject(int projectId) throws GarlevelClientException;

	Project updateProject(Project project) throws GarlevelClientException;

	List<IntendedUse> getIntendedUses() throws GarlevelClientException;

	List<Vendor> getPreferredVendors() throws GarlevelClientException;

	/**
	 * In GarlevelCustomerClient a null vendor list is left out of the request body.
	 */
	BidRequest requestBidsForProject(int projectId, List<Vendor> preferredVendors,
			boolean letGarlevelChoose, boolean autoSelectBid) throws GarlevelClientException;

	List<CustomerBid> getBids(int projectId) throws GarlevelClientException;

	/**
	 * GarlevelCustomerClient sends this as a PUT to the same bid request path that requesting bids
	 * posts to.
	 */
	BidRequest selectWinningBid(int projectId, int bidId) throws GarlevelClientException;
}
