/*
 * Key names for project and workflow metadata. TreeNodeUtil reads SOURCE_PATHS after prefixing it
 * with GarlevelUtil.getWorkflowPropertyPrefix().
 */
package com.tortato.garlevel.util;

public class Constants {

	public static final String SOURCE_PATHS = "sourcePaths";
	public static final String PROJECT_NAME = "projectName";
	public static final String GARLEVEL_NAME = "garlevelName";
	public static final String SOURCE_LANGUAGE = "sourceLanguage";
	public static final String TARGET_LANGUAGES = "targetLanguages";
	public static final String PROJECT_PATH = "projectPath";

	public static final String BASE_PATH = "basePath";
	public static final String TARGET_PATHS = "targetPaths_";
	public static final String GARLEVEL_ID = "garlevelId";
}
