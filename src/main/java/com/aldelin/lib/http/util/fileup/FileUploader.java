/*
 * Collects form fields and attachments and uploads them as one multipart request through
 * FileUpLoadApiHandle. Non-empty existing files ending in .jpg, .jpeg or .png are also tracked in
 * mPhotoList. When upload finds any, CompressPhotoTask compresses them off the main thread into
 * the listener's cache path. It then swaps them into mFileList, checks the total size and only
 * then calls sendRequest; without photos, sendRequest runs at once. Every outcome is reported
 * through the listener given to upload.
 */
package com.aldelin.lib.http.util.fileup;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.aldelin.lib.http.HttpLibrary;
import com.aldelin.lib.http.body.PostKeyFile;
import com.aldelin.lib.http.listener.FileUploadListener;
import com.aldelin.lib.http.util.OkHttpUtil;
import com.aldelin.lib.http.util.PictureManageUtil;
import com.aldelin.lib.http.util.fileup.api.FileUpLoadApiHandle;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

/**
 * 功能描述：文件上传
 */
public class FileUploader {
    /**
     * Limit on the summed byte length of all attachments. It is only checked in CompressPhotoTask,
     * so an upload with no photos skips it.
     */
    public int MAX_FILE_SIZE = 5 * 1024 * 1024;//字节,最大文件大小限制
    /**
     * Compared with every entry of mFileList, photo or not, before any compression starts.
     */
    public int MAX_FILE_COUNT = 5;

    private Map<String, String> mRequestParams;
    private List<PostKeyFile> mFileList;
    private List<PostKeyFile> mPhotoList;
    private String mAction;
    private FileUploadListener mListener;
    private FileUpLoadApiHandle mApiHandle;
    private boolean withDialog;

    public FileUploader(AppCompatActivity context) {
        this(context, new HashMap<String, String>());
    }

    public FileUploader(AppCompatActivity context, Map<String, String> map) {
        this(context, new ArrayList<String>(), map);
    }

    /**
     * Accepts String paths, Files or PostKeyFiles; the first two are wrapped with a null key, and
     * any other element type throws ClassCastException. The shorter constructors pass an empty
     * list and map, and withDialog starts as true.
     */
    public <T> FileUploader(AppCompatActivity context, List<T> fileList, Map<String, String> map) {
        mRequestParams = new HashMap<>();
        mFileList = new ArrayList<>();
        mPhotoList = new ArrayList<>();
        mApiHandle = new FileUpLoadApiHandle(context);
        if (fileList != null) {
            List<PostKeyFile> pkList = new ArrayList<>();
            for (T tempObj : fileList) {
                if (tempObj instanceof String) {
                    pkList.add(new PostKeyFile(null, new File((String) tempObj)));
                } else if (tempObj instanceof File) {
                    pkList.add(new PostKeyFile(null, (File) tempObj));
                } else if (tempObj instanceof PostKeyFile) {
                    pkList.add((PostKeyFile) tempObj);
                } else {
                    throw new ClassCastException("附件不能被添加，请检查代码");
                }
            }
            setFileListWithPostKey(pkList);
        }
        if (map != null) {
            setRequestParams(map);
        }
        withDialog = true;
    }

    /**
     * 上传文件 接口id来自于string配置文件
     *
     * @param resId
     * @param listener
     */
    public void upload(int resId, FileUploadListener listener) {
        // The action name is read from string resources through the library's Context.
        upload(HttpLibrary.getInstance().getContext().getString(resId), listener);
    }

    public void upload(String action, FileUploadListener listener) {
        mListener = listener;
        // Fails through the listener right away, before the action is stored or anything is
        // compressed.
        if (mFileList.size() > MAX_FILE_COUNT) {
            mListener.onFileUploaded(false, String.format("抱歉,附件不能超过%d个", MAX_FILE_COUNT));
            return;
        }
        mAction = action;
        if (mPhotoList != null && mPhotoList.size() > 0) {
            // The task copies mPhotoList, so files added after this call do not join this
            // compression run.
            CompressPhotoTask task = new CompressPhotoTask(mPhotoList);
            task.execute();
        } else {
            sendRequest();
        }
    }

    private void sendRequest() {
        final String realUrl = HttpLibrary.getRealUrl(mAction);
        OkHttpUtil.mergeUrlAndParams(realUrl, mRequestParams);
        // Fields and all entries of mFileList, which are compressed copies by now if photos were
        // present, go into one multipart body.
        MultipartBody.Builder builder = OkHttpUtil.getMultipartBuilderWithPostKey(mRequestParams, mFileList);
        mApiHandle.upFileLoader(withDialog, mAction, builder.build(), new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String s) {
                // Cached copies are removed before the listener hears of success. On error they
                // stay in place, where a retry reuses them without recompressing.
                deleteCacheFile();
                mListener.onFileUploaded(true, s);
            }

            @Override
            public void onError(Throwable e) {
                mListener.onFileUploaded(false, e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * 需要删除缓存文件
     */
    public void deleteCacheFile() {
        // A file counts as cached when its absolute path contains the cache path as a substring,
        // so originals elsewhere are left alone.
        if (mListener != null && mListener.getPhotoCachePath() != null) {
            for (PostKeyFile file : mFileList) {
                if (file.file.getAbsolutePath().contains(mListener.getPhotoCachePath()) && file.file.exists() && file.file.isFile()) {
                    file.file.delete();
                }
            }
        }
    }

    public void addRequestParams(String key, String value) {
        if (key != null) {
            // A null key is ignored and a null value is sent as an empty string.
            mRequestParams.put(key, value == null ? "" : value);
        }
    }

    public void addRequestParams(Map<String, String> map) {
        mRequestParams.putAll(map);
    }

    public void setRequestParams(Map<String, String> requestParams) {
        mRequestParams.clear();
        mRequestParams.putAll(requestParams);
    }

    public void addFile(String path) {
        addFile(new PostKeyFile(null, new File(path)));
    }

    public void addFile(File file) {
        addFile(new PostKeyFile(null, file));
    }

    public void addFile(PostKeyFile pkFile) {
        // Every entry is kept for upload; the checks below only decide whether it also joins the
        // photo list.
        mFileList.add(pkFile);
        if (pkFile == null || !pkFile.file.exists() || pkFile.file.isDirectory()) {
            return;
        }
        // contains prevents the same PostKeyFile from being compressed twice.
        if (isPhoto(pkFile.file.getPath()) && pkFile.file.length() > 0 && !mPhotoList.contains(pkFile)) {
            mPhotoList.add(pkFile);
        }
    }

    public void setFileList(List<File> fileList) {
        List<PostKeyFile> postKeyFileList = new ArrayList<>();
        for (File file : fileList) {
            postKeyFileList.add(new PostKeyFile(null, file));
        }
        setFileListWithPostKey(postKeyFileList);
    }

    /**
     * The photo list is rebuilt from scratch, so it always matches the new file list.
     */
    public void setFileListWithPostKey(List<PostKeyFile> fileList) {
        mFileList.clear();
        mFileList.addAll(fileList);
        mPhotoList.clear();
        for (PostKeyFile pkFile : mFileList) {
            if (pkFile != null && pkFile.file.exists() && !pkFile.file.isDirectory() && isPhoto(pkFile.file.getPath()) && pkFile.file.length() > 0) {
                mPhotoList.add(pkFile);
            }
        }
    }

    private boolean isPhoto(String path) {
        // The suffix match is case-sensitive, so a name ending in .JPG is uploaded as is, without
        // compression.
        return path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".jpeg");
    }

    public void setMaxSize(int maxSize) {
        // In bytes, like the default of 5 × 1024 × 1024.
        MAX_FILE_SIZE = maxSize;
    }

    public void setMaxCount(int maxCount) {
        MAX_FILE_COUNT = maxCount;
    }

    public boolean isWithDialog() {
        return withDialog;
    }

    public void setWithDialog(boolean withDialog) {
        this.withDialog = withDialog;
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread.
     * The task reads the outer listener and, when done, changes the outer mFileList.
     */
    class CompressPhotoTask extends AsyncTask<Void, String, List<PostKeyFile>> {
        List<PostKeyFile> photoList;

        public CompressPhotoTask(List<PostKeyFile> list) {
            photoList = new ArrayList<>();
            if (list != null && list.size() > 0) {
                photoList.addAll(list);
            }
        }

        @Override
        protected void onPreExecute() {
            mListener.onPhotoPreCompress();
        }

        @Override
        protected List<PostKeyFile> doInBackground(Void... params) {
            // compressFiles drops each photo it fails on. A null cache path returns this list
            // unchanged, so the originals are uploaded.
            return PictureManageUtil.compressFiles(photoList, mListener.getPhotoCachePath());
        }


        @Override
        protected void onPostExecute(List<PostKeyFile> args) {
            int errorCount = 0;
            if (args == null) {
                errorCount = photoList.size();
            } else {
                // Example: three photos with two compressed copies gives 1 failure, and the upload
                // stops with an error message.
                errorCount = photoList.size() - args.size();
            }
            if (errorCount > 0) {
                mListener.onFileUploaded(false, String.format("有%d张图片压缩失败,请检查图片是否正确", errorCount));
            } else {
                if (args != null && args.size() > 0) {
                    //替换压缩后的图片文件
                    for (int index = 0; index < mFileList.size(); index++) {
                        PostKeyFile pkFile = mFileList.get(index);
                        if (isPhoto(pkFile.file.getPath())) {
                            mFileList.remove(index);
                            index--;
                        }
                    }
                    mFileList.addAll(args);
                }
                //检测所有文件大小
                int i = 0;
                // Sums the lengths of all existing, non-folder attachments after compression.
                for (PostKeyFile pkFile : mFileList) {
                    if (pkFile != null && pkFile.file.exists() && !pkFile.file.isDirectory()) {
                        i += pkFile.file.length();
                    }
                }
                if (i > MAX_FILE_SIZE) {
                    // The message shows whole megabytes; the default limit reads as 5.
                    mListener.onFileUploaded(false, String.format("抱歉,附件不能超过%dM", MAX_FILE_SIZE / 1024 / 1024));
                } else {
                    FileUploader.this.sendRequest();
                }
            }
        }
    }
}
