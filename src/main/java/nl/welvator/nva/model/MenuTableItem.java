package nl.welvator.nva.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import nl.welvator.nva.utilities.Constants;

/**
 * MenuTableItem.java
 * <br><br>
 * This class represents a Menu Item for serialisation in the local storage
 *
 */
@DatabaseTable(tableName = "MenuItem")
public class MenuTableItem implements Serializable
{
    // Declared in name order, the order in which Android's runtime lists them: ORMLite creates the
    // columns in that order, and DatabaseHelper.populateMenuItemTable inserts by position.
    @DatabaseField(columnName = "icon")
    private String icon;
    /**
     * order is an SQL reserved word, so any hand-written SQL touching this column must quote it.
     */
    @DatabaseField(columnName = "order")
    private Integer order;
    @DatabaseField(columnName = "title")
    private String title;
    /**
     * type is the only field in the unique combination, so the table holds at most one row per
     * menu item type. A second insert of the same type fails.
     */
    @DatabaseField(columnName = "type", uniqueCombo = true)
    private Constants.MenuItem type;
    @DatabaseField(columnName = "url")
    private String url;

    /**
     * These repeat the columnName literals above and must be changed together with them.
     */
    public static final String TYPE_FIELD_NAME = "type";
    public static final String TITLE_FIELD_NAME = "title";
    public static final String ICON_FIELD_NAME = "icon";
    public static final String URL_FIELD_NAME = "url";
    public static final String ORDER_FIELD_NAME = "order";



    public MenuTableItem() {
        // for ormlite
    }

    /**
     * Create MenuTableItem object
     * @param type Type of the item
     * @param title Title (if any)
     * @param icon Icon of the item
     * @param url URL to redirect to
     * @param order Ordering if applicable
     */
    public MenuTableItem(Constants.MenuItem type, String title, String icon, String url, Integer order) {
        this.type = type;
        this.title = title;
        this.icon = icon;
        this.url = url;
        // order may be null for items where ordering does not apply.
        this.order = order;
    }


    /**
     * Get Type of Menu item
     *
     * @return type of item
     */
    public Constants.MenuItem getType() {
        return type;
    }

    /**
     * Set Type of Menu Item
     *
     * @param type Type
     */
    public void setType(Constants.MenuItem type) {
        this.type = type;
    }

    /**
     * Get title of item (if any)
     *
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set title of item
     *
     * @param title title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Get icon
     *
     * @return icon of the item
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Set icon for menu item
     *
     * @param icon icon
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Get URL of item
     *
     * @return url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set URL of Menu item
     *
     * @param url URL to redirect to
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * get order of item
     *
     * @return order no of item
     */
    public Integer getOrder() {
        return order;
    }

    /**
     * Set order of item
     *
     * @param order order nmr
     */
    public void setOrder(Integer order) {
        this.order = order;
    }
}
