/*
 * One element of a stored tree, built from its JSON properties and linked to its parent, so the
 * chain up to the root can be walked. The constructor copies five values out of the properties
 * object. That object is kept and returned as it is by getProperties.
 */
package de.lanvevik.wbpro.localization;

import android.content.IntentFilter;

import com.google.gson.JsonObject;

import de.lanvevik.wbpro.model.element.ElementProperties;

public class LocalizedElement {

	public static final IntentFilter LOCALIZED = new IntentFilter("Localization_Localized");

	private LocalizedElement parent;
	private JsonObject properties;

	private String uniBIN;
	private String name;
	private int treeIndex;
	private int depth;
	private int lastDescendantTreeIndex;

	/**
	 * Package-private, so elements come from LocalizedElementFactory, which resolves the parent.
	 * All five keys must be present: a missing key makes get return null and the following getAs
	 * call fail.
	 */
	LocalizedElement(ElementProperties elementProperties, LocalizedElement parent) {
		this.parent = parent;
		properties = elementProperties.getProperties();

		uniBIN = properties.get("uniBIN").getAsString();
		name = properties.get("name").getAsString();
		treeIndex = properties.get("treeIndex").getAsInt();
		depth = properties.get("depth").getAsInt();
		lastDescendantTreeIndex = properties.get("lastDescendantTreeIndex").getAsInt();
	}

	public int getTreeIndex() {
		return treeIndex;
	}

	public int getDepth() {
		return depth;
	}

	public int getLastDescendantTreeIndex() {
		return lastDescendantTreeIndex;
	}

	public String getName() {
		return name;
	}

	public LocalizedElement getParent() {
		return parent;
	}

	public String getUniBIN() {
		return uniBIN;
	}

	public JsonObject getProperties() {
		return properties;
	}

}
