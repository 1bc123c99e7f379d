/*
 * Drives the app's activities and services inside Robolectric much as Android would, so a scenario
 * can launch a screen, wait for a condition and read what is shown. The host keeps its own back
 * stack of ActivityControllers, a parallel list of request codes, and a map of running services
 * keyed by class name. step() is the heartbeat. It brings Wi-Fi up when the app has enabled it,
 * advances the paused main looper by the real time elapsed, and then has dispatch() carry out
 * queued service stops and starts, activity starts and finishes until nothing is left. Only one
 * host is current at a time; create() tears down the previous host's services and restarts the
 * server.
 */
package com.AlraRia.AlraRia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.InetAddress;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.AlraRiaServer;

/**
 * The Android host's part for running the app under Robolectric: it starts the stand-in server,
 * sets the device's Wi-Fi and network state, starts and stops the activities and services that
 * the app asks for, hands activity results back, and lets real time pass (the main looper's clock
 * follows the wall clock) so that the app's timers, tasks and broadcasts run.
 */
public class AppHost {
	/**
	 * Real milliseconds slept at the end of each step, giving the server and the app's background
	 * threads time to run between looper passes.
	 */
	static final int STEP_MS = 20;
	/** The loopback network of this host: the server is NET.1 and the device NET.2 (-Dalraria.net). */
	static final String NET = System.getProperty("alraria.net", "127.0.0");
	static final String SERVER_IP = NET + ".1";
	static AlraRiaServer server;
	/**
	 * The host whose services create() must destroy before a new host replaces it.
	 */
	private static AppHost current;
	/** The search the app last started (Activity.startSearch) and not yet submitted, or null. */
	static Search search;

	static {
		// As on Android, URLConnection.getContent() gives the response's stream whatever its type
		// (the JVM's own handlers would turn images into AWT image sources).
		try {
			// The content handler factory can be set only once per JVM; the Error from a second
			// attempt is ignored, so the first factory stays in place.
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * stack and requestCodes are parallel: index i holds the code the activity at index i was
	 * started with, or -1 when no result is expected.
	 */
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	final List<Integer> requestCodes = new ArrayList<>();
	/**
	 * Keyed by class name, so each service class has at most one instance, reused for every start.
	 */
	final Map<String, Service> services = new HashMap<>();
	/**
	 * Incremented before each onStartCommand, so start IDs begin at 1.
	 */
	int startId;
	/**
	 * Records whether the host has put the device on Wi-Fi; this is separate from WifiManager's
	 * enabled flag, which the app itself may change.
	 */
	boolean wifiOn;
	/** Whether the device joins its Wi-Fi network once the app turns Wi-Fi on. */
	boolean joinsWifi = true;
	/**
	 * Wall-clock time of the previous step; step() advances the looper by the difference.
	 */
	long lastStep = System.currentTimeMillis();

	/** Starts a fresh stand-in server and a device with Wi-Fi on; saves the server's address if asked. */
	public static AppHost create(boolean saveServerIP) throws IOException {
		if (current != null) // the last test's services stop polling, as the device is a new one
			for (Service service : current.services.values())
				service.onDestroy();
		if (server != null)
			server.stop();
		server = AlraRiaServer.start("stubs/server-data.xml", SERVER_IP);
		// A search started under the previous host must not be submitted under this one.
		search = null;
		AppHost host = new AppHost();
		// Wi-Fi is turned on before the host becomes current, so the app finds a connected network
		// on its first launch.
		host.setWifi(true);
		current = host;
		if (saveServerIP)
			host.app.getSharedPreferences(ViewByRoom.PREFS_NAME, Context.MODE_PRIVATE).edit()
					.putString("CT Server IP", SERVER_IP).commit();
		return host;
	}

	/** Turns the device's Wi-Fi on (connected, address NET.2) or off. */
	public void setWifi(boolean on) throws IOException {
		wifiOn = on;
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(on);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The address is set even when Wi-Fi is off; only the network state below tells on from
		// off.
		shadowOf(info).setInetAddress(InetAddress.getByName(NET + ".2"));
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on);
		// the active network first: setting it to none clears every network's info
		shadowOf(connectivity).setActiveNetworkInfo(on ? network : null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
	}

	/** Starts an activity as the launcher (or another app) would. */
	public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		// setClass makes the intent explicit, so open() can read the class name from its
		// component.
		intent.setClass(app, activityClass);
		open(intent, -1);
		// open() has just pushed the new controller, so top() is the launched activity; step()
		// then runs its first posted work.
		T activity = activityClass.cast(top());
		step();
		return activity;
	}

	/** What Android's search dialog is given when an activity starts a search. */
	static class Search {
		String initialQuery;
		ComponentName launchActivity;
		Bundle appData;
	}

	/**
	 * Records Activity.startSearch in place of showing Android's search dialog.
	 */
	@Implements(SearchManager.class)
	public static class SearchDialog extends ShadowSearchManager {
		@Implementation
		protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
				Bundle appSearchData, boolean globalSearch) {
			search = new Search();
			search.initialQuery = initialQuery;
			search.launchActivity = launchActivity;
			search.appData = appSearchData;
		}
	}

	/**
	 * Submits the search the app started, as the search dialog does when the user presses search:
	 * an ACTION_SEARCH intent with the query and the app's search data to the searchable activity
	 * (the starting activity when the manifest marks it searchable, else its default_searchable).
	 */
	public void submitSearch(String query) throws PackageManager.NameNotFoundException {
		if (search == null)
			throw new AssertionError("no search was started");
		PackageManager pm = app.getPackageManager();
		ActivityInfo info = pm.getActivityInfo(search.launchActivity, PackageManager.GET_META_DATA);
		String target = search.launchActivity.getClassName();
		// When the starting activity is not searchable itself, its own default_searchable
		// meta-data is used, or else the application's.
		if (info.metaData == null || !info.metaData.containsKey("android.app.searchable")) {
			Bundle meta = info.metaData != null && info.metaData.containsKey("android.app.default_searchable")
					? info.metaData : pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
			target = meta.getString("android.app.default_searchable");
			// A relative name such as ".SearchActivity" is resolved against the package name.
			if (target.startsWith("."))
				target = app.getPackageName() + target;
		}
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.setComponent(new ComponentName(app.getPackageName(), target));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(SearchManager.QUERY, query);
		intent.putExtra(SearchManager.USER_QUERY, query);
		if (search.appData != null)
			intent.putExtra(SearchManager.APP_DATA, search.appData);
		// Cleared before opening, so a second submit without a new startSearch fails.
		search = null;
		open(intent, -1);
		step();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Lets real time pass for the given milliseconds while the host does its part. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		// A do-while, so even run(0) performs one step.
		do
			step();
		while (System.currentTimeMillis() < end);
	}

	/** Runs until the condition holds; fails after timeoutMillis. */
	public void runUntil(String what, BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			// The failure message includes the screen's text to show what the app displayed
			// instead.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; screen: " + screenText());
			step();
		}
	}

	void step() {
		joinWifi();
		long now = System.currentTimeMillis();
		// Advances Robolectric's paused clock by the wall time since the last step, at least 1 ms
		// so that messages due now still run; 35 ms since the last step idles 35 ms of looper
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - lastStep)));
		lastStep = now;
		dispatch();
		try {
			Thread.sleep(STEP_MS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of dropping it.
			Thread.currentThread().interrupt();
		}
	}

	/** The device joins its Wi-Fi network once the app has turned Wi-Fi on. */
	private void joinWifi() {
		// Joins only on a change from not joined to enabled; setting joinsWifi to false keeps the
		// device off the network while Wi-Fi is enabled.
		if (joinsWifi && !wifiOn && ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
			try {
				setWifi(true);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Carries out what the app asked of the system since the last step. */
	void dispatch() {
		boolean busy = true;
		// Repeats until a full pass finds nothing to do, since each handled request, and the
		// looper idle after it, can queue new ones.
		while (busy) {
			busy = false;
			Intent service;
			// Stops are drained before starts, so a service both stopped and started since the
			// last pass ends up running, as a new instance if one was running.
			while ((service = shadowOf(app).getNextStoppedService()) != null) {
				Service running = services.remove(service.getComponent().getClassName());
				if (running != null)
					running.onDestroy();
				busy = true;
			}
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				startService(service);
				busy = true;
			}
			ShadowActivity.IntentForResult started;
			while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
				open(started.intent, started.requestCode);
				busy = true;
			}
			// Scans from the top and closes at most one finishing activity per pass, because
			// closing shifts indexes and resumes the activity below.
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					close(i);
					busy = true;
					break;
				}
			}
			if (busy)
				shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		Service service = services.get(name);
		if (service == null) {
			try {
				// A service that is not running is built and created once; later starts only call
				// onStartCommand.
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, service);
		}
		service.onStartCommand(intent, 0, ++startId);
	}

	private void open(Intent intent, int requestCode) {
		String name = intent.getComponent().getClassName();
		// With FLAG_ACTIVITY_CLEAR_TOP, the lowest instance of that class and everything above it
		// are destroyed, and a fresh instance is then created instead of reusing the old one.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).get().getClass().getName().equals(name)) {
					while (stack.size() > i)
						destroy(stack.size() - 1);
					break;
				}
			}
		}
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause().stop();
		Class<? extends Activity> activityClass;
		try {
			activityClass = Class.forName(name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
		stack.add(controller);
		requestCodes.add(requestCode);
		// setup() runs create, start, postCreate, resume and visible, so the activity is shown and
		// resumed on return.
		controller.setup();
	}

	private void destroy(int index) {
		// Removes the entry from both parallel lists before tearing the activity down.
		ActivityController<? extends Activity> controller = stack.remove(index);
		requestCodes.remove(index);
		controller.pause().stop().destroy();
	}

	/** Closes a finished activity and hands its result to the one below it. */
	private void close(int index) {
		Activity finished = stack.get(index).get();
		int requestCode = requestCodes.get(index);
		// Only a finishing top activity hands back a result and resumes the one below; a finished
		// activity lower down is simply destroyed.
		boolean wasTop = index == stack.size() - 1;
		destroy(index);
		if (!wasTop || stack.isEmpty())
			return;
		ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
		// restart() brings the stopped activity back to started, so onActivityResult arrives
		// before onResume, as on Android.
		below.restart();
		if (requestCode >= 0) {
			ShadowActivity result = shadowOf(finished);
			// onActivityResult is protected, so it is called by reflection with the finished
			// activity's result code and data.
			ReflectionHelpers.callInstanceMethod(Activity.class, below.get(), "onActivityResult",
					ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, result.getResultCode()),
					ClassParameter.from(Intent.class, result.getResultIntent()));
		}
		below.resume();
	}

	/** The texts shown by the top activity and by a dialog showing over it. */
	public String screenText() {
		StringBuilder text = new StringBuilder();
		if (top() != null)
			collectText(top().getWindow().getDecorView(), text);
		// Only the latest dialog is checked, and only while it is showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			collectText(dialog.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collectText(View view, StringBuilder text) {
		// Views that are not visible, and everything inside them, are left out.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence shown = ((TextView) view).getText();
			if (shown != null && shown.length() > 0)
				text.append(shown).append('\n');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectText(((ViewGroup) view).getChildAt(i), text);
	}

	/** Saves a picture of the top activity's window as a PNG file. */
	public void screenshot(String file) throws IOException {
		View root = top().getWindow().getDecorView();
		// A view that is not laid out yet is 0x0, and createBitmap rejects a zero size, so each
		// side is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * A WebView that takes the frame its layout gives it, as on a device (Robolectric's WebView
	 * leaves setFrame to its empty provider, so its size stays 0x0).
	 */
	@Implements(WebView.class)
	public static class SizedWebView extends ShadowWebView {
		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			// Runs View's own setFrame on the real view instead of WebView's override.
			return Shadow.directlyOn(realView, View.class, "setFrame",
					ClassParameter.from(int.class, left), ClassParameter.from(int.class, top),
					ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
		}
	}

	/**
	 * SystemClock.sleep that lets real time pass, as on a device, instead of moving Robolectric's
	 * clock on at once (the host moves that clock with the wall clock). Like Android's, it is not
	 * cut short by an interrupt.
	 */
	@Implements(SystemClock.class)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			// Uses nanoTime, which does not move with wall-clock changes, and converts the
			// milliseconds to nanoseconds.
			long end = System.nanoTime() + millis * 1000000L;
			boolean interrupted = false;
			for (long left; (left = end - System.nanoTime()) > 0;) {
				try {
					// Splits what is left into milliseconds and leftover nanoseconds; 2,500,000 ns
					// left sleeps 2 ms plus 500000 ns.
					Thread.sleep(left / 1000000L, (int) (left % 1000000L));
				} catch (InterruptedException e) {
					// An interrupt is noted, and sleeping goes on until the full time has passed.
					interrupted = true;
				}
			}
			// The interrupt status is restored on return so that callers still see it.
			if (interrupted)
				Thread.currentThread().interrupt();
		}
	}
}
