/*
 * Shows an update prompt with the release notes and, on confirm, downloads the new APK through the
 * system DownloadManager and hands it to the package installer. The downloadId field ties the
 * parts together: a confirm click sets it by enqueuing, the content observer reads progress for it
 * into the confirm button, and the completion receiver matches broadcasts against it. Both
 * listeners are registered in onStart and removed in onStop, so progress and completion are seen
 * only while the dialog is started. The caller must set the version info before a confirm click,
 * and the listener before a cancel click or a completed download.
 */
package com.calvilia.acbxt.dialog;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.net.result.CheckUpdateResult;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectDialog;
import com.calvilia.inject.annotation.InjectView;

import java.io.File;
import java.util.Arrays;

@InjectDialog(layout = R.layout.dialog_update, cancelable = false, canceledOnTouchOutside = false)
public class UpdateDialog extends com.calvilia.inject.app.InjectDialog {

    @InjectView(id = R.id.dialog_message_scroll)
    private View contentView;
    @InjectView(id = R.id.dialog_message)
    private TextView contentTextView;
    @InjectView(id = R.id.dialog_title)
    private TextView titleTextView;
    @InjectView(id = R.id.dialog_ok)
    private Button okBtn;

    /**
     * Told about cancel clicks and about completion of the queued download; it is called with no
     * null check, so it must be set first.
     */
    private OnClickListener onClickListener;
    /**
     * Set by setVersionInfo; startDownload reads its filePath, so it must be set before the
     * confirm click.
     */
    private CheckUpdateResult.VersionInfo versionInfo;

    private DownloadManager mgr;
    private Receiver receiver;
    private DownloadChangeObserver downloadObserver;

    /**
     * Download provider URI, observed with descendants included, so a change to any download row
     * under it triggers the progress observer.
     */
    private static final Uri CONTENT_URI = Uri
            .parse("content://downloads/my_downloads");
    /**
     * -1 means nothing is queued yet; it becomes the id returned by enqueue, and the click, back,
     * cancel, receiver and observer paths all branch on it.
     */
    private long downloadId = -1;

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public UpdateDialog(Context context) {
        super(context, R.style.MyDialog);
        // contentTextView is read right after the base constructor returns, so the injected views
        // must already be bound by then.
        ViewTreeObserver vto = contentTextView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final float scale = getContext().getResources()
                        .getDisplayMetrics().density;
                // 250dp in pixels, rounded to nearest: at density 2.0 this is 500, so text
                // measured at 800px caps the scroll container at 500px, while shorter text keeps
                // its own height.
                int height = (int) (250 * scale + 0.5f);
                if (height < contentTextView.getMeasuredHeight()) {
                    ViewGroup.LayoutParams lp = contentView.getLayoutParams();
                    lp.height = height;
                }
                // Removed after the first layout pass, so the cap is computed only once.
                contentTextView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            }
        });
        // set download utils
        mgr = (DownloadManager) getContext().getSystemService(
                Context.DOWNLOAD_SERVICE);
        receiver = new Receiver();
        // The Handler binds to the thread that builds the dialog, and onChange is delivered there,
        // which is where okBtn gets updated.
        downloadObserver = new DownloadChangeObserver(new Handler());
    }


    public void setVersionInfo(CheckUpdateResult.VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
        contentTextView.setText(versionInfo.versionInfo);
        titleTextView.setText(getContext().getString(R.string.dialog_update_title, versionInfo.versionName));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each registration here is undone in onStop, so starts and stops must come in pairs.
        getContext().registerReceiver(receiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        getContext().getContentResolver().registerContentObserver(CONTENT_URI,
                true, downloadObserver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Drops the queued download only if back closed the dialog; a non-cancelable one stays
        // open and its download goes on.
        if (downloadId > 0 && !isShowing())
            mgr.remove(downloadId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getContext().unregisterReceiver(receiver);
        getContext().getContentResolver().unregisterContentObserver(
                downloadObserver);
    }

    @InjectClick(id = R.id.dialog_ok)
    public void actionOk(View v) {
        // Only the first click starts a download; later clicks do nothing while downloadId is set.
        // The button shows 0 percent until the observer reports progress.
        if (downloadId < 0) {
            okBtn.setText(getContext().getString(R.string.dialog_downloading_ok, 0));
            startDownload();
        }
    }

    @InjectClick(id = R.id.dialog_cancel)
    public void actionCancel(View v) {
        // Drops the queued download, if any, before telling the listener and closing.
        if (downloadId > 0)
            mgr.remove(downloadId);
        onClickListener.onCancel();
        dismiss();
    }

    private void startDownload() {
        // The base URL comes from the manifest meta-data "calvilia.host". If the lookup fails it
        // stays empty, and the URI is then just versionInfo.filePath.
        String host = "";
        try {
            ApplicationInfo appInfo = getContext().getPackageManager()
                    .getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            host = appInfo.metaData.getString("calvilia.host");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The host and filePath are joined with no separator added, so one of them must supply the
        // slash.
        Uri uri = Uri.parse(host + versionInfo.filePath);
        DownloadManager.Query query = new DownloadManager.Query();
        // An empty query lists every download this app can see; each row whose source URI equals
        // the new one is removed, so only the new request remains for that URI.
        Cursor c = mgr.query(query);
        while (c.moveToNext()) {
            if (c.getString(c
                    .getColumnIndexOrThrow(DownloadManager.COLUMN_URI))
                    .equals(uri.toString())) {
                mgr.remove(c.getLong(c
                        .getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
            }
        }
        c.close();

        // The substring keeps the slash: a filePath of app/v2.apk gives index 3 and fileName
        // /v2.apk. With no slash, the whole path is used.
        int index = versionInfo.filePath.lastIndexOf('/');
        String fileName = versionInfo.filePath.substring(index == -1 ? 0
                : index);

        File downloadDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // create the download directory if it does not exist
        downloadDir.mkdirs();
        // Appending fileName with its leading slash gives a path inside the Downloads directory;
        // any file already there is deleted so the name is free for the new download.
        File file = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + fileName);
        if (file.exists()) {
            file.delete();
        }
        DownloadManager.Request dwreq = new DownloadManager.Request(uri);
        dwreq.setTitle(fileName);
        dwreq.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        dwreq.setShowRunningNotification(true);
        // From here on, the receiver and the observer act on this id.
        downloadId = mgr.enqueue(dwreq);
    }

    /**
     * Accepts the file only if it parses as an APK with this app's package name and a signature
     * array equal, element by element in order, to the installed app's. A null URI or path, an
     * unreadable archive, no signatures or a failed lookup all give false.
     */
    private boolean isSignedAsThisApp(String localUri) {
        if (localUri == null)
            return false;
        String path = Uri.parse(localUri).getPath();
        if (path == null)
            return false;
        PackageManager pm = getContext().getPackageManager();
        String packageName = getContext().getPackageName();
        PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !packageName.equals(archive.packageName))
            return false;
        try {
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Hands the file URI to the system installer through ACTION_VIEW with the APK MIME type;
     * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not an
     * Activity.
     */
    private void installApk(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(filePath),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts that arrive before anything is queued, and broadcasts for other
            // ids; a missing id extra reads as 0.
            if (downloadId < 0)
                return;
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
                        0);
                if (downloadId == id) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    Cursor c = mgr.query(query);
                    if (c.moveToFirst()) {
                        String localUri = c.getString(c
                                .getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                        // A successful download that passes the signature check is installed; any
                        // other status, or a failed check, removes the download entry.
                        if (c.getInt(c
                                .getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                                && isSignedAsThisApp(localUri)) {
                            installApk(localUri);
                        } else {
                            mgr.remove(id);
                        }
                    }
                    c.close();
                    // The listener is told and the dialog closed even when no row was found or the
                    // file was rejected.
                    onClickListener.onFinish();
                    dismiss();
                }
            }
        }

    }

    /**
     * Refreshes the confirm button's percentage on each change the download provider reports,
     * always querying only the queued id.
     */
    class DownloadChangeObserver extends ContentObserver {

        public DownloadChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (downloadId < 0)
                return;
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = mgr.query(query);
            if (c.moveToFirst()) {
                // Shows the percentage as bytes so far times 100 divided by total, using long
                // division. For example, 512000 of 2048000 bytes shows 25.
                okBtn.setText(getContext().getString(
                        R.string.dialog_downloading_ok,
                        c.getLong(c
                                .getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                * 100
                                / c.getLong(c
                                .getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))));
            }
            c.close();
        }
    }

    /**
     * onCancel follows a cancel click; onFinish follows completion of the queued download, whether
     * it was installed or not.
     */
    public interface OnClickListener {
        void onCancel();

        void onFinish();
    }
}
