/*
 * Stand-in for the AlraRia music server (the server that commands the players in every room); the
 * server itself is not rebuilt here. Test source: started in-process by the tests and the app's
 * start command, seeded from stubs/server-data.xml.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the AlraRia music server, the server that commands the players in every room.
 * That server is not rebuilt here: this class only answers the calls the app makes, from state it
 * keeps in memory and seeds from a data file (stubs/server-data.xml). It listens on one loopback
 * address only (127.0.0.1 for the start): SOAP 1.1 on port 8731 at /AlraRia/WebServices/2009/07 and HTTP on port 80 for
 * /AlraRia/GetImage.ashx, /AlraRia/Images/... and the pages of web-page devices. It also receives
 * the UDP commands (port 5200) that those pages send, in place of the device.
 *
 * A Set call changes what the Get calls return and raises LastChangeEventID. Every call
 * received is kept in calls. State is read and changed under this object's lock.
 */
public class AlraRiaServer {
	public static final int SOAP_PORT = 8731;
	public static final int HTTP_PORT = 80;
	public static final int UDP_PORT = 5200;
	public static final String SOAP_PATH = "/AlraRia/WebServices/2009/07";
	static final String NS = "http://AlraRia.com/WebService/2009/07";

	// source types
	public static final int MEDIA_PLAYER = 1, TUNER = 2, EXTERNAL_DEVICE = 4, WEB_DEVICE = 8;
	// play status
	public static final int STOPPED = 0, PAUSED = 1, PLAYING = 2;
	// level flags: group headers, play buttons, check boxes, refresh menu
	static final int HEADERS = 16, PLAY_BUTTONS = 4096, CHECKBOXES = 8192, REFRESH = 16384;
	// item flags
	static final int TRACK = 1, STREAM = 2, STATION = 4, CONTAINER = 8, SELECTABLE = 8192;
	// control bits the server sets from the queue position
	static final int NEXT_ENABLED = 0x01000000, PREV_ENABLED = 0x02000000, QUEUE_ENABLED = 0x04000000;
	static final int VOLUME_MIN = 0, VOLUME_MAX = 100, EQ_MIN = -10, EQ_MAX = 10;
	// tuner bands: id, lowest, highest, step
	static final int[][] BANDS = { { 1, 530, 1710, 10 }, { 2, 875, 1079, 2 }, { 4, 162400, 162550, 25 } };

	public static class Zone {
		public int id, sourceID, volume, maxVolume, volumeControlType, controllerFeatures;
		public int bass, treble, balance, powerOnVolume, pageVolume;
		public String name;
		public boolean hidden, power, loudness, masterMode, partyMode, dnd, keypadLock, resetVolumeOnPower,
				enableExtMuteOrPage;
		/** Time (System.currentTimeMillis) at which the room turns itself off; 0 when no sleep is set. */
		public long sleepAt;
	}

	public static class Source {
		public int id, type, mediaTypes, controls;
		public String name;
		// media player
		public final List<Song> queue = new ArrayList<Song>();
		public int queueIndex, status, progress, repeatMode;
		public boolean shuffleMode;
		List<Song> unshuffled;
		// tuner: current band, tuned frequency and presets (frequency to name) per band
		public int band;
		public boolean scanning;
		public final Map<Integer, Integer> tuned = new HashMap<Integer, Integer>();
		public final Map<Integer, TreeMap<Integer, String>> presets = new HashMap<Integer, TreeMap<Integer, String>>();
		// web-page device: pages {width, height, touch 1/0} and commands (label to UDP text)
		public final List<int[]> pages = new ArrayList<int[]>();
		public final Map<String, String> commands = new LinkedHashMap<String, String>();
	}

	/** A library track (flags TRACK) or an internet radio station (flags STREAM). */
	public static class Song {
		public String id, title, artist, album, albumID, genre, artworkID, service;
		public int duration, flags, controls;
		public boolean favorite;
	}

	public static class Album {
		public String id, title, artist, artworkID;
		public final List<Song> tracks = new ArrayList<Song>();
	}

	public static class Playlist {
		public String id, name;
		public int repeatMode;
		public boolean shuffleMode;
		public final List<Song> songs = new ArrayList<Song>();
	}

	public static class Wakeup {
		public String name = "", playlistID = "";
		/** sourceID -1: the room's current source. */
		public int days, startHour, startMinute, endHour, endMinute, startVolume, endVolume, sourceID;
		public boolean enabled, enabledEndTime;
	}

	/** One request: the method name and its arguments (text, null, or a nested map for an object). */
	public static class Call {
		public final String method;
		public final Map<String, Object> args;

		Call(String method, Map<String, Object> args) {
			this.method = method;
			this.args = args;
		}

		public String arg(String name) {
			Object value = args.get(name);
			return value == null ? null : value.toString();
		}

		@Override
		public String toString() {
			return method + args;
		}
	}

	/** Every SOAP call received, oldest first. */
	public final List<Call> calls = new CopyOnWriteArrayList<Call>();
	/** Methods answered with a fault, as by a server that fails them. */
	public final List<String> failing = new CopyOnWriteArrayList<String>();
	/** Every UDP command received from a web-page device's page. */
	public final List<String> udpReceived = new CopyOnWriteArrayList<String>();
	/** When set, GetBrowserOptionsForZone lists the pages at this host instead of the server's own. */
	public String pageHost;

	private String serverName, version;
	private int webServicesMajor, webServicesMinor;
	private final List<Zone> zones = new ArrayList<Zone>();
	private final List<Source> sources = new ArrayList<Source>();
	private final List<Album> albums = new ArrayList<Album>();
	private final List<Song> stations = new ArrayList<Song>();
	private final Map<String, Song> songs = new LinkedHashMap<String, Song>();
	private final List<Playlist> playlists = new ArrayList<Playlist>();
	private final Map<Integer, List<Wakeup>> wakeups = new HashMap<Integer, List<Wakeup>>();
	private boolean appInitialized = true;
	private String taskName = "";
	private int taskProgress = 100;
	private int changeEventID = 1;
	private int nextID = 1000;
	private long shuffleSeed = 1;
	private HttpServer soap, http;
	private ExecutorService pool;
	private DatagramSocket udp;
	private String address;

	/**
	 * Loads dataFile (a path, or else a class-path resource) and binds the ports on address (a
	 * loopback address: 127.0.0.1 for the start, another for hosts running side by side).
	 */
	public static AlraRiaServer start(String dataFile, String address) throws IOException {
		AlraRiaServer server = new AlraRiaServer();
		server.address = address;
		server.load(dataFile);
		server.listen();
		return server;
	}

	public void stop() {
		if (soap != null)
			soap.stop(0);
		if (http != null)
			http.stop(0);
		if (udp != null)
			udp.close();
		if (pool != null)
			pool.shutdownNow();
	}

	// ---- state for tests and the host ----

	public synchronized Zone zone(int id) {
		checkSleep();
		for (Zone z : zones)
			if (z.id == id)
				return z;
		return null;
	}

	public synchronized List<Zone> zones() {
		checkSleep();
		return new ArrayList<Zone>(zones);
	}

	public synchronized Source source(int id) {
		return id >= 0 && id < sources.size() ? sources.get(id) : null;
	}

	/** The queue of the room's source (empty when that source is no media player). */
	public synchronized List<Song> queue(int zoneID) {
		Zone z = zone(zoneID);
		return z == null ? null : new ArrayList<Song>(sources.get(z.sourceID).queue);
	}

	public synchronized List<Playlist> playlists() {
		return new ArrayList<Playlist>(playlists);
	}

	public synchronized List<Wakeup> wakeupItems(int zoneID) {
		return new ArrayList<Wakeup>(wakeupList(zoneID));
	}

	public synchronized List<Album> albums() {
		return new ArrayList<Album>(albums);
	}

	public synchronized Song song(String id) {
		return songs.get(id);
	}

	/** While not initialized, GetApplicationInfo reports the task and its progress in percent. */
	public synchronized void setAppInitialized(boolean initialized, String task, int progress) {
		appInitialized = initialized;
		taskName = task == null ? "" : task;
		taskProgress = progress;
		changed();
	}

	/** Runs a change to the state (e.g. fields of zone(0)) under the lock and raises LastChangeEventID. */
	public synchronized void update(Runnable change) {
		change.run();
		changed();
	}

	/** Adds a track to the library, and its album when there is none of that title and artist. */
	public synchronized Song addTrack(String albumTitle, String artist, String title, int duration) {
		Album album = null;
		for (Album a : albums)
			if (a.title.equals(albumTitle) && a.artist.equals(artist))
				album = a;
		if (album == null) {
			album = new Album();
			album.id = "album:" + nextID++;
			album.title = albumTitle;
			album.artist = artist;
			album.artworkID = "aw-" + nextID++;
			albums.add(album);
		}
		Song s = track(album, "track:" + nextID++, title, duration);
		changed();
		return s;
	}

	public List<Call> calls(String method) {
		List<Call> found = new ArrayList<Call>();
		for (Call c : calls)
			if (c.method.equals(method))
				found.add(c);
		return found;
	}

	// ---- seed data ----

	private void load(String dataFile) throws IOException {
		File file = new File(dataFile);
		InputStream in = file.exists() ? new FileInputStream(file)
				: AlraRiaServer.class.getResourceAsStream(dataFile.startsWith("/") ? dataFile : "/" + dataFile);
		if (in == null)
			throw new FileNotFoundException(dataFile);
		Element root;
		try {
			root = builder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("cannot read " + dataFile + ": " + e, e);
		} finally {
			in.close();
		}
		serverName = text(root, "name", "AlraRia Server");
		version = text(root, "version", "1.0");
		webServicesMajor = num(root, "webServicesMajorVersion", 2);
		webServicesMinor = num(root, "webServicesMinorVersion", 0);
		for (Element e : elements(root, "zone")) {
			Zone z = new Zone();
			z.id = num(e, "id", zones.size());
			z.name = text(e, "name", "Room " + z.id);
			z.hidden = flag(e, "hidden");
			z.power = flag(e, "power");
			z.sourceID = num(e, "source", 0);
			z.volume = num(e, "volume", 20);
			z.maxVolume = num(e, "maxVolume", VOLUME_MAX);
			z.volumeControlType = num(e, "volumeControlType", 1);
			z.controllerFeatures = num(e, "features", 0);
			z.bass = num(e, "bass", 0);
			z.treble = num(e, "treble", 0);
			z.balance = num(e, "balance", 0);
			z.loudness = flag(e, "loudness");
			z.masterMode = flag(e, "masterMode");
			z.partyMode = flag(e, "partyMode");
			z.dnd = flag(e, "dnd");
			z.keypadLock = flag(e, "keypadLock");
			z.resetVolumeOnPower = flag(e, "resetVolumeOnPower");
			z.powerOnVolume = num(e, "powerOnVolume", 20);
			z.enableExtMuteOrPage = flag(e, "enableExtMuteOrPage");
			z.pageVolume = num(e, "pageVolume", 30);
			zones.add(z);
		}
		for (Element e : elements(root, "source")) {
			Source s = new Source();
			s.id = num(e, "id", sources.size());
			if (s.id != sources.size())
				throw new IOException("source " + s.id + " is not at position " + s.id);
			s.name = text(e, "name", "Source " + s.id);
			s.type = num(e, "type", MEDIA_PLAYER);
			s.mediaTypes = num(e, "mediaTypes", 0);
			s.controls = num(e, "controls", 0);
			s.band = num(e, "band", 0);
			for (Element b : elements(e, "band")) {
				int band = num(b, "id", 0);
				TreeMap<Integer, String> names = new TreeMap<Integer, String>();
				for (Element p : elements(b, "preset"))
					names.put(num(p, "freq", 0), text(p, "name", ""));
				s.presets.put(band, names);
				s.tuned.put(band, num(b, "tuned", bandInfo(band)[1]));
			}
			for (Element p : elements(e, "page"))
				s.pages.add(new int[] { num(p, "width", 320), num(p, "height", 480), flag(p, "touch") ? 1 : 0 });
			for (Element c : elements(e, "command"))
				s.commands.put(text(c, "label", ""), text(c, "code", ""));
			if (s.type == TUNER && !s.tuned.containsKey(s.band)) {
				s.band = Integer.lowestOneBit(s.mediaTypes);
				if (bandInfo(s.band) == null)
					throw new IOException("tuner " + s.id + " has no AM, FM or WX band");
				s.tuned.put(s.band, bandInfo(s.band)[1]);
			}
			sources.add(s);
		}
		for (Zone z : zones)
			if (z.sourceID < 0 || z.sourceID >= sources.size())
				throw new IOException("room " + z.id + " has no source " + z.sourceID);
		for (Element e : elements(root, "album")) {
			Album a = new Album();
			a.id = text(e, "id", "album:" + nextID++);
			a.title = text(e, "title", "");
			a.artist = text(e, "artist", "");
			a.artworkID = text(e, "artwork", null);
			albums.add(a);
			for (Element t : elements(e, "track"))
				track(a, text(t, "id", "track:" + nextID++), text(t, "title", ""), num(t, "duration", 180));
		}
		for (Element e : elements(root, "station")) {
			Song s = new Song();
			s.id = text(e, "id", "station:" + nextID++);
			s.title = text(e, "title", "");
			s.genre = text(e, "genre", null);
			s.service = text(e, "service", null);
			s.controls = num(e, "controls", 0);
			s.flags = STREAM;
			stations.add(s);
			songs.put(s.id, s);
		}
		for (Element e : elements(root, "playlist")) {
			Playlist p = new Playlist();
			p.id = text(e, "id", "playlist:" + nextID++);
			p.name = text(e, "name", "");
			p.songs.addAll(seedSongs(e));
			playlists.add(p);
		}
		for (Element e : elements(root, "queue")) {
			Source s = sources.get(num(e, "source", 0));
			s.queue.addAll(seedSongs(e));
			s.queueIndex = num(e, "index", 0);
			s.status = s.queue.isEmpty() ? STOPPED : num(e, "status", STOPPED);
			s.progress = num(e, "progress", 0);
			s.repeatMode = num(e, "repeat", 0);
		}
		for (Element e : elements(root, "wakeup")) {
			Wakeup w = new Wakeup();
			w.name = text(e, "name", "");
			w.days = num(e, "days", 127);
			w.enabled = flag(e, "enabled");
			w.startHour = num(e, "startHour", 7);
			w.startMinute = num(e, "startMinute", 0);
			w.startVolume = num(e, "startVolume", 20);
			w.enabledEndTime = flag(e, "enabledEndTime");
			w.endHour = num(e, "endHour", 0);
			w.endMinute = num(e, "endMinute", 0);
			w.endVolume = num(e, "endVolume", 20);
			w.sourceID = num(e, "source", 0);
			w.playlistID = text(e, "playlist", "");
			wakeupList(num(e, "zone", 0)).add(w);
		}
	}

	private Song track(Album a, String id, String title, int duration) {
		Song s = new Song();
		s.id = id;
		s.title = title;
		s.artist = a.artist;
		s.album = a.title;
		s.albumID = a.id;
		s.artworkID = a.artworkID;
		s.duration = duration;
		s.flags = TRACK;
		a.tracks.add(s);
		songs.put(s.id, s);
		return s;
	}

	private List<Song> seedSongs(Element parent) throws IOException {
		List<Song> list = new ArrayList<Song>();
		for (Element item : elements(parent, "item")) {
			Song s = songs.get(item.getAttribute("id"));
			if (s == null)
				throw new IOException("no song " + item.getAttribute("id"));
			list.add(s);
		}
		return list;
	}

	private static List<Element> elements(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	private static String text(Element e, String name, String otherwise) {
		return e.hasAttribute(name) ? e.getAttribute(name) : otherwise;
	}

	private static int num(Element e, String name, int otherwise) {
		return e.hasAttribute(name) ? Integer.decode(e.getAttribute(name).trim()) : otherwise;
	}

	private static boolean flag(Element e, String name) {
		return Boolean.parseBoolean(e.getAttribute(name));
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder();
	}

	// ---- network ----

	private void listen() throws IOException {
		InetAddress local = InetAddress.getByName(address);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "AlraRiaServer");
			t.setDaemon(true);
			return t;
		});
		try {
			soap = HttpServer.create(new InetSocketAddress(local, SOAP_PORT), 0);
			soap.createContext(SOAP_PATH, this::handleSoap);
			soap.setExecutor(pool);
			http = HttpServer.create(new InetSocketAddress(local, HTTP_PORT), 0);
			http.createContext("/", this::handleHttp);
			http.setExecutor(pool);
		} catch (IOException e) {
			stop();
			throw e;
		}
		soap.start();
		http.start();
		try {
			udp = new DatagramSocket(new InetSocketAddress(local, UDP_PORT));
			pool.execute(this::receiveUdp);
		} catch (IOException e) {
			udp = null; // the pages still work; their commands are just not recorded
		}
	}

	private void receiveUdp() {
		byte[] buffer = new byte[2048];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				udpReceived.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void handleSoap(HttpExchange exchange) throws IOException {
		int code = 200;
		String body;
		try {
			if (!"POST".equals(exchange.getRequestMethod()) || !SOAP_PATH.equals(exchange.getRequestURI().getPath()))
				throw new IllegalArgumentException("POST SOAP requests to " + SOAP_PATH);
			Document doc;
			try (InputStream in = exchange.getRequestBody()) {
				doc = builder().parse(in);
			}
			Element method = null;
			NodeList bodies = doc.getElementsByTagNameNS("*", "Body");
			if (bodies.getLength() > 0)
				method = firstElement(bodies.item(0));
			if (method == null)
				throw new IllegalArgumentException("no method in the SOAP body");
			String name = method.getLocalName();
			Map<String, Object> args = arguments(method);
			calls.add(new Call(name, args));
			if (failing.contains(name))
				throw new IllegalArgumentException(name + " failed");
			String result = dispatch(name, args);
			body = "<" + name + "Response xmlns=\"" + NS + "\">"
					+ (result == null || result.isEmpty() ? "" : "<" + name + "Result>" + result + "</" + name + "Result>")
					+ "</" + name + "Response>";
		} catch (Exception e) {
			code = 500;
			body = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></s:Fault>";
		}
		String envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body
				+ "</s:Body></s:Envelope>";
		send(exchange, code, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element) n;
		return null;
	}

	/** Child elements by local name: a nested map for an element with children, null for nil, else the text. */
	private static Map<String, Object> arguments(Element parent) {
		Map<String, Object> args = new LinkedHashMap<String, Object>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) n;
			if (firstElement(e) != null)
				args.put(e.getLocalName(), arguments(e));
			else if ("true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil")))
				args.put(e.getLocalName(), null);
			else
				args.put(e.getLocalName(), e.getTextContent());
		}
		return args;
	}

	private void handleHttp(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq).toLowerCase(Locale.US),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		try {
			if (path.equalsIgnoreCase("/AlraRia/GetImage.ashx")) {
				String id = query.get("id");
				if (id == null || !imageIDs().contains(id)) {
					send(exchange, 404, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
					return;
				}
				String format = "png".equalsIgnoreCase(query.get("type")) ? "png" : "jpeg";
				int size = 130;
				send(exchange, 200, "image/" + format, image(id, dimension(query.get("width"), size),
						dimension(query.get("height"), size), format));
			} else if (path.equals("/AlraRia/Images/clear.gif")) {
				send(exchange, 200, "image/gif", image("clear", 1, 1, "gif"));
			} else if (path.equals("/AlraRia/Images/MCELogo.png")) {
				send(exchange, 200, "image/png", image("MCELogo", 140, 140, "png"));
			} else if (path.equals("/AlraRia/Images/iNetRadio.jpg")) {
				send(exchange, 200, "image/jpeg", image("iNetRadio", 140, 140, "jpeg"));
			} else {
				String page = devicePage(path);
				if (page == null)
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else
					send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static int dimension(String value, int otherwise) {
		try {
			return value == null ? otherwise : Math.max(1, Math.min(1024, Integer.parseInt(value)));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** A solid image whose colour derives from the ID, with a darker frame. */
	private static byte[] image(String id, int width, int height, String format) throws IOException {
		BufferedImage img = new BufferedImage(width, height,
				format.equals("gif") ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		float hue = (id.hashCode() & 0xFFFF) / 65535f;
		g.setColor(new Color(Color.HSBtoRGB(hue, 0.6f, 0.5f)));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(Color.HSBtoRGB(hue, 0.6f, 0.9f)));
		g.fillRect(width / 10, height / 10, width - 2 * (width / 10), height - 2 * (height / 10));
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	/** /AlraRia/Devices/<sourceID>/page<W>x<H>.html for a page that GetBrowserOptionsForZone lists. */
	private synchronized String devicePage(String path) {
		String prefix = "/AlraRia/Devices/";
		if (!path.startsWith(prefix))
			return null;
		for (Source s : sources)
			for (int[] p : s.pages)
				if (path.equals(prefix + pageURL(s, p).substring("~/Devices/".length()))) {
					StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=")
							.append(p[0]).append("\"><title>").append(escape(s.name)).append("</title><script>")
							.append("function send(command) { androidJI.udpSend('").append(address).append("', command); }")
							.append("</script></head><body style=\"width:").append(p[0]).append("px;height:").append(p[1])
							.append("px\"><h3>").append(escape(s.name)).append("</h3>");
					for (Map.Entry<String, String> c : s.commands.entrySet())
						html.append("<button onclick=\"send('")
								.append(escape(c.getValue().replace("\\", "\\\\").replace("'", "\\'")))
								.append("')\">").append(escape(c.getKey())).append("</button><br>");
					return html.append("</body></html>").toString();
				}
		return null;
	}

	private static String pageURL(Source s, int[] page) {
		return "~/Devices/" + s.id + "/page" + page[0] + "x" + page[1] + ".html";
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// ---- the calls ----

	/** Returns the Result's content (null or "" for none); throws IllegalArgumentException for a fault. */
	private synchronized String dispatch(String method, Map<String, Object> a) {
		checkSleep();
		Out o = new Out();
		Zone z;
		Source s;
		switch (method) {
		case "GetApplicationInfo":
			return o.add("AppInitialized", appInitialized).add("LastChangeEventID", changeEventID)
					.add("TaskName", taskName).add("TaskProgress", taskProgress).toString();
		case "GetSystemInfo":
			return o.add("Name", serverName).add("Version", version).add("WebServicesMajorVersion", webServicesMajor)
					.add("WebServicesMinorVersion", webServicesMinor).add("NumberOfZones", zones.size())
					.add("NumberOfSources", sources.size()).toString();
		case "GetAllZonesInfo":
			for (Zone each : zones)
				zoneInfo(o.open("ZoneInfo"), each).close("ZoneInfo");
			return o.toString();
		case "GetAllSourcesInfo":
			for (Source each : sources)
				o.open("SourceInfo").add("SourceID", each.id).add("Name", each.name).add("SourceType", each.type)
						.add("MediaTypesSupported", each.mediaTypes).close("SourceInfo");
			return o.toString();
		case "GetCurrentSongForAllSources2":
			for (Source each : sources)
				currentSong(o.open("CurrentSong"), each).close("CurrentSong");
			return o.toString();
		case "GetCurrentSong3":
			return currentSong(o, sourceOf(zone(a))).toString();

		// rooms
		case "SetZonePower":
			setPower(zone(a), bool(a, "Power"));
			break;
		case "SetAllZonesPower": {
			boolean on = bool(a, "Power");
			int delay = num(a, "SleepDelay");
			for (Zone each : zones)
				if (on || delay <= 0)
					setPower(each, on);
				else if (each.power)
					each.sleepAt = System.currentTimeMillis() + delay * 1000L;
			break;
		}
		case "SetZoneSleep":
			z = zone(a);
			z.sleepAt = bool(a, "EnableSleep") && z.power ? System.currentTimeMillis() + num(a, "SleepDelay") * 1000L : 0;
			break;
		case "SetZoneSource":
			z = zone(a);
			z.sourceID = source(num(a, "SourceID"), "SourceID").id;
			break;
		case "SetZoneVolume":
			z = zone(a);
			z.volume = clamp(num(a, "Volume"), VOLUME_MIN, z.maxVolume);
			break;
		case "AdjustZoneVolume":
			z = zone(a);
			z.volume = clamp(z.volume + num(a, "VolumeAdjust"), VOLUME_MIN, z.maxVolume);
			break;
		case "SetZoneName": {
			String name = str(a, "Name").trim();
			if (name.isEmpty())
				throw new IllegalArgumentException("a room needs a name");
			zone(a).name = name;
			break;
		}
		case "SetZoneLoudness":
			zone(a).loudness = bool(a, "Loudness");
			break;
		case "SetZoneMasterMode":
			zone(a).masterMode = bool(a, "MasterMode");
			break;
		case "SetZonePartyMode":
			zone(a).partyMode = bool(a, "PartyMode");
			break;
		case "SetZoneDND":
			zone(a).dnd = bool(a, "DND");
			break;
		case "SetZoneKeypadLock":
			zone(a).keypadLock = bool(a, "KeypadLock");
			break;
		case "SetZoneResetVolumeOnPower":
			zone(a).resetVolumeOnPower = bool(a, "ResetVolumeOnPower");
			break;
		case "SetZoneEnableExtMuteOrPage":
			zone(a).enableExtMuteOrPage = bool(a, "Enable");
			break;
		case "SetZoneBalance":
			zone(a).balance = clamp(num(a, "Balance"), EQ_MIN, EQ_MAX);
			break;
		case "SetZoneBass":
			zone(a).bass = clamp(num(a, "Bass"), EQ_MIN, EQ_MAX);
			break;
		case "SetZoneTreble":
			zone(a).treble = clamp(num(a, "Treble"), EQ_MIN, EQ_MAX);
			break;
		case "SetZonePowerOnVolume":
			zone(a).powerOnVolume = clamp(num(a, "PowerOnVolume"), VOLUME_MIN, VOLUME_MAX);
			break;
		case "SetZonePageVolume":
			zone(a).pageVolume = clamp(num(a, "PageVolume"), VOLUME_MIN, VOLUME_MAX);
			break;
		case "SetZoneMaxVolume":
			z = zone(a);
			z.maxVolume = clamp(num(a, "MaxVolume"), VOLUME_MIN, VOLUME_MAX);
			z.volume = Math.min(z.volume, z.maxVolume);
			break;

		// transport
		case "PlaySong":
			s = player(zone(a));
			if (!s.queue.isEmpty())
				s.status = PLAYING;
			break;
		case "PauseSong":
			s = player(zone(a));
			if (s.status == PLAYING)
				s.status = PAUSED;
			break;
		case "StopSong":
			s = player(zone(a));
			s.status = STOPPED;
			s.progress = 0;
			break;
		case "NextSong":
			s = player(zone(a));
			if (s.queueIndex < s.queue.size() - 1)
				playAt(s, s.queueIndex + 1);
			else if (s.repeatMode == 1 && !s.queue.isEmpty())
				playAt(s, 0);
			break;
		case "PreviousSong":
			s = player(zone(a));
			if (s.queueIndex > 0)
				playAt(s, s.queueIndex - 1);
			else if (s.repeatMode == 1 && !s.queue.isEmpty())
				playAt(s, s.queue.size() - 1);
			break;
		case "SetRating": {
			Song playing = current(player(zone(a)));
			if (playing == null)
				throw new IllegalArgumentException("nothing is playing");
			playing.favorite = num(a, "Rating") != 0;
			break;
		}
		case "SetQueueRepeatMode":
			player(zone(a)).repeatMode = clamp(num(a, "RepeatMode"), 0, 2);
			break;
		case "SetQueueShuffleMode":
			shuffle(player(zone(a)), bool(a, "ShuffleMode"));
			break;
		case "SetPositionInSong":
			s = player(zone(a));
			if (current(s) != null)
				s.progress = clamp(num(a, "Position"), 0, current(s).duration);
			break;

		// tuner
		case "TunerBand2":
			tuner(a);
			break;
		case "TunerDirect2": {
			s = tuner(a);
			int freq = frequency(s.band, str(a, "Station"));
			int[] band = bandInfo(s.band);
			if (freq < band[1] || freq > band[2])
				throw new IllegalArgumentException("no such station on this band");
			s.tuned.put(s.band, freq);
			s.scanning = false;
			break;
		}
		case "TunerStep2": {
			s = tuner(a);
			int[] band = bandInfo(s.band);
			int freq = s.tuned.get(s.band) + (bool(a, "Up") ? band[3] : -band[3]);
			s.tuned.put(s.band, freq > band[2] ? band[1] : freq < band[1] ? band[2] : freq);
			s.scanning = false;
			break;
		}
		case "TunerSeek2":
			s = tuner(a);
			seek(s, bool(a, "Up"));
			s.scanning = false;
			break;
		case "TunerScan2":
			s = tuner(a);
			s.scanning = bool(a, "Start");
			if (s.scanning)
				seek(s, true);
			break;

		// web-page device
		case "GetBrowserOptionsForZone":
			s = sourceOf(zone(a));
			for (int[] p : s.pages)
				o.open("BrowserOption").add("Width", p[0]).add("Height", p[1]).add("URL", pageHost == null ? pageURL(s, p) : "http://" + pageHost + pageURL(s, p).substring(1))
						.add("TouchEnabled", p[2] == 1).close("BrowserOption");
			return o.toString();

		// music
		case "GetMusicServicesForZone2":
			z = zone(a);
			if (sourceOf(z).type != MEDIA_PLAYER)
				return o.add("ID", "").add("Name", sourceOf(z).name).add("Flags", 0).add("TotalCount", 0).toString();
			return levelReply(level(""), 0, 0);
		case "GetMediaCollection2":
			return levelReply(collection(str(a, "CollectionID")), num(a, "StartIndex"), num(a, "MaxItems"));
		case "SearchMediaCollection2": {
			String id = str(a, "CollectionID");
			collection(id);
			return levelReply(level("search|" + id + "|" + str(a, "SearchText")), num(a, "StartIndex"),
					num(a, "MaxItems"));
		}
		case "SearchMediaCollectionByZone":
			zone(a);
			return levelReply(level("search||" + str(a, "SearchText")), num(a, "StartIndex"), num(a, "MaxItems"));
		case "RefreshMediaCollection":
			zone(a);
			collection(str(a, "CollectionID"));
			break;
		case "PlayMediaCollectionOrItem2":
			play(zone(a), str(a, "ItemID"), num(a, "AddToQueue"));
			break;
		case "GetImageCacheCollection": {
			List<String> ids = new ArrayList<String>(imageIDs());
			int start = clamp(num(a, "StartIndex"), 0, ids.size());
			List<String> page = ids.subList(start, end(start, num(a, "MaxItems"), ids.size()));
			o.add("TotalCount", ids.size()).add("StartIndex", start);
			if (!page.isEmpty()) {
				o.open("ImageIDList");
				for (String id : page)
					o.add("string", id);
				o.close("ImageIDList");
			}
			return o.toString();
		}

		// queue and playlists
		case "GetCurrentQueue2": {
			s = sourceOf(zone(a));
			int start = clamp(num(a, "StartIndex"), 0, s.queue.size());
			int end = end(start, num(a, "MaxItems"), s.queue.size());
			o.add("StartIndex", start).add("TotalCount", s.queue.size()).add("CurrentIndex", s.queueIndex);
			if (start < end) {
				o.open("MediaItems");
				for (Song song : s.queue.subList(start, end))
					o.open("MediaItem").add("ID", song.id).add("Name", song.title).add("Flags", song.flags)
							.add("DisplayXML", display(song)).add("ArtworkID", song.artworkID).close("MediaItem");
				o.close("MediaItems");
			}
			return o.toString();
		}
		case "PlayQueueItem": {
			s = player(zone(a));
			int index = num(a, "ItemIndex");
			if (index < 0 || index >= s.queue.size())
				throw new IllegalArgumentException("no queue item " + index);
			playAt(s, index);
			break;
		}
		case "DeleteQueueItem": {
			s = player(zone(a));
			int index = num(a, "ItemIndex");
			if (index < 0 || index >= s.queue.size())
				throw new IllegalArgumentException("no queue item " + index);
			Song removed = s.queue.remove(index);
			if (s.unshuffled != null)
				s.unshuffled.remove(removed);
			if (index < s.queueIndex)
				s.queueIndex--;
			else if (index == s.queueIndex)
				s.progress = 0;
			if (s.queueIndex >= s.queue.size())
				s.queueIndex = Math.max(0, s.queue.size() - 1);
			if (s.queue.isEmpty())
				s.status = STOPPED;
			break;
		}
		case "DeleteQueue":
			s = player(zone(a));
			s.queue.clear();
			s.unshuffled = s.shuffleMode ? new ArrayList<Song>() : null;
			s.queueIndex = 0;
			s.progress = 0;
			s.status = STOPPED;
			break;
		case "SaveQueueAsPlaylist": {
			s = player(zone(a));
			Map<String, Object> info = obj(a, "Info");
			String name = str(info, "Name").trim();
			if (name.isEmpty())
				throw new IllegalArgumentException("a playlist needs a name");
			Playlist p = null;
			for (Playlist each : playlists)
				if (each.name.equals(name))
					p = each;
			if (p == null) {
				p = new Playlist();
				p.id = "playlist:" + nextID++;
				p.name = name;
				playlists.add(p);
			}
			p.repeatMode = num(info, "RepeatMode");
			p.shuffleMode = bool(info, "ShuffleMode");
			p.songs.clear();
			p.songs.addAll(s.queue);
			break;
		}
		case "DeleteAlraRiaPlaylist":
			playlists.remove(playlist(str(obj(a, "Info"), "PlaylistID")));
			break;
		case "GetAlraRiaPlaylists":
			for (Playlist p : playlists)
				o.open("CTPlaylistInfo").add("PlaylistID", p.id).add("Name", p.name).add("RepeatMode", p.repeatMode)
						.add("ShuffleMode", p.shuffleMode).add("SongCount", p.songs.size()).close("CTPlaylistInfo");
			return o.toString();

		// wake to music
		case "GetZoneWakeupSchedule":
			for (Wakeup w : wakeupList(zone(a).id)) {
				o.open("WakeupScheduleItem").add("DaysOfTheWeek", w.days).add("Enabled", w.enabled)
						.add("EnabledEndTime", w.enabledEndTime);
				if (w.enabledEndTime)
					o.open("EndTime").add("Hour", w.endHour).add("Minute", w.endMinute).close("EndTime");
				o.add("EndVolume", w.endVolume).add("Name", w.name).add("PlaylistID", w.playlistID)
						.add("SourceID", w.sourceID).open("StartTime").add("Hour", w.startHour)
						.add("Minute", w.startMinute).close("StartTime").add("StartVolume", w.startVolume)
						.close("WakeupScheduleItem");
			}
			return o.toString();
		case "AddZoneWakeupScheduleItem":
			wakeupList(zone(a).id).add(wakeup(obj(a, "Item")));
			break;
		case "UpdateWakeupScheduleItem":
			wakeupList(zone(a).id).set(wakeupIndex(a), wakeup(obj(a, "Item")));
			break;
		case "DeleteZoneWakeupScheduleItem":
			wakeupList(zone(a).id).remove(wakeupIndex(a));
			break;
		default:
			throw new IllegalArgumentException("unknown method " + method);
		}
		changed();
		return null;
	}

	private void changed() {
		changeEventID++;
	}

	private void checkSleep() {
		for (Zone z : zones)
			if (z.sleepAt != 0 && System.currentTimeMillis() >= z.sleepAt) {
				z.sleepAt = 0;
				z.power = false;
				changed();
			}
	}

	private void setPower(Zone z, boolean on) {
		if (on && !z.power && z.resetVolumeOnPower)
			z.volume = Math.min(z.powerOnVolume, z.maxVolume);
		z.power = on;
		z.sleepAt = 0;
	}

	private Out zoneInfo(Out o, Zone z) {
		long sleep = z.sleepAt == 0 ? 0 : Math.max(0, (z.sleepAt - System.currentTimeMillis() + 999) / 1000);
		return o.add("ZoneID", z.id).add("Name", z.name).add("Hidden", z.hidden).add("Power", z.power)
				.add("SourceID", z.sourceID).add("Volume", z.volume).add("MaxVolume", z.maxVolume)
				.add("VolumeControlType", z.volumeControlType).add("VolumeMinimum", VOLUME_MIN)
				.add("VolumeMaximum", VOLUME_MAX).add("VolumeIncrement", 1)
				.add("ControllerFeatures", z.controllerFeatures).add("EQMinimum", EQ_MIN).add("EQMaximum", EQ_MAX)
				.add("EQIncrement", 1).add("Bass", z.bass).add("Treble", z.treble).add("Balance", z.balance)
				.add("Loudness", z.loudness).add("MasterMode", z.masterMode).add("PartyMode", z.partyMode)
				.add("DND", z.dnd).add("KeypadLock", z.keypadLock).add("ResetVolumeOnPower", z.resetVolumeOnPower)
				.add("PowerOnVolume", z.powerOnVolume).add("EnableExtMuteOrPage", z.enableExtMuteOrPage)
				.add("PageVolume", z.pageVolume).add("SleepDelay", sleep);
	}

	private Out currentSong(Out o, Source s) {
		int controls = s.controls;
		String mediaType = "";
		o.add("SourceID", s.id);
		if (s.type == MEDIA_PLAYER) {
			Song song = current(s);
			if (song != null) {
				controls |= song.controls | QUEUE_ENABLED;
				o.add("Name", song.title).add("DisplayXML", display(song)).add("ArtworkID", song.artworkID)
						.add("Duration", song.duration).add("Progress", s.progress).add("Status", s.status)
						.add("Flags", song.flags).add("Favorite", song.favorite).add("ServiceType", song.service);
			} else
				o.add("Name", "").add("Duration", 0).add("Progress", 0).add("Status", STOPPED).add("Flags", 0)
						.add("Favorite", false);
			if (s.queueIndex < s.queue.size() - 1 || s.repeatMode == 1 && !s.queue.isEmpty())
				controls |= NEXT_ENABLED;
			if (s.queueIndex > 0 || s.repeatMode == 1 && !s.queue.isEmpty())
				controls |= PREV_ENABLED;
			o.add("QueueCount", s.queue.size()).add("QueueSongIndex", s.queueIndex).add("RepeatMode", s.repeatMode)
					.add("ShuffleMode", s.shuffleMode);
		} else if (s.type == TUNER) {
			int freq = s.tuned.get(s.band);
			mediaType = bandName(s.band);
			String preset = s.presets.containsKey(s.band) ? s.presets.get(s.band).get(freq) : null;
			o.add("Name", mediaType + ":" + frequencyText(s.band, freq))
					.add("DisplayXML", display("Station", mediaType + " " + frequencyText(s.band, freq), "Title", preset,
							"Status", s.scanning ? "Scanning" : null))
					.add("Duration", 0).add("Progress", 0).add("Status", PLAYING).add("Flags", STATION);
		} else
			o.add("Name", s.name).add("Duration", 0).add("Progress", 0).add("Status", STOPPED).add("Flags", 0);
		return o.add("Controls", controls).add("MediaType", mediaType);
	}

	private Zone zone(Map<String, Object> a) {
		int id = num(a, "ZoneID");
		for (Zone z : zones)
			if (z.id == id)
				return z;
		throw new IllegalArgumentException("no room " + id);
	}

	private Source source(int id, String what) {
		if (id < 0 || id >= sources.size())
			throw new IllegalArgumentException("no source " + id + " (" + what + ")");
		return sources.get(id);
	}

	private Source sourceOf(Zone z) {
		return sources.get(z.sourceID);
	}

	private Source player(Zone z) {
		Source s = sourceOf(z);
		if (s.type != MEDIA_PLAYER)
			throw new IllegalArgumentException(z.name + " is not listening to a media player");
		return s;
	}

	private static Song current(Source s) {
		return s.queueIndex >= 0 && s.queueIndex < s.queue.size() ? s.queue.get(s.queueIndex) : null;
	}

	private static void playAt(Source s, int index) {
		s.queueIndex = index;
		s.progress = 0;
		s.status = PLAYING;
	}

	/** AddToQueue: 0 = play now (replaces the queue), 1 = add to the queue, 2 = add and play now. */
	private void play(Zone z, String itemID, int addToQueue) {
		List<Song> list = resolve(itemID);
		if (list == null || list.isEmpty())
			throw new IllegalArgumentException("nothing to play in " + itemID);
		Source s = sourceOf(z);
		if (s.type != MEDIA_PLAYER)
			for (Source each : sources)
				if (each.type == MEDIA_PLAYER && s.type != MEDIA_PLAYER) {
					s = each;
					z.sourceID = each.id;
				}
		if (s.type != MEDIA_PLAYER)
			throw new IllegalArgumentException("no media player");
		if (addToQueue == 0) {
			s.queue.clear();
			s.unshuffled = s.shuffleMode ? new ArrayList<Song>() : null;
		}
		int first = s.queue.size();
		s.queue.addAll(list);
		if (s.unshuffled != null)
			s.unshuffled.addAll(list);
		if (addToQueue != 1) {
			playAt(s, first);
			setPower(z, true);
		}
	}

	private void shuffle(Source s, boolean on) {
		Song playing = current(s);
		if (on) {
			if (s.unshuffled == null)
				s.unshuffled = new ArrayList<Song>(s.queue);
			// the other songs are shuffled around the playing one, which keeps its place
			if (playing != null)
				s.queue.remove(s.queueIndex);
			List<Song> before = new ArrayList<Song>(s.queue);
			Collections.shuffle(s.queue, new Random(shuffleSeed++));
			if (s.queue.equals(before) && s.queue.size() > 1)
				Collections.rotate(s.queue, 1);
			if (playing != null)
				s.queue.add(s.queueIndex, playing);
		} else if (s.unshuffled != null) {
			s.queue.clear();
			s.queue.addAll(s.unshuffled);
			s.unshuffled = null;
			s.queueIndex = Math.max(0, s.queue.indexOf(playing));
		}
		s.shuffleMode = on;
	}

	private Source tuner(Map<String, Object> a) {
		Zone z = zone(a);
		Source s = sourceOf(z);
		if (s.type != TUNER)
			throw new IllegalArgumentException(z.name + " is not listening to a tuner");
		int band = num(a, "Band");
		if ((s.mediaTypes & band) != band || bandInfo(band) == null)
			throw new IllegalArgumentException("the tuner has no band " + band);
		s.band = band;
		if (!s.tuned.containsKey(band))
			s.tuned.put(band, bandInfo(band)[1]);
		return s;
	}

	private static void seek(Source s, boolean up) {
		TreeMap<Integer, String> names = s.presets.get(s.band);
		if (names == null || names.isEmpty())
			return;
		int freq = s.tuned.get(s.band);
		Integer next = up ? names.higherKey(freq) : names.lowerKey(freq);
		s.tuned.put(s.band, next != null ? next : up ? names.firstKey() : names.lastKey());
	}

	private static int[] bandInfo(int band) {
		for (int[] b : BANDS)
			if (b[0] == band)
				return b;
		return null;
	}

	private static String bandName(int band) {
		return band == 1 ? "AM" : band == 2 ? "FM" : "WX";
	}

	private static String frequencyText(int band, int freq) {
		if (band == 2)
			return freq / 10 + "." + freq % 10;
		if (band == 4)
			return String.format(Locale.US, "%d.%03d", freq / 1000, freq % 1000);
		return String.valueOf(freq);
	}

	private static int frequency(int band, String text) {
		try {
			double value = Double.parseDouble(text.trim());
			return (int) Math.round(band == 2 ? value * 10 : band == 4 ? value * 1000 : value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a frequency: " + text);
		}
	}

	// ---- library levels ----

	private static final class Level {
		String id, name;
		int flags;
		final List<Entry> items = new ArrayList<Entry>();
	}

	private static final class Entry {
		String id, name, display, group, artwork;
		int flags;
	}

	private Level collection(String id) {
		Level l = level(id);
		if (l == null)
			throw new IllegalArgumentException("no collection " + id);
		return l;
	}

	/** The browse level with this ID, or null. */
	private Level level(String id) {
		Level l = new Level();
		l.id = id;
		if (id.equals("")) {
			l.name = "Music Services";
			entry(l, "lib", "My Music", CONTAINER, null, null, "");
			entry(l, "radio", "Internet Radio", CONTAINER, null, null, "");
		} else if (id.equals("lib")) {
			l.name = "My Music";
			l.flags = REFRESH;
			entry(l, "lib/artists", "Artists", CONTAINER, null, null, "");
			entry(l, "lib/albums", "Albums", CONTAINER, null, null, "");
			entry(l, "lib/songs", "Songs", CONTAINER, null, null, "");
			entry(l, "lib/playlists", "AlraRia Playlists", CONTAINER, null, null, "");
		} else if (id.equals("lib/artists")) {
			l.name = "Artists";
			l.flags = HEADERS | REFRESH;
			for (String artist : artists())
				entry(l, "artist:" + artist, artist, CONTAINER | SELECTABLE, null, null, initial(artist));
		} else if (id.startsWith("artist:")) {
			l.name = id.substring("artist:".length());
			if (!artists().contains(l.name))
				return null;
			l.flags = PLAY_BUTTONS | CHECKBOXES;
			for (Album a : sortedAlbums())
				if (a.artist.equals(l.name))
					albumEntry(l, a, initial(a.title));
		} else if (id.equals("lib/albums")) {
			l.name = "Albums";
			l.flags = PLAY_BUTTONS | CHECKBOXES;
			for (Album a : sortedAlbums())
				albumEntry(l, a, initial(a.title));
		} else if (id.equals("lib/songs")) {
			l.name = "Songs";
			l.flags = HEADERS | PLAY_BUTTONS | CHECKBOXES;
			List<Song> all = tracks();
			all.sort((x, y) -> x.title.compareToIgnoreCase(y.title));
			for (Song s : all)
				songEntry(l, s, initial(s.title));
		} else if (id.equals("lib/playlists")) {
			l.name = "AlraRia Playlists";
			for (Playlist p : playlists)
				entry(l, p.id, p.name, CONTAINER, null, null, initial(p.name));
		} else if (id.equals("radio")) {
			l.name = "Internet Radio";
			for (Song s : stations)
				songEntry(l, s, initial(s.title));
		} else if (id.startsWith("search|")) {
			int bar = id.indexOf('|', "search|".length());
			if (bar < 0 || level(id.substring("search|".length(), bar)) == null)
				return null;
			String text = id.substring(bar + 1).toLowerCase(Locale.US);
			l.name = "Search: " + id.substring(bar + 1);
			l.flags = HEADERS | PLAY_BUTTONS | CHECKBOXES;
			Set<String> artists = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			Set<String> albumIDs = new LinkedHashSet<String>();
			List<Song> scope = resolve(id.substring("search|".length(), bar));
			for (Song s : scope) {
				if (s.artist != null && s.artist.toLowerCase(Locale.US).contains(text))
					artists.add(s.artist);
				if (s.album != null && s.album.toLowerCase(Locale.US).contains(text))
					albumIDs.add(s.albumID);
			}
			for (String artist : artists)
				entry(l, "artist:" + artist, artist, CONTAINER | SELECTABLE, null, null, "Artists");
			for (Album a : sortedAlbums())
				if (albumIDs.contains(a.id))
					albumEntry(l, a, "Albums");
			for (Song s : resolve(id))
				songEntry(l, s, "Songs");
		} else {
			Album album = null;
			for (Album a : albums)
				if (a.id.equals(id))
					album = a;
			if (album != null) {
				l.name = album.title;
				l.flags = PLAY_BUTTONS | CHECKBOXES;
				for (Song s : album.tracks)
					songEntry(l, s, initial(s.title));
				return l;
			}
			Playlist p = findPlaylist(id);
			if (p == null)
				return null;
			l.name = p.name;
			l.flags = PLAY_BUTTONS | CHECKBOXES;
			for (Song s : p.songs)
				songEntry(l, s, initial(s.title));
		}
		return l;
	}

	/** The songs that playing this item or collection queues, or null for an unknown ID. */
	private List<Song> resolve(String id) {
		List<Song> list = new ArrayList<Song>();
		if (songs.containsKey(id)) {
			list.add(songs.get(id));
		} else if (id.equals("") || id.equals("lib")) {
			list.addAll(tracks());
			if (id.equals(""))
				list.addAll(stations);
		} else if (id.startsWith("search|")) {
			int bar = id.indexOf('|', "search|".length());
			List<Song> scope = bar < 0 ? null : resolve(id.substring("search|".length(), bar));
			if (scope == null)
				return null;
			String text = id.substring(bar + 1).toLowerCase(Locale.US);
			for (Song s : scope)
				if (contains(s.title, text) || contains(s.artist, text) || contains(s.album, text) || contains(s.genre, text))
					list.add(s);
		} else {
			Level l = level(id);
			if (l == null)
				return null;
			for (Entry e : l.items)
				list.addAll(resolve(e.id));
		}
		return list;
	}

	private static boolean contains(String value, String lowerText) {
		return value != null && value.toLowerCase(Locale.US).contains(lowerText);
	}

	private String levelReply(Level l, int startIndex, int maxItems) {
		int start = clamp(startIndex, 0, l.items.size());
		int end = end(start, maxItems, l.items.size());
		Out o = new Out().add("ID", l.id).add("Name", l.name).add("Flags", l.flags).add("TotalCount", l.items.size())
				.add("StartIndex", start);
		if (start < end) {
			o.open("MediaItems");
			for (Entry e : l.items.subList(start, end)) {
				o.open("MediaItem").add("ID", e.id).add("Name", e.name).add("Flags", e.flags).add("DisplayXML", e.display)
						.add("ArtworkID", e.artwork).open("Attributes");
				o.open("KeyValueOfstringstring").add("Key", "GroupName").add("Value", e.group).close("KeyValueOfstringstring");
				if (e.artwork != null)
					o.open("KeyValueOfstringstring").add("Key", "Artwork").add("Value", e.artwork)
							.close("KeyValueOfstringstring");
				o.close("Attributes").close("MediaItem");
			}
			o.close("MediaItems");
		}
		return o.toString();
	}

	private static void entry(Level l, String id, String name, int flags, String display, String artwork, String group) {
		Entry e = new Entry();
		e.id = id;
		e.name = name;
		e.flags = flags;
		e.display = display;
		e.artwork = artwork;
		e.group = group;
		l.items.add(e);
	}

	private static void albumEntry(Level l, Album a, String group) {
		entry(l, a.id, a.title, CONTAINER | SELECTABLE, display("Title", a.title, "Artist", a.artist), a.artworkID, group);
	}

	private static void songEntry(Level l, Song s, String group) {
		entry(l, s.id, s.title, s.flags, display(s), s.artworkID, group);
	}

	private static String initial(String name) {
		char c = name.isEmpty() ? ' ' : Character.toUpperCase(name.charAt(0));
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : c >= '0' && c <= '9' ? "#" : "Other";
	}

	private List<String> artists() {
		Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (Album a : albums)
			names.add(a.artist);
		return new ArrayList<String>(names);
	}

	private List<Album> sortedAlbums() {
		List<Album> list = new ArrayList<Album>(albums);
		list.sort((x, y) -> x.title.compareToIgnoreCase(y.title));
		return list;
	}

	private List<Song> tracks() {
		List<Song> list = new ArrayList<Song>();
		for (Album a : albums)
			list.addAll(a.tracks);
		return list;
	}

	private Set<String> imageIDs() {
		Set<String> ids = new LinkedHashSet<String>();
		for (Song s : songs.values())
			if (s.artworkID != null)
				ids.add(s.artworkID);
		for (Album a : albums)
			if (a.artworkID != null)
				ids.add(a.artworkID);
		return ids;
	}

	private static String display(Song s) {
		return display("Title", s.title, "Artist", s.artist, "Album", s.album, "Genre", s.genre);
	}

	/** DisplayXML: one line per (element, text) pair whose text is not null. */
	private static String display(String... pairs) {
		StringBuilder sb = new StringBuilder("<display>");
		for (int i = 0; i + 1 < pairs.length; i += 2)
			if (pairs[i + 1] != null)
				sb.append("<line><").append(pairs[i]).append('>').append(escape(pairs[i + 1])).append("</")
						.append(pairs[i]).append("></line>");
		return sb.append("</display>").toString();
	}

	private Playlist findPlaylist(String id) {
		for (Playlist p : playlists)
			if (p.id.equals(id))
				return p;
		return null;
	}

	private Playlist playlist(String id) {
		Playlist p = findPlaylist(id);
		if (p == null)
			throw new IllegalArgumentException("no playlist " + id);
		return p;
	}

	// ---- wake-up schedule ----

	private List<Wakeup> wakeupList(int zoneID) {
		List<Wakeup> list = wakeups.get(zoneID);
		if (list == null)
			wakeups.put(zoneID, list = new ArrayList<Wakeup>());
		return list;
	}

	private int wakeupIndex(Map<String, Object> a) {
		int index = num(a, "ItemIndex");
		if (index < 0 || index >= wakeupList(zone(a).id).size())
			throw new IllegalArgumentException("no wake-up item " + index);
		return index;
	}

	private Wakeup wakeup(Map<String, Object> item) {
		if (item == null)
			throw new IllegalArgumentException("no Item");
		Wakeup w = new Wakeup();
		w.days = num(item, "DaysOfTheWeek") & 127;
		w.enabled = bool(item, "Enabled");
		w.enabledEndTime = bool(item, "EnabledEndTime");
		Map<String, Object> end = item.get("EndTime") instanceof Map ? obj(item, "EndTime") : null;
		if (w.enabledEndTime && end == null)
			throw new IllegalArgumentException("EnabledEndTime needs an EndTime");
		if (end != null) {
			w.endHour = clamp(num(end, "Hour"), 0, 23);
			w.endMinute = clamp(num(end, "Minute"), 0, 59);
		}
		w.endVolume = clamp(num(item, "EndVolume"), VOLUME_MIN, VOLUME_MAX);
		w.name = str(item, "Name");
		w.playlistID = str(item, "PlaylistID");
		if (!w.playlistID.isEmpty())
			playlist(w.playlistID);
		// SourceID -1 stands for the room's current source; it is kept and sent back as -1.
		w.sourceID = num(item, "SourceID") == -1 ? -1 : source(num(item, "SourceID"), "SourceID").id;
		Map<String, Object> start = obj(item, "StartTime");
		if (start == null)
			throw new IllegalArgumentException("no StartTime");
		w.startHour = clamp(num(start, "Hour"), 0, 23);
		w.startMinute = clamp(num(start, "Minute"), 0, 59);
		w.startVolume = clamp(num(item, "StartVolume"), VOLUME_MIN, VOLUME_MAX);
		return w;
	}

	// ---- arguments ----

	private static String str(Map<String, Object> a, String name) {
		if (!a.containsKey(name))
			throw new IllegalArgumentException("missing argument " + name);
		Object value = a.get(name);
		if (value instanceof Map)
			throw new IllegalArgumentException(name + " is not a value");
		return value == null ? "" : value.toString();
	}

	private static int num(Map<String, Object> a, String name) {
		try {
			return Integer.parseInt(str(a, name).trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(name + " is not a number");
		}
	}

	private static boolean bool(Map<String, Object> a, String name) {
		String value = str(a, name).trim();
		if (value.equals("true") || value.equals("1"))
			return true;
		if (value.equals("false") || value.equals("0"))
			return false;
		throw new IllegalArgumentException(name + " is not true or false");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> obj(Map<String, Object> a, String name) {
		if (!a.containsKey(name))
			throw new IllegalArgumentException("missing argument " + name);
		Object value = a.get(name);
		return value instanceof Map ? (Map<String, Object>) value : null;
	}

	private static int clamp(int value, int low, int high) {
		return Math.max(low, Math.min(high, value));
	}

	/** End of a page: MaxItems 0 or less means all that are left. */
	private static int end(int start, int maxItems, int size) {
		return maxItems <= 0 ? size : (int) Math.min(size, (long) start + maxItems);
	}

	static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray())
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		return sb.toString();
	}

	/** Builds reply XML; a null value leaves its element out. */
	private static final class Out {
		private final StringBuilder sb = new StringBuilder();

		Out add(String name, Object value) {
			if (value != null)
				sb.append('<').append(name).append('>').append(escape(value.toString())).append("</").append(name)
						.append('>');
			return this;
		}

		Out open(String name) {
			sb.append('<').append(name).append('>');
			return this;
		}

		Out close(String name) {
			sb.append("</").append(name).append('>');
			return this;
		}

		@Override
		public String toString() {
			return sb.toString();
		}
	}
}
