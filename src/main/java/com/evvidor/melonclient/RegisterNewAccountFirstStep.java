/*
 * First registration step: collects a calling code and phone number and passes them to the second
 * step. The phone field is prefilled from the SIM when a non-empty number is available. Choosing a
 * spinner entry copies the calling code at the same position into a text view, and the Next button
 * forwards that text and the typed number as extras.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.utils.SIMCardInfo;

public class RegisterNewAccountFirstStep extends Activity {
	static final String LOG_TAG = RegisterNewAccountFirstStep.class.getSimpleName();

	private Button nextStepButton;
	private TextView countryCodeTextView;
	private EditText phoneNumEditText;
	private Spinner countriesSpinner;
	private String callingCodes[] = null;

	private AppManager appManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_new_account_first_step);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Spinner positions index this array directly, so its order must match the countries list;
		// a spinner with more entries than the array would throw at the lookup in onItemSelected.
		callingCodes = getResources().getStringArray(R.array.calling_code);

		countryCodeTextView = (TextView) findViewById(R.id.country_code);

		countriesSpinner = (Spinner) findViewById(R.id.countries_list);
		countriesSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());

		phoneNumEditText = (EditText) findViewById(R.id.phone_num_edit_text);

		SIMCardInfo simCardInfo = new SIMCardInfo(RegisterNewAccountFirstStep.this);
		String phoneNum = simCardInfo.getNativePhoneNumber();
		if (phoneNum != null && !phoneNum.isEmpty()) {
			phoneNumEditText.setText(phoneNum);
		}

		nextStepButton = (Button) findViewById(R.id.register_next_step_button);
		nextStepButton.setOnClickListener(new NextStepButtonClickListener());

		appManager = AppManager.getAppManager();
		appManager.addActivity(RegisterNewAccountFirstStep.this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(LOG_TAG, "onOptionsItemSelected. id=" + item.getItemId());
		boolean ret = true;
		switch (item.getItemId()) {
		// Up opens Login explicitly and finishes this screen rather than relying on the back
		// stack.
		case android.R.id.home:
			Intent intent = new Intent(RegisterNewAccountFirstStep.this, Login.class);
			startActivity(intent);
			appManager.finishActivity(RegisterNewAccountFirstStep.this);
			break;

		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			countryCodeTextView.setText(callingCodes[position]);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	private class NextStepButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String phoneNum = phoneNumEditText.getText().toString();

			// Only an exactly empty string is rejected; a number made of spaces is passed on.
			if (phoneNum.equals("")) {
				Toast.makeText(getApplicationContext(), R.string.input_phone_number_reminder, Toast.LENGTH_SHORT)
						.show();
				return;
			} else {
				Intent intent = new Intent();
				// The code is read from the text view at click time, so it reflects the latest
				// spinner selection.
				intent.putExtra("countryCode", countryCodeTextView.getText().toString());
				intent.putExtra("phoneNum", phoneNum);

				intent.setClass(RegisterNewAccountFirstStep.this, RegisterNewAccountSecondStep.class);
				// This screen is not finished, so pressing Up in the second step returns here with
				// the typed values intact.
				startActivity(intent);
			}

		}

	}
}
