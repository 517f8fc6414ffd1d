/*
 * Walks the element tree stored with tree indexes and last descendant indexes to choose which
 * element the localization list should show next. Going up, parents that contain nothing but the
 * current element are passed over. Going down, an element's only child is passed over to reach its
 * own children. Each method recurses until an element worth listing is found.
 */
package de.lanvevik.wbpro.ui.localization;

import de.lanvevik.wbpro.model.element.ElementProperties;
import de.lanvevik.wbpro.model.element.ElementStorage;
import de.lanvevik.wbpro.model.element.Level;

class ElementsTraverser {

    /**
     * A parent is skipped when it starts one index before the current element and ends at the same
     * last descendant, so it holds only the current element. Example: current 5..9, floor parent
     * 4..9 is skipped and the search goes on from 4. Area and project parents are always shown.
     * Returns null once there is no parent.
     */
    public ElementProperties findParentToShow(ElementStorage elementStorage, int currentTreeIndex, int currentDepth, int currentLastDescendantTreeIndex) {
        ElementProperties parent = elementStorage.getParentElementProperties(currentTreeIndex, currentDepth);

        if (parent == null) {
            return null;
        }

        // Skip parents that only wrap the current element, except area and project levels.
        boolean shouldSkip = parent.getTreeIndex() == currentTreeIndex - 1 && parent.getLastDescendantTreeIndex() == currentLastDescendantTreeIndex;
        Level parentLevel = Level.fromDepth(parent.getDepth());
        shouldSkip &= !(parentLevel == Level.AREA || parentLevel == Level.PROJECT);

        if (!shouldSkip) {
            return parent;
        }

        return findParentToShow(elementStorage,
                parent.getTreeIndex(),
                parent.getDepth(),
                parent.getLastDescendantTreeIndex());
    }

    /**
     * Returns null for elements at room depth or deeper, which the caller then localizes directly.
     * A sub element that begins right after the current one and shares its last descendant is the
     * only child. Unless it is a project, section or area, the search moves one level down.
     * Example: current 10..20 with floor 11..20 recurses with current 11 and sub index 12.
     */
    public ElementProperties getSubElementToShow(ElementStorage elementStorage, int currentTreeIndex, int currentLastDescendantTreeIndex, int subTreeIndex) {
        ElementProperties subElementProperties = elementStorage.getElementProperties(subTreeIndex);
        int depth = subElementProperties.getDepth();

        // Element is no leaf.
        if (depth < Level.ROOM.getDepth()) {
            Level level = Level.fromDepth(depth);
            // Search for next subElement.
            boolean firstSubElement = subElementProperties.getTreeIndex() == currentTreeIndex + 1 && currentLastDescendantTreeIndex == subElementProperties.getLastDescendantTreeIndex();
            boolean skipLevels = level != Level.PROJECT && level != Level.SECTION && level != Level.AREA;
            if (firstSubElement && skipLevels) {
                return getSubElementToShow(elementStorage, currentTreeIndex + 1, currentLastDescendantTreeIndex, currentTreeIndex + 2);
            } else {
                return subElementProperties;
            }
        }
        return null;
    }
}
