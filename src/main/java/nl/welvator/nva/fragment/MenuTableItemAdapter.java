/*
 * Adapter for the drag-sort menu list that shares its backing list with its fragment. The
 * constructor hands the list to ArrayAdapter and also stores it as the fragment's menuItemsList,
 * so reorders done by the drop listener act on the list read here. getView lets ArrayAdapter build
 * or recycle the row, then overwrites its text with a localized title and sets a left icon, both
 * chosen by the item's type.
 */
package nl.welvator.nva.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nl.welvator.nva.R;
import nl.welvator.nva.model.MenuTableItem;

class MenuTableItemAdapter extends ArrayAdapter<MenuTableItem>
{
	/**
	 * Supplies the row layout and the shared item list.
	 */
	final DSLVFragmentBGHandle	fragment;

	public MenuTableItemAdapter(DSLVFragmentBGHandle fragment, List objects)
	{
		// The layout comes from getItemLayout(), which here is dslv_item_background; it must
		// contain a TextView with id R.id.text.
		super(fragment.getActivity(), fragment.getItemLayout(), R.id.text, objects);
		this.fragment = fragment;
		// Without this the base drop listener would find menuItemsList null; it is set before the
		// adapter reaches the list view.
		fragment.menuItemsList = objects;
	}

	/**
	 * Shows the title and icon that belong to the menu item's type.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// ArrayAdapter fills R.id.text with the item's toString(), which the switch below
		// replaces.
		View v = super.getView(position, convertView, parent);

		// Same list the adapter holds, so this matches getItem(position).
		MenuTableItem item = fragment.menuItemsList.get(position);
		
		// Title and icon per menu item type
		TextView textView = (TextView) v.findViewById(R.id.text);
		// A type not listed in the switch gets an empty title.
		String title = "";
		switch(item.getType()) {
			case MenuItemAios:
				title = v.getResources().getString(R.string.menu_aios);
				// The icon goes in the left slot at the drawable's own size; the other three slots
				// are cleared.
				textView.setCompoundDrawablesWithIntrinsicBounds(v.getResources().getDrawable(R.drawable.menu_aios), null, null, null);
				break;
			case MenuItemBeroepsbelangen:
				title = v.getResources().getString(R.string.menu_beroepsbelangen);
				textView.setCompoundDrawablesWithIntrinsicBounds(v.getResources().getDrawable(R.drawable.menu_beroepsbelangen), null, null, null);
				break;
			case MenuItemCongressen:
				title = v.getResources().getString(R.string.menu_congres);
				textView.setCompoundDrawablesWithIntrinsicBounds(v.getResources().getDrawable(R.drawable.menu_congres), null, null, null);
				break;
			case MenuItemContact:
				title = v.getResources().getString(R.string.menu_contacten);
				textView.setCompoundDrawablesWithIntrinsicBounds(v.getResources().getDrawable(R.drawable.menu_contacten), null, null, null);
				break;
			case MenuItemKwaliteit:
				title = v.getResources().getString(R.string.menu_kwaliteit);
				textView.setCompoundDrawablesWithIntrinsicBounds(v.getResources().getDrawable(R.drawable.menu_kwaliteit), null, null, null);
				break;
			case MenuItemNieuws:
				title = v.getResources().getString(R.string.menu_nieuws);
				textView.setCompoundDrawablesWithIntrinsicBounds(v.getResources().getDrawable(R.drawable.menu_nieuws), null, null, null);
				break;
			case MenuItemOverNva:
				title = v.getResources().getString(R.string.menu_over_nva);
				textView.setCompoundDrawablesWithIntrinsicBounds(v.getResources().getDrawable(R.drawable.menu_over_nva), null, null, null);
				break;
			case MenuItemPijnwijzer:
				title = v.getResources().getString(R.string.menu_pijnwijzer);
				textView.setCompoundDrawablesWithIntrinsicBounds(v.getResources().getDrawable(R.drawable.menu_pijnwijzer), null, null, null);
				break;
			case MenuItemProfiel:
				title = v.getResources().getString(R.string.menu_profiel);
				textView.setCompoundDrawablesWithIntrinsicBounds(v.getResources().getDrawable(R.drawable.menu_profiel), null, null, null);
				break;
			case MenuItemPublicaties:
				title = v.getResources().getString(R.string.menu_publicaties);
				textView.setCompoundDrawablesWithIntrinsicBounds(v.getResources().getDrawable(R.drawable.menu_publicaties), null, null, null);
				break;
			case MenuItemRegistratie:
				title = v.getResources().getString(R.string.menu_registratie);
				textView.setCompoundDrawablesWithIntrinsicBounds(v.getResources().getDrawable(R.drawable.menu_registratie), null, null, null);
				break;
			case MenuItemSecties:
				title = v.getResources().getString(R.string.menu_secties);
				textView.setCompoundDrawablesWithIntrinsicBounds(v.getResources().getDrawable(R.drawable.menu_secties), null, null, null);
				break;
			case MenuItemVacatures:
				title = v.getResources().getString(R.string.menu_vacatures);
				textView.setCompoundDrawablesWithIntrinsicBounds(v.getResources().getDrawable(R.drawable.menu_vacatures), null, null, null);
				break;
			case MenuItemWetenschap:
				title = v.getResources().getString(R.string.menu_wetenschap);
				textView.setCompoundDrawablesWithIntrinsicBounds(v.getResources().getDrawable(R.drawable.menu_wetenschap), null, null, null);
				break;
		}
		// Set after the switch, so the title from the matched case overwrites the toString() text.
		textView.setText(title);

		return v;
	}

}
