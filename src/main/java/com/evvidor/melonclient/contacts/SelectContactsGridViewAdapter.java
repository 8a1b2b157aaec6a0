/*
 * Backs the grid of selected contacts and also serves as its item click listener. The cells depend
 * on the mode. NORMAL shows every person, then an add cell, then a remove cell. DELETE shows only
 * the persons, each with a delete marker. ADD is used when the list is empty and shows just the
 * add cell. A click on a person cell either reports that person or, in DELETE mode, removes them;
 * the add cell asks the listener to pick more contacts, and the remove cell switches to DELETE.
 * Every list or mode change goes through refreshUI, which redraws the grid and calls the
 * OnDataSetChanged listener, so that listener must be set before update or any item click.
 */
package com.evvidor.melonclient.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvidor.melonclient.R;

import java.util.ArrayList;

public class SelectContactsGridViewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private Mode mode;
    /**
     * Holds the list passed in, not a copy, so removals made in DELETE mode change the caller's
     * list too.
     */
    private ArrayList<Person> persons;
    private final LayoutInflater inflater;
    private OnClickContactsListener clickContactListener;
    private OnClickAddContactsListener clickAddContactListener;
    private OnDataSetChanged onDataSetChanged;


    public SelectContactsGridViewAdapter(Context context, ArrayList<Person> persons) {
        inflater = LayoutInflater.from(context);
        this.persons = persons;
        initMode();
    }

    public void setOnClickContactListener(OnClickContactsListener listener) {
        this.clickContactListener = listener;
    }

    public void setOnClickAddContactListener(OnClickAddContactsListener listener) {
        this.clickAddContactListener = listener;
    }

    public void setOnDataSetChanged(OnDataSetChanged onDataSetChanged) {
        this.onDataSetChanged = onDataSetChanged;
    }

    /**
     * Replaces the list and recomputes the mode from scratch, so a grid left in DELETE mode
     * returns to NORMAL or ADD.
     */
    public void update(ArrayList<Person> persons) {
        this.persons = persons;
        initMode();
        refreshUI();
    }

    @Override
    public int getCount() {
        // With 3 persons, NORMAL gives 5 cells: indices 0 to 2 are persons, 3 is the add cell and
        // 4 the remove cell. DELETE gives 3 cells. With an empty list, ADD gives 1 cell, and index
        // 0 equals persons.size(), so getView draws the add cell.
        int count = 0;
        switch (mode) {
            case ADD:
                count = 1;
                break;
            case DELETE:
                count = persons.size();
                break;
            case NORMAL:
                count = persons.size() + 2;
                break;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.selected_contacts_grid_item, null);
            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.delIcon = (ImageView) convertView.findViewById(R.id.item_del);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Name and delete icon are hidden first because a recycled view may still show them from a
        // previous person cell.
        viewHolder.name.setVisibility(View.GONE);
        viewHolder.delIcon.setVisibility(View.GONE);
        if (position < persons.size()) {
            viewHolder.avatar.setImageResource(R.drawable.default_avatar);
            viewHolder.name.setText(persons.get(position).getName());
            viewHolder.name.setVisibility(View.VISIBLE);
            if (mode == Mode.DELETE) {
                viewHolder.delIcon.setVisibility(View.VISIBLE);
            }
        } else if (position == persons.size()) {
            viewHolder.avatar.setImageResource(R.drawable.plus_sign);
        } else if (position == persons.size() + 1) {
            viewHolder.avatar.setImageResource(R.drawable.minus_sign);
        }
        return convertView;
    }

    private static class ViewHolder {
        public ImageView avatar;
        public TextView name;
        public ImageView delIcon;
    }

    /**
     * Never chooses DELETE; that mode is entered only by clicking the remove cell.
     */
    private void initMode() {
        if (persons.isEmpty()) {
            this.mode = Mode.ADD;
        } else {
            this.mode = Mode.NORMAL;
        }
    }

    private void refreshUI() {
        notifyDataSetChanged();
        onDataSetChanged.onDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the same position mapping as getView: persons first, then the add cell at
        // persons.size(), then the remove cell one after it.
        if (position < persons.size()) {
            if (mode == Mode.DELETE) {
                persons.remove(position);
                // Removing the last person switches to ADD so the add cell appears. Otherwise the
                // grid stays in DELETE until update is called.
                if (persons.isEmpty()) {
                    mode = Mode.ADD;
                }
                refreshUI();
            } else {
                Person person = persons.get(position);
                clickContactListener.onClick(person);
            }
        } else if (position == persons.size()) {
            clickAddContactListener.onClick();
        } else if (position == persons.size() + 1) {
            mode = Mode.DELETE;
            refreshUI();
        }
    }

    public enum Mode {
        ADD, DELETE, NORMAL
    }

    public interface OnClickContactsListener {
        void onClick(Person person);
    }

    public interface OnClickAddContactsListener {
        void onClick();
    }

    public interface OnDataSetChanged {
        void onDataSetChanged();
    }
}
