/*
 * Drives the queue screen (ViewQueue) with Robolectric against an AlraRiaServer whose zone-0
 * source queue each test sets up, then compares what the list shows with what the server holds.
 * The helpers read the server's titles, the adapter's titles and each row's playing mark.
 * longQueue builds a 300-song queue with one known song playing at index 180 and launches the app.
 * Each test opens the queue from Now Playing and uses runUntil to wait for the list and the server
 * to agree, because loads and server changes finish asynchronously; then it acts and waits again.
 */
package com.AlraRia.AlraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AlraRiaServer;

@RunWith(RobolectricTestRunner.class)
public class QueueTest {
	/**
	 * Titles of source 0's queue in server order, the reference every shown list is compared with.
	 */
	static List<String> titles(AlraRiaServer server) {
		List<String> titles = new ArrayList<>();
		for (AlraRiaServer.Song s : server.queue(0))
			titles.add(s.title);
		return titles;
	}

	/**
	 * A null adapter, as before the first load binds one, gives an empty list instead of failing,
	 * so runUntil conditions can poll this from the start.
	 */
	static List<String> shown(AppHost host) {
		List<String> shown = new ArrayList<>();
		ListAdapter adapter = BrowseSteps.list(host).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			shown.add((String) adapter.getItem(i));
		return shown;
	}

	/**
	 * True only when the row's qplaying view is visible; BrowseSteps.row supplies the row view for
	 * that position.
	 */
	static boolean marked(AppHost host, int position) {
		return BrowseSteps.row(host, position).findViewById(R.id.qplaying).getVisibility() == View.VISIBLE;
	}

	/** A queue of 300 songs with Paper Boats playing at 180. */
	static AppHost longQueue() throws Exception {
		// The queue is built after create and before launch, so the app's first read already sees
		// 300 songs.
		AppHost host = AppHost.create(true);
		AlraRiaServer server = AppHost.server;
		List<AlraRiaServer.Song> songs = new ArrayList<>();
		// Every index except 180 gets a fresh 60-second track, so the only song the tests expect
		// to be marked sits at 180.
		for (int i = 0; i < 300; i++)
			songs.add(i == 180 ? server.song("track:102") : server.addTrack("Long", "Queue Band", "Song " + i, 60));
		// Changed through update, unlike the synchronized edits in later tests that are noted as
		// raising no change event.
		server.update(() -> {
			server.source(0).queue.clear();
			server.source(0).queue.addAll(songs);
			server.source(0).queueIndex = 180;
		});
		return BrowseSteps.launch(host);
	}

	@Test
	public void viewPlayRemoveShuffleAndClearTheQueue() throws Exception {
		AppHost host = longQueue();
		AlraRiaServer server = AppHost.server;
		host.top().findViewById(R.id.queue).performClick();
		// Up to 20 s for the screen to be ViewQueue and show every title in server order.
		host.runUntil("the whole queue", () -> host.top() instanceof ViewQueue && shown(host).equals(titles(server)), 20000);
		// Each load request is recorded as "StartIndex+MaxItems". The first takes 100 from 130,
		// covering 130 to 229 around index 180. Pages of 50 then run 230, 280 (the last asks past
		// 299) and 80, 30. The final request is 0+30, because only 0 to 29 remain.
		List<String> windows = new ArrayList<>();
		for (AlraRiaServer.Call call : server.calls("GetCurrentQueue2"))
			windows.add(call.arg("StartIndex") + "+" + call.arg("MaxItems"));
		// the window around the playing song, the rest after it, then the rest before it
		assertEquals(Arrays.asList("130+100", "230+50", "280+50", "80+50", "30+50", "0+30"), windows);
		assertTrue(marked(host, 180));
		assertTrue(!marked(host, 179) && !marked(host, 181));

		// Clicking a row plays it. The server's queueIndex moves to 182 and the mark leaves 180.
		BrowseSteps.row(host, 182).performClick();
		host.runUntil("song 182 plays", () -> server.source(0).queueIndex == 182, 10000);
		assertTrue(marked(host, 182) && !marked(host, 180));

		// Edit mode gives rows a check box; positions 0, 1 and 299 are checked.
		shadowOf(host.top()).clickMenuItem(R.id.edit_queue);
		for (int position : new int[] { 0, 1, 299 })
			BrowseSteps.row(host, position).findViewById(R.id.selected).performClick();
		// The expected titles are built by removing the highest index first, so earlier removals
		// do not shift the later indexes.
		List<String> left = new ArrayList<>(titles(server));
		left.remove(299);
		left.remove(1);
		left.remove(0);
		host.top().findViewById(R.id.remove).performClick();
		host.runUntil("checked songs removed", () -> titles(server).equals(left) && shown(host).equals(left), 20000);
		// Two removed songs lay before the playing one at 182, so it now sits at 180.
		assertEquals(180, server.source(0).queueIndex);
		assertTrue(marked(host, 180));
		BrowseSteps.row(host, 170).performClick();
		host.runUntil("song 170 plays", () -> server.source(0).queueIndex == 170, 10000);
		assertTrue(marked(host, 170) && !marked(host, 180));

		// The wait needs shuffle mode on, an order different from before, and the list matching
		// the server again.
		shadowOf(host.top()).clickMenuItem(R.id.shuffle_gueue);
		host.runUntil("shuffled", () -> server.source(0).shuffleMode && !titles(server).equals(left)
				&& shown(host).equals(titles(server)), 20000);
		// the playing song keeps its place, and the mark stays on it
		assertEquals(left.get(170), shown(host).get(170));
		assertTrue(marked(host, 170));

		// Clearing the queue leaves the queue screen for ViewByRoom.
		shadowOf(host.top()).clickMenuItem(R.id.clear_queue);
		host.runUntil("cleared", () -> host.top() instanceof ViewByRoom, 10000);
		assertTrue(server.queue(0).isEmpty());
	}

	/** The queue shrank on the server since Now Playing counted it: the pages past its end are empty. */
	@Test
	public void pagesPastTheEndOfAShrunkQueueAreEmpty() throws Exception {
		AppHost host = longQueue();
		AlraRiaServer server = AppHost.server;
		host.top().findViewById(R.id.queue).performClick();
		host.runUntil("the whole queue", () -> host.top() instanceof ViewQueue && shown(host).equals(titles(server)), 20000);
		// The server keeps only 200 songs, while the screen still holds the 300 it loaded; the
		// shuffle forces a reload.
		server.update(() -> server.source(0).queue.subList(200, 300).clear());
		shadowOf(host.top()).clickMenuItem(R.id.shuffle_gueue);
		// The list keeps all 300 rows; only the first 200 must match. Pages past the server's end
		// come back empty without ending the load.
		host.runUntil("what is left", () -> shown(host).size() == 300
				&& shown(host).subList(0, 200).equals(titles(server)), 20000);
	}

	/** While the queue reloads after a removal, a row the list binds (as on a scroll) is one the reload has. */
	@Test
	public void rowsBoundWhileReloadingAfterARemoval() throws Exception {
		AppHost host = longQueue();
		host.top().findViewById(R.id.queue).performClick();
		host.runUntil("the whole queue", () -> host.top() instanceof ViewQueue
				&& shown(host).equals(titles(AppHost.server)), 20000);
		ViewQueue queue = (ViewQueue) host.top();
		shadowOf(queue).clickMenuItem(R.id.edit_queue);
		BrowseSteps.row(host, 299).findViewById(R.id.selected).performClick();
		queue.findViewById(R.id.remove).performClick();
		// qItemName at 299 means the reload has started with the new count but may not have filled
		// every row.
		host.runUntil("the reload under way", () -> queue.qItemName.length == 299, 20000);
		ListView list = BrowseSteps.list(host);
		ListAdapter adapter = list.getAdapter();
		// The adapter may be null mid-reload. Otherwise the last row is bound directly, as a
		// scroll would do, before its data has arrived.
		if (adapter != null)
			adapter.getView(adapter.getCount() - 1, null, list);
		host.runUntil("the rest", () -> shown(host).equals(titles(AppHost.server)), 20000);
	}

	@Test
	public void aFailedFirstRequestShowsAnEmptyQueue() throws Exception {
		AppHost host = BrowseSteps.start();
		// Every GetCurrentQueue2 call fails. The screen must show its single "No Items Found" row,
		// and the loading dialog must be closed.
		AppHost.server.failing.add("GetCurrentQueue2");
		host.top().findViewById(R.id.queue).performClick();
		host.runUntil("the empty queue", () -> host.top() instanceof ViewQueue
				&& shown(host).equals(Arrays.asList("No Items Found")), 20000);
		assertFalse(SelectMusic.loadingPleaseWaitDialog.isShowing());
	}

	/** Songs were added elsewhere since Now Playing counted the queue: the counted ones show. */
	@Test
	public void songsAddedSinceTheCountLeaveTheCountedOnesShown() throws Exception {
		AppHost host = longQueue();
		AlraRiaServer server = AppHost.server;
		// Copies songs 200 to 299 before they are cleared, so they can be added back later.
		List<AlraRiaServer.Song> added = new ArrayList<>(server.queue(0).subList(200, 300));
		server.update(() -> server.source(0).queue.subList(200, 300).clear());
		// Waits until the app has counted the shortened queue.
		host.runUntil("the new count", () -> ViewByRoom.queueCount == 200, 10000);
		synchronized (server) { // no change event: the count stays until the next one
			server.source(0).queue.addAll(added);
		}
		// The server now holds 300 songs again, but the app's count is still 200; only those 200
		// must show.
		host.top().findViewById(R.id.queue).performClick();
		host.runUntil("the counted songs", () -> host.top() instanceof ViewQueue
				&& shown(host).equals(titles(server).subList(0, 200)), 20000);
	}

	/** The queue was emptied elsewhere since Now Playing read the playing song: it shows as empty. */
	@Test
	public void aQueueEmptiedSinceTheCountShowsEmpty() throws Exception {
		AppHost host = longQueue();
		// The playing index stays 180 while the queue becomes empty, and the app has not yet been
		// told.
		synchronized (AppHost.server) { // no change event yet
			AppHost.server.source(0).queue.clear();
		}
		host.top().findViewById(R.id.queue).performClick();
		host.runUntil("ViewQueue", () -> host.top() instanceof ViewQueue, 5000);
		ViewQueue queue = (ViewQueue) host.top();
		// The load must run to FINISHED rather than stop on an error, and its result is the
		// empty-queue row.
		host.runUntil("the load done", () -> queue.LMI.getStatus() == AsyncTask.Status.FINISHED, 20000);
		assertFalse(queue.LMI.isCancelled()); // as a load that threw is (on a device the app would end)
		assertEquals(Arrays.asList("No Items Found"), shown(host));
	}
}
