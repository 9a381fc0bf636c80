/*
 * Drives the login screen: it fills the ID and password fields from saved preferences, checks the
 * server for a newer app version, and starts the shared login and file-command worker threads when
 * the user logs in. A version check runs on a worker thread and posts a message to messageHandler,
 * which shows the update dialog. The same handler can replay a stored login through
 * loadCredentialsAndLogin and startLogin. Both login paths keep at most one LoginThread and one
 * FileCommandThread in static MainTabActivity fields. A running thread is reused with new
 * credentials, and a missing or stopped one is replaced before the login request is issued.
 */
package com.IxdeMex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.IxdeMex.login.FileCommandThread;
import com.IxdeMex.login.LoginThread;
import com.IxdeMex.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoginActivity extends Fragment {
    View rootView = null;
    EditText userIdInput = null;
    EditText passwordInput = null;
    Button loginButton = null;
    Button naverLoginButton = null;
    CheckBox saveIdCheckBox = null;
    CheckBox savePasswordCheckBox = null;

    Button joinButton;
    Button findUserButton;

    // 5002: log in with stored credentials, 5001: a newer app version is available
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if(message.what == 5002) {
                loadCredentialsAndLogin();
            }
            if(message.what == 5001) {
                showUpdateDialog();
            }
        }
    };

    /**
     * Posted to the UI thread, but it only starts versionThread, so the network fetch in
     * fetchServerVersion never runs on the UI thread.
     */
    Runnable versionCheckTask = new Runnable() {
        @Override
        public void run() {
            Thread versionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] appVersion = "2.5.1".split("\\.");
                    String[] targetVersion = fetchServerVersion().split("\\.");
                    int order = 0;
                    // The loop stops at the first index where the two versions differ, so order is
                    // positive only when the server's version is newer.
                    for (int i = 0; order == 0 && i < Math.max(appVersion.length, targetVersion.length); i++)
                        order = Integer.compare(i < targetVersion.length ? Integer.parseInt(targetVersion[i]) : 0,
                                i < appVersion.length ? Integer.parseInt(appVersion[i]) : 0);
                    if (order > 0) {
                        Message msg = messageHandler.obtainMessage();
                        msg.what = 5001;
                        messageHandler.sendMessage(msg);
                    }
                }
            });
            versionThread.start();
        }
    };

    private void showUpdateDialog() {
        // Shows a two-button dialog: one button opens the app's store page through a market URI,
        // and the other just closes the dialog, because its listener is null.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);

        alertDialog.setMessage("마이 폴더가 업데이트 되었습니다.\n신규 버젼을 설치해 주세요.");

        alertDialog.setNegativeButton("업데이트 하기",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://details?id=com.IxdeMex");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                });

        alertDialog.setPositiveButton("나중에 하기", null);
        final AlertDialog alert = alertDialog.create();
        alert.setIcon(R.drawable.icon_72x72);
        alert.show();
    }

    @Override
    public void onResume() {
        // Repeats the preference loading from onCreateView, so the fields reflect any saved values
        // that changed while the fragment was paused.
        savePasswordCheckBox.setChecked(NetFileApp.prefStore.getMyfolderChpw());
        saveIdCheckBox.setChecked(NetFileApp.prefStore.getMyfolderCkid());
        userIdInput.setText(NetFileApp.prefStore.getMyfolderUserid());
        passwordInput.setText(NetFileApp.prefStore.getMyfolderPasswd());

        super.onResume();
    }

    void startEtcLogin() {
        Intent loginIntent = new Intent(getActivity(), EtcLoginActivity.class);
        // Request code 901 is the value a result from EtcLoginActivity would be delivered with.
        startActivityForResult(loginIntent,901);
    }

    boolean loadCredentialsAndLogin() {
        // Stored login info must split on "/" into exactly three fields; "id/pw/x" sets loginId
        // "id" and loginPassword "pw", and the third field is ignored. Any other count does
        // nothing, yet the method still returns true.
        String[] loginFields = NetFileApp.loginInfo.split("/");
        if(3 == loginFields.length) {
            NetFileApp.loginId = loginFields[0];
            NetFileApp.loginPassword = loginFields[1];
            startLogin();
        }
        return true;
    }

    public void gotoWeb(String url) {
        Log.d("TCP","gotoWeb:" + url);
        Uri u = Uri.parse("https://" + url);

        startActivity(new Intent(Intent.ACTION_VIEW, u));
    }

    // Reads the version text inside the first <item> of the server's version XML; "0" if unavailable.
    public String fetchServerVersion() {
        String version = "0";
        InputStream inputVerStream = null;
        XmlPullParser parser = null;
        // The host comes from the "server.host" system property and falls back to a built-in
        // default when that property is not set.
        String versionUrl = "http://" + System.getProperty("server.host", "m.appserver.example") + "/version/app_version.xml";
        try {
            URL url = new URL(versionUrl);
            inputVerStream = url.openStream();

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();

            // The XML is decoded as EUC-KR regardless of what the document declares.
            parser.setInput(inputVerStream, "euc-kr");

            int eventType = parser.getEventType();
            // tag holds the name of the most recent start or end tag. inEntry is true only between
            // an <item> start tag and its end tag, so version text outside an item is ignored.
            String tag = "";
            boolean inEntry = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                Log.d("TCP", "eventType : " + eventType);
                Log.d("TCP", "tagName : " + tag);
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();

                    if (tag.equals("item")) {
                        inEntry = true;
                    }
                    Log.d("TCP", "tagName 1 : " + tag);
                } else if(eventType == XmlPullParser.TEXT && inEntry) {
                    if (tag.equals("version")) {
                        version = parser.getText();
                    }
                    // The loop exits once version no longer refers to the initial "0" string, so
                    // only the first version text inside an item is used.
                    if(version != "0") {
                        Log.d("TCP","version 2 : " + version);
                        break;
                    }
                } else if((eventType == XmlPullParser.END_TAG)) {
                    tag = parser.getName();

                    if (tag.equals("item")) {
                        inEntry = false;
                    }
                }
                eventType = parser.next();
            }
        } catch(Exception e) {

        } finally {
            try {
                if (inputVerStream != null) inputVerStream.close();
            } catch (IOException e) {
            }
        }
        return version;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_login,container,false);
        // Its result is not used here, so only its side effects matter.
        AppUtils.getIpAddress(NetFileApp.appContext);

        userIdInput = rootView.findViewById(R.id.idUserid);
        passwordInput = rootView.findViewById(R.id.idPasswd);
        saveIdCheckBox = rootView.findViewById(R.id.chkUserid);
        savePasswordCheckBox = rootView.findViewById(R.id.chkPasswd);

        naverLoginButton = rootView.findViewById(R.id.idbtnNaverLogin);
        loginButton = rootView.findViewById(R.id.idbtnLogin);
        findUserButton = rootView.findViewById(R.id.idFindUser);
        joinButton = rootView.findViewById(R.id.idJoin);

        // The checkboxes and fields are filled from preferences here and again in onResume.
        savePasswordCheckBox.setChecked(NetFileApp.prefStore.getMyfolderChpw());
        saveIdCheckBox.setChecked(NetFileApp.prefStore.getMyfolderCkid());
        userIdInput.setText(NetFileApp.prefStore.getMyfolderUserid());
        passwordInput.setText(NetFileApp.prefStore.getMyfolderPasswd());

        // The version check only starts when a network is available at view creation; it does not
        // run again if the connection appears later.
        if(AppUtils.isNetworkConnected(NetFileApp.appContext)) {
            getActivity().runOnUiThread(versionCheckTask);
        }

        userIdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Returning false lets the system apply its default handling for the editor
                // action.
                return false;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!AppUtils.isNetworkConnected(NetFileApp.appContext)) {
                    Toast.makeText(NetFileApp.appContext, "인터넷 연결을 확인하세요.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The button path resets downloadCount to 0, while startLogin sets it to 1; this
                // value is the one visible difference between the manual and stored logins.
                NetFileApp.downloadCount = 0;

                // Only the ID is trimmed, and the password is used exactly as typed. If both are
                // empty, both toasts are shown.
                String userId = userIdInput.getText().toString().trim();
                String password = passwordInput.getText().toString();

                if (userId.length() <= 0 || password.length() <= 0) {
                    if (userId.length() == 0) {
                        Toast.makeText(NetFileApp.appContext, "아이디를 입력하세요.", Toast.LENGTH_SHORT).show();
                    }

                    if (password.length() == 0) {
                        Toast.makeText(NetFileApp.appContext, "비밀번호를 입력하세요.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Checkbox states are always saved. An unchecked box stores an empty string,
                    // which clears any ID or password saved earlier.
                    NetFileApp.prefStore.setMyfolderCkid(saveIdCheckBox.isChecked());
                    NetFileApp.prefStore.setMyfolderChpw(savePasswordCheckBox.isChecked());

                    if (saveIdCheckBox.isChecked()) {
                        NetFileApp.prefStore.setMyfolderUserid(userIdInput.getText().toString().trim());
                    } else {
                        NetFileApp.prefStore.setMyfolderUserid("");
                    }
                    if (savePasswordCheckBox.isChecked()) {
                        NetFileApp.prefStore.setMyfolderPasswd(passwordInput.getText().toString());
                    } else {
                        NetFileApp.prefStore.setMyfolderPasswd("");
                    }

                    NetFileApp.loginId = userIdInput.getText().toString().trim();
                    NetFileApp.loginPassword = passwordInput.getText().toString();

                    // Reuses a running LoginThread by handing it the new credentials, and
                    // otherwise creates and starts a new one. Either way loginThread is non-null
                    // by the time requestLogin is called below.
                    if (MainTabActivity.loginThread == null) {
                        MainTabActivity.loginThread = new LoginThread(userIdInput.getText().toString().trim(), passwordInput.getText().toString());
                        MainTabActivity.loginThread.start();
                    } else {
                        if (MainTabActivity.loginThread.isRunning()) {
                            MainTabActivity.loginThread.setLoginInfo(userIdInput.getText().toString().trim(), passwordInput.getText().toString());
                        } else {
                            MainTabActivity.loginThread = new LoginThread(userIdInput.getText().toString().trim(), passwordInput.getText().toString());
                            MainTabActivity.loginThread.start();
                        }
                    }

                    // The file-command thread follows the same reuse-or-replace rule but receives
                    // only the trimmed user ID.
                    if (MainTabActivity.fileCommandThread == null) {
                        MainTabActivity.fileCommandThread = new FileCommandThread(userIdInput.getText().toString().trim());
                        MainTabActivity.fileCommandThread.start();
                    } else {
                        if (MainTabActivity.fileCommandThread.isRunning()) {
                            MainTabActivity.fileCommandThread.setUserId(userIdInput.getText().toString().trim());
                        } else {
                            MainTabActivity.fileCommandThread = new FileCommandThread(userIdInput.getText().toString().trim());
                            MainTabActivity.fileCommandThread.start();
                        }
                    }

                    NetFileApp.currentUserId = userIdInput.getText().toString().trim();

                    // Called only after both workers exist and currentUserId is set, so the login
                    // request runs after the shared state is in place.
                    MainTabActivity.loginThread.requestLogin();
                }
            }
        });

        // 회원가입 바로가기 이벤트
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoWeb("www.appserver.example/member/member_input.jsp");
            }
        });

        findUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoWeb("www.appserver.example/member/srch_idpw.jsp");
            }
        });

        naverLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEtcLogin();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only rootView is cleared here; the other view fields still point at the old views until
        // onCreateView assigns them again.
        rootView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void startLogin() {
        // downloadCount is set before the network check, so it is 1 even when the method returns
        // early without logging in.
        NetFileApp.downloadCount = 1;
        if(!AppUtils.isNetworkConnected(NetFileApp.appContext)) {
            Toast.makeText(NetFileApp.appContext, "인터넷 연결을 확인하세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Uses the credentials already stored in NetFileApp.loginId and loginPassword, for example
        // by loadCredentialsAndLogin, instead of the input fields.
        if(MainTabActivity.loginThread == null) {
            MainTabActivity.loginThread = new LoginThread(NetFileApp.loginId,NetFileApp.loginPassword);
            MainTabActivity.loginThread.start();
        } else {
            if(MainTabActivity.loginThread.isRunning()) {
                MainTabActivity.loginThread.setLoginInfo(NetFileApp.loginId,NetFileApp.loginPassword);
            } else {
                MainTabActivity.loginThread = new LoginThread(NetFileApp.loginId,NetFileApp.loginPassword);
                MainTabActivity.loginThread.start();
            }
        }
        // Unlike the button path, this issues requestFullLogin and does so before the file-command
        // thread is set up.
        MainTabActivity.loginThread.requestFullLogin();

        if(MainTabActivity.fileCommandThread == null) {
            MainTabActivity.fileCommandThread = new FileCommandThread(NetFileApp.loginId);
            MainTabActivity.fileCommandThread.start();
        } else {
            if(MainTabActivity.fileCommandThread.isRunning()) {
                MainTabActivity.fileCommandThread.setUserId(NetFileApp.loginId);
            } else {
                MainTabActivity.fileCommandThread = new FileCommandThread(NetFileApp.loginId);
                MainTabActivity.fileCommandThread.start();
            }
        }
    }
}
