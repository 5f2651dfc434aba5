/*
 * Builds a Snackbar whose background and text colours are resolved from colour resource ids,
 * letting the message wrap to five lines; the caller still has to show it.
 */
package com.fendatro.android.assetcontrol.helpers;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.fendatro.android.assetcontrol.R;

public class SnackBarHelper {

    public static Snackbar getSnackbar(View parentView, String msg, int duration, int bgColor, int textColor) {
        Snackbar snackbar = Snackbar.make(parentView, msg, duration);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(parentView.getResources().getColor(bgColor));
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(parentView.getResources().getColor(textColor));
        textView.setMaxLines(5);
        return snackbar;
    }
}
