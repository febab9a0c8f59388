package nl.welvator.nva;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as Android does, with the stand-ins of stubs/ running, and prints
 * the screen that it reaches. Given -Duser and -Dpassword, it signs in on the login screen and
 * prints the screen after that. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Rule
	public final Host host = new Host();

	@Test
	public void start() throws Exception {
		host.launch();
		host.settle();
		System.out.println(host.screen());
		String user = System.getProperty("user");
		if (user != null && host.top().findViewById(R.id.username) != null) {
			host.type(R.id.username, user);
			host.type(R.id.password, System.getProperty("password", ""));
			host.tap(host.top().findViewById(R.id.button));
			host.settle();
			System.out.println(host.screen());
		}
	}
}
