package com.garlevel.api.client.resources;

/**
 * The metadata of the translated file of one target language.
 */
public class GarlevelLanguageFile extends GarlevelFile {
	private Language language;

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
}
