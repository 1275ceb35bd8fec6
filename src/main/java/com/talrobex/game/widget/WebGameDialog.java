/*
 * Base dialog that wraps any content in a shared frame layout with a title and a drawable
 * background. The title and content view are kept in fields so callers may set them before the
 * dialog is created. onCreate applies whatever was stored, and after that the setters update the
 * views at once.
 */
package com.talrobex.game.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talrobex.game.web.R;

public class WebGameDialog extends AppCompatDialog {
    private View customView;
    private FrameLayout mContentView;
    private CharSequence mTitle;
    private TextView mTitleView;

    public WebGameDialog(Context context) {
        super(context);
    }

    public WebGameDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected WebGameDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_frame);
        // The window background is replaced by the frame drawable, so every subclass gets the same
        // look without setting it itself.
        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.dialog_bg));
        mContentView = findViewById(R.id.content);
        mTitleView = findViewById(R.id.title);
        if(mTitle != null) {
            mTitleView.setText(mTitle);
        }
        if(customView != null) {
            // A view stored before creation is added with default layout params. A view passed to
            // setView after creation is forced to MATCH_PARENT in both directions.
            mContentView.addView(customView);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // The platform title is set as well. The text is also kept for onCreate in case the title
        // view is not yet inflated.
        super.setTitle(title);
        mTitle = title;
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public void setView(View contentView) {
        customView = contentView;
        if(mContentView != null) {
            // Any previous content is removed first, so the frame holds at most one custom view.
            mContentView.removeAllViews();
            mContentView.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
