package com.garlevel.api.client.resources;

/**
 * Base of the JSON objects that Garlevel addresses by a resource path.
 */
public class BaseResource {
	private String path;

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}
}
