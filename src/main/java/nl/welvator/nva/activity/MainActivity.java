/*
 * Main menu screen: it lays out database-loaded menu entries as pages of icon buttons in a
 * swipeable pager, and each entry opens its own screen. onCreate builds the pager and search box
 * and sends users who are not logged in to the login screen. onStart runs a feed update and
 * onResume reloads the menu. The shared updateAllowed flag links these steps. It starts from the
 * "update" intent extra, and the search box and menu clicks clear it before leaving, so coming
 * back from one of those screens skips the next update.
 */
package nl.welvator.nva.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.IconPageIndicator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nl.welvator.nva.R;
import nl.welvator.nva.adapter.ViewPagerAdapter;
import nl.welvator.nva.db.DatabaseResultReceiver;
import nl.welvator.nva.db.DatabaseService;
import nl.welvator.nva.fragment.PaginaFragment;
import nl.welvator.nva.model.MenuTableItem;
import nl.welvator.nva.model.MenuTableItemList;
import nl.welvator.nva.network.HttpProcessor;
import nl.welvator.nva.service.listeners.OnCompleteListener;
import nl.welvator.nva.utilities.Constants;
import nl.welvator.nva.utilities.ContentHelper;

public class MainActivity extends FragmentActivity {

	/**
	 * Loaded once in onCreate from the bundled asset and reused for menu titles, since views built
	 * later are not reached by applyCustomFont.
	 */
	private Typeface typeface;

	// Pagination
	View rootView;
	/**
	 * Gets the pager in loadMenuItems once its fragments are set, so its icons follow the pages
	 * built there.
	 */
	IconPageIndicator pageIndicator;
	ViewPager pager;
	ViewPagerAdapter pagerAdapter;
	// Feed update
	boolean updateAllowed = false;
	/**
	 * Shared instance that runs the feed download in executeUpdate.
	 */
	private HttpProcessor processor;
	private SharedPreferences preferences;

	/**
	 * Cleared on each menu load.
	 */
	final List<Constants.MenuItem> menuItems = new ArrayList<Constants.MenuItem>();

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds content, so this call has
		// to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_main);
		Log.e("MainActivity", "onCreate");

		// The pager view holds the keep-screen-on flag while an update runs; executeUpdate's
		// completion callback turns it off.
		this.rootView = findViewById(R.id.pager);
		this.typeface = Typeface.createFromAsset(this.getApplicationContext().getAssets(), "trebuc.ttf");
		// Runs after setContentView so the inflated layout exists; menu entries added later get
		// their font in createMenuView instead.
		applyCustomFont((ViewGroup) findViewById(android.R.id.content), this.typeface);
		this.processor = HttpProcessor.getInstance(this);
		// A missing extra counts as true, so a plain launch updates feeds in onStart.
		this.updateAllowed = getIntent().getBooleanExtra("update", true);
		this.pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		this.pager = (ViewPager) findViewById(R.id.pager);
		this.pager.setAdapter(this.pagerAdapter);

		this.pageIndicator = (IconPageIndicator) findViewById(R.id.indicator);

		setupSearchButton();

		if (this.updateAllowed) {
			boolean loggedIn = ContentHelper.checkIfUserIsLoggedIn(this);
			// The screen stays on from here until the update in executeUpdate completes.
			this.rootView.setKeepScreenOn(true);
			if (!loggedIn) {
				// go to login screen
				this.preferences = getSharedPreferences("loginCookie", Context.MODE_PRIVATE);
				// A user who is not logged in has every saved login value cleared before the login
				// screen opens.
				this.preferences.edit().clear().commit();
				LoginActivity.start(this, false);
			}
		}
	}

	private void executeUpdate() {
		Log.e("MainActivity", "createAndExcecuteUpdate");
		// Only the completion callback is supplied; when the update finishes it lets the screen
		// turn off again.
		this.processor.updateFeeds(null, null, new OnCompleteListener() {

			@Override
			public void complete() {
				rootView.setKeepScreenOn(false);
			}
		}, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the pages are rebuilt from the database each time the screen
		// comes back into view.
		loadMenuItems();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Example: a menu click sets the flag to false and opens a detail screen. On return
		// onStart skips the update and sets the flag back to true, so the next stop and start,
		// such as from the home screen, updates again.
		if (this.updateAllowed) {
			executeUpdate();
		}

		this.updateAllowed = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Go to the home screen
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * Shared by all menu entries: it shows the icon of the touched entry as pressed from finger
	 * down until up or cancel.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			ImageView img = (ImageView) view.findViewById(R.id.menu_action);

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				img.setPressed(true);
				img.setEnabled(true);
			}
			else {
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					img.setPressed(false);
				}
			}
			// Returning false leaves the event unconsumed, so the container's click listener still
			// fires.
			return false;
		}
	};

	private void setupSearchButton() {
		ImageButton btnSearch = (ImageButton) findViewById(R.id.button_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					EditText txtQuery = (EditText) MainActivity.this.findViewById(R.id.edit_query);
					String query = txtQuery.getText().toString();

					// Hidden command: show the version code
					if (query.equals("NVAVERSION")) {
						String version = "Versie: " + MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).versionCode;
						Toast toast = Toast.makeText(v.getContext(), version, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					else {
						// Keeps onStart from running a feed update when the user returns from the
						// search results.
						MainActivity.this.updateAllowed = false;
						ContentHelper.searchQuery(v.getContext(), query, Constants.SearchQuery.ALL);
					}
				}
				catch (SQLException e) {
					Log.e("MainActivity", "SQLException: " + e.getMessage(), e);
				}
				catch (PackageManager.NameNotFoundException e) {
					Log.e("MainActivity", "NameNotFoundException: " + e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * The database call returns at once, and the pages are built later in the result callback.
	 */
	private void loadMenuItems() {

		Log.e("MainActivity", "fillArrays  ");
		DatabaseService.get(this, "nl.welvator.nva.db.ACTION_GET_MENU_ITEMS_LIST", null, new DatabaseResultReceiver() {

			@Override
			public void resultReceived(Object result) {
				populateFragments((MenuTableItemList) result);
			}

			public void populateFragments(MenuTableItemList response) {
				Log.e("MainActivity", "fillArrays response = " + response);

				menuItems.clear();
				List<Fragment> fragments = new ArrayList<Fragment>();
				List<View> viewObjects = new ArrayList<View>();

				// Entries are grouped six per page. Example: 14 entries give pages of 6, 6 and 2.
				for (MenuTableItem item : response) {
					viewObjects.add(createMenuView(item));
					if (viewObjects.size() == 6) {
						addPageFragment(fragments, viewObjects);
						viewObjects = new ArrayList<View>();
					}
				}
				// Adds the last partial page. An empty result gives no pages at all.
				if (!viewObjects.isEmpty()) {
					addPageFragment(fragments, viewObjects);
				}

				pagerAdapter.setFragments(fragments);
				pageIndicator.setViewPager(pager);
			}
		});
	}

	/**
	 * Each page is a new PaginaFragment that holds up to six entry views.
	 */
	final void addPageFragment(List<Fragment> fragments, List<View> viewObjects) {
		// Instantiating by class name needs a public no-argument constructor on PaginaFragment.
		PaginaFragment frag = (PaginaFragment) Fragment.instantiate(this, PaginaFragment.class.getName());
		frag.setListWithButtonsOnPage(viewObjects);
		fragments.add(frag);
	}

	private View createMenuView(MenuTableItem item) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the page fragment can attach it later.
		RelativeLayout container = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_menuitem_list, null);

		ImageView action = (ImageView) container.findViewById(R.id.menu_action);
		TextView text = (TextView) container.findViewById(R.id.menu_text);
		text.setText(item.getTitle());
		text.setTypeface(this.typeface);
		action.setImageDrawable(getMenuIcon(item));
		// The tag carries the entry so the shared click listener can tell which menu item was
		// tapped.
		container.setTag(item);
		container.setOnClickListener(clickListener);
		container.setOnTouchListener(touchListener);
		return container;
	}

	/**
	 * One listener for all entries. It reads the entry from the view tag and builds the intent for
	 * its type. Most types open ListViewActivity with a feed, a title and an icon. Some replace
	 * the intent with ListDetailActivity, ContactActivity or ProfileActivity, and the
	 * ListDetailActivity ones also pass loginValid.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Boolean launch = true;
			Intent intent = new Intent(v.getContext(), ListViewActivity.class);
			MenuTableItem item = (MenuTableItem) v.getTag();
			ImageView action = (ImageView) v.findViewById(R.id.menu_action);
			// Resets the icon shown in the tapped entry to its menu icon.
			action.setImageDrawable(getMenuIcon(item));
			switch (item.getType()) {
			case MenuItemAios:
				intent.putExtra("jsonfeed", Constants.JsonFeed.JsonFeedAios);
				intent.putExtra("category", v.getResources().getString(R.string.menuaios));
				intent.putExtra("thumb", R.drawable.detail_icon_aios);
				break;
			case MenuItemBeroepsbelangen:
				intent = new Intent(v.getContext(), ListDetailActivity.class);
				intent.putExtra("jsonfeed", Constants.JsonFeed.JsonFeedBeroepsbelangen);
				intent.putExtra("category", v.getResources().getString(R.string.menubereopsbelangen));
				intent.putExtra("thumb", R.drawable.detail_icon_beroepsbelangen);
				intent.putExtra("loginValid", true);
				break;
			case MenuItemCongressen:
				intent.putExtra("jsonfeed", Constants.JsonFeed.JsonFeedCongres);
				intent.putExtra("category", v.getResources().getString(R.string.menucongressen));
				intent.putExtra("thumb", R.drawable.detail_icon_congressen);
				break;
			case MenuItemContact:
				intent = new Intent(v.getContext(), ContactActivity.class);
				intent.putExtra("jsonfeed", Constants.JsonFeed.JsonFeedContact);
				intent.putExtra("category", v.getResources().getString(R.string.menucontact));
				intent.putExtra("thumb", R.drawable.detail_icon_contact);
				break;
			case MenuItemKwaliteit:
				intent.putExtra("jsonfeed", Constants.JsonFeed.JsonFeedKwaliteit);
				intent.putExtra("category", v.getResources().getString(R.string.menukwaliteit));
				intent.putExtra("thumb", R.drawable.detail_icon_kwaliteit);
				break;
			case MenuItemNieuws:
				intent.putExtra("jsonfeed", Constants.JsonFeed.JsonFeedNieuws);
				intent.putExtra("category", v.getResources().getString(R.string.menunieuws));
				intent.putExtra("thumb", R.drawable.detail_icon_nieuws);
				break;
			case MenuItemOverNva:
				intent = new Intent(v.getContext(), ListDetailActivity.class);
				intent.putExtra("jsonfeed", Constants.JsonFeed.JsonFeedOverNVA);
				intent.putExtra("category", v.getResources().getString(R.string.menuovernva));
				intent.putExtra("thumb", R.drawable.detail_icon_overnva);
				intent.putExtra("loginValid", true);
				break;
			case MenuItemPijnwijzer:
				intent = new Intent(v.getContext(), ListDetailActivity.class);
				intent.putExtra("jsonfeed", Constants.JsonFeed.JsonFeedPijnwijzer);
				intent.putExtra("category", v.getResources().getString(R.string.menupijnwijzer));
				intent.putExtra("thumb", R.drawable.detail_icon_pijnwijzer);
				intent.putExtra("loginValid", true);
				break;
			case MenuItemProfiel:
				intent = new Intent(v.getContext(), ProfileActivity.class);
				intent.putExtra("jsonfeed", Constants.JsonFeed.JsonFeedProfiel);
				intent.putExtra("category", v.getResources().getString(R.string.menuprofiel));
				intent.putExtra("thumb", R.drawable.detail_icon_profiel);
				break;
			case MenuItemPublicaties:
				intent.putExtra("jsonfeed", Constants.JsonFeed.JsonFeedPublicaties);
				intent.putExtra("category", v.getResources().getString(R.string.menupublicaties));
				intent.putExtra("thumb", R.drawable.detail_icon_publicaties);
				break;
			case MenuItemRegistratie:
				intent.putExtra("jsonfeed", Constants.JsonFeed.JsonFeedRegistratie);
				intent.putExtra("category", v.getResources().getString(R.string.menuregistratie));
				intent.putExtra("thumb", R.drawable.detail_icon_registratie);
				break;
			case MenuItemSecties:
				intent.putExtra("jsonfeed", Constants.JsonFeed.JsonFeedSecties);
				intent.putExtra("category", v.getResources().getString(R.string.menusecties));
				intent.putExtra("thumb", R.drawable.detail_icon_secties);
				break;
			case MenuItemVacatures:
				intent.putExtra("jsonfeed", Constants.JsonFeed.JsonFeedVacatures);
				intent.putExtra("category", v.getResources().getString(R.string.menuvacatures));
				intent.putExtra("thumb", R.drawable.detail_icon_vacatures);
				break;
			case MenuItemWetenschap:
				intent = new Intent(v.getContext(), ListDetailActivity.class);
				intent.putExtra("jsonfeed", Constants.JsonFeed.JsonFeedWetenschap);
				intent.putExtra("category", v.getResources().getString(R.string.menuwetenschap));
				intent.putExtra("thumb", R.drawable.detail_icon_wetenschap);
				intent.putExtra("loginValid", true);
				break;
			default:
				// Types without a case open nothing.
				launch = false;
				break;
			}

			if (launch) {
				// Keeps onStart from running a feed update when the user returns from the opened
				// screen.
				MainActivity.this.updateAllowed = false;
				v.getContext().startActivity(intent);
			}
		}
	};

	final Drawable getMenuIcon(MenuTableItem item) {
		// Starts from the menu_icon_overnva drawable, so any type without a case below keeps it.
		Drawable d = getResources().getDrawable(R.drawable.menu_icon_overnva);
		switch (item.getType()) {
		case MenuItemAios:
			d = getResources().getDrawable(R.drawable.menu_icon_aios);
			break;
		case MenuItemBeroepsbelangen:
			d = getResources().getDrawable(R.drawable.menu_icon_beroepsbelangen);
			break;
		case MenuItemCongressen:
			d = getResources().getDrawable(R.drawable.menu_icon_congressen);
			break;
		case MenuItemContact:
			d = getResources().getDrawable(R.drawable.menu_icon_contact);
			break;
		case MenuItemKwaliteit:
			d = getResources().getDrawable(R.drawable.menu_icon_kwaliteit);
			break;
		case MenuItemNieuws:
			d = getResources().getDrawable(R.drawable.menu_icon_nieuws);
			break;
		case MenuItemOverNva:
			d = getResources().getDrawable(R.drawable.menu_icon_overnva);
			break;
		case MenuItemPijnwijzer:
			d = getResources().getDrawable(R.drawable.menu_icon_pijnwijzer);
			break;
		case MenuItemProfiel:
			d = getResources().getDrawable(R.drawable.menu_icon_profile);
			break;
		case MenuItemPublicaties:
			d = getResources().getDrawable(R.drawable.menu_icon_publicaties);
			break;
		case MenuItemRegistratie:
			d = getResources().getDrawable(R.drawable.menu_icon_registratie);
			break;
		case MenuItemSecties:
			d = getResources().getDrawable(R.drawable.menu_icon_secties);
			break;
		case MenuItemVacatures:
			d = getResources().getDrawable(R.drawable.menu_icon_vacatures);
			break;
		case MenuItemWetenschap:
			d = getResources().getDrawable(R.drawable.menu_icon_wetenschap);
			break;
		default:
			break;
		}
		return d;
	}

	/**
	 * Used to apply the custom font to the views
	 * 
	 * @param grp
	 * @param customFont
	 */
	public static void applyCustomFont(ViewGroup grp, Typeface customFont) {
		// Walks the whole tree depth-first, so TextViews at any depth get the font. ViewGroups are
		// checked first and only recursed into; any TextView subclass, EditText included, gets the
		// font.
		for (int i = 0; i < grp.getChildCount(); i++) {
			View v = grp.getChildAt(i);
			if (v instanceof ViewGroup) {
				applyCustomFont((ViewGroup) v, customFont);
			}
			else if (v instanceof TextView) {
				((TextView) v).setTypeface(customFont);
			}
		}
	}

	/**
	 * Other code can read or change this flag to control whether the next onStart runs a feed
	 * update.
	 */
	public boolean isUpdateAllowed() {
		return this.updateAllowed;
	}

	public void setUpdateAllowed(boolean updateAllowed) {
		this.updateAllowed = updateAllowed;
	}
}
