/*
 * Shows and edits the user's blacklist of phone numbers as a grid of contacts. On start it asks
 * the index server for the self profile. When that request succeeds, the server's black_phone_list
 * is merged with the locally stored blacklist, matched against the device address book, and the
 * matching contacts become the initial selection. A change to the selection enables the finish
 * button; pressing it writes the selected contacts' numbers back into the cached profile and sends
 * the profile to the server, and only on success is the new list saved locally and the screen
 * closed. The cached profile field ties the read and the write together, so finishing depends on
 * the read having succeeded first.
 */
package com.evvidor.melonclient.contacts;

import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.evvidor.melonclient.MainActivityFriendShared;
import com.evvidor.melonclient.R;
import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.metainfo.MelonMetaData;
import com.evvidor.melonclient.sdk.IndexClient;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.settings.BlackListSettings;
import com.evvidor.melonclient.utils.CountryCodeManager;
import com.evvidor.melonclient.utils.MelonPhoneNumber;
import com.evvidor.melonclient.view.PhotoGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 显示和管理黑名单的界面,继承了ShowSelectedContactsActivity，具有ShowSelectedContactsActivity
 * 显示已选联系人的功能。
 */
public class BlackList extends ShowSelectedContactsActivity {
    private static final String LOG_TAG = BlackList.class.getSimpleName();
    private AppManager appManager;
	// 黑名单中显示在界面上的联系人，本质上就是selectedPerson
	private ArrayList<Person> currentBlackListPerson;
	private Button finishButton;
	private AddressBookProvider addressBookProvider;
    private IndexClient indexClient;
	/**
	 * Profile returned by the last successful read. setBlackPhoneList replaces its
	 * black_phone_list and sends the whole object back, and the save callback reads the list out
	 * of it again.
	 */
	private JSONObject selfProfileJsonObj;
    private MelonMetaData melonMetaData;
    private LoginClient loginClient;
    private String account;
    private CountryCodeManager countryCodeMgr;

    @Override
    protected void init() {
        setContentView(R.layout.blacklist);

        loginClient = LoginClient.GetInstance("http://login.example:10000");

        // IndexClient单例，用来访问index server
        indexClient = IndexClient.GetInstance("http://" + loginClient.getEndPoint());

        // AddressBookProvider来读取本地通信录
        addressBookProvider = new AddressBookProvider(this);
        setCountryCodeMgr(CountryCodeManager.GetInstance(getResources()));

        // 读取黑名单
        getBlackPhoneList();
        // 初始化finishButton
        account = AppConfig.getAccountName(this);
        melonMetaData = MelonMetaData.GetInstance(account);
        RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.title);
        finishButton = (Button) buttonLayout.findViewById(R.id.finish);
        // Stays disabled until onSelectedContactsChanged runs, so an unchanged blacklist cannot be
        // submitted.
        finishButton.setEnabled(false);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBlackPhoneList();
            }
        });

        selectedContactsGridView = (PhotoGridView) findViewById(R.id.select_contact_gridview);

        appManager = AppManager.getAppManager();
        appManager.addActivity(this);
    }

    @Override
    protected void onSelectedContactsChanged() {
        // 首先更新finishButton的状态
        finishButton.setEnabled(true);
    }

    // 通过GetSelfProfile向index server发送消息，来获取黑名单
    private void getBlackPhoneList() {
        // 组装向indexServer发送的json object
        Map<String, Object> map = new HashMap<String, Object>();
        // The request carries the protocol name plus the logged-in user's id and credential. The
        // answer goes to ReadSelfProfileCallback rather than being returned here.
        map.put("Melon-Proto", "GetSelfProfileRequest");
        map.put("user_id", loginClient.getUserId());
        map.put("token", loginClient.getCredential());
        JSONObject jsonObj = JSONObject.fromObject(map);

        // 异步调用GetSelfProfile来获取self profile
        ReadSelfProfileCallback callback = new ReadSelfProfileCallback();
        Log.d(LOG_TAG, "GetSelfProfileWithCallback start");
        indexClient.GetSelfProfileWithCallback(jsonObj, callback);
    }

    // 从self profile和本地设置中读取黑名单
    private void getBlackListFromSelfProfile(JSONObject selfProfileJsonObj) {
        List<String> phones = new ArrayList<String>();
        // If the profile is missing or has no black_phone_list, the server part stays empty and
        // only the locally stored numbers are used.
        if (selfProfileJsonObj != null && selfProfileJsonObj.has("black_phone_list")) {
            JSONObject blackPhoneListObj = selfProfileJsonObj.getJSONObject("black_phone_list");
            JSONArray phonesJsonArray = blackPhoneListObj.getJSONArray("phones");
            for (int idx = 0; idx < phonesJsonArray.size(); ++idx) {
                String phone = phonesJsonArray.getString(idx);
                phones.add(phone);
            }
        }
        // 加入本地保存的黑名单
        Log.d(LOG_TAG, "getBlackListFromSelfProfile, selfProfileJsonObj=" + selfProfileJsonObj);
        // Server and local numbers go into the same list; a number found in both is taken once.
        melonMetaData.readBlackListMeta(account);
        BlackListSettings blackListSettings = melonMetaData.getBlackListSettings();
        if (blackListSettings != null) {
            HashSet<String> blackList = blackListSettings.getBlackList();
            for (String blackListMember : blackList) {
                // The result keeps server numbers first, then local ones not already present.
                // contains is a linear scan, so merging n local numbers into m phones costs about
                // n times m string compares.
                if (!phones.contains(blackListMember)) phones.add(blackListMember);
            }
        }else{
            Log.w(LOG_TAG,"BlackListSettings is null");
        }

        // 再结合本地的通信录，最后生成currentBlackListPerson
        ArrayList<Person> persons = addressBookProvider.getAddressBook();
        // Only numbers that match a contact in the address book become persons. A stored number
        // with no matching contact is counted in phones size but is not shown.
        currentBlackListPerson = computeCurrentBlackListPerson(phones, persons);
        Log.d(LOG_TAG, "phones size=" + phones.size() + ", currentBlackListPerson size=" + currentBlackListPerson.size());
    }

    // 通过黑名单phones和本地联系人persons，来产生一个新的黑名单persons
    // 本质上就是一个phones跟persons做inner join的过程
    private ArrayList<Person> computeCurrentBlackListPerson(List<String> phones, ArrayList<Person> allPersons) {
        ArrayList<Person> result = new ArrayList<Person>();
        // Each number is compared against every contact, so 2 numbers and 3 contacts mean 6
        // comparisons. Results follow the order of phones, and a number shared by two contacts
        // yields both contacts.
        for (int idx = 0; idx < phones.size(); idx++) {
            String phoneNum = phones.get(idx);
            // 匹配phones中的每个phone是否有相同的phone出现在allPersons中，如果有就加入到result中
            for (int idy = 0; idy < allPersons.size(); idy++) {
                Person person = allPersons.get(idy);
                String phoneNumOfPerson = person.getPhoneNum();
                // Contacts are normalized with the same converter used when saving, so stored
                // numbers and address-book numbers are compared in one format; the match ignores
                // case.
                String cmpPhoneNum = MelonPhoneNumber.ConvertToMelonPhoneNumber(phoneNumOfPerson, this);

                if (phoneNum.equalsIgnoreCase(cmpPhoneNum)) {
                    result.add(person);
                }
            }
        }

        return result;
    }

    // 修改黑名单
    private void setBlackPhoneList() {
        // A set, so two selected contacts with the same normalized number send that number once.
        Set<String> finalBlackListPhoneList = new HashSet<String>();
        for (int idx = 0; idx < selectedPerson.size(); ++idx) {
            Person person = selectedPerson.get(idx);
              String phoneNumOfPerson = person.getPhoneNum();
            String resultPhoneNum = MelonPhoneNumber.ConvertToMelonPhoneNumber(phoneNumOfPerson, this);
            // Overwrites the selected Person's number in place with the normalized form before it
            // is collected.
            person.setPhoneNum(resultPhoneNum);

            finalBlackListPhoneList.add(person.getPhoneNum());
            Log.d(LOG_TAG, "modify black list phone, phone=" + person.getPhoneNum());
        }

        // 组装新的phones成json
        Map<String, Object> phoneListMap = new HashMap<String, Object>();
        phoneListMap.put("phones", finalBlackListPhoneList);
        JSONObject jsonObject = JSONObject.fromObject(phoneListMap);

        // 赋给selfProfileJsonObj的black_phone_list
        selfProfileJsonObj.put("black_phone_list", jsonObject);
        SetSelfProfileCallback callback = new SetSelfProfileCallback();
        JSONObject integrityJsonObj = new JSONObject();
        integrityJsonObj.put("Melon-Proto", "SetSelfProfileRequest");
        integrityJsonObj.put("user_id", loginClient.getUserId());
        integrityJsonObj.put("token", loginClient.getCredential());
        integrityJsonObj.put("self_profile", selfProfileJsonObj);
        Log.d(LOG_TAG, "integrityJsonObj="+integrityJsonObj.toString());
        // The result arrives in SetSelfProfileCallback; nothing is saved locally until that
        // callback reports success.
        indexClient.SetSelfProfileWithCallback(integrityJsonObj, callback);        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Navigating up goes explicitly to MainActivityFriendShared and then closes this
            // screen through AppManager.
            Intent intent = new Intent(BlackList.this, MainActivityFriendShared.class);
            startActivity(intent);
            appManager.finishActivity(this);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    // 处理GetSelfProfile请求后的callback
    public class ReadSelfProfileCallback implements IndexClient.Callback {

        @Override
        public void complete(int ret_code) {
            switch (ret_code) {
            case IndexClient.ErrorCode.kSuccess:
                // 首先读取
                selfProfileJsonObj = indexClient.GetCurSelfProfileJsonObj();
                getBlackListFromSelfProfile(selfProfileJsonObj);

                //通过currentBlackListPerson作为初始的selectedPerson
                selectedPerson = currentBlackListPerson;
                Log.d(LOG_TAG, "selectedPerson size=" + selectedPerson.size());
                showSelectedContacts();

                break;
            default:
                // On failure only a log line is written. The grid stays empty and
                // selfProfileJsonObj keeps its earlier value.
                Log.e(LOG_TAG, "ReadSelfProfileCallback ret_code=" + IndexClient.ErrorCodeToString(ret_code));
                break;
            }
        }
    }

    // 处理SetSelfProfile请求后的callback
    public class SetSelfProfileCallback implements IndexClient.Callback {
        @Override
        public void complete(int ret_code) {
            switch (ret_code) {
                case IndexClient.ErrorCode.kSuccess:
                    //获取新的black_phone_list
                    JSONObject blackPhoneListJsonObj = selfProfileJsonObj.getJSONObject("black_phone_list");
                    //将新的black_phone_list写入本地文件
                    melonMetaData.writeBlackListMeta(blackPhoneListJsonObj);

                    // The screen closes only after a successful save. On failure it stays open
                    // with the edited selection.
                    appManager.finishActivity(BlackList.this);
                    break;
                default:
                    Log.e(LOG_TAG, "set self profile failed, error_code=" + IndexClient.ErrorCodeToString(ret_code));
            }
        }
    }

    public CountryCodeManager getCountryCodeMgr() {
        return countryCodeMgr;
    }

    public void setCountryCodeMgr(CountryCodeManager countryCodeMgr) {
        this.countryCodeMgr = countryCodeMgr;
    }
}
