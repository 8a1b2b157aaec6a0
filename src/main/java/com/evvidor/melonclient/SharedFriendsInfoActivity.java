/*
 * Shows which phone numbers a photo group is shared with, lets the user pick friends from the
 * address book, and sends the chosen set to the server as a photo group change. onCreate reads the
 * serialized PhotoGroupItem from the launching intent, shows its phones as one semicolon-joined
 * string, and matches them against address book entries to build currentSharedPerson.
 * selectFriendForShared passes that list to FriendGroupDetail, and onActivityResult replaces
 * finalSharedPerson with the returned selection and shows it. The finish menu item then sends
 * finalSharedPerson through IndexClient, and ModifyPhotoGroupCallback opens MainActivityMyShared
 * when the call succeeds.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.contacts.AddressBookProvider;
import com.evvidor.melonclient.contacts.FriendGroupDetail;
import com.evvidor.melonclient.contacts.Person;
import com.evvidor.melonclient.photogroup.PhotoGroupItem;
import com.evvidor.melonclient.sdk.IndexClient;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.utils.CountryCodeManager;
import com.evvidor.melonclient.utils.MelonPhoneNumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

public class SharedFriendsInfoActivity extends Activity
{
	private final static String LOG_TAG = SharedFriendsInfoActivity.class.getSimpleName();
	/**
	 * Ties the FriendGroupDetail launch in selectFriendForShared to the check in onActivityResult.
	 */
	protected final static int SHARED_PERSON_FINAL_REQUEST_CODE = 1;
	
	private PhotoGroupItem photoGroupItem;
	private List<PhotoGroupItem.PhoneItem> phones;
	private TextView sharedFriendList;
	private Bundle bundle;
	private AddressBookProvider addressBookProvider;
	private CountryCodeManager countryCodeMgr;
	private ArrayList<Person> currentSharedPerson;
	/**
	 * Filled only in onActivityResult, so if no selection ever comes back the modify request
	 * carries an empty phone set.
	 */
	private ArrayList<Person> finalSharedPerson;
	
	private IndexClient indexClient;
	private LoginClient loginClient;
	private AppManager appManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.shared_friends_info);
		this.setBundle(this.getIntent().getExtras());
		
		photoGroupItem = (PhotoGroupItem) this.getIntent().getSerializableExtra("PhotoGroupItem");
		phones = photoGroupItem.getPhones();
		
		sharedFriendList = (TextView) this.findViewById(R.id.shared_friend_info_list);
		String sharedList = "";
		// The null check on phones means a group without phones leaves the string empty; two
		// numbers A and B give "A;B;", with a trailing separator.
		for(int idx = 0; phones != null && idx < phones.size(); idx++)
		{
			PhotoGroupItem.PhoneItem phoneItem = phones.get(idx);
			sharedList += phoneItem.getPhoneNumber();
			sharedList += ";";
		}
		// sharedList is never null here, so only the empty check matters; when it is empty the
		// label keeps its layout text.
		if(sharedList != null && !sharedList.isEmpty())
		{
			sharedFriendList.setText(sharedList);
		}
		
		addressBookProvider = new AddressBookProvider(this);
		ArrayList<Person> persons = addressBookProvider.getAddressBook();
		countryCodeMgr = CountryCodeManager.GetInstance(this.getResources());
		Log.d(LOG_TAG, "trie tree depth=" + countryCodeMgr.MaxLength() + ", persons size=" + persons.size());
		// 当前组成员和通讯录成员的交集才是当前组共享的好友
		if(phones != null && persons != null)
		{
			currentSharedPerson = computeCurrentSharedPerson(phones, persons);
		}
		else
		{
			currentSharedPerson = new ArrayList<Person>();
		}
		
		// Starts empty and is filled only by a selection returned from FriendGroupDetail.
		finalSharedPerson = new ArrayList<Person>();
		
		loginClient = LoginClient.GetInstance("http://api.example:10000");
		// The IndexClient address comes from the endpoint that LoginClient reports, so LoginClient
		// must be obtained first.
		indexClient = IndexClient.GetInstance("http://" + loginClient.getEndPoint());
		
		appManager = AppManager.getAppManager();
		// Registering with AppManager lets the callback and other screens close this activity
		// through appManager.finishActivity.
		appManager.addActivity(this);
	}
	
	/**
	 * Compares every group phone with every address-book entry, converting each entry's number
	 * with MelonPhoneNumber before a case-insensitive match. Results come in group-phone order,
	 * then address-book order. A contact matched by two group phones is added twice, and one group
	 * phone matching two contacts adds both.
	 */
	private ArrayList<Person> computeCurrentSharedPerson(List<PhotoGroupItem.PhoneItem> phones, ArrayList<Person> allPersons)
	{
		ArrayList<Person> result = new ArrayList<Person>();
		
		for(int idx = 0; idx < phones.size(); idx++)
		{
			PhotoGroupItem.PhoneItem phoneItem = phones.get(idx);
			String phoneNum = phoneItem.getPhoneNumber();
			for(int idy = 0; idy < allPersons.size(); idy++)
			{
				Person person = allPersons.get(idy);
				String phoneNumOfPerson = person.getPhoneNum();
				String cmpPhoneNum = MelonPhoneNumber.ConvertToMelonPhoneNumber(phoneNumOfPerson, this);
				if(phoneNum.equalsIgnoreCase(cmpPhoneNum))
				{
					result.add(person);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Sends the current matches to FriendGroupDetail as a parcelable list; the picked people come
	 * back through onActivityResult.
	 */
	public void selectFriendForShared(View v)
	{
		Intent intent = new Intent(this, FriendGroupDetail.class);
		intent.putParcelableArrayListExtra("currentSharedPerson", currentSharedPerson);
		startActivityForResult(intent, SHARED_PERSON_FINAL_REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and other request codes are ignored.
		if (resultCode == RESULT_OK && requestCode == SHARED_PERSON_FINAL_REQUEST_CODE)
		{
			ArrayList<Person> selectedPerson = data.getParcelableArrayListExtra("selectedPerson");
			// An empty or missing selection leaves the previous finalSharedPerson and the label
			// unchanged.
			if(selectedPerson != null && !selectedPerson.isEmpty())
			{
				finalSharedPerson.clear();
				finalSharedPerson.addAll(selectedPerson);
				String showStringResult = "";
				for(int idx = 0; idx < finalSharedPerson.size(); idx++)
				{
					Person person = finalSharedPerson.get(idx);
					String phoneNumOfPerson = person.getPhoneNum();
					String resultPhoneNum = MelonPhoneNumber.ConvertToMelonPhoneNumber(phoneNumOfPerson, this);
					// Rewrites the number on the Person object itself, so finalSharedPerson holds
					// converted numbers from here on.
					person.setPhoneNum(resultPhoneNum);
					
					showStringResult += person.getPhoneNum();
					showStringResult += ";";	
				}
				
				sharedFriendList.setText(showStringResult);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		CreateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * 菜单
	 * @param menu
	 */
	private void CreateMenu(Menu menu) 
	{
		// Item id 0 is the value MenuChoice switches on to send the change.
		MenuItem mFinish = menu.add(0, 0, 0, R.string.finish_text);
		{
			mFinish.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		MenuChoice(item);
		// MenuChoice's return value is dropped; the superclass decides what is returned.
		return super.onOptionsItemSelected(item);
	}
	
	private boolean MenuChoice(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case 0:
			ModifySharedPermissions();
			break;
		default:
			break;
		}
		
		return true;
	}
	
	/**
	 * Builds the request map with the protocol name, group id and login credentials. The group
	 * name and topic are added only when they are not null. The phones go under shared_phone_list
	 * as a nested object with a "phones" key, and json-lib turns the whole map into JSON.
	 */
	private void ModifySharedPermissions()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Melon-Proto", "ModifyPhotoGroupRequest");
		map.put("photo_group_id", photoGroupItem.getPhotoGroupId());
		map.put("user_id", loginClient.getUserId());
		map.put("token", loginClient.getCredential());
		String photoGroupName = photoGroupItem.getPhotoGroupName();
		if(photoGroupName != null)
		{
			map.put("new_photo_group_name", photoGroupName);
		}
		String photoGroupDescr = photoGroupItem.getTopic();
		if(photoGroupDescr != null)
		{
			map.put("new_photo_group_descr", photoGroupDescr);
		}
		// A HashSet drops duplicate numbers, such as a contact picked twice, and does not keep the
		// selection order.
		Set<String> sharedPhoneList = new HashSet<String>();
		for(int idx = 0; idx < finalSharedPerson.size(); idx++)
		{
			Person person = finalSharedPerson.get(idx);
			String phoneNumOfPerson = person.getPhoneNum();
			String resultPhoneNum = MelonPhoneNumber.ConvertToMelonPhoneNumber(phoneNumOfPerson, this);
			person.setPhoneNum(resultPhoneNum);
			sharedPhoneList.add(person.getPhoneNum());
			Log.d(LOG_TAG, "modify shared phone list, phone=" + person.getPhoneNum());
		}
		Map<String, Object> phoneListMap = new HashMap<String, Object>();
		phoneListMap.put("phones", sharedPhoneList);
		map.put("shared_phone_list", phoneListMap);
		
		JSONObject jsonObject = JSONObject.fromObject(map);
		ModifyPhotoGroupCallback callback = new ModifyPhotoGroupCallback();
		// The outcome arrives later in ModifyPhotoGroupCallback.complete.
		indexClient.ModifyPhotoGroupWithCallback(jsonObject, callback);
	}
	
	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}
	
	/**
	 * Error code 0 opens MainActivityMyShared and closes this screen through AppManager. Any other
	 * code is only logged, and the user stays here.
	 */
	public class ModifyPhotoGroupCallback implements IndexClient.Callback
	{
		@Override
		public void complete(int errorCode)
		{
			switch(errorCode)
			{
			case 0:
				Intent intent = new Intent();
				intent.setClass(SharedFriendsInfoActivity.this, MainActivityMyShared.class);
				SharedFriendsInfoActivity.this.startActivity(intent);
				appManager.finishActivity(SharedFriendsInfoActivity.this);
				break;
			default:
				Log.e(LOG_TAG, "ModifyPhotoGroupCallback ret_code=" + IndexClient.ErrorCodeToString(errorCode));
				break;
			}
		}
	}
}
