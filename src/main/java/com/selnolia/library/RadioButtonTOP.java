/*
 * A clickable RelativeLayout that acts as a radio-style tab, with an icon above a label. The
 * icons, the label text and two text colors come from the RadioButtonTW styleable attributes or
 * from setters, and setChecked applies one set or the other. The setters only store values, so
 * they take effect at the next setChecked call. The view keeps no checked state of its own.
 */
package com.selnolia.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnolia.video.R;

/**
 * 自定义icon在Top的radioButton
 */
public class RadioButtonTOP extends RelativeLayout {

    private TextView title;
    private ImageView icon;
    private CharSequence srcText;

    private Drawable selectedIcon;
    private Drawable unselectedIcon;
    private int selectedTextColor;
    private int unselectedTextColor;

    private Context context;

    public RadioButtonTOP(Context context) {
        // This constructor reads no attributes, so both icons stay null and both colors stay 0
        // until the setters run.
        super(context, null);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.widget_radio_button_top, this, true);
        icon = (ImageView) this.findViewById(R.id.iVIco);
        title = (TextView) this.findViewById(R.id.tVVideoTitle);
        srcText="";
        setClickable(true);
        setFocusable(true);
        setChecked(false);
    }

    public RadioButtonTOP(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public RadioButtonTOP(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.widget_radio_button_top, this, true);
        icon = (ImageView) this.findViewById(R.id.iVIco);
        title = (TextView) this.findViewById(R.id.tVVideoTitle);
        setClickable(true);
        setFocusable(true);
        // Uses the RadioButtonTW attribute set. Missing text becomes an empty string so setChecked
        // can call toString on it, and missing colors default to black.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RadioButtonTW, defStyle, 0);
        unselectedIcon = typedArray.getDrawable(R.styleable.RadioButtonTW_icoSrcUnSelect);
        selectedIcon = typedArray.getDrawable(R.styleable.RadioButtonTW_icoSrcSelected);
        srcText = typedArray.getText(R.styleable.RadioButtonTW_srcText) != null ? typedArray.getText(R.styleable.RadioButtonTW_srcText) : "";
        selectedTextColor = typedArray.getColor(R.styleable.RadioButtonTW_textColorSelected,Color.BLACK);
        unselectedTextColor = typedArray.getColor(R.styleable.RadioButtonTW_textColorUnSelect,Color.BLACK);
        typedArray.recycle();
        setChecked(false);
    }


    public void setImgResource(int ico) {
        icon.setImageResource(ico);
    }

    public void setIcoSrcUnSelect(int res) {
        unselectedIcon = ContextCompat.getDrawable(context, res);
    }

    public void setIcoSrcSelected(int res) {
        // A 0 resource or a null context leaves the selected icon unchanged. The unselected setter
        // has no such check and loads whatever it is given.
        if (res != 0 && context != null) {
            selectedIcon = ContextCompat.getDrawable(context, res);
        }
    }

    public void setTextColorUnSelect(int color) {
        this.unselectedTextColor = color;
    }

    public void setTextColorSelected(int color) {
        this.selectedTextColor = color;
    }

    public void setSrcText(CharSequence text){
        this.srcText = text;
    }

    /**
     * Sets the label directly. The next setChecked call overwrites it with srcText.
     */
    public void setText(String text){
        title.setText(text);
    }

    public void setTextColor(int color){
        title.setTextColor(color);
    }

    public void setTextSize(float size){
        title.setTextSize(size);
    }

    public void setChecked(Boolean isSelected){
        // Both branches show srcText. Only the icon and the text color differ.
        if(isSelected){
            icon.setImageDrawable(selectedIcon);
            setText(srcText.toString());
            setTextColor(selectedTextColor);
        }else{
            icon.setImageDrawable(unselectedIcon);
            setText(srcText.toString());
            setTextColor(unselectedTextColor);
        }
    }


}
