/*
 * Periodically refreshes the stored profile of the signed-in user and then of each contact in that
 * user's address book. start builds the profile store and the clients once, then schedules run on
 * a single background thread at a fixed rate. Each run asks the index client for the user's own
 * profile. Its callback saves that profile, collects the address book phones and requests their
 * profiles, and the friend callback saves each one. The callbacks read the result from the index
 * client rather than from an argument, so they depend on that client holding the latest reply.
 */
package com.evvidor.melonclient.profile;

import android.util.Log;

import com.evvidor.melonclient.sdk.IndexClient;
import com.evvidor.melonclient.sdk.LoginClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class UpdateProfileTask implements Runnable {

    private static final String LOG_TAG = UpdateProfileTask.class.getSimpleName();

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile UpdateProfileTask INSTANCE;

    /**
     * Guarded by the instance lock in start; once set, a second start throws.
     */
    private boolean isStart;
    private ProfileOperator profileOperator;
    private LoginClient loginClient;
    private IndexClient indexClient;

    public static UpdateProfileTask getInstance() {
        if (INSTANCE == null) {
            synchronized (UpdateProfileTask.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UpdateProfileTask();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * The fields set here are what run and both callbacks use, so nothing may be run before start.
     */
    public void start(String myPhone, int intervalInSec) {
        synchronized (this) {
            if (isStart) {
                throw new IllegalStateException(UpdateProfileTask.class.getSimpleName() + " already start");
            }
            profileOperator = new ProfileOperator(myPhone);
            loginClient = LoginClient.GetInstance("http://login.example:10000");
            // The index endpoint comes from the login client, so that client must be obtained
            // first.
            indexClient = IndexClient.GetInstance("http://" + loginClient.getEndPoint());

            // 开启更新定时器
            ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
            // An initial delay of 0 runs the first refresh at once; with one thread, a run that
            // overruns its slot delays the next instead of overlapping it, and an exception
            // escaping run stops all later runs.
            service.scheduleAtFixedRate(this, 0, intervalInSec, TimeUnit.SECONDS);
            // Set only after scheduling, so an exception above leaves start callable again.
            isStart = true;
        }
    }

    @Override
    public void run() {
        // Only the user's own profile is fetched here; friend profiles follow from its callback.
        getSelfProfile();
    }

    private void getSelfProfile() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("Melon-Proto", "GetSelfProfileRequest");
        // Credentials are read from the login client on every run, so each request carries the
        // current values.
        params.put("user_id", loginClient.getUserId());
        params.put("token", loginClient.getCredential());
        JSONObject jsonParams = JSONObject.fromObject(params);
        GetSelfProfileCallback cb = new GetSelfProfileCallback();
        this.indexClient.GetSelfProfileWithCallback(jsonParams, cb);
    }

    private void getFriendProfile(List<String> phones) {
        // A set of one-entry maps; equal maps merge, so a phone listed twice in the address book
        // is sent once.
        Set<Map<String, Object>> pairs = new HashSet<Map<String, Object>>();
        for (int i = 0; i < phones.size(); i++) {
            Map<String, Object> onePhone = new HashMap<String, Object>();
            onePhone.put("phone", phones.get(i));
            pairs.add(onePhone);
        }
        Map<String, Object> friends = new HashMap<String, Object>();
        // Request shape: friends -> pairs -> [{phone: ...}, ...].
        friends.put("pairs", pairs);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("Melon-Proto", "GetFriendProfileRequest");
        params.put("user_id", loginClient.getUserId());
        params.put("token", loginClient.getCredential());
        params.put("friends", friends);

        JSONObject jsonParams = JSONObject.fromObject(params);
        GetFriendProfileCallback cb = new GetFriendProfileCallback();
        this.indexClient.GetFriendProfileWithCallback(jsonParams, cb);
    }

    private class GetSelfProfileCallback implements IndexClient.Callback {
        @Override
        public void complete(int errorCode) {
            Log.d(LOG_TAG, "GetSelfProfileCallback, errorCode=" + errorCode);
            // Only code 0 is handled; any other code is just logged and nothing is saved.
            switch (errorCode) {
                case 0:
                    JSONObject selfProfile = indexClient.GetCurSelfProfileJsonObj();
                    Log.d(LOG_TAG, "GetSelfProfileCallback, JsonSelfProfile=" + selfProfile.toString());
                    // Saved before the address book is read. writeProfile alters only the "icon"
                    // entry, so "address_book" is still intact.
                    profileOperator.writeProfile(selfProfile);
                    // getJSONObject and getJSONArray throw if the entries are missing, which ends
                    // this callback before any friend request is sent.
                    JSONObject jsonAddressBook = selfProfile.getJSONObject("address_book");
                    List<String> phones = new ArrayList<String>();
                    JSONArray jsonAddressBookItems = jsonAddressBook.getJSONArray("items");
                    for (int i = 0; i < jsonAddressBookItems.size(); i++) {
                        String phone = jsonAddressBookItems.getJSONObject(i).getString("phone");
                        phones.add(phone);
                    }
                    // Called even when the address book is empty, which sends an empty pairs set.
                    getFriendProfile(phones);
                    break;
            }
        }
    }

    private class GetFriendProfileCallback implements IndexClient.Callback {
        @Override
        public void complete(int errorCode) {
            Log.d(LOG_TAG, "GetFriendProfileCallback, errorCode=" + errorCode);
            // Non-zero codes leave the stored friend profiles as they were.
            switch (errorCode) {
                case 0:
                    JSONObject jsonFriendProfileList = indexClient.GetCurFriendProfileListJsonObj();
                    Log.d(LOG_TAG, "GetFriendProfileCallback, JsonFriendProfile=" + jsonFriendProfileList.toString());
                    // Each element of profiles is handed to writeProfile in the same shape as a
                    // self profile, keyed by its own phone.
                    JSONArray jsonFriendProfiles = jsonFriendProfileList.getJSONArray("profiles");
                    for (int i = 0; i < jsonFriendProfiles.size(); i++) {
                        // Each friend is saved on its own. An entry with an unusable phone is
                        // logged and skipped inside writeProfile.
                        profileOperator.writeProfile(jsonFriendProfiles.getJSONObject(i));
                    }
                    break;
            }
        }
    }
}
