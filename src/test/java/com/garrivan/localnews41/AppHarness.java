package com.garrivan.localnews41;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

/**
 * Runs the app as the phone does: Robolectric creates LocalNewsApp from the manifest, the stand-in servers answer
 * the app's hosts, and the station presets live where LocalNews keeps them (/data/data/&lt;package&gt;).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	/**
	 * An absolute path on the machine that runs the tests; the app reads and writes its presets
	 * here.
	 */
	static final File DATA_DIR = new File("/data/data/com.garrivan.localnews41");

	@BeforeClass
	public static void startServers() throws Exception {
		DATA_DIR.mkdirs();
		// Each test class starts from the default presets, so a file left by an earlier run cannot
		// change the city or zip.
		new File(DATA_DIR, "station_presets.plist").delete();
		StandIns.start();
	}

	@After
	public void terminateApp() {
		// Ends the app after every test and removes the presets it saved, so no test sees a place
		// another test chose.
		RuntimeEnvironment.getApplication().onTerminate();
		new File(DATA_DIR, "station_presets.plist").delete();
	}

	/** Starts the app as the launcher does and returns its main screen. */
	protected static LocalNewsActivity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.garrivan.localnews41");
		// setup() takes the activity through create, start and resume, as a launch would.
		return (LocalNewsActivity) Robolectric.buildActivity(LocalNewsActivity.class, launcher).setup().get();
	}

	/** The activity shown in the current tab of the main screen. */
	protected static LSNActivity currentTab(LocalNewsActivity main) {
		// The tabs' activities belong to the LocalActivityManager, keyed by tab tag.
		return (LSNActivity) main.getLocalActivityManager().getActivity(main.getTabHost().getCurrentTabTag());
	}

	/** Selects a tab of the main screen and returns its screen once its list has loaded. */
	protected static LSNActivity tab(LocalNewsActivity main, int index) {
		main.getTabHost().setCurrentTab(index);
		LSNActivity tab = currentTab(main);
		list(tab);
		return tab;
	}

	/** The list of a screen, once its feed has loaded. */
	protected static ListView list(Activity activity) {
		await(() -> activity.findViewById(R.id.categoryList) != null
				&& ((ListView) activity.findViewById(R.id.categoryList)).getAdapter() != null);
		return (ListView) activity.findViewById(R.id.categoryList);
	}

	/** The text a screen's TextView shows. */
	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The titles of a list's rows, section headers left out. */
	protected static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Disabled rows are section headers; any other enabled item must be a Category or the
			// cast fails.
			if (list.getAdapter().isEnabled(i)) {
				titles.add(((Category) list.getAdapter().getItem(i)).getTitle());
			}
		}
		return titles;
	}

	/** Taps the row of a list whose item is the category (or setting) with the given title. */
	protected static void tapRow(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Setting rows are not Categories and match by their string form.
			String text = item instanceof Category ? ((Category) item).getTitle() : String.valueOf(item);
			if (title.equals(text) && list.getAdapter().isEnabled(i)) {
				// The row's view is null; position and id are both i.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Starts the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) {
		// getNextStartedActivity takes the intent off the queue, so a second call returns the
		// activity started after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// The cast is unchecked: a caller expecting a different type fails with
			// ClassCastException at its assignment.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The timer threads alive (java.util.Timer names its thread "Timer-N"). */
	protected static long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	/** Lets the UI thread run until the condition holds (background loads post their results to it). */
	protected static void await(BooleanSupplier condition) {
		// Gives up after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Runs the tasks queued on the main looper, then sleeps so background threads can post
			// more.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
