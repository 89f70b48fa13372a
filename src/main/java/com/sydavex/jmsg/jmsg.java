/*
 * Runs a Cocos2d-x JavaScript game as an Android activity and connects it to the QuickSDK channel
 * SDK, Umeng game analytics, alarms, fullscreen video, web pages and an APK self-update. The
 * public methods that take a JSONObject read their arguments with opt/get lookups and answer
 * through SendMessageToJS, under callback names such as cbLogin, cbLogout, paySuccess and
 * cbGetVersion. The QuickSDK notifiers are registered in onCreate before Sdk.init, and each
 * lifecycle override forwards to Sdk. The self-update path runs downloadAPK, then installAPK,
 * which checks package name and signatures against the running app before it opens the installer
 * and ends the process.
 */
package com.sydavex.jmsg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.ViewGroup;

import com.easyjsb.classes.AndroidJSBHelper;
import com.easyndk.classes.AndroidNDKHelper;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;
import com.umeng.analytics.game.UMGameAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements VideoView.OnFinishListener so that onVideoFinish can take down the overlay that
 * playVideo adds and report to the script side.
 */
public class jmsg extends Cocos2dxActivity implements VideoView.OnFinishListener {
    static {
        // The static initializer runs when the class loads, so the native library is bound before
        // any instance reaches onCreate.
        System.loadLibrary("cocos2djs");
    }

    /**
     * Used as the log tag, and also returned to the script side as the "data" field of the
     * getChannel and getCid replies.
     */
    private String TAG = "SG_Quick";

    PowerManager powerManager = null;
    /**
     * Created once in onCreate, acquired in onResume and released in onPause, so each acquire is
     * paired with a release while the game is in the foreground.
     */
    PowerManager.WakeLock wakeLock = null;

    private int destroyed;

    /**
     * The window's decor view; playVideo adds the video view to it so that the view covers the
     * whole window, and onVideoFinish removes it again.
     */
    private ViewGroup group;
    private VideoView videoView;

    /**
     * Passed to Sdk.init, sent back to the script as productCode in a successful login reply, and
     * set as extrasParams on every order.
     */
    private String ProductCode = "YOUR_QUICKSDK_PRODUCT_CODE";
    private String ProductKey = "YOUR_QUICKSDK_PRODUCT_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with AndroidNDKHelper, and instance is set right after because
        // the runnables in playMp4 and showUrl, and also installAPK, reach the activity through
        // that field.
        AndroidNDKHelper.SetNDKReciever(this);
        instance = this;
        destroyed = 0;

        this.powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and CPU on while the lock is held, which happens only
        // between onResume and onPause.
        this.wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");

        group = (ViewGroup) this.getWindow().getDecorView();

        UMGameAgent.setDebugMode(true);
        UMGameAgent.init(this);

        // downloadAPK and installAPK build the update file path from this name, so they depend on
        // onCreate having run first.
        this.Update_APKName = "jmsg.apk";

        //当游戏横屏显示时必须要设置此参数为true
        QuickSDK.getInstance().setIsLandScape(isLandscape);

        //初始化QuickSDK各类事件的回调函数
        initQkNotifiers();

        //初始化SDK
        Sdk.getInstance().init(this, ProductCode, ProductKey);
        // Follows Sdk.init; this call and the other lifecycle overrides below hand each activity
        // callback to the SDK after the Cocos2d-x superclass has handled it.
        Sdk.getInstance().onCreate(this);
    }

    public void sdkInit(JSONObject prms) {
    }

    /**
     * Reads the UMENG_CHANNEL meta-data, and falls back to SYDAVEX_CHANNEL when that is missing,
     * empty or the QuickSDK value. Example: with UMENG_CHANNEL "quicksdk_UMENG_CHANNEL" and
     * SYDAVEX_CHANNEL "abc", msg becomes "" and then "abc". The result can be null when neither
     * key is set.
     */
    public String getChannel() {
        String msg = "";
        try {
            msg = this.getPackageManager()
                    .getApplicationInfo(this.getPackageName(),
                            PackageManager.GET_META_DATA).metaData
                    .getString("UMENG_CHANNEL");
            // This value counts as no channel, so the lookup falls through to SYDAVEX_CHANNEL.
            if(msg != null && msg.equals("quicksdk_UMENG_CHANNEL")) {
                msg = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        try {
            // The == test compares references. It still matches the "" set above, because both
            // string literals are interned to the same object.
            if(msg == null || msg == "") {
                msg = this.getPackageManager()
                        .getApplicationInfo(this.getPackageName(),
                                PackageManager.GET_META_DATA).metaData
                        .getString("SYDAVEX_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return msg;
    }
    @Override
    protected void onStart(){
        super.onStart();
        Sdk.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Sdk.getInstance().onRestart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        UMGameAgent.onResume(this);
        // Acquired on every resume; the release in onPause keeps the hold count balanced.
        this.wakeLock.acquire();

        Sdk.getInstance().onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        UMGameAgent.onPause(this);
        this.wakeLock.release();

        Sdk.getInstance().onPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Sdk.getInstance().onStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Sdk.getInstance().onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Sdk.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Sdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Asks for an RGB 565 colour buffer with no alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    //回调函数
    private void initQkNotifiers(){
        // Each setter returns the QuickSDK instance, which lets one notifier per event (init,
        // login, logout, account switch, pay, exit) be set in a single chained statement.
        QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "初始化成功");
                // A successful init is reported as cbInit with a null payload; a failed init is
                // only logged.
                SendMessageToJS("cbInit", null);
            }

            @Override
            public void onFailed( String msg, String ext){
                Log.d(TAG, "初始化失败:" + msg);
            }
        }).setLoginNotifier(new LoginNotifier(){

            //该方法是QuickSDK登录成功的回调函数
            @Override
            public void onSuccess(UserInfo userInfo) {
                // A null userInfo sends nothing to the script, so the game sees neither success
                // nor failure.
                if(userInfo != null) {
                    Log.d(TAG, "登录成功"
                            + "\n\rUserID:  " + userInfo.getUID()//用户ID
                            + "\n\rUserName:  " + userInfo.getUserName()//用户名。
                    );
                    try {
                        JSONObject jsonObj = new JSONObject();
                        // Status "1" marks a successful login and "0" (below) a failed one; only
                        // success carries uid, token and productCode.
                        jsonObj.put("status", "1");
                        jsonObj.put("uid", userInfo.getUID());
                        jsonObj.put("token", userInfo.getToken());
                        jsonObj.put("productCode", ProductCode);
                        SendMessageToJS("cbLogin", jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancel() {
                // A cancelled login is only logged, and no cbLogin reaches the script.
                Log.d(TAG, "取消登录");
            }

            @Override
            public void onFailed( String msg, String ext){
                Log.d(TAG, "登录失败:" + msg);
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("status", "0");
                    SendMessageToJS("cbLogin", jsonObj);
                    Log.d(TAG, jsonObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).setLogoutNotifier(new LogoutNotifier(){
            @Override
            public void onSuccess(){
                Log.d(TAG, "注销成功");
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("status", "1");
                    SendMessageToJS("cbLogout", jsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed( String msg, String ext){
                Log.d(TAG, "注销失败:" + msg);
            }
        }).setSwitchAccountNotifier(new SwitchAccountNotifier(){
            //该方法是QuickSDK切换账号成功的回调函数
            @Override
            public void onSuccess(UserInfo userInfo) {
                if(userInfo != null) {
                    Log.d(TAG, "切换账号成功"
                            + "\n\rUserID:  " + userInfo.getUID()//用户ID
                            + "\n\rUserName:  " + userInfo.getUserName()//用户名。
                    );
                    try {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("status", "1");
                        // A successful account switch is reported as cbLogout with status "1", the
                        // same message a real logout sends, so the script handles both alike.
                        SendMessageToJS("cbLogout", jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String msg, String ext){
                Log.d(TAG, "切换账号失败:" + msg);
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "取消切换账号");
            }
        }).setPayNotifier(new PayNotifier(){
            @Override
            public void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams){
                Log.d(TAG, "支付成功，sdkOrderID:" + sdkOrderID + ",cpOrderID:" + cpOrderID);
                try {
                    JSONObject jsonObj = new JSONObject();
                    // Success uses status "2" and the same paySuccess message as paySuccess();
                    // cancel and failure are only logged.
                    jsonObj.put("status", "2");
                    SendMessageToJS("paySuccess", jsonObj);
                    Log.d(TAG, "web pay success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel(String cpOrderID){
                Log.d(TAG, "支付取消，cpOrderID:" + cpOrderID);
            }

            @Override
            public void onFailed(String cpOrderID, String msg, String ext){
                Log.d(TAG, "支付失败:pay failed,cpOrderID:"
                        + cpOrderID
                        + ",message:"
                        + msg);
            }
        }).setExitNotifier(new ExitNotifier() {
            @Override
            public void onSuccess() {
                // The channel's exit dialog was confirmed, so the app ends through exit, which
                // ignores its argument.
                exit(null);
            }

            @Override
            public void onFailed(String msg, String ext) {
                Log.d(TAG, "退出失败：" + msg);
            }
        });
    }

    /**
     * Copies the role fields from the JSON into a GameRoleInfo. optString gives "" for absent
     * keys, so missing fields arrive as empty strings, and the fields the game does not supply are
     * set to fixed empty values.
     */
    public void setUserInfo(JSONObject prms) {
        //游戏设置角色信息
        GameRoleInfo myGameRoleInfo = new GameRoleInfo();
        myGameRoleInfo.setServerID(prms.optString("zoneId"));
        myGameRoleInfo.setServerName(prms.optString("zoneName"));
        myGameRoleInfo.setGameRoleName(prms.optString("roleName"));
        myGameRoleInfo.setGameRoleID(prms.optString("roleId"));
        myGameRoleInfo.setGameUserLevel(prms.optString("roleLevel"));
        myGameRoleInfo.setVipLevel(prms.optString("vip"));
        myGameRoleInfo.setGameBalance(prms.optString("balance"));
        myGameRoleInfo.setPartyName(prms.optString("partyName"));
        myGameRoleInfo.setRoleCreateTime(prms.optString("roleCTime"));
        myGameRoleInfo.setPartyId("");//设置帮派id
        myGameRoleInfo.setGameRoleGender("");//性别
        myGameRoleInfo.setGameRolePower("");//设置角色战力，必须为String
        myGameRoleInfo.setPartyRoleId("");//设置角色所属帮派中的id.没有为""
        myGameRoleInfo.setPartyRoleName("");//设置角色所属帮派中的名称,没有为""
        myGameRoleInfo.setProfessionId("");//设置角色职业Id
        myGameRoleInfo.setProfession("");//设置职业名称
        myGameRoleInfo.setFriendlist("无");//设置好友关系列表，必须为String

        // optString("key") never returns null, so equals cannot throw; any value other than
        // "createrole", including a missing key, is sent as a role update.
        if (prms.optString("key").equals("createrole")) {
            //roleCreate参数：true为创建角色，false为更新角色
            User.getInstance().setGameRoleInfo(this, myGameRoleInfo, true);
        }else{
            User.getInstance().setGameRoleInfo(this, myGameRoleInfo, false);
        }
    }

    //登陆
    public void login(JSONObject prms) {
        Log.d(TAG, "login....");
        User.getInstance().login(this);
    }

    //注销
    public void logout(JSONObject prms) {
        Log.d(TAG, "logout....");
        User.getInstance().logout(this);
    }

    //支付
    public void pay(JSONObject prms) {
        // Builds the role and order from the JSON. optInt yields 0 and optDouble yields NaN when
        // "count" or "amount" is absent. The outcome comes back through the PayNotifier set in
        // initQkNotifiers.
        GameRoleInfo myGameRoleInfo = new GameRoleInfo();
        myGameRoleInfo.setServerID(prms.optString("zoneId"));
        myGameRoleInfo.setServerName(prms.optString("zoneName"));
        myGameRoleInfo.setGameRoleName(prms.optString("roleName"));
        myGameRoleInfo.setGameRoleID(prms.optString("roleId"));
        myGameRoleInfo.setGameUserLevel(prms.optString("roleLevel"));
        myGameRoleInfo.setVipLevel(prms.optString("vip"));
        myGameRoleInfo.setGameBalance(prms.optString("balance"));
        myGameRoleInfo.setPartyName(prms.optString("partyName"));

        OrderInfo myOrderInfo = new OrderInfo();
        myOrderInfo.setCpOrderID(prms.optString("orderID"));//订单号
        myOrderInfo.setGoodsName(prms.optString("goodName"));//物品名字
        myOrderInfo.setCount(prms.optInt("count"));//物品数量，传递参数时为int类型
        myOrderInfo.setAmount(prms.optDouble("amount"));//订单总金额。传递参数时为double类型
        myOrderInfo.setGoodsID(prms.optString("goodsID"));//游戏方的物品id
        myOrderInfo.setExtrasParams(ProductCode);//游戏信息

        Payment.getInstance().pay(this, myOrderInfo, myGameRoleInfo);
    }

    //用来检测渠道是否有自己的退出弹窗
    public void willExit(JSONObject prms) {
        // When no channel dialog exists, cbWillExit with status "0" leaves the exit decision to
        // the script; otherwise the SDK shows its dialog and ExitNotifier.onSuccess ends the app.
        Log.d(TAG, "willExit....");

        //当渠道存在退出弹窗时，调用SDK的退出，否则通知JS
        if (QuickSDK.getInstance().isShowExitDialog()) {
            Sdk.getInstance().exit(this);
        } else {
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("status", "0");
                SendMessageToJS("cbWillExit", jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replies on jsbcall_getChannel with the log tag as data and the meta-data channel from
     * getChannel() as subChannel; prms is not read.
     */
    public void getChannel(JSONObject prms) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("data", TAG);
            jsonObj.put("subChannel", this.getChannel());
            SendMessageToJS("jsbcall_getChannel", jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same payload as getChannel(JSONObject), only under the jsbcall_getCid callback
     * name.
     */
    public void getCid(JSONObject prms) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("data", TAG);
            jsonObj.put("subChannel", this.getChannel());
            SendMessageToJS("jsbcall_getCid", jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //闹钟
    public void setNotify(JSONObject prms) {
        // "delay" is in seconds, and Integer.parseInt throws NumberFormatException when it or "id"
        // is missing or not a number. Example: delay "3600" gives now + 3 600 000 ms.
        Calendar cal = Calendar.getInstance();
        // Multiplying by 1000L turns the product into a long, so large delays do not overflow int.
        cal.setTimeInMillis(System.currentTimeMillis()+Integer.parseInt(prms.optString("delay"))*1000L);
        Intent intent = new Intent(this, NotificationReceiver.class);
        intent.setClass(this, NotificationReceiver.class);
        intent.putExtra("id", prms.optString("id"));
        intent.putExtra("showIfOnTop", prms.optString("showIfOnTop"));
        intent.putExtra("title", prms.optString("title"));
        intent.putExtra("content", prms.optString("content"));
        Log.d("setNotify", "time="+cal.getTimeInMillis());
        Log.d("setNotify", "showIfOnTop="+prms.optString("showIfOnTop"));
        Log.d("setNotify", "title="+prms.optString("title"));
        Log.d("setNotify", "content="+prms.optString("content"));

        // The numeric id is the request code, so setting a notification with an id already in use
        // updates that PendingIntent, and the alarm then replaces the earlier one instead of
        // adding a second.
        PendingIntent pi = PendingIntent.getBroadcast(this, Integer.parseInt(prms.optString("id")), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
    }

    //播放视频
    public void playMp4(final JSONObject prms) {
        //这个方法，不在主线程中执行不了
        if (instance!=null)
            instance.runOnUiThread(new Runnable() {
                // The ".mp4" suffix is added here, so url "intro" plays the asset "intro.mp4".
                // prms.get throws JSONException when "url" is absent, and that is only logged.
                public void run() {
                    try {
                        Log.d("playMp4",prms.toString());
                        String fileName = prms.get("url").toString() + ".mp4";
                        Log.d("playMp4",fileName);
                        instance.playVideo(fileName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Makes a new VideoView on each call and feeds it the asset's file descriptor. If the asset
     * cannot be opened the error is only printed, and the view is still added and cbPlay still
     * sent. Must run on the UI thread, which playMp4 ensures.
     */
    public void playVideo(String fileName) {
        videoView = new VideoView(this);
        videoView.setOnFinishListener(this);

        try {
            AssetFileDescriptor afd = getAssets().openFd(fileName);
            videoView.setVideo(afd);
        } catch (IOException e) {
            e.printStackTrace();
        }

        group.addView(videoView);

        videoView.setZOrderMediaOverlay(true);

        JSONObject obj = new JSONObject();
        try {
            obj.put("status","1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent directly through AndroidJSBHelper, without the 100 ms delay that SendMessageToJS
        // adds.
        AndroidJSBHelper.SendMessageToJS(this,"cbPlay", obj);
    }

    @Override
    public void onVideoFinish() {
        // Removes the overlay and drops the reference so that the next playVideo starts with a
        // fresh view; cbPlayMp4 then tells the script that playback ended.
        group.removeView(videoView);
        videoView = null;
        JSONObject obj = new JSONObject();
        try {
            obj.put("status","1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AndroidJSBHelper.SendMessageToJS(this,"cbPlayMp4", obj);
    }

    public void exit(JSONObject prms) {
        Log.d("JSB", "exit....");
        // finish starts closing the activity, and System.exit then ends the whole process at once;
        // prms is not read.
        finish();
        System.exit(0);
    }

    //友盟
    public void setUMeng(JSONObject prms) {
        Log.d("JSB", "setUMeng....");
        // Passes the "lv" field to Umeng as the player level.
        UMGameAgent.setPlayerLevel(prms.optString("lv"));
    }

    public void tdSetAccount(JSONObject prms) {
        // Only logs; no account is set.
        Log.d("JSB", "tdSetAccount....");
    }

    //重启APK
    public void restart(JSONObject prms) {
        Log.d("JSB", "restart....");
        // Schedules this activity to start again 500 ms from now and then ends the process. The
        // AlarmManager keeps the alarm after the process is gone. FLAG_CANCEL_CURRENT drops an
        // earlier restart intent with the same request code. RTC does not wake the device.
        Intent mStartActivity = new Intent(this, jmsg.class);
        int mPendingIntentId = 12324586;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
        System.exit(0);
    }

    //调用浏览器打开链接
    public void openurl(JSONObject prms) {
        Log.d("JSB", "openurl...." + prms.optString("url"));
        // ACTION_VIEW lets the system pick a handler such as a browser. When no activity can
        // handle the URI, startActivity throws ActivityNotFoundException, which reaches the
        // caller.
        Uri uri = Uri.parse(prms.optString("url"));
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(intent);
    }

    /**
     * The message is posted 100 ms later on a Handler bound to the calling thread's Looper. new
     * Handler() throws when that thread has no Looper, so the callers must run on a looper thread
     * such as the UI thread.
     */
    public void SendMessageToJS(final String callback, final JSONObject prms) {
        Log.d(TAG, "SendMessageToJS");
        new Handler().postDelayed(new Runnable() {
            public void run() {
                AndroidJSBHelper.SendMessageToJS(getContext(), callback, prms);
            }
        }, 100);
    }

    //------------------------------------------------------------------------------------------------------
    //自定义更新
    private String Update_link;
    /**
     * Set by downloadAPK to external storage plus "myupdate/", so installAPK has a path only after
     * downloadAPK has run.
     */
    private String Update_SavePath;
    private String Update_APKName;

    public void installAPK() {
        File apkfile = new File(Update_SavePath, Update_APKName);
        if (!apkfile.exists()) {
            return;
        }
        if (!isSignedLikeThisApp(apkfile)) {
            apkfile.delete();
            return;
        }
        // 通过Intent安装APK文件
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.startActivity(i);
        // The own process is killed right after the installer is launched, so the running game
        // does not continue while the package is replaced.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Accepts the archive only when it parses, has at least one signature, uses this app's package
     * name, and its signature array equals the installed one in length, order and each element.
     */
    private boolean isSignedLikeThisApp(File apkfile) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Compares versionCode strictly. Example: installed 12 and archive 12 gives false, so
     * downloadAPK fetches the file again instead of installing it.
     */
    private boolean isNewerThanThisApp(File apkfile) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getPath(), 0);
        try {
            return archive != null
                    && archive.versionCode > pm.getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * "pack" holds the download URL. The network work runs on a new thread because Android forbids
     * network I/O on the main thread.
     */
    public void downloadAPK(JSONObject prms) {
        this.Update_link = prms.optString("pack");
        String sdpath = Environment.getExternalStorageDirectory() + "/";
        this.Update_SavePath = sdpath + "myupdate/";
        File apkfile = new File(this.Update_SavePath, this.Update_APKName);
        // An APK already present at the save path is installed without downloading again only
        // while it is newer than this app; one already installed is replaced by a new download.
        if (apkfile.exists() && isNewerThanThisApp(apkfile)) {
            this.installAPK();
        } else {
            new Thread() {
                public void run() {
                    try {
                        // Nothing is downloaded when external storage is not mounted, and the
                        // script is not told.
                        if (Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED)) {
                            URL url = new URL(Update_link);
                            HttpURLConnection conn = (HttpURLConnection) url
                                    .openConnection();
                            // Allows 3 s to connect and does not follow redirects, so the link has
                            // to answer with the file itself.
                            conn.setConnectTimeout(3000);
                            conn.setInstanceFollowRedirects(false);
                            conn.connect();
                            InputStream is = conn.getInputStream();
                            File file = new File(Update_SavePath);
                            if (!file.exists()) {
                                // mkdir creates only the last directory level, which here sits
                                // directly under the external storage root.
                                file.mkdir();
                            }
                            File apkFile = new File(Update_SavePath, Update_APKName);
                            FileOutputStream fos = new FileOutputStream(apkFile);
                            byte[] buf = new byte[1024];
                            while (true) {
                                int numread = is.read(buf);
                                // The file is copied in 1 KB chunks until read reports end of
                                // stream (-1). installAPK then runs on this download thread.
                                if (numread <= 0) {
                                    installAPK();
                                    break;
                                }
                                fos.write(buf, 0, numread);
                            }
                            fos.close();
                            is.close();
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Replies with the installed versionName on cbGetVersion. Any failure is only printed, and no
     * reply is sent.
     */
    public void getVersion(JSONObject prms) {
        PackageManager manager;
        PackageInfo info;
        try {
            manager = getPackageManager();
            info = manager.getPackageInfo(getPackageName(), 0);

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("version", info.versionName);
            SendMessageToJS("cbGetVersion", jsonObj);
            Log.d(TAG, "new version=" + info.versionName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //加载web页面
    public void showUrl(final JSONObject prms) {
        // The dialog is built in a runnable on the UI thread because a Dialog has to be created
        // and shown there; a missing "url" throws JSONException, which is only printed.
        Log.d(TAG, "webView" + prms.optString("url"));
        if (instance!=null)
            instance.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        String payUrl = prms.get("url").toString();
                        WebDialog dialog = new WebDialog(instance, payUrl);
                        dialog.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    //支付成功
    public void paySuccess() {
        // Sends the same status "2" paySuccess message as the PayNotifier success callback, for
        // payments made through the web page.
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("status", "2");
            SendMessageToJS("paySuccess", jsonObj);
            Log.d(TAG, "web pay success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set to this in onCreate; the runnables and installAPK use it to reach the activity.
     */
    private jmsg instance;

    /**
     * The field initializer runs during construction, so the value is already true when onCreate
     * hands it to QuickSDK.
     */
    boolean isLandscape = true;
}
