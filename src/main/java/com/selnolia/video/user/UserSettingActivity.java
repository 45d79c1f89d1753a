/*
 * Settings screen with two rows: a video definition choice and cache clearing. The definition is
 * kept in LocalStorage under "video_definition" as 1, 2 or 3, matching the three labels in
 * definitionNames. onLoader reads the stored value, shows its label and writes it back. A pick in
 * the dialog then updates the field, the storage and the label together. The cache row asks for
 * confirmation, then calls CacheUtils.clearCache and shows a toast.
 */
package com.selnolia.video.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.githang.statusbar.StatusBarCompat;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.storage.LocalStorage;
import com.selnolia.library.CacheUtils;
import com.selnolia.video.R;

public class UserSettingActivity extends IGMBasicActivity {
    /**
     * Created at the start of onLoader, so it is usable only after onLoader has run.
     */
    private LocalStorage settings;

    /**
     * Labels in the order of their stored values 1, 2, 3. A dialog pick is mapped back to a number
     * by comparing labels, not by its index.
     */
    private String[] definitionNames = {"标清", "高清", "超清"};
    private int definition;

    @Override
    public int getLayout() {
        return R.layout.user_setting_layout;
    }

    @Override
    public int getStatusBarColor() {
        return Color.parseColor("#FFFFFF");
    }

    @Override
    public void onLoader() {
        settings = new LocalStorage(this.thisActivity);

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);

        Button backButton = (Button) thisActivity.findViewById(R.id.bBack);
        TextView titleView = (TextView) thisActivity.findViewById(R.id.tVVideoTitle);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                thisActivity.finish();
            }
        });
        titleView.setText("设置");

        final TextView definitionView = (TextView) thisActivity.findViewById(R.id.tVVideo);
        TextView cacheView = (TextView) thisActivity.findViewById(R.id.tVCache);

        RelativeLayout definitionLayout = (RelativeLayout) thisActivity.findViewById(R.id.lLVideo);
        RelativeLayout cacheLayout = (RelativeLayout) thisActivity.findViewById(R.id.lLCache);

        // A read of 0 is treated as no choice and becomes 3, the third label. A value outside 0 to
        // 3 leaves the label's text unchanged but is still written back below.
        definition = settings.getInt("video_definition");
        if (definition == 0) definition = 3;
        if (definition == 1) definitionView.setText("标清");
        else if (definition == 2) definitionView.setText("高清");
        else if (definition == 3) definitionView.setText("超清");
        cacheView.setText("");
        // Writing the value back makes the default of 3 persist, so later reads of
        // "video_definition" get 3 instead of 0.
        settings.putInt(definition, "video_definition");

        definitionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(thisActivity).setTitle("选择语言")
                        .setItems(definitionNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes definitionNames. For example, which = 1 gives
                                // "高清", which sets definition to 2.
                                String definitionName = definitionNames[which];
                                if (definitionName.equals("标清")) definition = 1;
                                else if (definitionName.equals("高清")) definition = 2;
                                else if (definitionName.equals("超清")) definition = 3;
                                // Storage and label are set in the same step, so the row always
                                // shows the value that was stored.
                                settings.putInt(definition, "video_definition");
                                definitionView.setText(definitionName);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        cacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                builder.setMessage("亲，你确定要清理缓存吗?");
                // With a null listener, cancel only closes the dialog.
                builder.setNegativeButton("取消", null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The toast is shown once clearCache returns, without a check of its
                        // outcome.
                        CacheUtils.clearCache(thisActivity);
                        Toast.makeText(thisActivity, "缓存清理成功！~", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public boolean isGestureBack() {
        // Gesture back is allowed here, and onRefresh and onLoadMore are empty because the screen
        // has no list.
        return true;
    }
}
