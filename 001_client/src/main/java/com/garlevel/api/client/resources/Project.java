package com.garlevel.api.client.resources;

import com.garlevel.api.client.serializers.CodeAndDisplaySerializer;
import com.garlevel.api.client.serializers.IntendedUseSerializer;
import com.garlevel.api.client.serializers.LanguageSerializer;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * This class represents a Garlevel project. Languages, the intended use and the status are sent
 * to Garlevel by their codes; Garlevel returns them whole.
 */
public class Project {
	private Integer id;
	private String name;
	private String description;
	private Language sourceLanguage;
	private List<Language> targetLanguages;
	private IntendedUse intendedUse;
	private Date bidDueDate;
	private Date deliveryDueDate;
	private CodeAndDisplay status;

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
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the sourceLanguage
	 */
	@JsonSerialize(using = LanguageSerializer.class)
	public Language getSourceLanguage() {
		return sourceLanguage;
	}

	/**
	 * @param sourceLanguage the sourceLanguage to set
	 */
	public void setSourceLanguage(Language sourceLanguage) {
		this.sourceLanguage = sourceLanguage;
	}

	/**
	 * @return the targetLanguages
	 */
	@JsonSerialize(contentUsing = LanguageSerializer.class)
	public List<Language> getTargetLanguages() {
		return targetLanguages;
	}

	/**
	 * @param targetLanguages the targetLanguages to set
	 */
	public void setTargetLanguages(List<Language> targetLanguages) {
		this.targetLanguages = targetLanguages;
	}

	/**
	 * @return the intendedUse
	 */
	@JsonSerialize(using = IntendedUseSerializer.class)
	public IntendedUse getIntendedUse() {
		return intendedUse;
	}

	/**
	 * @param intendedUse the intendedUse to set
	 */
	public void setIntendedUse(IntendedUse intendedUse) {
		this.intendedUse = intendedUse;
	}

	/**
	 * @return the bidDueDate
	 */
	public Date getBidDueDate() {
		return bidDueDate;
	}

	/**
	 * @param bidDueDate the bidDueDate to set
	 */
	public void setBidDueDate(Date bidDueDate) {
		this.bidDueDate = bidDueDate;
	}

	/**
	 * @return the deliveryDueDate
	 */
	public Date getDeliveryDueDate() {
		return deliveryDueDate;
	}

	/**
	 * @param deliveryDueDate the deliveryDueDate to set
	 */
	public void setDeliveryDueDate(Date deliveryDueDate) {
		this.deliveryDueDate = deliveryDueDate;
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
}
