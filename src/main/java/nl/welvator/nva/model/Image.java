/*
 * Maps one stored image row for ORMLite: a feed type, a numeric id and an image path, which
 * together must be unique. It also offers a helper that Base64-encodes a byte array it is given.
 */
package nl.welvator.nva.model;

import android.util.Base64;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import nl.welvator.nva.utilities.Constants;

/**
 * Image.java
 * <br><br>
 * This class represents a stored image
 *
 */
@DatabaseTable(tableName = "Image")
public class Image implements Serializable {
    public static final String PATH_FIELD_NAME = "imagePath";
    /**
     * This is spelled welvatorId here, unlike the welvaTorId column of FeedStorage, so each
     * table needs its own constant.
     */
    public static final String ID_FIELD_NAME = "welvatorId";
    public static final String TYPE_FIELD_NAME = "feedType";


    /**
     * The three uniqueCombo columns form one key, so a path may repeat under another feed type or
     * id, but inserting an identical triple fails.
     */
    @DatabaseField(columnName = "feedType", uniqueCombo = true)
    private Constants.JsonFeed feedType;

    /**
     * This field is stored in the welvatorId column, so queries must use ID_FIELD_NAME, not the
     * Java field name.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, uniqueCombo = true)
    private Integer pixelfarmid;

    @DatabaseField(columnName = "imagePath", uniqueCombo = true)
    private String imagePath;

    public Image() {
        // for ormlite
    }
    public Image(Constants.JsonFeed feedType, String imagePath, Integer pixelfarmid) {
        this.feedType = feedType;
        this.imagePath = imagePath;
        this.pixelfarmid = pixelfarmid;
    }

    public Integer getPixelfarmid() {
        return pixelfarmid;
    }

    public void setPixelfarmid(Integer pixelfarmid) {
        this.pixelfarmid = pixelfarmid;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Uses only the array passed in, not this row's fields; Base64.DEFAULT inserts line breaks
     * into longer output.
     */
    public String getImageDataBase64(byte[] bArray) {
        return Base64.encodeToString(bArray, Base64.DEFAULT);
    }

    public Constants.JsonFeed getFeedType() {
        return feedType;
    }

    public void setFeedType(Constants.JsonFeed feedType) {
        this.feedType = feedType;
    }

}
