/*
 * Data holder for one record of a task, filled by Gson from JSON and by DataRecordStorage from its
 * table. Each setter returns this, so calls can be chained while a record is built from a cursor.
 */
package de.lanvevik.wbpro.model.datarecord;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.lanvevik.wbpro.model.task.Status;

import java.util.Date;

public class DataRecord {

	private String id;
	private String projectId;
	private String taskId;
	/**
	 * Null marks an open record. DataRecordStorage stores this as a NULL column and finds open
	 * records by it.
	 */
	private Status status;
	private String description;
	/**
	 * Saved as epoch milliseconds, with 0 for null. A stored 0 reads back as null.
	 */
	private Date createdAt;
	private String createdBy;
	private String userName;
	/**
	 * Never null when read from storage, because an empty column becomes an empty array.
	 */
	private JsonArray images;
	/**
	 * Never null when read from storage, because an empty column becomes an empty object.
	 */
	private JsonObject properties;

	public String getId() {
		return id;
	}

	public DataRecord setId(String id) {
		this.id = id;
		return this;
	}

	public String getProjectId() {
		return projectId;
	}

	public DataRecord setProjectId(String projectId) {
		this.projectId = projectId;
		return this;
	}

	public String getTaskId() {
		return taskId;
	}

	public DataRecord setTaskId(String taskId) {
		this.taskId = taskId;
		return this;
	}

	public Status getStatus() {
		return status;
	}

	public DataRecord setStatus(Status status) {
		this.status = status;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public DataRecord setDescription(String description) {
		this.description = description;
		return this;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public DataRecord setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
		return this;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public DataRecord setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
		return this;
	}

	public String getUserName() {
		return userName;
	}

	public DataRecord setUserName(String userName) {
		this.userName = userName;
		return this;
	}

	public JsonArray getImages() {
		return images;
	}

	public DataRecord setImages(JsonArray images) {
		this.images = images;
		return this;
	}

	public JsonObject getProperties() {
		return properties;
	}

	public DataRecord setProperties(JsonObject properties) {
		this.properties = properties;
		return this;
	}

}
