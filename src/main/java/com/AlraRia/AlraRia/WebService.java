/*
 * Runs in the background, polling a SOAP web service on the host in ViewByRoom.serverIP and
 * broadcasting the replies to the app and, optionally, to a home-screen widget. A one-shot Timer
 * posts to a Handler, which starts AlraRiaInfo. That task asks for application info and refetches
 * system, zone, source and song data only when the reported LastChangeEventID differs from the
 * stored one. It then schedules the next poll in onPostExecute, so polls run one after another.
 * Setting lastChangeEventID to -1 forces a full refetch on the next poll. QuickAlraRiaInfo serves
 * on-demand requests from onStartCommand, UpdateCoverArts mirrors cover art into the files
 * directory, and loadInfo fills the widget views.
 */
package com.AlraRia.AlraRia;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.RemoteViews;

import com.AlraRia.ksoap2.KeepAliveHttpTransportSE;
import com.AlraRia.ksoap2.SoapObject;
import com.AlraRia.ksoap2.SoapSerializationEnvelope;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.xmlpull.v1.XmlSerializer;

public class WebService extends Service {
	/**
	 * Image IDs from the latest cover-art list; the download pass fills it and the delete pass in
	 * UpdateCoverArts reads it.
	 */
	String[] IDs;
	/**
	 * getBitmap and bitmapImageOperations both write image. bmp carries widget artwork from
	 * loadInfo's background step to its main-thread step.
	 */
	Bitmap image, bmp;
	/**
	 * sImageIDsCkSum holds the Adler32 of the last serialized image ID list. Resetting it to 0
	 * makes the next list count as changed.
	 */
	long imageStorageTimer, sImageIDsCkSum;
	/**
	 * Passed to every KeepAliveHttpTransportSE that soapTalk creates.
	 */
	static int SOAP_TIMEOUT = 50000;
	private static final String NEW_INFO_FOUND = "com.AlraRia.action.INFO_FOUND";
	private static final String MESSAGE = "com.AlraRia.action.CT_INFO_MESSAGE";
	
	// Serialized copies of the AlraRia information for transmittal over the Intent.
	Serializable sAppInfo, sSystemInfo, sZonesInfo, sSourcesInfo, sCurrentSongs; 
	/**
	 * -1 means no valid snapshot, so the next poll refetches everything; every failure path sets
	 * it back to -1.
	 */
	private int lastChangeEventID = -1;
	private Timer updateTimer;
	
	/**
	 * Used as a one-shot delay, not a fixed rate; the next poll is only scheduled after the
	 * previous AlraRiaInfo finishes.
	 */
	private final long REFRESH_PERIOD = 3000; // In milliseconds
	
	// Image fetch variables
	private final String getImageURL = "/AlraRia/GetImage.ashx?ID=";
	/**
	 * Appended after the encoded image ID in getBitmap.
	 */
	private final String imageTransform = "&Type=jpg&Transform=1&Width=130&Height=130";
	/**
	 * Serialized bytes of the last GetImageCacheCollection reply; the checksum is computed over
	 * these bytes.
	 */
	byte[] sImageIDs;
	/**
	 * Applied separately to connecting and to reading in bitmapImageOperations.
	 */
	private final int URL_TIMEOUT = 5000;
	
	// Widget variables
	boolean updateWidget = false;
	int appWidgetZone = 0;
	RemoteViews remoteViews;
	int[] appWidgetIds;
	AppWidgetManager appWidgetManager;
	/**
	 * zonesInfo and currentSongs keep the parsed replies for updateWidget; both AsyncTasks
	 * overwrite them.
	 */
	SoapObject zonesInfo, oldZoneInfo, currentSongs, oldCurrentSong;
	
	boolean autoUpdate = true;
	boolean cancelUpdates = false;
	boolean sendingDialog = false;
	
	// Power Codes from AlraRia
	final static int TURN_POWER_ON = 1, TURN_POWER_OFF = 2;
		
		static final String NAMESPACE = "http://AlraRia.com/WebService/2009/07";
		private static final String URL = ":8731/AlraRia/WebServices/2009/07";
		private static final String SOAP_ACTION = "http://AlraRia.com/WebService/2009/07/ISystemSvc/";
		
		/**
		 * The Timer thread posts here so that AlraRiaInfo is created and executed on the thread
		 * that built this Handler, the service's main thread, where an AsyncTask has to be
		 * started.
		 */
		private Handler timerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				new AlraRiaInfo().execute();
			}
		};
		
	@Override
	public void onCreate() {
		// A new Timer per service instance; onDestroy cancels it.
		updateTimer = new Timer("alrariaUpdates");

		cancelUpdates = false;
		
		// Restores whether a widget was running, so widget updates resume after the service is
		// recreated.
		SharedPreferences settings = getSharedPreferences("CTPrefsFile", MODE_PRIVATE);
		updateWidget = settings.getBoolean("Widget Running", false);

		// The first poll happens REFRESH_PERIOD after creation.
		pollForUpdates();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cancelling drops the pending poll. cancelUpdates stops an AlraRiaInfo that is still
		// running from rescheduling, since scheduling on a cancelled Timer throws
		// IllegalStateException.
		if (updateTimer != null) updateTimer.cancel();
		cancelUpdates = true;
	}

	private void pollForUpdates() {
		// One run only; AlraRiaInfo.onPostExecute calls this again to keep the cycle going.
		updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				timerHandler.sendEmptyMessage(0);
			}
		}, REFRESH_PERIOD);
	}
		
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is null when the system restarts the sticky service; then nothing is
		// requested and only the timer cycle runs.
		if (intent != null) {
			if (intent.getBooleanExtra("Refresh Cover Art", false)) {
				// Clearing both makes the next poll refetch all data and rerun the cover-art sync.
				sImageIDsCkSum = 0;
				lastChangeEventID = -1;
			}
			
			autoUpdate = intent.getBooleanExtra("Auto Update", true);
			if (intent.getBooleanExtra("App Widget", false)) updateWidget = true;
			
			WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			// The emulator flag skips the Wi-Fi check.
			if (!ViewByRoom.emulator && !wifi.isWifiEnabled()) {
				sendMessage(ViewByRoom.WIFI_OFF);
			}
			else {
				// "Get Current Info" with an existing snapshot refreshes songs, sources and zones
				// together. Otherwise each extra selects its own part, so all three false fetches
				// nothing.
				if ( (intent.getBooleanExtra("Get Current Info", false)) && (sAppInfo != null) )
					new QuickAlraRiaInfo().execute(true, true, true);
				else
					new QuickAlraRiaInfo().execute(
							intent.getBooleanExtra("Get Songs Info", false), 
							intent.getBooleanExtra("Get Sources Info", false), 
							intent.getBooleanExtra("Get Zones Info", false));
			}
		}
		// START_STICKY asks the system to recreate the service with a null intent after it is
		// killed.
		return START_STICKY;
	}
	
	private void sendCurrentInfo() {
		Intent intent = new Intent(NEW_INFO_FOUND);
		// Sets the SENT_BROADCAST bit in ViewByRoom.ACRAProg alongside the GOT_* bits set during
		// polling.
		ViewByRoom.ACRAProg |= ViewByRoom.SENT_BROADCAST;
		
		// Each extra is the byte array produced by serializeSoapObject, not a SoapObject.
		intent.putExtra("System Info", sSystemInfo);
		intent.putExtra("Zones Info", sZonesInfo);
		intent.putExtra("Sources Info", sSourcesInfo);
		intent.putExtra("Current Songs", sCurrentSongs);
		intent.putExtra("App Info", sAppInfo);
		
		sendBroadcast(intent);
		// Called from doInBackground of both tasks, so updateWidget starts on a worker thread.
		if (updateWidget) updateWidget();
	}
	
	void updateWidget() {	

		// check if the widget has anything to update
		if (zonesInfo == null || currentSongs == null || currentSongs.getProperty(WidgetConfig.currentZoneSource) == null)
			return;
		
		// These fields are rebuilt here and read later by loadInfo.onPostExecute, so they must be
		// set before loadInfo runs.
		appWidgetManager = AppWidgetManager.getInstance(this);
    	appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, CTWidget.class)); 
    	remoteViews = new RemoteViews(getPackageName(), R.layout.widget);
		
		// Get zone info.
		SoapObject zoneInfo;
		// Linear search for the zone whose ZoneID equals ViewByRoom.zoneID. If no zone matches,
		// CurrentInfo.getWidgetZoneInfo is not called.
		for (int i=0; i < zonesInfo.getPropertyCount(); i++) {
			zoneInfo = (SoapObject) zonesInfo.getProperty(i);
			if ((Integer.parseInt(zoneInfo.getProperty("ZoneID").toString())) == ViewByRoom.zoneID) {
				CurrentInfo.getWidgetZoneInfo(zoneInfo);
				break;
			}
		}
		
		// Get current song info.
		SoapObject currentSong = (SoapObject) currentSongs.getProperty(WidgetConfig.currentZoneSource);
		// WidgetConfig.currentZoneSource indexes the song list; the earlier null check ensures
		// that property exists.
		CurrentInfo.getWidgetCurrentSong(currentSong);
	    	
	   	// Artwork is fetched off the main thread before the views are applied.
	   	new loadInfo().execute();
	}

	/**
	 * Arguments are in the order songs, sources, zones. The first failed fetch aborts the rest and
	 * resets lastChangeEventID.
	 */
	private class QuickAlraRiaInfo extends AsyncTask<Boolean, Void, Void> {
		@Override
		protected Void doInBackground(Boolean... args) {
			if (args[0]) {
				currentSongs = sendWebServiceMethod("GetCurrentSongForAllSources2");
				if (currentSongs == null) {
					lastChangeEventID = -1;
					return null;
				}
				sCurrentSongs = serializeSoapObject(currentSongs);
			}
			if (args[1]) {
				SoapObject sourcesInfo = sendWebServiceMethod("GetAllSourcesInfo");
				if (sourcesInfo == null) {
					lastChangeEventID = -1;
					return null;
				}
				sSourcesInfo = serializeSoapObject(sourcesInfo);
			}
			if (args[2]) {
				zonesInfo = sendWebServiceMethod("GetAllZonesInfo");
				if (zonesInfo == null) {
					lastChangeEventID = -1;
					return null;
				}
				sZonesInfo = serializeSoapObject(zonesInfo);
			}
			
			// Only broadcasts when all four caches hold data, which may come from earlier polls.
			// sSystemInfo is only set by AlraRiaInfo, so this path cannot broadcast before one
			// full poll has succeeded.
			if (sCurrentSongs != null && sSourcesInfo != null && sZonesInfo != null && sSystemInfo != null)
				sendCurrentInfo();
			
			return null;
		}
	}
	
	
	// This is an AsyncTask which will load information from a AlraRia system
	// whenever the last change event ID reported by the server changes.
    private class AlraRiaInfo extends AsyncTask<Void, Void, Void> {
		/**
		 * Each poll costs one GetApplicationInfo call, plus a full refetch when the change ID
		 * moves.
		 */
		@Override
		protected Void doInBackground(Void... args) {
			WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			if (!ViewByRoom.emulator && !wifi.isWifiEnabled()) {
				// Kick out error as soon as possible
				sendMessage(ViewByRoom.WIFI_OFF);
				lastChangeEventID = -1;
			}
			else {
				try {
					SoapObject appInfo = sendWebServiceMethod("GetApplicationInfo");
					if (appInfo != null) {
						// If the app is initialized and the ID is unchanged, neither branch runs
						// and the poll does nothing but reschedule.
						if (Boolean.valueOf(appInfo.getProperty("AppInitialized").toString()) &&
							Integer.valueOf(appInfo.getProperty("LastChangeEventID").toString())
							!= lastChangeEventID){
							
							// Stored before the refetch; any part that fails below sets it back to
							// -1, so the next poll repeats the whole refetch.
							lastChangeEventID = Integer.valueOf(appInfo.getProperty("LastChangeEventID").toString());
							
							sAppInfo = serializeSoapObject(appInfo);
							ViewByRoom.ACRAProg |= ViewByRoom.GOT_APPINFO;
							
							// A failed part does not stop the following calls; the older cached
							// copy of that part stays in place.
							SoapObject systemInfo = sendWebServiceMethod("GetSystemInfo");
							if (systemInfo != null)  {
								sSystemInfo = serializeSoapObject(systemInfo);
								ViewByRoom.ACRAProg |= ViewByRoom.GOT_SYSTEMINFO;
							}
							else
								lastChangeEventID = -1;
							
							zonesInfo = sendWebServiceMethod("GetAllZonesInfo");
							if (zonesInfo != null)  {
								sZonesInfo = serializeSoapObject(zonesInfo);
								ViewByRoom.ACRAProg |= ViewByRoom.GOT_ZONESINFO;
							}
							else
								lastChangeEventID = -1;
							
							SoapObject sourcesInfo = sendWebServiceMethod("GetAllSourcesInfo");
							if (sourcesInfo != null) {
								sSourcesInfo = serializeSoapObject(sourcesInfo);
								ViewByRoom.ACRAProg |= ViewByRoom.GOT_SOURCESINFO;
							}
							else
								lastChangeEventID = -1;
							
							currentSongs = sendWebServiceMethod("GetCurrentSongForAllSources2");
							if (currentSongs != null) {
								sCurrentSongs = serializeSoapObject(currentSongs);
								ViewByRoom.ACRAProg |= ViewByRoom.GOT_SONGSINFO;
							}
							else
								lastChangeEventID = -1;
							
							// Be sure all information is captured.
							if (sCurrentSongs != null && sSourcesInfo != null && sZonesInfo != null && sSystemInfo != null)
								sendCurrentInfo();
							// Get 10,000 image IDs if possible
							SoapObject imageIDs = sendWebServiceMethod("GetImageCacheCollection",
										"StartIndex", 0,
										"MaxItems", 10000);
							// The Adler32 is computed over the serialized bytes, so any change in
							// the ID list, or in its encoding, counts as a change.
							if (imageIDs != null) {
								sImageIDs = (byte[])serializeSoapObject(imageIDs);
								
								// get the Checksum of the image array
								Checksum checksum = new Adler32();
								checksum.update(sImageIDs,0, sImageIDs.length);
								
								// get the value of the checksum that reflects then entire array
								long tempCkSum = checksum.getValue();
								// check if the checksum value is identical to the last 
								// Checksum value 
								if(tempCkSum != sImageIDsCkSum ){
									//if not check which ones changed
									sImageIDsCkSum = tempCkSum;
									// Runs only when the checksum differs. After a reset to 0, the
									// first list normally differs and starts a full sync.
									new UpdateCoverArts().execute(imageIDs);
								}
							}
						}
						else if (!Boolean.valueOf(appInfo.getProperty("AppInitialized").toString())) {
							// Example: TaskName "Loading" and TaskProgress 40 give the message
							// "Loading:\n40%".
							String taskName = appInfo.getProperty("TaskName").toString();
							int taskProgress = Integer.parseInt(appInfo.getProperty("TaskProgress").toString());
			    			sendMessage(ViewByRoom.SHOW_DIALOG, "Starting AlraRia", taskName + ":" + "\n" + taskProgress + "%");
			    			lastChangeEventID = -1;
						}
					}
					else {
						// A null reply means the SOAP call failed in soapTalk for any reason,
						// reported here as not found.
						sendMessage(ViewByRoom.CT_NOT_FOUND);
						lastChangeEventID = -1;
					}
				} catch (Exception e) {
					// Catches parse failures such as a missing or non-numeric property; the next
					// poll then starts over.
					lastChangeEventID = -1;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			// Reset the checksum when the cover art setting changed
			Context context = getApplicationContext();
			// Runs on the main thread after every poll, successful or not.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			// Toggling "Use Cover Art" forces a new sync. When turned off, that sync removes the
			// stored images.
			if(ViewByRoom.useCoverArtInAlbumSearch != prefs.getBoolean("Use Cover Art", true)){
				sImageIDsCkSum = 0;
				lastChangeEventID = -1; // so the next poll fetches the image IDs again
				ViewByRoom.useCoverArtInAlbumSearch = prefs.getBoolean("Use Cover Art", true);
			}
			// Refreshed on each poll so the setting takes effect without restarting the service.
			ViewByRoom.continueServiceOnExit = prefs.getBoolean("LEAVE_BACKGROUND_SERVICE_RUNNING", true);
			
			
			// Keeps the polling chain going unless onDestroy has run.
			if (!cancelUpdates) {	
				pollForUpdates();
			}
		}
    }
	
	private class UpdateCoverArts extends AsyncTask<SoapObject, Void, Void> {
		@Override
		protected Void doInBackground(SoapObject... args) {

			// Now that a new list and hence a new Checksum, exist, we have to go and
			// look for added images and delete those that no longer exist.
			// Try to get the SoapObject with the image IDs
			SoapObject imageIDs = args[0]; // returns ImageIDCacheCollectionList
			// The reply wraps the IDs in an ImageIDList child; only its children are used.
			imageIDs = (SoapObject) imageIDs.getProperty("ImageIDList");
			if( imageIDs != null){
				int propertyCount = 0;
				int IDSize = 0;
				// With cover art off, IDSize stays 0, so the delete loop below removes every file
				// in the files directory.
				if(ViewByRoom.useCoverArtInAlbumSearch){
					propertyCount = imageIDs.getPropertyCount();
					IDSize = propertyCount;
					IDs = new String[propertyCount];
					for (int i = 0; i < propertyCount; i++){
						// Get the next ID.
						IDs[i]=imageIDs.getProperty(i).toString();
						// Each ID is used directly as a file name in the files directory.
						if(IDs[i] != null && IDs[i] != ""){
							File imageFile = new File(getFilesDir(), IDs[i]);
							// Only missing files are downloaded; existing images are kept without
							// checking whether they changed.
							if(!imageFile.exists()){
								image = getBitmap(IDs[i]);
								// If image is not empty, then write the image to disk
								if(image != null){
									// Write the image out into the local phones memory
									FileOutputStream fos = null;
									try
									{
										// Written as JPEG at quality 70 under the ID as its name;
										// write errors are swallowed and that image is skipped.
										fos = 
											openFileOutput(IDs[i], Context.MODE_WORLD_READABLE);
										// compresses an bitmap into an Outpustream
										image.compress(Bitmap.CompressFormat.JPEG, 70, fos);
										// Flushed before the finally block closes the stream.
										fos.flush();
									}
									catch (FileNotFoundException e) {} 
									catch (IOException e) {} 
									catch (Exception e) {}
									finally {
										// closed also when writing fails
										try { if(fos != null) fos.close(); } catch (IOException e) {}
									}
								}
							}
						}
					}
				}
				// Lists every file in the directory, not only images, so any other file whose name
				// is not an ID is deleted too.
				File path = getFilesDir();
				String[] strFiles = path.list();
				//then delete the images that are not in the list
				for(int i=0;i<strFiles.length;i++){
					//check if exists
					int l;
					// Linear search over the IDs. Example: files {a, b, c} and IDs {a, b}; for c,
					// l reaches 2, which equals IDSize, so c is deleted.
					for(l=0;l<IDSize;l++){
						if(IDs[l] != null && strFiles[i].equals(IDs[l])){
							break;
						}
					}
					if(l>=IDSize){
						File imageFile = new File(getFilesDir(), strFiles[i]);
						imageFile.delete();
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Writes the object inside a SOAP 1.1 envelope as UTF-8 XML bytes. On an exception it returns
	 * the bytes written so far, never null. The result is a byte[] typed as Serializable, which is
	 * why the image ID bytes are cast back to byte[].
	 */
	private Serializable serializeSoapObject(SoapObject CTInfo) {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		
		envelope.setOutputSoapObject(CTInfo);
		XmlSerializer aSerializer = Xml.newSerializer(); // Allocate a new XmlSerializer...
		ByteArrayOutputStream os = new ByteArrayOutputStream(); // Make a stream 
		
		try {
			aSerializer.setOutput(os, "UTF-8"); // Set the output to the stream you allocated
			envelope.write(aSerializer); // Write it to the serializer
			aSerializer.flush(); // Flush the data to the output stream.
			
			
		} catch (Exception e) { e.printStackTrace(); }
		
		return os.toByteArray();
	}

    /**
     * For example, "GetSystemInfo" produces a request named GetSystemInfo with SOAP action
     * SOAP_ACTION + "GetSystemInfo".
     */
    private SoapObject sendWebServiceMethod(String method) {
		SoapObject Request = new SoapObject(NAMESPACE, method);
		String soapAction = SOAP_ACTION + method;
		
		return soapTalk(Request, soapAction);
	}
    
    /**
     * Adds two parameters in order; used for the paged image cache request (StartIndex 0, MaxItems
     * 10000).
     */
    private SoapObject sendWebServiceMethod(String method, String firstPropertyName, Object firstValue, String secondPropertyName, Object secondValue) {
    	SoapObject Request = new SoapObject(NAMESPACE, method);
    	Request.addProperty(firstPropertyName, firstValue);
    	Request.addProperty(secondPropertyName, secondValue);
    	String soapAction = SOAP_ACTION + method;
		return soapTalk(Request, soapAction);
	}
	
	
	private SoapObject soapTalk(SoapObject Request, String soapAction) {
	
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11); 
        soapEnvelope.dotNet = true; 
        soapEnvelope.setOutputSoapObject(Request); 
        
        // A new transport for each call, aimed at the current ViewByRoom.serverIP, so a changed
        // server address takes effect on the next call.
        KeepAliveHttpTransportSE transport = new KeepAliveHttpTransportSE("http://" + ViewByRoom.serverIP + URL, SOAP_TIMEOUT);
        SoapObject object = null;
        try {
            transport.call(soapAction, soapEnvelope);
            // Any failure, including a response that is not a SoapObject, yields null; callers
            // treat null as an unreachable server.
            object = (SoapObject) soapEnvelope.getResponse();
        }
        catch (Exception e) {
        }
        
		return object;
	}
    

    
	// This is the primary part of the service, you load up the Cover arts
	// from the web and save them to the phone.
	// NOTE: the special characters in the artworkID have to be converted
	// to a form useable in a URL using the Uri.encode() method. 

	Bitmap getBitmap(String artworkID)
	{
		// Uri.encode percent-encodes characters that are not allowed in a URL query.
		String encodedCoverArt = Uri.encode(artworkID);
		String imageURL = "http://" + ViewByRoom.serverIP + getImageURL + encodedCoverArt + imageTransform;

		image = bitmapImageOperations(imageURL, "image.jpg");
		
		return image;
	}
	
		/**
		 * Returns null on any URL, connection or read failure. On success it returns the decoded
		 * bitmap, which is also left in the image field.
		 */
		Bitmap bitmapImageOperations(String address, String saveFilename) {
        	InputStream is;
        	URL url;

        	try { url = new URL(address); }
        	catch (MalformedURLException e) { return null; }

	        	// Set up http connection
	        	HttpURLConnection urlConnection;
				try { urlConnection = (HttpURLConnection)url.openConnection(); }
	        	catch (IOException e1) { return null; }
        		// Fail quickly if the AlraRia server is not there.
    			catch (Exception e) { return null; }
	        	// Both limits keep a missing server from stalling the cover-art loop or the widget
	        	// task.
	        	urlConnection.setConnectTimeout(URL_TIMEOUT);
	        	urlConnection.setReadTimeout(URL_TIMEOUT);
	        	try {
		        	is = new BufferedInputStream(urlConnection.getInputStream(), 2000);
	        		// BitmapFactory.decodeStream returns null when the data is not a decodable
	        		// image, and that null is returned.
	        		image = BitmapFactory.decodeStream(is);
	        		is.close();
	        	}
	        	catch (MalformedURLException e) { urlConnection.disconnect(); return null; }
	        	catch (IOException e) { urlConnection.disconnect(); return null; }
	    		// Fail quickly if the AlraRia server is not there.
				catch (Exception e) { urlConnection.disconnect(); return null; }
				finally { urlConnection.disconnect(); }
			return image;
	}
	
	private class loadInfo extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... args) {
			// Get the artwork in the background.
			if (WidgetConfig.artworkID != null && WidgetConfig.artworkID != "") {
				// Runs off the main thread because getBitmap opens a network connection.
				bmp = getBitmap(WidgetConfig.artworkID);
			}
			else bmp = null;
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Text comes from WidgetConfig, which CurrentInfo was given data for in updateWidget.
			remoteViews.setTextViewText(R.id.widgetzonename, WidgetConfig.currentZoneName);
			remoteViews.setTextViewText(R.id.widgetsongtitle, WidgetConfig.songTitle);
			remoteViews.setTextViewText(R.id.widgetartist, WidgetConfig.artist);
			// Without artwork, an icon is chosen from the flag bits and mediaType, and the stream
			// check wins first. Example: STATION bit set and mediaType "FM" gives amfm; STATION
			// with an unlisted type falls through to mce_logo.
			if (bmp==null) {
				if((WidgetConfig.flags & ViewByRoom.MEDIA_ITEM_STREAM) == ViewByRoom.MEDIA_ITEM_STREAM) 
					remoteViews.setImageViewResource(R.id.widgetcoverart, R.drawable.i_net_radio);
				else if ((WidgetConfig.flags & ViewByRoom.MEDIA_ITEM_STATION) == ViewByRoom.MEDIA_ITEM_STATION 
						&& (WidgetConfig.mediaType.equals("AM") || WidgetConfig.mediaType.equals("FM")))
					remoteViews.setImageViewResource(R.id.widgetcoverart, R.drawable.amfm);
				else if ((WidgetConfig.flags & ViewByRoom.MEDIA_ITEM_STATION) == ViewByRoom.MEDIA_ITEM_STATION 
						&& WidgetConfig.mediaType.equals("WX"))
					remoteViews.setImageViewResource(R.id.widgetcoverart, R.drawable.weather1);
				else if ((WidgetConfig.flags & ViewByRoom.MEDIA_ITEM_STATION) == ViewByRoom.MEDIA_ITEM_STATION 
						&& WidgetConfig.mediaType.equals("DAB"))
					remoteViews.setImageViewResource(R.id.widgetcoverart, R.drawable.dab);
				else if ((WidgetConfig.flags & ViewByRoom.MEDIA_ITEM_STATION) == ViewByRoom.MEDIA_ITEM_STATION 
						&& WidgetConfig.mediaType.equals("DAB_PLUS"))
					remoteViews.setImageViewResource(R.id.widgetcoverart, R.drawable.dab_plus);
				else if ((WidgetConfig.flags & ViewByRoom.MEDIA_ITEM_STATION) == ViewByRoom.MEDIA_ITEM_STATION 
						&& WidgetConfig.mediaType.equals("Sirius"))
					remoteViews.setImageViewResource(R.id.widgetcoverart, R.drawable.sirius);
				else if ((WidgetConfig.flags & ViewByRoom.MEDIA_ITEM_STATION) == ViewByRoom.MEDIA_ITEM_STATION 
						&& WidgetConfig.mediaType.equals("XM"))
					remoteViews.setImageViewResource(R.id.widgetcoverart, R.drawable.xm);
				else remoteViews.setImageViewResource(R.id.widgetcoverart, R.drawable.mce_logo);
			} else {
				// The fallback icons are used only when bmp is null.
				remoteViews.setImageViewBitmap(R.id.widgetcoverart, bmp);
			}

			// This turns off the not connect background.
			remoteViews.setViewVisibility(R.id.ncbackground, View.GONE);

			
			// Go ahead and set up the intents again. These set up all intents for all buttons.
			
			// This provides the zone name to go directly to that room record.
			Intent widgetConfig = new Intent(WebService.this, WidgetConfig.class);
			// Tapping the zone name opens WidgetConfig with the ROOM action.
			widgetConfig.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			widgetConfig.setAction("com.AlraRia.Widget.action.ROOM");
	        PendingIntent pendingIntent = PendingIntent.getActivity(WebService.this, 0 , widgetConfig, PendingIntent.FLAG_CANCEL_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widgetzonename, pendingIntent);
	        
	        // If the zone is on then turn off and visa versa.
			Intent power = new Intent(WebService.this, CTWidget.class);
			power.setAction("com.AlraRia.action.Widget.POWER");
	        // Only the button that matches the opposite power state is shown and wired, so a tap
	        // always asks for the other state.
	        if (WidgetConfig.currentZonePower) {
    			power.putExtra("Button Press", TURN_POWER_OFF);
    	        // With the same request code 0 and an intent that differs only in extras,
    	        // FLAG_UPDATE_CURRENT swaps in the new "Button Press" value.
    	        pendingIntent = PendingIntent.getBroadcast(WebService.this, 0 , power, PendingIntent.FLAG_UPDATE_CURRENT);

    	        remoteViews.setViewVisibility(R.id.offbackground, View.GONE);
		    	remoteViews.setViewVisibility(R.id.widgetpoweroff, View.VISIBLE);
		    	remoteViews.setViewVisibility(R.id.widgetpoweron, View.GONE);
    	        remoteViews.setOnClickPendingIntent(R.id.widgetpoweroff, pendingIntent);
    		}
    		else {
    			power.putExtra("Button Press", TURN_POWER_ON);
    	    	pendingIntent = PendingIntent.getBroadcast(WebService.this, 0 , power, PendingIntent.FLAG_UPDATE_CURRENT);

    	        remoteViews.setViewVisibility(R.id.offbackground, View.VISIBLE);
		    	remoteViews.setViewVisibility(R.id.widgetpoweroff, View.GONE);
		    	remoteViews.setViewVisibility(R.id.widgetpoweron, View.VISIBLE);
    	        remoteViews.setOnClickPendingIntent(R.id.widgetpoweron, pendingIntent);
    		}
	        
	        // Re-adds the logo and background taps, since the RemoteViews object was rebuilt.
	        startAppFromAppWidget();

	        
			Intent source = new Intent(WebService.this, CTWidget.class);
	    	source.setAction("com.AlraRia.Widget.action.SOURCE");

	    	// Pushes the views only when both the widget IDs and the views exist.
	    	if (appWidgetIds == null) Log.e("Web Service", "appWidgetIds = null");
	    	else if (remoteViews == null) Log.e("Web Service", "RemoteView = null");
	    	else appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
		}
	} 
	
	// Send a quick message with just the type of message.
	private void sendMessage(int type) {
		// Carries only the message type, for receivers of the MESSAGE action.
		Intent intent = new Intent(MESSAGE);
		intent.putExtra("Type", type);
		sendBroadcast(intent);
		// Only this one-argument form mirrors the message on the widget.
		if (updateWidget) sendWidgetMessage(type);	// If a widget is used show this message there as well.
		ViewByRoom.ACRAProg |= ViewByRoom.SENT_BROADCAST;
	}
	
	// Format a message specifically for the app widget.
	private void sendWidgetMessage(int type) {
		// Any type other than CT_NOT_FOUND shows "WiFi off".
		String message = "WiFi off";
		if (type == ViewByRoom.CT_NOT_FOUND)
			message = "Not Connected to AlraRia";
		
		appWidgetManager = AppWidgetManager.getInstance(this);
    	appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, CTWidget.class)); 
		remoteViews = new RemoteViews(getPackageName(), R.layout.widget);
		// Shows the gray not-connected layer that loadInfo hides again after a successful update.
		remoteViews.setViewVisibility(R.id.ncbackground, View.VISIBLE); // Turns on the background gray
		remoteViews.setTextViewText(R.id.notconnected, message);
		// Keeps the logo and background tappable while the widget shows the error.
		startAppFromAppWidget();
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}
	
	private void startAppFromAppWidget() {
		Intent appIntent = new Intent(WebService.this, ViewByRoom.class);
    	appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	// Have to set an action or two Intents existing on the system will be considered identical. 
    	// They have to match all attributes including EXTRA.
    	appIntent.setAction("com.AlraRia.action.START_APP");
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this intent, so the newest
        // one is attached.
        PendingIntent pendingIntentApp = PendingIntent.getActivity(WebService.this, 0 , appIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widgetlogo, pendingIntentApp);
        remoteViews.setOnClickPendingIntent(R.id.ncbackground, pendingIntentApp);
        
	}
	
	// Send a message for a specific error.
	private void sendMessage(int type, String msg) {
		// Adds an error text; this form does not touch the widget.
		Intent intent = new Intent(MESSAGE);
		intent.putExtra("Type", type);
		intent.putExtra("Error Message", msg);
		sendBroadcast(intent);
		ViewByRoom.ACRAProg |= ViewByRoom.SENT_BROADCAST;
	}

	// Send a message that uses both a title and message. The title is set to the
	// dialog box title.
	private void sendMessage(int type, String title, String msg) {
		// Used for the start-up progress dialog; the widget is not updated.
		Intent intent = new Intent(MESSAGE);
		intent.putExtra("Type", type);
		intent.putExtra("Title", title);
		intent.putExtra("Message", msg);
		
		ViewByRoom.ACRAProg |= ViewByRoom.SENT_BROADCAST;
		sendBroadcast(intent);
	}

}
