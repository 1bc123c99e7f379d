/*
 * Navigation steps shared by the browse tests. start and launch reach Now Playing, and row and
 * open work on the top activity's android.R.id.list. browse walks from Now Playing through
 * SelectSource to the Music Services level. Each step waits until the next screen has a list
 * adapter, so a caller can chain open calls by row position.
 */
package com.AlraRia.AlraRia;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

/** Steps the tests of the browsing jobs share: the app's start and the rows of a list screen. */
class BrowseSteps {
	/** Starts the app from ViewByRoom against a fresh stand-in and waits for Now Playing. */
	static AppHost start() throws Exception {
		return launch(AppHost.create(true));
	}

	/**
	 * Lets a test set up a host itself and then reach Now Playing the same way start does.
	 */
	static AppHost launch(AppHost host) {
		host.launch(ViewByRoom.class, new Intent(Intent.ACTION_MAIN));
		host.runUntil("Now Playing", () -> host.screenText().contains("Paper Boats"), 30000);
		return host;
	}

	static ListView list(AppHost host) {
		return host.top().findViewById(android.R.id.list);
	}

	/** The row view at this position of the top activity's list, laid out anew and scrolled into view. */
	static View row(AppHost host, int position) {
		// Lets queued work run once before the list is read, so views from the previous step are
		// in place.
		host.run(0);
		ListView list = list(host);
		host.runUntil("row " + position, () -> list.getAdapter() != null && list.getCount() > position, 20000);
		// setSelection is only called when the row is off screen, which leaves an already visible
		// list where it is.
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition())
			list.setSelection(position);
		host.runUntil("row " + position + " shown", () -> position >= list.getFirstVisiblePosition()
				&& position <= list.getLastVisiblePosition(), 5000);
		// Only visible rows are children, so the position is shifted by the first visible one:
		// with rows 3 to 9 on screen, position 5 is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps a list row and waits for the SelectMusic level it opens. */
	static void open(AppHost host, int position, String levelName) {
		row(host, position).performClick();
		host.runUntil(levelName, () -> host.top() instanceof SelectMusic && ((SelectMusic) host.top()).navLevelName
				.equals(levelName) && list(host).getAdapter() != null, 20000);
	}

	/** From Now Playing: the room's source, Browse, and the music services level. */
	static SelectMusic browse(AppHost host) {
		host.top().findViewById(R.id.selectmusic).performClick();
		host.runUntil("SelectSource", () -> host.top() instanceof SelectSource, 5000);
		// ViewByRoom.zoneSource serves as a row position in SelectSource; that row's change button
		// opens the browser.
		row(host, ViewByRoom.zoneSource).findViewById(R.id.change).performClick();
		host.runUntil("Music Services", () -> host.top() instanceof SelectMusic
				&& ((SelectMusic) host.top()).navLevelName.equals("Music Services") && list(host).getAdapter() != null, 20000);
		return (SelectMusic) host.top();
	}
}
