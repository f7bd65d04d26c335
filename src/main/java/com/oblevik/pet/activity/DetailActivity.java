/*
 * Shows one feed post with its author, optional pet, image or video, the users who praised it and
 * a paged list of comments, and lets the viewer praise, comment, reply and, for their own post or
 * comment, delete. The post comes either as a parcelled feed or as an id that is fetched from the
 * cloud first; both paths then run initView, initEvent, queryComment and initMenu in that order,
 * because each later step uses views or the feed set by an earlier one. Comments, replies, praise
 * and comment deletion go through cloud functions, and the local lists commData and praiseUserList
 * change only after a call succeeds. Deleting a comment takes two steps: tapping one's own comment
 * opens a selection screen, and a local broadcast received here runs the delete. Video state is
 * polled once a second by a Timer whose ticks go through a main-thread Handler that toggles the
 * spinner and cover image.
 */
package com.oblevik.pet.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.oblevik.pet.R;
import com.oblevik.pet.adapter.CommentAdapter;
import com.oblevik.pet.adapter.PraiseUsersAdapter;
import com.oblevik.pet.base.ActionbarBaseActivity;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.bean.CommentBO;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.ui.ButtomSelectPop;
import com.oblevik.pet.ui.NoScroolGridView;
import com.oblevik.pet.ui.dialog.StarInfoDialog;
import com.oblevik.pet.utils.ActivityUtil;
import com.oblevik.pet.utils.QiniuUtil;
import com.oblevik.pet.utils.TimeUtil;
import com.oblevik.pet.utils.UserUtil;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 动态 ～ 详情界面
 */
public class DetailActivity extends ActionbarBaseActivity {

    /**
     * Log tag shared by all error and debug logs in this screen.
     */
    private static String TAG = DetailActivity.class.getSimpleName();

    //标记宠物品种
    int[] species = {R.drawable.pet_dog, R.drawable.pet_cat, R.drawable.pet_hare,
            R.drawable.pet_birds, R.drawable.pet_shiri, R.drawable.pet_tortoise,
            R.drawable.pet_unknown};
    /**
     * Set from the "feedId" extra or, when that is absent, from the parcelled feed; used as the
     * key for comments, praise and comment deletion.
     */
    private String feedId;

    /**
     * Header views, looked up in initView from the inflated header layout; they stay null until
     * initView has run, so callbacks must not touch them earlier.
     */
    LinearLayout petLay;
    ImageView petAvatarImg; // 动态宠物头像
    TextView petNickname;
    ImageView userAvatarImg; //用户头像
    ImageView petSpeciesImg; // 宠物品种头像
    ImageView starImg; //星级图标
    ImageView praiseImg; //点赞图片按钮
    TextView userNameTxt; //用户昵称
    TextView createAtTxt;
    TextView contentTxt;
    EditText commentEdit; // 评论输入框
    Button commentBtn; // 添加评论
    TextView commentCount; //评论数
    LinearLayout detailMainLay;

    /**
     * User a new comment is aimed at; starts as the feed author, becomes a comment's author when
     * replying, and goes back to the feed author after each successful comment.
     */
    private AVUser targetUser; //目标用户
    private FeedBD feed; //动态对象


    //动态内容图片
    private ImageView trendImg;
    //视频播放显示
    private VideoView feedVideo;
    private ImageView videoImage;
    private ImageView playImage;
    private ProgressBar progressBar;
    /**
     * Created up front so onStop can always cancel it, even if the video was never played.
     */
    private Timer timer = new Timer();
    /**
     * Only created for video feeds, in initView; CheckVideoPlaying posts to it.
     */
    private Handler handler;
    //广播
    private IntentFilter filter;
    /**
     * Receiver and filter are registered in onStart and unregistered in onStop.
     */
    private ReceiveBroadCast receiveBroadCast;
    private CommentAdapter mAdapter;
    private PraiseUsersAdapter mPraiseAdapter;
    private ListView listView;
    private View boundaryView;

    /**
     * Last comment tapped in the list; ReceiveBroadCast reads it to know which comment to delete.
     */
    private CommentBO selectedComment; //当前选中的评论对象

    /**
     * 1 means a plain comment on the feed, 2 a reply to a comment's author, as set through
     * setCommentTarget.
     */
    private int commentType = 1;
    /**
     * Index of the next comment page to fetch; queryComment increments it up front and steps it
     * back on error or an empty page, so the next request repeats the same skip.
     */
    private int pageNum = 0;
    /**
     * Page size; with pageNum 2 the query skips 20 comments and returns at most 10.
     */
    private int limit = 10;
    /**
     * ListView position of the comment picked for deletion; positions count the header view, so
     * the matching commData index is adapterLocation - 1.
     */
    private int adapterLocation;
    /**
     * Backing list for CommentAdapter; pages are appended here, and the delete receiver removes
     * from it directly.
     */
    private List<CommentBO> commData = new ArrayList<>();
    /**
     * Backing list for the praise grid; filled by the praise-user query and prepended to after a
     * successful praise.
     */
    private List<AVObject> praiseUserList = new ArrayList<>();

    //初始化布局
    protected int initLayout() {
        // Layout holding the list and the comment bar; header and footer are added to the list in
        // initView.
        return R.layout.layout_listview;
    }

    //初始动态详情数据
    protected void initialize() {
        // Receiver and filter are made here so onStart can register them even while the feed is
        // still being fetched.
        receiveBroadCast = new ReceiveBroadCast();
        // Only broadcasts with this action reach the receiver, and only local ones, since it is
        // registered through LocalBroadcastManager.
        filter = new IntentFilter("com.pet.delete.feed");
        //默认隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        //获取跳转传过来的动态Id
        feedId = getIntent().getStringExtra("feedId");
        // May be null when a feedId extra is given; in that case the feed comes from queryFeed
        // instead.
        feed = getIntent().getParcelableExtra("feed");

        // An explicit id wins; the views are then built only once the cloud fetch returns. Without
        // an id the feed extra must be present, or getObjectId fails.
        if (feedId != null) {
            queryFeed(); //根据动态Id获取动态对象
        } else {
            // Same order as in queryFeed: views first, since initEvent, queryComment and initMenu
            // all write to them.
            feedId = feed.getObjectId();
            targetUser = feed.getAuthor();
            initView();
            initEvent();
            queryComment();
            initMenu();
        }
    }

    /**
     * listView 添加头部布局
     */
    private void initView() {
        // Inflated without a parent because it is added to the ListView as its header.
        View headView = LayoutInflater.from(mContext).inflate(R.layout.activity_detail, null);

        petLay = (LinearLayout) headView.findViewById(R.id.lay_pet);
        petNickname = (TextView) headView.findViewById(R.id.tv_pet_nickname);
        petAvatarImg = (ImageView) headView.findViewById(R.id.iv_pet_avatar);
        petSpeciesImg = (ImageView) headView.findViewById(R.id.iv_pet_species);
        starImg = (ImageView) headView.findViewById(R.id.iv_star);
        boundaryView = headView.findViewById(R.id.view_boundary);
        trendImg = (ImageView) headView.findViewById(R.id.iv_trend_img);
        feedVideo = (VideoView) headView.findViewById(R.id.vv_feed_video);
        progressBar = (ProgressBar) headView.findViewById(R.id.pb_progressbar);
        commentCount = (TextView) headView.findViewById(R.id.tv_comment_count);
        detailMainLay = (LinearLayout) headView.findViewById(R.id.lay_detail_main);

        if (feed.getInt("contentType") == 1) {
        }
        // 视频
        if (feed.getInt("contentType") == 3) {
            // Video feeds hide the still image and show a cover picture with a play button over
            // the video view.
            trendImg.setVisibility(View.GONE);
            // Square side is screen width minus 16dp; e.g. 1080px at density 3 gives 1080 - 48 =
            // 1032, so both cover and video are 1032×1032.
            int horizontalPadding = ActivityUtil.dip2px(mContext, 16);
            int width = ActivityUtil.getDeviceWidth(mContext) - horizontalPadding;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
                    .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.width = width;
            layoutParams.height = width;
            playImage = (ImageView) headView.findViewById(R.id.iv_play);
            playImage.setVisibility(View.VISIBLE);
            videoImage = (ImageView) headView.findViewById(R.id.iv_video_image);
            videoImage.setVisibility(View.VISIBLE);
            //图片
            Picasso.with(mContext).load(feed.getString("imageUrl"))
                    .placeholder(R.color.g_light_gray).error(R.color.g_light_gray).into(videoImage);
            // Cover and video share the same params, so the cover sits exactly over the video
            // until playback starts.
            videoImage.setLayoutParams(layoutParams);
            //视频
            Uri uri = Uri.parse(feed.getString("videoUrl"));
            feedVideo.setLayoutParams(layoutParams);
            feedVideo.setVisibility(View.VISIBLE);
            feedVideo.setVideoURI(uri);
            feedVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                }
            });
            // When playback ends, the play button returns and the polling timer stops.
            feedVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "play onCompletion");
                    playImage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    timer.cancel();
                }
            });
            // Created on the main thread, so messages sent from the timer thread are handled here
            // where views may be changed; while the video is not yet playing the spinner stays up
            // as a buffering cue.
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (feedVideo.isPlaying()) {
                        progressBar.setVisibility(View.GONE);
                        videoImage.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            };
            //播放按钮
            playImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cover and button are hidden at once and the spinner shows until the first
                    // tick finds the video playing.
                    feedVideo.start();
                    playImage.setVisibility(View.GONE);
                    videoImage.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    // A new Timer is needed on every play, because a cancelled Timer cannot be
                    // scheduled again; the first tick comes after 1 ms, then every 1000 ms.
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new CheckVideoPlaying(), 1, 1000);
                }
            });
        }
        // listview初始化条目布局
        mAdapter = new CommentAdapter(mContext, commData);
        // The 50dp bottom margin keeps the last rows clear of the comment bar under the list.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, ActivityUtil.dip2px(mContext, 50));
        listView = (ListView) findViewById(R.id.listview);
        // Header is added before setAdapter; list positions therefore start with the header at 0.
        listView.addHeaderView(headView);
        listView.setLayoutParams(params);
        // Because of the header, commentListener ignores position 0 and the delete path subtracts
        // one.
        listView.setOnItemClickListener(commentListener);
        listView.setAdapter(mAdapter);
        //添加尾布局
        View footView = LayoutInflater.from(mContext).inflate(R.layout.layout_listview_foot, null);
        // Tapping the footer loads the next page of comments.
        listView.addFooterView(footView);
        footView.setOnClickListener(loadMoreComment);
        //头部布局控件
        NoScroolGridView praiseGv = (NoScroolGridView) headView.findViewById(R.id.gv_praise);// 点赞用户列表
        praiseGv.setOnItemClickListener(praiseItemListener);
        userAvatarImg = (ImageView) headView.findViewById(R.id.iv_avatar);
        praiseImg = (ImageView) headView.findViewById(R.id.iv_praise);
        userNameTxt = (TextView) headView.findViewById(R.id.tv_nickname);
        createAtTxt = (TextView) headView.findViewById(R.id.tv_create_at);
        contentTxt = (TextView) headView.findViewById(R.id.tv_feed_content);
        // The comment bar is shown only once the views exist, so it cannot be used before feed is
        // known.
        findViewById(R.id.lay_comment).setVisibility(View.VISIBLE);
        commentBtn = (Button) findViewById(R.id.btn_comment);
        commentEdit = (EditText) findViewById(R.id.et_comment);
        // Shares praiseUserList, so later changes to that list show up after notifyDataSetChanged.
        mPraiseAdapter = new PraiseUsersAdapter(mContext, praiseUserList);
        praiseGv.setAdapter(mPraiseAdapter);
    }

    /**
     * 处理标题栏.
     * 浏览自己的动态 ~ 删除动态
     */
    private void initMenu() {
        // Only the feed's author gets the more button and thus the delete option.
        if (feed.getAuthor().equals(currentUser)) {
            barRightMenu.setImageResource(R.drawable.icon_bar_more);
            barRightMenu.setOnClickListener(clickMoreListener);
        }
    }

    //初始监听事件
    private void initEvent() {
        // A drawable of 0 means no star icon is shown; the star level is still passed to the
        // dialog.
        int drawable = 0, starLevel = 0;
        // The staff account gets the multicoloured star and level -1 instead of its stored star.
        if (feed.getAuthor().getInt("userId") == UserUtil.STAFF_USER_ID) {
            drawable = R.drawable.star_multicolour;
            starLevel = -1;
        } else {
            drawable = UserUtil.getStarIcon(feed.getAuthor().getInt("star"));
            starLevel = feed.getAuthor().getInt("star");
        }
        if (drawable == 0) {
            starImg.setVisibility(View.GONE);
        } else {
            starImg.setVisibility(View.VISIBLE);
            starImg.setImageResource(drawable);
        }
        starImg.setOnClickListener(showStarInfoDialog(starLevel));

        // 设置宠物信息
        if (feed.getType() == 2) {
            // Type 2 feeds carry a pet; its species value picks one of the icons in species by
            // index.
            PetBO petBO = feed.getPet();
            petAvatarImg.setOnClickListener(toPetInfo(petBO));
            petNickname.setOnClickListener(toPetInfo(petBO));
            petNickname.setText(petBO.getNickname());
            Picasso.with(mContext).load(petBO.getAvatar())
                    .transform(ActivityUtil.corner(mContext, 0, 20))
                    .placeholder(R.color.lucency).error(R.color.lucency).into(petAvatarImg);

            // 设置宠物品种
            petSpeciesImg.setImageResource(species[petBO.getSpecies()]);
            petLay.setVisibility(View.VISIBLE);
        }

        //用户头像
        userAvatarImg.setOnClickListener(toUserInfo(feed.getAuthor()));
        // Corner radius 100 rounds the user avatar, against 20 for the pet avatar.
        Picasso.with(mContext).load(feed.getAuthor().getString("avatar"))
                .transform(ActivityUtil.corner(mContext, 0, 100))
                .placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(userAvatarImg);

        userNameTxt.setText(feed.getAuthor().get("nickname").toString());
        //设置动态图片
        int width = ActivityUtil.getDeviceWidth(mContext) / 3;
        // Image source by content type: type 2 without an attached file resizes the remote
        // imageUrl to a third of screen width, type 3 uses the video cover URL unchanged, and
        // otherwise an attached file gives a width×width thumbnail; e.g. at 1080px wide the
        // thumbnail is 360×360.
        String url = null;
        if (feed.getImageFile() == null && feed.getInt("contentType") == 2) {
            url = QiniuUtil.getZoomThumbnail(feed.getString("imageUrl"), width);
        } else if (feed.getInt("contentType") == 3) {
            url = feed.getString("imageUrl");
        } else if (feed.getImageFile() != null) {
            url = feed.getImageFile().getThumbnailUrl(false, width, width);
        }
        // Type 1 loads no image at all, so trendImg keeps whatever the layout gives it.
        if (feed.getInt("contentType") != 1) {
            Picasso.with(mContext).load(url).placeholder(R.drawable.noimage).error(R.drawable.noimage).into(trendImg);
        }
        createAtTxt.setText(TimeUtil.convertTimeToFriendlyTime(feed.getCreatedAt()));

        // Empty content hides the text view rather than leaving a blank line.
        if (feed.getContent().length() > 0) {// 有内容才显示
            contentTxt.setText(feed.getContent());
        } else {
            contentTxt.setVisibility(View.GONE);
        }

        // The comment button is wired here, after the feed is known, since addComment reads feed
        // fields.
        commentBtn.setOnClickListener(addComment);
        //查询用户是否点赞
        appAction.queryIsPraise(feed).findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // If the praise query fails, praiseImg gets no listener and stays inert; if any
                // record exists the praised icon is shown and clicks are turned off.
                if (e != null) {
                    Log.e(TAG, "query is praise error", e);
                } else {
                    if (list.size() > 0) {
                        praiseImg.setImageResource(R.drawable.icon_alre_praise);
                        praiseImg.setClickable(false);
                    } else {
                        praiseImg.setOnClickListener(praiseListener);
                    }
                }
            }
        });

        // Praise users load independently of the praise check; a failure only leaves the grid
        // empty.
        appAction.queryPraiseUser(feed).findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e != null) {
                    Log.e(TAG, "query feed praise", e);
                } else {
                    if (list.size() != 0) {
                        praiseUserList.addAll(list);
                        mPraiseAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    //显示星级信息
    private View.OnClickListener showStarInfoDialog(final int starLevel) {
        // Each listener keeps the star level it was built with.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new StarInfoDialog(mContext, starLevel).show();
            }
        };
    }

    /**
     * 从云端获取动态对象
     */
    private void queryFeed() {
        // Feed fetched by id; nothing is shown if the query fails or returns no row.
        AVQuery<FeedBD> feedQuery = appAction.queryFeedById(feedId);
        feedQuery.findInBackground(new FindCallback<FeedBD>() {
            @Override
            public void done(List<FeedBD> list, AVException e) {
                if (e != null) {
                    Log.e(TAG, "query feed error");
                } else if (!list.isEmpty()) {
                    // Only the first match is used.
                    feed = list.get(0);
                    initView();
                    targetUser = feed.getAuthor();
                    initEvent();
                    queryComment();
                    initMenu();
                    // Rebuilds the options menu now that the feed and its author are known.
                    invalidateOptionsMenu();
                }
            }
        });
    }

    /**
     * 从云端获取动态评论列表
     */
    private void queryComment() {
        // Newest comments first; author and targetUser are included so the adapter can show both
        // without further queries.
        AVQuery<CommentBO> commentQuery = AVQuery.getQuery(CommentBO.class);
        commentQuery.orderByDescending("createdAt");
        commentQuery.whereEqualTo("feedId", feed.getObjectId());
        commentQuery.include("author");
        commentQuery.include("targetUser");
        // limit 分页
        commentQuery.setLimit(limit);
        // Skip uses the page number before the increment: page 0 skips 0, the next call skips 10,
        // then 20.
        commentQuery.setSkip(limit * pageNum++);
        commentQuery.findInBackground(new FindCallback<CommentBO>() {
            @Override
            public void done(List<CommentBO> response, AVException e) {
                // The comment button is re-enabled whenever a page comes back, success or not.
                commentBtn.setClickable(true);
                if (e != null) {
                    Log.e(TAG, "query comment error", e);
                    // Steps the page back so the next footer tap retries the same skip.
                    pageNum--;
                    listView.setDivider(null);
                } else {
                    // The count shown is the size of the page just returned; e.g. a page of 4
                    // shows "评论 4".
                    if (response.size() > 0) { //有评论时显示评论数
                        commentCount.setVisibility(View.VISIBLE);
                        commentCount.setText("评论 " + response.size());
                        detailMainLay.setBackgroundColor(Color.WHITE);
                        boundaryView.setVisibility(View.VISIBLE);
                    }
                    // An empty page also steps pageNum back, so further taps keep asking for the
                    // same skip.
                    if (response.size() == 0) {
                        pageNum--;
                        listView.setDivider(null);
                    } else if (response.size() < limit) {
                    }
                    if (response.size() == 1) {
                    }
                    // Appended at the end, which keeps the overall newest-first order across
                    // pages.
                    commData.addAll(response);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * 类型选择，解决评论类型.
     */
    private void setCommentTarget(final int type, final AVUser targetUser) {
        // Both branches store the type and target; only the hint differs, showing the nickname of
        // the user being replied to.
        if (type == 1) {
            commentType = type;
            commentEdit.setHint("添加评论");
            this.targetUser = targetUser;
        } else {
            commentType = type;
            commentEdit.setHint("回复：" + targetUser.getString("nickname"));
            this.targetUser = targetUser;
        }
    }

    /**
     * 跳转到用户页面
     */
    private View.OnClickListener toUserInfo(final AVUser user) {
        // Opening one's own profile passes no "user" extra.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (!user.equals(AVUser.getCurrentUser())) {
                    intent.putExtra("user", user);
                }
                mContext.startActivity(intent.setClass(mContext, UserActivity.class));
            }
        };
    }

    /**
     * 跳转宠物界面.
     *
     * @param pet 宠物对象
     */
    private View.OnClickListener toPetInfo(final PetBO pet) {
        // Passes the pet object to the pet screen as an extra.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("pet", pet);
                intent.setClass(mContext, PetActivity.class);
                mContext.startActivity(intent);
            }
        };
    }

    /**
     * 发布评论.
     * 通过云端调用函数添加评论。
     */
    private View.OnClickListener addComment = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Read once and captured for the callback, so edits during the upload do not change
            // the sent text.
            final String commentContent = commentEdit.getText().toString();
            //判断网络状态
            if (ActivityUtil.getNetworkState(mContext) == 0) {
                // A network state of 0 counts as offline and stops the send.
                Toast.makeText(mContext, "请连接网络！", Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(commentContent)) {
                Toast.makeText(mContext, "内容不能为空！", Toast.LENGTH_LONG).show();
            } else {
                // Brief is at most 10 characters plus "..."; a 15-character post becomes its first
                // 10 characters followed by "...", one of 10 or fewer is kept whole.
                String brief = feed.getContent();
                if (brief.length() > 10) {
                    brief = brief.substring(0, 10) + "...";
                }
                // The button is disabled and shows the loading text until the cloud call returns,
                // which blocks double sends.
                commentBtn.setClickable(false);
                commentBtn.setText(getString(R.string.str_loading));// 设为读条状态
                // 云端
                final CommentBO commentBO = new CommentBO();
                // This local object mirrors the params so the comment can be shown at once; it is
                // not saved itself, and its id comes from the cloud function result.
                commentBO.setType(commentType);
                commentBO.setAuthor(currentUser);
                commentBO.setContent(commentContent);
                commentBO.put("targetUser", targetUser);
                commentBO.put("feedId", feedId);
                commentBO.put("brief", brief);
                // These params are what the addComment cloud function receives.
                Map<String, Object> params = new HashMap<>();
                params.put("type", commentType);
                params.put("authorId", currentUser.getObjectId());
                params.put("authorNickname", currentUser.getString("nickname"));
                params.put("targetUserId", targetUser.getObjectId());
                params.put("content", commentContent);
                params.put("feedId", feed.getObjectId());
                params.put("brief", brief);
                if (feed.getImageFile() != null) {
                    params.put("image", feed.getImageFile().getUrl());
                }
                // A non-empty imageUrl replaces the file URL put above, since the later put on
                // "image" wins.
                if (feed.getString("imageUrl") != null && !feed.getString("imageUrl").equals("")) {
                    params.put("image", feed.get("imageUrl"));
                }

                // Button text and clickability are restored in the callback on both success and
                // failure.
                AVCloud.callFunctionInBackground("addComment", params, new FunctionCallback() {
                    @Override
                    public void done(Object object, AVException e) {
                        commentBtn.setClickable(true);
                        commentBtn.setText("评论");
                        if (e != null) {
                            Log.e(TAG, "add comment ~ error", e);
                            Toast.makeText(mContext, "评论失败，请稍后再试", Toast.LENGTH_LONG).show();
                        } else {
                            // The function's return value is taken as the new comment's object id.
                            commentBO.setObjectId(object.toString());
                            commentEdit.setText("");
                            // After sending, the next comment targets the feed author again with
                            // type 1.
                            setCommentTarget(1, feed.getAuthor());
                            // Inserted at the top to match the newest-first order.
                            mAdapter.getCommData().add(0, commentBO);
                            mAdapter.notifyDataSetChanged();
                            // The count label and white background are set only when this is the
                            // single comment in the list after the insert.
                            if (mAdapter.getCount() == 1) { //第一条评论时显示评论数
                                detailMainLay.setBackgroundColor(Color.WHITE);
                                commentCount.setVisibility(View.VISIBLE);
                                commentCount.setText("评论 " + mAdapter.getCount());
                                boundaryView.setVisibility(View.VISIBLE);
                            }
                            //隐藏键盘
                            ActivityUtil.hideSoftInput(mContext, commentEdit);
                        }
                    }
                });

            }
        }
    };

    /**
     * Footer handler; each tap asks for the next page.
     */
    private View.OnClickListener loadMoreComment = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            queryComment();
        }
    };

    /**
     * 评论列表 条目监听.
     * 点击自己的评论则进入删除评论界面；点击他人的评论则回复该评论。
     */
    private AdapterView.OnItemClickListener commentListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the header, and the footer yields a null item, so both are ignored.
            if (position != 0 && parent.getAdapter().getItem(position) != null) {
                CommentBO selectedComment = (CommentBO) parent.getAdapter().getItem(position);
                DetailActivity.this.selectedComment = selectedComment;
                AVUser author = selectedComment.getAuthor();
                commentEdit.requestFocus(); //获取焦点
                if (author.equals(currentUser)) {
                    //保存删除评论的位置以备后用
                    adapterLocation = position;
                    Intent intent = new Intent();
                    intent.putExtra("feedId", feed.getObjectId());    //传递查询Feed的Id
                    intent.putExtra("isMySelf", true);
                    intent.putExtra("isDetail", true);
                    //跳转到删除动作界面
                    startActivity(intent.setClass(mContext, ButtomSelectPop.class));
                } else { // 不是自己的评论（回复评论）
                    if (!author.equals(currentUser)) {
                        // Tapping another user's comment switches the input to a reply to that
                        // user.
                        setCommentTarget(2, selectedComment.getAuthor());
                    }
                }
            }
        }
    };

    /**
     * 点赞用户列表 项目监听.
     * 点击用户头像界面跳转到用户界面
     */
    private AdapterView.OnItemClickListener praiseItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Each grid item is an AVObject whose "user" field holds the praising user.
            AVUser author = ((AVObject) parent.getAdapter().getItem(position)).getAVUser("user");

            Intent intent = new Intent();
            if (!author.equals(AVUser.getCurrentUser())) {
                intent.putExtra("user", author);
            }
            startActivity(intent.setClass(mContext, UserActivity.class));
        }
    };

    /*more 事件监听*/
    private View.OnClickListener clickMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup only offers the items in menu_my_detail; delete is the one handled.
            PopupMenu popup = new PopupMenu(mContext, v);
            popup.getMenuInflater().inflate(R.menu.menu_my_detail, popup.getMenu());
            popup.setOnMenuItemClickListener(onMenuItemClickListener);
            popup.show();
        }
    };

    /*more 动作选择*/
    private PopupMenu.OnMenuItemClickListener onMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Returning false for other items lets them be handled elsewhere.
            boolean isOk = true;
            switch (item.getItemId()) {
                case R.id.delete:
                    deleteFeed(); //删除
                    break;
                default:
                    isOk = false;
            }
            return isOk;
        }
    };

    /**
     * 点赞
     * 通过云端调用函数点赞，成功后更新点赞用户列表。
     */
    private View.OnClickListener praiseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled at once to prevent repeat taps; re-enabled only if the call fails.
            praiseImg.setClickable(false);
            //云端调用函数
            Map<String, Object> params = new HashMap<>();
            params.put("feedId", feedId);
            // userId is the feed author's id, not the current user's.
            params.put("userId", feed.getAuthor().getObjectId());
            AVCloud.callFunctionInBackground("praise", params, new FunctionCallback() {
                @Override
                public void done(Object o, AVException e) {
                    if (e != null) {
                        Log.e(TAG, "praise error", e);
                        Toast.makeText(mContext, "太火了，网络出现了一点小拥堵，请您稍后再试吧", Toast.LENGTH_LONG).show();
                        praiseImg.setClickable(true);
                    } else {
                        Toast.makeText(mContext, "点赞成功", Toast.LENGTH_LONG).show();
                        // 发送事件
                        EventBus.getDefault().post(new EventBase(EventBase.UPDATE_TREND));
                        // A bare object holding only the current user is enough for the grid, so
                        // no refetch is made.
                        AVObject praiseUser = new AVObject();
                        praiseUser.put("user", currentUser);
                        praiseUserList.add(0, praiseUser);
                        mPraiseAdapter.notifyDataSetChanged();
                        // 界面处理
                        praiseImg.setImageResource(R.drawable.icon_alre_praise);
                        // Listener is removed as well, so the button cannot praise again in this
                        // screen.
                        praiseImg.setOnClickListener(null);
                        praiseImg.setClickable(false);
                    }
                }
            });
        }
    };
    /*广播，删除评论*/
    public class ReceiveBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses selectedComment and adapterLocation as set by commentListener before the
            // selection screen opened.
            Map<String, Object> params = new HashMap<>();
            params.put("commentId", selectedComment.getObjectId());
            params.put("feedId", feedId);
            AVCloud.callFunctionInBackground("deleteComment", params, new FunctionCallback() {
                @Override
                public void done(Object object, AVException e) {
                    if (e != null) {
                        Log.e(TAG, "delete comment error", e);
                        Toast.makeText(mContext, "删除失败，请稍后再试", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mContext, "删除成功", Toast.LENGTH_LONG).show();
                        // The header shifts ListView positions by one, hence the -1 to reach the
                        // commData index.
                        commData.remove(adapterLocation - 1); //需要 -1 才能删除本地评论
                        mAdapter.notifyDataSetChanged();
                        // When no comments remain, the count and the boundary line are hidden
                        // again.
                        if (mAdapter.getCount() == 0) {
                            commentCount.setVisibility(View.GONE);
                            boundaryView.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * 删除动态
     */
    private void deleteFeed() {
        // The feed is deleted directly, not through a cloud function; on success a DELETE_FEED
        // event is posted and the screen closes.
        feed.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(AVException e) {
                if (e != null) {
                    Log.e(TAG, "delete feed error", e);
                    Toast.makeText(mContext, "删除失败，请稍后再试", Toast.LENGTH_LONG).show();
                } else {
                    // 发送事件
                    EventBus.getDefault().post(new EventBase(EventBase.DELETE_FEED));
                    Toast.makeText(mContext, "删除成功", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    /*播放状态和UI的更新*/
    private class CheckVideoPlaying extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread, so it only posts a message; the handler does the view
            // work.
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so broadcasts are received only while the screen
        // is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiveBroadCast, filter);
    }

    @Override
    protected void onPause() {
        // feedVideo is null until initView runs, so the check covers feeds still loading.
        if (feedVideo != null && feedVideo.isPlaying()) {
            feedVideo.stopPlayback();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiveBroadCast);
        // Stops polling; if play was never pressed this cancels the unused initial Timer.
        timer.cancel();
    }

    @Override
    protected String setTitle() {
        // Title shown in the base activity's action bar.
        return getString(R.string.title_detail);
    }

}
