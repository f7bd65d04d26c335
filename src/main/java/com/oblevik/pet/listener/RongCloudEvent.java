/*
 * Connects the RongCloud IM client to the app through one shared instance. That instance supplies
 * user names and avatars for IM messages, counts unread messages into a stored badge, and logs
 * connection changes. init must be called with a context before getInstance returns anything but
 * null. setOtherListener must then be called to register the instance with RongIM. Each received
 * message raises the badge count in preferences and posts an UPDATE_BADGE_IM event. User details
 * come from a blocking query that tries the cache before the network.
 */
package com.oblevik.pet.listener;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.PetApplication;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.remote.AppAction;
import com.oblevik.pet.utils.PrefUtil;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

/**
 *
 * 事件处理
 */
public class RongCloudEvent implements RongIMClient.OnReceiveMessageListener, RongIM.UserInfoProvider, RongIMClient.ConnectionStatusListener  {
    /**
     * Used for preferences and to reach PetApplication. The context passed to the first init call
     * is the one kept.
     */
    private Context mContext;

    private static RongCloudEvent mRongCloudInstance;
    private static String TAG =  RongCloudEvent.class.getSimpleName();

    /**
     * 缺省的头像url
     */
    public static String defaultAvatar = "http://avatar.example/default.png";

    private RongCloudEvent(Context context) {
        this.mContext = context;
    }

    /**
     * The double check means only the first call creates the instance. Later calls, even with
     * another context, change nothing.
     */
    public static void init(Context context) {
        if (mRongCloudInstance == null) {
            synchronized (RongCloudEvent.class) {
                if (mRongCloudInstance == null) {
                    mRongCloudInstance = new RongCloudEvent(context);
                }
            }
        }
    }

    /**
     * RongCloud 全局上下文实例
     */
    public static RongCloudEvent getInstance() {
        // Returns null until init has run.
        return mRongCloudInstance;
    }

    /**
     * 设置事件监听
     */
    public void setOtherListener() {
        // Registers this instance as user info provider, connection listener and message listener,
        // and turns on user info attached to messages.
        Log.i(TAG, "IM setOtherListener");
        //注册用户信息提供者
        RongIM.setUserInfoProvider(this, true);
        // 连接监听
        RongIM.getInstance().getRongIMClient().setConnectionStatusListener(this);
        //注册消息事件监听
        RongIM.getInstance().getRongIMClient().setOnReceiveMessageListener(this);
        // 消息内的用户信息
        RongIM.getInstance().setMessageAttachedUserInfo(true);
    }

    /**
     * 网络状态监听
     */
    @Override
    public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectStatus) {
        // Each status is only logged. Statuses not listed fall through the switch with no action.
        switch (connectStatus) {
            case CONNECTED://连接成功。
                Log.i(TAG, "IM Listener 连接成功!");
                break;
            case DISCONNECTED://断开连接。
                Log.i(TAG, "IM Listener 断开连接!");
                break;
            case CONNECTING://连接中。
                Log.i(TAG, "IM Listener 连接中!");
                break;
            case NETWORK_UNAVAILABLE://网络不可用。
                Log.i(TAG, "IM Listener 网络不可用!");
                break;
            case KICKED_OFFLINE_BY_OTHER_CLIENT://用户账户在其他设备登录，本机会被踢掉线。
                Log.i(TAG, "IM Listener 用户账户在其他设备登录，本机会被踢掉线!");
                break;
        }
    }

    /**
     * 消息监听
     * @param message 接收到的消息
     * @param left    剩余多少条消息未拉取
     */
    @Override
    public boolean onReceived(Message message, int left) {
        // The sender lookup runs a blocking query on the thread that delivers the message. The
        // UserInfo it returns is not used here.
        getUserInfo(message.getSenderUserId());
        // 小红点,标记未读消息
        int lastImCount = PrefUtil.getPrefInt(mContext, PrefUtil.BADGE_IM);
        // The unread badge grows by one per received message, for example from 3 to 4. UPDATE_BADGE_IM
        // tells subscribers that the count changed.
        PrefUtil.setPrefInt(mContext, PrefUtil.BADGE_IM, lastImCount + 1);
        EventBus.getDefault().post(new EventBase(EventBase.UPDATE_BADGE_IM));
        return false;
    }

    /**
     * 用户信息更新回调
     * @param userId 用户id
     * @return 用户信息
     */
    @Override
    public UserInfo getUserInfo(String userId) {
        // RongIM calls this to turn a user id into a name and portrait. It hands the work to the
        // blocking queryUser.
        return queryUser(userId);
    }


    /**
     * 查询用户信息
     *
     * @param userId 用户id
     * @return 用户信息
     */
    private UserInfo queryUser(String userId) {
        // 默认设置
        UserInfo userInfo = new UserInfo(userId, null, null);
        // AppAction builds the query. With CACHE_ELSE_NETWORK a cached result is used when one
        // exists; otherwise the server is asked.
        PetApplication application = (PetApplication) mContext.getApplicationContext();
        AppAction appAction = application.getAppAction();
        AVQuery<AVUser> query = appAction.queryUser(userId, AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        try {
            // find() blocks and is called up to twice: once for the size check and again to read
            // the first user. When no user matches, the result keeps the caller's id, a fixed name
            // and no portrait.
            if (query.find().size() == 0) {// 用户不存在
                userInfo.setName("改用户不存在");
            } else {
                AVUser avUser = query.find().get(0);
                // A null avatar field falls back to defaultAvatar.
                Uri uri = avUser.getString("avatar") == null ? Uri.parse(defaultAvatar) : Uri.parse(avUser.getString("avatar"));
                // The id is replaced by the object id of the user found for userId.
                userInfo.setUserId(avUser.getObjectId());
                userInfo.setName(avUser.getString("nickname"));
                userInfo.setPortraitUri(uri);
            }
        } catch (AVException e) {
            // On a query error, the result keeps the caller's id, gets a fixed error name and has
            // no portrait.
            Log.e(TAG, "query userInfo error ", e);
            userInfo.setName("会话失败");
        }
        return userInfo;
    }
}
