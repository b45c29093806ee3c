package com.garlevel.api.client.resources;

/**
 * A language as Garlevel knows it; sent to Garlevel by its language code alone.
 */
public class Language {
	private String languageCode;
	private String display;

	public Language() {
	}

	public Language(String languageCode) {
		this.languageCode = languageCode;
	}

	/**
	 * @return the languageCode
	 */
	public String getLanguageCode() {
		return languageCode;
	}

	/**
	 * @param languageCode the languageCode to set
	 */
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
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
