package solvitix.util;

import java.util.Collection;

/**
 * Which items are modified but not saved, and their current (unsaved) content.
 */
public interface ModificationInfo {

    Collection getModifiedItems();

    /**
     * Meant for items returned by getModifiedItems.
     */
    Object getItemContent(Object item);
}
