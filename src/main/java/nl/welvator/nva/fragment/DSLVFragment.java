/*
 * Shows the menu items in a drag-sortable list and stores the new order after each drop.
 * onCreateView inflates the DragSortListView and wires one DragSortController to it.
 * onActivityCreated attaches the drop listener and asks DatabaseService for the items, and the
 * adapter is only built when that result arrives. The drop listener moves the item in the adapter,
 * then renumbers and stores every entry of menuItemsList, so that field must be the very list the
 * adapter holds.
 */
package nl.welvator.nva.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

import nl.welvator.nva.R;
import nl.welvator.nva.db.DatabaseHelper;
import nl.welvator.nva.db.DatabaseResultReceiver;
import nl.welvator.nva.db.DatabaseService;
import nl.welvator.nva.model.MenuTableItem;
import nl.welvator.nva.model.MenuTableItemList;

/**
 * List of menu items that can be reordered by dragging; the new order is stored in the database.
 */
public class DSLVFragment extends ListFragment
{

	/**
	 * Set in onCreateView and set again from getListView() in onActivityCreated.
	 */
	private DragSortListView						listView;

	private DragSortController						controller;

	protected ArrayAdapter<MenuTableItem>			adapter;
	protected List<MenuTableItem>					menuItemsList;

	protected DatabaseHelper						databaseHelper			= null;

	/**
	 * Read only in buildController, so changing it after onCreateView has no effect on the current
	 * controller.
	 */
	private int										dragStartMode			= 0;
	private boolean									sortEnabled				= true;
	private boolean									dragEnabled				= true;

	/**
	 * Example: with rows [A,B,C], a drop from 0 to 2 removes A to give [B,C], then inserts it at 2
	 * to give [B,C,A], and the loop stores B=0, C=1, A=2.
	 */
	private DragSortListView.DropListener			dropListener			= new DragSortListView.DropListener() {
																                @Override
																                public void drop(int from, int to) {
																                	// A drop back onto the same position changes nothing
																                	// and writes nothing to the database.
																                	if (from != to) {
																                		MenuTableItem item = adapter.getItem(from);

																                		// Update view
																                		adapter.remove(item);
																                		adapter.insert(item, to);

																                		// Persist in DB
																                		for (int i = 0; i < menuItemsList.size(); i++) {
																                			MenuTableItem menuItem = menuItemsList.get(i);
																                			menuItem.setOrder(i);
																                			// One store request is sent per item, so a list of n
																                			// items sends n updates on each drop.
																                			DatabaseService.store(getActivity(), "nl.welvator.nva.db.ACTION_UPDATE_MENU_ITEMS_ORDER", menuItem);
																                		}
																                	}
																                }
															                };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout's root must be a DragSortListView or this cast fails; the fragment manager
		// attaches the view itself.
		listView = (DragSortListView) inflater.inflate(getLayout(), container, false /* attachToRoot */);

		// The same controller serves as float view manager and as touch listener, so both use one
		// drag state.
		controller = buildController(listView);
		listView.setFloatViewManager(controller);
		listView.setOnTouchListener(controller);
		listView.setDragEnabled(dragEnabled);

		return listView;
	}

	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		listView = (DragSortListView) getListView();
		// The drop listener is attached here, after the view exists, rather than in onCreateView.
		listView.setDropListener(dropListener);

		// Subclasses override the no-argument setListAdapter() to supply their own adapter.
		setListAdapter();
	}

	/**
	 * Setup controller
	 */
	public DragSortController buildController(DragSortListView dslv)
	{
		DragSortController controller = new DragSortController(dslv);
		// Each row layout needs a view with this id for the controller to find a drag handle.
		controller.setDragHandleId(R.id.click_remove);
		controller.setSortEnabled(sortEnabled);
		controller.setDragInitMode(dragStartMode);
		
		return controller;
	}

	public void setListAdapter()
	{
		// The load is asynchronous: no adapter is set and menuItemsList stays null until
		// resultReceived runs.
		DatabaseService.get(getActivity(), "nl.welvator.nva.db.ACTION_GET_MENU_ITEMS_LIST", null, new DatabaseResultReceiver() {
			@Override
			public void resultReceived(Object result) {
				onMenuItemsLoaded((MenuTableItemList) result);
			}
			
			public void onMenuItemsLoaded(MenuTableItemList results) {
				// The adapter keeps this same list in the order shown, which the drop listener stores.
				menuItemsList = results;
				// Each row uses dslv_item_background, and its R.id.text view shows the item's
				// text.
				adapter = new ArrayAdapter<MenuTableItem>(getActivity(), R.layout.dslv_item_background, R.id.text, results);
				
				setListAdapter(adapter);
			}
		});
	}

	protected int getLayout()
	{
		return R.layout.dslv_fragment;
	}

	protected int getItemLayout()
	{
		return R.layout.dslv_item;
	}

	/**
	 * Returns null if called before onCreateView.
	 */
	public DragSortController getController()
	{
		return controller;
	}

}
