/*
 * Starts from the launcher's SplashScreenActivity and waits for the login screen before each test.
 * A right password must reach MainActivity and store the user name, a future expiry and a token
 * the server accepts, without storing the password. An expired expiry date must send a new
 * MainActivity to login, clear the stored values and return to that same MainActivity after
 * logging in again. A wrong password must show the not-authorized toast, keep the login screen and
 * store no token.
 */
package nl.welvator.nva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.net.URL;

import nl.welvator.nva.activity.LoginActivity;
import nl.welvator.nva.activity.MainActivity;
import nl.welvator.nva.activity.SplashScreenActivity;
import nl.welvator.nva.utilities.ContentHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public final Host host = new Host();

	@Before
	public void setUp() {
		assertTrue(host.launch() instanceof SplashScreenActivity);
		// The splash moves on by itself later, so the host is run until LoginActivity is on top.
		host.runUntil("the login screen", () -> host.top() instanceof LoginActivity);
	}

	private void signIn(String password) {
		host.type(R.id.username, Host.USER);
		host.type(R.id.password, password);
		// tap also runs one host step, so work started by the click begins before the test goes
		// on.
		host.tap(host.top().findViewById(R.id.button));
	}

	@Test
	public void rightPasswordOpensMainWithTheSession() throws Exception {
		signIn(Host.PASSWORD);
		host.runUntil("the main screen", () -> host.top() instanceof MainActivity);

		SharedPreferences cookie = Host.context().getSharedPreferences("loginCookie", 0);
		assertEquals(Host.USER, cookie.getString("username", null));
		// No stored preference value may equal the password.
		assertFalse(cookie.getAll().containsValue(Host.PASSWORD));
		assertTrue(cookie.getLong("expireDate", 0) > System.currentTimeMillis());
		// the stand-in takes the stored session id for a member feed
		HttpURLConnection connection = (HttpURLConnection) new URL("http://content.example/nieuws/").openConnection();
		// The token is sent under the cookie name exp_sessionid. An absent token is sent as an
		// empty string.
		connection.setRequestProperty("Cookie", "exp_sessionid=" + cookie.getString("loginToken", ""));
		assertEquals(200, connection.getResponseCode());
	}

	@Test
	public void anExpiredLoginSendsMainToLoginAndBack() {
		signIn(Host.PASSWORD);
		host.runUntil("the main screen", () -> host.top() instanceof MainActivity);
		SharedPreferences cookie = Host.context().getSharedPreferences("loginCookie", 0);
		// Setting the expiry one second in the past marks the stored login as expired.
		cookie.edit().putLong("expireDate", System.currentTimeMillis() - 1000).commit();

		MainActivity main = (MainActivity) host.launch(new Intent(Host.context(), MainActivity.class));
		// One step is enough here, because step launches any activity the app started during the
		// same pass.
		host.step();
		assertTrue(host.top() instanceof LoginActivity);
		assertTrue(cookie.getAll().isEmpty());

		signIn(Host.PASSWORD);
		// The test needs that same instance on top, so after the second login no new MainActivity
		// was started.
		host.runUntil("the same main screen", () -> host.top() == main);
		assertTrue(ContentHelper.checkIfUserIsLoggedIn(Host.context()));
	}

	@Test
	public void wrongPasswordStaysOnLogin() {
		signIn("fout");
		// The toast comes after the login request answers, so the test polls until one is shown.
		host.runUntil("the login toast", () -> ShadowToast.getLatestToast() != null);

		assertEquals(Host.context().getString(R.string.not_authorized), ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof LoginActivity);
		// Checking for the key rather than its value shows that no token was written at all.
		assertFalse(Host.context().getSharedPreferences("loginCookie", 0).contains("loginToken"));
	}
}
