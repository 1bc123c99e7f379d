/*
 * Drives the main now-playing screen for one zone: a background service broadcasts serialized SOAP
 * payloads, the receiver checksums them with Adler32, and when something changed a background task
 * parses zones, sources and current songs before updateUI picks a tuner, media-player,
 * embedded-browser or generic layout from sourceType. User actions run small AsyncTasks that send
 * one web-service method through CTService and then ask the service for fresh data, while the
 * stopUpdates flag holds off refreshes that would overwrite the button state just shown. Most
 * state sits in static fields that outlive any one instance of the activity. Each setUp method
 * must run before its load method, because the loads reuse views found by createCommonButtons. A
 * one-second progress ticker and a handler-driven artist-image slide show run on the UI thread and
 * are stopped through progressRunning, stopSlideShowRunning and onDestroy.
 */
package com.AlraRia.AlraRia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.AlraRia.ksoap2.SoapObject;
import com.AlraRia.ksoap2.SoapPrimitive;
import com.AlraRia.ksoap2.SoapSerializationEnvelope;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ViewByRoom extends Activity {
	public static String serverIP;

	/**
	 * Path and query prefix for image requests; ImageOperations appends the URI-encoded artwork ID
	 * and then a transform string such as imageTransform.
	 */
	private static final String getImageURL = "/AlraRia/GetImage.ashx?ID=";
	private static final String iNetRadiojpgURL = "/AlraRia/Images/iNetRadio.jpg";
	private static final String CTLogopngURL = "/AlraRia/Images/MCELogo.png";

	/**
	 * Action of service messages; the receiver branches on their "Type" extra: error, dialog,
	 * cancel dialog, Wi-Fi off or server not found.
	 */
	private static final String MESSAGE = "com.AlraRia.action.CT_INFO_MESSAGE";
	private static final int NONE = 0;

	static WifiManager.WifiLock wifiLock;
	static boolean continueServiceOnExit;
	/**
	 * NEW_INFO_FOUND broadcasts carry the serialized payloads; CHECK_CT_SERVICE is the action of
	 * every intent sent to the WebService class.
	 */
	static final String NEW_INFO_FOUND = "com.AlraRia.action.INFO_FOUND";
	static final String CHECK_CT_SERVICE = "com.AlraRia.action.START_SERVICE";
	static final String START_APP_FROM_APPWIDGET = "com.AlraRia.action.START_APP";

	/**
	 * The static state below is kept outside any instance, so it survives the activity being
	 * recreated, for instance on rotation.
	 */
	static Integer webServicesMajorVersion = 0;
	static Integer webServicesMinorVersion = 0;
	static String sourceName = "Source";
	static int mediaTypesSupported = 0;
	static int sourceID = 0;
	static int sourceType = 0;
	static int source = 0;
	static int balance = 0;
	static int bass = 0;
	static boolean dnd = false;
	static boolean enableMuteOrPage = true;
	static boolean keypadLock = false;
	static boolean loudness = false;
	static boolean masterMode = false;
	static int maxVolume = 100;
	static boolean mute = false;
	static String zoneName = "";
	static int pageVolume = 40;
	static boolean partyMode = false;
	static boolean power = false;
	static int powerOnVolume = 40;
	static boolean resetPowerOnVolume = false;
	static int zoneSource = 0;
	static int treble = 0;
	static int volume = 0;
	static int volumeIncrement;
	static int volumeMaximum;
	static int volumeMinimum;
	static int volumeControlType = 0;
	static int zoneID = 0;
	static int zone = 0;
	static boolean sourceChanged = false;
	static String artworkID = null;
	static int controls = 0;
	static String displayXML = null;
	static int duration = 0;
	static int flags = 0;
	static String mediaType = null;
	static ArrayList<String> metaD = new ArrayList<String>();
	static String name = null;
	static int progress = 0;
	static int queueCount = 0;
	static int queueDuration = 0;
	static int queueProgress = 0;
	static int queueSongIndex = 0;
	static boolean favorite = false;
	static int repeatMode = 0;
	static String serviceType = null;
	static boolean shuffleMode = false;
	static int sourceLockedByZoneID = 0;
	static int status = 0;
	static boolean stopUpdates = false;
	/**
	 * Appended to each cover-art request, which asks for a 300 by 300 image.
	 */
	private static String imageTransform = "&Transform=1&Width=300&Height=300&Reflection=25";
	/**
	 * Rebuilt before every slide fetch with the current width and height of the slides view, so
	 * this starting value is only a default.
	 */
	private static String slideshowTransform = "&Transform=13&Width=300&Height=300";
	static int lastChangedEventID = -1;
	/**
	 * Static so a dialog shown by one instance can still be updated or cancelled after the
	 * activity is recreated.
	 */
	static ProgressDialog initDialog;
	static boolean autoUpdate = true;
	static SoapObject zonesInfo = null;
	static SoapObject sourcesInfo = null;
	static SoapObject currentSongs = null;
	static SoapObject zoneGroupInfo, sourceInfo;
	static SoapObject attributes, currentSong;
	static SoapObject mediaItem;
	static SoapObject EQSettings;
	static int EQMinimum, EQMaximum, EQIncrement;
	static SoapPrimitive enabledSources, sleepEnabled;
	static SoapPrimitive sleepEventSchedule;
	static SoapObject wakeupEventSchedule;
	static SoapObject slideImageList;
	static SoapPrimitive isShared, isSourceShared;
	static SoapPrimitive isSourceLocked;
	static SoapPrimitive wakeupScheduled;
	static int controllerFeatures;
	static int currentSource;
	private static String currentArtworkID;
	static boolean startWifi = false;
	static boolean appInitialized = false;
	static int noOfTimesOnCreate = 0;
	static int noOfTimesCTInit = 0;
	static boolean wentToSelectSource = false;
	static int ctNotFoundCounter = 0;
	static int numberOfSources = 0;
	static int numberOfZones = 0;
	static int numberOfZoneGroups = 0;
	static boolean zonesCustomOrdered = false;
	static boolean upDatingOnStart;
	static int testZoneSize = 0;
	static int testSourceSize = 0;
	static int testDisplayXMLSize = 0;
	static String latestInitTitle;
	static String latestInitDialog;
	static boolean restartDialog = false;
	static boolean firstStartup = false;
	static boolean freshStart = true;
	static int startupStep = 0;
	static boolean zoneChanged = false;
	static boolean useCoverArtInAlbumSearch;
	static boolean disallowRoomSelection;
	static boolean showStartMessage;
	static boolean emulator = false;
	static boolean debug = false;
	static boolean fire = false;
	static boolean disableReturnFromSleep = false;
	static int ACRAProg = 0; // progress markers, set as the program runs
	static Button powerOnButton;
	static Button powerOffButton;

	/**
	 * Handles of the last launched tasks, kept so onSaveInstanceState and the volume controls can
	 * cancel them; each launch replaces the handle with a new task.
	 */
	AsyncTask<Boolean, Void, Void> CIIB;
	AsyncTask<Void, Void, SoapObject> GBI;
	AsyncTask<String, Void, Void> SRUI;
	AsyncTask<Void, String, Boolean> SWF;
	SoapPrimitive MediaFlags;
	SoapPrimitive mediaID;

	private TextView remainingTime, songDuration;
	private Button play, pause, stop, next, queue, previous, repeatButton, shuffleButton, thumbsUp, thumbsDown;
	private ProgressBar songProgress;
	private TextView roomLabel, sourceLabel, stopped;
	private Button selectRoom, gotoSelectSource, currentBandButton, tuneUp, tuneDown, seekUp, seekDown, scanStart;
	private EditText directTune;

	RelativeLayout mainOn, mainOff;
	ArrayList<SoapObject> KeyValueElem = new ArrayList<SoapObject>();
	/**
	 * One TextView per metadata line; displayMetadata finds them again after every layout change.
	 */
	private TextView[] metad = new TextView[NO_OF_METADATA_LINES];

	int count, currentVolume, currentBand, id;
	private int currentZone;
	Object vendorAndroidStartupImageID, vendorAndroidBackgroundImageID, vendorAndroidDefaultRoomImageID, vendorName,
			vendorProductName, vendorWebSiteURL, vendorBrowserBackgroundImageID, vendorBrowserWatermarkImageID;
	/**
	 * Adler32 sums of the last payloads seen; a broadcast whose payload sums to the stored value
	 * is ignored, and onResume zeroes sZonesCkSum after a zone change so the next zones payload
	 * counts as new.
	 */
	long sSystemCkSum = 0, sAppInfoCkSum = 0, sZonesCkSum = 0, sSourcesCkSum = 0, sCurrentSongsCkSum = 0;
	long timeCk;
	WebView bitwisePage;
	ImageView slide0, slide1;
	TextView tv, tune, scan, seek;
	SoapObject songInfo;
	String testMessage = null;
	float oldScaleFactor;
	boolean pollingRunning = false;
	boolean didRetry;
	private boolean sourceOnly;
	/**
	 * Cleared when a power button starts its flip animation and set again when the flip-in ends;
	 * setPower waits on it before clearing stopUpdates.
	 */
	private boolean powerFlipDone = true;
	/**
	 * Raised only in onActivityResult for a zone change and lowered at the end of that same call;
	 * the band, tuning, repeat and shuffle tasks wait up to 15 s while it is set.
	 */
	private boolean upDating = false;
	boolean progressRunning = false;
	ProgressDialog volumeIndicator = null;
	boolean slideShowOn = false;
	boolean startSlideShow = false;
	boolean stopSlideShow = true;
	boolean artistImagesAvail = false;
	boolean slideShowRunning = false;
	boolean returnFromSleep = false;
	/**
	 * Slide-show timings in milliseconds: the preparatory move takes 5 s, each fade 3 s, and a
	 * slide stays 10 s before the next is posted.
	 */
	private final int PREPARE_FOR_SLIDESHOW = 5000;
	private final int MOVE_SLIDES = 3000;
	private final int INTRA_SLIDE_TIME = 10000;
	/**
	 * Chooses which of the two slide views gets the next image; handleMessage flips it so
	 * consecutive slides alternate.
	 */
	private boolean imageView0 = true;
	/**
	 * Position in slideImageList of the next slide ID to show.
	 */
	private int slideIndex = 0;
	/**
	 * The second metadata line last seen while the slide show was on; a different value restarts
	 * the show with a fresh image list.
	 */
	private String oldMetaD = null;
	/**
	 * The layout now inflated, compared with sourceType in updateUI. It starts at 0, which matches
	 * none of TUNER_TYPE, BITWISE_TYPE, MEDIA_PLAYER_TYPE or EXTERNAL_DEVICE_TYPE, so the first
	 * update always inflates a layout.
	 */
	private int currentDevice = 0;
	static final int UNKNOWN_MESSAGE = 0;
	static final int ERROR_MESSAGE = 1;
	static final int DIALOG_MESSAGE = 2;
	private static final int UNKNOWN_TYPE = 0;
	private static final int BITWISE_TYPE = 8;
	private static final int TUNER_TYPE = 2;
	private static final int MEDIA_PLAYER_TYPE = 1;
	static final int I_NET_RADIO = 0x00000100;
	static final int I_POD = 0x00002000;
	static final int I_TUNES = 0x00004000;
	static final int WINDOWS_MEDIA = 0x00001000;
	static final int OTHER = 0x00008000;
	static final int UNKNOWN = 0;
	private static final int RDS = 0x00000001;
	static final int AM = 0x00000001;
	static final int FM = 0x00000002;
	static final int WX = 0x00000004;
	static final int SIRIUS = 0x00000010;
	static final int XM = 0x00000008;
	private static final int BANDS = 0x00000002;
	static final int EXTERNAL_DEVICE_TYPE = 0x00000004;
	static final String PREFS_NAME = "CTPrefsFile";
	private float smallCoverArtSize = 70;
	/**
	 * These capability bits are all tested against the one controls field; tuner and media-player
	 * bits reuse values (CAN_SCAN and CAN_ENABLE_REPEAT_MODE are both 0x10), so the meaning
	 * depends on which layout reads controls.
	 */
	private static final int CAN_PLAY = 0x00000001;
	private static final int CAN_STOP = 0x00000002;
	private static final int CAN_PAUSE = 0x00000004;
	private static final int CAN_ENABLE_SHUFFLE_MODE = 0x00000008;
	private static final int CAN_ENABLE_REPEAT_MODE = 0x00000010;
	private static final int CAN_MOVE_TO_NEXT_TRACK = 0x00000020;
	private static final int CAN_MOVE_TO_PREVIOUS_TRACK = 0x00000040;
	private static final int CAN_SCAN = 0x00000010;
	private static final int CAN_STEP = 0x00000020;
	private static final int CAN_SEEK_UP = 0x00000004;
	private static final int CAN_SEEK_DOWN = 0x00000008;
	private static final int CAN_QUERY_PRESETS = 0x00000040;
	private static final int CAN_SELECT_PRESETS = 0x00000080;
	private static final int CAN_SAVE_PRESETS = 0x00000100;
	private static final int CAN_POSITION_WITHIN_TRACK = 0x00000100;
	private static final int CAN_DISPLAY_PROGRESS_INFO = 0x00000080;
	private static final int NO_OF_METADATA_LINES = 4;
	private static final int REPEAT_OFF = 0;
	private static final int REPEAT_ON = 1;
	private static final int REPEAT_ONCE_ONLY = 2;

	private static final int CAN_DIRECT_TUNE_AMFM = 0x00000200;
	private static final int CAN_DIRECT_TUNE_XM_SIRIUS = 0x00000400;
	private static final int CAN_DIRECT_TUNE_DAB = 0x00000800;
	private static final int ARE_ARTIST_IMAGES_AVAILABLE = 0x08000000;
	private static final int IS_ARTIST_BIO_AVAILABLE = 0x10000000;
	private static final int CAN_RATE_SONGS = 0x00100000;
	private static final int CAN_DISPLAY_FAVORITE = 0x00000200;
	private static final int IS_ENABLED_DISPLAY_QUEUE = 0x04000000;
	private static final int CAN_DISPLAY_THUMBS = 0x00080000;
	private static final int IS_ENABLED_NEXT_TRACK = 0x01000000;
	private static final int CAN_DISPLAY_QUEUE = 0x00040000;
	private static final int IS_ENABLED_PREV_TRACK = 0x02000000;
	private static final int CAN_SAVE_AS_PLAYLIST = 0x00200000;

	private static final int URL_TIMEOUT = 5000; // 5 sec

	static final int GOT_SYSTEMINFO = 0x00001000;
	static final int GOT_APPINFO = 0x00000400;
	static final int GOT_SOURCESINFO = 0x00004000;
	static final int GOT_ZONESINFO = 0x00002000;
	static final int GOT_SONGSINFO = 0x00008000;

	/**
	 * UPDATE_UI, STARTING_WIFI and ON_ACTIVITY_RESULT are OR'ed into ACRAProg as those stages run.
	 */
	static final int UPDATE_UI = 0x0008;
	static final int SELECT_ITEMS_BY_IMAGE_RECOMMENDED = 0x100;
	static final int RECEIVED_BROADCAST = 0x0010;
	static final int VERIFY_CONNECTION_WITH_CT = 0x0005;
	static final int STARTING_WIFI = 0x0020;
	static final int WIFI_OFF = 0x0003;
	static final int ON_ACTIVITY_RESULT = 0x02;

	static final int SENT_BROADCAST = 0x0004;
	static final int SENT_BROADCAST_TO_WIDGET = 0x00010000;
	static final int NO_SERVER = 0x0200;
	/**
	 * Result codes here are matched against resultCode in onActivityResult; the request code is
	 * never read there.
	 */
	static final int RESULT_BAD_IP = 0x0003;
	static final int RESULT_LICENSE_FAIL = 0x0004;
	static final int RESULT_SOURCE_CHANGE = 0x0006;
	static final int RESULT_WIFI_STARTED = 0x0007;
	static final int RESULT_ZONE_CHANGE = 0x0005;
	static final int CT_NOT_FOUND = 0x0004;
	static final int FOUND_POSSIBLE_SERVERS = 0x080;
	static final int FOUND_SERVER = 0x0100;
	static final int SEARCHING_FOR_SERVER = 0x0040;
	static final int RCVD_NEW_INFO_FOUND = 100000;
	static final int RCVD_WIFI_OFF = 200000;
	static final int RCVD_CT_NOT_FOUND = 400000;

	static final int GO_TO_NOW_PLAYING = 1;
	static final int PLAY_NOW = 0;
	static final int ADD_TO_QUEUE = 1;
	static final int ADD_AND_PLAY_NOW = 2;
	static final int DAB = 32;
	static final int DAB_PLUS = 64;

	static final int STOPPED = 0;
	static final int PAUSED = 1;
	static final int PLAYING = 2;

	static final int ALLOW_ADD_TO_QUEUE = 0x00001000;
	static final int ALLOW_SELECT = 0x00002000;
	static final int ALLOW_REFRESH = 0x00004000;
	static final int ALLOW_DELETE = 0x00008000;
	static final int ALLOW_EJECT = 0x00010000;
	static final int ALLOW_SORT_AND_INDEX = 0x00020000;

	static final int APP = 20;
	static final int SYSTEM = 21;
	static final int ZONES = 22;
	static final int SOURCES = 23;
	static final int SONGS = 24;

	static final int FIRST_START = 0x0000;
	static final int GROUPED_COLLECTION = 0x0010;
	static final int MEDIA_ITEM_COLLECTION = 0x0008;
	/**
	 * MEDIA_ITEM_STREAM is tested against flags in getImage to choose the stock image when there
	 * is no artwork.
	 */
	static final int MEDIA_ITEM_STATION = 0x0004;
	static final int MEDIA_ITEM_STREAM = 0x0002;
	static final int MEDIA_ITEM_TRACK = 0x0001;
	static final int NEW_IP = 0x02;
	static final int SELECTMUSIC_ACTIVITY = 0x07;
	private static final int SELECTSOURCE_ACTIVITY = 0x06;
	private static final int CTINIT_ACTIVITY = 0x0005;
	static final int STARTED_SYSTEM_SETUP = 0x01;
	private static final int ROOMS_ACTIVITY = 0x08;
	static final int SYSTEM_SETUP_ACTIVITY = 0x09;
	static final int PLAYLIST_NAME_ACTIVITY = 10;
	static final int SLEEP_SCHEDULE_ACTIVITY = 12;
	static final int ROOM_SETUP_ACTIVITY = 13;
	static final int VIEW_QUEUE_ACTIVITY = 14;

	static final int ADD_PLAYLIST_NAME = 8;
	static final int CANCEL_DIALOG = 0x000a;
	static final int SHOW_DIALOG = 11;
	static final int EDIT_PLAYLIST = 11;
	static final int ADD_DIALOG = 12;

	/**
	 * Exposed to pages in the embedded WebView under the name "androidJI"; getBrowserInfo attaches
	 * it only for pages on the server itself.
	 */
	public class androidJI { // for interface between JavaScript on web page and Android

		/**
		 * Sends command as one UDP datagram to port 5200 on ip, encoded with the platform default
		 * charset; failures are printed and dropped, and the socket is closed in every case.
		 */
		@JavascriptInterface
		public void udpSend(String ip, String command){
			int serverPort = 5200;

			   DatagramSocket s = null;
			   try {
			      s = new DatagramSocket();
			      InetAddress address = InetAddress.getByName(ip);
			      byte[] message = command.getBytes();
			      DatagramPacket p = new DatagramPacket(message, message.length, address,serverPort);
			      s.send(p);
			   }catch (UnknownHostException e){
				   e.printStackTrace();
			   }catch (SocketException e1){
			      e1.printStackTrace();
			}catch (IOException e){
			      e.printStackTrace();
			}finally {
			      if (s != null) s.close();
			}
		}

		@JavascriptInterface
		public void playClick(){
			if (debug){
			debug = true;
			}
		}
	}

	/**
	 * Fetches the browser pages the server offers for this zone and loads the one that best fits
	 * the WebView; a new task is started each time setUpBitwise inflates the layout.
	 */
	private class getBrowserInfo extends AsyncTask<Void, Void, SoapObject> {

		@Override
		protected SoapObject doInBackground(Void... args) {
			SoapObject browserInfo = (SoapObject) CTService.sendWebServiceMethod("GetBrowserOptionsForZone", "ZoneID",
					zoneID);

			if (isCancelled()) {
				return null;
			} else {
				return browserInfo;
			}
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			if (result != null) {
				// Parallel arrays indexed by page, filled from each child's Width, Height, URL and
				// TouchEnabled properties.
				SoapObject[] browserInfo = new SoapObject[result.getPropertyCount()];
				int[] browserW = new int[result.getPropertyCount()];
				int[] browserH = new int[result.getPropertyCount()];
				String[] browserURL = new String[result.getPropertyCount()];
				boolean[] mobileBrowser = new boolean[result.getPropertyCount()];

				int i;
				for (i = 0; i < result.getPropertyCount(); i++) {
					browserInfo[i] = (SoapObject) result.getProperty(i);
					browserW[i] = Integer.valueOf(browserInfo[i].getProperty("Width").toString());
					browserH[i] = Integer.valueOf(browserInfo[i].getProperty("Height").toString());
					browserURL[i] = browserInfo[i].getProperty("URL").toString();
					mobileBrowser[i] = Boolean.valueOf(browserInfo[i].getProperty("TouchEnabled").toString());
				}
				WebView bitwisePage = (WebView) findViewById(R.id.bitwisepage);
				int availW = bitwisePage.getWidth();
				int availH = bitwisePage.getHeight();
				// Fit is measured by leftover area. With a view of 800 by 600, touch pages of 640
				// by 480 (160*120 = 19200) and 780 by 580 (20*20 = 400), the second wins; a page
				// larger than the view in either direction is skipped.
				int bestIndex = -1;

				for (i = 0; i < browserInfo.length; i++) { // find the best-fitting touch page
					if (mobileBrowser[i] && availW >= browserW[i] && availH >= browserH[i]) {
						if (bestIndex == -1)
							bestIndex = i; // if it's the first eligible, just use it
						else if ((availW - browserW[i]) * (availH - browserH[i]) < (availW - browserW[bestIndex])
								* (availH - browserH[bestIndex]))
							bestIndex = i; // else if it's the best fit select it
					}
				}

				// The second pass ignores TouchEnabled but uses the same leftover-area rule.
				if (bestIndex == -1) {
					for (i = 0; i < browserInfo.length; i++) { // if no touch pages fit, choose the best-fitting page
																// of any kind
						if (availW >= browserW[i] && availH >= browserH[i]) {
							if (bestIndex == -1)
								bestIndex = i; // if it's the first eligible, just use it
							else if ((availW - browserW[i]) * (availH - browserH[i]) < (availW - browserW[bestIndex])
									* (availH - browserH[bestIndex]))
								bestIndex = i; // else if it's the best fit select it
						}
					}
				}

				if (bestIndex == -1) { // nothing fits: pick the closest non-touch page
					bestIndex = 0;

					// Index 0 is the starting candidate; a later non-touch page replaces it when
					// its area difference is smaller in absolute value. Example: view 320 by 400,
					// page 400 by 500 gives (-80)*(-100) = 8000 and page 480 by 600 gives 32000,
					// so the first is kept.
					for (i = 1; i < browserInfo.length; i++) {
						if (!mobileBrowser[i])
							if (Math.abs((availW - browserW[i]) * (availH - browserH[i])) < Math.abs((availW - browserW[bestIndex])
									* (availH - browserH[bestIndex])))
								bestIndex = i;
					}
				}

				if (bestIndex == -1) { // final try, if all else fails, pick the one closest
					bestIndex = 0;

					for (i = 1; i < browserInfo.length; i++) {
						if (Math.abs((availW - browserW[i]) * (availH - browserH[i])) < Math.abs((availW - browserW[bestIndex]) * (availH - browserH[bestIndex])))
							bestIndex = i;
					}
				}

				String url = browserURL[bestIndex];

				if (url.startsWith("~"))
					url = "http://" + serverIP + "/AlraRia" + url.substring(1);

				bitwisePage.getSettings().setJavaScriptEnabled(true);
				if (url.startsWith("http://" + serverIP + "/")) { // only the server's own pages get the interface
					androidJI ji = new androidJI();
					bitwisePage.addJavascriptInterface(ji, "androidJI"); // Interface for messages between JavaScript and Android
				}
				// The cache is cleared before each load, so the page is fetched from the server
				// again whenever the layout is rebuilt.
				bitwisePage.clearCache(true);
				bitwisePage.loadUrl(url);
			}
		}
	}

	/**
	 * Parses the byte payloads kept by the receiver off the UI thread and, when both zones and
	 * sources parse, redraws the screen on the UI thread. The Boolean argument skips the zone pass
	 * when only source-side data changed.
	 */
	private class getCurrentInfoInBackground extends AsyncTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... sourceOnly) {

			// stopUpdates is set while the user is mid-action (volume, band change, transport
			// taps), and the whole read is skipped so the buttons just changed are not
			// overwritten.
			if (stopUpdates || isCancelled())
				return null;

			if (!sourceOnly[0]) {
				// A zones payload that fails to parse ends the task with zonesInfo null, so
				// onPostExecute does not redraw.
				zonesInfo = deSerializeSoapObject(sZonesInfo);
				if (zonesInfo == null)
					return null;
				// The zone whose ZoneID matches zoneID sets the index zone; if none matches, zone
				// keeps its old value and CurrentInfo.getZoneInfo is not called.
				for (int i = 0; i < zonesInfo.getPropertyCount(); i++) {
					zoneInfo = (SoapObject) zonesInfo.getProperty(i);
					if (Integer.parseInt(zoneInfo.getProperty("ZoneID").toString()) == zoneID) {
						zone = i;
						CurrentInfo.getZoneInfo(zoneInfo);
						break;
					}
				}
			}
			if (isCancelled())
				return null;
			sourcesInfo = deSerializeSoapObject(sSourcesInfo);
			if (sourcesInfo != null) {
				// Sources and current songs are both taken at index zoneSource of their lists.
				sourceInfo = (SoapObject) sourcesInfo.getProperty(zoneSource);
				if (!isCancelled()) {
					CurrentInfo.getSourceInfo(sourceInfo);
					SoapObject songs = deSerializeSoapObject(sCurrentSongs);
					if (songs == null) // unreadable: keep the songs already read
						return null;
					currentSongs = songs;
					currentSong = (SoapObject) currentSongs.getProperty(zoneSource);
					CurrentInfo.getCurrentSong(currentSong);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (stopUpdates || isCancelled())
				return;

			// Redraw only when both lists parsed. Setting the activity's sourceOnly means the next
			// read skips zones unless the receiver sees new zone data; clearing updateUI means
			// only a changed checksum starts another read.
			if (sourcesInfo != null && zonesInfo != null) {
				ViewByRoom.this.sourceOnly = true;
				updateUI = false;
				updateUI();
			}
		}
	}

	/**
	 * Sends one zone method with no other arguments (PlaySong, PauseSong, StopSong, NextSong,
	 * PreviousSong), clears stopUpdates, then asks the service for fresh data.
	 */
	private class sendAndRefreshUI extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... method) {
			CTService.sendWebServiceMethod(method[0], "ZoneID", zoneID);
			stopUpdates = false;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// requestCTUpdate(false, true, false, false) asks only for songs info, the part a
			// transport command changes.
			if (!this.isCancelled())
				requestCTUpdate(false, true, false, false);
		}
	}

	private class sendBandChange extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... args) {
			// Waits up to URL_TIMEOUT*3 = 15000 ms while upDating is set, then sends TunerBand2
			// with the band value taken from the tapped button's tag.
			long timeOut = SystemClock.elapsedRealtime();
			while (upDating && SystemClock.elapsedRealtime() < timeOut + (URL_TIMEOUT * 3))
				;
			CTService.sendWebServiceMethod("TunerBand2", "ZoneID", zoneID, "Band", args[0]);
			stopUpdates = false;
			return null;
		}
	}

	private class setAllOff extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... args) {
			// Turns every zone off with no sleep delay.
			CTService.sendWebServiceMethod("SetAllZonesPower", "Power", false, "SleepDelay", 0);
			return null;
		}
	}

	private class setAllOn extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... args) {
			// Turns every zone on with no sleep delay.
			CTService.sendWebServiceMethod("SetAllZonesPower", "Power", true, "SleepDelay", 0);
			return null;
		}
	}

	private class setFavorite extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... args) {
			// args are the method name and a rating string; anything other than "0" is sent as 1,
			// so {"SetRating","0"} sends 0 and {"SetRating","1"} sends 1.
			CTService.sendWebServiceMethod(args[0], "ZoneID", zoneID, "Rating", !args[1].equals("0") ? 1 : 0);
			return null;
		}
	}

	private class setPosition extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... args) {
			// The progress bar's position, already moved by the touch, is sent as the new position
			// in the song.
			CTService.sendWebServiceMethod("SetPositionInSong", "ZoneID", zoneID, "Position",
					songProgress.getProgress());
			stopUpdates = false;
			return null;
		}
	}

	private class setPower extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... args) {
			long timeOut;
			// Sends the new power value, then waits up to 15 s for the flip animation to end
			// (powerFlipDone) before clearing stopUpdates, so a refresh does not redraw the panels
			// mid-flip.
			CTService.sendWebServiceMethod("SetZonePower", "ZoneID", zoneID, "Power", power);

			timeOut = SystemClock.elapsedRealtime();
			while (!powerFlipDone && SystemClock.elapsedRealtime() < timeOut + (URL_TIMEOUT * 3)) {
			}

			stopUpdates = false;
			return null;
		}
	}

	// The mode chosen at the tap is handed in, since a refresh still under way may rewrite
	// repeatMode or shuffleMode before the task sends.
	private class setRepeatButton extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			// Same 15 s wait on upDating as sendBandChange, then sends the mode chosen at the tap.
			long timeOut = SystemClock.elapsedRealtime();
			while (upDating && SystemClock.elapsedRealtime() < timeOut + (URL_TIMEOUT * 3))
				;

			CTService.sendWebServiceMethod("SetQueueRepeatMode", "ZoneID", zoneID, "RepeatMode", params[0]);
			stopUpdates = false;
			return null;
		}
	}

	private class setShuffleButton extends AsyncTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... params) {
			// Same wait as setRepeatButton; the shuffle value chosen at the tap is sent.
			long timeOut = SystemClock.elapsedRealtime();
			while (upDating && SystemClock.elapsedRealtime() < timeOut + (URL_TIMEOUT * 3))
				;
			CTService.sendWebServiceMethod("SetQueueShuffleMode", "ZoneID", zoneID, "ShuffleMode", params[0]);
			stopUpdates = false;
			return null;
		}
	}

	/**
	 * Turns Wi-Fi on, waits for it to be enabled and connected, then holds a Wi-Fi lock; returns
	 * false if the connection is not up in time or anything throws.
	 */
	private class startWiFi extends AsyncTask<Void, String, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			ACRAProg |= STARTING_WIFI; // progress marker

			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

			if (!emulator && !wifi.isWifiEnabled()) {
				wifi.setWifiEnabled(true);
			}

			// Both waits below share one deadline 10000 ms from now: first until
			// setWifiEnabled(true) reports success (skipped on the emulator), then until the
			// adapter state reads enabled.
			long timeOut = SystemClock.elapsedRealtime() + URL_TIMEOUT * 2;
			while (!emulator && !wifi.setWifiEnabled(true) && SystemClock.elapsedRealtime() < timeOut);

			while (wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED && SystemClock.elapsedRealtime() < timeOut);

			try {
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

				// A fresh 10 s deadline for the connection; its state is polled every 200 ms and
				// false is returned once the deadline passes. On the emulator the check is
				// skipped.
				timeOut = SystemClock.elapsedRealtime() + URL_TIMEOUT * 2;
				while (!emulator && !connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
					if (SystemClock.elapsedRealtime() < timeOut)
						Thread.sleep(200);
					else
						return false;

			} catch (Exception e) {
				return false;
			}

			if (wifiLock == null) // a lock made before is taken again, not replaced while it is held
				wifiLock = wifi.createWifiLock("CTLock");
			// Not reference counted, so the single release in onDestroy frees the lock however
			// many times acquire ran here.
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean connected) {

			try {
				// On failure an error dialog replaces or updates the startup dialog; on success
				// any open dialog is closed.
				if (!connected) {
					latestInitTitle = "Network Connection Error";
					latestInitDialog = "Cannot connect to WiFi network. Please check your Wi-Fi settings.";

					if (initDialog != null && initDialog.isShowing()) {
						initDialog.setMessage(latestInitDialog);
						initDialog.setTitle(latestInitTitle);
					} else {
						initDialog = ProgressDialog.show(ViewByRoom.this, latestInitTitle, latestInitDialog, true);
						initDialog.setCancelable(true);
					}
				} else {
					if (initDialog != null && initDialog.isShowing())
						initDialog.cancel();
				}
			} catch (Exception e) {
			}
			// Clearing startWifi lets a later WIFI_OFF or not-found message start another attempt.
			startWifi = false;
		}
	}

	private class tuning extends AsyncTask<String, Void, Void> {
		// args: method name, argument name, argument value
		@Override
		protected Void doInBackground(String... args) {
			// Station values are sent as text; any other argument is sent as a Boolean that is
			// true only for the string "true". Example: {"TunerStep2","Up","false"} sends
			// Up=false, stepping down.
			Object obj = args[1].equals("Station") ? args[2] : Boolean.valueOf(args[2].equals("true"));
			long timeOut = SystemClock.elapsedRealtime();
			while (upDating && SystemClock.elapsedRealtime() < timeOut + (URL_TIMEOUT * 3))
				;

			// currentBand is read on the background thread, so it is whatever the last band tap or
			// bandHandler pass set.
			CTService.sendWebServiceMethod(args[0], "ZoneID", zoneID, "Band", currentBand, args[1], obj);
			stopUpdates = false;
			return null;
		}
	}

	/**
	 * Receives service broadcasts while the activity is started: registered in onStart,
	 * unregistered in onStop, so anything sent while stopped is missed.
	 */
	private BroadcastReceiver CTInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(NEW_INFO_FOUND)) {
				ACRAProg |= RCVD_NEW_INFO_FOUND;
				ctNotFoundCounter = 0;

				// App info is parsed on every broadcast; system info is parsed here too when its
				// sum changes, while zones, sources and songs are only stored for the background
				// task.
				byte[] sCTInfo = (byte[]) intent.getSerializableExtra("App Info");
				SoapObject CTInfo = deSerializeSoapObject(sCTInfo);
				CurrentInfo.getAppInfo(CTInfo);

				sCTInfo = (byte[]) intent.getSerializableExtra("System Info");
				if (sCTInfo != null) {
					Checksum checksum = new Adler32();
					checksum.update(sCTInfo, 0, sCTInfo.length);
					long tempCkSum = checksum.getValue();

					if (tempCkSum != sSystemCkSum) {
						sSystemCkSum = tempCkSum;
						systemInfo = deSerializeSoapObject(sCTInfo);
						CurrentInfo.getSystemInfo(systemInfo);
					}
				}

				sZonesInfo = (byte[]) intent.getSerializableExtra("Zones Info");
				if (sZonesInfo != null) {
					Checksum checksum = new Adler32();

					checksum.update(sZonesInfo, 0, sZonesInfo.length);

					long tempCkSum = checksum.getValue();

					// New zone data clears sourceOnly so the next read walks the zones again.
					if (tempCkSum != sZonesCkSum) {
						sZonesCkSum = tempCkSum;
						sourceOnly = false;
						updateUI = true;
					}
				}

				sSourcesInfo = (byte[]) intent.getSerializableExtra("Sources Info");
				if (sSourcesInfo != null) {
					Checksum checksum = new Adler32();
					checksum.update(sSourcesInfo, 0, sSourcesInfo.length);
					long tempCkSum = checksum.getValue();

					if (tempCkSum != sSourcesCkSum) {
						sSourcesCkSum = tempCkSum;
						updateUI = true;
					}
				}

				sCurrentSongs = (byte[]) intent.getSerializableExtra("Current Songs");
				if (sCurrentSongs != null) {
					Checksum checksum = new Adler32();
					checksum.update(sCurrentSongs, 0, sCurrentSongs.length);
					long tempCkSum = checksum.getValue();

					if (tempCkSum != sCurrentSongsCkSum) {
						sCurrentSongsCkSum = tempCkSum;
						updateUI = true;
					}
				}

				// appInitialized also selects the fuller options menu in onCreateOptionsMenu.
				if (updateUI) {
					appInitialized = true;
					CIIB = new getCurrentInfoInBackground();
					CIIB.execute(sourceOnly);
				}
			} else if (!firstStartup && intent.getAction().equals(MESSAGE)) {
				switch (intent.getIntExtra("Type", UNKNOWN_MESSAGE)) {
				case UNKNOWN_MESSAGE:
					Toast.makeText(ViewByRoom.this, "Unknown Service Error", Toast.LENGTH_LONG).show();
					break;
				case ERROR_MESSAGE:
					if (tv != null)
						tv.setText(intent.getStringExtra("Error Message"));

					String toastMsg = intent.getStringExtra("Error Message");
					Toast.makeText(ViewByRoom.this, toastMsg, Toast.LENGTH_LONG).show();
					break;
				case SHOW_DIALOG:
					latestInitTitle = intent.getStringExtra("Title");
					latestInitDialog = intent.getStringExtra("Message");
					// The open dialog is updated in place rather than stacking a second one; title
					// and text are kept in latestInitTitle and latestInitDialog so
					// onSaveInstanceState can save them.
					if (initDialog != null && initDialog.isShowing()) {
						initDialog.setMessage(latestInitDialog);
						initDialog.setTitle(latestInitTitle);
					} else {
						initDialog = ProgressDialog.show(ViewByRoom.this, latestInitTitle, latestInitDialog);
						initDialog.setCancelable(true);
					}
					break;
				case CANCEL_DIALOG:
					if (initDialog != null && initDialog.isShowing()) {

						try {
							initDialog.cancel();
						} catch (Exception e) {
						}
					}
					break;
				case WIFI_OFF:
					ACRAProg |= RCVD_WIFI_OFF;
					// At most one startWiFi task runs at a time; startWifi stays true until its
					// onPostExecute or onSaveInstanceState clears it.
					if (!startWifi) {
						startWifi = true;

						try {
							latestInitTitle = "";
							latestInitDialog = "Starting WiFi";
							if (initDialog != null && initDialog.isShowing()) {
								initDialog.setMessage(latestInitDialog);
								initDialog.setTitle(latestInitTitle);
							} else {
								initDialog = ProgressDialog.show(ViewByRoom.this, latestInitTitle, latestInitDialog, true);
								initDialog.setCancelable(true);
							}

							SWF = new startWiFi();
							SWF.execute();

						} catch (Exception e) {
						}
					}
					break;
				case CT_NOT_FOUND:
					ACRAProg |= RCVD_CT_NOT_FOUND;
					// Count of not-found messages since the last NEW_INFO_FOUND. The second one
					// reopens the connecting dialog and tries Wi-Fi; at 600 the count returns to
					// 0, so the 602nd message in an unbroken run repeats that step.
					ctNotFoundCounter++;

					switch (ctNotFoundCounter) {
					case 2:
						try {
							initDialog.cancel();
						} catch (Exception e) {
						}

						latestInitTitle = "Starting Alraria";
						latestInitDialog = "Connecting to Alraria\nat: " + serverIP;
						initDialog = ProgressDialog.show(ViewByRoom.this, latestInitTitle, latestInitDialog, true);
						initDialog.setCancelable(true);

						if (!startWifi) {
							startWifi = true;

							try {
								SWF = new startWiFi();
								SWF.execute();
							} catch (Exception e) {
							}
						}

						break;
					case 600:
						ctNotFoundCounter = 0;
					}

					break;

				}
			}
		}
	};

	/**
	 * Ticks the song position once a second: each message adds one second and redraws the
	 * remaining time. When the position reaches the length, ticking stops and onActivityResult is
	 * called with RESULT_OK, which redraws through updateUI. Example: max 185 and progress 184
	 * give prog 185, which ends the run.
	 */
	private Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int length = songProgress.getMax(), prog = songProgress.getProgress() + 1;
			updateRemainingTime(length, prog);

			if (prog == length) {
				if (progressRunning) {
					removeCallbacks(progressUpdate);
					progressRunning = false;
					onActivityResult(CTINIT_ACTIVITY, Activity.RESULT_OK, null);
				}
			}
		}
	};

	/**
	 * Each run posts one tick and reschedules itself a second later until removeCallbacks removes
	 * it; progressRunning keeps a second chain from starting.
	 */
	private Runnable progressUpdate = new Runnable() {

		public void run() {
			progressRunning = true;
			progressHandler.sendEmptyMessage(0);
			progressHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Raw payloads from the latest broadcast, kept as bytes so the background task can parse them
	 * and onSaveInstanceState can store them.
	 */
	byte[] sSourcesInfo, sZonesInfo, sCurrentSongs;
	SoapObject systemInfo = null;
	SoapObject zoneInfo = null;
	/**
	 * Set by the receiver when a payload sum changes; cleared only after a background read parses
	 * both zones and sources.
	 */
	private boolean updateUI;
	int stopUpdateTimer = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ACRAProg |= FIRST_START;

		noOfTimesOnCreate++;

		// Last zone and server address come from the private CTPrefsFile; the defaults, zone 0 and
		// the broadcast address, apply on the first run.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		ViewByRoom.zoneID = settings.getInt("Last Zone", 0);
		ViewByRoom.serverIP = settings.getString("CT Server IP", "255.255.255.255");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		useCoverArtInAlbumSearch = prefs.getBoolean("Use Cover Art", true);
		disallowRoomSelection = prefs.getBoolean("Lock Zone", false);

		showStartMessage = settings.getBoolean("First Time", true);

		if (serverIP.equals("255.255.255.255")) { // no server IP saved yet
			setContentView(R.layout.startup); // show startup screen because this will be a while
			firstStartup = true;
			Intent sysSetupIntent = new Intent(this, SystemSetup.class);
			sysSetupIntent.putExtra("First Start", true);
			startActivity(sysSetupIntent);
		} else {
			slideShowOn = false;

			// A null bundle means a fresh launch: show the startup layout and connecting dialog.
			// Otherwise the activity is being recreated, so the saved payloads are restored and,
			// when all three exist, parsed at once without waiting for a broadcast.
			if (savedInstanceState == null) {
				setContentView(R.layout.startup); // show startup screen because this will be a while
				latestInitTitle = "Starting Alraria";
				latestInitDialog = "Connecting to Alraria\nat: " + serverIP;
				initDialog = ProgressDialog.show(ViewByRoom.this, latestInitTitle, latestInitDialog, true);
				initDialog.setCancelable(true);
			} else {
				freshStart = false;
				sSourcesInfo = savedInstanceState.getByteArray("Sources Info");
				sZonesInfo = savedInstanceState.getByteArray("Zones Info");
				sCurrentSongs = savedInstanceState.getByteArray("Current Songs");
				if (savedInstanceState.getBoolean("Restart Dialog")) {
					latestInitTitle = savedInstanceState.getString("Dialog Title");
					latestInitDialog = savedInstanceState.getString("Dialog Message");
					initDialog = ProgressDialog.show(ViewByRoom.this, latestInitTitle, latestInitDialog, true);
					initDialog.setCancelable(true);
				}
				if (sSourcesInfo != null && sZonesInfo != null && sCurrentSongs != null) {
					startCIIB(false);
				}
			}

			// The service is addressed by explicit class name and asked to refresh cover art; this
			// happens whenever a server address is known.
			Intent intent = new Intent(CHECK_CT_SERVICE);
			intent.setClassName("com.AlraRia.AlraRia", "com.AlraRia.AlraRia.WebService");
			intent.putExtra("Refresh Cover Art", true);
			startService(intent);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Leftover slide-show animations are cleared when the show was meant to be stopped.
		if (stopSlideShow)
			stopSlideShowRunning();

		// Stays true until onResume finishes, so a resume that follows onStart is not taken as a
		// return from sleep.
		disableReturnFromSleep = true;
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(ViewByRoom.NEW_INFO_FOUND);
		mIntentFilter.addAction(ViewByRoom.MESSAGE);
		registerReceiver(CTInfoReceiver, mIntentFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Zeroing the zones sum makes the next zones payload count as changed, so the new zone is
		// looked up.
		if (zoneChanged) {
			sZonesCkSum = 0;
			zoneChanged = false;
		}

		// Asks for songs, sources and zones, but not current info.
		requestCTUpdate(false, true, true, true);

		powerFlipDone = true;
		stopUpdates = false;
		currentArtworkID = null;
		// A resume without a preceding onStart counts as a return from sleep: the slide show stops
		// and returnFromSleep makes updateUI rebuild the embedded-browser layout.
		if (!pollingRunning && !disableReturnFromSleep) {
			stopSlideShowRunning();
			returnFromSleep = true;
		}

		// Lock Zone is reread on every resume so a change made while paused takes effect.
		disallowRoomSelection = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Lock Zone", false);
		if (selectRoom != null)
			if (disallowRoomSelection) {
				selectRoom.setVisibility(View.GONE);
			} else {
				selectRoom.setVisibility(View.VISIBLE);
			}
		disableReturnFromSleep = false;
	}

	/**
	 * Starts the WebService with CHECK_CT_SERVICE and four extras naming the parts to fetch;
	 * nothing is awaited here.
	 */
	private void requestCTUpdate(boolean getCurrentInfo, boolean getSongsInfo, boolean getSourcesInfo,
			boolean getZonesInfo) {
		Intent intent = new Intent(ViewByRoom.CHECK_CT_SERVICE);
		intent.setClassName("com.AlraRia.AlraRia", "com.AlraRia.AlraRia.WebService");
		intent.putExtra("Get Current Info", getCurrentInfo);
		intent.putExtra("Get Songs Info", getSongsInfo);
		intent.putExtra("Get Sources Info", getSourcesInfo);
		intent.putExtra("Get Zones Info", getZonesInfo);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ACRAProg |= ON_ACTIVITY_RESULT;
		// A source chosen elsewhere ends the running slide show before anything is redrawn.
		if (sourceChanged) {
			sourceChanged = false;
			stopSlideShowRunning();
		}

		Bundle extras;
		switch (resultCode) {
		case Activity.RESULT_OK: // coming here from interval timer
			updateUI();
			break;
		case NEW_IP:
			zone = 0;
			break;
		case ViewByRoom.RESULT_BAD_IP:
			latestInitTitle = "Starting Alraria";
			latestInitDialog = "Connecting to Alraria\nat: " + serverIP;
			initDialog = ProgressDialog.show(ViewByRoom.this, latestInitTitle, latestInitDialog, true);
			initDialog.setCancelable(true);
			break;
		case ViewByRoom.RESULT_LICENSE_FAIL:
			latestInitTitle = "License Error...";
			latestInitDialog = "License not valid or possible hardware problem.";
			initDialog = ProgressDialog.show(ViewByRoom.this, latestInitTitle, latestInitDialog, true);
			initDialog.setCancelable(true);
			break;
		case RESULT_ZONE_CHANGE:
			// A zone change starts a read with zones included unless updates are paused; upDating
			// is raised here and lowered at the end of this method.
			if (!stopUpdates && !upDating) {
				upDating = true;
				startCIIB(false);
			}
			break;
		case RESULT_SOURCE_CHANGE:
			// A source change rereads only sources and songs.
			startCIIB(true);
			break;
		case ADD_PLAYLIST_NAME:
			// The name comes back in the "PlaylistName" extra and an empty name is ignored; the
			// queue is saved with the current repeat and shuffle modes.
			if (data != null) {
				extras = data.getExtras();
				if (extras != null)
					if (!extras.getString("PlaylistName").equals("")) {
						SoapObject CTPlaylistInfo = new SoapObject("http://AlraRia.com/WebService/2009/07",
								"CTPlaylistInfo");
						CTPlaylistInfo.addProperty("Name", extras.getString("PlaylistName"));
						CTPlaylistInfo.addProperty("RepeatMode", repeatMode);
						CTPlaylistInfo.addProperty("ShuffleMode", shuffleMode);
						new AsyncTask<SoapObject, Void, Void>() { // off the UI thread
							@Override
							protected Void doInBackground(SoapObject... info) {
								CTService.sendWebServiceMethod("SaveQueueAsPlaylist", "ZoneID", zoneID, "Info", info[0]);
								return null;
							}
						}.execute(CTPlaylistInfo);
					}
			}
			break;
		}

		// Stops the slide show if it is still animating after the user turned it off.
		if (!slideShowOn && slideShowRunning)
			stopSlideShowRunning();

		returnFromSleep = false;
		upDating = false;
	}

	/**
	 * Each call makes a new task because an AsyncTask runs only once; the handle is kept so it can
	 * be cancelled.
	 */
	private void startCIIB(boolean sourceOnly) {
		CIIB = new getCurrentInfoInBackground();
		CIIB.execute(sourceOnly);
	}

	/**
	 * Cancels the startup dialog, then picks the layout from sourceType. When the inflated layout
	 * already matches, only the load step runs on the existing views; otherwise a setUp method
	 * inflates a new layout, which replaces every view found earlier.
	 */
	private void updateUI() {
		ACRAProg |= UPDATE_UI;
		if (initDialog != null && initDialog.isShowing()) {
			try {
				initDialog.cancel();
			} catch (Exception e) {
			}
		}
		switch (sourceType) {
		case TUNER_TYPE:
			if (currentDevice == TUNER_TYPE) {
				loadTunerAndCommonButtons();
			} else {
				setUpTuner();
			}
			break;
		case BITWISE_TYPE:
			artistImagesAvail = false;
			// The embedded-browser layout is rebuilt after a return from sleep even when already
			// shown, reloading its page.
			if (!returnFromSleep && currentDevice == BITWISE_TYPE) {
				loadCommonButtons();
			} else {
				setUpBitwise();
			}
			break;
		case MEDIA_PLAYER_TYPE:
			if (currentDevice == MEDIA_PLAYER_TYPE) {
				loadMediaPlayerAndCommonButtons();
			} else {
				setUpMediaPlayer();
			}
			break;
		// Any other sourceType uses the generic layout, recorded as EXTERNAL_DEVICE_TYPE.
		default:
			artistImagesAvail = false;
			if (currentDevice == EXTERNAL_DEVICE_TYPE) {
				loadCommonButtons();
			} else {
				setUpUnknownDevice();
			}
			break;
		}
	}

	private void setUpTuner() {
		// Order matters: setContentView replaces all views, createCommonButtons finds the shared
		// ones, and only then can loadTunerAndCommonButtons use them.
		setContentView(R.layout.tuner);
		tv = (TextView) findViewById(R.id.testtext);
		currentDevice = TUNER_TYPE;
		directTune = (EditText) findViewById(R.id.freq);
		scan = (TextView) findViewById(R.id.scan);
		scanStart = (Button) findViewById(R.id.scanstart);
		tune = (TextView) findViewById(R.id.tune);
		seek = (TextView) findViewById(R.id.seek);
		createCommonButtons();
		loadTunerAndCommonButtons();
	}

	/**
	 * Refreshes tuner controls from the static state: band buttons first, since they set
	 * currentBand, then direct tune, scan, step and seek, each enabled by its bit in controls.
	 */
	private void loadTunerAndCommonButtons() {
		loadCommonButtons();
		bandHandler((Button) findViewById(R.id.amband), AM, "AM", R.drawable.amfm);
		bandHandler((Button) findViewById(R.id.fmband), FM, "FM", R.drawable.amfm);
		bandHandler((Button) findViewById(R.id.wxband), WX, "WX", R.drawable.weather1);
		bandHandler((Button) findViewById(R.id.dabband), DAB, "DAB", R.drawable.dab);
		bandHandler((Button) findViewById(R.id.dabplusband), DAB_PLUS, "DAB+", R.drawable.dab_plus);
		bandHandler((Button) findViewById(R.id.siriusband), SIRIUS, "Sirius", R.drawable.sirius);
		bandHandler((Button) findViewById(R.id.xmband), XM, "XM", R.drawable.xm);

		// Direct tuning is allowed when the current band's family has its bit set: AM, FM and WX
		// need CAN_DIRECT_TUNE_AMFM, XM and SIRIUS need CAN_DIRECT_TUNE_XM_SIRIUS, DAB and
		// DAB_PLUS need CAN_DIRECT_TUNE_DAB. && binds tighter than ||, so each pair is tested on
		// its own.
		if ((controls & CAN_DIRECT_TUNE_AMFM) == CAN_DIRECT_TUNE_AMFM
				&& ((currentBand == AM) || (currentBand == FM) || (currentBand == WX))
				|| (controls & CAN_DIRECT_TUNE_XM_SIRIUS) == CAN_DIRECT_TUNE_XM_SIRIUS
						&& ((currentBand == XM) || (currentBand == SIRIUS))
				|| (controls & CAN_DIRECT_TUNE_DAB) == CAN_DIRECT_TUNE_DAB
						&& ((currentBand == DAB) || (currentBand == DAB_PLUS))) {
			directTune.setEnabled(true);

			// The field shows the second colon-separated part of name; with no name it is empty.
			if (name != null) {
				String s[] = name.split(":");
				directTune.setText(s[1]);
			} else
				directTune.setText("");
		} else
			directTune.setEnabled(false);

		// Tapping the field clears it and pauses updates so a refresh does not overwrite what is
		// typed; Enter sends it.
		directTune.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				directTune.setText("");
				stopUpdates = true;
				stopUpdateTimer = 10;
			}
		});

		directTune.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View V, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						// hide virtual keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(directTune.getWindowToken(), 0);
						// The typed text is sent unchanged as the Station argument, and
						// stopUpdates is cleared so the new station is shown.
						String[] args = { "TunerDirect2", "Station", directTune.getText().toString() };
						new tuning().execute(args);
						stopUpdates = false;
						handled = true;
					}
				}
				return handled;
			}
		});

		if ((controls & CAN_SCAN) == CAN_SCAN) {
			scan.setTextColor(getResources().getColor(R.color.white));
			scanStart.setEnabled(true);
		} else {
			scan.setTextColor(getResources().getColor(R.color.lightgray));
			scanStart.setEnabled(false);
		}

		scanStart.setOnClickListener(new View.OnClickListener() {

			public void onClick(View V) {
				String[] args = { "TunerScan2", "Start", "true" };

				// The button text is its state: "Start" sends Start=true and becomes "Stop";
				// anything else sends Start=false and becomes "Start".
				if (scanStart.getText().equals("Start")) {
					new tuning().execute(args);
					scanStart.setText("Stop");
				} else {
					args[2] = "false";
					new tuning().execute(args);
					scanStart.setText("Start");
				}
			}
		});

		tune.setTextColor(getResources().getColor(R.color.white));
		tuneUp = (Button) findViewById(R.id.tuneup);
		tuneDown = (Button) findViewById(R.id.tunedown);

		// Labels turn light gray when a needed bit is missing; the seek label goes gray if either
		// seek direction is unavailable.
		if ((controls & CAN_STEP) == CAN_STEP) {
			tuneUp.setEnabled(true);
			tuneDown.setEnabled(true);
		} else {
			tune.setTextColor(getResources().getColor(R.color.lightgray));
			tuneUp.setEnabled(false);
			tune.setTextColor(getResources().getColor(R.color.lightgray));
			tuneDown.setEnabled(false);
		}

		tuneUp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View V) {
				stopUpdates = false;
				String[] args = { "TunerStep2", "Up", "true" };
				new tuning().execute(args);
			}
		});

		tuneDown.setOnClickListener(new View.OnClickListener() {

			public void onClick(View V) {
				stopUpdates = false;
				// Stepping down is TunerStep2 with Up=false; seeking down below uses TunerSeek2
				// the same way.
				String[] args = { "TunerStep2", "Up", "false" };
				new tuning().execute(args);
			}
		});

		seek.setTextColor(getResources().getColor(R.color.white));
		seekUp = (Button) findViewById(R.id.seekup);

		if ((controls & CAN_SEEK_UP) == CAN_SEEK_UP) {
			seekUp.setEnabled(true);
		} else {
			seek.setTextColor(getResources().getColor(R.color.lightgray));
			seekUp.setEnabled(false);
		}

		seekUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View V) {
				stopUpdates = false;
				String[] args = { "TunerSeek2", "Up", "true" };
				new tuning().execute(args);
			}
		});
		seekDown = (Button) findViewById(R.id.seekdown);
		if ((controls & CAN_SEEK_DOWN) == CAN_SEEK_DOWN) {
			seekDown.setEnabled(true);
		} else {
			seek.setTextColor(getResources().getColor(R.color.lightgray));
			seekDown.setEnabled(false);
		}

		seekDown.setOnClickListener(new View.OnClickListener() {

			public void onClick(View V) {
				stopUpdates = false;
				String[] args = { "TunerSeek2", "Up", "false" };
				new tuning().execute(args);
			}
		});
		artistImagesAvail = (controls & ARE_ARTIST_IMAGES_AVAILABLE) == ARE_ARTIST_IMAGES_AVAILABLE;
		displayMetadata();
		// Keeps the soft keyboard from opening when the window gains focus.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Shows bandButton only if its bit is in mediaTypesSupported. The button whose name equals
	 * mediaType is bolded, shows its band image and becomes currentBand; the band value sits in
	 * the tag for the click handler. Example: mediaType "FM" with FM supported makes currentBand
	 * 2.
	 */
	private void bandHandler(Button bandButton, int band, String bandName, int imageID) {
		if ((mediaTypesSupported & band) == band) {
			bandButton.setTag(band);
			bandButton.setVisibility(View.VISIBLE);
			if (mediaType.equals(bandName)) {
				bandButton.setTypeface(null, Typeface.BOLD);
				((ImageView) findViewById(R.id.coverart)).setImageDrawable(getResources().getDrawable(imageID));
				currentBandButton = bandButton;
				currentBand = band;
			} else
				bandButton.setTypeface(null, Typeface.NORMAL);
		} else
			bandButton.setVisibility(View.GONE);

		bandButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View V) {
				// The bold button switches at once and the change is sent in the background;
				// stopUpdates holds off refreshes until sendBandChange clears it.
				stopUpdates = true;
				stopUpdateTimer = 2;

				int bandClicked = (Integer) V.getTag();
				new sendBandChange().execute(bandClicked);
				currentBandButton.setTypeface(null, Typeface.NORMAL);
				((Button) V).setTypeface(null, Typeface.BOLD);
				currentBandButton = (Button) V;
				currentBand = (Integer) V.getTag();
			}
		});
	}

	private void setUpBitwise() {
		// The browser-options request starts right after inflation so its result goes into the new
		// WebView.
		setContentView(R.layout.bitwise);
		GBI = new getBrowserInfo();
		GBI.execute();
		currentDevice = BITWISE_TYPE;
		createCommonButtons();
		loadCommonButtons();
	}

	private void setUpUnknownDevice() {
		// Layout for sources without dedicated controls; only the shared room, source, power and
		// volume controls are wired.
		setContentView(R.layout.unknowndevice);
		tv = (TextView) findViewById(R.id.testtext);
		currentDevice = EXTERNAL_DEVICE_TYPE;
		createCommonButtons();
		loadCommonButtons();
	}

	private void setUpMediaPlayer() {
		// Finds the transport views, wires their taps, then wires the shared controls and fills
		// everything from the current state.
		setContentView(R.layout.mediaplayer);
		tv = (TextView) findViewById(R.id.testtext);
		currentDevice = MEDIA_PLAYER_TYPE;
		play = (Button) findViewById(R.id.play);
		pause = (Button) findViewById(R.id.pause);
		stop = (Button) findViewById(R.id.stop);
		next = (Button) findViewById(R.id.nextsong);
		thumbsUp = (Button) findViewById(R.id.thumbsup);
		thumbsDown = (Button) findViewById(R.id.thumbsdown);
		previous = (Button) findViewById(R.id.previoussong);
		repeatButton = (Button) findViewById(R.id.repeat);
		shuffleButton = (Button) findViewById(R.id.shuffle);
		queue = (Button) findViewById(R.id.queue);
		stopped = (TextView) findViewById(R.id.stopped);

		play.setOnClickListener(new View.OnClickListener() {

			public void onClick(View V) {
				Log.d("test", "msg");
				// The buttons change at once, pause when the source can pause and stop otherwise,
				// before PlaySong is sent; stopUpdates keeps a refresh from undoing this until the
				// send completes.
				stopUpdates = true;
				stopUpdateTimer = 2;
				play.setVisibility(View.GONE);
				if ((controls & CAN_PAUSE) == CAN_PAUSE) {
					pause.setVisibility(View.VISIBLE);
					stop.setVisibility(View.GONE);
				} else {
					stop.setVisibility(View.VISIBLE);
					pause.setVisibility(View.GONE);
				}

				SRUI = new sendAndRefreshUI();
				SRUI.execute("PlaySong");
			}
		});

		pause.setOnClickListener(new View.OnClickListener() {

			public void onClick(View V) {
				stopUpdates = true;
				stopUpdateTimer = 2;
				pause.setVisibility(View.GONE);
				play.setVisibility(View.VISIBLE);
				SRUI = new sendAndRefreshUI();
				SRUI.execute("PauseSong");
			}
		});

		stop.setOnClickListener(new View.OnClickListener() {

			public void onClick(View V) {
				stopUpdates = true;
				stopUpdateTimer = 2;
				pause.setVisibility(View.GONE);
				play.setVisibility(View.VISIBLE);
				stop.setVisibility(View.GONE);
				SRUI = new sendAndRefreshUI();
				SRUI.execute("StopSong");
			}
		});

		next.setOnClickListener(new View.OnClickListener() {

			public void onClick(View V) {
				SRUI = new sendAndRefreshUI();
				SRUI.execute("NextSong");
			}
		});

		previous.setOnClickListener(new View.OnClickListener() {

			public void onClick(View V) {
				SRUI = new sendAndRefreshUI();
				SRUI.execute("PreviousSong");
			}
		});

		thumbsUp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View V) {
				String[] args = { "SetRating", "1" };
				new setFavorite().execute(args);
			}
		});

		thumbsDown.setOnClickListener(new View.OnClickListener() {

			public void onClick(View V) {
				String[] args = { "SetRating", "0" };
				new setFavorite().execute(args);
			}
		});

		repeatButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View V) {
				stopUpdates = true;
				stopUpdateTimer = 2;

				// Each tap advances OFF to ON to ONCE_ONLY and back to OFF, updating the icon at
				// once; the chosen value is passed into the task.
				switch (repeatMode) {
				case REPEAT_OFF:
					repeatButton.setBackgroundResource(R.drawable.repeat_on);
					repeatMode = REPEAT_ON;
					break;
				case REPEAT_ON:
					repeatButton.setBackgroundResource(R.drawable.repeat_once);
					repeatMode = REPEAT_ONCE_ONLY;
					break;
				case REPEAT_ONCE_ONLY:
					repeatButton.setBackgroundResource(R.drawable.repeat_off);
					repeatMode = REPEAT_OFF;
					break;
				}
				new setRepeatButton().execute(repeatMode);
			}
		});

		shuffleButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View V) {
				stopUpdates = true;
				stopUpdateTimer = 2;

				// Flips shuffleMode and its icon at once; the new value is passed into the task.
				if (shuffleMode) {
					shuffleButton.setBackgroundResource(R.drawable.shuffle_off);
					shuffleMode = false;
				} else {
					shuffleButton.setBackgroundResource(R.drawable.shuffle_on);
					shuffleMode = true;
				}

				new setShuffleButton().execute(shuffleMode);
			}
		});

		queue.setOnClickListener(new View.OnClickListener() {

			public void onClick(View V) {
				// When the source shows a favorite, the queue button toggles favorite and sends a
				// rating of 1 or 0; otherwise it opens the queue screen.
				if ((controls & CAN_DISPLAY_FAVORITE) == CAN_DISPLAY_FAVORITE) {
					String[] args = { "SetRating", "1" };

					if (!favorite) {
						favorite = true;
					} else {
						favorite = false;
						args[1] = "0";
					}

					new setFavorite().execute(args);
				} else {
					Intent intent = new Intent(ViewByRoom.this, ViewQueue.class);
					startActivityForResult(intent, VIEW_QUEUE_ACTIVITY);
				}
			}
		});
		createCommonButtons();
		loadMediaPlayerAndCommonButtons();
	}

	/**
	 * Refreshes the media-player view from the static state. Block order matters: the thumbs block
	 * runs after the queue and previous blocks so it can hide them again.
	 */
	private void loadMediaPlayerAndCommonButtons() {
		loadCommonButtons();
		displayMetadata();
		try {
		if (!metaD.get(1).equals(oldMetaD) && slideShowOn){ // when song changes
			stopSlideShowRunning();
			slideShowHandler.post(getArtistImages);
			oldMetaD = metaD.get(1);
			}
		}catch(Exception e){}

		// Cover art is not refetched while the user is mid-action.
		if (!stopUpdates)
			displayCoverArt(artworkID);

		// A stopped player hides every control but play (shown with CAN_PLAY) and hides progress
		// and the queue button.
		if (status == STOPPED) {
			stopSlideShowRunning();
			stopped.setVisibility(View.VISIBLE);
			stopped.setText("Stopped");
			stop.setVisibility(View.GONE);
			pause.setVisibility(View.GONE);
			repeatButton.setVisibility(View.GONE);
			shuffleButton.setVisibility(View.GONE);
			thumbsUp.setVisibility(View.GONE);
			thumbsDown.setVisibility(View.GONE);
			next.setVisibility(View.INVISIBLE);
			previous.setVisibility(View.INVISIBLE);
			next.setEnabled(false);
			previous.setEnabled(false);

			if ((controls & CAN_PLAY) == CAN_PLAY) {
				play.setVisibility(View.VISIBLE);
			}
			songProgress = (ProgressBar) findViewById(R.id.songProgress);
			remainingTime = (TextView) findViewById(R.id.remainingTime);
			songDuration = (TextView) findViewById(R.id.songDuration);
			songProgress.setVisibility(View.INVISIBLE);
			remainingTime.setVisibility(View.INVISIBLE);
			songDuration.setVisibility(View.INVISIBLE);
			queue.setVisibility(View.INVISIBLE);
		} else if (status == PAUSED || status == PLAYING) {
			if (slideShowOn && !slideShowRunning)
				startRunningSlideShow();
			stopped.setVisibility(View.GONE);
			displayProgress();

			// The ticker starts only if not already running, so repeated refreshes do not stack
			// ticks.
			if (!progressRunning) {
				progressUpdate.run();
			}

			if ((controls & CAN_DISPLAY_QUEUE) == CAN_DISPLAY_QUEUE) {
				queue.setVisibility(View.VISIBLE);
				queue.setBackgroundDrawable(getResources().getDrawable(R.drawable.queue));
				if ((controls & IS_ENABLED_DISPLAY_QUEUE) == IS_ENABLED_DISPLAY_QUEUE) {
					queue.setEnabled(true);
				} else {
					queue.setEnabled(false);
				}
			} else if ((controls & CAN_DISPLAY_FAVORITE) == CAN_DISPLAY_FAVORITE) {
				queue.setVisibility(View.VISIBLE);
				queue.setEnabled(true);
				queue.setBackgroundDrawable(getResources().getDrawable(R.drawable.favorites_on));

				if (!favorite)
					queue.setBackgroundDrawable(getResources().getDrawable(R.drawable.favorites_off1));
			} else {
				queue.setVisibility(View.INVISIBLE);
				queue.setEnabled(false);
			}
			if ((controls & CAN_ENABLE_SHUFFLE_MODE) == CAN_ENABLE_SHUFFLE_MODE) {
				shuffleButton.setVisibility(View.VISIBLE);
				setShuffle();
			} else
				shuffleButton.setVisibility(View.INVISIBLE);

			if ((controls & CAN_ENABLE_REPEAT_MODE) == CAN_ENABLE_REPEAT_MODE) {
				repeatButton.setVisibility(View.VISIBLE);
				setRepeat();
			} else
				repeatButton.setVisibility(View.INVISIBLE);

			if ((controls & CAN_MOVE_TO_NEXT_TRACK) == CAN_MOVE_TO_NEXT_TRACK) {
				next.setVisibility(View.VISIBLE);

				if ((controls & IS_ENABLED_NEXT_TRACK) == IS_ENABLED_NEXT_TRACK) {
					next.setEnabled(true);
				} else
					next.setEnabled(false);
			} else {
				next.setVisibility(View.INVISIBLE);
				next.setEnabled(false);
			}

			if ((controls & CAN_MOVE_TO_PREVIOUS_TRACK) == CAN_MOVE_TO_PREVIOUS_TRACK) {
				previous.setVisibility(View.VISIBLE);

				if ((controls & IS_ENABLED_PREV_TRACK) == IS_ENABLED_PREV_TRACK) {
					previous.setEnabled(true);
				} else
					previous.setEnabled(false);
			} else {
				previous.setVisibility(View.INVISIBLE);
				previous.setEnabled(false);
			}

			// Thumbs take the place of previous and queue, hiding them even if the blocks above
			// made them visible.
			if ((controls & CAN_DISPLAY_THUMBS) == CAN_DISPLAY_THUMBS) {
				thumbsUp.setVisibility(View.VISIBLE);
				thumbsDown.setVisibility(View.VISIBLE);
				previous.setVisibility(View.GONE);
				queue.setVisibility(View.GONE);
			} else {
				thumbsUp.setVisibility(View.GONE);
				thumbsDown.setVisibility(View.GONE);
			}

			if ((status & PLAYING) == PLAYING) {
				play.setVisibility(View.GONE);

				if ((controls & CAN_PAUSE) == CAN_PAUSE) {
					pause.setVisibility(View.VISIBLE);
					stop.setVisibility(View.GONE);
				} else {
					pause.setVisibility(View.GONE);
					stop.setVisibility(View.VISIBLE);
				}
			} else if ((status & PAUSED) == PAUSED && (controls & CAN_PLAY) == CAN_PLAY) {
				stopped.setVisibility(View.VISIBLE);
				stopped.setText("Paused");
				progressHandler.removeCallbacks(progressUpdate);
				progressRunning = false;
				play.setVisibility(View.VISIBLE);
				stop.setVisibility(View.GONE);
				pause.setVisibility(View.GONE);
			}
			artistImagesAvail = (controls & ARE_ARTIST_IMAGES_AVAILABLE) == ARE_ARTIST_IMAGES_AVAILABLE;
		}
	}

	/**
	 * Finds the views every layout shares and wires their listeners; must follow each
	 * setContentView, since older references point at views no longer shown.
	 */
	private void createCommonButtons() {
		roomLabel = (TextView) findViewById(R.id.room);
		sourceLabel = (TextView) findViewById(R.id.source);
		mainOn = (RelativeLayout) findViewById(R.id.onmain);
		mainOff = (RelativeLayout) findViewById(R.id.offmain);
		powerOnButton = (Button) findViewById(R.id.poweron);
		powerOffButton = (Button) findViewById(R.id.poweroff);
		selectRoom = (Button) findViewById(R.id.gotorooms);

		if (disallowRoomSelection)
			selectRoom.setVisibility(View.GONE);
		else
			selectRoom.setVisibility(View.VISIBLE);

		gotoSelectSource = (Button) findViewById(R.id.selectmusic);

		// The off panel's button turns the zone on (power = true), flipping mainOff out and mainOn
		// in; the flip-in's end sets powerFlipDone, which lets setPower finish. Animations load
		// once per listener and their listeners are replaced on each tap.
		powerOffButton.setOnClickListener(new View.OnClickListener() {
			Animation flipOut = AnimationUtils.loadAnimation(ViewByRoom.this, R.anim.flip_out);
			Animation flipIn = AnimationUtils.loadAnimation(ViewByRoom.this, R.anim.flip_in);

			public void onClick(View V) {
				stopUpdates = true;
				stopUpdateTimer = 2;
				ViewByRoom.this.powerFlipDone = false;
				power = true;
				new setPower().execute();

				mainOff.startAnimation(flipOut);
				flipOut.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						mainOn.setVisibility(View.VISIBLE);
						mainOff.setVisibility(View.INVISIBLE);
						mainOn.startAnimation(flipIn);
					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationStart(Animation animation) {

					}
				});

				flipIn.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						powerFlipDone = true;
					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationStart(Animation animation) {

					}
				});
			}
		});

		// Mirror of the above: the on panel's button turns the zone off and flips back to mainOff.
		powerOnButton.setOnClickListener(new View.OnClickListener() {
			Animation flipOut = AnimationUtils.loadAnimation(ViewByRoom.this, R.anim.flip_out);
			Animation flipIn = AnimationUtils.loadAnimation(ViewByRoom.this, R.anim.flip_in);

			public void onClick(View V) {
				stopUpdates = true;
				stopUpdateTimer = 2;
				ViewByRoom.this.powerFlipDone = false;
				power = false;
				new setPower().execute();

				mainOn.startAnimation(flipOut);
				flipOut.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						mainOn.setVisibility(View.INVISIBLE);
						mainOff.setVisibility(View.VISIBLE);
						mainOff.startAnimation(flipIn);
					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationStart(Animation animation) {

					}
				});

				flipIn.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						powerFlipDone = true;
					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationStart(Animation animation) {

					}
				});
			}
		});

		// Long press here opens the sleep schedule; long press on the off panel's button turns all
		// zones on unless zone selection is locked.
		powerOnButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View V) {
				Intent sleepIntent = new Intent(ViewByRoom.this, SleepSchedule.class);
				startActivityForResult(sleepIntent, SLEEP_SCHEDULE_ACTIVITY);
				return true;
			}
		});

		powerOffButton.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View view) {
				if (!disallowRoomSelection) {
					new setAllOn().execute();
				}
				return true;
			}
		});

		selectRoom.setOnClickListener(new View.OnClickListener() {

			public void onClick(View V) {
				// Rooms and source selection open only after both lists have been parsed;
				// wentToSelectSource makes repeated taps open one source screen.
				if (sourcesInfo != null && zonesInfo != null) {
					stopUpdates = false;
					Intent intent = new Intent(ViewByRoom.this, Rooms.class);
					startActivityForResult(intent, ROOMS_ACTIVITY);
				}
			}
		});

		gotoSelectSource.setOnClickListener(new View.OnClickListener() {

			public void onClick(View V) {
				if (!wentToSelectSource && (sourcesInfo != null && zonesInfo != null)) {
					wentToSelectSource = true;
					Intent intent = new Intent(ViewByRoom.this, SelectSource.class);
					startActivityForResult(intent, SELECTMUSIC_ACTIVITY);
				}
			}
		});
	}

	/**
	 * Sets the room and source labels and shows mainOn or mainOff by power. The volume button
	 * cancels a pending read and pauses updates before opening the volume screen, as the hardware
	 * keys do in onKeyDown.
	 */
	private void loadCommonButtons() {
		roomLabel.setText(zoneName);
		sourceLabel.setText(sourceName);

		Button softVol = (Button) findViewById(R.id.softvol);
		softVol.setOnClickListener(new View.OnClickListener() {
			public void onClick(View V) {
				if (CIIB != null)
					if (!CIIB.isCancelled())
						CIIB.cancel(true);

				stopUpdates = true;
				Intent intent = new Intent(ViewByRoom.this, VolHandler.class);
				startActivity(intent);
			}
		});

		if (power) {
			mainOn.setVisibility(View.VISIBLE);
			mainOff.setVisibility(View.INVISIBLE);
		} else {
			mainOn.setVisibility(View.INVISIBLE);
			mainOff.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows progress only with CAN_DISPLAY_PROGRESS_INFO. Duration is formatted mm:ss with leading
	 * zeros: 185 seconds gives 185 % 60 = 5, "05", and 185 / 60 = 3, "03", so "03:05".
	 */
	private void displayProgress() {
		songProgress = (ProgressBar) findViewById(R.id.songProgress);
		remainingTime = (TextView) findViewById(R.id.remainingTime);
		songDuration = (TextView) findViewById(R.id.songDuration);

		if ((controls & CAN_DISPLAY_PROGRESS_INFO) == CAN_DISPLAY_PROGRESS_INFO) {
			songProgress.setVisibility(View.VISIBLE);
			remainingTime.setVisibility(View.VISIBLE);
			songDuration.setVisibility(View.VISIBLE);

			// set songDuration (fixed value)
			int songLength = duration;
			String secondsText = "";

			if (songLength % 60 < 10)
				secondsText = "0" + String.valueOf(songLength % 60);
			else
				secondsText = String.valueOf(songLength % 60);

			int minutes = (int) Math.floor(songLength / 60);
			String minutesText = "";

			if (minutes < 10)
				minutesText = "0" + String.valueOf(minutes);
			else
				minutesText = String.valueOf(minutes);

			songDuration.setText(minutesText + ":" + secondsText);
			updateRemainingTime(songLength, progress);

		} else {
			songProgress.setVisibility(View.INVISIBLE);
			remainingTime.setVisibility(View.INVISIBLE);
			songDuration.setVisibility(View.INVISIBLE);
		}

		// Any touch pauses updates and release sends the new position; returning false leaves the
		// event unconsumed for the progress bar.
		if ((controls & CAN_POSITION_WITHIN_TRACK) == CAN_POSITION_WITHIN_TRACK) {
			songProgress.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View V, MotionEvent motionEvent) {
					stopUpdates = true;
					stopUpdateTimer = 2;

					if (motionEvent.getAction() == MotionEvent.ACTION_UP)
						new setPosition().execute();

					return false;
				}
			});
		}
	}

	/**
	 * Shows length minus prog as "-mm:ss" and sets the bar's max and position. Example: length 185
	 * and prog 65 leave 120, shown as "-02:00".
	 */
	private void updateRemainingTime(int length, int prog) {
		int remaining = (length - prog);
		String secondsText = "";

		if (remaining % 60 < 10)
			secondsText = "0" + String.valueOf(remaining % 60);
		else
			secondsText = String.valueOf(remaining % 60);

		int minutes = (int) Math.floor(remaining / 60);
		String minutesText = "";

		if (minutes < 10)
			minutesText = "0" + String.valueOf(minutes);
		else
			minutesText = String.valueOf(minutes);

		remainingTime.setText("-" + minutesText + ":" + secondsText);
		songProgress.setMax(length);
		songProgress.setProgress(prog);
	}

	private void displayMetadata() {
		int i;
		metad[0] = (TextView) findViewById(R.id.metadata0);
		metad[1] = (TextView) findViewById(R.id.metadata1);
		metad[2] = (TextView) findViewById(R.id.metadata2);
		metad[3] = (TextView) findViewById(R.id.metadata3);

		for (i = 0; metaD != null && i < metaD.size(); i++) {
			try {
				metad[i].setText(metaD.get(i));
			} catch (Exception e) {

			}
		}
		for (; i < NO_OF_METADATA_LINES; i++)
			metad[i].setText("");
	}

	/**
	 * Matches the repeat icon to repeatMode after a refresh; an unknown value leaves the icon
	 * unchanged.
	 */
	private void setRepeat() {
		switch (repeatMode) {
		case REPEAT_OFF:
			repeatButton.setBackgroundResource(R.drawable.repeat_off);
			break;
		case REPEAT_ON:
			repeatButton.setBackgroundResource(R.drawable.repeat_on);
			break;
		case REPEAT_ONCE_ONLY:
			repeatButton.setBackgroundResource(R.drawable.repeat_once);
			break;
		}
	}

	private void setShuffle() {
		if (shuffleMode)
			shuffleButton.setBackgroundResource(R.drawable.shuffle_on);
		else
			shuffleButton.setBackgroundResource(R.drawable.shuffle_off);
	}

	/**
	 * Clears the service logo, shows one for a few recognised serviceType names, then loads the
	 * cover art; the old image stays if the fetch fails.
	 */
	private void displayCoverArt(String newArtworkID) {
		ImageView coverArt = (ImageView) findViewById(R.id.coverart);
		ImageView logo = (ImageView) findViewById(R.id.serviceLogo);
		logo.setImageDrawable(null);
		if (serviceType != null) {
			if (serviceType.equalsIgnoreCase("shoutcast")) {
				logo.setImageDrawable(getResources().getDrawable(R.drawable.shoutcast1));
				logo.setVisibility(View.VISIBLE);
			} else if (serviceType.equalsIgnoreCase("radiotime")) {
				logo.setImageDrawable(getResources().getDrawable(R.drawable.radiotime));
				logo.setVisibility(View.VISIBLE);
			} else if (serviceType.equalsIgnoreCase("last.fm")) {
				logo.setImageDrawable(getResources().getDrawable(R.drawable.last_fm));
				logo.setVisibility(View.VISIBLE);
			} else if (serviceType.contains("Spotify")) {
				logo.setImageDrawable(getResources().getDrawable(R.drawable.spotify));
				logo.setVisibility(View.VISIBLE);
			} else if (serviceType.contains("Grooveshark")) {
				logo.setImageDrawable(getResources().getDrawable(R.drawable.grooveshark_black));
				logo.setVisibility(View.VISIBLE);
			}
		}

		Drawable image = getImage(this, newArtworkID);
		if (image != null) {
			coverArt.setImageDrawable(image);
		}
	}

	/**
	 * Static so it can be used with any context. A null ID picks the radio image when the stream
	 * flag is set and the default logo otherwise. currentArtworkID records the ID last asked for,
	 * or null after a failed fetch.
	 */
	static Drawable getImage(Context context, String newArtworkID) {
		// without an artwork ID a stock image is used
		currentArtworkID = newArtworkID;
		Drawable image;
		if (newArtworkID == null)
			if ((flags & (MEDIA_ITEM_STREAM)) == MEDIA_ITEM_STREAM)
				image = context.getResources().getDrawable(R.drawable.i_net_radio);
			else
				image = context.getResources().getDrawable(R.drawable.mce_logo);
		else {
			image = ImageOperations(context, currentArtworkID, "image.jpg", imageTransform);

			if (image == null) {
				currentArtworkID = null;
			}
		}

		return image;
	}

	/**
	 * Builds the image URL, opens it with 5 s connect and read timeouts and decodes the stream
	 * into a Drawable. Any failure returns null, URL and IO failures also clear currentArtworkID,
	 * and the connection is disconnected in every case.
	 */
	private static Drawable ImageOperations(Context ctx, String awID, String saveFilename, String transform) {
		// fetches an image from the server
		String encodedCoverArt = Uri.encode(awID);
		String address = "http://" + serverIP + getImageURL + encodedCoverArt + transform;
		URL url;
		Drawable d = null;

		try {
			url = new URL(address);
		} catch (MalformedURLException e1) {
			currentArtworkID = null;
			return d;
		}

		HttpURLConnection urlConnection;

		try {
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (IOException e2) {
			currentArtworkID = null;
			return d;
		}

		urlConnection.setConnectTimeout(URL_TIMEOUT);
		urlConnection.setReadTimeout(URL_TIMEOUT);

		try {
			d = Drawable.createFromStream(new BufferedInputStream(urlConnection.getInputStream()), "src");
		} catch (MalformedURLException e) {
			currentArtworkID = null;
		} catch (IOException e) {
			currentArtworkID = null;
		} catch (Throwable e) {
		} finally {
			urlConnection.disconnect();
		}

		return d;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing stops refreshes; onResume clears the flag again.
		stopUpdates = true;
	}

	/**
	 * Runs only in portrait when the source offers artist images. leftShift, the measured height
	 * of the metadata background, sets both how far the metadata slides left and the cover art's
	 * target size; 0 means not yet measured and nothing starts.
	 */
	void startRunningSlideShow() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				&& (controls & ARE_ARTIST_IMAGES_AVAILABLE) == ARE_ARTIST_IMAGES_AVAILABLE) {
			RelativeLayout metaDataBackground = (RelativeLayout) findViewById(R.id.mdatabackground);
			float leftShift = metaDataBackground.getMeasuredHeight();

			if (leftShift == 0)
				return;

			// The image list is requested now so it can arrive during the 5 s preparation.
			slideShowHandler.post(getArtistImages);
			slide0 = (ImageView) findViewById(R.id.slide0);
			slide1 = (ImageView) findViewById(R.id.slide1);
			slide0.setVisibility(View.VISIBLE);
			slide1.setVisibility(View.INVISIBLE);
			stopSlideShow = false;
			startSlideShow = false;
			slideShowRunning = true;

			float dipPixelSF = this.getResources().getDisplayMetrics().density;
			// Show meta data background.
			metaDataBackground.setVisibility(View.VISIBLE);

			// Slide meta data out of the screen.
			RelativeLayout metaDHolder = (RelativeLayout) findViewById(R.id.mdata);
			Animation shiftMetaD = new TranslateAnimation(0, -leftShift, 0, 0);
			shiftMetaD.setDuration(PREPARE_FOR_SLIDESHOW);
			shiftMetaD.setFillAfter(true);

			// Fade out other content.
			float scaleFactor;
			RelativeLayout topMain = (RelativeLayout) findViewById(R.id.topmain);
			RelativeLayout queueButtons = (RelativeLayout) findViewById(R.id.queuebuttons);
			ImageView serviceLogo = (ImageView) findViewById(R.id.serviceLogo);
			Animation fadeOtherStuff = new AlphaAnimation(1, 0.5f);
			fadeOtherStuff.setDuration(PREPARE_FOR_SLIDESHOW);
			fadeOtherStuff.setFillAfter(true);

			// Resize and move the cover art.
			ImageView coverArt = (ImageView) findViewById(R.id.coverart);
			RelativeLayout onMain = (RelativeLayout) findViewById(R.id.onmain);
			AnimationSet set = new AnimationSet(true);
			// The cover art shrinks to leftShift wide: leftShift 150 and width 300 give 0.5.
			scaleFactor = leftShift / coverArt.getWidth();
			Animation scaleCoverArt = new ScaleAnimation(1f, scaleFactor, 1f, scaleFactor);
			scaleCoverArt.setDuration(PREPARE_FOR_SLIDESHOW);
			set.addAnimation(scaleCoverArt); // add the above scaling to the set

			float coverArtL, coverArtT, onMainW, onMainH, metaDBackGroundT;

			coverArtL = coverArt.getLeft();
			coverArtT = coverArt.getTop();
			onMainW = onMain.getWidth();
			onMainH = onMain.getHeight();
			metaDBackGroundT = metaDataBackground.getTop();

			// The cover art moves right to leave leftShift plus a 5 dp margin at the edge, and
			// down to the metadata background's top, both as fractions of onMain. Example: onMain
			// 480 wide, left 90, leftShift 150, density 1.5: (480 - 90 - 157.5) / 480, about 0.48.
			Animation moveCoverArt = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_PARENT, ((onMainW - coverArtL - (leftShift + 5 * dipPixelSF)) / onMainW),
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT,
					(metaDBackGroundT - coverArtT) / onMainH);

			moveCoverArt.setDuration(PREPARE_FOR_SLIDESHOW);
			set.addAnimation(moveCoverArt);
			set.setFillAfter(true);

			// Start the animation.
			topMain.startAnimation(fadeOtherStuff);
			queueButtons.startAnimation(fadeOtherStuff);
			serviceLogo.startAnimation(fadeOtherStuff);
			coverArt.startAnimation(set);
			metaDHolder.startAnimation(shiftMetaD);
			// When the metadata has slid out, the first slide appears in slide0 and the repeating
			// show starts 5 s later.
			shiftMetaD.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationEnd(Animation animation) {
					String slideID;
					// Takes the next ID from the image list, going back to the start at the end;
					// with no list yet the current cover art is used and the list is requested
					// again.
					if (slideImageList != null && slideImageList.getPropertyCount() != 0) {
						if (slideIndex < slideImageList.getPropertyCount()) {
							slideID = slideImageList.getProperty(slideIndex).toString();
							slideIndex++;
						} else {
							slideID = slideImageList.getProperty(0).toString();
							slideIndex = 0;
						}
					} else {
						slideID = artworkID;
						slideShowHandler.post(getArtistImages);
					}

					// Show the first slide.
					slideshowTransform = "&Transform=13&Width=" + findViewById(R.id.slides).getWidth() + "&Height="
							+ findViewById(R.id.slides).getHeight();
					Drawable image = ImageOperations(ViewByRoom.this, slideID, "image.jpg", slideshowTransform);
					if (image == null)
						image = getResources().getDrawable(R.drawable.mce_logo);
					slide0.setImageDrawable(image);
					imageView0 = false;

					// Fade in and out
					AnimationSet slideIn = new AnimationSet(true);
					Animation fadeIn = new AlphaAnimation(0, 1);
					fadeIn.setDuration(MOVE_SLIDES);
					slideIn.addAnimation(fadeIn);

					Animation fadeOut = new AlphaAnimation(1, 0);
					fadeOut.setStartOffset(PREPARE_FOR_SLIDESHOW);
					fadeOut.setDuration(MOVE_SLIDES);
					slideIn.addAnimation(fadeOut);

					slideIn.setFillAfter(true);
					slide0.startAnimation(slideIn);

					// Run the slide show.
					slideShowHandler.postDelayed(runSlideShow, PREPARE_FOR_SLIDESHOW);
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});
		}
	}

	/**
	 * Fetches the now-playing image list off the UI thread into slideImageList; a list that
	 * arrives late is picked up at the next slide.
	 */
	private Runnable getArtistImages = new Runnable() {

		public void run() {
			new AsyncTask<Void, Void, Void>() { // off the UI thread
				@Override
				protected Void doInBackground(Void... args) {
					slideImageList = (SoapObject) CTService.sendWebServiceMethod("GetNowPlayingImageList", "ZoneID", zoneID,
							"MinWidth", 0, "MinHeight", 0, "PictFormat", 3);
					return null;
				}
			}.execute();
		}
	};

	/**
	 * Every 10 s picks the next slide ID, schedules itself again and hands the ID to
	 * slideShowHandler as a message. Once stopSlideShow is set it ends without rescheduling and
	 * clears slideShowRunning.
	 */
	private Runnable runSlideShow = new Runnable() {

		public void run() {
			String slideID;

			if (!stopSlideShow) {
				if (slideImageList != null && slideImageList.getPropertyCount() != 0) {
					if (slideIndex < slideImageList.getPropertyCount()) {
						slideID = slideImageList.getProperty(slideIndex).toString();
						slideIndex++;
					} else {
						slideID = slideImageList.getProperty(0).toString();
						slideIndex = 0;
					}
				} else {
					slideID = artworkID;
					slideShowHandler.post(getArtistImages);
				}

				slideShowHandler.postDelayed(this, INTRA_SLIDE_TIME);
				Message msg = new Message();
				msg.obj = slideID;
				slideShowHandler.sendMessage(msg);
			} else {
				slideShowRunning = false;
			}
		}
	};

	/**
	 * Also posts getArtistImages and runSlideShow; only messages sent with sendMessage reach
	 * handleMessage, each carrying a slide ID.
	 */
	private Handler slideShowHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String slideID = (String) msg.obj;
			int maxImageW = findViewById(R.id.slides).getWidth();
			int maxImageH = findViewById(R.id.slides).getHeight();
			slideshowTransform = "&Transform=13&Width=" + maxImageW + "&Height=" + maxImageH;
			Drawable image = ImageOperations(ViewByRoom.this, slideID, "image.jpg", slideshowTransform);
			// A failed slide falls back to the current cover art and requests a new list; if that
			// fails too, the default logo is shown.
			if (image == null && slideID != artworkID) {
				slideID = artworkID;
				slideShowHandler.post(getArtistImages);
				image = ImageOperations(ViewByRoom.this, slideID, "image.jpg", slideshowTransform);
			}
			if (image == null) {
				image = getResources().getDrawable(R.drawable.mce_logo);
			}

			AnimationSet slideIn = new AnimationSet(true);
			// Fade in the new picture while slowly zooming in, then fade it out.
			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(MOVE_SLIDES);

			slideIn.addAnimation(fadeIn);

			// Zoom factor compares the image with the view: 600 by 400 in 300 by 300 has a
			// different width, so 600 / 300 = 2.0, capped at 1.4. The zoom is centred in the view.
			int imageW = ((BitmapDrawable) image).getBitmap().getWidth();
			int imageH = ((BitmapDrawable) image).getBitmap().getHeight();
			float scaleFactor;
			if (imageW == maxImageW) {
				scaleFactor = (float) imageH / (float) maxImageH;
			} else {
				scaleFactor = (float) imageW / (float) maxImageW;
			}
			if (scaleFactor > 1.4f)
				scaleFactor = 1.4f;

			Animation zoomIn = new ScaleAnimation(1f, scaleFactor, 1f, scaleFactor, 0.5f * maxImageW, 0.5f * maxImageH);
			zoomIn.setDuration(MOVE_SLIDES);
			slideIn.addAnimation(zoomIn);

			// The fade-out starts after 10 s, overlapping the next slide's fade-in, which
			// runSlideShow posts at the same interval.
			Animation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setStartOffset(INTRA_SLIDE_TIME);
			fadeOut.setDuration(MOVE_SLIDES);
			slideIn.addAnimation(fadeOut);

			slideIn.setFillAfter(true);

			// Slides alternate between the two views so the outgoing one fades while the new one
			// appears.
			if (imageView0) {
				slide0.startAnimation(slideIn);
				slide0.setImageDrawable(image);
			} else {
				slide1.startAnimation(slideIn);
				slide1.setImageDrawable(image);
			}

			imageView0 = !imageView0;
		}
	};

	/**
	 * Stops the show and undoes its animations. Each view is null-checked because the tuner,
	 * browser and generic layouts lack some of them; the slide0 check stands for both slide views.
	 */
	private void stopSlideShowRunning() {
		stopSlideShow = true;
		slideShowHandler.removeCallbacks(runSlideShow);
		slideShowRunning = false;

		if (findViewById(R.id.coverart) != null) {
			findViewById(R.id.coverart).clearAnimation();
		}

		if (findViewById(R.id.mdata) != null) {
			findViewById(R.id.mdata).clearAnimation();
		}

		if (findViewById(R.id.topmain) != null) {
			findViewById(R.id.topmain).clearAnimation();
		}

		if (findViewById(R.id.queuebuttons) != null) {
			findViewById(R.id.queuebuttons).clearAnimation();
		}

		if (findViewById(R.id.serviceLogo) != null) {
			findViewById(R.id.serviceLogo).clearAnimation();
		}

		if (findViewById(R.id.mdatabackground) != null) {
			findViewById(R.id.mdatabackground).setVisibility(View.INVISIBLE);
		}

		if (findViewById(R.id.slide0) != null) {
			((ImageView) findViewById(R.id.slide0)).setImageDrawable(null);
			findViewById(R.id.slide0).clearAnimation();
			((ImageView) findViewById(R.id.slide1)).setImageDrawable(null);
			findViewById(R.id.slide1).clearAnimation();
		}
	}

	/**
	 * Parses bytes as a SOAP 1.1 envelope in UTF-8 and returns its body. Any failure, including
	 * null input, which makes the ByteArrayInputStream constructor throw, is printed and gives
	 * null, so callers must check.
	 */
	private SoapObject deSerializeSoapObject(byte[] sCTInfo) {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		ByteArrayInputStream inputStream;
		SoapObject CTInfo = null;

		try {
			inputStream = new ByteArrayInputStream(sCTInfo);
			XmlPullParser p = Xml.newPullParser();
			p.setInput(inputStream, "UTF-8");
			envelope.parse(p);

			CTInfo = (SoapObject) envelope.bodyIn;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return CTInfo;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility changes only with more than five items: save playlist follows
		// CAN_SAVE_AS_PLAYLIST, search shows only for the media player, all-on and all-off hide
		// when zone selection is locked, and slideshow is always hidden.
		if (menu.size() > 5) {
			if ((controls & CAN_SAVE_AS_PLAYLIST) == CAN_SAVE_AS_PLAYLIST)
				menu.findItem(R.id.saveplaylist).setVisible(true);
			else
				menu.findItem(R.id.saveplaylist).setVisible(false);
			menu.findItem(R.id.slideshow).setVisible(false);

			if (currentDevice == MEDIA_PLAYER_TYPE)
				menu.findItem(R.id.search).setVisible(true);
			else
				menu.findItem(R.id.search).setVisible(false);

			if (!disallowRoomSelection) {
				menu.findItem(R.id.allon).setVisible(true);
				menu.findItem(R.id.alloff).setVisible(true);
			} else {
				menu.findItem(R.id.allon).setVisible(false);
				menu.findItem(R.id.alloff).setVisible(false);
			}

		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// The menu resource depends on whether a data update has yet set appInitialized.
		if (appInitialized)
			inflater.inflate(R.menu.settings2, menu);
		else
			inflater.inflate(R.menu.syssettings, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean managed = true;

		switch (item.getItemId()) {
		case R.id.settings:
			Intent configIntent = new Intent(ViewByRoom.this, Setup.class);
			startActivityForResult(configIntent, ROOM_SETUP_ACTIVITY);
			break;
		case R.id.saveplaylist:
			Intent listIntent = new Intent(ViewByRoom.this, PlaylistDialog.class);
			startActivityForResult(listIntent, PLAYLIST_NAME_ACTIVITY);
			break;
		case R.id.ctconnect:
			Intent connectIntent = new Intent(ViewByRoom.this, SystemSetup.class);
			connectIntent.putExtra("First Start", false);
			startActivity(connectIntent);
			break;
		case R.id.syssettings:
			Intent sysSettingIntent = new Intent(ViewByRoom.this, MyPreferences.class);
			startActivity(sysSettingIntent);
			break;
		case R.id.allon:
			new setAllOn().execute();
			break;
		case R.id.alloff:
			new setAllOff().execute();
			break;
		case R.id.sleep:
			Intent sleepIntent = new Intent(ViewByRoom.this, SleepSchedule.class);
			startActivity(sleepIntent);
			break;
		case R.id.waketomusic:
			if (zonesInfo != null && sourcesInfo != null) {
				Intent intent = new Intent(ViewByRoom.this, WakeupSchedule.class);
				startActivity(intent);
			}
			break;
		case R.id.slideshow:
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Start or stop is chosen by the item's title; the choice is stored as SlideShowOn
			// with a synchronous commit. The show itself starts on a later media-player refresh,
			// which checks slideShowOn.
			if (item.getTitle().equals("Start Slideshow")) {
				slideShowOn = true;
				startSlideShow = true;
			} else {
				slideShowOn = false;
				stopSlideShowRunning();
			}
			editor.putBoolean("SlideShowOn", slideShowOn);
			editor.commit();
			break;
		case R.id.search:
			onSearchRequested();
			break;
		default:
			managed = super.onOptionsItemSelected(item);
		}

		return managed;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		// Volume keys are consumed and open the volume screen with Up or Down set, after
		// cancelling a pending read and pausing updates; returning true keeps the system volume
		// unchanged. Other keys take the default path.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (CIIB != null)
				if (!CIIB.isCancelled())
					CIIB.cancel(true);

			stopUpdates = true;
			Intent intent = new Intent(ViewByRoom.this, VolHandler.class);
			intent.putExtra("Up", true);
			intent.putExtra("Down", false);
			startActivity(intent);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (CIIB != null)
				if (!CIIB.isCancelled())
					CIIB.cancel(true);

			stopUpdates = true;
			Intent intent = new Intent(ViewByRoom.this, VolHandler.class);
			intent.putExtra("Up", false);
			intent.putExtra("Down", true);
			startActivity(intent);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onSearchRequested() {
		boolean search = true;

		// Only the media-player layout opens search. The artist read from displayXML is prefilled
		// and selected when found, and the app data asks for a search by zone from an empty
		// navigation level; true is returned in every case.
		if (currentDevice == MEDIA_PLAYER_TYPE) {
			Bundle searchMethod = new Bundle();
			searchMethod.putBoolean("Search By Zone", true);
			searchMethod.putString("Nav Level ID", "");
			String artist = null;
			boolean useArtist = false;

			if (displayXML != null) {
				try {
					artist = CurrentInfo.getArtist(displayXML);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (artist != null)
					useArtist = true;
			}

			startSearch(artist, useArtist, searchMethod, false);
		}

		return search;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in onStart.
		unregisterReceiver(CTInfoReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {

		// Saves the open dialog's title and text so onCreate can show it again, then closes it.
		if (initDialog != null && initDialog.isShowing()) {
			bundle.putString("Dialog Title", ViewByRoom.latestInitTitle);
			bundle.putString("Dialog Message", ViewByRoom.latestInitDialog);
			bundle.putBoolean("Restart Dialog", true);
			initDialog.cancel();
		} else
			bundle.putBoolean("Restart Dialog", false);

		// stop any running background tasks
		if (CIIB != null)
			CIIB.cancel(true);

		if (GBI != null)
			GBI.cancel(true);

		if (SRUI != null)
			SRUI.cancel(true);

		// Resetting startWifi lets the recreated activity start another attempt.
		if (SWF != null) {
			SWF.cancel(true);
			startWifi = false;
		}

		// The three payloads are saved only together, matching the all-three check in onCreate.
		if (sSourcesInfo != null && sZonesInfo != null && sCurrentSongs != null) {
			bundle.putByteArray("Sources Info", sSourcesInfo);
			bundle.putByteArray("Zones Info", sZonesInfo);
			bundle.putByteArray("Current Songs", sCurrentSongs);
		}

		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the Wi-Fi lock and stops the progress ticker; the slide show is marked stopped
		// so a pending run ends.
		try {
			if (wifiLock != null)
				wifiLock.release();
			progressHandler.removeCallbacks(progressUpdate);
		} catch (Exception e) {
		}

		stopSlideShow = true;

		// The service is stopped unless continueServiceOnExit is set; the intent names the same
		// class as startService in onCreate.
		if (!continueServiceOnExit) {
			Intent intent = new Intent(ViewByRoom.CHECK_CT_SERVICE);
			intent.setClassName("com.AlraRia.AlraRia", "com.AlraRia.AlraRia.WebService");
			intent.putExtra("Refresh Cover Art", true);
			stopService(intent);
		}
	}
}
