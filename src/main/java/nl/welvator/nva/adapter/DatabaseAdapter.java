package nl.welvator.nva.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import nl.welvator.nva.model.FeedStorage;
import nl.welvator.nva.model.Image;
import nl.welvator.nva.model.MenuTableItem;
import nl.welvator.nva.utilities.Constants.JsonFeed;
import nl.welvator.nva.utilities.Constants.MenuItem;

/**
 * OrmLite helper over "nva.db", a database file copied from the app assets. Feeds are stored as
 * JSON text and keyed by feed type, item id ("welvaTorId") and congress id. In the lookups, -1
 * (or any negative value) means "no id".
 */
@Deprecated
public class DatabaseAdapter extends OrmLiteSqliteOpenHelper {

    /**
     * The Constant LOG_TAG.
     */
    private static final String LOG_TAG = "DatabaseAdapter";

    /**
     * The Constant DATABASE_NAME.
     */
    private static final String DATABASE_NAME = "nva.db";

    /**
     * The Constant DATABASE_VERSION.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * The context.
     */
    private final Context context;

    /**
     * The Feed storage dao.
     */
    private Dao<FeedStorage, Integer> feedStorageDao;

    /**
     * The Menu item dao.
     */
    private Dao<MenuTableItem, Integer> menuItemDao;

    /**
     * The Image dao.
     */
    private Dao<Image, Integer> imageDao;

    /**
     * Instantiates a new database adapter.
     *
     * @param context the context
     */
    public DatabaseAdapter(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Creates the database.
     */
    public synchronized void createDatabase() {
        // The file is checked and copied only when it cannot be opened. A failed copy is only
        // logged, so callers cannot tell whether the bundled data arrived.
        final boolean dbExist = databaseExists();
        if (!dbExist) {
            // Opening the database first creates the databases directory and the file, so the
            // FileOutputStream in copyDatabase has a path to write to. The copy then overwrites
            // that file.
            getReadableDatabase();
            try {
                copyDatabase();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error copying database", e);
            }
        }
    }

    /**
     * Close database.
     */
    public synchronized void closeDatabase() {
        this.close();
    }

    /**
     * Store feed data.
     *
     * @param feedType     the feed type
     * @param title        the title
     * @param jsonData     the json data
     * @param itemId       the item id
     * @param congressId   the congress id
     * @param sortDate     the sort date
     * @param lastModified the last modified
     */
    public void storeFeedData(final JsonFeed feedType, final String title, final String jsonData, final Integer itemId, final Integer congressId, final Date sortDate, final Date lastModified) {
        try {
            final Dao<FeedStorage, Integer> feedStorageDao = getFeedStorageDao();
            final QueryBuilder<FeedStorage, Integer> queryBuilder = feedStorageDao.queryBuilder();

            // A congress id only narrows the lookup when it is non-null and not negative. An item
            // id of -1 drops the item filter, which leaves one row set per feed type.
            if (congressId != null && congressId > -1) {
                queryBuilder.where().eq("feedType", feedType)
                        .and().eq("welvaTorId", itemId)
                        .and().eq("congressId", congressId);
            } else if (itemId != -1) {
                queryBuilder.where().eq("feedType", feedType)
                        .and().eq("welvaTorId", itemId);
            } else {
                queryBuilder.where().eq("feedType", feedType);
            }
            final PreparedQuery<FeedStorage> preparedQuery = queryBuilder.prepare();
            final List<FeedStorage> feedStorages = feedStorageDao.query(preparedQuery);

            //Create the new feed storage object
            final FeedStorage feedStorage = new FeedStorage(feedType, title, jsonData, itemId,
                    congressId, sortDate, lastModified);

            // Only one row is kept per key. Any match is deleted and then replaced, so storing the
            // same key twice leaves a single row carrying the newest data.
            if (feedStorages.size() == 0) {
                feedStorageDao.create(feedStorage);
            } else {
                //Delete first old one then
                final DeleteBuilder<FeedStorage, Integer> deleteBuilder = feedStorageDao
                        .deleteBuilder();
                // The delete filter is chosen by null checks, not by the -1 rule used for the
                // lookup above. A -1 id is therefore matched literally here.
                if (feedStorage.getCongressId() != null) {
                    deleteBuilder.where()
                            .eq("feedType", feedStorage.getFeedType())
                            .and().eq("welvaTorId",
                                    feedStorage.getWelvatorId())
                            .and().eq("congressId",
                                    feedStorage.getCongressId());
                } else if (feedStorage.getWelvatorId() != null) {
                    deleteBuilder.where()
                            .eq("feedType", feedStorage.getFeedType())
                            .and().eq("welvaTorId",
                                    feedStorage.getWelvatorId());
                } else {
                    deleteBuilder.where().eq("feedType", feedStorage.getFeedType());
                }
                deleteBuilder.delete();
                feedStorageDao.create(feedStorage);
            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, "SQLException: " + e.getMessage(), e);
        }
    }

    /**
     * Store menu item.
     *
     * @param type    the type
     * @param title   the title
     * @param icon    the icon
     * @param link    the link
     * @param sortKey the sort key
     * @throws SQLException the sQL exception
     */
    public void storeMenuItem(final MenuItem type, final String title, final String icon, final String link, final Integer sortKey) throws SQLException {
        final Dao<MenuTableItem, Integer> menuTableDao = getMenuItemDao();
        final QueryBuilder<MenuTableItem, Integer> queryBuilder = menuTableDao.queryBuilder();
        // Whether an existing row of this type is updated or a new one is created depends only on
        // the row count. The ordering does not affect that choice.
        queryBuilder.where().eq("type", type);
        queryBuilder.orderBy("order", true);

        final PreparedQuery<MenuTableItem> preparedQuery = queryBuilder.prepare();
        final List<MenuTableItem> menuTableItemList = menuTableDao.query(preparedQuery);

        final MenuTableItem menuTableItem = new MenuTableItem(type, title, icon, link, sortKey);
        if (menuTableItemList.size() == 0) {
            menuTableDao.create(menuTableItem);
        } else {
            menuTableDao.update(menuTableItem);
        }
    }

    /**
     * Retrieve feed item.
     *
     * @param feedType   the feed type
     * @param welvator  the welvator
     * @param congressId the congress id
     * @return the feed storage
     * @throws SQLException the sQL exception
     */
    public FeedStorage retrieveFeedItem(final JsonFeed feedType, final int welvator, final int congressId) throws SQLException {
        final QueryBuilder<FeedStorage, Integer> queryBuilder = getFeedStorageDao().queryBuilder();

        // Each id that is -1 drops its filter, which gives four combinations.
        if (welvator == -1 && congressId == -1) {
            queryBuilder.where().eq("feedType", feedType);
        } else if (welvator != -1 && congressId == -1) {
            queryBuilder.where().eq("feedType", feedType)
                    .and().eq("welvaTorId", welvator);
        } else if (welvator == -1 && congressId != -1) {
            queryBuilder.where().eq("feedType", feedType)
                    .and().eq("congressId", congressId);
        } else {
            queryBuilder.where().eq("feedType", feedType)
                    .and().eq("welvaTorId", welvator)
                    .and().eq("congressId", congressId);
        }
        // Sessions sort ascending, so the first row is the earliest. Every other feed sorts
        // descending, so the first row is the newest.
        if (feedType.equals(JsonFeed.JsonFeedSessies)) {
            queryBuilder.orderBy("sortDate", true);
        } else {
            queryBuilder.orderBy("sortDate", false);
        }
        final PreparedQuery<FeedStorage> preparedQuery = queryBuilder.prepare();

        return getFeedStorageDao().queryForFirst(preparedQuery);
    }

    /**
     * Retrieve feed item list.
     *
     * @param feedType the feed type
     * @return the list
     * @throws SQLException the sQL exception
     */
    public List<FeedStorage> retrieveFeedItemList(final JsonFeed feedType) throws SQLException {
        final QueryBuilder<FeedStorage, Integer> queryBuilder = getFeedStorageDao().queryBuilder();
        queryBuilder.where().eq("feedType", feedType);
        queryBuilder.orderBy("sortDate", false);

        final PreparedQuery<FeedStorage> preparedQuery = queryBuilder.prepare();

        return getFeedStorageDao().query(preparedQuery);
    }

    /**
     * Retrieve feed item list.
     *
     * @param feedType   the feed type
     * @param itemId     the item id
     * @param congressId the congress id
     * @return the list
     * @throws SQLException the sQL exception
     */
    public List<FeedStorage> retrieveFeedItemList(final JsonFeed feedType, final int itemId, final int congressId) throws SQLException {
        final QueryBuilder<FeedStorage, Integer> queryBuilder = getFeedStorageDao().queryBuilder();

        // The checks here use < 0 and > 0. An id of exactly 0 falls through to the last branch and
        // is matched on both columns. For example, itemId 0 with congressId -1 filters welvaTorId
        // = 0 and congressId = -1.
        if (itemId < 0 && congressId < 0) {
            queryBuilder.where().eq("feedType", feedType);
        } else if (itemId > 0 && congressId < 0) {
            queryBuilder.where().eq("feedType", feedType)
                    .and().eq("welvaTorId", itemId);
        } else if (itemId < 0 && congressId > 0) {
            queryBuilder.where().eq("feedType", feedType)
                    .and().eq("congressId", congressId);
        } else {
            queryBuilder.where().eq("feedType", feedType)
                    .and().eq("welvaTorId", itemId)
                    .and().eq("congressId", congressId);
        }

        // Sessions and sections list oldest first. All other feeds list newest first.
        if (feedType.equals(JsonFeed.JsonFeedSessies) || feedType.equals(JsonFeed.JsonFeedSecties)) {
            queryBuilder.orderBy("sortDate", true);
        } else {
            queryBuilder.orderBy("sortDate", false);
        }
        final PreparedQuery<FeedStorage> preparedQuery = queryBuilder.prepare();

        return getFeedStorageDao().query(preparedQuery);
    }

    /**
     * Retrieve image.
     *
     * @param feedType  the feed type
     * @param itemId the item id
     * @return the image
     * @throws SQLException the sQL exception
     */
    public Image retrieveImage(final JsonFeed feedType, final Integer itemId) throws SQLException {
        Image image = null;
        // A null item id returns null without querying.
        if (null != itemId) {
            final QueryBuilder<Image, Integer> queryBuilder = getImageDao().queryBuilder();
            queryBuilder.where().eq("feedType", feedType)
                    .and().eq("welvatorId", itemId);
            final PreparedQuery<Image> preparedQuery = queryBuilder.prepare();
            image = getImageDao().queryForFirst(preparedQuery);
        }
        return image;
    }

    /**
     * Retrieve image list.
     *
     * @param feedType the feed type
     * @return the list
     * @throws SQLException the sQL exception
     */
    public List<Image> retrieveImageList(final JsonFeed feedType) throws SQLException {
        final QueryBuilder<Image, Integer> queryBuilder = getImageDao().queryBuilder();
        queryBuilder.where().eq("feedType", feedType);
        final PreparedQuery<Image> preparedQuery = queryBuilder.prepare();

        return getImageDao().query(preparedQuery);
    }

    /**
     * Gets the modification date.
     *
     * @return the modification date
     */
    public Date getModificationDate(final JsonFeed feedType) {
        Date modificationDate = null;
        try {
            final Dao<FeedStorage, Integer> feedStorageDao = getFeedStorageDao();
            final QueryBuilder<FeedStorage, Integer> queryBuilder = feedStorageDao.queryBuilder();
            queryBuilder.where().eq("feedType", feedType);
            final PreparedQuery<FeedStorage> preparedQuery = queryBuilder.prepare();
            // No ordering is set, so the date comes from whichever row of this feed the query
            // yields first. The result is null when no row exists or when any exception occurs.
            final FeedStorage feedStorage = feedStorageDao.queryForFirst(preparedQuery);
            if (null != feedStorage) {
                modificationDate = feedStorage.getLastModified();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception: " + e.getMessage(), e);
        }
        return modificationDate;
    }

    /**
     * Gets the menu items list.
     *
     * @return the menu items list
     */
    public List<MenuTableItem> getMenuItemsList() {
        // Stays null on failure, so callers get null rather than an empty list.
        List<MenuTableItem> menuTableItemList = null;
        try {
            final Dao<MenuTableItem, Integer> menuTableDao = getMenuItemDao();
            final QueryBuilder<MenuTableItem, Integer> queryBuilder = menuTableDao.queryBuilder();
            queryBuilder.orderBy("order", true);
            final PreparedQuery<MenuTableItem> preparedQuery = queryBuilder.prepare();
            menuTableItemList = menuTableDao.query(preparedQuery);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception: " + e.getMessage(), e);
        }
        return menuTableItemList;
    }

    /**
     * Update menu items order.
     *
     * @param item     the type
     * @param sortKey the sort key
     */
    public void updateMenuItemsOrder(final MenuItem item, final int sortKey) {
        try {
            final Dao<MenuTableItem, Integer> updateDao = getMenuItemDao();
            final UpdateBuilder<MenuTableItem, Integer> updateWhere = updateDao.updateBuilder();
            // Every row with this type gets the new order. In the table created in onUpgrade, type
            // is the primary key, so that is at most one row.
            updateWhere.updateColumnValue("order", sortKey);
            updateWhere.where().eq("type", item);
            updateDao.update(updateWhere.prepare());
        } catch (SQLException e) {
            Log.e(LOG_TAG, "SQLException: " + e.getMessage(), e);
        }
    }

    /**
     * Search all.
     *
     * @param searchString the search string
     * @return the list
     * @throws SQLException the sQL exception
     */
    public List<FeedStorage> searchAll(final String searchString) throws SQLException {
        final QueryBuilder<FeedStorage, Integer> queryBuilder = getFeedStorageDao().queryBuilder();
        // The input is wrapped in % and used as a LIKE pattern. Any % or _ inside the search
        // string also act as wildcards.
        queryBuilder.where().like("title", "%" + searchString + "%");
        final PreparedQuery<FeedStorage> preparedQuery = queryBuilder.prepare();
        return getFeedStorageDao().query(preparedQuery);
    }

    /**
     * Search quality.
     *
     * @param searchString the search string
     * @return the list
     * @throws SQLException the sQL exception
     */
    public List<FeedStorage> searchQuality(final String searchString) throws SQLException {
        final QueryBuilder<FeedStorage, Integer> queryBuilder = getFeedStorageDao().queryBuilder();

        final Where<FeedStorage, Integer> where = queryBuilder.where();
        where.and(where.like("title", "%" + searchString + "%"), where.or(where.eq("feedType", JsonFeed.JsonFeedKwaliteit), where.eq("feedType", JsonFeed.JsonFeedKwaliteitItem)));

        final PreparedQuery<FeedStorage> preparedQuery = queryBuilder.prepare();
        return getFeedStorageDao().query(preparedQuery);
    }

    /**
     * Database exists.
     *
     * @return true, if successful
     */
    private boolean databaseExists() {
        boolean result = false;
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase("/data/data/nl.welvator.nva/databases/"
                    + DATABASE_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (final SQLiteException sqle) {
            Log.e(LOG_TAG, "SQLiteException: " + sqle.getMessage());
        }
        // The result is true only when opening succeeded. Open errors are logged and return false.
        if (null != db) {
            result = true;
            db.close();
        }
        return result;
    }

    /**
     * Copy database.
     *
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void copyDatabase() throws IOException {
        final InputStream inputStream = context.getAssets().open(
                DATABASE_NAME);
        final OutputStream outputStream = new FileOutputStream("/data/data/"
                + "nl.welvator.nva" + "/databases/" + DATABASE_NAME);
        // transfer bytes from the inputStream to the outputStream
        final byte[] buffer = new byte[1024];
        int length;
        // Copies in 1 KB chunks until read reports end of stream.
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }
        // Close the streams
        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }

    /* (non-Javadoc)
     * @see com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase, com.j256.ormlite.support.ConnectionSource)
     */
    @Override
    public void onCreate(final SQLiteDatabase db, final ConnectionSource connectionSource) {
    }

    /* (non-Javadoc)
     * @see com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, com.j256.ormlite.support.ConnectionSource, int, int)
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
        // Steps are cumulative: each oldVersion < n test is independent, so upgrading from version
        // 1 runs both. An exception is only logged. The helper then still records the new version,
        // and the remaining steps are not retried.
        try {
            menuItemDao = getMenuItemDao();
            feedStorageDao = getFeedStorageDao();

            //Create new MenuItem table
            if (oldVersion < 2) {
                // 'type' is the primary key, so each menu item type can appear once.
                menuItemDao.executeRaw(
                        "CREATE TABLE IF NOT EXISTS 'MenuItem' ('type' VARCHAR PRIMARY KEY  NOT NULL , 'title' VARCHAR, 'icon' VARCHAR NOT NULL  DEFAULT 'R.drawable.icon_overnva', 'url' VARCHAR NOT NULL , 'order' INTEGER NOT NULL)");
                // The 'order' values 0 to 13 set the initial menu positions, which are read
                // ascending by getMenuItemsList. The order of the inserts themselves does not
                // matter.
                menuItemDao.executeRaw(
                        "INSERT INTO 'MenuItem' VALUES ('MenuItemAios','Aios/opleider','R.drawable.icon_opleider','/aios/','0')");
                menuItemDao.executeRaw(
                        "INSERT INTO 'MenuItem' VALUES ('MenuItemRegistratie','Registratie','R.drawable.icon_registratie','/herregistratie/','1')");
                menuItemDao.executeRaw(
                        "INSERT INTO 'MenuItem' VALUES ('MenuItemSecties','Secties','R.drawable.icon_secties','/secties/','3')");
                menuItemDao.executeRaw(
                        "INSERT INTO 'MenuItem' VALUES ('MenuItemKwaliteit','Kwaliteit','R.drawable.icon_kwaliteit','/kwaliteit/','5')");
                menuItemDao.executeRaw(
                        "INSERT INTO 'MenuItem' VALUES ('MenuItemNieuws','Nieuws','R.drawable.icon_nieuws','/nieuws/','6')");
                menuItemDao.executeRaw(
                        "INSERT INTO 'MenuItem' VALUES ('MenuItemCongressen','Congressen','R.drawable.icon_congres','/congressen/','7')");
                menuItemDao.executeRaw(
                        "INSERT INTO 'MenuItem' VALUES ('MenuItemContact','Contact','R.drawable.icon_contact','/contact/','4')");
                menuItemDao.executeRaw(
                        "INSERT INTO 'MenuItem' VALUES ('MenuItemVacatures','Vacatures','R.drawable.icon_vacatures','/vacatures/','8')");
                menuItemDao.executeRaw(
                        "INSERT INTO 'MenuItem' VALUES ('MenuItemProfiel','Mijn profiel','R.drawable.icon_profiel','/mijn-profiel/','2')");
                menuItemDao.executeRaw(
                        "INSERT INTO 'MenuItem' VALUES ('MenuItemPublicaties','Publicaties','R.drawable.icon_publicaties','/publicaties/','9')");
                menuItemDao.executeRaw(
                        "INSERT INTO 'MenuItem' VALUES ('MenuItemPijnwijzer','Pijnwijzer','R.drawable.icon_pijnwijzer','/pijnwijzer/','10')");
                menuItemDao.executeRaw(
                        "INSERT INTO 'MenuItem' VALUES ('MenuItemBeroepsbelangen','Beroepsbelangen','R.drawable.icon_beroepsbelangen','/beroepsbelangen/','11')");
                menuItemDao.executeRaw(
                        "INSERT INTO 'MenuItem' VALUES ('MenuItemOverNva','Over NVA','R.drawable.icon_overnva','/over-nva/','12')");
                menuItemDao.executeRaw(
                        "INSERT INTO 'MenuItem' VALUES ('MenuItemWetenschap','Wetenschap','R.drawable.icon_wetenschap','/wetenschap/','13')");
            }

            //Add sortDate column to the Feed table
            if (oldVersion < 3) {
                // Adds the column used by the sortDate ordering in the retrieve methods.
                feedStorageDao.executeRaw(
                        "ALTER TABLE 'Feed' ADD COLUMN 'sortDate' DATETIME");
            }
        } catch (final SQLException e) {
            Log.e(LOG_TAG, "Exception onUpgrade: " + e.getMessage(), e);
        }
    }

    /**
     * Gets the feed storage dao.
     *
     * @return the feed storage dao
     * @throws SQLException the sQL exception
     */
    private Dao<FeedStorage, Integer> getFeedStorageDao() throws SQLException {
        // Each DAO is created on first use and then reused.
        if (null == feedStorageDao) {
            feedStorageDao = DaoManager.createDao(getConnectionSource(), FeedStorage.class);
        }
        return this.feedStorageDao;
    }

    /**
     * Gets the image dao.
     *
     * @return the image dao
     * @throws SQLException the sQL exception
     */
    private Dao<Image, Integer> getImageDao() throws SQLException {
        if (null == imageDao) {
            imageDao = DaoManager.createDao(getConnectionSource(), Image.class);
        }
        return this.imageDao;
    }

    /**
     * Gets the menu item dao.
     *
     * @return the menu item dao
     * @throws SQLException the sQL exception
     */
    public Dao<MenuTableItem, Integer> getMenuItemDao() throws SQLException {
        if (null == menuItemDao) {
            menuItemDao = DaoManager.createDao(getConnectionSource(), MenuTableItem.class);
        }
        return this.menuItemDao;
    }
}
