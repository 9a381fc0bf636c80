/*
 * Hosts a two-page sub ViewPager: its first page is a LoginActivity fragment and its second a
 * MyfolderActivity fragment. Both are created in onCreateView and kept in static fields so the
 * static adapter can return them. Each resume selects page 1 when NetFileApp reports a login and
 * page 0 otherwise. Back key presses go to the folder page, and a full-screen menu dialog is shown
 * on view creation until its close button records the tutorial as seen.
 */
package com.IxdeMex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

@SuppressLint("ValidFragment")
public class V4Fragment4 extends Fragment {

    private Activity hostActivity;
    MainPagerAdapter pagerAdapter;

    //sub pager
    static ViewPager viewPager;
    /**
     * Replaced on every onCreateView; the static adapter reaches them only through these fields.
     */
    static LoginActivity loginActivity;
    static MyfolderActivity myFolderActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment system adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.fragment_v4_4, container, false);
        hostActivity = getActivity();
        loginActivity = new LoginActivity();
        myFolderActivity = new MyfolderActivity();

        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());

        viewPager = (ViewPager) v.findViewById(R.id.sub_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // With only two pages, a limit of 1 keeps both pages alive while either one is shown.
        viewPager.setOffscreenPageLimit(1);


        // The menu dialog appears each time the view is created until the tutorial flag has been
        // stored.
        if (!NetFileApp.prefStore.getTutorial()) {
            showMenuDialog();
        }

        return v;
    }

    /**
     * Runs after onCreateView, so viewPager is already set when the page is chosen.
     */
    @Override
    public void onResume() {
        super.onResume();
        int currentFragment = 0;

        if (NetFileApp.loggedIn)
            currentFragment = 1;

        setPagerItem(currentFragment);
    }

    public void setPagerItem(int position) {
        viewPager.setCurrentItem(position);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
        }

    };

    /**
     * Before creating anything, it looks for a page already attached under the tag the pager
     * adapter itself uses: "android:switcher:" plus the pager id plus the item id. Otherwise
     * positions 0 and 1 map to the two static fragments, and any other position gives null.
     */
    public static class MainPagerAdapter extends FragmentPagerAdapter {
        private FragmentManager fm;
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fm = fm;
        }

        @Override
        public Fragment getItem(int position) {
            long id = getItemId(position);
            String tag = "android:switcher:" + viewPager.getId() + ":" + id;

            Fragment f = fm.findFragmentByTag(tag);

            if (f != null) {
                return f;
            }

            switch (position) {
                case 0:
                    return loginActivity;
                case 1:
                    return myFolderActivity;
            }

            return null;
        }
        @Override
        public int getCount() {
            // Must agree with the two cases in getItem.
            return 2;
        }
    }


    /**
     * Only Back is forwarded, and always to the folder page whichever page is showing; other keys
     * report not handled. onCreateView must already have run.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return myFolderActivity.handleKeyDown(keyCode, event);
        }

        return false;
    }

    public void showMenuDialog() {
        new V4Fragment4.MenuDialog(hostActivity).show();
    }

    /**
     * Closing through the button stores the tutorial flag. Dismissing it any other way, such as
     * with Back, does not store it.
     */
    public class MenuDialog extends Dialog {
        Button closeButton = null;

        public MenuDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The transparent background and the missing title are set before the content, so only
            // the layout's own drawing shows.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(R.layout.menual_layout);
            closeButton = (Button) findViewById(R.id.idbtnCloseMenual);
            // A fresh params object that fills the window and is centred, so the dialog covers the
            // screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.CENTER;

            getWindow().setAttributes(params);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    V4Fragment4.MenuDialog.this.dismiss();
                    NetFileApp.prefStore.setTutorial();
                }
            });

            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
    }

}
