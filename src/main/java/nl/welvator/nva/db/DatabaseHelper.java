/*
 * Opens the SQLite file "nva.db" at schema version 5 through ORMLite, as one instance shared
 * through getInstance. On first creation it creates the Image, FeedStorage and MenuTableItem
 * tables and fills the menu table with fixed rows. When the version rises, it clears the
 * "loginCookie" preferences, drops the three tables and rebuilds them through onCreate, so the
 * cached data is thrown away rather than migrated. Each DAO is created on first request and cached
 * in a field until close() clears it.
 */
package nl.welvator.nva.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import nl.welvator.nva.model.FeedStorage;
import nl.welvator.nva.model.Image;
import nl.welvator.nva.model.MenuTableItem;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper  {

	/**
	 * Kept so onUpgrade can reach the app's shared preferences.
	 */
	private final Context context;
    /**
     * Created on the first getInstance call; the context from that call is the one kept.
     */
    private static DatabaseHelper instance;


	private DatabaseHelper(Context context) {
		// Raising this version number makes SQLite call onUpgrade on existing installs, which
		// wipes and rebuilds every table.
		super(context, "nva.db", null, 5);
		this.context = context;
	}

    /**
     * After the first call this returns the same helper, and the context argument is ignored.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			// createTableIfNotExists keeps onCreate from failing on a table that already exists.
			TableUtils.createTableIfNotExists(connectionSource, Image.class);
			TableUtils.createTableIfNotExists(connectionSource, FeedStorage.class);
			TableUtils.createTableIfNotExists(connectionSource, MenuTableItem.class);

            // Seeding runs after the tables are created because it inserts into the MenuItem
            // table; if table creation throws, seeding is skipped.
            populateMenuItemTable();
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getSimpleName(), "SQLException: " + e.getMessage(), e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int curVersion) {
		if (curVersion > oldVersion) {
			Log.d(DatabaseHelper.class.getSimpleName(), "Upgrading database");
			try {
				// Every entry in the "loginCookie" preferences is cleared along with the tables.
				context.getSharedPreferences("loginCookie", Context.MODE_PRIVATE).
						edit().clear().apply();
				// The true flag ignores errors, so a table that does not exist does not stop the
				// rebuild.
				TableUtils.dropTable(connectionSource, Image.class, true);
                TableUtils.dropTable(connectionSource, MenuTableItem.class, true);
				TableUtils.dropTable(connectionSource, FeedStorage.class, true);
				onCreate(db, connectionSource);
				Log.d(DatabaseHelper.class.getSimpleName(), "Database upgraded successfully");
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(DatabaseHelper.class.getSimpleName(), "Error while upgrading database");
			}
		}	
	}

	@Override
	public void close() {
		super.close();
		// Cached DAOs are discarded with the connection, so the getters build new ones on next
		// use.
		imageDao = null;
		feedStorageDao = null;
        menuItemDao = null;
	}
	private Dao<Image, Integer> imageDao;
    private Dao<MenuTableItem, Integer> menuItemDao;
	private Dao<FeedStorage, Integer> feedStorageDao;
	
    /**
     * Inserts 14 fixed rows; the raw INSERTs give values by position, so they depend on the column
     * order of the table built from MenuTableItem.
     */
    private void populateMenuItemTable(){
        // HardCode list into DB
        try {
            menuItemDao = getMenuItemDao();
            // On a fresh table the count is 0, so all 14 rows go in and the count becomes 14;
            // later calls see 14, which is not below 13, and skip the inserts.
            if(menuItemDao.countOf()<13) {
                // The icon names are stored as text; across the rows the second value runs from 0
                // to 13 with no repeats.
                menuItemDao.executeRaw("INSERT INTO 'MenuItem' VALUES ('R.drawable.icon_opleider','3','Aios/opleider','MenuItemAios','/aios/')");            // AIOS/opleider
                menuItemDao.executeRaw("INSERT INTO 'MenuItem' VALUES ('R.drawable.icon_registratie','6','Registratie','MenuItemRegistratie','/herregistratie/')");   // Herregistratie
                menuItemDao.executeRaw("INSERT INTO 'MenuItem' VALUES ('R.drawable.icon_profiel','8','Mijn profiel','MenuItemProfiel','/mijn-profiel/')");          // Mijn profiel
                menuItemDao.executeRaw("INSERT INTO 'MenuItem' VALUES ('R.drawable.icon_secties','4','Secties','MenuItemSecties','/secties/')");                         // Secties
                menuItemDao.executeRaw("INSERT INTO 'MenuItem' VALUES ('R.drawable.icon_contact','5','Contact','MenuItemContact','/contact/')");                // Contact
                menuItemDao.executeRaw("INSERT INTO 'MenuItem' VALUES ('R.drawable.icon_kwaliteit','2','Kwaliteit','MenuItemKwaliteit','/kwaliteit/')");                // Kwaliteit
                menuItemDao.executeRaw("INSERT INTO 'MenuItem' VALUES ('R.drawable.icon_nieuws','0','Nieuws','MenuItemNieuws','/nieuws/')");                      // Nieuws
                menuItemDao.executeRaw("INSERT INTO 'MenuItem' VALUES ('R.drawable.icon_congres','1','Congressen','MenuItemCongressen','/congressen/')");                 // Congressen
                menuItemDao.executeRaw("INSERT INTO 'MenuItem' VALUES ('R.drawable.icon_vacatures','7','Vacatures','MenuItemVacatures','/vacatures/')");            // Vacatures
                menuItemDao.executeRaw("INSERT INTO 'MenuItem' VALUES ('R.drawable.icon_publicaties','9','Publicaties','MenuItemPublicaties','/publicaties/')");      // Publicaties
                menuItemDao.executeRaw("INSERT INTO 'MenuItem' VALUES ('R.drawable.icon_pijnwijzer','10','Pijnwijzer','MenuItemPijnwijzer','/pijnwijzer/')");         // Pijnwijzer
                menuItemDao.executeRaw("INSERT INTO 'MenuItem' VALUES ('R.drawable.icon_beroepsbelangen','11','Beroepsbelangen','MenuItemBeroepsbelangen','/beroepsbelangen/')"); // Beroepsbelangen
                menuItemDao.executeRaw("INSERT INTO 'MenuItem' VALUES ('R.drawable.icon_overnva','12','Over NVA','MenuItemOverNva','/over-nva/')");               // Over NVA
                menuItemDao.executeRaw("INSERT INTO 'MenuItem' VALUES ('R.drawable.icon_wetenschap','13','Wetenschap','MenuItemWetenschap','/wetenschap/')");       // Wetenschap
            }
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getSimpleName(), "fillMenuItemTable - SQLException: " + e.getMessage(), e);
        }
    }

	/**
     * Exposes an DAO for the FeedStorage table.
     *
     * @return an DAO for the FeedStorage table
     * @throws SQLException
     */
	public Dao<FeedStorage, Integer> getFeedStorageDao() throws SQLException {
    	// Built on first use and cached until close() sets it back to null.
    	if (feedStorageDao == null) {
    		feedStorageDao = DaoManager.createDao(getConnectionSource(), FeedStorage.class);
    	}
    	return feedStorageDao;
	}
	
	/**
     * Exposes an DAO for the Image table.
     *
     * @return an DAO for the Image table
     * @throws SQLException
     */
	public Dao<Image, Integer> getImageDao() throws SQLException {
    	if (imageDao == null) {
    		imageDao = DaoManager.createDao(getConnectionSource(), Image.class);
    	}
    	return imageDao;
	}
    /**
     * Exposes an DAO for the MenuItem table.
     *
     * @return an DAO for the MenuItem table
     * @throws SQLException
     */
    public Dao<MenuTableItem, Integer> getMenuItemDao() throws SQLException {
        if (menuItemDao == null) {
            menuItemDao = DaoManager.createDao(getConnectionSource(), MenuTableItem.class);
        }
        return menuItemDao;
    }
	
}
