/*
 * Finds a server on the local Wi-Fi subnet, or takes one typed or picked by the user, saves its
 * address and goes back to ViewByRoom. A search is a chain of background tasks. startWiFi turns
 * Wi-Fi on, waits for a connection, takes a Wi-Fi lock and works out the subnet prefix. Its
 * onPostExecute starts five StartSearching tasks, which probe slices of the last octet over HTTP,
 * and one FindRunningCT task. FindRunningCT spins until searchesDone reaches 5, then asks each
 * candidate for GetApplicationInfo over SOAP. The tasks share prefix, both lists, searchesDone,
 * findCTDialog and warningDialog, and also write static fields of ViewByRoom and CTService.
 */
package com.AlraRia.AlraRia;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.AlraRia.ksoap2.SoapObject;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.acra.ErrorReporter;

public class SystemSetup extends ListActivity {
	
	private volatile int searchesDone = 0;		//Search tasks finished
	/**
	 * Milliseconds, used as both the connect and read timeout of each HTTP probe, so an address
	 * that never answers costs a task at least 500 ms before it moves on.
	 */
	private int timeout = 500;
	ProgressDialog findCTDialog;
	
	final String GLOBAL_PREFS_NAME = "FindCT", PREFS_NAME = "CTPrefsFile";	//Shared preference object name
	String prefix;
	TextView instructions;
	Button auto;
	EditText IPInput;
	ArrayList<String> activeIP, possibleServerIP;
	AsyncTask<Integer, String, Void> SS;				//StartSearching object handle
	AsyncTask<Void, String, SoapObject> FRCT;			//FindRunningCT object handle
	AsyncTask<Void, String, Boolean> SWF;
	Intent intent;
	/**
	 * Text that starts every progress message in the dialog; it is replaced when changing an
	 * existing setup and when Wi-Fi cannot connect.
	 */
	String warningDialog = "Initial setup.\nCan take several minutes with some devices.";
	
    /** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.setup);
		ViewByRoom.ACRAProg |= ViewByRoom.STARTED_SYSTEM_SETUP;
		ErrorReporter.getInstance().putCustomData("Progress", String.valueOf(ViewByRoom.ACRAProg));
		ErrorReporter.getInstance().putCustomData("Location", "Started System Setup");

		
        intent = getIntent();
        // The first-time message is shown only once, because freshStart is cleared here. Otherwise
        // onActivityResult is called directly, so the views are set up in one place on either
        // path.
        if (ViewByRoom.showStartMessage && ViewByRoom.freshStart){
        	ViewByRoom.freshStart = false;
	        Intent newIntent = new Intent (SystemSetup.this, FirstTimeMessage.class);		//Start first time message
	        startActivityForResult(newIntent, 5);
        }
        else{
        	onActivityResult(5, 0, null);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		instructions = (TextView) findViewById(R.id.firsttime);
		instructions.setVisibility(View.VISIBLE);

		auto = (Button) findViewById(R.id.auto);
	    auto.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		runTest();
	    	}
	    });
	    
	    IPInput = (EditText) findViewById(R.id.enterIP);
	    IPInput.setText(ViewByRoom.serverIP);
	    IPInput.setOnKeyListener(new View.OnKeyListener(){
	    	public boolean onKey(View V, int keyCode, KeyEvent event){
	    		// Only the key-down of Enter is handled, so one press stores the address once;
	    		// other keys return false and the EditText handles them as usual.
	    		if(event.getAction() == KeyEvent.ACTION_DOWN){
	    			switch(keyCode){
	    			case KeyEvent.KEYCODE_ENTER:
	    				StoreIPAddress(IPInput.getText().toString());
	    				ViewByRoom.firstStartup = false;
	    				ViewByRoom.ACRAProg |= ViewByRoom.FOUND_SERVER;
	    				ErrorReporter.getInstance().putCustomData("Progress", String.valueOf(ViewByRoom.ACRAProg));
	    				ErrorReporter.getInstance().putCustomData("Location", "Found Server");
	    				restartApp();
	    				return true;
	    			}

	    		}
	    		return false;
	    	}
	    });
	    
	    Button done = (Button) findViewById(R.id.done);
	    // Unlike Enter, Done stores the address without setting the FOUND_SERVER progress bit.
	    done.setOnClickListener(new View.OnClickListener(){
	    	public void onClick(View v){
				StoreIPAddress(IPInput.getText().toString());
				ViewByRoom.firstStartup = false;
	    		restartApp();
	    	}
	    });
	    
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		TextView room = (TextView) findViewById(R.id.room);		//Display room name
		room.setText("System Setup");
		
		// A "First Start" launch hides the Find button and searches at once; otherwise the user
		// can type an address or start a search.
		if(intent.getBooleanExtra("First Start", false)){
			auto.setVisibility(View.GONE);
	        runTest();			//Run test to find server
		}
		else{
			warningDialog = "Changing setup.\nCan take several minutes with some devices.";
			instructions.setText("Manually enter new AlraRia Server IP address or click on \"Find AlraRia\" button to " +
					"automatically find your Server's address\n");
			auto.setVisibility(View.VISIBLE);
			IPInput.clearFocus();
		}
	
	}
	
    //Start searching for server
    private void runTest(){
		findCTDialog = ProgressDialog.show(this, "Locating AlraRia\nPlease wait", "Starting Wi-Fi", true);
		// Cancelling only closes the dialog; no shown listener stops the background tasks.
		findCTDialog.setCancelable(true);
		SWF = new startWiFi();
		SWF.execute();
    }
    
    //IP element from the found server list was selected, set to the ViewByRoom.ServerIP
    @Override
    public void onListItemClick (ListView parent, View v, int position, long id){
    	// position indexes activeIP, the same list that backs the adapter set when several servers
    	// answer.
    	StoreIPAddress(activeIP.get(position));
    	ViewByRoom.firstStartup = false;
    	restartApp();
    }
    
    void StoreIPAddress(String serverIP){		//Store entered IP in ViewByRoom and in private memory
    	
    	// The zone resets only when the stored reference differs from the given string.
    	if(ViewByRoom.serverIP != serverIP){
    		ViewByRoom.serverIP = serverIP;
    		ViewByRoom.zone = 0;
    	}

		// Preferences are written every time, and the zone is saved as 0 along with the IP even
		// when the address is unchanged.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("Last Zone", 0);
		editor.putString("CT Server IP", serverIP);
		editor.commit();
    }
    
    void restartApp(){
    	// The service is stopped by its explicit class name before ViewByRoom opens, so it
    	// restarts later with the new address.
    	Intent intent = new Intent("com.AlraRia.action.START_SERVICE");
    	intent.setClassName("com.AlraRia.AlraRia", "com.AlraRia.AlraRia.WebService");
    	stopService(intent);
    	Intent newIntent = new Intent(this, ViewByRoom.class);
    	// CLEAR_TOP finishes activities above an existing ViewByRoom, this one included.
    	newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(newIntent);
    }
    
    @Override
    public void onBackPressed( ) {
    	// Back leaves through restartApp rather than finish, so the service is stopped and
    	// ViewByRoom reopened even with no change.
    	restartApp();
        return;
    }
    
	//Port to Search button
	@Override
	public boolean onSearchRequested(){
		// Returning true without starting a search uses up the search key.
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// SS holds only the last StartSearching started, so only that one of the five is cancelled
		// here.
		if(SS != null)
			SS.cancel(true);
		if(FRCT != null)
			FRCT.cancel(true);
    	if(SWF != null)
    		SWF.cancel(true);
	}
	
	/**
	 * Checks, one at a time, which HTTP candidates answer as real servers, then acts on how many
	 * answered.
	 */
	private class FindRunningCT extends AsyncTask<Void, String, SoapObject> {
		
		@Override
		protected SoapObject doInBackground(Void... args){
			
			// Waits until searchesDone reaches 5, which is one increment per StartSearching task started
			// in startWiFi.onPostExecute. Changing the number of scan tasks means changing this
			// count.
			while(searchesDone < 5){}			//Wait for StartSearching to finish
			
			ViewByRoom.ACRAProg |= ViewByRoom.FOUND_POSSIBLE_SERVERS;
			ErrorReporter.getInstance().putCustomData("Progress", String.valueOf(ViewByRoom.ACRAProg));

			SoapObject resSoap = null;
			// The SOAP timeout and server IP are saved because each candidate is made current
			// through the global fields before the call; both are set back afterwards.
			int savedTimeout = CTService.SOAP_TIMEOUT;
			String savedServerIP = ViewByRoom.serverIP;
			CTService.SOAP_TIMEOUT = 5000;
			for(int i = 0; i < possibleServerIP.size(); i++){
				ViewByRoom.serverIP = possibleServerIP.get(i);
				resSoap = (SoapObject) CTService.sendWebServiceMethod("GetApplicationInfo");	//Things that can use a short timeout
				// Every candidate that answers is kept. resSoap holds only the last candidate's
				// reply, so it may be null even when earlier ones answered; onPostExecute goes by
				// activeIP instead.
				if(resSoap != null) {
					activeIP.add(possibleServerIP.get(i));
			    	publishProgress(possibleServerIP.get(i));
				}
			}
			CTService.SOAP_TIMEOUT = savedTimeout;
			// With none answering, the server IP from before the search is put back.
			if(activeIP.isEmpty()){
				ViewByRoom.serverIP = savedServerIP;
			}
			return resSoap;
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			findCTDialog.setMessage(warningDialog + "\nFound AlraRia at " + progress[0]);
			// Each server found is stored at once, so with several the last one found stays in
			// preferences until the user picks one.
			StoreIPAddress(progress[0]);
		}
		
		@Override
		protected void onPostExecute(SoapObject result){
			super.onPostExecute(result);
			// dismiss can throw if the dialog's window is already gone; the activity is then
			// finished.
			try{
				findCTDialog.dismiss();
			}
			catch (Exception e){
				finish();		//Dismissing a dialog that no longer exists;
			}
			// Exactly one server found restarts with it, since onProgressUpdate already stored it.
			// Two or more fill the list for the user to choose.
			if(activeIP.size() == 1){
				ViewByRoom.ACRAProg |= ViewByRoom.FOUND_SERVER;
				ErrorReporter.getInstance().putCustomData("Progress", String.valueOf(ViewByRoom.ACRAProg));
				ErrorReporter.getInstance().putCustomData("Location", "Found Server");
				ViewByRoom.firstStartup = false;
				restartApp();
			}
			else if(activeIP.size() > 1){
				instructions.setText("Found multiple AlraRia servers.\n\nClick on the one you wish to connect to, below, or " +
						"enter the IP address manually, above:");
				setListAdapter(new ArrayAdapter<String>(SystemSetup.this, R.layout.one, activeIP));
				auto.setVisibility(View.GONE);
				IPInput.clearFocus();
				ViewByRoom.ACRAProg |= ViewByRoom.FOUND_SERVER;
				ErrorReporter.getInstance().putCustomData("Progress", String.valueOf(ViewByRoom.ACRAProg));
				ErrorReporter.getInstance().putCustomData("Location", "Found mult. Servers");
			}
			else{
				// The note is put in front of the existing instructions, so every failed search
				// adds it once more.
				instructions.setText("Could not find AlraRia automatically. Make sure your AlraRia server is running.\n\n" 
						+ instructions.getText());
				ViewByRoom.ACRAProg |= ViewByRoom.NO_SERVER;
				ErrorReporter.getInstance().putCustomData("Progress", String.valueOf(ViewByRoom.ACRAProg));
				ErrorReporter.getInstance().putCustomData("Location", "No Server Found");
			}
		}
	}
	
	
	private class StartSearching extends AsyncTask<Integer, String, Void> {
		
		@Override
		protected Void doInBackground(Integer... args){
			// args[0] is inclusive and args[1] exclusive: (0, 51) probes prefix+0 through
			// prefix+50, and the last slice (204, 255) ends at prefix+254.
			for(int i = args[0]; i < args[1]; i++){
				String testAdr = ("http://" + prefix + String.valueOf(i) + "/AlraRia/Images/clear.gif");
				
				HttpURLConnection urlConn = null;
			    try {
			    	URL url = new URL(testAdr);
			    	urlConn = (HttpURLConnection) url.openConnection();
					urlConn.setConnectTimeout(timeout);
					urlConn.setReadTimeout(timeout); 
			    	InputStream is = new BufferedInputStream(urlConn.getInputStream());
			    	
			        if(is != null){
			        	// Listed here, so that FindRunningCT, which reads the list once searchesDone is 5, sees it.
			        	synchronized (possibleServerIP) {
			        		possibleServerIP.add(prefix + String.valueOf(i));
			        	}
			        	publishProgress(prefix + String.valueOf(i));
			        }
			    } 
			    catch (MalformedURLException e) {
			    }
			    catch (Exception e){
			    }
			    finally{
			    	// Runs for each address, after success or any caught exception.
			    	urlConn.disconnect();
			    }
			    
			}
			// Counted once per task, whether or not any host in its range answered. The tasks may
			// finish together, so the count is raised under a lock.
			synchronized (SystemSetup.this) {
				searchesDone++;
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			// Shows each candidate as soon as it answers; the SOAP check comes later.
			findCTDialog.setMessage(warningDialog + "\nPossible address:" + progress[0]);
	    }	
	}
	
	
	private class startWiFi extends AsyncTask<Void, String, Boolean>{
		
		@Override
		protected Boolean doInBackground(Void... params) {
			ViewByRoom.ACRAProg |= ViewByRoom.STARTING_WIFI;
			ErrorReporter.getInstance().putCustomData("Progress", String.valueOf(ViewByRoom.ACRAProg));
			ErrorReporter.getInstance().putCustomData("Location", "Starting WiFi");
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			
			// Skipped on the emulator. On a device, a refused setWifiEnabled returns false, which
			// shows the connection error instead of searching.
			if(!ViewByRoom.emulator){
				if(!wifi.isWifiEnabled()){
					wifi.setWifiEnabled(true);
				}
				if(!ViewByRoom.emulator && !wifi.setWifiEnabled(true)){
					return false;
				}
			}
			
			// Spins for up to 10 s waiting for the enabled state, then moves on either way; the
			// connection check below decides.
			long timeOut = SystemClock.elapsedRealtime() + 1000*10;
			while(wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED && SystemClock.elapsedRealtime() < timeOut){}
			
			// Wait to get connected
			try {
				ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				// Polls every 200 ms until Wi-Fi is connected, for up to 10 s. Running out of time, or
				// any exception, returns false, which shows the connection error instead of searching.
				timeOut = SystemClock.elapsedRealtime() + 1000*10;
				while(!ViewByRoom.emulator && !connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()){
					if(SystemClock.elapsedRealtime() >= timeOut){
						return false;
					}
					Thread.sleep(200);
				}
			} 
			catch (Exception e){
				return false;
			}
			
			// A lock made before (by an earlier search or ViewByRoom) is taken again, not replaced
			// while it is held.
			if(ViewByRoom.wifiLock == null)
				ViewByRoom.wifiLock = wifi.createWifiLock("CTLock");
			// Not reference-counted, so repeated acquires from repeated searches are freed by a
			// single release.
			ViewByRoom.wifiLock.setReferenceCounted(false);
			ViewByRoom.wifiLock.acquire();
			
			WifiInfo wifiInfo = wifi.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			String adr=Formatter.formatIpAddress(ipAddress);
			int indexOfLastByte = adr.lastIndexOf(".");
			prefix = adr.substring(0, indexOfLastByte+1);
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean connected) {
			if(connected){
				findCTDialog.setMessage(warningDialog);
				// The lists and searchesDone are reset so that a repeated search starts empty.
				possibleServerIP = new ArrayList<String>();
				activeIP = new ArrayList<String>();
				searchesDone = 0;
				ViewByRoom.ACRAProg |= ViewByRoom.SEARCHING_FOR_SERVER;
				ErrorReporter.getInstance().putCustomData("Location", "Searching for Server");
				ErrorReporter.getInstance().putCustomData("Progress", String.valueOf(ViewByRoom.ACRAProg));
				// Five tasks split the last octet 0 to 254 into slices of 51. FindRunningCT reads
				// the lists only after all five have raised searchesDone.
				SS = new StartSearching();
				SS.execute(0, 51);
				SS = new StartSearching();
				SS.execute(51, 102);
				SS = new StartSearching();
				SS.execute(102, 153);
				SS = new StartSearching();
				SS.execute(153, 204);
				SS = new StartSearching();
				SS.execute(204, 255);
				
				FRCT = new FindRunningCT();
				FRCT.execute();
			}
			else{
				// On failure no search starts; the dialog stays open with an error title and help
				// text.
				warningDialog = "Cannot connect to WiFi network. Please check your Wi-Fi settings. Go to your device's Home screen, click on the Menu button, select Settings, select Wireless & Networks and using Wi-Fi settings, make sure that you are connected to your wireless network.\nIf you need help, call us at 555-555-0100 or send us an email at support@vendor.example";
				findCTDialog.setTitle("Network Connection Error");
				findCTDialog.setMessage(warningDialog);
			}
		}
	}
}
