/*
 * Second registration step: shows the number from the first step, collects a confirmed password,
 * an optional avatar and agreement to the service terms. Register checks the two passwords, stores
 * their MD5 hash, and posts a GetCaptchaRequest for the displayed number. On success, the hash,
 * phone number, country code and any chosen avatar bitmap are bundled for the third step, and this
 * screen finishes. UserRegisterCallback handles a register reply by saving the account name and
 * the avatar image, then opening MainActivityFriendShared.
 */
package com.evvidor.melonclient;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evvidor.melonclient.app.AppConfig;
import com.evvidor.melonclient.app.AppManager;
import com.evvidor.melonclient.file.FileOperator;
import com.evvidor.melonclient.sdk.LoginClient;
import com.evvidor.melonclient.utils.MD5;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class RegisterNewAccountSecondStep extends AvatarActivity {
    private static final String LOG_TAG = RegisterNewAccountSecondStep.class.getSimpleName();

    private ImageView imgButton;
    private TextView serviceAgreementTextView;
    private Button registerButton;
    private TextView registeredPhoneNumTextView;
    private RadioButton agreeButton;
    private EditText inputPasswdEditView1;
    private EditText inputPasswdEditView2;

    private LoginClient loginClient;

    private String passwordHashString;

    private AppManager appManager;

    /**
     * init runs before loginClient is set; this is fine because the client is first used only in a
     * click handler.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_new_account_second_step);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        init();

        loginClient = LoginClient.GetInstance("http://server.example:10000");

        appManager = AppManager.getAppManager();
        appManager.addActivity(RegisterNewAccountSecondStep.this);

    }

    private void init() {
        /* 初始化头像按钮处理方法 */
        imgButton = (ImageView) findViewById(R.id.add_avatar_button);
        imgButton.setOnClickListener(new AddAvatarButtonClickListener());

        /* 初始化服务协议按钮 */
        serviceAgreementTextView = (TextView) findViewById(R.id.service_agreement_text_view);
        serviceAgreementTextView.setOnClickListener(new ServiceAgreementTextClickListener());

        /* 注册按钮处理方法 */
        registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new RegisterButtonClickListener());

        agreeButton = (RadioButton) findViewById(R.id.agree_to_service_agreement_radio_button);

        agreeButton.setOnClickListener(new AgreeButtonClickListener());

        inputPasswdEditView1 = (EditText) findViewById(R.id.input_passwd_edit_text);
        inputPasswdEditView2 = (EditText) findViewById(R.id.input_passwd_again_edit_text);
        registeredPhoneNumTextView = (TextView) findViewById(R.id.registered_phone_num);

        Intent intent = getIntent();
        String countryCode = intent.getStringExtra("countryCode");
        String phoneNum = intent.getStringExtra("phoneNum");

        // The combined text, for example "44-7000000000" from code "44" and number "7000000000",
        // is what is sent as the phone in the captcha request and saved as the account name.
        registeredPhoneNumTextView.setText(countryCode + "-" + phoneNum);

    }

    @Override
    protected ImageView getAvatarView() {
        // Supplies imgButton to the AvatarActivity base class as the view that holds the avatar.
        return imgButton;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(LOG_TAG, "onOptionsItemSelected. id=" + item.getItemId());
        boolean ret = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up only finishes this screen. The first step was left running, so it is shown again.
            appManager.finishActivity(RegisterNewAccountSecondStep.this);

            break;

        default:
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    private class AddAvatarButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            // showSetAvatarDialog is inherited from AvatarActivity.
            showSetAvatarDialog();
        }
    }

    private class ServiceAgreementTextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(RegisterNewAccountSecondStep.this, ServiceAgreement.class);
            startActivity(intent);
        }
    }

    private class AgreeButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // The register button follows the agree button on each click; its state before the
            // first click comes from the layout.
            boolean checked = ((RadioButton) v).isChecked();
            if (checked) {
                registerButton.setEnabled(true);
            } else {
                registerButton.setEnabled(false);
            }

        }
    }

    private class RegisterButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            String passwdStr1 = inputPasswdEditView1.getText().toString();
            String passwdStr2 = inputPasswdEditView2.getText().toString();
            // An empty password is rejected before the match check, and only a non-empty, matching
            // pair is hashed and sent.
            if (passwdStr1.length() == 0) {
                Toast.makeText(getApplicationContext(), R.string.password_is_empty, Toast.LENGTH_SHORT).show();
            } else if (!passwdStr1.equals(passwdStr2)) {
                Toast.makeText(getApplicationContext(), R.string.input_password_not_consistency_reminder,
                        Toast.LENGTH_SHORT).show();
            } else {
                // The hash is kept in a field because the captcha callback runs later and forwards
                // it to the third step.
                passwordHashString = MD5.HashStr(passwdStr1);
                sendGetVerificationCode();
            }
        }

        private void sendGetVerificationCode() {
            // 发送获取验证码的请求
            Map<String, String> sendMap = new HashMap<String, String>();
            sendMap.put("Melon-Proto", "GetCaptchaRequest");
            sendMap.put("phone", registeredPhoneNumTextView.getText().toString());
            sendMap.put("purpose", "Register");

            JSONObject request = JSONObject.fromObject(sendMap);
            GetVerificationCodeCallback getVerificationCodeCallback = new GetVerificationCodeCallback();
            // The reply arrives later through GetVerificationCodeCallback.complete.
            loginClient.PostRequest(request, getVerificationCodeCallback);
        }

    }

    private class GetVerificationCodeCallback implements LoginClient.Callback {

        @Override
        public void complete(int ret) {
            if (ret == 0) {
                Log.i(LOG_TAG, "register success");

                Toast.makeText(getApplicationContext(), R.string.captcha_has_sent_to_phone, Toast.LENGTH_SHORT).show();

                // Country code and number are re-read separately from the launching intent, not
                // from the combined display text.
                Intent intent = getIntent();
                String countryCode = intent.getStringExtra("countryCode");
                String phone_num = intent.getStringExtra("phoneNum");

                Bundle bundle = new Bundle();
                bundle.putString("password_hash", passwordHashString);
                bundle.putString("phoneNum", phone_num);
                bundle.putString("countryCode", countryCode);
                // An avatar is passed on only if one was chosen, so the third step must handle a
                // missing "avatar" extra.
                if (IsAvatarChoiced()) {
                    // 头像交给第三步，注册成功后存储
                    imgButton.setDrawingCacheEnabled(true);
                    // Copying with createBitmap keeps the image valid after the drawing cache is
                    // turned off on the next line.
                    bundle.putParcelable("avatar", Bitmap.createBitmap(imgButton.getDrawingCache()));
                    imgButton.setDrawingCacheEnabled(false);
                }

                Intent new_intent = new Intent(RegisterNewAccountSecondStep.this, RegisterNewAccountThirdStep.class);
                new_intent.putExtras(bundle);

                startActivity(new_intent);

                Log.i(LOG_TAG, "second step will be finished, third step will begin...");
                // Finishing here means going back from the third step skips this screen.
                appManager.finishActivity(RegisterNewAccountSecondStep.this);

            } else if (ret == LoginClient.ErrorCode.kServerUnReachable) // net work error
            {
                new AlertDialog.Builder(RegisterNewAccountSecondStep.this)
                        .setIcon(getResources().getDrawable(R.drawable.login_error_icon))
                        .setTitle(R.string.get_captcha_failed_title).setMessage(R.string.network_error_reminder)
                        .create().show();
            } else {
                new AlertDialog.Builder(RegisterNewAccountSecondStep.this)
                        .setIcon(getResources().getDrawable(R.drawable.login_error_icon))
                        .setTitle(R.string.get_captcha_failed_title).setMessage(R.string.captcha_sent_failed_reminder)
                        .create().show();

            }
        }
    }

    /**
     * Handles the reply to a registration request. Success saves state and opens the main screen;
     * known error codes get specific dialogs.
     */
    public class UserRegisterCallback implements LoginClient.Callback {
        @Override
        public void complete(int ret) {
            if (ret == 0) {
                // 存入账号
                AppConfig.setAccountName(getApplicationContext(), registeredPhoneNumTextView.getText().toString());

                // 存储头像
                imgButton.setDrawingCacheEnabled(true);
                Bitmap bm = Bitmap.createBitmap(imgButton.getDrawingCache());
                String accountName = registeredPhoneNumTextView.getText().toString();
                // The avatar is written through a FileOperator obtained for the combined
                // "code-number" account name, under the name "avatar".
                FileOperator operator = FileOperator.GetInstance(accountName);
                operator.writePhoto("", "avatar", bm);
                imgButton.setDrawingCacheEnabled(false);

                Log.i(LOG_TAG, "register success");
                Intent intent = new Intent(RegisterNewAccountSecondStep.this, MainActivityFriendShared.class);
                startActivity(intent);

                appManager.finishActivity(RegisterNewAccountSecondStep.this);
            } else if (ret == LoginClient.ErrorCode.kPhoneAlreadyExist) {
                new AlertDialog.Builder(RegisterNewAccountSecondStep.this)
                        .setIcon(getResources().getDrawable(R.drawable.login_error_icon))
                        .setTitle(R.string.register_failed_title).setMessage(R.string.account_has_existed_reminder)
                        .create().show();
            } else if (ret == LoginClient.ErrorCode.kVerifyCapchaFailed) {
                new AlertDialog.Builder(RegisterNewAccountSecondStep.this)
                        .setIcon(getResources().getDrawable(R.drawable.login_error_icon))
                        .setTitle(R.string.register_failed_title).setMessage(R.string.captcha_check_failed_reminder)
                        .create().show();

            } else {
                new AlertDialog.Builder(RegisterNewAccountSecondStep.this)
                        .setIcon(getResources().getDrawable(R.drawable.login_error_icon))
                        .setTitle(R.string.register_failed_title)
                        .setMessage(getString(R.string.system_error_reminder) + LoginClient.ErrorCodeToString(ret))
                        .create().show();

            }
        }
    }
}
