/*
 * Builds its whole content in code, with no layout file: a FrameLayout padded on every side, with
 * an indeterminate ProgressBar centred inside it, becomes the dialog's content.
 */
package com.elrorel.progress;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A small dialog holding only a spinning progress bar, shown while a request is running. It has
 * no title and a transparent window, so only the spinner is seen over the dimmed screen.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);

        FrameLayout layout = new FrameLayout(context);
        // 16 dp in pixels: at density 2.0 the padding is 32 px on each side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);

        Window window = getWindow();
        if (window != null) {
            // Replaces the default dialog background, so only the spinner is drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
