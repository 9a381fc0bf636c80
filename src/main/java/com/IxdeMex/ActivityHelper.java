package com.IxdeMex;

import android.app.Activity;

/**
 * Made by StorageSearchActivity for its host activity, which it keeps. Nothing in the app uses it
 * further.
 */
class ActivityHelper {
    final Activity activity;

    ActivityHelper(Activity activity) {
        this.activity = activity;
    }
}
