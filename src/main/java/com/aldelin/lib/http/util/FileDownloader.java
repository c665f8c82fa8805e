/*
 * Runs one download at a time per instance and turns its progress, success and failure into
 * subclass hooks. downLoadFileByOkHttp records the URL and path, makes sure the target file
 * exists, stores the tag, calls onPreDownload and starts the transfer through HttpSender with
 * mHttpLoadListener, which forwards each event with that tag. cancel asks HttpSender to drop the
 * call for the stored URL. Starting a second download on the same instance overwrites the URL,
 * path and tag that callbacks of the first will use.
 */
package com.aldelin.lib.http.util;

import com.aldelin.lib.http.listener.HttpLoadListener;
import com.aldelin.lib.http.listener.SimpleHttpLoadListener;

import java.io.File;
import java.io.IOException;

public abstract class FileDownloader {

    public static final int ERROR_IO = 1;
    public static final int ERROR_SOCKET = 2;
    /**
     * Tag of the current download, attached to every callback from mHttpLoadListener.
     */
    private int mTag;

    private String mFileSavePath;
    private String mUrl;

    private boolean mCanceled = false;
    private boolean mPause = false;
    private boolean mStart = true;
    private boolean mAllowPause = false;
    private long fileLength = 0l;
    private long downloadedLength = 0l;

    public FileDownloader() {

    }

    /**
     * Public entry with a caller-chosen tag; the two-argument form uses -1.
     */
    public void downloadFile(String url, String saveFilePath, int tag) {
        downLoadFileByOkHttp(url, saveFilePath, tag);
    }

    protected void downloadFile(String url, String saveFilePath) {
        downLoadFileByOkHttp(url, saveFilePath, -1);
    }

    /**
     * Only resets the pause and start flags; it starts no transfer.
     */
    protected void reDownLoad() {
        mPause = false;
        mStart = true;
    }

    /**
     * Sets the flags and cancels the running download, which then ends through onError.
     */
    public void cancel() {
        mCanceled = true;
        mPause = true;
        HttpSender.cancelDownloadFile(mUrl);
    }

    public abstract void onPreDownload(int tag);

    public abstract void onDownloadProcessUpdated(long cur, long total, int tag);

    public void onDownloadCompletely(String filepath, int tag, boolean statu) {
    }

    public void onError(int tag){
        // Reports the given tag with a false status, so subclasses see every failure through
        // onDownloadCompletely.
        onDownloadCompletely(mFileSavePath,tag,false);
    }

    public boolean isPause() {
        return mPause;
    }

    public void setPause(boolean pause) {
        this.mPause = pause;
    }

    public boolean isStart() {
        return mStart;
    }

    public void setStart(boolean mStart) {
        this.mStart = mStart;
    }

    public boolean isAllowPause() {
        return mAllowPause;
    }

    public void setAllowPause(boolean mAllowPause) {
        this.mAllowPause = mAllowPause;
    }


    public void downLoadFileByOkHttp(String url, String saveFilePath, int tag) {
        mFileSavePath = saveFilePath;
        mUrl = url;
        File file = new File(mFileSavePath);
        // Missing parent folders and an empty file are created up front, so a path that cannot be
        // created fails here, before any request starts and without calling onPreDownload.
        if (!file.exists()) {
            try {
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                // Fails before mTag is assigned, so the failure is reported with this download's tag.
                onError(tag);
                return;
            }
        }

        mTag = tag;
        onPreDownload(mTag);
        HttpSender.downloadFile(url, saveFilePath, mHttpLoadListener);
    }

    private final HttpLoadListener mHttpLoadListener = new SimpleHttpLoadListener(){

        @Override
        public void loading(int index, long fileSize, long total) {
            // fileSize is passed as the bytes so far and total as the full length.
            onDownloadProcessUpdated(fileSize, total, mTag);
        }

        @Override
        public void onSuccess(String data) {
            onDownloadCompletely(mFileSavePath,mTag,true);
        }

        @Override
        public void onFailure(Throwable err) {
            onError(mTag);
        }
    };
}
