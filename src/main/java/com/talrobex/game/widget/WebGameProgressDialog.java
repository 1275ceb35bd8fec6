/*
 * Shows a progress bar inside a WebGameDialog. The drawable, max and progress are kept in fields,
 * so values set before onCreate are applied once the bar exists, and values set later go straight
 * to the bar. This means the setters may be called before or after the dialog is shown.
 */
package com.talrobex.game.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ProgressBar;

import com.talrobex.game.web.R;

public class WebGameProgressDialog extends WebGameDialog {
    private ProgressBar mProgressBar;
    private Drawable mProgressDrawable;
    private int mMax;
    private int mProgress;

    public WebGameProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(LayoutInflater.from(getContext()).inflate(R.layout.progress_dialog, null));
        mProgressBar = findViewById(R.id.progress);
        // The drawable is applied only when one was set, so the layout's own drawable stays
        // otherwise. Max is set before progress because ProgressBar clamps progress to its max.
        if (mProgressDrawable != null) {
            mProgressBar.setProgressDrawable(mProgressDrawable);
        }
        mProgressBar.setMax(mMax);
        mProgressBar.setProgress(mProgress);
    }

    public void setProgressDrawable(Drawable drawable) {
        mProgressDrawable = drawable;
        if (mProgressBar != null) {
            mProgressBar.setProgressDrawable(drawable);
        }
    }

    public void setMax(int max) {
        mMax = max;
        if (mProgressBar != null) {
            mProgressBar.setMax(max);
        }
    }

    public void setProgress(int progress) {
        mProgress = progress;
        if (mProgressBar != null) {
            mProgressBar.setProgress(progress);
        }
    }
}
