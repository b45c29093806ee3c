package com.garlevel.api.client.resources;

/**
 * A task of a project as the customer sees it, with its assignee.
 */
public class CustomerTask extends Task {
	private Assignee assignee;

	/**
	 * @return the assignee
	 */
	public Assignee getAssignee() {
		return assignee;
	}

	/**
	 * @param assignee the assignee to set
	 */
	public void setAssignee(Assignee assignee) {
		this.assignee = assignee;
	}
}
