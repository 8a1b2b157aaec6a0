/*
 * Shows the contacts of one friend group in a grid and hands back the edited selection. The finish
 * button starts disabled and is enabled by the first change to the selection. Pressing it puts
 * selectedPerson into the result intent under the key selectedPerson, sets RESULT_OK and closes
 * the screen through AppManager.
 */
package com.evvidor.melonclient.contacts;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evvidor.melonclient.R;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.view.PhotoGridView;

/**
 * 显示朋友分组详情
 * 继承ShowSelectedContactsActivity，显示已选好友
 * 点击完成按钮后通过setResult返回已选好友
 */
public class FriendGroupDetail extends ShowSelectedContactsActivity {
    private AppManager appManager;
    private TextView friendGroupNameView;
    private Button finishBtn;

    @Override
    protected void init() {
        setContentView(R.layout.friend_group_detail);
        
        setFriendGroupNameView((TextView)findViewById(R.id.friend_group_name));
        
        finishBtn = (Button)findViewById(R.id.finish);
        // Disabled so an unchanged group cannot be returned.
        finishBtn.setEnabled(false);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("selectedPerson", selectedPerson);
                setResult(RESULT_OK, intent);
                appManager.finishActivity(FriendGroupDetail.this);
            }
        });
        
        selectedContactsGridView = (PhotoGridView)findViewById(R.id.select_contact_gridview);
        // Displays whatever selectedPerson already holds as soon as the layout is set up.
        showSelectedContacts();
        appManager = AppManager.getAppManager();
        appManager.addActivity(this);
    }

    @Override
    protected void onSelectedContactsChanged() {
        finishBtn.setEnabled(true);
    }

    public TextView getFriendGroupNameView() {
        return friendGroupNameView;
    }

    public void setFriendGroupNameView(TextView friendGroupNameView) {
        this.friendGroupNameView = friendGroupNameView;
    }

}
