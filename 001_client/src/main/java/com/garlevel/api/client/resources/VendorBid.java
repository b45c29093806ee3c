package com.garlevel.api.client.resources;

import com.garlevel.api.client.serializers.CodeAndDisplaySerializer;

import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The vendor's bid on a project: its status and one bid item per target language.
 */
public class VendorBid {
	private Integer id;
	private CodeAndDisplay status;
	private List<BidItem> bidItems;

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return the status
	 */
	@JsonSerialize(using = CodeAndDisplaySerializer.class)
	public CodeAndDisplay getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(CodeAndDisplay status) {
		this.status = status;
	}

	/**
	 * @return the bidItems
	 */
	public List<BidItem> getBidItems() {
		return bidItems;
	}

	/**
	 * @param bidItems the bidItems to set
	 */
	public void setBidItems(List<BidItem> bidItems) {
		this.bidItems = bidItems;
	}
}
