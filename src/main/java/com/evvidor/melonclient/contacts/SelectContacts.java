/*
 * Lets the user tick contacts from the address book and returns the ticked ones as the activity
 * result. The list shows an import-from-group entry at position 0, followed by the address book
 * with any contacts already passed in under selectedPerson removed. Because of that first entry,
 * list position p corresponds to addressBook index p - 1, and selectedTag and the alphabet bar's
 * letter list follow the same layout. Checkbox taps update selectedTag and the selectedNum
 * counter, which drive the confirm button. Confirming collects every tagged contact into the
 * result intent.
 */
package com.evvidor.melonclient.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvidor.melonclient.R;
import com.evvidor.melonclient.app.AppManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 选择联系人的界面，继承自Activity
 */
public class SelectContacts extends Activity {

	private Button confirmButton;
	private AlphabetScrollBar alphabetBar;
	private ListView addressBookListView;
	private ArrayList<Person> addressBook;
	/**
	 * One flag per addressBook entry, 1 for ticked and 0 for not, indexed like addressBook.
	 */
	private ArrayList<Integer> selectedTag;
	/**
	 * Count of flags set to 1, kept in step with selectedTag by onSelectChange.
	 */
	private int selectedNum = 0;
	private AppManager appManager ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_contact);

		//创建一个ArrayList用于显示在ListView
		ArrayList<Object> data = new ArrayList<Object>();
		data.add(getResources().getString(R.string.import_from_group));

		AddressBookProvider addressBookProvider =
				new AddressBookProvider(SelectContacts.this);
		addressBook = addressBookProvider.getAddressBook();
		// Filtering must happen before data is filled and selectedTag is sized, so list rows,
		// flags and addressBook stay aligned.
		filterContacts(addressBook);
		data.addAll(addressBook);
		initSelectedTag();
		LayoutInflater inflater = LayoutInflater.from(SelectContacts.this);
		SelectContactsListAdapter adapter 
					= new SelectContactsListAdapter(data, inflater);
		RelativeLayout addressBookLayout = 
				(RelativeLayout)findViewById(R.id.address_book);
		addressBookListView = (ListView)addressBookLayout.findViewById(R.id.contacts_list);
		addressBookListView.setAdapter(adapter);
		addressBookListView.setOnItemClickListener(new ListViewItemClickListener());

		TextView letterNoticeTextView = 
				(TextView)addressBookLayout.findViewById(R.id.letter_notice);
		alphabetBar = (AlphabetScrollBar)addressBookLayout.
				findViewById(R.id.alphabet_scroll_bar);
		alphabetBar.setTextView(letterNoticeTextView);
		ArrayList<String> letter = new ArrayList<String>();
		// TOP occupies the slot of the header row, so letter index i matches list position i.
		letter.add(AlphabetScrollBar.TOP);
		for (int i = 0; i < addressBook.size(); i++) {
			letter.add(addressBook.get(i).getFirstPhoneticLetter());
		}
		alphabetBar.setOnTouchListener(new AlphabetScrollBarListener(
				addressBookListView, letter));
		
		confirmButton = (Button)findViewById(R.id.select_contact_confirm);
		confirmButton.setOnClickListener(new ConfirmButtonClickListener());
		// Shows confirm(0) and disables the button before any tick.
		setConfirmButtonStatus();
		
		//将选择联系人界面添加到 AppManager 对象管理
        appManager = AppManager.getAppManager();
        appManager.addActivity(this);
	}

	//过滤掉已经选中的联系人，防止重复显示
	private void filterContacts(ArrayList<Person> addressBook) {
		Intent intent = getIntent();
		if (intent != null) {
			ArrayList<Person> selectedPerson;
			selectedPerson = intent.getParcelableArrayListExtra("selectedPerson");
			// Removal relies on Person.equals, so a contact matches only when both name and number
			// are the same.
			if (selectedPerson != null && !selectedPerson.isEmpty()) {
				Iterator<Person> iter = addressBook.iterator();
				while (iter.hasNext()) {
					Person person = iter.next();
					if (selectedPerson.indexOf(person) != -1) {
						iter.remove();
					}
				}
			}
		}
	}
	
	private void initSelectedTag() {
		selectedTag = new ArrayList<Integer>();
		for (int i = 0; i < addressBook.size(); i++) {
			selectedTag.add(0);
		}
	}
	
	//处理复选框选中改变的事件处理程序
	private void onSelectChange(int position, boolean isChecked) {
		// Positions outside the flag list are ignored and leave the button unchanged.
		if (position < selectedTag.size()) {
			if (isChecked) {
				selectedTag.set(position, 1);
				selectedNum += 1;
			} else {
				selectedTag.set(position, 0);
				selectedNum -= 1;
			}
			setConfirmButtonStatus();
		}
	}
	
	//重新设置“确认”按钮的状态
	private void setConfirmButtonStatus() {
		String confirm = getResources().getString(R.string.confirm);
		// For example, with three ticks the text becomes the confirm string followed by (3).
		confirmButton.setText(confirm + "(" + selectedNum + ")");
		if (selectedNum > 0) {
			confirmButton.setEnabled(true);
		} else {
			confirmButton.setEnabled(false);
		}
	}
	
	//“确认”按钮的事件处理程序
	private void onConfirm() {
		ArrayList<Person> selectedPerson = new ArrayList<Person>();
		for (int i = 0; i < selectedTag.size(); i++) {
			// The result follows address-book order, not the order in which contacts were ticked.
			if (selectedTag.get(i) == 1) {
				selectedPerson.add(addressBook.get(i));
			}
		}
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("selectedPerson", selectedPerson);
		setResult(RESULT_OK, intent);
		appManager.finishActivity(SelectContacts.this);
	}
	
	//ListView中Item选择改变后监听函数
	private class ListViewItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Position 0 is the import entry, which has no checkbox and does nothing here.
			if (position != 0) {
				SelectContactsListAdapter.ViewHolder holder = (SelectContactsListAdapter.ViewHolder)view.getTag();
				CheckBox cb = holder.cb;
				cb.toggle();
				// Shifted by one to turn the list position into the addressBook index.
				onSelectChange(position - 1, cb.isChecked());
			}
		}
	}

	//“确认”按钮事件监听函数
	private class ConfirmButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onConfirm();
		}
	}
	
	//显示联系人列表的自定义Adapter
	private class SelectContactsListAdapter extends BaseListAdapter {

		static class ViewHolder {  
            public TextView  letterTag;  
            public LinearLayout letterTagLayout;
            public TextView elementName; 
            public CheckBox cb;
        }
		 
		private final LayoutInflater inflater;
		
		public SelectContactsListAdapter(ArrayList<?> data, LayoutInflater inflater) {
			super(data);
			this.inflater = inflater;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.address_book_selector_list, null);
				LinearLayout letterTagLayout = (LinearLayout)view.
						findViewById(R.id.letter_tag_layout);
				TextView letterTag = (TextView)letterTagLayout.
						findViewById(R.id.letter_tag);
				LinearLayout elementLayout = (LinearLayout)view.
						findViewById(R.id.list_element);
				TextView elementName = (TextView)elementLayout.
						findViewById(R.id.list_element_name);
				CheckBox cb = (CheckBox)elementLayout.findViewById(R.id.list_checkbox);
                holder= new ViewHolder();  
                holder.letterTagLayout = letterTagLayout;
                holder.letterTag = letterTag;
                holder.elementName = elementName;
                holder.cb = cb;
                view.setTag(holder);  
			} else {
				holder = (ViewHolder)view.getTag();
				// A recycled row may still show an earlier letter header or tick, so both are
				// reset before the row is filled.
				holder.letterTagLayout.setVisibility(View.GONE);
				holder.cb.setChecked(false);
			}
			
			if (position == 0) {
				String importFromGroup = (String)data.get(position);
				holder.elementName.setText(importFromGroup);
				// The import entry hides its checkbox. Contact rows make it visible again further
				// down, since rows are reused.
				holder.cb.setVisibility(View.GONE);
			} else if (position > 0){
				Person person = (Person)data.get(position);
				holder.elementName.setText(person.getName());
				String letter = person.getFirstPhoneticLetter();
				// A letter header is shown on the first contact and wherever the letter changes.
				// For rows Alice(A), Amy(A), Bob(B) at positions 1 to 3, headers appear at 1 and 3
				// only.
				if (position != 1) {
					String preLetter = ((Person)data.get(position - 1)).
							getFirstPhoneticLetter();
					if (!letter.equals(preLetter)) {
						holder.letterTag.setText(letter);
						holder.letterTagLayout.setVisibility(View.VISIBLE);
					}
				} else {
					holder.letterTag.setText(letter);
					holder.letterTagLayout.setVisibility(View.VISIBLE);
				}
				holder.cb.setVisibility(View.VISIBLE);
				// The tick is restored from selectedTag, so a row scrolled out and back keeps its
				// state.
				holder.cb.setChecked(selectedTag.get(position - 1) == 1);
			}

			return view;
		}
		
	}
	
}
