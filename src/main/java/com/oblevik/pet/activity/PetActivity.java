/*
 * Shows one pet's profile as a scrolling header above a pull-to-refresh list of that pet's feed
 * entries, loaded ten at a time. The pet arrives as the parcelable "pet" extra. initialize builds
 * the views, wires the owner-only controls and loads page 0. Pulling down reloads from page 0, and
 * reaching the last row appends the page at curPage. The heart toggles between the likeIt and
 * cancelLike listeners, each calling a cloud function and adjusting a local counter on success.
 * Changing the avatar chains a confirm dialog, image picker, crop, upload token, Qiniu upload and
 * a save of the pet record. EventBus events redraw the header or reload the feed.
 */
package com.oblevik.pet.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblevik.pet.R;
import com.oblevik.pet.adapter.PetFeedAdapter;
import com.oblevik.pet.base.ActionbarBaseActivity;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.utils.ActivityUtil;
import com.oblevik.pet.utils.KeyUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONObject;

/**
 * 宠物详情页
 */
public class PetActivity extends ActionbarBaseActivity {
    private static String TAG = PetActivity.class.getSimpleName();

    /**
     * actionType values for queryPetTrend: REFRESH resets curPage and replaces the list once new
     * data arrives, MORE appends to it.
     */
    private final static int STATE_REFRESH = 0;
    private final static int STATE_MORE = 1;

    private PullToRefreshListView mRefreshList;
    private PetFeedAdapter mAdapter;
    private List<FeedBD> feeds = new ArrayList<>();
    private ProgressBar progressbarPb;
    /**
     * Index of the next page to request. It is reset to 0 and then incremented after each
     * non-empty result, so after a refresh it is 1 and after two pages it is 2.
     */
    private int curPage = 0;

    private TextView petNameTxt, likeCountTxt, featureTxt, masterTxt;
    private ImageView loveImg, petAvatarImg, petGenderImg, userIconImg;
    private LinearLayout addPetTrendLay;
    private View divisionView;

    private PetBO petBO;
    /**
     * Local copy of the pet's "likeCount". It is changed by one on each successful like or dislike
     * and is not reread from the server.
     */
    private int likeCount = 0;
    /**
     * Kept in a field so addPhotoListener can dismiss the dialog that invoked it.
     */
    private SweetAlertDialog sweetAlertDialog;

    @Override
    protected int initLayout() {
        return R.layout.lv_pulltorefresh;
    }

    @Override
    protected void initialize() {
        // Precondition: the intent must carry a "pet" extra, since every later step dereferences
        // petBO. initView must run before initEvent and queryPetTrend because both use the views
        // it assigns.
        petBO = getIntent().getParcelableExtra("pet");

        initView();
        initEvent();
        queryPetTrend(0, STATE_REFRESH);
    }

    private void initView() {
        // Registration is what lets onEventMainThread receive EventBase posts.
        EventBus.getDefault().register(this);

        // The profile layout is inflated on its own and added as the list header, so it scrolls
        // together with the feed rows.
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.activity_pet, null);

        petNameTxt = (TextView) rootView.findViewById(R.id.tv_pet_name);
        likeCountTxt = (TextView) rootView.findViewById(R.id.tv_like_it_usernumber);
        featureTxt = (TextView) rootView.findViewById(R.id.tv_feature);
        masterTxt = (TextView) rootView.findViewById(R.id.tv_master);
        loveImg = (ImageView) rootView.findViewById(R.id.iv_love);
        petAvatarImg = (ImageView) rootView.findViewById(R.id.iv_avatar);
        petGenderImg = (ImageView) rootView.findViewById(R.id.tv_pet_gender);
        addPetTrendLay = (LinearLayout) rootView.findViewById(R.id.lay_add_pet_trend);
        userIconImg = (ImageView) rootView.findViewById(R.id.iv_user);
        divisionView = rootView.findViewById(R.id.view_boundary);

        // The footer holds the progress bar that queryPetTrend shows while a page loads.
        View footerView = LayoutInflater.from(mContext).inflate(R.layout.loading_view, null);
        progressbarPb = (ProgressBar) footerView.findViewById(R.id.pb_progressbar);

        mAdapter = new PetFeedAdapter(feeds, mContext);
        mRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mRefreshList.setOnRefreshListener(refreshListener);
        mRefreshList.setOnLastItemVisibleListener(lastItemVisibleListener);
        // Only pull-down refresh is enabled. Paging comes from lastItemVisibleListener rather than
        // a pull from the end.
        mRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        ListView actualListView = mRefreshList.getRefreshableView();
        actualListView.addHeaderView(rootView);
        actualListView.addFooterView(footerView);
        actualListView.setAdapter(mAdapter);

        // Until this asynchronous count returns, loveImg has no click listener from this class, so
        // taps on the heart do nothing.
        checkIsLike();
    }

    private void initEvent() {
        // Owner check by object id: only the pet's master gets avatar changing, name editing, the
        // add-trend row and a user icon that opens their own page.
        if (currentUser.getObjectId().equals(petBO.getMaster().getObjectId())) {
            petAvatarImg.setOnClickListener(setAvatar);
            petNameTxt.setOnClickListener(toPetInfo);
            divisionView.setVisibility(View.VISIBLE);
            addPetTrendLay.setVisibility(View.VISIBLE);
            addPetTrendLay.setOnClickListener(toAddTrend);
            userIconImg.setOnClickListener(toCurrentMaster);
        }

        if (petBO.getAvatar() != null) {
            Picasso.with(mContext).load(petBO.getAvatar())
                    .transform(ActivityUtil.corner(mContext, 1, 100))
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .into(petAvatarImg);
        }

        setMasterInfo();

        petNameTxt.setText(petBO.getNickname());
        likeCountTxt.setOnClickListener(toUserList);

        // An empty feature string shows a fixed placeholder sentence instead.
        if (petBO.getFeature().length() > 0) {
            featureTxt.setText(petBO.getFeature());
        } else {
            featureTxt.setText("主人真懒，也不写点什么！");
        }
        // Gender 1 selects the male icon and 2 the female icon. Any other value leaves the image
        // view untouched.
        if (petBO.getGender() == 1) {
            petGenderImg.setImageResource(R.drawable.icon_sex_man);
        } else if (petBO.getGender() == 2) {
            petGenderImg.setImageResource(R.drawable.icon_sex_women);
        }

        likeCount = petBO.getInt("likeCount");
        likeCountTxt.setText(String.valueOf(likeCount));
    }

    /**
     * Requests one page of ten feed entries for this pet. A non-empty page triggers a second query
     * for the current user's Praise records before the entries are merged. An empty page clears
     * the list only on refresh, and on load-more it leaves both the list and curPage unchanged.
     * Failures toast and end the refresh.
     */
    private void queryPetTrend(final int page, final int actionType) {
        progressbarPb.setVisibility(View.VISIBLE);
        appAction.queryPetFeedById(petBO.getObjectId(), 2, page, 10)
                .findInBackground(new FindCallback<FeedBD>() {
                    @Override
                    public void done(final List<FeedBD> response, AVException e) {
                        progressbarPb.setVisibility(View.GONE);
                        if (e != null) {
                            Log.e(TAG, "query pet trend error", e);
                            Toast.makeText(PetActivity.this, getString(R.string.str_failure), Toast.LENGTH_SHORT).show();
                            refreshComlete();
                        } else {
                            if (response.size() > 0) {
                                // The query covers all of the current user's Praise rows, not only
                                // those for the loaded feeds. The adapter receives the whole set.
                                AVQuery<AVObject> query = AVQuery.getQuery("Praise");
                                query.whereEqualTo("user", AVUser.getCurrentUser());
                                query.findInBackground(new FindCallback<AVObject>() {
                                    @Override
                                    public void done(List<AVObject> list, AVException e) {
                                        if (e == null) {
                                            // A failed praise query is only logged; the feed
                                            // entries are still added below.
                                            mAdapter.setPraiseFeeds(list);
                                        } else {
                                            Log.e(TAG, "query praise data error");
                                        }

                                        // The clear happens inside the inner callback, so the old
                                        // rows stay visible until replacements arrive. Example:
                                        // refreshing with curPage 3 sets curPage to 0, clears,
                                        // adds ten entries, and ends with curPage 1.
                                        if (actionType == STATE_REFRESH) {
                                            curPage = 0;
                                            feeds.clear();
                                        }

                                        feeds.addAll(response);
                                        mAdapter.notifyDataSetChanged();
                                        curPage++;
                                    }
                                });
                            } else if (actionType != STATE_MORE) {
                                if (actionType == STATE_REFRESH && feeds.size() > 0) {
                                    feeds.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                            // Runs right after the praise query is started, so the pull indicator
                            // can close before the new rows are shown.
                            refreshComlete();
                        }
                    }
                });
    }

    /**
     * Fills the master's name, truncating anything over six characters. For example, an
     * eight-character nickname becomes its first six characters plus "...". The name is left unset
     * when null. Clicks open the viewer's own page for their own pet, otherwise the master's page.
     */
    private void setMasterInfo() {
        AVUser user = petBO.getMaster();
        String nickname = user.getString("nickname");
        if (nickname != null) {
            if (nickname.length() > 6) {
                nickname = nickname.substring(0, 6) + "...";
            }
            masterTxt.setText(nickname);
        }
        // For the viewer's own pet, userIconImg keeps the toCurrentMaster listener set in
        // initEvent. For other pets both views get separate toMaster listeners.
        if (user.equals(currentUser)) {
            masterTxt.setOnClickListener(toCurrentMaster);
        } else {
            masterTxt.setOnClickListener(toMaster(user));
            userIconImg.setOnClickListener(toMaster(user));
        }
    }

    private View.OnClickListener setAvatar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Confirming hands over to addPhotoListener, which opens the picker.
            sweetAlertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                    .setTitleText("修改头像")
                    .setContentText("您确定要修改头像吗")
                    .setConfirmText("确定")
                    .setCancelText("取消")
                    .showCancelButton(true)
                    .setConfirmClickListener(addPhotoListener);
            sweetAlertDialog.show();
        }
    };
    private SweetAlertDialog.OnSweetClickListener addPhotoListener = new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(SweetAlertDialog sDialog) {
            // Dismisses through the field, which holds the same dialog passed in as sDialog.
            sweetAlertDialog.dismiss();
            Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);
            intent.putExtra("show_camera", true);
            intent.putExtra("max_select_count", 9);
            // Single-selection mode. The chosen path comes back to onActivityResult under request
            // code 1.
            intent.putExtra("select_count_mode", MultiImageSelectorActivity.MODE_SINGLE);
            startActivityForResult(intent, 1);
        }
    };

    /**
     * Sends a like for this pet through the "likeIt" cloud function. The heart is unclickable
     * while the call runs so a second tap cannot send a duplicate. It is re-enabled on both
     * success and failure. On success the icon and listener switch to cancelLike.
     */
    private View.OnClickListener likeIt = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loveImg.setClickable(false);
            Map<String, Object> params = new HashMap<>();
            params.put("petId", petBO.getObjectId());
            AVCloud.callFunctionInBackground("likeIt", params, new FunctionCallback() {
                @Override
                public void done(Object o, AVException e) {
                    loveImg.setClickable(true);
                    if (e != null) {
                        Log.e(TAG, "likeIt ~ error", e);
                        Toast.makeText(mContext, "操作失败，请稍后再试", Toast.LENGTH_LONG).show();
                    } else {
                        loveImg.setImageResource(R.drawable.icon_love2);
                        loveImg.setOnClickListener(cancelLike);
                        likeCount++;
                        likeCountTxt.setText(likeCount + "");
                    }
                }
            });
        }
    };

    /**
     * Mirror of likeIt using the "dislike" cloud function. On success the icon and listener switch
     * back to likeIt, and likeCount is decremented.
     */
    private View.OnClickListener cancelLike = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loveImg.setClickable(false);
            Map<String, Object> params = new HashMap<>();
            params.put("petId", petBO.getObjectId());
            AVCloud.callFunctionInBackground("dislike", params, new FunctionCallback() {
                @Override
                public void done(Object object, AVException e) {
                    loveImg.setClickable(true);
                    if (e != null) {
                        Log.e(TAG, "dislike ~ error", e);
                        Toast.makeText(mContext, "操作失败，请稍后再试", Toast.LENGTH_LONG).show();
                    } else {
                        loveImg.setImageResource(R.drawable.icon_love);
                        loveImg.setOnClickListener(likeIt);
                        likeCount--;
                        likeCountTxt.setText(likeCount + "");
                    }
                }
            });
        }
    };

    /**
     * Opens AddFeedActivity with the whole pet object.
     */
    private View.OnClickListener toAddTrend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("pet", petBO);
            startActivity(intent.setClass(mContext, AddFeedActivity.class));
        }
    };

    /**
     * Passes only the pet's object id to UserListActivity.
     */
    private View.OnClickListener toUserList = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("petId", petBO.getObjectId());
            startActivity(intent.setClass(mContext, UserListActivity.class));
        }
    };

    /**
     * Opens UserActivity without a "user" extra, in contrast to toMaster, which passes the user.
     */
    private View.OnClickListener toCurrentMaster = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(mContext, UserActivity.class));
        }
    };

    private View.OnClickListener toPetInfo = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(mContext, ModificationPetInfoActivity.class);
            intent.putExtra("pet", petBO);
            startActivity(intent);
        }
    };


    /**
     * 下拉刷新监听
     */
    public PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // A network state of 0 is treated as offline: a toast is shown and the pull is ended
            // without querying.
            if (ActivityUtil.getNetworkState(mContext) == 0) {
                Toast.makeText(mContext, R.string.str_no_network, Toast.LENGTH_LONG).show();
                refreshComlete();
            } else {
                queryPetTrend(0, STATE_REFRESH);
            }
        }
    };

    /**
     * 加载更多监听
     */
    private PullToRefreshBase.OnLastItemVisibleListener lastItemVisibleListener = new PullToRefreshBase.OnLastItemVisibleListener() {
        @Override
        public void onLastItemVisible() {
            // Requests page curPage in append mode. For example, after pages 0 and 1 have loaded,
            // this asks for page 2.
            queryPetTrend(curPage, STATE_MORE);
        }
    };

    /**
     * 100毫秒后结束刷新
     */
    private void refreshComlete() {
        // The Handler binds to the calling thread's Looper, so onRefreshComplete runs later on
        // that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mRefreshList.onRefreshComplete();
            }
        }, 100);
    }

    /**
     * Counts Like rows that pair the current user with this pet. Any count above zero means the
     * pet is liked and sets the heart to the cancelLike state. On error only a log entry is
     * written and the heart gets no listener.
     */
    private void checkIsLike() {
        AVQuery<AVObject> query = AVQuery.getQuery("Like");
        query.whereEqualTo("user", currentUser);
        query.whereEqualTo("pet", petBO);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, AVException e) {
                if (e != null) {
                    Log.e(TAG, "isLike error", e);
                } else {
                    if (count > 0) {
                        loveImg.setImageResource(R.drawable.icon_love2);
                        loveImg.setOnClickListener(cancelLike);
                    } else {
                        loveImg.setImageResource(R.drawable.icon_love);
                        loveImg.setOnClickListener(likeIt);
                    }
                }
            }
        });
    }

    /**
     * Builds a new listener that captures the given user and opens UserActivity with it as the
     * "user" extra.
     */
    private View.OnClickListener toMaster(final AVUser user) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("user", user);
                intent.setClass(mContext, UserActivity.class);
                startActivity(intent);
            }
        };
    }

    /**
     * Uploads the cropped image and stores its URL on the pet. The storage key is userId, then
     * "-pet-avatar-", then a UUID with its dashes removed, making it unique per upload. For
     * example, userId 42 gives "42-pet-avatar-" followed by 32 hex characters. The chain runs in
     * order: fetch a token for that bucket and key, upload, save the pet, then redraw. Each step
     * runs only if the one before it succeeded.
     */
    public void upAndSetAvatar(final String avatarPath) {
        String uuid = UUID.randomUUID().toString().replace("-", "");
        final String avatarKey = currentUser.getInt("userId") + "-pet-avatar-" + uuid;

        Map<String, Object> params = new HashMap<>();
        params.put("bucket", KeyUtil.qiniuBucket());
        params.put("key", avatarKey);
        AVCloud.callFunctionInBackground("getQiniuUploadToken", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object token, AVException e) {
                if (e != null) {
                    Log.e(TAG, "get upload token error", e);
                    ActivityUtil.toastShow(mContext, getString(R.string.str_sync_avatar_defeated));
                } else {
                    UploadManager uploadManager = application.getUploadManager();
                    // The token object is passed as its string form. The final null means no extra
                    // upload options.
                    uploadManager.put(avatarPath, avatarKey, String.valueOf(token), new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            if (!info.isOK()) {
                                Log.e(TAG, "7 上传失败 code:" + info.statusCode + " | " + info.error);
                                ActivityUtil.toastShow(mContext, getString(R.string.str_sync_avatar_defeated));
                            } else {
                                // The public URL is the configured base URL joined with the key
                                // reported by the upload.
                                final String avatarUrl = KeyUtil.qiniuBaseUrl() + key;

                                // The URL is put on the local petBO before saving, so it stays
                                // there even if the save fails.
                                petBO.put("avatar", avatarUrl);
                                petBO.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e != null) {
                                            ActivityUtil.toastShow(mContext, getString(R.string.str_sync_avatar_defeated));
                                            Log.e(TAG, "updataAvatar", e);
                                        } else {
                                            Picasso.with(mContext).load(avatarUrl)
                                                    .transform(ActivityUtil.corner(mContext, 1, 100))
                                                    .placeholder(R.drawable.placeholder_transparency)
                                                    .error(R.drawable.default_avatar)
                                                    .into(petAvatarImg);
                                            // This pushes the current user's own nickname and
                                            // avatar into the RongIM cache, not the pet's. A user
                                            // without an avatar gets no portrait.
                                            String userAvatar = currentUser.getString("avatar");
                                            RongIM.getInstance().refreshUserInfoCache(new UserInfo(currentUser.getObjectId(),
                                                    currentUser.getString("nickname"),
                                                    userAvatar == null ? null : Uri.parse(userAvatar)));
                                            ActivityUtil.toastShow(mContext, getString(R.string.str_sync_avatar_succeed));
                                            // UPDATE_USER carries the new avatar URL to the other
                                            // subscribers.
                                            EventBase eventBase = new EventBase(EventBase.UPDATE_USER);
                                            eventBase.setStr(avatarUrl);
                                            EventBus.getDefault().post(eventBase);
                                            ActivityUtil.toastShow(mContext, getString(R.string.str_sync_avatar_succeed));
                                        }
                                    }
                                });
                            }
                        }
                    }, null);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, and super.onActivityResult is reached only in that
        // case.
        if (resultCode == RESULT_OK) {
            Uri uri;
            switch (requestCode) {
                // Picker result: the path must point to an existing, non-empty file before it is
                // sent to crop under request code 2.
                case 1:
                    File file = new File(ActivityUtil.getImageUrl(data));
                    if (file.exists() && file.length() > 0) {
                        uri = Uri.fromFile(file);
                        ActivityUtil.startCrop(this, 2, uri);
                    }
                    break;
                case 2:
                    // Crop result: the bitmap comes from the "data" extra. It is written under a
                    // file name fixed per user, so each new avatar overwrites that user's previous
                    // file before upload.
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras == null) {
                            return;
                        }
                        Bitmap bitmap = extras.getParcelable("data");
                        String fileName = "pet_avatar_" + AVUser.getCurrentUser().getObjectId() + ".png";
                        File avatarFile = ActivityUtil.saveFileToSdCard(mContext, bitmap, fileName);
                        upAndSetAvatar(avatarFile.getAbsolutePath());
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onEventMainThread(EventBase event) {
        // UPDATE_PET replaces petBO and redraws the name, feature and gender. The feature is set
        // as-is here, without the placeholder text used in initEvent.
        if (event.getId() == EventBase.UPDATE_PET) {
            // Only name, feature and gender are redrawn; the avatar and like count keep their
            // current values.
            petBO = (PetBO) event.getAVBean();
            petNameTxt.setText(petBO.getNickname());
            featureTxt.setText(petBO.getFeature());
            if (petBO.getGender() == 1) {
                petGenderImg.setImageResource(R.drawable.icon_sex_man);
            } else if (petBO.getGender() == 2) {
                petGenderImg.setImageResource(R.drawable.icon_sex_women);
            }
        } else if (event.getId() == EventBase.DELETE_FEED ||
                event.getId() == EventBase.UPDATE_TREND) {
            // DELETE_FEED and UPDATE_TREND reload the feed from page 0.
            queryPetTrend(0, STATE_REFRESH);
        }
    }

    @Override
    protected String setTitle() {
        return getString(R.string.title_pet);
    }
}
