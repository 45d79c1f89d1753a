// Simple alert dialog built in code: a coloured mark for the type, a title, a content text and
// cancel / confirm buttons. A button without a listener dismisses the dialog.
package com.belmefen.framework.library.widget.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Built entirely in the constructor. The setters only change texts, visibility and listeners, and
 * each returns this so calls can be chained before show().
 */
public class SweetAlertDialog extends Dialog {

    /**
     * Type picks the mark above the title: NORMAL_TYPE shows none, SUCCESS_TYPE and ERROR_TYPE get
     * their own colour and symbol, and WARNING_TYPE or any other value gets the orange "!".
     */
    public static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    private TextView titleView;
    private TextView contentView;
    private Button cancelButton;
    private Button confirmButton;
    /**
     * A set listener replaces the default dismiss, so it must dismiss the dialog itself if it
     * should close.
     */
    private OnSweetClickListener cancelListener;
    private OnSweetClickListener confirmListener;

    public SweetAlertDialog(Context context, int type) {
        super(context);
        // Must come before setContentView, since window features have to be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        // Padding is 20 dp on three sides and 16 at the bottom; at density 1.5 that is 30 and 24
        // px.
        root.setPadding(dp(20), dp(20), dp(20), dp(16));

        if (type != NORMAL_TYPE) {
            // A coloured circle with a symbol: green success, red error, orange warning.
            TextView mark = new TextView(context);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(type == SUCCESS_TYPE ? Color.rgb(0x8C, 0xC6, 0x3F)
                    : type == ERROR_TYPE ? Color.rgb(0xF2, 0x74, 0x74) : Color.rgb(0xF8, 0xBB, 0x86));
            mark.setBackground(circle);
            mark.setText(type == SUCCESS_TYPE ? "✓" : type == ERROR_TYPE ? "✕" : "!");
            mark.setTextColor(Color.WHITE);
            mark.setTextSize(28);
            mark.setGravity(Gravity.CENTER);
            root.addView(mark, new LinearLayout.LayoutParams(dp(56), dp(56)));
        }

        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, dp(12), 0, 0);
        // Title and content start hidden so an unset text takes no space; setTitleText and
        // setContentText show them.
        titleView.setVisibility(View.GONE);
        root.addView(titleView);

        contentView = new TextView(context);
        contentView.setGravity(Gravity.CENTER);
        contentView.setPadding(0, dp(8), 0, 0);
        contentView.setVisibility(View.GONE);
        root.addView(contentView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, dp(16), 0, 0);
        cancelButton = new Button(context);
        cancelButton.setText("取消");
        // The cancel button stays hidden until showCancelButton(true), even when setCancelText or
        // setCancelClickListener has been called.
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(cancelListener);
            }
        });
        buttons.addView(cancelButton);
        confirmButton = new Button(context);
        confirmButton.setText("确定");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(confirmListener);
            }
        });
        buttons.addView(confirmButton);
        root.addView(buttons);

        // The whole tree is set once, and later setters edit these same views, so they may be
        // called before or after show().
        setContentView(root);
    }

    private int dp(int value) {
        // Truncates rather than rounds: 20 dp at density 1.5 is 30 px, and 7 dp at 1.5 becomes 10
        // (from 10.5).
        return (int) (value * getContext().getResources().getDisplayMetrics().density);
    }

    private void click(OnSweetClickListener listener) {
        if (listener != null) {
            // The listener receives this dialog, so it can dismiss it or change its texts.
            listener.onClick(this);
        } else {
            dismiss();
        }
    }

    public SweetAlertDialog setTitleText(String text) {
        titleView.setText(text);
        // Null hides the title view; an empty string still shows it, taking its top padding.
        titleView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        contentView.setText(text);
        contentView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * Only changes the label; visibility stays with showCancelButton.
     */
    public SweetAlertDialog setCancelText(String text) {
        cancelButton.setText(text);
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        confirmButton.setText(text);
        return this;
    }

    public SweetAlertDialog showCancelButton(boolean show) {
        cancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelListener = listener;
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmListener = listener;
        return this;
    }
}
