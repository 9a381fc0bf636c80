/*
 * Splash screen that fades in a logo and then chooses the next screen. On the first run, it also
 * broadcasts a launcher shortcut request that points back to this activity and records the flag so
 * the request is not repeated. When the 2000 ms fade ends, navigateTask asks AppDeleteActivity for
 * a list of target packages and filters it against this device. If any remain, AppDeleteActivity
 * is opened; otherwise MainTabActivity is. Either way this activity finishes. PreloadTask is
 * executed but does no work.
 */
package com.IxdeMex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.IxdeMex.util.AppDeleteActivity;

import java.util.ArrayList;

public class IntroActivity extends AppCompatActivity {
    protected boolean animationDone;
    private ImageView logoView=null;
    private AlphaAnimation fadeAnimation;
    private Handler handler;
    private Runnable navigateTask = new Runnable() {
        @Override
        public void run() {
            ArrayList<String> targetList =new ArrayList<>();
            ArrayList<String> installedList =new ArrayList<>();
            Intent myIntent=null;
            AppDeleteActivity.addTargetPackages(targetList);
            // installedList is filled from targetList by filterInstalledPackages, and its size
            // alone decides which screen comes next.
            AppDeleteActivity.filterInstalledPackages(IntroActivity.this,targetList,installedList);
            if (installedList.size()>0) {
                myIntent = new Intent(IntroActivity.this, AppDeleteActivity.class);
                startActivity(myIntent);
            }else{
                myIntent = new Intent(IntroActivity.this, MainTabActivity.class);
                startActivity(myIntent);
                finish();
            }
            targetList.clear();
            installedList.clear();
            // Runs in both branches, so the splash never stays in the back stack.
            IntroActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // Adds a launcher shortcut once
        if (NetFileApp.prefStore.getFirstRun()) {
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            // The shortcut relaunches this class as a launcher entry with the same task flags a
            // home screen uses.
            shortcutIntent.setClassName(IntroActivity.this, getClass().getName());
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
            intent.putExtra("duplicate", false);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "넷파일 마이폴더");
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(this, R.drawable.icon_72x72));
            sendBroadcast(intent);
            NetFileApp.prefStore.setFirstRun();
        }
        handler = new Handler();
        logoView = findViewById(R.id.imgintro);
        Toast.makeText(this,"2.5.1",Toast.LENGTH_SHORT).show();
        fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeAnimation.setDuration(2000);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                animationDone = true;
                // Any queued run is removed before posting, so at most one navigation is pending.
                handler.removeCallbacks(navigateTask);
                handler.post(navigateTask);

            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        logoView.setAnimation(fadeAnimation);
        logoView.startAnimation(fadeAnimation);
        // The task's doInBackground returns null immediately, and onPostExecute only calls the
        // superclass.
        new PreloadTask().execute(new Void[0]);
    }
    class PreloadTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... unused) {
            return null;
        }

        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
        }
    }
}
