package com.garlevel.api.client.resources;

import com.garlevel.api.client.serializers.VendorSerializer;

import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A request for bids on a project, and the bid selected on it.
 */
public class BidRequest {
	private Integer projectId;
	private List<Vendor> preferredVendors;
	private boolean letGarlevelChoose;
	private boolean autoSelectBid;
	private Integer winningBidId;

	/**
	 * @return the projectId
	 */
	public Integer getProjectId() {
		return projectId;
	}

	/**
	 * @param projectId the projectId to set
	 */
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	/**
	 * @return the preferredVendors
	 */
	@JsonSerialize(contentUsing = VendorSerializer.class)
	public List<Vendor> getPreferredVendors() {
		return preferredVendors;
	}

	/**
	 * @param preferredVendors the preferredVendors to set
	 */
	public void setPreferredVendors(List<Vendor> preferredVendors) {
		this.preferredVendors = preferredVendors;
	}

	/**
	 * @return the letGarlevelChoose
	 */
	public boolean getLetGarlevelChoose() {
		return letGarlevelChoose;
	}

	/**
	 * @param letGarlevelChoose the letGarlevelChoose to set
	 */
	public void setLetGarlevelChoose(boolean letGarlevelChoose) {
		this.letGarlevelChoose = letGarlevelChoose;
	}

	/**
	 * @return the autoSelectBid
	 */
	public boolean getAutoSelectBid() {
		return autoSelectBid;
	}

	/**
	 * @param autoSelectBid the autoSelectBid to set
	 */
	public void setAutoSelectBid(boolean autoSelectBid) {
		this.autoSelectBid = autoSelectBid;
	}

	/**
	 * @return the winningBidId
	 */
	public Integer getWinningBidId() {
		return winningBidId;
	}

	/**
	 * @param winningBidId the winningBidId to set
	 */
	public void setWinningBidId(Integer winningBidId) {
		this.winningBidId = winningBidId;
	}
}
