/*
 * Base for the Robolectric job tests. Before each test it starts the device servers and drops the
 * Core singleton. startApp then opens the app as a launch would. waitFor keeps both the main
 * looper and background threads moving, so asynchronous results reach the UI before a test checks
 * them.
 */
package com.torrorel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.torrorel.control.TorroRelActivity;
import com.torrorel.control.UIMainActivity;
import com.torrorel.model.Core;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.Devices;

/** Starts the app as the phone does, against the device stand-ins on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
	/**
	 * Replaced before every test by freshPhone. Subclasses read the servers' request logs through
	 * it.
	 */
	protected Devices devices;

	@Before
	public void freshPhone() throws Exception {
		devices = Devices.start();
		// Sets Core's static _instance to null through reflection, so profiles held by the
		// previous test's Core do not leak in. Subclasses call freshPhone again mid-test when they
		// need the same reset.
		Field instance = Core.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** TorroRelActivity, then the main screen it opens. */
	protected UIMainActivity startApp() {
		Activity splash = Robolectric.buildActivity(TorroRelActivity.class).setup().get();
		// The splash must have started the next activity and be finishing. Its intent is reused so
		// UIMainActivity receives whatever the splash put in it.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertTrue(splash.isFinishing());
		return Robolectric.buildActivity(UIMainActivity.class, next).setup().get();
	}

	/** Runs the main looper and lets background threads work until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Gives a 20 000 ms deadline, checked only while the condition is still false.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Robolectric's main looper does not run posted tasks by itself, so work that
			// background threads post to the UI is run here. The 20 ms sleep gives those threads
			// time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One last drain, so UI updates posted alongside the condition are applied before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static android.content.Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
