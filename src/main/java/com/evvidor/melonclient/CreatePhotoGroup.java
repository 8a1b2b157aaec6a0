/*
 * Collects an album, a photo group name, a description and friends to share with, then asks the
 * index server to create the photo group, creating a new album (photo stream) first when the
 * chosen one does not exist yet. The album comes back from NeworSelectAlbumNameActivity and the
 * friends from FriendGroupDetail through onActivityResult, which fills albumId, isOldAlbum and
 * selectedPerson. The finish menu item checks both names and then either calls
 * sendNewPhotoGroupRequest directly or sends a NewPhotoStreamRequest whose callback stores the new
 * albumId and then calls it. asyncOperateNum counts requests in flight; on success the new group's
 * metadata is saved locally and MainActivityMyShared replaces this screen.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.constant.Constant;
import com.evvidor.melonclient.contacts.FriendGroupDetail;
import com.evvidor.melonclient.contacts.Person;
import com.evvidor.melonclient.metainfo.MelonMetaData;
import com.evvidor.melonclient.sdk.IndexClient;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.utils.CountryCodeManager;
import com.evvidor.melonclient.utils.MelonPhoneNumber;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

public class CreatePhotoGroup extends Activity 
{
	private final static String LOG_TAG = CreatePhotoGroup.class.getSimpleName();
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult; they
	 * only need to differ from each other.
	 */
	private final static int PICK_PHOTO_GROUP_REQUEST = 1;
	private final static int PICK_FRIENDS_TO_SHARE = 2;
	
	private CountryCodeManager countryCodeMgr;
	private LoginClient loginClient;
	private IndexClient indexClient;
	private AppManager appManager;
	private ProgressBar goingProgressBar;
	private TextView albumNameTextView;
	private TextView photoGroupTextView;
	private TextView photoGroupTopicTextView;
	/**
	 * Friends gathered across every friend-picker round; entries are only appended, and their
	 * phone numbers are rewritten in place when the group request is built.
	 */
	private ArrayList<Person> selectedPerson = new ArrayList<Person>();
	/**
	 * Server id of the album the group goes into: set from the album picker's result (0 if the
	 * extra is missing) or, for a new album, from the id the index server returns after
	 * NewPhotoStreamRequest succeeds.
	 */
	private long albumId;
	/**
	 * True when the picked album already exists on the server, so the finish action can skip
	 * creating a photo stream; false until the picker returns.
	 */
	private boolean isOldAlbum;
	/**
	 * Number of index-server requests sent but not yet completed; raised just before each send and
	 * lowered in the matching callback, so a non-zero value means a submission is under way.
	 */
	private int asyncOperateNum;
	private String account;
	/**
	 * Per-account metadata store: it supplies the total size checked before a group is created and
	 * receives the new group's record afterwards.
	 */
	private MelonMetaData mMetaData;
	
	   /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_photo_group);
		
		albumNameTextView = (TextView) findViewById(R.id.editText_select_album);
		goingProgressBar = (ProgressBar) findViewById(R.id.progressBarGoing);
		photoGroupTextView = (TextView) findViewById(R.id.editText_photogroup);
		photoGroupTopicTextView = (TextView) findViewById(R.id.editText_photogroup_topic);
		// Lets the topic field take several lines; its text becomes photo_group_descr.
		photoGroupTopicTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		asyncOperateNum = 0;
		
		loginClient = LoginClient.GetInstance("http://photos.example:10000");
		// The index client's address is built from the login client's endpoint, so the login
		// client has to be obtained first.
		indexClient = IndexClient.GetInstance("http://" + loginClient.getEndPoint());
		
		account = AppConfig.getAccountName(this);
		mMetaData = MelonMetaData.GetInstance(account);		
		
		appManager = AppManager.getAppManager();
		// Registers with AppManager so appManager.finishActivity can close this screen once the
		// group is created.
		appManager.addActivity(this);
		
		countryCodeMgr = CountryCodeManager.GetInstance(getResources());
		Log.d(LOG_TAG, "trie tree depth=" + countryCodeMgr.MaxLength());
	}
	
	@Override
	public void onContextMenuClosed(Menu menu) 
	{
		super.onContextMenuClosed(menu);
	}		
   
  	/**
  	 * Button handler that opens the album picker; its result (album name, id and whether the album
  	 * already exists) arrives in onActivityResult under PICK_PHOTO_GROUP_REQUEST.
  	 */
  	public void onCreateorSelectAlbum(View v) 
  	{
   		Intent i = new Intent();
   		i.setClass(this, NeworSelectAlbumNameActivity.class);
 
   		// 调用一个新的Activity
   		startActivityForResult(i, PICK_PHOTO_GROUP_REQUEST);
  	}	
	
	public void selectFriendForShared(View v)
	{
		// Friends can be picked only after both the album and the group name are filled in;
		// otherwise an error dialog is shown and nothing is launched.
		if (!albumNameTextView.getText().toString().isEmpty() && !photoGroupTextView.getText().toString().isEmpty())
		{   		
			Intent i = new Intent();
	   		i.setClass(this, FriendGroupDetail.class);
			// The list passed as currentSharedPerson is always a new empty one, not
			// selectedPerson.
			ArrayList<Person> currentSharedPerson = new ArrayList<Person>();
			i.putParcelableArrayListExtra("currentSharedPerson", currentSharedPerson);
			startActivityForResult(i, PICK_FRIENDS_TO_SHARE);    				
  		}
		else 
		{
			new AlertDialog.Builder(this) //
				.setIcon(getResources().getDrawable(R.drawable.login_error_icon)) //
				.setTitle(R.string.create_photo_group_failed_title) //
				.setMessage(R.string.photo_stream_or_group_name_is_empty_reminder) //
				.create().show();
		}	
	}
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {    
    	switch (requestCode) 
    	{
    		case PICK_PHOTO_GROUP_REQUEST:
    			if (resultCode == RESULT_OK) 
    			{    
				    String albumName = data.getStringExtra("albumName");				    
				    albumNameTextView.setText(albumName);				    
				    // Missing extras fall back to id 0 and isOldAlbum false, and the latter makes
				    // the finish action create a new album.
				    albumId = data.getLongExtra("albumId", 0L);
				    isOldAlbum = data.getBooleanExtra("isOldAlbum", false);
		    	}				    				
    			break;    
    			
    		case PICK_FRIENDS_TO_SHARE:
    			if (resultCode == RESULT_OK) 
    			{
    				ArrayList<Person> newSelectedPerson = data.getParcelableArrayListExtra("selectedPerson");
    				// New selections are appended to earlier ones, so the same friend can appear
    				// twice here; the numbers collapse later because they are put into a set.
    				if (newSelectedPerson != null && !newSelectedPerson.isEmpty())
    				{     					
    					selectedPerson.addAll(newSelectedPerson);
    				}
    				
    				// Lists all accumulated friends, not only this round's, each number followed
    				// by a semicolon, e.g. two friends give "111;222;".
    				String sharedFriends = new String();
    				for (int i = 0; i < selectedPerson.size(); ++i)
    				{
    					final Person person = selectedPerson.get(i);
    					sharedFriends += (person.getPhoneNum() + ";");
    				}
    				
    				Toast.makeText(getApplicationContext(), "分享好友:" + sharedFriends,Toast.LENGTH_SHORT).show();
		    	}
    			break;
    		default:    			
    			break;    
    	}    
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		CreateMenu(menu);
		return true;
	}	
	   
	private void CreateMenu(Menu menu)
	{
		// Adds the single finish item with id 0, which MenuChoice handles in its case 0, and keeps
		// it on the action bar together with its text.
		android.view.MenuItem mnu1 = menu.add(0, 0, 0, R.string.finish_text);
	    {
	        mnu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		return MenuChoice(item);
	}
	
	/**
	 * Checks the album name, then the group name, each failure showing its own dialog and
	 * returning false; with both present it shows the progress bar and starts the request chain.
	 */
	private boolean MenuChoice(MenuItem item)
	{
		switch (item.getItemId()) 
		{
			case 0:
				if (albumNameTextView.getText().toString().isEmpty())
		  		{
					new AlertDialog.Builder(this) //
						.setIcon(getResources().getDrawable(R.drawable.login_error_icon)) //
						.setTitle(R.string.create_photo_group_title) //
						.setMessage(R.string.photo_stream_name_is_empty) //
						.create().show();
					return false;
		  		}				
				else if (photoGroupTextView.getText().toString().isEmpty())
		  		{
					new AlertDialog.Builder(this) //
						.setIcon(getResources().getDrawable(R.drawable.login_error_icon)) //
						.setTitle(R.string.create_photo_group_title) //
						.setMessage(R.string.photo_group_name_is_empty) //
						.create().show();
					return false;
		  		}
				else
				{
					// a second tap while the requests are under way would wait on them for ever
					if (asyncOperateNum != 0)
						return true;
					goingProgressBar.setVisibility(View.VISIBLE);					
			        // An existing album goes straight to the group request; otherwise the album is
			        // created first and the group request is sent from NewPhotoStreamCallback.
			        if (isOldAlbum)
			        {
			        	sendNewPhotoGroupRequest();
			        }
			        else 
			        {
			        	// a new album has to be created on the server before the photo group
			        	Map<String, Object> map = new HashMap<String, Object>();
				     	map.put("Melon-Proto", "NewPhotoStreamRequest");	
				     	
				     	String streamName = "";
				     	try {
				     		// Decodes the text's default-charset bytes as UTF-8; if an exception
				     		// is thrown the stream name stays empty.
				     		streamName = new String(albumNameTextView.getText().toString().getBytes(),"UTF-8");
				     	} catch (UnsupportedEncodingException e) {
				     		Log.e(LOG_TAG, "strean name encoding exception", e);
				     	}
	     	
				     	map.put("photo_stream_name", streamName);
				     	map.put("user_id", loginClient.getUserId());				     	
				     	map.put("token", loginClient.getCredential());
				     	
				     	JSONObject jsonObject = JSONObject.fromObject(map);
				     	
				     	NewPhotoStreamCallback newPhotoStreamCallback = new NewPhotoStreamCallback();
				     	// Counted before the send, so a completion that arrives at once still
				     	// finds a positive count to lower.
				     	asyncOperateNum++;
				     	indexClient.NewPhotoStreamWithCallback(jsonObject, newPhotoStreamCallback);
			        }   
				}
				            
		  		return true;
		  	default:
		  		// Any other item id is not handled here.
		  		return false;
		}
	}
	
	public class NewPhotoStreamCallback implements IndexClient.Callback
    {
    	@Override
    	public void complete(int errorCode)
    	{
    		// On success the new stream id is read from indexClient and the group request is sent
    		// at once; when the size check passes, that request raises the count before this
    		// callback lowers its own, so the count stays above zero between the two requests.
    		if (errorCode == 0)
    		{		
    			Log.d(LOG_TAG, "create photo stream success");
    			albumId = indexClient.GetNewPhotoStreamId();
    			sendNewPhotoGroupRequest();
       		}
       		else 
       		{
       			new AlertDialog.Builder(CreatePhotoGroup.this) //
				.setIcon(getResources().getDrawable(R.drawable.login_error_icon)) //
				.setTitle(R.string.create_photo_stream_failed_title) //
				.setMessage(getString(R.string.system_error_reminder) + IndexClient.ErrorCodeToString(errorCode)) //
				.create().show();	
            }
    		asyncOperateNum--;
    	}		
    }
	
    /**
     * Builds and sends NewPhotoGroupRequest for albumId, or shows a size-limit dialog instead when
     * the stored total of the user's photo groups is above Constant.MY_PHOTO_GROUP_MAX_TATAL_SIZE;
     * a total exactly at the limit still passes.
     */
    private void sendNewPhotoGroupRequest()
    {
        long myPhotoGroupTotalSize = mMetaData.getMyPhotoGroupTotalSize();
        // total size of the user's photo groups is limited to 4 GiB
    	if (myPhotoGroupTotalSize <= Constant.MY_PHOTO_GROUP_MAX_TATAL_SIZE)
		{
	    	Map<String, Object> map = new HashMap<String, Object>();
	     	map.put("Melon-Proto", "NewPhotoGroupRequest");		     	
	     	map.put("photo_stream_id", albumId);
	     	
	    	String groupName = "";
	    	try {
	     		groupName = new String(photoGroupTextView.getText().toString().getBytes(),"UTF-8");
	     	} catch (UnsupportedEncodingException e) {
	     		Log.e(LOG_TAG, "group name encoding exception", e);
	     	}
	  	  
			map.put("photo_group_name", groupName);
					    
		    
			String groupDescr = "";
			try {
				groupDescr = new String(photoGroupTopicTextView.getText().toString().getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "group descr encoding exception", e);
			}
			
			map.put("photo_group_descr", groupDescr);
			
			Log.d(LOG_TAG, "photo_group_descr=" + photoGroupTopicTextView.getText().toString()
					+ ", utf-8=" + groupDescr);
	      	 
		    map.put("user_id", loginClient.getUserId());				     	
		    map.put("token", loginClient.getCredential());
					             			    
	     	// Each friend's number is converted with MelonPhoneNumber and written back into the
	     	// Person, then collected in a set so that each distinct number is sent once.
	     	Set<String> sharedPhoneList = new HashSet<String>();
	     	for (int i = 0; i < selectedPerson.size(); ++i)
	     	{
	     		final Person person = selectedPerson.get(i);
	     		String phoneNumOfPerson = person.getPhoneNum();
	     		String resultPhoneNum = MelonPhoneNumber.ConvertToMelonPhoneNumber(phoneNumOfPerson, this);
	     		person.setPhoneNum(resultPhoneNum);
	     			     		
	     		sharedPhoneList.add(person.getPhoneNum());
	     	}
	     	
	     	Map<String, Object> phoneListMap = new HashMap<String, Object>();
	     	phoneListMap.put("phones", sharedPhoneList);
	     	// The set is nested as {"phones": [...]} under shared_phone_list; an empty selection
	     	// sends an empty list.
	     	map.put("shared_phone_list", phoneListMap);
				     		
				     	
	     	JSONObject josnObject = JSONObject.fromObject(map);
				     	
	     	NewPhotoGroupCallback newPhotoGroupCallback = new NewPhotoGroupCallback();
	     	asyncOperateNum++;
	     	// A second JSON copy without the token is built only for the log line, while
	     	// josnObject still carries the credential to the server.
	     	JSONObject logObject = JSONObject.fromObject(map);
	     	logObject.remove("token");
	     	Log.d(LOG_TAG, "NewPhotoGroupWithCallback, josnObject str="+ logObject.toString());
	     	indexClient.NewPhotoGroupWithCallback(josnObject, newPhotoGroupCallback);
		}
		else
		{
			Log.d(LOG_TAG, "myPhotoGroupTotalSize=" + myPhotoGroupTotalSize +
					", MY_PHOTO_GROUP_MAX_TATAL_SIZE=" + Constant.MY_PHOTO_GROUP_MAX_TATAL_SIZE);
			new AlertDialog.Builder(this) //
			.setIcon(getResources().getDrawable(R.drawable.login_error_icon)) //
			.setTitle(R.string.my_photo_group_total_size_overload) //
			.setMessage(R.string.my_photo_group_total_size_limit_reminder) //
			.create().show();
		}
    }
    
    public class NewPhotoGroupCallback implements IndexClient.Callback
    {
    	@Override
    	public void complete(int errorCode)
    	{
    		if (errorCode == 0)
    		{		
    			Log.d(LOG_TAG, "create photo group success");
    			// The server's reply object is stored in local metadata under its own
    			// photo_group_id.
    			JSONObject newPhotoGroupJsonObj = indexClient.GetNewPhotoGroupJsonObj();
      			String newPhotoGroupJsonObjStr = "";
     			try {
     				newPhotoGroupJsonObjStr = new String(newPhotoGroupJsonObj.toString().getBytes(), "UTF-8");
     			} catch (UnsupportedEncodingException e) {
     				Log.e(LOG_TAG, "new photo group json encoding exception", e);
     			}
    			Log.d(LOG_TAG,"newPhotoGroupJsonObj=" + newPhotoGroupJsonObj.toString() 
    					+ ", utf-8=" + newPhotoGroupJsonObjStr);
    			mMetaData.writeMyPhotoGroupMeta(newPhotoGroupJsonObj.getString("photo_group_id"), 
    					newPhotoGroupJsonObj);
    			// This request's count is released before waiting, so the loop below ends once
    			// every other in-flight request has completed.
    			asyncOperateNum--;
    			
    			// wait for the remaining requests while advancing the progress bar
    			int pos = goingProgressBar.getMax() / 2;
    			goingProgressBar.setProgress(pos);
				while(asyncOperateNum != 0)
				{
					try {
						Thread.sleep(10);
						goingProgressBar.setProgress(++pos);
					} 
					catch (InterruptedException e) {
						Log.e(LOG_TAG, "Thread interrupt exception");
					}			
				}
				
				goingProgressBar.setProgress(goingProgressBar.getMax());   				
    			
    			// Opens MainActivityMyShared and closes this screen through AppManager.
    			Intent myIntent = new Intent();
    			myIntent.setClass(CreatePhotoGroup.this, MainActivityMyShared.class); 
				startActivity(myIntent);
				appManager.finishActivity(CreatePhotoGroup.this);
       		}
       		else 
       		{
       			new AlertDialog.Builder(CreatePhotoGroup.this) //
				.setIcon(getResources().getDrawable(R.drawable.login_error_icon)) //
				.setTitle(R.string.create_photo_group_failed_title) //
				.setMessage(getString(R.string.system_error_reminder) + IndexClient.ErrorCodeToString(errorCode)) //
				.create().show();	
       			// On failure the counter is still lowered, which lets the finish action submit
       			// again.
       			asyncOperateNum--;
            }
    	}		
    }
}
