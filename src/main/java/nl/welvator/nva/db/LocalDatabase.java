package nl.welvator.nva.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import nl.welvator.nva.model.FeedStorage;
import nl.welvator.nva.model.FeedStorageList;
import nl.welvator.nva.model.Image;
import nl.welvator.nva.model.MenuTableItem;
import nl.welvator.nva.model.MenuTableItemList;
import nl.welvator.nva.utilities.Constants;
import nl.welvator.nva.utilities.Constants.JsonFeed;
import nl.welvator.nva.utilities.ContentHelper;

public class LocalDatabase {

	private static LocalDatabase instance;
	
	private static final String logTag = LocalDatabase.class.toString();
	private DatabaseHelper helper;
	private Dao<FeedStorage, Integer> feedStorageDao;
	private Dao<Image, Integer> imageDao;
	private Dao<MenuTableItem, Integer> menuItemDao;

	/**
	 * Returns the singleton instance of the local database
	 * 
	 * @param context
	 *            Context used to create the instance if it doesn't exist yet
	 * @return the singleton instance
	 */
	public static LocalDatabase getInstance(Context context) {
		// Create the instance if it doesn't already exist
		if (instance == null)
			instance = new LocalDatabase(context);
		// Return current instance
		return instance;
	}

	/**
	 * Instantiate a new LocalDatabase
	 * 
	 * @param context
	 *            Context which is used to retrieve the helper
	 */
	public LocalDatabase(Context context) {
		// Retrieve the helper from the ContentHelper
		helper = ContentHelper.getHelper(context, null);
		// A failure is logged and swallowed. The dao that failed and the ones after it (image,
		// then feed storage, then menu) stay null, and later calls through them throw
		// NullPointerException.
		try {
			// Retrieve the daos for the image, feed storage and menu item tables
			imageDao = helper.getImageDao();
			feedStorageDao = helper.getFeedStorageDao();
			menuItemDao = helper.getMenuItemDao();
		} catch (Exception e) {
			Log.d(logTag, "Error getting daos");
			e.printStackTrace();
		}
	}

	/**
	 * Stores a list of FeedstorageItems into the feedItemsStorage table
	 * 
	 * @param feedItems
	 *            List<FeedstorageItems>
	 * @return true if no Sql exceptions occurred
	 */
	public boolean storeFeedData (final List<FeedStorage> feedItems)
	{
		try {
			Callable<Boolean> call = new Callable<Boolean>() {
				@Override
				public Boolean call() {
					long t = System.currentTimeMillis();
					// Stops at the first item whose save throws. The items after it are not saved,
					// and the method returns false.
					for (FeedStorage feed : feedItems) {
						try {
							saveFeedStorage(feed);
						} catch (SQLException e) {
							e.printStackTrace();
							return false;
						}
					}
					// An empty list stores nothing and reports success.
					Log.wtf("removeMe","storeFeedDataS " + (feedItems.isEmpty() ? null : feedItems.get(0).getFeedType()) + " time " + (System.currentTimeMillis() - t));
					
					return true;
				}
			};
		
			// callBatchTasks runs all saves in one ORMLite batch, so many inserts and deletes are
			// committed together. A false from the callable is passed back as is, while any
			// exception escaping it lands in the catch below.
			return feedStorageDao.callBatchTasks(call);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean storeFeedData(final FeedStorage feedItem) {
		try {
			Callable<Boolean> call = new Callable<Boolean>() {
				@Override
				public Boolean call() {
					long t = System.currentTimeMillis();
					try {
						boolean ret = saveFeedStorage(feedItem);
						Log.wtf("removeMe","storeFeedData " + feedItem.getFeedType() + " time " + (System.currentTimeMillis() - t));
						return ret;
					} catch (SQLException e) {
						e.printStackTrace();
						return false;
					}
				}
			};
		
			return feedStorageDao.callBatchTasks(call);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Saves or replaces a feed item
	 * 
	 * @param feedItem
	 *            Feed item which should be replaced or saved
	 * @return true when the item was stored
	 * @throws SQLException
	 */
	boolean saveFeedStorage(FeedStorage feedItem) throws SQLException {
		Integer congressId = feedItem.getCongressId();
		Constants.JsonFeed type = feedItem.getFeedType();
		Integer pixelId = feedItem.getWelvatorId();
		
		// Picks the narrowest key available. With congressId 5 and pixelId 12 it matches type, 12
		// and 5; with congressId -1 and pixelId 12 it matches type and 12; with both -1 it matches
		// every row of the type.
		QueryBuilder<FeedStorage, Integer> qb = feedStorageDao.queryBuilder();
		// if we're using a congressid, we look for an individual item within that congress
		if (congressId != null && congressId > -1)
			qb.where().eq("feedType", type).and().eq("welvaTorId", pixelId).and().eq("congressId", congressId);
		// otherwise, if we're using a pixelid, we look for an individual item
		else if (pixelId != -1)
			qb.where().eq("feedType", type).and().eq("welvaTorId", pixelId);
		// there is no ID at all, looking in that case by just the feedType
		else
			qb.where().eq("feedType", type);
		
		PreparedQuery<FeedStorage> pq = qb.prepare();
		List<FeedStorage> feedStorageItemsResult = feedStorageDao.query(pq);
		
		// A match is replaced by deleting the stored rows and creating the item anew rather than
		// updating in place. In the type-only case every row of that feed type is removed first.
		if (feedStorageItemsResult.size() == 0)
			// No row was found, so insert the new feeditem
			feedStorageDao.create(feedItem);
		else
		{
			DeleteBuilder<FeedStorage, Integer> db = feedStorageDao.deleteBuilder();

			// if we're using a congressid, we're deleting an individual item within that congress
			if (congressId != null)
				db.where().eq("feedType", type).and().eq("welvaTorId", pixelId).and().eq("congressId", congressId);
			// otherwise, if we're using a pixelid, we're deleting an individual item
			else if (pixelId != null)
				db.where().eq("feedType", type).and().eq("welvaTorId", pixelId);
			// there has to be no ID at all, deleting in that case by just the feedType;
			else
				db.where().eq("feedType", type);
			db.delete();
			feedStorageDao.create(feedItem);
		}
		return true;
	}

	/**
	 * Stores a image to the database
	 * 
	 * @param image
	 *            Image Object which should be saved
	 * @return true if no SqlExceptions occured returns false otherwise
	 * @throws SQLException
	 */
	public boolean storeImage(Image image) throws SQLException {
		long t = System.currentTimeMillis();

		// Build query to get an existing image in the database
		QueryBuilder<Image, Integer> qb = imageDao.queryBuilder();

		Constants.JsonFeed type = image.getFeedType();
		Integer pixelid = image.getPixelfarmid();
		// Where type = type and pixelId = pixelid
		qb.where().eq("feedType", type).and().eq("welvatorId", pixelid);

		// Build query
		PreparedQuery<Image> pq = qb.prepare();
		List<Image> imageList = imageDao.query(pq);

		// Insert the image if it isn't stored yet
		try {
			// An image is inserted only when no row has the same feedType and welvatorId. An
			// existing image is kept unchanged, and true is still returned. Query errors above
			// propagate as SQLException; only a failing create returns false.
			if (imageList.size() == 0)
				// No image object found, insert new image into database
				imageDao.create(image);
			Log.wtf("removeMe","storeImage " + image.getImagePath() + " time " + (System.currentTimeMillis() - t));
			return true;
		} catch (Exception e) {
			Log.e(logTag, "storeImage - " + type + " with id " + pixelid, e);
			return false;
		}
	}
	
	/**
	 * Stores an menu item
	 * 
	 * @param menuItem
	 *            Menu item which should be inserted or updated
	 * @throws SQLException
	 */
	public void storeMenuItem(MenuTableItem menuItem) throws SQLException {
		long t = System.currentTimeMillis();
		// Build a query to get exiting rows/entry in databse
		QueryBuilder<MenuTableItem, Integer> qb = menuItemDao.queryBuilder();

		// Where --> type = menuItem.getType()
		Constants.MenuItem type = menuItem.getType();
		qb.where().eq("type", type);

		qb.orderBy("order", true);

		// Build the query
		PreparedQuery<MenuTableItem> pq = qb.prepare();
		List<MenuTableItem> menuItemList = menuItemDao.query(pq);

		// Existence is decided by type alone. When a row exists, update writes the item by its own
		// id.
		if (menuItemList.size() == 0)
			// Insert new menuItem to database
			menuItemDao.create(menuItem);
		else
			// Update current menuItem
			menuItemDao.update(menuItem);

		Log.wtf("removeMe","storeMenuItem " + menuItem.getTitle() + " time " + (System.currentTimeMillis() - t));
	}

	/**
	 * Retrieves a feeditem
	 * 
	 * @param feedItem
	 *            The feeditem which needs to be retrieved
	 * @return FeedStorage with the requested values, null if no item was found
	 * @throws SQLException
	 */
	public FeedStorage retrieveFeedItem(FeedStorage feedItem) throws SQLException {
		long t = System.currentTimeMillis();
		
		// Build a query to get exiting rows/entry in databse
		QueryBuilder<FeedStorage, Integer> qb = feedStorageDao.queryBuilder();

		// Where --> welvaTorId = pixelId
		int pixelId = feedItem.getWelvatorId();

		int congressId = feedItem.getCongressId();

		// Where --> feedType = type
		Constants.JsonFeed type = feedItem.getFeedType();
		
		// Here -1 marks an id as not set, which gives four filter combinations. For example,
		// pixelId 12 with congressId -1 filters on type and welvaTorId 12.
		if (pixelId == -1 && congressId == -1)
			qb.where().eq("feedType", type);
		else if (pixelId != -1 && congressId == -1)
			qb.where().eq("feedType", type).and().eq("welvaTorId", pixelId);
		else if (pixelId == -1 && congressId != -1)
			qb.where().eq("feedType", type).and().eq("congressId", congressId);
		else
			qb.where().eq("feedType", type).and().eq("welvaTorId", pixelId).and().eq("congressId", congressId);		
		
		
		// Sessies sort ascending on sortDate, so queryForFirst returns the earliest row. Every
		// other type returns the newest.
		if (type.equals(Constants.JsonFeed.JsonFeedSessies))
			qb.orderBy("sortDate", true);
		else
			qb.orderBy("sortDate", false);
		
		// Build the query
		PreparedQuery<FeedStorage> pq = qb.prepare();
		// Requesting SQL data
		FeedStorage feedStorageResult = feedStorageDao.queryForFirst(pq);
		
		Log.wtf("removeMe","retrieveFeedItem " + feedItem.getFeedType() + " time " + (System.currentTimeMillis() - t));

		return feedStorageResult;
	}

	/**
	 * Retrieves a list of feeditems
	 * 
	 * @param feedItem
	 *            Feeditem type which should be collected
	 * @return A filled FeedStorageList with FeedStorage objects
	 * @throws SQLException
	 */
	public FeedStorageList retrieveFeedItemList(FeedStorage feedItem) throws SQLException {
		long t = System.currentTimeMillis();

		// Build a query to get exisiting rows/entry in database
		QueryBuilder<FeedStorage, Integer> qb = feedStorageDao.queryBuilder();

		// Where --> welvaTorId = pixelId
		int pixelId = feedItem.getWelvatorId();
		
		int congressId = feedItem.getCongressId();

		// Where --> feedType = type
		Constants.JsonFeed type = feedItem.getFeedType();
		// Here any negative id counts as not set.
		if (pixelId < 0 && congressId < 0)
			qb.where().eq("feedType", type);
		else if (pixelId >= 0 && congressId < 0 )
			qb.where().eq("feedType", type).and().eq("welvaTorId", pixelId);
		else if (pixelId < 0 && congressId >= 0 )
			qb.where().eq("feedType", type).and().eq("congressId",congressId);
		else
			qb.where().eq("feedType", type).and().eq("welvaTorId", pixelId).and().eq("congressId",congressId);
		
		// Sessies and Secties are listed oldest first; all other types are listed newest first.
		if (type.equals(Constants.JsonFeed.JsonFeedSessies) || type.equals(Constants.JsonFeed.JsonFeedSecties))
			qb.orderBy("sortDate", true);
		else
			qb.orderBy("sortDate", false);
			
		
		// Build the query
		PreparedQuery<FeedStorage> pq = qb.prepare();
		// Requesting SQL data
		FeedStorageList feedStorageItems = new FeedStorageList(feedStorageDao.query(pq));
				
		Log.wtf("removeMe","retrieveFeedItemList " + feedItem.getFeedType() + " time " + (System.currentTimeMillis() - t));
		return feedStorageItems;
	}

	/**
	 * Retrieves an image from the database
	 * 
	 * @param image
	 *            Image object
	 * @return Image object from the localDatabase
	 * @throws SQLException
	 */
	public Image retrieveImage(Image image) throws SQLException {
		long t = System.currentTimeMillis();

		// Null check
		Integer welvatorId = image.getPixelfarmid();
		Image imageResult = null;
		// A null welvatorId skips the query and returns null.
		if (welvatorId != null) {

			// Build a query to get image with its corresponding feedItem
			QueryBuilder<Image, Integer> qb = imageDao.queryBuilder();
			// Where --> welvatorId = image.getPixelfarmid();
			Constants.JsonFeed type = image.getFeedType();
			// Where type = type and pixelId = pixelid
			qb.where().eq("feedType", type).and().eq("welvatorId", welvatorId);

			// Query
			PreparedQuery<Image> pq = qb.prepare();
			imageResult = imageDao.queryForFirst(pq);
			Log.wtf("removeMe","retrieveImage " + image.getImagePath() + " time " + (System.currentTimeMillis() - t));
		}
		return imageResult;
	}

	/**
	 * Retrievs a list of images
	 * 
	 * @param feedItemType
	 *            The feeditemType which should be returned
	 * @return a list of imageObjects
	 * @throws SQLException
	 */
	public List<Image> retrieveImageList(Constants.JsonFeed feedItemType)
			throws SQLException {
		long t = System.currentTimeMillis();

		// Build a query map to get images
		QueryBuilder<Image, Integer> qb = imageDao.queryBuilder();

		// Where type = type
		qb.where().eq("feedType", feedItemType);

		// Query execution
		PreparedQuery<Image> pq = qb.prepare();
		List<Image> imageList = imageDao.query(pq);
		Log.wtf("removeMe","retrieveImageList " + feedItemType + " time " + (System.currentTimeMillis() - t));
		return imageList;
	}

	/**
	 * checks if there is data for the feedtype in the database
	 * 
	 * @param type
	 *            JsonFeed type
	 * @return Modification date if data exists for that feedItemType, null if no entries are found
	 */
	public Date getModificationDate(JsonFeed type) {
		long t = System.currentTimeMillis();
		// Check if feedtable has entry for type
		try {
			// Build query
			QueryBuilder<FeedStorage, Integer> qb = feedStorageDao.queryBuilder();
			// Row where fields type
			qb.where().eq("feedType", type);
			// Build selectArg
			PreparedQuery<FeedStorage> pq = qb.prepare();

			// Retrieve results
			FeedStorage feedStorageResult = feedStorageDao.queryForFirst(pq);
			Log.wtf("removeMe","getModificationDate " + type + " time " + (System.currentTimeMillis() - t));
			// Return modification date
			if (feedStorageResult != null)
				return feedStorageResult.getLastModified();
		} catch (Exception e) {
			Log.e(logTag, "Exception: " + e.getMessage(), e);
		}

		// Null means either that no row exists for the type or that the query failed. The failure
		// is only logged.
		return null;
	}

	/**
	 * Get menu items 
	 * 
	 * @return Menu items
	 */
	public MenuTableItemList getMenuItemsList() {
		long t = System.currentTimeMillis();

		// Stays null if the query throws, so callers receive null rather than an empty list.
		MenuTableItemList menuItems = null;
		try {
			// Build query
			QueryBuilder<MenuTableItem, Integer> qb = menuItemDao
					.queryBuilder();
			qb.orderBy("order", true);

			// Build selectArg
			PreparedQuery<MenuTableItem> pq = qb.prepare();

			// Execute query and get all the items from the database
			menuItems = new MenuTableItemList(menuItemDao.query(pq));
			Log.wtf("removeMe","getMenuItemsList " + menuItems.size() + " time " + (System.currentTimeMillis() - t));
			// catch exceptions
		} catch (Exception e) {
			Log.e(logTag, "Exception: " + e.getMessage(), e);
		}

		return menuItems;
	}

	/**
	 * Updates the 'order' value of a MenuItem in the database
	 * 
	 * @param menuItem
	 *            MenuItem item which should be updated
	 */
	public void updateMenuItemsOrder(MenuTableItem menuItem) {
		long t = System.currentTimeMillis();
		try {
			// update item
			UpdateBuilder<MenuTableItem, Integer> ub = menuItemDao
					.updateBuilder();
			// Sets the order value on every row whose type matches, so type acts as the key.
			ub.updateColumnValue("order", menuItem.getOrder());

			// Where
			ub.where().eq("type", menuItem.getType());

			PreparedUpdate<MenuTableItem> pq = ub.prepare();
			menuItemDao.update(pq);

			Log.wtf("removeMe","updateMenuItemsOrder time " + (System.currentTimeMillis() - t));

		} catch (SQLException e) {
			Log.e(logTag, "SQLException: " + e.getMessage(), e);
		}
	}

	
	// #####
	// ##
	// ## SEARCH ROUTINES
	// ##
	// #####
	
	
	/**
	 * Search for a title in the database
	 */
	public FeedStorageList searchAll(String searchTerm) throws SQLException {
		long t = System.currentTimeMillis();
		QueryBuilder<FeedStorage, Integer> qb = feedStorageDao.queryBuilder();
		
		// The term is wrapped in % so it matches anywhere in the title. Any % or _ inside
		// searchTerm also act as LIKE wildcards.
		qb.where().like("title", "%" + searchTerm + "%");

		PreparedQuery<FeedStorage> pq = qb.prepare();

		FeedStorageList feedStorageItems = new FeedStorageList(feedStorageDao.query(pq));
		Log.wtf("removeMe","searchAll " + searchTerm + " time " + (System.currentTimeMillis() - t));
		return feedStorageItems;
	}

	
	
	/**
	 * Search for a title among the quality feed items in the database
	 */
	public FeedStorageList searchQuality(String searchTerm) throws SQLException {
		long t = System.currentTimeMillis();
		QueryBuilder<FeedStorage, Integer> qb = feedStorageDao.queryBuilder();
		
		// Each like/eq call on this Where adds a clause, and the and(...)/or(...) calls then
		// combine them, which gives title LIKE %term% AND (feedType = JsonFeedKwaliteit OR
		// feedType = JsonFeedKwaliteitItem).
		Where<FeedStorage, Integer> where = qb.where();
		
		where.and(
				where.like("title", "%" + searchTerm + "%"),
				where.or(
					where.eq("feedType", JsonFeed.JsonFeedKwaliteit),
					where.eq("feedType", JsonFeed.JsonFeedKwaliteitItem)
				)
		);
		

		PreparedQuery<FeedStorage> pq = qb.prepare();

		FeedStorageList feedStorageItems = new FeedStorageList(feedStorageDao.query(pq));

		Log.wtf("removeMe","searchQuality " + searchTerm + " time " + (System.currentTimeMillis() - t));
		return feedStorageItems;
	}
}
