/*
 * Removes the older apps named in addTargetPackages, then hands over to MainTabActivity. onCreate
 * counts which targets are installed. If any are, it shows a guide dialog whose confirm button
 * posts checkRunnable; if none are, it posts the check directly. checkRunnable re-reads the
 * installed targets and finishes into MainTabActivity once none remain. Otherwise it refreshes
 * pendingPackages and posts deleteRunnable, which opens the system uninstall screen for the first
 * pending package. Each uninstall screen returns through onActivityResult, which sets
 * recheckPending and posts checkRunnable again, so the loop repeats until no target is left.
 */
package com.IxdeMex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.TextView;

import com.IxdeMex.MainTabActivity;

import java.util.ArrayList;
import java.util.List;

public class AppDeleteActivity extends Activity { 
	
	/**
	 * Targets found installed at the last check. deleteRunnable uninstalls only the first entry,
	 * and the next check compares this list's size with a fresh count.
	 */
	private ArrayList<String> pendingPackages = new ArrayList<String>();
	/**
	 * Package names to remove, filled once in onCreate and read by every check.
	 */
	private ArrayList<String> targetPackages = new ArrayList<String>();
		
	/**
	 * Set after each return from the uninstall screen, so the next check prompts again even when
	 * the installed count did not change, for example after the user cancels.
	 */
	boolean recheckPending = false; 

	public static void addTargetPackages( ArrayList<String> targetPackages) {
		
		targetPackages.add("com.NetFileMob");
		targetPackages.add("app.android.netfile");
		
	}
	
	/**
	 * Fills output with each installed package name for which AppUtils.containsString finds a
	 * match in targetPackages, in the order the package manager lists them.
	 */
	public static void filterInstalledPackages( Context context,  ArrayList<String> targetPackages, ArrayList<String> output ) {
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
			
		// Clearing first means a reused output list never keeps names from an earlier call.
		output.clear();
		for( PackageInfo packageinfo : packages ) {
			if (AppUtils.containsString(targetPackages, packageinfo.packageName)) {
				output.add(packageinfo.packageName);
			}
		}
	}
	
	void showInstallGuide(String message) {
		AlertDialog.Builder   builder = new AlertDialog.Builder(this);
		TextView   textView           = new TextView( this);
		textView.setText("설치 가이드");
		textView.setBackgroundColor( Color.DKGRAY);
		textView.setPadding( 10, 10, 10, 10);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(20);
		builder.setCustomTitle(textView);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		// This call replaces the button set on the line above, so the button shows this label and
		// posts checkRunnable when pressed.
		builder.setPositiveButton("확인", new OnClickListener(){ 
		  public void onClick(DialogInterface dialog, int which) {
			 handler.post( checkRunnable );
		  }
		});
		AlertDialog   dialog          = builder.show();
		// The message view exists only once the dialog has been shown, which is why it is looked
		// up after show().
		TextView      messageText     = dialog.findViewById(android.R.id.message);
		
		messageText.setGravity(Gravity.CENTER);
		dialog.show();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Whatever the result code, the next check must prompt again for anything still installed.
    	recheckPending = true;
    	handler.post( checkRunnable );
    }
    
    /**
     * Used only to post the runnables, which run on the looper of the thread that created the
     * activity.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
        }
    };
    
    /**
     * Example: with two targets installed and pendingPackages empty, the sizes differ (2 vs 0), so
     * both names become pending and the first is uninstalled. When that screen returns,
     * recheckPending forces a prompt for whatever remains.
     */
    Runnable checkRunnable = new Runnable(){ 
        public void run() {
        	ArrayList<String> installedPackages = new ArrayList<String>();
        	AppDeleteActivity.filterInstalledPackages( AppDeleteActivity.this, targetPackages, installedPackages);
        	if (installedPackages.size() == 0) { // /제거 완료		
        		Intent intent = new Intent(AppDeleteActivity.this, MainTabActivity.class);
        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(intent);        		
        		AppDeleteActivity.this.finish();
        	}
        	else { //  삭제 패키지 필요
            	// With no size change and no recheck flag, nothing is posted, so a repeated check
            	// opens no second uninstall screen.
            	if ( ( pendingPackages.size() != installedPackages.size() ) || recheckPending ) {
                	recheckPending = false;
                	pendingPackages.clear();
                	pendingPackages.addAll(installedPackages);
                	handler.post( deleteRunnable );
            	}
        	}       	
        }
    };

    Runnable deleteRunnable = new Runnable(){  
        public void run() {
    		if (pendingPackages.size() > 0) {
        		// Request code 1 brings the result back to onActivityResult, which continues the
        		// loop.
        		Intent pkgDeleteIntent = new Intent(Intent.ACTION_DELETE).setData(Uri.parse("package:" + pendingPackages.get( 0)));
    			startActivityForResult( pkgDeleteIntent, 1 );        		
    		}
        }
    };     
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        
        AppDeleteActivity.addTargetPackages( targetPackages );
		ArrayList<String> installedPackages = new ArrayList<String>();
    	AppDeleteActivity.filterInstalledPackages( AppDeleteActivity.this, targetPackages, installedPackages);
        // The list only counts the installed targets, and the count is shown in the dialog
        // message.
        final int countPackage = installedPackages.size();
        installedPackages.clear();
        
        String  message = "[설치된 앱 : " + Integer.toString( countPackage) + "]\n 정상적인 앱 실행을 위해서 \n 이전 앱 삭제가 진행됩니다.";
        if (countPackage > 0) {
        	showInstallGuide(message);
        }
		else { // 이전 프로그램 삭제 완료 -> 메인 UI back 
        	// No target is installed, so the posted check finds none and goes straight to
        	// MainTabActivity.
        	pendingPackages.clear();
        	handler.post( checkRunnable );			
		}
    }
	
    @Override
    protected void onDestroy() {
		super.onDestroy();
	}    
}
