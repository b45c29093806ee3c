package com.garlevel.api.client.resources;

/**
 * This class represents the JSON object for an assignee, which may also
 * carry a customer and project followers.
 */
public class Assignee extends UserOrVendor {
	private Customer customer;
	private ProjectFollowers projectFollowers;
	
	/**
	 * @return the customer
	 */
	public Customer getCustomer() {
		return customer;
	}

	/**
	 * @param customer the customer to set
	 */
	public void setCustomer(Customer customer) {
		// A customer without an id is ignored and the current customer is kept, so passing null
		// never clears this field.
		if( customer != null && customer.getId() != null ) this.customer = customer;
	}

	/**
	 * @return the projectFollowers
	 */
	public ProjectFollowers getProjectFollowers() {
		return projectFollowers;
	}

	/**
	 * @param projectFollowers the projectFollowers to set
	 */
	public void setProjectFollowers(ProjectFollowers projectFollowers) {
		// Followers without a project id are ignored and the current value is kept; null cannot
		// clear it either.
		if( projectFollowers != null && projectFollowers.getProjectId() != null ) this.projectFollowers = projectFollowers;
	}	
}
