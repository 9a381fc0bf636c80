/*
 * Shows one comic page bitmap fitted to the view, with pinch zoom, double-tap zoom and panning,
 * and draws page and split-mode labels along the bottom edge. Touches pass through a
 * GestureDetector and a ScaleGestureDetector into scaleBy and scrollBy, which change zoomScale and
 * offset, clamp them and redraw. onDraw then builds imageMatrix from baseScale, zoomScale and
 * offset. Edge taps and flings turn pages through the PageNavigator, or stop auto paging on the
 * CommicActivity while its interval is positive. A long press opens a settings dialog whose
 * buttons post message ids to the activity's handler and whose slider sets screen brightness.
 * setController and setComicActivity must be called before touches arrive.
 */
package com.IxdeMex.comic;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.IxdeMex.CommicActivity;
import com.IxdeMex.R;

public class BitmapView extends View {

    /**
     * Page currently shown; null until setImage receives a non-null bitmap, and while null onDraw
     * shows only the no-image message.
     */
    private Bitmap bitmap;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * View size from onSizeChanged; null before the first layout, which is why resetZoom and
     * setImage check it.
     */
    private Rect viewBounds;
    /**
     * Split mode from setImage: 0, 1 and 2 each select a label drawn at the bottom right; any
     * other value draws an empty string there.
     */
    private int divMode = 0;

    public PageNavigator controller;
    CommicActivity activity = null;
    /**
     * Picks zoomAt's branch: true while the page is at its fitted size, false after a double tap
     * has zoomed in.
     */
    boolean fitMode = true;

    /**
     * Scale that fits the whole page in the view, computed by resetZoom; the drawn scale is
     * baseScale times zoomScale.
     */
    private float baseScale = 1f;
    /**
     * User zoom on top of baseScale, kept between 1 and 16 by scaleBy; 1 means the fitted view.
     */
    private float zoomScale = 1f;
    private Matrix imageMatrix = new Matrix();
    /**
     * Pan in bitmap pixels, measured from the page centre and kept inside the page by clampOffset;
     * resetZoom sets it back to zero.
     */
    private PointF offset = new PointF(0, 0);
    /**
     * Copy of offset taken when a double tap zooms in.
     */
    private PointF savedOffset = new PointF(0, 0);
    private String label = null;
    private String  subLabel = null;
    private Paint textPaint = new Paint();
    private Paint secondPaint = new Paint();
    /**
     * textBounds and labelRect are scratch rectangles that each onDraw call refills to place its
     * text.
     */
    private Rect textBounds= new Rect();
    private Rect labelRect = new Rect();

    /**
     * Settings menu opened on long press: a brightness slider plus menu buttons whose clicks are
     * forwarded to the activity. It reads the outer view's activity field, so setComicActivity
     * must have been called before it is shown.
     */
    public class BrightnessDialog extends Dialog{
        TextView brightnessText;
        SeekBar brightnessBar;
        Button firstButton, lastButton, gotoButton, divLeftButton, divRightButton, noDivButton, autoPageButton, exitButton, closeButton;
        /**
         * Whether this app may change system settings; decided in onCreate, and it gates both the
         * slider and every write.
         */
        boolean canWrite = false;

        public BrightnessDialog(Context context) {
            super(context);
        }

        /**
         * Takes a percent, as the slider's 0..100 gives. Values below 10 become 0 and values over
         * 100 become 100.
         */
        private void setBrightness(int brightness){
            if(brightness<10) {
                brightness = 0;
            }else if(brightness>100) {
                brightness = 100;
            }
            // The percent becomes a window brightness from 0 to 1, so 50 gives 0.5; with
            // permission the same level is also stored system-wide.
            WindowManager.LayoutParams params = getWindow().getAttributes(); params.screenBrightness = brightness / 100f;
            getWindow().setAttributes(params);
            if(canWrite) writeBrightness(getContext().getContentResolver(), params.screenBrightness);
            brightnessText.setText("화면밝기 : ("+brightness+"%)");
        }
        /**
         * The system setting runs from 0 to 255, so 0.5 becomes (int)127.5 = 127; notifyChange
         * tells observers of that setting's URI that it changed.
         */
        public void writeBrightness(ContentResolver cResolver, float brightness) {
            Uri uri = Settings.System.getUriFor("screen_brightness");
            Settings.System.putInt(cResolver, "screen_brightness", (int)(brightness*255));
            cResolver.notifyChange(uri, null);
        }

        // Sends the message id of the pressed menu button to the activity's handler
        private View.OnClickListener menuClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int msgId = 0;
                Handler handler = activity.handler;
                // Each button id maps to a fixed message id from 11 to 18, sent with
                // sendEmptyMessage so the handler receives it as msg.what; unknown ids send
                // nothing.
                switch(v.getId()) {
                    case R.id.btnMenu_first: msgId = 14; break;
                    case R.id.btnMenu_last: msgId = 15; break;
                    case R.id.btnMenu_goto: msgId = 16; break;
                    case R.id.btnMenu_divleft: msgId = 12; break;
                    case R.id.btnMenu_divright: msgId = 13; break;
                    case R.id.btnMenu_nodiv: msgId = 11; break;
                    case R.id.btnMenu_autopage: msgId = 17; break;
                    case R.id.btnMenu_exit: msgId = 18; break;
                    // Close posts no message. It clears the same flag as onDismiss, then dismisses.
                    case R.id.btnMenu_close: outerView().activity.pageDialogOpen = false; dismiss(); return;
                    default: return;
                }
                handler.sendEmptyMessage(msgId);
            }
        };
        /**
         * Returns the enclosing BitmapView, used by the close branch to reach its activity.
         */
        final BitmapView outerView()
        {
            return BitmapView.this;
        }
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The title feature has to be requested before setContentView, which then inflates the
            // menu layout.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.comic_setting);
            // From API 23 the write permission is checked with Settings.System.canWrite; on older
            // versions it is a normal permission check.
            if( Build.VERSION.SDK_INT >= 23){
                if(Settings.System.canWrite(activity)) canWrite = true;
            }
            else{
                if(ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_SETTINGS) ==
                        PackageManager.PERMISSION_GRANTED ) canWrite=true;
            }
            brightnessText = (TextView)findViewById(R.id.brighttext);
            brightnessBar = (SeekBar)findViewById(R.id.ctrlScreenBar);
            firstButton = (Button)findViewById(R.id.btnMenu_first);
            lastButton = (Button)findViewById(R.id.btnMenu_last);
            gotoButton = (Button)findViewById(R.id.btnMenu_goto);
            divLeftButton = (Button)findViewById(R.id.btnMenu_divleft);
            divRightButton = (Button)findViewById(R.id.btnMenu_divright);
            noDivButton = (Button)findViewById(R.id.btnMenu_nodiv);
            autoPageButton = (Button)findViewById(R.id.btnMenu_autopage);
            exitButton = (Button)findViewById(R.id.btnMenu_exit);
            closeButton = (Button)findViewById(R.id.btnMenu_close);
            firstButton.setOnClickListener(menuClickListener);
            lastButton.setOnClickListener(menuClickListener);
            gotoButton.setOnClickListener(menuClickListener);
            divLeftButton.setOnClickListener(menuClickListener);
            divRightButton.setOnClickListener(menuClickListener);
            noDivButton.setOnClickListener(menuClickListener);
            autoPageButton.setOnClickListener(menuClickListener);
            exitButton.setOnClickListener(menuClickListener);
            closeButton.setOnClickListener(menuClickListener);
            brightnessBar.setMax(100);
            // The flag is cleared as soon as the menu is built, and again by the dismiss listener
            // and the close button.
            activity.pageDialogOpen = false;
            // Without permission the slider stays visible but disabled, and onProgressChanged
            // checks canWrite too, so nothing is written.
            if(!canWrite) brightnessBar.setEnabled(false);
            brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser){
                    if(canWrite) setBrightness(progress);
                }
                public void onStartTrackingTouch(SeekBar bar){
                    //해당 SeekBar 값을 처음 변경시작한 경우
                }
                public void onStopTrackingTouch(SeekBar bar){
                    //해당 SeekBar 값을 변경 끝낸 경우
                }
            });
            // 현재 화면 밝기 얻어옴
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // The stored 0..255 level is turned into a percent: 128 gives 50.2, shown as 50. If
            // the setting is missing the default -1 gives -0.39, which rounds to 0. Setting the
            // progress also fires onProgressChanged, so with permission the current level is
            // written back once.
            float curBrightness = Settings.System.getFloat(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, -1)/255.0f * 100;
            brightnessBar.setProgress(Math.round(curBrightness));
            brightnessText.setText("화면밝기 : ("+Math.round(curBrightness)+ "% )");
            // getInt without a default throws SettingNotFoundException when the mode is absent;
            // that case is only printed and the mode is left as is.
            try {
                int mode = Settings.System.getInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE);
                // Automatic mode is switched to manual so that the level set by the slider takes
                // effect, when writing is allowed.
                if (canWrite && mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    Settings.System.putInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Closing the menu leaves auto page running, as onCreate does.
                    activity.pageDialogOpen = false;
                }
            });
        }
    }

    /**
     * These run only from onTouchEvent, which has already read controller.getPageCount(), so
     * controller is non-null inside them.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            // The menu opens only when there is more than one page.
            if (controller != null && controller.getPageCount() > 1) {
                showBrightnessDialog(activity);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // zoomAt itself ignores double taps in the edge zones used for page turns.
            if (controller.getPageCount() > 0) {
                zoomAt(e);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are handled only at zoomScale 1, so a fast pan while zoomed never turns the
            // page.
            if (controller != null
                    && zoomScale == 1f && controller.getPageCount() > 0) {
                // While auto paging runs, a fling stops it by zeroing the interval and raising the
                // dialog flag instead of turning a page.
                if (activity.autoPageInterval > 0) {
                    activity.pageDialogOpen = true;
                    activity.autoPageInterval = 0;
                } else {
                    return controller.onFling(e1, e2, velocityX, velocityY);
                }
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Dragging pans through scrollBy, which clamps the offset; at zoom 1 the clamp keeps
            // the page still.
            if (controller.getPageCount() >0 ) {
                scrollBy(distanceX, distanceY);
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if( controller.getPageCount() > 0){
                // The edge zones are a fifth of the view width each: at 1080 px, a tap with x ≤
                // 216 goes back and one with x ≥ 864 goes forward. Taps between them do nothing
                // here. getRawX is a screen coordinate, compared against view widths.
                if ((int) e.getRawX() <= getEdgeWidth()) {
                    if (activity.autoPageInterval > 0) {
                        activity.pageDialogOpen = true;
                        activity.autoPageInterval = 0;
                    } else {
                        controller.previousPage();
                    }
                }else if ((int) e.getRawX() >= viewBounds.width() - getEdgeWidth()) {
                    if (activity.autoPageInterval > 0) {
                        activity.pageDialogOpen = true;
                        activity.autoPageInterval = 0;
                    } else {
                        controller.nextPage();
                    }
                }
            }
            return true;
        }
    };

    /**
     * Pinch gestures multiply the zoom by the detector's per-event factor; scaleBy clamps the
     * result.
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        public boolean onScale(ScaleGestureDetector detector) {
            scaleBy(detector.getScaleFactor());
            return true;
        }
    };

    public BitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetector(context, gestureListener);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);

        // 15 dp converted to pixels and rounded: at density 3, 45.5 gives 45 px.
        int textSize = (int) (15 * getResources().getDisplayMetrics().density + 0.5f);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT) ;
        textPaint.setTextSize(textSize);
        // The last style set wins, so the paint starts as STROKE; onDraw switches between STROKE
        // and FILL on each draw.
        textPaint.setStyle(Paint.Style.STROKE);  //채우기, 선 ,채우기 & 선
        textPaint.setColor(Color.GRAY);

        secondPaint.setAntiAlias(true);
        secondPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT) ;
        secondPaint.setTextSize(textSize);
    }

    private float ratio(float width, float height) {
        return width/height;
    }

    /**
     * The visible part of the bitmap is the view size divided by the total scale, and the offset
     * may move only by half the hidden remainder either way. For a 1000x1500 page in a 1080x1920
     * view, baseScale is 1.08. At zoom 2 the scale is 2.16 and 500 px of width are visible, so
     * offset.x stays within ±250. At zoom 1 both limits are 0, so the page cannot be panned.
     */
    private void clampOffset() {
        float scale = zoomScale*baseScale;
        float viewDispWidth = viewBounds.width()/scale;
        float viewDispHeight = viewBounds.height()/scale;
        float right = Math.max(0,(bitmap.getWidth() - viewDispWidth)/2);
        float bottom = Math.max(0,(bitmap.getHeight() - viewDispHeight)/2);
        float left = -right;
        float top = -bottom;

        if (right < offset.x) {
            offset.x = right;
        }
        if (offset.x < left) {
            offset.x = left;
        }
        if (bottom < offset.y) {
            offset.y = bottom;
        }
        if (offset.y < top) {
            offset.y = top;
        }

        // Every pan and zoom ends here, so this invalidate triggers the redraw for all of them.
        invalidate();
    }

    private void zoomAt(MotionEvent e)
    {
        // Only taps strictly between the two edge zones zoom, so a tap at an edge stays a page
        // turn.
        if (getEdgeWidth() < e.getX() && viewBounds.width() - getEdgeWidth() > e.getX()) {
            if (fitMode && zoomScale == 1f) {
                savedOffset.set(offset);
                scaleBy(2f);
                // The scroll brings the tapped point to the view centre. In a 1080 px view with
                // baseScale 1.08, a tap at x 800 is 260 px right of centre; 260 × 2 = 520 divided
                // by -2.16 moves offset.x by -240.7, which is 260/1.08 in bitmap pixels.
                scrollBy((e.getX() - viewBounds.width() / 2) * zoomScale, (e.getY() - viewBounds.height() / 2) * zoomScale);
                fitMode = false;
            } else {
                // Any double tap while zoomed, including after a pinch zoom from fit mode, returns
                // to the fitted page.
                resetZoom(); invalidate();
                fitMode = true;
            }
        }
    }

    private void resetZoom() {
        if (bitmap != null && viewBounds != null) {
            // The page is fitted by its limiting side. A 1000x1500 page, ratio 0.667, in a
            // 1080x1920 view, ratio 0.5625, is not narrower, so sx = 1.08 gives 1080x1620. A
            // 1000x3000 strip, ratio 0.333, uses sy = 0.64 and gives 640x1920. Nothing changes
            // while bitmap or viewBounds is null.
            float bitmapRatio = ratio(bitmap.getWidth(), bitmap.getHeight());
            float viewRatio = ratio(viewBounds.width(), viewBounds.height());
            float sy = (float)viewBounds.height() / bitmap.getHeight();
            float sx = (float)viewBounds.width() / bitmap.getWidth();
            baseScale = (bitmapRatio < viewRatio) ? sy : sx;
            zoomScale = 1f;
            offset = new PointF(0,0);
        }
    }

    public int getEdgeWidth() {
        int width = viewBounds.width();
        // A fifth of the view width, e.g. 216 for 1080; views of 10 px or less treat their whole
        // width as edge.
        return (width > 10) ? width / 5 : width;
    }
    /**
     * After this call onDraw and onTouchEvent dereference nulled fields, so the view must no
     * longer be drawn or touched.
     */
    public void release() {
        bitmap = null;
        gestureDetector = null;
        scaleDetector = null;
        controller = null;
        activity = null;
        viewBounds = null;
        imageMatrix = null;
        offset = null;
        savedOffset = null;
        label = null;
        subLabel = null;
        textPaint = null;
        secondPaint = null;
        textBounds= null;
        labelRect = null;
    }

    /**
     * Steps apply in order: move the page centre to the origin, add the pan in bitmap pixels,
     * scale by baseScale and then zoomScale, and move the origin to the view centre. With no pan,
     * the centre of a 1000x1500 page lands at (540, 960) in a 1080x1920 view.
     */
    private void updateMatrix() {
        imageMatrix.reset();
        imageMatrix.postTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
        imageMatrix.postTranslate(offset.x, offset.y);
        imageMatrix.postScale(baseScale, baseScale);
        imageMatrix.postScale(zoomScale, zoomScale);
        imageMatrix.postTranslate(viewBounds.width() / 2, viewBounds.height() / 2);
    }

    private void scaleBy(float factor) {
        zoomScale *= factor;
        // The zoom can never go below the fitted size or beyond 16 times it: 12 × 2 = 24 is
        // clamped to 16.
        zoomScale = Math.max(1f, Math.min(zoomScale, 16f));
        clampOffset();
    }

    private void scrollBy(float distanceX, float distanceY) {
        // Scroll distances are screen pixels of finger movement, previous minus current. Dividing
        // by the negated total scale turns them into bitmap pixels, so the page follows the
        // finger. A 100 px drag left at scale 2.16 lowers offset.x by 46.3.
        float scale = -1 * zoomScale * baseScale;
        offset.offset(distanceX/scale, distanceY/scale);
        clampOffset();
    }

    public void setComicActivity(CommicActivity activity)
    {
        this.activity = activity;
    }

    public void setController(PageNavigator controller) {
        this.controller = controller;
    }

    /**
     * A null image leaves the previous bitmap, labels and mode in place and only redraws. divMode
     * 0, 1 and 2 pick the label text.
     */
    public void setImage(Bitmap im, String label, String subLabel, int divMode) {

        if (im != null) {
            bitmap = im;
            this.label = label;
            this.subLabel = subLabel;
            this.divMode = divMode;

            // Before the first layout the fit is skipped here; onSizeChanged calls resetZoom once
            // the size is known.
            if (viewBounds != null) {
                resetZoom();
                invalidate();
            }
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String sLabel = null;
        Bitmap bmp = null;
        if (bitmap != null) {
            updateMatrix();
            // Bitmaps larger than the canvas's maximum bitmap size are drawn from a scaled copy,
            // and the matrix is rebuilt around that copy's centre, scaled back up by the same
            // ratio so the copy takes the page's place. A new copy is made on every
            // draw while the bitmap is oversized. For example, 1000x20000 with a maximum height of
            // 16384 gives a ratio of 0.8192 and a width of 819.
            if (bitmap.getHeight() > canvas.getMaximumBitmapHeight() && bitmap.getWidth() < canvas.getMaximumBitmapWidth()) {
                float rat = (float) canvas.getMaximumBitmapHeight() / (float) bitmap.getHeight();
                int w = (int) (bitmap.getWidth() * rat);
                bmp = Bitmap.createScaledBitmap(bitmap, w, canvas.getMaximumBitmapHeight(), false);
                imageMatrix.reset();
                imageMatrix.postTranslate(-bmp.getWidth() / 2, -bmp.getHeight() / 2);
                imageMatrix.postScale(1 / rat, 1 / rat);
                imageMatrix.postTranslate(offset.x, offset.y);
                imageMatrix.postScale(baseScale, baseScale);
                imageMatrix.postScale(zoomScale, zoomScale);
                imageMatrix.postTranslate(viewBounds.width() / 2, viewBounds.height() / 2);
            } else if (bitmap.getWidth() > canvas.getMaximumBitmapWidth() && bitmap.getHeight() < canvas.getMaximumBitmapHeight()) {
                float rat = (float) canvas.getMaximumBitmapWidth() / (float) bitmap.getWidth();
                int h = (int) (bitmap.getHeight() * rat);
                bmp = Bitmap.createScaledBitmap(bitmap, canvas.getMaximumBitmapWidth(), h, false);
                imageMatrix.reset();
                imageMatrix.postTranslate(-bmp.getWidth() / 2, -bmp.getHeight() / 2);
                imageMatrix.postScale(1 / rat, 1 / rat);
                imageMatrix.postTranslate(offset.x, offset.y);
                imageMatrix.postScale(baseScale, baseScale);
                imageMatrix.postScale(zoomScale, zoomScale);
                imageMatrix.postTranslate(viewBounds.width() / 2, viewBounds.height() / 2);
            } else if (bitmap.getWidth() > canvas.getMaximumBitmapWidth() && bitmap.getHeight() > canvas.getMaximumBitmapHeight()) {
                float rath = (float) canvas.getMaximumBitmapHeight() / (float) bitmap.getHeight();
                float ratw = (float) canvas.getMaximumBitmapWidth() / (float) bitmap.getWidth();
                // When both sides are too large, the smaller ratio is used so both fit:
                // 20000x18000 with a maximum of 16384 gives min(0.910, 0.8192) = 0.8192 and a
                // 16384x14745 copy.
                float rat = Math.min(rath, ratw);
                int w = (int) (bitmap.getWidth() * rat);
                int h = (int) (bitmap.getHeight() * rat);
                bmp = Bitmap.createScaledBitmap(bitmap, w, h, false);
                imageMatrix.reset();
                imageMatrix.postTranslate(-bmp.getWidth() / 2, -bmp.getHeight() / 2);
                imageMatrix.postScale(1 / rat, 1 / rat);
                imageMatrix.postTranslate(offset.x, offset.y);
                imageMatrix.postScale(baseScale, baseScale);
                imageMatrix.postScale(zoomScale, zoomScale);
                imageMatrix.postTranslate(viewBounds.width() / 2, viewBounds.height() / 2);
            } else {
                // Bitmaps within the limits are drawn directly with the matrix from updateMatrix.
                bmp = bitmap;
            }
            canvas.drawBitmap(bmp, imageMatrix, null);

            if (label != null) {
                textPaint.getTextBounds(label, 0, label.length(), textBounds);
                // The row height is the font's recommended line spacing, and the text is centred
                // horizontally with its baseline at labelRect.bottom. With spacing 53 in a 1920 px
                // view, top is 1920 - 53 - 26 = 1841 and the baseline 1894, half a line above the
                // bottom edge.
                int rectHeight = (int)textPaint.getFontMetrics(null);
                int rectWidth = (int)textPaint.measureText(label) + 1;
                labelRect.left = viewBounds.width()/2 - rectWidth/2;
                labelRect.right = labelRect.left + rectWidth;
                labelRect.top = viewBounds.height() - rectHeight - rectHeight/2;
                labelRect.bottom = labelRect.top + rectHeight;
                sLabel = label;
                // Each text is drawn twice: first a white 4 px stroke, then a gray fill on top,
                // which leaves a white outline readable over any page.
                textPaint.setStyle(Paint.Style.STROKE);  //채우기, 선 ,채우기 & 선
                textPaint.setColor(Color.WHITE);
                textPaint.setStrokeWidth(4f);
                canvas.drawText(sLabel, labelRect.left, labelRect.bottom, textPaint);

                textPaint.setStyle(Paint.Style.FILL);  //채우기, 선 ,채우기 & 선
                textPaint.setColor(Color.GRAY);
                canvas.drawText(sLabel, labelRect.left, labelRect.bottom, textPaint);
            }

            if (subLabel != null) {
                textPaint.getTextBounds(subLabel, 0, subLabel.length(), textBounds);
                int rectHeight = (int)textPaint.getFontMetrics(null);
                int rectWidth = (int)textPaint.measureText(subLabel) + 1;
                labelRect.left = viewBounds.width()/2 - rectWidth/2;
                labelRect.right = labelRect.left + rectWidth;
                // The sub-label sits one line above the label.
                labelRect.top = viewBounds.height() - 2 * rectHeight - rectHeight/2;
                labelRect.bottom = labelRect.top + rectHeight;
                sLabel = subLabel;
                textPaint.setStyle(Paint.Style.STROKE);  //채우기, 선 ,채우기 & 선
                textPaint.setColor(Color.WHITE);
                textPaint.setStrokeWidth(4f);
                canvas.drawText(sLabel, labelRect.left, labelRect.bottom, textPaint);

                textPaint.setStyle(Paint.Style.FILL);  //채우기, 선 ,채우기 & 선
                textPaint.setColor(Color.GRAY);
                canvas.drawText(sLabel, labelRect.left, labelRect.bottom, textPaint);
            }

            // The split-mode text is only chosen here; the shared drawing code at the end of
            // onDraw paints it.
            switch(divMode) {
                case 0:
                    sLabel =  "분할 안함";
                    break;
                case 1:
                    sLabel = "분할(왼쪽)";
                    break;
                case 2:
                    sLabel = "분할(오른쪽)";
                    break;
                default:
                    sLabel = "";
                    break;
            }
            int rectHeight = (int)textPaint.getFontMetrics(null);
            textPaint.getTextBounds(sLabel, 0, sLabel.length(), textBounds);
            // The mode label sits in a box starting 230 px from the right edge, on the same
            // baseline row as the main label.
            labelRect.left = viewBounds.width() - 230;
            labelRect.right = viewBounds.width();
            labelRect.top = viewBounds.height() - rectHeight - rectHeight/2;
            labelRect.bottom = labelRect.top + rectHeight;
        } else {
            // Without a bitmap only this message is drawn, centred on the label row; viewBounds
            // must already be set.
            sLabel = "이미지 파일이 없습니다.";
            int rectHeight = (int)textPaint.getFontMetrics(null);
            int rectWidth = (int)textPaint.measureText(sLabel) + 1;
            labelRect.left = viewBounds.width()/2 - rectWidth/2;
            labelRect.right = labelRect.left + rectWidth;
            labelRect.top = viewBounds.height() - rectHeight - rectHeight/2;
            labelRect.bottom = labelRect.top + rectHeight;
        }

        // Shared final pass: outline then fill for whichever text sLabel holds, the mode label or
        // the no-image message.
        textPaint.setStyle(Paint.Style.STROKE);  //채우기, 선 ,채우기 & 선
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(4f);
        canvas.drawText(sLabel, labelRect.left, labelRect.bottom, textPaint);

        textPaint.setStyle(Paint.Style.FILL);  //채우기, 선 ,채우기 & 선
        textPaint.setColor(Color.GRAY);
        canvas.drawText(sLabel, labelRect.left, labelRect.bottom, textPaint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        super.onSizeChanged(width, height, oldwidth, oldheight);

        // A new size refits the page and clears pan and zoom.
        viewBounds = new Rect(0, 0, width, height);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Events reach both detectors only when the controller has pages. Returning true for every
        // event, including ACTION_DOWN, keeps the rest of each gesture coming to this view.
        if (controller.getPageCount() > 0) {
            gestureDetector.onTouchEvent(event);
            scaleDetector.onTouchEvent(event);
        }

        return true;
    }

    public void showBrightnessDialog(Activity activity) {
        // The same permission check as the dialog's onCreate. The check uses the activity
        // parameter, while the alert and its buttons use the view's stored activity.
        boolean canWrite = false;
        if( Build.VERSION.SDK_INT >= 23){
            if(Settings.System.canWrite(activity)) canWrite = true;
        }
        else{
            if(ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_SETTINGS) ==
                    PackageManager.PERMISSION_GRANTED ) canWrite=true;
        }
        // With permission the menu opens at once, with the dim behind it turned off so the page
        // stays fully visible while brightness changes.
        if(canWrite) {
            Dialog dialog = new BrightnessDialog(this.getContext());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // 검은색 투명도 조절
            dialog.show();
        }
        else {
            // Without permission a non-cancelable alert offers two ways on: request the
            // permission, or open the menu anyway with its slider disabled.
            AlertDialog.Builder permissionAlert = new AlertDialog.Builder(BitmapView.this.activity);
            permissionAlert.setTitle("알림").setMessage("밝기 설정 권한이 거부되었습니다. 사용을 위해서는 해당 권한을 직접 허용하셔야 합니다.");
            permissionAlert.setNeutralButton("밝기 설정", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // From API 23 the user is sent to the system screen that grants write-settings
                    // access to this package; older versions request it as a runtime permission.
                    // Both use request code 100 on the stored activity.
                    if( Build.VERSION.SDK_INT >= 23){
                        // 23버전 이상일 때 처리 코드
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + BitmapView.this.activity.getPackageName()));
                        BitmapView.this.activity.startActivityForResult(intent,100);
                    }
                    else{
                        // 23버전 미만일 때 처리 코드
                        ActivityCompat.requestPermissions(BitmapView.this.activity, new String[]{Manifest.permission.WRITE_SETTINGS }, 100);
                    }
                }
            });
            permissionAlert.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closing the alert still opens the menu, so the page buttons stay reachable
                    // without brightness control.
                    Dialog dialog2 = new BrightnessDialog(getContext());
                    dialog2.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    // 검은색 투명도 조절
                    dialog2.show();
                }
            });
            permissionAlert.setCancelable(false);
            AlertDialog alertDialog = permissionAlert.create();
            alertDialog.show();
        }
    }
}
