/*
 * Stand-in for com.common.design.MaterialDialog, a dialog library that no registry serves: only
 * the members this project calls, built on the platform AlertDialog. A button or item listener
 * returns true to keep the dialog open; false (or no listener) closes it.
 */
package com.common.design;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class MaterialDialog {

    public interface OnClickListener {
        boolean onClick(DialogInterface dialog, int which);
    }

    private final AlertDialog dialog;

    private MaterialDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {

        private final Context context;
        private final AlertDialog.Builder builder;
        private OnClickListener positive;
        private OnClickListener negative;
        private boolean canceledOnTouchOutside = true;

        public Builder(Context context) {
            this.context = context;
            this.builder = new AlertDialog.Builder(context);
        }

        public Builder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setTitle(int title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setMessage(int message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(OnClickListener listener) {
            return setPositiveButton(context.getString(android.R.string.ok), listener);
        }

        public Builder setPositiveButton(String text, OnClickListener listener) {
            positive = listener;
            builder.setPositiveButton(text, null);
            return this;
        }

        public Builder setNegativeButton(OnClickListener listener) {
            return setNegativeButton(context.getString(android.R.string.cancel), listener);
        }

        public Builder setNegativeButton(String text, OnClickListener listener) {
            negative = listener;
            builder.setNegativeButton(text, null);
            return this;
        }

        public Builder setItems(String[] items, final OnClickListener listener) {
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
            return this;
        }

        public Builder setContentView(View view) {
            builder.setView(view);
            return this;
        }

        public Builder setContentView(View view, boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return setContentView(view);
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public MaterialDialog create() {
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    bind(dialog, DialogInterface.BUTTON_POSITIVE, positive);
                    bind(dialog, DialogInterface.BUTTON_NEGATIVE, negative);
                }
            });
            return new MaterialDialog(dialog);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = create();
            dialog.show();
            return dialog;
        }

        private static void bind(final AlertDialog dialog, final int which, final OnClickListener listener) {
            View button = dialog.getButton(which);
            if (button == null) {
                return;
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null || !listener.onClick(dialog, which)) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
