package com.garlevel.api.client.resources;

import java.util.List;

/**
 * The part of a bid for one target language.
 */
public class BidItem extends BaseResource {
	private Integer id;
	private Language language;
	private List<BidItemTask> bidItemTasks;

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
	 * @return the language
	 */
	public Language getLanguage() {
		return language;
	}

	/**
	 * @param language the language to set
	 */
	public void setLanguage(Language language) {
		this.language = language;
	}

	/**
	 * @return the bidItemTasks
	 */
	public List<BidItemTask> getBidItemTasks() {
		return bidItemTasks;
	}

	/**
	 * @param bidItemTasks the bidItemTasks to set
	 */
	public void setBidItemTasks(List<BidItemTask> bidItemTasks) {
		this.bidItemTasks = bidItemTasks;
	}
}
