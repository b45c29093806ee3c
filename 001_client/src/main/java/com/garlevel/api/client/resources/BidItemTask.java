package com.garlevel.api.client.resources;

import java.math.BigDecimal;
import java.util.Map;

/**
 * One priced task of a bid item.
 */
public class BidItemTask extends BaseResource {
	private Integer id;
	private ProjectTaskType projectTaskType;
	private Map<String, Object> attributes;
	private BigDecimal cost;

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
	 * @return the projectTaskType
	 */
	public ProjectTaskType getProjectTaskType() {
		return projectTaskType;
	}

	/**
	 * @param projectTaskType the projectTaskType to set
	 */
	public void setProjectTaskType(ProjectTaskType projectTaskType) {
		this.projectTaskType = projectTaskType;
	}

	/**
	 * @return the attributes
	 */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * @param attributes the attributes to set
	 */
	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	/**
	 * @return the cost
	 */
	public BigDecimal getCost() {
		return cost;
	}

	/**
	 * @param cost the cost to set
	 */
	public void setCost(BigDecimal cost) {
		this.cost = cost;
	}

	/**
	 * The kind of work a bid item task prices, e.g. type "translation" displayed as "Translation".
	 */
	public static class ProjectTaskType {
		private String type;
		private String display;

		/**
		 * @return the type
		 */
		public String getType() {
			return type;
		}

		/**
		 * @param type the type to set
		 */
		public void setType(String type) {
			this.type = type;
		}

		/**
		 * @return the display
		 */
		public String getDisplay() {
			return display;
		}

		/**
		 * @param display the display to set
		 */
		public void setDisplay(String display) {
			this.display = display;
		}
	}
}
