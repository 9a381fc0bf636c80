/*
 * Lists device storage folders and files in a fragment, opens files in a viewer chosen by their
 * category, and offers delete, rename and zip extraction through three inner dialogs. navigateTo
 * stores the path and posts listFilesTask. Its worker thread builds and sorts rows and hands them
 * to LoadHandler, which adds them to fileItems on the UI thread and clears navigating. The
 * listing, download messages, size refresh, new-flag refresh and bulk delete all take stateLock,
 * wait on stateCondition while a conflicting state code is set, set their own code, and reset it
 * to 0 when done. Dialogs and download events report back through messageHandler codes, several of
 * which end in another navigateTo.
 */
package com.IxdeMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.IxdeMex.adapter.DownloadItem;
import com.IxdeMex.adapter.FileAdapter;
import com.IxdeMex.adapter.FileItem;
import com.IxdeMex.adapter.FileType;
import com.IxdeMex.comic.ComicInfo;
import com.IxdeMex.util.AppUtils;
import com.IxdeMex.util.BookHistoryDatabase;
import com.IxdeMex.util.StorageUtils;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The fragment implements FileAdapter.FileActionListener, so the adapter reports taps, long
 * presses and play taps here as row positions into fileItems.
 */
public class StorageSearchActivity extends Fragment implements FileAdapter.FileActionListener {
    /**
     * Extracts the zip named by setFileInfo. setFileInfo must be called before show(), because
     * onCreate reads dirPath and fileName to probe the archive. The OK button starts a worker
     * thread that picks extractEncrypted or extractPlain. It then posts 7005 to messageHandler on
     * a false result or 7006 on a true one, and dismisses the dialog.
     */
    public class UnzipDialog extends Dialog {
        Button cancelButton;
        String dirPath;
        String fileName;
        /**
         * The worker sets this true before extracting and Cancel sets it false. Both extract loops
         * check it once per entry and return false when it is cleared, and the worker reports that
         * as 7005.
         */
        boolean running;
        EditText passwordInput;
        /**
         * Copied from passwordInput once, when OK is pressed. OK is then disabled, so the worker
         * always sees that single value.
         */
        String password;
        ProgressBar progressBar;
        RelativeLayout passLayout;
        Button okButton;
        CheckBox mkdirCheck;
        TextView titleText;

        /**
         * Stores the archive's folder and name. onCreate and the worker join them with
         * File.separator to get the archive path.
         */
        public void setFileInfo(String directoryPath, String fileName) {
            this.dirPath = directoryPath;
            this.fileName = fileName;
        }

        /**
         * Extracts with zip4j, which can apply a password. Returns true only after the loop has
         * passed every header, and false on cancel, on a null header or on any Throwable. With a
         * non-empty password the progress maximum comes from countZipEntries. Progress is set to
         * the header index before each entry, so a 10-entry archive steps through 0 to 9.
         */
        public boolean extractEncrypted(String directoryPath, String fileName, String password) {
            // 암호 풀기함수
            if (password.length() > 0) {
                int nCount = AppUtils.countZipEntries(this.dirPath + File.separator + this.fileName, password);
                progressBar.setMax(nCount);
            }
            String zipFileName = directoryPath + File.separator + fileName;
            String folderName = directoryPath;
            // When the make-folder box is checked, entries go into a subfolder of the archive's
            // folder named by removeFileExtension(fileName). Otherwise they land beside the
            // archive.
            if (mkdirCheck.isChecked()) {
                folderName = directoryPath + File.separator + AppUtils.removeFileExtension(fileName);
            }
            // The trailing separator makes folderName a directory prefix for the entry paths built
            // in the loop.
            if (!folderName.endsWith(File.separator)) {
                folderName += File.separator;
            }
            File targetDir = new File(folderName);
            if (!targetDir.isDirectory()) {
                targetDir.mkdirs();
            }

            net.lingala.zip4j.core.ZipFile zipFile;
            try {
                zipFile = new net.lingala.zip4j.core.ZipFile(zipFileName);
                if (zipFile.isEncrypted()) {
                    // The password is applied only when zip4j reports the archive as encrypted.
                    zipFile.setPassword(password.toCharArray());
                }
                // Entry names are decoded as EUC-KR, the same charset extractPlain passes to its
                // stream, so both paths produce the same file names.
                zipFile.setFileNameCharset("EUC-KR");
                List fileHeaderList = zipFile.getFileHeaders();
                // The canonical form resolves '..' and links, so the prefix check below compares
                // real locations. The appended separator keeps a sibling folder such as /a/books2
                // from matching a target of /a/books.
                String targetRoot = targetDir.getCanonicalPath() + File.separator;
                for (int i = 0; i < fileHeaderList.size(); i++) {
                    if (!running) {
                        // 취소함.
                        return false;
                    }
                    progressBar.setProgress(i);
                    net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader) fileHeaderList.get(i);
                    if (fileHeader != null) {
                        String extractedFileName = folderName + File.separator + fileHeader.getFileName();
                        File extractedFile = new File(extractedFileName);
                        // 대상 폴더 밖으로 나가는 항목은 건너뜀.
                        if (!extractedFile.getCanonicalPath().startsWith(targetRoot)) {
                            continue;
                        }
                        if (fileHeader.isDirectory()) {
                            //this is a directory
                            extractedFile.mkdirs();
                            continue;
                        } else {
                            //this is a file
                            File parentDir = extractedFile.getParentFile();
                            // Parent folders are created for files whose directory entries are
                            // absent or come later in the header list.
                            if (!parentDir.exists()) {
                                parentDir.mkdirs();
                            }
                            net.lingala.zip4j.io.ZipInputStream is = zipFile.getInputStream(fileHeader);
                            OutputStream os = new FileOutputStream(extractedFile);
                            // Copies the entry in 4096-byte blocks until read returns -1.
                            int readLen = 0;
                            byte[] buff = new byte[4096];
                            while ((readLen = is.read(buff)) != -1) {
                                os.write(buff, 0, readLen);
                            }
                            //Close both streams
                            os.close();
                            if (is != null) {
                                is.close();
                            }
                            // Copies the header's stored file attributes onto the file just
                            // written.
                            net.lingala.zip4j.unzip.UnzipUtil.applyFileAttributes(fileHeader, extractedFile);
                        }
                    } else {
                        return false;
                    }
                }
                // Skipped entries that fall outside the target still count toward success.
                return true;
            } catch (Throwable t) {
            }
            return false;
        }

        /**
         * Extracts an unencrypted archive by streaming entries with Apache Commons Compress.
         * Returns true after the last entry, and false if the first entry uses encryption, on
         * cancel, or on an IOException. It uses the same folder choice and target-prefix check as
         * extractEncrypted, but its progress counter starts at 1 for the first entry.
         */
        public boolean extractPlain(String directoryPath, String fileName) {
            String zipFileName = directoryPath + File.separator + fileName;
            String zipFileFolder = directoryPath;
            if (mkdirCheck.isChecked()) {
                zipFileFolder = directoryPath + File.separator + AppUtils.removeFileExtension(fileName);
            }
            if (!zipFileFolder.endsWith(File.separator)) {
                zipFileFolder += File.separator;
            }
            File f = new File(zipFileFolder);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
            int i = 0;
            try {
                ZipArchiveInputStream zipFile = new ZipArchiveInputStream(new FileInputStream(new File(zipFileName)));
                // This first stream only reads the first entry's general-purpose bit, so encrypted
                // archives are rejected. A stream can't be rewound, so a second one is opened for
                // the real pass.
                if (zipFile.getNextZipEntry().getGeneralPurposeBit().usesEncryption()) {
                    // 암호화가 설정된 파일.
                    return false;
                }
                ZipArchiveEntry zipEntry = null;
                // Reopened with EUC-KR as the name encoding and with Unicode extra fields turned
                // off, so names come only from the raw name bytes decoded in that charset.
                zipFile = new ZipArchiveInputStream(new FileInputStream(new File(zipFileName)), "EUC-KR", false);
                byte[] buf = new byte[8192];
                int length = 0;
                i = 0;
                String targetRoot = f.getCanonicalPath() + File.separator;
                while ((zipEntry = zipFile.getNextZipEntry()) != null) {
                    // The counter advances before the cancel check, so cancelling while the third
                    // entry comes up leaves progress at 3.
                    i++;
                    progressBar.setProgress(i);
                    if (!running) {
                        // 취소함.
                        return false;
                    }
                    String name = zipEntry.getName();
                    // The two-argument File form joins the target folder with the entry name,
                    // which may hold subfolders such as sub/a.jpg.
                    File outFile = new File(zipFileFolder, name);
                    // 대상 폴더 밖으로 나가는 항목은 건너뜀.
                    if (!outFile.getCanonicalPath().startsWith(targetRoot)) {
                        continue;
                    }
                    if (zipEntry.isDirectory()) {
                        outFile.mkdirs();
                    } else {
                        // read on ZipArchiveInputStream returns only the current entry's bytes and
                        // gives -1 at its end. So this inner loop copies exactly one entry per
                        // pass of the outer loop.
                        outFile.createNewFile();
                        BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(outFile));
                        while ((length = zipFile.read(buf)) >= 0) {
                            fout.write(buf, 0, length);
                        }
                        fout.close();
                    }
                }
                zipFile.close();
                return true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return false;
            }
        }

        /**
         * The constructor only stores the context and starts with an empty password. Views are
         * looked up in onCreate.
         */
        public UnzipDialog(Context context) {
            super(context);
            okButton = null;
            cancelButton = null;
            progressBar = null;
            passLayout = null;
            passwordInput = null;
            mkdirCheck = null;
            password = "";
            running = false;
            titleText = null;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The no-title feature must be requested before setContentView, which follows.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Before Jelly Bean the window background is made transparent, so only the layout's
            // own background shows.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            setContentView(R.layout.unzip_layout);
            this.progressBar = (ProgressBar) findViewById(R.id.idUnzipprogress);

            this.titleText = (TextView) findViewById(R.id.idUnzipname);
            // fileName must already have been set by setFileInfo when show() triggers onCreate.
            this.titleText.setText(fileName);
            this.okButton = (Button) findViewById(R.id.idbtnUnzipOK);
            this.cancelButton = (Button) findViewById(R.id.idbtnUnzipCancel);
            this.passLayout = (RelativeLayout) findViewById(R.id.idPassLayout);
            this.passwordInput = (EditText) findViewById(R.id.idUnzipPass);
            this.mkdirCheck = (CheckBox) findViewById(R.id.idChkMkdir);
            int count = 0;
            // The probe result picks the layout. 1 shows the password row. 0 counts the entries up
            // front. Any other value hides OK and the folder box and shows an unsupported-format
            // message, leaving only Cancel.
            int encrypted = AppUtils.checkZipEncryption(this.dirPath + File.separator + this.fileName);
            if (encrypted == 1) {
                // 암호화된 파일일 경우.
                passLayout.setVisibility(View.VISIBLE);
            } else if (encrypted == 0) {
                // 일반 파일일 경우.
                count = AppUtils.countZipEntries(this.dirPath + File.separator + this.fileName, "");
                passLayout.setVisibility(View.GONE);
            } else {
                passLayout.setVisibility(View.GONE);
                this.okButton.setVisibility(View.GONE);
                this.mkdirCheck.setVisibility(View.GONE);
                this.titleText.setText("지원하지 않은 압축형식 입니다.");
            }
            // Encrypted archives keep count at 0, so the button reads "(0)" and the maximum is set
            // later in extractEncrypted once the password is known.
            if (count > 0) {
                progressBar.setMax(count);
            }
            // A plain archive with 12 entries gets 12 on the button and a progress maximum of 12.
            this.okButton.setText("압축 풀기(" + count + ")");
            this.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    password = passwordInput.getText().toString();
                    // OK is disabled so a second tap can't start a second extraction thread on the
                    // same archive.
                    okButton.setEnabled(false);
                    // 쓰레드로 처리함 시작.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            running = true;
                            boolean result = true;
                            // The archive is probed again inside the worker. A value other than 0
                            // or 1 leaves result true, so 7006 is sent, although OK is hidden in
                            // that case.
                            int encrypted = AppUtils.checkZipEncryption(dirPath + File.separator + fileName);
                            if (encrypted == 1) {
                                // 암호화된 파일일 경우.
                                result = extractEncrypted(dirPath, fileName, password);
                            } else if (encrypted == 0) {
                                // 일반 파일일 경우.
                                result = extractPlain(dirPath, fileName);
                            }
                            // The result reaches the fragment's messageHandler through the static
                            // instance. For both codes the handler shows a toast and reloads
                            // currentPath.
                            Message msg = StorageSearchActivity.instance.messageHandler.obtainMessage();
                            if (!result) {
                                msg.what = 7005;            // 실패함.
                            } else {
                                msg.what = 7006;            // 완료함.
                            }
                            StorageSearchActivity.instance.messageHandler.sendMessage(msg);
                            // Closes the dialog whether extraction finished or stopped early.
                            UnzipDialog.this.dismiss();
                        }
                    });
                    thread.start();
                }
            });
            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Clearing running makes the worker stop at its next entry check. Files
                    // written before that point stay on disk.
                    running = false;
                    UnzipDialog.this.dismiss();
                }
            });
            // The dismiss listener does nothing. Once extraction has started, the list is
            // refreshed by the 7005 or 7006 message instead.
            this.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    return;
                }
            });
        }
    }

    /**
     * Confirms removal of the single item set by setFileInfo. OK deletes it from disk with
     * deleteTreeDirect, whether it is a file or a folder, and drops its history record. Any
     * dismissal, Cancel included, reloads dirPath through the dismiss listener.
     */
    public class DeleteDialog extends Dialog {
        Button cancelButton;
        TextView listText;
        String dirPath;
        String fileName;
        Button okButton;


        /**
         * Must run before show(), since onCreate puts fileName into the text view.
         */
        public void setFileInfo(String directoryPath, String fileName) {
            this.dirPath = directoryPath;
            this.fileName = fileName;
        }


        public DeleteDialog(Context context) {
            super(context);
            okButton = null;
            cancelButton = null;
            listText = null;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            setContentView(R.layout.delete_layout);
            this.listText = (TextView) findViewById(R.id.idDellist);
            this.listText.setText(fileName);
            this.okButton = (Button) findViewById(R.id.idbtnDelFile);
            this.cancelButton = (Button) findViewById(R.id.idbtnCancel);
            this.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The history row is removed by the same folder and name pair the list item
                    // carried. The History screen is then reloaded if it exists, so it no longer
                    // shows the item.
                    StorageUtils.deleteTreeDirect(new File(dirPath + "/" + fileName));
                    recordStore.deleteHistory(dirPath, fileName);
                    DeleteDialog.this.dismiss();
                    if (HistoryActivity.instance != null)
                        HistoryActivity.instance.loadHistory();
                }
            });
            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    DeleteDialog.this.dismiss();
                }
            });

            // The reload runs on every dismissal. navigateTo ignores it while an earlier listing
            // is still in progress.
            this.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    navigateTo(dirPath);
                }
            });
        }
    }

    /**
     * Renames one item while keeping its extension. The edit box shows only the base name, and the
     * stored extension is added back on confirm.
     */
    public class RenameDialog extends Dialog {
        Button cancelButton;
        EditText nameInput;
        String dirPath;
        String fileName;
        String baseName;
        String extension;
        Button okButton;

        /**
         * Splits the name once, when the dialog is prepared. The pieces are kept for onCreate and
         * the confirm step.
         */
        public void setFileInfo(String directoryPath, String fileName) {
            this.dirPath = directoryPath;
            this.fileName = fileName;
            this.baseName = StorageUtils.stripExtension(fileName);
            this.extension = StorageUtils.getFileExtension(fileName);
        }


        public RenameDialog(Context context) {
            super(context);
            okButton = null;
            cancelButton = null;
            nameInput = null;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            setContentView(R.layout.rename_layout);
            this.nameInput = (EditText) findViewById(R.id.idRenameEdit);
            this.nameInput.setText(baseName);
            this.okButton = (Button) findViewById(R.id.idbtnRenameOK);
            this.cancelButton = (Button) findViewById(R.id.idbtnRenameCancel);
            this.nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent keyevent) {
                    // 완료 키 입력 시 이름 변경.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String newFileName = nameInput.getText().toString();
                        String oldPath = dirPath + "/" + fileName;
                        String newPath;
                        if (extension.equals("")) {
                            newPath = dirPath + "/" + newFileName;
                        } else {
                            // With extension pdf and typed name notes, newPath becomes
                            // dirPath/notes.pdf. An empty extension adds no dot.
                            newPath = dirPath + "/" + newFileName + "." + extension;            // 이름변경 작업.
                        }
                        // An empty name skips the rename, but the dialog still closes below.
                        if (newFileName.length() > 0) {
                            if (StorageUtils.renameFile(oldPath, newPath)) {
                                // 이름변경 성공.
                                if (!StorageUtils.fileExists(NetFileApp.savePath)) {
                                    // 문제가 있는 경우.
                                    NetFileApp.savePath = StorageUtils.getNetFileDirectory();
                                    NetFileApp.prefStore.setSavePath(NetFileApp.savePath);
                                    Toast.makeText(hostActivity, "리네임 완료.\n 기본 저장경로가 존재하지 않아, 초기화 됩니다.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(hostActivity, "리네임 완료.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(hostActivity, "리네임 실패.", Toast.LENGTH_SHORT).show();
                            }
                        }
                        RenameDialog.this.dismiss();
                    }
                    // Returning false leaves the event unconsumed, so the text view's default
                    // action handling also runs.
                    return false;
                }
            });


            // After setContentView, the window is shrunk to its content in both directions. The
            // other existing attributes are copied first so they are kept.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(getWindow().getAttributes());
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);             // 키패드 보이기.

            this.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nameInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
                }
            });
            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    RenameDialog.this.dismiss();
                }
            });

            // As in DeleteDialog, every close reloads dirPath, so a renamed entry shows its new
            // name.
            this.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    navigateTo(dirPath);
                }
            });
        }
    }

    /**
     * Created in onCreateView, so it handles messages on that thread's looper. It receives message
     * 0 from listFilesTask's worker. Within this class it is the only place navigating is cleared
     * and the list is re-enabled after a listing.
     */
    public class LoadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // 검색 작업 완료
                showLoading(false);
                // msg.obj is the sorted row list from the worker. listFilesTask emptied fileItems
                // before starting the worker, so these rows take the place of the old ones.
                fileItems.addAll((List<FileItem>) msg.obj);
                // New flags are recomputed against comicRecords, which navigateTo reloaded for the
                // same folder.
                refreshDownloadFlags();
                fileAdapter.notifyDataSetChanged();
                navigating = false;
                fileListView.setEnabled(true);
            }
        }
    }


    private TextView emptyView;
    private ListView fileListView;
    private ProgressBar loadProgress;
    /**
     * The backing list of fileAdapter. Writers guard their changes with stateLock, and some also
     * synchronize on the list itself.
     */
    private List<FileItem> fileItems;
    private FileAdapter fileAdapter;
    /**
     * Static, so the last folder shown is shared by every instance. An empty value means the
     * top-level storage list.
     */
    private static String currentPath = "";
    private BookHistoryDatabase recordStore = null;
    /**
     * History records for the current folder. reloadRecords fills it and refreshDownloadFlags
     * compares it with row names.
     */
    private List<ComicInfo> comicRecords;
    private View rootView;
    private Activity hostActivity;
    private Button selectAllButton;
    private Button deleteSelectedButton;
    /**
     * stateLock, stateCondition, waiting and state together order the sections that touch
     * fileItems. Each section waits while a conflicting code is set, sets its own code, and in
     * finally resets it to 0 and calls wakeWaiter.
     */
    private Lock stateLock = new ReentrantLock();
    private Condition stateCondition = stateLock.newCondition();
    /**
     * A single flag, so it records that at least one thread is waiting, not how many are.
     */
    private boolean waiting = false;
    // 0: 대기, 1: 선택 삭제, 2: 목록 추가, 3: 크기 갱신, 4: 표시 갱신
    private int state = 0;
    /**
     * 1 for the internal root and 2 for the extra storage path. navigateTo chooses it and
     * storageInfoTask reads it.
     */
    private int storageMode = 1;
    public LoadHandler loadHandler;
    /**
     * Set in onCreateView. UnzipDialog's worker reaches messageHandler through it.
     */
    public static StorageSearchActivity instance;
    /**
     * Row index of the last long-pressed item, read by showDeleteDialog, showRenameDialog and
     * showUnzipDialog.
     */
    int selectedIndex;
    /**
     * True from navigateTo until LoadHandler receives the rows. While it is set, further
     * navigateTo calls, refreshFileSizes and the 7007 and 7008 messages are ignored.
     */
    public static boolean navigating;

    @Override
    public void onResume() {
        // Redraws the rows, whose new flags may have changed while a viewer was open, because
        // onPlayClick clears the flag before launching. Then refreshes the History screen if it
        // exists.
        fileAdapter.notifyDataSetChanged();
        if (HistoryActivity.instance != null)
            HistoryActivity.instance.loadHistory();                    // 리스트 뷰 갱신.
        super.onResume();
    }

    public void showDeleteDialog() {
        // Relies on selectedIndex from onItemLongPress. The dialog gets that row's parent folder
        // and name.
        final DeleteDialog dialog = new DeleteDialog(hostActivity);
        dialog.setFileInfo(fileItems.get(selectedIndex).getParentPath(), fileItems.get(selectedIndex).getName());
        dialog.show();
    }

    /**
     * Does nothing unless some thread marked itself as waiting. Only one waiter is signalled.
     * Called with stateLock held, after state is back to 0.
     */
    void wakeWaiter() {
        if (waiting) {
            waiting = false;
            stateCondition.signal();
        }
    }

    /**
     * Scans by exact, case-sensitive name. Message 7007 uses it to avoid adding a second row for a
     * finished download that is already listed.
     */
    public boolean containsName(String fileName) {
        for (int i = fileItems.size() - 1; i >= 0; i--) {
            if (fileItems.get(i).getName().equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    public void showRenameDialog() {
        // Uses the same row selection as showDeleteDialog. RenameDialog splits the name into base
        // and extension in setFileInfo.
        final RenameDialog dialog = new RenameDialog(hostActivity);
        dialog.setFileInfo(fileItems.get(selectedIndex).getParentPath(), fileItems.get(selectedIndex).getName());
        dialog.show();
    }

    public void showUnzipDialog() {
        String lowerName = fileItems.get(selectedIndex).getName().toLowerCase();
        // Names containing .zip anywhere, in any letter case, open the dialog, so a.ZIP and
        // a.zip.bak both qualify. Other names do nothing.
        if (lowerName.indexOf(".zip") > -1) {
            UnzipDialog dialog = new UnzipDialog(hostActivity);
            dialog.setFileInfo(fileItems.get(selectedIndex).getParentPath(), fileItems.get(selectedIndex).getName());
            // The dialog is not cancelable, so Back can't close it. Only its Cancel button or the
            // worker ends it.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public void updateStorageInfo() {
        // Posts to the UI thread because storageInfoTask sets a TextView.
        hostActivity.runOnUiThread(storageInfoTask);
    }

    public void reloadRecords(String folderPath) {
        // Cleared before loading so records from the previous folder don't linger.
        comicRecords.clear();
        recordStore.loadHistoryByPath(folderPath, comicRecords);
    }

    /**
     * Clears the new mark on each row whose name equals the displayName of a history record,
     * stopping the inner loop at the first match. For example, 200 rows and 50 records take up to
     * 10,000 comparisons. Runs under state 4 and waits while a delete, list add or size refresh is
     * marked.
     */
    public void refreshDownloadFlags() {
        stateLock.lock();
        try {
            while (state == 1 || state == 2 || state == 3) {
                waiting = true;
                stateCondition.await();
            }
            state = 4;
            for (int i = 0; i < fileItems.size(); i++) {
                for (int j = 0; j < comicRecords.size(); j++) {
                    if (fileItems.get(i).getName().equals(comicRecords.get(j).displayName)) {
                        fileItems.get(i).setNew(false);
                        break;
                    }
                }
            }
            // A waiter woken here still needs the lock. It gets the lock only after finally has
            // reset state to 0.
            if (waiting) {
                waiting = false;
                stateCondition.signal();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            state = 0;
            wakeWaiter();
            stateLock.unlock();
        }
    }

    /**
     * Hiding the progress does not re-enable the list. LoadHandler does that after it adds the
     * rows.
     */
    public void showLoading(boolean isLoading) {
        if (isLoading) {
            fileListView.setEnabled(false);
            loadProgress.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            loadProgress.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void navigateTo(String dirPath) {
        // Guarded by navigating, so a tap during a listing is dropped rather than queued. A path
        // under neither root keeps the previous storageMode.
        if (navigating) {
            return;
        }
        navigating = true;
        this.currentPath = dirPath;
        if (dirPath.startsWith(StorageUtils.getRootPath())) {
            storageMode = 1;
        } else if (dirPath.startsWith(StorageUtils.getExtraStoragePath()) && dirPath != "") {
            storageMode = 2;
        }
        // Storage figures and records are refreshed before the listing is posted, so LoadHandler
        // later compares rows with this folder's records.
        updateStorageInfo();
        reloadRecords(dirPath);
        hostActivity.runOnUiThread(listFilesTask);
    }

    /**
     * Re-reads every row's size from disk under state 3, then redraws outside the lock.
     * File.length gives 0 for a missing file, so a row whose file vanished shows 0.
     */
    public void refreshFileSizes() {
        if (navigating) {
            return;
        }
        stateLock.lock();
        try {
            while (state == 1 || state == 2 || state == 4) {
                waiting = true;
                stateCondition.await();
            }
            state = 3;
            for (int i = fileItems.size() - 1; i >= 0; i--) {
                String filePath = fileItems.get(i).getPath();
                File f = new File(filePath);
                fileItems.get(i).setSize(f.length());
            }
            if (waiting) {
                waiting = false;
                stateCondition.signal();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            state = 0;
            wakeWaiter();
            stateLock.unlock();
        }
        fileAdapter.notifyDataSetChanged();

    }

    /**
     * Posted by navigateTo. The UI-thread part resets the list. The worker thread does the disk
     * listing and child counting off the UI thread.
     */
    Runnable listFilesTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread: the list is emptied and shown as loading before the worker's
            // rows arrive.
            synchronized (fileItems) {
                fileItems.clear();
            }
            fileAdapter.notifyDataSetChanged();
            showLoading(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The static path is read once for the folder listing. The checks below read
                    // currentPath again.
                    String curPath = currentPath;
                    File rootFolder = new File(curPath);
                    // listFiles returns null when the path can't be listed as a directory. In that
                    // case only the rows built before it are sent.
                    File[] listFiles = rootFolder.listFiles();
                    // The rows are gathered here; LoadHandler adds them to fileItems on the UI thread.
                    List<FileItem> rows = new ArrayList<FileItem>();
                    stateLock.lock();
                    try {
                        // Waits while a delete, size refresh or flag refresh is marked, then marks
                        // state 2 for the row build.
                        while (state == 1 || state == 3 || state == 4) {
                            waiting = true;
                            stateCondition.await();
                        }
                        state = 2;
                        // At the top level the rows are storage entries. Internal storage always
                        // gets one, and the extra storage only when getExtraStorageCount reports
                        // at least one.
                        if (currentPath == "") {
                            // 보관함 정보
                            rows.add(new FileItem("", "내장 저장공간", StorageUtils.getRootPath(), 0, FileType.TYPE_STORAGE, 0, false));
                            if (StorageUtils.getExtraStorageCount() > 0) {
                                // 외부저장 공간.
                                rows.add(new FileItem("", "외부 저장공간(SD)", StorageUtils.getExtraStoragePath(), 0, FileType.TYPE_STORAGE, 0, false));
                            }
                        } else {
                            // 폴더명 추가.
                            if (!currentPath.equals(NetFileApp.savePath)) {
                                // At a storage root the ".." entry gets an empty parent. Tapping
                                // it calls navigateTo(""), which shows the top-level storage
                                // list. Deeper folders use their real parent path. The
                                // home folder (NetFileApp.savePath) gets no ".." entry at all.
                                if (currentPath.equals(StorageUtils.getRootPath()) || currentPath.equals(StorageUtils.getExtraStoragePath())) {
                                    rows.add(new FileItem("", "..", currentPath, 0, FileType.TYPE_UP, 0, false));
                                } else if (!currentPath.equals(NetFileApp.savePath)) {
                                    // 상위폴더 추가.
                                    rows.add(new FileItem(rootFolder.getParent(), "..", currentPath, 0, FileType.TYPE_UP, 0, false));
                                }
                            }
                        }
                        // Sending inside the try and returning still runs finally, so state is
                        // reset and the lock freed. The send after the try is skipped on this
                        // path.
                        if (listFiles == null) {
                            Message msg = Message.obtain(loadHandler, 0, rows);
                            loadHandler.sendMessage(msg);
                            return;
                        }

                        for (int i = 0; i < listFiles.length; i++) {
                            File fileOrDirectory = listFiles[i];
                            if (fileOrDirectory.isDirectory()) {

                                // Each folder row carries its direct child count from a second
                                // listFiles. An unreadable folder counts 0.
                                int countFiles = 0;
                                File folder = new File(fileOrDirectory.getPath());
                                File[] listOfFiles = folder.listFiles();
                                if (listOfFiles != null) {
                                    countFiles = listOfFiles.length;
                                }
                                // 폴더
                                rows.add(new FileItem(fileOrDirectory.getParent(), fileOrDirectory.getName(), fileOrDirectory.getPath(), 0, FileType.TYPE_DIR, countFiles, fileOrDirectory.canWrite()));
                            } else {
                                // 파일
                                rows.add(new FileItem(fileOrDirectory.getParent(), fileOrDirectory.getName(), fileOrDirectory.getPath(), fileOrDirectory.length(), FileType.TYPE_FILE, 0, fileOrDirectory.canWrite()));
                            }
                        }

                        if (waiting) {
                            waiting = false;
                            stateCondition.signal();
                        }

                        // Orders rows by type sort order, then by case-sensitive String.compareTo
                        // on names, so among files Zeta sorts before alpha because uppercase
                        // letters come first. Equal type and name give 0.
                        Comparator<FileItem> vsComparator = new Comparator<FileItem>() {
                            @Override
                            public int compare(FileItem item, FileItem other) {
                                // 종류 순서, 이름 순으로 정렬
                                if (item.getType().getSortOrder() < other.getType().getSortOrder()) {
                                    return -1;
                                } else if (item.getType().getSortOrder() == other.getType().getSortOrder()
                                        && item.getName().compareTo(other.getName()) < 0) {
                                    return -1;
                                } else {
                                    return (item.getType().getSortOrder() != other.getType().getSortOrder() ? 1 : (item.getName().compareTo(other.getName()) == 0 ? 0 : 1));
                                }
                            }
                        };
                        Collections.sort(rows, vsComparator);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        state = 0;
                        wakeWaiter();
                        stateLock.unlock();
                    }
                    // Message 0 makes LoadHandler hide the progress, add the rows, refresh the new
                    // flags and clear navigating. Without it the screen stays locked.
                    Message msg = Message.obtain(loadHandler, 0, rows);
                    loadHandler.sendMessage(msg);
                }
            }).start();
        }

    };

    /**
     * Handles codes sent by the dialogs and from elsewhere in the app. Each branch either saves
     * history, reloads a folder, or updates rows for a download.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 7001:
                    // 7001 saves the reading state carried in msg.obj only when it belongs to the
                    // file last opened, matched by displayName with NetFileApp.pdfState. The
                    // category name comes from pdfState.
                    ComicInfo pdf = (ComicInfo) msg.obj;
                    if (NetFileApp.pdfState.displayName.equals(pdf.displayName)) {
                        recordStore.saveHistory(NetFileApp.pdfState.name, pdf.folder, pdf.displayName, pdf.pageCount, pdf.currentIndex, pdf.fileSize, pdf.modified);
                    }
                    break;
                case 7004:                                        // 보관함 새로고침 명령.
                    // 7004 returns to the app's save folder. Like any navigateTo, it is ignored
                    // while a listing runs.
                    navigateTo(NetFileApp.savePath);
                    break;
                case 7005:                                        // 압축풀기중지.
                    Toast.makeText(hostActivity, "압축 해제 중지.", Toast.LENGTH_SHORT).show();
                    navigateTo(currentPath);
                    break;
                case 7006:                                    // 압축풀기완료.
                    Toast.makeText(hostActivity, "압축 해제 완료.", Toast.LENGTH_SHORT).show();
                    navigateTo(currentPath);
                    break;
                case 7007:                                    // 다운로드 종료.
                    // 7007 appends a row for a finished download only when no listing is running
                    // and the file was saved into NetFileApp.savePath. The row goes at the end,
                    // not in sorted order, until the next listing.
                    if (!navigating) {
                        DownloadItem item = (DownloadItem) msg.obj;
                        if (NetFileApp.savePath.equals(item.getSaveDir())) {
                            String fileName = item.getSaveDir() + "/" + item.getFileName();
                            File fileOfDown = new File(fileName);
                            stateLock.lock();
                            try {
                                while (state == 1 || state == 3 || state == 4) {
                                    waiting = true;
                                    stateCondition.await();
                                }
                                state = 2;

                                // containsName skips the add when a row with that name already
                                // exists, for example a file replaced by a repeat download.
                                if (!containsName(fileOfDown.getName())) {
                                    synchronized (fileItems) {
                                        // 리스트 추가..항목
                                        fileItems.add(new FileItem(fileOfDown.getParent(), fileOfDown.getName(), fileOfDown.getPath(),
                                                fileOfDown.length(), FileType.TYPE_FILE, 0, fileOfDown.canWrite()));
                                    }
                                }

                                if (waiting) {
                                    waiting = false;
                                    stateCondition.signal();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } finally {
                                state = 0;
                                wakeWaiter();
                                stateLock.unlock();
                            }
                            // Called after finally has reset state to 0. refreshFileSizes takes
                            // the lock itself and waits while state is 2, so calling it inside
                            // this section would block on the section's own code.
                            refreshFileSizes();
                        }
                    }
                    break;
                case 7008:                                    // 다운로드 업데이트.
                    if (navigating) {
                        break;
                    }
                    // 7008 updates the size of the first matching row, searching from the end by
                    // name only. It reads the partially written file's current length from disk.
                    DownloadItem item = (DownloadItem) msg.obj;
                    if (navigating) {
                        break;
                    }
                    stateLock.lock();
                    try {
                        while (state == 1 || state == 2 || state == 4) {
                            waiting = true;
                            stateCondition.await();
                        }
                        state = 3;
                        for (int i = fileItems.size() - 1; i >= 0; i--) {
                            String filePath = fileItems.get(i).getPath();
                            File f = new File(filePath);
                            if (fileItems.get(i).getName().equals(item.getFileName())) {
                                fileItems.get(i).setSize(f.length());
                                break;
                            }
                        }

                        if (waiting) {
                            waiting = false;
                            stateCondition.signal();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        state = 0;
                        wakeWaiter();
                        stateLock.unlock();
                    }
                    fileAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Runs on the UI thread. Mode 1 shows internal free and total space, and any other mode shows
     * the extra storage figures, both formatted in GB by StorageUtils.
     */
    Runnable storageInfoTask = new Runnable() {
        @Override
        public void run() {
            String rootFreeSizeText = "";
            if (storageMode == 1) {
                // 내장 메모리
                rootFreeSizeText = String.format("내부 : 남은용량 %s ( %s )",
                        StorageUtils.formatSizeInUnit(StorageUtils.getFreeSpace(), "GB"),
                        StorageUtils.formatSizeInUnit(StorageUtils.getTotalSpace(), "GB"));
            } else {
                // 외부 SD 메모리
                rootFreeSizeText = String.format("외부SD : 남은용량 %s ( %s )",
                        StorageUtils.formatSizeInUnit(StorageUtils.getExtraFreeSpace(), "GB"),
                        StorageUtils.formatSizeInUnit(StorageUtils.getExtraTotalSpace(), "GB"));
            }
            ((TextView) rootView.findViewById(R.id.idRootStorage)).setText(rootFreeSizeText);
        }
    };


    /**
     * Left empty, so the result of the activity started with request code 801 is not read here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onItemClick(int position) {
        // A plain tap only toggles the row's check mark, which the select-all and delete buttons
        // use. Opening is handled by onPlayClick.
        fileItems.get(position).toggleChecked();
        fileAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemLongPress(View v, int position) {
        selectedIndex = position;
        // Rows whose parent is a storage root get only a toast and no menu.
        if (StorageUtils.getRootPath().equals(fileItems.get(position).getParentPath()) || StorageUtils.getExtraStoragePath().equals(fileItems.get(position).getParentPath())) {
            Toast.makeText(StorageSearchActivity.this.getActivity(), "상위 폴더는 수정할수 없습니다.", Toast.LENGTH_SHORT).show();
        } else {
            // A file or folder that has disappeared since the listing triggers a reload of its
            // folder instead of a menu.
            if (!AppUtils.fileExists(fileItems.get(position).getParentPath() + "/" + fileItems.get(position).getName())) {
                Toast.makeText(StorageSearchActivity.this.getActivity(), "파일이 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
                navigateTo(fileItems.get(position).getParentPath());
                return;
            }
            // Storage rows have an empty parent and up rows are named .., so neither gets the
            // menu.
            if (!fileItems.get(position).getParentPath().equals("") && !fileItems.get(position).getName().equals("..")) {
                // A file still being downloaded is refused before the popup opens. The same
                // full-path form is used in showConfirmDelete.
                if (DownloadFragment.instance.isItemDownloading(fileItems.get(position).getParentPath() + "/" + fileItems.get(position).getName())) {
                    Toast.makeText(StorageSearchActivity.this.getActivity(), "다운로드 진행중인 파일입니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                final PopupMenu menu = new PopupMenu(hostActivity, v);
                menu.inflate(R.menu.listview_menu);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    menu.setGravity(Gravity.BOTTOM);
                }
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_selectdel:
                                showDeleteDialog();
                                break;
                            case R.id.menu_rename:
                                showRenameDialog();
                                break;
                            case R.id.menu_unzip:
                                showUnzipDialog();
                                break;
                        }
                        // Returning false reports the click as not consumed. The chosen dialog has
                        // already opened either way.
                        return false;
                    }
                });
                menu.show();

            }
        }

    }

    @Override
    public void onPlayClick(int position) {
        // Storage, up and folder rows navigate. File rows open in a viewer chosen from
        // AppUtils.getFileCategory of the lower-cased path. An up row at a storage root has an
        // empty parent, so it leads to the top-level list.
        if (fileItems.get(position).getType() == FileType.TYPE_STORAGE) {
            navigateTo(fileItems.get(position).getPath());
        } else if (fileItems.get(position).getType() == FileType.TYPE_UP) {
            navigateTo(fileItems.get(position).getParentPath());
        } else if (fileItems.get(position).getType() == FileType.TYPE_DIR) {
            navigateTo(fileItems.get(position).getPath());
        } else if (fileItems.get(position).getType() == FileType.TYPE_FILE) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Other apps read the file through the content:// address FileProvider gives it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String fileName = fileItems.get(position).getPath();
            // A file that has gone since the listing reloads its folder instead of opening.
            if (!AppUtils.fileExists(fileName)) {
                Toast.makeText(StorageSearchActivity.this.getActivity(), "파일이 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
                navigateTo(fileItems.get(position).getParentPath());
                return;
            }
            // pdfState becomes this file's history record, or a fresh ComicInfo at index 0 after a
            // new record is saved. The viewers below read currentIndex from it, and message 7001
            // later saves progress when the displayName matches.
            NetFileApp.pdfState = recordStore.findHistory(fileItems.get(position).getParentPath(), fileItems.get(position).getName());
            String extn = fileName.toLowerCase();
            String fileType = AppUtils.getFileCategory(extn);
            if (NetFileApp.pdfState == null) {
                recordStore.saveHistory(fileType, fileItems.get(position).getParentPath(), fileItems.get(position).getName(), 0, 0, fileItems.get(position).getSize(), 0);
                NetFileApp.pdfState = new ComicInfo();
                NetFileApp.pdfState.name = fileType;
                NetFileApp.pdfState.displayName = fileItems.get(position).getName();
                NetFileApp.pdfState.folder = fileItems.get(position).getParentPath();
                NetFileApp.pdfState.fileSize = fileItems.get(position).getSize();
            }

            // The new mark is cleared in memory at once. onResume redraws it.
            fileItems.get(position).setNew(false);
            if (fileType.equals("movie")) {
                File file = new File(fileItems.get(position).getPath());
                MimeTypeMap map = MimeTypeMap.getSingleton();
                // The text after the last dot picks the MIME type, for example movie.mkv gives
                // mkv. getMimeTypeFromExtension returns null when it has no mapping.
                String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
                String type = map.getMimeTypeFromExtension(ext);
                if (NetFileApp.useKmPlayer) {
                    intent.setDataAndType(AppUtils.getContentUri(hostActivity, file), type);
                    intent.setPackage("com.kmplayer");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException a) {
                    }
                } else {
                    intent.setDataAndType(AppUtils.getContentUri(hostActivity, file), "video/*");
                    Intent chooserIntent = Intent.createChooser(intent, "동영상 재생");
                    startActivity(chooserIntent);
                }
            } else if (fileType.equals("music")) {
                intent.setDataAndType(AppUtils.getContentUri(hostActivity, new File(fileName)), "audio/*");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException a) {
                }
            } else if (fileType.equals("zip") || fileType.equals("images")) {
                // 만화책. 새로운 엑티비티.
                Intent intent_1 = new Intent(NetFileApp.appContext, CommicActivity.class);
                intent_1.putExtra("CONTENT", fileItems.get(position).getPath());
                intent_1.putExtra("FILETYPE", fileType);
                intent_1.putExtra("READ_INDEX", NetFileApp.pdfState.currentIndex);
                intent_1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent_1, 801);
            } else if (fileType.equals("text") && fileItems.get(position).getSize() < 31457280) {
                Intent intent_2 = new Intent(NetFileApp.appContext, TextviewActivity.class);
                intent_2.putExtra("CONTENT", fileItems.get(position).getPath());
                intent_2.putExtra("READ_INDEX", NetFileApp.pdfState.currentIndex);
                // READ_SIZE carries pdfState.modified, which is zero for a record created just
                // above.
                intent_2.putExtra("READ_SIZE", NetFileApp.pdfState.modified);
                intent_2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent_2);
            } else if (fileType.equals("pdf")) {
                Intent intent_3 = new Intent(NetFileApp.appContext, PdfViewerActivity.class);
                intent_3.putExtra("CONTENT", fileItems.get(position).getPath());
                intent_3.putExtra("READ_INDEX", NetFileApp.pdfState.currentIndex);
                intent_3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent_3);
            } else {
                intent.setDataAndType(AppUtils.getContentUri(hostActivity, new File(fileName)), "application/*");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException a) {
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters here. The views and loadHandler exist before showLoading,
        // updateStorageInfo and navigateTo use them, and fileItems and the adapter exist before
        // navigateTo, whose worker fills the list.
        rootView = inflater.inflate(R.layout.activity_storage_search, container, false);
        // Set on each view creation, so the static points at the latest fragment.
        instance = this;
        hostActivity = getActivity();
        // recordStore is kept when this fragment's view is recreated, while comicRecords is
        // recreated each time.
        if (null == recordStore)
            recordStore = new BookHistoryDatabase(hostActivity);
        comicRecords = new ArrayList<ComicInfo>();
        recordStore.placeholder();
        selectAllButton = rootView.findViewById(R.id.idSilChk);
        deleteSelectedButton = rootView.findViewById(R.id.idSilDel);

        new ActivityHelper(getActivity());

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks every file row. If none changed, because all files were already checked
                // or there are none, it unchecks every row instead, folders included. With a and b
                // checked and c unchecked, one tap checks c, and a second tap finds count 0 and
                // clears all.
                int count = 0;
                for (int i = 0; i < fileItems.size(); i++) {
                    if (fileItems.get(i).getType() == FileType.TYPE_FILE) {
                        if (!fileItems.get(i).isChecked()) {
                            count++;
                        }
                        fileItems.get(i).setChecked(true);
                    }
                }
                if (count == 0) {
                    for (int i = 0; i < fileItems.size(); i++) {
                        fileItems.get(i).setChecked(false);
                    }
                }
                fileAdapter.notifyDataSetChanged();
            }
        });
        deleteSelectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts checked rows and checked folders. Folders only produce a warning, because
                // the confirm step deletes file rows only. The confirm dialog opens when any row
                // is checked.
                int count = 0;
                int countFolder = 0;
                for (int i = fileItems.size() - 1; i >= 0; i--) {
                    if (fileItems.get(i).isChecked()) {
                        if (fileItems.get(i).getType() == FileType.TYPE_DIR) {
                            // 선택된 디렉토리 수
                            countFolder++;
                        }
                        count++;
                    }
                }

                if (countFolder > 0) {
                    Toast.makeText(StorageSearchActivity.this.getActivity(), "폴더나 일부 파일은 이곳에서 삭제 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                }
                if (count > 0) {
                    // 선택된 파일을 삭제 할까요?
                    showConfirmDelete(hostActivity, "선택한 파일을 보관함 및 저장소에서 삭제하시겠습니까?");
                }
            }
        });
        hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 세로 화면 고정
        fileListView = (ListView) rootView.findViewById(R.id.idFileList);
        emptyView = (TextView) rootView.findViewById(R.id.idStorageMsg);
        // setEmptyView shows emptyView whenever the adapter has no rows. showLoading hides it
        // during a listing.
        fileListView.setEmptyView(emptyView);


        emptyView.setVisibility(View.VISIBLE);

        loadProgress = rootView.findViewById(R.id.idStorage_progress);
        loadProgress.setIndeterminate(false);
        loadProgress.setMax(100);
        loadProgress.setProgress(80);

        loadHandler = new LoadHandler();

        showLoading(false);
        updateStorageInfo();
        fileItems = new ArrayList<FileItem>();
        fileAdapter = new FileAdapter(hostActivity, fileItems);
        fileAdapter.setListener(this);
        fileListView.setAdapter(fileAdapter);
        navigateTo(NetFileApp.savePath);
        return rootView;
    }


    /**
     * On OK, deletes checked file rows from disk, from history and from the list under state 1. It
     * walks from the last index so that remove(index) never shifts a row not yet visited. Rows
     * still downloading are skipped and reported in the final toast, while rows of category etc
     * and non-file rows stay listed and checked.
     */
    public void showConfirmDelete(Context context, String message) {
        new AlertDialog.Builder(context).setIcon(
                R.drawable.icon_16).setTitle(R.string.app_name).setMessage(
                message).setPositiveButton("확인",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        stateLock.lock();
                        boolean downBreak = false;

                        try {
                            // Waits while a list add, size refresh or flag refresh is marked.
                            // Delete is the only section that sets state 1.
                            while (state == 2 || state == 3 || state == 4) {
                                waiting = true;
                                stateCondition.await();
                            }
                            state = 1;
                            for (int index = fileItems.size() - 1; index >= 0; index -= 1) {
                                if (fileItems.get(index).isChecked()) {
                                    if (DownloadFragment.instance.isItemDownloading(fileItems.get(index).getPath())) {
                                        // 다운로드 진행중인 항목 건너 띄기.
                                        downBreak = true;
                                        continue;
                                    }
                                    if (!AppUtils.getFileCategory(fileItems.get(index).getName()).equals("etc") && fileItems.get(index).getType() == FileType.TYPE_FILE) {
                                        StorageUtils.deleteTreeDirect(new File(fileItems.get(index).getPath()));
                                        recordStore.deleteHistory(fileItems.get(index).getParentPath(), fileItems.get(index).getName());
                                        synchronized (fileItems) {
                                            fileItems.remove(index);            // 체크항목을 제거함.
                                        }
                                    }
                                }
                            }
                            if (waiting) {
                                waiting = false;
                                stateCondition.signal();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            state = 0;
                            wakeWaiter();
                            stateLock.unlock();
                        }

                        // The History screen, the list and the storage figures are refreshed after
                        // the lock is released. Removed files free space, so updateStorageInfo
                        // shows the new free size.
                        if (HistoryActivity.instance != null)
                            HistoryActivity.instance.loadHistory();
                        fileAdapter.notifyDataSetChanged();
                        updateStorageInfo();
                        if (downBreak) {
                            Toast.makeText(hostActivity, "현재 다운로드 중인 목록을 제외하고, 작업이 완료 되었습니다..", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(hostActivity, "작업이 완료 되었습니다..", Toast.LENGTH_SHORT).show();
                        }

                    }
                }).setNegativeButton("취소", null).create().show();
    }
}
