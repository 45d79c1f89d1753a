/*
 * Lets the user write a topic with optional images and post it. Pressing send takes one of two
 * paths. With no images selected, the text is posted directly. With images, each image is uploaded
 * first, the returned URLs are collected in uploadedImageUrls, and once all uploads have succeeded
 * the text is posted with those URLs as img0, img1 and so on. The image list comes in only through
 * showSelectedImages, from outside or from onActivityResult. A successful post sends a broadcast
 * with msg topic_commit and finishes the screen.
 */
package com.selnolia.video.topic;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

public class TopicSendActivity extends IGMBasicActivity {

    /**
     * Assigned in onLoader and cleared when that instance is destroyed, so it holds the most
     * recently loaded instance of this screen while it lives.
     */
    public static TopicSendActivity instance;

    /**
     * The text is read each time a post request is built, so on the image path any edits made
     * while uploads run are included.
     */
    private EditText contentEdit;

    /**
     * Assigned in onLoader, so showSelectedImages must not run before onLoader has run.
     */
    private TextView imageCountText;

    @Override
    public int getLayout() {
        return R.layout.topic_send_layout;
    }

    @Override
    public void onLoader() {
        // Set first, so this instance is reachable through the static field from here until
        // onDestroy clears it.
        instance = this;

        TextView backBtn = (TextView) thisActivity.findViewById(R.id.tBack);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.finish();
            }
        });

        imageCountText = (TextView) thisActivity.findViewById(R.id.tImgNum);

        contentEdit = (EditText) thisActivity.findViewById(R.id.eContext);
        TextView sendTopic = (TextView) thisActivity.findViewById(R.id.tSend);
        sendTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The spinner stays up on success because the activity finishes; it is hidden
                // when the server reports a failed upload or post.
                final View loadingView = ViewHelper.showLoading(thisActivity);
                // A null list means showSelectedImages never ran, and an empty list means the
                // selection was cleared. Both take the text-only path, which sends one request
                // with no file part.
                if (selectedImagePaths == null || selectedImagePaths.size() == 0) {
                    // Each request starts from a fresh map filled by addCommonParams, so
                    // parameters from one request never carry into another.
                    Map<String, String> params = YZMApplication.getInstance().addCommonParams(thisActivity, new ArrayMap<String, String>());
                    params.put("context", contentEdit.getText().toString());
                    YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity),
                            "Topic/sendTopic", params, null, null, new ApiCallbacks.RequestCallback() {
                        @Override
                        public void requestReturn(Context context, JSONObject jsonObject) {
                            if (!YZMApplication.getInstance().handleErrorResponse(context, jsonObject)) {
                                // The broadcast tells any receiver registered for this action that
                                // a topic was posted.
                                Intent intent = new Intent();
                                intent.setAction("com.selnolia.video");
                                intent.putExtra("msg", "topic_commit");
                                context.sendBroadcast(intent);
                                thisActivity.finish();
                            } else {
                                ViewHelper.hideLoading(thisActivity, loadingView);
                            }
                        }
                    });

                } else {
                    // Every image upload starts at once. Replies can arrive in any order, so
                    // uploadedImageUrls follows reply order, not selection order. It starts empty on
                    // each send, so uploads of an earlier, failed send are not counted again.
                    uploadedImageUrls = new ArrayList<String>();
                    for (int i = 0; i < selectedImagePaths.size(); i++) {
                        Map<String, String> params = YZMApplication.getInstance().addCommonParams(thisActivity, new ArrayMap<String, String>());
                        // Each upload sends one file as the part named img with only the common
                        // parameters. All callbacks share loadingView and uploadedImageUrls.
                        YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity),
                                "Topic/sendImage", params, "img", new FileBody(new File(selectedImagePaths.get(i))), new ApiCallbacks.RequestCallback() {
                            @Override
                            public void requestReturn(Context context, JSONObject jsonObject) {
                                if (!YZMApplication.getInstance().handleErrorResponse(context, jsonObject)) {
                                    // The URL comes from info.url. A reply without url adds an
                                    // empty string, which still counts toward the total.
                                    JSONObject info = jsonObject.optJSONObject("info");
                                    String url = info.optString("url");
                                    uploadedImageUrls.add(url);
                                } else {
                                    ViewHelper.hideLoading(thisActivity, loadingView);
                                }

                                // Only successful uploads add a URL. If an upload fails, the count
                                // stays below the selection size and this block never runs for
                                // this send; the loading view is hidden so it can be sent again.
                                if (selectedImagePaths.size() <= uploadedImageUrls.size()) {
                                    // all images answered: send the topic with the uploaded image urls
                                    Map<String, String> params = YZMApplication.getInstance().addCommonParams(thisActivity, new ArrayMap<String, String>());
                                    params.put("context", contentEdit.getText().toString());
                                    // Keys follow reply order. With three images, the third
                                    // successful reply runs this block, and the URLs go out as
                                    // img0, img1 and img2 in the order their replies arrived.
                                    for (int i = 0; i < uploadedImageUrls.size(); i++) {
                                        params.put("img" + i, uploadedImageUrls.get(i));
                                    }
                                    YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity),
                                            "Topic/sendTopic", params, null, null, new ApiCallbacks.RequestCallback() {
                                        @Override
                                        public void requestReturn(Context context, JSONObject jsonObject) {
                                            if (!YZMApplication.getInstance().handleErrorResponse(context, jsonObject)) {
                                                // Unlike the text-only path, this path shows an
                                                // alert before broadcasting and finishing.
                                                ViewHelper.showAlert(thisActivity, 1, "发布成功");
                                                Intent intent = new Intent();
                                                intent.setAction("com.selnolia.video");
                                                intent.putExtra("msg", "topic_commit");
                                                context.sendBroadcast(intent);
                                                thisActivity.finish();
                                            } else {
                                                ViewHelper.hideLoading(thisActivity, loadingView);
                                            }
                                        }
                                    });

                                }

                            }
                        });
                    }
                }

            }
        });

        RelativeLayout imgLayout = (RelativeLayout) thisActivity.findViewById(R.id.rLimgs);
        imgLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onImagesClicked();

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
        return false;
    }

    private void onImagesClicked() {
        openPhotoPicker();
    }

    protected void openPhotoPicker() {
        Intent intent = new Intent();
        intent.putExtra("class", "TopicSendActivity");
        intent.setClass(thisActivity, TopicPhotoActivity.class);
        // The picker is started with startActivity, not for a result, so nothing it returns
        // reaches onActivityResult.
        thisActivity.startActivity(intent);

    }

    /**
     * Local file paths of the chosen images. Null until showSelectedImages first runs.
     */
    private List<String> selectedImagePaths;
    /**
     * URLs returned by the uploads of the current send. Cleared on each send and on each new
     * selection.
     */
    private List<String> uploadedImageUrls;
    /**
     * Path that is wrapped as a one-item selection when request 3023 returns OK.
     */
    private String cameraImagePath;

    /**
     * Keeps the given list by reference and clears the collected URLs. The list must not be null,
     * because size() is called on it. For example, four paths show the count text "4".
     */
    public void showSelectedImages(List<String> selectedImagePaths) {
        this.selectedImagePaths = selectedImagePaths;
        this.uploadedImageUrls = new ArrayList<String>();
        if (selectedImagePaths.size() != 0) {
            imageCountText.setVisibility(View.VISIBLE);
            imageCountText.setText("" + selectedImagePaths.size());
        } else {
            imageCountText.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled, and only for request code 3023. Any other code is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 3023:
                    uploadedImageUrls = new ArrayList<String>();

                    List<String> paths = new ArrayList<String>();
                    paths.add(cameraImagePath);
                    showSelectedImages(paths);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check stops an older instance, when it is destroyed, from clearing a newer one that
        // has since taken the static field.
        if (instance == this) {
            instance = null;
        }
    }

}
