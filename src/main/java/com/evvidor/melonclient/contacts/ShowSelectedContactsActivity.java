/*
 * Base activity that shows the contacts already chosen for sharing in a grid and lets the user add
 * more. It reads the initial list from the launching intent, then hands control to the subclass's
 * init. That init must assign selectedContactsGridView before calling showSelectedContacts.
 * Tapping the add cell starts SelectContacts for a result, and the returned people are appended to
 * the selection. Every adapter refresh is reported to the subclass through
 * onSelectedContactsChanged.
 */
package com.evvidor.melonclient.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvidor.melonclient.view.PhotoGridView;

import java.util.ArrayList;

public abstract class ShowSelectedContactsActivity extends Activity {

    protected static final int SELECT_CONTACTS_REQUEST_CODE = 1;

    protected PhotoGridView selectedContactsGridView;

    protected ArrayList<Person> selectedPerson = new ArrayList<Person>();
    private SelectContactsGridViewAdapter selectContactGridViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default empty list with the one sent under "currentSharedPerson".
        selectedPerson = getIntent().getParcelableArrayListExtra("currentSharedPerson");
        init();
    }

    protected abstract void init();

    protected void showSelectedContacts() {
        selectContactGridViewAdapter = new SelectContactsGridViewAdapter(this, selectedPerson);
        selectContactGridViewAdapter.setOnClickContactListener(new SelectContactsGridViewAdapter.OnClickContactsListener() {
            @Override
            public void onClick(Person person) {

            }
        });

        selectContactGridViewAdapter.setOnClickAddContactListener(new SelectContactsGridViewAdapter.OnClickAddContactsListener() {
            @Override
            public void onClick() {
                selectContact();
            }
        });

        selectContactGridViewAdapter.setOnDataSetChanged(new SelectContactsGridViewAdapter.OnDataSetChanged() {
            @Override
            public void onDataSetChanged() {
                onSelectedContactsChanged();
            }
        });
        // The same adapter supplies the cells and handles their clicks.
        selectedContactsGridView.setAdapter(selectContactGridViewAdapter);
        selectedContactsGridView.setOnItemClickListener(selectContactGridViewAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for this request code is merged, and a missing or empty list leaves
        // the selection unchanged. addAll appends without removing people who are already
        // selected.
        if (resultCode == RESULT_OK && requestCode == SELECT_CONTACTS_REQUEST_CODE) {
            ArrayList<Person> newSelectedPerson = data.getParcelableArrayListExtra("selectedPerson");
            if (newSelectedPerson != null && !newSelectedPerson.isEmpty()) {
                selectedPerson.addAll(newSelectedPerson);
                selectContactGridViewAdapter.update(selectedPerson);
            }
        }
    }

    private void selectContact() {
        Intent intent = new Intent(this, SelectContacts.class);
        // The current selection is sent under the same key that the result is read from.
        intent.putParcelableArrayListExtra("selectedPerson", selectedPerson);
        startActivityForResult(intent, SELECT_CONTACTS_REQUEST_CODE);
    }

    protected abstract void onSelectedContactsChanged();
}
