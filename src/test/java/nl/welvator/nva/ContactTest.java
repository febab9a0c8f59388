/*
 * Signs in, opens the Contact tile and checks the header title. It then waits for the page content
 * and for two employees with images, and checks their names in order.
 */
package nl.welvator.nva;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.welvator.nva.activity.ContactActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
	@Rule
	public final Host host = new Host();

	@Before
	public void setUp() {
		// signIn returns only after every feed and image is stored, so the contact item exists
		// before the tile opens.
		host.signIn();
	}

	@Test
	public void contactShowsTheContentAndEveryEmployeeWithTheirImage() {
		ContactActivity contact = Ui.openTile(host, "Contact");
		assertEquals("Contact", ((TextView) contact.findViewById(R.id.textView)).getText().toString());
		// The content comes from an asynchronous database lookup, so the test polls the host
		// rather than reading the WebView at once.
		host.runUntil("the contact content", () -> Ui.html(contact, R.id.webview).contains("Bureau van de vereniging"));
		ViewGroup employees = (ViewGroup) contact.findViewById(R.id.employees);
		// Each employee's image arrives through its own callback and ImageLoader, so the test
		// waits until both rows show a drawable.
		host.runUntil("the employees' images", () -> shown(employees).size() == 2);
		assertEquals(Arrays.asList("Petra Smit", "Kees Bakker"), shown(employees));
	}

	/** The employees whose name and image are shown. */
	private static List<String> shown(ViewGroup employees) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < employees.getChildCount(); i++) {
			ImageView image = (ImageView) employees.getChildAt(i).findViewById(R.id.employee_image);
			// A row counts only once its drawable is set, so names stay out of the list until
			// their image has loaded.
			if (image != null && image.getDrawable() != null) {
				names.add(((TextView) employees.getChildAt(i).findViewById(R.id.employee_name)).getText().toString());
			}
		}
		return names;
	}
}
