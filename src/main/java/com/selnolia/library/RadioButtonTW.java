/*
 * A clickable RelativeLayout tab with an icon, a label and a dot indicator, configured from the
 * RadioButtonTW styleable attributes. setChecked records the state in the public checked field and
 * shows the selected or unselected icon and color, together with the stored text. showCircle makes
 * the dot visible, and no method in this class hides it again.
 */
package com.selnolia.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnolia.video.R;

/**
 * 自定义带图标和提示圆点的radioButton
 */
public class RadioButtonTW extends RelativeLayout {

    private TextView title;
    private ImageView icon;

    private ImageView circle;

    private Drawable selectedIcon;
    private Drawable unselectedIcon;
    private CharSequence text;

    /**
     * Mirrors the last setChecked call. Because the field is public, writing it directly changes
     * no visuals.
     */
    public boolean checked;

    private int selectedColor;
    private int unselectedColor;

    public RadioButtonTW(Context context) {
        this(context, null);
    }

    public RadioButtonTW(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors delegate here with defStyle 0, so attributes are read on every
     * construction path.
     */
    public RadioButtonTW(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_radio_button_tw, this, true);
        icon = (ImageView) this.findViewById(R.id.iVIco);
        circle = (ImageView) this.findViewById(R.id.iView_circle);
        title = (TextView) this.findViewById(R.id.tVVideoTitle);
        setClickable(true);
        setFocusable(true);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RadioButtonTW, defStyle, 0);
        unselectedIcon = typedArray.getDrawable(R.styleable.RadioButtonTW_icoSrcUnSelect);
        selectedIcon = typedArray.getDrawable(R.styleable.RadioButtonTW_icoSrcSelected);
        // Missing text becomes an empty string so setChecked can call toString on it. Missing
        // colors default to black.
        text = typedArray.getText(R.styleable.RadioButtonTW_srcText) != null ? typedArray.getText(R.styleable.RadioButtonTW_srcText) : "";
        selectedColor = typedArray.getColor(R.styleable.RadioButtonTW_textColorSelected,Color.BLACK);
        unselectedColor = typedArray.getColor(R.styleable.RadioButtonTW_textColorUnSelect,Color.BLACK);
        typedArray.recycle();
        setChecked(false);
    }

    public void setImgResource(int ico) {
        icon.setImageResource(ico);
    }

    /**
     * The next setChecked call overwrites this with the stored text.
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
        checked = isSelected;
        if(isSelected){
            icon.setImageDrawable(selectedIcon);
            setText(text.toString());
            setTextColor(selectedColor);
        }else{
            icon.setImageDrawable(unselectedIcon);
            setText(text.toString());
            setTextColor(unselectedColor);
        }
    }

    public void showCircle()
    {
        // Only makes the dot visible; its starting visibility comes from the inflated layout.
        circle.setVisibility(View.VISIBLE);
    }


}
