package nl.welvator.nva.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import nl.welvator.nva.utilities.Constants;

/**
 * FeedStorage.java
 * <br><br>
 * This class represents a stored feed
 *
 */
@DatabaseTable(tableName = "Feed")
public class FeedStorage implements Serializable {

    /**
     * The column is spelled welvaTorId while the field is welvatorId, so queries must use this
     * constant rather than the field name.
     */
    public static final String ID_FIELD_NAME = "welvaTorId";

    /**
     * feedType, welvatorId and congressId together form one unique combination. Several rows may
     * share a feed type, but inserting a second row with all three equal fails on the constraint.
     */
    @DatabaseField(columnName = "feedType", uniqueCombo = true)
    private Constants.JsonFeed feedType;

    @DatabaseField(columnName = "feedData")
    private String feedData;

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = ID_FIELD_NAME, uniqueCombo = true)
    private Integer welvatorId;

    @DatabaseField(columnName = "congressId", uniqueCombo = true)
    private Integer congressId;

    @DatabaseField(columnName = "lastModified")
    private Date lastModified;

    @DatabaseField(columnName = "sortDate")
    private Date sortDate;

    /**
     * These constants repeat the columnName literals above. Renaming a column means changing both,
     * or queries built from the constants no longer match.
     */
    public static final String TITLE_FIELD_NAME = "title";
    public static final String CONGRESS_ID_FIELD_NAME = "congressId";
    public static final String MOD_DATE_FIELD_NAME = "lastModified";
    public static final String SORT_DATE_FIELD_NAME = "sortDate";
    public static final String DATA_FIELD_NAME = "feedData";
    public static final String TYPE_FIELD_NAME = "feedType";

    /**
     * ORMLite needs this no-argument constructor to build objects from rows read out of the table.
     */
    public FeedStorage() {
    }

    /**
     * Create a feed
     *
     * @param feedType   type of the feed
     * @param feedData   the feed data
     * @param title      title of the feed
     * @param welvatorId id of the feed
     * @param congressId ID of the congress in which the feed is published
     * @param modDate    the date on which the feed was modified
     * @param sortDate    the date used for sorting the feed
     */
    public FeedStorage(Constants.JsonFeed feedType, String feedData, String title, Integer welvatorId, Integer congressId, Date modDate, Date sortDate) {
        // Values are stored as given, without checks, so null ids or dates stay null.
        this.feedType = feedType;
        this.feedData = feedData;
        this.title = title;
        this.welvatorId = welvatorId;
        this.congressId = congressId;
        // modDate is stored in the lastModified column.
        this.lastModified = modDate;
        this.sortDate = sortDate;
    }

    /**
     * Get the feed data
     *
     * @return the feed data
     */
    public String getFeedData() {
        return feedData;
    }

    /**
     * Set feed data
     *
     * @param feedData the feeddata
     */
    public void setFeedData(String feedData) {
        this.feedData = feedData;
    }

    /**
     * Get type of feed
     *
     * @return type of feed
     */
    public Constants.JsonFeed getFeedType() {
        return feedType;
    }

    /**
     * Set type of feed
     *
     * @param feedType type of feed
     */
    public void setFeedType(Constants.JsonFeed feedType) {
        this.feedType = feedType;
    }

    /**
     * Get last modified date
     *
     * @return last modified data
     */
    public Date getLastModified() {
        return lastModified;
    }

    /**
     * Set last Modified date
     *
     * @param lastModified last modified date
     */
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Get id for feed
     *
     * @return feed ID
     */
    public Integer getWelvatorId() {
        return welvatorId;
    }

    /**
     * Set id of the feed
     *
     * @param welvatorId ID of the feed item
     */
    public void setWelvatorId(Integer welvatorId) {
        this.welvatorId = welvatorId;
    }

    /**
     * Get ID of the congres (if any)
     *
     * @return ID of the congres
     */
    public Integer getCongressId() {
        return congressId;
    }

    /**
     * Set ID of the congres
     *
     * @param congressId ID of the congres
     */
    public void setCongressId(Integer congressId) {
        this.congressId = congressId;
    }

    /**
     * Get title of the feed data
     *
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set title of the feed data
     *
     * @param title title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Get sort date
     *
     * @return sortdate
     */
    public Date getSortDate() {
        return sortDate;
    }

    /**
     * Set sort date
     *
     * @param sortDate sort date
     */
    public void setSortDate(Date sortDate) {
        this.sortDate = sortDate;
    }


}
