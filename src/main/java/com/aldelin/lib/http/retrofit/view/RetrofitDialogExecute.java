/*
 * Runs an RxJava request observable with an optional waiting dialog. execute shows the dialog,
 * subscribes on the io scheduler, delivers events on the Android main thread and forwards them to
 * the caller's observer. Errors are first mapped by handleException to an HttpException carrying a
 * user-facing message, then passed to the observer and to the subclass's onErrorExecute.
 * Completion dismisses the dialog. The Disposable from the subscription is kept so cancel can stop
 * the request. Subclasses build the dialog and decide how messages show in it, and helpers write
 * exception details to timestamped files.
 */
package com.aldelin.lib.http.retrofit.view;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.aldelin.lib.http.error.HttpException;
import com.aldelin.lib.util.TQLogUtils;
import com.aldelin.lib.util.TQPathUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class RetrofitDialogExecute implements RetrofitViewExecuteInf {

    /**
     * RxJava 相关的接口
     */
    protected Disposable disposable;
    /**
     * 展示等待及错误信息的对话框
     */
    protected DialogFragment mDialogFragment;
    /**
     * 默认显示加载框
     */
    public boolean hasDialog = true;
    /**
     * 网络请求的被观察者
     */
    protected Observable observable;
    /**
     * 等待网络访问结果的类
     */
    protected Observer observer;

    /**
     * Needed by showDialogFragment for its fragment manager; set through a constructor or
     * setActivity, and cleared by clear.
     */
    private AppCompatActivity mActivity;

    /**
     * execute reads this once to decide on showing the dialog, and subclasses may read it again on
     * error, so set it before execute.
     */
    public void setHaveDialog(boolean hasDialog) {
        this.hasDialog = hasDialog;
    }

    public RetrofitDialogExecute() {

    }

    public void setActivity(AppCompatActivity mActivity) {
        this.mActivity = mActivity;
    }

    public RetrofitDialogExecute(AppCompatActivity activity) {
        mActivity = activity;
    }

    public AppCompatActivity getActivity() {
        return mActivity;
    }

    @Override
    public void execute(Observable observable, Observer observer) {
        // The caller's observer is kept here and the inner observer below forwards to it; the raw
        // types leave the element type unchecked.
        this.observable = observable;
        this.observer = observer;

        if (hasDialog) {
            // Shown before subscribing, so an activity must already be set.
            showDialogFragment();
        }
        // Work and disposal run on the io scheduler while callbacks arrive on the main thread,
        // where the dialog can be touched.
        this.observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept for cancel; disposable stays null until this runs.
                        disposable = d;
                    }

                    @Override
                    public void onNext(Object t) {
                        // An exception thrown by the caller's onNext is routed to this observer's
                        // onError, so it gets the same mapping and dialog handling as a network
                        // failure.
                        try {
                            RetrofitDialogExecute.this.observer.onNext(t);
                        } catch (Exception e) {
                            onError(e);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();

                        // The caller receives the mapped exception; the original is only printed.
                        HttpException httpException = handleException(e);
                        if (RetrofitDialogExecute.this.observer != null)
                            RetrofitDialogExecute.this.observer.onError(httpException);
                        // Runs after the caller's observer; this path does not dismiss the dialog.
                        onErrorExecute(httpException);
                    }

                    @Override
                    public void onComplete() {
                        if (RetrofitDialogExecute.this.observer != null) {
                            RetrofitDialogExecute.this.observer.onComplete();
                        }
                        // The base class dismisses the dialog only here, after the caller's
                        // onComplete.
                        dismissDialogFragment();
                    }
                });
    }

    /**
     * 这是最后执行的一步
     */
    public abstract void onErrorExecute(Throwable e);

    /**
     * 显示消息到对话框界面
     *
     * @param message
     */
    public abstract void showMessageToDialog(String message);

    /**
     * Checks run in order and the first match wins. For example a SocketTimeoutException maps to
     * status 408 with the timeout message, a message starting with unexpected end of stream maps
     * to a request-failure message, and anything else keeps its own message.
     */
    public HttpException handleException(Throwable e) {

        if (e == null) {
            return new HttpException("未知错误");
        }
        if (e instanceof SocketTimeoutException) {
            return new HttpException(408, HttpException.TIMEOUT_MSG);
        }

        // A ConnectException is a SocketException too, and gets its own message below.
        if (e instanceof SocketException && !(e instanceof ConnectException)) {
            return new HttpException(HttpException.SOCKET_EXCEPTION);
        }

        if (e instanceof ConnectException) {
            return new HttpException(HttpException.CONNECT_EXCEPTION);
        }

        if (e instanceof UnknownHostException) {
            return new HttpException(HttpException.NETWORK_NOT_NORMAL);
        }

        // SocketTimeoutException is also an InterruptedIOException but has already returned above.
        if (e instanceof InterruptedIOException) {
            return new HttpException(HttpException.THREAD_INTERRUPTED);
        }

        // A message holding this JSON fragment, such as a whole error body, means the account is invalid.
        if (String.valueOf(e.getMessage()).contains("\"message\":\"帐号失效")) {
            return new HttpException(HttpException.ACCOUNT_INVALIDATION);
        }

        if (TextUtils.isEmpty(e.getMessage())) {
            return new HttpException("未知错误");
        }

        // Reached only with a non-empty message, so startsWith is never called on null.
        if (e.getMessage().startsWith("unexpected end of stream")) {
            return new HttpException(HttpException.REQUEST_FAILURE);
        }

        return new HttpException(e.getMessage());
    }


    /**
     * 显示等待等待的提示框
     */
    public void showDialogFragment() {
        // getDialogFragment builds the fragment on first use; getActivity must be non-null here.
        getDialogFragment().show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * 隐藏等待的提醒框
     */
    public void dismissDialogFragment() {
        // Dismisses only while the fragment is attached to a manager; allowing state loss keeps
        // this from throwing after the activity has saved its state.
        if (getDialogFragment() != null && getDialogFragment().getFragmentManager() != null) {
            getDialogFragment().dismissAllowingStateLoss();
        }
    }

    /**
     * 建立提示对话框
     *
     * @return
     */
    public abstract DialogFragment buildDialogFragment();

    /**
     * 取消执行中的网络任务
     */
    public void cancel() {
        // disposable is set by onSubscribe, so this needs execute to have subscribed. Disposing
        // stops later callbacks, so onComplete will not dismiss the dialog.
        disposable.dispose();
    }

    /**
     * 清理以及的操作
     */
    public void clear() {
        // Drops references without disposing or dismissing anything; a later getDialogFragment
        // calls buildDialogFragment again.
        mDialogFragment = null;
        mActivity = null;
        disposable = null;
    }


    /**
     * 提示等待或者提醒
     */
    public DialogFragment getDialogFragment() {
        // Caches the first result of buildDialogFragment.
        if (mDialogFragment == null) {
            mDialogFragment = buildDialogFragment();
        }
        return mDialogFragment;
    }


    /**
     * 保存接口返回错误信息到特定的文本文件
     *
     * @param e 错误信息
     * @return 返回生成的错误信息文本文件的路径
     */
    private String saveExceptionLogToFile(Throwable e) {

        // The text starts with a timestamp, then the exception class name, then the first frame
        // from com.aldelin code, then the stack traces.
        StringBuilder sb = new StringBuilder()
                .append(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).format(new Date()));

        String exceptionClassName = e.getClass().getName();
        sb.append(exceptionClassName + "\r\n");
        sb.append(findExceptionCodePoint(e) + "\r\n");
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        e.printStackTrace(out);
        // Each cause's trace is then appended on its own, each followed by a line break.
        Throwable cause = e.getCause();
        while (cause != null) {
            cause.printStackTrace(out);
            out.append("\r\n");
            cause = cause.getCause();
        }
        out.close();
        sb.append(sw.toString() + "\r\n");
        return saveExceptionLogToFile(sb, exceptionClassName);
    }


    /**
     * 查找异常错误代码段
     *
     * @param e 异常信息
     * @return 返回错误代码段
     */
    private String findExceptionCodePoint(Throwable e) {
        Throwable current = e;
        StackTraceElement[] stackTrace = current.getStackTrace();

        // Walks the cause chain and returns the first frame whose class name starts with
        // "com.aldelin", or null if there is none.
        while (stackTrace != null) {

            for (StackTraceElement element : stackTrace) {
                if (element.getClassName().startsWith("com.aldelin")) {
                    return element.toString();
                }
            }

            current = current.getCause();
            stackTrace = current != null ? current.getStackTrace() : null;
        }

        return null;
    }


    public static String saveExceptionLogToFile(StringBuilder content, String exceptionClassName) {

        // Produces names such as exception-<timestamp>-java.net.ConnectException.txt. The file is
        // opened without append, so two saves of the same class within one second overwrite each
        // other.
        String fileName = "exception-"
                + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).format(new Date())
                + "-" + exceptionClassName + ".txt";
        try {
            File dir = new File(getExceptionFileDir());
            if (!dir.exists()) {
                // Returns null when the directory cannot be created; any other failure is printed
                // and also yields null.
                if (!dir.mkdirs()) {
                    return null;
                }
            }

            File file = new File(dir, fileName);
            // Uses the platform default charset. If write throws, the stream is still closed, and
            // the exception is only logged.
            try (FileOutputStream fos = new FileOutputStream(file, false)) {
                fos.write(content.toString().getBytes());
            }
            TQLogUtils.e("保存接口异常错误到文件:" + file.getPath());

            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getExceptionFileDir() {
        // Ends in a separator, so the result is the log cache path followed by error/exception/.
        return TQPathUtils.CACHE_PATH_LOG + "error" + File.separator + "exception" + File.separator;
    }

}
