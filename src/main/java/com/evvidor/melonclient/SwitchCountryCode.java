/*
 * Lists country names, and tapping one returns the matching calling code in a "CountryCode" result
 * extra, then closes the list. The tapped row's text is looked up in the full countries array, and
 * the same index is read from calling_code.
 */
package com.evvidor.melonclient;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evvidor.melonclient.app.AppManager;

public class SwitchCountryCode extends ListActivity implements AdapterView.OnItemClickListener
{
    private String[] callingCodes = null;
    /**
     * Never changed, so every result goes back with code 0, the value of Activity.RESULT_CANCELED.
     */
    private int resultCode = 0;
    private AppManager appManager;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String[] countries = getResources().getStringArray(R.array.countries);
        setListAdapter(new ArrayAdapter<String>(this, R.layout.switch_country_code_item, countries));

        ListView listView = getListView();
        listView.setOnItemClickListener(this);
        // With text filtering on, a row's position may not match its array index, which is why the
        // tapped item's value is looked up instead.
        listView.setTextFilterEnabled(true);
        
        appManager = AppManager.getAppManager();
    	appManager.addActivity(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        callingCodes = getResources().getStringArray(R.array.calling_code);
        Intent intent = new Intent();
        // Looks up the country name in the unfiltered array and reads calling_code at that index,
        // so both arrays must have the same order and length.
        intent.putExtra("CountryCode", callingCodes[java.util.Arrays.asList(getResources().getStringArray(R.array.countries)).indexOf(parent.getItemAtPosition(position))]);
        setResult(resultCode, intent);
        
        appManager.finishActivity(this);
    }
}
