/*
 * Runs the user profile screen. It fills the rows from the application's cached user JSON, opens a
 * separate edit screen for sex, address, signature or password, and logs out on request. A new
 * avatar goes through a chain of activity results. The user picks from the album (REQ_ALBUM) or
 * takes a photo (REQ_CAMERA). onActivityResult decodes the image into the shared headBitmap, saves
 * it to a file and starts a square crop (REQ_CALLPHOTO). handleImageResult then decodes the crop,
 * saves it again and uploads it, and on success shows the new avatar, sends a broadcast and closes
 * the screen.
 */
package com.selnolia.video.user;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.githang.statusbar.StatusBarCompat;
import com.belmefen.framework.network.api.ApiCallbacks;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.library.util.ViewHelper;
import com.belmefen.framework.library.widget.CircleImage.MyCircleImageView;
import com.belmefen.framework.library.widget.SweetAlert.SweetAlertDialog;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

/**
 * The base activity calls getLayout, onLoader, onRefresh, onLoadMore and isGestureBack, and this
 * class supplies the profile screen through those overrides.
 */
public class UserEditActivity extends IGMBasicActivity {

    /**
     * Assigned to the newest screen in onLoader and never cleared in this class, so it keeps
     * pointing at the last screen that loaded.
     */
    public static UserEditActivity 	instance          	= null;


    /**
     * These views are bound in onLoader and filled by onRefresh. headFaceView is also reloaded
     * from the server's reply after a successful avatar upload.
     */
    private MyCircleImageView   headFaceView;
    private TextView 	        usernameView;
    private TextView 	        sexView;
    private TextView 	        emailView;
    private TextView 	        addressView;
    private TextView 	        signView;

    /**
     * The most recently decoded image. Both the album/camera branch and the crop-result branch
     * write it. A branch that decodes nothing leaves the earlier value in place, and the next save
     * reads that value.
     */
    private Bitmap headBitmap;

    @Override
    public int getLayout() {
        // The layout must contain every id looked up in onLoader, or those lookups and casts fail
        // at startup.
        return R.layout.user_edit_layout;
    }

    @Override
    public void onLoader() {
        // Set before any view work, so other code that reads the static reference gets this screen
        // as soon as loading starts.
        instance = this;

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);

        //ini 返回 、标题
        Button button = (Button) thisActivity.findViewById(R.id.bBack);
        TextView textView = (TextView) thisActivity.findViewById(R.id.tVVideoTitle);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.finish();
            }
        });
        textView.setText("个人信息");

        // These rows are used only to attach click listeners further down; the view fields below
        // hold the values shown in them.
        RelativeLayout headFaceLayout   = (RelativeLayout) thisActivity.findViewById(R.id.rLHeadFace);
        RelativeLayout usernameLayout   = (RelativeLayout) thisActivity.findViewById(R.id.rLUsername);
        RelativeLayout sexLayout 	    = (RelativeLayout) thisActivity.findViewById(R.id.rLSex);
        RelativeLayout emailLayout 	    = (RelativeLayout) thisActivity.findViewById(R.id.rLEmail);
        RelativeLayout addressLayout 	= (RelativeLayout) thisActivity.findViewById(R.id.rLAddress);
        RelativeLayout signLayout 	    = (RelativeLayout) thisActivity.findViewById(R.id.rLSgin);
        RelativeLayout pwdLayout 	    = (RelativeLayout) thisActivity.findViewById(R.id.rLPWD);

        headFaceView                    = (MyCircleImageView)   thisActivity.findViewById(R.id.iVHeadFace);
        usernameView                    = (TextView)            thisActivity.findViewById(R.id.tVUsername);
        sexView                         = (TextView)            thisActivity.findViewById(R.id.tVSex);
        emailView                       = (TextView)            thisActivity.findViewById(R.id.tVEmail);
        addressView                     = (TextView)            thisActivity.findViewById(R.id.tVAddress);
        signView                        = (TextView)            thisActivity.findViewById(R.id.tVSgin);

        // Logging out clears the login info held by the application and then finishes, so this
        // screen is not left showing the old account.
        Button exitButton = (Button) thisActivity.findViewById(R.id.bLoginOut);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YZMApplication.getInstance().clearLoginInfo(thisActivity);

                thisActivity.finish();
            }
        });

        // Must run after the view fields are bound just above. Otherwise onRefresh would call
        // setText on null views.
        onRefresh();

        //点击更换头像
        headFaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHeadFaceDialog();
            }
        });

        //性别
        sexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent();

                intent.setClass(thisActivity, UserEditSexActivity.class);
                thisActivity.startActivity(intent);
            }
        });

        //通信地址
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent();

                intent.setClass(thisActivity, UserEditAddressActivity.class);
                thisActivity.startActivity(intent);
            }
        });

        //个性签名
        signLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent();

                intent.setClass(thisActivity, UserEditSginActivity.class);
                thisActivity.startActivity(intent);
            }
        });

        //修改密码
        pwdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent();

                intent.setClass(thisActivity, UserEditPWDActivity.class);
                thisActivity.startActivity(intent);
            }
        });
    }

    /**
     * Builds a dialog anchored to the bottom of the screen with album, camera and cancel buttons.
     * The buttons re-check permissions when tapped, because the upfront request below may have
     * been refused.
     */
    private void showHeadFaceDialog(){
        final Dialog dialog = new Dialog(thisActivity, R.style.DialogStyle);
        dialog.setContentView(R.layout.user_edit_head_dialog);
        // Clearing these two flags lets the dialog window take focus; the soft keyboard stays
        // hidden and would resize the window if shown.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);

        Button takePhotoButton  = (Button) window.findViewById(R.id.take_poto_btn);
        Button takeCameraButton = (Button) window.findViewById(R.id.take_camera_btn);
        Button cancelButton     = (Button) window.findViewById(R.id.cancel_button);
        RelativeLayout backlayout = (RelativeLayout) window.findViewById(R.id.dialog_relative);

        // Fires the whole storagePermissions group with request code 1 each time the dialog opens
        // without write permission. The dialog does not wait for the answer; the buttons check
        // again.
        if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(thisActivity, storagePermissions, 1);
        }

        //从相册获取
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While write permission is still missing, a warning offers the app's settings
                // page. The picker dialog stays open in this branch, because dismiss runs only
                // after pickPhoto.
                if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    //判断是否已经赋予权限

                    new SweetAlertDialog(thisActivity, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("权限申请")
                            .setContentText("无法获取本地文件数据，请检查是否已经打开读写文件权限。\n\n(在设置-应用-柚Tube-权限中开启 存储空间 权限，以正常使用此功能)")
                            .setConfirmText("去设置")
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // The details page shown is for the package named in this URI,
                                    // so the name must match the app's own package to reach its
                                    // permission switches.
                                    Uri packageURI = Uri.parse("package:com.selnolia.video");
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                    thisActivity.startActivity(intent);
                                }
                            })
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                }
                            }).setCancelText("取消")
                            .show();
                } else {
                    // Dismissed only after the album chooser has been launched.
                    pickPhoto();

                    dialog.dismiss();
                }
            }
        });

        //拍照获取
        takeCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera path checks in order: external storage mounted, then camera
                // permission, then write permission, and only then calls takePhoto.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        new SweetAlertDialog(thisActivity, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("权限申请")
                                .setContentText("无法获取摄像头数据，请检查是否已经打开摄像头权限。\n\n(在设置-应用-柚Tube-权限中开启相机权限，以正常使用拍照功能)")
                                .setConfirmText("去设置")
                                .showCancelButton(true)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        Uri packageURI = Uri.parse("package:com.selnolia.video");
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                        thisActivity.startActivity(intent);
                                        sweetAlertDialog.dismiss();
                                    }
                                })
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismiss();
                                    }
                                }).setCancelText("取消")
                                .show();
                    } else {
                        if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            new SweetAlertDialog(thisActivity, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("权限申请")
                                    .setContentText("无法获取本地文件数据，请检查是否已经打开读写文件权限。\n\n(在设置-应用-柚Tube-权限中开启 存储空间 权限，以正常使用拍照功能)")
                                    .setConfirmText("去设置")
                                    .showCancelButton(true)
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            Uri packageURI = Uri.parse("package:com.selnolia.video");
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                            thisActivity.startActivity(intent);
                                            sweetAlertDialog.dismiss();
                                        }
                                    })
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismiss();
                                        }
                                    }).setCancelText("取消")
                                    .show();
                        } else {
                            takePhoto();
                        }
                    }
                } else {
                    // With no mounted storage there is nowhere to save headface_tp.jpg, so the
                    // flow stops with a toast.
                    Toast.makeText(thisActivity, "没有SD卡", Toast.LENGTH_LONG)
                            .show();
                }
                // Unlike the album button, every camera path closes the picker, including the
                // paths that show a warning; the warning is a separate dialog and stays up.
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        // Sizing the window to the full display makes the dialog cover the screen, while the
        // BOTTOM gravity set earlier keeps its content at the bottom edge.
        WindowManager.LayoutParams params = window.getAttributes();
        Display display = thisActivity.getWindowManager().getDefaultDisplay();
        params.width = display.getWidth();
        params.height = display.getHeight();
        window.setAttributes(params);



        // Shown only after the size attributes are applied, so it opens at full screen size.
        dialog.show();
    }

    // 拍照
    protected void takePhoto() {
        // No EXTRA_OUTPUT is given, so the camera app returns a small thumbnail bitmap in the
        // "data" extra. onActivityResult reads it in its no-URI branch.
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);

            // The result arrives in onActivityResult under REQ_CAMERA. If no app can take a
            // picture, the catch shows a toast instead of crashing.
            startActivityForResult(intent, REQ_CAMERA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "照片没有发现", Toast.LENGTH_LONG).show();
        }
    }

    // 相册选择图片
    protected void pickPhoto() {
        try {
            Intent intent = createGetContentIntent();

            startActivityForResult(intent, REQ_ALBUM);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "照片没有发现", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates an intent for the case where the folder/file browser should
     * only display choose-able images.
     */
    public static Intent createGetContentIntent()
    {
        // Implicitly allow the user to select a particular kind of data
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        // The MIME data type filter
        intent.setType("image/*");
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // A cancelled chooser, camera or crop returns here without touching headBitmap, and the
        // chain ends.
        if (resultCode != RESULT_OK) {
            return; // 如果没有返回。
        }
        // 获取返回的图片uri
        Uri imageUri = data.getData();
        switch (requestCode) {
            case REQ_ALBUM: {
                // 图片截取
                if (imageUri != null) {
                    String uriText = imageUri.toString();
                    // Content URIs are read through the ContentResolver and file URIs are decoded
                    // straight from their path. Any other scheme assigns nothing.
                    if (uriText.startsWith("content://")) {
                        try {
                            headBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Returning on a read failure means no crop is started for this pick.
                            return;
                        }
                    } else if (uriText.startsWith("file://")) {
                        headBitmap = BitmapFactory.decodeFile(imageUri.getPath());
                    }
                } else {
                    // With no URI, the image is looked for as a Bitmap in the "data" extra, which
                    // is where the camera intent above puts its thumbnail.
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        headBitmap = (Bitmap) bundle.get("data");
                    } else {
                        Toast.makeText(getApplicationContext(), "找不到图片", Toast.LENGTH_SHORT).show();
                    }
                }

                try {
                    // The bitmap is written to headface_tp.jpg under "selnolia" because the crop
                    // activity takes a file URI, not a Bitmap. Each round overwrites the same
                    // file.
                    String path = ViewHelper.saveBitmap("headface_tp.jpg", headBitmap, "selnolia", thisActivity);

                    cropImage(Uri.fromFile(new File(path)));
                } catch (IOException e) {

                }

            }
            break;
            // Same decode, save and crop steps as the album case. A photo from takePhoto usually
            // arrives through the "data" extra branch because no output URI was set.
            case REQ_CAMERA: {
                // 图片剪切
                if (imageUri != null) {
                    String uriText = imageUri.toString();
                    if (uriText.startsWith("content://")) {
                        try {
                            headBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                    } else if (uriText.startsWith("file://")) {
                        headBitmap = BitmapFactory.decodeFile(imageUri.getPath());
                    }
                } else {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        headBitmap = (Bitmap) bundle.get("data");
                    } else {
                        Toast.makeText(getApplicationContext(), "找不到图片", Toast.LENGTH_SHORT).show();
                    }
                }

                try {
                    String path = ViewHelper.saveBitmap("headface_tp.jpg", headBitmap, "selnolia", thisActivity);

                    cropImage(Uri.fromFile(new File(path)));
                } catch (IOException e) {

                }

            }
            break;
            // Only the crop result triggers the upload; album and camera results always pass
            // through cropImage first.
            case REQ_CALLPHOTO:
                handleImageResult(data);
                break;
        }
    }

    /**
     * Because cropImage asked for return-data, the cropped square normally arrives as a Bitmap in
     * the "data" extra. It is then saved over headface_tp.jpg and uploaded.
     */
    private void handleImageResult(Intent data)
    {
        // When the result has neither a URI nor extras, the method does nothing: no toast and no
        // upload.
        if (data.getData() != null || data.getExtras() != null)
        { // 防止没有返回结果
            Uri uri = data.getData();
            if (uri != null)
            {
                String uriText = uri.toString();
                if (uriText.startsWith("content://")) {
                    try {
                        headBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An earlier pick's bitmap would be sent in its place, so this one stops.
                        return;
                    }
                } else if (uriText.startsWith("file://")) {
                    headBitmap = BitmapFactory.decodeFile(uri.getPath());
                }
            } else
            {
                Bundle bundle = data.getExtras();
                if (bundle != null)
                {
                    headBitmap = (Bitmap) bundle.get("data");
                } else
                {
                    Toast.makeText(getApplicationContext(), "找不到图片", Toast.LENGTH_SHORT)
                            .show();
                }
            }

            try {
                // Overwrites the same file that was the crop input; that file is then sent as the
                // multipart part "headface".
                String path = ViewHelper.saveBitmap("headface_tp.jpg", headBitmap, "selnolia", thisActivity);

                // The loading view is hidden only inside the callback, and only on the path where
                // handleErrorResponse returns false.
                final View loadingView = ViewHelper.showLoadingView(thisActivity, "正在上传头像，请稍后");

                ArrayMap<String, String> params = new ArrayMap<String, String>();
                // The form fields are just the application's common parameters, added to an
                // otherwise empty map.
                Map<String, String> commonParams = YZMApplication.getInstance().addCommonParams(thisActivity, params);
                // Posts to the base URL's "User/editHeadface" endpoint with the saved file
                // attached. The callback receives the calling context and the parsed JSON reply.
                YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "User/editHeadface", commonParams, "headface", new FileBody(new File(path)), new ApiCallbacks.RequestCallback() {
                    @Override
                    public void requestReturn(Context context, JSONObject jsonObject) {
                        // A true result means the application already dealt with the reply as an
                        // error, and this screen does nothing more.
                        if (false == YZMApplication.getInstance().handleErrorResponse(context, jsonObject)) {
                            ViewHelper.hideLoading(thisActivity, loadingView);

                            // optInt yields 0 for a missing key, so a reply with no "error" field
                            // counts as success, just like {"error":0}.
                            if (0 == jsonObject.optInt("error")) {
                                JSONObject objectInfo = jsonObject.optJSONObject("info");

                                // Shows the new avatar from info.headface right away, before the
                                // screen closes.
                                ViewHelper.loadImage(objectInfo.optString("headface"), headFaceView, null, thisActivity);

                                Intent intent = new Intent();
                                // This broadcast, with action "com.selnolia.video" and msg
                                // "loginOK", tells listeners to reload user info before this
                                // screen closes.
                                intent.setAction("com.selnolia.video");
                                intent.putExtra("msg","loginOK");
                                context.sendBroadcast(intent);

                                // Finishing here returns to the previous screen, so the user does
                                // not see this screen's other rows after an avatar change.
                                thisActivity.finish();
                            }
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 剪切图片
     *
     * @param uri
     */
    public void cropImage(Uri uri)
    {
        // Asks for a square crop: aspect 1:1 and 150 by 150 output. With return-data set to true,
        // the crop app sends the bitmap back in the Intent's "data" extra rather than writing a
        // file.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1); // 输出是正方形
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQ_CALLPHOTO);
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onRefresh() {
        // Reads the user info cached by the application. When it is null, the views keep whatever
        // the layout defines.
        JSONObject object = YZMApplication.getInstance().getExtras();

        if (object != null) {
            ViewHelper.loadImage(object.optString("headface"), headFaceView, null, thisActivity);

            usernameView.setText(object.optString("username"));

            // Maps the numeric sex code to a label: 1 shows 男, 2 shows 女, anything else shows 保密.
            // A missing key also reads as 0 and shows 保密.
            if (object.optInt("sex") == 1) {
                sexView.setText("男");
            } else if (object.optInt("sex") == 2) {
                sexView.setText("女");
            } else {
                sexView.setText("保密");
            }

            // optString returns an empty string for a missing key, so absent fields show as blank
            // rows rather than failing.
            emailView.setText(object.optString("email"));
            addressView.setText(object.optString("address"));
            signView.setText(object.optString("sgin"));
        }
    }

    @Override
    public boolean isGestureBack() {
        return true;
    }

    // Storage Permissions
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS
    };

    /**
     * The three codes must stay distinct so onActivityResult can tell album, camera and crop
     * results apart. REQ_CALLPHOTO marks the crop result that leads to the upload.
     */
    private static final int REQ_ALBUM     = 3021;//从图片选取需要的请求码
    private static final int REQ_CAMERA    = 3023;//从相机拍取的请求码
    private static final int REQ_CALLPHOTO = 3024;//收到请求码
}
