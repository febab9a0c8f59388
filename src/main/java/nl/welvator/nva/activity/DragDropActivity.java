package nl.welvator.nva.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import nl.welvator.nva.R;

/**
 * Shows DSLVFragmentBGHandle, where the main menu's items are put in order by dragging.
 */
public class DragDropActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drag_drop);
	}
}
