package nl.welvator.nva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import nl.welvator.nva.activity.LoginActivity;
import nl.welvator.nva.activity.MainActivity;
import nl.welvator.nva.db.DatabaseHelper;
import nl.welvator.nva.db.LocalDatabase;
import nl.welvator.nva.network.HttpProcessor;
import nl.welvator.nva.utilities.Constants.JsonFeed;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part that Android does and Robolectric leaves undone: it launches the activities that
 * the app starts and keeps their back stack, runs the services that the app starts (an
 * IntentService handles its intent on the main thread, where its ResultReceiver answers), and runs
 * the main looper on the real clock. It also starts the stand-ins of stubs/ and, as a fresh process
 * would, clears the app's singletons. The tests and the start (Start) use it as a JUnit rule.
 */
public final class Host extends ExternalResource {
	public static final String USER = "jan";
	public static final String PASSWORD = "welkom123";
	private static final long TIMEOUT_MS = 30000;
	private static Process stubs;

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/** Intents for other apps (a PDF viewer, the calendar, the home screen), in the order started. */
	public final List<Intent> external = new ArrayList<>();
	private long clock = System.currentTimeMillis();

	@Override
	protected void before() throws Exception {
		startStubs();
	}

	/** Ends the app as its process would end: the next test's app starts without its singletons. */
	@Override
	protected void after() {
		while (!stack.isEmpty()) {
			stack.pop().pause().stop().destroy();
		}
		take(LocalBroadcastManager.class, "mInstance");
		HttpProcessor processor = (HttpProcessor) take(HttpProcessor.class, "instance");
		if (processor != null) {
			try {
				((RequestQueue) field(HttpProcessor.class, "requestQueue").get(processor)).stop();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		DatabaseHelper helper = (DatabaseHelper) take(DatabaseHelper.class, "instance");
		if (helper != null) {
			helper.close();
		}
		take(LocalDatabase.class, "instance");
		ImageLoader.getInstance().destroy();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts stubs/StubServer.java on port 80 unless something answers there already. */
	static synchronized void startStubs() throws Exception {
		if (stubs != null || answers()) {
			return;
		}
		File java = new File(System.getProperty("java.home"), "bin/java");
		stubs = new ProcessBuilder(java.getPath(), "stubs/StubServer.java")
				.redirectErrorStream(true).redirectOutput(new File("target/stubs.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(stubs::destroy));
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (!answers()) {
			if (System.currentTimeMillis() > deadline || !stubs.isAlive()) {
				throw new IllegalStateException("stubs/StubServer.java did not start; see target/stubs.log");
			}
			Thread.sleep(100);
		}
	}

	private static boolean answers() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 80), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static Object take(Class<?> type, String name) {
		try {
			Field field = field(type, name);
			Object value = field.get(null);
			field.set(null, null);
			return value;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Signs in from the launcher as the stand-in's user, then runs the host until the main screen's
	 * feed update has stored every feed of the stand-in and its images.
	 */
	public MainActivity signIn() {
		launch();
		runUntil("the login screen", () -> top() instanceof LoginActivity);
		type(R.id.username, USER);
		type(R.id.password, PASSWORD);
		tap(top().findViewById(R.id.button));
		runUntil("the feed update", () -> top() instanceof MainActivity && images() == IMAGES
				&& STORED.entrySet().stream().allMatch(e -> rows(e.getKey()) == e.getValue()));
		return top();
	}

	/** The rows that the stand-in's content gives per feed type, and its number of images. */
	static final Map<JsonFeed, Integer> STORED = new EnumMap<>(JsonFeed.class);
	static final int IMAGES = 15;
	static {
		for (JsonFeed feed : new JsonFeed[] {JsonFeed.JsonFeedPublicaties, JsonFeed.JsonFeedContact,
				JsonFeed.JsonFeedBeroepsbelangen, JsonFeed.JsonFeedOverNVA, JsonFeed.JsonFeedPijnwijzer, JsonFeed.JsonFeedWetenschap,
				JsonFeed.JsonFeedProfiel}) {
			STORED.put(feed, 1);
		}
		for (JsonFeed feed : new JsonFeed[] {JsonFeed.JsonFeedNieuws, JsonFeed.JsonFeedCongres, JsonFeed.JsonFeedSessies,
				JsonFeed.JsonFeedKwaliteit, JsonFeed.JsonFeedKwaliteitItem, JsonFeed.JsonFeedAios, JsonFeed.JsonFeedSecties,
				JsonFeed.JsonFeedRegistratie}) {
			STORED.put(feed, 2);
		}
		for (JsonFeed feed : new JsonFeed[] {JsonFeed.JsonFeedVacatures, JsonFeed.JsonFeedSprekers, JsonFeed.JsonFeedVirtualIssues,
				JsonFeed.JsonFeedAiosItem}) {
			STORED.put(feed, 3);
		}
	}

	public static long rows(JsonFeed feed) {
		try {
			return DatabaseHelper.getInstance(context()).getFeedStorageDao().queryBuilder().where().eq("feedType", feed).countOf();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static long images() {
		try {
			return DatabaseHelper.getInstance(context()).getImageDao().countOf();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the manifest's launcher activity, as the home screen does. */
	public Activity launch() {
		return launch(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
	}

	public Activity launch(Intent intent) {
		ActivityController<? extends Activity> below = stack.peek();
		if (below != null) {
			below.pause().windowFocusChanged(false);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup().windowFocusChanged(true);
		if (below != null) {
			below.stop();
		}
		stack.push(controller);
		return controller.get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top() {
		return stack.isEmpty() ? null : (T) stack.peek().get();
	}

	/** The Back key, as Android hands it to the activity on top. */
	public void back() {
		top().onBackPressed();
		step();
	}

	/**
	 * One pass of the host: the main looper runs up to the real time, each recorded service runs,
	 * each started activity of the app is launched and each finished one is destroyed.
	 * @return whether a service ran or the activities changed
	 */
	public boolean step() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long now = System.currentTimeMillis();
		main.idleFor(Duration.ofMillis(now - clock));
		clock = now;
		boolean changed = false;
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent; (intent = application.getNextStartedService()) != null; main.idle()) {
			runService(intent);
			changed = true;
		}
		for (Intent intent; (intent = application.getNextStartedActivity()) != null; changed = true) {
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(context().getPackageName())) {
				launch(intent);
			} else {
				external.add(intent);
			}
		}
		for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
			if (controller.get().isFinishing()) {
				boolean wasTop = controller == stack.peek();
				stack.remove(controller);
				if (wasTop) {
					controller.pause();
					if (!stack.isEmpty()) {
						stack.peek().restart().resume().windowFocusChanged(true);
					}
					controller.stop();
				}
				controller.destroy();
				changed = true;
			}
		}
		return changed;
	}

	private static void runService(Intent intent) {
		try {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
			if (controller.get() instanceof IntentService) {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(controller.get(), intent);
			} else {
				controller.startCommand(0, 1);
			}
			controller.destroy();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the host until the condition holds; fails after 30 seconds. */
	public void runUntil(String what, BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			step();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(10);
		}
	}

	/** Runs the host until no service has run and no activity has changed for two seconds. */
	public void settle() {
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 2000 && System.currentTimeMillis() < deadline) {
			if (step()) {
				quietSince = System.currentTimeMillis();
			}
			pause(10);
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Types the text into the field with the given id on the screen on top. */
	public void type(int field, String text) {
		((EditText) top().findViewById(field)).setText(text);
	}

	public void tap(View view) {
		view.performClick();
		step();
	}

	/** The activity on top and the texts that it shows, one per line. */
	public String screen() {
		StringBuilder out = new StringBuilder("== ").append(top().getClass().getSimpleName()).append('\n');
		texts(top().getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Context owner = dialog == null ? null : dialog.getContext();
		while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		if (dialog != null && dialog.isShowing() && owner == top()) {
			out.append("-- dialog\n");
			texts(dialog.getWindow().getDecorView(), out);
		}
		if (ShadowToast.getLatestToast() != null) {
			out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof EditText) {
			EditText edit = (EditText) view;
			out.append("[").append(edit.getText().length() > 0 ? edit.getText() : edit.getHint()).append("]\n");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageView && view.getContentDescription() != null) {
			out.append("(").append(view.getContentDescription()).append(")\n");
		} else if (view instanceof WebView) {
			String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
					? shadowOf((WebView) view).getLastLoadDataWithBaseURL().data : shadowOf((WebView) view).getLastLoadedUrl();
			if (html != null) {
				out.append(html.replaceAll("(?s)<img[^>]*>", "(afbeelding)").replaceAll("(?s)<[^>]*>", " ").replaceAll("\\s+", " ").trim()).append('\n');
			}
		}
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				texts(adapter.getView(i, null, (ViewGroup) view), out);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
