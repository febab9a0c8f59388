/*
 * Shared constants: date formats, a font asset name, preference and JSON field keys, and enums
 * naming feeds, menu items, positions and search types. ContentHelper reads LOGINCOOKIE,
 * LOGINTOKEN and EXPIREDATE for its login check, loads FONTTYPE from the assets, and maps JsonFeed
 * values to and from server URLs.
 */
package nl.welvator.nva.utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * @usage General constants which can be used in different parts of the application
 */
public interface Constants {
	//constants
	public final static String WELVATOR_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss ZZZZ";
	/**
	 * Uses the same pattern as WELVATOR_DATE_FORMAT, but as a single DateFormat instance held by
	 * the interface and shared by every user.
	 */
	public final static DateFormat DATETIMEZONEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ");
	/**
	 * MMMM gives the full month name in the default locale, so in an English locale 5 March 2014
	 * at 14:30 formats as "05 March 2014, 14:30".
	 */
	public final static DateFormat DATETIMEFORMAT = new SimpleDateFormat("dd MMMM yyyy, HH:mm");
	public final static DateFormat DATEFORMAT = new SimpleDateFormat("dd MMMM yyyy");
	public final static DateFormat TIMEFORMAT = new SimpleDateFormat("HH:mm");
	public final static String FONTTYPE = "trebuc.ttf";
	public final static String EXTRA_FEED = "Feed";
	public final static String ACTION_UPDATE = "nl.welvator.nva.UPDATE";
	
	//login cookie
	public final static String LOGINCOOKIE = "loginCookie";
	public final static String LOGINVALID = "loginValid";
	/**
	 * Key inside the LOGINCOOKIE preferences file; ContentHelper treats a missing or empty value
	 * as logged out.
	 */
	public final static String LOGINTOKEN = "loginToken";
	/**
	 * Holds the expiry as epoch milliseconds (read with getLong); a login counts only while this
	 * instant is after the current time.
	 */
	public final static String EXPIREDATE = "expireDate";
	
	//generic feed
	public final static String DATA = "data";
	public final static String ID = "id";
	public final static String TITLE = "title";
	public final static String CONTENT = "content";
	public final static String DATEADDED = "date_added";
	public final static String JSON_KEY_LAST_MODIFICATION = "last_modification";

	public final static String ISSUES = "issues";
	public final static String CONGRESSID = "congressId";
	public final static String ITEMID = "itemId";
	public final static String JSONFEED = "jsonfeed";
	public final static String CATEGORY = "category";
	public final static String IMAGE = "image";
	public final static String COLOR = "color";
	public final static String ITEMSOURCE = "itemsource";
	public final static String STARTTIME = "startTime";
	public final static String ENDTIME = "endTime";
	public final static String SPREKERS = "sprekers";
	
	public final static String MENUITEMS = "menuitems";
	/**
	 * A readable text value, unlike the surrounding field-name keys.
	 */
	public final static String UNKNOWNDATE = "Datum onbekend";
	public final static String LINK = "link";
	public final static String LINKTITLE = "linkTitle";
	public final static String DATE = "date";
	public final static String SECTIONCOLOR = "sectionColor";
	public final static String THUMB = "thumb";
	public final static String PDF = "pdf";
	public final static String EMPLOYEES = "employees";
	public final static String NAME = "name";

	/**
	 * Only 19 of these values have their own URL in ContentHelper.getUrlForFeed; the four Virtual
	 * feeds, JsonFeedVirtualUnknown and JsonFeedNoConnection fall through to the bare endpoint.
	 */
	public enum JsonFeed {
		JsonFeedBeroepsbelangen,
		JsonFeedContact,
		JsonFeedNieuws,
		JsonFeedOverNVA,
		JsonFeedPijnwijzer,
		JsonFeedRegistratie, 
		JsonFeedSecties,
		JsonFeedVacatures,
		JsonFeedWetenschap, 
		JsonFeedKwaliteit,
		JsonFeedKwaliteitItem,
		JsonFeedPublicaties,
		JsonFeedAios,
		JsonFeedAiosItem,
		JsonFeedCongres,
		JsonFeedProfiel,
		JsonFeedVirtualIssues,
		JsonFeedVirtualSessions,
		JsonFeedVirtualSpeakers,
		JsonFeedVirtualAiosItem,
		JsonFeedSessies,
		JsonFeedSprekers,
		JsonFeedUpdater, 
		JsonFeedVirtualUnknown, 
		JsonFeedNoConnection;
	}

	public enum MenuItem {
		MenuItemAios,
		MenuItemRegistratie,
		MenuItemSecties,
		MenuItemKwaliteit,
		MenuItemNieuws,
		MenuItemCongressen,
		MenuItemContact,
		MenuItemVacatures,
		MenuItemProfiel,
		MenuItemPublicaties,
		MenuItemPijnwijzer,
		MenuItemBeroepsbelangen,
		MenuItemOverNva,
		MenuItemWetenschap
	}

	/**
	 * @usage: Determine position for actions, modifications etc.
	 */
	public enum POSITION {
		TOP, BOTTOM;
	}

	/**
	 * @usage: Used for searching content 
	 */
	public enum SearchQuery {
		/**
		 * ContentHelper.searchQuery passes the chosen value as the Serializable intent extra
		 * "queryType".
		 */
		ALL,
		QUALITY_ALL;
	}
}
