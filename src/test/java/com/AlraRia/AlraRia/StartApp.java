/*
 * Runs the app from ViewByRoom for a set time, then reports where it ended up: the top screen's
 * class and text on standard output, and a PNG screenshot. The native graphics mode lets the
 * screenshot hold drawn pixels.
 */
package com.AlraRia.AlraRia;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: runs the app from ViewByRoom under Robolectric against the stand-in server,
 * with the saved server address set to 127.0.0.1 (by default), for -Dseconds (default 20); then prints the
 * texts of the screen it reached and saves a screenshot to target/screen.png. Run it with
 * mvn -q test -Dtest=StartApp (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void run() throws Exception {
		AppHost host = AppHost.create(true);
		host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		// The seconds system property sets the run length; when it is unset the app runs 20 × 1000
		// = 20 000 ms.
		host.run(1000L * Integer.getInteger("seconds", 20));
		System.out.println("Screen: " + host.top().getClass().getSimpleName() + "\n" + host.screenText());
		host.screenshot("target/screen.png");
	}
}
