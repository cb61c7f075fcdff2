package com.ximalaya.subting.android.push;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.util.CommonRequest;
import com.ximalaya.subting.android.util.Logger;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push消息处理receiver
 */
public class PushMessageReceiver extends BroadcastReceiver {
    /** TAG to Log */
    public static final String TAG = "PushMessageReceiver";

    AlertDialog.Builder builder;
    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.d(TAG, ">>> Receive intent: \r\n" + intent);
        if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
            String message = intent.getExtras().getString(
                    "message_string");
            Log.i(TAG, "onMessage: " + message);

            // 自定义内容
            String customContentString = intent
                    .getStringExtra("extra_extra_custom_content");
            Log.d(TAG, "EXTRA_EXTRA = " + customContentString);
            try {
                // pm is null when the message parses to nothing, and then no notification is
                // shown; malformed JSON throws and is only logged below.
                PushModel pm = JSON.parseObject(message, PushModel.class);
                if(pm != null){
                    // Both the notification id and the request code come from this generator,
                    // which is seeded with the arrival time in milliseconds.
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Random random = new Random(System.currentTimeMillis());
                    int when = random.nextInt(); // 取随机数做通知id，以保证不会覆盖
                    Intent aIntent = new Intent();
                    aIntent.setClass(context, MainTabActivity.class);
                    // Marked as a launcher start with RESET_TASK_IF_NEEDED, so opening the
                    // notification enters the app the way the launcher icon does.
                    aIntent.setAction(Intent.ACTION_MAIN);
                    aIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    aIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // The raw JSON text is handed over unparsed; MainTabActivity reads it under
                    // the key "push_message".
                    aIntent.putExtra("push_message", message);
                    // PendingIntents that differ only in extras match the same entry, so a
                    // distinct request code keeps FLAG_UPDATE_CURRENT from replacing the
                    // push_message of an earlier notification.
                    int requestCode = random.nextInt(); // 取随机数做跳转requestCode，以保证不会覆盖
                    PendingIntent pIntent = PendingIntent.getActivity(context, requestCode, aIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The title is always the app name, not the pushed title; ticker and body both
                    // carry the message text.
                    String title = context.getString(R.string.app_name);
                    String ticker = pm.message;
                    String msg = pm.message;
                    Notification notification = createNotification(context, title, ticker, msg, pIntent);
                    notificationManager.notify(when, notification);
                }

            } catch (Exception e) {
                Logger.e("推送解析异常", e.getMessage());
            }
        } else if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {
            // 处理绑定等方法的返回数据

            // 获取方法
            final String method = intent
                    .getStringExtra("method");
            // 方法返回错误码
            final int errorCode = intent
                    .getIntExtra("error_msg", 0);
            String content = "";
            if (intent.getByteArrayExtra("content") != null) {
                // 返回内容
                content = new String(
                        intent.getByteArrayExtra("content"));
            }

            Log.d(TAG, "onMessage: method : " + method);
            Log.d(TAG, "onMessage: result : " + errorCode);
            Log.d(TAG, "onMessage: content : " + content);

            if ("method_bind".equals(method)) {

                if (errorCode == 0) {
                    String appid = "";
                    String channelid = "";
                    String userid = "";
                    try {
                        // If parsing fails partway, the ids not yet read keep their initial values
                        // and are still stored and sent below.
                        JSONObject jsonContent = new JSONObject(content);
                        JSONObject params = jsonContent
                                .getJSONObject("response_params");
                        appid = params.getString("appid");
                        channelid = params.getString("channel_id");
                        userid = params.getString("user_id");
                    } catch (JSONException e) {
                        Log.e("PushDemoActivity",
                                "Parse bind json infos error: " + e);
                    }

                    SharedPreferences logSp = PreferenceManager
                            .getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = logSp.edit();
                    editor.putString("appid", appid);
                    editor.putString("channel_id", channelid);
                    editor.putString("user_id", userid);
                    // commit() writes synchronously on the receiver's thread, so the stored ids
                    // are in place before the bind request starts.
                    editor.commit();

                    // The bind request runs off the main thread. Arguments go in as context,
                    // channel id, user id, and doInBackground casts them back by position, so that
                    // order must stay.
                    new AsyncTask<Object, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Object... params) {
                            Context context = (Context)params[0];
                            String channel_id = (String)params[1];
                            String user_id = (String)params[2];
                            CommonRequest.bindSubApp(context, channel_id, user_id);
                            return null;
                        }}.execute(context, channelid, userid);
                } else if(errorCode == 30607){
                    Log.d("Bind Fail","update channel token-----!");
                }

            }
        } else if (intent.getAction().equals("com.baidu.android.pushservice.action.notification.CLICK")) {
            // 通知被点击事件
            Log.d(TAG, "intent=" + intent.toUri(0));
            String customContentString = intent
                    .getStringExtra("extra_extra_custom_content");
            Log.d(TAG, "EXTRA_EXTRA = " + customContentString);
            Intent aIntent = new Intent();
            // NEW_TASK is required because this starts an activity from a receiver context, not
            // from an activity.
            aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            aIntent.setClass(context, MainTabActivity.class);
            String title = intent.getStringExtra("notification_title");
            aIntent.putExtra("notification_title", title); // 通知标题
            String content = intent.getStringExtra("notification_content");
            aIntent.putExtra("notification_content", content); // 通知内容
            context.startActivity(aIntent);
        }
    }

    private Notification createNotification(Context context, String title, String ticker, String msg, PendingIntent pi) {
        Notification notification;
        // Below API 16 the legacy fields and setLatestEventInfo are used; 16 and above go through
        // the compat builder, which reads the app name itself instead of the title argument.
        if (Build.VERSION.SDK_INT < 16) {
            notification = new Notification();
            notification.icon = R.drawable.ic_launcher;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.when = System.currentTimeMillis();
            notification.tickerText = ticker;
            notification.setLatestEventInfo(context, title, msg, pi);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setTicker(ticker)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(msg)
                    .setContentIntent(pi)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
            notification = builder.build();
            notification.when = System.currentTimeMillis();
        }
        return notification;
    }
}
