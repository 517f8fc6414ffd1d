/*
 * Builds LocalizedElements with their full ancestor chain from ElementStorage.
 * create(ElementProperties) looks up each parent by tree index and depth and recurses until it
 * reaches tree index 0, the root, which gets a null parent.
 */
package de.lanvevik.wbpro.localization;

import de.lanvevik.wbpro.model.element.ElementProperties;
import de.lanvevik.wbpro.model.element.ElementStorage;

public class LocalizedElementFactory {

	private ElementStorage elementStorage;

	public LocalizedElementFactory(ElementStorage elementStorage) {
		this.elementStorage = elementStorage;
	}

	public LocalizedElement create(ElementProperties elementProperties) {
		int treeIndex = elementProperties.getTreeIndex();
		int depth = elementProperties.getDepth();

		// The root element does not need to be resolved.
		if (treeIndex == 0) {
			return new LocalizedElement(elementProperties, null);
		}

		ElementProperties parentElementProperties = elementStorage.getParentElementProperties(treeIndex, depth);
		// Recursion goes one level per ancestor, and each call builds new parent objects, so
		// elements created separately never share ancestors.
		return new LocalizedElement(elementProperties, create(parentElementProperties));
	}

	public LocalizedElement create(String uniBIN) {
		ElementProperties elementProperties = elementStorage.findElementProperties(uniBIN);
		if (elementProperties != null) {
			return create(elementProperties);
		}

		// Returns null when storage has no element with this uniBIN.
		return null;
	}

}
