package com.garlevel.api.client.resources;

/**
 * This class represents the JSON object as returned by Garlevel.
 */
public class Follower extends BaseResource {
	private User customerUser;
	private Vendor vendor;
	private Customer customer;

	/**
	 * @return the customerUser
	 */
	public User getCustomerUser() {
		return customerUser;
	}

	/**
	 * @param customerUser the customerUser to set
	 */
	public void setCustomerUser(User customerUser) {
		// A user without an id is ignored and the current user is kept, so null never clears this
		// field.
		if (customerUser != null && customerUser.getId() != null)
			this.customerUser = customerUser;
	}

	/**
	 * @return the vendor
	 */
	public Vendor getVendor() {
		return vendor;
	}

	/**
	 * @param vendor
	 *            the vendor to set
	 */
	public void setVendor(Vendor vendor) {
		// A vendor whose id is zero or negative is ignored, keeping the current vendor; only
		// positive ids are stored.
		if (vendor != null && vendor.getId() > 0)
			this.vendor = vendor;
	}

	/**
	 * @return the customer
	 */
	public Customer getCustomer() {
		return customer;
	}

	/**
	 * @param customer
	 *            the customer to set
	 */
	public void setCustomer(Customer customer) {
		// A customer without an id is ignored and the current customer is kept.
		if (customer != null && customer.getId() != null)
			this.customer = customer;
	}
}
