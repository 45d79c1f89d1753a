/*
 * Sets up process-wide services at start-up and gives the rest of the app shared helpers for
 * requests and login state. onCreate configures the LeCloud player only in the main process, then
 * sets up Bugly crash reporting, the Umeng share platforms and Universal Image Loader with a disk
 * cache. addCommonParams signs requests with the stored login key, and handleErrorResponse shows
 * server errors and logs out on err 2. saveLoginInfo and clearLoginInfo write or wipe the login in
 * LocalStorage and then send a "com.selnolia.video" broadcast, which screens such as the channel
 * comment list answer by reloading.
 */
package com.selnolia.video;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;

import com.belmefen.framework.application.IGMApplication;
import com.belmefen.framework.library.storage.LocalStorage;
import com.belmefen.framework.library.util.SignHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.lecloud.sdk.config.LeCloudPlayerConfig;
import com.lecloud.sdk.listener.OnInitCmfListener;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.selnolia.library.AppUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class YZMApplication extends IGMApplication {

	/**
	 * Guards the double-checked creation in getInstance.
	 */
	private static final Object instanceLock = new Object();
	/**
	 * Static copies of login values; clearLoginInfo nulls both along with the stored ones.
	 */
	public static String cachedUid = null;
	public static String cachedKey = null;
	
	/**
	 * Volatile, so a thread that sees a non-null value outside the lock also sees a fully
	 * constructed object.
	 */
	private static volatile YZMApplication instance = null; 
	
	/**
	 * Counted down by one per second in countDownRetry until it reaches zero.
	 */
	public int retryCount;
	// Set when the user agrees to play on mobile data.
	public boolean allowMobileNetwork;
	
	/**
	 * The second null check inside the lock stops two racing first callers from each creating an
	 * instance.
	 */
	public static YZMApplication getInstance() {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new YZMApplication();
				}
			}
		}
		return instance;
	}
	
	// Returns the name of the running process with the given pid, or null if none matches
	public static String getProcessName(Context context, int pID) {
		String processName = null;
		ActivityManager am = (ActivityManager) context
				.getSystemService(ACTIVITY_SERVICE);
		// getRunningAppProcesses can return null, which is checked on the next line.
		List processes = am.getRunningAppProcesses();
		if (processes == null) {
			return null;
		}
		Iterator i = processes.iterator();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i
					.next());
			if (info.pid == pID) {
				processName = info.processName;
				return processName;
			}
		}
		return processName;
	}
	
	/**
	 * Updated only by the player listener: true after onCdeStartSuccess, false after a start
	 * failure or a disconnect.
	 */
	public static boolean cdeStarted;//是否启动成功
    /**
     * Starts as an empty object and setExtras ignores null, so getExtras never returns null.
     */
    private JSONObject extras = new JSONObject();
    public boolean initialized = false;
	@Override
	public void onCreate() {
		super.onCreate();	
		
		// 仅在主进程中初始化播放器
		if (getApplicationInfo().packageName
				.equals(getProcessName(this, android.os.Process.myPid()))) {
		// The host type is read from the "host" key of the "host" preferences and defaults to 1.
		// It is handed to setHostType before init.
		SharedPreferences mSharedPrefs = getSharedPreferences("host",
				MODE_PRIVATE);
		final int host = mSharedPrefs.getInt("host", 1);
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Final so that the disconnect callback can re-run init with this same map.
			// LinkedHashMap keeps the entries in the order they were put.
			final LinkedHashMap<String, String> params = new LinkedHashMap<>();
			params.put("hostType", "1");
	        //日志输出等级
	        params.put("logOutPut" , "3");
	        params.put("cdePort" , "false");
	        params.put("schemeType", 0 + "");
	        params.put("appVersionName", packageInfo.versionName);
			params.put("appVersionCode", packageInfo.versionCode + "");
			params.put("appPackageName", getPackageName());
			params.put("appName", "bcloud_android");
			LeCloudPlayerConfig.setHostType(host);
			// The listener is registered before init so that callbacks from the first start are
			// caught.
			LeCloudPlayerConfig.setmInitCmfListener(new OnInitCmfListener() {
			@Override
			public void onCmfCoreInitSuccess() {
			}

			@Override
			public void onCmfCoreInitFail() {
				
			}

			@Override
			public void onCmfDisconnected() {

				// On disconnect the flag is cleared and init runs again with the same params,
				// which restarts the core; errors are printed and swallowed.
				try {
					cdeStarted = false;
					LeCloudPlayerConfig.init(getApplicationContext(), params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCdeStartSuccess() {
				cdeStarted = true;
			}

			@Override
			public void onCdeStartFail() {
				cdeStarted = false;
			}
		});
			LeCloudPlayerConfig.init(getApplicationContext(), params);
		} catch (Exception e) {
			// If the package lookup or init throws, the player stays unconfigured but the rest of
			// onCreate still runs.
			e.printStackTrace();
		}
		
		}
	   
		// >>Bugly
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // << Bugly

        // >> UM Social
        PlatformConfig.setSinaWeibo(umengAppId, umengAppSecret, "http://sns.whalecloud.com");
        PlatformConfig.setQQZone(qqAppId, this.umengAppKey);
        PlatformConfig.setWeixin(weixinAppId, weixinAppSecret);
 
		Config.DEBUG = false;//设置为false 关闭调试
        // Called after the platform keys above are set.
        UMShareAPI.get( this );
        // << UM Social
		
		File cacheDir;
		// The image cache goes to selnolia/cache on external storage when it is mounted, otherwise
		// under the app's internal files directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String cacheDirPath = Environment.getExternalStorageDirectory() + "/selnolia/cache";
			cacheDir = new File(cacheDirPath);
		} else {
			String cacheDirPath = getFilesDir().toString() + "/selnolia/cache";
			cacheDir = new File(cacheDirPath);
		}
		// The weak memory cache lets the GC reclaim bitmaps. LIFO order loads the most recently
		// requested images first. Denying multiple sizes keeps one decoded size per URI in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(getImageLoaderConfig())
				.threadPriority(3)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new WeakMemoryCache())
				.memoryCacheSizePercentage(80)
				.diskCacheSize(100 * 1024 * 1024)
				.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator())
				.diskCacheFileCount(3000)
				.diskCache(new UnlimitedDiskCache(cacheDir))
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		// Must run before any image is displayed, which is why it happens here in onCreate.
		ImageLoader.getInstance().init(config);
	}
	
	/**
	 * Fixed to false, so getBaseUrl always takes its first assignment.
	 */
	public boolean isDebugMode() {
		return false;
	}
		
	@Override
	public DisplayImageOptions getImageLoaderConfig() {
		// Caches in memory and on disk. ARGB_8888 costs 4 bytes per pixel, so a 100x100 image
		// takes 40,000 bytes.
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();
	}
	
	public String getBaseUrl() {
		String baseUrl = "https://api.c01.app.example";
		if (isDebugMode()) {
			baseUrl = "https://api.c01.app.example";
		}
		return baseUrl;
	}
	
	@Override
	public String getChannel() {
		// The base URL plus a trailing slash.
		return getBaseUrl() + "/";
	}
	
	/**
	 * The sign is a hash of the stored key, then the timestamp, then "sam". For key "k1" and
	 * timestamp "1700", the input is "k11700sam". The raw key is never sent. The given map is
	 * changed in place and returned.
	 */
	public Map<String, String> addCommonParams(Context context, Map<String, String> params) {
		LocalStorage cache = new LocalStorage(context);
		String timestamp = SignHelper.getTimestamp();
		String phoneKey = cache.getString("key");
		String sign = SignHelper.hash(phoneKey + timestamp + "sam");
		
		params.put("version", getVersionName());
		params.put("uid", cache.getString("uid"));
		params.put("key", sign);
		params.put("timestamp", timestamp);
		
		return params;
	}
	
	/**
	 * putString is called with the value first and the storage name second. optString stores ""
	 * for any missing field. Listeners get the "loginOK" message after all four values are stored.
	 */
	public void saveLoginInfo(Context context, JSONObject data) {
		LocalStorage cache = new LocalStorage(context);
		cache.putString(data.optString("uid"), "uid");
		cache.putString(data.optString("key"), "key");
		cache.putString(data.optString("headface"), "headface");
		cache.putString(data.optString("username"), "username");
		
		Intent intent = new Intent();
		intent.setAction("com.selnolia.video");
		intent.putExtra("msg", "loginOK");
		context.sendBroadcast(intent);
	}
	
	/**
	 * Sent as an ordered broadcast, so receivers get "loginOut" one at a time in priority order.
	 */
	public void clearLoginInfo(Context context) {
		YZMApplication.cachedUid = null;
		YZMApplication.cachedKey = null;
		
		LocalStorage cache = new LocalStorage(context);
		cache.remove("uid");
		cache.remove("key");
		cache.remove("headface");
		cache.remove("username");

		Intent intent = new Intent();
		intent.setAction("com.selnolia.video");
		intent.putExtra("msg", "loginOut");
		context.sendOrderedBroadcast(intent, null);
	}
	
	/**
	 * Any non-zero err counts as handled, and a missing err reads as 0. For example, err 2 shows
	 * the toast, then clears the login and broadcasts "loginOut".
	 */
	public boolean handleErrorResponse(Context context, JSONObject data) {
		boolean handled = false;
		
		int err = data.optInt("err");
		if (err != 0) {
			handled = true;
			AppUtils.showToast(context, data.optString("msg"));	

			if (err == 2) {
				clearLoginInfo(context);
			}
		}
		
		return handled;
	}
	
	/**
	 * @param params 请求所需要的特定参数
	 */
	@Override
	public Map<String, String> buildCommonParams(Context context, Map<String, String> params) {
		 // If the package lookup fails, "build" is left out but "version" is still added.
		 try {
		        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);           
		        params.put("build", "android_" + packageInfo.versionCode);
		    } catch (PackageManager.NameNotFoundException e) { }
		 
		params.put("version", getVersionName());	
		
		return params;
	}
	
	// Decrypts with the app key; returns the input unchanged if decryption fails
	@Override
	public String transformKey(String res) {
		String des = null;
		try {
			des = AppUtils.decryptAes(res, appKey);
		} catch (Exception e) {
			return res;
		}
		
		// If the AES step succeeded but decoding throws, the decrypted text is returned as is.
		try {
			return ViewHelper.decodeString(des);
		} catch (Exception e) {
			return des;
		}
	}
	
	/**
	 * Fixed version string that addCommonParams and buildCommonParams send as "version".
	 */
	public String getVersionName() {
		return "1.0.1";
	}
	
	/**
	 * Sent as the "row" parameter by list requests such as the channel comment list.
	 */
	public String getPageSize() {
		return "10";
	}	
	
	public void setExtras(JSONObject extras) {
		if (extras != null) {
			this.extras = extras;
		}
	}

	public JSONObject getExtras() {
		return this.extras;
	}
	
	/**
	 * Decrements once right away, then once per second through a Handler, until the count is 0. A
	 * count of 3 becomes 2 at once, 1 after 1s and 0 after 2s; the call at 3s returns. new
	 * Handler() needs a Looper on the calling thread, such as the main thread.
	 */
	public void countDownRetry() {		
		if (YZMApplication.getInstance().retryCount == 0) {
			return;
		}
		
		YZMApplication.getInstance().retryCount--;
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {				
				YZMApplication.this.countDownRetry();
			}
		}, 1000);
	}
}
