/*
 * Turns the server's SoapObject replies into the static state that ViewByRoom and WidgetConfig
 * read, with one method per kind of reply. It also builds per-position lists for the zone and
 * source screens. Every value is read by property name through text, num and bool, which return a
 * given fallback when a property is absent or, for numbers and booleans, cannot be parsed. Zone
 * and widget fields pass their current value as that fallback, while song fields pass fixed
 * defaults, so a missing song property clears the last value. The list getters read
 * ViewByRoom.zonesInfo, sourcesInfo and currentSongs, so those must be set first; getSourceInfo
 * also relies on sourcesInfo to turn a source ID into a position.
 */
package com.AlraRia.AlraRia;

import android.util.Xml;

import com.AlraRia.ksoap2.SoapObject;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Copies the server's replies into the static fields of ViewByRoom and WidgetConfig, and builds
 * the parallel zone and source lists the screens show. Zone lists hold the visible (not Hidden)
 * zones in server order; source lists hold every source in server order, so a source's position
 * is its index in GetAllSourcesInfo and GetCurrentSongForAllSources2. A missing property keeps the
 * field's default.
 */
public class CurrentInfo {

	/**
	 * GetApplicationInfo reply.
	 */
	static void getAppInfo(SoapObject appInfo) {
		// A null reply leaves every field exactly as it was.
		if (appInfo == null)
			return;
		// Only "true" or "false", in any case, changes the flag; any other text keeps the current
		// value.
		ViewByRoom.appInitialized = bool(appInfo, "AppInitialized", ViewByRoom.appInitialized);
		// An absent or non-numeric LastChangeEventID keeps the last known ID.
		ViewByRoom.lastChangedEventID = num(appInfo, "LastChangeEventID", ViewByRoom.lastChangedEventID);
	}

	/**
	 * GetSystemInfo reply.
	 */
	static void getSystemInfo(SoapObject systemInfo) {
		if (systemInfo == null)
			return;
		// The two version parts are read independently, so a reply carrying only the major part
		// updates just that one.
		ViewByRoom.webServicesMajorVersion = num(systemInfo, "WebServicesMajorVersion", ViewByRoom.webServicesMajorVersion);
		ViewByRoom.webServicesMinorVersion = num(systemInfo, "WebServicesMinorVersion", ViewByRoom.webServicesMinorVersion);
	}

	/**
	 * One ZoneInfo of GetAllZonesInfo: the room shown in ViewByRoom.
	 */
	static void getZoneInfo(SoapObject zoneInfo) {
		if (zoneInfo == null)
			return;
		// Each field passes its own current value as the fallback, so a ZoneInfo lacking a
		// property keeps whatever the previously shown room set, not zero.
		ViewByRoom.zoneName = text(zoneInfo, "Name", ViewByRoom.zoneName);
		ViewByRoom.power = bool(zoneInfo, "Power", ViewByRoom.power);
		ViewByRoom.zoneSource = num(zoneInfo, "SourceID", ViewByRoom.zoneSource);
		ViewByRoom.volume = num(zoneInfo, "Volume", ViewByRoom.volume);
		ViewByRoom.maxVolume = num(zoneInfo, "MaxVolume", ViewByRoom.maxVolume);
		ViewByRoom.volumeControlType = num(zoneInfo, "VolumeControlType", ViewByRoom.volumeControlType);
		ViewByRoom.volumeMinimum = num(zoneInfo, "VolumeMinimum", ViewByRoom.volumeMinimum);
		ViewByRoom.volumeMaximum = num(zoneInfo, "VolumeMaximum", ViewByRoom.volumeMaximum);
		ViewByRoom.volumeIncrement = num(zoneInfo, "VolumeIncrement", ViewByRoom.volumeIncrement);
		ViewByRoom.controllerFeatures = num(zoneInfo, "ControllerFeatures", ViewByRoom.controllerFeatures);
		ViewByRoom.EQMinimum = num(zoneInfo, "EQMinimum", ViewByRoom.EQMinimum);
		ViewByRoom.EQMaximum = num(zoneInfo, "EQMaximum", ViewByRoom.EQMaximum);
		ViewByRoom.EQIncrement = num(zoneInfo, "EQIncrement", ViewByRoom.EQIncrement);
		ViewByRoom.bass = num(zoneInfo, "Bass", ViewByRoom.bass);
		ViewByRoom.treble = num(zoneInfo, "Treble", ViewByRoom.treble);
		ViewByRoom.balance = num(zoneInfo, "Balance", ViewByRoom.balance);
		ViewByRoom.loudness = bool(zoneInfo, "Loudness", ViewByRoom.loudness);
		ViewByRoom.masterMode = bool(zoneInfo, "MasterMode", ViewByRoom.masterMode);
		ViewByRoom.partyMode = bool(zoneInfo, "PartyMode", ViewByRoom.partyMode);
		ViewByRoom.dnd = bool(zoneInfo, "DND", ViewByRoom.dnd);
		ViewByRoom.keypadLock = bool(zoneInfo, "KeypadLock", ViewByRoom.keypadLock);
		// The reply property is ResetVolumeOnPower while the field is resetPowerOnVolume; keep
		// this pairing when renaming either side.
		ViewByRoom.resetPowerOnVolume = bool(zoneInfo, "ResetVolumeOnPower", ViewByRoom.resetPowerOnVolume);
		ViewByRoom.powerOnVolume = num(zoneInfo, "PowerOnVolume", ViewByRoom.powerOnVolume);
		ViewByRoom.enableMuteOrPage = bool(zoneInfo, "EnableExtMuteOrPage", ViewByRoom.enableMuteOrPage);
		ViewByRoom.pageVolume = num(zoneInfo, "PageVolume", ViewByRoom.pageVolume);
	}

	/**
	 * One SourceInfo of GetAllSourcesInfo: the source of the room shown. currentSource is its
	 * position in ViewByRoom.sourcesInfo.
	 */
	static void getSourceInfo(SoapObject sourceInfo) {
		if (sourceInfo == null)
			return;
		ViewByRoom.sourceName = text(sourceInfo, "Name", ViewByRoom.sourceName);
		ViewByRoom.sourceType = num(sourceInfo, "SourceType", ViewByRoom.sourceType);
		ViewByRoom.mediaTypesSupported = num(sourceInfo, "MediaTypesSupported", ViewByRoom.mediaTypesSupported);

		// An absent or non-numeric SourceID falls back to the zone's SourceID, so getZoneInfo must
		// run first for the same room.
		int sourceID = num(sourceInfo, "SourceID", ViewByRoom.zoneSource);
		// The raw ID stays when sourcesInfo does not list it. For example, IDs [3, 5, 8] with
		// SourceID 5 give currentSource 1, but SourceID 9 leaves it at 9.
		ViewByRoom.currentSource = sourceID;
		ArrayList<Integer> sourceIDs = getSourceIDs();
		for (int i = 0; i < sourceIDs.size(); i++) {
			// Integer == int unboxes, so this compares by value; if IDs repeat, the first matching
			// position wins.
			if (sourceIDs.get(i) == sourceID) {
				ViewByRoom.currentSource = i;
				break;
			}
		}
	}

	/**
	 * One CurrentSong of GetCurrentSongForAllSources2: what the room's source is playing.
	 */
	static void getCurrentSong(SoapObject currentSong) {
		if (currentSong == null)
			return;
		// Song fields fall back to fixed values rather than current ones, so a property missing
		// from this song clears what the previous song set.
		ViewByRoom.name = text(currentSong, "Name", null);
		ViewByRoom.displayXML = text(currentSong, "DisplayXML", null);
		// metaD is never null: an absent DisplayXML or a null metadata result becomes an empty
		// list.
		ViewByRoom.metaD = metadata(ViewByRoom.displayXML);
		ViewByRoom.artworkID = text(currentSong, "ArtworkID", null);
		// An empty ArtworkID is treated as no artwork, so readers only have to check for null.
		if ("".equals(ViewByRoom.artworkID))
			ViewByRoom.artworkID = null;
		ViewByRoom.controls = num(currentSong, "Controls", 0);
		ViewByRoom.duration = num(currentSong, "Duration", 0);
		ViewByRoom.progress = num(currentSong, "Progress", 0);
		// A missing or unparseable Status counts as ViewByRoom.STOPPED.
		ViewByRoom.status = num(currentSong, "Status", ViewByRoom.STOPPED);
		ViewByRoom.flags = num(currentSong, "Flags", 0);
		ViewByRoom.mediaType = text(currentSong, "MediaType", "");
		ViewByRoom.queueCount = num(currentSong, "QueueCount", 0);
		ViewByRoom.queueSongIndex = num(currentSong, "QueueSongIndex", 0);
		ViewByRoom.repeatMode = num(currentSong, "RepeatMode", 0);
		ViewByRoom.shuffleMode = bool(currentSong, "ShuffleMode", false);
		ViewByRoom.favorite = bool(currentSong, "Favorite", false);
		ViewByRoom.serviceType = text(currentSong, "ServiceType", null);
	}

	/**
	 * The widget's room, one ZoneInfo of GetAllZonesInfo.
	 */
	static void getWidgetZoneInfo(SoapObject zoneInfo) {
		if (zoneInfo == null)
			return;
		WidgetConfig.currentZoneName = text(zoneInfo, "Name", WidgetConfig.currentZoneName);
		WidgetConfig.currentZoneSource = num(zoneInfo, "SourceID", WidgetConfig.currentZoneSource);
		WidgetConfig.currentZonePower = bool(zoneInfo, "Power", WidgetConfig.currentZonePower);
	}

	/**
	 * What the widget's room plays: a CurrentSong of GetCurrentSongForAllSources2 or the reply of
	 * GetCurrentSong3. The title is the first metadata line (else the song's Name).
	 */
	static void getWidgetCurrentSong(SoapObject currentSong) {
		if (currentSong == null)
			return;
		String displayXML = text(currentSong, "DisplayXML", null);
		ArrayList<String> lines = metadata(displayXML);
		// The title prefers the first metadata line; with no DisplayXML or no lines it uses Name,
		// and then an empty string.
		WidgetConfig.songTitle = lines.size() > 0 ? lines.get(0) : text(currentSong, "Name", "");
		// artist is reset first so that a song without an Artist does not keep the previous song's
		// artist.
		WidgetConfig.artist = null;
		if (displayXML != null) {
			try {
				// A DisplayXML that fails to parse leaves artist null, which the next step turns
				// into an empty string.
				WidgetConfig.artist = getArtist(displayXML);
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			}
		}
		// After this step artist is never null: no Artist element, an empty one, or a parse error
		// all give "".
		if (WidgetConfig.artist == null)
			WidgetConfig.artist = "";
		WidgetConfig.flags = num(currentSong, "Flags", 0);
		WidgetConfig.mediaType = text(currentSong, "MediaType", "");
		WidgetConfig.artworkID = text(currentSong, "ArtworkID", null);
		if ("".equals(WidgetConfig.artworkID))
			WidgetConfig.artworkID = null;
	}

	/**
	 * Returns the text of the first Artist element of a DisplayXML, or null when there is none.
	 */
	static String getArtist(String displayXML) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(displayXML));
		// getEventType starts at START_DOCUMENT, so the loop sees every event up to the end of the
		// document.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "Artist".equals(parser.getName())) {
				// nextText reads the element's text and moves to its end tag; an Artist that
				// contains child elements makes it throw, which getWidgetCurrentSong treats as no
				// artist.
				String artist = parser.nextText().trim();
				// Text that is only whitespace counts as no artist.
				return artist.length() == 0 ? null : artist;
			}
		}
		return null;
	}

	/**
	 * Uses the same order and filter as getZonePowers, getZoneSources and getZoneIDs, so index i
	 * of each list describes the same visible zone.
	 */
	static ArrayList<String> getZoneNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (SoapObject zone : visibleZones())
			names.add(text(zone, "Name", ""));
		return names;
	}

	static ArrayList<Boolean> getZonePowers() {
		ArrayList<Boolean> powers = new ArrayList<Boolean>();
		for (SoapObject zone : visibleZones())
			powers.add(bool(zone, "Power", false));
		return powers;
	}

	static ArrayList<Integer> getZoneSources() {
		ArrayList<Integer> sources = new ArrayList<Integer>();
		for (SoapObject zone : visibleZones())
			sources.add(num(zone, "SourceID", 0));
		return sources;
	}

	static ArrayList<Integer> getZoneIDs() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (SoapObject zone : visibleZones())
			ids.add(num(zone, "ZoneID", 0));
		return ids;
	}

	/**
	 * Covers every SoapObject item of sourcesInfo, so positions line up with getSourceIDs and
	 * getSourceTypes.
	 */
	static ArrayList<String> getSourceNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (SoapObject source : items(ViewByRoom.sourcesInfo))
			names.add(text(source, "Name", ""));
		return names;
	}

	static ArrayList<Integer> getSourceIDs() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (SoapObject source : items(ViewByRoom.sourcesInfo))
			ids.add(num(source, "SourceID", ids.size()));
		return ids;
	}

	static ArrayList<Integer> getSourceTypes() {
		ArrayList<Integer> types = new ArrayList<Integer>();
		for (SoapObject source : items(ViewByRoom.sourcesInfo))
			types.add(num(source, "SourceType", 0));
		return types;
	}

	/**
	 * The metadata lines of each source's current song, by source position; null for a source
	 * whose song has no DisplayXML.
	 */
	static ArrayList<ArrayList<String>> getMetaDs() {
		// One entry per SoapObject item of currentSongs; unlike metadata(), this keeps
		// DisplayXML.getMetadata's own result, which may be null.
		ArrayList<ArrayList<String>> metaDs = new ArrayList<ArrayList<String>>();
		for (SoapObject song : items(ViewByRoom.currentSongs)) {
			String displayXML = text(song, "DisplayXML", null);
			metaDs.add(displayXML == null ? null : DisplayXML.getMetadata(displayXML));
		}
		return metaDs;
	}

	/**
	 * A zone is hidden only when Hidden parses as true; an absent or other value keeps it visible.
	 */
	private static ArrayList<SoapObject> visibleZones() {
		ArrayList<SoapObject> zones = new ArrayList<SoapObject>();
		for (SoapObject zone : items(ViewByRoom.zonesInfo))
			if (!bool(zone, "Hidden", false))
				zones.add(zone);
		return zones;
	}

	/**
	 * The items of a list reply; an item that is not a SoapObject is skipped.
	 */
	private static ArrayList<SoapObject> items(SoapObject list) {
		ArrayList<SoapObject> items = new ArrayList<SoapObject>();
		// A null reply field gives an empty list, so every getter returns empty lists until that
		// field is set.
		if (list != null)
			for (int i = 0; i < list.getPropertyCount(); i++)
				if (list.getProperty(i) instanceof SoapObject)
					items.add((SoapObject) list.getProperty(i));
		return items;
	}

	private static ArrayList<String> metadata(String displayXML) {
		// Wraps DisplayXML.getMetadata so that callers never receive null.
		ArrayList<String> lines = displayXML == null ? null : DisplayXML.getMetadata(displayXML);
		return lines == null ? new ArrayList<String>() : lines;
	}

	private static String text(SoapObject object, String name, String otherwise) {
		// Only the first property with this name is read; a SoapPrimitive yields its text through
		// toString.
		Object value = object.getProperty(name);
		// A property sent with xsi:nil="true" is stored as null, so it reads the same as an absent
		// one.
		return value == null ? otherwise : value.toString();
	}

	private static int num(SoapObject object, String name, int otherwise) {
		try {
			// Trimming lets " 42 " parse as 42; an absent property becomes "", which throws and so
			// returns otherwise.
			return Integer.parseInt(text(object, name, "").trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static boolean bool(SoapObject object, String name, boolean otherwise) {
		// Only true or false, in any case, count; "1", "yes" or an absent property return
		// otherwise.
		String value = text(object, name, "").trim();
		if (value.equalsIgnoreCase("true"))
			return true;
		if (value.equalsIgnoreCase("false"))
			return false;
		return otherwise;
	}
}
