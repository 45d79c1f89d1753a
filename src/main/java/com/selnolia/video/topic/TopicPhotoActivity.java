/*
 * Lets the user pick a photo folder. A background task queries the device's media store for JPEG
 * and PNG images, newest modified first, and groups them by parent directory into AlbumPhoto
 * entries. A grid then shows each folder's name, its image count and up to four thumbnails.
 * LoadPhotosTask fills albums, and PhotoGridAdapter is created only after the task finishes, so
 * the grid never reads the list while it is still being built. Tapping a cell opens
 * PhotoAlbumActivity with that folder's directory path. If external storage is not mounted, no
 * task runs and a toast is shown instead.
 */
package com.selnolia.video.topic;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belmefen.framework.basic.IGMBasicActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.selnolia.library.PhotoAlbum.imageloader.PhotoAlbumActivity;
import com.selnolia.library.PhotoAlbum.model.AlbumPhoto;
import com.selnolia.video.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TopicPhotoActivity extends IGMBasicActivity {

    /**
     * Static and assigned in onLoader, so it refers to the most recently loaded instance of this
     * screen.
     */
    public static Activity activity;
    /**
     * Total image files across every folder found, adding up each folder's on-disk count as
     * queryAlbums creates that folder's album.
     */
    int photoCount = 0;

    private PhotoGridAdapter gridAdapter;
    private GridView photoGrid;
    private final int requestCode = 101;
    private HashSet<String> selectedPaths = new HashSet<String>();
    /**
     * Folders in display order. A folder whose file name is "/Camera" is inserted at index 0, and
     * every other folder is appended in the order it is first seen.
     */
    private List<AlbumPhoto> albums = new ArrayList<AlbumPhoto>();
    private List<String> photoPaths = new ArrayList<String>();
    /**
     * Maps a directory path to its album while the media query runs, so later images in the same
     * folder find their album. It is cleared once the query ends.
     */
    private Map<String, AlbumPhoto> albumMap = new HashMap<String, AlbumPhoto>();

    @Override
    public int getLayout() {
        return R.layout.topic_photo_layout;
    }

    @Override
    public void onLoader() {
        final Button backActivity = (Button) this.thisActivity.findViewById(R.id.bBack);
        final Button save = (Button) this.thisActivity.findViewById(R.id.bRight);
        final TextView title = (TextView) this.thisActivity.findViewById(R.id.tVVideoTitle);

        backActivity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                thisActivity.finish();
            }
        });

        title.setText("选择图片");
        save.setVisibility(View.GONE);
        // Published before the photo load starts.
        activity = this.thisActivity;
        initPhotoGrid();
        loadPhotos();

        this.setProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public boolean isGestureBack() {
        return false;
    }

    private void initPhotoGrid() {
        photoGrid = (GridView) this.thisActivity.findViewById(R.id.photoce_id);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the holder that getView attached. Its path is the folder directory,
                // not a single image, and that folder is what PhotoAlbumActivity receives.
                PhotoViewHolder holder = (PhotoViewHolder) view.getTag();
                Intent intent = new Intent();
                intent.setClass(thisActivity, PhotoAlbumActivity.class);
                intent.putExtra("Path", holder.path);
                startActivity(intent);// 执行这个请求
            }
        });
    }

    @SuppressWarnings("deprecation")
    class PhotoGridAdapter extends BaseAdapter {

        private ImageLoaderConfiguration loaderConfig;
        private ImageLoader imageLoader;
        /**
         * Loading, empty-URI and failed loads all show no_pic. Decoding uses RGB_565 and
         * power-of-two downsampling to keep grid thumbnails small in memory.
         */
        private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.no_pic).showImageForEmptyUri(R.drawable.no_pic).showImageOnFail(R.drawable.no_pic)
                .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

        public PhotoGridAdapter() {
            super();
            // Caches are capped at 480x800 per image, 2 MB of LRU memory, and 50 MB or 100 files
            // on disk. Three threads take tasks in FIFO order.
            this.loaderConfig = new ImageLoaderConfiguration.Builder(thisActivity).memoryCacheExtraOptions(480, 800)
                    .diskCacheExtraOptions(480, 800, null).threadPoolSize(3).threadPriority(3).tasksProcessingOrder(QueueProcessingType.FIFO).denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(2 * 1024 * 1024)).memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13)
                    .diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100).diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator()).build();
            // ImageLoader is a process-wide singleton, and the configuration built above is passed
            // to its init here, when the adapter is constructed.
            this.imageLoader = ImageLoader.getInstance();

            // init
            this.imageLoader.init(this.loaderConfig);

        }

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoViewHolder holder;
            // Standard holder reuse: the child views are looked up only when a cell is first
            // inflated, and recycled cells take their holder from the tag.
            if (convertView == null) {
                holder = new PhotoViewHolder();
                convertView = LayoutInflater.from(thisActivity).inflate(R.layout.photo_gridview_item, parent, false);
                holder.topLeft = (ImageView) convertView.findViewById(R.id.photo_showTopL);
                holder.topRight = (ImageView) convertView.findViewById(R.id.photo_showTopR);
                holder.bottomLeft = (ImageView) convertView.findViewById(R.id.photo_showDonwL);
                holder.bottomRight = (ImageView) convertView.findViewById(R.id.photo_showDonwR);
                holder.name = (TextView) convertView.findViewById(R.id.photo_showName);
                holder.count = (TextView) convertView.findViewById(R.id.photo_showCount);
                convertView.setTag(holder);
            } else {
                holder = (PhotoViewHolder) convertView.getTag();
            }

            // 设置相册名称
            AlbumPhoto item = albums.get(position);
            // The holder keeps the directory path so the grid's click listener can read it from
            // the tapped view.
            holder.path = item.getPath();
            holder.name.setText(item.getFileName());
            holder.count.setText(item.getCount() + "张");

            // 设置图片
            AlbumPhoto album = TopicPhotoActivity.this.albums.get(position);
            // queryAlbums stores a folder's first four kept image paths in title, description,
            // coverUrl and tag, in that order. Because the cursor is sorted newest first, these
            // are the four most recently modified images. Any slot whose load fails shows no_pic.
            imageLoader.displayImage("file://" + album.getTitle(), holder.topLeft, this.displayOptions);
            imageLoader.displayImage("file://" + album.getDescription(), holder.topRight, this.displayOptions);
            imageLoader.displayImage("file://" + album.getCoverUrl(), holder.bottomLeft, this.displayOptions);
            imageLoader.displayImage("file://" + album.getTag(), holder.bottomRight, this.displayOptions);
            return convertView;
        }
    }

    class PhotoViewHolder {
        String path;
        ImageView topLeft;
        ImageView topRight;
        ImageView bottomLeft;
        ImageView bottomRight;
        TextView name;
        TextView count;
    }

    private void loadPhotos() {
        // The media query runs only while external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The String[] is passed as the whole varargs array, so doInBackground receives that
            // same array and its cast to String[] succeeds.
            new LoadPhotosTask().execute(new String[] { "" });
        } else {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
        }
    }

    private class LoadPhotosTask extends AsyncTask<Object, Object, Object> {
        private ProgressBar progressBar;

        @Override
        protected Object doInBackground(Object... params) {
            // Runs off the main thread. queryAlbums returns null, and its real output is the
            // albums list.
            return queryAlbums((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onAlbumsLoaded((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the query starts. onAlbumsLoaded hides this bar
            // again.
            progressBar = (ProgressBar) thisActivity.findViewById(R.id.proBar);
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String queryAlbums(String... params) {
            Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver cr = thisActivity.getContentResolver();
            // Only image/jpeg and image/png rows are selected, sorted by modification date with
            // the newest first. That order decides which images become each folder's thumbnails.
            Cursor cursor = cr.query(imageUri, null, MediaStore.Images.Media.MIME_TYPE + "=? or "
                    + MediaStore.Images.Media.MIME_TYPE + "=?", new String[] { "image/jpeg", "image/png" },
                    MediaStore.Images.Media.DATE_MODIFIED + " desc");
            String newestPath = null;
            while (cursor.moveToNext()) {
                // 获取图片的路径
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                // Paths under these folder names are skipped entirely. They are neither counted
                // nor grouped, and they never become a thumbnail.
                if (path.contains("/logo/") || path.contains("/Graphic/") || path.contains("/cache/")
                        || path.contains("drawable-xhdpi") || path.contains("drawable-xxhdpi")) {
                    continue;
                }
                if (newestPath == null) {
                    newestPath = path;
                }
                // 获取该图片的父路径名
                File parentFile = new File(path).getParentFile();
                // A path with no parent directory cannot be grouped, so it is skipped.
                if (parentFile == null) {
                    continue;
                }
                String dirPath = parentFile.getAbsolutePath();
                AlbumPhoto album = null;
                // A folder already seen fills its next empty thumbnail slot. Once all four slots
                // are set, further images in that folder are ignored.
                if (albumMap.containsKey(dirPath)) {
                    album = albumMap.get(dirPath);
                    if (album.getDescription() == null) {
                        album.setDescription(path);
                    } else if (album.getCoverUrl() == null) {
                        album.setCoverUrl(path);
                    } else if (album.getTag() == null) {
                        album.setTag(path);
                    }
                } else {
                    // 初始化相册
                    album = new AlbumPhoto();
                    album.setPath(dirPath);
                    // The first image seen for a new folder becomes its first thumbnail, stored in
                    // the title field.
                    album.setTitle(path);
                    albumMap.put(dirPath, album);
                    // The count comes from listing the folder on disk, not from the cursor. It
                    // counts names ending in .jpg, .png or .jpeg, in any case: a.jpg, b.PNG and
                    // c.gif give 2.
                    String[] imageNames = parentFile.list(new FilenameFilter() {

                        @Override
                        public boolean accept(File dir, String filename) {
                            if (filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".png") || filename.toLowerCase().endsWith(".jpeg"))
                                return true;
                            return false;
                        }
                    });
                    // list returns null when the directory cannot be read, and such a folder is
                    // counted as holding zero images.
                    int picSize = imageNames != null ? imageNames.length : 0;
                    photoCount += picSize;
                    album.setCount(picSize);
                    if (album.getFileName().equals("/Camera")) {// 相机排在第一位
                        albums.add(0, album);
                    } else if (album.getFileName().equals("/Screenshots")) {
                        // Inserting at albums.size() places the folder at the end of the list.
                        albums.add(albums.size(), album);
                    } else {
                        albums.add(album);
                    }
                }
            }
            // The cursor is closed after the last row. Only then is the temporary directory map
            // emptied, since albums keeps the results.
            cursor.close();
            // 清空临时映射以释放内存
            albumMap.clear();
            return null;
        }

        protected void onAlbumsLoaded(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // The adapter and its image loader are created only here, after every album has been
            // collected.
            gridAdapter = new PhotoGridAdapter();
            photoGrid.setAdapter(gridAdapter);
        }
    }
}
