/*
 * Runs local-database requests on the IntentService worker thread. Callers use store to send a
 * request without a reply, or get to send one with a DatabaseResultReceiver; both put the action
 * and one Serializable argument under "id". onHandleIntent picks a branch by action, casts the
 * argument to the type that action needs, calls LocalDatabase, and sends any result to the
 * receiver under DATA. A successful feed store is also sent as a local broadcast that carries the
 * feed type.
 */
package nl.welvator.nva.db;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;

import nl.welvator.nva.model.FeedStorage;
import nl.welvator.nva.model.Image;
import nl.welvator.nva.model.MenuTableItem;
import nl.welvator.nva.utilities.Constants;

/**
 * Database Service that runs database operations on a background thread.
 */
public class DatabaseService extends IntentService {

	// request and response
	public static final String ACTION_STORE_FEED_DATA = "nl.welvator.nva.db.ACTION_STORE_FEED_DATA";
    /**
     * Actions are matched ignoring case in onHandleIntent.
     */
    public static final String ACTION_STORE_MENU_ITEM = "nl.welvator.nva.db.ACTION_STORE_MENU_ITEM";
	public static final String ACTION_RETRIEVE_FEED_ITEM = "nl.welvator.nva.db.ACTION_RETRIEVE_FEED_ITEM";
	public static final String ACTION_RETRIEVE_FEED_ITEM_LIST = "nl.welvator.nva.db.ACTION_RETRIEVE_FEED_ITEM_LIST";
    public static final String ACTION_GET_MENU_ITEMS_LIST = "nl.welvator.nva.db.ACTION_GET_MENU_ITEMS_LIST";
    public static final String ACTION_UPDATE_MENU_ITEMS_ORDER = "nl.welvator.nva.db.ACTION_UPDATE_MENU_ITEMS_ORDER";

	/**
	 * Expects a Constants.JsonFeed as its argument.
	 */
	public static final String ACTION_GET_MODIFICATION_DATE = "nl.welvator.nva.db.ACTION_GET_MODIFICATION_DATE";

	public static final String ACTION_STORE_IMAGE = "nl.welvator.nva.db.ACTION_STORE_IMAGE";
	public static final String ACTION_RETRIEVE_IMAGE = "nl.welvator.nva.db.ACTION_RETRIEVE_IMAGE";
	
	public static final String ACTION_SEARCH_ALL = "nl.welvator.nva.db.ACTION_SEARCH_ALL";
	public static final String ACTION_SEARCH_QUALITY = "nl.welvator.nva.db.ACTION_SEARCH_QUALITY";
	
	// extras
	public static final String DATA = "data";
	/**
	 * Extra key for the ResultReceiver that get attaches.
	 */
	public static final String RECEIVER = "receiver";

	/**
	 * Static string with classname for debug and logging purposes.
	 */
	private static final String TAG = DatabaseService.class.getName();

	/**
	 * Reference to a local database. 
	 */
	private LocalDatabase database;
	/**
	 * Sends the ACTION_STORE_FEED_DATA announcements within the app process.
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * Constructor for database service
     */
    public DatabaseService() {
        // TAG also names the worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both are taken from the application context, once each time the service is created.
        database = LocalDatabase.getInstance(getApplicationContext());
        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
    }

    /**
     * Handles incoming request.
     */
	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		Serializable output = null; 
		// The argument must match the cast in the chosen branch, or a ClassCastException is
		// thrown.
		Serializable id = intent.getSerializableExtra("id");
		// This is null for requests made through store, so no reply is sent for them.
		ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(RECEIVER);
		// A null action matches no branch and falls through to the unsupported case.
		if (ACTION_STORE_FEED_DATA.equalsIgnoreCase(action)) {
			boolean success;
            Constants.JsonFeed type;
            // A list is stored as a batch, and its first element supplies the feed type. An empty
            // list has no type, so nothing is announced for it.
            if (id instanceof ArrayList<?>) {
                success = database.storeFeedData((ArrayList<FeedStorage>) id);
                type = ((ArrayList<?>) id).isEmpty() ? null : ((FeedStorage) ((ArrayList<?>) id).get(0)).getFeedType();
			} else {
                type = (((FeedStorage) id).getFeedType());
				success = database.storeFeedData((FeedStorage) id);
			}
			// For example, an empty list leaves the type null, so a successful store of it sends
			// no broadcast.
			if (success && type != null) {
				Log.e(TAG, "success  = " + success+", type="+type);
				// The broadcast reuses the request action and puts the JsonFeed type under
				// "message".
				broadcastMessage(ACTION_STORE_FEED_DATA, type);
			}
		} else if (ACTION_STORE_IMAGE.equalsIgnoreCase(action)) {
			try {
				// Store branches leave output null, so a receiver, if one is attached, gets null
				// data.
				database.storeImage((Image) id);
			} catch (SQLException e) {
				e.printStackTrace();
			}
        } else if (ACTION_STORE_MENU_ITEM.equalsIgnoreCase(action)) {
            try {
                database.storeMenuItem((MenuTableItem) id);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (ACTION_RETRIEVE_FEED_ITEM.equalsIgnoreCase(action)) {
			try {
				output = database.retrieveFeedItem((FeedStorage) id);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else if (ACTION_RETRIEVE_FEED_ITEM_LIST.equalsIgnoreCase(action)) {
			try {
				Log.e(TAG, "ACTION_RETRIEVE_FEED_ITEM_LIST ");
                output = database.retrieveFeedItemList((FeedStorage) id);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else if (ACTION_RETRIEVE_IMAGE.equalsIgnoreCase(action)) {
			try {
				output = database.retrieveImage((Image) id);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}  else if (ACTION_GET_MODIFICATION_DATE.equalsIgnoreCase(action)) {
				output = database.getModificationDate((Constants.JsonFeed) id);
		}  else if (ACTION_GET_MENU_ITEMS_LIST.equalsIgnoreCase(action)) {
			output = database.getMenuItemsList();
        }  else if (ACTION_UPDATE_MENU_ITEMS_ORDER.equalsIgnoreCase(action)) {
			// Takes a single MenuTableItem as its argument.
			database.updateMenuItemsOrder((MenuTableItem) id);
        } else if (ACTION_SEARCH_ALL.equalsIgnoreCase(action)) {
			try {
				output = database.searchAll((String) id);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else if (ACTION_SEARCH_QUALITY.equalsIgnoreCase(action)) {
			try {
				output = database.searchQuality((String) id);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Error: unsupported action (" + action + ")");
			// Returning here skips the reply, so a waiting receiver never hears back.
			return;
		}
		// When a branch catches an SQLException, output stays null and the reply still goes out.
		if (receiver != null) {
			// sending result back to receiver
			Bundle bundle = new Bundle();
			bundle.putSerializable(DATA, output);
			// The code is always 200, so only null data can signal a failure.
			receiver.send(200, bundle);
		}
	}
	
	private void broadcastMessage(String action, Serializable message) {
    	Intent intent = new Intent(action);
	    // You can also include some extra data.
	    intent.putExtra("message", message);
	    // 	Calling the APP with new data
	    broadcastManager.sendBroadcast(intent);
    }	

	/**
	 * Sends the request without a receiver, so results are dropped; only feed stores produce a
	 * broadcast.
	 */
	public static void store(Context context, String action, Serializable id) {
		Intent intent = new Intent(context, DatabaseService.class);
		intent.setAction(action);
		intent.putExtra("id", id);
		context.startService(intent);
	}
	
	/**
	 * The reply is handled on the thread whose Handler the DatabaseResultReceiver was built with.
	 */
	public static void get(Context context, String action, Serializable id,	DatabaseResultReceiver resultReceiver ) {
		if (action.equals(ACTION_RETRIEVE_FEED_ITEM_LIST)) {
			Log.e(TAG, "get ACTION_RETRIEVE_FEED_ITEM_LIST ");
		}
		Intent intent = new Intent(context, DatabaseService.class);
		intent.setAction(action);
		intent.putExtra("id", id);  // put extra could be sth other, not necessarily the id
		intent.putExtra(RECEIVER, resultReceiver);
		context.startService(intent);
	}
}
