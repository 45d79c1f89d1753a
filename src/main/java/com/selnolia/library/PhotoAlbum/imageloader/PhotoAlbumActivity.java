/*
 * Lets the user pick photos from device storage, one folder at a time. onCreate binds the views. A
 * worker thread then reads JPEG and PNG rows from MediaStore, builds one AlbumFolder per distinct
 * parent directory, sums the picture counts and picks the fullest folder. Its message to the
 * handler then shows that folder in the grid and builds the folder popup on the main thread. The
 * bottom bar opens the popup, and choosing a folder swaps the grid. The send button passes the
 * static selection list in PhotoGridAdapter to TopicSendActivity and closes both picker screens.
 */
package com.selnolia.library.PhotoAlbum.imageloader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnolia.library.PhotoAlbum.model.AlbumFolder;
import com.selnolia.video.R;
import com.selnolia.video.topic.TopicPhotoActivity;
import com.selnolia.video.topic.TopicSendActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class PhotoAlbumActivity extends Activity implements DirListPopupWindow.OnDirSelectedListener {

    private GridView gridView;
    public PhotoGridAdapter adapter;

    private RelativeLayout bottomBar;

    private TextView dirText;
    private TextView totalCountText;

    /**
     * Height in pixels, set in onCreate. The folder popup takes 70% of it.
     */
    private int screenHeight;

    private DirListPopupWindow dirPopup;

    /**
     * Filled on the worker thread during the scan. The popup reads it only after the scan's
     * message reaches the handler.
     */
    private List<AlbumFolder> dirList = new ArrayList<AlbumFolder>();

    /**
     * 记录文件夹中图片的最大数目，然后显示这个文件夹
     */
    private int maxDirCount;

    /**
     * 显示图片的文件夹
     */
    private File selectedDir;

    /**
     * 文件夹中的图片
     */
    private List<String> fileNames;

    /**
     * Pictures by their ending, in any case: .jpg, .png, .jpeg; the scan and both grids use it.
     */
    private final FilenameFilter imageFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            if (filename.toLowerCase().endsWith(".jpg")
                    || filename.toLowerCase().endsWith(".png")
                    || filename.toLowerCase().endsWith(".jpeg"))
                return true;
            return false;
        }
    };

    /**
     * 存储所有的文件夹路径。
     */
    private HashSet<String> dirPaths = new HashSet<String>();

    /**
     * 所有图片的总数量
     */
    int totalCount = 0;

    /**
     * Created only when a scan starts. When storage is not mounted, neither the dialog nor the
     * handler message happens.
     */
    private ProgressDialog progressDialog;

    /**
     * Static reference to the most recent instance, set in onCreate and not cleared in this class.
     */
    public static PhotoAlbumActivity current;

    private Activity hostActivity;

    /**
     * Created with the activity, so it runs on the main thread. Any message, whatever its what
     * value, dismisses the dialog, fills the grid and builds the popup, in that order.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            loadImages();
            showDirPopup();
        }

    };

    private void loadImages() {

        // selectedDir stays null when the scan found no folder with pictures. The grid is then
        // left empty and only a toast is shown.
        if (selectedDir == null) {
            Toast.makeText(getApplicationContext(), "擦，一张图片没扫描到", Toast.LENGTH_SHORT).show();
            return;
        }
        // the folder tapped in TopicPhotoActivity ("Path") rather than the fullest one
        if (getIntent().getStringExtra("Path") != null) {
            selectedDir = new File(getIntent().getStringExtra("Path"));
        }
        // list returns null when the path is not a readable directory. The empty list keeps the
        // adapter usable.
        String[] images = selectedDir.list(imageFilter);
        fileNames = images != null ? Arrays.asList(images) : new ArrayList<String>();
        adapter = new PhotoGridAdapter(getApplicationContext(), fileNames, R.layout.photo_album_grid_item, selectedDir.getAbsolutePath());
        gridView.setAdapter(adapter);

        // Shows the picture count summed over every scanned folder, not just the folder in the
        // grid.
        totalCountText.setText(totalCount + "张");
    }

    private void showDirPopup() {
        // The width fills the screen and the height is 70% of screenHeight, e.g. 1344 pixels on a
        // 1920-pixel screen.
        dirPopup = new DirListPopupWindow(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (screenHeight * 0.7),
                dirList, LayoutInflater.from(getApplicationContext()).inflate(R.layout.photo_album_list_dir, null));
        dirPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores full opacity, undoing the 0.3 dimming applied when the bottom bar
                // opened the popup.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
        dirPopup.setOnDirSelectedListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_album_activity);

        // Read here, before any scan message can build the popup from it.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenHeight = outMetrics.heightPixels;

        // The views must be bound before bindBottomBar uses bottomBar and before the handler fills
        // gridView.
        initViews();
        scanMedia();
        bindBottomBar();

        hostActivity = this;
        current = this;

        //选择完毕

        Button go_send_btn = (Button) findViewById(R.id.button_go_send);
        // Selected paths live in the static PhotoGridAdapter list, so picks from every folder
        // visited are sent together.
        go_send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (TopicSendActivity.instance != null) {
                    TopicSendActivity.instance.showSelectedImages(PhotoGridAdapter.selectedPaths);
                }

                //完成关闭照片选取界面
                TopicPhotoActivity.activity.finish();
                // hostActivity is this activity, captured because "this" inside the listener
                // refers to the anonymous class.
                hostActivity.finish();

            }
        });


    }

    private void scanMedia() {
        // Without mounted external storage nothing is scanned: no dialog, no handler message, and
        // dirPopup stays null.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog = ProgressDialog.show(this, null, "正在加载...");

        // The query and the directory listings run off the main thread. Their results reach the UI
        // only through the handler message at the end.
        new Thread(new Runnable() {
            @Override
            public void run() {

                Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                ContentResolver contentResolver = getContentResolver();

//只查询jpeg和png的图片
                Cursor cursor = contentResolver.query(imageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED);

                Log.e("TAG", cursor.getCount() + "");
                String firstImage = null;

                while (cursor.moveToNext()) {
//获取图片的路径
                    String path = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Images.Media.DATA));

                    Log.e("TAG", path);

//拿到第一张图片的路径
                    if (firstImage == null)
                        firstImage = path;
//获取该图片的父路径名
                    File parentFile = new File(path).getParentFile();
                    if (parentFile == null)
                        continue;
                    String dirPath = parentFile.getAbsolutePath();
                    // Only the first row of each directory builds an AlbumFolder. Later rows from
                    // the same directory are skipped.
                    if (dirPaths.contains(dirPath)) {
                        continue;
                    } else {
                        dirPaths.add(dirPath);

                        AlbumFolder folderBean = new AlbumFolder();
                        folderBean.setPath(dirPath);
                        folderBean.setFirstImagePath(path);

                        // The count comes from listing the directory through imageFilter, not from
                        // MediaStore rows. A null listing skips the folder, which stays in
                        // dirPaths and is not tried again.
                        String[] pics = parentFile.list(imageFilter);
                        if (pics == null)
                            continue;
                        int picSize = pics.length;
                        totalCount += picSize;

                        folderBean.setCount(picSize);
                        dirList.add(folderBean);

                        // The comparison is strictly greater, so on a tie the earlier folder stays
                        // chosen. For example, counts 5, 8, 8 select the second folder.
                        if (picSize > maxDirCount) {
                            maxDirCount = picSize;
                            selectedDir = parentFile;
                        }
                    }
                }
                cursor.close();

//扫描完成，辅助的HashSet也就可以释放内存了
                dirPaths = null;

//通知Handler扫描图片完成
                handler.sendEmptyMessage(0x110);

            }
        }).start();

    }

    private void initViews() {
        gridView = (GridView) findViewById(R.id.id_gridView);
        dirText = (TextView) findViewById(R.id.id_choose_dir);
        totalCountText = (TextView) findViewById(R.id.id_total_count);
        bottomBar = (RelativeLayout) findViewById(R.id.id_bottom_ly);
    }

    private void bindBottomBar() {
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dirPopup exists only after the scan message arrives. Taps before then, or with
                // no storage, do nothing.
                if (dirPopup == null)
                    return;
                dirPopup.setAnimationStyle(R.style.anim_popup_dir);
                dirPopup.showAsDropDown(bottomBar, 0, 0);
// 设置背景颜色变暗
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // Dims the activity while the popup is open. The popup's dismiss listener sets the
                // alpha back to 1.
                lp.alpha = .3f;
                getWindow().setAttributes(lp);
            }
        });
    }

    @Override
    public void onDirSelected(AlbumFolder folderBean) {
        // Lists the chosen folder again instead of reusing the scan, but the label shows the count
        // stored during the scan.
        selectedDir = new File(folderBean.getPath());
        fileNames = Arrays.asList(selectedDir.list(imageFilter));

        adapter = new PhotoGridAdapter(getApplicationContext(), fileNames, R.layout.photo_album_grid_item, selectedDir.getAbsolutePath());
        gridView.setAdapter(adapter);

        totalCountText.setText(folderBean.getCount() + "张");
        // The folder name keeps its leading slash, e.g. /Camera.
        dirText.setText(folderBean.getFolderName());
        dirPopup.dismiss();
    }


}
