/*
 * Alert dialog with one message and one button, built on WebGameDialog's framed content area.
 * Message text and button settings are stored in fields, so callers may set them before the dialog
 * is created. onCreate inflates the alert layout into the frame and applies them. A button click
 * sends a copy of the stored message to ButtonHandler, which calls the registered listener with
 * this dialog.
 */
package com.talrobex.game.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrobex.game.web.R;

import java.lang.ref.WeakReference;

public class WebGameAlertDialog extends WebGameDialog {
    private CharSequence mMessage;
    private TextView mMessageTextView;
    private CharSequence mButtonText;
    private TextView mButtonTextView;
    private Message mButtonMessage;

    /**
     * Bound to the looper of the thread that constructs the dialog, so button listeners run on
     * that thread.
     */
    private Handler mHandler = new ButtonHandler(this);

    public interface OnClickListener {
        void onClick(WebGameDialog dialog);
    }

    public WebGameAlertDialog(Context context) {
        super(context);
    }

    public WebGameAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected WebGameAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog, null));
        mMessageTextView = findViewById(R.id.message);
        mMessageTextView.setText(mMessage);

        Button button = findViewById(R.id.button);
        button.setOnClickListener(buttonClickListener);
        // Button text is applied only here, so setButton must be called before the dialog is first
        // shown for its text to appear.
        button.setText(mButtonText);
    }

    /**
     * Before onCreate only the field is stored; afterwards the text view is also updated directly.
     */
    public void setMessage(CharSequence message) {
        mMessage = message;
        if(mMessageTextView != null) {
            mMessageTextView.setText(message);
        }
    }

    public void setButton(CharSequence text, final OnClickListener listener) {
            mButtonText = text;
            // Builds a reusable template message that holds the listener. Calling setButton again
            // replaces both the text and the listener.
            mButtonMessage = mHandler.obtainMessage(0, listener);
    }

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (mButtonMessage != null) {
                // A copy is sent because a dispatched Message is recycled. The template stays
                // intact, so every later click can send it again.
                Message.obtain(mButtonMessage).sendToTarget();
            }
        }
    };

    private static final class ButtonHandler extends Handler {
        private static final int MSG_DISMISS_DIALOG = 1;

        /**
         * Held weakly so a pending message does not keep a closed dialog alive. get() returns null
         * once the dialog has been collected.
         */
        private WeakReference<WebGameDialog> mDialog;

        public ButtonHandler(WebGameDialog dialog) {
            mDialog = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            ((OnClickListener) msg.obj).onClick(mDialog.get());
        }
    }
}
