/*
 * Shows a comic in a BitmapView driven by a ComicViewer, opening the path and file type given in
 * the launching intent and jumping to the index held in NetFileApp.pdfState. Paging, split modes,
 * the go-to-page and auto-page dialogs, and closing are all dispatched as integer codes through
 * the handler. Auto paging is a loop of messages: code 3 starts a timing thread that posts code 2
 * after autoPageInterval seconds, and code 2 turns the page and posts 3 again. The volatile fields
 * autoPageInterval and pageDialogOpen are shared with that thread and stop it when set to 0 or
 * true.
 */
package com.IxdeMex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.IxdeMex.comic.BitmapView;
import com.IxdeMex.comic.ComicInfo;
import com.IxdeMex.comic.ComicViewer;
import com.IxdeMex.comic.ZipPageSource;

public class CommicActivity extends Activity {

	/**
	 * Static and shared across instances. It is created in onCreate and cancelled in onDestroy, so
	 * it is set only once onCreate has run.
	 */
	public static Toast toast;

	private BitmapView comicView = null;
	public ComicViewer controller = null;
    /**
     * Holds the path, current index and page count. sendComicInfo refreshes the index before
     * passing the object on.
     */
    ComicInfo comicInfo = null;

	/**
	 * Seconds between automatic page turns, where 0 means off. It is volatile because the timing
	 * thread started by code 3 reads it while the UI thread writes it.
	 */
	public volatile int autoPageInterval = 0;
	/**
	 * True while the auto-page dialog is being shown. Once the timing thread sees true, it exits
	 * without turning the page.
	 */
	public volatile boolean pageDialogOpen = false;

	/**
	 * Created with the no-argument constructor during activity construction, so it handles every
	 * code on the activity's thread. Only the body started by code 3 runs on a separate thread.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					finish();
					break;
				case 3:
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Spins on the clock until the interval elapses, the interval is set
							// to 0, or the dialog opens. For example, with autoPageInterval 5 it
							// loops until now minus start reaches 5000 ms.
							long start = System.currentTimeMillis(), now;
							do {
								now = System.currentTimeMillis();
							} while (autoPageInterval > 0
									&& (now - start) < (autoPageInterval * 1000)
									&& !pageDialogOpen);
							// Rechecks both flags after the loop, so a stop during the wait sends
							// no code 2.
							if (!pageDialogOpen && autoPageInterval > 0)
								handler.sendEmptyMessage(2);
						}
					}).start();
					break;

				case 2:
					// The timer is rescheduled only on a non-null result, which ends auto paging
					// after the last page.
					if (controller.nextPage() != null)
						handler.sendEmptyMessage(3);
					break;
				case 14:
					controller.goToPage(0);
					break;
				case 15:
					// Pages are zero-based, so the last one is pageCount - 1.
					controller.goToPage(controller.source.getPageCount() - 1);
					break;
				case 16:
					showPageMoveDialog();
					break;
				case 17:
					new AutoPageDialog(CommicActivity.this).show();
					break;
				case 18:
					finish();
					break;
				case 11:
					controller.setSplit(false, false);
					break;
				case 12:
					controller.setSplit(true, false);
					break;
				case 13:
					controller.setSplit(false, true);
					break;
			}
		}
	};

	/**
	 * Copies the viewer's current index into comicInfo, then posts it as code 7001 to the handler
	 * of StorageSearchActivity.instance, which must already be set.
	 */
	public void sendComicInfo(){
	    comicInfo.currentIndex = controller.getPageIndex();
		Message message = StorageSearchActivity.instance.messageHandler.obtainMessage();
		message.what = 7001;
		message.obj  = comicInfo;
		StorageSearchActivity.instance.messageHandler.sendMessage(message);
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	public void releaseResources() {
		if (comicView != null)
			comicView.release();
		if (controller != null)
			controller.release();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Ends auto paging before the controller is released.
		autoPageInterval = 0;
		// Drops queued codes, such as the delayed close or a pending 2 or 3, so none of them
		// reaches the released viewer.
		handler.removeCallbacksAndMessages(null);
		releaseResources();
		System.gc();

		toast.cancel();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Closes through code 1 after 100 ms rather than finishing here. The interval is
			// cleared at once so a running timing thread posts no more page turns.
			Message msg = Message.obtain(handler, 1);
			handler.sendMessageDelayed(msg, 100);
			autoPageInterval = 0;
			break;
		default:
			return false;
		}
		return false;
	}

	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {
	        case 100:
	            Settings.System.canWrite(this);
	            break;
	    }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    switch (requestCode) {
	        case 100:
	            int grantResult = grantResults[0];
	            break;
	    }
	}

	public class PageMoveDialog extends Dialog {
		TextView pageInfoText = null;
		EditText pageNumberInput = null;
		Button okButton = null;
		Button cancelButton = null;

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// requestWindowFeature has to run before setContentView, because Android throws if a
			// feature is requested after content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.comic_page_move);

			pageInfoText = (TextView) findViewById(R.id.comic_gotopage_pageinfostring);
			// Shows the viewer's page label, or a dash when the view has no viewer.
			pageInfoText
					.setText(comicView.controller != null ? ("현재 페이지 ("
							+ comicView.controller.getPageLabel() + ")") : "-");
			cancelButton = (Button) findViewById(R.id.idbtnMovepageCancel);
			okButton = (Button) findViewById(R.id.idbtnMovepageOK);
			pageNumberInput = (EditText) findViewById(R.id.edittext_page_goto_number);
			pageNumberInput
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								String gotoPageStr = pageNumberInput.getText()
										.toString();
								if (gotoPageStr.length() > 0) {
									// The entry is read as an integer first, then as a float
									// truncated toward zero, so "3.7" becomes 3; if both parses
									// fail, number stays -1. Subtracting one turns the one-based
									// number the user types into the viewer's zero-based index, so
									// 5 goes to index 4.
									int number = -1;
									boolean isnotinteger = false;
									try {
										number = Integer
												.parseInt(gotoPageStr);
									} catch (Exception e) {
										isnotinteger = true;
									}
									try {
										if (isnotinteger)
											number = (int) Float
													.parseFloat(gotoPageStr);
									} catch (Exception e) {
									}
									if (comicView.controller != null)
										comicView.controller
												.goToPage(number - 1);
								}
								// The dialog closes on Done even when the field is empty, and in
								// that case the page does not change.
								PageMoveDialog.this.dismiss();
							}
							// Returning false leaves the action unconsumed, so default editor
							// handling still applies.
							return false;
						}
					});
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the same parsing and one-based to zero-based conversion as the Done
					// action above.
					String gotoPageStr = pageNumberInput.getText().toString();
					if (gotoPageStr.length() > 0) {
						int number = -1;
						boolean isnotinteger = false;
						try {
							number = Integer.parseInt(gotoPageStr);
						} catch (Exception e) {
							isnotinteger = true;
						}
						try {
							if (isnotinteger)
								number = (int) Float.parseFloat(gotoPageStr);
						} catch (Exception e) {
						}
						if (comicView.controller != null)
							comicView.controller.goToPage(number - 1);
					}
					PageMoveDialog.this.dismiss();
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PageMoveDialog.this.dismiss();
				}
			});

			// Copies the current window attributes first so that only width and height change,
			// then asks for the soft keyboard to be shown.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(getWindow().getAttributes());
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			getWindow().setAttributes(params);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		public PageMoveDialog(Context context) {
			super(context);
		}
	}

	/**
	 * Admits typed text only while the resulting integer lies within the bounds. The bounds are
	 * parsed from strings, so a non-numeric bound throws NumberFormatException in the constructor.
	 */
	public class PageRangeFilter implements InputFilter {
		private int min;

		private int max;
		public PageRangeFilter(String min, String max) {
			this.min = Integer.parseInt(min);
			this.max = Integer.parseInt(max);
		}

		private boolean inRange(int bound1, int bound2, int value) {
			// Accepts either bound order, so (1, 10) and (10, 1) both admit 1 through 10 with both
			// ends included.
			return bound2 > bound1 ? value >= bound1 && value <= bound2 : value >= bound2 && value <= bound1;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			try {
				// The candidate is the whole current text followed by the new text. With range 1
				// to 10 and "1" in the field, typing "0" gives 10 and is kept, because returning
				// null keeps the input. Typing "1" gives 11 and is replaced by the empty string,
				// so nothing is inserted. A non-digit fails to parse and is dropped the same way.
				int input = Integer.parseInt(dest.toString()
						+ source.toString());
				if (inRange(this.min, this.max, input)) {
					return null;
				}
			} catch (NumberFormatException e) {
			}
			return "";
		}
	}

	public void showPageMoveDialog() {
		// Opens the dialog only when the view has a viewer.
		if (comicView.controller != null)
			new PageMoveDialog(CommicActivity.this).show();
	}

	public class AutoPageDialog extends Dialog {
		EditText valueInput = null;
		Button okButton = null;

		Button cancelButton = null;

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.comic_autopage);

			valueInput = (EditText) findViewById(R.id.edittext_autopage_editvalue);
			cancelButton = (Button) findViewById(R.id.idbtnAutopageCancel);
			okButton = (Button) findViewById(R.id.idbtnAutopageOK);

			// Limits typed entries to whole numbers from 1 to 10, matching the range accepted
			// below.
			valueInput.setFilters(new InputFilter[] { new PageRangeFilter("1",
					"10") });
			valueInput.requestFocus();

			// Setting this while the dialog is built stops a running timing thread without a page
			// turn.
			pageDialogOpen = true;
			valueInput
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								boolean needToProcess = false;
								int number = -1;

								String intervalStr = valueInput.getText()
										.toString();
								if (intervalStr.length() > 0) {
									boolean isnotinteger = false;
									try {
										number = Integer.parseInt(intervalStr);
									} catch (Exception e) {
										isnotinteger = true;
									}
									try {
										if (isnotinteger)
											number = (int) Float
													.parseFloat(intervalStr);
									} catch (Exception e) {
										Toast.makeText(CommicActivity.this, "정수만 입력 됩니다.", Toast.LENGTH_SHORT);
										number = 0;
									}
									// A value of 0, including text that fails both parses, turns
									// auto paging off. Values 1 through 10 become the new interval
									// and restart the timer. For example, "2.5" truncates to 2, so
									// pages then turn every 2 seconds.
									if (number == 0) {
										autoPageInterval = 0;
									} else if (number > 0 && number < 11) {
										needToProcess = true;
										autoPageInterval = number;
									}
								}
								// An empty field restarts the timer with the interval already set.
								if (intervalStr.length() == 0)
									needToProcess = true;

								// Cleared before code 3 is sent, so the new timing thread does not
								// exit at once.
								pageDialogOpen = false;
								if (needToProcess)
									handler.sendEmptyMessage(3);

								AutoPageDialog.this.dismiss();

							}
							return false;
						}
					});
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean needToProcess = false;
					int number = -1;

					// Same outcomes as the Done action above: 0 stops paging, 1 through 10 restart
					// it, and an empty field keeps the current interval.
					String intervalStr = valueInput.getText().toString();
					if (intervalStr.length() > 0) {
						boolean isnotinteger = false;
						try {
							number = Integer.parseInt(intervalStr);
						} catch (Exception e) {
							isnotinteger = true;
						}
						try {
							if (isnotinteger)
								number = (int) Float.parseFloat(intervalStr);
						} catch (Exception e) {
							Toast.makeText(CommicActivity.this, "정수만 입력 됩니다.", Toast.LENGTH_SHORT);
							number = 0;
						}
						if (number == 0) {
							autoPageInterval = 0;
						} else if (number > 0 && number < 11) {
							needToProcess = true;
							autoPageInterval = number;
						}
					}
					if (intervalStr.length() == 0)
						needToProcess = true;

					pageDialogOpen = false;
					if (needToProcess)
						handler.sendEmptyMessage(3);

					AutoPageDialog.this.dismiss();
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AutoPageDialog.this.dismiss();
				}
			});

			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(getWindow().getAttributes());
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			getWindow().setAttributes(params);

			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		public AutoPageDialog(CommicActivity context) {
			super(context);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assigned here before any other use, since onDestroy cancels it.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		setContentView(R.layout.activity_comic);
		comicView = (BitmapView) findViewById(R.id.comicView);
		// Viewer and view are linked both ways: the view receives the viewer and this activity.
		controller = new ComicViewer(comicView, this);
		comicView.setController(controller);
        comicView.setComicActivity(this);

		// Keeps the screen on while the comic is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The launching intent must carry the CONTENT and FILETYPE extras, because the file type
		// is compared below without a null check.
		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		String path = extra.getString("CONTENT");
		String filetype  = extra.getString("FILETYPE");
		int readIndex = extra.getInt("READ_INDEX");

		comicInfo = new ComicInfo(path);
        ZipPageSource source = new ZipPageSource(comicInfo);

			// Only the type "zip" goes through open; any other type goes through showCoverImage,
			// with the same source and arguments.
			if(filetype.equals("zip"))
				controller.open(source, comicInfo, 0, 2);
			else
				controller.showCoverImage(source, comicInfo, 0, 2);

            // The start page comes from NetFileApp.pdfState. Afterwards comicInfo records the
            // index the viewer reports and the source's page count.
            controller.goToPage(NetFileApp.pdfState.currentIndex);
            comicInfo.currentIndex = controller.getPageIndex();
            comicInfo.pageCount = controller.source.getPageCount();
    }
}
