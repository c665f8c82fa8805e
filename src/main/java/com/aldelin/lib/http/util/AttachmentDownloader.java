/*
 * Shows a progress dialog while a FileDownloader transfer runs and hands the saved file to
 * subclasses. onPreDownload builds a fresh, non-cancelable dialog and shows it.
 * onDownloadProcessUpdated writes the percentage to the dialog's bar and text.
 * onDownloadCompletely dismisses the dialog, then either shows a failure toast or passes the path
 * to onDownloadFinished. The dialog's only button calls cancel.
 */
package com.aldelin.lib.http.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.common.design.MaterialDialog;
import com.aldelin.lib.http.R;
import com.aldelin.lib.util.UtilLibrary;

import java.text.DecimalFormat;

public abstract class AttachmentDownloader extends FileDownloader {
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, i.e. 5 MiB.
     */
    public static final long ATTACHMENT_DOWNLOAD_MAXSIZE = 5 * 1024 * 1024;

    private final View.OnClickListener onclick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cancel();
        }
    };

    private ProgressBar mProgressBar = null;
    private TextView mProgressText = null;
    private Button mActionButton = null;
    private MaterialDialog mDialog = null;
    private int mCurrentProgress = 0;
    private Context context;
    private String  mFileSavePath    = null;
    /**
     * Always two decimals and at least one integer digit, so 37.5 prints as "37.50" and 0.25 as
     * "0.25".
     */
    DecimalFormat df = new DecimalFormat("######0.00");

    public AttachmentDownloader(Context context) {
        this.context = context;
    }

    private void initDialog() {
        View attachmentDownloadView = LayoutInflater.from(context).inflate(R.layout.download_progress_bar, null);
        mProgressBar = attachmentDownloadView.findViewById(R.id.download_progress);
        mProgressText = attachmentDownloadView.findViewById(R.id.download_progress_text);
        mActionButton = attachmentDownloadView.findViewById(R.id.download_action_button);
        // The cancel button cancels the download; its failure closes the dialog.
        mActionButton.setOnClickListener(onclick);
        mActionButton.setText(R.string.cancel);

        mDialog = new MaterialDialog.Builder(context)
                .setTitle(R.string.update_on_running)
                .setContentView(attachmentDownloadView)
                .setCancelable(false)
                .create();
    }

    public int getProgress() {
        return mCurrentProgress;
    }

    public void downloadFile(String url, String saveFilePath) {
        super.downloadFile(url, saveFilePath);
    }

    @Override
    public void onDownloadProcessUpdated(long cur, long total, int tag) {
        // Float division gives the percentage. For example, cur 1,536 of total 4,096 is 37.5, so
        // the bar gets 37 from the truncating cast and the text ends in "37.50%".
        float temp = (float)cur / total * 100;
        int progress = (int)temp;
        mProgressBar.setProgress(progress);
        String progressStr = context.getString(R.string.attachment_update_downloaded) + df.format(temp) + "%";
        mProgressText.setText(progressStr);
        mCurrentProgress = progress;
    }

    @Override
    public void onPreDownload(int tag) {
        // A dialog still open from an earlier download is dismissed first so two dialogs do not
        // stack; a new one is then built on every call.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        initDialog();
        mCurrentProgress = 0;
        mDialog.show();
    }

    @Override
    public void onDownloadCompletely(String filePath, int tag, boolean statu) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // A null path or a false status, as sent by onError, clears the stored path and only shows
        // a toast; onDownloadFinished is not called.
        if (filePath == null || statu == false) {
            Toast.makeText(UtilLibrary.getContext(), R.string.attachment_download_failed, Toast.LENGTH_SHORT).show();
            mFileSavePath = null;
        } else {
            mFileSavePath = filePath;
            onDownloadFinished(mFileSavePath);
        }
    }

    public abstract void onDownloadFinished(String filePath);
}
