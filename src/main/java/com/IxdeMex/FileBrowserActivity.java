/*
 * An Android screen for browsing internal and SD storage folders, opening files in other apps,
 * making new folders and choosing a writable folder as the save location. navigateTo records
 * currentPath, updates the storage buttons and path label, clears the list and starts a worker
 * thread. That thread lists the folder, sorts the rows and posts them to RefreshHandler, which
 * shows them only if currentPath has not moved on. onCreate must create the views, handler,
 * fileItems and adapter before its first navigateTo, because navigateTo uses all of them.
 * NewFolderDialog creates folders under currentPath and reloads the browser when it closes.
 */
package com.IxdeMex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.IxdeMex.adapter.FileItem;
import com.IxdeMex.adapter.FileType;
import com.IxdeMex.adapter.SearchResultAdapter;
import com.IxdeMex.util.AppUtils;
import com.IxdeMex.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowserActivity extends Activity {

	/**
	 * Set to this in onCreate and used as the Context for toasts, the adapter and NewFolderDialog.
	 */
	private Activity activity = null;
	
	private ImageButton rootButton, sdButton, closePathButton;

	private Button selectPathButton, newFolderButton;
	private TextView rootStorageView, sdStorageView;
	
    private ListView fileList;
    private TextView messageView;
    private SearchResultAdapter adapter;
    private ProgressBar progressBar;
    private TextView pathView;
    /**
     * Shared between navigateTo, the RefreshHandler path check, the select and new-folder buttons
     * and NewFolderDialog, which may point it at a newly created folder.
     */
    private String currentPath = "";
    /**
     * Rows shown by the adapter. Only the main thread changes them, in navigateTo and
     * RefreshHandler, because each worker thread fills a list of its own.
     */
    private List<FileItem> fileItems;
    
    /**
     * Built in onCreate with the no-argument Handler constructor, so its messages run on the main
     * thread, where touching views and fileItems is allowed.
     */
    private RefreshHandler handler;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 100 gets a toast. An empty grantResults array, as when the request is
		// cancelled, gets the "not granted" message.
		if(requestCode == 100) {
			String message = null;		
			if (grantResults.length > 0) {
			    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			    	message = "내부 저장소 쓰기권한 승인";
			    else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
			    	message = "내부 저장소 쓰기권한 거부";
			}
			else
				message = "내부 저장소 쓰기권한 부여받지 못함";
			
			Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
		}
	}
    
    /**
     * Binds to the looper of the thread that creates it, which is the main thread in onCreate.
     */
    public class RefreshHandler extends Handler
    {
    	public void handleMessage(Message msg) 
    	{
    		// Only what == 0 is handled. It ends loading and shows the rows the worker thread
    		// gathered, unless the browser has moved to another folder since that load began.
    		if(msg.what == 0 && currentPath.equals(msg.getData().getString("path"))) {
    		      setLoading(false);
    		      fileItems.clear();
    		      // msg.obj is the worker's own List<FileItem>, so the cast holds. Rows are copied
    		      // into fileItems so the adapter keeps the same list object.
    		      fileItems.addAll((List<FileItem>) msg.obj);
    		      adapter.notifyDataSetChanged();
    		}
    	}
    }
    
    /**
     * Fills both storage labels as "(free) total" in GB. It also writes the external storage path
     * into the idExpPath label, which onCreate and navigateTo later overwrite.
     */
    public void updateStorageInfo()
    {
		rootStorageView.setText(String.format(" 내장 : (%s) %s",  StorageUtils.formatSizeInUnit(StorageUtils.getFreeSpace(), "GB"),
				StorageUtils.formatSizeInUnit(StorageUtils.getTotalSpace(), "GB")));
		sdStorageView.setText(String.format("SD : (%s) %s ", StorageUtils.formatSizeInUnit(StorageUtils.getExtraFreeSpace(), "GB"),
				StorageUtils.formatSizeInUnit(StorageUtils.getExtraTotalSpace(), "GB")));
    	((TextView)findViewById(R.id.idExpPath)).setText(Environment.getExternalStorageDirectory().getPath());
    }
    
    /**
     * While loading, the list is disabled so taps cannot reach rows being replaced. messageView,
     * the list's empty view, is hidden so the empty-folder message does not show over the spinner.
     */
    public void setLoading(boolean loading) {
        if (loading) {
          fileList.setEnabled(false);
          progressBar.setVisibility(View.VISIBLE);
          messageView.setVisibility(View.GONE);
        } else {
          progressBar.setVisibility(View.GONE);
          messageView.setVisibility(View.VISIBLE);
          fileList.setEnabled(true);
        }
      }
    
    /**
     * Must run on the main thread because it changes views. Each call starts a new thread, and
     * results from earlier calls are dropped by RefreshHandler's path check.
     */
    public void navigateTo(final String path) {
        currentPath = path;
        
        // The path label is blue for a folder that can be written and red otherwise. The same
        // isWritable check gates the select and new-folder buttons.
        if(StorageUtils.isWritable(path))
        	pathView.setTextColor(Color.parseColor("#004080"));
        else
        	pathView.setTextColor(Color.parseColor("#A20000"));

        // Index -1 gets the plain storage label with neither button selected, 0 selects the
        // internal storage button, and any other index selects the SD button and its highlighted
        // icon.
        int idx = StorageUtils.getStorageIndex(currentPath);
        switch(idx)
        {
        	case -1:
        		rootButton.setSelected(false);
        		sdButton.setSelected(false);
    			sdButton.setImageResource(R.drawable.icon_sd2_32);
    			rootButton.setImageResource(R.drawable.icon_hdd_32);
        		pathView.setText("저장소: " + currentPath);
        		break;
        	case 0:
    			rootButton.setSelected(true);
    			sdButton.setSelected(false);
    			sdButton.setImageResource(R.drawable.icon_sd2_32);
    			rootButton.setImageResource(R.drawable.icon_hdd_32);
        		pathView.setText("내부 저장소: " + currentPath);
        		break; 
        	default:
    			sdButton.setSelected(true);
    			rootButton.setSelected(false);
    			sdButton.setImageResource(R.drawable.icon_sd_32);
    			rootButton.setImageResource(R.drawable.icon_hdd2_32);
        		pathView.setText("외부 저장소: " + currentPath);
        		break;        		
        }
 
        // Clearing before the load keeps the previous folder's rows from showing, or being tapped,
        // while the new folder is read.
        fileItems.clear();
        adapter.notifyDataSetChanged();
        
        setLoading(true);
        
        Thread thread = new Thread(new Runnable() {
          public void run() {
            // Reads path, not the currentPath field, which moves on if another folder is opened
            // meanwhile. The rows are gathered in a list of its own for the handler to show.
            final File root = new File(path);
            final List<FileItem> items = new ArrayList<FileItem>();
            // listFiles returns null when the path is not a readable directory, and the code below
            // handles that case separately.
            File[] files = root.listFiles();
            
            // Add ".." entry for the parent.
            if(!path.equals("/storage") && !path.equals("/data/user/0/" + getPackageName()))
            {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        			items.add(new FileItem(root.getParent(), "..", path, 0, FileType.TYPE_UP, 0, false));
                else
                {
                	if(!StorageUtils.isStorageRoot(path))
                		items.add(new FileItem(root.getParent(), "..", path, 0, FileType.TYPE_UP, 0, false));
                }
            }
            
            // When /storage/emulated cannot be listed, a single "0" row is built by hand if
            // /storage/emulated/0 is a directory, with its child count as the size.
            if(path.equals("/storage/emulated") && (files == null))
            {
            	File f = new File(path + "/0");
            	if(f.isDirectory())
            	{
                    File[] fList = f.listFiles();
                    int cnt = 0;
                    if(fList != null) cnt = fList.length;
                    
            		items.add(new FileItem("/storage/emulated", "0", path + "/0", 0, FileType.TYPE_DIR, cnt, f.canWrite()));
            	}
            }            
            
            Message m = null;
            // Both branches send what=0. When listing failed, the message still carries any ".."
            // or "0" rows, unsorted, so loading always ends.
            if (files == null) 
            	m = Message.obtain(handler, 0);
            else
            {
                for (int i = 0; i < files.length; i++) 
                {
                	int cnt = 0;
                  File file = files[i];
                  // A directory's size column holds its child count, 0 when it cannot be listed.
                  // /storage/emulated with 0 children is shown with a count of 1.
                  if (file.isDirectory())
                  {
                      File[] files2 = file.listFiles();
                      if (files2 != null) cnt = files2.length;
                      
                      if(file.getPath().equals("/storage/emulated") && (cnt == 0))
                    	  items.add(new FileItem(file.getParent(), file.getName(), file.getPath(), 0, FileType.TYPE_DIR, 1, file.canWrite()));
                      else
                    	  items.add(new FileItem(file.getParent(), file.getName(), file.getPath(), 0, FileType.TYPE_DIR, cnt, file.canWrite()));
                  }
                  else
                	  items.add(new FileItem(file.getParent(), file.getName(), file.getPath(), file.length(), FileType.TYPE_FILE, cnt, file.canWrite()));
                }        
              
              // Orders rows by getType().getSortOrder(), lowest first, then by name with the
              // case-sensitive String.compareTo, so "Zeta" sorts before "alpha". Only -1, 0 or 1
              // is returned.
              Comparator<FileItem> cmpType = new Comparator<FileItem>() {
                @Override 
                public int compare(FileItem first, FileItem second) {
                  if (first.getType().getSortOrder() < second.getType().getSortOrder()) return -1;
                  if (first.getType().getSortOrder() != second.getType().getSortOrder())
                	  return 1;                
                
                  if (first.getName().compareTo(second.getName()) < 0)
                	  return -1; 
                  return first.getName().compareTo(second.getName())==0 ? 0 : 1;
                }
              };
              
              Collections.sort(items, cmpType);
              
              m = Message.obtain(handler, 0);
            }
            // The path goes along in the message data so RefreshHandler can drop results for a
            // folder the user has already left.
            m.obj = items;
            m.getData().putString("path", path);
            handler.sendMessage(m);

          }
        });
        thread.start();

      }    

	
	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.filebrowser_layout);
		
		activity = this;
		// Locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        rootButton = (ImageButton) findViewById(R.id.idBtnExpRoot);
        sdButton = (ImageButton) findViewById(R.id.idBtnExpSD);
        closePathButton = (ImageButton) findViewById(R.id.idBtnPathclose);
        selectPathButton = (Button) findViewById(R.id.idBtnExpSelectPath);
        newFolderButton = (Button) findViewById(R.id.idBtnExpNew);
        sdStorageView = (TextView) findViewById(R.id.idExpSDStorage);
        rootStorageView = (TextView) findViewById(R.id.idExpRootStorage);

        // With no extra storage, the SD button is hidden and disabled.
        if(StorageUtils.getExtraStorageCount() == 0)
        {
        	sdButton.setEnabled(false);
        	sdButton.setVisibility(View.GONE);
        }
        
        fileList = (ListView) findViewById(R.id.idExpFileList);
        messageView = (TextView) findViewById(R.id.idExpMsg);
        // The list shows messageView whenever it has no rows.
        fileList.setEmptyView(messageView);
        
        progressBar = (ProgressBar) findViewById(R.id.loding_progress);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(80);
	            
    	handler = new RefreshHandler();
    	// Needs fileList, progressBar and messageView set above. It hides the spinner before any
    	// load starts.
    	setLoading(false);    	
    	
    	// Runs before pathView is assigned and reaches the path label through findViewById itself.
    	updateStorageInfo();

    	pathView = (TextView) findViewById(R.id.idExpPath);
    	
    	// Browsing starts at the path last chosen and saved in NetFileApp.savePath.
    	currentPath = NetFileApp.savePath;
        // Sets the label and button selection for the saved path. navigateTo below sets them again
        // and also changes the button icons.
        int idx = StorageUtils.getStorageIndex(currentPath);
        switch(idx)
        {
        	case -1:
        		rootButton.setSelected(false);
        		sdButton.setSelected(false);
        		pathView.setText("저장소: " + currentPath);
        		break;
        	case 0:
    			rootButton.setSelected(true);
        		pathView.setText("내부 저장소: " + currentPath);
        		break; 
        	default:
    			sdButton.setSelected(true);
        		pathView.setText("외부 저장소: " + currentPath);
        		break;        		
        }

    	// fileItems must exist before the adapter wraps it and before navigateTo clears it.
    	fileItems = new ArrayList<FileItem>();
    	
        adapter = new SearchResultAdapter(activity, fileItems);
        fileList.setAdapter(adapter);
        
        navigateTo(NetFileApp.savePath);


        // Closing returns result 200 without saving any path.
        closePathButton.setOnClickListener(new OnClickListener() {
    		public void onClick (View view) {
    			Intent i = new Intent();
    			
    			setResult(200, i);
    			finish();
    		};
    	});
        
        rootButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {
        		sdButton.setSelected(false);
        		rootButton.setSelected(true);
        		// The internal button opens StorageUtils.getRootPath(), and the SD button opens
        		// StorageUtils.getAppExternalFilesPath().
        		navigateTo(StorageUtils.getRootPath());
        	}
        });

        sdButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {
        		sdButton.setSelected(true);
        		rootButton.setSelected(false);
 
        		navigateTo(StorageUtils.getAppExternalFilesPath());
			}
        });		

        selectPathButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {
		    	// Only a writable folder can be chosen. It is saved to preferences and to
		    	// NetFileApp.savePath, and StorageSearchActivity is sent message 7004 before this screen
		    	// closes.
		    	if(StorageUtils.isWritable(currentPath))
		    	{
		    		NetFileApp.prefStore.setSavePath(currentPath);
		    		NetFileApp.savePath = currentPath;
		    		
		    		Intent i = new Intent();
	    			
	    			setResult(200, i);
	    			StorageSearchActivity.instance.messageHandler.sendEmptyMessage(7004);
	                
	                finish();
		    	}
		    	else
		    		Toast.makeText(activity, "해당 경로는 파일을 생성 할 수 없습니다.", Toast.LENGTH_SHORT).show();
        	}
        });
       
        newFolderButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {
		    	if(StorageUtils.isWritable(currentPath))
		    		new NewFolderDialog(activity).show();
		    	else
		    		Toast.makeText(activity, "해당 경로는 폴더를 생성 할 수 없습니다.", Toast.LENGTH_SHORT).show();
        	}
        });
        
      fileList.setOnItemClickListener(new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// Ignores taps on positions beyond the current rows, such as a row that has already
        	// been removed.
        	if(position >= fileItems.size())
        		return;
        	
			if(fileItems.get(position).getType()==FileType.TYPE_UP) {
				// A ".." row whose path is /storage shows a "top-level path" toast instead of
				// navigating.
				if(fileItems.get(position).getPath().equals("/storage")) {
					Toast.makeText(activity, "최상위 경로입니다.", Toast.LENGTH_SHORT).show();
					return;
				}
				navigateTo(fileItems.get(position).getParentPath());
			}
			else {
				if(fileItems.get(position).getType()==FileType.TYPE_DIR)
					navigateTo(fileItems.get(position).getPath());				
				else {
					if(fileItems.get(position).getType()==FileType.TYPE_FILE) {
						// ACTION_VIEW lets the user pick a viewer app, or goes only to the player
						// package when setPackage is called.
						Intent	intent = new Intent(Intent.ACTION_VIEW); 
						// Other apps read the file through the content:// address FileProvider
						// gives it.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						
						if(fileItems.get(position).getPath().endsWith(".mp4"))
						{
							File file = new File(fileItems.get(position).getPath());
							// The extension is the text after the last dot, so for these files it
							// is always "mp4".
							String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf(".") + 1));
							// Both version branches set the same content Uri, type and extra. Only
							// the order of the calls differs.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
							{
								Uri contentUri = null;
								// With useKmPlayer set, the intent is sent to that player alone by
								// the generic start below.
								if(NetFileApp.useKmPlayer)
								{
									contentUri = AppUtils.getContentUri(activity, file);
									intent.setDataAndType(contentUri, mimeType);

									intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(fileItems.get(position).getPath()));
									intent.setPackage("com.kmplayer");
								}
								else
								{
									contentUri = AppUtils.getContentUri(activity, file);
									intent.setDataAndType(contentUri, mimeType);

									intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(fileItems.get(position).getPath()));
								}								
							}
							else
							{
								if(NetFileApp.useKmPlayer) {
									intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(fileItems.get(position).getPath()));
									intent.setDataAndType(AppUtils.getContentUri(activity, file), mimeType);
									
									intent.setPackage("com.kmplayer");
								}
								else
								{
									intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(fileItems.get(position).getPath()));
									intent.setDataAndType(AppUtils.getContentUri(activity, file), mimeType);
								}
							}								
						}
						else {
							if(fileItems.get(position).getPath().endsWith(".mp3"))
								intent.setDataAndType(AppUtils.getContentUri(activity, new File(fileItems.get(position).getPath())), "audio/*"); 						
							else
								intent.setDataAndType(AppUtils.getContentUri(activity, new File(fileItems.get(position).getPath())), "application/*"); 
						}
		
						// If no app can handle the intent, the exception is caught and nothing
						// happens.
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e)
						{
						}
					}
				}
			}
		}
      });

	}
	
	/**
	 * An inner class, so it reads and writes the outer activity's currentPath and calls its
	 * navigateTo.
	 */
	public class NewFolderDialog extends Dialog {
        EditText edit = null;
        Button btnOK = null;
        Button btnCancel = null;

		public NewFolderDialog(Context context) {
			super(context);
		}
		
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        // requestWindowFeature has to come before setContentView, or Android throws.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	        	getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	        setContentView(R.layout.newfolder_layout);
	        
	        edit = (EditText) findViewById(R.id.idNewFolderEdit);
	        btnOK = (Button) findViewById(R.id.idbtnNewFolder);
	        btnCancel = (Button) findViewById(R.id.idbtnNewCancel);

	        edit.setOnEditorActionListener(new OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                if (actionId == EditorInfo.IME_ACTION_DONE) {
	                    String newFolder = edit.getText().toString();
	                    if(newFolder.length() > 0)
	                    {
	                    	newFolder = newFolder.trim();
	                    	// Removes ASCII punctuation, so an input of " a-b_c. " becomes "abc".
	                    	// Whitespace-only text passes the first length check but is empty
	                    	// after trim, so nothing is created and the dialog just closes.
	                    	newFolder = newFolder.replaceAll("\\p{Punct}","");
	                    	if(newFolder.length() > 0)
	                    	{
	                    		if(StorageUtils.createDirectory(currentPath + "/" + newFolder)) {
	        	        			Toast.makeText(activity, "폴더가 생성되었습니다.", Toast.LENGTH_SHORT).show();	
	        	        			// On success the new folder becomes currentPath; onDismiss below moves
	        	        			// the browser into it.
	        	        			currentPath = currentPath + "/" + newFolder;
	        	        		} else {
	        	        			Toast.makeText(activity, "폴더 생성이 실패했습니다.", Toast.LENGTH_SHORT).show();
	        	        		}
	                    	}
	                    }
	                    dismiss();
	                }
	                // Returning false lets the editor's own handling of the action run as well.
	                return false;
	            }
	        });

	        btnOK.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View view) {
	        		// OK reuses the editor's DONE path, so the keyboard and the button create
	        		// folders the same way.
	        		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
	        	}
	        });

	        btnCancel.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View view) {
	        		dismiss();
	        	}
	        });	
	        
	        // The dialog window wraps its content, and the soft keyboard opens at once for the
	        // name field.
	        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	        lp.copyFrom(getWindow().getAttributes());
	        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
	        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

	        getWindow().setAttributes(lp);
	        getWindow().setSoftInputMode(
	        		WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	        
	        // Every dismissal reloads currentPath. That is the new folder after a successful
	        // create, and the unchanged folder after a cancel or a failure.
	        setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					navigateTo(currentPath);
				}
	        	
	        });
	    }
	}
	
}
