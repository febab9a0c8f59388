/*
 * Shows between one and six ready-made button views as one grid page. The caller passes the views
 * with setListWithButtonsOnPage before the view is created. onCreateView wraps them in an
 * ArrayAdapter whose getView returns the stored view itself. onDestroyView detaches them from the
 * grid so a later grid can take them again.
 */
package nl.welvator.nva.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import nl.welvator.nva.R;

public class PaginaFragment extends Fragment
{
	List<View> buttons = new ArrayList<View>();
	
	/**
	 * Accepts sizes 1 to 6: an empty list or one of seven throws, and the given list is kept as
	 * is.
	 */
	public void setListWithButtonsOnPage(List<View> buttons) {
		if(!buttons.isEmpty() && buttons.size() <= 6)
			this.buttons = buttons;
		else
			throw new UnsupportedOperationException("Het aantal buttons in de List moet groter zijn dan 0 en kleiner dan 7.");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout's root must be a GridView for this cast.
		GridView gridview = (GridView) inflater.inflate(R.layout.pagina_fragment, null);

		// The resource id 0 is never inflated because getView is overridden.
		ArrayAdapter<View> adapter = new ArrayAdapter<View>(getActivity(), 0)
		{

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Returns the same view object each time and ignores convertView, since each
				// button is a single existing view.
				return buttons.get(position);
			}

		};

		// Adding each button sets the adapter's count; getView reads the buttons list, which has
		// the same order.
		for(View button : buttons)
		{
			adapter.add(button);
		}
		
		gridview.setAdapter(adapter);

		return gridview;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The buttons leave the old grid, so that the next view of this page can take them.
		((GridView) getView()).removeAllViewsInLayout();
	}
	
}
