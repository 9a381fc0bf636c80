/*
 * A settings screen that copies NetFileApp's static options into check boxes and radio buttons,
 * then writes each user change back to both the static field and prefStore. It also shows the
 * account area (login id, plan, coins) and offers logout. A duplicate-login message sent to its
 * handler hides the account views, shows a dialog that closes itself after ten seconds, and tells
 * MainTabActivity. While the save-path file browser is open, that handling is put off through
 * dialogPending and replayed in onResume. The static activeInstance, set in onCreate, serves as
 * the context for its dialogs and the browser intent.
 */
package com.IxdeMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

public class SettingActivity extends Activity
{
	private CheckBox onlyWiFiCheck;
	private CheckBox autoDownCheck;
	private CheckBox downAlarmCheck;
	private CheckBox notificationCheck;
	private CheckBox historyViewCheck;
	private Button savePathButton;
	
	/**
	 * Public and static, so code outside this class can reach the most recently created settings
	 * screen; dialogs built here need it to be set.
	 */
	public static SettingActivity activeInstance;
	private LinearLayout loginInfoLayout;
	private TextView loginIdText;
	private TextView endDateText = null;
	private TextView timeCoinText = null;
    private TextView savePathText;
	
	private RadioButton speedOption;
	private RadioButton appOption;
	private Button logoutButton;
    /**
     * True from the save-path button click until the next onResume; while true, duplicate-login
     * handling is deferred rather than shown.
     */
    private boolean fileChooserOpen = false;

    /**
     * Set when a duplicate-login event arrives while the file browser is open; onResume handles it
     * and clears it.
     */
    private boolean dialogPending = false;

    private TextView addTagText;
	
	private ImageButton closeButton;
    private CheckBox addTagCheck;

    /**
     * Shared by both radio buttons; the stored value is always speedOption's checked state,
     * whichever button was clicked, and the toast says it takes effect when the download restarts.
     */
    View.OnClickListener radioClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
			NetFileApp.speedMod = speedOption.isChecked();
			NetFileApp.prefStore.setSpeedMod(NetFileApp.speedMod);

			Toast.makeText(NetFileApp.appContext, "다운로드 재 시작시 적용됩니다.", Toast.LENGTH_SHORT).show();
	    }
    };

    /**
     * Reacts only to message code 3007 (duplicate login); other codes are ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3007) {
                if (!fileChooserOpen) {
                    hideLoginInfo();
                    // Only sent on the immediate path; MainTabActivity's handler receives the same
                    // code 5003 that the logout confirmation sends.
                    Message mainMsg = Message.obtain(MainTabActivity.instance.handler, 5003);
                    MainTabActivity.instance.handler.sendMessage(mainMsg);
                } else {
                    dialogPending = true;
                }
            }
        }
    };
    
    /**
     * On confirm, hides the account views, logs out through myFolderActivity and sends code 5003
     * to MainTabActivity; Cancel just closes the dialog.
     */
    private void showLogoutDialog(String notiMsg)
    {
    	new AlertDialog.Builder(activeInstance)
    	.setIcon(R.drawable.icon_72x72)
        .setTitle(R.string.app_name)
        .setMessage(notiMsg)
        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	loginInfoLayout.setVisibility(View.GONE);
                	loginIdText.setVisibility(View.GONE);
                	logoutButton.setVisibility(View.GONE);

                	MainTabActivity.mainFragment.myFolderActivity.logout();
                	Message msg = Message.obtain(MainTabActivity.instance.handler, 5003);
                	MainTabActivity.instance.handler.sendMessage(msg);
                }
        })
        .setNegativeButton("취소", null)
        .create().show();    	
    }

    /**
     * Must run after onCreate has bound endDateText and timeCoinText. Example: logged in with
     * expireDate "" and coinAmount "30" shows "정액제 : - " and "코인 : 30 Coin".
     */
    public void updateAccountInfo(boolean loggedIn)
    {
        String planText;
        String coinText;

        if (loggedIn) {
            String planName = NetFileApp.expireDate.equals("") ? "- " : NetFileApp.expireDate;
            planText = "정액제 : " + planName;
            coinText = "코인 : " + NetFileApp.coinAmount + " Coin";
        } else {
            // The chained assignment sets expireDate, coinAmount and extraInfo to "-".
            NetFileApp.expireDate = NetFileApp.coinAmount = NetFileApp.extraInfo = "-";
            coinText = "코인 : -";
            planText = "정액제 : - ";
        }

        endDateText.setText(planText);
        timeCoinText.setText(coinText);
    }

    /**
     * Applies the same deferral check as the handler, so callers may invoke it directly at any
     * time.
     */
    public void hideLoginInfo() {
        if (!fileChooserOpen) {
            loginInfoLayout.setVisibility(View.GONE);
            loginIdText.setVisibility(View.GONE);
            logoutButton.setVisibility(View.GONE);
            showDuplicateLoginDialog();
        } else {
            dialogPending = true;
        }
    }

    /**
     * Not cancelable, so Back cannot close it; it ends through OK or the timed dismissal, and both
     * cancel notification id 1.
     */
    public void showDuplicateLoginDialog() {
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(activeInstance)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.icon_72x72)
                .setMessage("중복된 아이디의 로그인으로 접속이 끊어집니다.\n아이디 도용 등 개인 정보 노출의 우려가 있으니 비밀번호를 변경해 주시길 바랍니다.\n\n자세한 문의는 customer@mail.example로 보내주십시오.")
                .setCancelable(false)
                .setPositiveButton("확인", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        NetFileApp.notificationManager.cancel(1);
                    }
                }).create();
        dialog.show();
        // Close the dialog automatically after 10 seconds
        new Handler().postDelayed(new Runnable(){
            public void run() {
                // If OK already closed the dialog, the timer does nothing, so the notification is
                // not cancelled a second time.
                if (dialog.isShowing()) {
                    NetFileApp.notificationManager.cancel(1);
                    dialog.dismiss();
                }
            }
        }, 10000);
    }

    /**
     * Code 1001 matches the request made in onShowFileChooser; only result code 200 refreshes the
     * label, and the path is read from NetFileApp.savePath, not from the returned Intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001 && resultCode == 200) {
            savePathText.setText("저장경로:\n" + NetFileApp.savePath);
        }
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Set before any listener can build a dialog, since all of them use activeInstance as
        // their context.
        activeInstance = this;

        savePathText = (TextView)findViewById(R.id.idSavePath);
        savePathButton = (Button)findViewById(R.id.idBtnSavePath);
        onlyWiFiCheck = (CheckBox)findViewById(R.id.idCkOnlyWiFi);
        autoDownCheck = (CheckBox)findViewById(R.id.idCkAutoDown);
        downAlarmCheck = (CheckBox)findViewById(R.id.idCkDownAlram);
        notificationCheck = (CheckBox)findViewById(R.id.idCkDnNotification);
        historyViewCheck = (CheckBox)findViewById(R.id.idCkHistoryView);
        addTagCheck = (CheckBox)findViewById(R.id.idCkAddTag);
        addTagText = (TextView)findViewById(R.id.idtxtAddTag);
        logoutButton = (Button)findViewById(R.id.idBtnLogout);
    	closeButton = (ImageButton)findViewById(R.id.idClose_setting);
    	loginInfoLayout = (LinearLayout)findViewById(R.id.idLoginInfo);
    	loginIdText = (TextView)findViewById(R.id.idLoginid);
    	endDateText = (TextView)findViewById(R.id.idEnddate);
    	timeCoinText = (TextView)findViewById(R.id.idTimecoin);
    	speedOption = (RadioButton)findViewById(R.id.idOptSpeed);
    	appOption = (RadioButton)findViewById(R.id.idOptApp);

        // Without the permission the tag option is hidden and addTag cleared in memory only;
        // prefStore is not written here.
        if (!NetFileApp.hasPermission) {
            addTagCheck.setVisibility(View.GONE);
            addTagText.setVisibility(View.GONE);
            NetFileApp.addTag = false;
        }

        updateAccountInfo(NetFileApp.loggedIn);

        // An empty login id means no account, so the account views and logout button stay hidden.
        if (NetFileApp.loginId.equals("")) {
            loginInfoLayout.setVisibility(View.GONE);
            loginIdText.setVisibility(View.GONE);
            logoutButton.setVisibility(View.GONE);
        } else {
            loginInfoLayout.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.VISIBLE);
            loginIdText.setVisibility(View.VISIBLE);
            loginIdText.setText(NetFileApp.loginId + " 계정으로 로그인 중");
        }
        
        // setChecked does not fire the click listeners, which are attached afterwards anyway, so
        // loading the boxes writes nothing to prefStore.
        onlyWiFiCheck.setChecked(NetFileApp.wifiOnly);
        autoDownCheck.setChecked(NetFileApp.autoDown);
        downAlarmCheck.setChecked(NetFileApp.downAlram);
        notificationCheck.setChecked(NetFileApp.dnNotification);
        historyViewCheck.setChecked(NetFileApp.historyView);
        addTagCheck.setChecked(NetFileApp.addTag);
        // Only speedOption is set here; appOption is given no value.
        speedOption.setChecked(NetFileApp.speedMod);
        savePathText.setText("저장경로:\n" + NetFileApp.savePath);

        speedOption.setOnClickListener(radioClickListener);
        appOption.setOnClickListener(radioClickListener);

        // The flag is raised before the browser starts, so any duplicate-login message that
        // arrives while browsing is deferred.
        savePathButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fileChooserOpen = true;
                onShowFileChooser(v);
            }
        });

        // When a HistoryActivity instance exists, it reloads at once so the new history setting
        // shows.
        historyViewCheck.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		NetFileApp.historyView = ((CheckBox)v).isChecked();
                NetFileApp.prefStore.setHistoryview(NetFileApp.historyView);

                if (HistoryActivity.instance != null) {
                	HistoryActivity.instance.loadHistory();
                }
    	    }
        });
        
        notificationCheck.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		if (((CheckBox)v).isChecked()) {
                    NetFileApp.dnNotification = true;
                } else {
                    NetFileApp.dnNotification = false;
                    // Turning notifications off calls resetDownloadNotification, while turning
                    // them on does not. Either way the choice is stored.
                    NetFileApp.instance.resetDownloadNotification();
                }
                NetFileApp.prefStore.setDnNotification(NetFileApp.dnNotification);
    	    }
        });
        
        downAlarmCheck.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		NetFileApp.downAlram = ((CheckBox)v).isChecked();
                NetFileApp.prefStore.setDownAlram(NetFileApp.downAlram);
    	    }
        });
        
        autoDownCheck.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		NetFileApp.autoDown = ((CheckBox)v).isChecked();
                NetFileApp.prefStore.setAutoDown(NetFileApp.autoDown);
    	    }
        });

		// Unchecking asks first: OK stores false, Cancel re-checks the box and stores true, Back
		// only re-checks it. Checking stores true without asking.
		onlyWiFiCheck.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	            if(!((CheckBox)v).isChecked()) {
	            	androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activeInstance);
	            	builder.setIcon(R.drawable.icon_72x72);
	            	builder.setTitle(R.string.app_name);
	            	builder.setMessage("Wi-Fi 모드가 아닐시,\n과도한 요금이 청구될수 있습니다.\n옵션 변경을 진행 하시겠습니까? ");
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            	        public void onClick(DialogInterface dialog, int id) {
                	        NetFileApp.wifiOnly = false;
                	        NetFileApp.prefStore.setWifiOnly(NetFileApp.wifiOnly);
                        }
            	    });
                    builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
        	            public void onClick(DialogInterface dialog, int id) {
        	            	onlyWiFiCheck.setChecked(true);
        	  	            NetFileApp.wifiOnly = true;
        	  	            NetFileApp.prefStore.setWifiOnly(NetFileApp.wifiOnly);
        	  	        }
        	        });
                    // Back closes the dialog as Cancel does, so the box shows the kept setting.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            onlyWiFiCheck.setChecked(true);
                        }
                    });
                    builder.create().show();
	            } else {
	  	            NetFileApp.wifiOnly = true;
	  	            NetFileApp.prefStore.setWifiOnly(NetFileApp.wifiOnly);
	            }
    	    }
        });

        addTagCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NetFileApp.addTag = ((CheckBox)v).isChecked();
                NetFileApp.prefStore.setAddTag(NetFileApp.addTag);
            }
        });

		// Logout always goes through the confirmation dialog.
		logoutButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		showLogoutDialog("로그아웃 하시겠습니까?");
    	    }
        });

    	// Closing just finishes this activity; the settings were already saved on each click.
    	closeButton.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	        finish();
    	    }
        });
    }

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
    
    /**
     * Also runs on first start, when both flags are false. When returning from the browser,
     * Android delivers onActivityResult before onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Replays a duplicate-login event that arrived while the browser was open: it hides the
        // account views and shows the dialog, then clears the flag so it shows only once.
        if (dialogPending) {
            loginInfoLayout.setVisibility(View.GONE);
            loginIdText.setVisibility(View.GONE);
            logoutButton.setVisibility(View.GONE);
            showDuplicateLoginDialog();
            dialogPending = false;
        }

        // Cleared after the pending check, which depends only on dialogPending, so later messages
        // are again handled at once.
        fileChooserOpen = false;

        // Refreshes the label on every resume, covering any path change made in the browser.
        savePathText.setText("저장경로:\n" + NetFileApp.savePath);
    }

    /**
     * Request code 1001 must match the check in onActivityResult.
     */
    public void onShowFileChooser(View v) {
        Intent chooser = new Intent(activeInstance, FileBrowserActivity.class);
        startActivityForResult(chooser, 1001);
    }
}
