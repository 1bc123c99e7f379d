/*
 * Lets the user pick a room for the home-screen widget and fills the widget with that room's song.
 * onCreate checks Wi-Fi, or the ViewByRoom.emulator flag, before wiring the all-power controls,
 * reading the saved server IP and starting getZonesInfo. getZonesInfo fills the static parallel
 * lists zoneNames and zoneIDs and shows the names as the list. A tap stores the zone in ViewByRoom
 * and the preferences. Then loadInfo fetches the song and artwork, pushes a RemoteViews update and
 * returns RESULT_OK, or, with no extras, the screen starts WebService and closes.
 */
package com.AlraRia.AlraRia;

import android.app.ListActivity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.AlraRia.ksoap2.SoapObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Configuration screen for the home-screen widget; it lists the rooms (zones) read from the
 * AlraRia server and binds the picked room to the widget. The result stays CANCELED unless a
 * room is picked while widget extras are present.
 */
public class WidgetConfig extends ListActivity
{
	static int status;                                      // status flag

    static String songTitle = "";							// current song title
    static String artist = "";								// current artist
    static int flags = 0;									// current song flags / status / genre
    static String mediaType = "";
    static String serverIP;              					// IP address of CT server
    /**
     * zoneNames and zoneIDs are parallel: the name at list position i belongs to the ID at index
     * i, and onListItemClick and loadInfo both rely on that order.
     */
    static ArrayList<String> zoneNames = new ArrayList<String>();  	// array of user defined zone names
    static ArrayList<Integer> zoneIDs = new ArrayList<Integer>();   // array of user defined zone ids
    /**
     * A null value makes getImage fall back to the server's logo image instead of cover art.
     */
    static String artworkID;								// artwork ID of current song
    static int zone = 0;                                  	// current room (zone) selected
    static String currentZoneName = "Room";					// name of current room (zone) selected
    static int currentZoneSource = 0;						// zone source
    static boolean currentZonePower = false;				// zone power status

    SoapObject zonesInfo;                          			// Web services object

    SharedPreferences settings;                 			// app's saved global settings

    TextView tv;                                			// text view for status and others

    EditText badIP;

    /**
     * Written by loadInfo on its background thread and read in its onPostExecute; it stays null
     * when no image could be fetched.
     */
    BitmapDrawable image = null;                    		// image of CoverArt or MCE Logo

    /**
     * Taken from the launching intent in onListItemClick; loadInfo reads the widget ID from it and
     * copies it into the widget's tap intent.
     */
    Bundle widgetExtras;                            		// extras from the widget that was clicked

    ArrayAdapter rooms;

    Button allPowerOn;
    Button allPowerOff;

    static final String CHECK_CT_SERVICE = "com.AlraRia.action.START_SERVICE";

    // keys for accessing CT automation server
    static final String getImageURL = "/AlraRia/GetImage.ashx?ID=";
    static final String imageTransform = "&Transform=1&Width=140&Height=140";

    static final int NO_OF_METADATA_LINES = 4;				// number of metadata lines

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.configure);

        tv = (TextView) findViewById(R.id.pick);

        tv.setText("Connecting... Please Wait.");

        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // With Wi-Fi off and no emulator flag, no listeners, settings or zone list are set up, so
        // only the message below is shown.
        if (ViewByRoom.emulator || wifi.isWifiEnabled())
        {
            // Each row forwards its tap to its button; the button field is read at tap time, so
            // assigning it further down in onCreate still works.
            RelativeLayout allOn = (RelativeLayout) findViewById(R.id.allon);
            allOn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    allPowerOn.performClick();
                }
            });

            RelativeLayout allOff = (RelativeLayout) findViewById(R.id.alloff);
            allOff.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    allPowerOff.performClick();
                }
            });

            allPowerOn = (Button) findViewById(R.id.poweron);
            allPowerOn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    new setAllPower().execute(true);
                }
            });

            allPowerOff = (Button) findViewById(R.id.poweroff);
            allPowerOff.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    new setAllPower().execute(false);
                }
            });

            settings = getSharedPreferences( "CTPrefsFile", MODE_PRIVATE );    // initialize global app settings
            // With no saved address, the default broadcast address is used, and the zone request
            // then goes there.
            serverIP = settings.getString( "CT Server IP", "255.255.255.255" );

            // The lists are static and outlive earlier instances of this screen, so they are
            // emptied before a new load.
            zoneNames.clear();
            zoneIDs.clear();

            new getZonesInfo().execute();
        }

        else
        {
            tv.setText("Please start your AlraRia Control app first and connect to AlraRia. Then, come back and create this widget.\nHit Android back button to exit." );
        }
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id)
    {
        // The same position indexes both parallel lists, so the name and ID stay paired.
        currentZoneName = zoneNames.get(position);
        ViewByRoom.zoneID = zoneIDs.get(position);
        ViewByRoom.zoneChanged = true;

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("Auto Update", true);
        editor.putInt("Last Zone",  ViewByRoom.zoneID);				// Last zone displayed
        editor.putBoolean("Widget Running", true);                  // set flag to indicate that the widget is running
        // commit writes synchronously, so the saved zone and flags are stored before the service
        // is started.
        editor.commit();

        Intent intent = getIntent();
        widgetExtras = intent.getExtras();

        // Extras are present when the widget host launches this screen for placement, or when the
        // widget's own tap intent reopens it. Without them there is no widget ID to update, and
        // the result stays CANCELED.
        if ( widgetExtras != null )
        {
            new loadInfo().execute(position);
        }

        else
        {
            startWebService();
            finish();
        }
    }

    private void startWebService()
    {
        Intent serviceIntent = new Intent(CHECK_CT_SERVICE);		// connect to CT automation

        // Setting the class name makes the intent explicit, so only WebService receives it.
        serviceIntent.setClassName( "com.AlraRia.AlraRia", // start Web Service
                                    "com.AlraRia.AlraRia.WebService" );
        serviceIntent.putExtra("App Widget", true);

        serviceIntent.putExtra("Get Songs Info", true);
        serviceIntent.putExtra("Get Zones Info", true);

        startService(serviceIntent);
    }

    private Drawable getImage()
    {
        Drawable image;

        // Cover art needs an artwork ID; without one the fixed logo path is used.
        if ( artworkID == null )
        {
            String imageURL = "http://" + serverIP + "/AlraRia/Images/MCELogo.png";

            image = ImageOperations(imageURL, "image.jpg");      // get MCE logo from Alraria
        }

        else
        {
            String encodedCoverArt = Uri.encode(artworkID); // get coverart from AlraRia
            String imageURL = "http://" + serverIP + getImageURL + encodedCoverArt + imageTransform;

            image = ImageOperations(imageURL, "image.jpg");
        }

        return image;
    }

    /**
     * Returns null if the fetch or decode throws an IOException, so callers must handle a missing
     * image.
     */
    private Drawable ImageOperations(String url, String saveFilename)
    {
        Drawable d = null;

        try
        {
            InputStream is = (InputStream) this.fetch(url);
            d = Drawable.createFromStream(is, "src");
            if ( is != null )
                is.close();
        }

        catch (MalformedURLException e)
        {
        }

        catch (IOException e)
        {
        }

        return d;
    }

    /**
     * Any exception thrown by getContent is swallowed and null is returned. A malformed address
     * still throws, because new URL sits outside the try.
     */
    public static Object fetch(String address) throws MalformedURLException,IOException
    {
        URL url = new URL(address);
        Object content = null;

        try
        {
            content = url.getContent();
        }

        catch(Exception e)
        {

        }

        catch(Throwable g)
        {

        }
        return content;
    }

    // reads all zone names from CT automation and puts them in an array
    private class getZonesInfo extends AsyncTask<Void,Void,Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... args)
        {
            boolean startCTApp = false;

            // The SOAP call runs here, off the UI thread; a null result means the server could not
            // be reached or gave no data.
            zonesInfo = (SoapObject)CTService.sendWebServiceMethod("GetAllZonesInfo");

            if ( zonesInfo != null )
            {
                ViewByRoom.zonesInfo = zonesInfo;                    // CurrentInfo lists the zones from there
                // These calls replace the static list references with lists built by CurrentInfo
                // from ViewByRoom.zonesInfo, which is set on the line above.
                zoneNames = CurrentInfo.getZoneNames();
                zoneIDs = CurrentInfo.getZoneIDs();
            }

            else
                startCTApp = true;

            // True signals failure, so that onPostExecute shows the start-app message instead of
            // the room list.
            return startCTApp;
        }

        @Override
        protected void onPostExecute(Boolean startCTApp)
        {
            super.onPostExecute(startCTApp);
            if ( startCTApp )
                tv.setText("Please start your AlraRia Control app first and connect to AlraRia. Then, come back and create this widget.\nHit Android back button to exit." );

            else
            {
                tv.setText("Pick Room:");

                // The adapter wraps the current zoneNames list, so row positions match zoneIDs.
                rooms = new ArrayAdapter( WidgetConfig.this, android.R.layout.simple_list_item_1, zoneNames );

                setListAdapter(rooms);
            }
        }
    }

    private class setAllPower extends AsyncTask<Boolean,Void,Void>
    {
        @Override
        protected Void doInBackground(Boolean... power)
        {
            // The request switches every zone on or off with a sleep delay of 0; the response is
            // ignored.
            CTService.sendWebServiceMethod("SetAllZonesPower", "Power", power[0], "SleepDelay", 0 );

            return null;
        }
    }

    // loads image and song info
    private class loadInfo extends AsyncTask<Integer,Void,Boolean>
    {
        @Override
        protected Boolean doInBackground(Integer... args)
        {
            // The position from onListItemClick selects the zone ID from the parallel list for the
            // song request below.
            boolean gotSongInfo = false;

            // get current song info
            SoapObject currentSongInfo = (SoapObject)CTService.sendWebServiceMethod("GetCurrentSong3", "ZoneID", zoneIDs.get(args[0]));

            if ( currentSongInfo != null )
            {
                CurrentInfo.getWidgetCurrentSong(currentSongInfo);
                // The cast relies on the fetched drawable being a bitmap; getImage may also return
                // null.
                image = (BitmapDrawable)getImage();
                gotSongInfo = true;
            }

            return gotSongInfo;
        }

        @Override
        protected void onPostExecute(Boolean gotSongInfo)
        {
            super.onPostExecute(gotSongInfo);

            if ( !gotSongInfo )
            {
                // On failure the activity closes with RESULT_CANCELED still set, so a widget being
                // placed is dropped.
                finish();
                return;
            }

            // The copy keeps the widget extras, so tapping the zone name reopens this screen on
            // the extras branch for the same widget.
            Intent updateConfig = new Intent( WidgetConfig.this, WidgetConfig.class );
            updateConfig.putExtras( widgetExtras );

            RemoteViews updateViews = new RemoteViews( getPackageName(), R.layout.widget );
            updateViews.setTextViewText( R.id.widgetzonename, currentZoneName );

            // FLAG_CANCEL_CURRENT discards any earlier pending intent for request code 0, so the
            // new extras take effect.
            PendingIntent configPendingIntent = PendingIntent.getActivity( WidgetConfig.this, 0, updateConfig, PendingIntent.FLAG_CANCEL_CURRENT );

            // Falls back to INVALID_APPWIDGET_ID when the extras carry no widget ID.
            int appWidgetId = widgetExtras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID );
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetConfig.this);

            updateViews.setTextViewText(R.id.widgetsongtitle, songTitle);
            updateViews.setTextViewText(R.id.widgetartist, artist);

            if ( image != null )
                updateViews.setImageViewBitmap(R.id.widgetcoverart, image.getBitmap());
            updateViews.setOnClickPendingIntent(R.id.widgetzonename, configPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, updateViews);

            // The host keeps a newly placed widget only when RESULT_OK comes back with its widget
            // ID.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);

            // WebService is started only after the widget has received its first update.
            startWebService();

            finish();
        }
    }


}
