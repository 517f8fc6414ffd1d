/*
 * Builds a LocalizationFragment for the application's current localized element, or for its parent
 * when that element cannot list children. The element's tree index, depth, last descendant index
 * and name go into the fragment's argument Bundle, which the fragment reads back when its activity
 * is created.
 */
package de.lanvevik.wbpro.ui.localization;

import android.os.Bundle;

import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.localization.LocalizedElement;
import de.lanvevik.wbpro.model.element.Level;

public class ElementNavigation {
    public LocalizationFragment createLocalizationFragment(WBProApplication appInstance) {
        LocalizedElement currentLocalized = getLocalizedElement(appInstance);
        return createLocalizationFragment(
                currentLocalized.getTreeIndex(),
                currentLocalized.getDepth(),
                currentLocalized.getLastDescendantTreeIndex(),
                currentLocalized.getName());
    }

    /**
     * An element counts as a leaf when it is at room depth or deeper, or when its tree index
     * equals its last descendant index (it has no descendants). A leaf's own list would be empty,
     * so its parent is listed instead: for an element 7..7 the parent's children, including 7, are
     * shown.
     */
    private LocalizedElement getLocalizedElement(WBProApplication appInstance) {
        LocalizedElement currentLocalized = appInstance.getCurrentLocalizationElement();
        return (currentLocalized.getDepth() >= Level.ROOM.getDepth() ||
                currentLocalized.getTreeIndex() == currentLocalized.getLastDescendantTreeIndex()) ?
                currentLocalized.getParent() : currentLocalized;
    }

    /**
     * The four values are stored under the fragment's public key constants and passed with
     * setArguments, so the system can rebuild the fragment from them after recreation.
     */
    public LocalizationFragment createLocalizationFragment(int treeIndex, int depth, int lastDescendantTreeIndex, String name) {
        Bundle args = new Bundle();
        args.putInt(LocalizationFragment.TREE_INDEX, treeIndex);
        args.putInt(LocalizationFragment.DEPTH, depth);
        args.putInt(LocalizationFragment.LAST_DESCENDANT_TREE_INDEX, lastDescendantTreeIndex);
        args.putString(LocalizationFragment.NAME, name);

        LocalizationFragment locFrag = new LocalizationFragment();
        locFrag.setArguments(args);

        return locFrag;
    }
}
