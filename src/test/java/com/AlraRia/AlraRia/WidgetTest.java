/*
 * Checks the home-screen widget from placement to removal. placeWidget runs the app once, closes
 * it, changes AppHost.server and opens WidgetConfig for a new widget ID. pick then chooses a room
 * and checks that the configure result carries that ID. The tests then poll the widget's views
 * through Robolectric's AppWidgetManager shadow as WebService updates them.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget, configured by WidgetConfig and kept current by WebService. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * The three fields are set by placeWidget and read by pick and widgetUntil, so placeWidget
	 * must run first.
	 */
	AppHost host;
	ShadowAppWidgetManager widgets;
	int widgetID;

	/**
	 * Starts the app, closes it, changes the server, then places a widget as the home screen would;
	 * returns the rooms WidgetConfig lists.
	 */
	List<String> placeWidget(Runnable changeWhileClosed) throws Exception {
		host = AppHost.create(true);
		Activity app = host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("Now Playing", () -> host.screenText().contains("Paper Boats"), 30000);
		// The back press closes the app, and no screen may be on top before the server changes.
		app.onBackPressed();
		host.runUntil("app closed", () -> host.top() == null, 5000);
		// A change made while the app is closed shows whether WidgetConfig fetches the rooms anew.
		AppHost.server.update(changeWhileClosed);
		widgets = shadowOf(AppWidgetManager.getInstance(host.app));
		// Views are rebuilt on every widget update, so getViewFor shows the latest update.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		widgetID = widgets.createWidget(CTWidget.class, R.layout.widget);
		WidgetConfig config = host.launch(WidgetConfig.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID));
		ListView rooms = config.getListView();
		// The adapter is set only once the rooms have arrived, so a null adapter means the list is
		// not ready yet.
		host.runUntil("rooms", () -> rooms.getAdapter() != null, 10000);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rooms.getCount(); i++)
			names.add(String.valueOf(rooms.getItemAtPosition(i)));
		return names;
	}

	void pick(String room) {
		WidgetConfig config = (WidgetConfig) host.top();
		ListView rooms = config.getListView();
		for (int i = 0; i < rooms.getCount(); i++)
			if (rooms.getItemAtPosition(i).equals(room))
				rooms.performItemClick(rooms.getAdapter().getView(i, null, rooms), i, i);
		host.runUntil("configured", () -> host.top() == null, 10000);
		// A configure activity must finish with RESULT_OK and the widget's ID, or the home screen
		// would not add the widget.
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(widgetID, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	View widgetUntil(String what, Predicate<View> shows) {
		// Polls the widget's current view for up to 20 s and returns it once the check passes.
		host.runUntil("widget " + what, () -> shows.test(widgets.getViewFor(widgetID)), 20000);
		return widgets.getViewFor(widgetID);
	}

	static String text(View widget, int id) {
		return String.valueOf(((TextView) widget.findViewById(id)).getText());
	}

	static boolean shown(View widget, int id) {
		return widget.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static int picture(View widget) {
		// A drawable not made from a resource gives −1, which is how cover art is told apart from
		// the built-in pictures.
		return shadowOf(((ImageView) widget.findViewById(R.id.widgetcoverart)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void widgetListsTheRoomsJustFetchedAndShowsAndSwitchesThePickedOne() throws Exception {
		List<String> rooms = placeWidget(() -> AppHost.server.zone(0).name = "Lounge");
		// The name changed while the app was closed is listed, so the rooms were fetched for this
		// configuration.
		assertEquals(List.of("Lounge", "Kitchen", "Bedroom"), rooms);
		pick("Lounge");
		assertTrue(host.app.getSharedPreferences(ViewByRoom.PREFS_NAME, 0).getBoolean("Widget Running", false));
		View widget = widgetUntil("the room's song", w -> text(w, R.id.widgetzonename).equals("Lounge")
				&& text(w, R.id.widgetsongtitle).equals("Paper Boats") && shown(w, R.id.widgetpoweroff));
		assertEquals("Ada Brooks", text(widget, R.id.widgetartist));
		assertEquals("cover art, not a resource", -1, picture(widget));

		widget.findViewById(R.id.widgetpoweroff).performClick();
		widgetUntil("the room off", w -> shown(w, R.id.widgetpoweron) && shown(w, R.id.offbackground));
		assertFalse(AppHost.server.zone(0).power);
		// The power tap reached the server for zone 0.
		assertEquals("0", AppHost.server.calls("SetZonePower").get(0).arg("ZoneID"));

		// the widget is removed from the home screen, the last one
		new CTWidget().onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		// The disabled broadcast, sent when the last widget is removed, clears Widget Running.
		assertFalse(host.app.getSharedPreferences(ViewByRoom.PREFS_NAME, 0).getBoolean("Widget Running", true));
	}

	@Test
	public void widgetPictureFollowsTheSourceType() throws Exception {
		placeWidget(() -> {});
		pick("Kitchen");
		widgetUntil("FM tuner", w -> text(w, R.id.widgetzonename).equals("Kitchen") && picture(w) == R.drawable.amfm);
		// Each server change is followed by a wait for the picture to change: band 4 shows the
		// weather picture, source 1 internet radio and source 4 the other-device logo.
		AppHost.server.update(() -> AppHost.server.source(2).band = 4);
		widgetUntil("weather band", w -> picture(w) == R.drawable.weather1);
		AppHost.server.update(() -> AppHost.server.zone(1).sourceID = 1);
		widgetUntil("internet radio", w -> picture(w) == R.drawable.i_net_radio
				&& text(w, R.id.widgetsongtitle).equals("Jazz Lounge Radio"));
		AppHost.server.update(() -> AppHost.server.zone(1).sourceID = 4);
		widgetUntil("other device", w -> picture(w) == R.drawable.mce_logo);
	}

	@Test
	public void widgetShowsWifiOffAndNotConnectedAndItsLogoOpensTheApp() throws Exception {
		placeWidget(() -> {});
		pick("Bedroom");
		widgetUntil("the room", w -> text(w, R.id.widgetzonename).equals("Bedroom"));
		// Wi-Fi off and a stopped server are told apart: the first shows WiFi off, the second Not
		// Connected to AlraRia.
		host.setWifi(false);
		widgetUntil("Wi-Fi off", w -> shown(w, R.id.ncbackground) && text(w, R.id.notconnected).equals("WiFi off"));
		host.setWifi(true);
		AppHost.server.stop();
		View widget = widgetUntil("not connected", w -> shown(w, R.id.ncbackground)
				&& text(w, R.id.notconnected).equals("Not Connected to AlraRia"));
		// The logo opens ViewByRoom even while the widget shows Not Connected.
		widget.findViewById(R.id.widgetlogo).performClick();
		host.runUntil("the app", () -> host.top() instanceof ViewByRoom, 5000);
	}
}
