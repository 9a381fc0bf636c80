/*
 * Wraps a WebView in a frame inflated from a layout, so pages show with a progress bar and video
 * can switch to a fullscreen custom view. setup builds the view tree, installs the two client
 * classes and sets the web settings. Callers must add the frame returned by getLayout to their own
 * hierarchy, not the web view itself. The page client shows and hides the shared progress bar and
 * sends mp4 and apk links to outside apps. The chrome client updates the same bar and the host
 * activity's title, and swaps this view for the custom view container when a fullscreen view is
 * shown or hidden. The context must be an Activity, since it is cast to one throughout.
 */
package com.IxdeMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.net.MalformedURLException;
import java.net.URL;

public class CustomWebView extends WebView {
    /**
     * wrapperLayout holds rootView; rootView's main_content frame holds this web view, and its
     * fullscreen_custom_content frame holds a custom view while one is shown.
     */
    private FrameLayout wrapperLayout, contentFrame, customViewContainer, rootView;
    /**
     * Saved by onShowCustomView and called by onHideCustomView, so it is only meaningful while
     * customView is non-null.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Non-null exactly while a fullscreen custom view is attached; both custom view callbacks test
     * it before acting.
     */
    private View customView;
    /**
     * Shared by both client classes: the page client toggles its visibility and the chrome client
     * sets its progress.
     */
    ProgressBar progressBar;
    private Context context = null;
    private CustomWebChromeClient chromeClient = null;

    /**
     * One params object is shared by both addView calls, so every child it is given fills its
     * parent.
     */
    static final FrameLayout.LayoutParams fullLayoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    public CustomWebView(Context context) {
        super(context);
        setup(context);
    }

    /**
     * Casting the context to Activity throws ClassCastException for any other context. The layout
     * frames must exist before this view is added to contentFrame at the end.
     */
    private void setup(Context context) {
        this.context = context;
        Activity activity = (Activity) this.context;

        wrapperLayout = new FrameLayout(context);

        // Inflated with no parent, so it gets its layout params only when it is added to
        // wrapperLayout below.
        rootView = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.custom_screen, null);
        contentFrame = (FrameLayout) rootView.findViewById(R.id.main_content);
        customViewContainer = (FrameLayout) rootView.findViewById(R.id.fullscreen_custom_content);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_horizontal);

        wrapperLayout.addView(rootView, fullLayoutParams);

        chromeClient = new CustomWebChromeClient();
        setWebChromeClient(chromeClient);
        setWebViewClient(new CustomWebViewClient());

        WebSettings settings = getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);

        // FROYO is API level 8, so plugins are switched on only from API level 9 upward.
        if (Build.VERSION_CODES.FROYO < Build.VERSION.SDK_INT)
            settings.setPluginState(WebSettings.PluginState.ON);

        this.requestFocus(View.FOCUS_DOWN);

        // Requests focus on press and release whenever the view lacks it. Returning false leaves
        // the touch unconsumed, so the web view still scrolls and clicks as usual.
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // The web view sits inside the inflated layout rather than being returned, which is why
        // hosts use getLayout.
        contentFrame.addView(this, fullLayoutParams);
    }

    /**
     * Returns the outer frame, which holds the inflated layout and, inside it, this web view.
     */
    public FrameLayout getLayout() {
        return wrapperLayout;
    }

    /**
     * Drives the progress bar from page start and finish, and decides where each navigated URL is
     * opened.
     */
    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hidden but still laid out, so the page area does not shift when loading ends.
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shown again at the start of each new page load.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Returns true once the URL has been handled here. It returns false, so the web view loads
         * the URL itself, when no app takes the intent, when java.net.URL cannot parse it (for
         * example a tel: link), when the path is shorter than three characters, or on a null
         * pointer.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent i = null;
            try{
                URL parsedUrl = new URL(url);
                String path = parsedUrl.getPath();
                String extension = path.substring(path.length() - 3, path.length()).toLowerCase();
                // mp4 and apk links are handed to an external app
                if (extension.equalsIgnoreCase("mp4")) {
                    i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse(url), "video/mp4");
                    context.startActivity(i);
                    return true;
                }
                else if (extension.equalsIgnoreCase("apk")) {
                    // Unlike mp4, apk links get no MIME type, so the system chooses a handler from
                    // the URI alone.
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(i);
                    return true;
                }

                // Loading the URL here and returning true keeps ordinary links in this web view
                // instead of opening another browser.
                view.loadUrl(url);
                return true;
            }
            catch (ActivityNotFoundException exNoApp){
            }
            catch (IndexOutOfBoundsException exParse){
            }
            catch (MalformedURLException exParse){
            }
            catch (NullPointerException exParse){
            }
            return false;
        }
    }

    /**
     * Supplies the video poster and loading view, asks about location, and swaps the page for a
     * fullscreen custom view.
     */
    private class CustomWebChromeClient extends WebChromeClient {
        private View loadingView;
        private Bitmap posterBitmap;

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Decoded once on first request and cached for later requests.
            if (posterBitmap == null) {
                posterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_video_poster);
            }
            return posterBitmap;
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Inflated once with no parent and reused for every later request.
            if (loadingView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                loadingView = inflater.inflate(R.layout.video_loading_progress, null);
            }
            return loadingView;
        }

        /**
         * Shows the requesting origin in a dialog that cannot be cancelled. OK grants access and
         * Cancel denies it; the false third argument means the choice is not kept for later
         * requests.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            new AlertDialog.Builder(context)
                    .setTitle("위치 정보 요청")
                    .setMessage(origin)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
        }

        /**
         * Returns early when nothing is showing. Otherwise it undoes onShowCustomView: it clears
         * fullscreen, detaches and forgets the view, hides the container, tells the engine through
         * the saved callback, and shows the web view again.
         */
        @Override
        public void onHideCustomView() {
            if (customView == null)
                return;

            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            customView.setVisibility(View.GONE);
            customViewContainer.removeView(customView);
            customView = null;
            customViewContainer.setVisibility(View.GONE);
            customViewCallback.onCustomViewHidden();

            setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100; multiplying by 100 maps it onto the window progress
            // feature's 0 to 10000 range, so 45 becomes 4500.
            progressBar.setProgress(newProgress);
            ((Activity) context).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            ((Activity) context).setTitle(title);
        }

        /**
         * The web view is hidden and fullscreen is set before the check below runs.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            setVisibility(View.GONE);

            ((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // A second custom view is refused by calling its own callback at once, leaving the
            // current one in place.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // Otherwise the view is shown in the container and saved with its callback for
            // onHideCustomView.
            customViewContainer.addView(view);
            customView = view;
            customViewCallback = callback;
            customViewContainer.setVisibility(View.VISIBLE);
        }

    }

}
