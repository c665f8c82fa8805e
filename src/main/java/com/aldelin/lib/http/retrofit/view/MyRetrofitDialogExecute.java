/*
 * Supplies the waiting dialog for RetrofitDialogExecute: a non-cancelable DialogFragment with a
 * progress bar and a tip text, built once and reused. When a request fails and a dialog is in use,
 * the same dialog switches to a failure state. The progress is hidden, the fail image shown, the
 * error message or a fallback displayed, and a cancel button revealed. Pressing that button
 * dismisses the dialog and then runs the cancel action, which disposes the request's subscription.
 */
package com.aldelin.lib.http.retrofit.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldelin.lib.http.R;

import io.reactivex.functions.Action;

public class MyRetrofitDialogExecute extends RetrofitDialogExecute {
    private String waitMessage;
    private MyRetrofitExecuteFragment retrofitExecuteFragment;
    /**
     * Fallback text shown when the error message is empty.
     */
    private static final String CustomErrorMessage = "未知错误";

    public MyRetrofitDialogExecute() {

    }

    public MyRetrofitDialogExecute(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void onErrorExecute(Throwable e) {
        // Without a dialog, a failure reaches only the caller's observer, which the base class
        // notifies first.
        if (hasDialog) {
            showMessageToDialog(e.getMessage());
        }
    }

    @Override
    public void showMessageToDialog(String message) {
        // Requires onCreateDialog to have run, since the progress, image and button views are only
        // looked up there.
        retrofitExecuteFragment.getProgress().setVisibility(View.GONE);
        retrofitExecuteFragment.getFailImage().setVisibility(View.VISIBLE);
        // The empty case is handled here, because setMessage would otherwise fall back to its
        // waiting text instead of an error text.
        retrofitExecuteFragment.setMessage(TextUtils.isEmpty(message) ? CustomErrorMessage : message);
        retrofitExecuteFragment.showCancelButton();
    }


    @Override
    public DialogFragment buildDialogFragment() {
        // Built only once; the base class also caches the result in mDialogFragment.
        if (retrofitExecuteFragment == null) {
            retrofitExecuteFragment = new MyRetrofitExecuteFragment();
            retrofitExecuteFragment.setCancelAction(new Action() {
                @Override
                public void run() throws Exception {
                    // Disposes the subscription that the base class kept in execute.
                    cancel();
                }
            });
        }
        return retrofitExecuteFragment;
    }

    public String getWaitMessage() {
        return waitMessage;
    }

    public void setWaitMessage(String waitMessage) {
        this.waitMessage = waitMessage;
    }

    /**
     * The message is held in mMessage so it can be set before the dialog view exists and applied
     * when onCreateDialog runs.
     */
    public static class MyRetrofitExecuteFragment extends DialogFragment implements View.OnClickListener {

        private View mView;
        private TextView mTipView;
        private String mMessage;
        private ProgressBar progress;
        private ImageView failImage;
        /**
         * True from a show call until cancel or dismiss; it follows those calls, not whether the
         * dialog is actually on screen.
         */
        private boolean isShow;
        private Button mBtn_cancel;
        private Action cancelAction;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dialog_wait, null);
            progress = mView.findViewById(R.id.progress);
            failImage = mView.findViewById(R.id.post_fail_image);
            mTipView = mView.findViewById(R.id.tip);
            mBtn_cancel = mView.findViewById(R.id.btn_cancel);

            mTipView.setMovementMethod(ScrollingMovementMethod.getInstance());
            mTipView.setText(mMessage);
            // The cancel button stays hidden while waiting and appears only through
            // showCancelButton after a failure.
            mBtn_cancel.setVisibility(View.GONE);
            mBtn_cancel.setOnClickListener(this);
            Dialog loadingDialog = new Dialog(getActivity(), R.style.request_wait_loading_dialog_style);
            loadingDialog.setContentView(mView);
            WindowManager.LayoutParams lp = loadingDialog.getWindow().getAttributes();
            // Dims the screen behind the dialog to half.
            lp.dimAmount = 0.5f;
            loadingDialog.getWindow().setAttributes(lp);
            loadingDialog.setCanceledOnTouchOutside(false);
            setCancelable(false);
            return loadingDialog;
        }

        public ProgressBar getProgress() {
            return progress;
        }

        public ImageView getFailImage() {
            return failImage;
        }

        public void setMessage(String message) {
            // Null or empty text falls back to a please-wait text; the view is updated only once
            // it exists.
            mMessage = TextUtils.isEmpty(message) ? "请耐心等候..." : message;
            if (mTipView != null) {
                mTipView.setText(mMessage);
            }
        }

        public void show(FragmentActivity activity) {
            isShow = true;
            super.show(activity.getSupportFragmentManager(), "");
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            isShow = true;
            try {
                // DialogFragment.show commits normally and throws IllegalStateException after the
                // activity has saved its state; the fallback adds the fragment with
                // commitAllowingStateLoss instead.
                super.show(manager, tag);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(this, tag);
                transaction.commitAllowingStateLoss();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            isShow = false;
            super.onCancel(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The dialog is not cancelable, so it goes away through dismissal alone.
            isShow = false;
            super.onDismiss(dialog);
        }

        public boolean isShow() {
            return isShow;
        }

        public void showCancelButton() {
            mBtn_cancel.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_cancel) {
                // Dismisses first, then runs the action; an exception from the action is printed
                // and not rethrown.
                dismiss();
                if (cancelAction != null) {
                    try {
                        cancelAction.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public Action getCancelAction() {
            return cancelAction;
        }

        public void setCancelAction(Action cancelAction) {
            this.cancelAction = cancelAction;
        }
    }
}
