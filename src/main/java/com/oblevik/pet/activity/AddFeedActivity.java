/*
 * Lets the user write a feed post from text plus either one picture or one recorded video, post it
 * as their own or for one pet, and publish it. Picture and video picks come back through
 * onActivityResult and set contentType; a pet picked in PetListDialog arrives over the event bus
 * in onEventMainThread and sets feedType. The no-argument sendFeed checks for content, a network
 * and a target, then routes the post three ways. A picture goes through a cloud token call and an
 * UploadManager upload, a video goes through UploadService, and plain text goes straight to the
 * three-argument sendFeed. That method saves the object and then runs updateStar. contentType,
 * feedType, petBO and the video fields are shared state that these callbacks read and write.
 */
package com.oblevik.pet.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.duanqu.qupai.bean.QupaiUploadTask;
import com.duanqu.qupai.sdk.android.QupaiManager;
import com.duanqu.qupai.sdk.android.QupaiService;
import com.duanqu.qupai.upload.QupaiUploadListener;
import com.duanqu.qupai.upload.UploadService;
import com.oblevik.pet.Constant;
import com.oblevik.pet.R;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.base.NoActionbarBaseActivity;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.result.RecordResult;
import com.oblevik.pet.ui.dialog.PetListDialog;
import com.oblevik.pet.utils.ActivityUtil;
import com.oblevik.pet.utils.KeyUtil;
import com.oblevik.pet.utils.PrefUtil;
import com.oblevik.pet.utils.QupaiUtil;
import com.oblevik.pet.utils.UserUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONObject;

public class AddFeedActivity extends NoActionbarBaseActivity{

    private static String TAG=AddFeedActivity.class.getSimpleName();
    
    private EditText trendContentEdit;
    private ImageView previewImg;
    private SweetAlertDialog sweetLoadingDialog;
    private LinearLayout chooseTargetLay,myFeedLay,petFeedLay;
    private TextView petFeedTxt;
    private View bottomView;
    private ImageView addPictureImg,addVideoImg;

    private AnimationSet spinAnimation;

    /**
     * Local copy of the chosen picture, written in onActivityResult and deleted after the post has
     * saved.
     */
    private File feedImageFile=null;
    private String videoUrl=null,videoImageUrl=null;
    /**
     * Read from the launching intent; it is used only to log an analytics event after a successful
     * post.
     */
    private boolean isFromStarDialog=false;

    /**
     * 0 means nothing has been picked yet; sendFeed turns 0 into 1 only when the text box is not
     * empty.
     */
    private int contentType;/* [1]文本--->[2]图片--->[3]视频 */
    /**
     * 0 means no target has been chosen yet, which blocks sending.
     */
    private int feedType;/* [1]我的动态--->[2]宠物动态*/
    /**
     * Set from the intent extra or from the dialog event, and passed on to appAction.sendFeed.
     */
    private PetBO petBO;

    /**
     * Filled by the request-code-5 result; startUpload reads videoPath and thumbnailPaths[0], and
     * resultData is kept so the draft can be deleted after the post is saved.
     */
    private String videoPath;
    private long videoDuration;
    private String[] thumbnailPaths;//视频缩略图
    private Intent resultData;

    @Override
    protected int initLayout() {
        return R.layout.activity_add_feed;
    }

    @Override
    protected void initialize() {

        // The translucent bar flags are applied only on API 19 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        isFromStarDialog=getIntent().getBooleanExtra("isFromStarDialog",false);

        getWindow().setSoftInputMode(  
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//隐藏输入法
        // initView registers for events and reads the pet extra; the spin animation then runs once
        // on the two add buttons.
        initView();
        initAnimation();
        startAnimation();
    }

    private void initView(){
        // Registering here is what lets the pet chosen in PetListDialog reach onEventMainThread.
        EventBus.getDefault().register(this);

        Button sendBtn=(Button) findViewById(R.id.btn_send);
        sendBtn.setOnClickListener(sendFeedListener);
        TextView backTxt = (TextView) findViewById(R.id.tv_back);
        backTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmFinish();
            }
        });

        previewImg=(ImageView) findViewById(R.id.iv_preview);
        trendContentEdit=(EditText) findViewById(R.id.et_trendContent);

        sweetLoadingDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        sweetLoadingDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        sweetLoadingDialog.setTitleText(getString(R.string.str_loading));
        sweetLoadingDialog.setCancelable(false);

        bottomView=findViewById(R.id.view_bottom_yellow);
        chooseTargetLay=(LinearLayout) findViewById(R.id.lay_choose_target);
        myFeedLay=(LinearLayout) findViewById(R.id.lay_my_feed);
        petFeedLay=(LinearLayout) findViewById(R.id.lay_pet_feed);
        myFeedLay.setOnClickListener(selectListener);
        petFeedLay.setOnClickListener(selectListener);
        petFeedTxt=(TextView) findViewById(R.id.tv_pet_feed);

        addPictureImg=(ImageView) findViewById(R.id.iv_add_picture_feed);
        addPictureImg.setOnClickListener(addPhotoListener);
        addVideoImg=(ImageView) findViewById(R.id.iv_add_video_feed);
        addVideoImg.setOnClickListener(addVideoListener);
        
        // A pet passed in by the caller preselects the pet target, so the user can send without
        // opening the selector.
        petBO=getIntent().getParcelableExtra("pet");
        if(petBO!=null){
        	this.feedType=2;
        	updateSelectUi(petBO.getNickname());
        }
    }

    /**
     * A tap on own-feed sets feedType at once, while a tap on pet only opens the dialog; feedType
     * changes later, when the dialog's event arrives.
     */
    private OnClickListener selectListener=new OnClickListener() {

        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.lay_my_feed){
                feedType=1;
                updateSelectUi(null);
            }else if(v.getId()==R.id.lay_pet_feed){
                Dialog dialog = new PetListDialog(mContext);
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    };

    private OnClickListener addPhotoListener=new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Moving from a chosen video to pictures asks first; contentType does not change until
            // a picture result actually arrives.
            if(contentType==3){
                SweetAlertDialog tipDialog=new SweetAlertDialog(mContext, SweetAlertDialog.CUSTOM_IMAGE_TYPE).setTitleText("提示")
                        .setContentText("您确定放弃选择的视频选择图片吗?").setConfirmText("确定").setCancelText("取消")
                        .showCancelButton(true)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                toMultiImageSelectorActivity();
                            }
                        });
                tipDialog.show();	
            }else{
                toMultiImageSelectorActivity();
            }
        }
    };

    private OnClickListener addVideoListener=new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The recorder service comes from the application object; when it is absent, a toast
            // is shown and nothing opens.
            if(application.getQupaiService()==null){
                Toast.makeText(mContext, "短视频功能开启失败,请稍后再试", Toast.LENGTH_LONG).show();
            }else{
                // Moving from a picture to video asks first; both paths open the record page with
                // request code 5, which onActivityResult handles as the video branch.
                if(contentType==2){
                    SweetAlertDialog tipDialog=new SweetAlertDialog(mContext, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                    .setTitleText("提示")
                            .setContentText("您确定放弃选择的照片选择视频吗?")
                            .setConfirmText("确定")
                            .setCancelText("取消")
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    //	选择视频
                                    application.getQupaiService()
                                            .showRecordPage(AddFeedActivity.this, 5, true);
                                }
                            });
                    tipDialog.show();
                }else{
                    //	选择视频
                    application.getQupaiService().showRecordPage(AddFeedActivity.this, 5, true);
                }                
            }
        }
    };

    private OnClickListener sendFeedListener=new OnClickListener() {

        @Override
        public void onClick(View v) {
            sendFeed();
        }
    };

    /**
     * Makes the preview square and as wide as the device; for example, a 1080-pixel-wide screen
     * gives a 1080 by 1080 preview.
     */
    private void setPictureImg() {
        int w = ActivityUtil.getDeviceWidth(mContext);
        RelativeLayout.LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.width = w;
        params.height = w;
        previewImg.setLayoutParams(params);
    }

    /**
     * One full turn about each view's center over 1000 ms, holding the last frame.
     */
    private void initAnimation(){
        Animation rotateAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5F,
                RotateAnimation.RELATIVE_TO_SELF, 0.5F);
        spinAnimation =new AnimationSet(true);
        spinAnimation.addAnimation(rotateAnimation);
        spinAnimation.setDuration(1000);
        spinAnimation.setFillAfter(true);
    }
    /**
     * The same AnimationSet instance drives both buttons at once.
     */
    private void startAnimation(){
        addPictureImg.startAnimation(spinAnimation);
        addVideoImg.startAnimation(spinAnimation);
    }

    /**
     * feedType 1 highlights the own-feed tab and puts back the default pet label; feedType 2
     * highlights the pet tab and shows petName there. Any other value, including 0, leaves the UI
     * unchanged.
     */
    private void updateSelectUi(String petName){
        if(feedType==1){
            myFeedLay.setBackgroundResource(R.color.main_yellow);
            petFeedLay.setBackgroundResource(R.color.w_white);
            petFeedTxt.setText("宠物动态");
        }else if(feedType==2){
            myFeedLay.setBackgroundResource(R.color.w_white);
            petFeedLay.setBackgroundResource(R.color.main_yellow);
            petFeedTxt.setText(petName);
        }
    }

    /**
     * Request code 2 sends the result to the picture branch of onActivityResult, which reads a
     * single image path from it.
     */
    private void toMultiImageSelectorActivity() {
        Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);

		/*
		 * 是否显示拍照
		 */
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);

		/*
		 * 最大图片选择数量
		 */
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 9);

		/*
		 * 图片选择的模式 EXTRA_SELECT_MODE - 值 0 是单选， 1 是多选。
		 */
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, 0);
        startActivityForResult(intent,2);
    }

    /**
     * The checks run in order: some content, then a network, then a target. A text-only post
     * becomes contentType 1 here. With no target, the choice row shakes, and the bottom view is
     * made visible and run through the hidden animation as a prompt. Otherwise the loading dialog
     * stays up until the save or a failing upload step closes it.
     */
    private void sendFeed(){
        boolean hasContent=false;
        if(contentType!=0){
            hasContent=true;
        }else{
            if(trendContentEdit.getText().length()>0){
                contentType=1;
                hasContent=true;	
            }  
        }
        if(!hasContent){
            Toast.makeText(this, "请添加内容", Toast.LENGTH_SHORT).show();
        }else{
            // A network state of 0 is treated as offline, and nothing is sent.
            if(ActivityUtil.getNetworkState(mContext)==0){
                ActivityUtil.toastShow(mContext, getString(R.string.str_no_network));
                return;
            }else{
                if(feedType==0){
                    Toast.makeText(mContext, "请选择发布对象", Toast.LENGTH_LONG).show();

                    Animation translateAnimation =AnimationUtils.loadAnimation(this, R.anim.shake);
                    chooseTargetLay.startAnimation(translateAnimation);

                    Animation hideAnimation =AnimationUtils.loadAnimation(this, R.anim.hidden);
                    hideAnimation.setFillAfter(true);
                    bottomView.setVisibility(View.VISIBLE);
                    bottomView.startAnimation(hideAnimation);

                }else{
                    sweetLoadingDialog.show();
                    // The picture and video routes both end in their upload callbacks by calling
                    // the three-argument sendFeed with the uploaded URLs.
                    if(contentType==2){
                        uploadImage(feedImageFile);
                    }else if(contentType==3){
                        startUpload();
                    }else{
                        sendFeed(null,null,0);
                        contentType=1;
                    }
                }
            }
        }
    }

    /**
     * Builds the object through appAction and saves it in the background. On failure, only a log
     * is written and the screen stays open with its content. On success, it removes the local
     * picture copy, runs updateStar, and posts UPDATE_TREND for subscribers. It also deletes the
     * recorder draft for a video, then closes.
     */
    private void sendFeed(String picture,String video,long videoduration){
        String content=trendContentEdit.getText().toString();

        AVObject feed = appAction.sendFeed(content,feedType,contentType,petBO,picture,video,videoduration);

        feed.saveInBackground(new SaveCallback() {

            @Override
            public void done(AVException e) {
                sweetLoadingDialog.dismiss();
                if(e!=null){
                    Log.e(TAG, "send feed error",e);
                }else{
                    if(feedImageFile!=null&&feedImageFile.exists()){
                        feedImageFile.delete();
                    }
                    updateStar();
                    if(isFromStarDialog){
                        AVAnalytics.onEvent(mContext, "StarDialog", "Added");
                    }
                    EventBus.getDefault().post(new EventBase(EventBase.UPDATE_TREND));
                    ActivityUtil.toastShow(mContext, getString(R.string.str_add_succeed));
                    if(contentType==3){
                        QupaiService qupaiService = QupaiManager.getQupaiService(mContext);

                        // 删除指定草稿
                        qupaiService.deleteDraft(getApplicationContext(), resultData);
                    }
                    finish();
                }
            }
        });

    }

    /**
     * Skips the cloud call once star has reached the last entry of UserUtil.starLevel. Otherwise
     * the updateStar function returns new star and todayStarCount values, which are copied onto
     * the current user and saved. UPGRADE_STAR is posted only after that save succeeds.
     */
    private void updateStar(){
        currentUser=AVUser.getCurrentUser();
        final int curStar=currentUser.getInt("star");
        if(curStar>=UserUtil.starLevel[UserUtil.starLevel.length-1]){
            return;
        }

        AVCloud.rpcFunctionInBackground("updateStar", null, new FunctionCallback<AVObject>() {
            @Override
            public void done(AVObject object, AVException e) {
                if(e!=null){
                    Log.e(TAG, "update star error",e);
                }else{
                    final int newStar=object.getInt("star");
                    currentUser.put("star",object.getInt("star"));
                    currentUser.put("todayStarCount",object.getInt("todayStarCount"));
                    currentUser.saveInBackground(new SaveCallback() {

                        @Override
                        public void done(AVException saveError) {
                            if(saveError==null){
                                for(int i=0;i<UserUtil.starLevel.length;i++){
                                    // For example, if one starLevel entry is 5 and the function
                                    // returned star 4 with todayStarCount 3, the event is posted
                                    // once and the method returns; otherwise
                                    // UserUtil.showStarDialog decides.
                                    if((newStar+1==UserUtil.starLevel[i])&&currentUser.getInt("todayStarCount")<10){
                                        EventBus.getDefault().post(new EventBase(EventBase.UPGRADE_STAR));
                                        return;
                                    }
                                }
                                if(UserUtil.showStarDialog(currentUser.getInt("star"))){
                                    EventBus.getDefault().post(new EventBase(EventBase.UPGRADE_STAR));
                                }
                            }else{
                                Log.e(TAG, "save user star error",saveError);
                            }
                        }
                    });
                }
            }}
                );
    }

    /**
     * Decodes the file only to read its size for the storage key. For example, user 42 with a
     * 640x480 picture gives 42-feed-<32 hex chars>-640x480. The key goes to the cloud token
     * function and then to the upload. The post's picture URL is the base URL plus the key that
     * comes back. Any failure only logs and closes the loading dialog, so send can be pressed
     * again.
     */
    private void uploadImage(final File file){

        Bitmap imageBitmap=BitmapFactory.decodeFile(file.getAbsolutePath());

        // Taking the dashes out of a random UUID leaves 32 hex characters.
        final String picKey= UUID.randomUUID().toString().replace("-","");
        final String uploadKey=currentUser.getInt("userId")+"-feed-"+picKey+"-"+imageBitmap.getWidth()+"x"+imageBitmap.getHeight();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("bucket",KeyUtil.qiniuBucket());
        params.put("key", uploadKey);
        AVCloud.callFunctionInBackground("getQiniuUploadToken", params, new FunctionCallback<Object>() {

            @Override
            public void done(Object token, AVException e) {
                if(e!=null){
                    Log.e(TAG, "get upload token error",e);
                    sweetLoadingDialog.dismiss();
                }else{
                    UploadManager uploadManager=application.getUploadManager();
                    // The token is passed as a string whatever type the cloud function returned;
                    // the final null means no extra upload options.
                    uploadManager.put(file, uploadKey,String.valueOf(token),new UpCompletionHandler() {

                        @Override
                        public void complete(String key, ResponseInfo info,
                                             JSONObject response) {
                            if(!info.isOK()){
                                Log.e(TAG,"7 上传失败 code:"+info.statusCode+" | "+info.error);
                                sweetLoadingDialog.dismiss();
                            }else{
                                sendFeed(KeyUtil.qiniuBaseUrl()+key,null,0);
                            }
                        }
                    }, null);
                }
            }
        });
    }

    /**
     * Needs a stored access token. Without one, it starts a new auth request and closes the
     * dialog, so the user has to press send again after auth finishes.
     */
    private void startUpload() {
        final String access_token=PrefUtil.getPrefStr(mContext, PrefUtil.QUPAI_ACCESS_TOKEN);
        if (null==access_token) {
            Toast.makeText(this, "token 获取失败 重新获取", Toast.LENGTH_SHORT).show();
            //	重新获取token
            QupaiUtil.initAuth(mContext);
            sweetLoadingDialog.dismiss();
        }else{
            UploadService uploadService = UploadService.getInstance();
            uploadService.setQupaiUploadListener(new QupaiUploadListener() {

                @Override
                public void onUploadProgress(String uuid, long uploaded,
                                             long total) {
                    // Progress is only logged; the loading dialog shows no percentage.
                    Log.e(TAG, "uuid:" + uuid + " uploadBytes:" + uploaded
                            + " totalBytes:" + total);
                }

                @Override
                public void onUploadError(String uuid, int responseCode, String meesage) {
                    // The dialog and toast are handed to the Handler made with the activity, so
                    // they run on its thread. The stored token is also dropped and auth restarted,
                    // so the next try uses a fresh token.
                    Log.e(TAG, "uuid:" + uuid + " errorCode:" + responseCode
                            + " meesage:" + meesage);
                    Message msg=new Message();
                    msg.what=1;
                    handler.sendMessage(msg);
                    PrefUtil.deletePref(mContext,PrefUtil.QUPAI_ACCESS_TOKEN);
                    QupaiUtil.initAuth(mContext);
                }

                @Override
                public void onUploadComplte(String uuid, int responseCode,
                                            String responseMessage) {
                    //		发布动态
                    videoUrl="http://"+KeyUtil.qupaiDomain()+"/v/"+responseMessage+".mp4?token="+access_token;
                    // Both URLs use the id returned in responseMessage plus the access token; the
                    // post's picture field gets the .jpg and its video field the .mp4.
                    videoImageUrl="http://"+KeyUtil.qupaiDomain()+"/v/"+responseMessage+".jpg?token="+access_token;
                    sendFeed(videoImageUrl,videoUrl,videoDuration);
                }

            });
            // Only the first thumbnail path is uploaded, and the tag is the current user's numeric
            // userId.
            QupaiUploadTask task = uploadService.createTask(mContext,
                    Constant.PET_UUID, // user's identity in your application
                    new File(videoPath), // video's path
                    new File(thumbnailPaths[0]), // video's thumbnail path
                    access_token, // access token
                    String.valueOf(AVUser.getCurrentUser().getInt("userId")), // a tag
                    0, // privacy
                    "tags", // video's tags
                    "描述"); // video's description
            uploadService.startUpload(task);
        }
    }

    /**
     * The only handled message is what 1, which onUploadError sends.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                sweetLoadingDialog.dismiss();
                Toast.makeText(AddFeedActivity.this, "网络似乎不给力哦,请去草稿箱找到视频再试一次吧", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Closes at once only when the text is empty and no media has been chosen; otherwise it asks
     * for confirmation first.
     */
    private void confirmFinish(){
        String contentStr=trendContentEdit.getText().toString();
        if(contentStr.length()<=0&&contentType==0){
            finish();
        }else{
            SweetAlertDialog confirmDialog=new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
            confirmDialog.setTitleText("提示");
            confirmDialog.setConfirmText(mContext.getString(R.string.str_confirm));
            confirmDialog.setContentText("确定退出编辑吗?");
            confirmDialog.setCancelText("取消");
            confirmDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                    finish();
                }
            });
            confirmDialog.setCancelable(false);
            confirmDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result resizes the preview first; request 2 is the picture branch and 5 the video
        // branch, and a cancelled result changes nothing.
        if(resultCode==RESULT_OK){
            setPictureImg();
            if(requestCode==2){
                try {
                    String imgPath = ActivityUtil.getImageUrl(data);
                    Bitmap smallBitmap = ActivityUtil.getSmallBitmap(imgPath);
                    previewImg.setImageBitmap(smallBitmap);
                    // The file name depends only on the user's objectId, so each new pick
                    // overwrites the same file.
                    String photoFileName = "feed_" + AVUser.getCurrentUser().getObjectId() + ".png";
                    feedImageFile=ActivityUtil.saveFileToSdCard(mContext,smallBitmap,photoFileName);
                    // Only a picture that was read and saved makes this a picture feed.
                    contentType=2;
                } catch (Exception e) {
                    // If reading or saving fails, contentType keeps its earlier value, so an older
                    // video choice stays in place.
                    Log.e(TAG, "get image error",e);
                    Toast.makeText(mContext, "您选的图片有问题哦，重新选个吧.", Toast.LENGTH_LONG).show();
                }				
            }else if(requestCode==5){
                //	短视频信息数据回调
                contentType=3;
                // contentType is switched to video before the result is parsed.
                RecordResult result = new RecordResult(data);

                videoPath = result.getPath(); // 获取视频的路径
                thumbnailPaths = result.getThumbnail(); // 获取视频的缩略图的路径
                videoDuration = result.getDuration(); // 视频的时长
                previewImg.setImageURI(Uri.parse(thumbnailPaths[0])); // 在UI上显示缩略图

                // Kept so deleteDraft can remove this recording once the post has saved.
                resultData = data;
            }
        }
    }

    /**
     * Receives the pet picked in PetListDialog; events that carry no bean are ignored here.
     */
    public void onEventMainThread(EventBase event) {
        if(event.getAVBean()!=null){
            petBO=(PetBO) event.getAVBean();
            feedType=2;
            updateSelectUi(petBO.getNickname());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The first back press goes through confirmFinish; repeat events from a held key fall
        // through to the default handling.
        if(keyCode== KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0)
        {
            confirmFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
