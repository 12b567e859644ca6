package com.garrivan.localnews41;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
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

	static final File DATA_DIR = new File("/data/data/com.garrivan.localnews41");

	@BeforeClass
	public static void startServers() throws Exception {
		DATA_DIR.mkdirs();
		new File(DATA_DIR, "station_presets.plist").delete();
		StandIns.start();
	}

	@After
	public void terminateApp() {
		RuntimeEnvironment.getApplication().onTerminate();
		new File(DATA_DIR, "station_presets.plist").delete();
	}

	/** Starts the app as the launcher does and returns its main screen. */
	protected static LocalNewsActivity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.garrivan.localnews41");
		return (LocalNewsActivity) Robolectric.buildActivity(LocalNewsActivity.class, launcher).setup().get();
	}

	/** Starts the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the UI thread run until the condition holds (background loads post their results to it). */
	protected static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
