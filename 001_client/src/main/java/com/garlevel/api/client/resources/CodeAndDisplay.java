package com.garlevel.api.client.resources;

/**
 * A code as sent to Garlevel, with its display text as Garlevel returns it.
 */
public class CodeAndDisplay {
	private String code;
	private String display;

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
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
