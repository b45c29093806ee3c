package com.garlevel.api.client.resources;

import com.garlevel.api.client.serializers.CodeAndDisplaySerializer;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A task of a project as the vendor sees it; the type and status are sent by their codes.
 */
public class Task {
	private Integer id;
	private String name;
	private CodeAndDisplay type;
	private CodeAndDisplay status;
	private Project project;

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the type
	 */
	@JsonSerialize(using = CodeAndDisplaySerializer.class)
	public CodeAndDisplay getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(CodeAndDisplay type) {
		this.type = type;
	}

	/**
	 * @return the status
	 */
	@JsonSerialize(using = CodeAndDisplaySerializer.class)
	public CodeAndDisplay getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(CodeAndDisplay status) {
		this.status = status;
	}

	/**
	 * @return the project
	 */
	public Project getProject() {
		return project;
	}

	/**
	 * @param project the project to set
	 */
	public void setProject(Project project) {
		this.project = project;
	}
}
