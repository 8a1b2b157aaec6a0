/*
 * Shows the phone's contacts as a list headed by a group entry, with a letter bar beside it for
 * jumping between initials. onCreate loads contacts through AddressBookProvider, already sorted by
 * initial. It puts a group label at position 0 and the Person objects after it. It also builds a
 * parallel letters list whose index i names the initial of list row i, and the bar's listener uses
 * that shared indexing to scroll. Tapping row 0 opens the friend group list; the home button
 * returns to the main screen.
 */
package com.evvidor.melonclient.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvidor.melonclient.MainActivityFriendShared;
import com.evvidor.melonclient.R;
import com.evvidor.melonclient.app.AppManager;

import java.util.ArrayList;

public class AddressBook extends Activity {
	private ArrayList<Person> addressBook;
	private ListView addressBookListView;
	private AppManager appManager;
	private AlphabetScrollBar alphabetBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_book);
		// Mixed list: index 0 holds a String and every later index a Person; the adapter relies on
		// this layout.
		ArrayList<Object> listData = new ArrayList<Object>();
		
		listData.add(getResources().getString(R.string.group));

		AddressBookProvider provider = new AddressBookProvider(this);
		addressBook = provider.getAddressBook();
		
		listData.addAll(addressBook);

		final LayoutInflater inflater = LayoutInflater.from(this);
		addressBookListView = (ListView) findViewById(R.id.contacts_list);
		AddressBookListAdapter listAdapter = new AddressBookListAdapter(listData, inflater);
		addressBookListView.setAdapter(listAdapter);
		
		addressBookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the group row reacts to taps; taps on contact rows do nothing here.
				if (position == 0) {
					Intent intent = new Intent(AddressBook.this, FriendGroupList.class);
					startActivity(intent);
				}
			}
			
		});	
		
		
		TextView letterNoticeTextView = (TextView)findViewById(R.id.letter_notice); 
		alphabetBar = (AlphabetScrollBar)findViewById(R.id.alphabet_scroll_bar);
		
		alphabetBar.setTextView(letterNoticeTextView);		
		ArrayList<String> letters = new ArrayList<String>();
		// TOP takes index 0 so letters stays aligned with listData, where the group row sits at 0;
		// touching the arrow therefore scrolls to the top.
		letters.add(AlphabetScrollBar.TOP);

		// Adds one entry per contact, duplicates included. The listener picks the first index with
		// a given letter, which is the first contact of that letter's run because the list is
		// sorted by letter.
		for (int i = 0; i < addressBook.size(); i++) {
			letters.add(addressBook.get(i).getFirstPhoneticLetter());
		}
		
		alphabetBar.setOnTouchListener(new AlphabetScrollBarListener(addressBookListView, letters));
		
		appManager = AppManager.getAppManager();
		appManager.addActivity(this);
	}

	private class AddressBookListAdapter extends BaseListAdapter {

		private final LayoutInflater inflater;

		public AddressBookListAdapter(ArrayList<?> data, LayoutInflater inflater) {
			super(data);
			this.inflater = inflater;
		}
		
		/**
		 * Reuses convertView and its ViewHolder when given. Every branch below must therefore set
		 * visibility explicitly, because a recycled row may still show a letter tag from its last
		 * use.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder viewHolder;

			if (rowView == null) {
				rowView = inflater.inflate(R.layout.address_book_list,
						null);
				viewHolder = new ViewHolder();
				viewHolder.letterTagLayout = (LinearLayout) rowView
						.findViewById(R.id.letter_tag_layout);
				viewHolder.letterTag = (TextView) viewHolder.letterTagLayout
						.findViewById(R.id.letter_tag);
				viewHolder.elementName = (TextView) rowView
						.findViewById(R.id.list_element_name);

				viewHolder.avatar = (ImageView) rowView
						.findViewById(R.id.avatar);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}

			if (position == 0) {
				String group = (String) data.get(position);
				viewHolder.elementName.setText(group);
				viewHolder.letterTagLayout.setVisibility(View.GONE);
				viewHolder.avatar.setImageResource(R.drawable.group_avtar);
			} else if (position > 0) {
				Person person = (Person) data.get(position);
				viewHolder.elementName.setText(person.getName());
				viewHolder.avatar.setImageResource(R.drawable.default_avatar);
				String firstLetter = person.getFirstPhoneticLetter();
				// A tag heads each run of same-letter contacts. Position 1 is tested first because
				// index 0 holds a String, and casting it to Person would throw. For example,
				// initials A, A, B at positions 1 to 3 show tags at 1 and 3.
				if (position == 1
						|| !firstLetter.equals(((Person) data
								.get(position - 1)).getFirstPhoneticLetter())) {
					viewHolder.letterTag.setText(firstLetter);
					viewHolder.letterTagLayout.setVisibility(View.VISIBLE);
				} else {
					viewHolder.letterTagLayout.setVisibility(View.GONE);
				}
			}

			return rowView;
		}

		private class ViewHolder {
			public LinearLayout letterTagLayout;
			public TextView letterTag;
			public TextView elementName;
			public ImageView avatar;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			// Goes back by starting the main activity, then closes this one through AppManager.
			Intent intent = new Intent(this, MainActivityFriendShared.class);
			startActivity(intent);
			appManager.finishActivity(AddressBook.this);
			return true;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}
}
