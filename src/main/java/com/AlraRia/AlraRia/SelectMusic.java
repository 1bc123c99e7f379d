/*
 * Browses a media collection fetched over SOAP and shows it either as a typed list or as a
 * cover-art grid grouped by first character. It also sends the chosen items to the current zone's
 * play queue. onCreate, or a search intent through searchHandler, sets query and itemToGetID and
 * starts LoadMediaItems. That task fetches the level off the UI thread and calls loadMusicItems
 * once per page, which appends rows to parallel lists. onProgressUpdate then installs
 * MyCustomAdapter, the play buttons and the row count on the UI thread. Checkbox listeners record
 * choices and clear groupSelected, which decides whether the play buttons send the whole level by
 * navLevelID or each checked item separately.
 */
package com.AlraRia.AlraRia;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.AlraRia.ksoap2.SoapObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class SelectMusic extends ListActivity
{
	private MyCustomAdapter mAdapter;
    private SoapObject musicServicesInfo;
    /**
     * Grid-mode rows. Each entry holds one row of noPerLine slots, and these four lists stay
     * index-aligned with itemType. A grid header row stores its label in slot 0 of its names array
     * and leaves every other slot null.
     */
    ArrayList<String[]> namesInLine;
    ArrayList<String[]> coverArtIDsInLine;
    ArrayList<String[]> itemIDsInLine;
    ArrayList<boolean[]> itemSelectedInLine;
    ArrayList<Bitmap[]> artworksInLine;
    /**
     * List-mode rows. itemName, itemLine2, itemLine3, itemFlags, itemID, itemSelected and
     * groupName get one entry per row, appended together with its itemType entry, so one index
     * addresses the same row in all of them.
     */
    ArrayList<String> itemName;
    ArrayList<String> itemLine2;
    ArrayList<String> itemLine3;
    ArrayList<Integer> itemFlags;
    ArrayList<String> itemID;
    /**
     * One view type per row in either mode. getItemViewType reads it by position, so it must stay
     * aligned with whichever row lists the mode uses.
     */
    ArrayList<Integer> itemType;
    ArrayList<String> groupName;
    ArrayList<Boolean> itemSelected;
    /**
     * Hidden until a loaded level carries ALLOW_ADD_TO_QUEUE.
     */
    RelativeLayout playNowButtons;
    boolean stopListView = false;
    /**
     * In the item types, the digit is the number of text lines. The first letter is S when the row
     * gets a checkbox and N otherwise. The second letter is C for a container (MEDIA_ITEM_COLLECTION) and N
     * otherwise. See the list-mode addItem.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_1NN_ITEM = 1;
    private static final int TYPE_1NC_ITEM = 2;
    private static final int TYPE_1SN_ITEM = 3;
    private static final int TYPE_1SC_ITEM = 4;
    private static final int TYPE_2NN_ITEM = 5;
    private static final int TYPE_2NC_ITEM = 6;
    private static final int TYPE_2SN_ITEM = 7;
    private static final int TYPE_2SC_ITEM = 8;
    private static final int TYPE_3NN_ITEM = 9;
    private static final int TYPE_3NC_ITEM = 10;
    private static final int TYPE_3SN_ITEM = 11;
    private static final int TYPE_3SC_ITEM = 12;
    private static final int TYPE_GRID_HEADER = 13;
    private static final int TYPE_ALBUM_GRID = 14;
    /**
     * One more than the largest type value. The adapter returns it from getViewTypeCount, and
     * Android requires every value from getItemViewType to lie between 0 and that count minus one.
     */
    private static final int TYPE_MAX_COUNT = 15;
    /**
     * Kept so onDestroy can cancel the running load.
     */
    AsyncTask<Void, Integer, Void> LMI;
    /**
     * The grid row being filled, indexed by column. A full row is handed to the grid addItem, and
     * fresh arrays are then allocated so every row keeps its own arrays.
     */
    String[] names;
    String[] coverArtIDs;
    String[] itemIDs;
    boolean[] itemSelecteds;
    /**
     * Static, so the dialog is shared by every SelectMusic instance on the browse stack.
     */
    static ProgressDialog loadingPleaseWaitDialog = null;
    static ProgressDialog addingSongsDialog = null;
    /**
     * Row count reported by the adapter. It is set only in onProgressUpdate, so rows appended on
     * the background thread stay hidden until the next publish.
     */
    int itemCount = 0;
    String query = "";
    /**
     * Collection to open. When both this and query are empty, the load fetches the zone's
     * top-level list of music services instead.
     */
    String itemToGetID;
    /**
     * Paging: the first request asks for up to maxItems rows, and later pages for maxAddItems
     * each.
     */
    int startIndex = 0;
    int maxItems = 10000;
    int maxAddItems = 50;
    boolean includeItems;
    boolean searchByZone = false;
    private boolean displayGrid = false;
    /**
     * Slots per grid row, taken from the cover_art layout's child count. It is 1 in list mode.
     */
    private int noPerLine;
    /**
     * Flags of the loaded level. They pick the row types, the play buttons, group headers and the
     * options menu.
     */
    int navLevelFlags = 0;
    String navLevelName = "";
    String navLevelID = "";
    TextView tv;
    /**
     * Next free slot in the current grid row. It carries over between pages so a later page can
     * finish a partial row.
     */
    int column = 0;
    /**
     * Label of the last group header added, so a header is written only when the group changes.
     */
    String gName = "";
    /**
     * Per-slot view IDs of the cover_art row. getView indexes them from 0 to noPerLine - 1, so the
     * layout row can have at most eight children.
     */
    int [] albumResourceIdNo = {R.id.album0,R.id.album1,R.id.album2,R.id.album3,R.id.album4,R.id.album5,R.id.album6,R.id.album7};
    int [] nameResourceIdNo = {R.id.album_title0,R.id.album_title1,R.id.album_title2,R.id.album_title3,R.id.album_title4,R.id.album_title5,R.id.album_title6,R.id.album_title7};
    int [] artworkResourceIdNo = {R.id.cover_art0,R.id.cover_art1,R.id.cover_art2,R.id.cover_art3,R.id.cover_art4,R.id.cover_art5,R.id.cover_art6,R.id.cover_art7};
    int [] selectedResourceIdNo = {R.id.selected0,R.id.selected1,R.id.selected2,R.id.selected3,R.id.selected4,R.id.selected5,R.id.selected6,R.id.selected7};
    /**
     * True while the whole level counts as chosen. Each load and Select all set it; any uncheck or
     * Deselect all clears it.
     */
    boolean groupSelected;
    /**
     * Checked state given to new rows. Select all and Deselect all change it, so pages loaded
     * afterwards match the choice.
     */
    private boolean allInitiallyChecked = true;
    /**
     * Key in the search app-data bundle; searchHandler reads it to choose a zone-wide search.
     */
    public static final String SEARCH_BY_ZONE = "Search By Zone";

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The row lists are created before any path below can add rows to them.
        super.onCreate(savedInstanceState);
        namesInLine = new ArrayList<String[]>();
		coverArtIDsInLine = new ArrayList<String[]>();
	    itemIDsInLine= new ArrayList<String[]>();
	    itemSelectedInLine = new ArrayList<boolean[]>();
	    itemName= new ArrayList<String>();
	    itemLine2= new ArrayList<String>();
	    itemLine3= new ArrayList<String>();
	    itemFlags= new ArrayList<Integer>();
	    itemID= new ArrayList<String>();
	    groupName= new ArrayList<String>();
	    itemType = new ArrayList<Integer>();
	    itemSelected = new ArrayList<Boolean>();
        // Setup notification for when the search dialog is cancelled,
        // so the activity is finished.
        SearchManager mSearchManager = (SearchManager)this.getSystemService(Context.SEARCH_SERVICE);
        // Closing the search dialog finishes this screen rather than leaving it empty.
        mSearchManager.setOnCancelListener(new SearchManager.OnCancelListener() 
        {
			public void onCancel() {SelectMusic.this.finish();}});
        itemCount = 0;
        setContentView(R.layout.selectmusic);
        tv = (TextView) findViewById(R.id.testtext);
        TextView room = (TextView)findViewById(R.id.room);
        // Room and source labels come from static state in ViewByRoom.
        room.setText(ViewByRoom.zoneName);
        TextView source = (TextView)findViewById(R.id.source);
        source.setText(ViewByRoom.sourceName);
        playNowButtons = (RelativeLayout)findViewById(R.id.playnowbuttons);
        playNowButtons.setVisibility(View.GONE);
        // See if this was a search intent.
        Intent intent = getIntent();
        if(Intent.ACTION_SEARCH.equals(intent.getAction()))
        	searchHandler(intent);
        else
        {
        	query = "";
        	// Collection ID passed by the opener. For the first screen it is absent, which selects
        	// the top-level load.
        	itemToGetID = (String) intent.getCharSequenceExtra("itemId");
        	// Use a custom layout file to pull out the number of columns in the grid view
        	if(ViewByRoom.useCoverArtInAlbumSearch && intent.getBooleanExtra("Albums", false))
        	{
        		displayGrid = true;
        		// A throwaway inflation of the grid row, used only to count its slots.
        		LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	        View coverArtLayout = mInflater.inflate(R.layout.cover_art, null);
    	        LinearLayout coverArtRow = (LinearLayout)coverArtLayout.findViewById(R.id.cover_art);
    	        noPerLine = coverArtRow.getChildCount();
    	        names = new String [noPerLine];
    	    	itemIDs = new String [noPerLine];
    	    	coverArtIDs = new String [noPerLine];
    	    	itemSelecteds = new boolean [noPerLine];
        	}
        	else
        	{
        		noPerLine = 1;
        		displayGrid = false;
        	}
        	// The dialog can be cancelled by the user; the load keeps running and onProgressUpdate
        	// only dismisses the dialog if it is still showing.
        	loadingPleaseWaitDialog = ProgressDialog.show(this, null, "Loading, Please Wait" , true);
        	loadingPleaseWaitDialog.setCancelable(true);
        	LMI = new LoadMediaItems();
        	LMI.execute();
        }
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
		if(ViewByRoom.debug)
    		tv.setText(tv.getText() + "onResume\n" + "SL state:\nOnCreate:" + ViewByRoom.noOfTimesOnCreate + "CTInit:" + ViewByRoom.noOfTimesCTInit);
	}
	
	@Override
    protected void onNewIntent(Intent intent) 
    {
        // Stored so a later getIntent returns the search intent. Non-search intents change nothing
        // else.
        this.setIntent(intent);
        if(Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
        	// The search's rows replace this level's: every list of both sets and the group name start
        	// afresh.
        	namesInLine.clear();
        	coverArtIDsInLine.clear();
        	itemIDsInLine.clear();
        	itemSelectedInLine.clear();
        	itemName.clear();
        	itemLine2.clear();
        	itemLine3.clear();
        	itemFlags.clear();
        	itemID.clear();
        	groupName.clear();
        	itemType.clear();
        	itemSelected.clear();
        	gName = "";
        	searchHandler(intent);
        }
    }
    
    private void searchHandler(Intent intent)
    {
		// An in-app search, started through onSearchRequested, carries app data that scopes it to
		// the current level. Without app data the search covers the whole zone and has no
		// collection ID.
		query = intent.getStringExtra(SearchManager.QUERY);
        Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
        searchByZone = false;
        if(appData != null)
        {
            searchByZone = appData.getBoolean(SEARCH_BY_ZONE, false);
        	itemToGetID = appData.getString("Nav Level ID");
        }
        else
        {
            searchByZone = true;
        	itemToGetID = "";
        }
		// The count is reset before the load; onProgressUpdate recounts from the row lists once
		// the load publishes.
		itemCount = 0;
		LMI = new LoadMediaItems();
    	LMI.execute();
    }
    
    public static class ViewHolder
    {
    	public TextView textView;
    }
    
    public void loadMusicItems()
    {
    	// Reads the reply LoadMediaItems stored last and runs on its background thread. It only
    	// appends rows, so every page adds to the rows already loaded.
    	SoapObject mediaItems = (SoapObject)musicServicesInfo.getProperty("MediaItems");
		// A search with no results returns no item list at all
		if(mediaItems == null)
		{
            // The placeholder is added only when no row exists yet, so a later empty page leaves
            // earlier rows untouched.
            if(itemName.size() == 0)
                    addItem("No Items Found","","",null,"", "");
            return;
    	}
        // A level with an empty item list gets a placeholder entry; an empty later page adds none
        if(mediaItems.getPropertyCount() == 0)
        {
            if(itemName.size() == 0)
                    addItem("No Items Found","","",null,"", "");
            return;
        }
		int numberOfMediaItems = mediaItems.getPropertyCount();
		// Reopen the partially filled last grid row so further items are appended to it
		if(displayGrid && namesInLine.size() != 0 && column != 0)
		{
			// The partial row was already added at the end of the previous page (see the end of
			// this method). Here it is taken back off every grid list, including itemType, and
			// becomes the row being filled again.
			int currentTopOfArray = namesInLine.size() - 1;
			names = namesInLine.get(currentTopOfArray);
			coverArtIDs = coverArtIDsInLine.get(currentTopOfArray);
			itemIDs = itemIDsInLine.get(currentTopOfArray);
			itemSelecteds = itemSelectedInLine.get(currentTopOfArray);
			namesInLine.remove(currentTopOfArray);
			itemSelectedInLine.remove(currentTopOfArray);
			coverArtIDsInLine.remove(currentTopOfArray);
			itemIDsInLine.remove(currentTopOfArray);
			itemType.remove(currentTopOfArray);
		}
		// Items are processed in reply order, so grouping assumes the server returns them sorted
		// by group.
		for(int i = 0; i < numberOfMediaItems; i++)
		{
			SoapObject currentMediaItem = (SoapObject)mediaItems.getProperty(i);
			// Level flag GROUPED_COLLECTION asks for group headers. A header is added only when the item's
			// GroupName differs from the last one, so consecutive items in one group share a
			// single header.
			if((navLevelFlags & ViewByRoom.GROUPED_COLLECTION) == ViewByRoom.GROUPED_COLLECTION) //Need to add group separator
			{
				SoapObject currentAttributes = (SoapObject)currentMediaItem.getProperty("Attributes");
    	    	for(int j = 0; j < currentAttributes.getPropertyCount();j++)
    	    	{
    	    		SoapObject keyVal = (SoapObject)currentAttributes.getProperty(j);
    	    		if(keyVal.getProperty(1) != null && keyVal.getProperty(0).toString().equals("GroupName") && !gName.equals(keyVal.getProperty(1).toString()))
    	    		{
    					gName = keyVal.getProperty(1).toString();
    					addSeparatorItem(gName);
    					break;
    	    		}
    	    	}
			}
			String artwork;
			String name = null;
	        // Integer.parseInt throws NumberFormatException on a non-numeric Flags value, and that
	        // exception leaves the loop.
	        Integer flags = Integer.parseInt(currentMediaItem.getProperty("Flags").toString());
	        String ID = currentMediaItem.getProperty("ID").toString();
			String line2;
			String line3 = null;
			if(currentMediaItem.getProperty("DisplayXML") != null )
			{
				String itemDisplayXML = currentMediaItem.getProperty("DisplayXML").toString();
				line2 = null;
				ArrayList<String> lines = DisplayXML.getMetadata(itemDisplayXML);
				for(int j = 0; j < lines.size(); j++)
				{
					if( j == 0)
						name = lines.get(0);
					if( j == 1)
						line2 = lines.get(1);
					if( j== 2)
						line3 = lines.get(2);
					if( j == 3)
						line3 += " - " + lines.get(3);
				}
			}
			else
			{
				// Without DisplayXML only the name is shown, so the row is a one-line type.
				name = currentMediaItem.getProperty("Name").toString();
				line2 = null;
			}
			// List rows carry the current group label. Grid mode ignores the level's grouping and
			// groups by the first character of the name.
			if(!displayGrid)
				addItem(name, line2, line3, flags, ID, gName);
			else
			{
				//start alpha_numeric check section
				char c = name.toUpperCase(Locale.US).charAt(0);
				if(c >= "0".charAt(0) && c <= "9".charAt(0))
				{
					if(!gName.equals("#"))
					{
						gName = "#";
						// The column != 0 argument makes the separator first write out a partly
						// filled row, so a new group always starts on a fresh row.
						addGridSeparator(gName, names, coverArtIDs, itemIDs, column != 0);
						column = 0;
						names = new String [noPerLine];
		    	    	itemIDs = new String [noPerLine];
		    	    	coverArtIDs = new String [noPerLine];
		    	    	itemSelecteds = new boolean [noPerLine]; 
					}
				}
				else if((c >= "a".charAt(0) && c <= "z".charAt(0)) || (c >= "A".charAt(0) && c <= "Z".charAt(0)))
				{
					// For example, when gName is "B" and the name is "apple", c is 'A', which
					// differs from 'B', so a new "A" header is added.
					if(gName.equals("") || gName.charAt(0) != c)
					{
						gName = name.substring(0, 1).toUpperCase(Locale.US);
						addGridSeparator(gName, names, coverArtIDs, itemIDs, column != 0);
						column = 0;
						names = new String [noPerLine];
		    	    	itemIDs = new String [noPerLine];
		    	    	coverArtIDs = new String [noPerLine];
		    	    	itemSelecteds = new boolean [noPerLine];
					}
				}
				else
					if(!gName.equals("Other"))
					{
						gName = "Other";
						addGridSeparator(gName,  names, coverArtIDs, itemIDs, column != 0);
						column = 0;
						names = new String [noPerLine];
		    	    	itemIDs = new String [noPerLine];
		    	    	coverArtIDs = new String [noPerLine];
		    	    	itemSelecteds = new boolean [noPerLine]; 
					}
				//end alpha_numeric check section
				SoapObject currentAttributes = (SoapObject)currentMediaItem.getProperty("Attributes");
    	    	artwork = null;
    	    	// The first Artwork attribute supplies the cover art file name. Without one the
    	    	// slot shows the default logo.
    	    	for(int j = 0; j < currentAttributes.getPropertyCount();j++)
    	    	{
    	    		SoapObject keyVal = (SoapObject)currentAttributes.getProperty(j);
    	    		if(keyVal.getProperty(1) != null && keyVal.getProperty(0).toString().equals("Artwork")&& !gName.equals(keyVal.getProperty(1).toString()))
    	    		{
    					artwork = keyVal.getProperty(1).toString();
    					break;
    	    		}
    	    	}
    	    	// Fills the next slot. For example, with noPerLine 4 the row is added once column
    	    	// reaches 3, and column then wraps to 0.
    	    	names[column] = name;
    	    	itemIDs[column] = ID;
    	    	coverArtIDs[column] = artwork;
    	    	if(column == noPerLine - 1)
    	    	{
    	    		addItem(names, coverArtIDs, itemIDs);
    	    		column = 0;
    	    		names = new String [noPerLine];
    	    		itemIDs = new String [noPerLine];
    	    		coverArtIDs = new String [noPerLine];
    	    		itemSelecteds = new boolean [noPerLine];
    	    	}
    	    	else
    	    		column++;
			}
		}
		// A partial last row is added so it appears now. If another page arrives, the block at the
		// top of this method reopens it.
		if(displayGrid && column != 0)
			addItem(names, coverArtIDs, itemIDs);
    }
    
    /**
     * Adds one grid row. Its selection array is the current itemSelecteds field, reset to
     * allInitiallyChecked, so callers replace that field after every call.
     */
    void addItem(String[] addNames, String[] addAWIDs, String[] addIDs)
    {
    	namesInLine.add(addNames);
    	coverArtIDsInLine.add(addAWIDs);
    	itemIDsInLine.add(addIDs);
    	for(int i = 0 ;i < noPerLine;i++)
    		itemSelecteds[i] = allInitiallyChecked;
    	itemSelectedInLine.add(itemSelecteds);	
    	itemType.add(TYPE_ALBUM_GRID);
    }
    
    void addGridSeparator(String item, String[] names, String[] coverArtIDs,String[] itemIDs, boolean writePreviousRow)
    {
    	// Flushes the unfinished row first. The new arrays built here are local, so they become
    	// the header row and the caller allocates its own fresh row arrays afterwards.
    	if(writePreviousRow)
    	{
    		addItem(names, coverArtIDs, itemIDs);
			column = 0;
			names = new String [noPerLine];
			coverArtIDs = new String [noPerLine];
			itemIDs = new String [noPerLine];
			itemSelecteds = new boolean [noPerLine]; 
    	}
        // The header's label sits in slot 0 and every other slot stays null, so
        // sendIndividualItems finds no item IDs in it.
        names[0] = item;
		namesInLine.add(names);
		coverArtIDsInLine.add(coverArtIDs);
		itemIDsInLine.add(itemIDs);
		itemSelectedInLine.add(itemSelecteds);
        itemType.add(TYPE_GRID_HEADER);
    }
    
    /**
     * Adds one list-mode row and derives its view type. A null flags value (placeholders) always
     * gives the plain one-line type. A checkbox is shown only when the level has ALLOW_SELECT and the
     * item has ALLOW_SELECT or MEDIA_ITEM_TRACK. The number of lines is decided by which of line 2 and line 3 is null.
     */
    void addItem(String addName, String addLine2, String addLine3, Integer addFlags, String addID, String gName)
    {
    		itemName.add(addName);
    		itemLine2.add(addLine2);
    		itemLine3.add(addLine3);
    		itemFlags.add(addFlags);
    		itemID.add(addID);
    		itemSelected.add(allInitiallyChecked);
    		groupName.add(gName);
    		int type;
    		// Placeholder rows pass null flags and always become plain one-line rows.
    		if(addFlags == null)
    			type = TYPE_1NN_ITEM;
    		else if(addLine2 == null)
    		{
    			if((navLevelFlags & ViewByRoom.ALLOW_SELECT) == ViewByRoom.ALLOW_SELECT && ((addFlags & ViewByRoom.ALLOW_SELECT) == ViewByRoom.ALLOW_SELECT || (addFlags & ViewByRoom.MEDIA_ITEM_TRACK) == ViewByRoom.MEDIA_ITEM_TRACK))
    			{
    				if((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION)
    					type = TYPE_1SC_ITEM;
    				else
    					type = TYPE_1SN_ITEM;
    			}
    			else
    			{
    				if((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION)
        				type = TYPE_1NC_ITEM;
        			else
        				type = TYPE_1NN_ITEM;
    			}
    		}
    		else if(addLine3 == null)
    		{
    			if((navLevelFlags & ViewByRoom.ALLOW_SELECT) == ViewByRoom.ALLOW_SELECT && ((addFlags & ViewByRoom.ALLOW_SELECT) == ViewByRoom.ALLOW_SELECT || (addFlags & ViewByRoom.MEDIA_ITEM_TRACK) == ViewByRoom.MEDIA_ITEM_TRACK))
    			{
    				if((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION)
    					type = TYPE_2SC_ITEM;
    				else
    					type = TYPE_2SN_ITEM;
    			}
    			else
    			{
    				if((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION)
        				type = TYPE_2NC_ITEM;
        			else
        				type = TYPE_2NN_ITEM;
    			}
    		}
    		else
    		{
    			if((navLevelFlags & ViewByRoom.ALLOW_SELECT) == ViewByRoom.ALLOW_SELECT && ((addFlags & ViewByRoom.ALLOW_SELECT) == ViewByRoom.ALLOW_SELECT || (addFlags & ViewByRoom.MEDIA_ITEM_TRACK) == ViewByRoom.MEDIA_ITEM_TRACK))
    			{
    				if((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION)
    					type = TYPE_3SC_ITEM;
    				else
    					type = TYPE_3SN_ITEM;
    			}
    			else
    			{
    				if((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION)
    					type = TYPE_3NC_ITEM;
    				else
    					type = TYPE_3NN_ITEM;
    			}
    		}
    	    itemType.add(type);
    	    
    }
    
    /**
     * A list-mode group header. Its null flags and ID mark it as holding no item, and it starts
     * unchecked.
     */
    void addSeparatorItem(String item)
    {
        itemName.add(item);
        itemLine2.add(null);
        itemLine3.add(null);
        itemFlags.add(null);
        itemID.add(null);
        groupName.add(null);
		itemSelected.add(false);
        itemType.add(TYPE_HEADER);
    }
    
    private class LoadMediaItems extends AsyncTask<Void, Integer, Void>
	{
    	@Override
    	protected Void doInBackground(Void... inputs)
    	{
    		// Searches are fetched in a single request; only plain collection loads page.
    		boolean search = false;
    		if(itemToGetID.equals("") && query.equals(""))
    			musicServicesInfo = (SoapObject)CTService.sendWebServiceMethod("GetMusicServicesForZone2", "ZoneID", ViewByRoom.zoneID);
    		else
    		{
    			if(searchByZone)
    			{
    				search = true;
       				musicServicesInfo = (SoapObject)CTService.sendWebServiceMethod("SearchMediaCollectionByZone", "ZoneID", ViewByRoom.zoneID, "OnlySearchCurrentMusicService" ,false, "StartIndex", startIndex, "MaxItems", maxItems, "SearchText", query);
    				// A zone-wide search is used for one load only; the flag is cleared once the
    				// request is sent.
    				searchByZone = false;
    			}
    			else if(!query.equals(""))
    			{
    				search = true;
    				musicServicesInfo = (SoapObject)CTService.sendWebServiceMethod("SearchMediaCollection2", "CollectionID", itemToGetID, "StartIndex", startIndex, "MaxItems", maxItems, "SearchText", query);
    			}
    			else
    			{
    				search = false;
    				musicServicesInfo = (SoapObject)CTService.sendWebServiceMethod("GetMediaCollection2", "CollectionID", itemToGetID, "StartIndex", startIndex, "MaxItems", maxItems, "Filter", null);
    			}
    		}
    		// Checked after each network call, so a screen destroyed during the request gets no
    		// rows or progress updates.
    		if(this.isCancelled())
    			return null;
    		if(musicServicesInfo != null)
    		{
    			// Missing level properties fall back to 0 or empty, which hides the play buttons
    			// and picks the search menu.
    			if(musicServicesInfo.getProperty("Flags") == null)
    				navLevelFlags = 0;
    			else
    				navLevelFlags = Integer.parseInt(musicServicesInfo.getProperty("Flags").toString());
    			if(musicServicesInfo.getProperty("Name") == null)
    				navLevelName = "";
    			else
    				navLevelName = musicServicesInfo.getProperty("Name").toString();
    			if(musicServicesInfo.getProperty("ID") == null)
    				navLevelID = "";
    			else
    				navLevelID = musicServicesInfo.getProperty("ID").toString();
    			// A fresh load treats the whole level as chosen until the user unchecks something.
    			groupSelected = true;
    			includeItems = true;
    			loadMusicItems();
    			if(this.isCancelled())
    				return null;
    			// Progress 1 builds the adapter and buttons on the UI thread. Later pages only
    			// publish 2, which refreshes the count.
    			publishProgress(1);
            	if(musicServicesInfo.getProperty("MediaItems") != null)
            	{
	    			int numberOfMediaItems = ((SoapObject)musicServicesInfo.getProperty("MediaItems")).getPropertyCount();
	    			int newStartIndex = startIndex + numberOfMediaItems;
	    			// A full page suggests more rows. For example, 10000 rows set newStartIndex to
	    			// 10000 and fetch 50 rows from there. Another 50 rows move it to 10050, and a
	    			// reply of 20 ends the loop because 20 differs from 50.
	    			while(numberOfMediaItems == maxItems && !search) 
	    			{
	    				// maxItems stays at the smaller page size for any later load by this
	    				// instance.
	    				maxItems = maxAddItems;
	    				musicServicesInfo = (SoapObject)CTService.sendWebServiceMethod("GetMediaCollection2", "CollectionID", itemToGetID, "StartIndex", newStartIndex, "MaxItems", maxItems, "Filter", null);
	    				// A failed later page ends paging quietly, keeping the rows already shown.
	    				if(musicServicesInfo == null)
	    					return null;
	    				loadMusicItems();
	    				if(this.isCancelled())
	    					return null;
	    				publishProgress(2);
	    				if(musicServicesInfo.getProperty("MediaItems") == null)
	    					numberOfMediaItems = 0;
	    				else
	    					numberOfMediaItems = ((SoapObject)musicServicesInfo.getProperty("MediaItems")).getPropertyCount();
	    				newStartIndex += numberOfMediaItems;
	    			}
            	}
    		}
    		else
    		{
    			// A failed request falls back to list mode so the single text row can be shown.
    			displayGrid = false;
    			groupSelected = false;
    			includeItems = false;
    			navLevelFlags = 0;
    			navLevelName = "";
    			navLevelID = "";
    			// The row is added before the publish, so the count taken there includes it.
    			if(ViewByRoom.debug && CTService.error != null)
    			{
    				addItem(CTService.error,"","",null,"", "");
    				publishProgress(16);
    			}
    			else
    			{
    				addItem("No Items Found","","",null,"", "");
    				publishProgress(0);
    			}
    		}
    		return null;
    	}
    	
    	@Override
    	protected void onProgressUpdate(Integer... status)
    	{
    		// Runs on the UI thread. Status 1 is the first page, 2 is a later page, 0 means
    		// nothing loaded, and 16 means a service error shown in debug mode.
    		switch(status[0])
    		{
    		case 1:
    			// The adapter is created only here or in the failure case. onResume and onPause
    			// check for null because no page may have been published yet.
    			mAdapter = new MyCustomAdapter();
    			//set subtitle with the correct values
    			TextView subTitle = (TextView)findViewById(R.id.source);
    			if(navLevelName != null)
    				subTitle.setText(navLevelName);
    			// Level flag ALLOW_ADD_TO_QUEUE shows the play buttons. Their listeners are attached only here,
    			// once the level's flags are known.
    			if((navLevelFlags & ViewByRoom.ALLOW_ADD_TO_QUEUE) == ViewByRoom.ALLOW_ADD_TO_QUEUE)
		  		{
		  			playNowButtons.setVisibility(View.VISIBLE);
		  			Button playNow = (Button)findViewById(R.id.playnow);
			  		playNow.setOnClickListener(new View.OnClickListener()
			  		{
			 			public void onClick(View v) 
			 			{
			 				// With the whole level selected, one request plays the level by
			 				// navLevelID. Otherwise each checked item is sent on its own, which
			 				// takes longer. The value passed to execute is the request's
			 				// AddToQueue value: PLAY_NOW here, ADD_AND_PLAY_NOW for add and play, ADD_TO_QUEUE for add to queue.
			 				if(groupSelected)	
				      		{
			 					addingSongsDialog = ProgressDialog.show(SelectMusic.this, null, "Adding songs to queue...", true);
			 					new sendPlayNowItems().execute(ViewByRoom.PLAY_NOW);
				      		}
			 				else
			      			{
			 					addingSongsDialog = ProgressDialog.show(SelectMusic.this, null, "Adding songs to queue...\nThis may take several minutes", true);
								new sendIndividualItems().execute(ViewByRoom.PLAY_NOW);
			      			}		
			 	      	}
			 		});
					Button addAndPlay = (Button)findViewById(R.id.addandplay);
					addAndPlay.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v) 
						{
				     		if(groupSelected)
			      			{
				     			addingSongsDialog = ProgressDialog.show(SelectMusic.this, null, "Adding songs to queue...", true);
			    				new sendPlayNowItems().execute(ViewByRoom.ADD_AND_PLAY_NOW);
			      			}
			      			else
			      			{
			      				addingSongsDialog = ProgressDialog.show(SelectMusic.this, null, "Adding songs to queue...\nThis may take several minutes", true);
			      				new sendIndividualItems().execute(ViewByRoom.ADD_AND_PLAY_NOW);
			      			}
				     	}
			 		});
					Button addToQueue = (Button)findViewById(R.id.addtoqueue);
					addToQueue.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v) 
						{
				     		if(groupSelected)
			      			{
				     			addingSongsDialog = ProgressDialog.show(SelectMusic.this, null, "Adding songs to queue...", true);
			    				new sendPlayNowItems().execute(ViewByRoom.ADD_TO_QUEUE);
			      			}
			      			else
			      			{
			      				addingSongsDialog = ProgressDialog.show(SelectMusic.this, null, "Adding songs to queue...\nThis may take several minutes", true);
			      				new sendIndividualItems().execute(ViewByRoom.ADD_TO_QUEUE);
			      			}
				     	}
			 		});
		  		}
		  		// Returns to ViewByRoom. FLAG_ACTIVITY_CLEAR_TOP removes the SelectMusic screens
		  		// stacked above it when it is already in the task.
		  		Button nowPlaying = (Button)findViewById(R.id.now_playing);
                nowPlaying.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(SelectMusic.this, ViewByRoom.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
    			// The count follows the lists of the current mode: grid rows or list rows.
    			if(displayGrid)
    				itemCount = namesInLine.size();
    			else
    				itemCount = itemName.size();
    			setListAdapter(mAdapter);
    			if(loadingPleaseWaitDialog != null && loadingPleaseWaitDialog.isShowing())
    				loadingPleaseWaitDialog.dismiss();
    			break;
    		case 2:
    			if(displayGrid)
    				itemCount = namesInLine.size();
    			else
    				itemCount = itemName.size();
    			// Shows the rows this page added to the existing adapter.
    			mAdapter.notifyDataSetChanged();
    			break;
    		case 16: //a service error is shown in debug mode
    			tv.setText(tv.getText() + "\n" + CTService.error);
    			//deliberate fall through
    		case 0: //nothing could be loaded
    			// A new adapter shows the single error or placeholder row.
    			mAdapter = new MyCustomAdapter();
    			if(displayGrid)
    				itemCount = namesInLine.size();
    			else
    				itemCount = itemName.size();
    			setListAdapter(mAdapter);
    			if(loadingPleaseWaitDialog != null && loadingPleaseWaitDialog.isShowing())
    				loadingPleaseWaitDialog.dismiss();
    			break;
    		}
    	}
    	
    	/**
    	 * Nothing extra happens on completion; the loading dialog is dismissed on progress 1 or 0
    	 * instead.
    	 */
    	@Override
    	protected void onPostExecute(Void result)
    	{
    		super.onPostExecute(result);
    	}
    	
	}
    
	/**
	 * Serves both modes from the shared lists. Positions are grid rows in grid mode and list rows
	 * otherwise, and the view type is chosen per row from itemType.
	 */
	private class MyCustomAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		

		public MyCustomAdapter() 
		{
		}

		@Override
		public int getItemViewType(int position)
		{
			return itemType.get(position);
		}
		
		@Override
		public int getViewTypeCount()
		{
			return TYPE_MAX_COUNT;
		}
		
		@Override
		public int getCount() 
		{
			// Returns itemCount rather than a list size, so rows added on the background thread
			// stay hidden until onProgressUpdate recounts.
			return itemCount;
		}

		@Override
		public String getItem(int position) 
		{
			return itemName.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		/**
		 * Sets every slot of one grid row. It does nothing in list mode.
		 */
		public void setAlbumSelectedStatus(int position, boolean selected)
		{
			if(displayGrid)
			{
				boolean[] rowSelected = itemSelectedInLine.get(position);
				for(int i = 0;i < noPerLine; i++)
					rowSelected[i] = selected;
				itemSelectedInLine.set(position, rowSelected);
				notifyDataSetChanged();
			}
		}
		
		public void setSelectedStatus(int position, boolean selected)
		{
			itemSelected.set(position, selected);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			RelativeLayout[] albumView = new RelativeLayout[noPerLine];
			TextView[] albumName = new TextView[noPerLine];
			ImageView[] albumAW = new ImageView[noPerLine];
			CheckBox[] albumSelected = new CheckBox[noPerLine];
			Bitmap albumAWBitmap;
			TextView name;
			TextView line2;
			TextView line3;
			CheckBox selectedItem;
			boolean selectable = false;
			int type = getItemViewType(position);
            // The view's tag holds its boxed type. Integer.valueOf returns cached instances for
            // small values such as 0 to 14, so the reference comparison matches equal types, and a
            // view is reused only for the same type.
            if(convertView == null || (convertView != null && (Integer)convertView.getTag() != Integer.valueOf(type)))
            {
        	   switch(type)
        	   {  
        	   case TYPE_HEADER:     convertView = mInflater.inflate(R.layout.header_text, null);
                                 break;
        	   case TYPE_1NN_ITEM:     convertView = mInflater.inflate(R.layout.one, null);
                                 break;
        	   case TYPE_1NC_ITEM:  
        		   					convertView = mInflater.inflate(R.layout.onenc, null);
                                 	break;
        	   // Selectable rows share a layout whether or not they are containers; this also
        	   // holds for the two- and three-line cases below.
        	   case TYPE_1SN_ITEM:   
        	   case TYPE_1SC_ITEM:  
        		   					convertView = mInflater.inflate(R.layout.onesc, null);
                              		break;
        	   case TYPE_2NN_ITEM: 
        	   case TYPE_2NC_ITEM:
                                 convertView = mInflater.inflate(R.layout.twonn, null);
                                 break;
        	   case TYPE_2SN_ITEM:
        	   case TYPE_2SC_ITEM:
        		   					convertView = mInflater.inflate(R.layout.twosn, null);
        		   					break;
        	   case TYPE_3NN_ITEM:
        	   case TYPE_3NC_ITEM:
                                 convertView = mInflater.inflate(R.layout.threenn, null);
                                 break;
           	   case TYPE_3SN_ITEM:
           	   case TYPE_3SC_ITEM:
           		   					convertView = mInflater.inflate(R.layout.threesn, null);
           		   					break;
        	   case TYPE_GRID_HEADER:
                                 convertView = mInflater.inflate(R.layout.header_text1, null);
                                 break;
        	   case TYPE_ALBUM_GRID:
        		   					convertView = mInflater.inflate(R.layout.cover_art, null);       		   					
                              		break;
        	   default: 
                                 	break;
        	   }
               convertView.setTag(type); 
            }
            // Every list layout has an itemname view. Grid rows set their text per slot instead.
            if(!displayGrid)
            {
            	name = (TextView) convertView.findViewById(R.id.itemname);
            	name.setText(itemName.get(position));
            }
            switch(type)
            {
            case TYPE_1SN_ITEM:
            case TYPE_1SC_ITEM:
            	selectedItem = (CheckBox) convertView.findViewById(R.id.selected);
            	selectedItem.setChecked(itemSelected.get(position));
            	selectable = true;
            	break;
            case TYPE_2SN_ITEM:
            case TYPE_2SC_ITEM:
            	selectedItem = (CheckBox) convertView.findViewById(R.id.selected);
            	selectedItem.setChecked(itemSelected.get(position));
            	selectable = true;
            	//deliberate fall through
            case TYPE_2NN_ITEM:
            case TYPE_2NC_ITEM:
            	line2 = (TextView) convertView.findViewById(R.id.itemline2);
            	line2.setText(itemLine2.get(position));
            	break;
            case TYPE_3SN_ITEM:
            case TYPE_3SC_ITEM:
            	selectedItem = (CheckBox) convertView.findViewById(R.id.selected);
            	selectedItem.setChecked(itemSelected.get(position));
            	selectable = true;
            	//deliberate fall through
            case TYPE_3NN_ITEM:
            case TYPE_3NC_ITEM:
            	line2 = (TextView) convertView.findViewById(R.id.itemline2);
                line2.setText(itemLine2.get(position));
                line3 = (TextView) convertView.findViewById(R.id.itemline3);
                line3.setText(itemLine3.get(position));
            	break;
            case TYPE_GRID_HEADER:
            	name = (TextView) convertView.findViewById(R.id.itemname);
            	name.setText(namesInLine.get(position)[0]);
            	break;
            case TYPE_ALBUM_GRID:
				// Slots with a null name belong to the unfilled end of a partial row and are
				// hidden.
				for(int j = 0; j < noPerLine; j++)
				{
					albumView[j] = (RelativeLayout)convertView.findViewById(albumResourceIdNo[j]);
					if(namesInLine.get(position)[j] != null)
					{
						albumView[j].setVisibility(View.VISIBLE);
						albumName[j] = (TextView)convertView.findViewById(nameResourceIdNo[j]);
						albumName[j].setText(namesInLine.get(position)[j]);
						albumAW[j] = (ImageView)convertView.findViewById(artworkResourceIdNo[j]);
						if(coverArtIDsInLine.get(position)[j] != null)
						{
							// Cover art is read from a file in the app's files directory, named by
							// the artwork ID.
							String file = new File(getFilesDir(), coverArtIDsInLine.get(position)[j]).getAbsolutePath();
							try
							{
								InputStream fis = new BufferedInputStream(new FileInputStream(file), 2000);
		                        if(fis != null) 
		                        {
		                        	albumAWBitmap = BitmapFactory.decodeStream(fis);
		                        	fis.close();
		                            albumAW[j].setImageBitmap(albumAWBitmap);
		                        } 
		                        else  
		                        	albumAW[j].setImageDrawable(getResources().getDrawable(R.drawable.mce_logo_small));
							}
							catch (Exception e)
						  	{
								albumAW[j].setImageDrawable(getResources().getDrawable(R.drawable.mce_logo_small));
			                } 
							catch (OutOfMemoryError e)
							{
                				Log.e("Bitmap", "Out of memory error");
                			}
						}
						else
							albumAW[j].setImageDrawable(getResources().getDrawable(R.drawable.mce_logo_small));
						// Tapping a cover opens that album; its checkbox records the choice for
						// the play buttons.
						albumAW[j].setOnClickListener(new OnAWButtonClickListener(position, j));
						albumSelected[j] = (CheckBox) convertView.findViewById(selectedResourceIdNo[j]);
						albumSelected[j].setChecked(itemSelectedInLine.get(position)[j]);
						albumSelected[j].setOnClickListener(new onAlbumCheckClickedListener(position, j));
					}
					else
						albumView[j].setVisibility(View.GONE);
				}
            break;
            }
            		
            // Listeners are rebuilt on every bind, so a reused view always reports its current
            // position.
            if(selectable)
            {
            	selectedItem = (CheckBox) convertView.findViewById(R.id.selected);
            	selectedItem.setOnClickListener(new OnCheckClickedListener(position));
            }
            //grid rows handle clicks through their cover art buttons instead; group headers play nothing
            if( type != TYPE_ALBUM_GRID && type != TYPE_HEADER)
            	convertView.setOnClickListener(new OnItemClickListener(position));
         	return convertView;
		}
	}
	
	/**
	 * Records the checkbox of one grid slot, identified by row position and slot offset.
	 */
	private class onAlbumCheckClickedListener implements OnClickListener
	{
		private int mPosition;
		private int mOffset;
		
		onAlbumCheckClickedListener(int position, int offset)
		{
			mPosition = position;
			mOffset = offset;
		}

		@Override
		public void onClick(View v)
		{
			CheckBox ckedItem = (CheckBox) v;
			// The click has already toggled the box. Only an uncheck matters here, because it
			// means the whole level is no longer chosen.
			if(ckedItem.isChecked())
				ckedItem.setChecked(true);
			else
			{
				ckedItem.setChecked(false);
				groupSelected = false;
			}
			boolean[] rowSelected = itemSelectedInLine.get(mPosition);
			// Writes into the row's own array, which getView and sendIndividualItems read.
			rowSelected[mOffset] = ckedItem.isChecked();
			itemSelectedInLine.set(mPosition, rowSelected);
		}
	}

	/**
	 * Sends each checked item as its own request, walking grid slots or list rows in display
	 * order.
	 */
	private class sendIndividualItems extends AsyncTask<Integer, Void, Void>
	{

		@Override
		protected Void doInBackground(Integer... params) 
		{
			if(displayGrid)
			{
				for(int i = 0; i < itemSelectedInLine.size(); i++)
				{
					for(int j = 0; j < noPerLine; j++)
					{
						// Empty slots and header rows have null IDs and are skipped.
						if(itemIDsInLine.get(i)[j] != null)
							if(itemSelectedInLine.get(i)[j] == true)
							{
								int type = itemType.get(i);
								if(type != TYPE_GRID_HEADER)
								{
									CTService.sendWebServiceMethod("PlayMediaCollectionOrItem2", "ZoneID", ViewByRoom.zoneID, "ItemID", itemIDsInLine.get(i)[j], "Filter", null, "AddToQueue", params[0]);
									// Only the first request carries the button's AddToQueue
									// value; every later item is sent with ADD_TO_QUEUE.
									params[0] = ViewByRoom.ADD_TO_QUEUE;
								}
							}
					}
				}
			}
			else
			{
				// Walks every loaded row, including rows not yet counted in itemCount.
				for(int i = 0; i < itemName.size(); i++)
				{
					// Group headers, checked too by Select all, hold no item IDs and are never sent.
					if(itemSelected.get(i) && itemType.get(i) != TYPE_HEADER)
	    			{
						CTService.sendWebServiceMethod("PlayMediaCollectionOrItem2", "ZoneID", ViewByRoom.zoneID, "ItemID", itemID.get(i), "Filter", null, "AddToQueue", params[0]);
						params[0] = ViewByRoom.ADD_TO_QUEUE;
	    			}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			// Any exception while dismissing, for example when the screen is already gone, is
			// ignored.
			try
			{
			if(addingSongsDialog != null && addingSongsDialog.isShowing())
			addingSongsDialog.dismiss();
			}
			catch (Exception e){}
		}
		
	}
	
	/**
	 * Plays one list row at once, looking up its ID by position when the task runs.
	 */
	private class playMediaItem extends AsyncTask<Integer, Void, Void>
	{
		@Override
		protected Void doInBackground(Integer... position)
		{
			CTService.sendWebServiceMethod("PlayMediaCollectionOrItem2", "ZoneID", ViewByRoom.zoneID, "ItemID", itemID.get(position[0]), "Filter", null, "AddToQueue", ViewByRoom.PLAY_NOW);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Sends the loaded level as a single item by navLevelID, using the AddToQueue value of the
	 * button pressed.
	 */
	private class sendPlayNowItems extends AsyncTask<Integer, Void, Void>
	{

		@Override
		protected Void doInBackground(Integer... params) 
		{
   			CTService.sendWebServiceMethod("PlayMediaCollectionOrItem2", "ZoneID", ViewByRoom.zoneID, "ItemID", navLevelID, "Filter", null, "AddToQueue", params[0] );
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			try 
			{
				if(addingSongsDialog != null && addingSongsDialog.isShowing())
					addingSongsDialog.dismiss();
			}
			catch (Exception e){}
		}
		
	}
	
	/**
	 * Handles a tap on a list row, identified by its position in the list-mode lists.
	 */
	private class OnItemClickListener implements OnClickListener
	{
		private int mPosition;

		OnItemClickListener(int position) 
		{
			mPosition = position; 
		} 	
		
		public void onClick(View v)
		{
			if(itemName != null)
			{
				// The position is checked against the list size before any row list is read.
				if(itemName.size() > mPosition)
				{
					// MEDIA_ITEM_COLLECTION marks a container: it opens a nested SelectMusic, shown as a cover
					// art grid only when the entry is named "Albums". Other items are played
					// directly, except the placeholder row.
					if(itemFlags.get(mPosition) != null && (itemFlags.get(mPosition) & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION)
  					{
						Intent intent = new Intent(SelectMusic.this, SelectMusic.class);
						// Only an entry named exactly "Albums" gets the Albums extra, which
						// onCreate turns into grid mode when ViewByRoom.useCoverArtInAlbumSearch
						// is set.
						if(itemName.get(mPosition).equals("Albums"))
		  					intent.putExtra("Albums", true);
		  				else
		  					intent.putExtra("Albums", false);
  						intent.putExtra("itemId", itemID.get(mPosition));
  						startActivityForResult(intent, ViewByRoom.SELECTMUSIC_ACTIVITY);
  					}
  					else
  					{
  						// The placeholder row has null flags and would reach this branch, so it is
  						// recognised by its text and plays nothing.
  						if(!itemName.get(mPosition).equals("No Items Found"))
  						{
  							new playMediaItem().execute(mPosition);
  						}
  					}
				}
			}
		}
	}
	
	/**
	 * Records the checkbox of one list row at the given position.
	 */
	private class OnCheckClickedListener implements OnClickListener
	{
		private int mPosition;

		OnCheckClickedListener(int position) 
		{
			mPosition = position; 
		} 	
		
		public void onClick(View v)
		{
			CheckBox ckedItem = (CheckBox) v;
			if(ckedItem.isChecked())
				ckedItem.setChecked(true);
			else
			{
				ckedItem.setChecked(false);
				groupSelected = false;
			}
			itemSelected.set(mPosition, ckedItem.isChecked());
		}
	}
	
	
	/**
	 * Opens the album under one grid slot as a list. The Albums extra is false, so the next level
	 * is never a grid.
	 */
	private class OnAWButtonClickListener implements OnClickListener
	{
		private int mPosition;
		private int mOffset;
		
		OnAWButtonClickListener(int position, int offset)
		{
			mPosition = position;
			mOffset = offset;
		}

		
		public void onClick(View v)
		{
			Intent intent = new Intent(SelectMusic.this, SelectMusic.class);
            intent.putExtra("Albums", false);
			intent.putExtra("itemId", itemIDsInLine.get(mPosition)[mOffset]);
    		startActivityForResult(intent, ViewByRoom.SELECTMUSIC_ACTIVITY);
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// A GO_TO_NOW_PLAYING result is passed up and finishes each nested SelectMusic in turn, unwinding the
    	// whole browse stack. Returning from playlist editing (request 11) reloads the level
    	// through onCreate.
    	if(resultCode == ViewByRoom.GO_TO_NOW_PLAYING)
    	{
    		setResult(ViewByRoom.GO_TO_NOW_PLAYING);
    		// Clears the grid rows before finishing so the closing screen releases them.
    		namesInLine.clear();
    		finish();
    	}
    	else if(requestCode == 11)
    		onCreate(null);
    }
    
    @Override
    public void onBackPressed()
    {
    	// Finishes without setting a result.
    	finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	// The menu is chosen by the level's flags in priority order: selectable levels (ALLOW_SELECT) get
    	// select options without cover art refresh, ALLOW_REFRESH gets refresh, the playlists level gets
    	// editing, and anything else gets search.
    	if((navLevelFlags & ViewByRoom.ALLOW_SELECT) == ViewByRoom.ALLOW_SELECT)
    	{
    		inflater.inflate(R.menu.select_options, menu);
    		// Selectable levels hide the cover art refresh item from the select menu.
    		menu.findItem(R.id.refreshcoverart).setVisible(false);
    	}
    	else if((navLevelFlags & ViewByRoom.ALLOW_REFRESH) == ViewByRoom.ALLOW_REFRESH)
    		inflater.inflate(R.menu.refresh_options, menu);
    	else if(navLevelName.equals("AlraRia Playlists"))
     		inflater.inflate(R.menu.edit_playlists, menu);
    	else
    		inflater.inflate(R.menu.search_option, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = false;
        switch(item.getItemId())
    	{
    		case R.id.search:
    			onSearchRequested();
    			handled = true;
    			break;
    		case R.id.select_all:
    			// Also updates the default, so rows from later pages start checked.
    			allInitiallyChecked = true;
    			groupSelected = true;
    			if(displayGrid)
    			{
    				for(int i = 0; i < itemSelectedInLine.size(); i++)
	        			mAdapter.setAlbumSelectedStatus(i, true);
    			}
    			else
    			{
    				for(int i = 0; i < itemSelected.size(); i++)
	        			mAdapter.setSelectedStatus(i, true);
    			}
    			handled = true;
    			break;
    		case R.id.deselect_all:
    			// Deselect all likewise makes later rows start unchecked and turns group play off.
    			allInitiallyChecked = false;
    			groupSelected = false;
    			if(displayGrid)
    			{
    				for(int i = 0; i < itemSelectedInLine.size(); i++)
	        			mAdapter.setAlbumSelectedStatus(i, false);
    			}
    			else
    			{
    				for(int i = 0; i < itemSelected.size(); i++)
	        			mAdapter.setSelectedStatus(i, false);
    			}
    			handled = true;
    			break;
    		case R.id.refresh_library:
    			// Asks the server to refresh the current collection; the rows shown are not
    			// reloaded here.
    			CTService.sendWebServiceMethod("RefreshMediaCollection", "ZoneID", ViewByRoom.zoneID, "CollectionID", navLevelID);
    			handled = true;
    			break;
    		case R.id.refreshcoverart:
    			// Starts WebService by explicit class name with a flag asking it to refresh cover
    			// art.
    			Intent refreshCoverArt = new Intent("com.AlraRia.action.START_SERVICE");
    			refreshCoverArt.setClassName("com.AlraRia.AlraRia", "com.AlraRia.AlraRia.WebService");
				refreshCoverArt.putExtra("Refresh Cover Art", true); 
				startService(refreshCoverArt);
				handled = true;
				break;
    		case R.id.edit_playlists:
    			// Passes the current names and IDs, the playlists when this level is the playlists
    			// level. Request code 11 lets onActivityResult reload the list afterwards.
    			Intent intent = new Intent(this, EditPlaylist.class);
    			intent.putStringArrayListExtra("Playlist Names", itemName);
    			intent.putStringArrayListExtra("Playlist IDs", itemID);
    			startActivityForResult(intent, 11);
    			handled = true;
    			break;
    	}
    	return handled ? true : super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onSearchRequested()
    {
        // Scopes the search to the current level: not zone-wide and with the level's ID.
        // searchHandler reads both values back.
        Bundle searchMethod = new Bundle();
        searchMethod.putBoolean(SEARCH_BY_ZONE, false);
        searchMethod.putString("Nav Level ID", navLevelID);
    	startSearch("", false, searchMethod, false);
    	return false;
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		// The volume keys open VolHandler instead of changing the device volume; other keys get
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) 
	      {
	    	Intent intent = new Intent(SelectMusic.this, VolHandler.class);
  			intent.putExtra("Up", true);
  			intent.putExtra("Down", false);
  			startActivity(intent);
  			handled = true;
	      }
	      if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
	      {
	      	Intent intent = new Intent(SelectMusic.this, VolHandler.class);
  			intent.putExtra("Up", false);
  			intent.putExtra("Down", true);
  			startActivity(intent);
  			handled = true;
	      }
	      return handled ? handled : super.onKeyDown(keyCode, event);
	}
    
	@Override
	public void onPause()
	{
		super.onPause();
		// The shared loading dialog is dismissed when the screen is paused.
		if(loadingPleaseWaitDialog != null && loadingPleaseWaitDialog.isShowing())
			loadingPleaseWaitDialog.dismiss();
		if(mAdapter != null)
			mAdapter.notifyDataSetInvalidated();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancelling makes doInBackground return at its next isCancelled check, so no rows or
		// updates follow.
		if(LMI != null)
			LMI.cancel(true);
	}
}
