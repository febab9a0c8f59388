package nl.welvator.nva.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * MenuTableItemList.java
 * <br><br>
 * A list of menu table items
 *
 */


public class MenuTableItemList extends ArrayList<MenuTableItem> {
    public MenuTableItemList() {
    }

    /**
     * Copies the references from coll, so the MenuTableItem objects themselves are shared, not
     * cloned.
     */
    public MenuTableItemList(Collection<? extends MenuTableItem> coll) {
        super(coll);

    }
}
