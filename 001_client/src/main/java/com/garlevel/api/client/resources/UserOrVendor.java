package com.garlevel.api.client.resources;

/**
 * This class represents the JSON object holding either a customer user
 * or a vendor.
 */
public class UserOrVendor extends BaseResource {
	private User customerUser;
	private Vendor vendor;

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
		// A user without an id is ignored; the current user stays, and null never clears it.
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
		// Only a vendor with a positive id is stored; zero, negative or null input leaves the
		// current vendor.
		if (vendor != null && vendor.getId() > 0)
			this.vendor = vendor;
	}

}
