package nl.welvator.nva.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * FeedStorageList.java
 * <br><br>
 * A list of stored feeds
 *
 */
public class FeedStorageList extends ArrayList<FeedStorage> {

    public FeedStorageList() {
    }

    /**
     * Copies the references from coll, so the FeedStorage objects themselves are shared, not
     * cloned.
     */
    public FeedStorageList(Collection<? extends FeedStorage> coll) {
        super(coll);
    }
}
