package com.IxdeMex;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the screen of the other sign-in service (idbtnNaverLogin), which cannot be had
 * here. It asks for the account and its password and hands back what the service would: the
 * account name and the login info "id/password/etc" that LoginActivity.loadCredentialsAndLogin
 * reads, then message 5002, which logs in with them (9503).
 */
public class EtcLoginActivity extends Activity {
    EditText accountInput;
    EditText passwordInput;
    Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        accountInput = new EditText(this);
        accountInput.setHint("아이디");
        passwordInput = new EditText(this);
        passwordInput.setHint("비밀번호");
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        loginButton = new Button(this);
        loginButton.setText("로그인");
        layout.addView(accountInput);
        layout.addView(passwordInput);
        layout.addView(loginButton);
        setContentView(layout);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = accountInput.getText().toString().trim();
                NetFileApp.accountName = account;
                NetFileApp.loginInfo = account + "/" + passwordInput.getText().toString() + "/etc";
                MainTabActivity.instance.handler.sendEmptyMessage(5002);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
