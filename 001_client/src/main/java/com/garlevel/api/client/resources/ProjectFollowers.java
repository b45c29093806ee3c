package com.garlevel.api.client.resources;

/**
 * The followers of one project.
 */
public class ProjectFollowers {
	private Integer projectId;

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
}
