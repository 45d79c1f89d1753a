/*
 * Shows one video's detail screen as a single list: row 0 holds the poster and player area, and
 * the rows after it are either the info row plus comments or other videos, depending on nTab.
 * onLoader wires the views and starts separate requests for comments, other videos, video info,
 * share info and barrage connection data; each callback stores its JSON in a field and calls
 * notifyDataSetChanged so ListAdapter redraws from those fields. A poster or play tap goes through
 * initVideoPlay to loadVideoPlay, which records history, builds the player, holds a wake lock and
 * fetches the stream address. Lifecycle methods and a broadcast receiver keep the player, lock and
 * lists in step.
 */
package com.selnolia.video.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.data.manager.DataManager;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.storage.LocalStorage;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.CircleImage.MyCircleImageView;
import com.belmefen.framework.library.widget.SweetAlert.SweetAlertDialog;
import com.belmefen.framework.library.widget.XListView.XListView;
import com.lecloud.sdk.videoview.VideoViewListener;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.selnolia.library.AppUtils;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;
import com.selnolia.video.channel.ChannelFrameMainActivity;
import com.selnolia.video.commit.CommitSendActivity;
import com.selnolia.video.commit.CommitVideoListActivity;
import com.selnolia.video.user.UserLoginActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the list refresh interface's onRefresh and onLoadMore; onRefresh is also called
 * directly from onLoader and from RefreshReceiver to reload the video info.
 */
public class VideoInfoActivity extends IGMBasicActivity implements XListView.IXListViewListener {

    /**
     * Held as a plain ListView; its rows come from ListAdapter, where position 0 is always the
     * player header row.
     */
    private ListView xListView;
    private ListAdapter adapter;
    /**
     * Both start as empty arrays so getCount has lengths before any response; the request
     * callbacks replace them with the response's list, which may be null, and getCount swaps a
     * null back to an empty array before counting.
     */
    private JSONArray commitJSON = new JSONArray(), videoJSON = new JSONArray();
    /**
     * videoObj holds the info from Video/getVideoInfoByVid and is read by getView, history saving
     * and the like, favorite and subscribe actions, which also write flags into it; videoCCObj
     * holds the stream info from Video/getVideoUrl; shareObj stays null until Video/getShareInfo
     * succeeds, and the share row checks it.
     */
    private JSONObject videoObj = new JSONObject(), videoCCObj = new JSONObject(), shareObj;
    private Button bBack, bToCommit;
    /**
     * sVid comes from the launching intent's vid extra and is sent by every request here; sVTitle
     * stays null until getView binds row 1, and the share buttons do nothing while it is null.
     */
    private String sVid, sVTitle;
    /**
     * Null whenever no player is on screen: set in loadVideoPlay and cleared when
     * handlePlayerEvent gets event 202, so callers test it before use.
     */
    private LeVideoVIew leVideoPlayer;
    private RelativeLayout rLVideo, rLShare, rl_comment, rl_video_info_layout;
    private View vPlayerCell, vPlayer;
    /**
     * Selects the list mode: 0 shows the info row plus comments, 1 shows the other videos;
     * getCount, getView and the item click handler all branch on it.
     */
    private int nTab = 0;
    private VideoViewListener leVideoPlayListener;
    /**
     * Passed to the player's constructor and then replaced by the map the player reports in
     * onGetVideoRateList, which is copied onto the player as well.
     */
    private LinkedHashMap<String, String> mLeVideoRatio = new LinkedHashMap<>();
    private Bundle bLeVideo;
    private TextView tVCmore, tVDescription, tv_comment_showet, tv_share_cancel;
    private LinearLayout llShare;
    /**
     * Created in loadVideoPlay, released in onPause, in handlePlayerEvent for event 202 and in
     * onDestroy, and taken again in onResume only while a player exists.
     */
    private PowerManager.WakeLock oWakeLock;
    private PowerManager oPowerManager;
    private RefreshReceiver refreshReceiver;
    /**
     * danmuHost and danmuPort are filled by the Barrage/initConnect reply; the connect callback
     * passes them to a player that already exists, and the stream address callback in
     * loadVideoPlay passes them again when it builds the data source.
     */
    private String danmuHost, key, uid;
    private int danmuPort;
    //分享
    private ShareAction oSinaAciton, oWXFriendAciton, oWXTimeLineAciton, oQQAction, oQZoneAction;
    /**
     * Shared by every ShareAction built in showShare; success, failure and cancel all hide the
     * share panel, while the start callback leaves it open.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            rLShare.setVisibility(View.GONE);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            rLShare.setVisibility(View.GONE);
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            rLShare.setVisibility(View.GONE);
        }
    };

    @Override
    public int getLayout() {
        return R.layout.video_info_layout;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted in two states before the base handling: a full-window player is
        // shrunk first, and otherwise an open share panel is closed; returning true consumes the
        // key so the screen stays.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (leVideoPlayer != null && leVideoPlayer.getIfFullWindow()) {
                leVideoPlayer.fullWindowKeyBack();
                return true;
            }

            if (rLShare.getVisibility() == View.VISIBLE) {
                rLShare.setVisibility(View.GONE);
                return true;
            }
        }
        // Other keys, and back in any other state, go to the base class handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean isGestureBack() {
        return false;
    }

    @Override
    public void onLoader() {
        // Views are looked up and listeners set before the requests at the end of this method,
        // since the request callbacks use adapter and rLShare.
        rl_comment = (RelativeLayout) thisActivity.findViewById(R.id.rl_comment);
        rl_video_info_layout = (RelativeLayout) thisActivity.findViewById(R.id.rl_video_info_layout);
        tv_comment_showet = (TextView) thisActivity.findViewById(R.id.tv_comment_showet);
        tv_share_cancel = (TextView) thisActivity.findViewById(R.id.tv_share_cancel);
        llShare = (LinearLayout) thisActivity.findViewById(R.id.llShare);
        rLShare = (RelativeLayout) thisActivity.findViewById(R.id.rLShare);
        // The comment bar and bToCommit both require login: without it they open
        // UserLoginActivity, and with it they pass sVid as xid with type video, to
        // CommentEditextActivity here and to CommitSendActivity for bToCommit.
        rl_comment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewHelper.isLoggedIn(thisActivity)) {
                    Intent intent = new Intent();
                    intent.putExtra("xid", sVid);
                    intent.putExtra("type", "video");
                    intent.setClass(thisActivity, CommentEditextActivity.class);
                    thisActivity.startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(thisActivity, UserLoginActivity.class);
                    thisActivity.startActivity(intent);
                }
            }
        });

        // Setting a listener makes llShare clickable, so taps on it are consumed there; taps that
        // reach rLShare instead close the panel through the listener below.
        llShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        rLShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rLShare.setVisibility(View.GONE);
            }
        });

        tv_share_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rLShare.setVisibility(View.GONE);
            }
        });

        //返回
        bBack = (Button) thisActivity.findViewById(R.id.bBack);
        // Finishes the screen directly; this button is hidden while the player is shown and made
        // visible again by event 202.
        bBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.finish();
            }
        });

        // Read before the adapter and the requests are created, since they all send or show this
        // id; a missing extra leaves it null.
        sVid = thisActivity.getIntent().getStringExtra("vid");
        adapter = new ListAdapter(thisActivity);

        //基础评论视频列表
        xListView = (ListView) thisActivity.findViewById(R.id.lVVideoInfo);
        xListView.setAdapter(adapter);
        // With no header views, the item id equals the position for this adapter, and row 0 is the
        // player header, so in tab 1 position 1 maps to videoJSON index 0; the chosen video opens
        // in a new instance of this same activity.
        xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Taps on rows in tab 0 do nothing here; the info and comment rows carry their own
                // listeners set in getView.
                if (nTab == 1) {
                    String vid = videoJSON.optJSONObject(((int) id) - 1).optString("vid");
                    Intent intent = new Intent();
                    intent.putExtra("vid", vid);
                    intent.setClass(thisActivity, VideoInfoActivity.class);
                    thisActivity.startActivity(intent);
                } else if (nTab == 0) {

                }
            }
        });
        bToCommit = (Button) thisActivity.findViewById(R.id.bCommit);
        bToCommit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewHelper.isLoggedIn(thisActivity)) {
                    Intent intent = new Intent();
                    intent.putExtra("xid", sVid);
                    intent.putExtra("type", "video");
                    intent.setClass(thisActivity, CommitSendActivity.class);
                    thisActivity.startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(thisActivity, UserLoginActivity.class);
                    thisActivity.startActivity(intent);
                }
            }
        });
        // These steps start independent requests and setups; nothing here waits for one before the
        // next, so each callback only stores its own field and calls notifyDataSetChanged rather
        // than relying on another reply.
        commitRefresh();
        videoListRefresh();
        onRefresh();
        regReceiver();
        initShareView();
        getDanmarkuSocketInfo();
    }

    /**
     * Fades a view in from fully transparent to opaque over 500 ms; clearing the animator listener
     * keeps an earlier listener on the same view from firing.
     */
    public void setShowAnimation(View view) {
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1).setDuration(500).setListener(null);
    }

    /**
     * Asks Barrage/initConnect for the barrage server of this vid; the common params are merged in
     * only for a logged-in user, otherwise only the vid is sent.
     */
    private void getDanmarkuSocketInfo() {
        ArrayMap<String, String> mParams = new ArrayMap<>();
        mParams.put("vid", sVid);
        Map<String, String> params = null;
        if (ViewHelper.isLoggedIn(thisActivity)) {
            params = YZMApplication.getInstance().addCommonParams(thisActivity, mParams);
        } else {
            params = mParams;
        }
        DataManager dataManager = YZMApplication.getManager();
        dataManager.request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "/Barrage/initConnect", params, null, null, new ApiCallbacks.RequestCallback() {
            @Override
            public void requestReturn(Context context, JSONObject oResult) {
                // An err of 2 clears the stored login; other non-zero values fall through to the
                // success test below, which needs err to read as the string 0.
                int nErr = oResult.optInt("err");
                if (nErr != 0) {
                    if (nErr == 2) {
                        YZMApplication.getInstance().clearLoginInfo(context);
                    }
                }

                try {
                    // getString and getJSONObject throw JSONException when a key is absent, and
                    // the catch below swallows it, so a reply without info leaves danmuHost and
                    // danmuPort unchanged.
                    if (oResult != null && oResult.getString("err").equals("0") && oResult.getJSONObject("info") != null) {
                        JSONObject info = oResult.getJSONObject("info");
                        danmuHost = info.getString("ip");
                        // The port arrives as a string and is parsed to an int before being
                        // stored.
                        danmuPort = Integer.parseInt(info.getString("port"));
                        // With no player yet, the values wait in the fields until loadVideoPlay
                        // hands them over together with the stream address.
                        if (leVideoPlayer != null) {
                            leVideoPlayer.initDanmuNetInfo(danmuHost, danmuPort, sVid);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands activity results on to the share library so a share flow that returns through
        // another activity can still report to umShareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches the comment list for this vid; RefreshReceiver runs it again when a commit broadcast
     * arrives, which the agree handler in getView sends.
     */
    public void commitRefresh() {
        ArrayMap<String, String> mParams = new ArrayMap<>();
        mParams.put("vid", sVid);
        Map<String, String> params = null;
        if (ViewHelper.isLoggedIn(thisActivity)) {
            params = YZMApplication.getInstance().addCommonParams(thisActivity, mParams);
        } else {
            params = mParams;
        }
        DataManager dataManager = YZMApplication.getManager();
        dataManager.request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "Comments/getVideoCommentList", params, null, null, new ApiCallbacks.RequestCallback() {
            @Override
            public void requestReturn(Context context, JSONObject oResult) {
                int nErr = oResult.optInt("err");
                if (nErr != 0) {
                    if (nErr == 2) {
                        YZMApplication.getInstance().clearLoginInfo(context);
                    }
                }
                // optJSONArray returns null when list is absent or not an array; getCount then
                // replaces the null with an empty array.
                commitJSON = oResult.optJSONArray("list");
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sends only the vid, whether or not the user is logged in.
     */
    public void videoListRefresh() {
        ArrayMap<String, String> mParams = new ArrayMap<>();
        mParams.put("vid", sVid);
        Map<String, String> params = mParams;
        DataManager dataManager = YZMApplication.getManager();
        dataManager.request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "Video/getVideoList", params, null, null, new ApiCallbacks.RequestCallback() {
            @Override
            public void requestReturn(Context context, JSONObject oResult) {
                int nErr = oResult.optInt("err");
                if (nErr != 0) {
                    if (nErr == 2) {
                        YZMApplication.getInstance().clearLoginInfo(context);
                    }
                }
                // Shown only when nTab is 1, but loaded at start so switching tabs later needs no
                // request.
                videoJSON = oResult.optJSONArray("list");
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRefresh() {
        // Starts from an empty map; when logged in the common params replace it, and vid is added
        // last, where "" + sVid turns a null id into the text null.
        Map<String, String> params = new ArrayMap<>();
        if (ViewHelper.isLoggedIn(thisActivity)) {
            params = YZMApplication.getInstance().addCommonParams(thisActivity, params);
        }

        params.put("vid", "" + sVid);
        DataManager dataManager = YZMApplication.getManager();
        dataManager.request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "Video/getVideoInfoByVid", params, null, null, new ApiCallbacks.RequestCallback() {
            @Override
            public void requestReturn(Context context, JSONObject oResult) {
                int nErr = oResult.optInt("err");
                if (nErr != 0) {
                    if (nErr == 2) {
                        YZMApplication.getInstance().clearLoginInfo(context);
                    }
                }
                // optJSONObject gives null when the response has no "info"; videoObj then keeps
                // what it held, as getView and the like, favorite and subscribe handlers read it.
                if (oResult.optJSONObject("info") != null) {
                    // With info present, the whole object is replaced, so flags written locally by
                    // the like, favorite and subscribe handlers give way to the server's values.
                    videoObj = oResult.optJSONObject("info");
                }
                adapter.notifyDataSetChanged();
            }
        });

        // The barrage auth key and uid live in static fields on YZMApplication, so this request
        // runs only while either one is still null and is skipped on later refreshes once both are
        // stored.
        if (ViewHelper.isLoggedIn(thisActivity)) {
            if (YZMApplication.cachedKey == null || YZMApplication.cachedUid == null) {
                final ArrayMap<String, String> mParams = new ArrayMap<>();
                // Sends only the common params, without the vid.
                params = YZMApplication.getInstance().addCommonParams(thisActivity, mParams);
                YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "/Barrage/initAuth", params, null, null, new ApiCallbacks.RequestCallback() {
                    @Override
                    public void requestReturn(Context context, JSONObject oResult) {
                        int nErr = oResult.optInt("err");
                        if (nErr != 0) {
                            if (nErr == 2) {
                                YZMApplication.getInstance().clearLoginInfo(context);
                            }
                        }
                        try {
                            if (oResult != null && oResult.getString("err").equals("0") && oResult.getJSONObject("info") != null) {
                                JSONObject info = oResult.getJSONObject("info");
                                // Stored on static fields shared by the whole app; a reply lacking
                                // key or uid throws into the empty catch and leaves that field
                                // null, so the next refresh asks again.
                                YZMApplication.cachedKey = info.getString("key");
                                YZMApplication.cachedUid = info.getString("uid");
                            }
                        } catch (JSONException e) {
                        }
                    }
                });
            }
        }
    }

    /**
     * Nothing is loaded on demand; each list comes whole from its single request.
     */
    @Override
    public void onLoadMore() {
    }

    /**
     * Removes the subscription when isSubscribe is 1 and adds one otherwise.
     */
    public void toggleSubscribe() {
        // Reads cid from videoObj, so a tap before the info reply sends an empty cid, since
        // optString returns an empty string for a missing key.
        String cid = videoObj.optString("cid");
        ArrayMap<String, String> mParams = new ArrayMap<>();
        mParams.put("cid", cid);
        Map<String, String> params = null;
        if (ViewHelper.isLoggedIn(thisActivity)) {
            params = YZMApplication.getInstance().addCommonParams(thisActivity, mParams);
        } else {
            params = mParams;
        }
        // addCommonParams is applied again regardless of login, on the map built above, and that
        // result is what both endpoints receive.
        Map<String, String> params2 = YZMApplication.getInstance().addCommonParams(thisActivity, params);
        DataManager dataManager = YZMApplication.getManager();
        // The endpoint follows the current flag; on success the flag is flipped as a string, which
        // optInt still reads as a number, e.g. isSubscribe 1 sends removeSubscribeChannel, stores
        // "0", and the redraw shows the subscribe label again.
        if (videoObj.optInt("isSubscribe") == 1) {
            dataManager.request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "User/removeSubscribeChannel", params2, null, null, new ApiCallbacks.RequestCallback() {
                @Override
                public void requestReturn(Context context, JSONObject oResult) {
                    // When handleErrorResponse returns true nothing changes, so videoObj and the
                    // row keep their previous state.
                    if (YZMApplication.getInstance().handleErrorResponse(context, oResult)) {

                    } else {
                        try {
                            videoObj.put("isSubscribe", "0");
                        } catch (JSONException e) {

                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        } else {
            // Adding sets the flag to "1", and the redraw in getView then shows the subscribed
            // label and background.
            dataManager.request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "User/addSubscribeChannel", params2, null, null, new ApiCallbacks.RequestCallback() {
                @Override
                public void requestReturn(Context context, JSONObject oResult) {
                    if (YZMApplication.getInstance().handleErrorResponse(context, oResult)) {

                    } else {
                        try {
                            videoObj.put("isSubscribe", "1");
                        } catch (JSONException e) {

                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    //喜欢
    public void setLike() {
        Map<String, String> mParams = new ArrayMap<>();
        mParams.put("vid", sVid);
        Map<String, String> params = null;
        if (ViewHelper.isLoggedIn(thisActivity)) {
            params = YZMApplication.getInstance().addCommonParams(thisActivity, mParams);
        } else {
            params = mParams;
        }
        // As in toggleSubscribe, the common params are merged again regardless of login before the
        // request.
        Map<String, String> params2 = YZMApplication.getInstance().addCommonParams(thisActivity, params);
        DataManager dataManager = YZMApplication.getManager();
        // The reply only passes through handleErrorResponse; videoObj's flag and count are changed
        // by the click handler in getView, not here.
        if (videoObj.optInt("isLike") == 1) {
            dataManager.request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "User/removeLikeVideo", params2, null, null, new ApiCallbacks.RequestCallback() {
                @Override
                public void requestReturn(Context context, JSONObject oResult) {
                    if (YZMApplication.getInstance().handleErrorResponse(context, oResult)) {

                    } else {

                    }
                }
            });
        } else {
            dataManager.request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "User/addLikeVideo", params2, null, null, new ApiCallbacks.RequestCallback() {
                @Override
                public void requestReturn(Context context, JSONObject oResult) {
                    if (YZMApplication.getInstance().handleErrorResponse(context, oResult)) {

                    } else {

                    }
                }
            });
        }
    }

    //收藏
    public void setFavorite() {
        Map<String, String> mParams = new ArrayMap<>();
        mParams.put("vid", sVid);
        Map<String, String> params = null;
        if (ViewHelper.isLoggedIn(thisActivity)) {
            params = YZMApplication.getInstance().addCommonParams(thisActivity, mParams);
        } else {
            params = mParams;
        }
        Map<String, String> params2 = YZMApplication.getInstance().addCommonParams(thisActivity, params);
        DataManager dataManager = YZMApplication.getManager();
        // Favorite state is read before the click handler flips it, so 1 sends removeFavoriteVideo
        // and anything else sends addFavoriteVideo.
        if (videoObj.optInt("isFavorite") == 1) {
            dataManager.request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "User/removeFavoriteVideo", params2, null, null, new ApiCallbacks.RequestCallback() {
                @Override
                public void requestReturn(Context context, JSONObject oResult) {
                    if (YZMApplication.getInstance().handleErrorResponse(context, oResult)) {

                    } else {

                    }
                }
            });
        } else {
            dataManager.request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "User/addFavoriteVideo", params2, null, null, new ApiCallbacks.RequestCallback() {
                @Override
                public void requestReturn(Context context, JSONObject oResult) {
                    if (YZMApplication.getInstance().handleErrorResponse(context, oResult)) {

                    } else {

                    }
                }
            });
        }
    }

    /**
     * Playback over mobile data needs one confirmation: the flag set on confirm lives on the
     * application object, so later videos in the same process start without asking.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void initVideoPlay() {
        if (!AppUtils.isWifiConnected(thisActivity) && !YZMApplication.getInstance().allowMobileNetwork) {
            new SweetAlertDialog(thisActivity, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("提示")
                    .setContentText("您目前正在使用移动数据网络，是否继续播放视频？")
                    .setCancelText("取消")
                    .setConfirmText("继续")
                    .showCancelButton(true)
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Cancelling only dismisses the dialog; nothing is loaded, the poster
                            // stays, and a later tap asks again.
                            sweetAlertDialog.dismiss();
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            // Set before loadVideoPlay so every later call passes the check above
                            // without the dialog.
                            YZMApplication.getInstance().allowMobileNetwork = true;
                            loadVideoPlay();
                        }
                    })
                    .show();
        } else {
            loadVideoPlay();
        }
    }

    /**
     * Records the video in the local history, then builds the player when none exists and
     * YZMApplication.cdeStarted is set, holds a wake lock, and requests the stream address that
     * feeds the player's data source.
     */
    public void loadVideoPlay() {

        LocalStorage ls = new LocalStorage(thisActivity);
        // loadArray gives null before any history has been saved, so an empty array takes its
        // place.
        JSONArray jA = ls.loadArray("VideoHistory");
        if (jA == null) {
            jA = new JSONArray();
        }
        // With 50 or more entries the oldest, at index 0, is dropped first; with 50 entries and a
        // new vid this leaves 49 and the append below brings it back to 50.
        if (jA.length() >= 50) {// 数量保持50条，FIFO
            jA.remove(0);
        }

        boolean isExist = false;
        // Entries are matched by their vid field; a video already present keeps its place and is
        // not moved to the end.
        for (int i = 0; i < jA.length(); i++) {
            if (jA.optJSONObject(i).optString("vid").equals(sVid)) {
                isExist = true;
            }
        }
        if (!isExist) {// 避免重复添加
            // The whole videoObj is stored, so the entry holds whatever info had arrived at the
            // time of the tap.
            jA.put(videoObj);
            ls.saveArray(jA, "VideoHistory");
        }

        //LeVideoPlay
        rLVideo = (RelativeLayout) thisActivity.findViewById(R.id.rLVideo);
        // Runs only with no current player and YZMApplication.cdeStarted set; otherwise the alert
        // in the else branch appears and no lock or request is started.
        if (leVideoPlayer == null && YZMApplication.cdeStarted) {
            try {
                leVideoPlayer = new LeVideoVIew(thisActivity, mLeVideoRatio);
            } catch (Exception e) {
                // A constructor failure leaves nothing attached or locked, so returning keeps
                // leVideoPlayer null and the next tap tries again.
                ViewHelper.showAlert(thisActivity, 2, "播放器初始化失败，请重新点击播放");
                return;
            }
            leVideoPlayListener = new VideoViewListener() {
                @Override
                public void onStateResult(int event, Bundle bundle) {
                    // Player state events go to handlePlayerEvent, which either tears the player
                    // down or starts it.
                    handlePlayerEvent(event, bundle);
                }

                @Override
                public String onGetVideoRateList(LinkedHashMap<String, String> rateList) {
                    // The player reads mLeVideoRatio through its own field, so the new map is
                    // assigned both here and on the player.
                    mLeVideoRatio = rateList;// 获取清晰度列表
                    if (leVideoPlayer != null) {
                        leVideoPlayer.mLeVideoRatio = mLeVideoRatio;
                    }
                    // Returns the key of the first entry whose label is 高清, in the map's insertion
                    // order; with no such label the empty string is returned.
                    for (Map.Entry<String, String> entry : rateList.entrySet()) {
                        if (entry.getValue().equals("高清")) {
                            return entry.getKey();
                        }
                    }
                    return "";
                }

            };
            // The listener is set before the view is attached and before setDataSource, so events
            // from the start of playback reach handlePlayerEvent.
            leVideoPlayer.setVideoViewListener(leVideoPlayListener);
            rLVideo.addView(leVideoPlayer);

            // 申请设备电源锁
            oPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // Releasing any lock still held before the reference is replaced means only one lock
            // is ever held; a lock whose reference was overwritten could no longer be released.
            if (oWakeLock != null && oWakeLock.isHeld()) {
                oWakeLock.release();
            }
            // FULL_WAKE_LOCK keeps the screen and keyboard backlight on during playback; it is
            // released when the player closes or the screen pauses, and taken again on resume.
            oWakeLock = oPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "YZM Video Lock");
            oWakeLock.acquire();

            Map<String, String> mParams = new ArrayMap<>();
            mParams.put("vid", sVid);
            DataManager dataManager = YZMApplication.getManager();
            // The stream address request sends only the vid.
            dataManager.request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "Video/getVideoUrl", mParams, null, null, new ApiCallbacks.RequestCallback() {
                @Override
                public void requestReturn(Context context, JSONObject oResult) {
                    if (YZMApplication.getInstance().handleErrorResponse(context, oResult)) {

                    } else if (leVideoPlayer != null) { // none when the player was closed before the address came
                        videoCCObj = oResult.optJSONObject("info");
                        try {
                            // The title from videoObj is added to the stream info before initUI
                            // receives the object.
                            videoCCObj.put("title", videoObj.optString("title"));
                        } catch (JSONException e) {

                        }
                        leVideoPlayer.initUI(thisActivity, videoCCObj);
                        // danmuHost and danmuPort may still be null and 0 if Barrage/initConnect
                        // has not answered; its callback then passes the values to the player
                        // itself.
                        leVideoPlayer.initDanmuNetInfo(danmuHost, danmuPort, sVid);
                        bLeVideo = new Bundle();
                        // The data source bundle takes uuid and vuid from the stream info and the
                        // user key from its LECLOUD_USER_KEY field; playMode, checkCode, payname
                        // and pu are fixed values.
                        bLeVideo.putInt("playMode", 10000);
                        bLeVideo.putString("uuid", videoCCObj.optString("uuid"));
                        bLeVideo.putString("vuid", videoCCObj.optString("vuid"));
                        bLeVideo.putString("userkey", videoCCObj.optString(
                                "LECLOUD_USER_KEY"));
                        bLeVideo.putString("checkCode", "");
                        bLeVideo.putString("payname", "0");
                        bLeVideo.putString("pu", "LECLOUD_PU");

                        leVideoPlayer.setDataSource(bLeVideo);

                        // Hidden while the player is on screen; event 202 shows it again when the
                        // player is removed.
                        bBack.setVisibility(View.GONE);

                    }
                }
            });


        } else {
            ViewHelper.showAlert(thisActivity, 2, "播放器初始化失败");
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait leaves full screen and sets the player area back to 210 dp high; any other
        // orientation makes the window full screen and lets the player area fill its parent.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            final WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            if (thisActivity != null) {
                RelativeLayout rLPlayList = (RelativeLayout) thisActivity.findViewById(R.id.rLVideo);
                RelativeLayout.LayoutParams oParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        ViewHelper.dip2px(thisActivity, 210));
                rLPlayList.setLayoutParams(oParams);
            }
        } else {
            final WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            if (thisActivity != null) {
                RelativeLayout rLPlayList = (RelativeLayout) thisActivity.findViewById(R.id.rLVideo);
                RelativeLayout.LayoutParams oParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                rLPlayList.setLayoutParams(oParams);
            }
        }

        // The player is told of the change after the layout above has been resized.
        if (leVideoPlayer != null)
            leVideoPlayer.onConfigurationChanged(newConfig);
    }

    /**
     * Only two event codes are acted on; every other code falls to the default branch and is
     * ignored.
     */
    private void handlePlayerEvent(int event, Bundle bundle) {
        switch (event) {
            // Event 202 tears the player down: the screen returns to portrait first if needed, the
            // view is detached and destroyed, the field is nulled so a poster tap builds a new
            // player, and the lock and back button are restored.
            case 202:
                if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    leVideoPlayer.mActivity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                rLVideo.removeView(leVideoPlayer);
                leVideoPlayer.onDestroy();
                // Once null, onPause, onResume and onDestroy skip the player, and a poster or play
                // tap calls initVideoPlay again.
                leVideoPlayer = null;
                if (oWakeLock != null && oWakeLock.isHeld())
                    oWakeLock.release();

                bBack.setVisibility(View.VISIBLE);

                break;
            // Event 208 starts the player and its control timer and makes the player's background
            // transparent.
            case 208:
                if (leVideoPlayer != null)
                    leVideoPlayer.onStart();
                leVideoPlayer.startControlTimer();
                leVideoPlayer.rLVideoPlayer.setBackgroundColor(Color.parseColor("#00000000"));
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the share info; on an error reply shareObj stays null, and the share row then shows
     * an alert instead of the panel.
     */
    private void initShareView() {
        ImageView closeView = (ImageView) thisActivity.findViewById(R.id.iVClose);

        if (shareObj != null) {
            rLShare.setVisibility(View.GONE);
        } else {
            Map<String, String> mParams = new ArrayMap<>();
            mParams.put("vid", sVid);
            YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "Video/getShareInfo", mParams, null, null, new ApiCallbacks.RequestCallback() {
                @Override
                public void requestReturn(Context context, JSONObject oResult) {
                    // err is compared as an int; a successful reply without an info object also
                    // leaves shareObj null, the same as an error.
                    if (oResult.optInt("err") == 0) {
                        shareObj = oResult.optJSONObject("info");
                        rLShare.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Wires the six share buttons and fades the panel in; it is reached from the share row only
     * when shareObj is set. Each platform's ShareAction is built on its first tap and kept in its
     * field, so later taps reuse that same content.
     */
    public void showShare() {
        ImageView sinaView = (ImageView) thisActivity.findViewById(R.id.iVSina);
        ImageView wxFriendView = (ImageView) thisActivity.findViewById(R.id.iVWXFriend);
        ImageView wxTimeLineView = (ImageView) thisActivity.findViewById(R.id.iVTimeLine);
        ImageView qqView = (ImageView) thisActivity.findViewById(R.id.iVQQ);
        ImageView qZoneView = (ImageView) thisActivity.findViewById(R.id.iVQZone);
        ImageView copyView = (ImageView) thisActivity.findViewById(R.id.iVCoyp);

        sinaView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // sVTitle serves only as a sign that row 1 has been bound; the shared title, text
                // and url all come from shareObj.
                if (sVTitle != null) {
                    if (oSinaAciton == null) {
                        String url = shareObj.optString("url");
                        UMWeb web = new UMWeb(url);
                        web.setTitle(shareObj.optString("title"));
                        web.setThumb(new UMImage(thisActivity, R.drawable.app_logo));
                        web.setDescription(shareObj.optString("message"));
                        // The platform blocks differ only in the SHARE_MEDIA target and the field
                        // that caches the action; each uses the app logo as the thumbnail.
                        oSinaAciton = new ShareAction(thisActivity).setPlatform(SHARE_MEDIA.SINA);//传入平台
                        oSinaAciton.setCallback(umShareListener);
                        oSinaAciton.withMedia(web);
                    }
                    oSinaAciton.share();
                }
            }
        });

        wxFriendView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sVTitle != null) {
                    if (oWXFriendAciton == null) {
                        String url = shareObj.optString("url");
                        UMWeb web = new UMWeb(url);
                        web.setTitle(shareObj.optString("title"));
                        web.setThumb(new UMImage(thisActivity, R.drawable.app_logo));
                        web.setDescription(shareObj.optString("message"));
                        oWXFriendAciton = new ShareAction(thisActivity).setPlatform(SHARE_MEDIA.WEIXIN);//传入平台
                        oWXFriendAciton.setCallback(umShareListener);
                        oWXFriendAciton.withMedia(web);
                    }
                    oWXFriendAciton.share();
                }
            }
        });

        wxTimeLineView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sVTitle != null) {
                    if (oWXTimeLineAciton == null) {
                        String url = shareObj.optString("url");
                        UMWeb web = new UMWeb(url);
                        web.setTitle(shareObj.optString("title"));
                        web.setThumb(new UMImage(thisActivity, R.drawable.app_logo));
                        web.setDescription(shareObj.optString("message"));
                        oWXTimeLineAciton = new ShareAction(thisActivity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);//传入平台
                        oWXTimeLineAciton.setCallback(umShareListener);
                        oWXTimeLineAciton.withMedia(web);
                    }
                    oWXTimeLineAciton.share();
                }
            }
        });

        qqView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sVTitle != null) {
                    if (oQQAction == null) {
                        String url = shareObj.optString("url");
                        UMWeb web = new UMWeb(url);
                        web.setTitle(shareObj.optString("title"));
                        web.setThumb(new UMImage(thisActivity, R.drawable.app_logo));
                        web.setDescription(shareObj.optString("message"));
                        oQQAction = new ShareAction(thisActivity).setPlatform(SHARE_MEDIA.QQ);//传入平台
                        oQQAction.setCallback(umShareListener);
                        oQQAction.withMedia(web);
                    }
                    oQQAction.share();
                }
            }
        });

        qZoneView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sVTitle != null) {
                    if (oQZoneAction == null) {
                        String url = shareObj.optString("url");
                        UMWeb web = new UMWeb(url);
                        web.setTitle(shareObj.optString("title"));
                        web.setThumb(new UMImage(thisActivity, R.drawable.app_logo));
                        web.setDescription(shareObj.optString("message"));
                        oQZoneAction = new ShareAction(thisActivity).setPlatform(SHARE_MEDIA.QZONE);//传入平台
                        oQZoneAction.setCallback(umShareListener);
                        oQZoneAction.withMedia(web);
                    }
                    oQZoneAction.share();
                }
            }
        });

        copyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sVTitle != null) {
                    // The clipboard gets the message text followed directly by the url, with
                    // nothing between them, and the panel closes after the toast.
                    String url = shareObj.optString("url");
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(shareObj.optString("message") + url);
                    ViewHelper.showToast(thisActivity, "复制成功");
                    rLShare.setVisibility(View.GONE);
                }
            }
        });
        // The panel fades in only after all listeners are set; showShare sets them again on every
        // call, each new listener replacing the one before.
        setShowAnimation(rLShare);
    }

    @Override
    protected void onResume() {
        // Player and barrage resume only when a player exists, and the lock is taken again only
        // then, pairing with the release in onPause.
        super.onResume();
        if (leVideoPlayer != null) {
            leVideoPlayer.onResume();
            leVideoPlayer.danmarkuResume();
            if (oWakeLock != null && !oWakeLock.isHeld())
                oWakeLock.acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (leVideoPlayer != null) {
            leVideoPlayer.onPause();
            leVideoPlayer.danmarkuPause();
        }
        // Released on every pause, with or without a player, so the screen can turn off while the
        // activity is hidden.
        if (oWakeLock != null && oWakeLock.isHeld())
            oWakeLock.release();
    }

    @Override
    protected void onDestroy() {
        // A player left on screen is destroyed here; after event 202 the field is already null and
        // this is skipped.
        super.onDestroy();
        if (leVideoPlayer != null) {
            leVideoPlayer.onDestroy();
        }
        // Pairs with regReceiver from onLoader.
        unRegReceiver();
        // Only released when loadVideoPlay created the lock and it is still held.
        if (oPowerManager != null && oWakeLock != null && oWakeLock.isHeld())
            oWakeLock.release();

    }

    @Override
    public void onBackPressed() {
        // Back in landscape only requests portrait, after which onConfigurationChanged restores
        // the 210 dp player area; a further back in portrait finishes the screen.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            thisActivity.finish();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Listens for the app-wide "com.selnolia.video" broadcast; the "msg" extra selects the refresh.
     */
    public void regReceiver() {
        // Registered from onLoader and kept until onDestroy, so broadcasts arrive even while the
        // screen is paused.
        refreshReceiver = new RefreshReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selnolia.video");
        thisActivity.registerReceiver(refreshReceiver, filter);
    }

    public void unRegReceiver() {
        // Skips unregistering when regReceiver never ran.
        if (refreshReceiver != null) {
            thisActivity.unregisterReceiver(refreshReceiver);
        }
    }

    class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Login, logout and user info messages reload the video info through onRefresh, which
            // also asks for the barrage auth when logged in and not yet cached; other messages
            // besides commit are ignored.
            if (intent.getExtras().getString("msg").equals("loginOK")) {
                onRefresh();
            } else if (intent.getExtras().getString("msg").equals("loginOut")) {
                onRefresh();
            } else if (intent.getExtras().getString("msg").equals("userinfo")) {
                onRefresh();
            } else if (intent.getExtras().getString("msg").equals("commit")) {
                // Sent by the agree handler in getView after a successful agree, so the comment
                // rows are fetched again with their new values.
                commitRefresh();
            }
        }
    }

    //折叠简介
    private class MyOpenTask extends AsyncTask<Integer, Integer, Integer> {

        private int[] location = new int[2];

        @Override
        protected void onCancelled() {

            super.onCancelled();
        }

        /**
         * start passes 0 and getView passes 1; the argument is never read.
         */
        public void start() {
            this.execute(0);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Does no work; returning 1 only routes control to onPostExecute on the main thread
            // after getView has returned, since getLineCount is 0 for a TextView that has no
            // layout yet.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer id) {
            super.onPostExecute(id);
            // The fields point at the most recently built info row, because getView reassigns them
            // each time row 1 is inflated.
            if (tVDescription != null && tVCmore != null) {
                final int lineCount = tVDescription.getLineCount();
                // Descriptions over three lines are cut to three with the toggle shown, e.g. 5
                // lines gives maxLines 3 and a visible toggle, while 2 lines keeps the toggle
                // hidden.
                if (lineCount > 3) {
                    tVCmore.setVisibility(View.VISIBLE);
                    tVDescription.setMaxLines(3);
                    tVCmore.setOnClickListener(new View.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void onClick(View v) {
                            // getMaxLines needs API 16, hence the annotation; the toggle switches
                            // between 3 and 99 lines and swaps the label to match.
                            if (tVDescription.getMaxLines() == 3) {
                                tVDescription.setMaxLines(99);
                                tVCmore.setText("收缩简介");
                            } else {
                                tVDescription.setMaxLines(3);
                                tVCmore.setText("展开简介");
                            }
                        }
                    });
                } else {
                    tVCmore.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Draws every row from the activity's fields rather than from ArrayAdapter's own item list,
     * which stays empty; getCount and getView are overridden for that.
     */
    public class ListAdapter extends ArrayAdapter<Object> {

        public ListAdapter(Activity activity) {
            super(activity, 0);
        }

        @Override
        public int getCount() {
            if (commitJSON == null)
                commitJSON = new JSONArray();
            if (videoJSON == null)
                videoJSON = new JSONArray();

            // Tab 0 counts a header, the info row, then the comments, so 3 comments give 5 rows
            // and the comment at position 4 is commitJSON index 2; tab 1 counts a header then the
            // videos, so 4 videos give 5 rows.
            return (nTab == 0) ? commitJSON.length() + 2 : videoJSON.length() + 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Every row is inflated fresh without using convertView, so listeners and the
            // vPlayerCell, tVCmore and tVDescription fields always refer to the latest rows.
            LayoutInflater inflater = (LayoutInflater) thisActivity.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            View rowView = null;

            if (position == 0) {
                rowView = inflater.inflate(R.layout.video_player_top_cell, null);

                Button bPlay = (Button) rowView.findViewById(R.id.bPlay);
                ImageView iVVideoImg = (ImageView) rowView.findViewById(R.id.iVVideoImg);
                Button bCommitTab = (Button) rowView.findViewById(R.id.bCommit);
                Button bVideoListTab = (Button) rowView.findViewById(R.id.bVideoList);

                // Only the selected tab gets the highlight text color and selected background; the
                // other keeps its inflated text color and gets the unselected background.
                if (nTab == 1) {
                    bVideoListTab.setTextColor(Color.parseColor("#71bfdb"));
                    bVideoListTab.setBackgroundResource(R.drawable.video_info_tabber_selected);
                    bCommitTab.setBackgroundResource(R.drawable.video_info_tabber_unselect);
                } else {
                    bCommitTab.setTextColor(Color.parseColor("#71bfdb"));
                    bCommitTab.setBackgroundResource(R.drawable.video_info_tabber_selected);
                    bVideoListTab.setBackgroundResource(R.drawable.video_info_tabber_unselect);
                }

                //跳转评论
                bCommitTab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nTab = 0;
                        onRefresh();
                    }
                });
                bCommitTab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nTab = 0;
                        // Redraws from the data already loaded in onLoader, and bToCommit is
                        // hidden on either tab switch.
                        adapter.notifyDataSetChanged();
                        bToCommit.setVisibility(View.GONE);
                    }
                });
                //列表更多视频
                bVideoListTab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nTab = 1;
                        onRefresh();
                    }
                });
                bVideoListTab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nTab = 1;
                        adapter.notifyDataSetChanged();
                        bToCommit.setVisibility(View.GONE);
                    }
                });

                // Before the info reply arrives videoObj is empty, so the image url and comment
                // count are empty strings.
                ViewHelper.loadImage(videoObj.optString("imgurl"), iVVideoImg, null, thisActivity);
                // The comment count on the tab comes from videoObj, so it changes only when
                // onRefresh stores a new info object.
                bCommitTab.setText("评论（" + videoObj.optString("commentnum") + "）");

                //初始化播放器
                iVVideoImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Poster and play button act alike: with no player they start playback;
                        // with one they toggle its control bar, either hiding it with lLHDC and
                        // setting hideTime to 0, or showing it with hideTime 5.
                        if (leVideoPlayer == null) {
                            initVideoPlay();
                        } else {
                            if (leVideoPlayer.rLControl.getVisibility() == View.VISIBLE) {
                                leVideoPlayer.rLControl.setVisibility(View.GONE);
                                leVideoPlayer.lLHDC.setVisibility(View.GONE);
                                leVideoPlayer.hideTime = 0;
                            } else {
                                leVideoPlayer.rLControl.setVisibility(View.VISIBLE);
                                leVideoPlayer.hideTime = 5;
                            }
                        }
                    }
                });

                //播放按钮
                bPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (leVideoPlayer == null) {
                            initVideoPlay();
                        } else {
                            if (leVideoPlayer.rLControl.getVisibility() == View.VISIBLE) {
                                leVideoPlayer.rLControl.setVisibility(View.GONE);
                                leVideoPlayer.lLHDC.setVisibility(View.GONE);
                                leVideoPlayer.hideTime = 0;
                            } else {
                                leVideoPlayer.rLControl.setVisibility(View.VISIBLE);
                                leVideoPlayer.hideTime = 5;
                            }
                        }
                    }
                });

                // Kept as the current header row; each rebuild of row 0 replaces it.
                vPlayerCell = rowView;
            } else {
                if (nTab == 0) {
                    if (position == 1) {
                        rowView = inflater.inflate(R.layout.video_info_item_cell, null);

                        TextView tVTitle = (TextView) rowView.findViewById(R.id.tVTitle);
                        TextView tVInfo = (TextView) rowView.findViewById(R.id.tVInfo);
                        TextView tVTime = (TextView) rowView.findViewById(R.id.tVTime);
                        tVCmore = (TextView) rowView.findViewById(R.id.tVCmore);
                        tVDescription = (TextView) rowView.findViewById(R.id.tVDescription);

                        //喜欢
                        final ImageView iVXH = (ImageView) rowView.findViewById(R.id.iVXH);
                        final TextView tVXH = (TextView) rowView.findViewById(R.id.tVXH);

                        //收藏
                        final ImageView iVSC = (ImageView) rowView.findViewById(R.id.iVSC);
                        final TextView tVSC = (TextView) rowView.findViewById(R.id.tVSC);

                        //分享
                        LinearLayout lFX = (LinearLayout) rowView.findViewById(R.id.ll_FX);
                        LinearLayout mLL_SC = (LinearLayout) rowView.findViewById(R.id.ll_SC);
                        LinearLayout mLL_XH = (LinearLayout) rowView.findViewById(R.id.ll_XH);
                        ImageView mIV_FX = (ImageView) rowView.findViewById(R.id.iVFX);
                        TextView mTV_FX = (TextView) rowView.findViewById(R.id.tVFX);

                        MyCircleImageView iVChannel = (MyCircleImageView) rowView.findViewById(R.id
                                .iVChannel);
                        TextView tVChannel = (TextView) rowView.findViewById(R.id.tVChannel);
                        TextView tVSubscribe = (TextView) rowView.findViewById(R.id.tVSubscribe);
                        TextView tVCCount = (TextView) rowView.findViewById(R.id.tVCommitCount);

                        // Setting sVTitle here is what lets the share buttons in showShare act.
                        sVTitle = videoObj.optString("title");
                        tVTitle.setText(videoObj.optString("title"));
                        tVInfo.setText(videoObj.optString("playnum") + " 播放 " + videoObj.optString
                                ("commentnum") + " 评论");
                        tVTime.setText(videoObj.optString("createtime") + " 发布");
                        tVDescription.setText(videoObj.optString("description"));

                        tVCmore.setVisibility(View.GONE);
                        // Starts hidden; the task's onPostExecute later decides whether tVCmore is
                        // shown for this description.
                        new MyOpenTask().execute(1);

                        //喜欢数
                        tVXH.setText("喜欢(" + videoObj.optString("likeCount") + ")");
                        //收藏数
                        tVSC.setText("收藏(" + videoObj.optString("favoriteCount") + ")");

                        //喜欢
                        if (videoObj.optInt("isLike") == 0) {
                            tVXH.setTextColor(Color.parseColor("#a6a6a6"));
                            iVXH.setImageResource(R.drawable.video_buttom_xh);
                        } else {
                            tVXH.setTextColor(Color.parseColor("#f19ec2"));
                            iVXH.setImageResource(R.drawable.video_buttom_xh_selected);
                        }

                        //喜欢点击事件
                        mLL_XH.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ViewHelper.isLoggedIn(thisActivity)) {
                                    // setLike reads isLike before the flip below, so it sends add
                                    // when the flag was 0 and remove otherwise; the label updates
                                    // at once, e.g. likeCount 5 with isLike 0 becomes 6 with
                                    // isLike 1.
                                    setLike();
                                    int likeInt = videoObj.optInt("likeCount");
                                    if (videoObj.optInt("isLike") == 0) {
                                        likeInt += 1;
                                        try {
                                            videoObj.put("isLike", 1);
                                            videoObj.put("likeCount", likeInt);
                                        } catch (JSONException e) {

                                        }
                                    } else {
                                        likeInt -= 1;
                                        try {
                                            videoObj.put("isLike", 0);
                                            videoObj.put("likeCount", likeInt);
                                        } catch (JSONException e) {

                                        }
                                    }

                                    // Recolours from the flag just written, so icon, color and
                                    // count match videoObj after the tap.
                                    if (videoObj.optInt("isLike") == 0) {
                                        tVXH.setTextColor(Color.parseColor("#a6a6a6"));
                                        iVXH.setImageResource(R.drawable.video_buttom_xh);
                                    } else {
                                        tVXH.setTextColor(Color.parseColor("#f19ec2"));
                                        iVXH.setImageResource(R.drawable.video_buttom_xh_selected);
                                    }

                                    tVXH.setText("喜欢(" + videoObj.optString("likeCount") + ")");
                                } else {
                                    Intent intent = new Intent();
                                    intent.setClass(thisActivity, UserLoginActivity.class);
                                    thisActivity.startActivity(intent);
                                }
                            }
                        });

                        //分享
                        lFX.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (rLShare != null) {
                                    // Without share info from Video/getShareInfo the alert appears
                                    // instead of the panel.
                                    if (shareObj != null) {
                                        showShare();
                                    } else {
                                        ViewHelper.showAlert(thisActivity, 2, "当前视频分享不可用");
                                    }
                                }
                            }
                        });

                        //收藏
                        if (videoObj.optInt("isFavorite") == 0) {
                            tVSC.setTextColor(Color.parseColor("#a6a6a6"));
                            iVSC.setImageResource(R.drawable.video_buttom_sc);
                        } else {
                            tVSC.setTextColor(Color.parseColor("#f19ec2"));
                            iVSC.setImageResource(R.drawable.video_buttom_sc_selected);
                        }

                        //收藏点击事件
                        mLL_SC.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ViewHelper.isLoggedIn(thisActivity)) {
                                    // Same order as the like handler: the request uses the old
                                    // flag, then the count moves by one, e.g. favoriteCount 3 with
                                    // isFavorite 1 sends removeFavoriteVideo and shows 2.
                                    setFavorite();
                                    int favoriteInt = videoObj.optInt("favoriteCount");
                                    if (videoObj.optInt("isFavorite") == 0) {
                                        favoriteInt += 1;
                                        try {
                                            videoObj.put("isFavorite", 1);
                                            videoObj.put("favoriteCount", favoriteInt);
                                        } catch (JSONException e) {

                                        }
                                    } else {
                                        favoriteInt -= 1;
                                        try {
                                            videoObj.put("isFavorite", 0);
                                            videoObj.put("favoriteCount", favoriteInt);
                                        } catch (JSONException e) {

                                        }
                                    }

                                    if (videoObj.optInt("isFavorite") == 0) {
                                        tVSC.setTextColor(Color.parseColor("#a6a6a6"));
                                        iVSC.setImageResource(R.drawable.video_buttom_sc);
                                    } else {
                                        tVSC.setTextColor(Color.parseColor("#f19ec2"));
                                        iVSC.setImageResource(R.drawable.video_buttom_sc_selected);
                                    }

                                    tVSC.setText("收藏(" + videoObj.optString("favoriteCount") + ")");
                                } else {
                                    Intent intent = new Intent();
                                    intent.setClass(thisActivity, UserLoginActivity.class);
                                    thisActivity.startActivity(intent);
                                }
                            }
                        });

                        // The channel icon and title come from videoObj's cimgurl and ctitle.
                        ViewHelper.loadImage(videoObj.optString("cimgurl"), iVChannel, null, thisActivity);
                        tVChannel.setText(videoObj.optString("ctitle"));

                        // Compared with optInt, so it matches whether the value is numeric or the
                        // string written by toggleSubscribe.
                        if (videoObj.optInt("isSubscribe") == 1) {
                            tVSubscribe.setText("已订阅");
                            tVSubscribe.setBackgroundResource(R.drawable.subscribe_btn_remove);
                            tVSubscribe.setTextColor(Color.parseColor("#e95ca8"));
                        } else {
                            tVSubscribe.setText("订阅");
                            tVSubscribe.setBackgroundResource(R.drawable.subscribe_btn_add);
                            tVSubscribe.setTextColor(Color.parseColor("#71bfdb"));
                        }

                        tVSubscribe.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ViewHelper.isLoggedIn(thisActivity)) {
                                    // Login is required; the toggle direction comes from
                                    // isSubscribe inside toggleSubscribe.
                                    toggleSubscribe();
                                } else {
                                    Intent intent = new Intent();
                                    intent.setClass(thisActivity, UserLoginActivity.class);
                                    thisActivity.startActivity(intent);
                                }
                            }
                        });


                        tVCCount.setText("热门评论（" + videoObj.optString("commentnum") + "）");
                        // Opens the full comment list for this vid, with no login needed.
                        tVCCount.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.putExtra("vid", sVid);
                                intent.setClass(thisActivity, CommitVideoListActivity.class);
                                thisActivity.startActivity(intent);
                            }
                        });

                        iVChannel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Channel icon and title both open the channel screen with
                                // videoObj's cid, which is empty before the info reply.
                                String cid = videoObj.optString("cid");
                                Intent intent = new Intent();
                                intent.putExtra("cid", cid);
                                intent.setClass(thisActivity, ChannelFrameMainActivity.class);
                                thisActivity.startActivity(intent);
                            }
                        });

                        tVChannel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String cid = videoObj.optString("cid");
                                Intent intent = new Intent();
                                intent.putExtra("cid", cid);
                                intent.setClass(thisActivity, ChannelFrameMainActivity.class);
                                thisActivity.startActivity(intent);
                            }
                        });
                    } else {
                        rowView = inflater.inflate(R.layout.commit_item_cell, null);

                        MyCircleImageView iVHeadFace = (MyCircleImageView) rowView.findViewById(R.id.iVHeadFace);
                        TextView tVLou = (TextView) rowView.findViewById(R.id.tVLou);
                        TextView tVUsername = (TextView) rowView.findViewById(R.id.tVUsername);
                        TextView tVTime = (TextView) rowView.findViewById(R.id.tVTime);

                        final ImageView iVAgree = (ImageView) rowView.findViewById(R.id.iVAgree);
                        final TextView tVAgree = (TextView) rowView.findViewById(R.id.tVAgree);
                        TextView tVContent = (TextView) rowView.findViewById(R.id.tVContent);
                        // Comments start at position 2, after the header and the info row.
                        final JSONObject jsonObject = commitJSON.optJSONObject(position - 2);
                        ViewHelper.loadImage(jsonObject.optString("headface"), iVHeadFace, null,
                                thisActivity);
                        tVLou.setText(jsonObject.optString("lou"));
                        tVUsername.setText(jsonObject.optString("username"));
                        // createtime is read as an int and formatted by ViewHelper.formatTime.
                        tVTime.setText(ViewHelper.formatTime(jsonObject.optInt("createtime")));
                        tVAgree.setText(jsonObject.optString("agreenum"));
                        tVContent.setText(jsonObject.optString("content"));
                        // meAgree 1 shows the agreed icon; any other value shows the plain one.
                        if (jsonObject.optInt("meAgree") == 1) {
                            iVAgree.setImageResource(R.drawable.comment_like_yes);
                        } else {
                            iVAgree.setImageResource(R.drawable.comment_like_no);
                        }
                        final String sVcid = jsonObject.optString("vcid");
                        iVAgree.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ViewHelper.isLoggedIn(thisActivity)) {
                                    // 赞操作
                                    Map<String, String> mParams = new ArrayMap<>();
                                    mParams.put("xid", sVcid);
                                    mParams.put("type", "video");
                                    // The agree request always carries the common params, since
                                    // this path runs only when logged in.
                                    Map<String, String> params = YZMApplication.getInstance().addCommonParams(thisActivity, mParams);
                                    DataManager dataManager = YZMApplication.getManager();
                                    // Only a comment not yet agreed sends a request; tapping an
                                    // already agreed one does nothing.
                                    if (jsonObject.optInt("meAgree") == 0) {
                                        dataManager.request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "Comments/agreeCommont", params, null, null, new ApiCallbacks.RequestCallback() {
                                            @Override
                                            public void requestReturn(Context context, JSONObject oResult) {
                                                if (YZMApplication.getInstance().handleErrorResponse(context, oResult)) {

                                                } else {
                                                    iVAgree.setImageResource(R.drawable.comment_like_yes);
                                                    // The count shown is raised from its own text, e.g.
                                                    // 7 becomes 8, without touching jsonObject; the
                                                    // commit broadcast then makes RefreshReceiver reload
                                                    // the list so meAgree and agreenum come from the
                                                    // server.
                                                    tVAgree.setText("" + (Integer.parseInt(tVAgree.getText().toString()) + 1));
                                                    Intent in = new Intent();
                                                    in.setAction("com.selnolia.video");
                                                    in.putExtra("msg", "commit");
                                                    context.sendBroadcast(in);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    Intent intent = new Intent();
                                    intent.setClass(thisActivity, UserLoginActivity.class);
                                    thisActivity.startActivity(intent);
                                }
                            }
                        });
                    }
                } else {
                    rowView = inflater.inflate(R.layout.general_video_cell, null);

                    ImageView iV_videoimage = (ImageView) rowView.findViewById(R.id.iVVideo);
                    TextView tV_videoTime = (TextView) rowView.findViewById(R.id.tVTime);
                    TextView tV_videoTitle = (TextView) rowView.findViewById(R.id.tVVideoTitle);
                    TextView tV_channelTitle = (TextView) rowView.findViewById(R.id.tVChannel);
                    TextView tV_playcount = (TextView) rowView.findViewById(R.id.tVPlaynum);

                    // Other videos start at position 1, right after the header.
                    JSONObject jsonObject = videoJSON.optJSONObject(position - 1);
                    ViewHelper.loadImage(jsonObject.optString("imgurl"), iV_videoimage, null, thisActivity);
                    // videotime is read as an int and formatted by AppUtils.formatDuration.
                    tV_videoTime.setText(AppUtils.formatDuration(jsonObject.optInt("videotime")));
                    tV_videoTitle.setText(jsonObject.optString("title"));
                    tV_channelTitle.setText(jsonObject.optString("ctitle"));
                    tV_playcount.setText(jsonObject.optString("playnum") + "播放 · " + jsonObject.optString("commentnum") + "评论");
                }
            }
            // Each branch above assigns rowView, so a built row is always returned.
            return rowView;
        }
    }
}
