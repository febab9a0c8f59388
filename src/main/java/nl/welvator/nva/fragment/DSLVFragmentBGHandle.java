/*
 * Loads the same menu items as DSLVFragment but shows them through MenuTableItemAdapter, which
 * gives each row a title and icon by item type, using the dslv_item_background row layout.
 */
package nl.welvator.nva.fragment;

import nl.welvator.nva.R;
import nl.welvator.nva.db.DatabaseResultReceiver;
import nl.welvator.nva.db.DatabaseService;
import nl.welvator.nva.model.MenuTableItemList;

public class DSLVFragmentBGHandle extends DSLVFragment
{
	@Override
	public int getItemLayout()
	{
		return R.layout.dslv_item_background;
	}
	
	/**
	 * Replaces the base loading; menuItemsList is set inside the adapter's constructor, so the
	 * inherited drop listener still stores the new order.
	 */
	public void setListAdapter()
	{
		DatabaseService.get(getActivity(), "nl.welvator.nva.db.ACTION_GET_MENU_ITEMS_LIST", null, new DatabaseResultReceiver() {
			@Override
			public void resultReceived(Object result) {
				onMenuItemsLoaded((MenuTableItemList) result);
			}
			
			public void onMenuItemsLoaded(MenuTableItemList results) {
				adapter = new MenuTableItemAdapter(DSLVFragmentBGHandle.this, results);
				
				setListAdapter(adapter);
			}
		});
	}
	
}
