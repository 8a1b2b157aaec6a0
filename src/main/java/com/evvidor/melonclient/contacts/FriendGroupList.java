/*
 * Lists friend groups in a ListView and opens FriendGroupDetail for the tapped group. The group
 * names are five fixed strings wrapped by FriendGroupListAdapter. Every tap, whatever its
 * position, starts the detail screen with an empty contact list.
 */
package com.evvidor.melonclient.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evvidor.melonclient.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理朋友分组的界面，显示为一个ListView
 * 需要Adapter来包装单个分组元素为视图，点击分组时显示FriendGroupDetail
 */
public class FriendGroupList extends Activity {
    private ListView friendGroupList;
    private FriendGroupListAdapter friendGroupListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_group_list);

        friendGroupList = (ListView)findViewById(R.id.friend_group_list);
        List<String> friendGroupNames = new ArrayList<String>();
        // The group names are hard-coded here rather than loaded.
        friendGroupNames.add("Heats");
        friendGroupNames.add("Lakers");
        friendGroupNames.add("Spurs");
        friendGroupNames.add("Kings");
        friendGroupNames.add("Bulls");
        friendGroupListAdapter = new FriendGroupListAdapter(this, friendGroupNames);

        friendGroupList.setAdapter(friendGroupListAdapter);
        friendGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Intent intent = new Intent(FriendGroupList.this, FriendGroupDetail.class);
                // position and id are not used, so every group opens with the same empty list
                // under currentSharedPerson.
                intent.putParcelableArrayListExtra("currentSharedPerson", new ArrayList<Person>());
                // Started with startActivity, so the result the detail screen sets is not
                // delivered back here.
                startActivity(intent);        
            }
        });
    }
    
}
