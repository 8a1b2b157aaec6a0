/*
 * Collects a star rating and free-text suggestion and submits them as a feedback request. onCreate
 * sets a rating listener that toasts the value. The submit menu item (id 0) checks that the text
 * is not empty before submitFeedback builds a JSON map with LoginClient credentials and passes it
 * to IndexClient with FeedbackCallback. The callback sends code 0 to a success dialog whose
 * confirm button closes the activity, and any other code to an error dialog that leaves it open.
 */
package com.evvidor.melonclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.sdk.IndexClient;
import com.evvidor.melonclient.sdk.LoginClient;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class SuggestionFeedback extends Activity
{
    static final String LOG_TAG = SuggestionFeedback.class.getSimpleName();

    private EditText suggestionText;
    private RatingBar gradeRatingBar;

    private AppManager appManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.suggestion_feedback);

        gradeRatingBar = (RatingBar) findViewById(R.id.ratingBar_grade);
        gradeRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
        {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
            {
                // Float.toString gives, for example, "current grade is 3.5" for three and a half
                // stars.
                String hint = "current grade is " + Float.toString(rating);
                Toast.makeText(getApplicationContext(), hint, Toast.LENGTH_LONG).show();
            }
        });

        suggestionText = (EditText) findViewById(R.id.editText_suggestion);
        
        appManager = AppManager.getAppManager();
    	appManager.addActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        CreateMenu(menu);
        
        // Returning true keeps the menu visible whatever the superclass returned.
        return true;
    }
    
    private void CreateMenu(Menu menu) 
	{
		MenuItem mSubmit = menu.add(0, 0, 0, R.string.submit_text);
		{
			mSubmit.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // MenuChoice always returns true, so every item counts as handled and the superclass is
        // never asked.
        return MenuChoice(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Skips the superclass and always lets the menu show unchanged.
        return true;
    }

    private boolean MenuChoice(MenuItem item)
    {
        switch(item.getItemId())
        {
            case 0:
                // Only a length of zero is rejected, so text made only of spaces is still
                // submitted.
                if(suggestionText.getText().length() == 0)
                {
                    Toast.makeText(this, R.string.feedback_hint, Toast.LENGTH_LONG).show();
                }
                else
                {
                    submitFeedback();
                }
                break;
            // The action bar home button opens MainActivityFriendShared and closes this screen
            // through AppManager.
            case android.R.id.home:
            	Intent intent = new Intent(this, MainActivityFriendShared.class);
            	startActivity(intent);
            	appManager.finishActivity(this);
            default:
                break;
        }

        return true;
    }

    private void submitFeedback()
    {
        // LoginClient supplies the user id, credential and endpoint used below.
        LoginClient loginClient = LoginClient.GetInstance("http://api.example:10000");

        /***具体数据***/
        Map<Object, Object> map = new HashMap<Object, Object>();
        // 协议名称
        map.put("Melon-Proto", "FeedbackRequest");
        map.put("user_id", loginClient.getUserId());
        // token
        map.put("token", loginClient.getCredential());
        // score
        map.put("score", gradeRatingBar.getRating());
        map.put("feedback_msg", suggestionText.getText().toString());
        // json-lib turns the map into JSON; the rating stays a float number, for example 4.0 for
        // four stars.
        JSONObject jsonObject = JSONObject.fromObject(map);
        
        IndexClient indexClient = IndexClient.GetInstance("http://" + loginClient.getEndPoint());
        // The result comes back through FeedbackCallback.complete.
        indexClient.FeedbackWithCallback(jsonObject, new FeedbackCallback());
    }

    private class FeedbackCallback implements IndexClient.Callback
    {
        @Override
        public void complete(int errorCode)
        {
            // Zero is the only code treated as success.
            if (errorCode == 0)
            {
                onSubmitFeedbackSuccess();
            }
            else
            {
                onSubmitFeedbackFailed(errorCode);
            }
        }
    }

    private void onSubmitFeedbackSuccess()
    {
        Log.i(LOG_TAG, "submit feedback success");
        // The activity closes only when the user confirms this dialog, so the success message is
        // seen first.
        new AlertDialog.Builder(this)
            .setTitle(R.string.prompt_dialog_title)
            .setMessage(R.string.submit_feedback_success_text)
            .setPositiveButton(R.string.confirm,
            		new DialogInterface.OnClickListener()
            		{
						@Override
						public void onClick(DialogInterface dialog,
								int which)
						{
							dialog.dismiss();
							appManager.finishActivity(SuggestionFeedback.this);
						}
			}).show();
    }

    private void onSubmitFeedbackFailed(int errorCode)
    {
        Log.e(LOG_TAG, "submit feedback failed, error_code=" + errorCode);
        // The message joins the request error text with IndexClient's wording for the code. No
        // button is added and the activity stays open, so the user can edit and submit again.
        new AlertDialog.Builder(this)
            .setIcon(getResources().getDrawable(R.drawable.login_error_icon))
            .setTitle(R.string.prompt_dialog_title)
            .setMessage(getResources().getString(R.string.request_error_message) + IndexClient.ErrorCodeToString(errorCode))
            .create()
            .show();
    }
}
